/*
 * Describes a one-channel texture reported as the ATI1 DDS format. It builds on the DXT5-style
 * base with channel count 1 and no swizzling. clone copies the pixel array and carries over both
 * cached channel modes.
 */
package com.ixledex.texture.format;

import com.ixledex.texture.Dds;

import app.render.DdsDxt5Texture;

public final class TextureATI1 extends DdsDxt5Texture {
	public TextureATI1(int width, int height, int slices, int levels, byte[] pixels) {
		super(width, height, 1, slices, levels, pixels, Dds.DdsSwizzling.NoSwizzling);
	}

	@Override
	public final Dds.DdsFormat getDdsFormat() {
		return Dds.DdsFormat.ATI1;
	}

	@Override
	public final TextureATI1 clone() {
		byte[] pixelsClone = new byte[this.pixels.length];

		System.arraycopy(this.pixels, 0, pixelsClone, 0, this.pixels.length);

		TextureATI1 tex = new TextureATI1(this.width, this.height, this.numTextures, this.numLevels, pixelsClone);

		tex.rgbChannelMode   = this.rgbChannelMode;
		tex.alphaChannelMode = this.alphaChannelMode;

		return tex;
	}
}
