/*
 * Flat float array that stores length 4x4 matrices one after another, 16 floats each, with matrix
 * i starting at i<<4 (i*16). Matrices move in and out through System.arraycopy. raw exposes the
 * backing array, and the float[] constructor keeps the caller's array instead of copying it.
 */
package com.ixledex.math;

import com.ixledex.util.IValueCopy;

public class Mat4x4Array implements IValueCopy<Mat4x4Array> {

	public final int length;

	private final float[] data;

	public Mat4x4Array(int length) {
		this.length = length;
		data = new float[length << 4];
	}

	public Mat4x4Array(float[] data) {
		// Rejects arrays whose size is not a multiple of 16; a 32-float array gives length 2.
		if ((data.length % 16) != 0)
			throw new IllegalArgumentException();

		length = data.length / 16;
		this.data = data;
	}

	@Override
	public final Mat4x4Array clone() {
		Mat4x4Array clone = new Mat4x4Array(length);
		System.arraycopy(data, 0, clone.data, 0, data.length);
		return clone;
	}

	public Mat4x4 get(int index, Mat4x4 dest) {
		System.arraycopy(data, index << 4, dest.m, 0, 16);
		return dest;
	}

	public final float[] raw() {
		return data;
	}

	@Override
	public Mat4x4Array set(Mat4x4Array source) {
		// A whole-array copy requires equal matrix counts.
		if (length != source.length)
			throw new IllegalArgumentException();

		System.arraycopy(source.data, 0, data, 0, length << 4);
		return this;
	}

	public void set(int index, Mat4x4 source) {
		System.arraycopy(source.m, 0, data, index << 4, 16);
	}

	public void set(Mat4x4Array source, int sourceIndex, int thisIndex) {
		System.arraycopy(source.data, sourceIndex << 4, data, thisIndex << 4, 16);
	}

	public void setElements(Mat4x4Array source, int srcIndex, int destIndex) {
		// Copies from srcIndex to the end of source, so this needs that many slots after
		// destIndex. Example: a source of length 5 with srcIndex 2 copies 3 matrices.
		System.arraycopy(source.data, srcIndex << 4, data, destIndex << 4, (source.length - srcIndex) << 4);
	}

	public void setElements(Iterable<Mat4x4> matrices) {
		// Fills slots from 0 in iteration order, and more matrices than length makes arraycopy
		// throw IndexOutOfBoundsException.
		int matPos = 0;
		for (Mat4x4 m : matrices) {
			System.arraycopy(m.m, 0, data, matPos << 4, 16);
			matPos++;
		}
	}

	public void setElements(float[] m) {
		// Copies exactly length*16 floats from the start of m.
		System.arraycopy(m, 0, data, 0, length << 4);
	}
}
