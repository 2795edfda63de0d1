package com.ixledex.gamekit;

/**
 * The host a game runs inside, e.g. an editor: it receives the errors of the game and decides about
 * clearing and the camera.
 */
public interface IGameSandbox {

	/**
	 * @return whether the pipelines run their clear stage.
	 */
	boolean isClearBuffers();

	/**
	 * @return whether the game's camera drives the scene view.
	 */
	boolean isUseCamera();

	void onException(Throwable exception);
}
