/*
 * Adds a graph node whose getBlock only lists what its statement needs: the normal matrix uniform,
 * the input variable and the output declaration. Its getCode writes that statement and checks the
 * input type there. The result scope is Both, so the node's code is placed with the scope the
 * compiler passes in.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

/**
 * Turns a normal given in object space, e.g. read from an object-space normal map, into the
 * normalized eye-space normal the lighting nodes use.
 */
public class ObjectSpaceNormal extends GraphNode implements LazyCode {

	public ObjectSpaceNormal() {
		super("normal");
		setInputs(new GraphInput("normal"));
	}

	@Override
	public ShaderScope getBestScope() {
		return getResultScope();
	}

	@Override
	public Block getBlock(Compiler compiler, ShaderScope scope) {
		String normal = compiler.getInputVariableName(this, 0, false);
		String out = compiler.getOutputVariableName(this);
		CodeBlock code = new CodeBlock(this);
		// Registered by its built-in name with no value, so the shader declares the normal matrix
		// that getCode refers to.
		code.uniforms.put(ShaderUniform.BuiltIn.normalMatrix.name(), null);
		code.variables.add(normal);
		code.declarations.add(out);
		Block block = new Block();
		Compiler.assignCodeWithScope(this, block, code, scope);
		return block;
	}

	@Override
	public String getCode(Compiler compiler, Block block, ShaderScope scope) {
		Variable normal = compiler.getInputVariable(this, 0, false);
		// Only a vec3 normal is accepted; any other input type throws.
		if (normal.type != ShaderType.vec3)
			throw new WrongInputTypeException(this, 0);
		Variable out = compiler.getOrCreateOutputVariable(this, ShaderType.vec3, Compiler.N_P);
		// Normalized because the matrix product need not keep unit length.
		return "\t" + out.declaration() + " = normalize(" + ShaderUniform.BuiltIn.normalMatrix + " * " + normal + ");\n";
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Both;
	}
}
