package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;

/**
 * A part of a game object. The game object calls init when its screen initialises it, start once
 * all its components are initialised, onActivate/onDeactivate when it becomes active or inactive,
 * and onDestroy when it is destroyed.
 */
public interface IComponent {

	/**
	 * @return the game object, or null before init.
	 */
	GameObject getGameObject();

	void init(GameObject gameObject);

	void onActivate();

	void onDeactivate();

	void onDestroy();

	void start();
}
