package com.ixledex.camera;

import com.ixledex.io.input.IInput;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.scene.SceneView;

/**
 * A camera moved by input and by calls.
 */
public interface ICameraController extends ICamera {

	void processInput(SceneView sceneView, IInput input);

	/**
	 * @param rotation angles around X, Y and Z, in radians.
	 */
	void rotate(Vec3 rotation);

	void setLookAt(Mat4x4 matrix);

	void translate(Vec3 translation);

	void update(long elapsedTime);
}
