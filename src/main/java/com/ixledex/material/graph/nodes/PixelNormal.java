package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;

/**
 * The interpolated, normalized vertex normal in the fragment shader, in the space the lighting
 * works in (eye space, or tangent space once a TBN matrix is used).
 */
public class PixelNormal extends GraphNode {

	public PixelNormal() {
		super("normal");
		setInputs();
	}

	@Override
	public ShaderScope getBestScope() {
		return getResultScope();
	}

	@Override
	public Block getBlock(Compiler compiler, ShaderScope scope) {
		if (scope != getResultScope())
			throw new WrongShaderScopeException(this);
		Variable normal = compiler.getVariable(compiler.nEyeFrag);
		Variable out = compiler.getOrCreateOutputVariable(this, normal.type, normal.precision);
		CodeBlock fragment = new CodeBlock("\t" + out.declaration() + " = " + normal + ";\n");
		fragment.dependsOn(compiler, compiler.nEyeFrag);
		fragment.declarations.add(out.name);
		Block block = new Block();
		block.fragment = fragment;
		return block;
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Fragment;
	}
}
