package com.ixledex.physics;

/**
 * Java object that owns a native object of the physics library.
 */
public interface INative {
    /**
     * Frees the native object; calling it again does nothing.
     */
    void destroy();
}
