/*
 * Base for behavior scripts attached to one game object. init(GameObject) binds the object once
 * and then calls the no-argument init hook; a second bind throws IllegalStateException until
 * onDestroy clears the object. The remaining hooks do nothing by default.
 */
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.IService;
import com.ixledex.gamekit.annotation.RequireService;
import com.ixledex.io.input.IInput;

import java.util.Arrays;

/**
 * A Component that define some GameObject's behavior, over the time.
 */
public abstract class ScriptComponent implements IComponent {
	private GameObject gameObject;
	private boolean enabled = true;

	@Override public final GameObject getGameObject() {
		return this.gameObject;
	}

	/**
	 * Only services listed in the concrete class's RequireService annotation can be fetched; any
	 * other type, or a class without the annotation, raises IllegalArgumentException before the
	 * game is asked.
	 */
	public final <T extends IService> T getService(Class<T> type) {
		RequireService rs = this.getClass().getAnnotation(RequireService.class);
		if ((rs == null) || !Arrays.asList(rs.value()).contains(type)) {
			throw new IllegalArgumentException("Must require by annotation");
		}
		return this.gameObject.getGameScreen().getGame().getService(type);
	}

	public void init() {
		// Ignore
	}

	@Override public final void init(GameObject go) {
		if (this.gameObject != null) throw new IllegalStateException();
		this.gameObject = go;
		this.init();
	}

	public final boolean isEnabled() {
		return this.enabled;
	}

	@Override public void onActivate() {
		// Ignore
	}

	@Override public void onDeactivate() {
		// Ignore
	}

	@Override public void onDestroy() {
		this.gameObject = null;
	}

	public void processInputs(IInput inputDevice) {
		// Ignore
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override public void start() {
		// Ignore
	}

	public void update(long dt) {
		// Ignore
	}

	public void updateEnd(long dt) {
		// Ignore
	}

	public void updateStep(long dt) {
		// Ignore
	}
}
