/*
 * Hinges an object's rigid body to a fixed world frame built from a local pivot and axis, with an
 * optional motor. init creates the constraint only when the owner's collision object is a
 * RigidBody. Each onActivate recomputes both frames from the object's current world transform,
 * configures the motor and adds the constraint to the physics world, and onDeactivate removes it.
 */
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.annotation.Normalized;
import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.physics.Constraint;
import com.ixledex.physics.RigidBody;
import com.ixledex.physics.constraints.HingeConstraint;

/**
 * Hinge constraint component.
 */
public final class HingeConstraintComponent implements IConstraintComponent {
    @SerializableField(desc="Pivot in object local space", value="Pivot")
    public final Vec3 pivot = new Vec3();
    @Normalized
    @SerializableField(desc="Axis in object local space", value="Axis")
    public final Vec3 axis = new Vec3(0,1,0); // Y axis
    /**
     * Speed of the motor around the hinge axis. 0 to disable.
     */
    @SerializableField(desc="Speed of the motor around the hinge axis. 0 to disable.", value="Motor speed")
    public float motorSpeed = 0;
    private HingeConstraint constraint;
    private GameObject gameObject;

    /* -- IConstraintComponent -- */

    @Override
    public final GameObject getGameObject() {
        return gameObject;
    }

    @Override
    public final void init(GameObject gameObject) {
        this.gameObject = gameObject;
        // Reads the rigid body that the collision component creates in its own init, so that
        // component must already be initialized.
        if (gameObject.collision!=null && gameObject.collision.getCollisionObject() instanceof RigidBody) {
            RigidBody rigidBody = (RigidBody) gameObject.collision.getCollisionObject();
            Transform local = new Transform();
            Constraint.pivotAxisToTransform(local, pivot, axis);
            // No second body is given; the hinge's other frame is the world frame set on
            // activation.
            this.constraint = new HingeConstraint(rigidBody, null, local, null);
        }
    }

    @Override
    public final void start() {
    }

    @Override
    public final void onActivate() {
        if (constraint!=null) {
            // Local frame
            Transform objectTransform = new Transform();
            gameObject.getWorldTransform(objectTransform);
            Transform frameInA = new Transform();
            Constraint.pivotAxisToTransform(frameInA, pivot, axis);
            // World frame
            Transform world = new Transform();
            Vec3 worldAxis = new Vec3();
            // The world frame follows the object's pose at activation: for an object at (5,0,0)
            // rotated 90° about Z, axis (0,1,0) becomes about (-1,0,0) and pivot (0,0,0) becomes
            // (5,0,0).
            objectTransform.rotate(worldAxis, axis);
            worldAxis.normalize();
            Vec3 worldPivot = new Vec3();
            objectTransform.multiply(worldPivot, pivot);
            Constraint.pivotAxisToTransform(world, worldPivot, worldAxis);
            constraint.setFrames(frameInA, world);
            if (motorSpeed!=0) {
                // Any non-zero speed turns the motor on with a fixed maximum impulse of 100; a
                // speed of 0 turns it off.
                float maxMotorImpulse = 100;
                constraint.setMotorEnabled(true, motorSpeed, maxMotorImpulse);
            } else {
                constraint.setMotorEnabled(false);
            }
            gameObject.getGameScreen().getPhysic().addConstraint(constraint);
        }
    }

    @Override
    public final void onDeactivate() {
        if (constraint!=null) {
            gameObject.getGameScreen().getPhysic().removeConstraint(constraint);
        }
    }

    @Override
    public final void onDestroy() {
        this.constraint = null;
    }
}
