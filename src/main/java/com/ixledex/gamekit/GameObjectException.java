package com.ixledex.gamekit;

/**
 * An error raised by a game object or one of its components.
 */
public class GameObjectException extends RuntimeException {

	private final GameObject gameObject;

	public GameObjectException(final Throwable cause, final GameObject gameObject) {
		super(cause);
		this.gameObject = gameObject;
	}

	public final GameObject getGameObject() {
		return this.gameObject;
	}
}
