/*
 * Encodes and decodes 8-byte ETC1 blocks of 4x4 RGB texels for a three-channel compressed texture.
 * encodeBlock averages each half of the block for both split orientations and quantizes those
 * averages into differential or individual base colours. It then searches all eight modifier
 * tables per half and keeps the orientation with the lower summed squared error, holding
 * candidates in BlockState. decodeBlock reverses this into sixteen row-major ARGB pixels and backs
 * both decodeTile and getColor. Flipping and RGB tile swapping are rejected, and alpha swapping
 * does nothing.
 */
package com.ixledex.texture.format;

import com.ixledex.math.MathFunc;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.Dds;

import app.render.CompressedTexture;

public final class TextureEtc1 extends CompressedTexture {

	/**
	 * Eight rows of four modifiers, indexed as table * 4 + pixel index. Indices 0 and 1 add the
	 * small and large value, and 2 and 3 subtract them.
	 */
	private static final int[] modifierTable = new int[] { 2, 8, -2, -8, 5, 17, -5, -17, 9, 29, -9, -29, 13, 42, -13,
			-42, 18, 60, -18, -60, 24, 80, -24, -80, 33, 106, -33, -106, 47, 183, -47, -183 };

	/**
	 * One candidate encoding: word0 becomes output bytes 0..3 (base colours, table indices, flag
	 * bits), word1 becomes bytes 4..7 (pixel index bits), and error is the summed squared error of
	 * the pixels searched.
	 */
	static final class BlockState {

		public int word0;

		public int word1;

		public int error;

		public final void copyFrom(BlockState other) {
			this.word0 = other.word0;
			this.word1 = other.word1;
			this.error = other.error;
		}

		private BlockState() {
		}

		/**
		 * Copies whichever argument has the smaller error, keeping first on a tie. The receiver
		 * may itself be one of the arguments, as in encodeBlock and searchModifiers, and copying
		 * from itself changes nothing.
		 */
		public final void keepLower(TextureEtc1.BlockState first, TextureEtc1.BlockState second) {
			if (first.error > second.error) {
				this.copyFrom(second);
			} else {
				this.copyFrom(first);
			}
		}
	}

	public TextureEtc1(int width, int height, int numTextures, int numLevels, byte[] pixels) {
		super(width, height, 3, numTextures, numLevels, 8, pixels);
	}

	/**
	 * Repeats the low 4 bits into both nibbles, e.g. 0xA becomes 0xAA.
	 */
	private static final int replicate4(int value) {
		value &= 0xF;
		return value | (value << 4);
	}

	/**
	 * Adds the 3-bit two's-complement delta to the 5-bit base and expands the sum: base 10 with
	 * delta bits 6 gives 10 + (6 - 8) = 8, which replicate5 turns into 66. replicate5 masks to 5
	 * bits, so a sum outside 0..31 wraps.
	 */
	private static final int decodeModifierIndex(int baseColorHigh5, int modifierTableIndex) {
		modifierTableIndex &= 0x7;
		// 3-bit signed delta
		if ((modifierTableIndex & 4) != 0) {
			return replicate5((baseColorHigh5 & 0x1F) + (modifierTableIndex - 8));
		} else {
			return replicate5((baseColorHigh5 & 0x1F) + (modifierTableIndex - 0));
		}
	}

	private static final int computePixel(int xOutputIndex, int yOutputIndex, int baseColorR, int baseColorG,
			int baseColorB, int modifierTableIndex, int pixelIndices) {
		// Pixel bits are numbered column-major as x * 4 + y. The index's low bit sits at that
		// position and its high bit 16 positions higher, so shifting by outputIndex + 15 and
		// masking with 2 lands the high bit in bit 1. For x = 1, y = 2 the bits are 6 and 22.
		int outputIndex = (xOutputIndex << 2) + yOutputIndex;
		int pixelIndexLookup = ((pixelIndices >> (outputIndex + 15)) & 2) | ((pixelIndices >> (outputIndex)) & 1);
		int modifier = modifierTable[pixelIndexLookup + (modifierTableIndex << 2)];
		int outR = MathFunc.clamp(baseColorR + modifier, 0, 255);
		int outG = MathFunc.clamp(baseColorG + modifier, 0, 255);
		int outB = MathFunc.clamp(baseColorB + modifier, 0, 255);
		// The first base-colour channel goes to the low byte and the third to bits 16..23, with
		// alpha forced opaque.
		return 0xFF000000 | (outR & 255) | ((outG & 255) << 8) | ((outB & 255) << 16);
	}

	private static final void encodeBlockPair(TextureEtc1.BlockState out, int[] pixels, byte[] averageColors,
			boolean horizontalSplit) {
		byte[] compressedPixelBaseColors = new byte[6];
		// Averages are first quantized to 5 bits (128 becomes 16). If every second-minus-first
		// difference fits -4..3, differential mode applies.
		int baseColor1R = scale5to8(averageColors[0]);
		int baseColor1G = scale5to8(averageColors[1]);
		int baseColor1B = scale5to8(averageColors[2]);
		int baseColor2DiffR = scale5to8(averageColors[3]) - baseColor1R;
		int baseColor2DiffG = scale5to8(averageColors[4]) - baseColor1G;
		int baseColor2DiffB = scale5to8(averageColors[5]) - baseColor1B;
		boolean differentialMode = isSignedDelta3(baseColor2DiffR) && isSignedDelta3(baseColor2DiffG)
				&& isSignedDelta3(baseColor2DiffB);
		if (differentialMode) {
			// out must start zeroed because fields are ORed and added into it. Base one goes as 5
			// bits at bits 27, 19 and 11, the 3-bit deltas at 24, 16 and 8, plus the value 2 flag.
			out.word0 |= ((baseColor1R << 27) | (baseColor1G << 19) | (baseColor1B << 11) | ((baseColor2DiffR & 7) << 24)
					| ((baseColor2DiffG & 7) << 16) | ((baseColor2DiffB & 7) << 8) | 2);
			// The search compares against the expanded quantized colours a decoder reconstructs,
			// not the raw averages.
			compressedPixelBaseColors[0] = (byte) replicate5(baseColor1R);
			compressedPixelBaseColors[1] = (byte) replicate5(baseColor1G);
			compressedPixelBaseColors[2] = (byte) replicate5(baseColor1B);
			compressedPixelBaseColors[3] = (byte) replicate5(baseColor1R + baseColor2DiffR);
			compressedPixelBaseColors[4] = (byte) replicate5(baseColor1G + baseColor2DiffG);
			compressedPixelBaseColors[5] = (byte) replicate5(baseColor1B + baseColor2DiffB);
		} else {
			// When any difference is out of range, each average is requantized to 4 bits and both
			// colours are stored whole, at nibbles 28/20/12 and 24/16/8, with the differential bit
			// left clear.
			baseColor1R = scale4to8(averageColors[0]);
			baseColor1G = scale4to8(averageColors[1]);
			baseColor1B = scale4to8(averageColors[2]);
			int baseColor2R = scale4to8(averageColors[3]);
			int baseColor2G = scale4to8(averageColors[4]);
			int baseColor2B = scale4to8(averageColors[5]);
			out.word0 |= (baseColor1R << 28) | (baseColor1G << 20) | (baseColor1B << 12) | (baseColor2R << 24)
					| (baseColor2G << 16) | (baseColor2B << 8);
			compressedPixelBaseColors[0] = (byte) replicate4(baseColor1R);
			compressedPixelBaseColors[1] = (byte) replicate4(baseColor1G);
			compressedPixelBaseColors[2] = (byte) replicate4(baseColor1B);
			compressedPixelBaseColors[3] = (byte) replicate4(baseColor2R);
			compressedPixelBaseColors[4] = (byte) replicate4(baseColor2G);
			compressedPixelBaseColors[5] = (byte) replicate4(baseColor2B);
		}
		// The false call searches the first sub-block using base colours 0..2 and writes its table
		// at bit 5; the true call searches the second using colours 3..5 and writes at bit 2.
		// Their bits do not overlap, so OR merges them, and the errors add to the block total.
		BlockState outNoFlip = new BlockState();
		searchModifiers(outNoFlip, pixels, compressedPixelBaseColors, horizontalSplit, false);
		BlockState outWithFlip = new BlockState();
		searchModifiers(outWithFlip, pixels, compressedPixelBaseColors, horizontalSplit, true);
		out.word1 |= outNoFlip.word1 | outWithFlip.word1;
		out.word0 |= horizontalSplit ? 1 : 0;
		out.word0 |= outNoFlip.word0 | outWithFlip.word0;
		out.error += outNoFlip.error + outWithFlip.error;
	}

	private static final void searchModifiers(BlockState out, int[] pixels, byte[] baseColors, boolean horizontalSplit,
			boolean useHorizontalOp1) {
		// Each of the eight tables is tried in turn. For each of the sub-block's eight pixels, the
		// best of that table's four modifiers is chosen by squared error, and the strict < keeps
		// the lower index on ties.
		int opShift = useHorizontalOp1 ? 2 : 5;
		BlockState candidate = new BlockState();
		for (int currentModifierTableIndex = 0; currentModifierTableIndex < 8; ++currentModifierTableIndex) {
			int ySliceBitsOffset;
			candidate.word1 = 0;
			candidate.word0 = currentModifierTableIndex << opShift;
			candidate.error = 0;
			if (useHorizontalOp1) {
				ySliceBitsOffset = 2;
			} else {
				ySliceBitsOffset = 0;
			}
			for (int currentModifierIndex = 0; currentModifierIndex < 4; ++currentModifierIndex) {
				for (int y = 0; y < 2; ++y) {
					int pixelIndex;
					int pixelIndexBitShift;
					if (horizontalSplit) {
						// pixels is read row-major (column + 4 * row), while the bit position uses
						// the column-major numbering of computePixel (row + 4 * column). A
						// horizontal split takes rows ySliceBitsOffset and ySliceBitsOffset + 1
						// across all columns; otherwise it takes those columns across all rows.
						pixelIndex = currentModifierIndex + 4 * (ySliceBitsOffset + y);
						pixelIndexBitShift = ySliceBitsOffset + y + 4 * currentModifierIndex;
					} else {
						pixelIndex = currentModifierIndex * 4 + (ySliceBitsOffset + y);
						pixelIndexBitShift = (ySliceBitsOffset + y << 2) + currentModifierIndex;
					}
					int pixel = pixels[pixelIndex];
					int pixelB = pixel & 255;
					int pixelG = pixel >> 8 & 255;
					int pixelR = pixel >> 16 & 255;
					int baseColorIndex;
					if (useHorizontalOp1) {
						baseColorIndex = 3;
					} else {
						baseColorIndex = 0;
					}
					int baseColorR = baseColors[baseColorIndex] & 255;
					int baseColorG = baseColors[baseColorIndex + 1] & 255;
					int baseColorB = baseColors[baseColorIndex + 2] & 255;
					int outPixelIndex = 0;
					int outError = Integer.MAX_VALUE;
					for (int k = 0; k < 4; ++k) {
						int modifier = modifierTable[k + (currentModifierTableIndex << 2)];
						int newR = MathFunc.clamp(baseColorR + modifier, 0, 255);
						int newG = MathFunc.clamp(baseColorG + modifier, 0, 255);
						int newB = MathFunc.clamp(baseColorB + modifier, 0, 255);
						// The low byte of the source pixel is compared with the first base-colour
						// channel, matching computeSubBlockAverage, which stores the low-byte
						// average in slot 0.
						int errR = newR - pixelB;
						int errG = newG - pixelG;
						int errB = newB - pixelR;
						int error = errR * errR + errG * errG + errB * errB;
						if (error < outError) {
							outPixelIndex = k;
							outError = error;
						}
					}
					// Index 3 sets bit 0 and bit 16 before the shift, i.e. 0x10001.
					candidate.word1 |= (outPixelIndex & 1 | (outPixelIndex & 2) << 15) << pixelIndexBitShift;
					candidate.error += outError;
				}
			}
			// The first table seeds out unconditionally; later tables replace it only with a
			// strictly lower error.
			if (currentModifierTableIndex == 0) {
				out.copyFrom(candidate);
				continue;
			}
			out.keepLower(out, candidate);
		}
	}

	private static final void decodeBlock(int[] outArgbPixels, byte[] inEtcBlockData) {
		// first word: base colors, modifier table indices and flags; second word: pixel indices
		int colorBits = (inEtcBlockData[0] & 0xFF) << 24 | (inEtcBlockData[1] & 0xFF) << 16
				| (inEtcBlockData[2] & 0xFF) << 8 | inEtcBlockData[3] & 0xFF;
		int pixelIndices = (inEtcBlockData[4] & 0xFF) << 24 | (inEtcBlockData[5] & 0xFF) << 16
				| (inEtcBlockData[6] & 0xFF) << 8 | inEtcBlockData[7] & 0xFF;
		int inflatedR1, inflatedG1, inflatedB1;
		int baseColor1R, baseColor1G, baseColor1B, baseColor2R, baseColor2G, baseColor2B;
		// When bit 0 is set, the first sub-block is rows 0..1 and the second rows 2..3; when it is
		// clear, they are columns 0..1 and 2..3.
		boolean horizontalSplit = (colorBits & 1) != 0;
		boolean differentialMode = (colorBits & 2) != 0;
		if (!differentialMode) {
			baseColor1R = replicate4(colorBits >> 28 & 0xF);
			baseColor1G = replicate4(colorBits >> 20 & 0xF);
			baseColor1B = replicate4(colorBits >> 12 & 0xF);
			baseColor2R = replicate4(colorBits >> 24 & 0xF);
			baseColor2G = replicate4(colorBits >> 16 & 0xF);
			baseColor2B = replicate4(colorBits >> 8 & 0xF);
		} else {
			// The arithmetic shifts leave higher bits in place; replicate5 and decodeModifierIndex
			// mask down to the 5-bit base and the 3-bit delta.
			inflatedR1 = colorBits >> 27;
			inflatedG1 = colorBits >> 19;
			inflatedB1 = colorBits >> 11;
			baseColor1R = replicate5(inflatedR1);
			baseColor1G = replicate5(inflatedG1);
			baseColor1B = replicate5(inflatedB1);
			baseColor2R = decodeModifierIndex(inflatedR1, colorBits >> 24);
			baseColor2G = decodeModifierIndex(inflatedG1, colorBits >> 16);
			baseColor2B = decodeModifierIndex(inflatedB1, colorBits >> 8);
		}
		// These match the bit 5 and bit 2 positions that searchModifiers writes.
		int modifierTableIndex1 = colorBits >> 5 & 7;
		int modifierTableIndex2 = colorBits >> 2 & 7;
		for (int xOutputIndex = 0; xOutputIndex < 4; ++xOutputIndex) {
			if (horizontalSplit) {
				outArgbPixels[xOutputIndex] = computePixel(xOutputIndex, 0, baseColor1R, baseColor1G, baseColor1B,
						modifierTableIndex1, pixelIndices);
				outArgbPixels[xOutputIndex + 4] = computePixel(xOutputIndex, 1, baseColor1R, baseColor1G, baseColor1B,
						modifierTableIndex1, pixelIndices);
				outArgbPixels[xOutputIndex + 8] = computePixel(xOutputIndex, 2, baseColor2R, baseColor2G, baseColor2B,
						modifierTableIndex2, pixelIndices);
				outArgbPixels[xOutputIndex + 12] = computePixel(xOutputIndex, 3, baseColor2R, baseColor2G, baseColor2B,
						modifierTableIndex2, pixelIndices);
				continue;
			}
			// Here xOutputIndex acts as the row: each pixel goes to row * 4 + column, with the
			// first two columns taken from base colour one.
			outArgbPixels[xOutputIndex * 4] = computePixel(0, xOutputIndex, baseColor1R, baseColor1G, baseColor1B,
					modifierTableIndex1, pixelIndices);
			outArgbPixels[xOutputIndex * 4 + 1] = computePixel(1, xOutputIndex, baseColor1R, baseColor1G, baseColor1B,
					modifierTableIndex1, pixelIndices);
			outArgbPixels[xOutputIndex * 4 + 2] = computePixel(2, xOutputIndex, baseColor2R, baseColor2G, baseColor2B,
					modifierTableIndex2, pixelIndices);
			outArgbPixels[xOutputIndex * 4 + 3] = computePixel(3, xOutputIndex, baseColor2R, baseColor2G, baseColor2B,
					modifierTableIndex2, pixelIndices);
		}
	}

	private static final void computeAverageColors(int[] inArgbPixels, byte[] outRgbAverageColors,
			boolean horizontalSplit) {
		computeSubBlockAverage(inArgbPixels, outRgbAverageColors, horizontalSplit, false);
		computeSubBlockAverage(inArgbPixels, outRgbAverageColors, horizontalSplit, true);
	}

	private static final void computeSubBlockAverage(int[] inArgbPixels, byte[] outRgbAverageColors,
			boolean horizontalSplit, boolean subBlockTwo) {
		int startIndex = subBlockTwo ? 2 : 0;
		int averagePixelCount = 0;
		int sumR = 0;
		int sumG = 0;
		int sumB = 0;
		for (int x = 0; x < 4; ++x) {
			for (int y = 0; y < 2; ++y) {
				// Reads row-major at column + 4 * row. The sub-block covers two rows, or two
				// columns when not split horizontally, starting at 0 or 2.
				int index = horizontalSplit ? x + 4 * (startIndex + y) : (startIndex + y) + x * 4;
				int pixel = inArgbPixels[index];
				sumB += pixel & 255;
				sumG += pixel >> 8 & 255;
				sumR += pixel >> 16 & 255;
				++averagePixelCount;
			}
		}
		int offset = subBlockTwo ? 3 : 0;
		// Rounded mean of the eight pixels: a low-byte sum of 1000 stores (1000 + 4) / 8 = 125.
		outRgbAverageColors[offset] = (byte) ((sumB + averagePixelCount / 2) / averagePixelCount);
		outRgbAverageColors[offset + 1] = (byte) ((sumG + averagePixelCount / 2) / averagePixelCount);
		outRgbAverageColors[offset + 2] = (byte) ((sumR + averagePixelCount / 2) / averagePixelCount);
	}

	private static final boolean isSignedDelta3(int value) {
		return value >= -4 && value <= 3;
	}

	private static final int replicate5(int nValue) {
		// Copies the top 3 bits below the shifted value: 8 becomes 64 | 2 = 66, and 31 becomes
		// 255.
		nValue &= 0x1F;
		return (nValue >> 2) | (nValue << 3);
	}

	private static final int scale4to8(int value) {
		value &= 0xFF;
		value *= 15;
		return scaleTo8Bit(value);
	}

	private static final int scale5to8(int value) {
		value &= 0xFF;
		value *= 31;
		return scaleTo8Bit(value);
	}

	private static final int scaleTo8Bit(int value) {
		// Rounds value / 255, so scale5to8 maps 0..255 onto 0..31 and scale4to8 onto 0..15. For
		// example, 255 * 31 = 7905 gives (31 + 7905 + 127) / 255 = 31, and 128 * 31 = 3968 gives
		// (15 + 3968 + 127) / 255 = 16.
		return (value / 255 + value + 127) / 255;
	}

	public static void encodeBlock(byte[] out, int offsetInOut, int[] inPixels) {
		// inPixels must hold 16 row-major pixels, and out needs eight bytes from offsetInOut. Both
		// orientations are encoded in full and the lower-error one is kept, with the unsplit one
		// winning ties; outState aliases unflippedState, which keepLower handles.
		byte[] unflippedColors = new byte[6];
		computeAverageColors(inPixels, unflippedColors, false);
		byte[] flippedColors = new byte[6];
		computeAverageColors(inPixels, flippedColors, true);
		BlockState unflippedState = new BlockState();
		encodeBlockPair(unflippedState, inPixels, unflippedColors, false);
		BlockState flippedState = new BlockState();
		encodeBlockPair(flippedState, inPixels, flippedColors, true);
		BlockState outState = unflippedState;
		outState.keepLower(unflippedState, flippedState);
		// word0 and then word1 are written big-endian, the byte order decodeBlock reads back.
		out[offsetInOut] = (byte) (outState.word0 >> 24);
		out[offsetInOut + 1] = (byte) (outState.word0 >> 16);
		out[offsetInOut + 2] = (byte) (outState.word0 >> 8);
		out[offsetInOut + 3] = (byte) outState.word0;
		out[offsetInOut + 4] = (byte) (outState.word1 >> 24);
		out[offsetInOut + 5] = (byte) (outState.word1 >> 16);
		out[offsetInOut + 6] = (byte) (outState.word1 >> 8);
		out[offsetInOut + 7] = (byte) outState.word1;
	}

	@Override
	public final TextureEtc1 clone() {
		byte[] newPixels = new byte[pixels.length];
		System.arraycopy(pixels, 0, newPixels, 0, pixels.length);
		TextureEtc1 tex = new TextureEtc1(width, height, numTextures, numLevels, newPixels);
		tex.rgbChannelMode = rgbChannelMode;
		tex.alphaChannelMode = alphaChannelMode;
		return tex;
	}

	@Override
	protected final void decodeTile(int[] inOutTileArgbPixels, byte[] data, int xOffset, int yOffset, int xCount,
			int yCount) {
		// The whole block is decoded from the start of data regardless of the offsets and counts,
		// and 16 entries are written.
		decodeBlock(inOutTileArgbPixels, data);
	}

	@Override
	public final void flip(boolean x, boolean y) {
		// Only a no-op call with both arguments false is accepted.
		if (x || y) {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	protected final int getColor(byte[] data, int xOffset, int yOffset) {
		// Decodes the full block on every call and picks row-major entry x + y * 4, with the
		// offsets reduced modulo 4 and alpha forced opaque.
		int xOffs = xOffset % 4;
		int yOffs = yOffset % 4;
		int[] rgb = new int[16];
		decodeBlock(rgb, data);
		int col = rgb[xOffs + (yOffs << 2)];
		col &= 0xFFFFFF;
		return (0xFF000000 | col);
	}

	@Override
	public final Dds.DdsFormat getDdsFormat() {
		return Dds.DdsFormat.ETC1;
	}

	@Override
	public final Dds.DdsSwizzling getDdsSwizzling() {
		return Dds.DdsSwizzling.NoSwizzling;
	}

	@Override
	public final int getInternalFormat(IGL gl, int numChannelBits) {
		// GL_ETC1_RGB8_OES
		return 36196;
	}

	/**
	 * ETC1 blocks carry no alpha data, so there is nothing to reorder.
	 */
	@Override
	protected final void swapTileA(byte[] data, int nByteStart) {
	}

	@Override
	protected final void swapTileRGB(byte[] data, int nByteStart) {
		throw new UnsupportedOperationException();
	}
}
