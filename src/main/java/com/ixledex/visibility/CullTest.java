package com.ixledex.visibility;

/**
 * Outcome of culling one object against the view.
 */
public enum CullTest {
	/**
	 * Visible and inside the frustum.
	 */
	Visible,
	/**
	 * Visible but outside the frustum.
	 */
	Culled,
	/**
	 * Hidden, so not tested.
	 */
	Invisible
}
