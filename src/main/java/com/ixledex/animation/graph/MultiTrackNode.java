/*
 * Builds its pose from the two active skeletal animation inputs with the highest current weight,
 * and gathers morph targets from every connected input. The slot count starts at two and can be
 * changed through public overrides that only forward to the base class.
 */
package com.ixledex.animation.graph;

import com.ixledex.animation.Animation;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.model.Model;

import java.util.HashMap;

public class MultiTrackNode extends GraphNode {

    public MultiTrackNode() {
        super(2);
    }

    @Override
    public final void addInput() {
        super.addInput();
    }

    @Override
    protected GraphNode cloneNoInputs() {
        MultiTrackNode result = new MultiTrackNode();
        cloneNoInputs(result, this);
        return result;
    }

    @Override
    protected final Transform[] getPose(AnimGraph graph, Model model) {
        AnimNode highestNode = null;
        float highestWeight = 0;

        AnimNode nextHighest = null;
        float nextHighestWeight = 0;

        for (int i = 0, n = getNumInputs(); i < n; i++) {

            GraphNode child = getInput(i);
            // Only inputs whose class is exactly AnimNode take part here. Subclasses of AnimNode
            // are skipped, even though isInputActive still keeps them active.
            if (child == null || child.getClass() != AnimNode.class) {
                continue;
            }

            AnimNode animNode = (AnimNode) child;

            Animation animation = animNode.getCurrentAnimation();

            if (animNode.isActive() && animation != null && animation.skeletonMotion != null) {

                float weight = animNode.getCurrentWeight();
                // Keeps a running top two. With weights 0.5, 0.7 and 0.2, the 0.5 input leads
                // first, then 0.7 pushes it to second, and 0.2 changes nothing. An equal weight
                // never displaces the leader.
                if (highestNode == null || highestWeight < weight) {
                    nextHighest = highestNode;
                    nextHighestWeight = highestWeight;
                    highestNode = animNode;
                    highestWeight = weight;

                } else if (nextHighest == null || nextHighestWeight < weight) {
                    nextHighest = animNode;
                    nextHighestWeight = weight;
                }
            }
        }

        // The blend value is one minus the leading weight, which is 0.3 in the example above.
        // nextHighest is still null when only one input qualifies.
        if (highestNode != null) { // at least one active skeletal animation was found

            // blend and use as base
            return BlendNode.skinBlend(graph, highestNode, nextHighest, model, 1f - highestNode.getCurrentWeight());
        }
        return null;
    }

    @Override
    protected void getTargets(AnimGraph graph, Model model, HashMap<String, Percent> targets, float value) {
        // Every connected input adds its targets with the same value, whatever its active state or
        // weight.
        for (int i = 0, n = getNumInputs(); i < n; i++) {
            GraphNode node = getInput(i);
            if (node == null) {
                continue;
            }
            node.getTargets(graph, model, targets, value);
        }
    }

    @Override
    public boolean isInputActive(int index) {
        GraphNode input = getInput(index);
        return input instanceof AnimNode;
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

}
