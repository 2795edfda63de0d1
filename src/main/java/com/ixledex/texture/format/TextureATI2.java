/*
 * Describes a two-channel texture reported as the ATI2 DDS format, whose swizzling must be one
 * that TextureUtils accepts for ATI2. getSwizzling exposes the stored value, and clone rebuilds
 * the texture from a copied pixel array plus both cached channel modes.
 */
package com.ixledex.texture.format;

import com.ixledex.texture.Dds;
import com.ixledex.texture.TextureUtils;

import app.render.DdsDxt5Texture;

public final class TextureATI2 extends DdsDxt5Texture {
	public TextureATI2(int width, int height, int slices, int levels, byte[] pixels, Dds.DdsSwizzling swizzling) {
		super(width, height, 2, slices, levels, pixels, swizzling);

		// Java requires super() to run first, so the check can only follow it; an unsupported
		// swizzling still throws before the constructor returns.
		if (!TextureUtils.isValidSwizzling(Dds.DdsFormat.ATI2, swizzling))
			throw new IllegalArgumentException("Invalid swizzling: " + swizzling);
	}

	@Override
	public final Dds.DdsFormat getDdsFormat() {
		return Dds.DdsFormat.ATI2;
	}

	public final Dds.DdsSwizzling getSwizzling() {
		return this.swizzling;
	}

	@Override
	public final TextureATI2 clone() {
		byte[] copyPixels = new byte[this.pixels.length];

		System.arraycopy(this.pixels, 0, copyPixels, 0, this.pixels.length);

		TextureATI2 tex = new TextureATI2(this.width, this.height, this.numTextures, this.numLevels, copyPixels, this.swizzling);

		tex.rgbChannelMode   = this.rgbChannelMode;
		tex.alphaChannelMode = this.alphaChannelMode;

		return tex;
	}
}
