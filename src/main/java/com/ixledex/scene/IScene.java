package com.ixledex.scene;

import com.ixledex.camera.Viewport;
import com.ixledex.opengl.IGLApi;

/**
 * What a scene target drives from its GL thread: set-up once a context exists, a loss of that
 * context, resizes and frames.
 */
public interface IScene {

	void init(IGLApi api);

	void onContextLost(IGLApi api);

	void render(IGLApi api);

	void reshape(IGLApi api, Viewport viewport);
}
