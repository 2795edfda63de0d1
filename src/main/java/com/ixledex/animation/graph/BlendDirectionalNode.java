/*
 * Blends four directional inputs by an angle parameter in degrees: 0 is forward, -90 left, 90
 * right and ±180 backward. Each state update refreshes the angle from the graph, and only a change
 * in the angle recomputes which two inputs are blended and by how much. getPose and getTargets
 * pass that pair and factor to the shared BlendNode helpers.
 */
package com.ixledex.animation.graph;

import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.model.Model;

import java.util.HashMap;

public class BlendDirectionalNode extends GraphNode {
	public static final int BACKWARD_INDEX = 1;
	public static final int FORWARD_INDEX = 0;
	public static final int LEFT_INDEX = 2;
	public static final int RIGHT_INDEX = 3;

	private final ParamFloat angle;

	/**
	 * Inputs used at blend 0 and at blend 1. They are equal when the angle lies exactly on an
	 * axis.
	 */
	private int primaryIndex;
	private int secondaryIndex;
	private float weight;
	private float lastAngle;

	public BlendDirectionalNode() {
		super(4);

		setInputName(FORWARD_INDEX, "Forward");
		setInputName(BACKWARD_INDEX, "Backward");
		setInputName(LEFT_INDEX, "Left");
		setInputName(RIGHT_INDEX, "Right");

		angle = new ParamFloat(0.0f);
		lastAngle = -1.0f;

		updateBlendIndices();
	}

	/**
	 * Picks two neighbouring inputs and a 0..1 factor within each 90-degree sector. For example,
	 * 45 gives forward and right at 0.5, -135 gives left and backward at 0.5, and 120 gives right
	 * and backward at about 0.33. Angles at or beyond ±180 select backward alone.
	 */
	private final void updateBlendIndices() {
		float angle = this.angle.get();

		if (angle <= -180.0f) {
			primaryIndex = secondaryIndex = BACKWARD_INDEX;
			weight = 0.0f;
		} else if (angle < -90.0f) {
			primaryIndex = LEFT_INDEX;
			secondaryIndex = BACKWARD_INDEX;
			weight = -(angle + 90.0f) / 90.0f;
		} else if (angle == -90.0f) {
			primaryIndex = secondaryIndex = LEFT_INDEX;
			weight = 0.0f;
		} else if (angle < 0.0f) {
			primaryIndex = FORWARD_INDEX;
			secondaryIndex = LEFT_INDEX;
			weight = -angle / 90.0f;
		} else if (angle == 0.0f) {
			primaryIndex = secondaryIndex = FORWARD_INDEX;
			weight = 0.0f;
		} else if (angle < 90.0f) {
			primaryIndex = FORWARD_INDEX;
			secondaryIndex = RIGHT_INDEX;
			weight = angle / 90.0f;
		} else if (angle == 90.0f) {
			primaryIndex = secondaryIndex = RIGHT_INDEX;
			weight = 0.0f;
		} else if (angle < 180.0f) {
			primaryIndex = RIGHT_INDEX;
			secondaryIndex = BACKWARD_INDEX;
			weight = (angle - 90.0f) / 90.0f;
		} else {
			primaryIndex = secondaryIndex = BACKWARD_INDEX;
			weight = 0.0f;
		}
	}

	@Override
	protected GraphNode cloneNoInputs() {
		BlendDirectionalNode clone = new BlendDirectionalNode();

		cloneNoInputs(clone, this);

		clone.angle.set(angle);

		return clone;
	}

	@Override
	protected void doUpdateState(AnimGraph animGraph, Object renderable) {
		// The parameter is refreshed against the graph before the change check reads it.
		this.angle.update(animGraph);

		float angle = getAngle();

		// Indices are recomputed only when the angle differs from the last one seen.
		if (lastAngle != angle) {
			lastAngle = angle;

			updateBlendIndices();
		}
	}

	public final float getAngle() {
		return angle.get();
	}

	public final String getAngleRef() {
		return angle.getRef();
	}

	@Override
	protected final Transform[] getPose(AnimGraph animGraph, Model model) {
		return BlendNode.skinBlend(animGraph, this, model, primaryIndex, secondaryIndex, weight);
	}

	@Override
	protected void getTargets(AnimGraph animGraph, Model model,
			HashMap<String, Percent> outputMap, float weight) {
		// this.weight is the sector factor; the weight argument is the parent's weight, passed
		// through.
		BlendNode.morphBlend(animGraph, this, model, primaryIndex, secondaryIndex, this.weight, outputMap, weight);
	}

	@Override
	public boolean isInputActive(int inputIndex) {
		// Only the one or two inputs of the current sector count as active.
		return (inputIndex == primaryIndex || inputIndex == secondaryIndex);
	}

	public final void setAngle(float angle) {
		this.angle.set(angle);
	}

	public final void setAngleRef(String angleRef) {
		angle.setRef(angleRef);
	}
}
