/*
 * Describes a uniform declared by the generated shader; the built-in form copies its type,
 * precision, array length and name from the engine's table.
 */
package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

/**
 * A uniform declared by the shader.
 * 
 */
public final class Uniform extends TypedInput
{
	public Uniform(ShaderUniform.BuiltIn builtIn)
	{
		// A built-in uniform is never wrapped in a define condition, so none is passed.
		this(builtIn.type, builtIn.precision, builtIn.arrayLength, builtIn.name(), null);
	}

	public Uniform(ShaderType type, ShaderPrecision precision, int length, String name, String defineConditional)
	{
		super(type, precision, length, name, defineConditional);
	}

	@Override
	public final String code(int glslVersion, ShaderScope scope)
	{
		return "uniform " + this;
	}
}
