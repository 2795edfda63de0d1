package com.ixledex.camera;

import com.ixledex.math.Area;

/**
 * The pixel area of the render target that a view draws into, as passed to glViewport: origin
 * x, y (bottom left in GL) and size width, height.
 */
public class Viewport extends Area {

	public Viewport() {
		super();
	}

	public Viewport(int x, int y, int width, int height) {
		super(x, y, width, height);
	}
}
