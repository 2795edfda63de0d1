/*
 * Blends two inputs by an amount parameter. It also provides the static skinBlend and morphBlend
 * helpers, which other blend nodes call with their own chosen pair of inputs. Poses are blended by
 * slerping two pooled arrays into one. Morph targets are blended by splitting the parent's weight
 * between the two inputs.
 */
package com.ixledex.animation.graph;

import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.model.Model;

import java.util.HashMap;

public class BlendNode extends GraphNode {
	/**
	 * Clamps blend to 0..1 and passes weight*(1-blend) to the primary and weight*blend to the
	 * secondary; for example, weight 1 with blend 0.25 gives 0.75 and 0.25. Nothing is passed down
	 * when weight is zero or negative.
	 */
	protected static final void morphBlend(AnimGraph animGraph, GraphNode primaryNode, GraphNode secondaryNode,
			Model model, float blend, HashMap<String, Percent> outputMap, float weight) {
		if (weight <= 0)
			return;

		blend = Math.max(0.0f, Math.min(1.0f, blend));

		if (primaryNode != null) {
			float weightLocal = weight * (1.0f - blend);

			primaryNode.getTargets(animGraph, model, outputMap, weightLocal);
		}

		if (secondaryNode != null) {
			float weightLocal = weight * blend;

			secondaryNode.getTargets(animGraph, model, outputMap, weightLocal);
		}
	}

	protected static final void morphBlend(AnimGraph animGraph,
			GraphNode graphNode, Model model, int primaryIndex,
			int secondaryIndex, float blend, HashMap<String, Percent> outputMap, float weight) {
		morphBlend(animGraph, graphNode.getInput(primaryIndex), graphNode.getInput(secondaryIndex),
				model, blend, outputMap, weight);
	}

	/**
	 * Returns a pooled pose that the caller must free, or null. At blend 0 or below only the
	 * primary is asked, and at 1 or above only the secondary. In between, both poses are fetched
	 * and blended, and if one side is missing or yields null the other's pose is returned
	 * unblended.
	 */
	protected static final Transform[] skinBlend(AnimGraph animGraph,
			GraphNode primaryNode, GraphNode secondaryNode, Model model,
			float blend) {
		Transform[] transientPose = null;

		if (blend <= 0) {
			if (primaryNode != null)
				transientPose = primaryNode.getPose(animGraph, model);
		} else {
			if (blend >= 1) {
				if (secondaryNode != null)
					transientPose = secondaryNode.getPose(animGraph, model);
			} else {
				// The same node on both sides is asked only once, because blending a pose with
				// itself yields that pose.
				if (primaryNode == secondaryNode && primaryNode != null) {
					transientPose = primaryNode.getPose(animGraph, model);
				} else {
					Transform[] left = (primaryNode != null) ? primaryNode.getPose(animGraph, model) : null;
					Transform[] right = (secondaryNode != null) ? secondaryNode.getPose(animGraph, model) : null;

					if (left != null) {
						if (right != null) {
							// left is returned as the result, so right goes back to the pool.
							Transform.slerp(left, right, blend);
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

	protected static final Transform[] skinBlend(AnimGraph animGraph,
			GraphNode graphNode, Model model, int primaryIndex,
			int secondaryIndex, float blend) {
		return skinBlend(animGraph, graphNode.getInput(primaryIndex), graphNode.getInput(secondaryIndex),
				model, blend);
	}

	/**
	 * Blend factor: 0 gives input 0 and 1 gives input 1. It is not clamped here; skinBlend treats
	 * out-of-range values as the nearer end, and morphBlend clamps them.
	 */
	private final ParamFloat amount = new ParamFloat(0.0f);

	public BlendNode() {
		super(2);
	}

	@Override
	protected GraphNode cloneNoInputs() {
		BlendNode clone = new BlendNode();

		cloneNoInputs(clone, this);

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
		float amount = getAmount();

		return skinBlend(animGraph, this, model, 0, 1, amount);
	}

	@Override
	protected void getTargets(AnimGraph animGraph, Model model,
			HashMap<String, Percent> outputMap, float weight) {
		float amount = getAmount();

		morphBlend(animGraph, this, model, 0, 1, amount, outputMap, weight);
	}

	/**
	 * At amount 0 or below only input 0 is active, at 1 or above only input 1, and in between both
	 * are active.
	 */
	@Override
	public boolean isInputActive(int inputIndex) {
		boolean active = true;
		float amount = getAmount();

		if (amount <= 0.0f) {
			if (inputIndex != 0)
				active = false;
		} else {
			if (amount >= 1.0f) {
				if (inputIndex != 1)
					active = false;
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
}
