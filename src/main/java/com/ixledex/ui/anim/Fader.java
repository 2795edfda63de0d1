package com.ixledex.ui.anim;

import com.ixledex.ui.widget.Widget;

/**
 * A widget fader
 */
public class Fader implements WidgetAnimator<Widget> {
	
	/** Inverted fading */
	private boolean invert;
	/** Fading value */
	private final FadeValue fade;

	/**
	 * Creates a new {@link Fader}
	 * 
	 * @param fadeStart start fading on (in milliseconds)
	 * @param fadeEnd complete fading on (in milliseconds)
	 */
	public Fader(final long fadeStart, final long fadeEnd) {
		fade = new FadeValue(fadeStart, fadeEnd);
	}

	/**
	 * Checks if the fading is inverted (disappearing)
	 *
	 * @return <code>true</code> if the fader is inverted
	 */
	public boolean isInvert() {
		return invert;
	}

	/**
	 * Restarts the fader
	 * 
	 * @param w the widget for this fader
	 */
	public void restart(final Widget w) {
		// Sets the opacity the first update will give, which is 0 when inverted and 1 otherwise.
		w.setOpacity(invert ? 0 : 1);
		w.setVisible(true);
		fade.restart();
	}

	/**
	 * @param invert <code>true</code> if the fading must be inverted (disappearing)
	 */
	public void setInvert(final boolean invert) {
		this.invert = invert;
	}
	
	@Override
	public void update(final Widget w, final long elapsedMS) {
		fade.update(elapsedMS);
		float opacity = fade.get();
		if (invert) {
			opacity = 1 - opacity;
		}
		// The non-inverted fade hides the widget once its opacity reaches 0. The inverted one
		// always keeps it visible.
		w.setVisible(invert || opacity > 0);
		w.setOpacity(opacity);
	}
	
}
