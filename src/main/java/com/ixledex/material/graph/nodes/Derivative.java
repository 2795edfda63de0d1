/*
 * A fragment-only node that computes dFdx or dFdy of its input. getBlock checks the scope and the
 * axis up front, records the input name it reads and the output name it declares, and asks for the
 * derivatives extension. The node itself is the block's lazy code, so getCode runs later with
 * resolved Variables, checks that the input is a gen type and emits one assignment.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;

/**
 * Screen-space derivative of the input along x (axis 0, dFdx) or y (axis 1, dFdy).
 */
public class Derivative extends GraphNode implements LazyCode {
	private int axis;

	public Derivative() {
		super("derivative");
		setInputs(new GraphInput("value"));
		this.axis = 0;
	}

	@Override
	public ShaderScope getBestScope() {
		return getResultScope();
	}

	@Override
	public Block getBlock(Compiler compiler, ShaderScope scope) {
		// Derivatives only exist in fragment shaders.
		if (scope != getResultScope())
			throw new WrongShaderScopeException(this);
		// The axis is checked here, before any code is built, because getCode would treat any
		// value other than 0 as dFdy.
		if (axis != 0 && axis != 1)
			throw new WrongFieldValueException(this, "axis");
		String value = compiler.getInputVariableName(this, 0, false);
		String out = compiler.getOutputVariableName(this);
		CodeBlock fragment = new CodeBlock(this);
		fragment.variables.add(value);
		fragment.declarations.add(out);
		// GLSL ES 1.00 has dFdx and dFdy only through this extension; later versions have them
		// built in.
		fragment.extensions.add("GL_OES_standard_derivatives");
		Block block = new Block();
		block.fragment = fragment;
		return block;
	}

	public final int getAxis() {
		return axis;
	}

	@Override
	public String getCode(Compiler compiler, Block block, ShaderScope scope) {
		Variable value = compiler.getInputVariable(this, 0, false);
		if (!compiler.isGenType(value))
			throw new WrongInputTypeException(this, 0);
		// The output keeps the input's type and precision, as dFdx and dFdy return the type they
		// take: a vec2 input gives a vec2 output.
		Variable out = compiler.getOrCreateOutputVariable(this, value.type, value.precision);
		return "\t" + out.declaration() + " = " + (axis == 0 ? "dFdx(" : "dFdy(") + value + ");\n";
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Fragment;
	}

	public final void setAxis(int axis) {
		this.axis = axis;
	}
}
