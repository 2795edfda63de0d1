package com.ixledex.animation;

import static org.junit.Assert.assertEquals;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.model.asset.AssetManager;

/**
 * The skeletons the animation tests play: joints keyed once a second with a position in the XY
 * plane and a turn about Z.
 */
final class Rig
{
	private Rig()
	{
	}

	static Transform pose(float x, float y, float degreesZ)
	{
		final Transform t = new Transform().setPosition(new Vec3(x, y, 0));
		if (degreesZ != 0)
			t.setRotation(new Quat().setAxisAngle(Vec3.AXIS_Z, MathFunc.toRadians(degreesZ)));
		return t;
	}

	/** A joint with one key a second, the first at time 0. */
	static Joint joint(String name, int parent, Transform... keys)
	{
		final Joint joint = new Joint(name);
		joint.parent = parent;
		for (int i = 0; i < keys.length; i++)
			joint.keys.insert(i, keys[i]);
		return joint;
	}

	/** A model whose bind pose is the given chain, ready to play. */
	static Model model(Joint... bindPose)
	{
		final Model model = new Model(AssetManager.create());
		model.skeleton = new Skeleton(new JointMotion(JointMotion.BIND_POSE, bindPose));
		model.skeleton.makeBindPoseMatrices();
		return model;
	}

	/** The two-joint arm: "root" at the origin and "tip" 2 above it. */
	static Model arm()
	{
		return model(joint("root", -1, pose(0, 0, 0)), joint("tip", 0, pose(0, 2, 0)));
	}

	/** Adds a motion as an animation from 0 to end that loops back to loop (loop >= end: no loop). */
	static Animation animation(Model model, String name, float end, float loop, Joint... joints)
	{
		final Animation animation = new Animation();
		animation.name = name;
		animation.end = end;
		animation.loop = loop;
		model.addAnimation(animation, new JointMotion(name, joints));
		return animation;
	}

	static void assertJointAt(Model model, int joint, float x, float y)
	{
		final Vec3 p = model.skeletonAbsoluteMatrices[joint].getTranslationWorld(new Vec3());
		assertEquals("x", x, p.x, 1e-3f);
		assertEquals("y", y, p.y, 1e-3f);
		assertEquals("z", 0, p.z, 1e-3f);
	}
}
