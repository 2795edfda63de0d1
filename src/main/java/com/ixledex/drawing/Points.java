/*
 * Writes each point into a point batch as one vertex and one index.
 */
package com.ixledex.drawing;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3Array;
import com.ixledex.renderer.Batch;

/**
 * Single points.
 */
public final class Points extends AbstractShape {
	private final Vec3Array points;

	public Points(Vec3Array points) {
		super(ShapeType.Point);
		this.points = points;
	}

	@Override
	public final void fill(Batch batch, Mat4x4 matrix) {
		// Read before writing, so indices start at this shape's first vertex. For example, with 10
		// vertices already written, the indices are 10, 11 and so on.
		int firstVertex = batch.getNumVerticesWritten();
		for (int i = 0; i < points.length; i++) {
			putVertex(batch, matrix, points.getX(i), points.getY(i), points.getZ(i));
			batch.putIndex(firstVertex + i);
		}
	}

	@Override
	public final int getNumIndices() {
		return points.length;
	}

	@Override
	public final int getNumVertices() {
		return points.length;
	}
}
