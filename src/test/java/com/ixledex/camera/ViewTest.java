/*
 * Checks that View.project maps view-space points to viewport pixels under the default
 * perspective: the camera looks down -Z, and pixel y grows upward from the bottom.
 */
package com.ixledex.camera;

import static org.junit.Assert.assertEquals;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;

import org.junit.Test;

public class ViewTest
{
	@Test
	public void projectMapsPointsToTheViewportPixels()
	{
		final View view = new View();
		view.viewport.set(0, 0, 800, 600);
		final PerspectiveProjection perspective = view.projection.getPerspective();
		final float distance = 10;
		// half the visible plane at that distance
		final float halfHeight = distance * MathFunc.tan(perspective.getFovYInRadians() / 2);
		// The viewport's 800 by 600 aspect widens the half height into the half width.
		final float halfWidth = halfHeight * 800 / 600;
		final Vec3 out = new Vec3();

		view.project(new Vec3(0, 0, -distance), out);
		assertEquals(400, out.x, 0.01f);
		assertEquals(300, out.y, 0.01f);

		view.project(new Vec3(halfWidth, halfHeight, -distance), out);
		assertEquals(800, out.x, 0.01f);
		assertEquals(600, out.y, 0.01f);

		view.project(new Vec3(-halfWidth / 2, -halfHeight, -distance), out);
		// Half the half width left of center: 400 - 200 = 200.
		assertEquals(200, out.x, 0.01f);
		assertEquals(0, out.y, 0.01f);

		// depth: 0 on the near plane
		view.project(new Vec3(0, 0, -perspective.getZNear()), out);
		assertEquals(0, out.z, 1e-4f);
	}
}
