package com.ixledex.math;

/**
 * Mutable float rectangle with origin x, y and size width, height, e.g. a screen projection in
 * NDC units.
 */
public class Rectangle {

	public float x;

	public float y;

	public float width;

	public float height;

	public final float getX2() {
		return x + width;
	}

	public final float getY2() {
		return y + height;
	}

	@Override
	public final String toString() {
		return "Rectangle(" + x + ", " + y + ", " + width + ", " + height + ")";
	}
}
