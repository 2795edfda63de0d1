/*
 * Default List adapter: each element becomes a Label that holds the element as its text object, so
 * it shows the element's toString. Each label captures the list and its own index. An action on
 * the label selects that index through actionOn, and a mouse press moves the cursor there.
 * Elements are read back with getTextObject, and the three states map to three styles. The casts
 * assume every child of the list is a Label made here.
 */
package com.ixledex.ui.widget;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.ui.UI;

public class ListElementLabel<E> implements IElementWidget<List<E>, E> {
    @Override
    public Widget createWidgetFromElement(final List<E> list, final int index, final E element) {
        // The captured index is fixed at creation. setElements rebuilds every child, so the
        // indexes match after each rebuild.
        return new Label(element) {
            @Override
            protected void onActionPerformed(final UI ui, final ActionEvent actionEvent) {
                super.onActionPerformed(ui, actionEvent);
                list.actionOn(ui, actionEvent, index);
            }

            @Override
            protected boolean onMousePressed(final UI ui, final MouseEvent mouseEvent) {
                final boolean res = super.onMousePressed(ui, mouseEvent);
                list.setPreSelectedIndex(index);
                return res;
            }
        };
    }

    @Override
    public E getElementFromWidget(final List<E> list, final int index) {
        return ((Label)list.getWidget(index)).getTextObject();
    }

    @Override
    public void updateElementWidgetState(final List<E> list, final int index, final List.ElementState state) {
        final Label widget = (Label)list.getWidget(index);

        if (state == List.ElementState.selected)
            widget.setStyle("labelListSelected-default");
        else if (state == List.ElementState.preSelected)
            widget.setStyle("labelListPreSelected-default");
        else
            widget.setStyle("labelList-default");
    }
}
