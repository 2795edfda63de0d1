package com.ixledex.physics;

/**
 * Told before and after every fixed simulation step of {@link PhysicWorld#update(long)}.
 */
public interface IStepListener {
    /**
     * @param stepTime The step time in milliseconds
     */
    void onPreStep(long stepTime);

    void onPostStep();
}
