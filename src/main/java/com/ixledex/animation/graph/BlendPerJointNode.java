/*
 * Blends two input poses as BlendNode does, but when a start joint is named it blends only that
 * joint and the joints below it in the bind-pose hierarchy. Every other joint keeps input 0's
 * transform. The mask is built in a single pass, which requires each joint's parent to have a
 * lower index than the joint. Morph targets are blended across the whole node regardless of the
 * start joint.
 */
package com.ixledex.animation.graph;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;

import java.util.HashMap;

public class BlendPerJointNode extends GraphNode {
	private String startJoint;

	private final ParamFloat amount = new ParamFloat(0.0f);

	public BlendPerJointNode() {
		super(2);
	}

	@Override
	protected GraphNode cloneNoInputs() {
		BlendPerJointNode clone = new BlendPerJointNode();

		cloneNoInputs(clone, this);

		clone.setStartJoint(startJoint);
		clone.amount.set(amount);

		return clone;
	}

	@Override
	protected void doUpdateState(AnimGraph animGraph, Object renderable) {
		amount.update(animGraph);
	}

	public final float getAmount() {
		return amount.get();
	}

	public final String getAmountRef() {
		return amount.getRef();
	}

	@Override
	protected final Transform[] getPose(AnimGraph animGraph, Model model) {
		Transform[] transientPose = null;
		// Capped at 1 but not at 0. A weight of 0 or below returns input 0 alone.
		float weight = MathFunc.min(amount.get(), 1.0f);

		if (startJoint == null) {
			transientPose = BlendNode.skinBlend(animGraph, this, model, 0, 1, weight);
		} else {
			String startJoint = this.startJoint;
			GraphNode primaryNode = getInput(0);
			GraphNode secondaryNode = getInput(1);

			// There is no shortcut at weight 1, because joints outside the start joint's subtree
			// must still come from input 0.
			if (weight <= 0) {
				if (primaryNode != null)
					transientPose = primaryNode.getPose(animGraph, model);
			} else {
				if (primaryNode == secondaryNode && primaryNode != null) {
					transientPose = primaryNode.getPose(animGraph, model);
				} else {
					Transform[] left = (primaryNode != null) ? primaryNode.getPose(animGraph, model) : null;
					Transform[] right = (secondaryNode != null) ? secondaryNode.getPose(animGraph, model) : null;

					if (left != null) {
						if (right != null) {
							boolean[] mask = null;

							JointMotion bindPose = model.skeleton.getBindPose();

							// A start joint that is not in the bind pose falls back to blending
							// every joint.
							int startJointIndex = bindPose.indexOf(startJoint);

							if (startJointIndex >= 0) {
								int numJoints = bindPose.getNumJoints();

								mask = animGraph.allocBooleans(numJoints);

								// Blend only the start joint and its descendants.
								for (int i = 0; i < numJoints; ++i) {
									// A joint is masked if it is the start joint or its parent is
									// masked. With start joint 2 and parents [-1, 0, 1, 2], joints
									// 2 and 3 are blended while 0 and 1 keep input 0.
									int parent = bindPose.joints[i].getParent();
									boolean parentMask = false;

									if (i == startJointIndex)
										parentMask = true;
									else if (parent >= 0)
										parentMask = mask[parent];

									mask[i] = parentMask;
									if (parentMask)
										left[i].interpolate(left[i], right[i], weight);
								}
								// The mask is borrowed only for this loop and is returned right
								// after it.
								animGraph.free(mask);
							} else {
								Transform.slerp(left, right, weight);
							}
							animGraph.free(right);
						}
						transientPose = left;
					} else {
						transientPose = right;
					}
				}
			}
		}

		return transientPose;
	}

	public final String getStartJoint() {
		return startJoint;
	}

	@Override
	protected void getTargets(AnimGraph animGraph, Model model,
			HashMap<String, Percent> outputMap, float weight) {
		// Passes the raw amount, which morphBlend clamps, and ignores the start joint.
		BlendNode.morphBlend(animGraph, this, model, 0, 1, amount.get(), outputMap, weight);
	}

	@Override
	public boolean isInputActive(int inputIndex) {
		boolean active = true;
		float amount = this.amount.get();

		if (amount <= 0.0f) {
			if (inputIndex != 0)
				active = false;
		} else {
			// With a start joint, input 0 stays active even at full amount, because it still
			// supplies the joints outside the subtree.
			if (startJoint == null) {
				if (amount >= 1.0f) {
					if (inputIndex != 1)
						active = false;
				}
			}
		}

		return active;
	}

	public final void setAmount(float amount) {
		this.amount.set(amount);
	}

	public final void setAmountRef(String amountRef) {
		this.amount.setRef(amountRef);
	}

	public final void setStartJoint(String startJoint) {
		this.startJoint = startJoint;
	}
}
