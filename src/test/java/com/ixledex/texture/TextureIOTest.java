/*
 * Writes one 4x4 image to PNG, TGA, PSD and DDS files, with and without each format's default
 * compression. Every file is read back through TextureIO and its size and each texel are compared.
 * The pixels are GREEN except at two texels, so a reader that flips rows or mirrors columns moves
 * RED and fails. The DDS runs also check that default compression gives DXT5 for an image with
 * alpha and DXT1 for one without.
 */
package com.ixledex.texture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixledex.io.Stream;
import com.ixledex.texture.format.TextureByte;
import com.ixledex.texture.format.TextureDXT1;
import com.ixledex.texture.format.TextureDXT5;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextureIOTest
{
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	// Packed red in the low byte, alpha in the top one; the values survive 565 block compression.
	private static final int RED = 0xFF0000F8;
	/**
	 * GREEN carries alpha 0x80, so it reads back as 0x8000FC00 where alpha is kept and 0xFF00FC00
	 * where it is not.
	 */
	private static final int GREEN = 0x8000FC00;

	/** 4x4, GREEN but at two texels, so a flipped or mirrored read shows. */
	private static int expected(int x, int y, boolean alpha)
	{
		// Neither RED texel has a twin under a flip: mirroring x moves (3, 0) to (0, 0) and
		// flipping y moves (0, 2) to (0, 1), both GREEN.
		final int color = (x == 3 && y == 0) || (x == 0 && y == 2) ? RED : GREEN;
		// Without alpha the read texel is expected opaque, e.g. GREEN becomes 0xFF00FC00.
		return alpha ? color : color | 0xFF000000;
	}

	private static ITexture image(int channels)
	{
		final TextureByte texture = new TextureByte(channels, 4, 4, 1);
		for (int y = 0; y < 4; y++)
		{
			for (int x = 0; x < 4; x++)
			{
				texture.setColor(0, 0, x, y, 0, expected(x, y, true));
			}
		}
		return texture;
	}

	private ITexture roundTrip(String name, ITexture texture, boolean compress) throws Exception
	{
		final String path = new File(folder.getRoot(), name).getPath();
		final TextureWriterParam param = new TextureWriterParam(new Stream(path));
		// The same flag selects each format's own default compression; only the DDS results are
		// checked for their class.
		param.useDefaultCompression = compress;
		TextureIO.get().writeTexture(param, texture);
		final ITexture read = TextureIO.get().readTexture(new Stream(path));
		assertNotNull(name, read);
		assertEquals(name, 4, read.getWidth());
		assertEquals(name, 4, read.getHeight());
		// Alpha is taken from the source: image(3) expects opaque texels and image(4) the stored
		// 0x80 of GREEN.
		final boolean alpha = texture.hasAlpha();
		for (int y = 0; y < 4; y++)
		{
			for (int x = 0; x < 4; x++)
			{
				assertEquals(name + " at " + x + "," + y, expected(x, y, alpha), read.getColor(0, 0, x, y, 0));
			}
		}
		return read;
	}

	@Test
	public void writtenImagesReadBackWithTheirSizeAndPixels() throws Exception
	{
		final ITexture rgba = image(4);
		roundTrip("plain.png", rgba, false);
		roundTrip("plain.tga", rgba, false);
		roundTrip("rle.tga", rgba, true);
		roundTrip("plain.psd", rgba, false);
		roundTrip("rle.psd", rgba, true);
		// At 4x4 the image is one DXT block, so the compressed runs below encode exactly one
		// block.
		roundTrip("plain.dds", rgba, false);
		// default compression: DXT5 with alpha, DXT1 without
		assertTrue(roundTrip("alpha.dds", rgba, true) instanceof TextureDXT5);
		assertTrue(roundTrip("opaque.dds", image(3), true) instanceof TextureDXT1);
	}
}
