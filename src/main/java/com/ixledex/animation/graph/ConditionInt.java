package com.ixledex.animation.graph;

// provides conditions for transitioning between states, the conditions are a comparison of a left int variable with a right int value

/**
 * Conditions that control state transitions use this subclass
 */
public class ConditionInt implements ICondition {

    // left side of condition (name of a graph parameter)
    private String valueLeftRef;

    // direction of comparison: == or != or < or >
    private ConditionOp op;

    // right side of condition
    private int value_right;

    /**
     * Returned through ICondition by getFrom and getTo; this class only stores them and never
     * reads them itself.
     */
    private int from;
    private int to;

    /**
     * The left reference starts as null, so evaluate returns false until setValueLeftRef is
     * called.
     */
    public ConditionInt() {
        this(0, 0, null, ConditionOp.equals, 0);
    }

    public ConditionInt(int from, int to, String variableName, ConditionOp op, int constant) {
        this.from = from;
        this.to = to;
        this.valueLeftRef = variableName;
        this.op = op;
        this.value_right = constant;
    }

    @Override
    public boolean evaluate(AnimGraph graph) {
        boolean valid = false;
        // A null reference makes the condition false for every operator.
        if(valueLeftRef != null) {
            // Params.getInt gives 0 for a missing key or a non-Integer value. For example, a float
            // stored under the key reads as 0 here.
            int valueLeft = graph.getParams().getInt(valueLeftRef);
            // op must not be null once a reference is set, because switching on a null enum throws
            // NullPointerException.
            switch(op) {
                // case == :
                case equals:
                // Any other operator falls through to the equality test.
                default:
                    if(valueLeft == value_right) {
                        valid = true;
                    }
                    break;

                // case != :
                case notEquals:
                    if(valueLeft != value_right) {
                        valid = true;
                    }
                    break;

                // case < :
                case less:
                    if(valueLeft < value_right) {
                        valid = true;
                    }
                    break;

                // case > :
                case greater:
                    if(valueLeft > value_right) {
                        valid = true;
                    }
                    break;

            }
        }
        return valid;
    }

    @Override
    public int getFrom() {
        return from;
    }

    public ConditionOp getOp() {
        return op;
    }

    @Override
    public int getTo() {
        return to;
    }

    public String getValueLeftRef() {
        return valueLeftRef;
    }

    public int getValueRight() {
        return value_right;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public void setOp(ConditionOp op) {
        this.op = op;
    }

    public void setTo(int to) {
        this.to = to;
    }

    public void setValueLeftRef(String valueLeftRef) {
        this.valueLeftRef = valueLeftRef;
    }

    public void setValueRight(int value_right) {
        this.value_right = value_right;
    }
}
