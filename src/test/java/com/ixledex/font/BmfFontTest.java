package com.ixledex.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.threading.WorkerQueue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BmfFontTest
{
	@Rule
	public final TemporaryFolder temp = new TemporaryFolder();

	/**
	 * A 16 px font of two glyphs on a placeholder page, base 16 and line height 20: "A" 10x12 at
	 * yoffset 4 (ascent 12), "g" 8x14 at yoffset 8 (ascent 8, descent 6) advancing 12.
	 */
	private BmfFont loadFont() throws Exception
	{
		final File dir = temp.getRoot();
		ImageIO.write(new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "page.png"));
		final File fnt = new File(dir, "test.fnt");
		Files.write(fnt.toPath(), String.join("\n",
			"info face=\"Test\" size=16 bold=1 italic=0",
			"common lineHeight=20 base=16 scaleW=32 scaleH=16 pages=1",
			"page id=0 file=\"page.png\"",
			"chars count=2",
			"char id=65 x=0 y=0 width=10 height=12 xoffset=1 yoffset=4 xadvance=11 page=0",
			"char id=103 x=10 y=0 width=8 height=14 xoffset=1 yoffset=8 xadvance=12 page=0").getBytes(StandardCharsets.US_ASCII));

		if (IxleDex.get().getWorker() == null)
			IxleDex.get().setWorker(new WorkerQueue());
		final BmfFont font = new BmfFont(AssetManager.create(), new Stream(fnt.getPath()));
		assertFalse(font.isLoadedOrLoad());
		IxleDex.get().getWorker().waitQueueEmpty();
		assertTrue("loaded", font.isLoaded());
		return font;
	}

	private static void assertSize(String what, TextSize size, int width, int height, int descent, int underBaseLine)
	{
		assertEquals(what, width + "x" + height + " descent " + descent + " under " + underBaseLine,
			size.getWidth() + "x" + size.getHeight() + " descent " + size.getDescent() + " under " + size.getUnderBaseLine());
	}

	@Test
	public void fontLoadsMeasuresAndTrimsByItsGlyphMetrics() throws Exception
	{
		final BmfFont font = loadFont();
		assertEquals(16, font.getFontSize());
		assertTrue(font.isBold());
		final TextSize size = new TextSize(0, 0, 0, 0);

		// first glyph without its x offset (10), last one up to its ink (1 + 8); ascent 12 of "A",
		// descent 6 of "g"
		assertSize("Ag", font.getTextSize(size, new FontPacket("Ag", Anchor.BaseLeft, null), false), 19, 18, 6, 4);
		// the precise width takes the last glyph's advance (12)
		assertSize("Ag precise", font.getTextSize(size, new FontPacket("Ag", Anchor.BaseLeft, null), true), 22, 18, 6, 4);

		// "g" keeps its 3.5 px: 10 + 12 fits 25, the second "A" (11) passes it
		assertEquals(2 + 3 / 11f, font.trim("AgA", 0, 25), 1e-5f);
		assertEquals(3, font.trim("AgA", 0, 100), 0);
		assertEquals(1 + 3 / 24f, font.trim("AgA", 32, 23), 1e-5f);
	}

	@Test
	public void linesStackByLineHeightAndScaleWithTheFontSize() throws Exception
	{
		final BmfFont font = loadFont();
		final TextSize size = new TextSize(0, 0, 0, 0);

		// first line's ascent, one line height for the second, the last line's descent (none)
		assertSize("two lines", font.getTextSize(size, new FontPacket("Ag\nA", Anchor.BaseLeft, null), false), 19, 32, 0, 4);
		final FontPacket fixed = new FontPacket("Ag\nA", Anchor.BaseLeft, null);
		fixed.fixedLine = true;
		assertSize("fixed lines", font.getTextSize(size, fixed, false), 19, 40, 0, 4);

		final FontPacket big = new FontPacket("Ag", Anchor.BaseLeft, null);
		big.fontSize = 32;
		assertSize("at 32 px", font.getTextSize(size, big, false), 38, 36, 12, 8);
		assertEquals(40, font.getLineHeight(32), 0);
	}
}
