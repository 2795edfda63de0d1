package com.ixledex.animation.graph;

import com.ixledex.animation.Timeline;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.model.Model;

import java.util.HashMap;

/**
 * Passes a single input through, giving its subtree a local timeline that restarts at 0 each time
 * the node becomes active.
 */
public class StateNode extends GraphNode {
    /** Local timeline of this state, restarted when the state becomes active. */
    private final Timeline timeline = new Timeline();

    public StateNode() {
        super(1);
    }

    @Override
    protected GraphNode cloneNoInputs() {
        StateNode result = new StateNode();
        cloneNoInputs(result, this);
        // The timeline state is copied into the clone's own timeline, so the two do not share it.
        result.timeline.set(timeline);
        return result;
    }

    @Override
    protected final Timeline doUpdateTime(AnimGraph graph, Timeline timeline, long dt) {
        // The parent's timeline is ignored. Children receive this local one, and the graph is
        // notified when update returns true.
        if (this.timeline.update(dt)) {
            graph.onChange();
        }
        return this.timeline;
    }

    @Override
    protected final Transform[] getPose(AnimGraph graph, Model model) {
        GraphNode child = getInput(0);
        return child == null? null : child.getPose(graph, model);
    }

    @Override
    protected void getTargets(AnimGraph graph, Model model, HashMap<String, Percent> weights, float w) {
        GraphNode child = getInput(0);
        if(child != null) {
            child.getTargets(graph, model, weights, w);
        }
    }

    public final Timeline getTimeline() {
        return timeline;
    }

    @Override
    public boolean isInputActive(int index) {
        return true;
    }

    @Override
    protected void onActiveChanged(boolean active) {
        if(active) {
            // Restarting here means re-entering the state always plays its subtree from the start.
            timeline.setTime(0.0);
        }
    }
}
