package com.ixledex.pipeline;

import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;

/**
 * What a pipeline draws: the views and geometries its commands name by id.
 */
public interface IPipelineRenderable {
	public void destroy(IGL gl);

	/**
	 * Writes the view named id into the projection and modelview tops of glc.
	 */
	public void getView(GLc glc, SceneView view, String id);

	public void renderGeometry(Renderer renderer, SceneView view, String id);

	public void renderGeometryExt(IGLApi glApi, SceneView view, String id);
}
