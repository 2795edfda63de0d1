package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * A value written by the vertex shader and read, interpolated, by the fragment shader.
 * 
 */
public final class Varying extends TypedInput
{
	public Varying(ShaderType type, ShaderPrecision precision, int length, String name, String defineConditional)
	{
		super(type, precision, length, name, defineConditional);
	}

	/**
	 * From GLSL 1.30 on, a varying is an output of the vertex shader and an input of the fragment
	 * shader.
	 */
	@Override
	public final String code(int glslVersion, ShaderScope scope)
	{
		if (glslVersion >= 130)
			return (scope == ShaderScope.Vertex ? "out " : "in ") + this;
		return "varying " + this;
	}
}
