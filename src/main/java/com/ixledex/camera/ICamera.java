package com.ixledex.camera;

import com.ixledex.math.Mat4x4;

/**
 * Something that looks at the scene from a place.
 */
public interface ICamera {

	/**
	 * @return matrix, holding the view (look-at) matrix.
	 */
	Mat4x4 getLookAt(Mat4x4 matrix);
}
