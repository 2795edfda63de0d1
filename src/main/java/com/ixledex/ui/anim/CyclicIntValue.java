package com.ixledex.ui.anim;

import com.ixledex.math.MathFunc;

/**
 * Cyclic int value
 */
public final class CyclicIntValue {
	
	/** Start value */
	private final int start;
	/** End value */
	private final int end;
	/** Cycle time scale */
	private final float period;
	/** Time elapsed */
	private long elapsed;
	/** Current value */
	private int value;
	
	/**
	 * Creates a new {@link CyclicIntValue}
	 * 
	 * @param start start value
	 * @param end end value
	 * @param period time scale of the cycle (in milliseconds)
	 */
	public CyclicIntValue(final int start, final int end, final float period) {
		this.start = start;
		this.end = end;
		this.period = period;
		elapsed = 0;
		// The first update jumps straight to the cosine curve, so this start value only holds
		// before any update.
		value = start;
	}

	/**
	 * @return current value
	 */
	public final int get() {
		return value;
	}
	
	/**
	 * Updates this {@link CyclicIntValue}
	 * 
	 * @param elapsedMS time elapsed from the last update (in milliseconds)
	 */
	public final void update(final long elapsedMS) {
		elapsed += elapsedMS;
		// (cos + 1) / 2 stays in 0..1, so the value swings between end and start. With start 0 and
		// end 100 it gives 100 at elapsed 0 and 0 at elapsed = period * 3.1415927. The int cast
		// truncates toward zero.
		value = (int)(start + ((MathFunc.cos(elapsed / period) + 1) / 2) * (end - start));
	}

	
}
