package com.ixledex.texture;

import static org.junit.Assert.assertEquals;

import com.ixledex.texture.format.TextureATI1;
import com.ixledex.texture.format.TextureATI2;
import com.ixledex.texture.format.TextureByte;
import com.ixledex.texture.format.TextureDXT3;
import com.ixledex.texture.format.TextureEtc1;

import org.junit.Test;

public class CompressedFormatsTest
{
	/** 8x4: an orange block, then a teal one (red in the low byte). */
	private static final int ORANGE = 0xFF2080F0, TEAL = 0xFFC0A010;

	private static ITexture twoBlocks()
	{
		final TextureByte texture = new TextureByte(3, 8, 4, 1);
		for (int y = 0; y < 4; y++)
		{
			for (int x = 0; x < 8; x++)
				texture.setColor(0, 0, x, y, 0, x < 4 ? ORANGE : TEAL);
		}
		return texture;
	}

	/** Compresses, checks the format class, uncompresses and compares the given channels. */
	private static void assertRoundTrip(Dds.DdsFormat format, Class<?> type, int channels, int tolerance)
	{
		final ITextureCompressed compressed = Dds.compress(twoBlocks(), format, Dds.DdsSwizzling.NoSwizzling, false);
		assertEquals(format.name(), type, compressed.getClass());
		final ITexture back = TextureUtils.uncompress(compressed, 0, 0);
		for (int y = 0; y < 4; y++)
		{
			for (int x = 0; x < 8; x++)
			{
				final int expected = x < 4 ? ORANGE : TEAL;
				final int actual = back.getColor(0, 0, x, y, 0);
				for (int c = 0; c < channels; c++)
				{
					final int e = expected >> (8 * c) & 0xFF, a = actual >> (8 * c) & 0xFF;
					assertEquals(format + " channel " + c + " at " + x + "," + y, e, a, tolerance);
				}
			}
		}
	}

	@Test
	public void etc1AndAtiBlocksKeepTheColoursTheyEncode()
	{
		// ETC1: a base colour per half block, close in each of red, green, blue
		assertRoundTrip(Dds.DdsFormat.ETC1, TextureEtc1.class, 3, 12);
		// ATI1 (one channel) and ATI2 (two), each stored like DXT5 alpha: exact for two values
		assertRoundTrip(Dds.DdsFormat.ATI1, TextureATI1.class, 1, 0);
		assertRoundTrip(Dds.DdsFormat.ATI2, TextureATI2.class, 2, 0);
	}

	@Test
	public void dxt3KeepsTheAlphaOfEachPixel()
	{
		// 4x4 grey, alpha opaque and clear by turns along each row
		final TextureByte texture = new TextureByte(4, 4, 4, 1, true, 1, 1);
		for (int y = 0; y < 4; y++)
		{
			for (int x = 0; x < 4; x++)
				texture.setColor(0, 0, x, y, 0, (x % 2 == 0 ? 0xFF000000 : 0) | 0x808080);
		}
		final ITextureCompressed compressed = Dds.compress(texture, Dds.DdsFormat.DXT3, Dds.DdsSwizzling.NoSwizzling, false);
		assertEquals(TextureDXT3.class, compressed.getClass());
		final ITexture back = TextureUtils.uncompress(compressed, 0, 0);
		for (int y = 0; y < 4; y++)
		{
			for (int x = 0; x < 4; x++)
				assertEquals(x + "," + y, x % 2 == 0 ? 0xFF : 0, back.getColor(0, 0, x, y, 0) >>> 24);
		}
	}
}
