/*
 * Holds a material graph's outputs: an optional array of fragment output nodes whose first entry
 * is the fragment color, an optional position modifier node, and two flags.
 */
package com.ixledex.material.graph;

public class MaterialGraph {

	/**
	 * Either null or non-empty; setFragDatas rejects an empty array, so index 0 exists whenever
	 * the array does.
	 */
	private GraphNode[] fragDatas;
	private GraphNode positionModifier;
	private boolean positionModifierInEyeSpace;
	private boolean screenSpace;

	public final GraphNode getFragColor() {
		if (fragDatas == null)
			return null;

		return fragDatas[0];
	}

	public final GraphNode[] getFragDatas() {
		return fragDatas;
	}

	public final GraphNode getPositionModifier() {
		return positionModifier;
	}

	public final boolean isPositionModifierInEyeSpace() {
		return positionModifierInEyeSpace;
	}

	/**
	 * If true, the graph works in screen space.
	 */
	public boolean isScreenSpace() {
		return screenSpace;
	}

	public final void setFragColor(GraphNode fragColor) {
		// Null clears every fragment output, not just the first; a node replaces the whole array
		// with a one-element array.
		setFragDatas(fragColor == null ? null : new GraphNode[] { fragColor });
	}

	public final void setFragDatas(GraphNode[] fragDatas) {
		if (fragDatas != null && fragDatas.length == 0)
			throw new IllegalArgumentException();

		this.fragDatas = fragDatas;
	}

	public final void setPositionModifier(GraphNode positionModifier) {
		this.positionModifier = positionModifier;
	}

	public final void setPositionModifierInEyeSpace(boolean inEyeSpace) {
		positionModifierInEyeSpace = inEyeSpace;
	}

	public void setScreenSpace(boolean screenSpace) {
		this.screenSpace = screenSpace;
	}
}
