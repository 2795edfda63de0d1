package com.ixledex.animation.graph;

/**
 * A float value of a node, or a reference to a float of the graph's Params, read on update.
 */
public final class ParamFloat {
	private float value;

	private String ref;

	public ParamFloat(float value) {
		this.value = value;
	}

	public final float get() {
		return value;
	}

	public final String getRef() {
		return ref;
	}

	public final void set(float value) {
		this.value = value;
	}

	public final void set(ParamFloat other) {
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
			value = graph.getParams().getFloat(ref);
		}
	}
}
