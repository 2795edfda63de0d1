package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * An output of a shader stage. Outputs named gl_... are built into GLSL and are never declared.
 * 
 */
public final class Output extends TypedInput
{
	public Output(ShaderType type, ShaderPrecision precision, int length, String name, String defineConditional)
	{
		super(type, precision, length, name, defineConditional);
	}

	@Override
	public final String code(int glslVersion, ShaderScope scope)
	{
		return "out " + this;
	}
}
