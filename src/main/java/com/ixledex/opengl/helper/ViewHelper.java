package com.ixledex.opengl.helper;

import com.ixledex.camera.Viewport;
import com.ixledex.math.Mat4x4;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGLApi;

/**
 * Switches the GL matrix stacks to pixel coordinates of a viewport for 2D drawing over the scene.
 */
public final class ViewHelper {

	private ViewHelper() {
	}

	/**
	 * Pushes a projection mapping 0..width and 0..height of the viewport to the screen, origin at
	 * the bottom left, and an identity modelview. Must be paired with {@link #endOrtho(IGLApi)}.
	 */
	public static final void beginOrtho(final IGLApi api, final Viewport viewport) {
		final GLc glc = api.getGL().getGLc();
		final Mat4x4 matrix = MemoryAllocator.allocMat();

		glc.getProjection().push();
		glc.getProjection().set(matrix.setOrthographicProjection(0, viewport.width, 0, viewport.height, -1, 1));
		glc.getModelview().push();
		glc.getModelview().set(matrix.setIdentity());

		MemoryAllocator.free(matrix);
	}

	/**
	 * Restores the matrices that were current before {@link #beginOrtho(IGLApi, Viewport)}.
	 */
	public static final void endOrtho(final IGLApi api) {
		final GLc glc = api.getGL().getGLc();
		glc.getModelview().pop();
		glc.getProjection().pop();
	}
}
