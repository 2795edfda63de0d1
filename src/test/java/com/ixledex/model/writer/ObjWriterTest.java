/*
 * Nests TestModel's crate inside a root model, with "tri" made a child of "box" and box moved to z
 * 6. It writes the whole tree as OBJ with normal export switched on. It then checks that the .mtl
 * file and the copied texture exist, that the read model matches, and that tri's first vertex
 * picked up its parent's offset.
 */
package com.ixledex.model.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixledex.IxleDex;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.util.Utils;
import com.ixledex.model.writer.obj.ObjWriter;

import java.io.File;

import org.junit.Test;

public class ObjWriterTest
{
	@Test
	public void writesObjAndMtlThatReadBack() throws Exception
	{
		final File dir = TestModel.tempDir("objw");
		final File out = new File(dir, "out/crate.obj");
		out.getParentFile().mkdirs();
		// the materials belong to a child model; "tri" hangs under "box" moved to z 6, so it is
		// written after box's normals
		final Model crate = TestModel.build(dir);
		final Mesh box = crate.getMeshes().get(0);
		box.setTransform(new Transform().setPosition(new Vec3(0, 0, 6)));
		box.addChild(crate.getMeshes().remove(1));
		final Model root = new Model(crate.assets);
		root.addChild(crate);
		// Normal export is a global setting on the IxleDex singleton. The finally block switches
		// it off again even if writing throws, so later tests start from the default.
		IxleDex.get().setWriterExportNormals(true);
		try
		{
			new ObjWriter().write(root, TestModel.writerSettings(out));
		}
		finally
		{
			IxleDex.get().setWriterExportNormals(false);
		}

		assertTrue(new File(dir, "out/crate.mtl").exists());
		assertTrue(new File(dir, "out/" + TestModel.TEXTURE).exists());
		final Model model = TestModel.read(out, false);
		TestModel.assertSameModel(model);
		// Tri's vertices start at z 1, and box's offset of 6 brings them to 7 in the written file.
		assertEquals(7, Utils.getMesh(model, "tri", 0).getGeometries().get(0).getVertices().positions.get(0, new Vec3()).z, 1e-5f);
	}
}
