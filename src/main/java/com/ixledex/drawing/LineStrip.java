/*
 * Writes a polyline into a line batch. Each point becomes one vertex, and each segment becomes a
 * pair of indices joining neighbouring vertices.
 */
package com.ixledex.drawing;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3Array;
import com.ixledex.renderer.Batch;

/**
 * Connected line segments through the points; a closed strip also joins the last point to the
 * first.
 */
public final class LineStrip extends AbstractShape {
	private final Vec3Array points;

	private final boolean closed;

	public LineStrip(Vec3Array points, boolean closed) {
		super(ShapeType.Line);
		this.points = points;
		this.closed = closed;
	}

	@Override
	public final void fill(Batch batch, Mat4x4 matrix) {
		int firstVertex = batch.getNumVerticesWritten();
		int numVertices = points.length;
		for (int i = 0; i < numVertices; i++) {
			putVertex(batch, matrix, points.getX(i), points.getY(i), points.getZ(i));
		}
		int numSegments = getNumIndices() / 2;
		for (int i = 0; i < numSegments; i++) {
			batch.putIndex(firstVertex + i);
			// The modulo wraps only on the closing segment of a closed strip. For example, 4
			// closed points give the pairs 0-1, 1-2, 2-3 and 3-0.
			batch.putIndex(firstVertex + (i + 1) % numVertices);
		}
	}

	@Override
	public final int getNumIndices() {
		int numSegments = points.length - 1;
		// Closing needs more than two points, since with two it would repeat their only segment.
		// Zero or one point gives no segments and no indices.
		if (closed && points.length > 2) {
			numSegments++;
		}
		return numSegments > 0 ? numSegments * 2 : 0;
	}

	@Override
	public final int getNumVertices() {
		return points.length;
	}
}
