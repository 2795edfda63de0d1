package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;
import com.ixledex.light.ILight;

/**
 * A component that is a light of the scene, placed by its game object.
 */
public abstract class ILightComponent implements IComponent, ILight {
	private GameObject gameObject;

	@Override public final GameObject getGameObject() {
		return this.gameObject;
	}

	@Override public final void init(GameObject go) {
		this.gameObject = go;
	}

	@Override public void onActivate() {
		// Ignore
	}

	@Override public void onDeactivate() {
		// Ignore
	}

	@Override public void onDestroy() {
		// Ignore
	}

	@Override public void start() {
		// Ignore
	}
}
