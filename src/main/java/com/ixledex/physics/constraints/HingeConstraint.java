package com.ixledex.physics.constraints;

import com.ixledex.math.Transform;
import com.ixledex.physics.Constraint;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;

/**
 * Hinge constraint: the bodies turn about the Z axis of their frames, which stay joined.
 * 
 * @see Constraint#pivotAxisToTransform(Transform, com.ixledex.math.Vec3, com.ixledex.math.Vec3)
 */
public final class HingeConstraint extends Constraint {
    /**
     * @param rigidBodyB The second body, or null to hinge <code>rigidBodyA</code> to the world
     * @param frameInA The hinge frame in the space of body A
     * @param frameInB The hinge frame in the space of body B, or in world space without body B;
     *        null to take the place of frame A
     */
    public HingeConstraint(final RigidBody rigidBodyA, final RigidBody rigidBodyB, final Transform frameInA,
            final Transform frameInB) {
        super(Type.hinge, rigidBodyA, rigidBodyB);

        typedConstraintId = nAlloc(getCollisionObjectId(rigidBodyA),
                rigidBodyB != null ? getCollisionObjectId(rigidBodyB) : 0L, frameInA, frameInB);

        PhysicWorld.assertNotNull(typedConstraintId);
        Constraint.nSetUserPointer(typedConstraintId, this);
    }

    private static native long nAlloc(final long bodyA, final long bodyB, final Transform frameInA,
            final Transform frameInB);

    private static native void nEnableAngularMotor(final long ptr, final boolean enable, final float targetVelocity,
            final float maxMotorImpulse);

    private static native void nEnableMotor(final long ptr, final boolean enable);

    private static native void nSetFrames(final long ptr, final Transform frameInA, final Transform frameInB);

    /**
     * Sets the frames as in the constructor.
     */
    public final void setFrames(final Transform frameInA, final Transform frameInB) {
        PhysicWorld.assertNotNull(typedConstraintId);
        PhysicWorld.assertNotNull(frameInA);

        nSetFrames(typedConstraintId, frameInA, frameInB);
    }

    public final void setMotorEnabled(final boolean enable) {
        PhysicWorld.assertNotNull(typedConstraintId);

        nEnableMotor(typedConstraintId, enable);
    }

    /**
     * @param targetVelocity The angular speed the motor drives the hinge to
     * @param maxMotorImpulse The largest impulse of the motor per step
     */
    public final void setMotorEnabled(final boolean enable, final float targetVelocity, final float maxMotorImpulse) {
        PhysicWorld.assertNotNull(typedConstraintId);

        nEnableAngularMotor(typedConstraintId, enable, targetVelocity, maxMotorImpulse);
    }
}
