package com.ixledex.ui.widget;

/**
 * Direction of a layout or a slider: horizontal goes right, horizontalLeft left, vertical up and
 * verticalDown down.
 */
public enum Orientation {
	horizontal,
	horizontalLeft,
	vertical,
	verticalDown;

	public final boolean isHorizontal() {
		return this == horizontal || this == horizontalLeft;
	}
}
