package com.ixledex.light;

/**
 * Kinds of light source. A spot light is a positional light with a cone.
 */
public enum LightType {
	Directional,
	Positional,
	Spot;

	public final boolean isDirectional() {
		return this == Directional;
	}

	/**
	 * True for positional and spot lights: both have a position.
	 */
	public final boolean isPositional() {
		return this != Directional;
	}

	public final boolean isSpot() {
		return this == Spot;
	}
}
