package com.ixledex.physics.constraints;

import com.ixledex.math.Vec3;
import com.ixledex.physics.Constraint;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;

/**
 * Point to point constraint: a pivot of each body is held at the same place, the bodies turn
 * freely about it.
 */
public final class Point2PointConstraint extends Constraint {
    /**
     * @param rigidBodyB The second body, or null to pin <code>rigidBodyA</code> to the world
     * @param pivotInA The pivot in the space of body A
     * @param pivotInB The pivot in the space of body B; not used without body B
     */
    public Point2PointConstraint(final RigidBody rigidBodyA, final RigidBody rigidBodyB, final Vec3 pivotInA,
            final Vec3 pivotInB) {
        super(Type.point2Point, rigidBodyA, rigidBodyB);

        typedConstraintId = nAlloc(getCollisionObjectId(rigidBodyA),
                rigidBodyB != null ? getCollisionObjectId(rigidBodyB) : 0L, pivotInA, pivotInB);

        PhysicWorld.assertNotNull(typedConstraintId);
        Constraint.nSetUserPointer(typedConstraintId, this);
    }

    private static native long nAlloc(final long bodyA, final long bodyB, final Vec3 pivotInA, final Vec3 pivotInB);
}
