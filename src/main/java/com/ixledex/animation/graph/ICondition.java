package com.ixledex.animation.graph;

/**
 * A condition of a state transition: while the state at index from is current and evaluate holds,
 * the owning StateNode switches to the state at index to.
 */
public interface ICondition {
	public boolean evaluate(AnimGraph graph);

	public int getFrom();

	public int getTo();
}
