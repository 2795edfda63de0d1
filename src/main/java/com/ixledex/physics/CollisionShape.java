package com.ixledex.physics;

import com.ixledex.math.Plane;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.model.GeometryData;
import com.ixledex.util.Array;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.Sphere;

/**
 * Collision shape.
 * 
 * To create a collision shape use the <code>create</code> methods of {@link PhysicWorld}.
 * 
 * @see CollisionObject
 * @see PhysicWorld
 */
public final class CollisionShape implements INative {
    /**
     * Underlying base type of the collision shape.
     */
    public static enum Type {
        /** Cubic collision shape. */
        box,

        /** Spherical collision shape. */
        sphere,

        /** Cylindrical collision shape, centered around Y-Axis. */
        cylinder,

        /**
         * Capsule collision shape: Cylindrical with half spheres on top and bottom, centered around Y-Axis.
         */
        capsule,

        /**
         * Convex collision shape consisting of approximating convex hull. @see PhysicWorld#createConvexHullCollisionShape(Vec3Array)
         */
        convexHull,

        /**
         * Shape consisting of triangles.
         */
        bvhTriangles,

        /** Infinite and flat collision plane. */
        plane,

        /** Composite collision shape consisting of several other collision shapes. */
        compound
    }

    /**
     * Fixed at construction; every type-specific method checks it first and throws
     * IllegalStateException on a mismatch.
     */
    private final Type type;
    /**
     * Native shape handle; 0 once destroy() has run.
     */
    private long shapeId;
    /**
     * Held only in this wrapper; the native shape is never given this transform here.
     */
    private final Transform transform;
    /**
     * Strong references to the child wrappers of a compound shape, null for all other types.
     */
    private final Array<CollisionShape> childShapes;

    /**
     * Internal constructor.
     * 
     * @see PhysicWorld
     */
    protected CollisionShape(final Type type, final long shapeId) {
        this.type = type;
        this.shapeId = shapeId;
        this.transform = new Transform();

        // The handle is checked before it is used, because the native shape is tagged with this
        // wrapper next.
        PhysicWorld.assertNotNull(shapeId);
        // The back-reference lets getCollisionShape turn a native id into this same wrapper
        // instead of a new one.
        nSetUserPointer(shapeId, this);

        // Only compound shapes get a list, so code touching childShapes must run after the
        // compound type check.
        childShapes = type != Type.compound ? null : new Array<>();
    }

    /**
     * Internal method.
     */
    protected static CollisionShape getCollisionShape(final long ptr) {
        // An id of 0 maps to null without calling into native code.
        return (ptr == 0) ? null : nGetUserPointer(ptr);
    }

    private static native void nAddCompoundChildShape(final long shapeId, final Transform transform, final long childShapeId);

    private static native void nCompoundClearChilds(final long shapeId);

    private static native void nDelete(final long shapeId);

    private static native void nGetBoxHalfExtents(final long shapeId, final Vec3 extents);

    private static native void nGetBvhTrianglesGeometry(final long shapeId, final GeometryBuilder geometryBuilder);

    private static native float nGetCapsuleHalfHeight(final long shapeId);

    private static native float nGetCapsuleRadius(final long shapeId);

    private static native long nGetCompoundChildShape(final long shapeId, final int index);

    private static native void nGetCompoundChildTransform(final long shapeId, final int index, final Transform transform);

    private static native int nGetCompoundNumChildShapes(final long shapeId);

    private static native float[] nGetConvexHullPoints(final long shapeId);

    private static native GeometryData nGetConvexHullVolume(final long shapeId);

    private static native float nGetCylinderHalfHeight(final long shapeId);

    private static native float nGetCylinderRadius(final long shapeId);

    private static native float nGetMargin(final long shapeId);

    private static native void nGetPlane(final long shapeId, final Plane plane);

    private static native float nGetSphereRadius(final long shapeId);

    private static native CollisionShape nGetUserPointer(final long shapeId);

    private static native boolean nSetBoxHalfExtents(final long shapeId, final Vec3 extents);

    private static native boolean nSetCapsuleSize(final long shapeId, final float radius, final float height);

    private static native boolean nSetCompoundChildTransform(final long shapeId, final int index, final Transform transform);

    private static native boolean nSetCylinderSize(final long shapeId, final float radius, final float height);

    private static native boolean nSetSphereRadius(final long shapeId, final float radius);

    private static native void nSetUserPointer(final long shapeId, final CollisionShape shape);

    /**
     * <b>Only usable for compound collision shapes!</b>
     * 
     * Adds a child shape to the compound shape at a relative transformation matrix. The child shape must not be a compound shape.
     * 
     * To remove all child shapes use method {@link #setCompoundShapeChilds(PhysicWorld, ConvexDecomposition)}.
     */
    public final void addChildShape(final Transform transform, final CollisionShape childShape) {
        // Children can only be added to a compound shape.
        if (type != Type.compound) throw new IllegalStateException();
        // Nesting is rejected: a compound child may not itself be a compound.
        if (childShape.type == Type.compound) throw new IllegalStateException();

        PhysicWorld.assertNotNull(shapeId);
        PhysicWorld.assertNotNull(transform);
        PhysicWorld.assertNotNull(childShape.shapeId);

        nAddCompoundChildShape(shapeId, transform, childShape.shapeId);

        // Keeping the child wrapper reachable here stops its finalizer from deleting the native
        // child while this compound still uses it.
        childShapes.add(childShape);
    }

    @Override
    public final void destroy() {
        // A shapeId of 0 marks a destroyed shape, so destroy() can run more than once, for example
        // again from finalize().
        if (shapeId != 0) {
            if (childShapes != null) {
                // Dropping the references lets the child wrappers be collected and finalized on
                // their own.
                childShapes.clear();
            }
            // The back-reference is cleared before the native shape is deleted.
            nSetUserPointer(shapeId, null);
            nDelete(shapeId);
            shapeId = 0;
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
        destroy();
    }

    /**
     * Fills the given box with the half extents of a box collision shape.
     */
    public final void getBox(final Box box) {
        if (type != Type.box) throw new IllegalStateException();

        PhysicWorld.assertNotNull(shapeId);

        // The native half extents go straight into the box maximum.
        nGetBoxHalfExtents(shapeId, box.getMax());

        // The box is centred at the origin, so min = -max; half extents (1, 2, 3) give min (-1,
        // -2, -3) and max (1, 2, 3).
        box.getMin().multiply(box.getMax(), -1);
    }

    /**
     * <b>Only usable for bvh triangles collision shapes!</b>
     * 
     * Returns triangle geometry of the bvh triangle collision shape.
     */
    public final GeometryData getBvhTriangles() {
        if (type != Type.bvhTriangles) throw new IllegalStateException();

        PhysicWorld.assertNotNull(shapeId);

        final GeometryBuilder builder = new GeometryBuilder();

        nGetBvhTrianglesGeometry(shapeId, builder);

        return builder.build();
    }

    public final void getCapsule(final Capsule capsule) {
        if (type != Type.capsule) throw new IllegalStateException();

        PhysicWorld.assertNotNull(shapeId);

        // The native side reports half heights; the Capsule is given the full height.
        final float halfHeight = nGetCapsuleHalfHeight(shapeId);

        final float radius = nGetCapsuleRadius(shapeId);

        capsule.setRadius(radius);
        capsule.setHeight(2 * halfHeight);

        final Vec3 bottom = MemoryAllocator.allocVec3();
        // The bottom sits one radius below the half height, at the tip of the lower cap:
        // halfHeight 1 and radius 0.5 give height 2 and bottom y = -1.5.
        bottom.set(0f, -halfHeight - radius, 0f);
        capsule.setBottom(bottom);
        MemoryAllocator.free(bottom);
    }

    /**
     * Returns a child shape of compound shapes.
     */
    public final CollisionShape getChildShape(final int index) {
        if (type != Type.compound) throw new IllegalStateException();

        PhysicWorld.assertNotNull(shapeId);
        // The index is checked against the native child count, not against childShapes.
        PhysicWorld.assertIndex(index, getNumChildShapes());

        // The child wrapper is found through the native back-reference; an id of 0 gives null.
        return getCollisionShape(nGetCompoundChildShape(shapeId, index));
    }

    public final void getChildTransform(final int index, final Transform transform) {
        if (type != Type.compound) throw new IllegalStateException();

        PhysicWorld.assertNotNull(shapeId);
        PhysicWorld.assertIndex(index, getNumChildShapes());
        PhysicWorld.assertNotNull(transform);

        nGetCompoundChildTransform(shapeId, index, transform);
    }

    /**
     * Internal method.
     * 
     * Returns the native collision shape id.
     */
    protected final long getCollisionShapeId() {
        return shapeId;
    }

    /**
     * Returns the convex hull array of convex collision shapes.
     * 
     * Every vector of the convex hull array defines a {@link Vec3} and position.
     */
    public final Vec3Array getConvexHull() {
        if (type != Type.convexHull) throw new IllegalStateException();

        PhysicWorld.assertNotNull(shapeId);

        // The hull comes back as a flat float array that is wrapped as a Vec3Array.
        final float[] entries = nGetConvexHullPoints(shapeId);

        PhysicWorld.assertResult(entries);

        return new Vec3Array(entries);
    }

    /**
     * Returns an complete geometry of the convex hull.
     */
    public final GeometryData getConvexHullVolume() {
        if (type != Type.convexHull) throw new IllegalStateException();

        PhysicWorld.assertNotNull(shapeId);

        final GeometryData geometry = nGetConvexHullVolume(shapeId);

        PhysicWorld.assertResult(geometry);

        return geometry;
    }

    public final void getCylinder(final Cylinder cylinder) {
        if (type != Type.cylinder) throw new IllegalStateException();

        PhysicWorld.assertNotNull(shapeId);

        final float halfHeight = nGetCylinderHalfHeight(shapeId);
        final float radius = nGetCylinderRadius(shapeId);

        // Full height is twice the native half height.
        cylinder.setHeight(2 * halfHeight);
        cylinder.setRadius(radius);

        final Vec3 bottom = MemoryAllocator.allocVec3();
        // Unlike the capsule there are no caps, so the bottom is at -halfHeight: halfHeight 2
        // gives height 4 and bottom y = -2.
        bottom.set(0f, -halfHeight, 0f);
        cylinder.setBottom(bottom);
        MemoryAllocator.free(bottom);

    }

    /**
     * Returns the collision margin of the collision shape.
     */
    public final float getMargin() {
        PhysicWorld.assertNotNull(shapeId);

        return nGetMargin(shapeId);
    }

    /**
     * <b>Only usable for compound collision shapes!</b>
     * 
     * Returns amount of child shapes.
     */
    public final int getNumChildShapes() {
        if (type != Type.compound) throw new IllegalStateException();

        PhysicWorld.assertNotNull(shapeId);

        return nGetCompoundNumChildShapes(shapeId);
    }

    /**
     * Returns the infinite plane of an infinite plane collision shape.
     */
    public final void getPlane(final Plane plane) {
        if (type != Type.plane) throw new IllegalStateException();

        PhysicWorld.assertNotNull(shapeId);

        nGetPlane(shapeId, plane);
    }

    /**
     * Fills the given sphere with the radius of a spherical collision shape, centered at origin.
     */
    public final void getSphere(final Sphere sphere) {
        if (type != Type.sphere) throw new IllegalStateException();

        PhysicWorld.assertNotNull(shapeId);

        sphere.setRadius(nGetSphereRadius(shapeId));
        // Sphere shapes are always reported as centred at the origin.
        sphere.setCenter(Vec3.ZERO);
    }

    /**
     * Returns the transformation matrix of the collision shape.
     */
    public final Transform getTransform(final Transform matrixTRS) {
        // Copies into the caller's instance and returns it, so no new Transform is allocated.
        matrixTRS.set(transform);
        return matrixTRS;
    }

    public final Type getType() {
        return type;
    }

    /**
     * Returns <code>true</code> if the collision shape is a convex collision shape.
     * 
     * @see #getType()
     */
    public final boolean isConvex() {
        // Convex means box, sphere, cylinder, capsule and convex hull; triangle meshes, planes and
        // compounds are not.
        boolean convex;

        switch (getType()) {
        case box:
        case sphere:
        case cylinder:
        case capsule:
        case convexHull:
            convex = true;
            break;

        case bvhTriangles:
        case plane:
        case compound:
            convex = false;
            break;

        // Reached only if a Type constant is added without being listed above.
        default:
            throw new IllegalStateException();
        }

        return convex;
    }

    protected final boolean setBoxShapeHalfExtents(final Vec3 extentsHalf) {
        if (getType() != Type.box) throw new IllegalStateException();

        PhysicWorld.assertNotNull(shapeId);
        PhysicWorld.assertNotNull(extentsHalf);

        // Returns the native result unchanged.
        return nSetBoxHalfExtents(shapeId, extentsHalf);
    }

    /**
     * <b>Only usable for capsule collision shapes!</b>
     * 
     * @param radius The new radius of the capsule.
     * @param height The new height of the capsule.
     * @return <code>true</code> if the operation is successfully
     */
    protected final boolean setCapsuleShapeSize(final float radius, final float height) {
        if (getType() != Type.capsule) throw new IllegalStateException();

        PhysicWorld.assertNotNull(shapeId);

        return nSetCapsuleSize(shapeId, radius, height);
    }

    /**
     * <b>Only usable for compound collision shapes!</b>
     * 
     * @param index The zero-based index of the child to change.
     * @param childTransform The new child transform matrix.
     * @return <code>true</code> if the operation is successfully
     */
    protected final boolean setCompoundShapeChildTransform(final int index, final Transform childTransform) {
        if (getType() != Type.compound) throw new IllegalStateException();

        PhysicWorld.assertNotNull(shapeId);
        PhysicWorld.assertNotNull(childTransform);
        // The index must be below the current native child count.
        PhysicWorld.assertIndex(index, getNumChildShapes());

        return nSetCompoundChildTransform(shapeId, index, childTransform);
    }

    /**
     * <b>Only usable for compound collision shapes!</b>
     * 
     * Removes all child shapes.
     * 
     * By passing a convex shape decomposition into this method, <br>
     * all convex hulls will be created as new compound child shapes.
     * 
     * @return <code>true</code> if the operation is successfully
     */
    protected final boolean setCompoundShapeChilds(final PhysicWorld world, final ConvexDecomposition convexDecomposition) {
        if (getType() != Type.compound) throw new IllegalStateException();

        PhysicWorld.assertNotNull(shapeId);

        // The native children and childShapes are cleared together so both lists keep the same
        // indices.
        nCompoundClearChilds(shapeId);
        childShapes.clear();

        // Passing null leaves the compound with no children.
        if (convexDecomposition != null) {
            CollisionShape childShape;
            Vec3Array convexHull;
            Vec3 offset;
            Transform transform;
            for (int i = 0; i < convexDecomposition.getNumConvexHulls(); i++) {
                convexHull = convexDecomposition.getConvexHull(i);
                offset = convexDecomposition.getOffset(i);

                // Each decomposed hull becomes a new convex hull shape, positioned at its offset
                // inside the compound.
                childShape = world.createConvexHullCollisionShape(convexHull);

                transform = new Transform();
                transform.setPosition(offset);

                addChildShape(transform, childShape);
            }
        }

        // Always returns true; failures show up as exceptions from the calls above.
        return true;
    }

    protected final boolean setCylinderShapeSize(final float radius, final float height) {
        if (getType() != Type.cylinder) throw new IllegalStateException();

        PhysicWorld.assertNotNull(shapeId);

        return nSetCylinderSize(shapeId, radius, height);
    }

    protected final boolean setSphereShapeRadius(final float radius) {
        if (getType() != Type.sphere) throw new IllegalStateException();

        PhysicWorld.assertNotNull(shapeId);

        return nSetSphereRadius(shapeId, radius);
    }

    /**
     * Sets the transformation matrix of the collision shape.
     */
    public final void setTransform(final Transform transform) {
        // Values are copied into the transform held since construction; the caller's instance is
        // not kept.
        this.transform.set(transform);
    }
}
