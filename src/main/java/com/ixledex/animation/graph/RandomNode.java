/*
 * Passes through one input, chosen at random each time the node becomes active and refreshed
 * through the selector's update on each state update. The selection is clamped into the slot range
 * after each state update and after each later change in slot count. Only the selected input is
 * reported active.
 */
package com.ixledex.animation.graph;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.model.Model;

import java.util.HashMap;

public class RandomNode extends GraphNode {
    private final ParamInt selector = new ParamInt(0);

    public RandomNode() {
        super(2);
    }

    private final void clampSelected() {
        setSelected(MathFunc.clamp(getSelected(), 0 , getNumInputs() - 1));
    }

    @Override
    public final void addInput() {
        super.addInput();
    }

    @Override
    protected GraphNode cloneNoInputs() {
        RandomNode result = new RandomNode();
        cloneNoInputs(result, this);
        result.selector.set(selector);
        return result;
    }

    @Override
    protected void doUpdateState(AnimGraph graph, Object renderable) {
        selector.update(graph);
        clampSelected();
    }

    @Override
    protected final Transform[] getPose(AnimGraph graph, Model model) {
        GraphNode child = getInput(getSelected());
        return child == null? null : child.getPose(graph, model);
    }

    public final int getSelected() {
        return selector.get();
    }

    public final String getSelectedRef() {
        return selector.getRef();
    }

    @Override
    protected void getTargets(AnimGraph graph, Model model, HashMap<String, Percent> weights, float w) {
        GraphNode child = getInput(getSelected());
        // A zero or negative weight returns before the selected input is reached.
        if(child == null || w <= 0) {
            return;
        }
        child.getTargets(graph, model, weights, w);
    }

    @Override
    public boolean isInputActive(int index) {
        return index == getSelected();
    }

    @Override
    protected void onActiveChanged(boolean active) {
        if(active) {
            // Scales a random value in [0, 1) by the last index and rounds it. With three inputs,
            // values below 0.5 give 0, values up to 1.5 give 1, and the rest give 2.
            setSelected(Math.round(((float) Math.random() * (getNumInputs() - 1))));
        }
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

    @Override
    public final void setNumInputs(int newSize) {
        super.setNumInputs(newSize);
    }

    protected final void setSelected(int selected) {
        selector.set(selected);
    }

    protected final void setSelectedRef(String ref) {
        selector.setRef(ref);
    }
}
