package com.ixledex.math;

/**
 * A value that can be set to the blend of two others: t = 0 gives a, t = 1 gives b.
 */
public interface IInterpolable<T> {

	T interpolate(T a, T b, float t);
}
