/*
 * Writes a skinned arm model with JmfWriter, LZMA compression and a key, which puts its motion
 * into a separate .jaf file in the temporary folder. The model file is then read back with the
 * same key, first without and then with that motion file as animationStream. JafReader alone must
 * reject the model file.
 */
package com.ixledex.model.reader.bonzai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ixledex.io.ReaderSettings;
import com.ixledex.io.Stream;
import com.ixledex.model.SkinnedArm;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.bonzai.JmfWriter;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JafReaderTest
{
	@Rule
	public final TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void motionsWrittenBesideTheModelLoadBack() throws Exception
	{
		// The same key goes to the writer here and to the reader settings below.
		final byte[] key = { 3, 1, 4, 1, 5, 9, 2, 6 };
		final File file = new File(dir.getRoot(), "arm.jmf");
		final ModelWriterSettings out = new ModelWriterSettings();
		out.stream = new Stream(file.getPath());
		out.motionsDir = new Stream(dir.getRoot().getPath());
		out.lzmaCompression = true;
		out.key = key;
		new JmfWriter().write(SkinnedArm.build(AssetManager.create()), out);
		// motionsOut lists the motion files the writer produced; the arm has one, named after its
		// animation.
		assertEquals(1, out.motionsOut.size());
		final Stream jaf = out.motionsOut.get(0);
		assertEquals("wave.jaf", jaf.getName());

		// the model file keeps no animation; its reader takes the motion file when given
		final ModelReaderSettings settings = SkinnedArm.settings(file);
		settings.key = key;
		assertEquals(0, SkinnedArm.load(settings).getNumAnimations());
		settings.animationStream = jaf;
		SkinnedArm.assertArm(SkinnedArm.load(settings));

		// a model file is no motion file
		assertThrows(IOException.class, () -> new JafReader().read(new ReaderSettings(new Stream(file.getPath()))));
	}
}
