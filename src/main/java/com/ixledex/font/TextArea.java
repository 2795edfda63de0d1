package com.ixledex.font;

/**
 * Area covered by a text relative to its anchor point, with the start of the last line's baseline
 * in the same coordinates.
 */
public final class TextArea {
	private int x;

	private int y;

	private int width;

	private int height;

	private int baseLineX;

	private int baseLineY;

	public TextArea(int x, int y, int width, int height, int baseLineX, int baseLineY) {
		set(x, y, width, height, baseLineX, baseLineY);
	}

	public final int getBaseLineX() {
		return baseLineX;
	}

	public final int getBaseLineY() {
		return baseLineY;
	}

	public final int getHeight() {
		return height;
	}

	public final int getWidth() {
		return width;
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	public final TextArea set(int x, int y, int width, int height, int baseLineX, int baseLineY) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.baseLineX = baseLineX;
		this.baseLineY = baseLineY;
		return this;
	}
}
