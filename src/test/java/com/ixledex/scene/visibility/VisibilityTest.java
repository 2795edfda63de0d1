/*
 * Tests frustum culling in Visibility, first for single boxes, then for a node hierarchy. Leaf
 * supplies a fixed box and stores the culled flag that cull sets. Node widens that box to a cube
 * about its own origin, lists its children and reports a matrix that translates along z, which
 * cull applies to everything beneath it. The visibility() helper updates the frustum from an
 * 800x600 view before any cull, which cull needs.
 */
package com.ixledex.scene.visibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixledex.camera.View;
import com.ixledex.camera.Viewport;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.CullTest;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.IVolume;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class VisibilityTest
{
	/** A unit box around a point, in its own space. */
	private static class Leaf implements ICullable
	{
		final Box box;
		boolean culled;

		Leaf(float x, float y, float z)
		{
			box = new Box(new Vec3(x - 1, y - 1, z - 1), new Vec3(x + 1, y + 1, z + 1));
		}

		@Override
		public IVolume<?> getVolume(int volumeOptions)
		{
			return box;
		}

		@Override
		public boolean isCulled()
		{
			return culled;
		}

		@Override
		public boolean isVisible()
		{
			return true;
		}

		@Override
		public void setCulled(boolean culled)
		{
			this.culled = culled;
		}
	}

	/** A leaf moved by a translation, holding children. */
	private static final class Node extends Leaf implements ICullableNode
	{
		final float tz;
		final List<ICullable> children;

		Node(float tz, float size, ICullable... children)
		{
			super(0, 0, 0);
			// The inherited box is rebuilt in place through its min and max corners, making the
			// node's volume a cube of half size size about its own origin.
			box.getMin().set(-size, -size, -size);
			box.getMax().set(size, size, size);
			this.tz = tz;
			this.children = Arrays.asList(children);
		}

		@Override
		public Iterable<? extends ICullable> getCullableNodes()
		{
			return children;
		}

		@Override
		public Mat4x4 getMatrix(Mat4x4 store)
		{
			// The trailing 0, 0, tz, 1 sets tz as the z translation; with tz = 20 the node's box
			// at -1..1 lands at 19..21, behind a camera looking down -z.
			return store.set(new Mat4x4(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, tz, 1));
		}
	}

	/** Camera at the origin looking down -z, 45 degrees, 800x600. */
	private static Visibility visibility()
	{
		final View view = new View();
		view.viewport.set(0, 0, 800, 600);
		final Visibility visibility = new Visibility();
		visibility.getFrustum().update(view);
		return visibility;
	}

	@Test
	public void frustumKeepsBoxInFrontAndCullsBoxBehind()
	{
		final Visibility visibility = visibility();
		final Leaf front = new Leaf(0, 0, -10);
		// This box spans z 9..11, wholly behind the camera.
		final Leaf behind = new Leaf(0, 0, 10);

		assertEquals(CullTest.Visible, visibility.cull(front));
		assertFalse(front.isCulled());
		assertEquals(CullTest.Culled, visibility.cull(behind));
		assertTrue(behind.isCulled());
	}

	@Test
	public void nodeMatrixMovesItsChildrenAndACulledNodeSkipsThem()
	{
		// The child node sits at the origin in its own space; its matrix puts it 20 behind the camera.
		final Leaf hidden = new Leaf(0, 0, 0);
		final Node back = new Node(20, 1, hidden);
		final Leaf front = new Leaf(0, 0, -10);
		// A half size of 100 makes the root contain both children, so it is not culled and its
		// children are tested in turn.
		final Node root = new Node(0, 100, back, front);

		final Visibility visibility = visibility();
		visibility.cull(root);

		assertFalse(root.isCulled());
		assertFalse(front.isCulled());
		assertTrue(back.isCulled());
		// root, back and front are visited; back's child is not
		assertEquals(1, visibility.getNodesCulled());
		assertEquals(2, visibility.getNodeInsideFrustum());
	}
}
