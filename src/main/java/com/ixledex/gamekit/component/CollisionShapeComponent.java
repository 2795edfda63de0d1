/*
 * Builds one physics object from a shape and keeps it in step with a game object. When sensor is
 * set it is a ghost object with no contact response; otherwise it is a rigid body, configured from
 * the object's RigidBodyComponent when there is one. Nothing is created when shape is null, and
 * the lifecycle and sync methods then do nothing. Activation adds the object to the screen's
 * physics world, deactivation removes its constraints and then the object, and destroy frees it.
 * Each step, updatePhysicSensor turns overlap changes into onEnter and onExit calls, and two
 * further methods copy poses between physics and engine.
 */
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.physics.CollisionObject;
import com.ixledex.physics.CollisionShape;
import com.ixledex.physics.GhostObject;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;
import com.ixledex.util.Array;

/**
 * Collision shape component.
 */
public final class CollisionShapeComponent implements ICollisionComponent {
    @SerializableField(desc="Collision shape", value="Shape")
    public CollisionShape shape = null;
    @SerializableField(desc="Sensors detects GameObject enter/exit, and does no generate collision", value="Sensor")
    public boolean sensor = false;
    private GameObject gameObject;
    private CollisionObject collisionObject;
    /**
     * Set only while updatePhysicTransform writes the object's pose, so updateRenderToPhysic skips
     * instead of pushing that same pose straight back into physics.
     */
    private boolean updatingTransform;
    /**
     * The overlap lists exist only for sensors; after each sensor step the previous list is set
     * from the current one, so the next step compares against it and each enter or exit is
     * reported once per change.
     */
    private Array<CollisionObject> currentOverlaps;
    private Array<CollisionObject> previousOverlaps;
    private ISensorListener[] sensorListeners;
    /**
     * Scratch values shared by every instance; each method fills them before reading them.
     */
    private static final Transform tempTransform = new Transform();
    private static final Vec3 tempScale = new Vec3();

    /* -- IGameObjectComponent -- */

    @Override
    public final GameObject getGameObject() {
        return gameObject;
    }

    @Override
    public final CollisionObject getCollisionObject() {
        return collisionObject;
    }

    @Override
    public final void init(GameObject gameObject) {
        this.gameObject = gameObject;
        if (shape!=null) {
            boolean isSensor = sensor;
            // Sensor listeners
            sensorListeners = isSensor ? new ISensorListener[0] : null;
            previousOverlaps = isSensor ? new Array<>() : null;
            currentOverlaps = isSensor ? new Array<>() : null;
            if (isSensor) {
                // Listeners are collected once, from the scripts present at init, and the
                // resulting array is kept for all later sensor steps.
                Array<ISensorListener> listeners = new Array<>();
                for (ScriptComponent s : gameObject.scripts) {
                    if (s instanceof ISensorListener) {
                        listeners.add((ISensorListener) s);
                    }
                }
                sensorListeners = new ISensorListener[listeners.size()];
                listeners.toArray(sensorListeners);
            }
            // Collision object
            Transform transform = new Transform();
            gameObject.getWorldTransform(transform);
            // The scale is set from null before the pose reaches physics; updatePhysicTransform
            // puts the engine's own scale back on poses coming the other way.
            transform.setScale(null);
            PhysicWorld physicWorld = gameObject.getGameScreen().getPhysic();
            CollisionObject collisionObject;
            if (isSensor) {
                // Collision sensors
                GhostObject sensorObject = physicWorld.createGhostObject(shape);
                sensorObject.setContactResponse(false);
                sensorObject.setTransform(transform);
                collisionObject = sensorObject;
            } else {
                // Collisions
                float mass = 0;
                // Without a RigidBodyComponent the body is created with mass 0 and none of the
                // settings below are applied.
                RigidBodyComponent rigidBodyComponent = gameObject.getComponent(RigidBodyComponent.class);
                if (rigidBodyComponent!=null) {
                    mass = rigidBodyComponent.mass;
                }
                RigidBody rigidBody = physicWorld.createRigidBody(shape, transform, mass);
                if (rigidBodyComponent!=null) {
                    if (rigidBodyComponent.kinematic) {
                        // A kinematic body must have mass 0: a kinematic component with mass 2
                        // makes init throw IllegalArgumentException.
                        if (mass!=0) {
                            throw new IllegalArgumentException();
                        }
                        rigidBody.setKinematic(rigidBodyComponent.kinematic);
                    }
                    rigidBody.setFriction(rigidBodyComponent.friction);
                    rigidBody.setRollingFriction(rigidBodyComponent.rollingFriction);
                    rigidBody.setLinearFactor(toVec3(rigidBodyComponent.translationMask));
                    rigidBody.setAngularFactor(toVec3(rigidBodyComponent.rotationMask));
                }
                rigidBody.setUserObject(gameObject);
                collisionObject = rigidBody;
            }
            this.collisionObject = collisionObject;
        }
    }

    /**
     * Each mask needs at least three entries; {true, false, true} gives (1, 0, 1), and a shorter
     * array throws ArrayIndexOutOfBoundsException.
     */
    private static Vec3 toVec3(boolean[] mask) {
        return new Vec3(
                mask[0]?1:0,
                mask[1]?1:0,
                mask[2]?1:0);
    }
    
    @Override
    public final void start() {
    }

    @Override
    public final void onActivate() {
        if (collisionObject!=null) {
            gameObject.getGameScreen().getPhysic().addCollisionObject(collisionObject);
        }
    }

    @Override
    public final void onDeactivate() {
        if (collisionObject!=null) {
            PhysicWorld physicWorld = gameObject.getGameScreen().getPhysic();
            // Constraints attached to the object are removed before the object itself.
            physicWorld.removeConstraints(collisionObject);
            physicWorld.removeCollisionObject(collisionObject);
        }
    }

    @Override
    public final void onDestroy() {
        if (collisionObject!=null) {
            PhysicWorld physicWorld = gameObject.getGameScreen().getPhysic();
            physicWorld.destroyCollisionObject(collisionObject);
            collisionObject = null;
        }
    }

    @Override
    public final void updateStep(long deltaTime) {
    }

    @Override
    public final void updatePhysicSensor() {
        // The exact class test means only a plain GhostObject, as init creates for sensors, is
        // handled here.
        if (collisionObject!=null && collisionObject.getClass()==GhostObject.class) {
            // PHYSIC -> SensorListener
            GhostObject sensorObject = (GhostObject) collisionObject;
            sensorObject.getPenetratingObjects(currentOverlaps);
            // Did objects left sensor ?
            for (int i=0; i<previousOverlaps.size(); i++) {
                CollisionObject contact = previousOverlaps.get(i);
                // An object in the previous list but missing from the current one has left; only
                // objects whose user object is a GameObject are reported to listeners.
                if (!currentOverlaps.contains(contact)) {
                    Object userObject = contact.getUserObject();
                    if (userObject instanceof GameObject) {
                        GameObject contactObject = (GameObject) userObject;
                        for (int l=0; l<sensorListeners.length; l++) {
                            // Each listener call is guarded, so an error from one listener is
                            // logged and the remaining listeners are still called.
                            try {
                                sensorListeners[l].onExit(contactObject);
                            } catch (Throwable error) {
                                gameObject.log(error);
                            }
                        }
                    }
                }
            }
            // Did objects entered sensor ?
            for (int i=0; i<currentOverlaps.size(); i++) {
                CollisionObject contact = currentOverlaps.get(i);
                // Mirror of the exit pass: objects present now but not in the previous list have
                // entered.
                if (!previousOverlaps.contains(contact)) {
                    Object userData = contact.getUserObject();
                    if (userData instanceof GameObject) {
                        GameObject contactObject = (GameObject) userData;
                        for (int l=0; l<sensorListeners.length; l++) {
                            try {
                                sensorListeners[l].onEnter(contactObject);
                            } catch (Throwable error) {
                                gameObject.log(error);
                            }
                        }
                    }
                }
            }
            // Update previous overlaps list
            previousOverlaps.set(currentOverlaps);
            // PHYSIC -> SensorListener
        }
    }

    @Override
    public final void updatePhysicTransform() {
        // Static and kinematic objects are skipped, so only dynamic ones write their physics pose
        // back to the engine.
        if (collisionObject!=null && !collisionObject.isStaticObject() && !collisionObject.isKinematicObject()) {
            // Physic -> ENGINE
            gameObject.getWorldTransform(tempTransform);
            // The engine scale is saved, the physics pose read into the same transform, then that
            // scale reapplied; an object scaled 2 keeps scale 2 after physics moves it.
            tempTransform.getScale(tempScale);
            collisionObject.getTransform(tempTransform);
            tempTransform.setScale(tempScale);
            updatingTransform = true;
            gameObject.setWorldTransform(tempTransform);
            updatingTransform = false;
            // Physic -> ENGINE
        }
    }

    @Override
    public final void updateRenderToPhysic() {
        if (collisionObject!=null && !updatingTransform) {
            // ENGINE -> Physic
            gameObject.getWorldTransform(tempTransform);
            tempTransform.setScale(null);
            collisionObject.setTransform(tempTransform);
            // ENGINE -> Physic
        }
    }
}
