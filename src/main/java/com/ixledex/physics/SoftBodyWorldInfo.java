package com.ixledex.physics;

/**
 * Settings the soft bodies of a world share (gravity, broadphase, dispatcher); they belong to the
 * native world and end with it.
 * 
 * @see PhysicWorld#getSoftBodyWorldInfo()
 */
public final class SoftBodyWorldInfo {
    private final long softBodyWorldInfoId;

    /**
     * Internal constructor.
     * 
     * @see PhysicWorld
     */
    protected SoftBodyWorldInfo(final PhysicWorld world) {
        softBodyWorldInfoId = nAlloc(world.getDynamicsWorldId());

        PhysicWorld.assertNotNull(softBodyWorldInfoId);
    }

    private static native long nAlloc(final long dynamicsWorld);

    /**
     * Internal method.
     */
    protected final long getSoftBodyWorldInfoId() {
        return softBodyWorldInfoId;
    }
}
