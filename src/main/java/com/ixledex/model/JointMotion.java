package com.ixledex.model;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyRange;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;
import com.ixledex.util.Trees;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

/**
 * A named set of joints whose parent fields are indices into the same array, with -1 marking a
 * root. Several methods assume a parent always sits at a lower index than its children.
 */
public final class JointMotion implements Cloneable {

	String name;

	public final Joint[] joints;

	public static final String BIND_POSE = "bind-pose";

	public JointMotion(String name, Joint[] joints) {
		this.name = name;
		this.joints = joints;
	}

	/**
	 * A leading type byte of 0 means no name; any larger value means a name follows, and a value
	 * of 2 or more is passed on to Model.readString as a flag.
	 */
	static final JointMotion read(ByteInputStream dis, String[] strings) throws IOException {
		String name = null;
		int namedType = dis.readByte();
		if (namedType > 0) {
			name = Model.readString(dis, strings, namedType >= 2);
			// Replaces an equal string with the BIND_POSE constant so the name is that same
			// instance.
			if (name.equals("bind-pose")) {
				name = BIND_POSE;
			}
		}
		int numJoints = dis.readInt();
		Joint[] joints = new Joint[numJoints];
		for (int i = 0; i < numJoints; i++) {
			joints[i] = Joint.read(dis, strings);
		}
		return new JointMotion(name, joints);
	}

	/**
	 * packedIndices maps an old joint index to a new one and must hold exactly the values
	 * 0..size-1. Joints missing from it are dropped. The kept Joint objects are shared with the
	 * result, and their parent fields are rewritten in place.
	 */
	final JointMotion filter(final boolean global, final HashMap<Integer, Integer> packedIndices) {
		final int numJoints = this.joints.length;
		final int size = packedIndices.size();
		// Converting to absolute first lets a joint whose parent is dropped be reattached to a
		// surviving ancestor while keeping its pose. absoluteToRelative then undoes the
		// conversion.
		if (global) {
			relativeToAbsolute();
		}
		Joint[] filteredJoints = new Joint[size];
		for (int i = 0; i < numJoints; i++) {
			Integer packedIndex = packedIndices.get(i);
			if (packedIndex != null) {
				Joint joint = this.joints[i];
				int parentJoinIndex = joint.parent;
				if (parentJoinIndex >= 0) {
					Integer packedParentIndex = packedIndices.get(parentJoinIndex);
					if (packedParentIndex == null && !global) {
						throw new IllegalArgumentException("global must be true to filter internal bones");
					}
					// Climbs to the nearest kept ancestor. If none is kept, the joint becomes a
					// root (-1).
					while (packedParentIndex == null) {
						parentJoinIndex = this.joints[parentJoinIndex].parent;
						if (parentJoinIndex >= 0) {
							packedParentIndex = packedIndices.get(parentJoinIndex);
						} else {
							packedParentIndex = -1;
						}
					}
					joint.parent = packedParentIndex;
				} else {
					joint.parent = -1;
				}
				filteredJoints[packedIndex] = joint;
			}
		}
		JointMotion result = new JointMotion(this.name, filteredJoints);
		if (global) {
			result.absoluteToRelative();
		}
		return result;
	}

	/**
	 * The root node holds null. Every joint is first hung under the root and then moved beneath
	 * its parent. A failed move throws IllegalStateException.
	 */
	final Tree<Joint> buildTree() {
		int numJoints = joints.length;
		Tree<Joint> tree = new Tree<Joint>(null);
		for (int i = 0; i < numJoints; i++) {
			tree.connect(joints[i]);
		}
		for (int i = 0; i < numJoints; i++) {
			Joint joint = joints[i];
			if (joint.parent >= 0 && !tree.reconnect(joints[joint.parent], joint)) {
				throw new IllegalStateException();
			}
		}
		return tree;
	}

	final void write(ByteOutputStream dos, Array<String> strings) throws IOException {
		// Writes type 0 for no name, else type 2, which sends read through its namedType >= 2 branch.
		if (name == null) {
			dos.writeByte((byte) 0);
		} else {
			dos.writeByte((byte) 2);

			dos.writeInt(strings.indexOf(name));
		}

		int numJoints = joints.length;
		dos.writeInt(numJoints);
		for (int i = 0; i < numJoints; i++) {
			Joint joint = joints[i];
			dos.writeByte((byte) 1);
			dos.writeInt(strings.indexOf(joint.name));
			dos.writeInt(joint.parent);
			KeyFrame.write(dos, joint.keys, Transform.class);
		}
	}

	/**
	 * indexMap must map every index 0..n-1 to a distinct index in the same range. Otherwise
	 * unboxing a missing entry throws, or slots are overwritten. Each parent is remapped before
	 * its joint is moved.
	 */
	final void remapIndices(HashMap<Integer, Integer> indexMap) {
		int numJoints = joints.length;
		Joint[] mapped = new Joint[numJoints];
		for (int i = 0; i < numJoints; i++) {
			Joint joint = joints[i];
			if (joint.parent >= 0) {
				joint.parent = indexMap.get(joint.parent);
			}
			mapped[indexMap.get(i)] = joint;
		}
		for (int i = 0; i < numJoints; i++) {
			joints[i] = mapped[i];
		}
	}

	/**
	 * Returns true when some selected non-root joint has an unselected parent. Roots are never
	 * counted.
	 */
	final boolean hasUnselectedParent(boolean[] selectedBones) {
		boolean unselectedParentFound = false;
		for (int i = 0; i < this.joints.length; i++) {
			Joint joint = this.joints[i];
			if (joint.parent >= 0 && selectedBones[i]) {
				if (!selectedBones[joint.parent]) {
					unselectedParentFound = true;
					break;
				}
			}
		}
		return unselectedParentFound;
	}

	/**
	 * Converts all absolute keyframes of all joints to relative keyframes.
	 * Necessary for joint filtering.
	 */
	public final void absoluteToRelative() {
		// Repeatedly strips the current leaves from the tree. Each child is therefore converted
		// while its parent still holds absolute keys. The loop stops when only the null root
		// remains. Each key becomes inverse(parentAbsolute at key time) * childAbsolute. Root
		// joints keep their keys unchanged.
		Transform relative = new Transform();
		Mat4x4 matrix = new Mat4x4();
		Mat4x4 parentMatrix = new Mat4x4();
		Tree<Joint> tree = buildTree();
		while (true) {
			Array<Tree<Joint>> joints = new Array<Tree<Joint>>();
			joints.addElements(Trees.leafs(tree));
			if (joints.isEmpty() || joints.size() == 1 && joints.get(0) == tree) {
				break;
			}
			for (int i = 0; i < joints.size(); i++) {
				Tree<Joint> jointNode = joints.get(i);
				tree.removeNode(jointNode);
				Joint joint = jointNode.get();
				if (joint != null && joint.parent >= 0) {
					Joint parent = this.joints[joint.parent];
					for (int j = 0; j < joint.keys.size(); j++) {
						KeyData<Transform> key = joint.keys.getIndex(j);
						key.value.getMatrix(matrix);
						parent.keys.getValue(relative, key.time);
						relative.getMatrix(parentMatrix);
						parentMatrix.inverse(parentMatrix);
						parentMatrix.multiply(parentMatrix, matrix);
						key.value.setMatrix(parentMatrix);
						joint.keys.setIndex(j, key);
					}
				}
			}
		}
	}

	@Override
	public final JointMotion clone() {
		Joint[] cloneJoints = new Joint[this.joints.length];
		for (int i = 0; i < cloneJoints.length; i++) {
			cloneJoints[i] = this.joints[i].clone();
		}
		return new JointMotion(this.name, cloneJoints);
	}

	public final JointMotion duplicateHierarchy(String name) {
		final int size = this.joints.length;
		final Joint[] joints = new Joint[size];
		for (int i = 0; i < size; i++) {
			final Joint original = this.joints[i];
			final Joint newJoint = new Joint(original.name);
			newJoint.parent = original.parent;
			joints[i] = newJoint;
		}
		return new JointMotion(name, joints);
	}

	/**
	 * Retrieves the given keyframe as absolute transform keys for each joint.
	 * 
	 * @param keys      A Transform[] that should be filled with this joint
	 *                  motion's absolute joint keys.
	 * @param keyFrame  the zero based key frame.
	 */
	public final void getAbsoluteKeys(Transform[] keys, float keyFrame) {
		// keys must hold at least one preallocated Transform per joint. The parent's entry is
		// reused as already absolute, so a parent must come before its children in the array.
		final Transform temp = MemoryAllocator.allocTransform();
		final int joints = this.joints.length;
		for (int i = 0; i < joints; i++) {
			final Joint joint = this.joints[i];
			joint.keys.getValue(temp, keyFrame);
			final Transform absolute = keys[i];
			absolute.set(temp);
			if (joint.parent >= 0) {
				absolute.multiply(keys[joint.parent], absolute);
			}
		}
		MemoryAllocator.free(temp);
	}

	/**
	 * Retrieves the absolute transform matrices for each joint at the given
	 * keyframe.
	 * 
	 * @param matrices  A Mat4x4[] that should be filled with this joint
	 *                  motion's absolute joint transform matrices.
	 * @param keyFrame  the zero based key frame.
	 */
	public final void getAbsoluteMatrices(Mat4x4[] matrices, float keyFrame) {
		// Same ordering rule as getAbsoluteKeys. multiply3x4 combines only the 3x4 part of each
		// matrix.
		final Transform temp = MemoryAllocator.allocTransform();
		final int joints = this.joints.length;
		for (int i = 0; i < joints; i++) {
			final Joint joint = this.joints[i];
			joint.keys.getValue(temp, keyFrame);
			Mat4x4 matrix = matrices[i];
			temp.getMatrix(matrix);
			if (joint.parent >= 0) {
				matrix.multiply3x4(matrices[joint.parent], matrix);
			}
		}
		MemoryAllocator.free(temp);
	}

	/**
	 * Retrieves the absolute matrix for the specified joint and key frame.
	 * 
	 * @param matrix    Out
	 * @param joint     Index of the joint to calculate the matrix for.
	 * @param keyFrame  The zero based key frame.
	 */
	public final void getAbsoluteMatrix(Mat4x4 matrix, int joint, float keyFrame) {
		// matrix is read as well as written. Each ancestor's transform is multiplied onto it from
		// the left, walking from the joint up to the root. Pass an identity matrix to get the
		// plain absolute matrix.
		final Transform temp = MemoryAllocator.allocTransform();
		final Mat4x4 tempMat4x4 = MemoryAllocator.allocMat();
		while (joint >= 0) {
			this.joints[joint].keys.getValue(temp, keyFrame);
			temp.getMatrix(tempMat4x4);
			matrix.multiply3x4(tempMat4x4, matrix);
			// walk up to the parent joint
			joint = this.joints[joint].parent;
		}
		MemoryAllocator.free(temp);
		MemoryAllocator.free(tempMat4x4);
	}

	/**
	 * Matches by object identity. A joint not in this motion yields an empty array.
	 */
	public final Array<Joint> getChilds(final Joint joint) {
		final Array<Joint> childs = new Array<Joint>();
		final int index = indexOf(joint);
		if (index >= 0) {
			for (Joint cjoint : joints) {
				if (cjoint.parent >= 0 && cjoint.parent == index) {
					childs.add(cjoint);
				}
			}
			return childs;
		}
		return childs;
	}

	/**
	 * Returns the first joint with that name, or null if none matches.
	 */
	public final Joint getJoint(final String id) {
		Joint result = null;
		for (final Joint joint : joints) {
			if (joint.name.equals(id)) {
				result = joint;
				break;
			}
		}
		return result;
	}

	public final String getName() {
		return name;
	}

	public final int getNumJoints() {
		return joints.length;
	}

	/**
	 * Retrieves the given keyframe as relative transform keys for each joint.
	 * 
	 * @param keys      A Transform[] that should be filled with this joint
	 *                  motion's relative joint keys.
	 * @param keyFrame  the zero based key frame.
	 */
	public final void getRelativeKeys(final Transform[] keys, float keyFrame) {
		// keys must hold at least one preallocated Transform per joint, and each is filled in
		// place.
		for (int i = 0, size = this.joints.length; i < size; i++) {
			Joint joint = this.joints[i];
			Transform temp = keys[i];
			joint.keys.getValue(temp, keyFrame);
		}
	}

	/**
	 * Retrieves the relative transform keys for each joint at the state of the
	 * given animation node.
	 * 
	 * @param keys   A Transform[] that should be filled with relative joint
	 *               keys.
	 * @param range  The animation node to evaluate the joint keys with.
	 */
	public final void getRelativeKeys(final Transform[] keys, final AnimNode range) {
		for (int i = 0, size = this.joints.length; i < size; i++) {
			Joint joint = this.joints[i];
			Transform temp = keys[i];
			joint.keys.getValue(temp, range);
		}
	}

	public final int indexOf(final Joint child) {
		int result = -1;
		for (int i = 0; i < this.joints.length; i++) {
			if (this.joints[i] == child) {
				result = i;
				break;
			}
		}
		return result;
	}

	public final int indexOf(final String id) {
		int result = -1;
		for (int i = 0; i < this.joints.length; i++) {
			if (this.joints[i].name.equals(id)) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Lists all key frame times of the joints within the given Set.
	 * 
	 * @param times  The Set to be filled with key frame times.
	 */
	public final void listKeyTimes(final Set<Float> times) {
		for (final Joint joint : this.joints) {
			joint.keys.listKeyTimes(times);
		}
	}

	/**
	 * Lists the key frame times of the joints with respect to the given
	 * animation within the given Set.
	 * 
	 * @param times      The Set to be filled with key frame times.
	 * @param animation  The animation passed on to each joint's keys.
	 */
	public final void listKeyTimes(final Set<Float> times, Animation animation) {
		for (final Joint joint : this.joints) {
			joint.keys.listKeyTimes(times, animation);
		}
	}

	/**
	 * Processes joints in array order, so each parent must already be absolute when its child is
	 * reached. That requires a parent index lower than its child's.
	 */
	public final void relativeToAbsolute() {
		final Transform relative = new Transform();
		final int size = this.joints.length;
		final TreeSet<Float> tempSet = new TreeSet<Float>();
		final KeyRange<Transform> tempRange = new KeyRange<Transform>();
		for (int i = 0; i < size; i++) {
			Joint joint = this.joints[i];
			if (joint.parent >= 0) {
				Joint parent = this.joints[joint.parent];
				tempSet.clear();
				parent.keys.listKeyTimes(tempSet);
				// Adds the parent's key times to the child so the product is evaluated at every
				// parent key too. The key count is therefore read only after this call.
				joint.keys.insertTimes(tempSet);
				int amount = joint.keys.size();
				for (int j = 0; j < amount; j++) {
					KeyData<Transform> key = joint.keys.getIndex(j);
					parent.keys.getKeyRange(tempRange, key.time);
					Transform pvalue = tempRange.getValue(relative);
					key.value.multiply(pvalue, key.value);
					joint.keys.setIndex(j, key);
				}
			}
		}
	}

	@Override
	public final String toString() {
		return this.name;
	}

}
