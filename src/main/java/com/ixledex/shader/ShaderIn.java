package com.ixledex.shader;

/**
 * Vertex attributes a shader may read, each with its GLSL type and precision. The constant names
 * are the attribute names in the GLSL code, and {@link #toString()} gives the name too.
 */
public enum ShaderIn
{
	vertex(ShaderType.vec3, ShaderPrecision.HIGHP),
	normal(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	tangent(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	color(ShaderType.vec4, ShaderPrecision.LOWP),
	uv(ShaderType.vec2, ShaderPrecision.MEDIUMP),
	uvSet2(ShaderType.vec2, ShaderPrecision.MEDIUMP),
	skinIDs(ShaderType.vec4, ShaderPrecision.MEDIUMP),
	skinWeights(ShaderType.vec4, ShaderPrecision.MEDIUMP),
	/** Morphing: the next key frame's attributes. */
	vertex2(ShaderType.vec3, ShaderPrecision.HIGHP),
	normal2(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	tangent2(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	uv2(ShaderType.vec2, ShaderPrecision.MEDIUMP),
	color2(ShaderType.vec4, ShaderPrecision.LOWP),
	/** Morph targets: position, normal and tangent offsets of up to four targets. */
	targetPos0(ShaderType.vec3, ShaderPrecision.HIGHP),
	targetPos1(ShaderType.vec3, ShaderPrecision.HIGHP),
	targetPos2(ShaderType.vec3, ShaderPrecision.HIGHP),
	targetPos3(ShaderType.vec3, ShaderPrecision.HIGHP),
	targetNrm0(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	targetNrm1(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	targetNrm2(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	targetNrm3(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	targetTan0(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	targetTan1(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	targetTan2(ShaderType.vec3, ShaderPrecision.MEDIUMP),
	targetTan3(ShaderType.vec3, ShaderPrecision.MEDIUMP);

	public final ShaderType			type;
	public final ShaderPrecision	precision;

	private ShaderIn(ShaderType type, ShaderPrecision precision)
	{
		this.type = type;
		this.precision = precision;
	}
}
