package com.ixledex.shader;

/**
 * Precision qualifier of a GLSL declaration, from the highest to none. {@link #toString()} gives
 * the macro that the compiler's precision preamble defines as highp, mediump or lowp under GL_ES
 * and as nothing elsewhere; NOP gives an empty string.
 */
public enum ShaderPrecision
{
	HIGHP("IXLEDEX_HIGHP"),
	MEDIUMP("IXLEDEX_MEDIUMP"),
	LOWP("IXLEDEX_LOWP"),
	NOP("");

	private final String token;

	private ShaderPrecision(String token)
	{
		this.token = token;
	}

	/**
	 * @return the higher of both precisions; NOP (or null) gives way to the other
	 */
	public static ShaderPrecision max(ShaderPrecision a, ShaderPrecision b)
	{
		if(a == null || a == NOP)
		{
			return b;
		}
		if(b == null || b == NOP)
		{
			return a;
		}
		return a.ordinal() <= b.ordinal() ? a : b;
	}

	@Override
	public String toString()
	{
		return token;
	}
}
