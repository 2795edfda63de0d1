/*
 * Writes a 2x2 RGBA byte texture as .tex twice, once plain and once with LZMA and a block key. For
 * each file it checks the flag byte at offset 3, then reads the file back through TextureIO. Size,
 * raw pixels and alpha mode must match what was written. The key store answers every stream with
 * the same key, so the packed read finds its key without being given it.
 */
package com.ixledex.model.reader.bonzai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureIO;
import com.ixledex.texture.TextureWriterParam;
import com.ixledex.texture.format.TextureByte;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TexReaderTest
{
	@Rule
	public final TemporaryFolder dir = new TemporaryFolder();

	@After
	public void dropKeyStore()
	{
		IxleDex.get().setKeyStore(null);
	}

	@Test
	public void texTexturesReadBackAsWritten() throws Exception
	{
		// RGBA 2x2, rows told apart, alpha either 0 or 255: an alpha-tested texture
		final byte[] pixels = { 10, 20, 30, -1, 40, 50, 60, 0, 70, 80, 90, -1, 100, 110, 120, -1 };
		final byte[] key = { 7, 5, 3, 1 };
		// This store returns the key for any stream; it is cleared again in dropKeyStore.
		IxleDex.get().setKeyStore(stream -> key);
		for (boolean packed : new boolean[] { false, true })
		{
			final File file = new File(dir.getRoot(), "tile" + packed + ".tex");
			final TextureWriterParam param = new TextureWriterParam(new Stream(file.getPath()));
			param.useLzmaCompression = packed;
			// Only the packed file is encrypted, so the plain file has no key bit in its header.
			param.encryptionKey = packed ? key : null;
			TextureIO.get().writeTexture(param, new TextureByte(4, 2, 2, 1, true, 1, 1, pixels.clone()));
			// channel modes and bottom-up rows, plus LZMA and block key when packed
			assertEquals(8 | 16 | (packed ? 1 | 4 : 0), Files.readAllBytes(file.toPath())[3]);

			final ITexture texture = TextureIO.get().readTexture(new Stream(file.getPath()));
			assertEquals(2, texture.getWidth());
			assertEquals(2, texture.getHeight());
			// The raw bytes must equal the input in the same order, whatever row order the file
			// stores.
			assertArrayEquals(pixels, texture.getRaw());
			// Because every alpha is either 0 or 255, the engine's threshold classifies the
			// texture as alpha-tested.
			assertEquals(TextureID.AlphaMode.AlphaTest, texture.getAlphaMode(IxleDex.get().getTextureAlphaTestTreshold()));
		}
	}
}
