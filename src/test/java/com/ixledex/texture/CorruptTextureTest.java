/*
 * Feeds a DDS, a PSD and a TGA file with broken headers to their own codecs and expects each
 * readTexture to throw IOException. It then reads the same path through TextureIO.get() and
 * expects null instead of an exception. The files are written into a JUnit temporary folder, which
 * each test gets anew.
 */
package com.ixledex.texture;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import app.render.PsdTextureIO;

import com.ixledex.io.Stream;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CorruptTextureTest
{
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	private Stream file(String name, byte[] bytes) throws IOException
	{
		final File file = folder.newFile(name);
		Files.write(file.toPath(), bytes);
		return new Stream(file.getPath());
	}

	/**
	 * A zero-filled buffer of the given length with the magic string copied to its start.
	 */
	private static byte[] header(String magic, int length)
	{
		final byte[] bytes = new byte[length];
		System.arraycopy(magic.getBytes(), 0, bytes, 0, magic.length());
		return bytes;
	}

	@Test
	public void corruptHeadersFailWithIOExceptionAndTextureIOGivesNull() throws Exception
	{
		// TGA: raw true colour, 32 bits, width 0x8000 (negative as a short)
		final byte[] tga = new byte[18];
		tga[2] = 2;
		// In a TGA header bytes 12 and 13 hold the width, low byte first, so 0x00 then 0x80 reads
		// 0x8000, which is -32768 as a signed short. Byte 14 makes the height 4 and byte 16 the
		// bits per pixel.
		tga[13] = (byte) 0x80;
		tga[14] = 4;
		tga[16] = 32;
		final Object[][] cases = {
			{ new Dds(), file("bad.dds", header("DDX ", 128)) },
			{ new PsdTextureIO(), file("bad.psd", header("8BPX", 64)) },
			{ new Tga(), file("bad.tga", tga) } };
		for (Object[] c : cases)
		{
			final Stream stream = (Stream) c[1];
			try
			{
				((ITextureIO) c[0]).readTexture(stream);
				// Reaching this line means the codec accepted the header; the path names which
				// case did.
				fail(stream.getPath());
			}
			catch (IOException expected)
			{
				// the codec refuses the header
			}
			// A new Stream on the same path: the generic entry point must take the same failure
			// and answer null.
			assertNull(stream.getPath(), TextureIO.get().readTexture(new Stream(stream.getPath())));
		}
	}
}
