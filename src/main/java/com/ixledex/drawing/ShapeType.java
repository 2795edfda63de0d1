package com.ixledex.drawing;

/**
 * Kind of primitive a shape fills into its batch; shapes of one type share a batch.
 */
public enum ShapeType {
	/** GL_POINTS */
	Point(0),
	/** GL_LINES: each pair of indices is one segment. */
	Line(1);

	/** The GL primitive type of the batch. */
	public final int polygonType;

	private ShapeType(int polygonType) {
		this.polygonType = polygonType;
	}
}
