package com.ixledex.ui.anim;

import com.ixledex.math.MathFunc;

/**
 * Fading single value with linear decreasing from the fade start;
 * value disappears at the fade end.<br>
 * By default, the linear attenuation is applied. Set the {@code smooth} parameter as <code>true</code> to smooth.
 */
public final class FadeValue {
	
	/** Fading start time (in milliseconds) */
	private final long fadeStart;
	/** Fading end time (in milliseconds) */
	private final long fadeEnd;
	/** Smooth fading */
	private final boolean smooth;
	/** Elapsed milliseconds */
	private long elapsed;
	/** Current value */
	private float value;

	/**
	 * Creates a new {@link FadeValue} (linear fading)
	 * 
	 * @param fadeStart start fading on (in milliseconds)
	 * @param fadeEnd complete fading on (in milliseconds)
	 */
	public FadeValue(final long fadeStart, final long fadeEnd) {
		this(fadeStart, fadeEnd, false);
	}
	
	/**
	 * Creates a new {@link FadeValue}
	 * 
	 * @param fadeStart start fading on (in milliseconds)
	 * @param fadeEnd complete fading on (in milliseconds)
	 * @param smooth <code>true</code> to apply smooth fading rather than linear
	 */
	public FadeValue(final long fadeStart, final long fadeEnd, final boolean smooth) {
		this.fadeStart = fadeStart;
		this.fadeEnd = fadeEnd;
		this.smooth = smooth;
		restart();
	}
	
	/**
	 * @return current value
	 */
	public final float get() {
		return value;
	}
	
	/**
	 * Restarts this {@link FadeValue}
	 */
	public final void restart() {
		elapsed = 0;
		// The value stays at 1 until elapsed passes fadeStart.
		value = 1;
	}
	
	/**
	 * Updates this {@link FadeValue}
	 * 
	 * @param elapsedMS time elapsed from the last update (in milliseconds)
	 */
	public final void update(final long elapsedMS) {
		elapsed += elapsedMS;
		// This is checked first, so when fadeEnd equals fadeStart the division below is never
		// reached and cannot divide by zero.
		if (elapsed > fadeEnd) {
			value = 0;
		} else if (elapsed > fadeStart) {
			// The float cast avoids integer division. For example, fadeStart 1000, fadeEnd 2000
			// and elapsed 1500 give 0.5.
			value = (float)(fadeEnd - elapsed) / (fadeEnd - fadeStart);
			if (smooth) {
				// This maps the linear 0.5 to cos(pi/4), about 0.707. The curve starts flat near 1
				// and drops faster toward 0.
				value = MathFunc.cos((1 - value) * MathFunc.PI / 2);
			}
		}
	}

}
