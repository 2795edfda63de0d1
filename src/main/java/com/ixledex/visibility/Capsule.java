package com.ixledex.visibility;

import com.ixledex.math.Interpolator;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;

/**
 * Vertical capsule with the given {@link #radius} and {@link #height} (excluding the rounded caps).
 * The {@link #bottom} point represents the bottom of the vertical capsule, which starts at its rounded bottom and
 * goes up until it reaches its rounded top.
 */
public class Capsule implements IVolume<Capsule> {

    /**
     * Lowest point of the capsule, at the bottom of the lower cap. The segment between the cap
     * centers runs from bottom.y + radius to bottom.y + radius + height.
     */
    private final Vec3 bottom;

    private float radius;
    private float height;

    public Capsule(Vec3 bottom, float radius, float height) {
        // Cloned so that in-place updates of bottom (set, add, interpolate) cannot write into the
        // caller's vector. For empty() that vector is Vec3.ZERO.
        this.bottom = bottom.clone();
        this.radius = radius;
        this.height = height;
    }

    public static Capsule empty() {
        return new Capsule(Vec3.ZERO, 0, 0);
    }

    /**
     * <p>Sets this capsule to the sum of another scaled by a third.</p>
     * <p>This object = a + b * s.</p>
     */
    @Override
    public final Capsule addScale(Capsule a, Capsule b, float s) {
        bottom.addScale(a.bottom, b.bottom, s);
        radius = a.radius + b.radius * s;
        height = a.height + b.height * s;
        return this;
    }

    /**
     * Gets a copy of this capsule.
     *
     * @return A new capsule with the same position, height and radius as this capsule.
     */
    @Override
    public final Capsule clone() {
        return new Capsule(bottom, radius, height);
    }

    /**
     * Gets the minimal distance between the central segments of two capsules.
     *
     * @param capsule The capsule from which to get the distance.
     * @return The distance between the central segments of both capsules.
     */
    public final float closestDistance(Capsule capsule) {
        // Get the ends of both segments
        Vec3 aBottom = MemoryAllocator.allocVec3();
        Vec3 aTop = MemoryAllocator.allocVec3();
        Vec3 bBottom = MemoryAllocator.allocVec3();
        Vec3 bTop = MemoryAllocator.allocVec3();

        // Moving half of height from the center reaches the two cap centers, so a1..a2 and b1..b2
        // are the vertical core segments. With bottom y 0, radius 1 and height 2, they run from y
        // 1 to y 3.
        Vec3 a1 = this.getCenter(aBottom).add(0, -this.height / 2, 0);
        Vec3 a2 = this.getCenter(aTop).add(0, this.height / 2, 0);
        Vec3 b1 = capsule.getCenter(bBottom).add(0, -capsule.height / 2, 0);
        Vec3 b2 = capsule.getCenter(bTop).add(0, capsule.height / 2, 0);

        // Clamp Ys to align the shortest line between 2D segments
        float a1y = a1.y;
        float a2y = a2.y;
        float b1y = b1.y;
        float b2y = b2.y;
        // Each end is pulled into the other segment's Y range and then back into its own, which
        // puts both pairs at the closest heights. For a over 0..2 and b over 5..8, the ends land
        // on 2 and 5, a gap of 3. For a over 0..4 and b over 2..6, a1 and b1 both land on 2,
        // leaving only the horizontal distance. The clamps use the heights saved above, so the
        // writes below do not change them. They need height not to be negative.
        float resA1 = MathFunc.clamp(MathFunc.clamp(a1.y, b1y, b2y), a1y, a2y);
        float resA2 = MathFunc.clamp(MathFunc.clamp(a2.y, b1y, b2y), a1y, a2y);
        float resB1 = MathFunc.clamp(MathFunc.clamp(b1.y, a1y, a2y), b1y, b2y);
        float resB2 = MathFunc.clamp(MathFunc.clamp(b2.y, a1y, a2y), b1y, b2y);
        a1.y = resA1;
        a2.y = resA2;
        b1.y = resB1;
        b2.y = resB2;

        // Find minimal distance between points of aligned segments
        float result = MathFunc.min(
            MathFunc.min(a1.distance(b1), a1.distance(b2)),
            MathFunc.min(a2.distance(b1), a2.distance(b2))
        );

        MemoryAllocator.free(aBottom);
        MemoryAllocator.free(aTop);
        MemoryAllocator.free(bBottom);
        MemoryAllocator.free(bTop);
        return result;
    }

    @Override
    public final Capsule concatenate(Capsule capsule) {
        // The merged span runs from the lower bottom to the higher top, with both caps counted
        // through getTotalHeight.
        float capsuleMinY = MathFunc.min(bottom.y, capsule.bottom.y);
        float capsuleMaxY 
        = MathFunc.max(bottom.y + getTotalHeight(), capsule.bottom.y + capsule.getTotalHeight());
        float capsuleHeight = capsuleMaxY - capsuleMinY;
        
        Vec3 a = MemoryAllocator.allocVec3();
        Vec3 b = MemoryAllocator.allocVec3();
        Vec3 o = MemoryAllocator.allocVec3();
        // Y is zeroed on both bottoms, so o holds only the horizontal offset between the axes and
        // the radii are merged as circles in the XZ plane.
        a.set(bottom); a.y = 0;
        b.set(capsule.bottom); b.y = 0;
        o.subtract(b, a);
        
        Capsule result = Capsule.empty();
        
        float sqrtLengthO = o.magnitude();
        float sqrtNeededRadiusOffset = MathFunc.abs(radius - capsule.radius);
        // Here the smaller circle lies inside the larger one, and the larger capsule is kept.
        // Coincident axes always land here, because 0 never exceeds the absolute radius
        // difference, so the else branch never rescales a zero-length o.
        if (sqrtLengthO <= sqrtNeededRadiusOffset) {
            // Cases of one circle inside the other
            if (capsule.radius < radius) {
                // 'this' circle is bigger
                result.set(this);
            } else {
                // 'capsule' circle is bigger
                result.set(capsule);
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

            float newRadius = (sqrtLengthO + radius + capsule.radius) * 0.5f;
            // The new radius is half the width from far edge to far edge, and the center moves
            // from this axis toward the other by newRadius - radius. With radii 1 and 1 and axes 4
            // apart, newRadius is 3 and the shift is 2, to the midpoint.
            o.magnitude(newRadius - radius);
            result.bottom.add(bottom, o);
            result.radius = newRadius;
        }
        // Both branches take Y and height from a source capsule or from empty(), so the vertical
        // extent is overwritten here once the radius is known.
        result.bottom.y = capsuleMinY;
        // This is the span minus two caps of the new radius, floored at 0. A span of 6 with radius
        // 3 gives height 0, and any larger radius makes the result taller than the span.
        result.height = MathFunc.max(capsuleHeight - 2 * result.radius, 0);
        
        MemoryAllocator.free(a);
        MemoryAllocator.free(b);
        MemoryAllocator.free(o);
        
        return result;
    }

    /**
     * Gets the distance from the plane to the center of the capsule, shifted by the capsule's extent along the plane
     * normal.
     *
     * @param plane          The plane against which to compare the capsule.
     * @param minimal If {@code true}, the extent is subtracted from the distance, otherwise it is added.
     * @return The shifted distance between the plane and the capsule.
     */
    @Override
    public final float distanceToPlane(Plane plane, boolean minimal) {
        Vec3 center = MemoryAllocator.allocVec3();
        getCenter(center);

        final Vec3 VERTICAL_VECTOR = Vec3.AXIS_Y;
        float distance = plane.distance(center);
        // Half the core segment projected onto the plane normal, plus the radius, which the
        // capsule reaches in every direction.
        float distanceUpDown 
        = MathFunc.abs(plane.getNormal().dot(VERTICAL_VECTOR)) * 0.5f * height + radius;

        MemoryAllocator.free(center);

        // With minimal this is the signed distance of the lowest point along the normal,
        // otherwise of the highest.
        return minimal ? distance - distanceUpDown : distance + distanceUpDown;
    }

    public final Vec3 getBottom(Vec3 out) {
        out.set(bottom);
        return out;
    }

    /**
     * Gets the center point of the capsule.
     *
     * @return The center of the capsule, halfway between its bottom and its top.
     */
    public final Vec3 getCenter(Vec3 out) {
        out.set(bottom);
        // bottom is the lowest point, so the center sits half of height + 2 * radius above it.
        out.y += getTotalHeight() / 2;
        return out;
    }

    /**
     * @return The height of the cylindrical area of the capsule, excluding the round ends.
     */
    public final float getHeight() {
        return height;
    }

    /**
     * @return The radius of the capsule.
     */
    public final float getRadius() {
        return radius;
    }

    public final Vec3 getTop(Vec3 out) {
        out.set(bottom);
        out.y += getTotalHeight();
        return out;
    }

    public final float getTotalHeight() {
        return height + 2 * radius;
    }

    /**
     * Gets the volume of the capsule, which is equal to the sum of its cylinder and the sphere formed by its round ends.
     *
     * @return The volume of this capsule.
     */
    @Override
    public final float getVolume() {
        // Cylinder πr²h plus the sphere of both caps, 4/3·πr³. Radius 1 and height 2 give about
        // 6.28 + 4.19 = 10.47.
        return MathFunc.PI * radius * radius * height + radius * radius * radius * 4.1887903f;
    }

    /**
     * Determines whether the capsule is at least partly inside the frustum.
     *
     * @param frustum The frustum planes against which the capsules should be tested.
     * @return {@code false} if the capsule lays entirely outside the frustum and should be culled, {@code true} otherwise.
     */
    @Override
    public final boolean insideFrustum(Frustum frustum) {
        boolean result = true;

        Vec3 center = MemoryAllocator.allocVec3();
        getCenter(center);

        final Vec3 VERTICAL_VECTOR = Vec3.AXIS_Y;
        float distance, distanceUpDown;

        // The inside is the positive side of every plane.
        for (int i = 0; i < Frustum.NUM_PLANES; i++) {
            final Plane plane = frustum.getPlane(i);
            distance = plane.distance(center);
            distanceUpDown = MathFunc.abs(plane.getNormal().dot(VERTICAL_VECTOR))
                             * 0.5f * height + radius;
            // A distance plus extent of exactly 0, touching from behind, also counts as outside.
            if (distance + distanceUpDown <= 0) {
                result = false;
                break;
            }
        }

        MemoryAllocator.free(center);

        return result;
    }

    /**
     * <p>Linearly interpolates between capsule a (when alpha is 0) and capsule b (when alpha is 1),
     * then stores the result in this object.</p>
     *
     * <p>This object = (1 - alpha) * a + alpha * b.</p>
     */
    @Override
    public final Capsule interpolate(Capsule a, Capsule b, float alpha) {
        bottom.interpolate(a.bottom, b.bottom, alpha);
        radius = Interpolator.interpolate(a.radius, b.radius, alpha);
        height = Interpolator.interpolate(a.height, b.height, alpha);
        return this;
    }

    /**
     * Determines whether the capsule lays in front of, behind or across the plane.
     *
     * @param plane The plane against which to compare the capsule.
     * @return {@link IntersectTest#Inside} if the capsule lays entirely in front of the plane,
     * {@link IntersectTest#Outside} if it lays entirely behind it, {@link IntersectTest#Intersect} otherwise.
     */
    @Override
    public final IntersectTest intersectTest(Plane plane) {
        Vec3 center = MemoryAllocator.allocVec3();
        getCenter(center);

        final Vec3 VERTICAL_VECTOR = Vec3.AXIS_Y;
        float distance = plane.distance(center);
        float distanceUpDown
        = MathFunc.abs(plane.getNormal().dot(VERTICAL_VECTOR)) * 0.5f * height + radius;
        IntersectTest result;

        // Touching from the front, with the lowest point exactly at 0, counts as Inside.
        if (distance + distanceUpDown <= 0) {
            result = IntersectTest.Outside;
        } else if (distance - distanceUpDown < 0) {
            result = IntersectTest.Intersect;
        } else {
            result = IntersectTest.Inside;
        }

        MemoryAllocator.free(center);

        return result;
    }

    /**
     * Determines whether this capsule intersects the passed capsule.
     *
     * @param capsule The capsule which this object should be tested against.
     * @return {@link IntersectTest#Outside} if the capsules are apart, {@link IntersectTest#Inside} if one is inside the
     * other, {@link IntersectTest#Intersect} otherwise.
     */
    @Override
    public IntersectTest intersectTest(Capsule capsule) {
        float distance = closestDistance(capsule);
        IntersectTest intersectTest = IntersectTest.Intersect;
        // Distances are between core segments, so each cap acts as a sphere of its radius. With
        // radii 3 and 1, above 4 is Outside, below 2 is Inside, and 2 to 4 is Intersect.
        if (distance > this.radius + capsule.radius) intersectTest = IntersectTest.Outside;
        else if (distance
            < MathFunc.max(this.radius, capsule.radius) - MathFunc.min(this.radius, capsule.radius))
            intersectTest = IntersectTest.Inside;
        return intersectTest;
    }

    /**
     * Determines how the capsule lays relative to the frustum.
     *
     * @param frustum The frustum planes against which the capsules should be tested.
     * @return {@link IntersectTest#Outside} if the capsule lays entirely outside the frustum and should be culled,
     * {@link IntersectTest#Intersect} if it crosses a plane, {@link IntersectTest#Inside} otherwise.
     */
    @Override
    public final IntersectTest intersectTest(Frustum frustum) {
        Vec3 center = MemoryAllocator.allocVec3();
        getCenter(center);

        final Vec3 VERTICAL_VECTOR = Vec3.AXIS_Y;
        IntersectTest intersectTest = IntersectTest.Inside;
        float distance, distanceUpDown;

        for (int i = 0; i < Frustum.NUM_PLANES; i++) {
            final Plane plane = frustum.getPlane(i);
            distance = plane.distance(center);
            distanceUpDown = MathFunc.abs(plane.getNormal().dot(VERTICAL_VECTOR))
                             * 0.5f * height + radius;
            // Outside ends the loop at once. Intersect does not, because a later plane can still
            // reject the whole capsule.
            if (distance + distanceUpDown <= 0) {
                intersectTest = IntersectTest.Outside;
                break;
            } else if (distance - distanceUpDown < 0) intersectTest = IntersectTest.Intersect;
        }

        MemoryAllocator.free(center);

        return intersectTest;
    }

    /**
     * Gets the closest point inside the bounds of the capsule to a specified point.
     *
     * @param point The point from which to get a nearby point inside the capsule.
     * @return The closest point within the bounds to the specified point.
     */
    @Override
    public final Vec3 limitInVolume(Vec3 out, Vec3 point) {
        Vec3 center = MemoryAllocator.allocVec3();
        getCenter(center);

        float bottomRoundCenterY = bottom.y + radius;
        // The point is above the upper cap center, bottom.y + totalHeight - radius, so the upper
        // sphere gives the nearest point.
        if (point.y > bottom.y + getTotalHeight() - radius) {
            // Use sphere test on top round section
            center.y += 0.5f * height;
            Sphere sphere = new Sphere(center, radius);
            sphere.limitInVolume(out, point);
        } else {
            // Use sphere test on bottom round section
            center.y += -0.5f * height;
            // Below the lower cap center the lower sphere applies. A point exactly at either cap
            // center height goes to the cylinder.
            if (point.y < bottomRoundCenterY) {
                Sphere sphere = new Sphere(center, radius);
                sphere.limitInVolume(out, point);
            }
            // Use cylinder test on square section
            else {
                // center now sits on the lower cap center, which is exactly where the cylindrical
                // section starts, so it serves as the Cylinder's bottom.
                Cylinder cylinder = new Cylinder(center, radius, height);
                cylinder.limitInVolume(out, point);
            }
        }

        MemoryAllocator.free(center);

        return out;
    }

    /**
     * Sets the position of the capsule's bottom, radius and height values to those of the passed capsule.
     *
     * @param capsule The capsule whose location is to be copied.
     * @return This capsule, now located in the same place as the passed-in capsule.
     */
    @Override
    public final Capsule set(Capsule capsule) {
        bottom.set(capsule.bottom);
        radius = capsule.radius;
        height = capsule.height;
        return this;
    }

    /**
     * Sets the position of the bottom of the capsule, as well as its radius and height values to those specified.
     *
     * @param bottom The {@link Vec3} containing the XYZ values to set the bottom to.
     * @param radius The radius value to set the capsule's radius to. This is the width of its semispherical ends in the
     *               X and Z axes.
     * @param height The Y axis value to set the capsule's Y-axis height to. This is the height of its cylindrical main
     *               section.
     */
    public final void set(Vec3 bottom, float radius, float height) {
        this.bottom.set(bottom);
        this.radius = radius;
        this.height = height;
    }

    /**
     * Sets the position of the bottom of the capsule.
     *
     * @param bottom The {@link Vec3} containing the XYZ position to set the bottom to.
     */
    public final void setBottom(Vec3 bottom) {
        this.bottom.set(bottom);
    }

    /**
     * Sets the height of the capsule.
     */
    public final void setHeight(float height) {
        this.height = height;
    }

    /**
     * Sets the radius of the capsule.
     */
    public final void setRadius(float radius) {
        this.radius = radius;
    }

    /**
     * <p>Subtracts capsule b from capsule a and stores the result in this object.</p>
     * <p>This object = a - b.</p>
     */
    @Override
    public Capsule subtract(Capsule a, Capsule b) {
        bottom.subtract(a.bottom, b.bottom);
        radius = a.radius - b.radius;
        height = a.height - b.height;
        return this;
    }

    /**
     * Converts the capsule's radius, height and X, Y and Z values into an easily-readable String.
     *
     * @return A formatted String containing the current values of the capsule.
     */
    @Override
    public final String toString() {
        return new StringBuilder("Capsule")
                   .append("(").append(bottom.x)
                   .append(", ").append(bottom.y)
                   .append(", ").append(bottom.z)
                   .append("; ").append(height)
                   .append("; ").append(radius)
                   .append(")").toString();
    }

    /**
     * Transforms (scale, rotates and translates) the passed capsule by a matrix, the result is saved in this
     * object for chaining
     * <p>
     * This object = capsule * matrix.
     */
    @Override
    public final Capsule transform(Capsule capsule, Mat4x4 transform) {
        Vec3 point = MemoryAllocator.allocVec3();
        Vec3 dimensions = MemoryAllocator.allocVec3();
        Mat4x4 matrix = MemoryAllocator.allocMat();

        capsule.getCenter(point);
        // These are half-extents of the whole capsule: radius sideways and half the total height
        // upward, so the caps are included.
        dimensions.set(capsule.radius, capsule.getTotalHeight() * 0.5f, capsule.radius);

        transform.multiply(point, point);
        matrix.set(transform);
        matrix.abs3x3();
        matrix.transform(dimensions, dimensions);

        // radius must be set first, because height uses it and getTotalHeight below uses both. An
        // identity transform with radius 1 and height 2 gives half-extents (1, 2, 1), so radius 1
        // and height (2 - 1) * 2 = 2.
        radius = MathFunc.max(dimensions.x, dimensions.z);
        // Floored at 0 when the vertical half-extent is below the new radius.
        height = MathFunc.max((dimensions.y - radius) * 2, 0);

        // The transformed center moves down by half the new total height to become the bottom.
        point.y += -getTotalHeight() * 0.5f;
        bottom.set(point);

        MemoryAllocator.free(point);
        MemoryAllocator.free(dimensions);
        MemoryAllocator.free(matrix);

        return this;
    }
}
