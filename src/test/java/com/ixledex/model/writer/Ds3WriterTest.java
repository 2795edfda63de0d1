/*
 * Writes the shared TestModel as a .3ds file and reads it back twice. The first read is animated
 * and checks meshes, materials, the animation end and the box's three transform keys. The second
 * uses a still variant in which "box" also carries "tri"'s geometry and is moved to z 5. That
 * variant is written over a larger existing file, and the check confirms the recorded length
 * matches the real file size. It also confirms positions and texture coordinates come back through
 * the reader's axis swap.
 */
package com.ixledex.model.writer;

import static org.junit.Assert.assertEquals;

import com.ixledex.animation.KeyFrame;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.util.Utils;
import com.ixledex.model.writer.ds3.Ds3Writer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;

public class Ds3WriterTest
{
	@Test
	public void writes3dsWithKeyframesThatReadBack() throws Exception
	{
		final File dir = TestModel.tempDir("ds3w");
		final File out = new File(dir, "out/crate.3ds");
		new Ds3Writer().write(TestModel.build(dir), TestModel.writerSettings(out));

		final Model model = TestModel.read(out, true);
		TestModel.assertSameModel(model);
		// The end time of 3 s comes from the last key written.
		assertEquals(3f, model.getAnimationContext().getAnimation().end, 0f);
		final KeyFrame<Transform> keys = Utils.getMesh(model, "box", 0).getTransforms();
		assertEquals(3, keys.size());
		// The key times 0, 0.5 and 3 survive, so index 1 is at 0.5 and index 2 at 3.
		assertEquals(0.5f, keys.getIndex(1).time, 0f);
		assertEquals(3f, keys.getIndex(2).time, 0f);
		// TestModel places key i at (i, 0, 0), so the third key sits at (2, 0, 0).
		assertEquals(new Vec3(2, 0, 0), keys.getValueAt(2).getPosition(new Vec3()));

		// still: "box" moved to z 5 also holds tri's geometry (paint), written over a larger file
		final Model still = TestModel.build(dir);
		// With no animation set, the still model is written from the current transforms alone.
		still.getAnimationContext().setAnimation(null);
		final Mesh box = still.getMeshes().get(0);
		box.setTransform(new Transform().setPosition(new Vec3(0, 0, 5)));
		// Mesh 1 ("tri") is removed, and its only geometry moves into box, leaving one mesh with
		// two geometries.
		box.addGeometry(still.getMeshes().remove(1).getGeometries().get(0));
		// Updating binds the moved geometry to the model before it is written.
		still.update(0L);
		// The 4096 zero bytes make the target longer than the new file, so any untruncated
		// leftover would show up in the length check.
		Files.write(out.toPath(), new byte[4096]);
		new Ds3Writer().write(still, TestModel.writerSettings(out));

		final ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// In 3DS the main chunk's 4-byte little-endian length follows a 2-byte chunk id, and it
		// must equal the whole file size.
		assertEquals(file.capacity(), file.getInt(2));
		final Model read = TestModel.read(out, false);
		final Mesh readBox = Utils.getMesh(read, "box", 0);
		assertEquals(2, readBox.getNumGeometries());
		for (GeometryData g : readBox.getGeometries())
		{
			final VertexData v = g.getVertices();
			// Tri's vertices lie at z 1, so moved by 5 they reach 6, while box's lie at 0 and
			// reach 5. The reader puts the file's z into y.
			final float z = read.getMaterial(g.getMaterialKey()).getName().equals("paint") ? 6 : 5;
			for (int i = 0; i < v.positions.length; i++)
			{
				// the reader turns the file's (x, y, z) into (x, z, -y)
				final Vec3 p = v.positions.get(i, new Vec3());
				assertEquals(z, p.y, 1e-5f);
				// Texture coordinates were set to each vertex's original (x, y). The reader stores
				// y as -z, so the expected value is (p.x, -p.z).
				assertEquals(new Vec2(p.x, -p.z), v.texCoords.get(i, new Vec2()));
			}
		}
	}
}
