package com.ixledex.math;

/**
 * Circle in 3D: a centre, a radius and the normal of the plane it lies in.
 */
public class Circle
{
	private final Vec3 centre = new Vec3();
	private final Vec3 normal = new Vec3();
	private float radius;
	
	public Circle(Vec3 centre, float radius, Vec3 normal)
	{
		super();
		this.centre.set(centre);
		this.normal.set(normal);
		this.radius = radius;
	}
	
	public final Plane getPlane(Plane out)
	{
		return out.setFromNormal(normal, centre);
	}
	
	/**
	 * Closest point of the circle to point, into out (out may be point): point projected onto the
	 * circle's plane, then pushed out from the centre to the radius. A point on the axis has no
	 * closest point and gives the centre.
	 */
	public final Vec3 projectPoint(Vec3 out, Vec3 point)
	{
		final float along = normal.dot(point) - normal.dot(centre);
		final float normalSqr = normal.magnitudeSqr();
		out.subtract(point, centre);
		if (normalSqr != 0)
			out.addScale(out, normal, -along / normalSqr);
		out.normalize();
		return out.addScale(centre, out, radius);
	}
	
	@Override
	public final String toString()
	{
		return "Circle(" + centre + ", " + radius + ", " + normal + ")";
	}
}
