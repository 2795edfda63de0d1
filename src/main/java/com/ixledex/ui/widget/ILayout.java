package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;

/**
 * Places and sizes the widgets of a panel.
 */
public interface ILayout {
	/** Places the panel's widgets and sizes the panel. */
	public void resolve(Panel panel);

	/** Puts in minViewport the smallest area the panel's widgets need. */
	public void resolveMinViewport(Panel panel, Viewport minViewport);
}
