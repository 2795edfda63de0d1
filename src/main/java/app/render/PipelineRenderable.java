package app.render;

import com.ixledex.gamekit.component.PipelineComponent;
import com.ixledex.pipeline.DelegatePipelineRenderable;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;

/**
 * Delegate for rendering with a PipelineComponent. The attached pipeline delegate is used to
 * perform the scene traversal and rendering.
 */
public final class PipelineRenderable implements DelegatePipelineRenderable.GeometryRenderable {

  private PipelineComponent component;

  public PipelineRenderable(PipelineComponent component) {
    this.component = component;
  }

  @Override
  public final void render(Renderer renderer, SceneView view) {
    // The passed SceneView is not used. The second argument is taken from the component on every
    // render.
    this.component.pipelineDelegate.renderScene(
        renderer, PipelineComponent.getPipelineName(this.component));
  }
}
