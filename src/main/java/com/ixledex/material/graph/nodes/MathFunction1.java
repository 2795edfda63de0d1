/*
 * Graph node that applies one single-argument shader math function to its input "a" and emits a
 * statement of the form "result = function(a);". setFunction accepts only the functions listed in
 * checkFunction, and names the node after the function when it has no name yet. During
 * compilation, getBlock rechecks the function and records the input and output variable names in a
 * CodeBlock that is placed by scope. getCode later checks the input type, picks the result type
 * and writes the statement.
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
import com.ixledex.shader.ShaderType;

public final class MathFunction1 extends GraphNode implements LazyCode {


	private MathFunction function;


	/**
	 * Scans the accepted unary functions one by one; a null function matches none of them, so it
	 * yields false.
	 */
	protected static final boolean checkFunction(MathFunction function) {
		for(MathFunction f : new MathFunction[]{
				MathFunction.cos, MathFunction.sin, MathFunction.tan, MathFunction.acos, MathFunction.asin,
				MathFunction.atan, MathFunction.sqrt, MathFunction.inversesqrt, MathFunction.exp, MathFunction.exp2,
				MathFunction.log, MathFunction.log2, MathFunction.abs, MathFunction.sign, MathFunction.floor,
				MathFunction.ceil, MathFunction.fract, MathFunction.length, MathFunction.normalize
		}) {
			if(f == function) {
				return true;
			}
		}
		return false;
	}

	public MathFunction1() {
		super(null);
		setInputs(new GraphInput[]{new GraphInput("a")});
	}



	@Override
	public final ShaderScope getBestScope() {
		return ShaderScope.Vertex;
	}

	@Override
	public final ShaderScope getResultScope() {
		return ShaderScope.Both;
	}

	@Override
	public final Block getBlock(final Compiler compiler, ShaderScope scope) {
		if(!checkFunction(function)) { // recheck just before generating
			throw new WrongFieldValueException(this, "function");
		}
		// Only variable names are gathered here; the typed Variable is fetched in getCode, which
		// is where an input type error is raised.
		final String a = compiler.getInputVariableName(this, 0, false);
		final String c = compiler.getOutputVariableName(this);
		CodeBlock blk = new CodeBlock(this);
		blk.variables.add(a);
		blk.declarations.add(c);
		Block res = new Block();
		Compiler.assignCodeWithScope(this, res, blk, scope);
		return res;
	}

	@Override
	public final String getCode(Compiler compiler, Block block, ShaderScope scope) {
		Variable a = compiler.getInputVariable(this, 0, false);

		if(!compiler.isGenType(a)) {
			throw new WrongInputTypeException(this, 0);
		}

		ShaderType type = null;

		// length reduces any genType to a scalar, so length(vec3) gives Float, while every other
		// function keeps the argument type, so normalize(vec3) stays vec3.
		switch (function) {
			case length :
				type = ShaderType.Float;
				break;
			default:
				type = a.type; // same type as the argument
				break;
		}

		// The output takes the input's precision.
		Variable result = compiler.getOrCreateOutputVariable(this, type, a.precision);
		StringBuilder sb = new StringBuilder();
		// Appending the Variable a puts its string form into the call as the argument text.
		sb.append("\t").append(result.declaration()).append(" = ").append(function)
		.append("(").append(a).append(");\n");
		return sb.toString();
	}

	public final MathFunction getFunction() {
		return function;
	}

	public final void setFunction(MathFunction function) {
		if(!checkFunction(function)) {
			throw new IllegalArgumentException();
		}
		this.function = function;
		// An existing name is kept, so on an unnamed node the name follows only the first function
		// set.
		if(getName() == null) setName(function.name());
	}


}
