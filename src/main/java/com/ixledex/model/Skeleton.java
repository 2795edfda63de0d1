/*
 * Holds a bind-pose joint motion, a list of further joint motions and optional inverted absolute
 * bind-pose matrices, and reads and writes them in one binary layout. Structural edits (filter,
 * sort, reconnect, rename) change the bind pose and every listed motion together, then remap the
 * matrices and a Model's skinning data so joint indices stay consistent everywhere. merge and
 * retarget build a new joint motion laid out like the bind pose and register it on the model as an
 * animation. The matrices come from makeBindPoseMatrices; filter and transform call it themselves,
 * while duplicate copies existing matrices instead.
 */
package com.ixledex.model;

import com.ixledex.IxleDex;
import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.util.Biped;
import com.ixledex.model.util.Optimizer;
import com.ixledex.model.util.Utils;
import com.ixledex.threading.IWorker;
import com.ixledex.threading.TaskQueue;
import com.ixledex.threading.WorkerQueue;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;
import com.ixledex.util.Trees;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.Sphere;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import app.render.MotionRetargeter;
import app.render.RetargetFrameTask;

/**
 * A Skeleton contains all joint-motions.
 */
public final class Skeleton implements Cloneable {

	Transform[] localTransforms;

	Transform[] absoluteTransforms;

	/** Bind pose motion. */
	private JointMotion bindPose;

	/**
	 * All joint-motions that belong to this skeleton.
	 *
	 * @see JointMotion
	 */
	private final Array<JointMotion> motions;

	/**
	 * Inverted absolute bind pose matrices. Can be null.
	 */
	Mat4x4[] bindPoseMatrixInvs;

	/**
	 * Constructor for creating a new skeleton with a given bind pose joint-motion.
	 *
	 * @param bindPose Bind pose.
	 */
	public Skeleton(JointMotion bindPose) {
		this.bindPose = bindPose;
		this.motions = new Array<>(2);
		// Stays null until read, duplicate or makeBindPoseMatrices fills it; write treats null as
		// zero matrices.
		this.bindPoseMatrixInvs = null;
	}

	/**
	 * Reads a skeleton from a stream.
	 */
	static final Skeleton read(ByteInputStream s, String[] strings) throws IOException {
		// The version byte is consumed and ignored; write always emits 0.
		s.readByte(); // Version

		// The stored count includes the bind pose, so a skeleton with 3 motions is written as 4
		// and read back as 3 listed motions.
		int numJointMotions = s.readInt() - 1;

		Skeleton output = new Skeleton(JointMotion.read(s, strings));
		if (Objects.equals(output.bindPose.name, "bind-pose")) {
			output.bindPose.name = "bind-pose";
		}

		// The list is sized first so each motion can be placed by index in stream order.
		output.motions.setSize(numJointMotions);
		for (int i = 0; i < numJointMotions; i++) {
			output.motions.set(i, JointMotion.read(s, strings));
		}

		// A count of 0 leaves bindPoseMatrixInvs null, matching write's output for a null array.
		int numMatrices = s.readInt();

		// Create and read the matrices.
		if (numMatrices > 0) {
			output.bindPoseMatrixInvs = Mat4x4.allocate(numMatrices);
			for (int i = 0; i < numMatrices; i++) {
				Mat4x4 m = output.bindPoseMatrixInvs[i];
				// Floats go straight into each freshly allocated matrix's backing array, one full
				// matrix per entry.
				s.readFloats(m.m, 0, m.m.length);
			}
		}
		return output;
	}

	/**
	 * A HashSet holds each VertexData once even when several geometries share it, so the in-place
	 * remapping in applySort and replaceJointInfluence touches it only once.
	 */
	private static HashSet<VertexData> collectVertexDatas(Model model) {
		return Utils.listVertexDatas(Utils.listGeometryDatas(Utils.listMeshes(model, -1, false)));
	}

	/**
	 * Must mirror read exactly: version byte, motion count plus one, bind pose, motions in list
	 * order, then the matrix count and each matrix's floats.
	 */
	final void write(ByteOutputStream s, Array<String> strings) throws IOException {
		s.writeByte((byte) 0); // Version

		int numJointMotions = getNumMotions();
		s.writeInt(numJointMotions + 1);

		bindPose.write(s, strings);
		for (int i = 0; i < numJointMotions; i++) {
			motions.get(i).write(s, strings);
		}

		int numMatrices = bindPoseMatrixInvs == null ? 0 : bindPoseMatrixInvs.length;
		s.writeInt(numMatrices);
		for (int i = 0; i < numMatrices; i++) {
			Mat4x4 m = bindPoseMatrixInvs[i];
			s.writeFloats(m.m, 0, m.m.length);
		}
	}

	/**
	 * Add a joint-motion.
	 *
	 * @param motion Keyframe of skeleton transformations.
	 * @see #removeMotion(JointMotion)
	 * @see JointMotion
	 */
	public final void addMotion(JointMotion motion) {
		// Additions and removals lock on the list itself.
		synchronized (motions) {
			motions.add(motion);
		}
	}

	/**
	 * Rewrites joint indices in every skinned vertex data through referenceMap (old index to new)
	 * and rebuilds the per-joint bounding-volume arrays in the new order. Every old index used by
	 * a slot with nonzero weight must be a key of the map, or the lookup yields null and byteValue
	 * throws. Example: map {0→0, 2→1}, a slot holding index 2 with weight 50 becomes index 1.
	 */
	public final void applySort(Model model, HashMap<Integer, Integer> referenceMap) {
		for (VertexData v : collectVertexDatas(model)) {
			if (v.hasSkinning()) {
				SkinData skin = v.skin;
				byte[] indices = skin.skinVertices.indices;
				byte[] weights = skin.skinVertices.weights;
				for (int i = 0; i < indices.length; i++) {
					// Zero-weight slots keep their old index; such indices don't need a map entry.
					if ((weights[i] & 255) != 0) {
						// Masking with 255 reads the byte as unsigned, so joint indices 0 to 255
						// fit.
						indices[i] = referenceMap.get(indices[i] & 255).byteValue();
					}
				}

				// Remap box-volumes.
				int newLen = getBindPose().getNumJoints();
				// New volume arrays take the bind pose's current joint count, so the bind pose
				// must already hold the new joint set. Volumes of joints missing from the map are
				// dropped, and new slots with no source stay null.
				if (skin.boxVolumes != null) {
					int oldLen = skin.boxVolumes.length;
					Box[] array = new Box[newLen];
					for (int i = 0; i < oldLen; i++) {
						Integer mappedIndex = referenceMap.get(i);
						if (mappedIndex == null) {
							continue;
						}
						// Example: with 3→2 in the map, the volume at old index 3 lands at index
						// 2.
						array[mappedIndex] = skin.boxVolumes[i];
					}
					skin.boxVolumes = array;
				}

				// Remap sphere-volumes.
				if (skin.sphereVolumes != null) {
					int oldLen = skin.sphereVolumes.length;
					Sphere[] array = new Sphere[newLen];
					for (int i = 0; i < oldLen; i++) {
						Integer mappedIndex = referenceMap.get(i);
						if (mappedIndex == null) {
							continue;
						}
						array[mappedIndex] = skin.sphereVolumes[i];
					}
					skin.sphereVolumes = array;
				}

				// Remap cylinder-volumes.
				if (skin.cylinderVolumes != null) {
					int oldLen = skin.cylinderVolumes.length;
					Cylinder[] array = new Cylinder[newLen];
					for (int i = 0; i < oldLen; i++) {
						Integer mappedIndex = referenceMap.get(i);
						if (mappedIndex == null) {
							continue;
						}
						array[mappedIndex] = skin.cylinderVolumes[i];
					}
					skin.cylinderVolumes = array;
				}

				// Remap capsule-volumes.
				if (skin.capsuleVolumes != null) {
					int oldLen = skin.capsuleVolumes.length;
					Capsule[] array = new Capsule[newLen];
					for (int i = 0; i < oldLen; i++) {
						Integer mappedIndex = referenceMap.get(i);
						if (mappedIndex == null) {
							continue;
						}
						array[mappedIndex] = skin.capsuleVolumes[i];
					}
					skin.capsuleVolumes = array;
				}
			}
		}
	}

	/**
	 * Creates a shallow duplicate of this object (joint-motions array). (Does not call {@code makeBindPoseMatrices()}!)
	 */
	public final Skeleton duplicate() {
		// The new skeleton gets the same bind-pose object, not a copy of it.
		Skeleton other = new Skeleton(getBindPose());

		// Copy motions.
		other.motions.set(this.motions);

		if (this.bindPoseMatrixInvs != null) {
			int numMatrices = this.bindPoseMatrixInvs.length;
			other.bindPoseMatrixInvs = Mat4x4.allocate(numMatrices);
			for (int i = 0; i < numMatrices; i++) {
				// Each matrix is copied into a newly allocated one, so later changes to either
				// skeleton's matrices don't reach the other.
				other.bindPoseMatrixInvs[i].set(this.bindPoseMatrixInvs[i]);
			}
		}

		return other;
	}

	/**
	 * Keeps only joints whose selections entry is true; selections needs an entry for every
	 * bind-pose joint. The bind pose is filtered first because makeBindPoseMatrices and applySort
	 * both read its new joint count. Motions are filtered with the same map, so they must share
	 * the bind pose's joint order.
	 */
	public final void filter(Model model, boolean[] selections) {
		// Computed before bindPose is replaced, since it must see the unfiltered hierarchy; the
		// same flag goes to every motion's filter.
		boolean preserveMatrices = bindPose.hasUnselectedParent(selections);

		int originalLen = bindPose.getNumJoints();
		HashMap<Integer, Integer> referenceMap = new HashMap<>();
		int removeCount = 0;
		// Builds compacted old-to-new indices: selections [T, F, T, T] gives {0→0, 2→1, 3→2}, so
		// newLen is 3.
		for (int i = 0; i < originalLen; i++) {
			if (selections[i]) {
				referenceMap.put(i, i - removeCount);
			} else {
				removeCount++;
			}
		}
		int newLen = referenceMap.size();
		// Apply filter.
		bindPose = bindPose.filter(preserveMatrices, referenceMap);

		// Apply filter to all motions.
		for (int i = 0; i < getNumMotions(); i++) {
			JointMotion remap = getMotion(i).filter(preserveMatrices, referenceMap);
			motions.set(i, remap);
		}

		{
			// Remap bindPoseMatrixInvs.
			Mat4x4[] oldMatrices = this.bindPoseMatrixInvs;
			// The remapped array has the kept-joint count; makeBindPoseMatrices below reuses these
			// matrix objects when that equals the filtered bind pose's joint count and rewrites
			// their contents.
			Mat4x4[] newMatrices = new Mat4x4[newLen];
			for (int i = 0; i < originalLen; i++) {
				Integer mappedIndex = referenceMap.get(i);
				if (mappedIndex == null) {
					continue;
				}
				Mat4x4 m = oldMatrices[i];
				newMatrices[mappedIndex] = m;
			}
			this.bindPoseMatrixInvs = newMatrices;
		}

		// Recompute matrices.
		makeBindPoseMatrices();

		// Remap the skinning data.
		applySort(model, referenceMap);
	}

	/**
	 * Bind pose joint-motion.
	 *
	 * @return Bind pose joint-motion read from the model-file/constructed.
	 */
	public final JointMotion getBindPose() {
		return bindPose;
	}

	/**
	 * Copies into the caller's matrix; matrices must already exist and jointID must be in range.
	 */
	public final void getBindPoseMatrixInv(int jointID, Mat4x4 out) {
		out.set(bindPoseMatrixInvs[jointID]);
	}

	/**
	 * Retrieves a joint-motion by index.
	 *
	 * @param index Index of joint-motion.
	 * @return {@link JointMotion} or null.
	 * @see JointMotion
	 */
	public final JointMotion getMotion(int index) {
		// An out-of-range index, including a negative one, returns null instead of throwing.
		return index >= 0 && index < motions.size() ? motions.get(index) : null;
	}

	/**
	 * Retrieves the used joint-motion for an Animation. Returns the bind pose on null or not found.
	 *
	 * @param animation Animation.
	 * @return Joint-motion or bind pose.
	 */
	public final JointMotion getMotion(Animation animation) {
		// skeletonMotion is a name, so the String overload runs; a null animation searches for a
		// motion whose name is null, and the bind pose is returned only when none matches.
		JointMotion out = getMotion(animation == null ? null : animation.skeletonMotion);
		return out == null ? getBindPose() : out;
	}

	/**
	 * Retrieves a joint-motion by name.
	 *
	 * @param name Name of joint-motion.
	 * @return {@link JointMotion} or null.
	 * @see JointMotion
	 */
	public final JointMotion getMotion(String name) {
		// Linear search by name; with duplicate names the lowest index wins.
		for (int i = 0; i < getNumMotions(); i++) {
			JointMotion motion = getMotion(i);
			if (Objects.equals(motion.name, name)) {
				return motion;
			}
		}
		return null;
	}

	/**
	 * @return Number of motions that this skeleton posses.
	 */
	public final int getNumMotions() {
		return motions.size();
	}

	/**
	 * Lookup joint index by its name.
	 *
	 * @param jointName Name of the joint to lookup.
	 * @return Joint index.
	 */
	public final int jointNameToID(String jointName) {
		// Resolved against the bind pose, so the ID is valid for motions that keep the bind pose's
		// joint order.
		return bindPose.indexOf(bindPose.getJoint(jointName));
	}

	/**
	 * Constructs or recomputes the inverted absolute bind pose matrices.
	 */
	public final void makeBindPoseMatrices() {
		// Reallocates only when the matrices are missing or the joint count changed; otherwise
		// existing matrices are overwritten in place. Before computing, every joint's parent index
		// must be lower than its own index (roots are negative) and every joint needs at least one
		// key, else IllegalArgumentException; for joint 2, parent 1 passes and parent 2 fails.
		JointMotion bindPose = this.bindPose;
		int numJoints = bindPose.joints.length;

		if (bindPoseMatrixInvs == null || bindPoseMatrixInvs.length != numJoints) {
			this.bindPoseMatrixInvs = Mat4x4.allocate(numJoints);
		}

		int i = 0;
		for (Joint check : bindPose.joints) {
			if (check.parent >= i) {
				throw new IllegalArgumentException();
			}
			if (check.keys.isEmpty()) {
				throw new IllegalArgumentException();
			}
			i++;
		}

		// Absolute bind matrices come from the keys at time 0 and are then inverted in place, one
		// per joint.
		bindPose.getAbsoluteMatrices(bindPoseMatrixInvs, 0.0F);

		for (Mat4x4 bindPoseMatrixInv : bindPoseMatrixInvs) {
			bindPoseMatrixInv.inverse(bindPoseMatrixInv);
		}
	}

	/**
	 * Merge two motions together.
	 */
	public final Motion merge(final Model model, Motion mergingMotion) {
		// Builds a new motion with the bind pose's joints, taking keys from the input motion's
		// joints matched by name. When hasUnselectedParent reports true for the matched joints,
		// the input is cut down to the matched joints and their ancestors, converted to absolute
		// keys and re-expressed relative to the bind-pose hierarchy at the end. The result is
		// added to the model and returned with the input's animation object.
		final Animation inputAnimation = mergingMotion.animation;
		JointMotion inputMotion = mergingMotion.jointMotion;

		int origLen = inputMotion.joints.length;
		final int targetLen = bindPose.joints.length;

		boolean[] selections = new boolean[origLen];

		// Copy the bind-pose skeleton to use it as a base to copy the motions to.
		JointMotion resultMotion = bindPose.duplicateHierarchy(inputMotion.name);

		int[] jointIndexRef = new int[targetLen];

		// jointIndexRef[i] holds the input index of the same-named joint for bind-pose joint i, or
		// -1; selections marks the input joints used.
		for (int i = 0; i < targetLen; i++) {
			Joint newJoint = resultMotion.joints[i];
			int index = -1;
			for (int j = 0; j < inputMotion.joints.length; j++) {
				if (inputMotion.joints[j].name.equals(newJoint.name)) {
					index = j;
					break;
				}
			}
			if (index == -1) {
				newJoint.keys = new KeyFrameTransform(1);
				newJoint.keys.insert(0.0F, new Transform());
			} else {
				selections[index] = true;
			}
			jointIndexRef[i] = index;
		}

		boolean preserveMatrices;

		preserveMatrices = inputMotion.hasUnselectedParent(selections);
		if (preserveMatrices) {
			int len = selections.length;
			boolean changed = true;
			// Repeats until no pass adds a parent, so whole ancestor chains get selected. Example:
			// chain 0←1←2 with only 2 selected: pass one marks 1, pass two marks 0, pass three
			// changes nothing.
			while (changed) {
				changed = false;
				for (int i = 0; i < len; i++) {
					Joint joint = inputMotion.joints[i];
					if (selections[i] && joint.parent >= 0 && !selections[joint.parent]) {
						selections[joint.parent] = true;
						changed = true;
					}
				}
			}
			JointMotion filterJointMotion = inputMotion.clone();
			int origLen2 = filterJointMotion.joints.length;
			int removeCount = 0;
			HashMap<Integer, Integer> referenceMap = new HashMap<>();
			// Same compaction as in filter; the selected joints keep their relative order.
			for (int i = 0; i < origLen2; i++) {
				if (selections[i]) {
					referenceMap.put(i, i - removeCount);
				} else {
					removeCount++;
				}
			}
			// Absolute keys no longer depend on the dropped joints, so they can be made relative
			// to the new parents by absoluteToRelative below.
			filterJointMotion = filterJointMotion.filter(false, referenceMap);
			filterJointMotion.relativeToAbsolute();
			inputMotion = filterJointMotion;

			/* Recompute jointIndexRef. */
			for (int i = 0; i < targetLen; i++) {
				Joint newJoint = resultMotion.joints[i];
				// Filtering shifted indices, so matched joints are looked up again by name;
				// unmatched ones stay -1.
				if (jointIndexRef[i] >= 0) {
					int index = -1;
					for (int j = 0; j < inputMotion.joints.length; j++) {
						if (inputMotion.joints[j].name.equals(newJoint.name)) {
							index = j;
							break;
						}
					}
					jointIndexRef[i] = index;
				}
			}
		}

		{
			// Copy keyframes from merging motion to new motion.
			JointMotion bindPoseCopy = bindPose.clone();
			for (int i = 0; i < targetLen; i++) {
				int index = jointIndexRef[i];
				// Unmatched joints take a copy of the bind pose's keys. Matched joints' KeyFrame
				// objects are assigned rather than copied, so the result shares key storage with
				// its input.
				KeyFrame<Transform> sourceKeys = index < 0 ? bindPoseCopy.joints[i].keys : inputMotion.joints[index].keys;
				resultMotion.joints[i].keys = sourceKeys;
			}
		}

		// A single-joint result has no parent to be relative to and is left as is.
		if (preserveMatrices && targetLen > 1) {
			resultMotion.absoluteToRelative();
		}

		Motion result = new Motion(inputAnimation, resultMotion);

		// The result is registered on the model; the returned Motion holds the input's own
		// Animation object.
		model.addAnimation(result.animation, result.jointMotion);

		return result;
	}

	/**
	 * Index -1 stands for the bind pose, then each listed motion follows; every joint whose parent
	 * equals oldParentID is moved to newParentID. Roots are never changed, and
	 * makeBindPoseMatrices rejects a parent index not lower than its child's.
	 */
	public final void reconnectJoints(int oldParentID, int newParentID) {
		for (int i = -1; i < getNumMotions(); i++) {
			JointMotion motion = i < 0 ? bindPose : getMotion(i);
			Joint[] joints = motion.joints;
			for (Joint joint : joints) {
				if (joint.parent >= 0) {
					if (joint.parent == oldParentID) {
						joint.parent = newParentID;
					}
				}
			}
		}
	}

	/**
	 * Removes the first occurrence of the specified element from this JointMotion.
	 *
	 * @param motion Motion to remove.
	 * @return true if the JointMotion contained the specified element.
	 * @see JointMotion
	 */
	public final boolean removeMotion(JointMotion motion) {
		synchronized (motions) {
			// Returns whether the list held the motion.
			return motions.remove(motion);
		}
	}

	/**
	 * Renames joint index in the bind pose (i = -1) and in every motion, so the index must exist
	 * in all of them.
	 */
	public final void renameJoint(int index, String name) {
		for (int i = -1; i < getNumMotions(); i++) {
			JointMotion motion = i < 0 ? this.bindPose : getMotion(i);
			motion.joints[index].name = name;
		}
	}

	/**
	 * Animations referring to the old name by string are repointed to the new one; a motion whose
	 * old name was null leaves all animations untouched.
	 */
	public final void renameMotion(Model model, JointMotion motion, String name) {
		String oldName = motion.name;
		motion.name = name;
		if (oldName != null) {
			for (int i = 0, animationLen = model.getNumAnimations(); i < animationLen; i++) {
				Animation animation = model.getAnimation(i);
				if (Objects.equals(oldName, animation.skeletonMotion)) {
					animation.skeletonMotion = name;
				}
			}
		}
	}

	/**
	 * Replaces the influence of a joint in the skinned vertices of the model with another joint.
	 *
	 * @param sourceJointName Replacing this joint ...
	 * @param targetJointName ... with this joint ...
	 */
	public final void replaceJointInfluence(Model model, String sourceJointName, String targetJointName) {
		// A missing source joint leaves the model unchanged. Slot offsets are vertexID times 4
		// plus the slot, so vertex 3 slot 1 is offset 13.
		Joint sourceJoint = bindPose.getJoint(sourceJointName);
		Joint targetJoint = bindPose.getJoint(targetJointName);
		if (sourceJoint == null) {
			return;
		}
		int sourceJointIndex = bindPose.indexOf(sourceJoint);
		int targetJointIndex = bindPose.indexOf(targetJoint);

		HashSet<VertexData> vertexDatas = collectVertexDatas(model);
		for (VertexData v : vertexDatas) {
			if (v.hasSkinning()) {
				SkinData skin = v.skin;
				byte[] indices = skin.skinVertices.indices;
				byte[] weights = skin.skinVertices.weights;
				for (int vertexID = 0; vertexID < skin.skinVertices.length; vertexID++) {
					boolean modified = false;
					for (int i = 0; i < SkinVertices.NUM_SLOTS; i++) {
						int srcInfluenceIndex = (vertexID << 2) + i;
						int jointIndex = indices[srcInfluenceIndex] & 255;
						int weight = weights[srcInfluenceIndex] & 255;
						if (jointIndex == sourceJointIndex && weight != 0) {
							// With a negative target index the influence is cleared: index and
							// weight both become 0.
							if (targetJointIndex < 0) {
								indices[srcInfluenceIndex] = 0;
								weights[srcInfluenceIndex] = 0;
							} else {
								indices[srcInfluenceIndex] = (byte) targetJointIndex;
							}
							modified = true;
						}
					}
					// Only changed vertices are read back as a SkinVertex, passed through weld and
					// stored again.
					if (modified) {
						SkinVertex inf = skin.skinVertices.get(vertexID);
						inf.weld();
						skin.skinVertices.set(vertexID, inf);
					}
				}
			}
		}
	}

	/**
	 * Retargets sourceMotion onto the bind pose of the model's skeleton using targetMotion as the
	 * performer's pose. Steps run in order: mark kept joints, reorient bind-pose chains toward the
	 * performer's pose, build an intermediate bind pose with the performer's joint positions,
	 * measure twist angles, derive a translation scale, then fill one frame per key time. The
	 * result is added to the model and returned.
	 */
	public final Motion retarget(
		Model model,
		Motion sourceMotion,
		JointMotion targetMotion,
		Map<String, String> mappedJointNames,
		Set<String> keptJoints,
		boolean attachKeysAbsolute,
		boolean fixAxis,
		boolean preserveKeys,
		String animationName
	) {
		MotionRetargeter r = new MotionRetargeter(model, sourceMotion, targetMotion, mappedJointNames, keptJoints, attachKeysAbsolute, preserveKeys, fixAxis);

		r.sourceBindMotion = MotionRetargeter.copyWithFirstKeys("endUserBindPose", r.model.skeleton.getBindPose());
		final int numJoints = r.sourceBindMotion.joints.length;
		// A bind-pose joint is kept when findMappedJoint finds a counterpart in the target motion.
		r.keptJoints = new boolean[numJoints];
		for (int i = 0; i < numJoints; i++) {
			Joint joint = r.sourceBindMotion.joints[i];
			Joint mappedJoint = r.findMappedJoint(joint.name, r.targetMotion);
			r.keptJoints[i] = mappedJoint != null;
		}

		// The target motion retargeted at time 0 serves as the performer's bind pose for every
		// step below.
		r.originalMotion = r.retargetMotion("performerBindPose", r.targetMotion, 0.0F);
		JointMotion baseSourceMotion = r.originalMotion;
		JointMotion baseTargetMotion = r.sourceBindMotion;
		final int len = baseSourceMotion.joints.length;
		{
			Transform[] targetAbsTransforms = MotionRetargeter.createTransforms(len);
			Transform[] srcAbsTransforms = MotionRetargeter.createTransforms(len);

			baseSourceMotion.getAbsoluteKeys(srcAbsTransforms, 0.0F);

			boolean[] dirtiedParents = new boolean[len];
			boolean[] reorientChains = new boolean[len];
			boolean[] handledJoints = new boolean[len];

			Vec3 selectionDir0 = new Vec3();
			Vec3 selectionDir1 = new Vec3();
			Quat reorientRot = new Quat();
			Quat parentTransform = new Quat();
			Quat reorient = new Quat();

			Array<Joint> tmpPathJoints;

			// Visits kept joints not yet handled and finds their nearest kept ancestor in the
			// source bind pose.
			for (int i = 0; i < len; i++) {
				if (handledJoints[i] || !r.keptJoints[i]) {
					continue;
				}

				Joint targetJoint = baseTargetMotion.joints[i];
				Joint sourceSubTreeRoot = null;
				int sourceSubTreeRootIndex = 0;
				if (targetJoint.parent >= 0) {
					sourceSubTreeRoot = r.findKeptAncestor(baseTargetMotion, targetJoint);
					sourceSubTreeRootIndex = baseTargetMotion.indexOf(sourceSubTreeRoot);
				}
				if (sourceSubTreeRoot == null) {
					// There is no parent (or ancestor) that is kept in the motion.
					//
					// Mark the joints between the root and this joint for reorientation, when the chain contains
					// no other kept joints.
					tmpPathJoints = MotionRetargeter.collectChain(baseTargetMotion, null, targetJoint);
					if (r.isChainFree(baseTargetMotion, tmpPathJoints)) {
						// Only the inner joints of the chain are marked; its first and last joints
						// are excluded.
						for (int j = 1; j < tmpPathJoints.size() - 1; j++) {
							reorientChains[baseTargetMotion.indexOf(tmpPathJoints.get(j))] = true;
						}
					}
				} else if (!r.keptJointNames.contains(sourceSubTreeRoot.name)) {
					Transform[] dstAbsoluteTransforms = targetAbsTransforms;
					baseTargetMotion.getAbsoluteKeys(targetAbsTransforms, 0.0F);

					Array<Joint> dirtySrcPath = r.collectKeptDescendants(baseTargetMotion, sourceSubTreeRoot);
					boolean reorientToParent = MotionRetargeter.computeAxisVectors(
						baseTargetMotion,
						i,
						sourceSubTreeRootIndex,
						dirtySrcPath,
						dstAbsoluteTransforms,
						srcAbsTransforms,
						selectionDir0,
						selectionDir1
					);

					boolean invalidVec = MotionRetargeter.markChainJoints(
						baseTargetMotion,
						i,
						targetJoint,
						sourceSubTreeRoot,
						selectionDir0,
						selectionDir1,
						handledJoints,
						reorientChains
					);
					// When markChainJoints reports an invalid vector, nothing is reoriented and
					// the joint stays unhandled.
					if (!invalidVec) {
						// parentTransform starts as the ancestor's first-key rotation; any
						// reorientation is multiplied onto it.
						KeyData<Transform> sourceInitialKey = sourceSubTreeRoot.keys.getIndex(0);
						sourceInitialKey.value.getRotation(parentTransform);

						if (reorientToParent) {
							MotionRetargeter.solveChainTwist(
								baseTargetMotion,
								sourceSubTreeRootIndex,
								dirtySrcPath,
								dstAbsoluteTransforms,
								srcAbsTransforms,
								selectionDir0,
								selectionDir1,
								reorient
							);
						} else {
							reorient.setVectorRotation(selectionDir0, selectionDir1);
						}

						// Reorient the parent joint.
						if (!reorient.isIdentity()) {
							MotionRetargeter.conjugateRotation(dstAbsoluteTransforms[sourceSubTreeRootIndex], reorient, reorientRot);
							parentTransform.multiply(parentTransform, reorientRot);
						}

						Joint reorientTarget = MotionRetargeter.findLoneParent(baseTargetMotion, sourceSubTreeRoot, sourceSubTreeRootIndex, reorientChains);
						// If a lone parent exists the rotation goes to it; otherwise the
						// ancestor's first key gets the combined rotation.
						if (reorientTarget != null) {
							int reorientTargetIndex = baseTargetMotion.indexOf(reorientTarget);
							MotionRetargeter.conjugateRotation(dstAbsoluteTransforms[reorientTargetIndex], reorient, reorientRot);
							MotionRetargeter.applyRootRotation(reorientTarget, reorientRot);

							dirtiedParents[reorientTargetIndex] = true;
							dirtiedParents[sourceSubTreeRootIndex] = true;
						} else {
							sourceInitialKey.value.setRotation(parentTransform);
							sourceSubTreeRoot.keys.setIndex(0, sourceInitialKey);

							dirtiedParents[sourceSubTreeRootIndex] = true;
						}
						handledJoints[i] = true;
					}
				}
			}
		}
		{
			// The intermediate bind pose keeps the source bind pose's rotations but takes each
			// kept joint's absolute position from the performer's pose at time 0.
			r.bindMotion = MotionRetargeter.copyWithFirstKeys("intermediateBindPose", r.sourceBindMotion);
			r.bindMotion.relativeToAbsolute();

			Transform[] targetAbsoluteTransforms = MotionRetargeter.createTransforms(numJoints);
			r.originalMotion.getAbsoluteKeys(targetAbsoluteTransforms, 0.0F);
			Vec3 translation0 = new Vec3();
			for (int i = 0; i < numJoints; i++) {
				if (r.keptJoints[i]) {
					Joint g = r.bindMotion.joints[i];
					targetAbsoluteTransforms[i].getPosition(translation0);

					Transform t = g.keys.getValueAt(0);
					t.setPosition(translation0);
					g.keys.setValueAt(0, t);
				}
			}
			r.bindMotion.absoluteToRelative();
		}
		// Compute corrections.
		{
			// Twists are stored at the kept ancestor's index; when one ancestor has several kept
			// descendants, the one with the highest index is written last and kept.
			JointMotion srcMot = r.bindMotion;
			JointMotion dstMot = r.originalMotion;
			final int len0 = srcMot.joints.length;
			r.sourceTwists = new float[len0];
			r.targetTwists = new float[len0];

			Vec3 dir0 = new Vec3();
			Vec3 dir1 = new Vec3();
			for (int i = 0; i < len0; i++) {
				if (r.keptJoints[i]) {
					Joint j0 = srcMot.joints[i];
					Joint j1 = null;
					int j1i = -1;
					if (j0.parent >= 0) {
						j1 = r.findKeptAncestor(srcMot, j0);
						j1i = srcMot.indexOf(j1);
					}
					if (j1 != null) {
						Joint oj0 = dstMot.joints[i];
						Joint oj1 = dstMot.joints[j1i];

						float localTwist = MotionRetargeter.getTwistAngle(MotionRetargeter.collectChain(srcMot, j1, j0), dir0);
						float targetTwist = MotionRetargeter.getTwistAngle(MotionRetargeter.collectChain(dstMot, oj1, oj0), dir1);
						r.sourceTwists[j1i] = localTwist;
						r.targetTwists[j1i] = targetTwist;
					}
				}
			}
		}
		{
			// Compares the bounding boxes of kept joints' absolute positions at time 0 in the
			// source bind pose and the performer's pose.
			int len1 = r.sourceBindMotion.joints.length;
			Transform[] sourceAbs0 = MotionRetargeter.createTransforms(len1);
			Transform[] sourceAbs1 = MotionRetargeter.createTransforms(len1);
			r.sourceBindMotion.getAbsoluteKeys(sourceAbs0, 0.0F);
			r.originalMotion.getAbsoluteKeys(sourceAbs1, 0.0F);

			Box box0 = Box.notInitialized();
			Vec3 min0 = box0.getMin();
			Vec3 max0 = box0.getMax();

			Box box1 = Box.notInitialized();
			Vec3 min1 = box1.getMin();
			Vec3 max1 = box1.getMax();

			Vec3 pos0 = new Vec3();
			Vec3 pos1 = new Vec3();
			for (int i = 0; i < len1; i++) {
				if (r.keptJoints[i]) {
					sourceAbs0[i].getPosition(pos0);
					min0.min(min0, pos0);
					max0.max(max0, pos0);

					sourceAbs1[i].getPosition(pos1);
					min1.min(min1, pos1);
					max1.max(max1, pos1);
				}
			}
			box0.getSize(pos0);
			box1.getSize(pos1);
			Vec3 diff = new Vec3();
			diff.divide(pos0, pos1);
			// Average of the per-axis size ratios: source sizes (2, 4, 1) over performer sizes (1,
			// 2, 1) give (2 + 2 + 1) / 3 ≈ 1.667.
			r.translationScale = (diff.x + diff.y + diff.z) / 3f;

			if (Float.isNaN(r.translationScale)) {
				// A NaN ratio, as from a zero extent on some axis in both boxes, falls back to 1.
				r.translationScale = 1;
			}
		}

		// Key times from every joint come out sorted and without duplicates.
		TreeSet<Float> keyTimes = new TreeSet<>();
		r.motion.jointMotion.listKeyTimes(keyTimes);
		float[] allKeyTimes = MathFunc.timeSetToArray(keyTimes);

		int keyTimeOffset = 0;
		// Absolute-key mode skips the first key time: times {0, 0.5, 1} give frames at 0.5 and 1
		// stored as frames 0 and 1; with a single key time the clamp keeps offset 0.
		if (r.useAbsoluteKeys) {
			keyTimeOffset = 1;
			keyTimeOffset = MathFunc.clamp(keyTimeOffset, 0, allKeyTimes.length - 1);
		}

		int numB = r.sourceBindMotion.joints.length;

		r.resultMotion = MotionRetargeter.copyWithFirstKeys("retargeted", r.sourceBindMotion);
		// Every joint gets a copy of its first bind-pose key at each kept time, so the frames can
		// later be filled by index k minus the offset.
		for (int i = 0; i < numB; i++) {
			Joint g = r.resultMotion.joints[i];
			Transform t0 = g.keys.getValueAt(0);
			int len0 = allKeyTimes.length;

			g.keys.clear();
			for (int k = keyTimeOffset; k < len0; k++) {
				float time = allKeyTimes[k];
				g.keys.insertOrdered(time, t0.clone(), k - keyTimeOffset);
			}
		}

		final int kkLen = allKeyTimes.length;
		IWorker worker = IxleDex.get().getInternalWorker();
		boolean syncedLocally = !IxleDex.get().isParallelizeOnMultipleThreads();
		// Runs frames inline when there is no worker, the worker is a WorkerQueue or parallel work
		// is disabled; otherwise it queues one task per frame and blocks until the queue is empty.
		if (worker == null || worker instanceof WorkerQueue || syncedLocally) {
			for (int k = keyTimeOffset; k < kkLen; k++) {
				r.retargetFrame(k - keyTimeOffset, allKeyTimes[k]);
			}
		} else {
			TaskQueue<RetargetFrameTask> queue = new TaskQueue<>();
			for (int k = keyTimeOffset; k < kkLen; k++) {
				queue.queue(new RetargetFrameTask(r, allKeyTimes, k, keyTimeOffset), worker);
			}
			queue.waitQueueEmpty();
		}

		if (r.fixAxis) {
			Motion inputMotion = new Motion(new Animation(), r.resultMotion);
			Model bipedModel = Biped.motionToModel(inputMotion);
			Optimizer optimizer = new Optimizer();
			optimizer.setAnimationCompressionLevel(-1);
			optimizer.optimize(bipedModel);
		}

		// The source animation is cloned; a given name replaces both its name and the joint
		// motion's, otherwise the motion keeps the name "retargeted".
		Animation animation0 = r.motion.animation.clone();
		if (animationName != null) {
			animation0.name = animationName;
			r.resultMotion.name = animationName;
		}
		Motion result = new Motion(animation0, r.resultMotion);
		r.model.addAnimation(result.animation, result.jointMotion);
		return result;
	}

	/**
	 * Topological sort of the joints in this skeleton.
	 * This method changes the topological indices of all motions in this model!
	 *
	 * @return HashMap that maps old to new indices (-1 maps to -1), or null when the joints are already sorted.
	 */
	public final HashMap<Integer, Integer> sort() {
		// Perform a topological sorting of the joints.
		HashMap<Integer, Integer> referenceMap = null;
		{
			// Only a joint whose parent index is not lower than its own forces a re-sort;
			// otherwise null is returned and nothing changes.
			boolean changed = false;
			JointMotion bindPose = this.bindPose;
			int numJoints = bindPose.joints.length;
			for (int i = 0; i < numJoints; i++) {
				Joint joint = bindPose.joints[i];
				if (joint.parent < 0) {
					// Can't have a higher topological index than the root.
					continue;
				}
				// Check if the parent topological index is lower than this index.
				// If not, we have to change the topological indices of all joints in this skeleton.
				if (joint.parent < i) {
					continue;
				}
				changed = true;
				break;
			}
			if (changed) {
				HashMap<Joint, Integer> reference = new HashMap<>();
				for (int i = 0; i < numJoints; i++) {
					Joint joint = bindPose.joints[i];
					reference.put(joint, i);
				}
				Tree<Joint> jointTree = bindPose.buildTree();
				Array<Joint> jointArray = new Array<>();
				jointArray.addElements(Trees.listValues(jointTree, false));

				// Verify if the result of buildTree is valid.
				if (jointArray.size() != numJoints) {
					throw new RuntimeException();
				}

				referenceMap = new HashMap<>();
				// Maps -1 to itself so root parents survive remapIndices. Example: [A with parent
				// 1, B root] becomes [B, A], map {1→0, 0→1}, and A's parent becomes 0.
				referenceMap.put(-1, -1);
				for (int i = 0; i < jointArray.size(); i++) {
					Joint joint = jointArray.get(i);
					Integer oldIndex = reference.get(joint);
					referenceMap.put(oldIndex, i);
				}

				for (int i = 0; i < numJoints; i++) {
					Joint joint = jointArray.get(i);
					if (joint.parent >= 0) {
						joint.parent = referenceMap.get(joint.parent);
					}
					// The bind pose's array is reordered in place.
					bindPose.joints[i] = joint;
				}
			}
		}

		if (referenceMap != null) {
			{
				Mat4x4[] newMatrices = this.bindPoseMatrixInvs;
				if (newMatrices != null) {
					// Store the bindPoseMatrixInvs in the right order.
					Mat4x4[] tmp = new Mat4x4[newMatrices.length];
					for (int i = 0; i < tmp.length; i++) {
						// Each matrix moves to its joint's new index; tmp is copied back so the
						// same array object stays in use.
						tmp[referenceMap.get(i)] = newMatrices[i];
					}
					// Store the result.
					for (int i = 0; i < tmp.length; i++) {
						newMatrices[i] = tmp[i];
					}
				}
			}
			// Motions are remapped through the map; skinning data isn't touched here, though the
			// returned map has the form applySort takes.
			for (int i = 0; i < getNumMotions(); i++) {
				JointMotion jm = getMotion(i);
				jm.remapIndices(referenceMap);
			}
		}
		return referenceMap;
	}

	/**
	 * Transform the skeleton (bind pose and joint motions).
	 *
	 * @param transform Transformation to apply.
	 */
	@Deprecated
	public final void transform(Mat4x4 transform) {
		// Apply transform to joints.
		final Transform t = new Transform();
		// The matrix is converted to a Transform once and applied to every joint's keys in the
		// bind pose and all motions.
		t.setMatrix(transform);

		Joint[] joints = bindPose.joints;
		for (Joint joint : joints) {
			joint.multiplyKeys(t);
		}

		// Recompute matrices.
		if (bindPoseMatrixInvs != null) {
			// Matrices are rebuilt only if they already existed, and only the bind pose feeds
			// them, so the motions can be changed afterwards.
			makeBindPoseMatrices();
		}

		// Apply transform to joints.
		for (int i = 0; i < getNumMotions(); i++) {
			JointMotion jointMotion = getMotion(i);
			final Joint[] joints0 = jointMotion.joints;
			for (Joint g : joints0) {
				g.multiplyKeys(t);
			}
		}
	}

}
