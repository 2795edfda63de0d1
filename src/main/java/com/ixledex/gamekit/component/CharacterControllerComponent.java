/*
 * Puts a physics character controller under a game object and keeps the two transforms in step.
 * init builds the controller from height, radius and mass, places it at the object's world
 * transform and tags the character body with the object. onActivate adds the controller to the
 * screen's physics world and onDeactivate removes it. Each step, updatePhysicTransform copies the
 * physics pose to the object, and updateRenderToPhysic teleports the controller to the object's
 * pose unless that copy is in progress.
 */
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.annotation.Positive;
import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.gamekit.util.CharacterControllerDynamic;
import com.ixledex.math.Transform;
import com.ixledex.physics.CollisionObject;
import com.ixledex.physics.PhysicWorld;

/**
 * Character controller component.
 */
public final class CharacterControllerComponent implements ICollisionComponent {
    @Positive(strict = true)
    @SerializableField(desc="Height of the character capsule", value="Height")
    public float height;
    @SerializableField(desc="Mass of the character", value="Mass")
    public float mass;
    @Positive(strict = true)
    @SerializableField(desc="Radius of the character capsule", value="Radius")
    public float radius;
    @SerializableField(desc="Character is rolling when moving", value="Rolling")
    public boolean rolling = false;
    /**
     * Scratch transform shared by every instance; each sync method fills it before reading it.
     */
    private static final Transform tempTransform = new Transform();
    private CharacterControllerDynamic controller;
    private GameObject gameObject;
    private boolean syncingTransform;
    
    public final CharacterControllerDynamic getCharacterController() {
        return controller;
    }

    /* -- Property -- */

    @Override
    public final CollisionObject getCollisionObject() {
        // Reports the rolling body as this component's collision object, not the character body
        // that init tags with the game object.
        return controller.getRollingBody();
    }

    /* -- IGameObjectComponent -- */

    @Override
    public final GameObject getGameObject() {
        return gameObject;
    }

    @Override
    public final void init(GameObject gameObject) {
        this.gameObject = gameObject;
        Transform transform = new Transform();
        gameObject.getWorldTransform(transform);
        PhysicWorld physicWorld = gameObject.getGameScreen().getPhysic();
        // Height, radius and mass are read only here, so editing these fields later does not
        // change an existing controller.
        controller = new CharacterControllerDynamic(physicWorld, height, radius, mass);
        controller.teleport(transform);
        controller.getCharacterBody().setUserObject(gameObject);
        controller.setCharacterRolling(rolling);
    }

    @Override
    public final void start() {
    }

    @Override
    public final void onActivate() {
        gameObject.getGameScreen().getPhysic().addController(controller);
    }

    @Override
    public final void onDeactivate() {
        gameObject.getGameScreen().getPhysic().removeController(controller);
    }

    @Override
    public final void onDestroy() {
        controller = null;
    }

    @Override
    public final void updatePhysicTransform() {
        // Physic -> ENGINE
        controller.getTransform(tempTransform);
        // While this flag is set, updateRenderToPhysic does nothing, so a call reached through
        // setWorldTransform cannot teleport the controller back onto the pose it just reported.
        syncingTransform = true;
        gameObject.setWorldTransform(tempTransform);
        syncingTransform = false;
        // Physic -> ENGINE
    }

    @Override
    public final void updateRenderToPhysic() {
        if (!syncingTransform) {
            // ENGINE -> Physic
            gameObject.getWorldTransform(tempTransform);
            controller.teleport(tempTransform);
            // ENGINE -> Physic
        }
    }

    @Override
    public final void updatePhysicSensor() {
    }

    @Override
    public final void updateStep(long deltaTime) {
    }
}
