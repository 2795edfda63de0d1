package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;

/**
 * The interpolated position in the fragment shader, relative to the eye, in the space the
 * lighting works in (eye space, or tangent space once a TBN matrix is used).
 */
public class PixelPosition extends GraphNode {

	public PixelPosition() {
		super("position");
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
		Variable position = compiler.getVariable(compiler.vEyeFrag);
		Variable out = compiler.getOrCreateOutputVariable(this, position.type, position.precision);
		CodeBlock fragment = new CodeBlock("\t" + out.declaration() + " = " + position + ";\n");
		fragment.dependsOn(compiler, compiler.vEyeFrag);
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
