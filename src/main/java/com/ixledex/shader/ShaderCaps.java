package com.ixledex.shader;

/**
 * Capabilities detected on a loaded {@link Shader}; each ordinal is one bit of its capability set.
 */
public enum ShaderCaps
{
	/** Skin IDs, skin weights and skin matrices. */
	Skin,
	/** Morph target weights and positions. */
	Target,
	/** Morph target normals as well. */
	TargetN,
	/** Morph target tangents as well. */
	TargetT,
	/** An opacity map sampler. */
	OpacityMap
}
