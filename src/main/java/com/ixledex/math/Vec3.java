/*
 * Holds a mutable three-component float vector and its arithmetic, used as a value type across the
 * math package. Almost every operation writes its result into the receiver and returns it, so
 * calls can be chained. Forms taking two operands compute from them and ignore the receiver's old
 * value. angleOriented borrows a scratch vector from MemoryAllocator and hands it back before
 * returning.
 */
package com.ixledex.math;

import com.ixledex.memory.MemoryAllocator;
import com.ixledex.util.IData;

public class Vec3 implements IData<Vec3>
{
	/**
	 * These are shared instances, and the mutating methods write into their receiver, so calling
	 * one on a constant changes it for every user; copy it first with clone or set.
	 */
	public static final Vec3 ZERO = new Vec3(0, 0, 0);
	public static final Vec3 ONE = new Vec3(1, 1, 1);
	public static final Vec3 MINUS_ONE = new Vec3(-1, -1, -1);
	public static final Vec3 AXIS_X = new Vec3(1, 0, 0);
	public static final Vec3 AXIS_Y = new Vec3(0, 1, 0);
	public static final Vec3 AXIS_Z = new Vec3(0, 0, 1);
	public static final Vec3 MAX_VALUE = new Vec3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
	public static final Vec3 MIN_VALUE = new Vec3(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
	
	public static Vec3 v3()
	{
		return new Vec3();
	}
	
	public float x;
	public float y;
	public float z;
	
	public Vec3()
	{
		this(0, 0, 0);
	}
	
	public Vec3(float x, float y, float z)
	{
		super();
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public Vec3 add(float x, float y, float z)
	{
		this.x += x;
		this.y += y;
		this.z += z;
		return this;
	}
	
	public final Vec3 add(Vec3 value)
	{
		x += value.x;
		y += value.y;
		z += value.z;
		return this;
	}
	
	public final Vec3 add(Vec3 v, Vec3 w)
	{
		x = v.x + w.x;
		y = v.y + w.y;
		z = v.z + w.z;
		return this;
	}
	
	/**
	 * Computes a + b * scale per component; for example, a = (1,1,1), b = (2,0,0) and scale 3 give
	 * (7,1,1).
	 */
	public final Vec3 addScale(Vec3 a, Vec3 b, float scale)
	{
		x = a.x + b.x * scale;
		y = a.y + b.y * scale;
		z = a.z + b.z * scale;
		return this;
	}
	
	public final Vec3 addScale(Vec3 a, Vec3 b, Vec3 scale)
	{
		x = a.x + b.x * scale.x;
		y = a.y + b.y * scale.y;
		z = a.z + b.z * scale.z;
		return this;
	}
	
	public final float angle(Vec3 value)
	{
		// A NaN from the cosine ratio is reported as angle 0. For example, a zero-length operand
		// makes the ratio 0/0, which is NaN in float arithmetic.
		float result = MathFunc.acos(dot(value) / (magnitude() * value.magnitude()));
		if (Float.isNaN(result))
			result = 0;
		return result;
	}
	
	public final float angleOriented(Vec3 value, Vec3 vecZ)
	{
		float result = 0;
		float angle = this.angle(value);
		// When the angle is zero, the cross product is skipped. Otherwise the side of vecZ that
		// the cross product falls on picks the sign. For example, AXIS_X against AXIS_Y with vecZ
		// = AXIS_Z gives cross (0,0,1), so the angle is positive; swapping the operands gives a
		// negative angle.
		if (angle != 0)
		{
			Vec3 cross = MemoryAllocator.allocVec3();
			cross.cross(this, value);
			result = MathFunc.sign(cross.dot(vecZ)) * angle;
			// The scratch vector must be freed once its dot product is taken, or the allocator
			// never gets it back.
			MemoryAllocator.free(cross);
		}
		return result;
	}
	
	@Override
	public final Vec3 clone()
	{
		return new Vec3(x, y, z);
	}
	
	public final Vec3 cross(Vec3 a, Vec3 b)
	{
		// Operands are copied to locals before any field is written, so the receiver may itself be
		// a or b. For example, cross(AXIS_X, AXIS_Y) gives (0,0,1).
		float ax = a.x;
		float ay = a.y;
		float az = a.z;
		float bx = b.x;
		float by = b.y;
		float bz = b.z;
		float rx = ay * bz - az * by;
		float ry = az * bx - ax * bz;
		float rz = ax * by - ay * bx;
		this.x = rx;
		this.y = ry;
		this.z = rz;
		return this;
	}
	
	public final float distance(Vec3 value)
	{
		return MathFunc.sqrt(distanceSqr(value));
	}
	
	public final float distanceSqr(Vec3 value)
	{
		float dx = x - value.x;
		float dy = y - value.y;
		float dz = z - value.z;
		return dx * dx + dy * dy + dz * dz;
	}
	
	public final Vec3 divide(Vec3 v, float scale)
	{
		// Multiplies by the reciprocal instead of dividing three times; a scale of 0 makes every
		// component infinite or NaN.
		scale = 1 / scale;
		x = v.x * scale;
		y = v.y * scale;
		z = v.z * scale;
		return this;
	}
	
	public final Vec3 divide(Vec3 v, Vec3 w)
	{
		x = v.x / w.x;
		y = v.y / w.y;
		z = v.z / w.z;
		return this;
	}
	
	public final float dot(Vec3 value)
	{
		return x * value.x + y * value.y + z * value.z;
	}
	
	@Override
	public final boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Vec3 other = (Vec3) obj;
		// Float == treats 0.0f and -0.0f as equal, and it never matches NaN, so a vector holding
		// NaN equals only itself through the identity check.
		if (other.x != x || other.y != y || other.z != z)
			return false;
		return true;
	}
	
	public final float get(int index)
	{
		switch (index)
		{
			case 0:
				return x;
			case 1:
				return y;
			case 2:
				return z;
			default:
				// Only indices 0, 1 and 2 are valid; any other index throws with the index as the
				// message.
				throw new IllegalArgumentException(Integer.toString(index));
		}
	}
	
	public final void get(float[] v)
	{
		v[0] = x;
		v[1] = y;
		v[2] = z;
	}
	
	public final float getX()
	{
		return x;
	}
	
	public final float getY()
	{
		return y;
	}
	
	public final float getZ()
	{
		return z;
	}
	
	@Override
	public final int hashCode()
	{
		long result = 1;
		// Adding 0.0f turns -0.0f into 0.0f, matching equals, which treats both zeros as equal.
		result += Float.floatToIntBits(x + 0.0f) + 31L;
		result += 31L * result + Float.floatToIntBits(y + 0.0f);
		result += 31L * result + Float.floatToIntBits(z + 0.0f);
		// Folds the high 32 bits of the long accumulator into the low bits before narrowing to
		// int.
		return (int) (result ^ (result >> 32));
	}
	
	@Override
	public final Vec3 interpolate(Vec3 fromValue, Vec3 toValue, float alpha)
	{
		// Null endpoints fall back to the other endpoint; when both are null, the receiver is
		// zeroed and null is returned. Alpha exactly 0 or 1 copies an endpoint with no rounding.
		// For example, from (0,0,0) to (10,0,0) at alpha 0.25 gives (2.5,0,0).
		if (fromValue == null)
		{
			if (toValue == null)
			{
				setZero();
				return null;
			}
			else
				set(toValue);
		}
		else
			if (toValue == null || alpha == 0)
				set(fromValue);
			else
				if (alpha == 1)
					set(toValue);
				else
					interpolateNoCheck(fromValue, toValue, alpha);
		return this;
	}
	
	public final Vec3 interpolateNoCheck(Vec3 fromValue, Vec3 toValue, float alpha)
	{
		x = fromValue.x + (toValue.x - fromValue.x) * alpha;
		y = fromValue.y + (toValue.y - fromValue.y) * alpha;
		z = fromValue.z + (toValue.z - fromValue.z) * alpha;
		return this;
	}
	
	public final void interpolateNoCheck(Vec3 value, float alpha, float[] v, int offset)
	{
		// Writes the interpolated components to v[offset] through v[offset + 2] and leaves the
		// receiver unchanged.
		v[offset] = x + (value.x - x) * alpha;
		offset++;
		v[offset] = y + (value.y - y) * alpha;
		offset++;
		v[offset] = z + (value.z - z) * alpha;
	}
	
	public final Vec3 invert(Vec3 value)
	{
		// A zero component becomes positive or negative infinity, following IEEE float division.
		x = 1 / value.x;
		y = 1 / value.y;
		z = 1 / value.z;
		return this;
	}
	
	public final boolean isUnitVector()
	{
		// True only for exactly (1,1,1), the value that setUnit writes.
		return x == 1 && y == 1 && z == 1;
	}
	
	public final boolean isZeroVector()
	{
		return x == 0 && y == 0 && z == 0;
	}
	
	public final float magnitude()
	{
		return MathFunc.sqrt(x * x + y * y + z * z);
	}
	
	public final Vec3 magnitude(float magnitude)
	{
		// Scales by the ratio of the target length to the current length. A zero vector gives a
		// ratio of infinity or NaN, so its components become NaN.
		multiply(magnitude / magnitude());
		return this;
	}
	
	public final float magnitudeSqr()
	{
		return x * x + y * y + z * z;
	}
	
	public final Vec3 max(Vec3 v, Vec3 w)
	{
		x = MathFunc.max(v.x, w.x);
		y = MathFunc.max(v.y, w.y);
		z = MathFunc.max(v.z, w.z);
		return this;
	}
	
	public final Vec3 min(Vec3 v, Vec3 w)
	{
		x = MathFunc.min(v.x, w.x);
		y = MathFunc.min(v.y, w.y);
		z = MathFunc.min(v.z, w.z);
		return this;
	}
	
	public final Vec3 multiply(float scale)
	{
		this.x *= scale;
		this.y *= scale;
		this.z *= scale;
		return this;
	}
	
	public final Vec3 multiply(Vec3 value)
	{
		x *= value.x;
		y *= value.y;
		z *= value.z;
		return this;
	}
	
	public final Vec3 multiply(Vec3 v, float scale)
	{
		x = v.x * scale;
		y = v.y * scale;
		z = v.z * scale;
		return this;
	}
	
	public final Vec3 multiply(Vec3 v, Vec3 w)
	{
		x = v.x * w.x;
		y = v.y * w.y;
		z = v.z * w.z;
		return this;
	}
	
	public final float normalize()
	{
		return normalize(this);
	}
	
	public final float normalize(Vec3 value)
	{
		float magnitude = value.magnitude();
		// A zero-length input is copied unchanged instead of being divided by zero. The returned
		// value is always the length before normalizing. For example, (3,0,4) becomes (0.6,0,0.8)
		// and the method returns 5.
		if (magnitude == 0)
			set(value);
		else
		{
			float invMagnitude = 1 / magnitude;
			x = value.x * invMagnitude;
			y = value.y * invMagnitude;
			z = value.z * invMagnitude;
		}
		return magnitude;
	}
	
	/**
	 * Sets this to the unit direction of axis times the dot product of that direction with
	 * vector.
	 */
	public Vec3 project(Vec3 axis, Vec3 vector)
	{
		// The receiver is overwritten before the dot product reads it, so vector must be a
		// different object from the receiver to keep its original value.
		normalize(axis);
		multiply(dot(vector));
		return this;
	}
	
	public Vec3 set(float value)
	{
		x = y = z = value;
		return this;
	}
	
	public Vec3 set(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}
	
	@Override
	public final Vec3 set(Vec3 value)
	{
		x = value.x;
		y = value.y;
		z = value.z;
		return this;
	}
	
	/**
	 * Copies only x, y and z; w is dropped.
	 */
	public final Vec3 set(Vec4 value)
	{
		x = value.x;
		y = value.y;
		z = value.z;
		return this;
	}
	
	public final Vec3 set(float[] v)
	{
		// The array must hold at least three elements, or an ArrayIndexOutOfBoundsException is
		// thrown.
		x = v[0];
		y = v[1];
		z = v[2];
		return this;
	}
	
	public final void set(int index, float value)
	{
		switch (index)
		{
			case 0:
				x = value;
				break;
			case 1:
				y = value;
				break;
			case 2:
				z = value;
				break;
			default:
				// Rejects any index outside 0 to 2, the same range that get(int) accepts.
				throw new IllegalArgumentException(Integer.toString(index));
		}
	}
	
	public final Vec3 setUnit()
	{
		x = y = z = 1;
		return this;
	}
	
	public final Vec3 setX(float x)
	{
		this.x = x;
		return this;
	}
	
	public final Vec3 setY(float y)
	{
		this.y = y;
		return this;
	}
	
	public final Vec3 setZ(float z)
	{
		this.z = z;
		return this;
	}
	
	public final Vec3 setZero()
	{
		x = y = z = 0;
		return this;
	}
	
	public final Vec3 subtract(Vec3 v)
	{
		x -= v.x;
		y -= v.y;
		z -= v.z;
		return this;
	}
	
	public final Vec3 subtract(Vec3 v, Vec3 w)
	{
		x = v.x - w.x;
		y = v.y - w.y;
		z = v.z - w.z;
		return this;
	}
	
	@Override
	public final String toString()
	{
		return "Vec3(" + x + ", " + y + ", " + z + ")";
	}
}
