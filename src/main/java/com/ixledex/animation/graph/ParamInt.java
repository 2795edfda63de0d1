package com.ixledex.animation.graph;

/**
 * An int value of a node, or a reference to an int of the graph's Params, read on update.
 */
public final class ParamInt {
	private int value;

	private String ref;

	public ParamInt(int value) {
		this.value = value;
	}

	public final int get() {
		return value;
	}

	public final String getRef() {
		return ref;
	}

	public final void set(int value) {
		this.value = value;
	}

	public final void set(ParamInt other) {
		this.value = other.value;
		this.ref = other.ref;
	}

	public final void setRef(String ref) {
		this.ref = ref;
	}

	/**
	 * Without a reference the value stays as set.
	 */
	public final void update(AnimGraph graph) {
		if (ref != null) {
			value = graph.getParams().getInt(ref);
		}
	}
}
