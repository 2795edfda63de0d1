package com.ixledex.drawing;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.renderer.Batch;

/**
 * Elliptic arc in the XY plane around a centre, with radius a along X and b along Y, running
 * counter-clockwise from angle a0 to a1 (radians) as line segments.
 */
public class Ellipse extends AbstractShape {
	private final Vec3 center;

	private final float a;

	private final float b;

	private final float start;

	private final float sweep;

	private final int numSegments;

	/** A closed ellipse joins its last vertex to the first instead of repeating it. */
	private final boolean closed;

	public Ellipse(Vec3 center, float a, float b, float a0, float a1) {
		this(center, a, b, a0, sweep(a0, a1), false);
	}

	Ellipse(Vec3 center, float a, float b, float start, float sweep, boolean closed) {
		super(ShapeType.Line);
		this.center = center.clone();
		this.a = a;
		this.b = b;
		this.start = start;
		this.sweep = sweep;
		this.numSegments = segments(sweep);
		this.closed = closed;
	}

	@Override
	public final void fill(Batch batch, Mat4x4 matrix) {
		int firstVertex = batch.getNumVerticesWritten();
		int numVertices = getNumVertices();
		for (int i = 0; i < numVertices; i++) {
			float angle = start + sweep * i / numSegments;
			putVertex(batch, matrix, center.x + a * MathFunc.cos(angle), center.y + b * MathFunc.sin(angle), center.z);
		}
		for (int i = 0; i < numSegments; i++) {
			batch.putIndex(firstVertex + i);
			batch.putIndex(firstVertex + (i + 1) % numVertices);
		}
	}

	@Override
	public final int getNumIndices() {
		return numSegments * 2;
	}

	@Override
	public final int getNumVertices() {
		return closed ? numSegments : numSegments + 1;
	}
}
