package com.ixledex.opengl.helper;

import com.ixledex.opengl.IGLApi;

/**
 * Work queued to run on a thread whose GL context is current.
 */
public interface GLAction {

	void runInGLContext(IGLApi api);
}
