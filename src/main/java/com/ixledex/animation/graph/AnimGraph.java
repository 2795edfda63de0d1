/*
 * Holds an animation graph with three roots: a key-frame node, a skeleton graph and a morph graph.
 * It also holds one shared Timeline, a Params set and pools of scratch arrays that nodes borrow
 * while they compute poses. An update applies any pending resync, advances the timeline, runs
 * updateActive on each distinct root and then updateTime on each, and reports whether anything
 * changed since the last update. Poses come from the skeleton root and morph weights from the
 * morph root. clone deep-copies the node network and keeps nodes that the roots share shared in
 * the copy.
 */
package com.ixledex.animation.graph;

import com.ixledex.animation.Animation;
import com.ixledex.animation.AnimationTrack;
import com.ixledex.animation.KeyRange;
import com.ixledex.animation.Timeline;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.model.Model;
import com.ixledex.model.util.Utils;
import com.ixledex.util.StackGarbager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

public class AnimGraph implements Cloneable {
	/**
	 * Clones a node and its inputs, reusing the clones of nodes already visited.
	 */
	private static final GraphNode cloneNodes(HashMap<GraphNode, GraphNode> topology, GraphNode node) {
		if (node == null)
			return null;

		// The map ties each original node to its clone, so a node reached by several paths gets
		// exactly one clone.
		GraphNode clone = topology.get(node);
		if (clone != null)
			return clone;

		clone = node.cloneNoInputs();

		// Registered before the inputs are visited, so a path that leads back to this node finds
		// the clone instead of recursing without end.
		topology.put(node, clone);

		for (int i = 0; i < node.getNumInputs(); ++i) {
			GraphNode input = node.getInput(i);
			GraphNode inputClone = cloneNodes(topology, input);

			clone.setInput(i, inputClone);
		}

		return clone;
	}

	/**
	 * Shared body of both update overloads. The renderable is passed to the nodes so that an
	 * AnimNode can resolve its animation by name through getAnimation.
	 */
	private final boolean updateGraph(Object renderable, long timeMillis) {
		boolean active = this.active;
		if (!active) {
			// Inactive graphs are held at time zero.
			timeMillis = 0;
		}

		AnimNode keyFrameNode = this.keyFrameNode;
		GraphNode skeletonGraph = this.skeletonGraph;
		GraphNode morphGraph = this.morphGraph;
		boolean keyFrameValid = (keyFrameNode != null);
		// A root that is the same object as an earlier root is not updated twice. In a graph from
		// create(Animation) all three roots are one AnimNode, so only the keyFrameNode branches
		// run.
		boolean skeletonValid = (skeletonGraph != null && skeletonGraph != keyFrameNode);
		boolean morphGraphValid = (morphGraph != null && morphGraph != skeletonGraph && morphGraph != keyFrameNode);

		// A resync requested through syncAnimation is applied once, before the timeline advances,
		// so the AnimNodes look up their animations again during this update.
		if (syncPending) {
			syncPending = false;

			HashSet<GraphNode> nodes = new HashSet<>();

			Utils.listNodes(this, nodes);

			for (GraphNode node : nodes) {
				if (node instanceof AnimNode)
					((AnimNode)node).syncAnimation();
			}
		}

		// OR-ed in so that a change flagged by onChange since the last update is still reported
		// when the timeline reports none.
		changed |= timeline.update(timeMillis);

		// The active pass finishes on every root before the time pass starts on any of them.
		if (keyFrameValid)
			keyFrameNode.updateActive(this, renderable, this);

		if (skeletonValid)
			skeletonGraph.updateActive(this, renderable, this);

		if (morphGraphValid)
			morphGraph.updateActive(this, renderable, this);

		if (keyFrameValid)
			keyFrameNode.updateTime(this, timeline, timeMillis);

		if (skeletonValid)
			skeletonGraph.updateTime(this, timeline, timeMillis);

		if (morphGraphValid)
			morphGraph.updateTime(this, timeline, timeMillis);

		// The flag is read and then cleared, so each change is reported by exactly one update.
		boolean change = changed;

		changed = false;

		return change;
	}

	/**
	 * One AnimNode serves as all three roots. A looping animation gets timeline duration -1.0;
	 * otherwise the duration is the animation's end mapped to timeline time, and the timeline
	 * starts at the animation's start mapped the same way.
	 */
	public static final AnimGraph create(Animation animation) {
		AnimNode animNode = new AnimNode();

		animNode.setAnimationName(animation.name);

		AnimationTrack track = animNode.getTrack();

		track.useAnimation(animation);

		AnimGraph graph = new AnimGraph();

		graph.setKeyFrameNode(animNode);
		graph.setSkeletonGraph(animNode);
		graph.setMorphGraph(animNode);

		Timeline timeline = graph.getTimeline();

		timeline.setDuration((animation.isLoop()) ? -1.0 : track.toTimelineTime(animation, animation.end));
		timeline.setTime(track.toTimelineTime(animation, animation.start));

		return graph;
	}

	/**
	 * Builds a MultiTrackNode with one AnimNode per track, pairing tracks and animations by index
	 * and using only the animation names. A null or differently sized animations array throws
	 * IllegalArgumentException.
	 */
	public static final AnimGraph create(AnimationTrack[] animTracks, Animation[] animations,
			double duration) {
		int numInputs = animTracks.length;

		if (animations == null || animations.length != numInputs)
			throw new IllegalArgumentException();

		MultiTrackNode multiTrack = new MultiTrackNode();

		multiTrack.setNumInputs(numInputs);

		for (int i = 0; i < numInputs; ++i) {
			AnimNode node = new AnimNode();

			node.setTrack(animTracks[i]);
			node.setAnimationName(animations[i].name);
			multiTrack.setInput(i, node);
		}

		AnimGraph graph = new AnimGraph();

		// The first track's node is the one that getKeyFrameTime and setKeyFrameTime work through.
		graph.setKeyFrameNode((AnimNode)multiTrack.getInput(0));
		graph.setSkeletonGraph(multiTrack);
		graph.setMorphGraph(multiTrack);

		Timeline timeline = graph.getTimeline();

		timeline.setDuration(duration);
		timeline.setTime(0.0);

		return graph;
	}

	private AnimNode keyFrameNode;

	private GraphNode skeletonGraph;

	private GraphNode morphGraph;

	private boolean syncPending;

	/**
	 * Set by onChange and by the timeline update, and cleared each time updateGraph reports it.
	 */
	private boolean changed;

	/**
	 * Scratch objects that AnimNode.getTargets reuses for every morph key, so that loop allocates
	 * none of its own.
	 */
	protected final KeyRange<Percent> keyRange = new KeyRange<>();
	protected final Percent weightP = new Percent();

	/**
	 * Pools behind allocTransforms, allocBooleans and free. Arrays of every length share one pool.
	 */
	private final StackGarbager<Transform[]> transformPool = new StackGarbager<>(null);

	private final StackGarbager<boolean[]> booleanPool = new StackGarbager<>(null);

	private final Timeline timeline = new Timeline();

	private final Params params = new Params();

	private boolean active;

	/**
	 * Graphs start active. An inactive graph is still updated, but always as if at time zero.
	 */
	public AnimGraph() {
		active = true;
	}

	@Override
	public final AnimGraph clone() {
		// Params and timeline are copied into the new graph. The changed and syncPending flags and
		// the array pools start fresh.
		AnimGraph clone = new AnimGraph();

		clone.params.set(params);
		clone.timeline.set(timeline);
		clone.active = active;

		// One map for all three roots keeps sharing across them; for example, one AnimNode used as
		// every root yields one cloned node.
		HashMap<GraphNode, GraphNode> topology = new HashMap<>();

		clone.keyFrameNode = (AnimNode)cloneNodes(topology, keyFrameNode);
		clone.skeletonGraph = cloneNodes(topology, skeletonGraph);
		clone.morphGraph = cloneNodes(topology, morphGraph);

		return clone;
	}

	/**
	 * Pops pooled arrays until one has the requested length. A popped array of another length is
	 * not put back, and a new array is made once the pool is empty. A reused array keeps the
	 * values it last held.
	 */
	protected final boolean[] allocBooleans(int size) {
		for (;;) {
			boolean[] booleans = this.booleanPool.alloc();

			if (booleans == null)
				return new boolean[size];

			if (booleans.length == size)
				return booleans;
		}
	}

	/**
	 * Works like allocBooleans. New arrays are filled with fresh Transform objects, while a reused
	 * array still holds its previous user's values, so callers must not rely on its contents.
	 */
	protected final Transform[] allocTransforms(int size) {
		for (;;) {
			Transform[] transforms = this.transformPool.alloc();

			if (transforms == null) {
				transforms = new Transform[size];

				for (int i = 0; i < size; ++i) {
					transforms[i] = new Transform();
				}
				return transforms;
			}
			if (transforms.length == size) {
				return transforms;
			}
		}
	}

	protected final void free(boolean[] booleans) {
		this.booleanPool.free(booleans);
	}

	protected final void free(Transform[] transforms) {
		this.transformPool.free(transforms);
	}

	/**
	 * Matches on the exact runtime class: a Model is asked for the named animation, and an
	 * Animation matches only itself by name. Subclasses and every other object give null.
	 */
	public final Animation getAnimation(Object renderable, String animationName) {
		if (renderable == null || animationName == null)
			return null;

		Class<?> rendererClass = renderable.getClass();

		if (rendererClass == Model.class) {
			return ((Model)renderable).getAnimation(animationName);
		}

		if (rendererClass == Animation.class) {
			Animation animation = (Animation) renderable;

			if (Objects.equals(animation.name, animationName))
				return animation;
		}

		return null;
	}

	public final AnimNode getKeyFrameNode() {
		return keyFrameNode;
	}

	/**
	 * Returns 0 with no key-frame node. After an update without a resolved animation, the node
	 * reports -1.
	 */
	public final float getKeyFrameTime() {
		AnimNode animNode = keyFrameNode;

		return (animNode != null) ? (float)animNode.getCurrentTime() : 0.0f;
	}

	public final GraphNode getMorphGraph() {
		return morphGraph;
	}

	public Params getParams() {
		return params;
	}

	/**
	 * Copies the skeleton root's pose into currentPose element by element, then returns the
	 * borrowed array to the pool. currentPose must hold non-null Transforms and be no longer than
	 * that pose. With no root, or no pose produced, it returns false and leaves currentPose as it
	 * was.
	 */
	public final boolean getPose(Model model, Transform[] currentPose) {
		GraphNode skeletonNode = skeletonGraph;
		Transform[] transientPose = (skeletonNode != null) ? skeletonNode.getPose(this, model) : null;
		boolean success = (transientPose != null);

		if (success) {
			for (int i = 0; i < currentPose.length; ++i)
				currentPose[i].set(transientPose[i]);

			free(transientPose);
		}

		return success;
	}

	public final GraphNode getSkeletonGraph() {
		return skeletonGraph;
	}

	/**
	 * The morph root adds into outputMap starting from full weight 1.0. With no morph root the map
	 * is unchanged.
	 */
	public final void getTargets(Model model, HashMap<String, Percent> outputMap) {
		if (morphGraph != null)
			morphGraph.getTargets(this, model, outputMap, 1.0f);
	}

	public final Timeline getTimeline() {
		return timeline;
	}

	public final boolean isActive() {
		return active;
	}

	/**
	 * Marks the graph as changed; the next update reports it.
	 */
	public void onChange() {
		changed = true;
	}

	/**
	 * Rewinds the graph timeline and the timeline of every StateNode that Utils.listNodes
	 * collects.
	 */
	public void resetTimelines() {
		timeline.setTime(0);

		HashSet<GraphNode> nodes = new HashSet<>();

		Utils.listNodes(this, nodes);

		for (GraphNode node : nodes) {
			if (node instanceof StateNode) {
				StateNode stateNode = (StateNode)node;

				stateNode.getTimeline().setTime(0);
			}
		}
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * The replaced node is deactivated for this graph before the new one is stored. The new node
	 * is not activated here.
	 */
	public final void setKeyFrameNode(AnimNode animNode) {
		if (this.keyFrameNode != null)
			this.keyFrameNode.setActive(false, this);

		this.keyFrameNode = animNode;
	}

	/**
	 * Maps a time within the key-frame animation to timeline time through that node's track and
	 * seeks the graph timeline there. With no node nothing changes; with no resolved animation the
	 * timeline goes to 0.
	 */
	public final void setKeyFrameTime(float keyFrameTime) {
		AnimNode animNode = keyFrameNode;

		if (animNode != null) {
			double timelineTime = animNode.getTimelineTime(keyFrameTime);

			this.timeline.setTime(timelineTime);
		}
	}

	/**
	 * Same deactivate-then-replace order as setKeyFrameNode.
	 */
	public final void setMorphGraph(GraphNode morphGraphNode) {
		if (this.morphGraph != null)
			this.morphGraph.setActive(false, this);

		this.morphGraph = morphGraphNode;
	}

	public final void setSkeletonGraph(GraphNode skeletonGraphNode) {
		if (this.skeletonGraph != null)
			this.skeletonGraph.setActive(false, this);

		this.skeletonGraph = skeletonGraphNode;
	}

	/**
	 * Only records the request; the AnimNodes are resynced at the start of the next update.
	 */
	public void syncAnimation() {
		syncPending = true;
	}

	public final boolean update(Animation animation, long timeMillis) {
		return updateGraph(animation, timeMillis);
	}

	public final boolean update(Model model, long timeMillis) {
		return updateGraph(model, timeMillis);
	}
}
