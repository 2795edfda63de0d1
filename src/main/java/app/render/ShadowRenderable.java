package app.render;

import com.ixledex.gamekit.component.ShadowPipelineComponent;
import com.ixledex.pipeline.DelegatePipelineRenderable;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;

/**
 * Delegate for rendering Geometry with a shadow pipeline without a material. The pipeline delegate
 * of the ShadowPipelineComponent is used to perform the scene traversal and rendering.
 */
public final class ShadowRenderable implements DelegatePipelineRenderable.GeometryRenderable {

  private ShadowPipelineComponent component;

  public ShadowRenderable(ShadowPipelineComponent component) {
    this.component = component;
  }

  @Override
  public final void render(Renderer renderer, SceneView view) {
    // A fixed "noMaterial" argument is passed for the shadow pass. The SceneView is ignored.
    this.component.pipelineDelegate.renderScene(renderer, "noMaterial");
  }
}
