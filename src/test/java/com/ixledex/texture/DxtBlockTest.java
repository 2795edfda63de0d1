package com.ixledex.texture;

import static org.junit.Assert.assertEquals;

import com.ixledex.texture.format.TextureByte;
import com.ixledex.texture.format.TextureDXT1;
import com.ixledex.texture.format.TextureDXT5;

import org.junit.Test;

public class DxtBlockTest
{
	/** Row 0 of each 4x4 block, as uncompressed into RGBA (red in the low byte). */
	private static int[] firstRow(ITextureCompressed texture)
	{
		final TextureByte out = new TextureByte(4, 8, 4, 1);
		texture.uncompress(out, 0, 0, 0, 0);
		final int[] row = new int[8];
		for (int x = 0; x < 8; x++)
		{
			row[x] = out.getColor(0, 0, x, 0, 0);
		}
		return row;
	}

	// 565 colours, little endian: red 0xF800, blue 0x001F
	private static final byte[] RED_BLUE = { 0x00, (byte) 0xF8, 0x1F, 0x00 };
	private static final byte[] BLUE_RED = { 0x1F, 0x00, 0x00, (byte) 0xF8 };
	// codes 0, 1, 2, 3 on the first row
	private static final byte[] CODES = { (byte) 0xE4, 0, 0, 0 };

	private static byte[] concat(byte[]... parts)
	{
		int length = 0;
		for (byte[] part : parts)
		{
			length += part.length;
		}
		final byte[] all = new byte[length];
		int at = 0;
		for (byte[] part : parts)
		{
			System.arraycopy(part, 0, all, at, part.length);
			at += part.length;
		}
		return all;
	}

	@Test
	public void dxt1BlocksInterpolateInFourAndThreeColourModes()
	{
		final int[] row = firstRow(new TextureDXT1(8, 4, 1, 1, concat(RED_BLUE, CODES, BLUE_RED, CODES)));
		// colour0 > colour1: the two thirds between them
		assertEquals(0xFF0000F8, row[0]);
		assertEquals(0xFFF80000, row[1]);
		assertEquals(0xFF5000A0, row[2]);
		assertEquals(0xFFA00050, row[3]);
		// colour0 <= colour1: the half, then black
		assertEquals(0xFFF80000, row[4]);
		assertEquals(0xFF0000F8, row[5]);
		assertEquals(0xFF780078, row[6]);
		assertEquals(0xFF000000, row[7]);
	}

	@Test
	public void dxt5BlocksInterpolateAlphaInEightAndSixValueModes()
	{
		// alpha codes 0, 1, 2, 7 then 0, 1, 6, 7 on the first row (3 bits each)
		final byte[] alpha8 = { (byte) 255, 0, (byte) 0x88, 0x0E, 0, 0, 0, 0 };
		final byte[] alpha6 = { 0, (byte) 255, (byte) 0x88, 0x0F, 0, 0, 0, 0 };
		final int[] row = firstRow(new TextureDXT5(8, 4, 1, 1,
			concat(alpha8, RED_BLUE, CODES, alpha6, RED_BLUE, CODES), Dds.DdsSwizzling.NoSwizzling));
		assertEquals(0xFF0000F8, row[0]);
		assertEquals(0x00F80000, row[1]);
		assertEquals(218 << 24 | 0x5000A0, row[2]);
		assertEquals(36 << 24 | 0xA00050, row[3]);
		// alpha0 <= alpha1: code 6 is 0 and code 7 is 255
		assertEquals(0x000000F8, row[4]);
		assertEquals(0xFFF80000, row[5]);
		assertEquals(0x005000A0, row[6]);
		assertEquals(0xFFA00050, row[7]);
	}
}
