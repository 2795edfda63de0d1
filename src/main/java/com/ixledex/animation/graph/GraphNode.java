package com.ixledex.animation.graph;

import com.ixledex.animation.Timeline;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.model.Model;
import com.ixledex.util.IVisitor;
import com.ixledex.util.Sets;

import java.util.HashMap;
import java.util.Set;

/**
 * A node of the animation graph with a fixed array of input slots. It is active while at least one
 * source holds it; sources are weakly referenced.
 */
public abstract class GraphNode {

    /**
     * Set by updateActive and cleared by updateTime, so doUpdateTime runs at most once per
     * updateActive. Deactivation also clears it.
     */
    protected boolean syncTime;

    /** Name of this {@link com.ixledex.animation.graph.GraphNode} */
    private String name;

    /**
     * Input slots of this node, each holding a connected {@link com.ixledex.animation.graph.GraphNode}
     */
    private Input[] inputs;

    // When the number of active sources are not equal to active count then the state of the node is changed
    // For example, when active source is 0 (zero) then the active count is set to 0 and the state is changed to inactive
    /** Number of active sources of this animation node */
    private int activeCount = 0;

    // Sources that keep this node active, held by weak references
    private final Set<Object> activeSources = Sets.weak();

    public GraphNode(int numInputs) {
        setNumInputs(numInputs);
    }

    protected void addInput() {
        Input[] newinputs = new Input[getNumInputs() + 1];
        if(newinputs.length - 1 > 0) {
            System.arraycopy(inputs, 0, newinputs, 0, newinputs.length - 1);
        }
        newinputs[newinputs.length - 1] = new Input();
        inputs = newinputs;
        onNumInputsChanged();
    }

    protected abstract GraphNode cloneNoInputs();

    /**
     * Copies only the name. The new slot array has the length of this node's inputs and holds empty
     * slots, so no node is connected.
     */
    protected void cloneNoInputs(GraphNode result, GraphNode source) {
        result.name = source.name;
        result.inputs = new Input[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            result.inputs[i] = new Input();
        }
    }

    protected void doUpdateState(AnimGraph graph, Object renderable) {
    }

    protected Timeline doUpdateTime(AnimGraph graph, Timeline timeline, long dt) {
        return timeline;
    }

    public final GraphNode getInput(int index) {
        Input input = inputs[index];
        return input != null ? input.node : null;
    }

    /**
     * Matches the connected node's own name, not the slot's inputName, and returns the first
     * match. inputName must not be null when any slot is connected.
     */
    public final GraphNode getInput(String inputName) {
        for (int i = 0; i < inputs.length; i++) {
            GraphNode graphNode = getInput(i);
            if (graphNode != null && inputName.equals(graphNode.name)) {
                return graphNode;
            }
        }
        return null;
    }

    public final String getInputName(int index) {
        return inputs[index].inputName;
    }

    public final String getName() {
        return name;
    }

    public final int getNumInputs() {
        return inputs.length;
    }

    // Computes the pose of this node for the given model
    protected abstract Transform[] getPose(AnimGraph graph, Model model);

    protected abstract void getTargets(AnimGraph graph, Model model, HashMap<String, Percent> targets, float value);

    public final boolean isActive() {
        return activeCount != 0;
    }

    public abstract boolean isInputActive(int index);

    protected void onActiveChanged(boolean active) {
    }

    protected void onNumInputsChanged() {
    }

    protected void removeInput() {
        removeInput(getNumInputs() - 1);
    }

    /**
     * Later slots shift down by one. For example, removing index 1 of 4 keeps slot 0 and moves
     * slots 2 and 3 to 1 and 2. The removed node is not deactivated here.
     */
    protected void removeInput(int index) {
        int numInputs = getNumInputs();
        if (index < 0 || index >= numInputs) {
            throw new IndexOutOfBoundsException();
        }
        Input[] newinputs = new Input[--numInputs];
        if (numInputs > 0) {
            System.arraycopy(inputs, 0, newinputs, 0, index);

            // shifts the input from index (i + 1) to the new index (i)
            System.arraycopy(inputs, index + 1, newinputs, index, numInputs - index);
        }
        inputs = newinputs;
        onNumInputsChanged();
    }

    // This method allows to set if an animation is active or not depending on the attribute "active"
    protected final void setActive(boolean active, Object source) {
        if (source != null) {
            if (active) {
                activeSources.add(source);
            } else {
                activeSources.remove(source);
            }
        }

        int numActiveSources = activeSources.size();
        if (activeCount != numActiveSources) {
            activeCount = numActiveSources;

            boolean newState = isActive();
            if (!newState) {
                syncTime = false;
                for (int i = 0; i < getNumInputs(); i++) {
                    GraphNode node = getInput(i);
                    if (node != null) {
                        // The slot object is the key this parent used when activating the child,
                        // so only this parent's hold is released.
                        node.setActive(false, inputs[i]);
                    }
                }
            }
            onActiveChanged(newState);
        }
    }

    public final void setInput(int index, GraphNode node) {

        if (getInput(index) != node) {
            GraphNode prev = inputs[index].node;
            inputs[index].node = node;

            // deactivate the replaced input
            if (prev != null) {
                prev.setActive(false, inputs[index]);
            }
        }
    }

    // Name of an input slot
    protected void setInputName(int index, String name) {
        inputs[index].inputName = name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /**
     * This discards every existing connection. The callback is skipped during construction, which
     * runs before subclass fields such as a selector are initialised.
     */
    protected void setNumInputs(int newSize) {
        boolean wasInit = (inputs != null);
        Input[] newinputs = new Input[newSize];

        for (int i = 0; i < newinputs.length; i++) {
            newinputs[i] = new Input();
        }

        inputs = newinputs;
        if (wasInit) {
            onNumInputsChanged();
        }
    }

    @Override
    public final String toString() {
        return name;
    }

    /**
     * The order matters: the subclass refreshes its state before isInputActive is asked per slot,
     * and the recursion goes only into inputs that end up active.
     */
    protected final void updateActive(AnimGraph graph, Object renderable, Object source) {
        setActive(true, source);
        syncTime = true;
        doUpdateState(graph, renderable);
        for (int i = 0; i < getNumInputs(); i++) {
            GraphNode node = getInput(i);
            if (node != null) {
                boolean isActive = isInputActive(i);
                node.setActive(isActive, inputs[i]);

                if (isActive) {
                    node.updateActive(graph, renderable, inputs[i]);
                }
            }
        }
    }

    protected final void updateTime(AnimGraph entity, Timeline timeline, long dt) {

        // Sources may have been garbage-collected from the weak set since the last call.
        // Recounting lets the node deactivate.
        int numActiveSources = activeSources.size();
        if (activeCount != numActiveSources) {
            setActive(numActiveSources != 0, null);
        }

        if (syncTime) {
            syncTime = false;
            // A subclass may return a different timeline; that is the one the children receive.
            timeline = doUpdateTime(entity, timeline, dt);
        }

        for (int i = 0; i < getNumInputs(); i++) {
            GraphNode node = getInput(i);
            if (node != null && node.isActive()) {
                node.updateTime(entity, timeline, dt);
            }
        }
    }

    /**
     * Returning false from the visitor skips this node's subtree. No visited set is kept, so a
     * node reachable twice is visited twice.
     */
    public final void visit(IVisitor<GraphNode> visitor) {
        if (visitor.visit(this)) {
            for (int i = 0; i < getNumInputs(); i++) {
                GraphNode node = getInput(i);
                if (node != null) {
                    node.visit(visitor);
                }
            }
        }
    }

    /**
     * Besides holding the connection, the slot object serves as the source key when this node
     * activates its child.
     */
    static final class Input {
        GraphNode node;
        String inputName = null;
    }
}
