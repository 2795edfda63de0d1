/*
 * The fields are public, so getX and getY read the same values callers may change directly; clone
 * gives an independent copy.
 */
package com.ixledex.math;

/**
 * Mutable integer screen point. Every operation writes into this instance and returns it.
 */
public class Point implements Cloneable {

	public int x;

	public int y;

	public Point() {
		this(0, 0);
	}

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final Point add(Point p) {
		x += p.x;
		y += p.y;
		return this;
	}

	@Override
	public final Point clone() {
		return new Point(x, y);
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Point p = (Point) obj;
		return p.x == x && p.y == y;
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	@Override
	public final int hashCode() {
		// For example, (1, 2) hashes to 33, and (0, 33) collides with it, but equals still tells
		// the two apart.
		return 31 * x + y;
	}

	public final Point set(int x, int y) {
		this.x = x;
		this.y = y;
		return this;
	}

	public final Point set(Point p) {
		return set(p.x, p.y);
	}

	public final Point setZero() {
		return set(0, 0);
	}

	/**
	 * Subtracts component by component, e.g. (5, 3) minus (2, 7) gives (3, -4).
	 */
	public final Point subtract(Point p) {
		x -= p.x;
		y -= p.y;
		return this;
	}

	@Override
	public final String toString() {
		return "Point(" + x + ", " + y + ")";
	}
}
