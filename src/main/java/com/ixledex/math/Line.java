package com.ixledex.math;

/**
 * Infinite line through an origin along a unit direction.
 */
public class Line
{
	private final Vec3 origin = new Vec3();
	private final Vec3 direction = new Vec3(0, 0, 1);
	
	public Line()
	{
		super();
	}
	
	/**
	 * Signed distance from the origin to the projection of point on this line.
	 */
	public final float distanceAlongLine(Vec3 point)
	{
		return direction.x * (point.x - origin.x) + direction.y * (point.y - origin.y) + direction.z * (point.z - origin.z);
	}
	
	/**
	 * The live direction of this line, of unit length, not a copy.
	 */
	public final Vec3 getDirection()
	{
		return direction;
	}
	
	/**
	 * The live origin of this line, not a copy.
	 */
	public final Vec3 getOrigin()
	{
		return origin;
	}
	
	/**
	 * Sets the origin and the direction, normalized.
	 */
	public final Line setDirection(Vec3 origin, Vec3 direction)
	{
		this.origin.set(origin);
		this.direction.normalize(direction);
		return this;
	}
	
	@Override
	public final String toString()
	{
		return "Line(" + origin + ", " + direction + ")";
	}
}
