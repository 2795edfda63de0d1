package com.ixledex.math;

import com.ixledex.memory.MemoryAllocator;

/**
 * Plane a x + b y + c z + d = 0 with normal (a, b, c). distance() is signed, positive on the side
 * the normal points to, and a true distance while the normal has unit length, which
 * setFromNormal and setFromDirections ensure.
 */
public class Plane
{
	private final Vec3 normal = new Vec3(0, 0, 1);
	private float d;
	
	public Plane()
	{
		super();
	}
	
	public final float distance(Vec3 point)
	{
		return normal.dot(point) + d;
	}
	
	public final float getA()
	{
		return normal.x;
	}
	
	public final float getB()
	{
		return normal.y;
	}
	
	public final float getC()
	{
		return normal.z;
	}
	
	public final float getD()
	{
		return d;
	}
	
	/**
	 * The live normal of this plane, not a copy.
	 */
	public final Vec3 getNormal()
	{
		return normal;
	}
	
	/**
	 * Reflects the rotation in through this plane into out (out may be in): the mirror image of a
	 * rotation about axis a by angle t is the rotation about the mirrored axis by -t, i.e. the
	 * vector part v becomes 2 (v . n) n - v.
	 */
	public final Quat mirrorOrientation(Quat out, Quat in)
	{
		final float dot = 2 * (in.x * normal.x + in.y * normal.y + in.z * normal.z);
		return out.set(dot * normal.x - in.x, dot * normal.y - in.y, dot * normal.z - in.z, in.w);
	}
	
	/**
	 * Reflects the point in through this plane into out; out may be in.
	 */
	public final Vec3 mirrorPoint(Vec3 out, Vec3 in)
	{
		return out.addScale(in, normal, -2 * distance(in));
	}
	
	public final boolean projectAlongDirection(Vec3 out, Vec3 point, Vec3 direction)
	{
		return projectAlongDirection(out, point, direction, false);
	}
	
	/**
	 * Moves point along direction onto this plane, into out (out may be point or direction). Only
	 * forward along direction unless bothSides; when the plane cannot be reached that way, or the
	 * direction is parallel to it, out gets point unchanged and false is returned.
	 */
	public final boolean projectAlongDirection(Vec3 out, Vec3 point, Vec3 direction, boolean bothSides)
	{
		final float along = normal.dot(direction);
		final float t = along == 0 ? 0 : -distance(point) / along;
		final boolean projected = along != 0 && (bothSides || t >= 0);
		if (projected)
			out.addScale(point, direction, t);
		else
			out.set(point);
		return projected;
	}
	
	/**
	 * Closest point of this plane to point, into out; out may be point.
	 */
	public final Vec3 projectPoint(Vec3 out, Vec3 point)
	{
		return out.addScale(point, normal, -distance(point));
	}
	
	public final Plane set(Plane plane)
	{
		normal.set(plane.normal);
		d = plane.d;
		return this;
	}
	
	public final Plane setD(float d)
	{
		this.d = d;
		return this;
	}
	
	/**
	 * Plane through point spanned by the two directions; the normal is their normalized cross
	 * product.
	 */
	public final Plane setFromDirections(Vec3 direction1, Vec3 direction2, Vec3 point)
	{
		final Vec3 n = MemoryAllocator.allocVec3();
		n.cross(direction1, direction2);
		setFromNormal(n, point);
		MemoryAllocator.free(n);
		return this;
	}
	
	/**
	 * Plane through point with the normalized given normal.
	 */
	public final Plane setFromNormal(Vec3 normal, Vec3 point)
	{
		this.normal.normalize(normal);
		d = -this.normal.dot(point);
		return this;
	}
	
	/**
	 * Copies the normal as given, without normalizing it.
	 */
	public final Plane setNormal(Vec3 normal)
	{
		this.normal.set(normal);
		return this;
	}
	
	@Override
	public final String toString()
	{
		return "Plane(" + normal.x + ", " + normal.y + ", " + normal.z + ", " + d + ")";
	}
}
