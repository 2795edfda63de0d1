package com.ixledex.util;

/**
 * A value that can be copied, cloned and blended between two others (key frames, uniforms).
 */
public interface IData<T extends IData<T>> extends IValueCopy<T>
{
	/**
	 * Sets this to the blend of a and b at t (0 gives a, 1 gives b) and returns this.
	 */
	public T interpolate(T a, T b, float t);

	public T clone();
}
