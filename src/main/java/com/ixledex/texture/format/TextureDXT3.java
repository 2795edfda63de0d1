/*
 * Describes a DXT3 block-compressed texture that passes 4 channels and 16 to the DdsTexture base.
 * It always reports alpha and the compressed-RGBA DXT3 GL internal format. Reading an alpha texel
 * is delegated to Dds, and swapTileA rearranges a tile's alpha bytes. clone copies the pixels and
 * both cached channel modes.
 */
package com.ixledex.texture.format;

import com.ixledex.opengl.IGL;
import com.ixledex.texture.Dds;

import app.render.DdsTexture;

public final class TextureDXT3 extends DdsTexture {
	public TextureDXT3(int width, int height, int slices, int levels, byte[] pixels) {
		super(width, height, 4, slices, levels, 16, pixels);
	}

	@Override
	public final Dds.DdsFormat getDdsFormat() {
		return Dds.DdsFormat.DXT3;
	}

	@Override
	public final boolean hasAlpha() {
		return true;
	}

	@Override
	public final int getInternalFormat(IGL gl, int bpt) {
		return 33778; // GL_COMPRESSED_RGBA_S3TC_DXT3_EXT
	}

	@Override
	protected final int getTileTexelA(byte[] tile, int offset, int x, int y) {
		return Dds.getTileTexelA_DXT3(tile, offset, x, y);
	}

	@Override
	protected final void swapTileA(byte[] tile, int offset) {
		// Runs for i = 0 and 2: bytes 0-1 trade places with 6-7, and 2-3 with 4-5. Each pair keeps
		// its internal byte order. In DXT3's explicit-alpha block each pair is one row of four
		// 4-bit alphas, so the alpha rows come out in reverse order.
		for (int i = 0; i < 8 / 2; i += 2) {
			byte  b1 = tile[i + 0 + offset];
			byte  b2 = tile[i + 1 + offset];
			byte  b3 = tile[(7 - i) - 1 + offset];
			byte  b4 = tile[7 - i + offset];

			tile[i + 0 + offset]     = b3;
			tile[i + 1 + offset]     = b4;
			tile[(7 - i) - 1 + offset] = b1;
			tile[7 - i + offset]     = b2;
		}
	}

	@Override
	public final TextureDXT3 clone() {
		byte[] pixelsClone = new byte[this.pixels.length];

		System.arraycopy(this.pixels, 0, pixelsClone, 0, this.pixels.length);

		TextureDXT3 tex = new TextureDXT3(this.width, this.height, this.numTextures, this.numLevels, pixelsClone);

		tex.rgbChannelMode   = this.rgbChannelMode;
		tex.alphaChannelMode = this.alphaChannelMode;

		return tex;
	}

}
