package com.ixledex.model.asset;

/**
 * Told once when an asset has been loaded.
 */
public interface OnLoadListener<T> {
	void onLoad(T value);
}
