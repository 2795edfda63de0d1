/*
 * Sets the GL viewport from the View held by the given scene view each time it renders, drawing
 * nothing itself.
 */
package app.render;

import com.ixledex.opengl.IGLApi;
import com.ixledex.pipeline.DelegatePipelineRenderable;
import com.ixledex.scene.SceneView;

/** Sets the viewport to the associated view. */
public final class ViewportRenderable implements DelegatePipelineRenderable.GeometryExtRenderable {
  @Override
  public final void render(IGLApi gl, SceneView view) {
    view.getView().setViewport(gl.getGL());
  }
}
