/*
 * Holds an object's motion assets and animation graph, and lets callers wait for motions that may
 * finish loading on another thread. Listeners go into a lazily created OnLoad through
 * addOnMotionLoadListener, and selectMotionOnLoad wraps a model and a motion index in an
 * AsyncMotionLoader that it registers the same way. init hooks an AnimationLoadListener onto the
 * owning object's model instance when that object's renderable is a ModelComponent.
 */
package com.ixledex.gamekit.component;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.model.asset.AsyncMotion;
import com.ixledex.model.asset.OnLoad;
import com.ixledex.model.asset.OnLoadListener;

import app.render.AnimationLoadListener;
import app.render.AsyncMotionLoader;

/**
 * Animation component.
 */
public final class AnimationComponent implements IComponent {
    @SerializableField(desc="", value="Animations")
    public AsyncMotion[] motions;
    @SerializableField(desc="", value="Anim graph")
    public AnimGraph animGraph;
    private OnLoad<AsyncMotion[]> motionLoad;
    private GameObject gameObject;

    /**
     * Returns null until the first listener has been added, because motionLoad is only created
     * then.
     */
    public static OnLoad getMotionLoad(AnimationComponent component) {
        return component.motionLoad;
    }

    /**
     * Media loading services might return animation which are not loaded immediately, as they can be loaded in another
     * thread. You can use this method to add a listener to resource loading.
     */
    public static void selectMotionOnLoad(final ModelComponent model, final AnimationComponent animationComponent, final int index) {
        // Rejects an index at or past the end: with three motions, index 3 throws, and a null
        // motions array fails here with NullPointerException.
        if (animationComponent.motions.length<=index) {
            throw new IllegalArgumentException();
        }
        animationComponent.addOnMotionLoadListener(new AsyncMotionLoader(index, model));
    }

    /* -- Property -- */

    public final synchronized void addOnMotionLoadListener(OnLoadListener<AsyncMotion[]> onLoad) {
        // The method is synchronized, so two threads adding the first listener share one OnLoad
        // and neither replaces the other's.
        if (motionLoad==null) {
            motionLoad = new OnLoad<>();
        }
        motionLoad.addOnLoadListener(onLoad);
    }

    /* -- Component -- */

    @Override
    public final GameObject getGameObject() {
        return gameObject;
    }

    @Override
    public final void init(GameObject gameObject) {
        this.gameObject = gameObject;
        if (gameObject.renderable instanceof ModelComponent) {
            ((ModelComponent) gameObject.renderable).modelInstance.onLoad(new AnimationLoadListener(this));
        }
    }

    @Override
    public final void start() {
    }

    @Override
    public final void onActivate() {
    }

    @Override
    public final void onDeactivate() {
    }

    @Override
    public final void onDestroy() {
    }
    
    public final void update(long deltaTime) {
    }
}
