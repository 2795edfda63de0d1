package com.ixledex.physics.constraints;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.physics.Constraint;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;

/**
 * Constraint with 6 degrees of freedom: the translation and rotation of frame B in frame A are
 * kept between a lower and an upper limit per axis. A lower limit above the upper one frees the
 * axis.
 */
public final class Dof6SpringConstraint extends Constraint {
    /**
     * @param rigidBodyB The second body, or null to tie <code>rigidBodyA</code> to the world
     * @param frameInA The frame in the space of body A
     * @param frameInB The frame in the space of body B, or in world space without body B; null to
     *        take the place of frame A
     */
    public Dof6SpringConstraint(final RigidBody rigidBodyA, final RigidBody rigidBodyB, final Transform frameInA,
            final Transform frameInB) {
        super(Type.dof6Spring, rigidBodyA, rigidBodyB);

        typedConstraintId = nAlloc(getCollisionObjectId(rigidBodyA),
                rigidBodyB != null ? getCollisionObjectId(rigidBodyB) : 0L, frameInA, frameInB);

        PhysicWorld.assertNotNull(typedConstraintId);
        Constraint.nSetUserPointer(typedConstraintId, this);
    }

    private static native long nAlloc(final long bodyA, final long bodyB, final Transform frameInA,
            final Transform frameInB);

    private static native void nSetAngularLowerLimit(final long ptr, final Vec3 limit);

    private static native void nSetAngularUpperLimit(final long ptr, final Vec3 limit);

    private static native void nSetFrames(final long ptr, final Transform frameInA, final Transform frameInB);

    private static native void nSetLinearLowerLimit(final long ptr, final Vec3 limit);

    private static native void nSetLinearUpperLimit(final long ptr, final Vec3 limit);

    /**
     * Sets the frames as in the constructor.
     */
    public final void setFrames(final Transform frameInA, final Transform frameInB) {
        PhysicWorld.assertNotNull(typedConstraintId);
        PhysicWorld.assertNotNull(frameInA);

        nSetFrames(typedConstraintId, frameInA, frameInB);
    }

    /**
     * Lower rotation limits in radians.
     */
    public final void setAngularLowerLimit(final Vec3 limit) {
        PhysicWorld.assertNotNull(typedConstraintId);

        nSetAngularLowerLimit(typedConstraintId, limit);
    }

    /**
     * Upper rotation limits in radians.
     */
    public final void setAngularUpperLimit(final Vec3 limit) {
        PhysicWorld.assertNotNull(typedConstraintId);

        nSetAngularUpperLimit(typedConstraintId, limit);
    }

    public final void setLinearLowerLimit(final Vec3 limit) {
        PhysicWorld.assertNotNull(typedConstraintId);

        nSetLinearLowerLimit(typedConstraintId, limit);
    }

    public final void setLinearUpperLimit(final Vec3 limit) {
        PhysicWorld.assertNotNull(typedConstraintId);

        nSetLinearUpperLimit(typedConstraintId, limit);
    }
}
