/*
 * Writes gl_Position in the vertex stage from the compiler's position variable, optionally offset
 * by the input and multiplied by built-in matrix uniforms. getBlock lists what the code needs: the
 * uniforms, the variables it reads, the declared vec4 and the gl_Position output. getCode later
 * supplies the text. Both choose the matrix path from the same flags and ask the block for the
 * same high-precision vec4, so a change to one must be mirrored in the other.
 */
package app.render;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.Output;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

public final class VertexPositionNode extends GraphNode implements LazyCode
{
	/**
	 * When true, no matrix uniform is requested and gl_Position is the position plus any offset,
	 * untransformed.
	 */
	private boolean skipTransform;
	/**
	 * Has effect only when the transform is not skipped and the input is connected; otherwise the
	 * combined matrix is used.
	 */
	private boolean separateMatrices;
	
	public VertexPositionNode(GraphNode posModifier, boolean skipTransform, boolean separateMatrices)
	{
		super(null);
		
		this.skipTransform = skipTransform;
		this.separateMatrices = separateMatrices;
		
		setInputs(new GraphInput[] { new GraphInput("(positionModifier)") }); //$NON-NLS-1$
		
		connect(0, posModifier);
	}
	
	@Override
	public ShaderScope getResultScope()
	{
		return ShaderScope.Vertex;
	}
	
	@Override
	public ShaderScope getBestScope()
	{
		return getResultScope();
	}
	
	@Override
	public Block getBlock(Compiler compiler, ShaderScope scope)
	{
		final Block block = new Block();
		final Variable position = compiler.positionVar;
		final String input = compiler.getInputVariableName(this, 0, true);
		final Variable vertexPosition = compiler.getOrCreateVariable(block, ShaderType.vec4, ShaderPrecision.HIGHP);
		
		// This node is passed as the code source, so its getCode supplies the text for this block.
		final CodeBlock codeBlock = new CodeBlock(this);
		
		if (!skipTransform)
		{
			// The split matrices need a connected input; without one, the combined matrix is
			// requested.
			if (separateMatrices && input != null)
			{
				codeBlock.uniforms.put(ShaderUniform.BuiltIn.modelviewMatrix.name(), null);
				codeBlock.uniforms.put(ShaderUniform.BuiltIn.projMatrix.name(), null);
			}
			else
			{
				codeBlock.uniforms.put(ShaderUniform.BuiltIn.modelviewProjMatrix.name(), null);
			}
		}
		
		if (input != null)
		{
			codeBlock.variables.add(input);
		}
		codeBlock.variables.add(position.name);
		codeBlock.declarations.add(vertexPosition.name);
		codeBlock.outputs.add(new Output(ShaderType.vec4, vertexPosition.precision, -1, "gl_Position", null)); //$NON-NLS-1$
		
		block.vertex = codeBlock;
		
		return block;
	}
	
	@Override
	public String getCode(Compiler compiler, Block block, ShaderScope scope)
	{
		final Variable input = compiler.getInputVariable(this, 0, true);
		String inputName = null;
		if (input != null)
		{
			// Scalar and vector inputs are converted to vec3 for the offset; any other type throws
			// WrongInputTypeException.
			switch (input.type)
			{
				case Float:
				case vec2:
				case vec3:
				case vec4:
				{
					inputName = compiler.impliciteConversion(ShaderType.vec3, input);
				}
					break;
				default:
					throw new WrongInputTypeException(this, 0);
			}
		}
		
		final Variable position = compiler.positionVar;
		final Variable vertexPosition = compiler.getOrCreateVariable(block, ShaderType.vec4, ShaderPrecision.HIGHP);
		
		final String code;
		// With split matrices the offset is added after the modelview product, as in gl_Position =
		// projMatrix * (modelviewMatrix * p + vec4(offset, 0.0)), so it acts in view space.
		if (!skipTransform && separateMatrices && inputName != null)
		{
			code =
				"\t" + vertexPosition.declaration() + " = " + position + ";\n" +
					"\tgl_Position = " + ShaderUniform.BuiltIn.projMatrix + " * (" +
					ShaderUniform.BuiltIn.modelviewMatrix + " * " + vertexPosition +
					" + vec4(" + inputName + ", 0.0));\n"; //$NON-NLS-1$
		}
		else
		{
			final String project = skipTransform ? "" : ShaderUniform.BuiltIn.modelviewProjMatrix + " * ";
			// Example: with the transform on, the combined matrix and a connected input, the code
			// is p = position; p.xyz += offset; gl_Position = modelviewProjMatrix * p. With
			// skipTransform, the last line becomes gl_Position = p.
			final String transform = inputName != null ? "\t" + vertexPosition + ".xyz += " + inputName + ";\n" : "";
			code =
				"\t" + vertexPosition.declaration() + " = " + position + ";\n" +
					transform +
					"\tgl_Position = " + project + vertexPosition + ";\n";
		}
		
		return code;
	}
}
