package com.ixledex.ui.widget;

/**
 * A widget that tells a scroll pane how many pixels one scroll step moves.
 */
public interface IScrollable {
	public int getStepForHorizontalScrolling();

	public int getStepForVerticalScrolling();
}
