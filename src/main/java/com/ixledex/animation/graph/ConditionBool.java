/*
 * A transition condition that is true when the boolean parameter named by valueLeftRef equals
 * valueRight, and always false when no reference is set. The from and to values are stored and
 * returned as given.
 */
package com.ixledex.animation.graph;

public class ConditionBool implements ICondition {
	private int from;

	private int to;

	private String valueLeftRef;

	private boolean valueRight;

	public ConditionBool() {
		this(0, 0, null, false);
	}

	public ConditionBool(int from, int to, String valueLeftRef, boolean valueRight) {
		this.from = from;

		this.to = to;
		this.valueLeftRef = valueLeftRef;
		this.valueRight = valueRight;
	}

	@Override
	public boolean evaluate(AnimGraph animGraph) {
		String valueLeftRef = this.valueLeftRef;
		boolean comparisonResult = false;

		if (valueLeftRef != null) {
			// Looked up by name in the graph's params on every evaluation, so parameter changes
			// take effect without rebuilding the condition.
			boolean valueLeft = animGraph.getParams().getBool(valueLeftRef);
			boolean valueRight = this.valueRight;

			comparisonResult = (valueLeft == valueRight);
		}
		return comparisonResult;
	}

	@Override
	public int getFrom() {
		return from;
	}

	@Override
	public int getTo() {
		return to;
	}

	public String getValueLeftRef() {
		return valueLeftRef;
	}

	public boolean getValueRight() {
		return valueRight;
	}

	public void setFrom(int from) {
		this.from = from;
	}

	public void setTo(int to) {
		this.to = to;
	}

	public void setValueLeftRef(String valueRefLeft) {
		this.valueLeftRef = valueRefLeft;
	}

	public void setValueRight(boolean valueRight) {
		this.valueRight = valueRight;
	}
}
