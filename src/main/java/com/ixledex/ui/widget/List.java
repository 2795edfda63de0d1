/*
 * Selectable list whose elements are each shown by a child widget built by a pluggable
 * IElementWidget and placed on a grid. setElements rebuilds every child and reselects.
 * selectedIndex is the committed selection; preSelectedIndex is a cursor moved by arrow keys or
 * mouse presses. updateElementStates pushes each index's state to the element widget. Selection
 * changes fire change events, and Enter or actionOn fire action events with valueAdjusting true
 * while they run. setElementWidget does not rebuild existing children, so it must be called before
 * the elements are set.
 */
package com.ixledex.ui.widget;

import com.ixledex.io.event.ActionListener;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.InputEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.UI;

public class List<T> extends Panel implements IScrollable {
    public static enum ElementState {
        selected, preSelected, unselected;
    }

    /**
     * One shared default adapter for every list; the raw type lets getDefaultElementWidget hand it
     * out at any type parameters.
     */
    @SuppressWarnings("rawtypes")
    private static final IElementWidget<List, Object> defaultElementWidget =
            new ListElementLabel();

    /**
     * Number of columns used by resolveLayout; it must be positive, since 0 makes the division and
     * remainder there throw ArithmeticException.
     */
    private int numElementsPerRow;

    private IElementWidget<List<T>, T> elementWidget;
    /**
     * -1 means nothing is selected, and the same holds for preSelectedIndex.
     */
    private int selectedIndex;
    
    private int preSelectedIndex;
    /**
     * True only while actionOn or Enter handling runs, so change listeners reached through
     * setSelectedIndex can tell a user action from a programmatic change.
     */
    private boolean valueAdjusting;

    @SuppressWarnings("unchecked")
    public List() {
        numElementsPerRow = 1;
        elementWidget = getDefaultElementWidget();
        setStyle("list-default");
        selectedIndex = -1;
        preSelectedIndex = -1;
        valueAdjusting = false;
        setLayout(new GridLayout());
        // On an empty list, reselectIndex leaves the selection at -1 without firing a change.
        setElements((T[])null);
    }

    private Widget createElementWidget(final int index, final T element) {
        final Widget widget = elementWidget.createWidgetFromElement(this, index, element);
        final Constraint constraint = widget.getConstraint();
        // Fill and weight 1 in both axes make each element stretch to its grid cell.
        constraint.setFill(true, true);
        constraint.setWeight(1, 1);
        return widget;
    }

    private final void updateElementStates() {
        final int numWidgets = getNumWidgets();

        for (int i = 0; i < numWidgets; i++) {
            final ElementState state;

            // When both indexes are the same, selected wins over preSelected.
            if (i == selectedIndex)
                state = ElementState.selected;
            else if (i == preSelectedIndex)
                state = ElementState.preSelected;
            else
                state = ElementState.unselected;

            elementWidget.updateElementWidgetState(this, i, state);
        }
    }

    /**
     * Setting -1 first makes setSelectedIndex see a change. A previous index of 2 in a new list of
     * 5 stays 2 and fires a change; in a list of 1 it becomes 0; in an empty list it stays -1 with
     * no event. The final updateElementStates styles the new widgets even when no change fired.
     */
    private final void reselectIndex() {
        final int selectedIndex = this.selectedIndex;

        this.selectedIndex = -1;
        setSelectedIndex(selectedIndex);
        updateElementStates();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <E, T> IElementWidget<List<E>, T> getDefaultElementWidget() {
        return (IElementWidget<List<E>, T>)(IElementWidget)defaultElementWidget;
    }

    public void actionOn(final UI ui, final InputEvent event, final int index) {
        // Set before selecting so the change fired by setSelectedIndex also sees valueAdjusting
        // true.
        valueAdjusting = true;

        setSelectedIndex(index);
        fireAction(ui, event, "UNKNOWN");

        valueAdjusting = false;
    }

    /**
     * These listener overrides only delegate to the superclass while making the methods final.
     */
    @Override
    public final boolean addActionListener(final ActionListener actionListener) {
        return super.addActionListener(actionListener);
    }

    @Override
    public final boolean addChangeListener(final ChangeListener changeListener) {
        return super.addChangeListener(changeListener);
    }

    public final void ensureVisible(final int index) {
        final int numWidgets = getNumWidgets();

        // Out-of-range indexes are ignored.
        if (index >= 0 && index < numWidgets) {
            final Widget widget = getWidget(index);
            ensureVisible(widget);
        }
    }

    protected final void ensureVisible(final Widget widget) {
        final Panel parent = getParent();

        // Scrolling happens only when the direct parent is a ScrollPaneContainer; in any other
        // parent this does nothing.
        if (parent instanceof ScrollPaneContainer)
            ((ScrollPaneContainer)parent).scrollPane.ensureVisible(widget);
    }

    public final void ensureVisible(final T element) {
        final int elementNumber = indexOf(element);

        if (elementNumber >= 0) {
            final Widget widget = getWidget(elementNumber);
            ensureVisible(widget);
        }
    }

    public final T getElement(final int index) {
        final int numWidgets = getNumWidgets();
        // Out-of-range indexes, including -1 for no selection, give null.
        return index >= 0 && index < numWidgets ? elementWidget.getElementFromWidget(this, index) : null;
    }

    public IElementWidget<List<T>, T> getElementWidget() {
        return elementWidget;
    }

    public final int getNumElements() {
        return getNumWidgets();
    }

    public int getNumElementsPerRow() {
        return numElementsPerRow;
    }

    protected final int getPreSelectedIndex() {
        return preSelectedIndex;
    }

    public final T getSelectedElement() {
        return getElement(selectedIndex);
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public final int getStepForHorizontalScrolling() {
        // Step sizes come from the first element's on-screen size, or -1 when getWidget(0) yields
        // null.
        final Widget widget = getWidget(0);
        return widget == null ? -1 : widget.getWidthOnScreen();
    }

    @Override
    public final int getStepForVerticalScrolling() {
        final Widget widget = getWidget(0);
        return widget == null ? -1 : widget.getHeightOnScreen();
    }

    /**
     * Compares by reference, not equals, and returns the first match, so an object added twice
     * resolves to its first index.
     */
    public final int indexOf(final T element) {
        final int numWidgets = getNumWidgets();

        for (int i = 0; i < numWidgets; i++)
            if (elementWidget.getElementFromWidget(this, i) == element)
                return i;

        return -1;
    }

    public final boolean isElementEnabled(final int index) {
        final Widget widget = getWidget(index);
        return widget.isEnabled();
    }

    public final boolean isValueAdjusting() {
        return valueAdjusting;
    }

    @Override
    protected boolean onKeyPressed(final UI ui, final KeyEvent keyEvent) {
        boolean res = super.onKeyPressed(ui, keyEvent);

        switch (keyEvent.getKeyCode()) {
            case 38: // up arrow
                // Moves from the cursor, or from the selection when there is no cursor. For
                // example, with 3 selected, down goes to 4; with nothing selected, up asks for -2,
                // which setPreSelectedIndex clamps to 0. The key is reported as handled whatever
                // the superclass returned.
                setPreSelectedIndex(preSelectedIndex < 0 ? selectedIndex - 1 : preSelectedIndex - 1);
                res = true;
                break;

            case 40: // down arrow
                setPreSelectedIndex(preSelectedIndex < 0 ? selectedIndex + 1 : preSelectedIndex + 1);
                res = true;
                break;
        }

        return res;
    }

    @Override
    protected boolean onKeyReleased(final UI ui, final KeyEvent keyEvent) {
        boolean res = super.onKeyReleased(ui, keyEvent);

        switch (keyEvent.getKeyCode()) {
            case 10: // enter
                valueAdjusting = true;

                // Commits the cursor and fires the action. If the cursor equals the selection,
                // setSelectedIndex sees no change, so no change event fires and the cursor stays
                // set. With neither a cursor nor a selection, nothing fires.
                if (preSelectedIndex != -1) {
                    setSelectedIndex(preSelectedIndex);
                    fireAction(ui, keyEvent, "KEY_ENTER");
                }
                else if (selectedIndex != -1) {
                    fireAction(ui, keyEvent, "KEY_ENTER");
                }

                valueAdjusting = false;
                res = true;
                break;
        }

        return res;
    }

    @Override
    public final boolean removeActionListener(final ActionListener actionListener) {
        return super.removeActionListener(actionListener);
    }

    @Override
    public final boolean removeChangeListener(final ChangeListener changeListener) {
        return super.removeChangeListener(changeListener);
    }

    @Override
    protected void resolveLayout() {
        final int numElementsPerRow = this.numElementsPerRow;
        final int numWidgets = getNumWidgets();

        // Hidden widgets are parked at (0,0) and skip numbering, so visible ones pack together.
        // Rows are numbered 0, -1, -2 and so on: with 2 per row, visible element 3 goes to column
        // 1, row -1.
        for (int index = 0, elementNumber = 0; index < numWidgets; index++) {
            final Widget widget = getWidget(index);
            final Constraint constraint = widget.getConstraint();

            if (!widget.isVisible())
                constraint.setGrid(0, 0);
            else {
                constraint.setGrid(elementNumber % numElementsPerRow, -(elementNumber / numElementsPerRow));
                elementNumber++;
            }
        }

        super.resolveLayout();
    }

    public final void setElementEnabled(final int index, final boolean value) {
        final Widget widget = getWidget(index);
        widget.setEnabled(value);

        // Disabling the selected element moves the selection through setSelectedIndex(-1) to index
        // 0. If the disabled element is index 0, it stays selected.
        if (!value && selectedIndex == index)
            setSelectedIndex(-1);
    }

    public void setElementWidget(final IElementWidget<List<T>, T> elementWidget) {
        this.elementWidget = elementWidget;
    }

    public final void setElements(final Iterable<T> elements) {
        // Removing and adding without notification batches the rebuild into the single child
        // notification below. The old selected index is then kept if it is still in range.
        removeAll(false);

        if (elements != null) {
            int i = 0;
            for (final T element : elements)
                addNoNotify(createElementWidget(i++, element));
        }

        sendNotifyEventChild();
        reselectIndex();
    }

    @SafeVarargs
    public final void setElements(final T...elements) {
        removeAll(false);

        if (elements != null) {
            for (int i = 0; i < elements.length; i++)
                addNoNotify(createElementWidget(i, elements[i]));
        }

        sendNotifyEventChild();
        reselectIndex();
    }

    public void setNumElementsPerRow(final int numElementsPerRow) {
        // Lays out again right away instead of waiting for a notification.
        if (this.numElementsPerRow != numElementsPerRow) {
            this.numElementsPerRow = numElementsPerRow;
            resolveLayout();
        }
    }

    protected final void setPreSelectedIndex(final int index) {

        final int numWidgets = getNumWidgets();
        // Clamps into range, so any index is accepted. An empty list gives -1.
        final int newPreSelectedIndex = numWidgets > 0 ? MathFunc.clamp(index, 0, numWidgets - 1) : -1;

        if (preSelectedIndex != newPreSelectedIndex) {
            preSelectedIndex = newPreSelectedIndex;

            updateElementStates();
            // Only an actual move restyles and scrolls the new cursor into view.
            ensureVisible(preSelectedIndex);
        }
    }

    public final void setSelectedElement(final T element) {
        final int elementNumber = indexOf(element);

        // Elements not found by identity leave the selection unchanged.
        if (elementNumber >= 0)
            setSelectedIndex(elementNumber);
    }

    /**
     * Out-of-range input, including -1, selects index 0 on a non-empty list. For example, with 4
     * elements, 7 gives 0. A selection can therefore only be cleared when the list is empty. Any
     * change clears the cursor, restyles, scrolls and fires a change event.
     */
    public final void setSelectedIndex(final int index) {
        boolean changed = true;
        final int numWidgets = getNumWidgets();

        if (index >= 0 && index < numWidgets) {
            changed = selectedIndex != index;
            selectedIndex = index;
        }
        else {
            // out of range: fall back to the first element, or none when empty
            final int newSelectedIndex = numWidgets > 0 ? 0 : -1;
            changed = selectedIndex != newSelectedIndex;
            selectedIndex = newSelectedIndex;
        }

        if (changed) {
            preSelectedIndex = -1;

            updateElementStates();
            ensureVisible(selectedIndex);
            fireChange();
        }
    }
}
