/*
 * Double versions of abs, min, max and clamp. clamp applies the lower bound first, so a min above
 * max yields max.
 */
package com.ixledex.math;

public final class MathFuncDouble {
	private MathFuncDouble() {
	}

	public static final double abs(double a) {
		return a < 0 ? -a : a;
	}

	public static final double clamp(double value, double min, double max) {
		return min(max(value, min), max);
	}

	public static final double max(double a, double b) {
		return a >= b ? a : b;
	}

	public static final double min(double a, double b) {
		return a <= b ? a : b;
	}

}
