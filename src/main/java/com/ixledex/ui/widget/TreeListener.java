package com.ixledex.ui.widget;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.util.Tree;

/**
 * Interface that wraps events for tree table widget. 
 * 
 * @param <T>
 *          Type of data the tree manage.
 */
public interface TreeListener<T>
{
    /**
     * Handle mouse event. Called by the tree widget when a mouse event occurs on a node.
     * 
     * @param event
     *          Mouse event object from the event system.
     * @param node
     *          Underlying tree node.
     * @param source
     *          Event source.
     * @return True if the event have been consumed or false else.
     */
    boolean onNodeMouseEvent(MouseEvent event, Tree<T> node, Widget source);

    /**
     * Called by the tree widget when the selection is changed.
     */
    void onSelectionChanged();
}
