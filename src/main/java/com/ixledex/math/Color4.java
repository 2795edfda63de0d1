package com.ixledex.math;

/**
 * Mutable RGBA color with channels in 0..1. The named colors are shared instances with public
 * fields, so callers must never modify them.
 * <p>
 * Packed ints hold red in the lowest byte: <code>r | g &lt;&lt; 8 | b &lt;&lt; 16 | a &lt;&lt; 24</code>,
 * the byte order of RGBA pixels read back from GL as little-endian ints.
 */
public class Color4 implements Cloneable {

	public static final Color4 red = new Color4(1f, 0f, 0f, 1f);

	public static final Color4 green = new Color4(0f, 1f, 0f, 1f);

	public static final Color4 blue = new Color4(0f, 0f, 1f, 1f);

	public static final Color4 white = new Color4(1f, 1f, 1f, 1f);

	public static final Color4 black = new Color4(0f, 0f, 0f, 1f);

	public static final Color4 yellow = new Color4(1f, 1f, 0f, 1f);

	public static final Color4 cyan = new Color4(0f, 1f, 1f, 1f);

	public static final Color4 magenta = new Color4(1f, 0f, 1f, 1f);

	public static final Color4 transparent = new Color4(0f, 0f, 0f, 0f);

	/**
	 * Unsigned byte to 0..1, e.g. (byte) 0xff gives 1.
	 */
	public static final float byteToFloat(byte value) {
		return (value & 0xff) / 255f;
	}

	/**
	 * 0..1 to an unsigned byte, rounded, e.g. 1 gives (byte) 0xff and 0.5 gives 128.
	 */
	public static final byte floatToByte(float value) {
		return (byte) (int) (value * 255f + 0.5f);
	}

	public static final void floatToByte(byte[] out, float r, float g, float b, float a) {
		out[0] = floatToByte(r);
		out[1] = floatToByte(g);
		out[2] = floatToByte(b);
		out[3] = floatToByte(a);
	}

	public static final int floatToInt(float r, float g, float b, float a) {
		return (floatToByte(r) & 0xff) | (floatToByte(g) & 0xff) << 8 | (floatToByte(b) & 0xff) << 16
				| (floatToByte(a) & 0xff) << 24;
	}

	/**
	 * Channel index of a packed color: 0 red, 1 green, 2 blue, 3 alpha.
	 */
	public static final byte intToByte(int rgba, int index) {
		return (byte) (rgba >>> (index << 3));
	}

	public float r;

	public float g;

	public float b;

	public float a;

	public Color4() {
		this(0f, 0f, 0f, 0f);
	}

	public Color4(float r, float g, float b, float a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}

	@Override
	public final Color4 clone() {
		return new Color4(r, g, b, a);
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Color4 color = (Color4) obj;
		return color.r == r && color.g == g && color.b == b && color.a == a;
	}

	/**
	 * Writes the four channels as unsigned bytes into out[0..3].
	 */
	public final byte[] get(byte[] out) {
		floatToByte(out, r, g, b, a);
		return out;
	}

	@Override
	public final int hashCode() {
		long result = 1 + (31L + Float.floatToIntBits(r));
		result += 31 * result + Float.floatToIntBits(g);
		result += 31 * result + Float.floatToIntBits(b);
		result += 31 * result + Float.floatToIntBits(a);

		return (int) (result ^ (result >> 32));
	}

	public final Color4 set(float r, float g, float b, float a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
		return this;
	}

	/**
	 * Reads four unsigned bytes, red first.
	 */
	public final Color4 set(byte[] v) {
		return set(byteToFloat(v[0]), byteToFloat(v[1]), byteToFloat(v[2]), byteToFloat(v[3]));
	}

	public final Color4 set(Color4 c) {
		return set(c.r, c.g, c.b, c.a);
	}

	/**
	 * Reads v[0] to v[3].
	 */
	public final Color4 set(float[] v) {
		return set(v[0], v[1], v[2], v[3]);
	}

	@Override
	public final String toString() {
		return "Color4(" + r + ", " + g + ", " + b + ", " + a + ")";
	}
}
