/*
 * Delivers a loaded value to listeners: pending listeners are removed as the final value reaches
 * them, and a listener added after a value is stored is called at once instead of queued. Progress
 * events reach listeners without removing them or storing the value.
 */
package com.ixledex.model.asset;

import com.ixledex.io.log.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public class OnLoad<T> {

private final CopyOnWriteArrayList<OnLoadListener<T>> listeners = new CopyOnWriteArrayList<>();
private T value;

private final void notifyListeners(T value) {
	while (!listeners.isEmpty()) {
		OnLoadListener<T> l = listeners.remove(0);
		try {
			l.onLoad(value);
		} catch (Throwable t) {
			// A failing listener is logged so that the rest still get notified.
			Log.printStack(t);
		}
	}
}

public final void addOnLoadListener(OnLoadListener<T> l) {
	T value = this.value;
	if (value != null) {
		notifyListeners(value);
		l.onLoad(value);
	} else if (!listeners.contains(l)) {
		listeners.add(l);
	}
}

public final void fireLoad(T value) {
	if (value == null) {
		this.value = null;
	} else {
		notifyListeners(value);
		this.value = value;
	}
}

/**
 * Fire a load event to all listener without storing the result.
 * Useful for displaying progress.
 */
public final void fireProgressLoad(T value) {
	if (value == null) throw new IllegalArgumentException();
	for (var l : listeners) {
		l.onLoad(value);
	}
}

public void removeOnLoadListener(OnLoadListener<T> l) {
	listeners.remove(l);
}

}
