package com.ixledex.model.asset;

import com.ixledex.spline.Spline;

/**
 * The splines of the assets, by name.
 */
public class SplineLibrary extends AssetLibrary<String, Spline> {

public SplineLibrary(boolean lock) {
	super(lock);
}

}
