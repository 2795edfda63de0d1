package com.ixledex.ui.widget;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;
import com.ixledex.util.Trees;

/**
 * Widget that represent a tree inside a {@link Table}.
 * 
 * @param <T>
 *          Type of data the tree manage.
 */
public class TreeTable<T> extends Table implements TableModel, TableModelExt
{
    /** Array of listeners. */
    private final Array<TreeListener<T>> treeListeners = new Array<TreeListener<T>>();
    /** Tree displayed through this table widget. */
    private Tree<T> tree;
    /** Underlying tree model. */
    private TreeTableModel<T> treeModel;
    /** Tree renderer data provider, in charge of providing display data. */
    private TreeRendererDataProvider<T> rendererDataProvider;

    /** Array of all tree list nodes. */
    protected Array<Tree<T>> nodeList;
    /** Number of pixels for each tree level decal. */
    private int insetDecal = 6;

    /**
     * Listeners are notified in registration order by the fire methods.
     */
    public final void addTreeListener(TreeListener<T> listener)
    {
        this.treeListeners.add(listener);
    }

    @Override
    public final Widget createWidget(int row, int column)
    {
        TreeTableItem<T> treeItem = null;
        // Only column 0 gets a tree item widget. Other columns return null.
        if(column == 0)
        {
            // build tree item
            Tree<T> item = this.nodeList.get(row);

            // The indent level is the distance from the root minus one, clamped at 0, so the root
            // and its direct children share level 0. With a distance of 2 and insetDecal 6, the
            // indent passed as second inset is 1 * 6 + 2 = 8 pixels. The extra 2 applies at every
            // level.
            int level = MathFunc.max(Trees.distance(this.tree, item) - 1, 0);
            treeItem = new TreeTableItem<T>(this, item);
            treeItem.setStyle("panelWithBorder-default");
            treeItem.getConstraint().anchor = Anchor.Left;

            // build tooltip
            Label label = new Label();
            label.setStyle("labelWithBorder-default");
            // Tooltip text comes from the node itself, not from the renderer data provider.
            label.setTextObject(item);
            treeItem.setTooltip(label);

            // update tree item
            treeItem.contentPanel.setInsets(0, level * this.insetDecal + 2, 2, 0);
        }
        return treeItem;
    }

    /**
     * Fire to all registered tree listener, mouse event on a node item.
     * 
     * @param event
     *          Mouse event from the event system.
     * @param node
     *          Concerned node.
     * @param source
     *          Widget the event occurred on.
     * @return True if the event have been consumed or false else.
     */
    protected final boolean fireOnNodeMouseEvent(MouseEvent event, Tree<T> node, Widget source)
    {
        boolean res = false;
        // Nothing fires while the table is hidden or disabled, and the result is then false.
        if(this.isVisibleAndEnabledHerited())
        {
            // The subclass hook runs first, then the listeners. Results are OR-ed, so every
            // listener runs even after one has consumed the event, and the event counts as
            // consumed if any of them did.
            res = this.onNodeMouseEvent(event, node, source);

            TreeListener<T> listener;
            int i;
            for(i = 0; i < this.treeListeners.size(); i++)
            {
                listener = this.treeListeners.get(i);

                // A failing listener is logged and skipped, so the remaining listeners still
                // receive the event.
                try
                {
                    res |= listener.onNodeMouseEvent(event, node, source);
                }
                catch(Throwable t)
                {
                    Log.printStack(t);
                }
            }
        }
        return res;
    }

    /**
     * Fire to all registered tree listener, that selection have changed.
     */
    protected final void fireSelectionChanged()
    {
        // Unlike mouse events, only the enabled state is checked here, so a hidden but enabled
        // table still notifies.
        if(this.isEnabledHerited())
        {
            this.onSelectionChanged();

            TreeListener<T> listener;
            int i;
            for(i = 0; i < this.treeListeners.size(); i++)
            {
                listener = this.treeListeners.get(i);

                try
                {
                    listener.onSelectionChanged();
                }
                catch(Throwable t)
                {
                    Log.printStack(t);
                }
            }
        }
    }

    @Override
    public final Object getElement(int row, int column)
    {
        // Row indexes map straight into nodeList, so they match only the tree given to the last
        // call to set.
        final T element = this.nodeList.get(row).get();
        return this.treeModel.getElement(row, column, element);
    }

    /**
     * @return Number of pixels for each tree level decal.
     */
    public final int getInsetDecal()
    {
        return this.insetDecal;
    }

    @Override
    public final int getNumColumns()
    {
        final int nbColumns = this.treeModel.getNumColumns();
        // Column 0 holds the tree itself, so a model must report at least one column.
        if(nbColumns <= 0)
        {
            throw new IllegalStateException("Minimum num of column is 1");
        }
        return nbColumns;
    }

    @Override
    public final int getNumRows()
    {
        return this.nodeList.size();
    }

    /**
     * @return The tree renderer data provider.
     */
    public final TreeRendererDataProvider<T> getRendererDataProvider()
    {
        return this.rendererDataProvider;
    }

    /**
     * @return Selected node or null if no node is selected.
     */
    public final Tree<T> getSelectedNode()
    {
        Tree<T> selectedNode = null;
        final int selectedRow = this.getSelectedRow();
        // A negative row means nothing is selected.
        if(selectedRow >= 0)
        {
            selectedNode = this.nodeList.get(selectedRow);
        }
        return selectedNode;
    }

    @Override
    public final Object getTitle(int column)
    {
        return this.treeModel.getTitle(column);
    }

    @Override
    public final Object getTooltip(int row, int column)
    {
        final T element = this.nodeList.get(row).get();

        // send event to model
        return this.treeModel.getTooltip(row, column, element);
    }

    /**
     * @return Root node of the tree.
     */
    public final Tree<T> getTree()
    {
        return this.tree;
    }

    /**
     * @return The underlying tree model.
     */
    public final TreeTableModel<T> getTreeModel()
    {
        return this.treeModel;
    }

    @Override
    public final boolean isElementEditable(int row, int column)
    {
        // tree column never editable
        boolean res = false;
        // Column 0 is the tree column. It is never editable, and setElement rejects it with an
        // exception.
        switch(column)
        {
            case 0:
                res = false;
                break;

            default:
                res = this.treeModel.isElementEditable(row, column);
                break;
        }
        return res;
    }

    /**
     * Called when a new event is fired on a node item.
     * 
     * @param event
     *          Mouse event from the event system.
     * @param node
     *          Concerned node.
     * @param source
     *          Widget the event occurred on.
     * @return True if the event have been consumed or false else.
     */
    protected boolean onNodeMouseEvent(MouseEvent event, Tree<T> node, Widget source)
    {
        return false;
    }

    /**
     * Called by the widget when the selection is changed.
     */
    protected void onSelectionChanged()
    {
    }

    /**
     * Called when a popup is about to be shown at the given location.
     * 
     * @param x
     *          Location X, in pixels.
     * @param y
     *          Location Y, in pixels.
     */
    protected void onShowPopup(int x, int y)
    {
    }

    /**
     * Unregister specific tree listener from tree listener list.
     * 
     * @param listener
     *          Listener to unregister.
     * @return True if removal succeed or false if listener not registered.
     */
    public final boolean removeTreeListener(TreeListener<T> listener)
    {
        return this.treeListeners.remove(listener);
    }

    /**
     * Set content this tree table with a tree and a tree cell model.
     * 
     * @param tree
     *          Tree to display, or null to clear the table model.
     * @param model
     *          Cell model in charge of rendering tree cells.
     */
    public final void set(final Tree<T> tree, TreeTableModel<T> model)
    {
        this.tree = tree;
        this.treeModel = model;
        // Rows are rebuilt from the new tree. nodeList is filled before the table model is set,
        // because getNumRows and createWidget read it.
        this.nodeList = new Array<Tree<T>>();
        if(tree != null)
        {
            this.nodeList.addElements(Trees.list(tree, false));
        }
        // A null tree leaves nodeList empty and detaches the table model, while treeModel still
        // keeps the given model.
        this.setTableModel(tree != null ? this : null);
    }

    @Override
    public final void setElement(int row, int column, String value)
    {
        switch(column)
        {
            case 0:
                throw new IllegalStateException();

            default:
                // send event to model
                this.treeModel.setElement(row, column, value);
                break;
        }
    }

    /**
     * Does nothing in this implementation.
     * 
     * @param expandToSelection
     *          Ignored.
     */
    public void setExpandToSelection(boolean expandToSelection)
    {
    }

    /**
     * Change the number of pixels for each tree level decal. Default value is 6 pixels.
     * 
     * @param insetDecal
     *          Number of pixels for each decal.
     */
    public final void setInsetDecal(int insetDecal)
    {
        this.insetDecal = insetDecal;
    }

    /**
     * Set the tree renderer data provider. If no provider is set, default text value of tree entries performed
     * using the {@link Object#toString()} method and the text style is the default one.
     * 
     * @param rendererDataProvider
     *          The tree renderer data provider. If null, default display is performed.
     */
    public final void setRendererDataProvider(TreeRendererDataProvider<T> rendererDataProvider)
    {
        this.rendererDataProvider = rendererDataProvider;
    }

    /**
     * Select specific node by selecting its corresponding row.
     * 
     * @param node
     *          Specific node to select.
     */
    public final void setSelectedNode(final Tree<T> node)
    {
        // Selection goes through setSelectedRow, so listeners are notified only on a real change.
        this.setSelectedRow(this.nodeList.indexOf(node));
    }

    /**
     * Change the selected row and notify listeners if it differs from the current one.
     */
    @Override
    public void setSelectedRow(int row)
    {
        // Selecting the current row again does nothing and sends no selection event.
        if(row != this.getSelectedRow())
        {
            super.setSelectedRow(row);
            this.fireSelectionChanged();
        }
    }
}
