/*
 * Holds the animation graph that drives a model and reports, once per update, whether its animated
 * state changed. The setters replace the graph and mark it dirty. update applies a pending sync
 * request, advances the graph with the model and frame time, then returns and clears the dirty
 * flag. The accessors derive the current animation, time and timeline from the graph's key-frame
 * node, and all but getAnimationContextTime return null when no graph is set.
 */
package com.ixledex.model;

import com.ixledex.animation.Animation;
import com.ixledex.animation.AnimationTrack;
import com.ixledex.animation.Timeline;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;

public final class AnimationContext {

    private final Model model;

    private AnimGraph animGraph;

    private boolean graphDirty;

    /**
     * Package-private request flag that the next update consumes and clears; it has effect only if
     * a graph is set at that moment.
     */
    boolean syncPending;

    AnimationContext(final Model model) {
        this.model = model;
    }

    /**
     * The new context gets a clone of the source graph rather than sharing it, and is marked dirty
     * so its first update reports a change.
     */
    AnimationContext(final Model model, final AnimationContext context) {
        this.model = model;
        if (context.animGraph != null) {
            animGraph = context.animGraph.clone();
            graphDirty = true;
        }
    }

    public final AnimGraph getAnimGraph() {
        return animGraph;
    }

    public final Animation getAnimation() {
        final AnimGraph graph = animGraph;
        final AnimNode node = graph == null ? null : graph.getKeyFrameNode();
        final String animationName = node == null ? null : node.getAnimationName();
        return animationName != null ? model.getAnimation(animationName) : null;
    }

    /**
     * Unlike the other accessors this checks neither the graph nor the key-frame node for null, so
     * call it only while isAnimated is true.
     */
    public final double getAnimationContextTime() {
        return animGraph.getKeyFrameNode().getCurrentTime();
    }

    public final Timeline getAnimationTimeline() {
        final AnimGraph graph = animGraph;
        return graph == null ? null : graph.getTimeline();
    }

    public final boolean isAnimated() {
        return animGraph != null;
    }

    public final void setAnimGraph(final AnimGraph animGraph) {
        this.animGraph = animGraph;
        graphDirty = true;
    }

    public final void setAnimation(final Animation animation) {
        if (animation != null) {
            setAnimGraph(AnimGraph.create(animation));
        } else {
            setAnimGraph(null);
        }
    }

    public final void setAnimationTime(final float frameTime) {
        final AnimGraph graph = animGraph;
        if (graph != null) {
            graph.setKeyFrameTime(frameTime);
        }
    }

    public final void setTracks(final AnimationTrack[] tracks, final Animation[] animations, final double duration) {
        if (tracks != null && tracks.length > 0) {
            setAnimGraph(AnimGraph.create(tracks, animations, duration));
        } else {
            setAnimGraph(null);
        }
    }

    /**
     * Returns true if a setter ran since the last call or the graph's own update reported a
     * change. For example, after setAnimation the next call returns true, and the call after that
     * returns only what the graph reports. The sync flag is cleared even when no graph is set, so
     * such a request is dropped.
     */
    public final boolean update(final long frameTime) {
        final boolean sync = syncPending;
        syncPending = false;
        if (animGraph != null) {
            if (sync) {
                animGraph.syncAnimation();
            }
            graphDirty |= animGraph.update(model, frameTime);
        }
        final boolean result = graphDirty;
        graphDirty = false;
        return result;
    }

}
