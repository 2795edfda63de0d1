/*
 * Feeds a rendering pipeline from a game screen by exposing the render queue's visible items as
 * boundables and its visible lights. Normal drawing renders each visible model instance with its
 * world matrix pushed on the modelview stack. It uses the picking options and a per-item color id
 * while picking, and otherwise uses the surface name and each item's lights. When physics debug
 * rendering is on, it draws the scene graph through the collision debug visitor instead, plus
 * contact points if a physics world exists.
 */
package app.render;

import com.ixledex.gamekit.GameScreen;
import com.ixledex.gamekit.component.PipelineComponent;
import com.ixledex.gamekit.util.PhysicRenderer;
import com.ixledex.light.Lights;
import com.ixledex.math.Mat4x4;
import com.ixledex.model.ModelInstance;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.util.Array;
import com.ixledex.util.Trees;
import com.ixledex.visibility.IBoundable;

public final class GameScreenDelegate implements PipelineComponent.PipelineDelegate {
  private GameScreen screen;

  public GameScreenDelegate(GameScreen screen) {
    this.screen = screen;
  }

  @Override
  public final Array<IBoundable> getSceneBoundable() {
    // Builds a new array on each call, in the same order as visibleItems.
    SceneRenderer queue = GameScreen.renderQueueOf(screen);
    Array<IBoundable> a = new Array();
    for(int i = 0; i < queue.visibleItems.size(); i++) {
      SceneRenderer.RenderItem item = queue.visibleItems.get(i);
      a.add(item.cullable);
    }
    return a;
  }

  @Override
  public final Lights<?> getSceneLights() {
    return GameScreen.renderQueueOf(screen).visibleLights;
  }

  @Override
  public final void renderScene(Renderer renderer, String surfaceName) {
    if(!GameScreen.debugRenderPhysicOf(screen)) {
      SceneRenderer queue = GameScreen.renderQueueOf(screen);
      boolean picking = queue.renderOptions.isPicking();
      Picker picker = queue.renderOptions.getPickingPicker();
      RenderOptions options;
      if(picking) {
        // The picking options copy shader use, render mode and bounding-volume settings from the
        // normal options each time. That way picking draws the geometry the same way normal
        // rendering does.
        queue.pickingOptions.setUseShader(queue.renderOptions.isUseShader());
        queue.pickingOptions.setRenderMode(queue.renderOptions.getRenderMode());
        queue.pickingOptions.setBoundingVolumeOptions(queue.renderOptions.getBoundingVolumeOptions());
        options = queue.pickingOptions;
      }
      else {
        options = queue.renderOptions;
        options.setSurface(surfaceName);
      }
      GLc gl = renderer.getCurrentContext().getGL().getGLc();
      MatrixStack modelview = gl.getModelview();
      for(int i = 0; i < queue.visibleItems.size(); i++) {
        SceneRenderer.RenderItem item = queue.visibleItems.get(i);
        Mat4x4 transform = item.worldMatrix;
        // Items without a world matrix draw under the current modelview. Push and pop are paired,
        // so the stack depth is unchanged after the loop.
        boolean hasWorldMatrix = transform != null;
        if(hasWorldMatrix) {
          modelview.push();
          modelview.multiply(transform);
        }
        if(picking) {
          if(picker != null)
            gl.setColor(picker.getColorId(item.cullable));
        }
        else
          options.setLights(item.lights);
        // This is an exact class check, so subclasses of ModelInstance are not drawn. Other
        // cullables still get their matrix pushed and popped but draw nothing.
        if(item.cullable.getClass() == ModelInstance.class)
          renderer.render(((ModelInstance) item.cullable).getModel(), options);
        if(hasWorldMatrix)
          modelview.pop();
      }
      // Resets the color to white so the last color id does not tint later drawing.
      if(picking && picker != null)
        gl.setColor(1f, 1f, 1f, 1f);
    }
    else {
      // The visitor holds the renderer only during the traversal. Afterwards the render state is
      // set back to default and the reference is cleared.
      GameScreen.collisionDebugVisitorOf(screen).renderer = renderer;
      GameScreen.collisionDebugVisitorOf(screen).renderer.setRenderState(
          GameScreen.collisionDebugVisitorOf(screen).renderState);
      Trees.visitIgnoreRoot(GameScreen.sceneGraphOf(screen),
          GameScreen.collisionDebugVisitorOf(screen));
      GameScreen.collisionDebugVisitorOf(screen).renderer
          .setRenderState(RenderState.RENDERSTATE_DEFAULT);
      GameScreen.collisionDebugVisitorOf(screen).renderer = null;
      if(GameScreen.physicWorldOf(screen) != null)
        PhysicRenderer.drawCollisionContactsDebug(renderer,
            GameScreen.physicWorldOf(screen));
    }
  }
}
