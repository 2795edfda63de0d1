package app.render;

import com.ixledex.gamekit.GameScreen;
import com.ixledex.gamekit.component.UiComponent;
import com.ixledex.opengl.IGLApi;
import com.ixledex.pipeline.DelegatePipelineRenderable;
import com.ixledex.scene.SceneView;

/** Renders the UiComponent of the GameScreen, if there is one. */
public final class UiRenderable implements DelegatePipelineRenderable.GeometryExtRenderable {

  /** The GameScreen to work with. */
  private final GameScreen screen;

  public UiRenderable(GameScreen screen) {
    this.screen = screen;
  }

  @Override
  public final void render(IGLApi gl, SceneView view) {
    // The UI component is looked up on every render, so later changes are picked up. With none
    // set, nothing is drawn.
    UiComponent ui = this.screen.getUiComponent();
    if (ui != null) ui.render(gl, view);
  }
}
