/*
 * Holds async models keyed by their reader settings, and looks models up by id through linear
 * scans of the entries. The use method returns the existing model for an id, or creates and
 * registers one, and counts a reference either way. The unload methods call destroy on the given
 * GL handle for each loaded model but keep the entries, while the destroy methods also remove
 * them. The unreferenced variants skip models whose count is above zero.
 */
package com.ixledex.model.asset;

import com.ixledex.io.log.Log;
import com.ixledex.model.Model;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.opengl.IGL;

import java.util.Map;

public class ModelLibrary extends AssetLibrary<ModelReaderSettings, AsyncModel> {

public ModelLibrary() {
	this(false);
}

public ModelLibrary(boolean lock) {
	super(lock);
}

public ModelLibrary(boolean lock, boolean soft) {
	super(lock, soft);
}

private final int unloadModels(IGL gl, boolean skipReferenced, boolean dispose) {
	int unloaded = 0;
	var i = assets().iterator();
	while (i.hasNext()) {
		AsyncModel am = i.next();
		if (skipReferenced && am.getRefCount() > 0) continue;
		if (dispose) i.remove();
		destroyModelData(gl, am);
		// The count is read again after destroying, and only models still referenced are counted
		// and logged, so the return value is the number destroyed while in use.
		int refCount = am.getRefCount();
		if (refCount > 0) {
			unloaded++;
			Log.printf("%s destroy with refCount: %d\n", am.getID(), refCount);
		}
	}
	return unloaded;
}

private static void destroyModelData(IGL gl, AsyncModel am) {
	Model m = am.getIfLoaded();
	// A model whose read has not finished has nothing to destroy yet.
	if (m == null) return;
	m.destroy(gl);
}

@Override
public void add(ModelReaderSettings key, AsyncModel value) throws IllegalArgumentException {
	// Rejects a second entry with the same model id, even under different settings.
	if (contains(value.getID())) {
		throw new IllegalArgumentException();
	}

	super.add(key, value);
}

public boolean contains(String id) {
	ModelReaderSettings key = getKey(id);
	return key != null && contains(key);
}

/**
 * Dispose, but not release the model.
 */
public final void destroy(IGL gl, AsyncModel am) {
	removeValue(am);
	destroyModelData(gl, am);
}

/**
 * Dispose all models, even if references are held to them.
 */
public final void destroyAll(IGL gl) {
	unloadModels(gl, false, true);
}

/**
 * Dispose and remove models that have no references to them.
 */
public final void destroyUnreferenced(IGL gl) {
	unloadModels(gl, true, true);
}

public AsyncModel get(String id) {
	for (Map.Entry<ModelReaderSettings, AsyncModel> e : entries.entrySet()) {
		if (e.getValue().getID().equals(id)) {
			return e.getValue();
		}
	}

	return null;
}

public ModelReaderSettings getKey(String id) {
	for (Map.Entry<ModelReaderSettings, AsyncModel> e : entries.entrySet()) {
		if (e.getValue().getID().equals(id)) {
			return e.getKey();
		}
	}

	return null;
}

public final void onContextLost() {
	for (AsyncModel am : assets()) {
		Model m = am.getIfLoaded();
		if (m == null) continue;
		m.assets.onContextLost(m);
	}
}

public AsyncModel remove(String id) {
	ModelReaderSettings key = getKey(id);
	return key == null ? null : remove(key);
}

/**
 * Unload all models, even if references are held to them.
 */
public final void unloadAll(IGL gl) {
	unloadModels(gl, false, false);
}

public final void unloadUnreferenced(IGL gl) {
	unloadModels(gl, true, false);
}

public AsyncModel use(AssetManager am, ModelReaderSettings prefs) {
	String id = prefs.getId();
	AsyncModel model = get(id);
	if (model == null) {
		// The model is built from the id alone, so it gets a keyed read task; prefs serve only as
		// the library key.
		model = new AsyncModel(am, id);
		model.use();
		add(prefs, model);
	} else
		model.use();

	return model;
}

}
