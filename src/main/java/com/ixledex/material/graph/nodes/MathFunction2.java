/*
 * Graph node that combines inputs "a" and "b" with one binary shader operation, written either as
 * an infix operator (add, subtract, multiply, divide) or as a two-argument function call.
 * setFunction limits the operation to the set in checkFunction, names an unnamed node after it and
 * relabels the inputs for pow, step and reflect. getBlock rechecks the operation and records the
 * two input names and the output name in a scoped CodeBlock. getCode then validates the operand
 * types for each operation, derives the result type and precision, and emits the assignment.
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
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

public final class MathFunction2 extends GraphNode implements LazyCode {


	private MathFunction function;


	/**
	 * Accepts exactly the operations that getCode handles; anything else returns false and is
	 * rejected by setFunction and getBlock.
	 */
	protected static final boolean checkFunction(MathFunction function) {
		switch (function) {
			case add :
			case subtract :
			case multiply :
			case divide :
			case pow :
			case atan :
			case min :
			case max :
			case mod :
			case step :
			case dot :
			case cross :
			case distance :
			case reflect :
				return true;
		}
		return false;
	}

	public MathFunction2() {
		super(null);
		setInputs(new GraphInput[]{new GraphInput("a"), new GraphInput("b")});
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
		final String a = compiler.getInputVariableName(this, 0, false);
		final String b = compiler.getInputVariableName(this, 1, false);
		final String c = compiler.getOutputVariableName(this);
		CodeBlock blk = new CodeBlock(this);
		blk.variables.add(a);
		blk.variables.add(b);
		blk.declarations.add(c);
		Block res = new Block();
		Compiler.assignCodeWithScope(this, res, blk, scope);
		return res;
	}

	@Override
	public final String getCode(Compiler compiler, Block block, ShaderScope scope) {
		Variable a = compiler.getInputVariable(this, 0, false);
		Variable b = compiler.getInputVariable(this, 1, false);

		// The result type defaults to the first input's type. Only the multiply, step, dot and
		// distance branches replace it.
		ShaderType resultType = a.type;
		ShaderType bType = b.type;
		// Int and Float count as scalars in the matrix cases of multiply.
		boolean isATypeScalar = a.type == ShaderType.Int || a.type == ShaderType.Float;
		boolean isBTypeScalar = bType == ShaderType.Int || bType == ShaderType.Float;

		switch (function) {
			case atan :
				if(!compiler.isGenType(a)) {
					throw new WrongInputTypeException(this, 0);
				}
				if(bType != a.type) {
					throw new WrongInputTypeException(this, 1);
				}
				break;

			case multiply :
				// Equal types multiply directly and keep a's type, so mat4 * mat4 gives mat4.
				if(bType == a.type) {
					break;
				}
				// With a matrix on the left, a scalar b keeps the matrix type and a vector of
				// matching size gives that vector, so mat4 * vec4 gives vec4; any other b is
				// rejected.
				if(a.type == ShaderType.mat3) {
					if(isBTypeScalar) {
						break;
					} else if(bType == ShaderType.vec3) {
						resultType = bType;
						break;
					}
					throw new WrongInputTypeException(this, 1);
				} else if(a.type == ShaderType.mat4) {
					if(isBTypeScalar) {
						break;
					} else if(bType == ShaderType.vec4) {
						resultType = bType;
						break;
					}
					throw new WrongInputTypeException(this, 1);
				} else if(bType == ShaderType.mat3) {
					if(isATypeScalar) {
						resultType = bType;
						break;
					} else if(a.type == ShaderType.vec3) {
						break;
					}
					throw new WrongInputTypeException(this, 1);
				} else if(bType == ShaderType.mat4) {
					if(isATypeScalar) {
						resultType = bType;
						break;
					} else if(a.type == ShaderType.vec4) {
						break;
					}
					throw new WrongInputTypeException(this, 1);
				}
				// other operand types are checked as for add and subtract
			case add :
			case subtract :
				// Int is allowed here besides the genTypes, and b may be a scalar or a's own type,
				// so a multiply of vec3 by Float falls through to this check and yields vec3.
				if(a.type != ShaderType.Int && !compiler.isGenType(a)) {
					throw new WrongInputTypeException(this, 0);
				}
				if(bType != ShaderType.Float && bType != ShaderType.Int && bType != a.type) {
					throw new WrongInputTypeException(this, 1);
				}
				break;

			case divide :
				if(!compiler.isGenType(a)) {
					throw new WrongInputTypeException(this, 0);
				}
				if(bType != ShaderType.Float && bType != ShaderType.Int && bType != a.type) {
					throw new WrongInputTypeException(this, 1);
				}
				break;

			case pow :
				if(!compiler.isGenType(a)) {
					throw new WrongInputTypeException(this, 0);
				}
				if(bType != a.type) {
					throw new WrongInputTypeException(this, 1);
				}
				break;

			case min :
			case max :
			case mod :
				if(!compiler.isGenType(a)) {
					throw new WrongInputTypeException(this, 0);
				}
				// Only Float, not Int, is accepted here as a scalar second operand.
				if(bType != ShaderType.Float && bType != a.type) {
					throw new WrongInputTypeException(this, 1);
				}
				break;

			case step :
				// step takes the edge first, so the result type follows b, so step(Float, vec3)
				// gives vec3.
				if(!compiler.isGenType(b)) {
					throw new WrongInputTypeException(this, 1);
				}
				// allow automatic conversion of scalars to vectors
				if(a.type != ShaderType.Float && a.type != bType) {
					throw new WrongInputTypeException(this, 0);
				}
				resultType = bType;
				break;
			case dot :
			case distance :
				if(!compiler.isGenType(a)) {
					throw new WrongInputTypeException(this, 0);
				}
				if(bType != a.type) {
					throw new WrongInputTypeException(this, 1);
				}
				// dot and distance produce a scalar whatever the vector size.
				resultType = ShaderType.Float;
				break;
			case cross :
			case reflect :
				if(!compiler.isGenType(a)) {
					throw new WrongInputTypeException(this, 0);
				}
				if(bType != a.type) {
					throw new WrongInputTypeException(this, 1);
				}
				break;
			default:
				// Reached only when function is outside the accepted set.
				throw new WrongFieldValueException(this, "function");
		}

		// The output takes the higher of the two input precisions.
		Variable result = compiler.getOrCreateOutputVariable(this, resultType, ShaderPrecision.max(a.precision, b.precision));
		StringBuilder sb = new StringBuilder();
		sb.append("\t").append(result.declaration()).append(" = ");
		final String expr;
		// The four arithmetic operations become infix expressions; every other operation is
		// written as a call named by the function's string form with a and b as its arguments.
		switch (function) {
			case add :
				expr = a + " + " + b;
				break;
			case subtract :
				expr = a + " - " + b;
				break;
			case multiply :
				expr = a + " * " + b; // also covers matrix multiplication
				break;
			case divide :
				expr = a + " / " + b;
				break;
			default:
				expr = function + "(" + a + ", " + b + ")";
		}
		sb.append(expr).append(";\n");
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
		if(getName() == null) setName(function.name());
		// The input labels are reset on every call, so switching away from pow, step or reflect
		// gives both inputs null names.
		switch (function) {
			case pow :
				setInputNames("x", "y");
				break;
			case step :
				setInputNames("edge", "x");
				break;
			case reflect :
				setInputNames("I", "N");
				break;
			default:
				setInputNames(null, null);
		}
	}

	/**
	 * Expects both inputs to exist, as the constructor sets them up.
	 */
	protected final void setInputNames(String a, String b) {
		getInput(0).setName(a);
		getInput(1).setName(b);
	}

}
