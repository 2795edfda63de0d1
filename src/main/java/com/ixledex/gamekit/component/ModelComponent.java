/*
 * Renders a model instance as an object's renderable: it exposes the instance for culling,
 * advances it each tick and destroys it asynchronously when the component is destroyed.
 */
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.math.Mat4x4;
import com.ixledex.model.ModelInstance;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.VolumeOptions;

/**
 * Model component.
 */
public final class ModelComponent extends RenderableComponent {
    private final Mat4x4 worldMatrix = new Mat4x4();
    @SerializableField(desc="", value="Model")
    public ModelInstance modelInstance;

    /* -- Property -- */

    @Override
    public final ICullableNode getRenderable() {
        return modelInstance;
    }

    /* -- Volume -- */

    @Override
    public final IVolume<?> getVolume(int options) {
        // The model is always asked without the oriented flag; the result is wrapped with the
        // object's world matrix only when options lack that flag, and returned unchanged when they
        // carry it.
        IVolume unorientedVolume = modelInstance.getVolume(VolumeOptions.withoutOrientedFlag(options));
        return VolumeOptions.hasOrientedFlag(options) ? unorientedVolume : OrientedVolume.of(unorientedVolume, getGameObject().getWorldMatrix(worldMatrix));
    }

    /* -- Component -- */
    
    @Override
    public final void update(long deltaTime) {
        modelInstance.update(deltaTime);
    }

    @Override
    public final void onDestroy() {
        modelInstance.destroyAsync();
    }
}
