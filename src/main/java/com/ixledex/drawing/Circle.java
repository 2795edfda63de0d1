package com.ixledex.drawing;

import com.ixledex.math.Vec3;

/**
 * Full circle in the XY plane, as a closed loop of line segments.
 */
public final class Circle extends Ellipse {
	public Circle(Vec3 center, float radius) {
		super(center, radius, radius, 0, (float) (2 * Math.PI), true);
	}
}
