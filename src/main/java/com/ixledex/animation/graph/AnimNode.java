/*
 * A leaf node that plays one named animation through an AnimationTrack. Setting the name clears
 * the cached animation and marks it dirty, and the next doUpdateState resolves it through the
 * graph's getAnimation using the renderable being updated. doUpdateTime samples time, speed and
 * weight from the track against the timeline. getPose reads joint keys for that animation from the
 * model's skeleton, and getTargets adds weighted morph-target values into the caller's map.
 */
package com.ixledex.animation.graph;

import com.ixledex.animation.Animation;
import com.ixledex.animation.AnimationTrack;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyRange;
import com.ixledex.animation.Timeline;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.MorphMotion;
import com.ixledex.model.Skeleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class AnimNode extends GraphNode {
	/**
	 * Sampled animation time, or -1 when the last update had no track or no resolved animation.
	 */
	private double currentTime;
	private float currentSpeed;
	private float currentWeight;
	private String animationName;
	/**
	 * Set by syncAnimation and cleared once doUpdateState has looked the name up.
	 */
	private boolean animationDirty;
	private Animation currentAnimation;
	private AnimationTrack track;

	public AnimNode() {
		// Zero inputs, so this node is always a leaf.
		super(0);
		setTrack(new AnimationTrack());
	}

	@Override
	protected GraphNode cloneNoInputs() {
		AnimNode clone = new AnimNode();

		cloneNoInputs(clone, this);
		clone.setAnimationName(animationName);
		// The clone is given this node's AnimationTrack object, not a copy of it.
		clone.setTrack(track);

		return clone;
	}

	@Override
	protected void doUpdateState(AnimGraph animGraph, Object renderable) {
		if (animationDirty) {
			animationDirty = false;
			// May yield null, for example when the renderable is neither a Model nor an Animation.
			// The dirty flag is already cleared, so the node stays idle until the name changes or
			// syncAnimation runs.
			currentAnimation = animGraph.getAnimation(renderable, animationName);
		}
	}

	@Override
	protected final Timeline doUpdateTime(AnimGraph animGraph, Timeline timeline, long timeMillis) {
		AnimationTrack animTrack = track;

		if (animTrack != null && currentAnimation != null) {
				Animation animation = currentAnimation;
				double sampledTime = animTrack.getTime(timeline, animation);

				currentTime = sampledTime;
				currentSpeed = animTrack.getSpeed(timeline, sampledTime);
				currentWeight = animTrack.getWeight(timeline, sampledTime);
		} else {
			// Sentinel values that isTrackActive checks: time -1 and zero weight.
			currentTime = -1.0;
			currentSpeed = 0.0f;
			currentWeight = 0.0f;
		}

		return timeline;
	}

	public final String getAnimationName() {
		return animationName;
	}

	public Animation getCurrentAnimation() {
		return currentAnimation;
	}

	public final float getCurrentSpeed() {
		return currentSpeed;
	}

	public final double getCurrentTime() {
		return currentTime;
	}

	public final float getCurrentWeight() {
		return currentWeight;
	}

	@Override
	protected final Transform[] getPose(AnimGraph animGraph, Model model) {
		Transform[] transientPose = null;
		Animation animation = currentAnimation;

		if (animation != null && isActive()) {
			Skeleton skeleton = model.skeleton;
			String skeletonMotionName = animation.skeletonMotion;
			JointMotion jointMotion = skeleton.getMotion(skeletonMotionName);

			if (jointMotion == null && Objects.equals(skeleton.getBindPose().getName(), skeletonMotionName)) {
				jointMotion = skeleton.getBindPose();
			}

			if (jointMotion != null) {
				transientPose = animGraph.allocTransforms(skeleton.getBindPose().getNumJoints());
				jointMotion.getRelativeKeys(transientPose, this);
			}
		}

		return transientPose;
	}

	@Override
	protected void getTargets(AnimGraph animGraph, Model model, HashMap<String, Percent> outputMap, float weight) {
		Animation animation = currentAnimation;

		if (animation != null && isActive()) {
			// The track weight scales the weight passed down by blend parents; for example, track
			// weight 0.5 under a parent weight 0.4 gives 0.2.
			float localWeight = this.currentWeight * weight;

			if (localWeight != 0.0f) {
				KeyRange<Percent> range = animGraph.keyRange;
				Percent morphWeight = animGraph.weightP;

				for (String morphMotionName : animation.morphMotions) {
					MorphMotion morphMotion = model.getMorphMotion(morphMotionName);

					if (morphMotion != null) {
						for (Map.Entry<String, KeyFrame<Percent>> entry : morphMotion.targetKeys.entrySet()) {
							String targetName = entry.getKey();
							KeyFrame<Percent> frame = entry.getValue();

							// Fills the graph's shared scratch range for this node and reads the
							// keyed value into the shared Percent, so each key overwrites the
							// previous one.
							frame.getKeyRange(range, this);
							range.getValue(morphWeight);

							float targetWeight = (morphWeight.get() * localWeight);
							Percent targetN = outputMap.get(targetName);

							// Only names already present in outputMap receive weight, and only
							// positive amounts are added. Contributions from several nodes
							// accumulate.
							if (targetN != null && targetWeight > 0)
								targetN.add(targetWeight);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns 0 when no animation is resolved or there is no track.
	 */
	public double getTimelineTime(float keyFrameTime) {
		Animation animation = currentAnimation;
		AnimationTrack animTrack = track;

		return (animation != null && animTrack != null) ? animTrack.toTimelineTime(animation, keyFrameTime) : 0.0;
	}

	public final AnimationTrack getTrack() {
		return track;
	}

	@Override
	public boolean isInputActive(int inputIndex) {
		// A leaf has no inputs, so any query about one is an error.
		throw new IllegalStateException();
	}

	public final boolean isTrackActive() {
		// True only after a sample that had a resolved animation and gave a positive weight.
		return (currentTime != -1.0) && (currentWeight > 0);
	}

	public void setAnimationName(String animationName) {
		// Setting the same name again keeps the cached animation.
		if (!Objects.equals(this.animationName, animationName)) {
			this.animationName = animationName;

			syncAnimation();
		}
	}

	public final void setTrack(AnimationTrack animTrack) {
		this.track = animTrack;
	}

	protected final void syncAnimation() {
		this.currentAnimation = null;
		this.animationDirty = true;
	}
}
