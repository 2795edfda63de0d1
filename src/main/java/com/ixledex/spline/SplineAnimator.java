package com.ixledex.spline;

import com.ixledex.math.Transform;

/**
 * Moves along a spline: each update advances the time by the elapsed milliseconds, in the seconds
 * the control points are keyed by.
 */
public final class SplineAnimator {
	private final Spline spline;

	private float time;

	public SplineAnimator(Spline spline) {
		this.spline = spline;
	}

	/**
	 * The spline's transform at the current time; past the last control point it stays there.
	 */
	public final Transform getTransform(Transform out) {
		return spline.getTransform(out, time);
	}

	public final void update(long ms) {
		time += ms / 1000f;
	}
}
