package app.render;

import com.ixledex.gamekit.component.ModelComponent;
import com.ixledex.model.Motion;
import com.ixledex.model.asset.AsyncMotion;
import com.ixledex.model.asset.OnLoadListener;

/**
 * Lazy loader for a Motion instance out of an AsyncMotion and a ModelComponent. A referenced
 * ModelComponent needs a ModelInstance to hold the model to load the motion to.
 */
public final class AsyncMotionLoader implements OnLoadListener<AsyncMotion[]> {

  /** The index of the AsyncMotion in the motion array. */
  private final int motionIndex;

  /** The ModelComponent to work with. */
  private final ModelComponent modelComponent;

  public AsyncMotionLoader(int motionIndex, ModelComponent modelComponent) {
    this.motionIndex = motionIndex;
    this.modelComponent = modelComponent;
  }

  @Override
  public final void onLoad(AsyncMotion[] motions) {
    // motionIndex must lie within the array, or an ArrayIndexOutOfBoundsException is thrown. A
    // null motion schedules nothing.
    Motion result = motions[this.motionIndex].get();
    if (result != null) {
      // The setter runs when the model instance has loaded, so modelInstance must be non-null
      // here.
      this.modelComponent.modelInstance.onLoad(new AnimationSetter(result));
    }
  }
}
