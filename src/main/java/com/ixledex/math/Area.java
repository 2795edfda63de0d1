/*
 * Integer axis-aligned rectangle stored as an origin plus a width and height, and changed in place
 * by most operations. The combining methods (concatenate, intersection, interpolate) overwrite
 * this instance from their arguments, and they read those arguments before writing, so the
 * receiver may also be one of them. Right and bottom edges are derived as x+width and y+height.
 * Nothing keeps sizes non-negative, and intersection can leave them negative. Getters that take an
 * out object fill it and return it.
 */
package com.ixledex.math;

public class Area implements Cloneable {

	public int x;

	public int y;

	public int width;

	public int height;

	public Area() {
		this(0, 0, 0, 0);
	}

	public Area(int x, int y, int width, int height) {
		set(x, y, width, height);
	}

	@Override
	public Area clone() {
		return new Area(x, y, width, height);
	}

	public final void concatenate(Area a, Area b) {

		// A zero width or height counts as empty, and the other rectangle is copied. If b is
		// empty, a is copied even when a is empty too. Example: a=(0,0,10,10), b=(5,5,0,3) gives
		// (0,0,10,10).
		if (b.width * b.height == 0)
			set(a);
		else if (a.width * a.height == 0)
			set(b);
		else {
			// Takes the bounding box of both rectangles: a=(0,0,10,10) and b=(5,20,10,5) give x
			// from 0 to 15 and y from 0 to 25, so (0,0,15,25).
			int x = MathFunc.min(a.x, b.x);
			int x2 = MathFunc.max(a.x + a.width, b.x + b.width);
			int y = MathFunc.min(a.y, b.y);
			int y2 = MathFunc.max(a.y + a.height, b.y + b.height);
			set(x, y, x2 - x, y2 - y);
		}
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Area rect = (Area) obj;
		return rect.x == x && rect.y == y && rect.width == width && rect.height == height;
	}

	public final int getHeight() {
		return height;
	}

	public final Point getLocation(Point out) {
		out.set(x, y);
		return out;
	}

	public final float getRatio() {
		// Uses float division, so a zero height gives infinity, or NaN when the width is zero too.
		return (float) width / height;
	}

	public final Size getSize(Size out) {
		out.set(width, height);
		return out;
	}

	public final int getWidth() {
		return width;
	}

	public final int getX() {
		return x;
	}

	public final int getX2() {
		return x + width;
	}

	public final int getY() {
		return y;
	}

	public final int getY2() {
		return y + height;
	}

	@Override
	public final int hashCode() {
		// Combines the fields with a multiplier of 31 in a long, then folds the high 32 bits into
		// the low ones with xor.
		long result = 31L + x;
		result = 31 * result + y;
		result = 31 * result + width;
		result = 31 * result + height;

		long uniqueKey = result;

		return (int) (uniqueKey ^ (uniqueKey >> 32));
	}

	public final void interpolate(Area a, Area b, float t) {
		x = Interpolator.interpolate(a.x, b.x, t);
		y = Interpolator.interpolate(a.y, b.y, t);
		width = Interpolator.interpolate(a.width, b.width, t);
		height = Interpolator.interpolate(a.height, b.height, t);
	}

	public final boolean intersectWith(Area r) {
		// The comparisons are inclusive, so rectangles that only touch count as intersecting:
		// (0,0,10,10) and (10,0,5,5) give true.
		return x <= r.x + r.width && x + width >= r.x && y <= r.y + r.height && y + height >= r.y;
	}

	public final boolean intersection(Area r) {
		int nx = MathFunc.max(x, r.x);
		int ny = MathFunc.max(y, r.y);
		// Overwrites this with the overlap even when there is none, which leaves a zero or
		// negative size. Example: (0,0,10,10) with (15,0,5,5) gives nx=15 and nwidth=10-15=-5, and
		// the method returns false.
		int nwidth = MathFunc.min(x + width, r.x + r.width) - nx;
		int nheight = MathFunc.min(y + height, r.y + r.height) - ny;

		set(nx, ny, nwidth, nheight);

		return nwidth > 0 && nheight > 0;
	}

	public final boolean isIncludedIn(Area r) {
		return x >= r.x && x + width <= r.x + r.width && y >= r.y && y + height <= r.y + r.height;
	}

	public final Area set(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		return this;
	}

	public final Area set(Area r) {
		set(r.x, r.y, r.width, r.height);
		return this;
	}

	public final void setLocation(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final Area setPoints(int ax, int bx, int ay, int by) {
		// The x pair comes first and the y pair second: setPoints(2,8,1,4) gives (2,1,6,3).
		return set(ax, ay, bx - ax, by - ay);
	}

	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public final String toString() {
		return String.format("%s(%d,%d,%d,%d)", getClass().getSimpleName(), x, y, width, height);
	}

	public final void translate(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public final void translate(Point p) {
		translate(p.x, p.y);
	}

	public final Area withInset(Area out, int bottom, int left, int top, int right) {
		// Grows the rectangle outward by each margin and writes the result into out; negative
		// margins shrink it. Example: (10,10,20,20) with every margin 2 gives (8,8,24,24).
		out.set(x - left, y - top, width + left + right, height + top + bottom);
		return out;

	}
}
