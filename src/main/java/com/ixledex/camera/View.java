package com.ixledex.camera;

import com.ixledex.math.Vec3;
import com.ixledex.opengl.IGL;

/**
 * Where and how the scene is seen: the viewport on the surface, the projection and the modelview.
 */
public final class View {
	public final Viewport viewport;
	public final Projection projection;
	public final Modelview modelview;

	public View() {
		this.viewport = new Viewport();
		this.projection = new Projection(this.viewport);
		this.modelview = new Modelview();
	}

	public View(final Viewport viewport, final Projection projection, final Modelview modelview) {
		this.viewport = viewport;
		this.projection = projection;
		this.modelview = modelview;
	}

	/**
	 * Maps a world point to window coordinates: x and y in pixels of the surface, z the depth from
	 * 0 (near) to 1 (far).
	 *
	 * @return result
	 */
	public final Vec3 project(final Vec3 point, final Vec3 result) {
		this.modelview.getMatrix().multiply(result, point);
		this.projection.getMatrix().multiplyDivW(result, result);
		return result.set(this.viewport.x + (result.x + 1.0f) * 0.5f * this.viewport.width,
				this.viewport.y + (result.y + 1.0f) * 0.5f * this.viewport.height,
				(result.z + 1.0f) * 0.5f);
	}

	/**
	 * Copies the values of view; this view keeps its own objects.
	 */
	public final View set(final View view) {
		this.viewport.set(view.viewport.x, view.viewport.y, view.viewport.width, view.viewport.height);
		this.projection.set(view.projection);
		this.modelview.set(view.modelview);
		return this;
	}

	/**
	 * Makes the viewport the GL viewport.
	 */
	public final void setViewport(final IGL gl) {
		gl.glViewport(this.viewport.x, this.viewport.y, this.viewport.width, this.viewport.height);
	}
}
