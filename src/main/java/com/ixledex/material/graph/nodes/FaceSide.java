package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.shader.ShaderType;

/**
 * Outputs 1.0 where the surface faces the eye and -1.0 where its back is seen, from the sign of
 * the compiler's face side value.
 */
public class FaceSide extends GraphNode {

	public FaceSide() {
		super("side");
		setInputs();
	}

	@Override
	public ShaderScope getBestScope() {
		return getResultScope();
	}

	@Override
	public Block getBlock(Compiler compiler, ShaderScope scope) {
		// The face side block has a vertex and a fragment part, so the node runs in either stage.
		Variable faceSide = compiler.getVariable(compiler.faceSide);
		Variable out = compiler.getOrCreateOutputVariable(this, ShaderType.Float, faceSide.precision);
		CodeBlock code = new CodeBlock("\t" + out.declaration() + " = sign(" + faceSide + ");\n");
		code.dependsOn(compiler, compiler.faceSide);
		code.declarations.add(out.name);
		Block block = new Block();
		Compiler.assignCodeWithScope(this, block, code, scope);
		return block;
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Both;
	}
}
