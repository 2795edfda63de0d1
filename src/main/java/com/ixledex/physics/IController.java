package com.ixledex.physics;

/**
 * Group of physic objects that adds itself to and removes itself from a world.
 * 
 * @see PhysicWorld#addController(IController)
 */
public interface IController {
    void add(PhysicWorld world);

    /**
     * Returns <code>true</code> if the controller left the world.
     */
    boolean remove(PhysicWorld world);
}
