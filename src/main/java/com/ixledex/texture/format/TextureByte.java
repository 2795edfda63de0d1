/*
 * Stores an uncompressed texture whose texels are 1 to 4 unsigned bytes, all in one flat array
 * ordered texture by texture; each texture holds its mip levels from largest to smallest, and each
 * level is laid out by z, then y, then x, then channel. getOffsetInBytes and getTexelOffset walk
 * that layout, and the texel and channel accessors, flip and the raw copies all build on them.
 * Colors are exchanged as packed ints with channel i in bits 8*i and alpha in the top byte. The
 * rgb and alpha modes come from scanning level 0 and are cached until replaced or cloned.
 */
package com.ixledex.texture.format;

import com.ixledex.math.MathFunc;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureID;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Texture with byte type channels
 *
 * @see ITexture
 */
public class TextureByte implements ITexture {
	/**
	 * Level-0 dimensions; each further level halves width, height and depth, never going below 1.
	 */
	private final int width, height, depth, numTextures, numLevels, channels;
	/**
	 * Holds every texture and level; its length always equals size(...) of these dimensions.
	 */
	private final byte[] pixels;
	/**
	 * True for 2 and 4 channels and false for 3; for 1 channel it is true only when requested.
	 */
	private final boolean alpha;

	/**
	 * Cached scan results; null means the scan has not run yet.
	 */
	private TextureID.RgbMode rgbChannelMode;
	private TextureID.AlphaMode alphaChannelMode;

	/**
	 * @param channels 1 .. 4
	 */
	public TextureByte(int channels, int width, int height, int depth) {
		// Allocates one zero-filled texture with one level; a one-channel texture made here is
		// luminance, not alpha.
		this(channels, width, height, depth, false, 1, 1);
	}

	/**
	 * @param channels 1 .. 4
	 */
	public TextureByte(int channels, int width, int height, int depth, boolean alpha, int numTextures, int numLevels) {
		// The array is sized by size(...), so the length check in the main constructor always
		// passes.
		this(channels, width, height, depth, alpha, numTextures, numLevels, new byte[size(channels, width, height, depth, numTextures, numLevels)]);
	}

	/**
	 * @param channels 1 .. 4
	 */
	public TextureByte(int channels, int width, int height, int depth, boolean alpha, int numTextures, int numLevels, byte[] pixels) {
		if ((width <= 0) || (height <= 0) || (depth <= 0))
			throw new IllegalArgumentException("Invalid size: " + width + "x" + height + "x" + depth);
		if ((channels <= 0) || (channels > 4))
			throw new IllegalArgumentException("Invalid channels: " + channels);
		if (numLevels <= 0)
			throw new IllegalArgumentException("Invalid levels: " + numLevels);

		// The caller's array is stored as is, not copied, so outside writes to it change this
		// texture.
		int calcSize = size(channels, width, height, depth, numTextures, numLevels);
		if (pixels.length != calcSize)
			throw new IllegalArgumentException("Invalid length: " + pixels.length + " != " + calcSize);

		this.channels   = channels;
		this.width      = width;
		this.height     = height;
		this.depth      = depth;
		this.alpha      = (channels == 4) || (channels == 2) || ((channels == 1) && alpha);
		this.numTextures = numTextures;
		this.numLevels  = numLevels;
		this.pixels     = pixels;
	}

	/**
	 * @param channels 1 .. 4
	 */
	public TextureByte(int channels, int width, int height, int depth, byte[] pixels) {
		this(channels, width, height, depth, false, 1, 1, pixels);
	}

	/**
	 * Halves width and height once per level, then adds the texel's row-major position to the
	 * level start. Example: a 4x4 three-channel level at offset 0, texel (1,2,0), channel 1 gives
	 * ((0*4+2)*4+1)*3+1 = 28.
	 */
	private final int getTexelOffset(int t, int l, int ch, int x, int y, int z) {
		int w2 = this.width;
		int h2 = this.height;

		for (int i = 0; i < l; i++) {
			w2 = MathFunc.max(w2 / 2, 1);
			h2 = MathFunc.max(h2 / 2, 1);
		}

		int off = getOffsetInBytes(t, l);

		return off + (((z * h2 + y) * w2 + x) * this.channels) + ch;
	}

	/**
	 * Starts at column 0 of row y, so len = levelWidth*channels covers exactly one row.
	 */
	private final void readRegion(int t, int l, int y, int z, byte[] dst, int len) {
		int offset = getTexelOffset(t, l, 0, 0, y, z);

		System.arraycopy(this.pixels, offset, dst, 0, len);
	}

	private final void writeRegion(int t, int l, int y, int z, byte[] src, int len) {
		int offset = getTexelOffset(t, l, 0, 0, y, z);

		System.arraycopy(src, 0, this.pixels, offset, len);
	}

	/**
	 * Averages each 2x2 block of a source level into one destination texel. It assumes the source
	 * is twice the destination's width, with the destination's channel count, because both are
	 * taken from dst and no bounds are checked.
	 */
	public static final void divideByTwoUnsafe(TextureByte dst, int dstT, int dstL, TextureByte src, int srcT, int srcL) {
		int dw  = dst.getLevelWidth(dstL);
		int dh  = dst.getLevelHeight(dstL);
		int dd  = dst.getLevelDepth(dstL);
		int sw  = dw * 2;
		int nch = dst.channels;
		byte[] srcB = src.pixels;
		byte[] dstB = dst.pixels;
		int srcOffset = src.getOffsetInBytes(srcT, srcL);
		int dstOffset = dst.getOffsetInBytes(dstT, dstL);

		for (int z = 0; z < dd; z++) {
			for (int y = 0; y < dh; y++) {
				for (int x = 0; x < dw; x++) {
					// Right, lower and lower-right neighbours of the current top-left source
					// texel.
					int srcXOffset = srcOffset + nch;
					int srcYOffset = srcOffset + nch * sw;
					int srcXYOffset = srcOffset + nch * sw + nch;

					for (int i = 0; i < nch; i++) {
						// Integer division truncates: samples 10, 20, 30 and 41 give 101/4 = 25.
						dstB[dstOffset] = (byte) (((srcB[srcOffset + i] & 0xFF) + (srcB[srcXOffset + i] & 0xFF) + (srcB[srcYOffset + i] & 0xFF) + (srcB[srcXYOffset + i] & 0xFF)) / 4);
						dstOffset++;
					}
					// Moves to the next 2x2 block on the same pair of rows.
					srcOffset += nch * 2;
				}
				// Skips the second source row, which was already read through the lower-neighbour
				// offsets.
				srcOffset += sw * nch;
			}
		}
	}

	/**
	 * Scans the last channel at level 0 of every slice. With threshold 8: an alpha of 5 counts as
	 * cut-out, 250 counts as opaque, and 100 returns AlphaBlend at once. If no value lies in
	 * between, any cut-out value gives AlphaTest and otherwise the result is No.
	 */
	public static final TextureID.AlphaMode getAlphaChannelMode(ITexture tex, int threshold) {
		if (tex.hasAlpha()) {
			int alphaCh = tex.getNumChannels() - 1;
			int tt      = 255 - threshold;
			int width   = tex.getLevelWidth(0);
			int height  = tex.getLevelHeight(0);
			int depth   = tex.getLevelDepth(0);
			int slices  = tex.getNumTextures();
			int total   = 0;

			for (int s = 0; s < slices; s++) {
				for (int z = 0; z < depth; z++) {
					for (int y = 0; y < height; y++) {
						for (int x = 0; x < width; x++) {
							int c = tex.getChannel(s, 0, alphaCh, x, y, z) & 0xFF;

							if (c <= threshold)
								total++;
							else if (c < tt)
								return TextureID.AlphaMode.AlphaBlend;
						}
					}
				}
			}

			return (total > 0) ? TextureID.AlphaMode.AlphaTest : TextureID.AlphaMode.No;
		} else
			return TextureID.AlphaMode.No;
	}

	/**
	 * Counts color channels without alpha. No color channel, or one channel plus alpha, gives No.
	 * Otherwise every level-0 texel is checked with getColor.
	 */
	public static final TextureID.RgbMode getRgbChannelMode(ITexture tex, int threshold) {
		int nCh = tex.hasAlpha() ? (tex.getNumChannels() - 1) : tex.getNumChannels();

		if (((nCh == 0)) || ((nCh == 1) && tex.hasAlpha()))
			return TextureID.RgbMode.No;
		else {
			int tt         = 255 - threshold;
			int width      = tex.getLevelWidth(0);
			int height     = tex.getLevelHeight(0);
			int depth      = tex.getLevelDepth(0);
			int slices     = tex.getNumTextures();
			boolean bw     = true;

			for (int t = 0; t < slices; t++) {
				for (int z = 0; z < depth; z++) {
					for (int y = 0; y < height; y++) {
						for (int x = 0; x < width; x++) {
							int c = tex.getColor(t, 0, x, y, z);
							int cr = c & 0xFF;

							// BlackWhite needs every red value within threshold of 0 or 255; with
							// threshold 4 and red 3 or 252 that still holds, but red 100 makes the
							// result Grey.
							bw = bw && ((cr <= threshold) || (cr >= tt));

							for (int i = 1; i < nCh; i++) {
								// Any other color channel differing from red by more than
								// threshold makes the result Rgb. A single luminance channel skips
								// this loop and can only be Grey or BlackWhite.
								if (MathFunc.abs(cr - ((c >> (i << 3)) & 0xFF)) > threshold)
									return TextureID.RgbMode.Rgb;
							}
						}
					}
				}
			}

			return bw ? TextureID.RgbMode.BlackWhite : TextureID.RgbMode.Grey;
		}
	}

	/**
	 * Sums all levels for all textures. Example: 4 channels, 4x2x1, one texture, 3 levels gives 32
	 * + 8 + 4 = 44 bytes.
	 */
	public static final int size(int channels, int width, int height, int depth, int numTextures, int numLevels) {
		int size = 0;

		for (int i = 0; i < numLevels; i++) {
			size += width * height * depth * channels * numTextures;
			width  = MathFunc.max(width / 2, 1);
			height = MathFunc.max(height / 2, 1);
			depth  = MathFunc.max(depth / 2, 1);
		}

		return size;
	}

	@Override
	public final TextureByte clone() {
		byte[] pixelsClone = new byte[this.pixels.length];

		System.arraycopy(this.pixels, 0, pixelsClone, 0, this.pixels.length);

		// Passing alpha through keeps a one-channel alpha texture from becoming luminance in the
		// copy.
		TextureByte tex = new TextureByte(this.channels, this.width, this.height, this.depth, alpha, this.numTextures, this.numLevels, pixelsClone);

		tex.rgbChannelMode   = this.rgbChannelMode;
		tex.alphaChannelMode = this.alphaChannelMode;

		return tex;
	}

	@Override
	public final void flip(boolean x, boolean y) {
		if (x || y) {
			// Sized for the level-0 row, so the narrower rows of smaller levels also fit.
			byte[] line1 = new byte[this.width * this.channels];
			byte[] line2 = new byte[this.width * this.channels];

			for (int slice = 0; slice < this.numTextures; slice++) {
				int width  = this.width;
				int height = this.height;
				int depth  = this.depth;

				for (int l = 0; l < this.numLevels; l++) {
					if (x) {
						for (int z = 0; z < depth; z++) {
							for (int yl = 0; yl < height; yl++) {
								// Only the first width/2 columns swap with their mirrors; with an
								// odd width the middle column stays put.
								for (int xl = 0; xl < width / 2; xl++) {
									int xr = (width - 1) - xl;
									int c1 = getColor(slice, l, xl, yl, z);
									int c2 = getColor(slice, l, xr, yl, z);
									setColor(slice, l, xl, yl, z, c2);
									setColor(slice, l, xr, yl, z, c1);
								}
							}
						}
					}

					if (y) {
						// Whole rows are swapped through the two buffers; this is cheaper than the
						// per-texel swap used for x.
						int len = width * this.channels;

						for (int z = 0; z < depth; z++) {
							for (int yl = 0; yl < height / 2; yl++) {
								int yr = (height - 1) - yl;
								readRegion(slice, l, yl, z, line1, len);
								readRegion(slice, l, yr, z, line2, len);
								writeRegion(slice, l, yr, z, line1, len);
								writeRegion(slice, l, yl, z, line2, len);
							}
						}
					}

					width  = MathFunc.max(width / 2, 1);
					height = MathFunc.max(height / 2, 1);
					depth  = MathFunc.max(depth / 2, 1);
				}
			}
		}
	}

	@Override
	public final TextureID.AlphaMode getAlphaMode(int threshold) {
		// Only the first call's threshold matters; later calls return the cached mode until
		// setChannelMode replaces it.
		if (this.alphaChannelMode == null)
			this.alphaChannelMode = getAlphaChannelMode(this, threshold);

		return this.alphaChannelMode;
	}

	@Override
	public final byte getChannel(int t, int l, int ch, int x, int y, int z) {
		int offset = getTexelOffset(t, l, ch, x, y, z);

		return this.pixels[offset];
	}

	@Override
	public final int getColor(int t, int l, int x, int y, int z) {
		int offset = getTexelOffset(t, l, 0, x, y, z);
		// Without alpha the top byte is set to 255, so a texture with no alpha channel reads as
		// opaque.
		int color  = this.hasAlpha() ? 0 : (255 << 24);
		int chs    = this.hasAlpha() ? (this.channels - 1) : this.channels;
		int comp   = 0;

		for (int i = 0; i < chs; i++) {
			comp  = this.pixels[offset++] & 0xFF;
			color |= (comp << (i << 3));
		}
		// Missing color channels repeat the last one read, so luminance 0x40 becomes 0xFF404040; a
		// one-channel alpha texture reads no color bytes, so its RGB stays 0.
		for (int i = chs; i < 3; i++)
			color |= (comp << (i << 3));
		if (this.hasAlpha())
			color |= ((this.pixels[offset++] & 0xFF) << 24);

		return color;
	}

	@Override
	public final int getDataType() {
		return 5121; // GL_UNSIGNED_BYTE
	}

	@Override
	public final int getDepth() {
		return this.depth;
	}

	@Override
	public int getFormat() {
		int fmt;

		switch (this.channels) {
			case 1:
				fmt = this.alpha ? 6406 : 6409; // GL_ALPHA : GL_LUMINANCE
				break;

			case 2:
				fmt = 6410; // GL_LUMINANCE_ALPHA
				break;

			case 3:
				fmt = 6407; // GL_RGB
				break;

			case 4:
				fmt = 6408; // GL_RGBA
				break;

			default:
				fmt = 0;
		}

		return fmt;
	}

	@Override
	public final int getHeight() {
		return this.height;
	}

	@Override
	public int getInternalFormat(IGL gl, int bpt) {
		int fmt;

		switch (this.channels) {
			case 1:
				if (this.alpha)
					switch (bpt) {
						case 2:
						case 4:
							fmt = 32827; // GL_ALPHA4
							break;

						case 8:
							fmt = 32828; // GL_ALPHA8
							break;

						default:
							fmt = 6406; // GL_ALPHA
					}
				else
					switch (bpt) {
						case 2:
						case 4:
							fmt = 32831; // GL_LUMINANCE4
							break;

						case 8:
							fmt = 32832; // GL_LUMINANCE8
							break;

						default:
							fmt = 6409; // GL_LUMINANCE
					}
				break;

			case 2:
				switch (bpt) {
					case 2:
					case 4:
						fmt = 32835; // GL_LUMINANCE4_ALPHA4
						break;

					case 8:
						fmt = 32837; // GL_LUMINANCE8_ALPHA8
						break;

					default:
						fmt = 6410; // GL_LUMINANCE_ALPHA
				}
				break;

			case 3:
				switch (bpt) {
					case 2:
					case 4:
						fmt = 32847; // GL_RGB4
						break;

					case 8:
						fmt = 32849; // GL_RGB8
						break;

					default:
						fmt = 6407; // GL_RGB
				}
				break;

			case 4:
				switch (bpt) {
					case 2:
					case 4:
						fmt = 32854; // GL_RGBA4
						break;

					case 8:
						fmt = 32856; // GL_RGBA8
						break;

					default:
						fmt = 6408; // GL_RGBA
				}
				break;

			default:
				fmt = 0;
		}

		return fmt;
	}

	@Override
	public final int getLevelDepth(int l) {

		int dp = this.depth;

		for (int i = 0; i < l; i++) {
			dp = MathFunc.max(dp / 2, 1);
		}

		return dp;
	}

	@Override
	public final int getLevelHeight(int l) {
		int h = this.height;

		for (int i = 0; i < l; i++) {
			h = MathFunc.max(h / 2, 1);
		}

		return h;
	}

	@Override
	public final int getLevelWidth(int l) {
		int w = this.width;

		for (int i = 0; i < l; i++) {
			w = MathFunc.max(w / 2, 1);
		}

		return w;
	}

	@Override
	public final int getNumChannels() {
		return this.channels;
	}

	@Override
	public final int getNumLevels() {
		return this.numLevels;
	}

	@Override
	public final int getNumTextures() {
		return this.numTextures;
	}

	/**
	 * Adds up level sizes in storage order until it reaches texture t and level l. If t or l lies
	 * outside the stored ranges, no match is found and it throws.
	 */
	@Override
	public final int getOffsetInBytes(int t, int l) {
		int sl  = 0;
		int idx = 0;

		while (idx < this.numTextures) {
			int w  = this.width, h = this.height, d = this.depth;

			for (int i = 0; i < this.numLevels; i++) {
				if ((t == idx) && (i == l))
					return sl;

				sl += w * h * d * this.channels;
				w  = MathFunc.max(w / 2, 1);
				h  = MathFunc.max(h / 2, 1);
				d  = MathFunc.max(d / 2, 1);
			}

			idx++;
		}

		throw new IllegalArgumentException();
	}

	@Override
	public final void getRaw(int t, int l, ByteBuffer buf) {
		int len    = getSizeInBytes(l);
		int offset = getOffsetInBytes(t, l);
		int pos    = buf.position();

		buf.put(this.pixels, offset, len);
		((Buffer) buf).position(pos);
	}

	@Override
	public final void getRaw(int t, int l, byte[] data) {
		int size   = getSizeInBytes(l);
		int offset = getOffsetInBytes(t, l);

		System.arraycopy(this.pixels, offset, data, 0, size);
	}

	@Override
	public final byte[] getRaw() {
		return this.pixels;
	}

	@Override
	public final TextureID.RgbMode getRgbMode(int threshold) {
		if (this.rgbChannelMode == null)
			this.rgbChannelMode = getRgbChannelMode(this, threshold);

		return this.rgbChannelMode;
	}

	@Override
	public final int getSizeInBytes(int l) {
		int w = this.width, h = this.height, d = this.depth;

		for (int i = 0; i < l; i++) {
			w = MathFunc.max(w / 2, 1);
			h = MathFunc.max(h / 2, 1);
			d = MathFunc.max(d / 2, 1);
		}

		return w * h * d * this.channels;
	}

	@Override
	public final int getWidth() {
		return this.width;
	}

	@Override
	public final boolean hasAlpha() {
		return this.alpha;
	}

	@Override
	public final void setChannel(int t, int l, int ch, int x, int y, int z, byte val) {
		int offset = getTexelOffset(t, l, ch, x, y, z);

		this.pixels[offset] = val;
	}

	@Override
	public final void setChannelMode(TextureID.RgbMode rgb, TextureID.AlphaMode alpha) {
		this.rgbChannelMode   = rgb;
		this.alphaChannelMode = alpha;
	}

	@Override
	public final void setColor(int t, int l, int x, int y, int z, int color) {
		int offset = getTexelOffset(t, l, 0, x, y, z);
		int chs    = this.hasAlpha() ? (this.channels - 1) : this.channels;

		for (int i = 0; i < chs; i++) {
			this.pixels[offset++] = (byte) (color >> (i << 3));
		}

		if (this.hasAlpha()) {
			this.pixels[offset] = (byte) (color >> 24);
		}
	}
}
