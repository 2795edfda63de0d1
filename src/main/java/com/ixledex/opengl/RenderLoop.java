package com.ixledex.opengl;

import com.ixledex.util.TimerSystem;

/**
 * State of a scene target's frame loop: frames are drawn once it is started and while it is not
 * paused. Its timer is the scene's frame clock.
 */
public final class RenderLoop {
	private final TimerSystem timer;
	private volatile boolean started;
	private volatile boolean paused;

	public RenderLoop() {
		this.timer = new TimerSystem();
	}

	public final TimerSystem getTimer() {
		return this.timer;
	}

	public final boolean isPaused() {
		return this.paused;
	}

	public final boolean isStarted() {
		return this.started;
	}

	public final void pause() {
		this.paused = true;
	}

	public final void resume() {
		this.paused = false;
	}

	public final void start() {
		this.started = true;
	}
}
