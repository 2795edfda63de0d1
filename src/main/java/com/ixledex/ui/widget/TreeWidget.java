/*
 * A tree view that mirrors a Tree model as nested TreeWidgetItem panels and keeps a selection over
 * them, with an anchor (lastSelected) and a running count (numSelected). set() builds items for a
 * new model and update() rebuilds them from changes in the model, carrying selection across by
 * value. Selection changes from the keyboard, from mouse clicks on items and from the public
 * select methods all go through setSelected, which keeps the count and anchor in step. After a
 * batch of changes, fireSelectionChanged runs the onSelectionChanged hook and then every
 * TreeListener.
 */
package com.ixledex.ui.widget;

import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.log.Log;
import com.ixledex.ui.UI;
import com.ixledex.util.Array;
import com.ixledex.util.Iterables;
import com.ixledex.util.Tree;

import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import app.render.TreeConverter;

public class TreeWidget<T> extends Panel implements IScrollable {
   private final Array<TreeListener<T>> treeListeners;
   protected TreeWidgetItem<T> root;
   private boolean rootVisible;
   private TreeRendererDataProvider<T> rendererDataProvider;
   private boolean singleSelection;
   private final AtomicInteger numSelected;
   /**
    * Anchor for range selection and for arrow-key navigation; setSelected moves it, and
    * unselectAll clears it to null.
    */
   protected TreeWidgetItem<T> lastSelected;
   // offset of the shift-selection end relative to the anchor item
   private int cursorOffset;
   /**
    * Left inset in pixels that indents each level of children; the default is 10.
    */
   private int insetDecal;
   private boolean expandToSelectionEnabled;

   @Deprecated
   private final int countSelected(TreeWidgetItem<T> _node) {
      int _sum = 0;
      if (_node.isSelected()) {
         ++_sum;
      }

      for(int _i = 0; _i < _node.getChildCount(); ++_i) {
         TreeWidgetItem<T> _child = _node.getChildItem(_i);
         _sum += this.countSelected(_child);
      }

      return _sum;
   }

   /**
    * Walks the visible items in pre-order, using _started to count how many of the two endpoints
    * have been passed. An item is selected when exactly one endpoint was passed before it, or when
    * it is itself an endpoint. For visible order A,B,C,D with ends B and D: A is skipped (0), B
    * becomes 1 and is selected, C is selected, and D becomes 2 and is selected. When both ends are
    * the same item, only that item is selected.
    */
   private final int selectInRange(TreeWidgetItem<T> _node, TreeWidgetItem<T> _itemA, TreeWidgetItem<T> _itemB, int _started) {
      if (!_node.isVisibleHerited()) {
         return _started;
      } else {
         boolean _select = _started > 0 && _started < 2;
         if (_node == _itemA) {
            ++_started;
            _select = true;
         }

         if (_node == _itemB) {
            ++_started;
            _select = true;
         }

         if (_select) {
            // doNotChangeAnchor is true, so filling the range keeps the anchor that selectInterval
            // set.
            this.setSelected(_node, true, false, true);
         }

         for(int _i = 0; _i < _node.getChildCount(); ++_i) {
            TreeWidgetItem<T> _child = _node.getChildItem(_i);
            _started = this.selectInRange(_child, _itemA, _itemB, _started);
         }

         return _started;
      }
   }

   /**
    * Rebuilds the flat list of visible rows on every call, so it costs O(n). For rows [A,B,C] and
    * _node B, offset -1 gives A and offset 2 gives null. It also returns null when _node is not a
    * visible row.
    */
   private final TreeWidgetItem<T> getItemAtOffset(TreeWidgetItem<T> _node, int _offset) {
      TreeWidgetItem<T> _offsetNode = null;
      Array<TreeWidgetItem<T>> _list = new Array<>();
      this.collectVisibleItems(this.root, _list);
      int _index = _list.indexOf(_node);
      if (_index >= 0) {
         int _finalOffset = _index + _offset;
         if (_finalOffset >= 0 && _finalOffset < _list.size()) {
            _offsetNode = _list.get(_finalOffset);
         }
      }

      return _offsetNode;
   }

   /**
    * Pre-order search that matches by Objects.equals on the model value rather than by identity,
    * so the first equal value wins and a null value matches a node that holds null.
    */
   private final TreeWidgetItem<T> findItemByValue(TreeWidgetItem<T> _box, T _value) {
      if (_box == null) {
         return null;
      } else if (Objects.equals(_box.node.get(), _value)) {
         return _box;
      } else {
         for(int _i = 0; _i < _box.getChildCount(); ++_i) {
            TreeWidgetItem<T> _child = this.findItemByValue(_box.getChildItem(_i), _value);
            if (_child != null) {
               return _child;
            }
         }

         return null;
      }
   }

   private final void updateRootState() {
      if (this.root != null) {
         // A hidden root drops its own row and the children's indent, so the top-level children
         // sit flush left; its children panel is forced visible whatever the root's expanded
         // state.
         this.root.contentPanel.setVisible(this.rootVisible);
         this.root.childrenPanel.setInsets(0, this.rootVisible ? this.getInsetDecal() : 0, 0, 0);
         this.root.childrenPanel.setVisible(true);
      }

   }

   /**
    * The walk starts at depth -1 on the root, so _depthToFind 0 means the root's direct children
    * and 1 means its grandchildren. It stops descending at the target depth.
    */
   private final void setExpandedAtDepth(TreeWidgetItem<T> _node, int _depth, int _depthToFind, boolean _expanded) {
      if (_depth == _depthToFind) {
         _node.setExpanded(_expanded);
      } else {
         for(int _i = 0; _i < _node.getChildCount(); ++_i) {
            TreeWidgetItem<T> _child = _node.getChildItem(_i);
            this.setExpandedAtDepth(_child, _depth + 1, _depthToFind, _expanded);
         }
      }

   }

   /**
    * Skips a subtree whose item is not visibleHerited. A hidden root is left out of the list but
    * its children are still walked.
    */
   private final void collectVisibleItems(TreeWidgetItem<T> _item, Array<TreeWidgetItem<T>> _list) {
      if (_item.isVisibleHerited()) {
         if (_item != this.root || this.isRootVisible()) {
            _list.add(_item);
         }

         for(int _i = 0; _i < _item.getChildCount(); ++_i) {
            TreeWidgetItem<T> _child = _item.getChildItem(_i);
            this.collectVisibleItems(_child, _list);
         }
      }

   }

   /**
    * Post-order: expands every item that is selected or has a selected descendant, including
    * selected leaves, and returns whether the subtree holds any selection.
    */
   private boolean expandToSelected(TreeWidgetItem<T> _item) {
      boolean _selected = _item.isSelected();

      for(int _i = 0; _i < _item.getChildCount(); ++_i) {
         _selected |= this.expandToSelected(_item.getChildItem(_i));
      }

      if (_selected) {
         _item.setExpanded(true);
      }

      return _selected;
   }

   private final void collectSelectedNodes(TreeWidgetItem<T> _node, Array<Tree<T>> _temp) {
      if (_node.isSelected()) {
         _temp.add(_node.node);
      }

      for(int _i = 0; _i < _node.getChildCount(); ++_i) {
         TreeWidgetItem<T> _child = _node.getChildItem(_i);
         this.collectSelectedNodes(_child, _temp);
      }

   }

   public TreeWidget() {
      this.treeListeners = new Array<>();
      this.rootVisible = false;
      this.singleSelection = false;
      this.numSelected = new AtomicInteger(0);
      this.insetDecal = 10;
      this.setStyle("tree-default");
      this.setLayout(new GridLayout());
   }

   public final void addTreeListener(TreeListener<T> _listener) {
      this.treeListeners.add(_listener);
   }

   public final void expandTo(Tree<T> node) {
      // Expands each entry of the path except the last one. A null path means the node is not
      // under the root, and nothing happens.
      Array<Tree<T>> _path = node.getPathTo(this.root.node);
      if (_path != null) {
         int _to = _path.size() - 1;

         for(int _i = 0; _i < _to; ++_i) {
            this.setExpanded(_path.get(_i), true);
         }
      }

   }

   public final void expandToSelection() {
      this.expandToSelected(this.root);
   }

   /**
    * Matches by object identity with the model node, unlike findItemByValue.
    */
   protected final TreeWidgetItem<T> findNode(TreeWidgetItem<T> _box, Tree<T> _node) {
      if (_box == null) {
         return null;
      } else if (_box.node == _node) {
         return _box;
      } else {
         for(int _i = 0; _i < _box.getChildCount(); ++_i) {
            TreeWidgetItem<T> _child = this.findNode(_box.getChildItem(_i), _node);
            if (_child != null) {
               return _child;
            }
         }

         return null;
      }
   }

   public final Tree<T> findNode(T _value) {
      TreeWidgetItem<T> _found = this.findItemByValue(this.root, _value);
      return _found != null ? _found.node : null;
   }

   /**
    * Equal values that resolve to the same node are added once; the contains check makes the loop
    * O(values × nodes).
    */
   public final Array<Tree<T>> findNodes(Array<T> values) {
      Array<Tree<T>> nodes = new Array<>();

      for (T _value : values) {
         TreeWidgetItem<T> _found = this.findItemByValue(this.root, _value);
         if (_found != null && !nodes.contains(_found.node)) {
            nodes.add(_found.node);
         }
      }

      return nodes;
   }

   /**
    * Runs nothing while the widget is hidden or disabled. Otherwise the onNodeMouseEvent hook runs
    * first, then each listener. A listener that throws is logged and the rest still run, and the
    * result is true if any of them reported handling the event.
    */
   protected final boolean fireOnNodeMouseEvent(MouseEvent _event, Tree<T> _node, Widget _box) {
      if (!this.isVisibleAndEnabledHerited()) {
         return false;
      } else {
         boolean _executed = false;
         _executed |= this.onNodeMouseEvent(_event, _node, _box);

         for(int _i = 0; _i < this.treeListeners.size(); ++_i) {
            TreeListener<T> _listener = this.treeListeners.get(_i);

            try {
               _executed |= _listener.onNodeMouseEvent(_event, _node, _box);
            } catch (Throwable _e) {
               Log.printStack(_e);
            }
         }

         return _executed;
      }
   }

   protected final void fireSelectionChanged() {
      // A disabled widget still changes its selection; only the notifications are skipped.
      if (this.isEnabledHerited()) {
         this.onSelectionChanged();

         for(int _i = 0; _i < this.treeListeners.size(); ++_i) {
            TreeListener<T> _listener = this.treeListeners.get(_i);

            try {
               _listener.onSelectionChanged();
            } catch (Throwable _e) {
               Log.printStack(_e);
            }
         }

      }
   }

   public final int getInsetDecal() {
      return this.insetDecal;
   }

   public final int getNumSelected() {
      return this.numSelected.get();
   }

   public final TreeRendererDataProvider<T> getRendererDataProvider() {
      return this.rendererDataProvider;
   }

   public Array<Tree<T>> getSelection() {
      Array<Tree<T>> _temp = new Array<>();
      this.collectSelectedNodes(this.root, _temp);
      return _temp;
   }

   public Iterable<T> getSelectionElements() {
      return Iterables.map(this.getSelection(), new TreeConverter());
   }

   @Override
   public final int getStepForHorizontalScrolling() {
      return -1;
   }

   @Override
   public final int getStepForVerticalScrolling() {
      if (this.root != null) {
         // Uses the height of the first top-level item as the scroll step, and -1 when there is no
         // root or no such item.
         TreeWidgetItem<T> _firstChild = this.root.getChildItem(0);
         if (_firstChild != null) {
            return _firstChild.getItemHeight();
         }
      }

      return -1;
   }

   public final boolean isExpandToSelection() {
      return this.expandToSelectionEnabled;
   }

   public final boolean isExpanded(Tree<T> node) {
      TreeWidgetItem<T> treeWidgetItem = this.findNode(this.root, node);
      return treeWidgetItem == null ? false : treeWidgetItem.isExpanded();
   }

   public final boolean isRootVisible() {
      return this.rootVisible;
   }

   public final boolean isSingleSelection() {
      return this.singleSelection;
   }

   @Override
   protected boolean onKeyPressed(UI ui, KeyEvent event) {
      boolean _changed = false;
      boolean _eaten = super.onKeyPressed(ui, event);
      // The anchor is read before unselectAll clears lastSelected; the shift branches pass this
      // saved value back through selectInterval.
      TreeWidgetItem<T> _node = this.lastSelected;
      int _selected = this.numSelected.get();
      boolean _shifting = !this.singleSelection && event.isShiftDown();
      switch(event.getKeyCode()) {
      case 37:
         // Collapsing and expanding act only when exactly one item is selected.
         if (_node != null && _selected == 1) {
            _node.setExpanded(false);
            _eaten = true;
         }
         break;
      case 38:
         if (_node != null) {
            if (_shifting) {
               // With shift held, cursorOffset moves the far end relative to the fixed anchor.
               // From offset 0, two presses down select the anchor row and the two rows below it
               // (offset 2); one press up then shrinks that to two rows (offset 1).
               TreeWidgetItem<T> _targetNode = this.getItemAtOffset(_node, this.cursorOffset - 1);
               if (_targetNode != null) {
                  --this.cursorOffset;
                  _changed |= this.unselectAll(this.root);
                  _changed |= this.selectInterval(_node, _targetNode);
                  _eaten = true;
               }
            } else {
               TreeWidgetItem<T> _targetNode = this.getItemAtOffset(_node, -1);
               if (_targetNode != null) {
                  _changed |= this.unselectAll(this.root);
                  // Without shift, this moves the anchor to the target and resets cursorOffset to
                  // 0; fromListReform true keeps expandTo from running.
                  _changed |= this.setSelected(_targetNode, true, true, false);
                  _eaten = true;
               }
            }
         }
         break;
      case 39:
         if (_node != null && _selected == 1) {
            _node.setExpanded(true);
            _eaten = true;
         }
         break;
      case 40:
         if (_node != null) {
            if (_shifting) {
               TreeWidgetItem<T> _targetNode = this.getItemAtOffset(_node, this.cursorOffset + 1);
               if (_targetNode != null) {
                  ++this.cursorOffset;
                  _changed |= this.unselectAll(this.root);
                  _changed |= this.selectInterval(_node, _targetNode);
                  _eaten = true;
               }
            } else {
               TreeWidgetItem<T> _targetNode = this.getItemAtOffset(_node, 1);
               if (_targetNode != null) {
                  _changed |= this.unselectAll(this.root);
                  _changed |= this.setSelected(_targetNode, true, true, false);
                  _eaten = true;
               }
            }
         }
      }

      if (_changed) {
         this.fireSelectionChanged();
      }

      return _eaten;
   }

   protected boolean onNodeMouseEvent(MouseEvent _event, Tree<T> _node, Widget _box) {
      return false;
   }

   protected void onSelectionChanged() {
   }

   protected void onShowPopup(int x, int y) {
   }

   public final boolean removeTreeListener(TreeListener<T> _listener) {
      return this.treeListeners.remove(_listener);
   }

   public final void select(Tree<T> _node, boolean _reset) {
      Array<Tree<T>> _array = new Array<>(1);
      _array.add(_node);
      this.select(_array, _reset);
   }

   public final void select(Iterable<Tree<T>> nodes, boolean reset) {
      // Single selection always replaces the current selection and keeps only the first node that
      // is found.
      if (this.singleSelection) {
         reset = true;
      }

      boolean _changed = false;
      HashSet<TreeWidgetItem<T>> _newList = new HashSet<>();

      for (Tree<T> _node : nodes) {
         TreeWidgetItem<T> treeWidgetItem = this.findNode(this.root, _node);
         if (treeWidgetItem != null) {
            _newList.add(treeWidgetItem);
            if (this.singleSelection) {
               break;
            }
         }
      }

      if (reset) {
         boolean _same = true;

         for (TreeWidgetItem<T> _it : _newList) {
            if (!_it.isSelected()) {
               _same = false;
            }
         }

         // Returns early, with no event, when every requested item is already selected and nothing
         // else is. For example, {A,B} with a count of 2 returns at once, while a count of 3
         // clears everything and selects A and B again.
         if (_same && _newList.size() == this.getNumSelected()) {
            return;
         }

         _changed |= this.unselectAll(this.root);
      }

      for (TreeWidgetItem<T> treeWidgetItem : _newList) {
         // Each call moves the anchor, so it ends on whichever item the HashSet yields last.
         _changed |= this.setSelected(treeWidgetItem, true, false, false);
      }

      if (_changed) {
         this.fireSelectionChanged();
      }

   }

   /**
    * Always reports a change, even when the range was already selected. The anchor is set to _anchor
    * first and kept while the range is filled.
    */
   protected final boolean selectInterval(TreeWidgetItem<T> _anchor, TreeWidgetItem<T> _end) {
      if (this.singleSelection) {
         throw new IllegalStateException();
      } else {
         this.lastSelected = _anchor;
         this.selectInRange(this.root, _anchor, _end, 0);
         return true;
      }
   }

   public final synchronized void set(Tree<T> _root) {
      // Sets the counter to the new items' own count first, so that unselectAll's decrements bring
      // it to the 0 the assert expects. unselectAll also fires an event if anything had been
      // selected.
      this.root = new TreeWidgetItem<>(this, _root);
      this.root.refreshChilds();
      this.numSelected.set(this.countSelected(this.root));
      this.unselectAll();

      assert this.getNumSelected() == 0;

      this.removeAll();
      this.add(this.root);
      this.numSelected.set(this.countSelected(this.root));
      this.updateRootState();
   }

   public final void setExpandToSelection(boolean expand) {
      this.expandToSelectionEnabled = expand;
   }

   public final void setExpanded(int index, boolean expanded) {
      if (this.root != null && index >= 0) {
         // Does nothing when there is no root or the depth is negative.
         this.setExpandedAtDepth(this.root, -1, index, expanded);
      }

   }

   public final boolean setExpanded(Tree<T> node, boolean expanded) {
      TreeWidgetItem<T> _founded = this.findNode(this.root, node);
      if (_founded == null) {
         return false;
      } else {
         _founded.setExpanded(expanded);
         return true;
      }
   }

   public final void setInsetDecal(int insetDecal) {
      this.insetDecal = insetDecal;
   }

   public final void setRendererDataProvider(TreeRendererDataProvider<T> _provider) {
      this.rendererDataProvider = _provider;
   }

   public final void setRootVisible(boolean rootVisible) {
      if (this.rootVisible != rootVisible) {
         this.rootVisible = rootVisible;
         this.updateRootState();
      }

   }

   /**
    * Returns true only when the item's state actually flips, and then adjusts the counter by one.
    * When selecting, the anchor moves to _node and cursorOffset resets to 0, unless
    * _doNotChangeAnchor is set outside single selection. expandTo runs only for a selection that
    * is not a list reform, and only while expandToSelection is enabled.
    */
   protected final boolean setSelected(TreeWidgetItem<T> _node, boolean _reallySelected, boolean _fromListReform, boolean _doNotChangeAnchor) {
      boolean _changed = true;
      if (this.singleSelection || !_doNotChangeAnchor) {
         if (_reallySelected) {
            this.lastSelected = _node;
            this.cursorOffset = 0;
         }
      }

      if (_node.isSelected() == _reallySelected) {
         _changed = false;
      } else {
         _node.setSelected(_reallySelected);
         this.numSelected.addAndGet(_reallySelected ? 1 : -1);
         if (_reallySelected && !_fromListReform && this.expandToSelectionEnabled) {
            this.expandTo(_node.node);
         }
      }

      return _changed;
   }

   public final void setSingleSelection(boolean enabled) {
      this.singleSelection = enabled;
   }

   public final void unselectAll() {
      boolean _changed = this.unselectAll(this.root);
      if (_changed) {
         this.fireSelectionChanged();
      }

   }

   /**
    * Clears the anchor but leaves cursorOffset as it is; returns whether any item in the subtree
    * was deselected.
    */
   protected final boolean unselectAll(TreeWidgetItem<T> _node) {
      this.lastSelected = null;
      boolean _changed = this.setSelected(_node, false, false, false);

      for(int _i = 0; _i < _node.getChildCount(); ++_i) {
         TreeWidgetItem<T> _child = _node.getChildItem(_i);
         _changed |= this.unselectAll(_child);
      }

      return _changed;
   }

   public final synchronized void update() {
      // refreshChilds reports true only when items that no longer exist in the model had been
      // selected. The count is then rebuilt from the items' flags.
      boolean _selectionChanged = this.root.refreshChilds();
      if (_selectionChanged) {
         this.fireSelectionChanged();
      }

      this.numSelected.set(this.countSelected(this.root));
   }

   public final synchronized boolean update(Tree<T> node) {
      T _value = node.get();
      // Finds the item by value, refreshes only that subtree and recounts the whole tree. Returns
      // false when no item holds an equal value.
      TreeWidgetItem<T> _box = this.findItemByValue(this.root, _value);
      boolean _done = _box != null;
      if (_done) {
         boolean _selectionChanged = _box.refreshChilds();
         this.numSelected.set(this.countSelected(this.root));
         if (_selectionChanged) {
            this.fireSelectionChanged();
         }
      }

      return _done;
   }
}
