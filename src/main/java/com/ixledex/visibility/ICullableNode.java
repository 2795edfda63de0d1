package com.ixledex.visibility;

import com.ixledex.math.Mat4x4;

/**
 * A node of the scene tree: culled with its own matrix, then its children are culled under it.
 */
public interface ICullableNode extends ICullable {

	Iterable<? extends ICullable> getCullableNodes();

	/**
	 * @return store, holding the node's matrix relative to its parent.
	 */
	Mat4x4 getMatrix(Mat4x4 store);
}
