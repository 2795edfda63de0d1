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

/**
 * Selects components of a vector input by a GLSL swizzle, e.g. "rgb" or "a" of a color.
 */
public class FieldGetter extends GraphNode implements LazyCode {
	private static final String[] COMPONENT_SETS = { "xyzw", "rgba", "stpq" };

	private String fields;

	public FieldGetter() {
		super(null);
		setInputs(new GraphInput("vector"));
		this.fields = "x";
	}

	public FieldGetter(GraphNode vector, String fields) {
		this();
		connect(0, vector);
		this.fields = fields;
	}

	/**
	 * Returns the highest component index (0 to 3) the swizzle reads, or -1 if it is not a
	 * swizzle: 1 to 4 letters, all from one of the sets xyzw, rgba or stpq.
	 */
	static int maxComponent(String fields) {
		if (fields == null || fields.length() < 1 || fields.length() > 4)
			return -1;
		for (String set : COMPONENT_SETS) {
			int max = -1;
			for (int i = 0; i < fields.length(); i++) {
				int c = set.indexOf(fields.charAt(i));
				if (c < 0) {
					max = -1;
					break;
				}
				max = Math.max(max, c);
			}
			if (max >= 0)
				return max;
		}
		return -1;
	}

	/**
	 * The float type with as many components as the swizzle.
	 */
	static ShaderType typeOf(String fields) {
		switch (fields.length()) {
		case 1:
			return ShaderType.Float;
		case 2:
			return ShaderType.vec2;
		case 3:
			return ShaderType.vec3;
		default:
			return ShaderType.vec4;
		}
	}

	@Override
	public ShaderScope getBestScope() {
		return getResultScope();
	}

	@Override
	public Block getBlock(Compiler compiler, ShaderScope scope) {
		if (maxComponent(fields) < 0)
			throw new WrongFieldValueException(this, "fields");
		String vector = compiler.getInputVariableName(this, 0, false);
		String out = compiler.getOutputVariableName(this);
		CodeBlock code = new CodeBlock(this);
		code.variables.add(vector);
		code.declarations.add(out);
		Block block = new Block();
		Compiler.assignCodeWithScope(this, block, code, scope);
		return block;
	}

	@Override
	public String getCode(Compiler compiler, Block block, ShaderScope scope) {
		Variable vector = compiler.getInputVariable(this, 0, false);
		// Only vectors can be swizzled, and only with components they have.
		if (!compiler.isGenType(vector) || vector.type == ShaderType.Float
				|| maxComponent(fields) >= vector.type.sizeInFloats())
			throw new WrongInputTypeException(this, 0);
		Variable out = compiler.getOrCreateOutputVariable(this, typeOf(fields), vector.precision);
		return "\t" + out.declaration() + " = " + vector + "." + fields + ";\n";
	}

	public final String getFields() {
		return fields;
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Both;
	}

	public final void setFields(String fields) {
		this.fields = fields;
	}
}
