package com.ixledex.drawing;

import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.renderer.Batch;

/**
 * A coloured shape; without a colour it is filled white.
 */
public abstract class AbstractShape implements IShape {
	/** Segments of a full turn of a circle or an ellipse. */
	static final int SEGMENTS = 32;

	private final ShapeType type;

	private final Vec3 scratch = new Vec3();

	private Color4 color;

	private boolean active = true;

	protected AbstractShape(ShapeType type) {
		this.type = type;
	}

	public final Color4 getColor() {
		return color;
	}

	@Override
	public final ShapeType getType() {
		return type;
	}

	@Override
	public final boolean isActive() {
		return active;
	}

	/** Writes one vertex with this shape's colour. */
	protected final void putVertex(Batch batch, Mat4x4 matrix, float x, float y, float z) {
		Vec3 v = scratch.set(x, y, z);
		if (matrix != null) {
			matrix.multiply(v, v);
		}
		batch.putVertex(Batch.pos(v), null, null, color != null ? Batch.c(color) : Batch.c(1, 1, 1));
	}

	public final AbstractShape setActive(boolean active) {
		this.active = active;
		return this;
	}

	public final AbstractShape setColor(Color4 color) {
		this.color = color;
		return this;
	}

	/**
	 * Number of segments of an arc sweeping the given angle, at least one; a float full turn gives
	 * SEGMENTS.
	 */
	static final int segments(float sweep) {
		return Math.max(1, (int) Math.ceil(SEGMENTS * Math.abs(sweep) / (2 * Math.PI) - 0.001));
	}

	/**
	 * Counter-clockwise sweep from a0 to a1 in radians, e.g. 350° to 10° sweeps 20°.
	 */
	static final float sweep(float a0, float a1) {
		float sweep = a1 - a0;
		if (sweep <= 0) {
			sweep += (float) (2 * Math.PI);
		}
		return sweep;
	}
}
