package com.ixledex.ui.widget;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.ui.UI;
import com.ixledex.util.Tree;
import com.ixledex.util.Trees;

/**
 * Specific tree item to display inside a {@link TreeTable}.
 * 
 * @param <T>
 *          Type of data the tree manage.
 */
final class TreeTableItem<T> extends TreeItem<T>
{
    /** Tree table this tree item belongs to. */
    private final TreeTable<T> treeTable;

    /**
     * Constructor function.
     * 
     * @param treeTable
     *          Tree table this item belongs to.
     * @param node
     *          Underlying tree node.
     */
    public TreeTableItem(TreeTable<T> treeTable, Tree<T> node)
    {
        // super() has already called updateStyles, and with it getThumbnailStyle, while treeTable
        // was still null. This is why those overrides check for null.
        super(node);
        this.treeTable = treeTable;

        // Items start expanded. Styles are recomputed afterwards because the thumbnail style
        // depends on the expanded state and on the tree table, which is now set.
        this.setExpanded(true);
        this.updateStyles();
    }

    @Override
    public final void actionPerformed(ActionEvent event)
    {
    }

    /**
     * @return The thumbnail style given by the tree table's renderer data provider, or the default one.
     */
    @Override
    protected final String getThumbnailStyle()
    {
        String thumbnailStyle = null;
        // treeTable is null while the TreeItem constructor runs. A provider that returns null
        // falls back to the default style.
        if((this.treeTable != null) && (this.treeTable.getRendererDataProvider() != null))
        {
            thumbnailStyle = this.treeTable.getRendererDataProvider().getThumbnailStyle(this.node, this.isExpandable(),
                    this.isExpanded());
        }

        return thumbnailStyle == null ? super.getThumbnailStyle() : thumbnailStyle;
    }

    /**
     * {@inheritDoc}<br>
     * Also notifies the tree table of the mouse event.
     */
    @Override
    public final boolean mouseClicked(MouseEvent evt)
    {
        // Non-short-circuit | is used so the tree table is always notified, even when the click
        // was already consumed.
        return super.mouseClicked(evt) | this.treeTable.fireOnNodeMouseEvent(evt, this.node, this.contentPanel);
    }

    /**
     * Notify the tree table widget that mouse event occurs on this widget.
     * 
     * @param evt
     *          Mouse event object.
     */
    @Override
    public final void mouseEntered(MouseEvent evt)
    {
        super.mouseEntered(evt);
        // Enter and exit events are forwarded to the tree table too, and whether they are consumed
        // is ignored.
        this.treeTable.fireOnNodeMouseEvent(evt, this.node, this.contentPanel);
    }

    /**
     * Notify the tree table widget that mouse event occurs on this widget.
     * 
     * @param ui
     *          UI instance.
     * @param evt
     *          Mouse event object.
     */
    @Override
    public final void mouseExited(UI ui, MouseEvent evt)
    {
        super.mouseExited(ui, evt);
        this.treeTable.fireOnNodeMouseEvent(evt, this.node, this.contentPanel);
    }

    /**
     * Show or hide the rows of the nodes below this tree item.
     * 
     * @param expanded
     *          True if the node is expanded.
     */
    @Override
    protected final void setExpanded(boolean expanded)
    {
        super.setExpanded(expanded);

        // Without a visibility array there is nothing to update, and onVisibilityChanged is not
        // called.
        final boolean[] rowVisibility = this.treeTable.getRowVisibility();
        if(rowVisibility != null)
        {
            // Collapsing hides every node listed under this one. Expanding shows a node only when
            // every node between it and this one is expanded: the list is in pre-order, so the rows
            // under the last shown collapsed node follow it. Nodes without a row are skipped.
            Tree<T> collapsed = null;
            for(Tree<T> item : Trees.list(this.node, false))
            {
                int row = this.treeTable.nodeList.indexOf(item);
                if(row >= 0)
                {
                    rowVisibility[row] = expanded && ((collapsed == null) || !Trees.isParentOf(collapsed, item));
                    if(rowVisibility[row]
                            && !((TreeItem<?>) ((Table.GridWithVisibility) this.treeTable.getContents()).getElement(row, 0)).isExpanded())
                    {
                        collapsed = item;
                    }
                }
            }
            this.treeTable.onVisibilityChanged();
        }
    }

    /**
     * Uses the display text of the tree table's renderer data provider if one is set.
     */
    @Override
    public final String toString()
    {
        // This uses the same null guard as getThumbnailStyle, and the returned text is what this
        // item's label displays.
        return this.treeTable != null && this.treeTable.getRendererDataProvider() != null ?
                this.treeTable.getRendererDataProvider().getDisplayText(this.node.get()) : super.toString();
    }
}
