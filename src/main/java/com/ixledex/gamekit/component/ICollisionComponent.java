package com.ixledex.gamekit.component;

import com.ixledex.physics.CollisionObject;

/**
 * A component that gives its game object a body in the screen's physic world.
 */
public interface ICollisionComponent extends IComponent {

	/**
	 * @return the body, or null when there is none.
	 */
	CollisionObject getCollisionObject();

	/**
	 * Reports the objects that entered or left a sensor; called after each physic step.
	 */
	void updatePhysicSensor();

	/**
	 * Copies the body's transform to the game object (physic to engine).
	 */
	void updatePhysicTransform();

	/**
	 * Copies the game object's transform to the body (engine to physic).
	 */
	void updateRenderToPhysic();

	/**
	 * Called before each physic step with the step time in milliseconds.
	 */
	void updateStep(long msElapsed);
}
