package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * A vertex input of the shader.
 * 
 */
public final class Attribute extends TypedInput
{
	public Attribute(ShaderType type, ShaderPrecision precision, int length, String name, String defineConditional)
	{
		super(type, precision, length, name, defineConditional);
	}

	/**
	 * From GLSL 1.30 on, vertex inputs are declared with "in" instead of "attribute".
	 */
	@Override
	public final String code(int glslVersion, ShaderScope scope)
	{
		return (glslVersion >= 130 ? "in " : "attribute ") + this;
	}
}
