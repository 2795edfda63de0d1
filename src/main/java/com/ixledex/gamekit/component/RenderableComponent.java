/*
 * Base for components that hand a cullable node to the rendering pass. It keeps the owning game
 * object given to init and a culled flag set through setCulled, while visibility comes from the
 * subclass's node. isVisible dereferences getRenderable, so that method must return a non-null
 * node whenever visibility is queried. Subclasses supply per-frame work through update.
 */
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.ICullableNode;

/**
 * A Component that holds a renderable object/Culable to be rendered on pipeline pass.
 */
public abstract class RenderableComponent implements IComponent, ICullable {
	private GameObject gameObject;
	private boolean culled;

	@Override public final GameObject getGameObject() {
		return this.gameObject;
	}

	public abstract ICullableNode getRenderable();

	@Override public final void init(GameObject go) {
		this.gameObject = go;
	}

	@Override public final boolean isCulled() {
		return this.culled;
	}

	@Override public final boolean isVisible() {
		return this.getRenderable().isVisible();
	}

	@Override public void onActivate() {
		// Ignore
	}

	@Override public void onDeactivate() {
		// Ignore

	}

	@Override public final void setCulled(boolean culled) {
		this.culled = culled;
	}

	@Override public void start() {
		// Ignore
	}

	public abstract void update(long dt);
}
