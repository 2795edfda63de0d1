/*
 * Contract for bounding shapes in the visibility code: arithmetic and interpolation between shapes
 * of one type, transforming by a matrix, merging, clamping points, and tests against planes,
 * frustums and another shape of the same type.
 */
package com.ixledex.visibility;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.util.IData;

public interface IVolume<T extends IVolume<T>> extends IData<T> {

		T addScale(T a, T b, float scale);

		T clone();

		IVolume<?> concatenate(T b);

		float distanceToPlane(Plane plane, boolean reverse);

		float getVolume();

		boolean insideFrustum(Frustum frustum);

		T interpolate(T a, T b, float amount);

		IntersectTest intersectTest(Plane plane);

		IntersectTest intersectTest(Frustum frustum);

		IntersectTest intersectTest(T other);

		Vec3 limitInVolume(Vec3 result, Vec3 point);

		T subtract(T a, T b);

		T transform(T source, Mat4x4 sourceTransform);
	}
