package com.ixledex.font;

import com.ixledex.math.Area;
import com.ixledex.math.Vec3;
import com.ixledex.util.Array;

/**
 * A text to render: the string, where (pos at the anchor), clipping, size and colour. The fields
 * ending in _ are the font's scratch while rendering.
 */
public final class FontPacket {
	public String text;

	public Anchor anchor;

	public Vec3 pos;

	/** Null draws unclipped. */
	public Area clipArea;

	/** 0 or less uses the font's own size. */
	public int fontSize;

	/** RGBA; null uses the current GL colour. */
	public float[] color;

	/** Every line counts the full line height, whatever its glyphs. */
	public boolean fixedLine;

	/** Keeps the first glyph's x offset of each line. */
	public boolean spaceAtStart;

	public final Array<String> lines_ = new Array<String>();

	public int numChars_;

	public float scale_;

	public int cursorX_;

	public int cursorY_;

	public float cursorZ_;

	public FontPacket() {
	}

	public FontPacket(String text, Anchor anchor, Vec3 pos) {
		this.text = text;
		this.anchor = anchor;
		this.pos = pos;
	}

	public final Vec3 getPos() {
		return pos;
	}

	/** Drops the references to the text, position, clip area and colour. */
	public final void reset() {
		set(null, null, null, null, 0, null, false, false);
		lines_.clear();
	}

	/** Takes the references of the other packet's text, position, clip area and colour. */
	public final FontPacket set(FontPacket other) {
		return set(other.text, other.anchor, other.pos, other.clipArea, other.fontSize, other.color, other.fixedLine, other.spaceAtStart);
	}

	public final FontPacket set(String text, Anchor anchor, Vec3 pos, Area clipArea, int fontSize, float[] color, boolean fixedLine, boolean spaceAtStart) {
		this.text = text;
		this.anchor = anchor;
		this.pos = pos;
		this.clipArea = clipArea;
		this.fontSize = fontSize;
		this.color = color;
		this.fixedLine = fixedLine;
		this.spaceAtStart = spaceAtStart;
		return this;
	}
}
