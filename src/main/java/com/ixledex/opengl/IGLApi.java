package com.ixledex.opengl;

import com.ixledex.scene.ISceneTarget;

/**
 * A GL binding as the engine sees it: the GL calls, the context they run in and the scene target
 * that owns them.
 */
public interface IGLApi {

	IGL getGL();

	IGLContext getGLContext();

	ISceneTarget getSceneTarget();
}
