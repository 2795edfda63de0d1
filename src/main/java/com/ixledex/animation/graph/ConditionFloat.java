package com.ixledex.animation.graph;

// provides conditions for transitioning between states, the conditions are a comparison of a left float variable with a right float value

/**
 * Conditions that control state transitions use this subclass
 */
public class ConditionFloat implements ICondition {

    // left side of condition (name of a graph parameter)
    private String valueLeftRef;

    // direction of comparison: == or != or < or >
    private ConditionOp op;

    // right side of condition
    private float value_right;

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
    public ConditionFloat() {
        this(0, 0, null, ConditionOp.equals, 0);
    }

    public ConditionFloat(int from, int to, String variableName, ConditionOp op, float constant) {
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
            // Params.getFloat gives 0 for a missing key or for a value stored with another type,
            // so an unset parameter compares as 0.
            float valueLeft = graph.getParams().getFloat(valueLeftRef);
            // op must not be null once a reference is set, because switching on a null enum throws
            // NullPointerException.
            switch(op) {
                // case == :
                case equals:
                // Any other operator falls through to the equality test.
                default:
                    // This is exact float equality, so 0.99999f does not equal 1f.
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

    public float getValueRight() {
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

    public void setValueRight(float value_right) {
        this.value_right = value_right;
    }
}
