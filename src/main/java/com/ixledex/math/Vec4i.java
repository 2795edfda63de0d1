/*
 * Four public int components with value equality, so instances can serve as hash keys.
 */
package com.ixledex.math;

/**
 * Mutable int quadruple.
 */
public class Vec4i
{
	public int x;
	public int y;
	public int z;
	public int w;
	
	public Vec4i()
	{
		super();
	}
	
	@Override
	public final boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Vec4i v = (Vec4i) obj;
		return v.x == x && v.y == y && v.z == z && v.w == w;
	}
	
	@Override
	public final int hashCode()
	{
		// Example: (1, 2, 3, 4) hashes to ((31 + 2) * 31 + 3) * 31 + 4 = 31810. Changing a field
		// after the instance is used as a hash key makes it unfindable.
		return ((31 * x + y) * 31 + z) * 31 + w;
	}
	
	public final Vec4i set(int x, int y, int z, int w)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
		return this;
	}
	
	@Override
	public final String toString()
	{
		return "Vec4i(" + x + ", " + y + ", " + z + ", " + w + ")";
	}
}
