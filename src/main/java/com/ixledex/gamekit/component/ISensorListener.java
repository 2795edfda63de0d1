package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;

/**
 * Implemented by a script to learn which objects enter and leave the sensor of its game object.
 */
public interface ISensorListener {

	void onEnter(GameObject object);

	void onExit(GameObject object);
}
