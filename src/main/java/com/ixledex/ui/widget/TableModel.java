package com.ixledex.ui.widget;

/**
 * The cells a {@link Table} shows.
 */
public interface TableModel {
	public int getNumRows();

	public int getNumColumns();

	public Object getElement(int row, int column);

	public Object getTitle(int column);

	/** @return a Widget, or an object whose text a label shows, or null */
	public Object getTooltip(int row, int column);

	public boolean isElementEditable(int row, int column);

	public void setElement(int row, int column, String value);
}
