package com.ixledex.ui.anim;

import com.ixledex.ui.widget.Widget;

/**
 * Cyclic widget animator
 * 
 * @param <W> the {@link Widget} type this animator can be applied to
 */
public abstract class Cycler<W extends Widget> implements WidgetAnimator<W> {
	
	/** Cyclic value */
	private final CyclicIntValue cycle;
	/** Last value */
	private int lastValue;
	
	/**
	 * Creates a new {@link Cycler}
	 * 
	 * @param start start value
	 * @param end end value
	 * @param period time scale of the cycle (in milliseconds)
	 */
	public Cycler(final int start, final int end, final float period) {
		// -1 makes the first update call onChange, unless the first cycle value is itself -1.
		lastValue = -1;
		cycle = new CyclicIntValue(start, end, period);
	}

	/**
	 * Called when the cycle value is changed
	 * 
	 * @param w the widget
	 * @param value current value
	 */
	public abstract void onChange(final W w, final int value);

	@Override
	public void update(final W w, final long elapsedMS) {
		cycle.update(elapsedMS);
		final int currentValue = cycle.get();
		// onChange runs only when the truncated value changes, so a slow cycle does not touch the
		// widget every frame.
		if (currentValue != lastValue) {
			lastValue = currentValue;
			onChange(w, currentValue);
		}
	}

}
