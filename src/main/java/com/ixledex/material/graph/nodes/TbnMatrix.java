package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;

/**
 * Outputs the model-view TBN matrix (tangent, bitangent, normal columns), which takes a tangent
 * space vector to eye space.
 */
public class TbnMatrix extends GraphNode {

	public TbnMatrix() {
		super("tbn");
		setInputs();
	}

	@Override
	public ShaderScope getBestScope() {
		return getResultScope();
	}

	@Override
	public Block getBlock(Compiler compiler, ShaderScope scope) {
		// The matrix is built from the vertex attributes; fragment readers get it through a
		// varying.
		if (scope != getResultScope())
			throw new WrongShaderScopeException(this);
		Variable tbn = compiler.getVariable(compiler.tbn);
		Variable out = compiler.getOrCreateOutputVariable(this, tbn.type, tbn.precision);
		CodeBlock vertex = new CodeBlock("\t" + out.declaration() + " = " + tbn + ";\n");
		vertex.dependsOn(compiler, compiler.tbn);
		vertex.declarations.add(out.name);
		Block block = new Block();
		block.vertex = vertex;
		return block;
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Vertex;
	}
}
