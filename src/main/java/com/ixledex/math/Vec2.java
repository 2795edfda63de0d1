package com.ixledex.math;

import com.ixledex.util.IData;

/**
 * Mutable float pair, e.g. a texture coordinate. Every operation writes into this instance and
 * returns it so calls can be chained.
 */
public class Vec2 implements IData<Vec2>
{
	public float x;
	public float y;
	
	public Vec2()
	{
		this(0, 0);
	}
	
	public Vec2(float x, float y)
	{
		super();
		this.x = x;
		this.y = y;
	}
	
	@Override
	public final Vec2 clone()
	{
		return new Vec2(x, y);
	}
	
	@Override
	public final boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Vec2 v = (Vec2) obj;
		return v.x == x && v.y == y;
	}
	
	@Override
	public final int hashCode()
	{
		return 31 * Float.floatToIntBits(x + 0.0f) + Float.floatToIntBits(y + 0.0f);
	}
	
	@Override
	public final Vec2 interpolate(Vec2 fromValue, Vec2 toValue, float alpha)
	{
		// Same null rules as Vec3.interpolate: one null end copies the other, two null ends zero
		// this and return null.
		if (fromValue == null)
		{
			if (toValue == null)
			{
				set(0, 0);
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
	
	public final Vec2 interpolateNoCheck(Vec2 fromValue, Vec2 toValue, float alpha)
	{
		x = fromValue.x + (toValue.x - fromValue.x) * alpha;
		y = fromValue.y + (toValue.y - fromValue.y) * alpha;
		return this;
	}
	
	/**
	 * Writes the blend of this and value at offset and offset + 1.
	 */
	public final void interpolateNoCheck(Vec2 value, float alpha, float[] v, int offset)
	{
		v[offset] = x + (value.x - x) * alpha;
		v[offset + 1] = y + (value.y - y) * alpha;
	}
	
	/**
	 * Writes the blend of this and value, scaled by (scaleX, scaleY) and offset by (offsetX,
	 * offsetY), at offset and offset + 1.
	 */
	public final void interpolateScaleAddNoCheck(Vec2 value, float alpha, float scaleX, float scaleY, float offsetX,
			float offsetY, float[] v, int offset)
	{
		v[offset] = (x + (value.x - x) * alpha) * scaleX + offsetX;
		v[offset + 1] = (y + (value.y - y) * alpha) * scaleY + offsetY;
	}
	
	public final Vec2 set(float x, float y)
	{
		this.x = x;
		this.y = y;
		return this;
	}
	
	@Override
	public final Vec2 set(Vec2 value)
	{
		x = value.x;
		y = value.y;
		return this;
	}
	
	public final Vec2 subtract(Vec2 v)
	{
		x -= v.x;
		y -= v.y;
		return this;
	}
	
	@Override
	public final String toString()
	{
		return "Vec2(" + x + ", " + y + ")";
	}
}
