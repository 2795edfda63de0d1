/*
 * Holds a mutable pair of ints compared by value, since equals and hashCode both use x and y.
 */
package com.ixledex.math;

/**
 * Mutable int pair.
 */
public class Vec2i
{
	public int x;
	public int y;
	
	public Vec2i()
	{
		this(0, 0);
	}
	
	public Vec2i(int x, int y)
	{
		super();
		this.x = x;
		this.y = y;
	}
	
	@Override
	public final boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Vec2i v = (Vec2i) obj;
		return v.x == x && v.y == y;
	}
	
	@Override
	public final int hashCode()
	{
		// 31 * x + y wraps on overflow but stays consistent with equals, e.g. (1, 2) hashes to 33.
		return 31 * x + y;
	}
	
	public final Vec2i set(int x, int y)
	{
		this.x = x;
		this.y = y;
		return this;
	}
	
	@Override
	public final String toString()
	{
		return "Vec2i(" + x + ", " + y + ")";
	}
}
