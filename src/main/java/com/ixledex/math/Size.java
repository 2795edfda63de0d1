/*
 * Holds a public width and height, both zero by default; set changes both at once and returns this
 * for chaining.
 */
package com.ixledex.math;

/**
 * Mutable integer width and height.
 */
public class Size {

	public int width;

	public int height;

	public Size() {
		this(0, 0);
	}

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public final Size set(int width, int height) {
		this.width = width;
		this.height = height;
		return this;
	}

	@Override
	public final String toString() {
		return "Size(" + width + ", " + height + ")";
	}
}
