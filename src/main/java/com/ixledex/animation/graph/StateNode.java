package com.ixledex.animation.graph;

import com.ixledex.animation.Timeline;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.model.Model;

import java.util.HashMap;

/**
 * Passes its current input (state) through, giving its subtree a local timeline that restarts at 0
 * each time the node becomes active or a transition whose condition holds changes the state.
 */
public class StateNode extends GraphNode {
    /** Local timeline of this state, restarted when the state becomes active. */
    private final Timeline timeline = new Timeline();

    /** Transitions between the inputs; the first one from the current input that holds is taken. */
    private ICondition[] transitions = new ICondition[0];

    /** Index of the current input. */
    private int current;

    public StateNode() {
        super(1);
    }

    @Override
    public final void addInput() {
        super.addInput();
    }

    @Override
    protected GraphNode cloneNoInputs() {
        StateNode result = new StateNode();
        cloneNoInputs(result, this);
        // The timeline state is copied into the clone's own timeline, so the two do not share it.
        result.timeline.set(timeline);
        result.transitions = transitions.clone();
        result.current = current;
        return result;
    }

    @Override
    protected void doUpdateState(AnimGraph graph, Object renderable) {
        for (ICondition transition : transitions) {
            if (transition != null && transition.getFrom() == current && transition.evaluate(graph)) {
                current = transition.getTo();
                timeline.setTime(0.0);
                graph.onChange();
                break;
            }
        }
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
        GraphNode child = getInput(current);
        return child == null? null : child.getPose(graph, model);
    }

    @Override
    protected void getTargets(AnimGraph graph, Model model, HashMap<String, Percent> weights, float w) {
        GraphNode child = getInput(current);
        if(child != null) {
            child.getTargets(graph, model, weights, w);
        }
    }

    public final Timeline getTimeline() {
        return timeline;
    }

    public final ICondition[] getTransitions() {
        return transitions;
    }

    @Override
    public boolean isInputActive(int index) {
        return index == current;
    }

    @Override
    protected void onActiveChanged(boolean active) {
        if(active) {
            // Restarting here means re-entering the state always plays its subtree from the start.
            timeline.setTime(0.0);
        }
    }

    public final void setTransitions(ICondition[] transitions) {
        this.transitions = transitions;
    }
}
