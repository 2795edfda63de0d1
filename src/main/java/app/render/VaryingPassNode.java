/*
 * Carries the value of its one input from the vertex stage to the fragment stage through a newly
 * named varying. The vertex code assigns the input to the varying, and the fragment code declares
 * the input's name from it.
 */
package app.render;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;

public final class VaryingPassNode extends GraphNode
{
	public VaryingPassNode(GraphNode fragmentNode)
	{
		super(null);
		setInputs(new GraphInput[] { new GraphInput(null) });
		
		connect(0, fragmentNode);
	}
	
	@Override
	public ShaderScope getResultScope()
	{
		return ShaderScope.Fragment;
	}
	
	@Override
	public ShaderScope getBestScope()
	{
		return getResultScope();
	}
	
	@Override
	public Block getBlock(Compiler compiler, ShaderScope scope)
	{
		// Only fragment scope is valid; asking for any other scope throws.
		if (scope != getResultScope())
		{
			throw new WrongShaderScopeException(this);
		}
		
		final String input = compiler.getInputVariableName(this, 0, false);
		final String varyingName = compiler.createVaryingName();
		
		// Registers the new varying with the compiler before either code block names it.
		compiler.setVarying(varyingName, null, null, -1);
		
		final Block block = new Block();
		
		final CodeBlock vertexCode = new CodeBlock(new VaryingAssign(this, varyingName));
		
		vertexCode.variables.add(input);
		vertexCode.varyings.add(varyingName);
		
		final CodeBlock fragmentCode = new CodeBlock(new DeclarationAssign(this, varyingName));
		
		// The fragment side reads the varying and declares the input name, so later fragment code
		// keeps using that name.
		fragmentCode.variables.add(varyingName);
		fragmentCode.declarations.add(input);
		
		block.vertex = vertexCode;
		block.fragment = fragmentCode;
		
		return block;
	}
}
