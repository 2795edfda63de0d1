package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * A local variable of the shader code, that holds the result of a block.
 * 
 */
public final class Variable extends TypedInput
{
	public Variable(String name, ShaderType type, ShaderPrecision precision)
	{
		super(type, precision, -1, name, null);
	}

	@Override
	public final String code(int glslVersion, ShaderScope scope)
	{
		return declaration() + ";";
	}

	/**
	 * The declaration of this variable without the ending semicolon, e.g. "HIGHP vec3 l2", so an
	 * initialisation can follow.
	 */
	public final String declaration()
	{
		return precision + " " + type + " " + name;
	}

	/**
	 * Returns the name, so a variable can be written as is into an expression.
	 */
	@Override
	public final String toString()
	{
		return name;
	}
}
