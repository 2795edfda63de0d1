package com.ixledex.ui.widget;

/**
 * The slider a scroll pane scrolls with.
 */
public class ScrollBar extends Slider {
	public ScrollBar() {
		super(true);
	}
}
