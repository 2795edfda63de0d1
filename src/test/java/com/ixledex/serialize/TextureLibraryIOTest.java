/*
 * Checks that a texture library written as XML or JSON reads back with the same name, entries and
 * parameters. It also checks that the read library writes out exactly the same text, and that it
 * hands its parsed TextureParam objects to a TextureLibrary. The helper text turns a library into
 * UTF-8 text, and read parses it back. read names the stream "lib." plus the extension, so the
 * same extension picks the format both ways. The target is checked twice: it is dropped by default
 * and kept once setIgnoreTarget(false) is set.
 */
package com.ixledex.serialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ixledex.io.Stream;
import com.ixledex.model.asset.TextureLibrary;
import com.ixledex.texture.TextureParam;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class TextureLibraryIOTest
{
	private static String text(TextureLibraryIO library, String ext) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		library.write(out, ext);
		return out.toString("UTF-8");
	}

	private static TextureLibraryIO read(String text, String ext) throws IOException
	{
		return TextureLibraryIO.read(new Stream(new ByteArrayInputStream(text.getBytes("UTF-8")), "lib." + ext));
	}

	@Test
	public void writtenLibraryReadsBackAndLoads() throws IOException
	{
		// The expected string below gives these values in decimal: 0x2703 is 9987, 0x812f is
		// 33071, 0x8c00 is 35840 and swizzling 0x3 is 3.
		TextureParam brick = new TextureParam().setMipmap(true).setAnisotropicDegree(4f).setMinFilter(0x2703).setWrapS(0x812f)
				.setNumChannelBits(8).setCompression(0x8c00).setCompressionSwizzling(0x3).setLodBias(-0.5f).setTarget(0x8513);
		TextureLibraryIO library = new TextureLibraryIO("walls");
		library.add(new XmlEntry<TextureParam>("brick", brick));
		library.add(new XmlEntry<TextureParam>("plain", new TextureParam()));

		for (String ext : new String[] { TextureLibraryIO.XML_EXT, TextureLibraryIO.JSON_EXT })
		{
			String written = text(library, ext);
			TextureLibraryIO read = read(written, ext);
			assertEquals("walls", read.getName());
			assertEquals(2, read.getEntries().size());
			TextureParam got = read.find("brick");
			assertEquals("true 4.0 9987 33071 8 35840 3 -0.5", got.isMipmap() + " " + got.getAnisotropicDegree() + " " + got.getMinFilter() + " "
					+ got.getWrapS() + " " + got.getNumChannelBits() + " " + got.getCompression() + " " + got.getCompressionSwizzling() + " " + got.getLodBias());
			// the target is left out unless setIgnoreTarget(false)
			assertEquals(new TextureParam().getTarget(), got.getTarget());
			// A second write must match the first, character for character, so a written library
			// is stable through another round trip.
			assertEquals(written, text(read, ext));

			TextureLibrary textures = new TextureLibrary(false);
			read.load(textures);
			// assertSame: load registers the very TextureParam object that find returned, not an
			// equal copy.
			assertSame(got, textures.get("brick"));
		}

		library.setIgnoreTarget(false);
		// Only XML is checked here: with ignoring turned off, the 0x8513 set on brick survives the
		// round trip.
		assertEquals(0x8513, read(text(library, TextureLibraryIO.XML_EXT), TextureLibraryIO.XML_EXT).find("brick").getTarget());
	}
}
