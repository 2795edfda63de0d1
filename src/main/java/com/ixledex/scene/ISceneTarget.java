package com.ixledex.scene;

import com.ixledex.app.IApplication;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiName;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.IGLLoaderContext;
import com.ixledex.opengl.RenderLoop;

/**
 * The platform surface a scene is drawn on: it creates the GL context with the given capabilities
 * and calls the scene from its render loop.
 */
public interface ISceneTarget {

	IApplication getApplication();

	DisplayCapabilities getCapabilities();

	IComponent getComponent();

	IGLApi getGLApi();

	GLApiName getGLApiName();

	/**
	 * @return the context of the loader thread, or null when none was asked for.
	 */
	IGLLoaderContext getLoaderContext();

	RenderLoop getRenderLoop();

	IScene getScene();

	/**
	 * @param sharedLoader a context to share objects with, or null.
	 */
	void init(IScene scene, DisplayCapabilities capabilities, IGLApi sharedLoader);
}
