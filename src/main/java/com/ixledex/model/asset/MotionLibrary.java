/*
 * Stores async motions keyed by reader settings, and finds, checks and removes them by id by
 * scanning the entries for a matching motion id. Destroying a motion only removes it from the
 * library, because motions hold no reference count.
 */
package com.ixledex.model.asset;

import com.ixledex.io.ReaderSettings;

import java.util.Map;

public class MotionLibrary extends AssetLibrary<ReaderSettings, AsyncMotion> {

public MotionLibrary() {
	this(false);
}

public MotionLibrary(boolean lock) {
	super(lock);
}

@Override
public void add(ReaderSettings key, AsyncMotion value) throws IllegalArgumentException {
	// Rejects a second motion whose id is already present, whatever its settings.
	if (contains(value.getID())) {
		throw new IllegalArgumentException();
	}

	super.add(key, value);
}

public boolean contains(String id) {
	ReaderSettings key = getKey(id);
	return key != null && contains(key);
}

public final void destroy() {
	for (AsyncMotion asyncMotion : assets()) {
		destroy(asyncMotion);
	}
}

public final void destroy(AsyncMotion motion) {
	removeValue(motion);
}

public AsyncMotion get(String id) {
	// Takes time linear in the number of entries and returns the first match, or null.
	for (Map.Entry<ReaderSettings, AsyncMotion> e : entries.entrySet()) {
		if (e.getValue().getID().equals(id)) {
			return e.getValue();
		}
	}

	return null;
}

public ReaderSettings getKey(String id) {
	for (Map.Entry<ReaderSettings, AsyncMotion> e : entries.entrySet()) {
		if (e.getValue().getID().equals(id)) {
			return e.getKey();
		}
	}

	return null;
}

public final void onContextLost() {

}

public AsyncMotion remove(String id) {
	ReaderSettings key = getKey(id);
	return key == null ? null : remove(key);
}

}
