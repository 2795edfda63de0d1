/*
 * Passes through the input picked by an integer selector. When the selection changes, it blends
 * from the old input to the new one over a set duration, measured on the timeline given to
 * doUpdateTime. Each state update refreshes the selector from the graph and runs clampSelected,
 * which records a change and starts the blend. getPose and getTargets then mix both inputs while
 * isBlending holds.
 */
package com.ixledex.animation.graph;

import com.ixledex.animation.Timeline;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.model.Model;

import java.util.HashMap;

public class SwitchNode extends GraphNode {
    private final ParamInt selector = new ParamInt(0);

    private float blendDuration = 0f;

    private float blendStartTime;

    private float currentTime;

    /**
     * This is the input being blended away from while a blend runs. It catches up with the
     * selection at the first clampSelected call after the blend ends.
     */
    private int activeIndex = 0;

    private int previousSelected = 0;

    public SwitchNode() {
        super(2);
    }

    // clamps the selection; a changed selection starts a blend from the previous selection, and
    // becomes the active index once the blend is over
    private final void clampSelected() {
        int clamped = MathFunc.clamp(getSelected(), 0 , getNumInputs() - 1);
        if (getSelected() != clamped) {
            selector.set(clamped);
        }
        // For example, previousSelected 0 and a new selection of 2 set activeIndex to 0 and
        // previousSelected to 2, and stamp the blend start with the current time.
        if (previousSelected != clamped) {
            activeIndex = previousSelected;
            previousSelected = clamped;
            blendStartTime = currentTime;
        } else if (activeIndex != clamped && !isBlending()) {
            activeIndex = clamped;
        }
    }

    private final boolean isBlending() {
        int selected = getSelected();
        // With a zero duration this is false at once, so the switch to the new input is immediate.
        return activeIndex != selected && blendDuration > 0 && (blendStartTime + blendDuration) > currentTime;
    }

    @Override
    public final void addInput() {
        super.addInput();
    }

    @Override
    protected GraphNode cloneNoInputs() {
        SwitchNode result = new SwitchNode();
        cloneNoInputs(result, this);
        result.selector.set(selector);
        result.setBlendDuration(blendDuration);
        return result;
    }

    @Override
    protected void doUpdateState(AnimGraph graph, Object renderable) {
        selector.update(graph);
        clampSelected();
    }

    @Override
    protected final Timeline doUpdateTime(AnimGraph graph, Timeline timeline, long dt) {
        // Set only when the base class lets doUpdateTime run, which happens after an updateActive
        // call. The blend clock reads the timeline handed down by the parent, not a local one.
        currentTime = timeline.getTime();
        return timeline;
    }

    public float getBlendDuration() {
        return blendDuration;
    }

    @Override
    protected final Transform[] getPose(AnimGraph graph, Model model) {
        int selected = getSelected();
        if(isBlending()) {
            // The weight falls from 1 to 0 over the blend. With start 1.0, duration 0.25 and
            // current time 1.1, it is 1 - 0.4 = 0.6.
            float weight = 1f - ((currentTime - blendStartTime) / blendDuration);
            return BlendNode.skinBlend(graph, this, model, selected, activeIndex, weight); //blend and return
        } else {
            GraphNode child = getInput(selected);

            return child == null? null : child.getPose(graph, model);
        }
    }

    public final int getSelected() {
        return selector.get();
    }

    public final String getSelectedRef() {
        return selector.getRef();
    }

    @Override
    protected void getTargets(AnimGraph graph, Model model, HashMap<String, Percent> weights, float w) {
        int selected = getSelected();
        if(isBlending()) {
            float weight = 1f - ((currentTime - blendStartTime) / blendDuration);
            BlendNode.morphBlend(graph, this, model, selected, activeIndex, weight, weights, w); //blend and modify weights
        } else {
            GraphNode child = getInput(selected);
            if(child == null || w <= 0) {
                return;
            }
            child.getTargets(graph, model, weights, w);
        }
    }

    @Override
    public boolean isInputActive(int index) {
        // && binds tighter than ||, so the old input stays active only while a blend is running.
        return index == getSelected() || isBlending() && index == activeIndex;
    }

    @Override
    protected void onNumInputsChanged() {
        clampSelected();
    }

    @Override
    public final void removeInput() {
        super.removeInput();
    }

    @Override
    public final void removeInput(int index) {
        super.removeInput(index);
    }

    public void setBlendDuration(float blendDuration) {
        this.blendDuration = blendDuration;
    }

    @Override
    public final void setNumInputs(int newSize) {
        super.setNumInputs(newSize);
    }

    // Same functionality with RandomNode.setSelected() method
    public final void setSelected(int selected) {
        selector.set(selected);
    }

    protected final void setSelectedRef(String ref) {
        selector.setRef(ref);
    }
}
