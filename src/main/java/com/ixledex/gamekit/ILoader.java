package com.ixledex.gamekit;

/**
 * Fills an object when it is loaded or reloaded, e.g. a {@link GameScreen} with its game objects.
 */
public interface ILoader<T> {

	void load(T object) throws Exception;
}
