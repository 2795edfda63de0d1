package com.ixledex.spline;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.util.IData;

/**
 * A point of a spline: its transform and the tangent that Hermite and Bezier splines read.
 */
public final class ControlPoint implements IData<ControlPoint> {
	/** Null given to the constructor gives an identity transform. */
	public final Transform transform;

	/** Null given to the constructor gives a zero tangent. */
	public final Vec3 tangent = new Vec3();

	public ControlPoint(Transform transform, Vec3 tangent) {
		this.transform = transform != null ? transform : new Transform();
		if (tangent != null) {
			this.tangent.set(tangent);
		}
	}

	@Override
	public final ControlPoint clone() {
		Transform transform = new Transform();
		transform.set(this.transform);
		return new ControlPoint(transform, tangent);
	}

	public final Vec3 getTangent() {
		return tangent;
	}

	public final Transform getTransform() {
		return transform;
	}

	@Override
	public final ControlPoint interpolate(ControlPoint a, ControlPoint b, float t) {
		transform.interpolate(a.transform, b.transform, t);
		tangent.interpolate(a.tangent, b.tangent, t);
		return this;
	}

	@Override
	public final ControlPoint set(ControlPoint value) {
		transform.set(value.transform);
		tangent.set(value.tangent);
		return this;
	}

	/** Copies the given tangent. */
	public final ControlPoint setTangent(Vec3 tangent) {
		this.tangent.set(tangent);
		return this;
	}
}
