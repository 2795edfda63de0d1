/*
 * Checks spline placement in two ways: through a ModelInstance whose SplineAnimator follows the
 * spline as update advances time, and by calling Spline.getTransform directly for each SplineType.
 * point builds control points in the z = 0 plane, and assertAt compares only x and y within 1e-4.
 */
package com.ixledex.spline;

import static org.junit.Assert.assertEquals;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.ModelInstance;

import org.junit.Test;

public class SplineAnimatorTest
{
	private static ControlPoint point(float x, float y, Vec3 tangent)
	{
		return new ControlPoint(new Transform().setPosition(new Vec3(x, y, 0)), tangent);
	}

	private static void assertAt(String what, Transform t, float x, float y)
	{
		final Vec3 p = t.getPosition(new Vec3());
		assertEquals(what + " x", x, p.x, 1e-4f);
		assertEquals(what + " y", y, p.y, 1e-4f);
	}

	@Test
	public void splineMovesAnInstanceThroughItsControlPoints()
	{
		// Point times are seconds while update steps add up in milliseconds. After 500 the cart is
		// at 0.5 s, halfway to x 10, so 5. After another 1500 it is at 2 s, halfway from (10, 0)
		// at 1 s to (10, 20) at 3 s, so y 10. After 2000 more it is at 4 s, past the last point,
		// and stays on it.
		final Spline spline = new Spline().add(point(0, 0, null), 0).add(point(10, 0, null), 1).add(point(10, 20, null), 3);
		final ModelInstance cart = new ModelInstance("cart");
		cart.setAnimator(new SplineAnimator(spline));
		final Transform t = new Transform();

		// the first point is the origin: an identity placement
		cart.update(0);
		cart.getTransform(t);
		assertAt("start", t, 0, 0);
		cart.update(500);
		cart.getTransform(t);
		assertAt("0.5 s", t, 5, 0);
		cart.update(1500);
		cart.getTransform(t);
		assertAt("2 s", t, 10, 10);
		cart.update(2000);
		cart.getTransform(t);
		assertAt("past the end", t, 10, 20);
	}

	@Test
	public void hermiteAndBezierBendTowardsTheTangents()
	{
		// from (0, 0) leaving upwards (tangent (0, 8)) to (10, 0) arriving flat
		final Transform t = new Transform();
		for (Spline.SplineType type : Spline.SplineType.values())
		{
			final Spline spline = new Spline(type).add(point(0, 0, new Vec3(0, 8, 0)), 0).add(point(10, 0, null), 2);
			// At time 2 every type lands exactly on the second point, whatever its tangent.
			assertAt(type + " at a point", spline.getTransform(t, 2), 10, 0);
			spline.getTransform(t, 1);
			// Midway, the cubic weights give the y values. Hermite weights the start tangent by
			// 1/8, so 8 / 8 = 1. Bezier puts a control point at start plus tangent, (0, 8),
			// weighted 3/8, giving 3. Linear ignores tangents and stays at 0.
			final float y = type == Spline.SplineType.Linear ? 0 : type == Spline.SplineType.Hermite ? 1 : 3;
			assertAt(type + " halfway", t, 5, y);
		}
	}
}
