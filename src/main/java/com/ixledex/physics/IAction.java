package com.ixledex.physics;

/**
 * Action run by the world during every simulation step.
 * 
 * @see PhysicWorld#addAction(IAction)
 */
public interface IAction {
    /**
     * @param world The world that steps
     * @param deltaTime The step time in seconds
     */
    void updateAction(PhysicWorld world, float deltaTime);
}
