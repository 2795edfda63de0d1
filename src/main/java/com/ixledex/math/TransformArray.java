package com.ixledex.math;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.util.IValueCopy;

import java.io.IOException;

/**
 * Transforms packed into float arrays, one array per part: positions and scales 3 floats each,
 * rotations and scale rotations 4 floats each, and a flag byte per transform telling which parts
 * it has. A part array is created on the first transform that has the part, and compress() drops
 * the arrays no transform uses.
 */
public class TransformArray implements IValueCopy<TransformArray>, Cloneable {

	private static final int POSITION = 1;
	private static final int ROTATION = 2;
	private static final int SCALE = 4;
	private static final int SCALE_ROTATE = 8;
	private static final int INVERSE_AXIS = 16;

	public final int length;

	private final byte[] flags;

	private float[] positions;

	private float[] rotations;

	private float[] scaleRotates;

	private float[] scales;

	public TransformArray(int length) {
		this.length = length;
		flags = new byte[length];
	}

	/**
	 * Reads the form written by write: the count, then each transform as Transform.write writes
	 * it.
	 */
	public static final TransformArray read(ByteInputStream in) throws IOException {
		final TransformArray array = new TransformArray(in.readInt());
		for (int i = 0; i < array.length; i++)
			array.set(i, Transform.read(in));
		return array;
	}

	@Override
	public final TransformArray clone() {
		final TransformArray clone = new TransformArray(length);
		clone.set(this);
		return clone;
	}

	/**
	 * Drops the part arrays that no transform uses.
	 */
	public final void compress() {
		int used = 0;
		for (int i = 0; i < length; i++)
			used |= flags[i];
		if ((used & POSITION) == 0)
			positions = null;
		if ((used & ROTATION) == 0)
			rotations = null;
		if ((used & SCALE_ROTATE) == 0)
			scaleRotates = null;
		if ((used & SCALE) == 0)
			scales = null;
	}

	/**
	 * Copies the transform at index into out; parts it lacks become absent in out.
	 */
	public final Transform get(int index, Transform out) {
		final int f = flags[index];
		if ((f & POSITION) != 0) {
			final int i = index * 3;
			out.ensurePosition().set(positions[i], positions[i + 1], positions[i + 2]);
		} else
			out.position = null;
		if ((f & ROTATION) != 0) {
			final int i = index << 2;
			out.ensureRotation().set(rotations[i], rotations[i + 1], rotations[i + 2], rotations[i + 3]);
		} else
			out.rotation = null;
		if ((f & SCALE_ROTATE) != 0) {
			final int i = index << 2;
			out.ensureScaleRotate().set(scaleRotates[i], scaleRotates[i + 1], scaleRotates[i + 2], scaleRotates[i + 3]);
		} else
			out.scaleRotate = null;
		if ((f & SCALE) != 0) {
			final int i = index * 3;
			out.ensureScale().set(scales[i], scales[i + 1], scales[i + 2]);
		} else
			out.scale = null;
		out.inverseAxis = (f & INVERSE_AXIS) != 0;
		return out;
	}

	public final void set(int index, Transform t) {
		int f = 0;
		if (t.position != null) {
			if (positions == null)
				positions = new float[length * 3];
			final int i = index * 3;
			positions[i] = t.position.x;
			positions[i + 1] = t.position.y;
			positions[i + 2] = t.position.z;
			f |= POSITION;
		}
		if (t.rotation != null) {
			if (rotations == null)
				rotations = new float[length << 2];
			final int i = index << 2;
			rotations[i] = t.rotation.x;
			rotations[i + 1] = t.rotation.y;
			rotations[i + 2] = t.rotation.z;
			rotations[i + 3] = t.rotation.w;
			f |= ROTATION;
		}
		if (t.scaleRotate != null) {
			if (scaleRotates == null)
				scaleRotates = new float[length << 2];
			final int i = index << 2;
			scaleRotates[i] = t.scaleRotate.x;
			scaleRotates[i + 1] = t.scaleRotate.y;
			scaleRotates[i + 2] = t.scaleRotate.z;
			scaleRotates[i + 3] = t.scaleRotate.w;
			f |= SCALE_ROTATE;
		}
		if (t.scale != null) {
			if (scales == null)
				scales = new float[length * 3];
			final int i = index * 3;
			scales[i] = t.scale.x;
			scales[i + 1] = t.scale.y;
			scales[i + 2] = t.scale.z;
			f |= SCALE;
		}
		if (t.inverseAxis)
			f |= INVERSE_AXIS;
		flags[index] = (byte) f;
	}

	/**
	 * Copies the first length transforms of source, which must hold at least that many.
	 */
	@Override
	public final TransformArray set(TransformArray source) {
		set(source, 0, 0, length);
		return this;
	}

	/**
	 * Copies count transforms of source from sourceIndex to this array from thisIndex. As with
	 * System.arraycopy, source may be this and the ranges may overlap.
	 */
	public final void set(TransformArray source, int sourceIndex, int thisIndex, int count) {
		System.arraycopy(source.flags, sourceIndex, flags, thisIndex, count);
		if (source.positions != null) {
			if (positions == null)
				positions = new float[length * 3];
			System.arraycopy(source.positions, sourceIndex * 3, positions, thisIndex * 3, count * 3);
		}
		if (source.rotations != null) {
			if (rotations == null)
				rotations = new float[length << 2];
			System.arraycopy(source.rotations, sourceIndex << 2, rotations, thisIndex << 2, count << 2);
		}
		if (source.scaleRotates != null) {
			if (scaleRotates == null)
				scaleRotates = new float[length << 2];
			System.arraycopy(source.scaleRotates, sourceIndex << 2, scaleRotates, thisIndex << 2, count << 2);
		}
		if (source.scales != null) {
			if (scales == null)
				scales = new float[length * 3];
			System.arraycopy(source.scales, sourceIndex * 3, scales, thisIndex * 3, count * 3);
		}
	}

	public final void write(ByteOutputStream out) throws IOException {
		out.writeInt(length);
		final Transform t = new Transform();
		for (int i = 0; i < length; i++)
			get(i, t).write(out);
	}
}
