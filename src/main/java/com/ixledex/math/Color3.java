/*
 * RGB color held as three floats, with arithmetic that writes into this instance and returns it so
 * calls can chain and reuse a temporary. The shared black and white constants are ordinary
 * instances with public fields, so writing to them changes them for every user. interpolate
 * resolves null endpoints and exact t values of 0 or 1 before it delegates to interpolateNoCheck,
 * which does the per-channel lerp. Equality compares channels exactly, with no tolerance.
 */
package com.ixledex.math;

public class Color3 implements IInterpolable<Color3>, Cloneable {

	public static final Color3 black = new Color3(0f, 0f, 0f);

	public static final Color3 white = new Color3(1f, 1f, 1f);

	public float r;

	public float g;

	public float b;

	public Color3() {
		this(0f, 0f, 0f);
	}

	public Color3(float r, float g, float b) {
		this.r = r;
		this.g = g;
		this.b = b;
	}

	public final Color3 add(Color3 a, Color3 b) {
		// a or b may be this: each channel reads its own inputs before that channel is written.
		this.r = a.r + b.r;
		this.g = a.g + b.g;
		this.b = a.b + b.b;

		return this;
	}

	public final Color3 addScale(Color3 a, Color3 b, float bScale) {
		// Example: a=(0.2,0.2,0.2), b=(1,0,0) and bScale=0.5 give (0.7,0.2,0.2).
		this.r = a.r + b.r * bScale;
		this.g = a.g + b.g * bScale;
		this.b = a.b + b.b * bScale;

		return this;
	}

	public Color3 clamp(float min, float max) {
		r = MathFunc.clamp(r, min, max);
		g = MathFunc.clamp(g, min, max);
		b = MathFunc.clamp(b, min, max);

		return this;
	}

	@Override
	public final Color3 clone() {
		return new Color3(r, g, b);
	}

	public final Color3 distance(Color3 a, Color3 b) {
		// Gives the absolute difference per channel, not a single scalar distance.
		this.r = MathFunc.abs(a.r - b.r);
		this.g = MathFunc.abs(a.g - b.g);
		this.b = MathFunc.abs(a.b - b.b);

		return this;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Color3 color = (Color3) obj;
		return color.r == r && color.g == g && color.b == b;
	}

	public final void get(Color3 out) {
		out.set(r, g, b);
	}

	public final void get(float[] out) {
		out[0] = r;
		out[1] = g;
		out[2] = b;
	}

	public final float getB() {
		return b;
	}

	public final float getG() {
		return g;
	}

	public final float getR() {
		return r;
	}

	@Override
	public final int hashCode() {
		// Each step adds 31 times the running value plus the next channel's bits, then the long is
		// folded to 32 bits with xor.
		long result = 1 + (31L + Float.floatToIntBits(r));
		result += 31 * result + Float.floatToIntBits(g);
		result += 31 * result + Float.floatToIntBits(b);

		long uniqueKey = result;

		return (int) (uniqueKey ^ (uniqueKey >> 32));
	}

	@Override
	public final Color3 interpolate(Color3 a, Color3 b, float t) {

		// If both endpoints are null, this becomes black but null is returned. If only one is
		// null, the other endpoint is copied.
		if (a == null)
			if (b == null) {
				setBlack();
				return null;
			} else
				return set(b);

		else if (b == null || t == 0)
			return set(a);
		else if (t == 1)
			return set(b);

		else
			return interpolateNoCheck(a, b, t);
	}

	public final Color3 interpolateNoCheck(Color3 a, Color3 b, float t) {
		// t is not clamped, so values outside 0..1 extrapolate: a=0, b=1 and t=1.5 give 1.5.
		this.r = a.r + (b.r - a.r) * t;
		this.g = a.g + (b.g - a.g) * t;
		this.b = a.b + (b.b - a.b) * t;
		
		return this;
	}

	public final boolean isBlack() {
		// Tests the sum of the channels, so (0.003,0.003,0.003) counts as black. Negative channels
		// can also pass this test.
		return r + g + b < 0.01f;
	}

	public final boolean isWhite() {
		// A color counts as white only when its channels sum above 2.99, for example (1,1,0.995).
		return r + g + b > 2.99f;
	}

	public final Color3 multiply(Color3 a, float scale) {
		r = a.r * scale;
		g = a.g * scale;
		b = a.b * scale;

		return this;
	}

	public final Color3 set(float r, float g, float b) {
		this.r = r;
		this.g = g;
		this.b = b;

		return this;
	}

	public final Color3 set(Color3 c) {
		r = c.r;
		g = c.g;
		b = c.b;

		return this;
	}

	public final Color3 set(Color4 c) {
		r = c.r;
		g = c.g;
		b = c.b;
		return this;
	}

	public final Color3 set(float[] v) {
		// Reads the first three entries, so the array needs a length of at least 3.
		this.r = v[0];
		this.g = v[1];
		this.b = v[2];

		return this;
	}

	public final Color3 setB(float b) {
		this.b = b;
		return this;
	}

	public final Color3 setBlack() {
		this.r = 0f;
		this.g = 0f;
		this.b = 0f;
		return this;
	}

	public final Color3 setG(float g) {
		this.g = g;
		return this;
	}

	public final Color3 setR(float r) {
		this.r = r;
		return this;
	}

	public final Color3 setWhite() {
		this.r = 1f;
		this.g = 1f;
		this.b = 1f;
		return this;
	}

	@Override
	public final String toString() {
		return "Color3(" + r + ", " + g + ", " + b + ")";
	}
}
