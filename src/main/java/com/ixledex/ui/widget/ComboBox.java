/*
 * Implements a drop-down selector: a label shows the selected element, a button marks it as
 * openable, and a scroll-pane popup holding a list lets the user pick another element. The combo
 * box owns the element array and the selected index, and pushes both into the inner list when
 * elements change or the popup opens. Choosing in the list, pressing Up/Down on the closed box, or
 * calling setSelectedIndex all go through setSelectedIndex, which clamps the index and fires a
 * change only when it actually moves. The popup's size and side are recomputed by layoutPopup
 * whenever the popup or list resizes.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.UI;
import com.ixledex.util.Array;

public class ComboBox<T> extends Panel {

    /**
     * Popup container that re-runs the owner's popup layout when a resize changes the list's row
     * height.
     */
    class ComboBoxPopup extends ScrollPane {

        private ComboBox owner;

        ComboBoxPopup() {
            super();
            this.owner = com.ixledex.ui.widget.ComboBox.this;
        }

        protected void notifyEvent(NotifyEvent notifyEvent) {
            super.notifyEvent(notifyEvent);
            switch (notifyEvent) {
                case resized:
                    // Comparing with the step stored by the last layout means resize notifications
                    // with an unchanged row step don't start another layout.
                    if (lastScrollStep != list.getStepForVerticalScrolling()) layoutPopup();
                default:
                    break;
            }
        }
    }

    /**
     * The list shown inside the popup; it forwards clicks back to the owner's selection and
     * returns focus to the owner when the popup closes.
     */
    class ComboBoxList extends List<T> {

        /**
         * Set while the popup is showing, so focus is handed back only once, on the hide that
         * follows a show.
         */
        private boolean focusPending;
        private ComboBox owner;

        ComboBoxList() {
            super();
            this.owner = com.ixledex.ui.widget.ComboBox.this;
        }

        protected void notifyEvent(NotifyEvent notifyEvent) {
            super.notifyEvent(notifyEvent);
            switch (notifyEvent) {
                case resized:
                    layoutPopup();
                    break;
                case visible:
                    // Scrolling is deferred through a delayed ensureVisible event, presumably so
                    // that it runs after the list has its final size.
                    if (isVisibleHerited()) {
                        focusPending = true;
                        notifyEventDelay(NotifyEvent.ensureVisible);
                    } else if (focusPending) {
                        focusPending = false;
                        owner.requestFocus();
                    }
                    break;
                case ensureVisible:
                    int n = owner.elements.size() - 1;
                    // Scroll values are counted from the last element, so with 10 elements and a
                    // step of 20, index 0 maps to (9 - 0) * 20 = 180 and index 9 to 0.
                    owner.popup.ensureValueVisible((n - owner.selectedIndex) * owner.popup.getVerticalScroll().getStep());
                default:
                    break;
            }
        }

        protected void onActionPerformed(UI ui, ActionEvent actionEvent) {
            super.onActionPerformed(ui, actionEvent);
            // The flag is raised around the call so change listeners can tell through
            // isValueAdjusting that the user made the selection.
            owner.valueAdjusting = true;
            owner.setSelectedIndex(getSelectedIndex());
            owner.valueAdjusting = false;
            // Hiding the popup triggers the visible notification above, which gives focus back to
            // the combo box.
            owner.popup.setVisible(false);
        }

        protected boolean onKeyPressed(UI ui, KeyEvent keyEvent) {
            boolean handled = super.onKeyPressed(ui, keyEvent);
            // While the pointer is over either scrollbar, the list's own key handling stands and
            // no extra scrolling is done.
            if (owner.popup.getHorizontalScroll().isMouseOver() || owner.popup.getVerticalScroll().isMouseOver())
                return handled;
            switch (keyEvent.getKeyCode()) {
                case 38: // Up
                case 40: // Down
                    // Scrolls to the pre-selected row, the one arrow keys move through before it
                    // is confirmed, not to the committed selection.
                    owner.ensureIndexVisible(owner.list.getPreSelectedIndex());
                    handled = true;
                default:
                    return handled;
            }
        }
    }

    private final Array<T> elements;
    private final Label label;
    private final Button button;
    private final ComboBoxPopup popup;
    private final ComboBoxList list;
    /**
     * Row step used by the most recent layoutPopup, compared on popup resize.
     */
    private int lastScrollStep;
    /**
     * -1 means no selection; setSelectedIndex keeps it within the element range, or at -1 when the
     * list is empty.
     */
    private int selectedIndex;
    private boolean editable;
    /**
     * True only while a selection change caused by a key press or a list click is being applied.
     */
    private boolean valueAdjusting;
    /**
     * Maximum number of rows the popup shows before scrolling; defaults to 4.
     */
    private int numVisiblePopupElements;

    public ComboBox() {
        super();
        setStyle("comboBox-default");
        elements = new Array<T>();
        selectedIndex = -1;
        editable = true;
        valueAdjusting = false;
        numVisiblePopupElements = 4;
        // Build list
        list = new ComboBoxList();
        list.setStyle(null);
        list.setFocusable(true);
        list.setInsets(0, 0, 0, 0);
        // Build popup
        popup = new ComboBoxPopup();
        popup.setVisible(false);
        popup.setInsets(0, 0, 0, 0);
        popup.setStyle("panelWithBorder-default");
        popup.setAutoPackHeight(true);
        popup.add(list);
        popup.setLocationRef2(this);
        // Create label
        label = new Label();
        label.setFocusOwner(this);
        label.setStyle("labelWithBorder-default");
        label.setTextAnchor(Anchor.Left);
        label.setInsets(0, 0, 0, 0);
        Constraint constraint = label.getConstraint();
        {
            constraint.gridX = 0;
            constraint.fillWidth = true;
            constraint.fillHeight = true;
            constraint.weightX = 1.0f;
            constraint.weightY = 1.0f;
            constraint.anchor = Anchor.Left;
        }
        // Create button
        button = new Button();
        button.setFocusOwner(this);
        button.setEnabled(false);
        button.setStyle("buttonDown-default");
        button.setInsets(0, 0, 0, 0);
        constraint = button.getConstraint();
        {
            constraint.gridX = 1;
            constraint.anchor = Anchor.Right;
        }
        // Layout widget
        setLayout(new GridLayout());
        add(label);
        add(button);
        setPopup(popup);
        // The cast picks the Iterable overload, since a bare null would match both setElements
        // overloads; the call disables the button for the empty list.
        setElements((Iterable<T>) null);
    }

    /**
     * Sizes the popup to min(numVisiblePopupElements, size) rows and places it below the box when
     * there is room, otherwise above it; does nothing when there are no elements.
     */
    private final void layoutPopup() {
        int n = elements.size();
        if (n > 0) {
            lastScrollStep = list.getStepForVerticalScrolling();
            // Example: 10 elements, 4 visible rows and a step of 20 give a requested height of 80.
            n = MathFunc.min(numVisiblePopupElements, n) * lastScrollStep;
            popup.getContainter().requestHeight(n);

            Viewport pVpr = popup.getContainter().getViewport();
            popup.setHorizontalScrollStep(pVpr.width / 2);

            // Opens downward only when the box's screen Y is at least the popup height; the
            // one-pixel offset overlaps the popup with the box border.
            if (getLocationYOnScreen() >= n) { // Open popup on bottom?
                popup.setLocation(getInsetsLeft(), getInsetsBottom() - 1);
                popup.setLocationAnchor(Anchor.TopLeft);
                popup.setLocationRefAnchor(Anchor.BotLeft);
            } else { // Open popup on top?
                popup.setLocation(getInsetsLeft(), -getInsetsTop() + 1);
                popup.setLocationAnchor(Anchor.BotLeft);
                popup.setLocationRefAnchor(Anchor.TopLeft);
            }
            // Deferred so the scroll to the selected row happens once the new height has been
            // applied.
            list.notifyEventDelay(NotifyEvent.ensureVisible);
        }
    }

    // Scrolls the popup so that the element at the given index is visible.
    private void ensureIndexVisible(int index) {
        // With 5 elements and a step of 20, index 1 needs a scroll value of (4 - 1) * 20 = 60.
        int size = elements.size();
        popup.ensureValueVisible((size - 1 - index) * popup.getVerticalScroll().getStep());
    }

    /**
     * Re-applies the previous selection after the element array has been replaced.
     */
    private final void refreshElements(T newSelection) {
        // The button is enabled only when the box is editable and has something to pick.
        button.setEnabled(editable && !elements.isEmpty());
        list.setElements(elements);
        setSelectedElement(newSelection);
    }

    /**
     * Returns false and leaves the popup hidden when there are no elements.
     */
    private final boolean openPopup() {
        boolean handled = false;
        if (!elements.isEmpty()) {
            list.setSelectedIndex(selectedIndex);
            layoutPopup();
            int w = getViewportInternal().width;
            popup.setMinSize(0, 0);
            // Width follows the combo box's internal viewport; height 0 leaves the height to the
            // popup's auto-packing.
            popup.forceSize(w, 0);
            popup.setVisible(true);
            handled = true;
        }
        return handled;
    }

    public final boolean addChangeListener(ChangeListener listener) {
        return super.addChangeListener(listener);
    }

    public final float[] getColor() {
        return label.getColor();
    }

    public final float[] getColorOver() {
        return label.getColorOver();
    }

    public final float[] getColorPress() {
        return label.getColorPress();
    }

    /**
     * Out-of-range indices, including -1, yield null rather than throwing.
     */
    public final T getElement(int index) {
        return index >= 0 && index < elements.size() ? elements.get(index) : null;
    }

    public final int getNumElements() {
        return elements.size();
    }

    public final int getNumVisiblePopupElements() {
        return numVisiblePopupElements;
    }

    public final T getSelectedElement() {
        return getElement(selectedIndex);
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final boolean isContentsFillWidth() {
        return list.getConstraint().fillWidth;
    }

    public final boolean isEditable() {
        return editable;
    }

    public final boolean isFitToContents() {
        return label.isFitToContents();
    }

    public final boolean isValueAdjusting() {
        return valueAdjusting;
    }

    protected boolean onKeyPressed(UI ui, KeyEvent keyEvent) {
        boolean handled = super.onKeyPressed(ui, keyEvent);
        if (editable) switch (keyEvent.getKeyCode()) {
            case 40: // Down
                valueAdjusting = true;
                // Clamping in setSelectedIndex makes Down on the last element and Up on the first
                // one no-ops that fire no change.
                setSelectedIndex(selectedIndex + 1);
                valueAdjusting = false;
                handled = true;
                break;
            case 38: // Up
                valueAdjusting = true;
                setSelectedIndex(selectedIndex - 1);
                valueAdjusting = false;
                handled = true;
                break;
        }
        return handled;
    }

    protected boolean onKeyReleased(UI ui, KeyEvent keyEvent) {
        boolean handled = super.onKeyReleased(ui, keyEvent);
        // Key code 10 is Enter; opening on release keeps the press from also reaching the opened
        // list.
        if (editable && keyEvent.getKeyCode() == 10) { // Enter
            handled = openPopup();
        }
        return handled;
    }

    protected boolean onMousePressed(UI ui, MouseEvent mouseEvent) {
        boolean handled = super.onMousePressed(ui, mouseEvent);
        if (editable) {
            // Button 1 opens the popup; the event counts as handled even when an empty list keeps
            // the popup closed.
            if (mouseEvent.getButton() == 1) {
                openPopup();
                handled = true;
            }
        }
        return handled;
    }

    public final boolean removeChangeListener(ChangeListener listener) {
        return super.removeChangeListener(listener);
    }

    public final void setColor(Color4 color) {
        label.setColor(color);
    }

    public final void setColorOver(Color4 color) {
        label.setColorOver(color);
    }

    public final void setColorPress(Color4 color) {
        label.setColorPress(color);
    }

    public final void setContentsFillWidth(boolean fillWidth) {
        list.getConstraint().fillWidth = fillWidth;
    }

    public final void setEditable(boolean editable) {
        this.editable = editable;
        button.setEnabled(editable);
    }

    public final void setElements(Iterable<T> newElements) {
        // Read before clearing so the same element stays selected if it is still present;
        // otherwise the index clamps as in setSelectedIndex.
        T oldSelection = getSelectedElement();
        elements.clear();
        if (newElements != null) elements.addElements(newElements);
        refreshElements(oldSelection);
    }

    @SafeVarargs
    public final void setElements(T... newElements) {
        T oldSelection = getSelectedElement();
        elements.clear();
        if (newElements != null) {
            int l = newElements.length;
            for (int i = 0; i < l; i++) {
                elements.add(newElements[i]);
            }
        }
        refreshElements(oldSelection);
    }

    public final void setFitToContents(boolean fitToContents) {
        label.setFitToContents(fitToContents);
    }

    public final void setNumVisiblePopupElements(int count) {
        numVisiblePopupElements = count;
    }

    /**
     * Returns true only when the element was found and became the selection; a missing element
     * still moves the selection through clamping.
     */
    public final boolean setSelectedElement(T newSelection) {
        int index = elements.indexOf(newSelection);
        setSelectedIndex(index);
        return index >= 0 ? selectedIndex == index : false;
    }

    /**
     * Valid indices are taken as given; any other index is clamped, and a change fires only when
     * the stored index differs.
     */
    public final void setSelectedIndex(int index) {
        boolean doFire;
        if (index >= 0 && index < elements.size()) {
            doFire = selectedIndex != index;
            selectedIndex = index;
        } else {
            // Negative indices go to 0 on a non-empty list and all others to the last index; with
            // 5 elements, -3 gives 0 and 7 gives 4, and an empty list gives -1.
            index = !elements.isEmpty() && index < 0 ? 0 : elements.size() - 1;
            doFire = selectedIndex != index;
            selectedIndex = index;
        }
        // Only on a real change does the label get the new element, a resync and a change event.
        if (doFire) {
            label.setTextObject(getSelectedElement());
            notifyEvent(NotifyEvent.resizeSync);
            fireChange();
        }
    }
}
