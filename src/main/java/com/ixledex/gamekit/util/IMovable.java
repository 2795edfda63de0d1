package com.ixledex.gamekit.util;

import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.visibility.IBoundable;

/**
 * Something a camera controller moves: it has a transform, a volume, a speed and a look-at matrix.
 */
public interface IMovable extends IBoundable, ITransformable {

	Mat4x4 getLookAt(Mat4x4 out);

	Vec3 getSpeed(Vec3 out);

	void setLookAt(Mat4x4 lookAt);

	void setSpeed(Vec3 speed);
}
