/*
 * Writes a full SkinnedArm and a reduced copy as two .jmf files. The copy has its first mesh
 * removed and "paint" renamed to "cheap". Loading the full file with the copy set as lod1 must
 * yield a second level holding the copy's meshes. That level's material must be added to the
 * model, and the level must still animate.
 */
package com.ixledex.model.util;

import static org.junit.Assert.assertEquals;

import com.ixledex.io.Stream;
import com.ixledex.math.Vec3;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.SkinnedArm;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.bonzai.JmfWriter;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest
{
	@Rule
	public final TemporaryFolder dir = new TemporaryFolder();

	/**
	 * The files are written with default settings: no LZMA and no key.
	 */
	private File write(Model model, String name) throws Exception
	{
		final File file = new File(dir.getRoot(), name);
		final ModelWriterSettings settings = new ModelWriterSettings();
		settings.stream = new Stream(file.getPath());
		new JmfWriter().write(model, settings);
		return file;
	}

	@Test
	public void lodFilesBecomeLevelsOfTheModel() throws Exception
	{
		final Model lod = SkinnedArm.build(AssetManager.create());
		// With mesh 0 removed, "flag" is the only mesh left, as the later checks expect.
		lod.getMeshes().remove(0);
		lod.getMaterial("paint").setName("cheap");
		final ModelReaderSettings settings = SkinnedArm.settings(write(SkinnedArm.build(AssetManager.create()), "arm.jmf"));
		// lod1 takes its own reader settings pointing at the reduced file.
		settings.lod1 = SkinnedArm.settings(write(lod, "arm-lod1.jmf"));
		final Model model = SkinnedArm.load(settings);

		SkinnedArm.assertArm(model);
		// Two levels means the base model plus the single lod1 file.
		assertEquals(2, model.getNumLodLevels());
		assertEquals(1, model.getMeshes(1).size());
		final Mesh flag = model.getMeshes(1).get(0);
		assertEquals("flag", flag.name);
		// the level's own material is taken over by the model
		assertEquals("cheap", flag.getGeometries().get(0).getMaterial().getName());
		// The geometry's material must equal the one the model now holds under "cheap".
		assertEquals(model.getMaterial("cheap"), flag.getGeometries().get(0).getMaterial());
		// Switching to level 1 before updating means the update moves that level's flag mesh.
		model.setLodLevel(1);
		model.update(500L);
		assertEquals(new Vec3(4.5f, 0, 0), flag.getTransform().getPosition(new Vec3()));
	}
}
