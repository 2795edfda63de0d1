package com.ixledex.ui.widget;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ActionListener;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.math.MathFunc;
import com.ixledex.util.Tree;

/**
 * Abstract tree node widget. Consists of a {@link CheckButton} that displays the expanded state of the node,
 * a {@link Button} thumbnail and a {@link Label} that displays the node text.<br>
 * The appearance of these elements is set depending on if the node is expandable or not, ie if the underlying
 * tree node has child nodes or not.
 *
 * @param <T>
 *          Type of data the tree manage.
 */
abstract class TreeItem<T> extends Panel implements ActionListener, ChangeListener, MouseListener
{
    /** Underlying tree node. */
    protected final Tree<T> node;
    /** States if the node selected. */
    private boolean selected;
    /** Expand node button. */
    private final CheckButton expandButton;
    /** Button that displays the node thumbnail. */
    private final Button thumbnail;
    /** Label that display node text. */
    private final Label label;
    /** Child panel containing the {@link #expandButton}, the {@link #thumbnail} and the {@link #label}. */
    protected final Panel contentPanel;

    /**
     * Constructor.
     *
     * @param node
     *          Underlying tree node.
     */
    public TreeItem(Tree<T> node)
    {
        this.node = node;
        this.expandButton = new CheckButton();
        this.expandButton.setStyle(null);
        this.expandButton.addChangeListener(this);
        // The expand button, thumbnail and label sit in grid columns 0, 1 and 2 of contentPanel.
        // Only the label has horizontal weight, so it takes any extra width and stays
        // left-aligned.
        Constraint constraint = this.expandButton.getConstraint();
        constraint.gridX = 0;
        constraint.fillWidth = true;
        constraint.fillHeight = true;
        constraint.anchor = Anchor.Center;
        this.thumbnail = new Button();
        this.thumbnail.setStyle(null);
        this.thumbnail.setInsets(0, 0, 0, 0);
        this.thumbnail.setAutoPack(true);
        this.thumbnail.addActionListener(this);
        this.thumbnail.addMouseListener(this);
        constraint = this.thumbnail.getConstraint();
        constraint.gridX = 1;
        constraint.fillWidth = true;
        constraint.fillHeight = true;
        constraint.anchor = Anchor.Center;
        this.label = new Label();
        // The label shows this item's toString, so a subclass that overrides toString changes the
        // displayed text.
        this.label.setTextObject(this);
        this.label.addActionListener(this);
        this.label.addMouseListener(this);
        constraint = this.label.getConstraint();
        constraint.gridX = 2;
        constraint.weightX = 1.0f;
        constraint.fillHeight = true;
        constraint.anchor = Anchor.Left;
        this.contentPanel = new Panel();
        this.contentPanel.setLayout(new GridLayout());
        this.contentPanel.setInsets(0, 0, 0, 0);
        this.contentPanel.add(this.expandButton);
        this.contentPanel.add(this.thumbnail);
        this.contentPanel.add(this.label);
        constraint = this.contentPanel.getConstraint();
        constraint.gridY = 0;
        constraint.weightX = 1.0f;
        constraint.fillWidth = true;
        constraint.fillHeight = true;
        this.setInsets(0, 0, 0, 0);
        this.setLayout(new GridLayout());
        this.add(this.contentPanel);

        this.label.setStyle("labelTree-default");
        this.setSelected(false);
        // updateStyles calls the overridable getThumbnailStyle before any subclass constructor
        // body has run, so subclass fields are still null at that point.
        this.updateStyles();
    }

    /**
     * @param obj
     *          Another tree item instance to compare. Only underlying tree nodes are compared.
     * @return True if another tree item is the same as this one, ie the two items have the same underlying tree node.
     */
    @Override
    public final boolean equals(Object obj)
    {
        boolean res = true;
        if(this != obj)
        {
            // Classes must match exactly, so items of different TreeItem subclasses are never
            // equal, even with the same node.
            res = (obj != null) && (this.getClass() == obj.getClass());
            if(res)
            {
                TreeItem<?> other = (TreeItem<?>) obj;
                // Nodes are compared by identity. hashCode uses the node's own hash, so equal
                // items always hash alike.
                res = this.node == other.node;
            }
        }
        return res;
    }

    /**
     * @return Item height in pixel.
     */
    protected final int getItemHeight()
    {
        // The expand button is not counted in the height.
        return MathFunc.max(this.thumbnail.getHeightOnScreen(), this.label.getHeightOnScreen());
    }

    /**
     * @return Specific node button thumbnail style, depending on if the node is expandable or not.
     */
    protected String getThumbnailStyle()
    {
        // Leaf nodes get the file style. Nodes with children get the open or closed folder style,
        // following the expand button state.
        return !this.isExpandable() ? "treeFile-default" :
                this.isExpanded() ? "treeFolderOpen-default" : "treeFolderClose-default";
    }

    /**
     * @return Hash code of the underlying tree node.
     */
    @Override
    public final int hashCode()
    {
        return this.node.hashCode();
    }

    /**
     * @return True if this tree item is expandable, ie underlying tree node has at least one child node.
     */
    protected final boolean isExpandable()
    {
        // Expandability is read from the node on each call, so styles only follow child changes
        // when updateStyles is called again.
        return this.node.getNumChilds() > 0;
    }

    /**
     * @return True if the underlying tree node is expanded.
     */
    protected final boolean isExpanded()
    {
        return this.expandButton.isSelected();
    }

    /**
     * @return True if this tree item selected.
     */
    protected final boolean isSelected()
    {
        return this.selected;
    }

    /**
     * {@inheritDoc}<br>
     * A double click with the first mouse button toggles the expanded state.
     */
    @Override
    public boolean mouseClicked(MouseEvent evt)
    {
        // Only a double click with button 1 toggles the node, and the event is never reported as
        // consumed.
        if((evt.getButton() == 1) && (evt.getClickCount() == 2))
        {
            this.setExpanded(!this.isExpanded());
        }
        return false;
    }

    @Override
    public void mouseEntered(MouseEvent event)
    {
    }

    @Override
    public void mouseExited(MouseEvent event)
    {
    }

    @Override
    public boolean mousePressed(MouseEvent event)
    {
        return false;
    }

    @Override
    public boolean mouseReleased(MouseEvent event)
    {
        return false;
    }

    /**
     * Propagate expanded state to the {@link #expandButton} expand button.
     *
     * @param expanded
     *          True if the node is expanded.
     */
    protected void setExpanded(boolean expanded)
    {
        this.expandButton.setSelected(expanded);
    }

    /**
     * Set whether this tree item is selected. This updates the {@link #label}'s style.
     *
     * @param select
     *          True if this tree item is selected.
     */
    @Deprecated
    protected final void setSelected(boolean select)
    {
        // The style is only reassigned when the state actually changes.
        if(this.selected != select)
        {
            this.selected = select;

            // label update
            this.label.setStyle(select ? "labelTreeSelected-default" : "labelTree-default");
        }
    }

    /**
     * Handle event when the state of the {@link #expandButton} expand button is changed.
     *
     * @param event
     *          Change event object.
     */
    @Override
    public final void stateChanged(ChangeEvent event)
    {
        // Only changes reported while the button value is adjusting reach setExpanded, so
        // subclasses react to a toggle. setExpanded then sets the button again to the same value.
        if(this.expandButton.isValueAdjusting())
        {
            this.setExpanded(this.expandButton.isSelected());
        }
    }

    /**
     * @return The underlying tree node text.
     */
    @Override
    public String toString()
    {
        return this.node.get().toString();
    }

    /**
     * Update different items style, depending on if the node is expandable or not.
     */
    protected final void updateStyles()
    {
        // Expandable nodes use the selected node style on the expand button, and leaves use the
        // plain one.
        this.expandButton.setStyle(this.isExpandable() ? "treeNodeSelected-default" : "treeNode-default");
        this.thumbnail.setStyle(this.getThumbnailStyle());
    }
}
