/*
 * Supplies identity projection and modelview matrices, so geometry is drawn unaffected by any
 * camera; the passed scene view is ignored.
 */
package app.render;

import com.ixledex.math.Mat4x4;
import com.ixledex.pipeline.DelegatePipelineRenderable;
import com.ixledex.scene.SceneView;

/** Sets the matrices to identity. */
public final class IdentityViewable implements DelegatePipelineRenderable.Viewable {

  @Override
  public final void view(SceneView view, Mat4x4 projectionMatrix, Mat4x4 modelviewMatrix) {
    projectionMatrix.setIdentity();
    modelviewMatrix.setIdentity();
  }
}
