/*
 * Float and int counterparts of java.lang.Math routines, plus helpers for clamping, powers of two,
 * Pascal rows, integer powers and copying sorted sets into arrays. The trigonometric, exponential
 * and root functions compute in double and cast the result to float. Each thread gets its own
 * Random through a ThreadLocal.
 */
package com.ixledex.math;

import java.util.Iterator;
import java.util.Random;
import java.util.TreeSet;

import app.render.RandomLocal;

public final class MathFunc {

	public static final float PI = 3.14159265f;


	protected static final int floatToHashCode(float value) {
		// Maps both 0.0 and -0.0 to 0 so that they hash alike.
		return value == 0.0f ? 0 : Float.floatToIntBits(value);
	}

	private static final ThreadLocal<Random> randomHolder = new RandomLocal();

	private MathFunc() {
	}

	public static final float abs(float value) {
		return value < 0.0f ? -value : value;
	}

	public static final int abs(int value) {
		return value < 0 ? -value : value;
	}

	public static final float acos(float a) {
		return (float) Math.acos(a);
	}

	public static final float asin(float a) {
		return (float) Math.asin(a);
	}

	public static final float atan(float a) {
		return (float) Math.atan(a);
	}

	public static final float atan2(float y, float x) {
		return (float) Math.atan2(y, x);
	}

	public static final float clamp(float value, float min, float max) {
		// The lower bound is applied first, so when min exceeds max the result is max.
		return min(max(value, min), max);
	}

	public static final int clamp(int value, int min, int max) {
		return min(max(value, min), max);
	}

	public static final float clampAngle(float angle, float min, float max) {
		// Moves the angle by whole turns toward the window before clamping: with min=0, max=π/2
		// and angle=-3π/2, one turn is added, giving π/2.
		while (min - angle >= MathFunc.PI)
			angle += MathFunc.PI * 2.0f;

		while (angle - max > MathFunc.PI)
			angle -= MathFunc.PI * 2.0f;

		return clamp(angle, min, max);
	}

	public static final int clampRound(float value, int min, int max) {
		// Math.round rounds halves upward: 2.5 gives 3 and -2.5 gives -2.
		return clamp(Math.round(value), min, max);
	}

	public static int compare(int a, int b) {
		return a < b ? -1 : a == b ? 0 : 1;
	}

	public static final float cos(float a) {
		return (float) Math.cos(a);
	}

	public static final float exp(float a) {
		return (float) Math.exp(a);
	}

	public static final int floor(float a) {
		return (int) Math.floor(a);
	}

	public static final int greaterPowerOfTwo(int value) {
		// Returns the smallest power of two that is at least value: 5 gives 8 and 8 gives 8. Zero
		// is returned as is, and any negative value gives 1.
		if (value != 0)
			for (int power = 1;; power <<= 1)
				if (power >= value)
					return power;
		return value;
	}

	public static final int[] indiceSetToArray(TreeSet<Integer> set) {
		int[] array = new int[set.size()];

		int index = 0;
		Iterator<Integer> it = set.iterator();
		while (it.hasNext()) {
			array[index] = it.next();
			index++;
		}

		return array;
	}

	public static final boolean isFloatEquals(float a, float b, float epsilon) {
		return abs(a - b) < epsilon;
	}

	public static final boolean isFloatValid(float f) {
		return !Float.isNaN(f);
	}

	public static boolean isOneScale(float s) {
		return isFloatEquals(s, 1.0f, SCALE_EPSILON);
	}

	public static final boolean isPowerOfTwo(int value) {
		if (value > 0) {
			// value-1 clears the lowest set bit and sets the bits below it, so the AND is zero
			// only when a single bit is set. Zero and negative values are false.
			if (((value - 1) & value) == 0)
				return true;
		}

		return false;
	}

	public static final boolean isQuaternionValid(Quat quaternion) {
		return isFloatValid(quaternion.x) && isFloatValid(quaternion.y) && isFloatValid(quaternion.z)
				&& isFloatValid(quaternion.w);
	}

	public static final boolean isVectorValid(Vec3 vector) {
		return isFloatValid(vector.x) && isFloatValid(vector.y) && isFloatValid(vector.z);
	}

	public static final float length(float x, float y) {
		return sqrt(x * x + y * y);
	}

	public static final float length(float x, float y, float z) {
		return sqrt(x * x + y * y + z * z);
	}

	public static final float log(float a) {
		return (float) Math.log(a);
	}

	public static final float max(float a, float b) {
		return a >= b ? a : b;
	}

	public static final int max(int a, int b) {
		return a >= b ? a : b;
	}

	public static final float min(float a, float b) {
		return a <= b ? a : b;
	}

	public static final int min(int a, int b) {
		return a <= b ? a : b;
	}

	public static final int nearestPowerOfTwo(int value) {
		// For a positive value, value is halved while power doubles until value reaches 1 or 3.
		// Reaching 3 means the bit below the top bit is set, so the result rounds up: 5 gives 4, 6
		// and 7 give 8, and 12 gives 16.
		if (value != 0) {
			int power = 1;

			while (true) {
				if (value == 1)
					return power;
				else if (value == 3)
					return (power << 2);

				value >>= 1;
				power <<= 1;
			}
		}

		return value;
	}

	/**
	 * Builds row n of Pascal's triangle from row n-1 by summing neighbours: pascal(4) is
	 * [1,3,3,1].
	 */
	public static final int[] pascal(int n) {
		final int row[];

		if (n != 1) {
			final int[] tPow = pascal(n - 1);

			row = new int[n];
			row[0] = 1;
			for (int i = 1; i < n - 1; i++)
				row[i] = tPow[i] + tPow[i - 1];
			row[n - 1] = 1;
		} else
			row = new int[] { 1 };

		return row;
	}


	public static final float pow(float a, float b) {
		return (float) Math.pow(a, b);
	}

	public static final float pow(float a, int b) {
		float result = 1;
		// Works on |b| by square-and-multiply: for b=5 (binary 101), the factors a and a^4
		// multiply to a^5. A negative b returns the reciprocal.
		int exponent = sign(b) * b;

		while (exponent != 0) {
			if ((exponent & 1) == 1)
				result *= a;

			exponent >>= 1;
			a *= a;
		}

		return sign(b) < 0 ? 1 / result : result;
	}

	public static final Random random() {
		return randomHolder.get();
	}

	public static final float sign(float a) {
		// Zero counts as positive, so sign(0) is 1.
		return a < 0.0f ? -1 : 1;
	}

	public static final int sign(int a) {
		return a < 0 ? -1 : 1;
	}

	public static final float sin(float a) {
		return (float) Math.sin(a);
	}

	public static final float sqrt(float a) {
		return (float) Math.sqrt(a);
	}

	public static final int sum(int[] table) {
		int x = 0;

		for (int v : table)
			x += v;

		return x;
	}

	public static final float tan(float a) {
		return (float) Math.tan(a);
	}

	public static final float[] timeSetToArray(TreeSet<Float> set) {
		float[] array = new float[set.size()];

		int index = 0;
		Iterator<Float> it = set.iterator();
		while (it.hasNext()) {
			array[index] = it.next();
			index++;
		}

		return array;
	}

	public static final float toDegrees(float x) {
		return 180.0f / PI * x;
	}

	public static final float toRadians(float x) {
		return PI / 180.0f * x;
	}

	/**
	 * Tolerance used by isOneScale, so 0.995 counts as one.
	 */
	public static final float SCALE_EPSILON = 0.01f;


}
