/*
 * Wraps DXT5 block-compressed data and rewrites each texel read through the base class according
 * to a swizzling layout that the constructor checks against TextureUtils for DXT5. For xGxR and
 * A2D5, alpha becomes blue, green stays, and red is rebuilt by genZ. The other layouts move alpha
 * into one colour channel. The two tile hooks supply the base class with DXT5 alpha-index
 * reordering and per-texel alpha reads.
 */
package com.ixledex.texture.format;

import com.ixledex.math.MathFunc;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.Dds;
import com.ixledex.texture.TextureUtils;

import app.render.DdsTexture;

public final class TextureDXT5 extends DdsTexture {

	// Constructors
	public TextureDXT5(int width, int height, int numTextures, int numLevels, byte[] pixels, Dds.DdsSwizzling swizzling) {
		super(width, height, 4, numTextures, numLevels, 16, pixels);
		if (!TextureUtils.isValidSwizzling(Dds.DdsFormat.DXT5, swizzling)) {
			throw new IllegalArgumentException("Invalid swizzling: " + swizzling);
		}
		this.swizzling = swizzling;
	}

	private static int packArgb(int b, int g, int r) {
		return 0xff000000 | ((r & 255) << 16) | ((g & 255) << 8) | (b & 255);
	}

	// Rebuilds the Z component of a unit normal from its X and Y components
	public static final int genZ(int x, int y) {
		// Maps each 0..255 input to about -1..1 around 127. For x = y = 127 both are 0 and z = 127
		// + 127 = 254; x = 254, y = 127 gives f = 1 and z = 127. A result of 0 is returned as 128.
		float f = (x - 127.0F) / 127.0F;
		float g = (y - 127.0F) / 127.0F;
		int z = (int) (MathFunc.sqrt(1.0F - f * f - g * g) * 127.0F + 127.0F);
		return z == 0 ? 128 : z;
	}

	//Variables
	protected final Dds.DdsSwizzling swizzling;

	// Public Methods
	@Override
	public final TextureDXT5 clone() {
		byte[] newPixels = new byte[pixels.length];
		System.arraycopy(pixels, 0, newPixels, 0, pixels.length);
		TextureDXT5 tex = new TextureDXT5(width, height, numTextures, numLevels, newPixels, swizzling);
		tex.rgbChannelMode = rgbChannelMode;
		tex.alphaChannelMode = alphaChannelMode;
		return tex;
	}

	@Override
	public final int getColor(int texture, int level, int x, int y, int z) {
		// The base result is ARGB with alpha in the top byte. NoSwizzling passes it through
		// unchanged, and every listed case repacks with alpha forced to 0xff.
		int col = super.getColor(texture, level, x, y, z);
		if (swizzling != Dds.DdsSwizzling.NoSwizzling) {
			int b = col & 255;
			int g = (col >>> 8) & 255;
			int r = (col >>> 16) & 255;
			int a = (col & 0xFF000000) >>> 24;
			switch (swizzling) {
			case xGxR:
			case A2D5:
				// Alpha serves as X and green as Y; packArgb takes (b, g, r), so blue = alpha,
				// green = green, red = the rebuilt Z.
				int z1 = genZ(a, g);
				col = packArgb(a, g, z1);
				break;
			case xGBR:
				col = packArgb(a, g, r);
				break;
			case xRBG:
				col = packArgb(g, a, r);
				break;
			case RxBG:
				col = packArgb(b, a, r);
				break;
			case RGxB:
				col = packArgb(b, g, a);
				break;
			case RBxG:
				col = packArgb(b, a, g);
				break;
			default:
				break;
			}
		}
		return col;
	}

	@Override
	public final Dds.DdsFormat getDdsFormat() {
		return Dds.DdsFormat.DXT5;
	}

	@Override
	public final int getInternalFormat(IGL gl, int numChannelBits) {
		// GL_COMPRESSED_RGBA_S3TC_DXT5_EXT
		return 33779;
	}

	public final Dds.DdsSwizzling getSwizzling() {
		return swizzling;
	}

	@Override
	public final boolean hasAlpha() {
		return true;
	}

	@Override
	protected final void swapTileA(byte[] data, int nByteStart) {
		// Bytes 2..7 are read as twelve nibbles forming four 12-bit groups (A1 A2 B1), (B2 C1 C2),
		// (D1 D2 E1), (E2 F1 F2). The writes store these groups in reverse order, which reverses
		// the four rows of 3-bit alpha indices. Bytes 0 and 1 are untouched.
		int nBuffA1 = data[2 + nByteStart] & 15;
		int nBuffA2 = (data[2 + nByteStart] & 240) >> 4;
		int nBuffB1 = data[3 + nByteStart] & 15;
		int nBuffB2 = (data[3 + nByteStart] & 240) >> 4;
		int nBuffC1 = data[4 + nByteStart] & 15;
		int nBuffC2 = (data[4 + nByteStart] & 240) >> 4;
		int nBuffD1 = data[5 + nByteStart] & 15;
		int nBuffD2 = (data[5 + nByteStart] & 240) >> 4;
		int nBuffE1 = data[6 + nByteStart] & 15;
		int nBuffE2 = (data[6 + nByteStart] & 240) >> 4;
		int nBuffF1 = data[7 + nByteStart] & 15;
		int nBuffF2 = (data[7 + nByteStart] & 240) >> 4;
		data[2 + nByteStart] = (byte) (nBuffE2 | nBuffF1 << 4);
		data[3 + nByteStart] = (byte) (nBuffD1 << 4 | nBuffF2);
		data[4 + nByteStart] = (byte) (nBuffD2 | nBuffE1 << 4);
		data[5 + nByteStart] = (byte) (nBuffB2 | nBuffC1 << 4);
		data[6 + nByteStart] = (byte) (nBuffA1 << 4 | nBuffC2);
		data[7 + nByteStart] = (byte) (nBuffB1 << 4 | nBuffA2);
	}

	@Override
	protected final int getTileTexelA(byte[] data, int nByteStart, int xOffset, int yOffset) {
		return Dds.getTileTexelA_DXT5(data, nByteStart, xOffset, yOffset);
	}
}
