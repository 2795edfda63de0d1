package com.ixledex.light;

import com.ixledex.math.MathFunc;

/**
 * How a light's intensity falls with distance d, given the terms of the matching
 * {@link LightProperty}: linear is 1 - d a[0], down to 0 at d = 1 / a[0]; exponential is
 * 1 / (a[0] + a[1] d + a[2] d²).
 */
public enum LightAttenuationFunction {
	linear,
	exponential;

	public final float getAttenuationAt(final float distance, final float[] attenuation) {
		if (this == linear) {
			return MathFunc.max(1.0f - distance * attenuation[0], 0.0f);
		}
		return 1.0f / (attenuation[0] + attenuation[1] * distance + attenuation[2] * distance * distance);
	}

	/**
	 * @return the distance at which the intensity has fallen to the given attenuation, 0 if it
	 *         is already below at the source, positive infinity if it never falls that low.
	 */
	public final float getDistanceAtAttenuation(final float level, final float[] attenuation) {
		if (this == linear) {
			return MathFunc.max((1.0f - level) / attenuation[0], 0.0f);
		}
		// Solves a[2] d² + a[1] d + a[0] = 1 / level for the positive root.
		final float c = attenuation[0] - 1.0f / level;
		if (c >= 0) {
			return 0;
		}
		if (attenuation[2] != 0) {
			return (-attenuation[1] + MathFunc.sqrt(attenuation[1] * attenuation[1] - 4.0f * attenuation[2] * c)) / (2.0f * attenuation[2]);
		}
		return attenuation[1] != 0 ? -c / attenuation[1] : Float.POSITIVE_INFINITY;
	}
}
