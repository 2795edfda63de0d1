/*
 * Keeps materials keyed by their names, plus a nested library of shaders, and ties their teardown
 * together. Materials are dropped wholesale through unreferenceAssets. Shaders carry reference
 * counts: use increments the count and registers the shader, while release decrements it and drops
 * the shader once the count reaches zero or below. The destroy methods empty the materials first
 * and then sweep either only the unreferenced shaders or all of them.
 */
package com.ixledex.model.asset;

import com.ixledex.io.log.Log;
import com.ixledex.material.Material;
import com.ixledex.material.MaterialShader;

import java.util.Iterator;
import java.util.Map;

public class MaterialLibrary extends AssetLibrary<String, Material> {

	final static class ShaderLibrary extends AssetLibrary<String, MaterialShader> {

		public ShaderLibrary(boolean lock) {
			super(lock);
		}

		public final void addShader(String id, MaterialShader m) throws IllegalArgumentException {
			// The duplicate check looks up the shader's name rather than the given key; callers in
			// this class pass the name as the key, so the two agree.
			if (contains(m.getName())) {
				throw new IllegalArgumentException();
			}

			super.add(id, m);
		}

		@Override
		public final void add(String key, MaterialShader value) throws IllegalArgumentException {
			addShader(key, value);
		}
	}

	private final ShaderLibrary shaders;

	public MaterialLibrary() {
		this(false);
	}

	public MaterialLibrary(boolean lock) {
		super(lock);
		shaders = new ShaderLibrary(lock);
	}

	private final int destroyShaders(boolean all) {
		int unloaded = 0;
		var i = shaders.entries.values().iterator();
		while (i.hasNext()) {
			MaterialShader s = i.next();
			int refCount = s.getRefCount();
			// With all false, shaders still in use survive; with all true they are torn down as
			// well, and their remaining count is logged.
			if (!all && refCount > 0) continue;
			s.unreferenceAssets();
			i.remove();
			unloaded++;
			if (refCount > 0)
				Log.printf("%s destroy with refCount: %d\n", s.getName(), refCount);
		}
		return unloaded;
	}

	/**
	 * The all flag affects only shaders; every material is removed and unreferenced either way.
	 */
	private final void clearMaterials(boolean all) {
		var i = assets().iterator();
		while (i.hasNext()) {
			Material m = i.next();
			i.remove();
			m.unreferenceAssets();
		}
		destroyShaders(all);
	}

	public final void add(Material material) throws IllegalArgumentException {
		add(material.getName(), material);
	}

	public final void add(MaterialShader material) {
		shaders.addShader(material.getName(), material);
	}

	@Override
	public final void add(String key, Material value) throws IllegalArgumentException {
		// Keys must equal the material's name, so that add(Material) and name lookups agree.
		if (!key.equals(value.getName()))
			throw new IllegalArgumentException();
		super.add(key, value);
	}

	public final Iterable<MaterialShader> assetsShader() {
		return shaders.assets();
	}

	@Override
	public void clear() {
		shaders.clear();
		super.clear();
	}

	/**
	 * Release all materials and destroy all shaders with a refCount of <code>0</code>.
	 */
	public final void destroy() {
		clearMaterials(false);
	}

	public final void destroy(Material m) {
		remove(m);
		m.unreferenceAssets();
	}

	/**
	 * Release all materials and destroy all shaders, regardless of their refCount.
	 */
	public final void destroyAll() {
		clearMaterials(true);
	}

	public final int destroyUnreferencedShader() {
		return destroyShaders(false);
	}

	public final MaterialShader getShader(String id) {
		return shaders.get(id);
	}

	public final Iterator<Map.Entry<String, MaterialShader>> iteratorShader() {
		return shaders.iterator();
	}

	public final void onContextLost() {
		for (MaterialShader s : shaders.assets()) {
			s.onContextLost();
		}
	}

	/**
	 * Release the shader. Returns {@code true} if the refCount is lower or equals <code>0</code> and was removed.
	 */
	public final boolean release(MaterialShader shader) {
		shader.release();
		// Example: a shader used twice is released once to a count of 1 and stays; a second
		// release brings it to 0, its assets are unreferenced and it is removed.
		if (shader.getRefCount() <= 0) {
			shader.unreferenceAssets();
			return shaders.removeValue(shader) != null;
		}
		return false;
	}

	/**
	 * Removes only the material. Does not release or destroy it.
	 */
	public final boolean remove(Material value) throws IllegalArgumentException {
		return removeValue(value) != null;
	}

	public final void use(MaterialShader shader) {
		shader.use();
		add(shader);
	}

	public final MaterialShader useShader(String id) {
		MaterialShader m = getShader(id);
		if (m != null) m.use();
		return m;
	}

}
