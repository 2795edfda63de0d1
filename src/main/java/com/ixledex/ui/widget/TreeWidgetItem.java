/*
 * One row of a TreeWidget: it wraps a single Tree node and keeps its children as nested items in
 * childrenPanel, which is shown only while the row is expanded. Mouse events are forwarded to the
 * owning widget's listeners, and a left press applies plain, control (toggle) or shift (range)
 * selection through the widget's setSelected and selectInterval. refreshChilds rebuilds the child
 * items from the model. It matches old items by value so that selection and expansion carry over,
 * and deselects items that have disappeared.
 */
package com.ixledex.ui.widget;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;

import java.util.Objects;

class TreeWidgetItem<T> extends TreeItem<T> {
   private final TreeWidget<T> treeWidget;
   protected final Panel childrenPanel;

   public TreeWidgetItem(TreeWidget<T> _treeWidget, Tree<T> _node) {
      super(_node);
      this.treeWidget = _treeWidget;
      this.childrenPanel = new Panel();
      this.childrenPanel.setLayout(new GridLayout());
      this.childrenPanel.setInsets(0, _treeWidget.getInsetDecal(), 0, 0);
      // The children stay hidden until setExpanded(true).
      this.childrenPanel.setVisible(false);
      this.childrenPanel.getConstraint().gridY = -1;
      this.add(this.childrenPanel);
   }

   /**
    * Copies selection (with no auto-expand, moving the anchor) and expansion from the old item,
    * then recurses into children matched by equal value. Called from refreshChilds, the new item
    * has no children yet, so only its own state is copied there.
    */
   private final void syncWith(TreeWidgetItem<T> _item) {
      this.treeWidget.setSelected(this, _item.isSelected(), true, false);
      this.setExpanded(_item.isExpanded());
      int _size = this.childrenPanel.getNumWidgets();

      for(int _i = 0; _i < _size; ++_i) {
         TreeWidgetItem<T> _my = this.getChildItem(_i);
         TreeWidgetItem<T> _other = null;
         int _osize = _item.childrenPanel.getNumWidgets();

         for(int _j = 0; _j < _osize; ++_j) {
            TreeWidgetItem<T> _temp = _item.getChildItem(_j);
            if (Objects.equals(_temp.node.get(), _my.node.get())) {
               _other = _temp;
               break;
            }
         }

         if (_other != null) {
            _my.syncWith(_other);
         }
      }

   }

   /**
    * Deselects without moving the anchor and returns whether any item in this subtree was
    * selected.
    */
   private final boolean deselectRecursive() {
      boolean _changed = true;
      if (this.isSelected()) {
         this.treeWidget.setSelected(this, false, true, true);
      } else {
         _changed = false;
      }

      int _size = this.childrenPanel.getNumWidgets();

      for(int _i = 0; _i < _size; ++_i) {
         TreeWidgetItem<T> _child = this.getChildItem(_i);
         _changed |= _child.deselectRecursive();
      }

      return _changed;
   }

   public final int getChildCount() {
      return this.childrenPanel.getNumWidgets();
   }

   public final TreeWidgetItem<T> getChildItem(int _index) {
      return (TreeWidgetItem<T>)this.childrenPanel.getWidget(_index);
   }

   @Override
   public final void actionPerformed(ActionEvent event) {
   }

   @Override
   protected final String getThumbnailStyle() {
      String _style = null;
      if (this.treeWidget != null && this.treeWidget.getRendererDataProvider() != null) {
         _style = this.treeWidget.getRendererDataProvider().getThumbnailStyle(this.node, this.isExpandable(), this.isExpanded());
      }

      return _style == null ? super.getThumbnailStyle() : _style;
   }

   @Override
   public final boolean mouseClicked(MouseEvent event) {
      boolean _b = super.mouseClicked(event);
      this.treeWidget.fireOnNodeMouseEvent(event, this.node, this.contentPanel);
      return _b;
   }

   @Override
   public void mouseEntered(MouseEvent event) {
      super.mouseEntered(event);
      this.treeWidget.fireOnNodeMouseEvent(event, this.node, this.contentPanel);
   }

   @Override
   public void mouseExited(MouseEvent event) {
      super.mouseExited(event);
      this.treeWidget.fireOnNodeMouseEvent(event, this.node, this.contentPanel);
   }

   @Override
   public final boolean mousePressed(MouseEvent event) {
      // A plain click clears everything and selects this item. Control toggles it. Shift with an
      // anchor reselects the range from the anchor to here, and shift with no anchor just adds
      // this item.
      if (event.getButton() == 1) {
         boolean toggling = !this.treeWidget.isSingleSelection() && event.isControlDown();
         boolean inRange = !this.treeWidget.isSingleSelection() && event.isShiftDown();
         boolean _changed = false;
         if (!toggling && !inRange) {
            _changed |= this.treeWidget.unselectAll(this.treeWidget.root);
         }

         TreeWidgetItem<T> _last = this.treeWidget.lastSelected;
         if (inRange && _last != null) {
            _changed |= this.treeWidget.unselectAll(this.treeWidget.root);
            _changed |= this.treeWidget.selectInterval(_last, this);
         } else {
            boolean wasSelected = this.isSelected();
            boolean eventSelection = false;
            // eventSelection is false only for a control-click without shift on an already
            // selected item, which deselects it.
            if (inRange || !toggling || !wasSelected) {
               eventSelection = true;
            }

            // set SELECTED event on/off
            _changed |= this.treeWidget.setSelected(this, eventSelection, false, false);
         }

         if (_changed) {
            this.treeWidget.fireSelectionChanged();
         }
      }

      // The non-short-circuit | makes the listeners run even when super reports handling the
      // press.
      return super.mousePressed(event) | this.treeWidget.fireOnNodeMouseEvent(event, this.node, this.contentPanel);
   }

   @Override
   public final boolean mouseReleased(MouseEvent event) {
      return super.mouseReleased(event) | this.treeWidget.fireOnNodeMouseEvent(event, this.node, this.contentPanel);
   }

   protected final boolean refreshChilds() {
      Array<TreeWidgetItem<T>> _oldList = new Array<>();

      while(this.childrenPanel.getNumWidgets() > 0) {
         // All current children are detached first, so each one either gets reused for a model
         // child or is left in _oldList as removed.
         TreeWidgetItem<T> _box = (TreeWidgetItem<T>)this.childrenPanel.remove(0);
         _oldList.add(_box);
      }

      boolean _changed = false;

      for(int _i = 0; _i < this.node.getNumChilds(); ++_i) {
         Tree<T> _childNode = this.node.getChild(_i);
         TreeWidgetItem<T> _box = new TreeWidgetItem<>(this.treeWidget, _childNode);
         _box.getConstraint().gridY = -this.childrenPanel.getNumWidgets();
         this.childrenPanel.add(_box);
         TreeWidgetItem<T> _equalBox = null;
         int _size = _oldList.size();

         for(int _j = 0; _j < _size; ++_j) {
            TreeWidgetItem<T> _oldBox = _oldList.get(_j);
            if (Objects.equals(_oldBox.node.get(), _childNode.get())) {
               _equalBox = _oldBox;
               // A matched old item is taken out of the list, so duplicate values pair with
               // different old items and any item left unmatched is deselected afterwards.
               _oldList.remove(_j);
               break;
            }
         }

         // The new child takes over the old item's children before building its own, so its
         // refresh matches and syncs them and deselects the ones that were dropped.
         if (_equalBox != null) {
            _box.syncWith(_equalBox);
            while(_equalBox.childrenPanel.getNumWidgets() > 0) {
               _box.childrenPanel.add((TreeWidgetItem<T>)_equalBox.childrenPanel.remove(0));
            }
         }
         _changed |= _box.refreshChilds();
      }

      int _size = _oldList.size();

      // Only these deselections set the result. For old children [a,b,c] with b selected and a
      // model of [a,c], b is left over and true is returned.
      for(int _ix = 0; _ix < _size; ++_ix) {
         _changed |= _oldList.get(_ix).deselectRecursive();
      }

      this.updateStyles();
      return _changed;
   }

   @Override
   protected final void setExpanded(boolean _expanded) {
      super.setExpanded(_expanded);
      this.childrenPanel.setVisible(_expanded);
      this.updateStyles();
   }

   @Override
   public final String toString() {
      // Shows the provider's text for the value, falling back to the superclass text when there is
      // no provider.
      return this.treeWidget != null && this.treeWidget.getRendererDataProvider() != null ? this.treeWidget.getRendererDataProvider().getDisplayText(this.node.get()) : super.toString();
   }
}
