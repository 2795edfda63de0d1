/*
 * Grid layout that lines every child of a panel up in one row or one column by rewriting each
 * child's grid coordinates from its index before the grid layout runs. Both resolve and
 * resolveMinViewport redo this assignment. Children added, removed or reordered between layouts,
 * and orientation changes, therefore take effect at the next resolve.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;

public final class LinearLayout extends GridLayout {
    private Orientation orientation;

    public LinearLayout() {
        this(Orientation.horizontal);
    }

    public LinearLayout(final Orientation orientation) {
        setOrientation(orientation);
    }

    /**
     * Null children are skipped but their index still counts. The reversed orientations count from
     * the end: with 3 children in horizontalLeft, child 0 gets column 2 and child 2 column 0. A
     * null orientation makes the switch throw NullPointerException.
     */
    private final void layoutPanel(final Panel panel) {
        final int numWidgets = panel.getNumWidgets();

        for (int i = 0; i < numWidgets; i++) {
            final Widget widget = panel.getWidget(i);

            if (widget != null) {
                final Constraint constraint = widget.getConstraint();

                switch (orientation) {
                    case horizontal:
                        constraint.gridX = i;
                        constraint.gridY = 0;
                        break;
                    case horizontalLeft:
                        constraint.gridX = numWidgets - 1 - i;
                        constraint.gridY = 0;
                        break;
                    case vertical:
                        constraint.gridX = 0;
                        constraint.gridY = i;
                        break;
                    case verticalDown:
                        constraint.gridX = 0;
                        constraint.gridY = numWidgets - 1 - i;
                        break;
                }
            }
        }
    }

    public final Orientation getOrientation() {
        return orientation;
    }

    @Override
    public final void resolve(final Panel panel) {
        // Coordinates must be assigned before the grid resolves, which is why each override calls
        // layoutPanel first.
        layoutPanel(panel);
        super.resolve(panel);
    }

    @Override
    public final void resolveMinViewport(final Panel panel, final Viewport minViewport) {
        layoutPanel(panel);
        super.resolveMinViewport(panel, minViewport);
    }

    public final void setOrientation(final Orientation orientation) {
        this.orientation = orientation;
    }
}
