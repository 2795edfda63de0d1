/*
 * Composes a rotated parent with a scaled child and checks the result two ways: against applying
 * the two transforms in turn, and against a point traced by hand. It then inverts the result
 * through its 4x4 matrix and round-trips it through little-endian byte streams.
 */
package com.ixledex.math;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteOrder;

import org.junit.Test;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;

public class TransformTest
{
	private static void assertVec(Vec3 expected, Vec3 actual)
	{
		// The 1e-4 tolerance absorbs float error from the quarter-turn sine and cosine and from
		// the matrix inverse.
		assertEquals(expected.x, actual.x, 1e-4f);
		assertEquals(expected.y, actual.y, 1e-4f);
		assertEquals(expected.z, actual.z, 1e-4f);
	}

	@Test
	public void composeInvertAndReadBack() throws Exception
	{
		Transform parent = new Transform().setPosition(new Vec3(1, 2, 3)).setRotation(new Quat().setAxisAngle(new Vec3(0, 1, 0), (float) Math.PI / 2));
		Transform child = new Transform().setPosition(new Vec3(0, 0, -4)).setScale(new Vec3(2, 2, 2));
		Transform composed = new Transform().multiply(parent, child);

		// The composed transform applies the child first, then the parent
		Vec3 p = new Vec3(1, 0, 0);
		assertVec(parent.multiply(new Vec3(), child.multiply(new Vec3(), p)), composed.multiply(new Vec3(), p));
		// (1,0,0) scaled to (2,0,0), moved to (2,0,-4), turned a quarter about Y to (-4,0,-2), moved to (-3,2,1)
		assertVec(new Vec3(-3, 2, 1), composed.multiply(new Vec3(), p));

		Mat4x4 m = composed.getMatrix(new Mat4x4());
		// Reading a transform back from the inverted matrix must undo the composition: the point
		// returns to (1,0,0), and the scale of 2 becomes 0.5.
		Transform inverse = new Transform().setMatrix(new Mat4x4().inverse(m));
		assertVec(p, inverse.multiply(new Vec3(), composed.multiply(new Vec3(), p)));
		assertVec(new Vec3(0.5f, 0.5f, 0.5f), inverse.getScale(new Vec3()));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ByteOutputStream out = new ByteOutputStream(bytes, ByteOrder.LITTLE_ENDIAN);
		composed.write(out);
		out.close();
		// The reader is given the same byte order the writer used, or the floats would come back
		// scrambled.
		Transform read = Transform.read(new ByteInputStream(new ByteArrayInputStream(bytes.toByteArray()), ByteOrder.LITTLE_ENDIAN, false));
		assertVec(composed.getPosition(new Vec3()), read.getPosition(new Vec3()));
		assertVec(composed.getScale(new Vec3()), read.getScale(new Vec3()));
		// Position and scale are compared within tolerance; the rotation is compared with Quat's
		// own equals.
		assertEquals(composed.getRotation(new Quat()), read.getRotation(new Quat()));
	}
}
