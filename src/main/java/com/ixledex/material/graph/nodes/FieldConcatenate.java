/*
 * A node that joins two inputs into one GLSL vector constructor. getBlock only records both input
 * names and the output name and places the block in the asked stage through assignCodeWithScope.
 * As the block's lazy code, getCode later resolves the Variables, checks both are gen types, picks
 * the result type from their summed component counts and emits the assignment.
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
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * Joins the components of both inputs into one vector, e.g. a vec3 color and a float alpha into
 * a vec4.
 */
public class FieldConcatenate extends GraphNode implements LazyCode {

	public FieldConcatenate() {
		super(null);
		setInputs(new GraphInput("a"), new GraphInput("b"));
	}

	/**
	 * a goes to input 0 and b to input 1; this order is the order of the components in the result.
	 */
	public FieldConcatenate(GraphNode a, GraphNode b) {
		this();
		connect(0, a);
		connect(1, b);
	}

	@Override
	public ShaderScope getBestScope() {
		return getResultScope();
	}

	@Override
	public Block getBlock(Compiler compiler, ShaderScope scope) {
		String a = compiler.getInputVariableName(this, 0, false);
		String b = compiler.getInputVariableName(this, 1, false);
		String out = compiler.getOutputVariableName(this);
		CodeBlock code = new CodeBlock(this);
		code.variables.add(a);
		code.variables.add(b);
		code.declarations.add(out);
		Block block = new Block();
		Compiler.assignCodeWithScope(this, block, code, scope);
		return block;
	}

	@Override
	public String getCode(Compiler compiler, Block block, ShaderScope scope) {
		Variable a = compiler.getInputVariable(this, 0, false);
		Variable b = compiler.getInputVariable(this, 1, false);
		if (!compiler.isGenType(a))
			throw new WrongInputTypeException(this, 0);
		if (!compiler.isGenType(b))
			throw new WrongInputTypeException(this, 1);
		// The result has as many components as both inputs together, at most four.
		ShaderType type;
		// A vec3 and a float sum to 4 and give vec4(a, b); two floats sum to 2 and give a vec2.
		switch (a.type.sizeInFloats() + b.type.sizeInFloats()) {
		case 2:
			type = ShaderType.vec2;
			break;
		case 3:
			type = ShaderType.vec3;
			break;
		case 4:
			type = ShaderType.vec4;
			break;
		default:
			// A sum above four, such as a vec3 and a vec2, has no vector type and is reported
			// against input 1.
			throw new WrongInputTypeException(this, 1);
		}
		// The result takes ShaderPrecision.max of both inputs' precisions.
		Variable out = compiler.getOrCreateOutputVariable(this, type, ShaderPrecision.max(a.precision, b.precision));
		return "\t" + out.declaration() + " = " + type + "(" + a + ", " + b + ");\n";
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Both;
	}
}
