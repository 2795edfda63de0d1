package com.ixledex.font;

/**
 * Measured size of a text: width and height of the inked box, the descent of its last line below
 * the baseline, and the font's line height under the baseline.
 */
public final class TextSize {
	private int width;

	private int height;

	private int descent;

	private int underBaseLine;

	public TextSize(int width, int height, int descent, int underBaseLine) {
		set(width, height, descent, underBaseLine);
	}

	public final int getDescent() {
		return descent;
	}

	public final int getHeight() {
		return height;
	}

	public final int getUnderBaseLine() {
		return underBaseLine;
	}

	public final int getWidth() {
		return width;
	}

	public final TextSize set(int width, int height, int descent, int underBaseLine) {
		this.width = width;
		this.height = height;
		this.descent = descent;
		this.underBaseLine = underBaseLine;
		return this;
	}
}
