package com.ixledex.model.asset;

import com.ixledex.animation.graph.AnimGraph;

/**
 * The animation graphs of the assets, by name.
 */
public class AnimGraphLibrary extends AssetLibrary<String, AnimGraph> {

public AnimGraphLibrary(boolean lock) {
	super(lock);
}

}
