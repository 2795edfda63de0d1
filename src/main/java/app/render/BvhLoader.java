/*
 * Loads a text skeleton-and-motion description into a Model. readJoint is called first,
 * recursively parsing each brace-delimited joint block into a flat JointData list. readMotion is
 * called next, reading the frame count, the frame time and then one value per channel per non-end
 * joint for each frame. buildModel then turns the list into a Skeleton whose bind pose is replaced
 * by frame 0, plus one animation when frames exist.
 */
package app.render;

import com.ixledex.animation.Animation;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.model.reader.FileTokenizer;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;

public final class BvhLoader {
	
	/**
	 * Parsed form of one joint; frames holds one float[] per frame, in the same order as channels,
	 * and end joints get no channels and no frames.
	 */
	public static final class JointData {
		String name;
		JointData parent;
		boolean isEnd;
		Vec3 offset;
		String[] channels;
		final Array<float[]> frames = new Array<float[]>();

		JointData() {}
	}

	/**
	 * Joints in the order readJoint reaches them, depth first, so a parent always comes before its
	 * children and the list index becomes the joint index.
	 */
	private final Array<JointData> joints = new Array<JointData>();
	private int frameCount = 0;
	private float frameTime = 0;
	
	public final void buildModel (Model model, ModelReaderSettings settings) {
		// setup joint structure
		Joint[] bindPoseJoints = new Joint[joints.size()];
		for (int i=0; i<bindPoseJoints.length; i++) {
			JointData jdata = joints.get(i);
			Joint joint = new Joint(jdata.name);
			if (jdata.parent!=null)
				joint.setParent(joints.indexOf(jdata.parent));
			// A joint without OFFSET keeps an identity transform as its single bind-pose key.
			if (jdata.offset!=null) {
				Transform tra = new Transform();
				tra.setPosition(jdata.offset);
				joint.keys.insert(0f, tra);
			} else {
				joint.keys.insert(0f, new Transform());
			}
			bindPoseJoints[i] = joint;
		}
		JointMotion bindPose = new JointMotion("bind-pose", bindPoseJoints);
		Skeleton skeleton = new Skeleton(bindPose);
		model.skeleton = skeleton;
		model.addAnimationBindPose();
		
		// setup animation
		Vec3 v3 = new Vec3();
		Quat q0 = new Quat();
		Quat q1 = new Quat();
		if (frameCount>0) {
			// The animation copies the bind-pose hierarchy, so joint m here matches joints.get(m)
			// and bindPoseJoints[m].
			JointMotion motion = bindPose.duplicateHierarchy(settings.getDefaultSkinAnimName());
			for (int m=0; m<motion.joints.length; m++) {
				JointData jdata = joints.get(m);
				Joint joint = motion.joints[m];
				Joint srcJoint = bindPoseJoints[m];
				
				for (int f=0; f<frameCount; f++) {
					Transform tra = new Transform();

					if (!jdata.isEnd) {
						// Position channels replace offset components rather than adding to them:
						// offset (0,5,0) with Xposition=1, Yposition=2, Zposition=3 gives (1,2,3),
						// while a joint without position channels keeps (0,5,0).
						v3.set(jdata.offset);
						q0.setIdentity();
						
						float[] frameValues = jdata.frames.get(f);
						for (int i=0; i<jdata.channels.length; i++) {
							String channelName = jdata.channels[i];
							float channelValue = frameValues[i];
							if ("Xposition".equals(channelName)) {
								v3.x = channelValue;
							} else
							if ("Yposition".equals(channelName)) {
								v3.y = channelValue;
							} else
							if ("Zposition".equals(channelName)) {
								v3.z = channelValue;
							} else
							
							if ("Xrotation".equals(channelName)) {
								q1.setAxisAngle(Vec3.AXIS_X, MathFunc.toRadians(channelValue));
								// Rotations are multiplied on the right in channel order, in
								// radians, so channels Z,X,Y give Rz*Rx*Ry.
								q0.multiply(q0, q1);
							} else
							if ("Yrotation".equals(channelName)) {
								q1.setAxisAngle(Vec3.AXIS_Y, MathFunc.toRadians(channelValue));
								q0.multiply(q0, q1);
							} else
							if ("Zrotation".equals(channelName)) {
								q1.setAxisAngle(Vec3.AXIS_Z, MathFunc.toRadians(channelValue));
								q0.multiply(q0, q1);
							}
						}
						tra.setPosition(v3);
						tra.setRotation(q0);
					} else {
						// END joint
						// using offset (actual offset)
						if (jdata.offset!=null)
							tra.setPosition(jdata.offset);
					}
					// Key time is frame index times frameTime, e.g. frame 3 at 0.04 lands at 0.12.
					joint.keys.insert(f*frameTime, tra);

					// override bind-pose
					if (f==0) {
						// srcJoint is still just one tra (see setup joint above)
						Transform traBindPose = srcJoint.keys.getValueAt(0);
						traBindPose.set(tra);
						srcJoint.keys.setValueAt(0, traBindPose);
					}
				}
			}

			Animation animation = new Animation();
			// End is the time of the last key: 100 frames at 0.04 end at 3.96.
			animation.end = (frameCount - 1) * frameTime;
			model.addAnimation(animation, motion);
		}

		// When sort reorders joints it returns a map, and applySort remaps the model to the new
		// indices.
		HashMap<Integer, Integer> jointMap = skeleton.sort();
		skeleton.makeBindPoseMatrices();
		if (jointMap!=null)
			skeleton.applySort(model, jointMap);

		// set animation to first animation (not bind-pose)
		model.getAnimationContext().setAnimation(model.getAnimation(model.getNumAnimations()>1 ? 1 : 0));

	}
	
	/**
	 * The channel counts set by readJoint decide how many floats each joint takes per frame, so
	 * the hierarchy must be read first. The two label tokens before the count and the two before
	 * the time are skipped unread.
	 */
	public final void readMotion (FileTokenizer ft) throws IOException {
		//Frames:	#
		ft.nextString();
		this.frameCount = ft.nextInt();
		
		//Frame Time:	#.#
		ft.nextString();
		ft.nextString();
		this.frameTime = ft.nextFloat();
		
		for (int f=0; f<frameCount; f++) {
			for (JointData jdata: joints) {
				if (!jdata.isEnd) {
					float[] frameValues = new float[jdata.channels.length];
					for (int i=0; i<frameValues.length; i++)
						frameValues[i] = ft.nextFloat();
					jdata.frames.add(frameValues);
				}
			}
		}
	}
	
	/**
	 * The joint is added before its body is read, keeping parents ahead of children. Nested JOINT
	 * and End blocks are read by recursive calls that consume their own braces, and this call
	 * returns at the brace that closes its own block.
	 */
	public final void readJoint (FileTokenizer ft, JointData parent, String name, boolean isEnd) throws IOException {
		JointData joint = new JointData();
		joint.name = name;
		joint.parent = parent;
		joint.isEnd = isEnd;
		joints.add(joint);
		
		int brackets = 0;
		while (ft.hasMoreTokens()) {
			String key = ft.nextString();

			// '#' starts a comment running to the end of the line.
			if (key.equals("#")) {
				// early recognition of '#'
				ft.ignoreLine();
				continue;
			}

			if (key.equals("{")){
				brackets++;
				continue;
			}
			
			if (key.equals("}")){
				if (--brackets>0)
					continue;
				// A closing brace seen before any opening brace makes the count negative.
				if (brackets<0) {
					throw new IOException("Non closing bracket");
				}
				break;
			}
			
			// regular entries, starting with brackets==1
			if (brackets==1) {
				if ("OFFSET".equals(key)) {
					joint.offset = new Vec3(ft.nextFloat(), ft.nextFloat(), ft.nextFloat());
				} else
				if ("CHANNELS".equals(key)) {
					String[] channels = new String[ft.nextInt()];
					for (int i=0; i<channels.length; i++)
						channels[i] = ft.nextString();
					joint.channels = channels;
				} else
				if ("JOINT".equals(key)) {
					String jointName = ft.nextString();
					readJoint(ft, joint, jointName, false);
				} else
				if ("End".equals(key)) {
					// skip the word following "End"
					ft.nextString();
					// The word after "End" is discarded, and the end joint is named after its
					// parent, e.g. "Hand" gives "HandEnd".
					String name2 = joint.name + "End";
					readJoint(ft, joint, name2, true);
				}
			}
		}
	}

}
