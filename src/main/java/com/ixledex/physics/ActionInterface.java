/*
 * Pairs a world and an action with a native counterpart that the constructor allocates and destroy
 * frees.
 */
package com.ixledex.physics;

final class ActionInterface implements INative {
    final PhysicWorld world;

    final IAction action;
    long pointer;

    public ActionInterface(final PhysicWorld world, final IAction action) {
        this.world = world;

        this.action = action;

        pointer = nAlloc(this);
    }

    private static native long nAlloc(final ActionInterface inst);

    private static native void nDelete(final long ptr);

    @Override
    public final void destroy() {
        if (pointer != 0) {
            nDelete(pointer);
            // Zeroing the pointer makes any later destroy call, including the one from finalize,
            // skip nDelete instead of freeing the same pointer twice.
            pointer = 0;
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
        destroy();
    }
}
