/*
 * Writes each point as one vertex with a matching index, so consecutive index pairs form separate
 * GL_LINES segments.
 */
package com.ixledex.drawing;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3Array;
import com.ixledex.renderer.Batch;

/**
 * Separate line segments, one per pair of points; an odd last point is left out.
 */
public final class Lines extends AbstractShape {
	private final Vec3Array points;

	public Lines(Vec3Array points) {
		super(ShapeType.Line);
		this.points = points;
	}

	@Override
	public final void fill(Batch batch, Mat4x4 matrix) {
		int firstVertex = batch.getNumVerticesWritten();
		int numVertices = getNumVertices();
		for (int i = 0; i < numVertices; i++) {
			putVertex(batch, matrix, points.getX(i), points.getY(i), points.getZ(i));
			batch.putIndex(firstVertex + i);
		}
	}

	@Override
	public final int getNumIndices() {
		return getNumVertices();
	}

	@Override
	public final int getNumVertices() {
		// Clearing the lowest bit rounds down to an even count. For example, 5 points give 4
		// vertices, 4 indices and 2 segments.
		return points.length & ~1;
	}
}
