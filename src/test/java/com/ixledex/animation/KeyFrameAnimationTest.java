/*
 * Checks keyframe playback on Rig's arm, and the key lists on their own. Both KeyFrame and
 * KeyFrameTransform keep keys sorted by time, refuse duplicates, interpolate linearly between keys
 * and clamp outside them. model.update takes milliseconds, so 500 is half of a one-second
 * animation, and each test advances time by successive updates.
 */
package com.ixledex.animation;

import static com.ixledex.animation.Rig.assertJointAt;
import static com.ixledex.animation.Rig.joint;
import static com.ixledex.animation.Rig.pose;
import static org.junit.Assert.assertEquals;

import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;

import org.junit.Test;

public class KeyFrameAnimationTest
{
	@Test
	public void twoJointModelPlaysItsKeyframes()
	{
		final Model model = Rig.arm();
		// the root turns a quarter about Z in one second and holds there (no loop)
		final Animation wave = Rig.animation(model, "wave", 1, 1, joint("root", -1, pose(0, 0, 0), pose(0, 0, 90)), joint("tip", 0, pose(0, 2, 0)));
		model.getAnimationContext().setAnimation(wave);

		model.update(500);
		// At 0.5 s the root has turned 45 degrees, putting the tip at (-2 sin 45, 2 cos 45).
		assertJointAt(model, 1, -1.41421f, 1.41421f);
		model.update(500);
		assertJointAt(model, 1, -2, 0);
		model.update(1000);
		// Loop equal to end means no loop, so past the end the last key holds.
		assertJointAt(model, 1, -2, 0);
		assertJointAt(model, 0, 0, 0);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void keysInterpolateAtAndBetweenKeysAndClampOutside()
	{
		for (KeyFrame<Transform> keys : new KeyFrame[] { new KeyFrame<Transform>(), new KeyFrameTransform() })
		{
			final String kind = keys.getClass().getSimpleName();
			// inserted out of order, kept sorted; a second key at a taken time is refused
			keys.insert(3, pose(30, 0, 90));
			keys.insert(0, pose(0, 0, 0));
			// The key at time 1 lands at index 1, between the keys at 0 and 3; -1 marks the
			// refused insert.
			assertEquals(kind, 1, keys.insert(1, pose(10, 0, 0)));
			assertEquals(kind, -1, keys.insert(1, pose(99, 0, 0)));

			assertEquals(kind, 3, keys.size());
			assertX(kind, keys, 1, 10);
			// Time 2 is halfway from the key at 1 (x 10) to the key at 3 (x 30), giving 20.
			assertX(kind, keys, 2, 20);
			assertX(kind, keys, 0.5f, 5);
			assertX(kind, keys, -1, 0);
			assertX(kind, keys, 5, 30);

			final Transform out = new Transform();
			keys.getValue(out, 2);
			// halfway between no turn and a quarter turn: 45 degrees
			final Vec3 up = out.rotate(new Vec3(), new Vec3(0, 1, 0));
			// The up axis turned 45 degrees about Z points to (-sin 45, cos 45).
			assertEquals(kind, -0.70711f, up.x, 1e-4f);
			assertEquals(kind, 0.70711f, up.y, 1e-4f);
		}
	}

	@Test
	public void keysAddedAfterACompressionAreKept()
	{
		// six held keys compress to the first; six more then move on to x 6..11
		final KeyFrameTransform moves = new KeyFrameTransform();
		final KeyFramePercent weights = new KeyFramePercent();
		for (int i = 0; i < 6; i++)
		{
			moves.insert(i, pose(5, 0, 0));
			weights.insert(i, new Percent(0.5f));
		}
		// compress returns 5, the keys it removed from the six, and the later inserts bring the
		// count to 1 + 6 = 7.
		assertEquals(5, moves.compress((key, between) -> key.getPosition(new Vec3()).distance(between.getPosition(new Vec3())) < 1e-4f));
		assertEquals(5, weights.compress((key, between) -> key.get() == between.get()));
		for (int i = 6; i < 12; i++)
		{
			moves.insert(i, pose(i, 0, 0));
			weights.insert(i, new Percent(i / 10f));
		}

		assertEquals(7, moves.size());
		assertEquals(7, weights.size());
		assertX("KeyFrameTransform", moves, 0, 5);
		assertX("KeyFrameTransform", moves, 11, 11);
		final Percent out = new Percent();
		weights.getValue(out, 11);
		// The value is not capped at 1: the key at 11 holds 11 / 10 = 1.1.
		assertEquals(1.1f, out.get(), 1e-4f);
	}

	@Test
	public void loopRangeBlendsBackToTheLoopTimeAndRepeats()
	{
		final Model model = Rig.arm();
		// keys x 0, 10, 20 at 0, 1, 2; after the end it blends in 0.5 s back to the key at 1 and loops 1..2
		final Animation swing = Rig.animation(model, "swing", 2, 1, joint("root", -1, pose(0, 0, 0), pose(10, 0, 0), pose(20, 0, 0)), joint("tip", 0, pose(0, 2, 0)));
		swing.loopDuration = 0.5f;
		model.getAnimationContext().setAnimation(swing);

		model.update(1500);
		assertJointAt(model, 0, 15, 0);
		// At 2.25 s it is halfway through the 0.5 s blend from x 20 back to x 10: 15.
		model.update(750);
		assertJointAt(model, 0, 15, 0);
		// At 3.25 s the blend has ended at 2.5 and the loop from the key at 1 has run 0.75 s: 10 +
		// 7.5.
		model.update(1000);
		assertJointAt(model, 0, 17.5f, 0);
		// At 4 s the second pass has reached the end at 3.5 and blended back again, landing on x
		// 10.
		model.update(750);
		assertJointAt(model, 0, 10, 0);
		assertJointAt(model, 1, 10, 2);
	}

	private static void assertX(String kind, KeyFrame<Transform> keys, float time, float x)
	{
		final Transform out = new Transform();
		keys.getValue(out, time);
		assertEquals(kind + " at " + time, x, out.getPosition(new Vec3()).x, 1e-4f);
	}
}
