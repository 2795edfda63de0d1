package com.ixledex.math;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.util.IData;

import java.io.IOException;

/**
 * Affine placement split into parts, applied to a point in this order: scale along the axes of
 * the scale rotation, rotation, axis inversion (all three axes negated), then position. As a
 * matrix: <code>T * F * R * U * K * U^T</code>.
 * <p>
 * Each part may be absent (null), which stands for its identity: zero position, identity
 * rotation, unit scale. The scale rotation only matters while a scale is present. Setters copy
 * the given values; getters fill the given out argument and return it.
 */
public class Transform implements IData<Transform>
{
	/** Flag bits of the binary form written by write(ByteOutputStream). */
	private static final int FLAG_POSITION = 1;
	private static final int FLAG_ROTATION = 2;
	private static final int FLAG_SCALE = 4;
	private static final int FLAG_SCALE_ROTATE = 8;
	private static final int FLAG_INVERSE_AXIS = 16;
	
	/** The identity rotation a missing rotation blends from or to. */
	private static final Quat IDENTITY = new Quat();
	
	// Package access so TransformArray can pack and unpack them without temporaries.
	Vec3 position;
	Quat rotation;
	Quat scaleRotate;
	Vec3 scale;
	boolean inverseAxis;
	
	public Transform()
	{
		super();
	}
	
	/**
	 * Sets left[i] to the blend of left[i] and right[i] for every index of left.
	 */
	public static final void slerp(Transform[] left, Transform[] right, float t)
	{
		for (int i = 0; i < left.length; i++)
			left[i].interpolate(left[i], right[i], t);
	}
	
	/**
	 * out = parent * transform. A null parent or transform counts as identity; out is always
	 * returned and may be parent.
	 */
	public static final Mat4x4 multiply(Mat4x4 out, Mat4x4 parent, Transform transform)
	{
		if (transform == null)
		{
			if (parent == null)
				out.setIdentity();
			else
				out.set(parent);
			return out;
		}
		final Mat4x4 local = MemoryAllocator.allocMat();
		transform.getMatrix(local);
		Mat4x4.multiply(out, parent, local);
		MemoryAllocator.free(local);
		return out;
	}
	
	/**
	 * Reads the form written by write(ByteOutputStream): a flag byte, then the floats of each part
	 * present.
	 */
	public static final Transform read(ByteInputStream in) throws IOException
	{
		final Transform t = new Transform();
		final int flags = in.readByte();
		if ((flags & FLAG_POSITION) != 0)
			t.position = new Vec3(in.readFloat(), in.readFloat(), in.readFloat());
		if ((flags & FLAG_ROTATION) != 0)
			t.rotation = new Quat(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
		if ((flags & FLAG_SCALE_ROTATE) != 0)
			t.scaleRotate = new Quat(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
		if ((flags & FLAG_SCALE) != 0)
			t.scale = new Vec3(in.readFloat(), in.readFloat(), in.readFloat());
		t.inverseAxis = (flags & FLAG_INVERSE_AXIS) != 0;
		return t;
	}
	
	@Override
	public final Transform clone()
	{
		return new Transform().set(this);
	}
	
	/**
	 * Forward axis of the look-at matrix of this transform, i.e. its rotated +Z axis.
	 */
	public final Vec3 getLookAtForward(Vec3 out)
	{
		final Mat4x4 m = MemoryAllocator.allocMat();
		getLookAtMatrix(m).getLookAtForward(out);
		MemoryAllocator.free(m);
		return out;
	}
	
	/**
	 * View matrix of a camera placed by this transform's position and rotation; scale and axis
	 * inversion are not part of it.
	 */
	public final Mat4x4 getLookAtMatrix(Mat4x4 out)
	{
		final Quat q = MemoryAllocator.allocQuat();
		final Vec3 p = MemoryAllocator.allocVec3();
		out.lookAt(getRotation(q), getPosition(p));
		MemoryAllocator.free(q);
		MemoryAllocator.free(p);
		return out;
	}
	
	public final Mat4x4 getMatrix(Mat4x4 out)
	{
		if (rotation != null)
			rotation.getMatrix(out);
		else
			out.setIdentity();
		if (scale != null)
		{
			if (scaleRotate != null)
			{
				final Quat inverse = MemoryAllocator.allocQuat();
				inverse.set(scaleRotate).conjugate();
				out.rotate(scaleRotate).scale(scale).rotate(inverse);
				MemoryAllocator.free(inverse);
			}
			else
				out.scale(scale);
		}
		if (inverseAxis)
			negate3x3(out);
		if (position != null)
			out.setTranslationWorld(position);
		return out;
	}
	
	public final Vec3 getPosition(Vec3 out)
	{
		return position == null ? out.setZero() : out.set(position);
	}
	
	public final Quat getRotation(Quat out)
	{
		return rotation == null ? out.setIdentity() : out.set(rotation);
	}
	
	public final Vec3 getScale(Vec3 out)
	{
		return scale == null ? out.setUnit() : out.set(scale);
	}
	
	/**
	 * Orientation of the axes the scale is applied along.
	 */
	public final Quat getScaleRotate(Quat out)
	{
		return scaleRotate == null ? out.setIdentity() : out.set(scaleRotate);
	}
	
	public final boolean hasPosition()
	{
		return position != null;
	}
	
	public final boolean hasRotation()
	{
		return rotation != null;
	}
	
	public final boolean hasScale()
	{
		return scale != null;
	}
	
	/**
	 * Blends part by part: positions and scales linearly, rotations by slerp. A part present on
	 * one side only is blended from or to its identity, and a part absent on both stays absent.
	 * Returns null, with this set to identity, when a and b are both null. The axis inversion
	 * switches from a to b at t = 0.5.
	 */
	@Override
	public final Transform interpolate(Transform a, Transform b, float t)
	{
		if (a == null || b == null)
		{
			if (a == null && b == null)
			{
				setIdentity();
				return null;
			}
			return set(a == null ? b : a);
		}
		// Parts of a and b are read before any of this is written, since this may be a or b.
		final Vec3 ap = a.position, bp = b.position, as = a.scale, bs = b.scale;
		final Quat ar = a.rotation, br = b.rotation, au = a.scaleRotate, bu = b.scaleRotate;
		final boolean inverse = t < 0.5f ? a.inverseAxis : b.inverseAxis;
		
		if (ap == null && bp == null)
			position = null;
		else
			ensurePosition().interpolate(ap != null ? ap : Vec3.ZERO, bp != null ? bp : Vec3.ZERO, t);
		if (ar == null && br == null)
			rotation = null;
		else
			ensureRotation().slerp(ar != null ? ar : IDENTITY, br != null ? br : IDENTITY, t);
		if (au == null && bu == null)
			scaleRotate = null;
		else
			ensureScaleRotate().slerp(au != null ? au : IDENTITY, bu != null ? bu : IDENTITY, t);
		if (as == null && bs == null)
			scale = null;
		else
			ensureScale().interpolate(as != null ? as : Vec3.ONE, bs != null ? bs : Vec3.ONE, t);
		inverseAxis = inverse;
		return this;
	}
	
	/**
	 * True when every part is absent or exactly its identity and the axes are not inverted.
	 */
	public final boolean isIdentity()
	{
		return !inverseAxis && (position == null || position.isZeroVector())
				&& (rotation == null || rotation.isIdentity()) && (scale == null || scale.isUnitVector());
	}
	
	/**
	 * True when all three axes are negated, i.e. the matrix of this transform mirrors.
	 */
	public final boolean isInverseAxis()
	{
		return inverseAxis;
	}
	
	/**
	 * this = a * b: b is applied first, then a. this may be a or b.
	 */
	public final Transform multiply(Transform a, Transform b)
	{
		if (a.scale == null && !a.inverseAxis)
		{
			// A rigid a composes part by part: the inversion of b commutes with a's rotation.
			final Vec3 p = MemoryAllocator.allocVec3();
			final Quat r = MemoryAllocator.allocQuat();
			final boolean hasPosition = a.position != null || b.position != null;
			final boolean hasRotation = a.rotation != null || b.rotation != null;
			a.rotate(p, b.getPosition(p));
			if (a.position != null)
				p.add(a.position);
			a.getRotation(r);
			if (b.rotation != null)
				r.multiply(r, b.rotation);
			if (this != b)
			{
				setScale(b.scale);
				setScaleRotate(b.scaleRotate);
				inverseAxis = b.inverseAxis;
			}
			setPosition(hasPosition ? p : null);
			setRotation(hasRotation ? r : null);
			MemoryAllocator.free(p);
			MemoryAllocator.free(r);
		}
		else
		{
			final Mat4x4 ma = MemoryAllocator.allocMat();
			final Mat4x4 mb = MemoryAllocator.allocMat();
			a.getMatrix(ma);
			b.getMatrix(mb);
			setMatrix(ma.multiply(ma, mb));
			MemoryAllocator.free(ma);
			MemoryAllocator.free(mb);
		}
		return this;
	}
	
	/**
	 * Transforms the point in by this transform into out; out may be in.
	 */
	public final Vec3 multiply(Vec3 out, Vec3 in)
	{
		out.set(in);
		if (scale != null)
		{
			if (scaleRotate != null)
			{
				scaleRotate.rotateTransposed(out, out);
				out.multiply(scale);
				scaleRotate.rotate(out, out);
			}
			else
				out.multiply(scale);
		}
		if (rotation != null)
			rotation.rotate(out, out);
		if (inverseAxis)
			out.multiply(-1);
		if (position != null)
			out.add(position);
		return out;
	}
	
	/**
	 * Rotates the direction in by the rotation alone into out; out may be in.
	 */
	public final Vec3 rotate(Vec3 out, Vec3 in)
	{
		return rotation == null ? out.set(in) : rotation.rotate(out, in);
	}
	
	@Override
	public final Transform set(Transform t)
	{
		if (t != this)
		{
			setPosition(t.position);
			setRotation(t.rotation);
			setScaleRotate(t.scaleRotate);
			setScale(t.scale);
			inverseAxis = t.inverseAxis;
		}
		return this;
	}
	
	public final Transform setIdentity()
	{
		position = null;
		rotation = null;
		scaleRotate = null;
		scale = null;
		inverseAxis = false;
		return this;
	}
	
	public final Transform setInverseAxis(boolean inverseAxis)
	{
		this.inverseAxis = inverseAxis;
		return this;
	}
	
	/**
	 * Takes position and rotation from a view matrix made by Mat4x4.lookAt, the reverse of
	 * getLookAtMatrix. Scale and axis inversion are left as they are.
	 */
	public final Transform setLookAtMatrix(Mat4x4 lookAt)
	{
		final Vec3 p = MemoryAllocator.allocVec3();
		final Quat q = MemoryAllocator.allocQuat();
		setPosition(lookAt.getLookAtPosition(p));
		setRotation(lookAt.getLookAtRotation(q));
		MemoryAllocator.free(p);
		MemoryAllocator.free(q);
		return this;
	}
	
	/**
	 * Decomposes any affine matrix, shear included, into the parts of this transform (polar
	 * decomposition of the 3x3 into rotation and stretch, then the stretch into its axes and
	 * scales). Parts that come out exactly as identity are left absent.
	 */
	public final Transform setMatrix(Mat4x4 matrix)
	{
		final Mat4x4 m = MemoryAllocator.allocMat();
		m.setIdentity();
		m.set3x3(matrix);
		final float det = m.determinant3x3();
		if (det == 0)
		{
			MemoryAllocator.free(m);
			return setMatrixSingular(matrix);
		}
		final boolean inverse = det < 0;
		if (inverse)
			negate3x3(m);
		
		// Polar decomposition m = q * s by the scaled Newton iteration q = (g q + q^-T / g) / 2,
		// which converges to the closest rotation.
		final Mat4x4 q = MemoryAllocator.allocMat();
		final Mat4x4 qit = MemoryAllocator.allocMat();
		q.set(m);
		qit.setIdentity();
		for (int iteration = 0; iteration < 30; iteration++)
		{
			qit.inverse3x3(q).transpose3x3();
			final float g = MathFunc.sqrt(norm3x3(qit) / norm3x3(q));
			float change = 0;
			for (int c = 0; c < 3; c++)
				for (int r = 0; r < 3; r++)
				{
					final int i = c * 4 + r;
					final float n = 0.5f * (g * q.m[i] + qit.m[i] / g);
					change += MathFunc.abs(n - q.m[i]);
					q.m[i] = n;
				}
			if (change < 1e-6f)
				break;
		}
		// Stretch s = q^T m, symmetric up to rounding.
		final Mat4x4 s = qit;
		s.transpose3x3(q).multiply3x3(s, m);
		final float[] a = new float[9];
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 3; c++)
				a[r * 3 + c] = 0.5f * (s.m[c * 4 + r] + s.m[r * 4 + c]);
		
		final Vec3 v = MemoryAllocator.allocVec3();
		final Quat quat = MemoryAllocator.allocQuat();
		final float offDiagonal = MathFunc.abs(a[1]) + MathFunc.abs(a[2]) + MathFunc.abs(a[5]);
		final float diagonal = MathFunc.abs(a[0]) + MathFunc.abs(a[4]) + MathFunc.abs(a[8]);
		if (offDiagonal <= 1e-5f * diagonal)
			setScaleRotate(null);
		else
		{
			// Shear: the stretch is scaled along other axes than the rotated ones.
			final float[] axes = new float[9];
			jacobi(a, axes);
			s.setIdentity();
			for (int r = 0; r < 3; r++)
				for (int c = 0; c < 3; c++)
					s.m[c * 4 + r] = axes[r * 3 + c];
			if (s.determinant3x3() < 0)
				for (int r = 0; r < 3; r++)
					s.m[8 + r] = -s.m[8 + r];
			quat.setRotationMatrix(s);
			setScaleRotate(quat.isIdentity() ? null : quat);
		}
		v.set(a[0], a[4], a[8]);
		setScale(v.isUnitVector() ? null : v);
		quat.setRotationMatrix(q);
		setRotation(quat.isIdentity() ? null : quat);
		v.set(matrix.m[12], matrix.m[13], matrix.m[14]);
		setPosition(v.isZeroVector() ? null : v);
		inverseAxis = inverse;
		
		MemoryAllocator.free(v);
		MemoryAllocator.free(quat);
		MemoryAllocator.free(q);
		MemoryAllocator.free(qit);
		MemoryAllocator.free(m);
		return this;
	}
	
	/**
	 * Decomposes a matrix known to be translation * rotation * axis scale, with no shear. A mirror
	 * comes out as a negative x scale, as Mat4x4.getRotationAndScale gives it.
	 */
	public final Transform setMatrixTRS(Mat4x4 matrix)
	{
		if (matrix.determinant3x3() == 0)
			return setMatrixSingular(matrix);
		final Vec3 v = MemoryAllocator.allocVec3();
		final Quat q = MemoryAllocator.allocQuat();
		matrix.getRotationAndScale(q, v);
		setScale(v.isUnitVector() ? null : v);
		setRotation(q.isIdentity() ? null : q);
		setScaleRotate(null);
		inverseAxis = false;
		v.set(matrix.m[12], matrix.m[13], matrix.m[14]);
		setPosition(v.isZeroVector() ? null : v);
		MemoryAllocator.free(v);
		MemoryAllocator.free(q);
		return this;
	}
	
	public final Transform setPosition(Vec3 value)
	{
		if (value == null)
			position = null;
		else
			ensurePosition().set(value);
		return this;
	}
	
	public final Transform setRotation(Quat value)
	{
		if (value == null)
			rotation = null;
		else
			ensureRotation().set(value);
		return this;
	}
	
	public final Transform setScale(Vec3 value)
	{
		if (value == null)
			scale = null;
		else
			ensureScale().set(value);
		return this;
	}
	
	/**
	 * Applies t on top of this transform: this = t * this.
	 */
	public final Transform transform(Transform t)
	{
		return multiply(t, this);
	}
	
	@Override
	public final String toString()
	{
		return "Transform(position " + position + ", rotation " + rotation + ", scaleRotate " + scaleRotate + ", scale "
				+ scale + ", inverseAxis " + inverseAxis + ")";
	}
	
	/**
	 * Writes a flag byte telling which parts are present, then the floats of each present part.
	 */
	public final void write(ByteOutputStream out) throws IOException
	{
		int flags = 0;
		if (position != null)
			flags |= FLAG_POSITION;
		if (rotation != null)
			flags |= FLAG_ROTATION;
		if (scaleRotate != null)
			flags |= FLAG_SCALE_ROTATE;
		if (scale != null)
			flags |= FLAG_SCALE;
		if (inverseAxis)
			flags |= FLAG_INVERSE_AXIS;
		out.writeByte((byte) flags);
		if (position != null)
		{
			out.writeFloat(position.x);
			out.writeFloat(position.y);
			out.writeFloat(position.z);
		}
		if (rotation != null)
		{
			out.writeFloat(rotation.x);
			out.writeFloat(rotation.y);
			out.writeFloat(rotation.z);
			out.writeFloat(rotation.w);
		}
		if (scaleRotate != null)
		{
			out.writeFloat(scaleRotate.x);
			out.writeFloat(scaleRotate.y);
			out.writeFloat(scaleRotate.z);
			out.writeFloat(scaleRotate.w);
		}
		if (scale != null)
		{
			out.writeFloat(scale.x);
			out.writeFloat(scale.y);
			out.writeFloat(scale.z);
		}
	}
	
	final Vec3 ensurePosition()
	{
		if (position == null)
			position = new Vec3();
		return position;
	}
	
	final Quat ensureRotation()
	{
		if (rotation == null)
			rotation = new Quat();
		return rotation;
	}
	
	final Vec3 ensureScale()
	{
		if (scale == null)
			scale = new Vec3(1, 1, 1);
		return scale;
	}
	
	final Quat ensureScaleRotate()
	{
		if (scaleRotate == null)
			scaleRotate = new Quat();
		return scaleRotate;
	}
	
	public final void setScaleRotate(Quat value)
	{
		if (value == null)
			scaleRotate = null;
		else
			ensureScaleRotate().set(value);
	}
	
	/**
	 * A matrix with a zero scale has no polar decomposition. Its columns are taken as scaled axes:
	 * the non-zero ones give the rotation, completed to a right-handed basis, and their lengths
	 * the scale.
	 */
	private final Transform setMatrixSingular(Mat4x4 matrix)
	{
		final Vec3[] axes = { new Vec3(), new Vec3(), new Vec3() };
		final float[] lengths = new float[3];
		final int[] order = { 0, 1, 2 };
		for (int c = 0; c < 3; c++)
		{
			axes[c].set(matrix.m[c * 4], matrix.m[c * 4 + 1], matrix.m[c * 4 + 2]);
			lengths[c] = axes[c].magnitude();
		}
		// Longest column first.
		for (int i = 0; i < 2; i++)
			for (int j = i + 1; j < 3; j++)
				if (lengths[order[j]] > lengths[order[i]])
				{
					final int swap = order[i];
					order[i] = order[j];
					order[j] = swap;
				}
		final Vec3 first = axes[order[0]];
		final Vec3 second = axes[order[1]];
		if (first.normalize() == 0)
			first.set(order[0] == 0 ? 1 : 0, order[0] == 1 ? 1 : 0, order[0] == 2 ? 1 : 0);
		// Gram-Schmidt for the second axis; a zero or parallel one becomes any perpendicular.
		second.addScale(second, first, -second.dot(first));
		if (second.normalize() < 1e-6f)
		{
			second.cross(first, MathFunc.abs(first.x) < 0.9f ? Vec3.AXIS_X : Vec3.AXIS_Y);
			second.normalize();
		}
		// (order[0], order[1], order[2]) cyclic means third = first x second, else second x first.
		final boolean cyclic = (order[1] - order[0] + 3) % 3 == 1;
		if (cyclic)
			axes[order[2]].cross(first, second);
		else
			axes[order[2]].cross(second, first);
		
		final Mat4x4 m = MemoryAllocator.allocMat();
		m.setIdentity();
		m.setRotation(axes[0], axes[1], axes[2]);
		final Quat q = MemoryAllocator.allocQuat();
		q.setRotationMatrix(m);
		setRotation(q.isIdentity() ? null : q);
		setScale(axes[0].set(lengths[0], lengths[1], lengths[2]));
		setScaleRotate(null);
		inverseAxis = false;
		axes[1].set(matrix.m[12], matrix.m[13], matrix.m[14]);
		setPosition(axes[1].isZeroVector() ? null : axes[1]);
		MemoryAllocator.free(q);
		MemoryAllocator.free(m);
		return this;
	}
	
	private static final void negate3x3(Mat4x4 m)
	{
		for (int c = 0; c < 3; c++)
			for (int r = 0; r < 3; r++)
				m.m[c * 4 + r] = -m.m[c * 4 + r];
	}
	
	/** Frobenius norm of the upper-left 3x3. */
	private static final float norm3x3(Mat4x4 m)
	{
		float sum = 0;
		for (int c = 0; c < 3; c++)
			for (int r = 0; r < 3; r++)
				sum += m.m[c * 4 + r] * m.m[c * 4 + r];
		return MathFunc.sqrt(sum);
	}
	
	/**
	 * Cyclic Jacobi eigen decomposition of the symmetric 3x3 a (row major). On return the diagonal
	 * of a holds the eigenvalues and the columns of v (row major) the matching unit eigenvectors.
	 */
	private static final void jacobi(float[] a, float[] v)
	{
		for (int i = 0; i < 9; i++)
			v[i] = (i % 4 == 0) ? 1 : 0;
		for (int sweep = 0; sweep < 20; sweep++)
		{
			if (MathFunc.abs(a[1]) + MathFunc.abs(a[2]) + MathFunc.abs(a[5]) == 0)
				return;
			for (int p = 0; p < 2; p++)
				for (int q = p + 1; q < 3; q++)
				{
					final float apq = a[p * 3 + q];
					if (apq == 0)
						continue;
					// Rotation angle that zeroes a[p][q]: t = tan(phi) with cot(2 phi) = theta.
					final float theta = (a[q * 3 + q] - a[p * 3 + p]) / (2 * apq);
					final float t = (theta >= 0 ? 1 : -1) / (MathFunc.abs(theta) + MathFunc.sqrt(theta * theta + 1));
					final float c = 1 / MathFunc.sqrt(t * t + 1);
					final float s = t * c;
					for (int k = 0; k < 3; k++)
					{
						final float akp = a[k * 3 + p], akq = a[k * 3 + q];
						a[k * 3 + p] = c * akp - s * akq;
						a[k * 3 + q] = s * akp + c * akq;
					}
					for (int k = 0; k < 3; k++)
					{
						final float apk = a[p * 3 + k], aqk = a[q * 3 + k];
						a[p * 3 + k] = c * apk - s * aqk;
						a[q * 3 + k] = s * apk + c * aqk;
					}
					for (int k = 0; k < 3; k++)
					{
						final float vkp = v[k * 3 + p], vkq = v[k * 3 + q];
						v[k * 3 + p] = c * vkp - s * vkq;
						v[k * 3 + q] = s * vkp + c * vkq;
					}
				}
		}
	}
}
