package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * Node with a constant float value. It is written in the stage of the node that reads it.
 */
public class ConstantFloat extends GraphNode {
	private float value;
	private ShaderPrecision precision;

	public ConstantFloat() {
		this(0f);
	}

	public ConstantFloat(float value) {
		super("value");
		setInputs();
		this.value = value;
		this.precision = ShaderPrecision.MEDIUMP;
	}

	@Override
	public ShaderScope getBestScope() {
		return getResultScope();
	}

	@Override
	public Block getBlock(Compiler compiler, ShaderScope scope) {
		Variable out = compiler.getOrCreateOutputVariable(this, ShaderType.Float, precision);
		// Float.toString always writes a decimal point or an exponent, e.g. 8.0, so GLSL reads a
		// float literal.
		CodeBlock code = new CodeBlock("\t" + out.declaration() + " = " + value + ";\n");
		code.declarations.add(out.name);
		Block block = new Block();
		Compiler.assignCodeWithScope(this, block, code, scope);
		return block;
	}

	public final ShaderPrecision getPrecision() {
		return precision;
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Both;
	}

	public final float getValue() {
		return value;
	}

	public final void setPrecision(ShaderPrecision precision) {
		this.precision = precision;
	}

	public final void setValue(float value) {
		this.value = value;
	}
}
