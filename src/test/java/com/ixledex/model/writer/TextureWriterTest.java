/*
 * Builds TestModel in a fresh folder once for dds and once for tga, then runs TextureWriter over
 * the model and waits for it to finish. It checks that the wood diffuse map now names
 * "wood.<format>" and that exactly one texture was recorded. The written file must read back as
 * 4x4 with the source image's red values.
 */
package com.ixledex.model.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.model.Model;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureIO;

import java.io.File;

import org.junit.Test;

public class TextureWriterTest
{
	@Test
	public void writesModelTextureAsDdsAndTga() throws Exception
	{
		for (String format : new String[] { "dds", "tga" })
		{
			final File dir = TestModel.tempDir("texw");
			final Model model = TestModel.build(dir);
			final ModelWriterSettings settings = TestModel.writerSettings(new File(dir, "out/crate.obj"));
			// Only the first argument, the format, changes between the two runs.
			settings.setTextureWriterOptions(format, false, false, false, null, false, false, null, null, false);
			// waitAsync blocks until the texture is written, so the checks below see the finished
			// file.
			TextureWriter.create(settings, model, true, -1).waitAsync();

			final String name = "wood." + format;
			// The map's texture name is switched to the written file's name.
			assertEquals(name, model.getMaterial("wood").getSurfaceDefault().getMapList().get(Map.MapType.Diffuse).getTextureName());
			assertEquals(1, settings.texturesOut.size());
			final ITexture texture = TextureIO.get().readTexture(new Stream(new File(dir, "out/" + name).getPath()));
			assertNotNull(format, texture);
			assertEquals(format, 4, texture.getWidth());
			assertEquals(format, 4, texture.getHeight());
			// red grows with x in the source image: 3 * 60 at the right edge
			assertEquals(format, (byte) 180, texture.getChannel(0, 0, 0, 3, 0, 0));
		}
	}
}
