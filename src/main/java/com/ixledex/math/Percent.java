/*
 * Wraps one float as mutable data: add, set and interpolate change it in place and return this,
 * and clone gives an independent holder.
 */
package com.ixledex.math;

import com.ixledex.util.IData;

/**
 * Mutable float holder, e.g. a morph weight or a progress ratio, implementing IData.
 */
public final class Percent implements IData<Percent> {

	private float value;

	public Percent() {
		this(0f);
	}

	public Percent(float value) {
		this.value = value;
	}

	/**
	 * Adds to the value rather than replacing it, e.g. 0.25 then add(0.5) gives 0.75.
	 */
	public final Percent add(float value) {
		this.value += value;
		return this;
	}

	@Override
	public final Percent clone() {
		return new Percent(value);
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return ((Percent) obj).value == value;
	}

	public final float get() {
		return value;
	}

	@Override
	public final int hashCode() {
		return Float.floatToIntBits(value);
	}

	@Override
	public final Percent interpolate(Percent a, Percent b, float t) {
		// The values of a and b are read before set stores the blend, so this may be a or b.
		return set(Interpolator.interpolate(a.value, b.value, t));
	}

	public final Percent set(float value) {
		this.value = value;
		return this;
	}

	@Override
	public final Percent set(Percent v) {
		value = v.value;
		return this;
	}

	@Override
	public final String toString() {
		return "Percent(" + value + ")";
	}
}
