/*
 * Writes TestModel as an LZMA .jma archive and opens it as a zip to find "model.jmf" and the
 * texture entry. It then reads the archive back as a model and loads the texture through the
 * model's texture finder, straight from inside the archive.
 */
package com.ixledex.model.writer;

import static org.junit.Assert.assertNotNull;

import com.ixledex.model.Model;
import com.ixledex.model.writer.bonzai.JmaWriter;
import com.ixledex.texture.TextureIO;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.Test;

public class JmaWriterTest
{
	@Test
	public void writesLzmaJmaThatReadsBack() throws Exception
	{
		final File dir = TestModel.tempDir("jmaw");
		final File out = new File(dir, "out/crate.jma");
		out.getParentFile().mkdirs();
		final ModelWriterSettings settings = TestModel.writerSettings(out);
		settings.lzmaCompression = true;
		new JmaWriter().write(TestModel.build(dir), settings);

		// The zip is closed by try-with-resources before the model is read back from the same
		// file.
		try (ZipFile zip = new ZipFile(out))
		{
			assertNotNull(zip.getEntry("model.jmf"));
			assertNotNull(zip.getEntry(TestModel.TEXTURE));
		}
		final Model model = TestModel.read(out, false);
		TestModel.assertSameModel(model);
		// the texture is found inside the archive
		assertNotNull(TextureIO.get().readTexture(model.assets.getTextureFinder().find(TestModel.TEXTURE)));
	}
}
