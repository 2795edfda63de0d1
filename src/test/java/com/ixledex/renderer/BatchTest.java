package com.ixledex.renderer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.math.Vec3;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Sphere;

import java.nio.ShortBuffer;

import org.junit.Test;

public class BatchTest
{
	private static short[] indices(Batch batch)
	{
		final ShortBuffer shorts = batch.indexBytes.asShortBuffer();
		final short[] out = new short[shorts.remaining()];
		shorts.get(out);
		return out;
	}

	private static String counts(Batch batch)
	{
		return batch.getNumVertices() + " vertices, " + batch.getNumIndices() + " indices, primitive " + batch.primitiveType;
	}

	@Test
	public void volatileQuadIsLaidOutAttributeAfterAttributeAndCountsWhatWasWritten()
	{
		final Batch quad = Batch.newVolatile();
		// reserved more than is written: rewind counts what was written
		quad.reserve(8, 12, 4);
		try
		{
			quad.reserve(1, 1, 1);
			fail("a second primitive type before free");
		}
		catch (IllegalArgumentException expected)
		{
		}
		quad.alloc(true, true, true);
		// 8 positions of 12 bytes, then 8 uvs of 8, 8 normals of 12, 8 colours of 4
		assertEquals(96, quad.uvOffset);
		assertEquals(160, quad.normalOffset);
		assertEquals(256, quad.colorOffset);

		final float[][] corners = { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } };
		for (float[] c : corners)
			quad.putVertex(Batch.pos(c[0], c[1], 0), Batch.uv(c[0], c[1]), Batch.n(Vec3.AXIS_Z), Batch.c(1, 1, 1));
		quad.putQuadAsTriangles(0, 1, 2, 3);
		quad.rewind();

		assertEquals("4 vertices, 6 indices, primitive 4", counts(quad));
		assertArrayEquals(new short[] { 0, 1, 2, 0, 2, 3 }, indices(quad));
		quad.free();
		// free resets the counts, so another primitive type may follow
		quad.reserve(2, 2, 1);
	}

	@Test
	public void persistentBatchKeepsItsBuffersForTheNextShapeThatFits()
	{
		final Batch batch = Batch.newPersistent();
		Shapes.createSphere(batch, new Sphere(new Vec3(0, 1, 0), 2), 16, 8, true, false, null);
		// 9 rings of 17 vertices, two triangles per ring segment
		assertEquals("153 vertices, 768 indices, primitive 4", counts(batch));
		final java.nio.ByteBuffer vertices = batch.vertexBytes;
		batch.free();

		Shapes.createBox(batch, new Box(new Vec3(-1, -1, -1), new Vec3(1, 1, 1)), false, null, null);
		assertSame(vertices, batch.vertexBytes);
		// 8 corners joined by 12 edges
		assertEquals("8 vertices, 24 indices, primitive 1", counts(batch));
		batch.free();
	}

	@Test
	public void shapesCountTheirVerticesAndIndices()
	{
		final Batch batch = Batch.newVolatile();
		Shapes.createBox(batch, new Box(new Vec3(-1, -1, -1), new Vec3(1, 1, 1)), true, new Vec3(1, 1, 1), null);
		// textured: 4 vertices per face
		assertEquals("24 vertices, 36 indices, primitive 4", counts(batch));
		batch.free();

		// lit: the same faces, so triangles even where edges were asked for
		Shapes.createBox(batch, new Box(new Vec3(-1, -1, -1), new Vec3(1, 1, 1)), false, null, new Lights<Light>());
		assertEquals("24 vertices, 36 indices, primitive 4", counts(batch));
		batch.free();

		// capped cylinder in lines: two rings of 9, two caps of 8 rim vertices and a centre
		Shapes.createCylinder(batch, Vec3.ZERO, 1, 1, 2, 8, false, true, false, null);
		assertEquals("36 vertices, 112 indices, primitive 1", counts(batch));
		batch.free();

		Shapes.createAxis(batch, 1);
		assertEquals("6 vertices, 6 indices, primitive 1", counts(batch));
		batch.free();
	}
}
