package com.ixledex.opengl;

import com.ixledex.opengl.helper.GLAction;

/**
 * A second GL context, sharing objects with the render context, whose thread runs queued actions
 * (uploads) outside the frame.
 */
public interface IGLLoaderContext {

	boolean isRunning();

	void runInGLContext(GLAction action);

	void start();

	void stop();
}
