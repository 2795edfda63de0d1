package com.ixledex.math;

/**
 * An object placed by a Transform, e.g. a model or a mesh.
 */
public interface ITransformable {

	Transform getTransform(Transform out);

	void setTransform(Transform transform);

	void transform(Transform transform);
}
