/*
 * Motion counterpart of the async model holder: it takes either a ready motion or a background
 * read task at priority -1, below models at 0. The loaded value is forwarded to the asset manager
 * when one was given. Unlike models, it keeps no reference count.
 */
package com.ixledex.model.asset;

import com.ixledex.io.ReaderSettings;
import com.ixledex.model.Motion;
import com.ixledex.threading.Task;

import app.render.JafReadTask;
import app.render.MotionLoadTask;

public final class AsyncMotion extends AsyncAsset<Motion> {
private final AssetManager assetManager;

public AsyncMotion(Motion m, String id) {
	super(m, id);
	assetManager = null;
}

public AsyncMotion(AssetManager am, ReaderSettings prefs) {
	super(prefs.getId());
	assetManager = am;
	// This read task is built from the settings alone, without this holder or the manager.
	Task<Motion> t = new JafReadTask(prefs);
	t.setPriority(-1);
	setTask(t);
}

public AsyncMotion(AssetManager am, String id) {
	super(id);
	assetManager = am;
	Task<Motion> t = new MotionLoadTask(this, am);
	t.setPriority(-1);
	setTask(t);
}

public AsyncMotion(AssetManager am, String id, Task<Motion> t) {
	super(id, t);
	assetManager = am;
}

@Override
protected final void notifyLoad(Motion value) {
	if (assetManager != null) assetManager.onLoad(value);
}

@Override
public final String toString() {
	return "async-model:" + assetId;
}

}
