package com.ixledex.opengl;

/**
 * The GL context behind an {@link IGLApi}; a binding without its own context object returns null.
 */
public interface IGLContext {
}
