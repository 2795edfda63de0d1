package com.ixledex.drawing;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.util.Array;

/**
 * Named group of shapes sharing one transform; a null transform leaves the shapes where they are.
 */
public final class ShapeGroup {
	private final String name;

	private final Array<IShape> shapes = new Array<IShape>();

	private Transform transform;

	private final Mat4x4 matrix = new Mat4x4();

	private boolean active = true;

	public ShapeGroup() {
		this(null);
	}

	public ShapeGroup(String name) {
		this.name = name;
	}

	public final ShapeGroup addShape(IShape shape) {
		shapes.add(shape);
		return this;
	}

	/**
	 * The matrix of the transform, or null without a transform.
	 */
	public final Mat4x4 getMatrix() {
		return transform == null ? null : transform.getMatrix(matrix);
	}

	public final String getName() {
		return name;
	}

	public final int getNumShapes() {
		return shapes.size();
	}

	public final Array<IShape> getShapes() {
		return shapes;
	}

	public final Transform getTransform() {
		return transform;
	}

	public final boolean isActive() {
		return active;
	}

	public final ShapeGroup setActive(boolean active) {
		this.active = active;
		return this;
	}

	public final ShapeGroup setTransform(Transform transform) {
		this.transform = transform;
		return this;
	}
}
