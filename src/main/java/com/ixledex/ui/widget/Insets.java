package com.ixledex.ui.widget;

/**
 * Border sizes in pixels on the four sides.
 */
public final class Insets {
	public int top;
	public int left;
	public int bottom;
	public int right;

	public Insets() {
	}

	public Insets(int top, int left, int bottom, int right) {
		set(top, left, bottom, right);
	}

	public final Insets set(int top, int left, int bottom, int right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
		return this;
	}

	/** @return true if any side is not zero */
	public final boolean hasBorder() {
		return top != 0 || left != 0 || bottom != 0 || right != 0;
	}
}
