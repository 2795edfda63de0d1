package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderType;

/**
 * Outputs a normal given in tangent space, e.g. read from a normal map, normalized. The node
 * brings the TBN matrix into the shader, which switches the compiler's eye, light and half
 * vectors to tangent space, so lighting and reflection work with this normal as it is.
 */
public class TangentSpace extends GraphNode implements LazyCode {

	public TangentSpace() {
		super("normal");
		setInputs(new GraphInput("normal"));
	}

	@Override
	public ShaderScope getBestScope() {
		return getResultScope();
	}

	@Override
	public Block getBlock(Compiler compiler, ShaderScope scope) {
		if (scope != getResultScope())
			throw new WrongShaderScopeException(this);
		String normal = compiler.getInputVariableName(this, 0, false);
		String out = compiler.getOutputVariableName(this);
		Block block = new Block();
		// The vertex part writes nothing; it only makes the TBN matrix part of the vertex shader.
		CodeBlock vertex = new CodeBlock("");
		vertex.dependsOn(compiler, compiler.tbn);
		block.vertex = vertex;
		CodeBlock fragment = new CodeBlock(this);
		fragment.variables.add(normal);
		fragment.declarations.add(out);
		block.fragment = fragment;
		return block;
	}

	@Override
	public String getCode(Compiler compiler, Block block, ShaderScope scope) {
		Variable normal = compiler.getInputVariable(this, 0, false);
		if (normal.type != ShaderType.vec3)
			throw new WrongInputTypeException(this, 0);
		Variable out = compiler.getOrCreateOutputVariable(this, ShaderType.vec3, Compiler.N_P);
		return "\t" + out.declaration() + " = normalize(" + normal + ");\n";
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Fragment;
	}
}
