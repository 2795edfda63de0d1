package com.ixledex.scene;

import com.ixledex.opengl.IGLApi;

/**
 * Draws the content of a scene view each frame, after its picking.
 */
public interface ISceneViewRenderable {

	void render(IGLApi api, SceneView view);
}
