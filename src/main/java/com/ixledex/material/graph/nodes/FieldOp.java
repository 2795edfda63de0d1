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

/**
 * Outputs vector a with the selected components combined with b by an arithmetic operator, the
 * other components unchanged. E.g. fields "a" and multiply scale only the alpha of a color.
 */
public class FieldOp extends GraphNode implements LazyCode {
	private MathFunction function;
	private String fields;

	public FieldOp() {
		super(null);
		setInputs(new GraphInput("a"), new GraphInput("b"));
		this.function = MathFunction.multiply;
		this.fields = "x";
	}

	/**
	 * Creates a node multiplying the selected components of a by b.
	 */
	public static final FieldOp multiply(GraphNode a, GraphNode b) {
		FieldOp op = new FieldOp();
		op.setFunction(MathFunction.multiply);
		op.connect(0, a);
		op.connect(1, b);
		return op;
	}

	/**
	 * The GLSL assignment operator of the function, or null if the function is not an arithmetic
	 * operator.
	 */
	private static String operator(MathFunction function) {
		if (function != null) {
			switch (function) {
			case add:
				return "+=";
			case subtract:
				return "-=";
			case multiply:
				return "*=";
			case divide:
				return "/=";
			default:
				break;
			}
		}
		return null;
	}

	@Override
	public ShaderScope getBestScope() {
		return getResultScope();
	}

	@Override
	public Block getBlock(Compiler compiler, ShaderScope scope) {
		if (operator(function) == null)
			throw new WrongFieldValueException(this, "function");
		if (FieldGetter.maxComponent(fields) < 0)
			throw new WrongFieldValueException(this, "fields");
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
		if (!compiler.isGenType(a) || a.type == ShaderType.Float
				|| FieldGetter.maxComponent(fields) >= a.type.sizeInFloats())
			throw new WrongInputTypeException(this, 0);
		// b is a scalar, or has one component per selected field.
		if (b.type != ShaderType.Float && b.type != FieldGetter.typeOf(fields))
			throw new WrongInputTypeException(this, 1);
		Variable out = compiler.getOrCreateOutputVariable(this, a.type, ShaderPrecision.max(a.precision, b.precision));
		return "\t" + out.declaration() + " = " + a + ";\n"
				+ "\t" + out + "." + fields + " " + operator(function) + " " + b + ";\n";
	}

	public final String getFields() {
		return fields;
	}

	public final MathFunction getFunction() {
		return function;
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Both;
	}

	public final void setFields(String fields) {
		this.fields = fields;
	}

	public final void setFunction(MathFunction function) {
		this.function = function;
	}
}
