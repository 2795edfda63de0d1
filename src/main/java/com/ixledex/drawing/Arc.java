package com.ixledex.drawing;

import com.ixledex.math.Vec3;

/**
 * Circular arc in the XY plane, counter-clockwise from angle a0 to a1 (radians).
 */
public final class Arc extends Ellipse {
	public Arc(Vec3 center, float radius, float a0, float a1) {
		super(center, radius, radius, a0, a1);
	}
}
