package com.ixledex.physics;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;

/** Physics constraint. */
public abstract class Constraint implements INative {
    public enum Type {
        /** Hinge constraint. */
        hinge,

        /** Slider constraint. */
        slider,

        /** Point to point constraint. */
        point2Point,

        /** Cone twist constraint. */
        coneTwist,

        /** Spring constraint with 6 degrees of freedom. */
        dof6Spring,

        /** A gear constraint. */
        gear
    }

    /** For internal use. */
    public static long getCollisionObjectId(final RigidBody collisionObject) {
        // Exposes the package-internal id of the body so it can be handed to native constraint
        // code.
        return collisionObject.getCollisionObjectId();
    }

    /** For internal use. */
    protected static Constraint getConstraint(final long addr) {
        // An address of 0 maps to null without calling into native code.
        return addr == 0 ? null : Constraint.nGetUserPointer(addr);
    }

    /**
     * Builds a transform whose Z axis is the given axis and whose position is the pivot; the X and Y axes are chosen perpendicular to it.
     * 
     * @param transform Receives the result
     * @param pivot The pivot point relative to center
     * @param upwards Upwards orientation of the joints
     */
    public final static void pivotAxisToTransform(final Transform transform, final Vec3 pivot, final Vec3 upwards) {
        // upwards must be non-zero and unit length, or the axes are not orthonormal; a zero vector
        // divides by zero below.
        final Vec3 rotXAxis = new Vec3();
        final Vec3 rotYAxis = new Vec3();

        // sqrt(0.5) is about 0.707: if Z dominates, the X axis is built in the YZ plane, otherwise
        // in the XY plane, so the length divided by never gets small.
        if (MathFunc.abs(upwards.z) > MathFunc.sqrt(0.5f)) {
            final float unnormLength = upwards.y * upwards.y + upwards.z * upwards.z;
            final float length = 1f / MathFunc.sqrt(unnormLength);
            rotXAxis.set(0f, -upwards.z * length, upwards.y * length);
            // Y = upwards x X; for upwards (0, 0, 1) this gives X = (0, -1, 0) and Y = (1, 0, 0).
            rotYAxis.set(unnormLength * length, -upwards.x * rotXAxis.z, upwards.x * rotXAxis.y);
        }
        else {
            final float unnormLength = upwards.x * upwards.x + upwards.y * upwards.y;
            final float length = 1f / MathFunc.sqrt(unnormLength);
            rotXAxis.set(-upwards.y * length, upwards.x * length, 0f);
            // Same cross product upwards x X for the XY-plane case.
            rotYAxis.set(-upwards.z * rotXAxis.y, upwards.z * rotXAxis.x, unnormLength * length);
        }

        final Mat4x4 matrixTRS = new Mat4x4();
        // Indices 0-2, 4-6 and 8-10 hold the X, Y and Z axes and 12-14 the translation, one axis
        // per group of four.
        matrixTRS.m[0] = rotXAxis.x;
        matrixTRS.m[1] = rotXAxis.y;
        matrixTRS.m[2] = rotXAxis.z;

        matrixTRS.m[4] = rotYAxis.x;
        matrixTRS.m[5] = rotYAxis.y;
        matrixTRS.m[6] = rotYAxis.z;

        matrixTRS.m[8] = upwards.x;
        matrixTRS.m[9] = upwards.y;
        matrixTRS.m[10] = upwards.z;

        matrixTRS.m[12] = pivot.x;
        matrixTRS.m[13] = pivot.y;
        matrixTRS.m[14] = pivot.z;

        matrixTRS.m[15] = 1;

        transform.setMatrixTRS(matrixTRS);
    }

    private static native void nDelete(final long ptr);

    private static native float nGetBreakingImpulseThreshold(final long ptr);

    private static native boolean nGetEnabled(final long ptr);

    private static native Constraint nGetUserPointer(final long ptr);

    private static native void nSetBreakingImpulseThreshold(final long ptr, float force);

    private static native void nSetEnabled(final long ptr, final boolean enabled);

    public static native void nSetUserPointer(final long ptr, final Constraint constraint);

    private final Type type;

    private final RigidBody rigidBodyA;
    private final RigidBody rigidBodyB;

    /**
     * Stored only on the Java side; nothing in this class passes it to native code.
     */
    private boolean collisionBetweenLinkedBodies;

    /**
     * Pointer to the native constraint.
     */
    public long typedConstraintId;

    public Constraint(final Type type, final RigidBody rigidBodyA, final RigidBody rigidBodyB) {
        this.type = type;
        this.rigidBodyA = rigidBodyA;
        this.rigidBodyB = rigidBodyB;

        collisionBetweenLinkedBodies = false;
    }

    @Override
    public void destroy() {
        if (typedConstraintId != 0) {
            // The back-reference is cleared before deletion.
            nSetUserPointer(typedConstraintId, null);
            nDelete(typedConstraintId);
            // A second destroy() or the finalizer then does nothing.
            typedConstraintId = 0;
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
        destroy();
    }

    public final RigidBody getRigidBodyA() {
        return rigidBodyA;
    }

    public final RigidBody getRigidBodyB() {
        return rigidBodyB;
    }

    public final Type getType() {
        return type;
    }

    protected final long getTypedConstraintId() {
        return typedConstraintId;
    }

    /**
     * Returns the breaking impulse threshold.
     * 
     * @see #setBreakingImpulseThreshold(float)
     */
    public final float isBreakingImpulseThreshold() {
        return nGetBreakingImpulseThreshold(typedConstraintId);
    }

    /**
     * Returns <code>true</code> if collision between the linked bodies is set. <br>
     * 
     * @see #setCollisionBetweenLinkedBodys(boolean)
     */
    public final boolean isCollisionBetweenLinkedBodies() {
        return collisionBetweenLinkedBodies;
    }

    public final boolean isEnabled() {
        return nGetEnabled(typedConstraintId);
    }

    /**
     * Sets the minimal impulse that will have to be applied to this constraint in order for it to break.
     * 
     * @param breakingImpulseThreshold The minimal impulse required for the constraint to break
     */
    public final void setBreakingImpulseThreshold(final float breakingImpulseThreshold) {
        nSetBreakingImpulseThreshold(typedConstraintId, breakingImpulseThreshold);
    }

    /**
     * Sets whether the linked bodies collide with each other.
     * 
     * @param collisionBetweenLinkedBodies <i>true</i> to allow collision between linked bodies
     */
    public final void setCollisionBetweenLinkedBodys(final boolean collisionBetweenLinkedBodies) {
        this.collisionBetweenLinkedBodies = collisionBetweenLinkedBodies;
    }

    public final void setEnabled(final boolean enabled) {
        nSetEnabled(typedConstraintId, enabled);
    }
}
