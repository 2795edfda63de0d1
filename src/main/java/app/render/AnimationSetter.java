package app.render;

import com.ixledex.animation.Animation;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.Motion;
import com.ixledex.model.asset.OnLoadListener;

/**
 * Modelloader class for setting the animation of the model to the model's animation with the name
 * of the animation in the motion object.
 */
final class AnimationSetter implements OnLoadListener {
  private final Motion motion;

  AnimationSetter(Motion motion) {
    this.motion = motion;
  }

  @Override
  public final void onLoad(Object loadable) {
    Model mutableModel = ((ModelInstance) loadable).getInternalModelIfLoaded();

    // The model's own animation is looked up by the motion's animation name. The Animation object
    // on the motion itself is not used.
    Animation animation = mutableModel.getAnimation(this.motion.animation.name);
    mutableModel.getAnimationContext().setAnimation(animation);
  }
}
