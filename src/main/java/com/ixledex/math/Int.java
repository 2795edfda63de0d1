/*
 * Mutable holder for an int used as an IData value. set and interpolate overwrite the held value
 * and return this for chaining, and interpolate truncates through the int overload in
 * Interpolator.
 */
package com.ixledex.math;

import com.ixledex.util.IData;

public final class Int implements IData<Int> {

	private int value;

	public Int() {
		this(0);
	}

	public Int(int value) {
		set(value);
	}

	@Override
	public final Int clone() {
		return new Int(value);
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Int int1 = (Int) obj;
		return value == int1.value;
	}

	public final int get() {
		return value;
	}

	@Override
	public final int hashCode() {
		// Gives value+32 before the fold, so a value of 5 hashes to 37.
		long result = 31L + value;
		long uniqueKey = result + 1;

		return (int) (uniqueKey ^ (uniqueKey >> 32));
	}

	@Override
	public final Int interpolate(Int a, Int b, float t) {
		// Example: a=0, b=10 and t=0.25 give 2, because 2.5 is truncated.
		return set(Interpolator.interpolate(a.value, b.value, t));
	}

	public final Int set(int value) {
		this.value = value;
		return this;
	}

	@Override
	public final Int set(Int v) {
		value = v.value;
		return this;
	}

	@Override
	public final String toString() {
		return "Int(" + value + ")";
	}
}
