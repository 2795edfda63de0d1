package com.ixledex.math;

/**
 * An object placed by a Transform, e.g. a model or a mesh.
 */
public interface ITransformable {

	Mat4x4 getMatrix(Mat4x4 out);

	Transform getTransform(Transform out);

	void setTransform(Transform transform);

	void transform(Transform transform);
}
