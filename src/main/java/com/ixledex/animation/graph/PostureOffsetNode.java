/*
 * Holds the settings of a one-input node: a start joint name, horizontal and vertical offsets, and
 * four animation tracks for up, down, left and right. Its single input is always reported active.
 * Cloning copies every one of these settings onto a fresh node whose input slot is empty.
 */
package com.ixledex.animation.graph;

import com.ixledex.animation.AnimationTrack;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.model.Model;

import java.util.HashMap;

public class PostureOffsetNode extends GraphNode {

	private AnimationTrack down;

	private AnimationTrack left;
	
	private float offsetX;

	private float offsetY;

	private AnimationTrack right;

	private String startJoint;
	
	private AnimationTrack up;

	public PostureOffsetNode() {
		super(1);
	}

	@Override
	protected GraphNode cloneNoInputs() {
		PostureOffsetNode result = new PostureOffsetNode();
		// The shared helper copies the name and one empty slot. The node's own settings are copied
		// after it through the setters, and the track objects are shared rather than duplicated.
		cloneNoInputs(result, this);
		result.setStartJoint(startJoint);
		result.setOffsetX(offsetX);
		result.setOffsetY(offsetY);
		result.setUp(up);
		result.setDown(down);
		result.setLeft(left);
		result.setRight(right);
		return result;
	}

	public final AnimationTrack getDown() {
		return down;
	}

	public final AnimationTrack getLeft() {
		return left;
	}

	public final float getOffsetX() {
		return offsetX;
	}

	public final float getOffsetY() {
		return offsetY;
	}

	@Override
	protected final Transform[] getPose(AnimGraph graph, Model model) {
		throw new RuntimeException();
	}

	public final AnimationTrack getRight() {
		return right;
	}

	public String getStartJoint() {
		return startJoint;
	}

	@Override
	protected void getTargets(AnimGraph graph, Model model, HashMap<String, Percent> weights, float w) {
		throw new RuntimeException();
	}

	public final AnimationTrack getUp() {
		return up;
	}

	@Override
	public boolean isInputActive(int index) {
		// No condition is checked, so whenever this node is updated, its connected input is
		// updated too.
		return true;
	}
	
	public final void setDown(AnimationTrack down) {
		this.down = down;
	}

	public final void setLeft(AnimationTrack left) {
		this.left = left;
	}

	public final void setOffsetX(float offsetX) {
		this.offsetX = offsetX;
	}

	public final void setOffsetY(float offsetY) {
		this.offsetY = offsetY;
	}

	public final void setRight(AnimationTrack right) {
		this.right = right;
	}
	
	public void setStartJoint(String startJoint) {
		this.startJoint = startJoint;
	}

	public final void setUp(AnimationTrack up) {
		this.up = up;
	}

}
