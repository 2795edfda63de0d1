/*
 * Holds a mutable triple of ints that can be copied and printed.
 */
package com.ixledex.math;

/**
 * Mutable int triple.
 */
public class Vec3i implements Cloneable
{
	public int x;
	public int y;
	public int z;
	
	public Vec3i(int x, int y, int z)
	{
		super();
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	@Override
	public final Vec3i clone()
	{
		// Copies through the constructor instead of super.clone().
		return new Vec3i(x, y, z);
	}
	
	@Override
	public final String toString()
	{
		return "Vec3i(" + x + ", " + y + ", " + z + ")";
	}
}
