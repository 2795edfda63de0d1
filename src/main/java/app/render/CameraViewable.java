package app.render;

import com.ixledex.camera.View;
import com.ixledex.gamekit.GameScreen;
import com.ixledex.math.Mat4x4;
import com.ixledex.pipeline.DelegatePipelineRenderable;
import com.ixledex.scene.SceneView;

/** Sets the matrices to the projection and modelview of the camera view of a GameScreen. */
public final class CameraViewable implements DelegatePipelineRenderable.Viewable {

  private final GameScreen screen;

  public CameraViewable(GameScreen screen) {
    this.screen = screen;
  }

  @Override
  public final void view(SceneView view, Mat4x4 projectionMatrix, Mat4x4 modelviewMatrix) {
    // The camera view is fetched on each call. Its matrices are written into the caller's matrices
    // rather than replacing them.
    View camView = this.screen.getCameraView();
    projectionMatrix.set(camView.projection.getPerspectiveMatrix());
    modelviewMatrix.set(camView.modelview.getMatrix());
  }
}
