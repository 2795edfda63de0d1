package com.ixledex.visibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;

import org.junit.Test;

public class VolumeComputerTest
{
	@Test
	public void eachComputedVolumeHoldsItsPointsAndFitsAnUprightRod()
	{
		// a rod of radius 1 around x 3, from y 0 to 10: two rings of 8 points
		final Vec3Array rod = new Vec3Array(16);
		for (int i = 0; i < 16; i++)
		{
			final float angle = MathFunc.toRadians(45 * (i % 8));
			rod.set(i, new Vec3(3 + MathFunc.cos(angle), i < 8 ? 0 : 10, MathFunc.sin(angle)));
		}

		// the smallest of each kind: a 2x10x2 box, a sphere through both rings, a cylinder of
		// the rod's own size, a capsule whose caps reach past the rings
		final float[] expected = { 40, 4 / 3f * MathFunc.PI * 26 * MathFunc.sqrt(26), 10 * MathFunc.PI, 10 * MathFunc.PI + 4 / 3f * MathFunc.PI };
		final VolumeType[] types = { VolumeType.BOX, VolumeType.SPHERE, VolumeType.CYLINDER, VolumeType.CAPSULE };
		for (int t = 0; t < types.length; t++)
		{
			final IVolume<?> volume = VolumeComputer.compute(types[t], rod);
			for (int i = 0; i < rod.length; i++)
			{
				final Vec3 point = rod.get(i, new Vec3());
				assertTrue(volume + " holds " + point, volume.limitInVolume(new Vec3(), point).distance(point) < 1e-4f);
			}
			assertEquals(types[t].name(), expected[t], volume.getVolume(), expected[t] * 1e-3f);
		}
	}
}
