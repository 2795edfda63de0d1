package com.ixledex.physics;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;

/**
 * Rigid body: a collision object moved by forces, impulses and constraints. A mass of 0 makes it
 * static.
 * 
 * Two transformations belong to a rigid body: the world transformation of the body itself, whose
 * origin is the origin of its collision shape, and the transformation of its graphics, which is
 * the body transformation moved by the inverse of the collision shape transformation. A shape
 * placed at (0, 1, 0) thus lies one unit above the origin of the graphics.
 * 
 * @see PhysicWorld#createRigidBody(CollisionShape, Transform, float)
 */
public class RigidBody extends CollisionObject {
    private final PhysicWorld world;
    private final float mass;

    /**
     * Internal constructor.
     * 
     * @param synchWithRenderingGraphics <code>true</code> to give the graphics the transformation
     *        interpolated for rendering, <code>false</code> to read it from the body
     * @see PhysicWorld
     */
    protected RigidBody(final PhysicWorld world, final CollisionShape collisionShape, final float mass,
            final Transform transform, final boolean synchWithRenderingGraphics) {
        super(collisionShape, nAlloc(collisionShape.getCollisionShapeId(), mass, transform,
                collisionShape.getTransform(new Transform()), synchWithRenderingGraphics));
        this.world = world;
        this.mass = mass;
    }

    private static native long nAlloc(final long shapeId, final float mass, final Transform transform,
            final Transform shapeTransform, final boolean motionState);

    private static native void nApplyCentralImpulse(final long bodyId, final Vec3 impulse);

    private static native void nGetAngularVelocity(final long bodyId, final Vec3 velocity);

    private static native void nGetLinearVelocity(final long bodyId, final Vec3 velocity);

    private static native int nGetNumConstraintRefs(final long bodyId);

    private static native void nGetWorldTransform(final long bodyId, final Transform transform);

    private static native void nSetAngularFactor(final long bodyId, final Vec3 factor);

    private static native void nSetAngularVelocity(final long bodyId, final Vec3 velocity);

    private static native void nSetFriction(final long bodyId, final float friction);

    private static native void nSetKinematic(final long bodyId, final boolean kinematic);

    private static native void nSetLinearFactor(final long bodyId, final Vec3 factor);

    private static native void nSetRollingFriction(final long bodyId, final float friction);

    private static native void nSetWorldTransform(final long bodyId, final Transform transform);

    private static native void nStop(final long bodyId);

    public final void applyCentralImpulse(final Vec3 impulse) {
        PhysicWorld.assertNotNull(getCollisionObjectId());

        nApplyCentralImpulse(getCollisionObjectId(), impulse);
    }

    public final Vec3 getAngularVelocity(final Vec3 out) {
        PhysicWorld.assertNotNull(getCollisionObjectId());

        nGetAngularVelocity(getCollisionObjectId(), out);
        return out;
    }

    /**
     * Returns the constraints of the world that hold this body.
     */
    public final Constraint[] getConstraints() {
        return world.getConstraints(this);
    }

    public final Vec3 getLinearVelocity(final Vec3 out) {
        PhysicWorld.assertNotNull(getCollisionObjectId());

        nGetLinearVelocity(getCollisionObjectId(), out);
        return out;
    }

    public final float getMass() {
        return mass;
    }

    /**
     * Returns the number of constraints of the simulation that hold this body.
     */
    public final int getNumConstraints() {
        PhysicWorld.assertNotNull(getCollisionObjectId());

        return nGetNumConstraintRefs(getCollisionObjectId());
    }

    /**
     * Returns the world transformation of the body itself.
     */
    public final Transform getWorldTransform(final Transform out) {
        PhysicWorld.assertNotNull(getCollisionObjectId());

        nGetWorldTransform(getCollisionObjectId(), out);
        return out;
    }

    /**
     * Multiplies the angular velocity per axis: 0 blocks the rotation around the axis.
     */
    public final void setAngularFactor(final Vec3 factor) {
        PhysicWorld.assertNotNull(getCollisionObjectId());

        nSetAngularFactor(getCollisionObjectId(), factor);
    }

    public final void setAngularVelocity(final Vec3 velocity) {
        PhysicWorld.assertNotNull(getCollisionObjectId());

        nSetAngularVelocity(getCollisionObjectId(), velocity);
    }

    public final void setFriction(final float friction) {
        PhysicWorld.assertNotNull(getCollisionObjectId());

        nSetFriction(getCollisionObjectId(), friction);
    }

    /**
     * A kinematic body is moved by its transformation only and pushes the dynamic bodies away.
     */
    public final void setKinematic(final boolean kinematic) {
        PhysicWorld.assertNotNull(getCollisionObjectId());

        nSetKinematic(getCollisionObjectId(), kinematic);
    }

    /**
     * Multiplies the linear velocity per axis: 0 blocks the movement along the axis.
     */
    public final void setLinearFactor(final Vec3 factor) {
        PhysicWorld.assertNotNull(getCollisionObjectId());

        nSetLinearFactor(getCollisionObjectId(), factor);
    }

    public final void setRollingFriction(final float friction) {
        PhysicWorld.assertNotNull(getCollisionObjectId());

        nSetRollingFriction(getCollisionObjectId(), friction);
    }

    /**
     * Sets the world transformation of the body itself.
     */
    public final void setWorldTransform(final Transform transform) {
        PhysicWorld.assertNotNull(getCollisionObjectId());
        PhysicWorld.assertNotNull(transform);

        nSetWorldTransform(getCollisionObjectId(), transform);
    }

    /**
     * Clears the velocities and forces of the body.
     */
    public final void stop() {
        PhysicWorld.assertNotNull(getCollisionObjectId());

        nStop(getCollisionObjectId());
    }
}
