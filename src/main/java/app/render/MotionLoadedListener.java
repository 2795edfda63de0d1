/*
 * Loads a finished motion into the model that AnimationLoadListener prepared, sharing that one
 * model across all of the component's motions.
 */
package app.render;

import com.ixledex.gamekit.component.AnimationComponent;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.asset.OnLoadListener;

final class MotionLoadedListener implements OnLoadListener {

  private AnimationLoadListener loader;
  private final Model mutableModel;

  MotionLoadedListener(AnimationLoadListener lazyLoader, Model mutableModel) {
    this.loader = lazyLoader;
    this.mutableModel = mutableModel;
  }

  @Override
  public final void onLoad(Object motion) {
    ((Motion) motion).load(this.mutableModel);
    // Fires after each single motion loads, each time passing the whole motions array; skipped
    // when the component has no motion-load handler.
    if (AnimationComponent.getMotionLoad(this.loader.component) != null)
      AnimationComponent.getMotionLoad(this.loader.component)
          .fireProgressLoad(this.loader.component.motions);
  }
}
