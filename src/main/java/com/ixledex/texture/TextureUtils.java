/*
 * Static helpers that copy, convert, resize, mipmap and combine ITexture images; most of them walk
 * every texture index and every mip level, down to each x, y, z texel. Uncompressed data moves
 * either through TextureFloat/TextureByte bulk routines or through packed ARGB ints via
 * getColor/setColor. Compressed sources are always expanded into a TextureByte first through
 * uncompressLevel, and generateMipmap compresses the result again with Dds.compress. Per-level
 * sizes are tracked by halving width, height and depth, each clamped at 1. isValidSwizzling uses
 * two lazily filled int tables, keyed by DdsFormat and DdsSwizzling ordinal, that the two build
 * methods share.
 */
package com.ixledex.texture;

import com.ixledex.math.Area;
import com.ixledex.math.MathFunc;
import com.ixledex.texture.Dds.DdsFormat;
import com.ixledex.texture.Dds.DdsSwizzling;
import com.ixledex.texture.format.TextureByte;
import com.ixledex.texture.format.TextureFloat;

public class TextureUtils {
	// Lazily built ordinal lookup tables used by isValidSwizzling
	private static int[] swizzlingMapCache;
	private static int[] formatMapCache;

	private static final void uncompressLevel (ITextureCompressed cset, int srcTextureIndex, int srcLevelIndex, ITexture dst, int dstTextureIndex, int dstLevelIndex) {
		// The interface call takes the destination first and the source second, so this wrapper
		// puts the arguments back into source-then-destination order for the rest of the class.
		cset.uncompress (dst, dstTextureIndex, dstLevelIndex, srcTextureIndex, srcLevelIndex);
	}
	private static final int[] buildSwizzlingMap ()
	{
		// The table is built on the first call and reused afterwards; every later call returns the
		// same array.
		int[] array = TextureUtils.swizzlingMapCache;
		if (array != null) {
			return array;
		}
		

			// Sized from values() so every ordinal has a slot; constants not assigned below stay
			// 0.
			final int[] s = new int[DdsSwizzling.values().length];

		


			// Each assignment is wrapped on its own, so a constant that is absent at run time
			// leaves only its own slot at 0 and the rest of the table is still filled.
			try {
				s[DdsSwizzling.A2D5.ordinal()] = 8;
			} catch (final NoSuchFieldError t) {}
			try {
				s[DdsSwizzling.A2XY.ordinal()] = 9;
			} catch (final NoSuchFieldError t) {
			}
			try {
				s[DdsSwizzling.NoSwizzling.ordinal()] = 1;
			} catch (final NoSuchFieldError t3) {
			}
			try {
				s[DdsSwizzling.RBxG.ordinal()] = 7;
			} catch (final NoSuchFieldError t4) {
			}
			try {
				s[DdsSwizzling.RGxB.ordinal()] = 6;
			} catch (final NoSuchFieldError t5) {
			}
			try {
				s[DdsSwizzling.RxBG.ordinal()] = 5;
			} catch (final NoSuchFieldError t6) {
			}
			try {
				s[DdsSwizzling.xGBR.ordinal()] = 4;
			} catch (final NoSuchFieldError t7) {
			}
			try {
				s[DdsSwizzling.xGxR.ordinal()] = 3;
			} catch (final NoSuchFieldError t8) {
			}
			try {
				s[DdsSwizzling.xRBG.ordinal()] = 2;
			} catch (final NoSuchFieldError t9) {
			}
		return TextureUtils.swizzlingMapCache = s;
	}public static final ITexture addAlphaChannel (final ITexture texture)
	{
		// Both branches return a new object, and the input is never modified.
		ITexture dst;

		// Nothing to change
		if (texture.hasAlpha())
		{
			dst = texture.clone();
		}
		else
		{
			// Unsupported operation
			if ((texture.getNumChannels() != 1 && texture.getNumChannels() != 3) || (texture instanceof TextureFloat))
			{
				throw new IllegalArgumentException ("malformed texture: " + texture.getNumChannels() + " " + texture.hasAlpha());
			}
			// Copy the texture that had no alpha channel to a new one that
			// has an alpha channel
			dst = new TextureByte (texture.getNumChannels() + 1, texture.getWidth(), texture.getHeight(), texture.getDepth(), true, texture.getNumTextures(), texture.getNumLevels());
			dst = TextureUtils.copy (dst, texture);
		}

		return dst;
	}
	/**
	 * Turns alpha into a hard mask in place, setting every alpha byte to 0xFF or 0x00, on every
	 * texture index and mip level; textures without alpha are left untouched.
	 */
	public static final void alphaChannelToAlphaTest (final ITexture tb)
	{
		if (tb.hasAlpha())
		{
			final int numTextures = tb.getNumTextures();
			final int numChannels = tb.getNumChannels();
			final int numLevels = tb.getNumLevels();
			// The alpha channel is taken to be the last channel.
			final int alphaChannelIndex = numChannels - 1;

			for (int ti = 0; ti < numTextures; ti++)
			{
				// Sizes restart at level-0 dimensions for each texture index and are halved after
				// each level.
				int w = tb.getWidth();
				int h = tb.getHeight();
				int d = tb.getDepth();

				for (int l = 0; l < numLevels; l++)
				{
					for (int z = 0; z < d; z++)
					{
						for (int y = 0; y < h; y++)
						{
							for (int x = 0; x < w; x++)
							{
								
								// getChannel gives a signed byte, so the mask turns it into
								// 0..255; without it, 0x80 would read as -128 and fail the test
								// below.
								final int a = tb.getChannel (ti, l, alphaChannelIndex, x, y, z) & 0x000000FF;
								// Threshold at the midpoint: 128 becomes 0xFF and 127 becomes
								// 0x00.
								final byte newVal = (byte) ((a > 0x0000007F) ? 0xFF : 0x00);
								tb.setChannel (ti, l, alphaChannelIndex, x, y, z, newVal);
							}
						}
					}

					// Halving with a floor of 1 follows the mip chain, for example 5x3 then 2x1
					// then 1x1.
					w = MathFunc.max (w / 2, 1);
					h = MathFunc.max (h / 2, 1);
					d = MathFunc.max (d / 2, 1);
				}
			}
		}
	}
	private static final int[] buildFormatMap ()
	{
		int[] array = TextureUtils.formatMapCache;
		if (array != null) {
			return array;
		}
		

			// The codes below are what isValidSwizzling switches on: 10 selects the DXT5 branch
			// and 12 the ATI2 branch, while every other code takes the default.
			final int[] s = new int[DdsFormat.values().length];

		


			try {
				s[DdsFormat.ATI1.ordinal()] = 11;
			} catch (final NoSuchFieldError t) {}
			try {
				s[DdsFormat.ATI2.ordinal()] = 12;
			} catch (final NoSuchFieldError t) {
			}
			try {
				s[DdsFormat.DXT1.ordinal()] = 8;
			} catch (final NoSuchFieldError t3) {
			}
			try {
				s[DdsFormat.DXT3.ordinal()] = 9;
			} catch (final NoSuchFieldError t4) {
			}
			try {
				s[DdsFormat.DXT5.ordinal()] = 10;
			} catch (final NoSuchFieldError t5) {
			}
			try {
				s[DdsFormat.ETC1.ordinal()] = 13;
			} catch (final NoSuchFieldError t6) {
			}
			try {
				s[DdsFormat.NoCompression.ordinal()] = 1;
			} catch (final NoSuchFieldError t7) {
			}
			try {
				s[DdsFormat.R16F.ordinal()] = 2;
			} catch (final NoSuchFieldError t8) {
			}
			try {
				s[DdsFormat.R32F.ordinal()] = 5;
			} catch (final NoSuchFieldError t9) {
			}
			try {
				s[DdsFormat.RG16F.ordinal()] = 3;
			} catch (final NoSuchFieldError t10) {
			}
			try {
				s[DdsFormat.RG32F.ordinal()] = 6;
			} catch (final NoSuchFieldError t11) {
			}
			try {
				s[DdsFormat.RGBA16F.ordinal()] = 4;
			} catch (final NoSuchFieldError t12) {
			}
			try {
				s[DdsFormat.RGBA32F.ordinal()] = 7;
			} catch (final NoSuchFieldError t13) {
			}
			try {
				s[DdsFormat.Unknown.ordinal()] = 14;
			} catch (final NoSuchFieldError t14) {
			}
		return TextureUtils.formatMapCache = s;
	}public static final TextureByte clip(final TextureByte texture, final Area area)
	{
		TextureByte clip;

		// Don't need to make a clip if area == dimensions of texture
		if (texture.getWidth() != area.width || texture.getHeight() != area.height || area.x != 0 || area.y != 0)
		{
			final int numTex = texture.getNumTextures();
			clip = new TextureByte (texture.getNumChannels(), area.getWidth(), area.getHeight(), texture.getDepth(), texture.hasAlpha(),
											texture.getNumTextures(), 1);
			for (int ti = 0; ti < numTex; ti++)
			{
				// Every depth slice is copied; the area limits only x and y.
				final int d = texture.getLevelDepth (0);

				for (int z = 0; z < d; z++)
				{
					for (int y = 0; y < area.height; y++)
					{
						for (int x = 0; x < area.width; x++)
						{
							final int c = texture.getColor (ti, 0, area.x + x, area.y + y, z);
							clip.setColor (ti, 0, x, y, z, c);
						}
					}
				}
			}
		}
		else
		{
			clip = texture;
		}

		return clip;
	}
	/**
	 * Gives back a new uncompressed texture: float and byte textures are cloned, while any other
	 * ITexture is rebuilt as a TextureByte with the same shape.
	 */
	public static final ITexture copy (final ITexture src)
	{
		ITexture dst;

		
			if (src instanceof TextureFloat)
				dst = src.clone();
			else
				if (src instanceof TextureByte)
					dst = src.clone();
				else
					{
						dst = new TextureByte (src.getNumChannels(), src.getWidth(), src.getHeight(), src.getDepth(), src.hasAlpha(), src.getNumTextures(), src.getNumLevels());
						// A compressed source is decompressed level by level straight into the new
						// TextureByte; any other type is copied texel by texel through the
						// level-wise copy.
						if (src instanceof ITextureCompressed) {
							final ITextureCompressed cset = (ITextureCompressed) src;
							final int numTextures = cset.getNumTextures();
							final int numLevels = cset.getNumLevels();
	
							for (int t = 0; t < numTextures; t++) {
								for (int l = 0; l < numLevels; l++) {
									TextureUtils.uncompressLevel (cset, t, l, dst, t, l);
								}
							}
						} else {
							TextureUtils.copy (dst, src);
						}

				}

		return dst;
	}
	/**
	 * Copies one level of one texture index into one level of another; the two levels must have
	 * equal width, height and depth, otherwise it throws.
	 */
	public static final ITexture copy (final ITexture dst, final int dstTextureIndex, final int dstLevelIndex, final ITexture src,
												   final int srcTextureIndex, final int srcLevelIndex)
	{
		final int dstWidth = dst.getLevelWidth (dstLevelIndex);
		final int dstHeight = dst.getLevelHeight (dstLevelIndex);
		final int dstDepth = dst.getLevelDepth (dstLevelIndex);

		final int srcWidth = src.getLevelWidth (srcLevelIndex);
		final int srcHeight = src.getLevelHeight (srcLevelIndex);
		final int srcDepth = src.getLevelDepth (srcLevelIndex);

		if (srcWidth != dstWidth || srcHeight != dstHeight || srcDepth != dstDepth)
		{
			throw new IllegalArgumentException();
		}

		// Float to float uses the bulk float copy; a compressed source decompresses into dst;
		// every other pairing goes through packed ARGB ints from getColor/setColor.
		if (src instanceof TextureFloat && dst instanceof TextureFloat)
		{
			TextureFloat.copyUnsafe ((TextureFloat) dst, dstTextureIndex, dstLevelIndex, (TextureFloat) src, srcTextureIndex, srcLevelIndex);
		}
		else if (src instanceof ITextureCompressed)
		{
			TextureUtils.uncompressLevel ((ITextureCompressed) src, srcTextureIndex, srcLevelIndex, dst, dstTextureIndex, dstLevelIndex);
		}
		else
		{
			for (int z = 0; z < dstDepth; z++)
			{
				for (int y = 0; y < dstHeight; y++)
				{
					for (int x = 0; x < dstWidth; x++)
					{
						final int c = src.getColor (srcTextureIndex, srcLevelIndex, x, y, z);
						dst.setColor (dstTextureIndex, dstLevelIndex, x, y, z, c);
					}
				}
			}
		}

		return dst;
	}
	/**
	 * Copies every texture index and level that both textures have; extra indices or levels on
	 * either side are skipped and stay as they were in dst.
	 */
	public static final ITexture copy (final ITexture dst, final ITexture src)
	{
		final int numTextures = MathFunc.min (src.getNumTextures(), dst.getNumTextures());
		final int numLevels = MathFunc.min (src.getNumLevels(), dst.getNumLevels());

		for (int t = 0; t < numTextures; t++)
		{
			for (int l = 0; l < numLevels; l++)
			{
				TextureUtils.copy (dst, t, l, src, t, l);
			}
		}

		return dst;
	}
	/**
	 * Writes channel 0 of src into the last channel of dst, in place, across shared texture
	 * indices and levels.
	 */
	public static final void copyRToA (final ITexture dst, final ITexture src)
	{
		final int dstWidth = dst.getWidth();
		final int dstHeight = dst.getHeight();

		final int srcWidth = src.getWidth();
		final int srcHeight = src.getHeight();

		// Only level-0 width and height are compared, and dst must have an alpha flag; depth is
		// not checked here.
		if (! dst.hasAlpha() || srcWidth != dstWidth || srcHeight != dstHeight)
		{
			throw new IllegalArgumentException();
		}

		// The alpha channel is taken to be the last channel of dst.
		final int alphaChannel = dst.getNumChannels() - 1;

		final int numTextures = MathFunc.min (src.getNumTextures(), dst.getNumTextures());
		final int numLevels = MathFunc.min (src.getNumLevels(), dst.getNumLevels());

		for (int t = 0; t < numTextures; t++)
		{
			// Loop sizes come from dst and are halved per level, so each level of src must be at
			// least that large.
			int w = dst.getWidth();
			int h = dst.getHeight();
			int d = dst.getDepth();

			for (int l = 0; l < numLevels; l++)
			{
				for (int z = 0; z < d; z++)
				{
					for (int y = 0; y < h; y++)
					{
						for (int x = 0; x < w; x++)
						{
							final byte a = src.getChannel (t, l, 0, x, y, z);
							dst.setChannel (t, l, alphaChannel, x, y, z, a);
						}
					}
				}

				w = MathFunc.max (w / 2, 1);
				h = MathFunc.max (h / 2, 1);
				d = MathFunc.max (d / 2, 1);
			}
		}
	}
	/**
	 * Copies a rectangle between one level of one texture index in each texture, across all depth
	 * slices; the two rectangles must be the same size, both levels must have the same depth, and
	 * each rectangle must fit inside its level.
	 */
	public static final ITexture copyRegion (final ITexture dest, final Area destArea, final int dstTextureIndex, final int dstLevelIndex, final ITexture src,
													final Area srcArea, final int srcTextureIndex, final int srcLevelIndex)
	{
		final int dstWidth = destArea.width;
		final int dstHeight = destArea.height;
		final int dstDepth = dest.getLevelDepth (dstLevelIndex);

		final int srcWidth = srcArea.width;
		final int srcHeight = srcArea.height;
		final int srcDepth = src.getLevelDepth (srcLevelIndex);

		// The fit test checks the far edge only; for example, on a 10-wide level, x 6 with width 4
		// passes and x 7 with width 4 throws.
		if (srcArea.width != destArea.width || srcArea.height != destArea.height || srcDepth != dstDepth
				|| srcArea.x + srcWidth > src.getLevelWidth (srcLevelIndex) || srcArea.y + srcHeight > src.getLevelHeight (srcLevelIndex)
				|| destArea.x + dstWidth > dest.getLevelWidth (dstLevelIndex) || destArea.y + dstHeight > dest.getLevelHeight (dstLevelIndex))
		{
			throw new IllegalArgumentException();
		}

		for (int z = 0; z < srcDepth; z++)
		{
			for (int y = 0; y < srcHeight; y++)
			{
				for (int x = 0; x < srcWidth; x++)
				{
					final int c = src.getColor (srcTextureIndex, srcLevelIndex, srcArea.x + x, srcArea.y + y, z);
					dest.setColor (dstTextureIndex, dstLevelIndex, destArea.x + x, destArea.y + y, z, c);
				}
			}
		}

		return dest;
	}
	/**
	 * Applies the same rectangle copy to every texture index both textures share, pairing index t
	 * with index t.
	 */
	public static final ITexture copyRegion (final ITexture dst, final Area dstArea, final int dstLevelIndex, final ITexture src, final Area srcArea, final int srcLevelIndex)
	{
		final int numTextures = MathFunc.min (src.getNumTextures(), dst.getNumTextures());

		for (int t = 0; t < numTextures; t++)
		{
			TextureUtils.copyRegion (dst, dstArea, t, dstLevelIndex, src, srcArea, t, srcLevelIndex);
		}

		return dst;
	}
	/**
	 * Builds a 4-channel alpha texture of the same size and levels: RGB is copied and alpha is 0
	 * where the RGB equals colorToIgnore and 0xFF elsewhere.
	 */
	public static final TextureByte createsAlphaLayer (final ITexture t, final int colorToIgnore)
	{
		final int numTex = t.getNumTextures();
		final int numLevels = t.getNumLevels();

		final TextureByte dst = new TextureByte (4, t.getWidth(), t.getHeight(), t.getDepth(), true, numTex, numLevels);

		for (int ti = 0; ti < numTex; ti++)
		{
			int w = t.getWidth();
			int h = t.getHeight();
			int d = t.getDepth();

			for (int l = 0; l < numLevels; l++)
			{
				for (int z = 0; z < d; z++)
				{
					for (int y = 0; y < h; y++)
					{
						for (int x = 0; x < w; x++)
						{
							// The packed color is written first, and then channel 3 is
							// overwritten, so the source alpha never survives.
							final int c = t.getColor (ti, l, x, y, z);

							dst.setColor (ti, l, x, y, z, c);

							// Pixels whose RGB matches the ignored color become fully transparent
							if ((0x00FFFFFF & c) != colorToIgnore)
								dst.setChannel (ti, l, 3, x, y, z, (byte) 0xFF);
							else
								dst.setChannel (ti, l, 3, x, y, z, (byte) 0x00);
						}
					}
				}

				w = MathFunc.max (w / 2, 1);
				h = MathFunc.max (h / 2, 1);
				d = MathFunc.max (d / 2, 1);
			}
		}

		return dst;
	}
	/**
	 * Combines two textures into a 4-channel alpha texture: its size comes from t1, its texture
	 * and level counts from t2, its color from t2 and its alpha from channel 0 of t1.
	 */
	public static final TextureByte createsMaskEffect (final ITexture t1, final ITexture t2)
	{
		final int t1Width = t1.getWidth();
		final int t1Height = t1.getHeight();
		final int t1Depth = t1.getDepth();

		final int t2Width = t2.getWidth();
		final int t2Height = t2.getHeight();
		final int t2Depth = t2.getDepth();

		final int numTex = t2.getNumTextures();
		final int numLevels = t2.getNumLevels();

		// Depth is passed to TextureByte here as well, so 3D inputs keep their slice count.
		final TextureByte dst = new TextureByte (4, t1Width, t1Height, t1Depth, true, numTex, numLevels);

		for (int ti = 0; ti < numTex; ti++)
		{
			int w = dst.getWidth();
			int h = dst.getHeight();
			int d = dst.getDepth();

			for (int l = 0; l < numLevels; l++)
			{
				for (int z = 0; z < d; z++)
				{
					for (int y = 0; y < h; y++)
					{
						for (int x = 0; x < w; x++)
						{
							// Coordinates wrap with modulo on each t2 level, so a smaller t2
							// repeats as a tile; for example, a 4-wide t2 under an 8-wide t1
							// repeats twice across.
							final int c = t2.getColor (ti, l, x % t2.getLevelWidth (l), y % t2.getLevelHeight (l), z % t2.getLevelDepth (l));

							
							dst.setColor (ti, l, x, y, z, c);
							// The texture and level indices into t1 are clamped to its last ones,
							// so a single-level t1 supplies alpha for every level, read at
							// unwrapped x, y, z.
							dst.setChannel (ti, l, 3, x, y, z, t1.getChannel (MathFunc.min (ti, t1.getNumTextures() - 1), MathFunc.min (l, t1.getNumLevels() - 1), 0, x, y, z));
						}
					}
				}

				w = MathFunc.max (w / 2, 1);
				h = MathFunc.max (h / 2, 1);
				d = MathFunc.max (d / 2, 1);
			}
		}

		return dst;
	}
	/**
	 * Packs exactly six textures into one texture with six indices, each face taken from texture
	 * index 0 of its input; any other array length throws.
	 */
	public static final ITexture cubemap (final ITexture[] textures)
	{
		if (textures.length != 6)
		{
			throw new IllegalArgumentException();
		}

		// Face 0 sets the size, channel count and alpha flag of the result, while the level count
		// is the smallest of all six faces.
		final ITexture firstTexture = textures[0];
		final int width = firstTexture.getWidth();
		final int height = firstTexture.getHeight();
		final int depth = firstTexture.getDepth();
		final int channels = firstTexture.getNumChannels();
		final boolean alpha = firstTexture.hasAlpha();
		int numLevels = firstTexture.getNumLevels();

		for (final ITexture l : textures)
		{
			numLevels = MathFunc.min (numLevels, l.getNumLevels());
		}

		ITexture dst;

		// A float first face gives a float result of the same precision, and it must be 2D.
		if (firstTexture instanceof TextureFloat)
		{
			if (depth != 1)
			{
				throw new IllegalArgumentException ("3D Float texture not supported");
			}

			final TextureFloat texture = (TextureFloat) firstTexture;
			dst = new TextureFloat (texture.getFloatPrecisionInBits(), channels, width, height, alpha, 6, numLevels);
		}
		else
		{
			dst = new TextureByte (channels, width, height, depth, alpha, 6, numLevels);
		}

		for (int f = 0; f < 6; f++)
		{
			// Resize if necessary
			final ITexture texture = TextureUtils.resizeNoCopy (textures[f], width, height, depth);

			for (int l = 0; l < numLevels; l++)
			{
				TextureUtils.copy (dst, f, l, texture, 0, l);
			}
		}

		return dst;
	}
	/**
	 * Writes one byte value into one channel of every texel, in place, for every texture index and
	 * mip level.
	 */
	public static final void fill (final ITexture texture, final int channelIndex, final byte value)
	{
		final int numTex = texture.getNumTextures();
		final int numLevels = texture.getNumLevels();

		for (int ti = 0; ti < numTex; ti++)
		{
			int w = texture.getWidth();
			int h = texture.getHeight();
			int d = texture.getDepth();

			for (int l = 0; l < numLevels; l++)
			{
				for (int z = 0; z < d; z++)
				{
					for (int y = 0; y < h; y++)
					{
						for (int x = 0; x < w; x++)
						{
							texture.setChannel (ti, l, channelIndex, x, y, z, value);
						}
					}
				}

				w = MathFunc.max (w / 2, 1);
				h = MathFunc.max (h / 2, 1);
				d = MathFunc.max (d / 2, 1);
			}
		}
	}
	/**
	 * Returns the input unchanged if it already has the full chain; otherwise it returns a new
	 * texture holding level 0 and every level down to 1x1.
	 */
	public static final ITexture generateMipmap (ITexture texture)
	{
		final int numTextures = texture.getNumTextures();
		final int maxNumLevels = TextureUtils.getMaximumMipmapLevels (texture);

		if (texture.getNumLevels() != maxNumLevels)
		{
			DdsFormat dstFormat = null;
			DdsSwizzling swizzling = null;
			ITexture src = null;

			// A compressed input keeps its format and swizzling, is decompressed to a TextureByte,
			// and is compressed again at the end.
			if (texture instanceof ITextureCompressed)
			{
				dstFormat = TextureUtils.getFormat (texture);
				swizzling = TextureUtils.getSwizzling (texture);
				src = TextureUtils.copy (texture);
			}
			else
			{
				src = texture;
			}

			ITexture dst;

			if (src instanceof TextureFloat)
			{
				final TextureFloat t = (TextureFloat) src;
				dst = new TextureFloat (t.getFloatPrecisionInBits(), src.getNumChannels(), src.getWidth(), src.getHeight(), src.hasAlpha(), numTextures,
												maxNumLevels);
			}
			else
			{
				dst = new TextureByte (src.getNumChannels(), src.getWidth(), src.getHeight(), src.getDepth(), src.hasAlpha(), numTextures, maxNumLevels);
			}

			for (int t = 0; t < numTextures; t++)
			{
				// Order matters: level 0 is copied first, and each later level is then downsampled
				// from the previous level of dst itself, so every level depends on the one before.
				for (int l = 0; l < maxNumLevels; l++)
				{
					if (l == 0)
					{
						TextureUtils.copy (dst, t, 0, src, t, 0);
					}
					else
					{
						TextureUtils.resize (dst, t, l, dst, t, l - 1);
					}
				}
			}

			// dstFormat is set only on the compressed path, so only compressed inputs are
			// compressed again.
			if (dstFormat != null)
			{
				dst = Dds.compress (dst, dstFormat, swizzling, false);
			}

			texture = dst;
		}

		return texture;
	}
	/**
	 * Maps a texture to a DdsFormat: compressed textures report their own format, float textures
	 * are chosen by channel count and precision, and TextureByte gives NoCompression.
	 */
	public static final DdsFormat getFormat (final ITexture texture)
	{
		DdsFormat dstFormat;

		if (texture instanceof ITextureCompressed)
		{
			dstFormat = ((ITextureCompressed) texture).getDdsFormat();
		}
		else
			if (texture instanceof TextureFloat)
			{
				final TextureFloat t = (TextureFloat) texture;
				final float precisionInBits = t.getFloatPrecisionInBits();
				final float numChannels = t.getNumChannels();

				if (numChannels == 4)
				{
					// A precision of 32 picks the 32F variant and any other precision the 16F
					// variant; 3-channel floats fall through to Unknown.
					dstFormat = (precisionInBits == 32) ? DdsFormat.RGBA32F : DdsFormat.RGBA16F;
				}
				else
					if (numChannels == 2)
					{
						dstFormat = (precisionInBits == 32) ? DdsFormat.RG32F : DdsFormat.RG16F;
					}
					else
						if (numChannels == 1)
						{
							dstFormat = (precisionInBits == 32) ? DdsFormat.R32F : DdsFormat.R16F;
						}
						else
						{
							dstFormat = DdsFormat.Unknown;
						}
			}
			else
				if (texture instanceof TextureByte)
				{
					dstFormat = DdsFormat.NoCompression;
				}
				else
				{
					dstFormat = DdsFormat.Unknown;
				}

		return dstFormat;
	}
	/**
	 * Counts levels until both width and height reach 1, ignoring depth; for example, 8x2 goes
	 * 8x2, 4x1, 2x1, 1x1, which gives 4.
	 */
	public static final int getMaximumMipmapLevels (final ITexture texture)
	{
		int width = texture.getWidth();
		int height = texture.getHeight();

		int count = 1;

		while (width > 1 || height > 1)
		{
			width = MathFunc.max (width / 2, 1);
			height = MathFunc.max (height / 2, 1);
			count++;
		}

		return count;
	}
	public static final DdsSwizzling getSwizzling (final ITexture texture) throws IllegalArgumentException
	{
		// Uncompressed textures always report NoSwizzling.
		return (texture instanceof ITextureCompressed) ? ((ITextureCompressed) texture).getDdsSwizzling() : DdsSwizzling.NoSwizzling;
	}
	public static final boolean isValidSwizzling (final DdsFormat format, final DdsSwizzling swizzling) throws IllegalArgumentException
	{
		boolean valid;

		
			// DXT5 (code 10) accepts the swizzlings with codes 1 to 8, which are every one set in
			// the table except A2XY; ATI2 (code 12) accepts only NoSwizzling or A2XY; every other
			// format accepts only NoSwizzling.
			switch (TextureUtils.buildFormatMap()[format.ordinal()]) {
			case 10:
				switch (TextureUtils.buildSwizzlingMap()[swizzling.ordinal()]) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
					valid = true;
					break;
				default:
					valid = false;
				}
				break;
			case 12:
				valid = (swizzling == DdsSwizzling.NoSwizzling || swizzling == DdsSwizzling.A2XY);
				break;
			default:
				valid = (swizzling == DdsSwizzling.NoSwizzling);
			}

		return valid;
	}
	/**
	 * Builds a texture with the requested channel count and copies the input into it level by
	 * level through packed colors.
	 */
	public static final ITexture reduce (final ITexture texture, final int numChannels, final boolean alpha)
	{
		ITexture dst;

		if (texture instanceof TextureFloat)
		{
			final TextureFloat t = (TextureFloat) texture;
			dst = new TextureFloat (t.getFloatPrecisionInBits(), numChannels, texture.getWidth(), texture.getHeight(), texture.hasAlpha(), texture.getNumTextures(),
											texture.getNumLevels());
		}
		else
		{
			// For byte output, alpha true clears the alpha flag and false keeps the input's flag;
			// the float branch always keeps the input's flag.
			dst = new TextureByte (numChannels, texture.getWidth(), texture.getHeight(), texture.getDepth(), (alpha) ? false : texture.hasAlpha(), texture.getNumTextures(),
										   texture.getNumLevels());
		}

		dst = TextureUtils.copy (dst, texture);
		return dst;
	}
	/**
	 * Resizes every texture index and level so that level 0 becomes width x height x depth, and
	 * later levels shrink from there; equal sizes still return a full copy.
	 */
	public static final ITexture resize (final ITexture texture, final int width, final int height, final int depth)
	{
		final int oldWidth = texture.getWidth();
		final int oldHeight = texture.getHeight();
		final int oldDepth = texture.getDepth();
		ITexture dst;

		if (oldWidth == width && oldHeight == height && oldDepth == depth)
		{
			dst = TextureUtils.copy (texture);
		}
		else
		{
			final int numTextures = texture.getNumTextures();
			final int numLevels = texture.getNumLevels();

			if (texture instanceof TextureFloat)
			{
				if (depth != 1)
				{
					throw new IllegalArgumentException ("3D Float texture not supported");
				}

				final TextureFloat t = (TextureFloat) texture;
				dst = new TextureFloat (t.getFloatPrecisionInBits(), texture.getNumChannels(), width, height, texture.hasAlpha(), numTextures, numLevels);
			}
			else
			{
				dst = new TextureByte (texture.getNumChannels(), width, height, depth, texture.hasAlpha(), numTextures, numLevels);
			}

			for (int t = 0; t < numTextures; t++)
			{
				for (int l = 0; l < numLevels; l++)
				{
					// Level l of the result is resampled from level l of the input, so both level
					// chains must be the same length.
					TextureUtils.resize (dst, t, l, texture, t, l);
				}
			}
		}

		return dst;
	}
	/**
	 * Returns a new single-texture, single-level texture holding level srcToResize resized to the
	 * given size; float sources must have dstDepth 1.
	 */
	public static final ITexture resize (final ITexture src, final int srcLevelCount, final int srcToResize, final int dstWidth, final int dstHeight, final int dstDepth)
	{
		ITexture dst;

		if (src instanceof TextureFloat)
		{
			if (dstDepth != 1)
			{
				throw new IllegalArgumentException ("3D Float texture not supported");
			}

			final TextureFloat t = (TextureFloat) src;
			dst = new TextureFloat (t.getFloatPrecisionInBits(), src.getNumChannels(), dstWidth, dstHeight, src.hasAlpha(), 1, 1);
		}
		else
		{
			dst = new TextureByte (src.getNumChannels(), dstWidth, dstHeight, dstDepth, src.hasAlpha(), 1, 1);
		}

		final int srcWidth = src.getLevelWidth (srcToResize);
		final int srcHeight = src.getLevelHeight (srcToResize);

		// Only equal width, height and depth take the plain copy. The second
		// argument is used as the source texture index.
		if (srcWidth == dstWidth && srcHeight == dstHeight && src.getLevelDepth (srcToResize) == dstDepth)
		{
			TextureUtils.copy (dst, 0, 0, src, srcLevelCount, srcToResize);
		}
		else
		{
			TextureUtils.resize (dst, 0, 0, src, srcLevelCount, srcToResize);
		}

		return dst;
	}
	/**
	 * Resamples one level into another by one of three paths: exact halving for byte pairs, the
	 * float routines for float pairs, or an averaging box filter over packed ARGB ints for every
	 * other pairing.
	 */
	public static final ITexture resize (final ITexture dst, final int dstTextureIndex, final int dstLevelIndex, final ITexture src,
												     final int srcTextureIndex, final int srcLevelIndex)
	{
		final int srcWidth = src.getLevelWidth (srcLevelIndex);
		final int srcHeight = src.getLevelHeight (srcLevelIndex);
		final int srcDepth = src.getLevelDepth (srcLevelIndex);

		final int dstWidth = dst.getLevelWidth (dstLevelIndex);
		final int dstHeight = dst.getLevelHeight (dstLevelIndex);
		final int dstDepth = dst.getLevelDepth (dstLevelIndex);

		// Halving needs each source side to be exactly twice the destination side, equal depth and
		// equal channel count; for example, 9x9 to 4x4 is not exact and so takes the box filter.
		final boolean dimensionsDivideByTwo = srcWidth == dstWidth * 2 && srcHeight == dstHeight * 2 && srcDepth == dstDepth
													  && src.getNumChannels() == dst.getNumChannels();

		if (dimensionsDivideByTwo && src instanceof TextureByte && dst instanceof TextureByte)
		{
			TextureByte.divideByTwoUnsafe ((TextureByte) dst, dstTextureIndex, dstLevelIndex, (TextureByte) src, srcTextureIndex, srcLevelIndex);
		}
		else
			if (src instanceof TextureFloat && dst instanceof TextureFloat)
			{
				if (dimensionsDivideByTwo)
				{
					TextureFloat.divideByTwoUnsafe ((TextureFloat) dst, dstTextureIndex, dstLevelIndex, (TextureFloat) src, srcTextureIndex, srcLevelIndex);
				}
				else
				{
					TextureFloat.resizeUnsafe ((TextureFloat) dst, dstTextureIndex, dstLevelIndex, (TextureFloat) src, srcTextureIndex, srcLevelIndex);
				}
			}
			else
			{
				// Each destination texel averages the source block from floor(x*ratio) to
				// floor((x+1)*ratio); shrinking 5 wide to 2 gives ratio 2.5, so x=0 covers columns
				// 0 to 1 and x=1 covers columns 2 to 4.
				final float xRatio = (float) srcWidth / dstWidth;
				final float yRatio = (float) srcHeight / dstHeight;
				final float zRatio = (float) srcDepth / dstDepth;

				for (int z = 0; z < dstDepth; z++)
				{
					for (int y = 0; y < dstHeight; y++)
					{
						for (int x = 0; x < dstWidth; x++)
						{
							final int startX = (int) (x * xRatio);
							final int endX = (int) ((x + 1) * xRatio);
							final int startY = (int) (y * yRatio);
							final int endY = (int) ((y + 1) * yRatio);
							// Only one source slice, the first in the range, is sampled; slices
							// are not averaged.
							final int z0 = (int) (z * zRatio);

							int numPixels = 0;
							int sumRed = 0;
							int sumGreen = 0;
							int sumBlue = 0;
							int sumAlpha = 0;

							for (int sy = startY; sy < endY; sy++)
							{
								for (int sx = startX; sx < endX; sx++)
								{
									final int pixel = src.getColor (srcTextureIndex, srcLevelIndex, sx, sy, z0);
									sumRed += ((pixel & 0x00FF0000) >> 16);
									sumGreen += ((pixel & 0x0000FF00) >> 8);
									sumBlue += (pixel & 0x000000FF);
									// The unsigned shift keeps the top byte 0..255; a signed shift
									// would give a negative alpha sum.
									sumAlpha += ((pixel & 0xFF000000) >>> 24);
									numPixels++;
								}
							}

							int color;

							// Upscaling can give an empty block; for example, 2 to 5 wide gives
							// ratio 0.4 and x=1 spans 0 to 0, so the nearest texel at startX,
							// startY is used.
							if (numPixels == 0)
							{
								color = src.getColor (srcTextureIndex, srcLevelIndex, startX, startY, z0);
							}
							else
							{
								// Each channel average is rounded and masked to 8 bits, then
								// packed back as ARGB.
								color = ((Math.round ((float) sumRed / numPixels) & 0x000000FF) << 16) | ((Math.round ((float) sumGreen / numPixels) & 0x000000FF) << 8) |
										(Math.round ((float) sumBlue / numPixels) & 0x000000FF) | ((Math.round ((float) sumAlpha / numPixels) & 0x000000FF) << 24);
							}

							dst.setColor (dstTextureIndex, dstLevelIndex, x, y, z, color);
						}
					}
				}
			}

		return dst;
	}
	/**
	 * Unlike resize, a texture already at the target size is returned as the same object, not
	 * copied.
	 */
	public static final ITexture resizeNoCopy (final ITexture texture, final int width, final int height, final int depth)
	{
		final int oldWidth = texture.getWidth();
		final int oldHeight = texture.getHeight();
		final int oldDepth = texture.getDepth();

		return (oldWidth != width || oldHeight != height || oldDepth != depth) ? TextureUtils.resize (texture, width, height, depth) : texture;
	}
	/**
	 * Decompresses one level of one texture index into a new single-texture, single-level
	 * TextureByte sized to that level.
	 */
	public static final ITexture uncompress (final ITextureCompressed cset, final int srcTextureIndex, final int srcLevelIndex)
	{
		final int width = cset.getLevelWidth (srcLevelIndex);
		final int height = cset.getLevelHeight (srcLevelIndex);
		final int depth = cset.getLevelDepth (srcLevelIndex);
		final int channels = cset.getNumChannels();
		final boolean alpha = cset.hasAlpha();
		final TextureByte dst = new TextureByte (channels, width, height, depth, alpha, 1, 1);

		TextureUtils.uncompressLevel (cset, srcTextureIndex, srcLevelIndex, dst, 0, 0);

		return dst;
	}}
