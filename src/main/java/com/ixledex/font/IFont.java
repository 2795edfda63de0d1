package com.ixledex.font;

import com.ixledex.opengl.IGL;
import com.ixledex.util.Array;

/**
 * A font that measures and renders text packets.
 */
public interface IFont {
	public int getFontSize();

	public float getHeightOverBaseLine(int fontSize);

	public float getHeightUnderBaseLine(int fontSize);

	public float getLineHeight(int fontSize);

	public TextSize getTextSize(TextSize size, FontPacket data, boolean optimalSize);

	public boolean isBold();

	public boolean isFailed();

	public boolean isItalic();

	public boolean isLoaded();

	/** Queues the load when the font is not loaded yet. */
	public boolean isLoadedOrLoad();

	public void render(IGL igl, FontPacket data, boolean optimalSize);

	public void render(IGL igl, Array<FontPacket> fontPackets, boolean optimalSize);

	public void render(IGL igl, FontPacket[] fontPackets, boolean optimalSize);

	public void setFontSize(int fontSize);

	/**
	 * The fractional number of characters of text that fit in width.
	 */
	public float trim(String text, int fontSize, int width);
}
