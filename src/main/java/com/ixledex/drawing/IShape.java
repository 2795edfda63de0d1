package com.ixledex.drawing;

import com.ixledex.math.Mat4x4;
import com.ixledex.renderer.Batch;

/**
 * A shape of a drawing, filled as points or line segments into a batch with colours.
 */
public interface IShape {
	public boolean isActive();

	public ShapeType getType();

	public int getNumVertices();

	public int getNumIndices();

	/**
	 * Writes the vertices, transformed by matrix unless it is null, and the indices, offset by the
	 * vertices already in the batch.
	 */
	public void fill(Batch batch, Mat4x4 matrix);
}
