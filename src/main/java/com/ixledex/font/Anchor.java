package com.ixledex.font;

import com.ixledex.math.Point;
import com.ixledex.math.Size;

/**
 * Which point of a box (or of a text) stands at a position, with y going up: Bot is the bottom
 * edge, Top the top edge. LineLeft is the left end of the bottom of the last text line (its
 * baseline less the font's height under the baseline), BaseLeft the left end of its baseline; as
 * box anchors both stand at the bottom left. The Center and Right forms stand at the middle and the
 * right end of the same line.
 */
public enum Anchor {
	TopLeft(0, 2), TopCenter(1, 2), TopRight(2, 2),
	Left(0, 1), Center(1, 1), Right(2, 1),
	LineLeft(0, 0), LineCenter(1, 0), LineRight(2, 0),
	BaseLeft(0, 0), BaseCenter(1, 0), BaseRight(2, 0),
	BotLeft(0, 0), BotCenter(1, 0), BotRight(2, 0);

	/** Horizontal place in half widths: 0 left, 1 centre, 2 right. */
	private final int h;

	/** Vertical place in half heights: 0 bottom, 1 middle, 2 top. */
	private final int v;

	private Anchor(int h, int v) {
		this.h = h;
		this.v = v;
	}

	/**
	 * Offset that puts a content box of the given size at this anchor inside a container box, from
	 * the container's bottom left corner; e.g. Center puts 10x10 in 30x20 at (10, 5).
	 */
	public final Point getCenteringOffset(Point out, Size container, Size content) {
		return out.set(h * (container.width - content.width) / 2, v * (container.height - content.height) / 2);
	}

	/**
	 * Offset from this anchor's point of a box to the box's bottom left corner; e.g. TopRight of
	 * 10x20 gives (-10, -20).
	 */
	public final Point getPositioningOffset(Point out, Size size) {
		return out.set(-(h * size.width) / 2, -(v * size.height) / 2);
	}

	/**
	 * Area of the text relative to this anchor's point, with the start of the last line's baseline.
	 */
	public final TextArea getTextArea(TextArea out, TextSize size) {
		final int width = size.getWidth();
		final int height = size.getHeight();
		final int descent = size.getDescent();
		final int x = -(h * width) / 2;
		switch (this) {
			case LineLeft: case LineCenter: case LineRight:
				return out.set(x, 0, width, height - descent + size.getUnderBaseLine(), x, size.getUnderBaseLine());
			case BaseLeft: case BaseCenter: case BaseRight:
				return out.set(x, -descent, width, height, x, 0);
			default:
				final int y = -(v * height) / 2;
				return out.set(x, y, width, height, x, y + descent);
		}
	}

	/**
	 * Offset from this anchor's point to the start of the baseline of the text's last line, where
	 * the font starts drawing; e.g. BotLeft gives (0, descent).
	 */
	public final Point getTextOffset(Point out, TextSize size) {
		final int x = -(h * size.getWidth()) / 2;
		switch (this) {
			case LineLeft: case LineCenter: case LineRight:
				return out.set(x, size.getUnderBaseLine());
			case BaseLeft: case BaseCenter: case BaseRight:
				return out.set(x, 0);
			default:
				return out.set(x, size.getDescent() - (v * size.getHeight()) / 2);
		}
	}

	public final boolean isBotAlign() {
		return v == 0;
	}

	public final boolean isLeftAlign() {
		return h == 0;
	}

	public final boolean isRightAlign() {
		return h == 2;
	}

	public final boolean isTopAlign() {
		return v == 2;
	}
}
