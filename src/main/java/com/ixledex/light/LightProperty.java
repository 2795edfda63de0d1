package com.ixledex.light;

/**
 * Values a light hands to an {@link ILightPropertyReceiver}, each as up to four floats. The Mv
 * variants are in modelview (eye) space.
 */
public enum LightProperty {
	ambient,
	diffuse,
	specular,
	/**
	 * The diffuse colour.
	 */
	color,
	/**
	 * x, y, z and w: w is 1 for a position, 0 for a direction.
	 */
	positionOrDirection,
	positionOrDirectionMv,
	/**
	 * Cone half angle in degrees; 180 for a light that is no spot.
	 */
	spotCutoff,
	spotDirection,
	spotDirectionMv,
	spotExponent,
	/**
	 * 1 / radius, for a light whose intensity falls linearly to 0 at its radius.
	 */
	linearAttenuation,
	/**
	 * Constant, linear and quadratic terms of 1 / (c + l d + q d²).
	 */
	exponentialAttenuation,
	shininess,
	/**
	 * x, y, width and height of the light's screen rectangle in normalized device coordinates.
	 */
	screenProj
}
