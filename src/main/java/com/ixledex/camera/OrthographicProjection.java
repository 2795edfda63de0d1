/*
 * Builds an orthographic projection matrix from the viewport's aspect ratio, a zoom factor and the
 * near and far planes. Each getMatrix call recomputes the one matrix in place and reads the
 * viewport again; set copies zoom and planes but keeps this instance's viewport.
 */
package com.ixledex.camera;

import com.ixledex.math.Mat4x4;

/**
 * Orthographic projection over -aspect..aspect by -1..1 of the viewport, scaled by the zoom: a
 * zoom of 2 shows twice as much.
 */
public final class OrthographicProjection {
	private final Viewport viewport;
	private final Mat4x4 matrix = new Mat4x4();
	private float zoom = 1.0f;
	private float zNear = 0.1f;
	private float zFar = 1000.0f;

	public OrthographicProjection(final Viewport viewport) {
		this.viewport = viewport;
	}

	private final float getAspect() {
		// A 1280 by 720 viewport gives 1.78, so left and right are -1.78 and 1.78; a zero height
		// falls back to 1.
		return this.viewport.height > 0 ? (float) this.viewport.width / this.viewport.height : 1.0f;
	}

	public final float getBottom() {
		return -1.0f;
	}

	public final float getLeft() {
		return -getAspect();
	}

	public final Mat4x4 getMatrix() {
		return this.matrix.setOrthographicProjection(getLeft() * this.zoom, getRight() * this.zoom,
				getBottom() * this.zoom, getTop() * this.zoom, this.zNear, this.zFar);
	}

	public final float getRight() {
		return getAspect();
	}

	public final float getTop() {
		return 1.0f;
	}

	public final float getZoom() {
		return this.zoom;
	}

	public final OrthographicProjection set(final OrthographicProjection projection) {
		this.zoom = projection.zoom;
		this.zNear = projection.zNear;
		this.zFar = projection.zFar;
		return this;
	}

	public final void setZoom(final float zoom) {
		this.zoom = zoom;
	}
}
