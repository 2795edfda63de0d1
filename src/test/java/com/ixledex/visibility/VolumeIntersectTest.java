package com.ixledex.visibility;

import static org.junit.Assert.assertEquals;

import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;

import org.junit.Test;

public class VolumeIntersectTest
{
	/**
	 * Each volume, centred on a point, reaches at most 2 s from it: a box of half size s, a sphere
	 * of radius s, an upright capsule of radius s and total height 4 s, an upright cylinder of
	 * radius s and height 2 s.
	 */
	private static IVolume<?>[] volumesAround(float x, float y, float s)
	{
		return new IVolume<?>[] {
			new Box(new Vec3(x - s, y - s, -s), new Vec3(x + s, y + s, s)),
			new Sphere(new Vec3(x, y, 0), s),
			new Capsule(new Vec3(x, y - 2 * s, 0), s, 2 * s),
			new Cylinder(new Vec3(x, y - s, 0), s, 2 * s) };
	}

	@Test
	public void eachVolumeIsInsideCrossingOrOutsideASideAndAFloorPlane()
	{
		final float[] offsets = { 3, 0.5f, -3 };
		final IntersectTest[] expected = { IntersectTest.Inside, IntersectTest.Intersect, IntersectTest.Outside };
		for (Vec3 normal : new Vec3[] { Vec3.AXIS_X, Vec3.AXIS_Y })
		{
			final Plane plane = new Plane().setFromNormal(normal, new Vec3(0, 0, 0));
			for (int i = 0; i < offsets.length; i++)
			{
				for (IVolume<?> volume : volumesAround(normal.x * offsets[i], normal.y * offsets[i], 1))
				{
					assertEquals(volume + " against " + plane, expected[i], volume.intersectTest(plane));
				}
			}
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Test
	public void eachVolumeIsInsideCrossingOrApartFromOneOfItsKind()
	{
		final IVolume<?>[] big = volumesAround(0, 0, 5);
		final IVolume<?>[][] small = { volumesAround(0, 0, 1), volumesAround(5.5f, 0, 1), volumesAround(20, 0, 1) };
		final IntersectTest[] expected = { IntersectTest.Inside, IntersectTest.Intersect, IntersectTest.Outside };
		for (int i = 0; i < small.length; i++)
		{
			for (int v = 0; v < big.length; v++)
			{
				assertEquals(small[i][v] + " against " + big[v], expected[i], ((IVolume) small[i][v]).intersectTest((IVolume) big[v]));
			}
		}
	}
}
