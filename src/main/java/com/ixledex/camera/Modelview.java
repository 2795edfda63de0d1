package com.ixledex.camera;

import com.ixledex.math.Mat4x4;

/**
 * The view's world-to-eye matrix.
 */
public final class Modelview {
	private final Mat4x4 matrix = Mat4x4.identity();

	/**
	 * @return the matrix itself, so writes to it move the view.
	 */
	public final Mat4x4 getMatrix() {
		return this.matrix;
	}

	public final Modelview set(final Modelview modelview) {
		this.matrix.set(modelview.matrix);
		return this;
	}
}
