package com.ixledex.visibility;

import com.ixledex.math.Interpolator;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;

/**
 * Vertical cylinder with the given {@link #radius} and {@link #height}.
 * The {@link #bottom} point represents the center of the cylinder bottom, from which it goes up by its height.
 */
public final class Cylinder implements IVolume<Cylinder> {

    /**
     * Center of the lower disc. The cylinder spans bottom.y to bottom.y + height.
     */
    private final Vec3 bottom;
    private float radius;
    private float height;

    public Cylinder(Vec3 bottom, float radius, float height) {
        this.bottom = bottom.clone();
        this.radius = radius;
        this.height = height;
    }

    public static Cylinder empty() {
        return new Cylinder(Vec3.ZERO, 0, 0);
    }

    /**
     * <p>Sets this cylinder to the sum of another scaled by a third.</p>
     * <p>This object = a + b * s.</p>
     */
    @Override
    public final Cylinder addScale(Cylinder a, Cylinder b, float s) {
        bottom.addScale(a.bottom, b.bottom, s);
        radius = a.radius + b.radius * s;
        height = a.height + b.height * s;
        return this;
    }

    /**
     * Gets a copy of this cylinder.
     *
     * @return A new cylinder with the same position, radius and height as this cylinder.
     */
    @Override
    public final Cylinder clone() {
        return new Cylinder(bottom, radius, height);
    }

    @Override
    public final Cylinder concatenate(Cylinder cylinder) {
        float cylinderMinY = MathFunc.min(bottom.y, cylinder.bottom.y);
        // With no caps, the top is bottom.y + height.
        float cylinderMaxY = MathFunc.max(bottom.y + height, cylinder.bottom.y + cylinder.height);
        float newCylinderHeight = cylinderMaxY - cylinderMinY;
        
        Vec3 a = MemoryAllocator.allocVec3();
        Vec3 b = MemoryAllocator.allocVec3();
        Vec3 o = MemoryAllocator.allocVec3();
        // Only the XZ offset between the axes matters for merging the two discs.
        a.set(bottom); a.y = 0;
        b.set(cylinder.bottom); b.y = 0;
        o.subtract(b, a);
        
        Cylinder result = Cylinder.empty();
        
        float sqrtLengthO = o.magnitude();
        float sqrtNeededRadiusOffset 
        = MathFunc.abs(radius - cylinder.radius);
        // Coincident axes always take this branch, since 0 never exceeds the radius difference, so
        // o is never rescaled from zero length.
        if (sqrtLengthO <= sqrtNeededRadiusOffset) {
            // Cases of one circle inside the other
            if (cylinder.radius < radius) {
                // 'this' circle is bigger
                result.set(this);
            } else {
                // 'cylinder' circle is bigger
                result.set(cylinder);
            }
        } else {
            // Cases when circle intersects
            //                 *
            //    O->     _.-'B `-._
            // * - -  _.-'.'  A     `-._
            //       <   .     o--o     >
            // * - -  `-._`-.._____..-'<
            //             `-._   _.-'
            //                 `*'

            float newRadius = (sqrtLengthO + radius + cylinder.radius) * 0.5f;
            // With radii 2 and 1 and axes 5 apart, newRadius is 4 and the center shifts 2 toward the
            // other axis. The result covers -2 to 6 along that line.
            o.magnitude(newRadius - radius);
            result.bottom.add(bottom, o);
            result.radius = newRadius;
        }
        result.bottom.y = cylinderMinY;
        // The height is the whole merged span, since there are no caps to subtract.
        result.height = newCylinderHeight;
        
        MemoryAllocator.free(a);
        MemoryAllocator.free(b);
        MemoryAllocator.free(o);
        
        return result;
    }

    @Override
    public final float distanceToPlane(Plane plane, boolean minimal) {
        Vec3 center = MemoryAllocator.allocVec3();
        getCenter(center);

        final Vec3 VERTICAL_VECTOR = Vec3.AXIS_Y;
        float distance = plane.distance(center);
        float dot = plane.getNormal().dot(VERTICAL_VECTOR);
        // This is the cylinder projected onto the normal: |dot| * height / 2 from the axis plus
        // sqrt(1 - dot²) * radius from the disc. A horizontal plane gives height / 2 and a
        // vertical one gives radius. It needs a unit normal, as Frustum.setPlane sets up.
        float distanceUpDown = MathFunc.abs(dot) * 0.5f * height;
        float distanceCrossSection 
        = MathFunc.sqrt(1 - dot * dot) * radius;

        MemoryAllocator.free(center);
        
        // With minimal this is the signed distance of the lowest point, otherwise of the
        // highest.
        return minimal ? distance - (distanceUpDown + distanceCrossSection) : distanceUpDown 
                                                                              + distanceCrossSection + distance;
    }

    public final Vec3 getBottom(Vec3 out) {
        out.set(bottom);
        return out;
    }

    public final Vec3 getCenter(Vec3 out) {
        out.set(bottom);
        out.y += 0.5f * height;
        return out;
    }

    public final float getHeight() {
        return height;
    }

    public final float getRadius() {
        return radius;
    }

    public final Vec3 getTop(Vec3 out) {
        out.set(bottom);
        out.y += height;
        return out;
    }


    @Override
    public final float getVolume() {
        return MathFunc.PI * radius * radius * height;
    }

    /**
     * Determines whether the cylinder is at least partly inside the frustum.
     *
     * @param frustum The frustum planes against which the cylinder should be tested.
     * @return {@code false} if the cylinder lays entirely outside the frustum and should be culled, {@code true} otherwise.
     */
    @Override
    public final boolean insideFrustum(Frustum frustum) {
        boolean result = true;

        Vec3 center = MemoryAllocator.allocVec3();
        getCenter(center);

        final Vec3 VERTICAL_VECTOR = Vec3.AXIS_Y;
        float distance, distanceUpDown, dot, distanceCrossSection;

        // The cylinder is culled when its whole projection is at
        // or behind any one plane.
        for (int i = 0; i < Frustum.NUM_PLANES; i++) {
            final Plane plane = frustum.getPlane(i);
            distance = plane.distance(center);
            dot = plane.getNormal().dot(VERTICAL_VECTOR);
            distanceUpDown = MathFunc.abs(dot) * 0.5f * height;
            distanceCrossSection = MathFunc.sqrt(1 - dot * dot) * radius;
            if (distance + distanceUpDown + distanceCrossSection <= 0) {
                result = false;
                break;
            }
        }

        MemoryAllocator.free(center);

        return result;
    }

    @Override
    public final Cylinder interpolate(Cylinder a, Cylinder b, float alpha) {
        bottom.interpolate(a.bottom, b.bottom, alpha);
        radius = Interpolator.interpolate(a.radius, b.radius, alpha);
        height = Interpolator.interpolate(a.height, b.height, alpha);
        return this;
    }

    /**
     * Determines whether the cylinder lays in front of, behind or across the plane.
     *
     * @param plane The plane against which to compare the cylinder.
     * @return {@link IntersectTest#Inside} if the cylinder lays entirely in front of the plane,
     * {@link IntersectTest#Outside} if it lays entirely behind it, {@link IntersectTest#Intersect} otherwise.
     */
    @Override
    public final IntersectTest intersectTest(Plane plane) {
        Vec3 center = MemoryAllocator.allocVec3();
        getCenter(center);

        final Vec3 VERTICAL_VECTOR = Vec3.AXIS_Y;
        float distance = plane.distance(center);
        float dot = plane.getNormal().dot(VERTICAL_VECTOR);
        float distanceUpDown = MathFunc.abs(dot) * 0.5f * height;
        float distanceCrossSection 
        = MathFunc.sqrt(1 - dot * dot) * radius;
        IntersectTest intersectTest;

        // Touching from the front counts as Inside, and touching from behind counts as Outside.
        if (distanceUpDown + distanceCrossSection + distance <= 0) {
            intersectTest = IntersectTest.Outside;
        } else if (distance - (distanceCrossSection + distanceUpDown) < 0) {
            intersectTest = IntersectTest.Intersect;
        } else {
            intersectTest = IntersectTest.Inside;
        }

        MemoryAllocator.free(center);

        return intersectTest;
    }

    @Override
    public final IntersectTest intersectTest(Cylinder cylinder) {
        // Only the horizontal offset of the axes counts here. Y overlap is checked separately
        // below.
        float difX = this.bottom.x - cylinder.bottom.x;
        float difZ = this.bottom.z - cylinder.bottom.z;
        float distanceXZ = MathFunc.sqrt(difX * difX + difZ * difZ);
        
        // If cylinders are far from each other in XZ, they do not intersect
        if (distanceXZ > this.radius + cylinder.radius) {
            return IntersectTest.Outside;
        }
        
        float thisCylinderTop = this.bottom.y + this.height;
        float otherCylinderTop = cylinder.bottom.y + cylinder.height;
        
        // Check the case where cylinders do not overlap on Y
        // We check whether other cylinder top is below this cylinder bottom
        // And whether this cylinder top is below other cylinder bottom
        if (cylinder.bottom.y > thisCylinderTop || otherCylinderTop < this.bottom.y
            || this.bottom.y > otherCylinderTop || thisCylinderTop < cylinder.bottom.y) {
            // Spans that only touch, with one top equal to the other bottom, pass this check and
            // end up as Intersect.
            return IntersectTest.Outside;
        }

        // Check the case where this cylinder lies inside the other cylinder:
        // strictly between its bottom and top, and close enough to its axis
        boolean isThisCylinderInsideOther 
        = this.bottom.y > cylinder.bottom.y && thisCylinderTop < otherCylinderTop && distanceXZ + this.radius 
                                                                                    < cylinder.radius;

        // Check the case where the other cylinder lies inside this cylinder:
        // strictly between our bottom and top, and close enough to our axis
        boolean isOtherCylinderInsideThis 
        = cylinder.bottom.y > this.bottom.y && otherCylinderTop < thisCylinderTop && distanceXZ 
                                                                                    + cylinder.radius < this.radius;

        // Inside needs strict containment at both Y ends and in XZ. A shared bottom or top, or
        // touching walls, gives Intersect.
        return isOtherCylinderInsideThis || isThisCylinderInsideOther ? IntersectTest.Inside
            : IntersectTest.Intersect;
    }

    /**
     * Determines how the cylinder lays relative to the frustum.
     *
     * @param frustum The frustum planes against which the cylinder should be tested.
     * @return {@link IntersectTest#Outside} if the cylinder lays entirely outside the frustum and should be culled,
     * {@link IntersectTest#Intersect} if it crosses a plane, {@link IntersectTest#Inside} otherwise.
     */
    @Override
    public final IntersectTest intersectTest(Frustum frustum) {
        Vec3 center = MemoryAllocator.allocVec3();
        getCenter(center);

        final Vec3 VERTICAL_VECTOR = Vec3.AXIS_Y;
        IntersectTest intersectTest = IntersectTest.Inside;
        float distance, distanceUpDown, dot, distanceCrossSection;

        for (int i = 0; i < Frustum.NUM_PLANES; i++) {
            final Plane plane = frustum.getPlane(i);
            distance = plane.distance(center);
            dot = plane.getNormal().dot(VERTICAL_VECTOR);
            distanceUpDown = MathFunc.abs(dot) * 0.5f * height;
            distanceCrossSection 
            = MathFunc.sqrt(1 - dot * dot) * radius;
            // Outside ends the loop. Intersect keeps checking, because a later plane can still
            // reject the cylinder.
            if (distanceUpDown + distanceCrossSection + distance <= 0) {
                intersectTest = IntersectTest.Outside;
                break;
            } else if (distance - (distanceCrossSection + distanceUpDown) < 0)
                intersectTest = IntersectTest.Intersect;
        }

        MemoryAllocator.free(center);

        return intersectTest;
    }

    @Override
    public final Vec3 limitInVolume(Vec3 out, Vec3 point) {
        Vec3 bottomToPoint = MemoryAllocator.allocVec3();

        bottomToPoint.subtract(point, bottom);
        bottomToPoint.y = 0; // Only the horizontal offset is limited by the radius
        // newY is read before out is written, so it stays correct when out and point are the same
        // vector. out.y is set last because add and set also write Y.
        float newY = MathFunc.clamp(point.y, bottom.y, bottom.y + height);
        // Beyond the radius, the horizontal offset is shortened onto the side wall. Radius 2 with
        // offset (3, 4), length 5, becomes (1.2, 1.6).
        if (bottomToPoint.magnitudeSqr() > radius * radius) {
            bottomToPoint.magnitude(radius);
            out.add(bottom, bottomToPoint);
        } else {
            out.set(point);
        }
        out.y = newY;

        MemoryAllocator.free(bottomToPoint);

        return out;
    }

    /**
     * Sets the bottom of the cylinder, as well as its radius and height values to those of the passed cylinder.
     *
     * @param cylinder The cylinder whose location is to be copied.
     * @return This cylinder, now located in the same place as the passed-in cylinder.
     */
    @Override
    public final Cylinder set(Cylinder cylinder) {
        bottom.set(cylinder.bottom);
        radius = cylinder.radius;
        height = cylinder.height;
        return this;
    }

    /**
     * Sets the position of the bottom of the cylinder, as well as its radius and height values to those specified.
     *
     * @param bottom The {@link Vec3} containing the XYZ values to set the bottom to.
     * @param radius The radius value to set the cylinder's radius to. This is the width of its circular ends in the
     *               X and Z axes.
     * @param height The Y axis value to set the cylinder's Y-axis height to.
     */
    public final void set(Vec3 bottom, float radius, float height) {
        this.bottom.set(bottom);
        this.radius = radius;
        this.height = height;
    }


    /**
     * Sets the position of the bottom of the cylinder.
     *
     * @param bottom The {@link Vec3} containing the XYZ position to set the bottom to.
     */
    public final void setBottom(Vec3 bottom) {
        this.bottom.set(bottom);
    }

    /**
     * Sets the height of the cylinder.
     */
    public final void setHeight(float height) {
        this.height = height;
    }

    /**
     * Sets the radius of the cylinder.
     */
    public final void setRadius(float radius) {
        this.radius = radius;
    }

    /**
     * <p>Subtracts cylinder b from cylinder a and stores the result in this object.</p>
     * <p>This object = a - b.</p>
     */
    @Override
    public final Cylinder subtract(Cylinder a, Cylinder b) {
        bottom.subtract(a.bottom, b.bottom);
        radius = a.radius - b.radius;
        height = a.height - b.height;
        return this;
    }

    /**
     * Converts the bottom coordinates, height and radius of the cylinder into an easily-readable String.
     *
     * @return A String containing the current properties of the cylinder.
     */
    @Override
    public final String toString() {
        return "Cylinder(" + bottom.x + ", " + bottom.y + ", " + bottom.z + "; " + height + "; " + radius + ")";
    }

    @Override
    public final Cylinder transform(Cylinder cylinder, Mat4x4 transform) {
        Vec3 p = MemoryAllocator.allocVec3();
        Vec3 a = MemoryAllocator.allocVec3();
        Mat4x4 matrix = MemoryAllocator.allocMat();

        cylinder.getCenter(p);
        // These are half-extents: radius sideways and half the height upward.
        a.set(cylinder.radius, cylinder.height * 0.5f, cylinder.radius);

        transform.multiply(p, p);
        matrix.set(transform);
        matrix.abs3x3();
        matrix.transform(a, a);

        radius = MathFunc.max(a.x, a.z);
        // An identity transform with radius 1 and height 4 gives half-extents (1, 2, 1), so radius
        // 1 and height 4 again. height must be set before the shift below uses it.
        height = a.y * 2;

        p.y += -height * 0.5f;
        bottom.set(p);

        MemoryAllocator.free(p);
        MemoryAllocator.free(a);
        MemoryAllocator.free(matrix);

        return this;
    }
}
