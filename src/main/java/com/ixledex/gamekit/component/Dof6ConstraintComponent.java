/*
 * Ties a six-degree-of-freedom spring constraint to an object's rigid body, and optionally to a
 * second object's rigid body. start builds the constraint only when the owner's collision object
 * is a RigidBody, using frames placed at the pivots. Each onActivate resets those frames, applies
 * the four limit vectors and the breaking threshold, then hands the constraint to the game
 * screen's delay inside a ConstraintAdder instead of adding it at once. onDeactivate removes it
 * from the physics world.
 */
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.physics.RigidBody;
import com.ixledex.physics.constraints.Dof6SpringConstraint;

import app.render.ConstraintAdder;

/**
 * Dof6Spring component.
 */
public final class Dof6ConstraintComponent implements IConstraintComponent {

    /**
     * Static accessor for the owner object, which is null until init has run.
     */
    public static GameObject getOwnerObject(Dof6ConstraintComponent c) {
        return c.gameObject;
    }
    
    /**
     * Other object the constraint applies to (optional).
     */
    @SerializableField(desc="Other object the constraint applies to (optional).", value="Object 2")
    public GameObject object2;
    /**
     * Anchor in object local space
     */
    @SerializableField(desc="Pivot in object local space", value="Pivot")
    public final Vec3 pivot = new Vec3();
    /**
     * Anchor in object 2 local space
     */
    @SerializableField(desc="Anchor in object 2 local space", value="Pivot 2")
    public final Vec3 pivot2 = new Vec3();
    /**
     * 0 to block translation on -axis
     */
    @SerializableField(desc="0 to block translation on -axis", value="Linear lower limit")
    public final Vec3 linearLowerLimit = new Vec3();
    /**
     * 0 to block translation on +axis
     */
    @SerializableField(desc="0 to block translation on +axis", value="Linear upper limit")
    public final Vec3 linearUpperLimit = new Vec3();
    /**
     * 0 to block rotation on -axis
     */
    @SerializableField(desc="0 to block rotation on -axis", value="Angular lower limit")
    public final Vec3 angularLowerLimit = new Vec3();
    /**
     * 0 to block rotation on +axis
     */
    @SerializableField(desc="0 to block rotation on +axis", value="Angular upper limit")
    public final Vec3 angularUpperLimit = new Vec3();
    /**
     * Applied only when non-zero; with the default 0 the constraint's own threshold is left
     * unchanged.
     */
    @SerializableField(desc="Impulse threshold to break to constraint. 0 for unbreakable.", value="Breaking threshold")
    public float breakingImpulseThreshold = 0;
    private Dof6SpringConstraint constraint;
    private GameObject gameObject;

    /* -- IConstraintComponent -- */

    @Override
    public final GameObject getGameObject() {
        return gameObject;
    }

    @Override
    public final void init(GameObject gameObject) {
        this.gameObject = gameObject;
    }

    @Override
    public final void start() {
        // Built in start rather than init; when this object has no rigid body no constraint exists
        // and the activation hooks do nothing.
        if (gameObject.collision!=null && gameObject.collision.getCollisionObject() instanceof RigidBody) {
            RigidBody bodyA = (RigidBody) gameObject.collision.getCollisionObject();
            Transform transformA = new Transform();
            transformA.setPosition(pivot);
            RigidBody bodyB = null;
            Transform transformB = null;
            // If object2 is missing or has no rigid body, bodyB and transformB stay null and the
            // constraint binds this body alone.
            if (object2!=null && object2.collision!=null && object2.collision.getCollisionObject() instanceof RigidBody) {
                bodyB = (RigidBody) object2.collision.getCollisionObject();
                transformB = new Transform();
                transformB.setPosition(pivot2);
            }
            this.constraint = new Dof6SpringConstraint(bodyA, bodyB, transformA, transformB);
        }
    }

    @Override
    public final void onActivate() {
        if (constraint!=null) {
            // Conform to engine transformation
            Transform transformA = new Transform();
            // Frames are rebuilt from the current pivots on every activation, each with only a
            // position set, so pivot edits made between activations take effect.
            transformA.setPosition(pivot);
            Transform transformB = null;
            if (constraint.getRigidBodyB()!=null) {
                transformB = new Transform();
                transformB.setPosition(pivot2);
            }
            constraint.setFrames(transformA, transformB);
            // Configuration
            constraint.setLinearLowerLimit(linearLowerLimit);
            // Per the field docs, a 0 bound blocks motion toward that side: lower (0,0,0) with
            // upper (1,0,0) lets the body slide only toward +X, up to 1.
            constraint.setLinearUpperLimit(linearUpperLimit);
            constraint.setAngularLowerLimit(angularLowerLimit);
            constraint.setAngularUpperLimit(angularUpperLimit);
            if (breakingImpulseThreshold!=0) {
                constraint.setBreakingImpulseThreshold(breakingImpulseThreshold);
            }
            // Adding goes through the screen's delay rather than straight to the physics world,
            // unlike the direct removal in onDeactivate.
            gameObject.getGameScreen().delay(new ConstraintAdder(this, constraint));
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
