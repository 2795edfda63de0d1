/*
 * Describes a DXT1 block-compressed texture that passes 3 channels and 8 to the DdsTexture base.
 * It always reports no alpha and the compressed-RGB DXT1 GL internal format. swapTileA throws
 * because this format has no alpha block. clone copies the pixels and both cached channel modes.
 */
package com.ixledex.texture.format;

import com.ixledex.opengl.IGL;
import com.ixledex.texture.Dds;

import app.render.DdsTexture;

public final class TextureDXT1 extends DdsTexture {
	public TextureDXT1(int width, int height, int slices, int levels, byte[] pixels) {
		super(width, height, 3, slices, levels, 8, pixels);
	}

	@Override
	public final Dds.DdsFormat getDdsFormat() {
		return Dds.DdsFormat.DXT1;
	}

	@Override
	public final boolean hasAlpha() {
		return false;
	}

	@Override
	public final int getInternalFormat(IGL gl, int bpt) {
		return 33776; // GL_COMPRESSED_RGB_S3TC_DXT1_EXT
	}

	@Override
	protected final void swapTileA(byte[] tile, int offset) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final TextureDXT1 clone() {
		byte[] pixelsClone = new byte[this.pixels.length];

		System.arraycopy(this.pixels, 0, pixelsClone, 0, this.pixels.length);

		TextureDXT1 tex = new TextureDXT1(this.width, this.height, this.numTextures, this.numLevels, pixelsClone);

		tex.rgbChannelMode   = this.rgbChannelMode;
		tex.alphaChannelMode = this.alphaChannelMode;

		return tex;
	}
}
