package com.ixledex.animation;

import static com.ixledex.animation.Rig.assertJointAt;
import static com.ixledex.animation.Rig.joint;
import static com.ixledex.animation.Rig.pose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ixledex.io.ReaderSettings;
import com.ixledex.io.Stream;
import com.ixledex.math.Plane;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.util.Biped;
import com.ixledex.model.writer.WriterSettings;
import com.ixledex.model.writer.bonzai.JafWriter;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MotionTest
{
	@Rule
	public final TemporaryFolder temp = new TemporaryFolder();

	/** A one second motion of its own, not looping. */
	private static Motion motion(String name, Joint... joints)
	{
		final Animation animation = new Animation();
		animation.name = name;
		animation.end = 1;
		animation.loop = 1;
		return new Motion(animation, new JointMotion(name, joints));
	}

	@Test
	public void motionLoadedFromAFileAppliesToTheModel() throws Exception
	{
		final File file = temp.newFile("wave.jaf");
		final WriterSettings out = new WriterSettings();
		out.stream = new Stream(file.getPath());
		// the arm's quarter turn
		new JafWriter().write(motion("wave", joint("root", -1, pose(0, 0, 0), pose(0, 0, 90)), joint("tip", 0, pose(0, 2, 0))), out);

		final Motion motion = AssetManager.create().loadMotion(new ReaderSettings(new Stream(file.getPath())));
		final Model model = Rig.arm();
		motion.load(model);

		final Animation wave = model.getAnimation("wave");
		assertNotNull(wave);
		model.getAnimationContext().setAnimation(wave);
		model.update(1000);
		assertJointAt(model, 1, -2, 0);
	}

	@Test
	public void motionRetargetsOntoOtherBoneLengthsAndJointNames()
	{
		// the performer's bones are 1 long, the model's 2; both turn hip and knee a quarter in one second
		final Model model = Rig.model(joint("hips", -1, pose(0, 0, 0)), joint("knee", 0, pose(0, 2, 0)), joint("foot", 1, pose(0, 2, 0)));
		final JointMotion performer = new JointMotion(JointMotion.BIND_POSE,
			new Joint[] { joint("Root", -1, pose(0, 0, 0)), joint("Shin", 0, pose(0, 1, 0)), joint("Toe", 1, pose(0, 1, 0)) });
		final Motion walk = motion("walk", joint("Root", -1, pose(0, 0, 0), pose(0, 0, 90)), joint("Shin", 0, pose(0, 1, 0), pose(0, 1, 90)), joint("Toe", 1, pose(0, 1, 0)));
		final HashMap<String, String> names = new HashMap<String, String>();
		names.put("hips", "Root");
		names.put("knee", "Shin");
		names.put("foot", "Toe");

		final Motion kick = model.skeleton.retarget(model, walk, performer, names, Collections.<String>emptySet(), false, false, false, "kick");

		model.getAnimationContext().setAnimation(kick.animation);
		model.update(0);
		assertJointAt(model, 2, 0, 4);
		model.update(500);
		assertJointAt(model, 1, -1.41421f, 1.41421f);
		assertJointAt(model, 2, -3.41421f, 1.41421f);
		model.update(500);
		assertJointAt(model, 1, -2, 0);
		assertJointAt(model, 2, -2, -2);
	}

	@Test
	public void mergingAMotionWithoutSomeJointsLeavesTheBindPoseAsItWas()
	{
		// the motion has the knee only, under a root the model does not have; hips and foot take the bind pose
		final Model model = Rig.model(joint("hips", -1, pose(0, 0, 0)), joint("knee", 0, pose(0, 2, 0)), joint("foot", 1, pose(0, 2, 0)));
		model.skeleton.merge(model, motion("kick", joint("Root", -1, pose(0, 0, 0)), joint("knee", 0, pose(0, 2, 90))));

		final Vec3 foot = model.skeleton.getBindPose().joints[2].keys.getValueAt(0).getPosition(new Vec3());
		assertEquals("x", 0, foot.x, 1e-4f);
		assertEquals("y", 2, foot.y, 1e-4f);
	}

	/** A pelvis with two legs of hip, knee and foot, each bone the given length. */
	private static Joint[] legs(float bone, Transform kneeBend)
	{
		return new Joint[] { joint("pelvis", -1, pose(0, 0, 0)),
			joint("hipL", 0, pose(bone, -bone, 0)), joint("kneeL", 1, pose(0, -bone, 0), kneeBend), joint("footL", 2, pose(0, -bone, 0)),
			joint("hipR", 0, pose(-bone, -bone, 0)), joint("kneeR", 4, pose(0, -bone, 0)), joint("footR", 5, pose(0, -bone, 0)) };
	}

	@Test
	public void retargetingAForkedSkeletonKeepsThePelvisStillWhileAKneeBends()
	{
		// the performer's bones are 1 long, the model's 1.5; the left knee bends a quarter in one second
		final Model model = Rig.model(legs(1.5f, pose(0, -1.5f, 0)));
		final HashMap<String, String> names = new HashMap<String, String>();
		for (Joint joint : model.skeleton.getBindPose().joints)
			names.put(joint.name, joint.name);
		final Motion bend = motion("bend", legs(1, pose(0, -1, 90)));

		final Motion kneel = model.skeleton.retarget(model, bend, new JointMotion(JointMotion.BIND_POSE, legs(1, pose(0, -1, 0))),
			names, Collections.<String>emptySet(), false, false, false, "kneel");

		model.getAnimationContext().setAnimation(kneel.animation);
		model.update(0);
		model.update(1000);
		assertJointAt(model, 1, 1.5f, -1.5f);
		assertJointAt(model, 3, 3, -3);
		assertJointAt(model, 6, -1.5f, -4.5f);
	}

	@Test
	public void bipedMirrorSwapsTheLegsAcrossThePlane()
	{
		// the left leg (at x 1) swings 30 degrees in one second, the right one (at x -1) stands
		final JointMotion motion = new JointMotion("swing", new Joint[] { joint("pelvis", -1, pose(0, 0, 0)),
			joint("legL", 0, pose(1, 0, 0), pose(1, 0, 30)), joint("legR", 0, pose(-1, 0, 0)) });
		final Biped biped = new Biped("pelvis", "pelvis");
		biped.torso.jointNames.add("pelvis");
		biped.legL.jointNames.add("legL");
		biped.legR.jointNames.add("legR");
		biped.symmetries.add(new Biped.BipedSymmetry("legL", "legR"));

		biped.mirror(motion, new Plane().setFromNormal(Vec3.AXIS_X, Vec3.ZERO));

		final Transform[] pose = { new Transform(), new Transform(), new Transform() };
		motion.getAbsoluteKeys(pose, 1);
		assertPlaced(pose[1], 1, 0, 1);
		// the right leg takes the left one's swing, mirrored: it turns the other way
		assertPlaced(pose[2], -1, 0.5f, 0.86603f);
	}

	/** Asserts the joint's x and where its up axis points. */
	private static void assertPlaced(Transform joint, float x, float upX, float upY)
	{
		final Vec3 up = joint.rotate(new Vec3(), Vec3.AXIS_Y);
		assertEquals(x, joint.getPosition(new Vec3()).x, 1e-4f);
		assertEquals(upX, up.x, 1e-4f);
		assertEquals(upY, up.y, 1e-4f);
	}
}
