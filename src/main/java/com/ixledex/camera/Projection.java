package com.ixledex.camera;

import com.ixledex.math.Mat4x4;

/**
 * A view's projection: perspective or orthographic, both kept so a view can switch between them.
 */
public final class Projection {
	private final PerspectiveProjection perspective;
	private final OrthographicProjection orthographic;
	private boolean isOrthographic;

	/**
	 * @param viewport the viewport whose aspect ratio the projections follow.
	 */
	public Projection(final Viewport viewport) {
		this.perspective = new PerspectiveProjection(viewport);
		this.orthographic = new OrthographicProjection(viewport);
	}

	/**
	 * @return the matrix of the projection in use.
	 */
	public final Mat4x4 getMatrix() {
		return this.isOrthographic ? this.orthographic.getMatrix() : this.perspective.getMatrix();
	}

	public final OrthographicProjection getOrthographic() {
		return this.orthographic;
	}

	public final PerspectiveProjection getPerspective() {
		return this.perspective;
	}

	public final Mat4x4 getPerspectiveMatrix() {
		return this.perspective.getMatrix();
	}

	public final boolean isOrthographic() {
		return this.isOrthographic;
	}

	public final boolean isPerspective() {
		return !this.isOrthographic;
	}

	public final Projection setOrthographic(final boolean isOrthographic) {
		this.isOrthographic = isOrthographic;
		return this;
	}

	public final Projection set(final Projection projection) {
		this.perspective.set(projection.perspective);
		this.orthographic.set(projection.orthographic);
		this.isOrthographic = projection.isOrthographic;
		return this;
	}
}
