/*
 * Four public float components with in-place arithmetic. Divide, multiply and subtract read their
 * operand vectors and store the result in the receiver, so one instance can serve as scratch space
 * across chained calls. Each component is read just before it is written, so an operand may be the
 * receiver itself.
 */
package com.ixledex.math;

import com.ixledex.util.IValueCopy;

/**
 * Mutable float quadruple, e.g. a homogeneous point or a plane equation. Every operation writes
 * into this instance and returns it so calls can be chained.
 */
public class Vec4 implements IValueCopy<Vec4>, Cloneable
{
	public float x;
	public float y;
	public float z;
	public float w;
	
	public Vec4()
	{
		this(0, 0, 0, 0);
	}
	
	public Vec4(float x, float y, float z, float w)
	{
		super();
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}
	
	public Vec4(Vec3 v, float w)
	{
		this(v.x, v.y, v.z, w);
	}
	
	@Override
	public final Vec4 clone()
	{
		return new Vec4(x, y, z, w);
	}
	
	/**
	 * This is float division, so a scale of 0 gives infinities or NaN rather than an exception.
	 * For example, (2, 4, 6, 8) divided by 2 gives (1, 2, 3, 4).
	 */
	public final Vec4 divide(Vec4 v, float scale)
	{
		x = v.x / scale;
		y = v.y / scale;
		z = v.z / scale;
		w = v.w / scale;
		return this;
	}
	
	/**
	 * Includes w, so a point (x, y, z, 1) dotted with a plane (a, b, c, d) gives ax + by + cz + d.
	 */
	public final float dot(Vec4 v)
	{
		return x * v.x + y * v.y + z * v.z + w * v.w;
	}
	
	public final Vec4 multiply(Vec4 v, float scale)
	{
		x = v.x * scale;
		y = v.y * scale;
		z = v.z * scale;
		w = v.w * scale;
		return this;
	}
	
	public final Vec4 set(float x, float y, float z, float w)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
		return this;
	}
	
	/**
	 * Reads v[0] to v[3].
	 */
	public final Vec4 set(float[] v)
	{
		return set(v[0], v[1], v[2], v[3]);
	}
	
	public final Vec4 set(Vec3 v, float w)
	{
		return set(v.x, v.y, v.z, w);
	}
	
	@Override
	public final Vec4 set(Vec4 v)
	{
		return set(v.x, v.y, v.z, v.w);
	}
	
	public final Vec4 subtract(Vec4 v, Vec4 u)
	{
		x = v.x - u.x;
		y = v.y - u.y;
		z = v.z - u.z;
		w = v.w - u.w;
		return this;
	}
	
	@Override
	public final String toString()
	{
		return "Vec4(" + x + ", " + y + ", " + z + ", " + w + ")";
	}
}
