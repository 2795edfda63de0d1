/*
 * Wraps a model that is either supplied ready-made or read by a background task, and counts how
 * many users hold it. The constructors that build a task queue the read at priority 0, ahead of
 * motion reads at -1. A loaded value is passed to the asset manager's onLoad when a manager was
 * given. The use and release methods adjust an atomic counter that the model library checks when
 * deciding what to unload.
 */
package com.ixledex.model.asset;

import com.ixledex.io.log.Log;
import com.ixledex.model.Model;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.threading.Task;

import java.util.concurrent.atomic.AtomicInteger;

import app.render.KeyedModelReadTask;
import app.render.ModelReadTask;

/**
 * The (future) content of the {@link AssetManager}.
 */
public final class AsyncModel extends AsyncAsset<Model> {
private final AssetManager assetManager;
private final AtomicInteger refCount = new AtomicInteger();

public AsyncModel(Model m) {
	super(m, m.name);
	// An already-built model has no manager, so notifyLoad does nothing for it.
	assetManager = null;
}

public AsyncModel(AssetManager am, ModelReaderSettings prefs) {
	super(prefs.getId());
	assetManager = am;
	Task<Model> t = new ModelReadTask(this, am, prefs);
	t.setPriority(0);
	setTask(t);
}

public AsyncModel(AssetManager am, String id) {
	super(id);
	assetManager = am;
	Task<Model> t = new KeyedModelReadTask(this, am, id);
	t.setPriority(0);
	setTask(t);
}

public AsyncModel(AssetManager am, String id, Task<Model> t) {
	super(id, t);
	assetManager = am;
}

/**
 * Returns the amount of instances that reference this model.
 */
public final int getRefCount() {
	return refCount.get();
}

@Override
protected final void notifyLoad(Model value) {
	if (assetManager != null) assetManager.onLoad(value);
}

/**
 * Releases one reference of this model.
 */
public final void release() {
	// A release without a matching use drives the count below zero; this is logged but not
	// clamped, so from 0 a release gives -1 and a later use brings it back to 0, not 1.
	int newCount = refCount.decrementAndGet();
	if (newCount < 0) {
		Log.println(getID() + " with negative refCount: " + newCount);
	}
}

@Override
public final String toString() {
	return "async-model:" + assetId;
}

/**
 * Increases one reference of this model.
 */
public final void use() {
	refCount.incrementAndGet();
}

}
