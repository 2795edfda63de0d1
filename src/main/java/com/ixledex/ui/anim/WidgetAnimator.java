package com.ixledex.ui.anim;

import com.ixledex.ui.widget.Widget;

/**
 * Animates a widget, updated by the widget on each of its updates.
 */
public interface WidgetAnimator<W extends Widget> {
	public void update(W widget, long elapsedMS);
}
