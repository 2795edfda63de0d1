package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * An object that can be represented by a single GLSL variable.
 * 
 */
public abstract class TypedInput implements Comparable<TypedInput> {
	/**
	 * The type of the variable.
	 */
	public final ShaderType type;
	/**
	 * The precision of the variable.
	 */
	public final ShaderPrecision precision;
	/**
	 * The length of the variable if it represents an array, -1 otherwise.
	 */
	public final int length;
	/**
	 * The name of the variable in the GLSL code of the shader.
	 */
	public final String name;
	/**
	 * The conditional compilation directive that enables the use of this
	 * variable; <code>null</code> for an unconditional compilation.
	 */
	public String defineConditional;

	public TypedInput(ShaderType type, ShaderPrecision precision, int length, String name, String defineConditional) {
		this.type = type;
		this.precision = precision;
		this.length = length;
		this.name = name;
		this.defineConditional = defineConditional;
	}

	/**
	 * Get the GLSL code of this variable.
	 */
	public abstract String code(int arrayIndex, ShaderScope scope);

	/**
	 * Compare this object with another {@link TypedInput}. Unconditional
	 * inputs come first, conditional ones are ordered by their
	 * {@link #defineConditional}, then by their {@link #name}.
	 * 
	 * @param var
	 *            The other {@link TypedInput}.
	 * @return A negative value if this input comes first, 0 if both are equal,
	 *         a positive value otherwise.
	 */
	@Override
	public int compareTo(TypedInput var) {
		// If either name is null, this comparison throws NullPointerException; isValid reports
		// that case.
		if (this.defineConditional != null && var.defineConditional != null) {
			// Conditional inputs are grouped by directive and then sorted by name. For example,
			// (define "A", name "z") sorts before (define "B", name "a").
			int ret = defineConditional.compareTo(var.defineConditional);
			return ret != 0 ? ret : name.compareTo(var.name);
		} else if (this.defineConditional == null && var.defineConditional != null) {
			// Unconditional inputs sort before every conditional one, whatever their names.
			return -1;
		} else if (this.defineConditional != null && var.defineConditional == null) {
			return +1;
		} else
			return name.compareTo(var.name);
	}

	/**
	 * Check if an object is equal to this object. They must be of the same
	 * class and have the same fields (including {@link #name}).
	 * 
	 * @param o
	 *            The object to compare with this object.
	 * @return True if both objects are of the same class and have the same
	 *         fields.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if ((o == null) || (getClass() != o.getClass()))
			return false;
		TypedInput that = (TypedInput) o;
		// defineConditional is not compared, so inputs that differ only in their directive are
		// equal.
		return ((that.type == this.type) && (that.precision == this.precision) && (that.length == this.length) && (that.name
				.equals(this.name)));
	}

	/**
	 * Get the length multiplier of this variable.
	 * 
	 * @return The length if this is an array, else 1.
	 */
	public final int getArrayLengthMultiplier() {
		// -1 marks a non-array, so length 4 gives 4 and -1 gives 1. Any other negative value is
		// returned unchanged.
		return (length == -1 ? 1 : length);
	}

	/**
	 * Check if this object is valid. A valid object must have a non-null
	 * {@link #type} and a non-null {@link #name}.
	 * 
	 * @return True if this object is valid.
	 */
	public boolean isValid() {
		return (name != null && type != null);
	}

	/**
	 * Represent this variable as a String, as it would be declared in a GLSL
	 * program.
	 * 
	 * @return A String containing the declaration of this variable.
	 */
	@Override
	public String toString() {
		// The array length goes in brackets before the semicolon, so length 4 gives "name[4];" and
		// -1 gives "name;".
		return precision + " " + type + " " + name + (length == -1 ? ";" : ("[" + length + "];"));
	}
}
