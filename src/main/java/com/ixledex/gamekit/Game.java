package com.ixledex.gamekit;

import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.Scene;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.UiListener;

import java.util.HashMap;

/**
 * The scene a game runs in: each frame it loads, updates and renders the current
 * {@link GameScreen} through the scene view, on the GL thread.
 */
public class Game extends Scene implements ISceneViewRenderable {

	/**
	 * The screen shown, and the one asked for by setScreen; they differ until the next frame.
	 */
	private GameScreen screen, nextScreen;

	private IGameSandbox sandbox;

	/**
	 * The host's soft keyboard, handed to each screen's UI.
	 */
	private UiListener uiListener;

	private final HashMap<Class<?>, IService> services = new HashMap<Class<?>, IService>();

	/**
	 * Timer time of the last frame of the current screen, -1 before its first frame.
	 */
	private long lastFrameTime = -1;

	public Game() {
		super();
		this.getSceneView().setRenderable(this);
	}

	public final <T extends IService> void addService(final Class<T> type, final T service) {
		this.services.put(type, service);
	}

	public final IGameSandbox getSandbox() {
		return this.sandbox;
	}

	/**
	 * @return the screen shown, or null before the first frame.
	 */
	public final GameScreen getScreen() {
		return this.screen;
	}

	public final UiListener getUiListener() {
		return this.uiListener;
	}

	@SuppressWarnings("unchecked")
	public final <T extends IService> T getService(final Class<T> type) {
		return (T) this.services.get(type);
	}

	/**
	 * @return whether the camera of the screen drives the scene view: always without a sandbox.
	 */
	public final boolean isSandboxUseCamera() {
		return this.sandbox == null || this.sandbox.isUseCamera();
	}

	/**
	 * Hands the loss on to the shown screen's assets and its UI's, so they upload again.
	 */
	@Override
	public void onContextLost(final IGLApi api) {
		super.onContextLost(api);
		if (this.screen != null) {
			this.screen.getAssets().onContextLost();
			this.screen.getUiAssets().onContextLost();
		}
	}

	/**
	 * Switches to the next screen (unloading the one shown), loads it if needed, then updates it with
	 * the milliseconds since the last frame (0 on its first frame) and renders it.
	 */
	@Override
	public void render(final IGLApi api, final SceneView view) {
		final GameScreen next = this.nextScreen;

		if (next != this.screen) {
			if (this.screen != null) {
				this.screen.unload(api.getGL());
			}
			this.screen = next;
			this.lastFrameTime = -1;
		}

		final GameScreen screen = this.screen;

		if (screen != null) {
			final long time = this.getTimer().getTimeSinceStartMillis();
			final long elapsed = (this.lastFrameTime < 0) ? 0 : time - this.lastFrameTime;
			this.lastFrameTime = time;

			screen.load(this);
			screen.update(elapsed, this.getInput());
			screen.render(api);
		}
	}

	public final void setSandbox(final IGameSandbox sandbox) {
		this.sandbox = sandbox;
	}

	public final void setUiListener(final UiListener uiListener) {
		this.uiListener = uiListener;
	}

	/**
	 * Shows the screen from the next frame on.
	 */
	public final void setScreen(final GameScreen screen) {
		this.nextScreen = screen;
	}
}
