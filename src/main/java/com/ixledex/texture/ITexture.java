package com.ixledex.texture;

import com.ixledex.opengl.IGL;

import java.nio.ByteBuffer;

/**
 * Image data of one or several textures (6 for a cube map), each with a chain of levels. Colors
 * are packed with red in the low byte and alpha in the high byte. Row 0 is the bottom row.
 */
public interface ITexture
{
	int getWidth();

	int getHeight();

	int getDepth();

	int getNumTextures();

	int getNumLevels();

	int getNumChannels();

	int getLevelWidth(int level);

	int getLevelHeight(int level);

	int getLevelDepth(int level);

	byte getChannel(int texture, int level, int channel, int x, int y, int z);

	void setChannel(int texture, int level, int channel, int x, int y, int z, byte value);

	int getColor(int texture, int level, int x, int y, int z);

	void setColor(int texture, int level, int x, int y, int z, int color);

	/**
	 * Copies the bytes of one level into dst, from its position; the position is left unchanged.
	 */
	void getRaw(int texture, int level, ByteBuffer dst);

	void getRaw(int texture, int level, byte[] dst);

	/**
	 * @return the backing array of all textures and levels
	 */
	byte[] getRaw();

	int getSizeInBytes(int level);

	int getOffsetInBytes(int texture, int level);

	/**
	 * @return the GL pixel format
	 */
	int getFormat();

	/**
	 * @return the GL data type of a channel
	 */
	int getDataType();

	/**
	 * @return the GL internal format to upload this texture with on gl, or 0 if it has none
	 */
	int getInternalFormat(IGL gl, int numChannelBits);

	boolean hasAlpha();

	TextureID.AlphaMode getAlphaMode(int threshold);

	TextureID.RgbMode getRgbMode(int threshold);

	void setChannelMode(TextureID.RgbMode rgb, TextureID.AlphaMode alpha);

	void flip(boolean x, boolean y);

	ITexture clone();
}
