package com.ixledex.ui.widget;

/**
 * Builds the widget a list shows for an element, and reads the element back from it.
 */
public interface IElementWidget<L, E> {
	public Widget createWidgetFromElement(L list, int index, E element);

	public E getElementFromWidget(L list, int index);

	public void updateElementWidgetState(L list, int index, List.ElementState state);
}
