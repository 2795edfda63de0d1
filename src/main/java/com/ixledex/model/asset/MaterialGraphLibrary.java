package com.ixledex.model.asset;

import com.ixledex.material.graph.MaterialGraph;

/**
 * The material graphs of the assets, by name.
 */
public class MaterialGraphLibrary extends AssetLibrary<String, MaterialGraph> {

public MaterialGraphLibrary(boolean lock) {
	super(lock);
}

}
