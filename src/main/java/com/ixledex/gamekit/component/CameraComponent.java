package com.ixledex.gamekit.component;

import com.ixledex.camera.Projection;
import com.ixledex.camera.Viewport;
import com.ixledex.gamekit.GameObject;

/**
 * Makes its game object the camera the screen renders from: the scene view follows the object's
 * world transform and takes this projection, whose aspect ratio follows the scene view's viewport.
 */
public final class CameraComponent implements IComponent {
	/**
	 * The UI drawn over what the camera sees, or null.
	 */
	public UiComponent uiLayer;

	public final Projection projection = new Projection(new Viewport());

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
