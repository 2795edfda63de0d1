package app.render;

import com.ixledex.gamekit.component.AnimationComponent;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AsyncMotion;
import com.ixledex.model.asset.OnLoadListener;

/**
 * Load listener that applies the animation graph and the motions of an AnimationComponent to the
 * loaded model.
 */
public final class AnimationLoadListener implements OnLoadListener {

  final AnimationComponent component;

  public AnimationLoadListener(AnimationComponent component) {
    this.component = component;
  }

  @Override
  public final void onLoad(Object modelInstance) {
    Model mutableModel = ((ModelInstance) modelInstance).getInternalModelIfLoaded();

    if (this.component.animGraph != null)
      mutableModel.getAnimationContext().setAnimGraph(this.component.animGraph);

    if (this.component.motions != null) {

      // The skeleton is duplicated before any motion loads, so the motions are loaded into this
      // model's own copy.
      if (mutableModel.skeleton != null) mutableModel.skeleton = mutableModel.skeleton.duplicate();

      // begin loading or getting the motions
      for (AsyncMotion motion : this.component.motions) {
        // get starts or fetches the motion. Each motion gets its own listener bound to this model.
        motion.get();
        motion.onLoad(new MotionLoadedListener(this, mutableModel));
      }
    }
  }
}
