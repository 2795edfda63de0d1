package com.ixledex.ui.widget;

/**
 * The columns a {@link TreeTable} shows for each tree node.
 */
public interface TreeTableModel<T> {
	public Object getElement(int row, int column, T element);

	public int getNumColumns();

	public Object getTitle(int column);

	public Object getTooltip(int row, int column, T element);

	public boolean isElementEditable(int row, int column);

	public void setElement(int row, int column, String value);
}
