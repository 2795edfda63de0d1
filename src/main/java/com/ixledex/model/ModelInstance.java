/*
 * Wraps a fixed root Model whose first child is a copy of a source, either an AsyncModel resource
 * or another ModelInstance's loaded model. The instanciate methods only record the source and set
 * dirty; applyPendingInstance, called from isLoaded, getVolume, update and destroyAsync, later
 * swaps in the duplicate once the source has loaded. Transform, visibility and culling calls go to
 * the root, so they work before loading, while LOD calls reach the loaded child. Releasing the old
 * child happens either directly with a GL context or through Renderer.recycle.
 */
package com.ixledex.model;

import com.ixledex.IxleDex;
import com.ixledex.animation.KeyFrame;
import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.asset.OnLoad;
import com.ixledex.model.asset.OnLoadListener;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.spline.SplineAnimator;
import com.ixledex.util.Array;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.ILod;
import com.ixledex.visibility.IVolume;

import app.render.ModelDestroyer;

public final class ModelInstance implements ITransformable, IDestroyable, ICullableNode, ILod, Cloneable, Comparable<ModelInstance> {

	/**
	 * Source instance; each instanciate overload sets one source and clears the other, so at most
	 * one of this and fromModel is non-null.
	 */
	private ModelInstance fromInstance;

	private AsyncModel fromModel;
	private SplineAnimator animator;

	/**
	 * duplicateAssets and keepAnimations record how the current child was duplicated, so
	 * releaseModels frees exactly the data that copy owns; keepTransforms is the caller's request
	 * for the next load.
	 */
	private boolean keepTransforms, duplicateAssets, keepAnimations;
	/**
	 * Read by isLoaded and update outside the lock, hence volatile.
	 */
	private volatile boolean dirty;

	public RenderOptions renderOptions;

	private String instanceName;

	private final OnLoad<ModelInstance> loadListeners;

	/**
	 * Root node that is never replaced; loaded copies are attached and detached as its children.
	 */
	private final Model model;

	public ModelInstance() {
		this(null);
	}

	public ModelInstance(final String name) {
		this.instanceName = name;
		this.loadListeners = new OnLoad<ModelInstance>();
		// preinit internal model
		this.model = new Model(new AssetManager());
		this.model.name = name;
		// A single key at time 0 gives the root an identity transform, so callers can position the
		// instance before anything loads.
		KeyFrame<Transform> keyFrames = new KeyFrame<Transform>(1);
		keyFrames.insert(0.0F, new Transform());
		this.model.setTransforms(keyFrames);
		this.model.initialize();
		this.model.update(0L);
		// The root owns no assets; applyPendingInstance lends it the loaded child's assets.
		this.model.assets = null;
	}

	@SuppressWarnings("unchecked")
	private final synchronized void applyPendingInstance() {
		Model result = null;
		if (dirty) {
			// Must run before the flags below are overwritten, since it reads duplicateAssets and
			// keepAnimations of the previous child.
			releaseModels((IGL) null);
			if (fromModel != null) {
				result = fromModel.get();
				if (result != null) {
					duplicateAssets = true;
					keepAnimations = keepTransforms;
					result = result.duplicate(duplicateAssets, true, true, keepAnimations);
				}
			} else if (fromInstance != null) {
				result = fromInstance.getInternalModelIfLoaded();
				if (result != null) {
					duplicateAssets = false;
					keepAnimations = false;
					result = result.duplicate(duplicateAssets, false, false, keepAnimations);
				}
			}
			// When the source is not loaded yet, dirty stays true and the next call retries; with
			// no source at all, as after destroyAsync, the root simply stays empty.
			if (result != null) {
				model.assets = result.assets;
				model.addChild(result);
				model.onAnimationChanged();
				model.onHierarchyChanged();
				model.update(0L);
				dirty = false;
			}
		}
	}

	private final void setFromModel(final AsyncModel resource) {
		if (fromModel != resource) {
			final AsyncModel oldResource = fromModel;
			fromModel = resource;
			// The new resource is marked used before the old one is released, and nothing changes
			// when the same resource is set again, so use and release calls stay paired.
			if (fromModel != null)
				fromModel.use();
			if (oldResource != null)
				oldResource.release();
		}
	}

	@SuppressWarnings("unchecked")
	private final void releaseModels(final IGL gl) {
		Array<Model> childs = model.setChilds(null);
		model.assets = null;
		if (childs != null && childs.size() > 0) {
			final boolean releaseMeshes = duplicateAssets;
			final boolean releaseAnimations = keepAnimations;
			if (gl != null) {
				int amount = childs.size();
				for (int i = 0; i < amount; i++) {
					Model m = childs.get(i);
					m.destroyMeshData(gl, releaseMeshes, releaseAnimations);
				}
			} else {
				// Without a GL context, destruction of the detached children is queued with the
				// renderer instead of done here.
				Renderer.recycle(new ModelDestroyer(childs, releaseMeshes, releaseAnimations));
			}
		}
	}


	@Override
	public final int compareTo(ModelInstance other) {
		return this.instanceName.compareTo(other.instanceName);
	}

	@Override
	public final void destroy(final IGL gl) {
		releaseModels(gl);
		// releaseModels has already detached the children, so destroyAsync only clears the sources
		// and finds nothing more to release.
		destroyAsync();
	}


	public final void destroyAsync() {
		// Clears both sources and releases the old resource, then applies at once so the current
		// child is released; dirty stays true and isLoaded reports false afterwards.
		instanciate((ModelInstance) null);
		applyPendingInstance();
	}

	public final SplineAnimator getAnimator() {
		return animator;
	}

	@Override
	public final Iterable<? extends ICullableNode> getCullableNodes() {
		return model.getCullableNodes();
	}

	public final ModelInstance getFromInstance() {
		return fromInstance;
	}

	public final AsyncModel getFromModel() {
		return fromModel;
	}

	@Deprecated
	public final String getInstanceName() {
		return instanceName;
	}

	public final Model getInternalModelIfLoaded() {
		// The loaded copy is always the root's first and only child after applyPendingInstance.
		return (isLoaded() ? (Model) model.getChilds().get(0) : null);
	}

	@Override
	public final float getLodDistance() {
		final Model internal = getInternalModelIfLoaded();
		return internal != null ? internal.getLodDistance() : IxleDex.get().getDefaultLodDistance();
	}

	@Override
	public final int getLodLevel() {
		final Model internal = getInternalModelIfLoaded();
		return internal != null ? internal.getLodLevel() : 0;
	}

	@Override
	public final Mat4x4 getMatrix(final Mat4x4 store) {
		return this.model.getMatrix(store);
	}

	public final Model getModel() {
		return model;
	}

	/**
	 * Returns the ID of the model at the origin of the instance chain, or null
	 * if there is none.
	 */
	public final String getModelID() {
		ModelInstance mi = this;
		// Follows fromInstance links until an instance built from a resource is found, e.g. C from
		// B from A from a model yields A's model ID.
		while (mi.fromModel == null) {
			if (mi.fromInstance == null) {
				return null;
			} else {
				mi = mi.fromInstance;
			}
		}
		return mi.fromModel.getID();
	}

	public final Model getModelIfLoaded() {
		return isLoaded() ? model : null;
	}

	@Override
	public final int getNumLodLevels() {
		final Model internal = getInternalModelIfLoaded();
		return internal != null ? internal.getNumLodLevels() : 1;
	}

	@Override
	public final Transform getTransform(final Transform result) {
		return this.model.getTransform(result);
	}

	@Override
	public final IVolume<?> getVolume(final int options) {
		applyPendingInstance();
		return this.model.getVolume(options);
	}

	public final synchronized void instanciate(final ModelInstance resource) {
		this.fromInstance = resource;
		setFromModel((AsyncModel) null);
		this.keepTransforms = false;
		this.dirty = true;
	}

	public final void instanciate(final AsyncModel resource) {
		instanciate(resource, false);
	}

	public final synchronized void instanciate(final AsyncModel resource, boolean keepTransforms) {
		this.fromInstance = null;
		setFromModel(resource);
		this.keepTransforms = keepTransforms;
		this.dirty = true;
	}

	public final boolean isCreatedFromInstance() {
		return fromInstance != null;
	}

	/**
	 * Checks whether this ModelInstance was created from the given
	 * ModelInstance.
	 * 
	 * @param compare  the ModelInstance to be compared with
	 * @return true if this ModelInstance was created from the given one
	 */
	public final boolean isCreatedFromInstance(final ModelInstance compare) {
		return fromInstance == compare;
	}

	public final boolean isCreatedFromModel() {
		return fromModel != null;
	}

	/**
	 * Verifies that the model which instantiated this model instance matches an
	 * ID. This carries out a pure string comparison with the given ID to the
	 * internal ID of the instantiated model.
	 * 
	 * @param id  the id to be compared with.
	 * @return true if the IDs match, otherwise false.
	 */
	public final boolean isCreatedFromModel(final String id) {
		AsyncModel fromModel = this.fromModel;
		if (fromModel == null) {
			return false;
		} else {
			return fromModel.getID().equals(id);
		}
	}

	@Override
	public final boolean isCulled() {
		return model.isCulled();
	}

	public final boolean isLoaded() {
		applyPendingInstance();
		// Both checks are needed: dirty is true while a new source is pending, and the child count
		// is zero before the first successful load.
		return !dirty && model.getNumChilds() > 0;
	}

	public final boolean isLoadingFailed() {
		return fromModel != null && fromModel.isFailed();
	}

	@Override
	public final boolean isVisible() {
		return model.isVisible();
	}

	public final boolean isVisibleAndNotCulled() {
		return model.isVisibleAndNotCulled();
	}

	public final void onContextLost() {
		Model m = getInternalModelIfLoaded();
		if (m != null)
			m.assets.onContextLost(m);
	}

	public final void onLoad(final OnLoadListener<ModelInstance> listener) {
		// Applying any pending instance first means a model that is already loadable is attached
		// before the listener is added.
		isLoaded();
		loadListeners.addOnLoadListener(listener);
	}

	public final void render(final Renderer renderer) {
		Model internal = getModelIfLoaded();
		if (internal != null)
			renderer.render(internal, renderOptions);
	}

	public final void setAnimator(SplineAnimator animator) {
		this.animator = animator;
	}

	@Override
	public final void setCulled(boolean culled) {
		model.setCulled(culled);
	}

	@Override
	public final void setLodLevel(int level) {
		final Model internal = getInternalModelIfLoaded();
		if (internal != null)
			internal.setLodLevel(level);
	}

	@Override
	public final void setTransform(final Transform t) {
		this.model.setTransform(t);
	}

	public final void setVisible(final boolean visible) {
		this.model.setVisible(visible);
	}

	@Override
	public final String toString() {
		// E.g. name "crate" with a resource printing "box" gives "crate@box"; no name gives
		// "@box"; neither gives an empty string.
		String modelName = this.fromModel == null ? "" : "@" + this.fromModel.toString();
		return this.instanceName != null ? this.instanceName + modelName : modelName;
	}

	@Override
	public final void transform(final Transform t) {
		this.model.transform(t);
	}

	public final boolean update(long deltaMs) {
		applyPendingInstance();
		if (!dirty) {
			// Fires on every update once loaded; OnLoad decides which listeners still need
			// notifying.
			loadListeners.fireLoad(this);
		}
		// perform spline animation
		if (animator != null) {
			animator.update(deltaMs);
			// The root keeps one key at time 0, so the instance's placement follows the animator
			// rather than any earlier keys.
			Transform transform = new Transform();
			animator.getTransform(transform);
			KeyFrame<Transform> transforms = model.getTransforms();
			// Replaces the root's transform keys with the animator's result.
			transforms.clear();
			transforms.insert(0.0F, transform);
			model.setTransforms(transforms);
		}
		// instances of another instance refresh their hierarchy without advancing time
		if(isCreatedFromInstance()) {
			model.onHierarchyChanged();
			deltaMs = 0L;
		}
		return this.model.update(deltaMs);
	}

}
