package com.ixledex.animation.graph;

/**
 * Comparison of a condition's left parameter with its right value: ==, !=, < and >.
 */
public enum ConditionOp {
	equals, notEquals, less, greater;
}
