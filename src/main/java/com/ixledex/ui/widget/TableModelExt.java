package com.ixledex.ui.widget;

/**
 * A table model that builds the cell widgets itself.
 */
public interface TableModelExt {
	/** @return the cell's widget, or null for a text field */
	public Widget createWidget(int row, int column);
}
