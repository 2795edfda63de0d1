/*
 * Shows a TableModel as a scrollable grid. rebuildTable turns the model into a GridWithVisibility
 * panel holding one title label per column followed by one widget per cell, and installs it as the
 * ScrollPane contents. To limit work, the grid updates and renders only an inclusive range of rows
 * whose first cell intersects the visible viewport. Moves, resizes and viewport changes set the
 * shared syncRange flag, and the next update recomputes that range. Two overlay labels mark the
 * selected and pre-selected rows; each is anchored to its row's first cell and drawn between the
 * cells' backgrounds and foregrounds.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.UI;

import java.util.Arrays;

import app.render.TableCellChangeListener;
import app.render.TableMouseListener;

/**
 * Table.<br>
 * <code>
 * [0,0] [0,1] [0,2]<br>
 * [1,0] [1,1] [1,2]<br>
 * [2,0] [2,1] [2,2]<br>
 * </code>
 *
 */
public class Table extends ScrollPane implements IScrollable {
  /**
   * column titles followed by the cells of every row, with row and column visibility
   *
   */
  final class GridWithVisibility extends Panel implements IScrollable {
    /**
     * The enclosing table, whose syncRange flag, selection rows and overlay labels this grid reads
     * and writes.
     */
    private Table owner = Table.this;
    private final int rowCount;
    private final int columnCount;
    /**
     * Null when the model is not a TableModelExt; every check treats null as all rows visible.
     */
    private final boolean[] rowVisible;
    private final boolean[] columnVisible;

    /**
     * Inclusive row range used by updateChilds and renderGL. It starts at 0 and is recomputed by
     * syncVisibleRange, which can push first to rowCount or last to -1 when no row qualifies; that
     * leaves the loops empty.
     */
    private volatile int firstVisible;
    private volatile int lastVisible;

    /**
     * Constructor.
     * 
     * @param rowCountIn
     * @param columnCountIn
     * @param useRowVisibilityIn
     */
    public GridWithVisibility(int rowCountIn, int columnCountIn, boolean useRowVisibilityIn) {
      this.rowCount = rowCountIn;
      this.columnCount = columnCountIn;
      this.rowVisible = !useRowVisibilityIn ? null : new boolean[rowCountIn];
      this.columnVisible = new boolean[columnCountIn];

      if (rowVisible != null) {
        Arrays.fill(rowVisible, true);
      }
      Arrays.fill(columnVisible, true);

      this.setInsets(0, 0, 0, 0);
      this.setLayout(new GridLayout());
      Constraint c = getConstraint();
      c.fillWidth = true;
      c.fillHeight = true;
      c.anchor = Anchor.TopCenter;
    }

    /**
     * Returns the first row at or after from whose first cell is shown and whose intersection with
     * the view equals intersect, or rowCount if none; hidden rows are skipped.
     */
    private final int findVisibleForward(Viewport viewInterIn, int from, boolean intersect) {
      for (int i = from; i < rowCount; i++) {
        Widget w = getElement(i, 0);
        if (w != null && w.isVisibleHerited() && viewInterIn.intersectWith(w.getViewport()) == intersect) {
          return i;
        }
      }
      return rowCount;
    }

    /**
     * Mirror of findVisibleForward going toward row 0; returns -1 if no row matches.
     */
    private final int findVisibleBackward(Viewport viewInterIn, int from, boolean intersect) {
      for (int i = from; i >= 0; i--) {
        Widget w = getElement(i, 0);
        if (w != null && w.isVisibleHerited() && viewInterIn.intersectWith(w.getViewport()) == intersect) {
          return i;
        }
      }
      return -1;
    }

    protected final Widget getElement(int row, int column) {
      // Children are stored titles first, then row by row. Example: with 3 columns, cell (1, 2) is
      // child (1 + 1) * 3 + 2 = 8, and children 0 to 2 are the titles.
      return getWidget((row + 1) * columnCount + column);
    }

    @Override
    public final int getStepForHorizontalScrolling() {
      return -1;
    }

    @Override
    public final int getStepForVerticalScrolling() {
      // Uses the on-screen height of cell (0, 0) as the scroll step; an empty table reports -1.
      return rowCount <= 0 ? -1 : getElement(0, 0).getHeightOnScreen();
    }

    protected final Label getTitle(int column) {
      return (Label) getWidget(column);
    }

    @Override
    protected final void notifyEvent(NotifyEvent eventIn) {
      super.notifyEvent(eventIn);
      // OR-assign so an unrelated event never clears a pending resync.
      owner.syncRange |= eventIn == NotifyEvent.moved || eventIn == NotifyEvent.resized;
    }

    @Override
    protected final void onMove(int dx, int dy) {
      // After moving, the parent is asked for a delayed resizeSync, and the range is marked stale
      // because the rows' screen positions changed.
      doMoveOpti(dx, dy);

      Widget parent = getParent();
      if (parent != null) {
        parent.notifyEventDelay(NotifyEvent.resizeSync);
      }

      owner.syncRange = true;
    }

    protected final void onVisibilityChanged() {
      for (int column = 0; column < columnCount; column++) {
        for (int r = 0; r <= rowCount; r++) {
          Widget w = getElement(r, column);
          if (w != null) {
            // A cell is shown only when both its row and its column are visible.
            w.setVisible((rowVisible == null || rowVisible[r]) && columnVisible[column]);
          }
        }
      }
    }

    @Override
    protected final void renderGL(UI ui) {
      int row = MathFunc.max(0, firstVisible);
      // Titles are drawn only while the range starts at row 0 and titles are enabled.
      if (row == 0 && owner.isShowTitles()) {
        for (int column = 0; column < columnCount; column++) {
          Widget item = getTitle(column);
          if (item != null && columnVisible[column]) {
            item.render(ui);
          }
        }
      }

      while (row <= lastVisible && row < rowCount) {
        if (rowVisible == null || rowVisible[row]) {
          boolean selected = owner.selectedRow == row;
          boolean preSelected = owner.preSelectedRow == row;
          if (selected || preSelected) {
            // A highlighted row is drawn in three passes: cell backgrounds only, then the overlay
            // label, then cell foregrounds only. This puts the highlight under the text but over
            // the cell background. The static flags are restored after each pass because every
            // later widget render reads them.
            Widget.RENDER_FOREGROUND = false;
            for (int column = 0; column < columnCount; column++) {
              Widget w = getElement(row, column);
              if (w != null && columnVisible[column]) {
                w.render(ui);
              }
            }
            Widget.RENDER_FOREGROUND = true;
            if (selected) {
              owner.selection.render(ui);
            }
            else {
              owner.preSelection.render(ui);
            }
            Widget.RENDER_BACKGROUND = false;
            for (int column = 0; column < columnCount; column++) {
              Widget w = getElement(row, column);
              if (w != null && columnVisible[column]) {
                w.render(ui);
              }
            }
            Widget.RENDER_BACKGROUND = true;
          }
          else {
            for (int column = 0; column < columnCount; column++) {
              Widget w = getElement(row, column);
              if (w != null && columnVisible[column]) {
                w.render(ui);
              }
            }
          }
        }

        row++;
      }
    }

    protected final void syncVisibleRange() {
      if (rowCount > 0) {
        firstVisible = MathFunc.clamp(firstVisible, 0, rowCount - 1);
        lastVisible = MathFunc.clamp(lastVisible, 0, rowCount - 1);

        // Range update example: if row 5 was first and still intersects the view, the backward
        // search finds the nearest shown row above it that does not intersect, say row 3. First
        // then becomes 4. If no such row exists, the search returns -1 and first becomes 0.
        Viewport view = owner.getViewportVisible();
        Widget firstCell = getElement(firstVisible, 0);
        Widget lastCell = getElement(lastVisible, 0);

        // update first
        if (view.intersectWith(firstCell.getViewport())) {
          firstVisible = findVisibleBackward(view, firstVisible, false) + 1;
        }
        else {
          // When the old first cell no longer intersects, the forward search starts just after it
          // if its y lies past the view's y2, and otherwise from row 0.
          firstVisible = findVisibleForward(view, firstCell.getViewport().y > view.getY2() ? firstVisible + 1 : 0, true);
        }

        // update last
        if (view.intersectWith(getElement(lastVisible, 0).getViewport())) {
          // The last row is moved the same way in the other direction. It stops one before the
          // first non-intersecting shown row, or searches back for an intersecting row.
          lastVisible = findVisibleForward(view, lastVisible, false) - 1;
        }
        else {
          lastVisible = findVisibleBackward(view,
              lastCell.getViewport().getY2() < view.y ? lastVisible - 1 : rowCount - 1, true);
        }
      }
    }

    @Override
    public final void update(UI ui, long elapsedTime) {
      if (isVisibleHerited()) {
        super.update(ui, elapsedTime);

        // The flag is cleared here before the range is recomputed.
        if (owner.syncRange) {
          owner.syncRange = false;
          syncVisibleRange();
        }
      }
    }

    @Override
    protected final void updateChilds(UI ui, long elapsedTime) {
      final int widthOnScreen = getWidthOnScreen();
      int row = MathFunc.max(0, firstVisible);
      if (row == 0) {
        for (int column = 0; column < columnCount; column++) {
          Widget item = getTitle(column);
          if (item != null && columnVisible[column]) {
            item.update(ui, elapsedTime);
          }
        }
      }

      // Ends as the height of the last cell updated. The overlays are sized to the grid's full
      // width by that height, and to 0 when no row is in range.
      int heightRow = 0;
      while (row <= lastVisible && row < rowCount) {
        if (rowVisible == null || rowVisible[row]) {
          for (int column = 0; column < columnCount; column++) {
            Widget w = getElement(row, column);
            if (w != null && columnVisible[column]) {
              w.update(ui, elapsedTime);
              heightRow = w.getHeightOnScreen();
            }
          }
        }

        row++;
      }

      owner.selection.setSizeOnScreen(widthOnScreen, heightRow);
      owner.preSelection.setSizeOnScreen(widthOnScreen, heightRow);
      owner.selection.update(ui, elapsedTime);
      owner.preSelection.update(ui, elapsedTime);
    }
  }

  /**
   * Returns the TableModel.
   *
   * @param tableIn
   *          the Table from which to return the TableModel
   */
  public static TableModel getTableModelOf(Table tableIn) {
    // Static access to the private model field.
    return tableIn.model;
  }

  /**
   * Helper method to quickly load cell text for the provided text field.
   *
   * @param tableIn
   *          the table holding the model
   * @param textFieldIn
   *          the text field to set the text
   * @param rowIn
   *          the table row
   * @param columnIn
   *          the table column
   * @see #loadCellText
   */
  public static void loadCellTextFor(Table tableIn, TextField textFieldIn, int rowIn, int columnIn) {
    // Static access to the private loadCellText.
    tableIn.loadCellText(textFieldIn, rowIn, columnIn);
  }

  private TableModel model;

  /**
   * Indicates whether the visible row range must be recomputed.
   */
  protected volatile boolean syncRange;

  private boolean showTitles = true;
  private GridWithVisibility grid = null;

  protected final Label selection = new Label();
  protected final Label preSelection;
  private boolean showOverlay;

  /**
   * Row index of the highlighted row, or -1 for none.
   */
  protected int selectedRow;
  protected int preSelectedRow;

  /**
   * Creates a new table without a model.
   */
  public Table() {
    selection.setStyle("menuBack-default");
    selection.setVisible(false);
    Constraint cSel = selection.getConstraint();
    cSel.gridX = 0;
    cSel.fillWidth = true;
    cSel.fillHeight = true;

    preSelection = new Label();
    preSelection.setStyle("menuBack-default");
    preSelection.setVisible(false);
    Constraint cPre = preSelection.getConstraint();
    cPre.gridX = 0;
    cPre.fillWidth = true;
    cPre.fillHeight = true;

    // The grid is still null here; rebuildTable below builds and installs the real contents.
    setContents(grid);

    Constraint c = getConstraint();
    c.gridY = -1;
    c.weightX = 1.0F;
    c.weightY = 1.0F;
    c.fillWidth = true;
    c.fillHeight = true;
    showOverlay = true;

    // Set before rebuildTable so its setSelectedRow(-1) and setPreSelectedRow(-1) calls find no
    // change.
    selectedRow = preSelectedRow = -1;

    rebuildTable();
  }

  private final void rebuildTable() {
    TableModel m = model;
    // A null model gives zero rows and columns, so neither loop below touches the model.
    int numRows = m != null ? m.getNumRows() : 0;
    int numColumns = m != null ? m.getNumColumns() : 0;

    // The old grid is dropped and the selection reset before rebuilding. With grid null, the
    // overlays are detached from any cell.
    grid = null;
    setContents(null);
    setSelectedRow(-1);
    setPreSelectedRow(-1);

    // Only a TableModelExt enables per-row visibility and can supply its own cell widgets; any
    // cell it returns as null falls back to a TextField.
    boolean useRowVisibility = m instanceof TableModelExt;
    GridWithVisibility g = new GridWithVisibility(numRows, numColumns, useRowVisibility);

    for (int i = 0; i < numColumns; i++) {
      Label title = new Label();
      title.setStyle("tabPaneTitle-default");
      title.setTextObject(m.getTitle(i));
      title.setTextAnchor(Anchor.Center);
      title.setVisible(showTitles);
      Constraint c = title.getConstraint();
      c.gridX = i;
      c.gridY = 1;
      c.weightX = 1.0F;
      c.fillWidth = true;
      c.fillHeight = true;
      g.add(title);
    }

    for (int r = 0; r < numRows; r++) {
      Label tooltipDefault = null;
      // One listener per row is shared by every cell of that row.
      TableMouseListener rowListener = new TableMouseListener(this, r);
      for (int column = 0; column < numColumns; column++) {
        Widget w = null;
        if (useRowVisibility) {
          TableModelExt ext = (TableModelExt) m;
          w = ext.createWidget(r, column);
        }
        if (w == null) {
          w = new TextField();
        }

        if (w instanceof TextField) {
          TextField tf = (TextField) w;
          loadCellText(tf, r, column);

          // Only editable cells get a change listener, which is given the field and its row and
          // column.
          boolean editable = m.isElementEditable(r, column);
          tf.setEditable(editable);
          if (editable) {
            tf.addChangeListener(new TableCellChangeListener(this, tf, r, column));
          }
        }

        // no border and no padding
        w.setInsets(0, 0, 0, 0);
        w.addMouseListener(rowListener);

        {
          Widget tooltip = null;
          Object tooltipElement = m.getTooltip(r, column);
          // A Widget tooltip is used as is; any other non-null value is wrapped in a bordered
          // label.
          if (tooltipElement instanceof Widget) {
            tooltip = (Widget) tooltipElement;
          }
          else if (tooltipElement != null) {
            tooltipDefault = new Label();
            tooltipDefault.setStyle("labelWithBorder-default");
            tooltipDefault.setTextObject(tooltipElement);
            tooltip = tooltipDefault;
          }
          else {
            // reuse the last tooltip label created for this row, if any
            tooltip = tooltipDefault;
          }
          w.setTooltip(tooltip);
        }

        Constraint c = w.getConstraint();
        c.gridX = column;
        c.gridY = -r;
        c.weightX = 1.0F;
        c.fillWidth = true;
        c.fillHeight = true;
        g.add(w);
      }
    }

    setContents(g);
    grid = g;

    setSelectedRow(-1);
    setPreSelectedRow(-1);

    // The new grid starts with the default range, so a resync is requested for the next update.
    syncRange = true;
  }

  private final void loadCellText(TextField textFieldIn, int rowIn, int columnIn) {
    Object e = model.getElement(rowIn, columnIn);
    // A null element sets null text; any other element shows its toString. Needs a non-null model.
    textFieldIn.setText(e != null ? e.toString() : null);
  }

  protected final int getPreSelectedRow() {
    return this.preSelectedRow;
  }

  protected final boolean[] getRowVisibility() {
    // Returns the grid's own array, which renderGL reads directly. The cell widgets' visibility
    // changes only when onVisibilityChanged reapplies it. Null without a grid or without a
    // TableModelExt.
    return grid == null ? null : grid.rowVisible;
  }

  protected final int getSelectedRow() {
    return this.selectedRow;
  }

  @Override
  public int getStepForHorizontalScrolling() {
    return -1;
  }

  @Override
  public int getStepForVerticalScrolling() {
    return -1;
  }

  /**
   * Returns the model for this table.
   */
  public final TableModel getTableModel() {
    return this.model;
  }

  /**
   * Returns whether the overlay is shown.
   */
  public final boolean isShowOverlay() {
    return showOverlay;
  }

  /**
   * Boolean value which is {@code true} if the table's column names are to be displayed.
   */
  public final boolean isShowTitles() {
    return showTitles;
  }

  @Override
  protected void notifyEvent(NotifyEvent eventIn) {
    super.notifyEvent(eventIn);
    // Table reacts only to resizeSync, which the grid's onMove sends to its parent with a delay.
    this.syncRange |= eventIn == NotifyEvent.resizeSync;
  }

  @Override
  protected void onMouseExited(UI ui, MouseEvent event) {
    super.onMouseExited(ui, event);

    // Leaving the table clears the hover highlight.
    setPreSelectedRow(-1);
  }

  @Override
  protected void onViewportVisibleChanged() {
    super.onViewportVisibleChanged();
    syncRange = true;
  }

  protected final void onVisibilityChanged() {
    if (grid != null) {
      // Reapplies row and column visibility to every cell widget.
      grid.onVisibilityChanged();
    }
  }

  /**
   * Sets the row to draw in the preselect color. Pass '-1' to disable.
   *
   * @param preSelectedRowIn
   *          the row to preselect in the table
   */
  public void setPreSelectedRow(int preSelectedRowIn) {
    if (this.preSelectedRow != preSelectedRowIn) {
      this.preSelectedRow = preSelectedRowIn;
      // The pre-selection overlay stays hidden on the selected row so the two highlights never
      // overlap.
      preSelection.setVisible(this.preSelectedRow >= 0 && this.preSelectedRow != this.selectedRow);

      Widget elem = grid != null && this.preSelectedRow >= 0 ? grid.getElement(this.preSelectedRow, 0) : null;
      // Anchored to the row's first cell; moveSync makes the overlay follow that cell's position.
      preSelection.setLocationRef2(elem);
      preSelection.notifyEvent(NotifyEvent.moveSync);
    }
  }

  /**
   * Sets the selected row to highlight in the table's color.
   *
   * @param row
   *          the row to select in the table
   */
  public void setSelectedRow(int row) {
    if (this.selectedRow != row) {
      this.selectedRow = row;
      selection.setVisible(this.selectedRow >= 0);
      // The pre-selection overlay keeps its current visibility unless it now matches the
      // selection. Example: hovering row 2 and then selecting row 2 hides it. If row 3 is selected
      // later, it stays hidden until the hover row changes again.
      preSelection.setVisible((preSelection.isVisible() && this.preSelectedRow != this.selectedRow));

      Widget elem = grid != null && this.selectedRow >= 0 ? grid.getElement(this.selectedRow, 0) : null;
      selection.setLocationRef2(elem);
      selection.notifyEvent(NotifyEvent.moveSync);
    }
  }

  /**
   * Sets whether the overlay is shown.
   *
   * @param showOverlayIn
   *          {@code true} to show the overlay
   */
  public final void setShowOverlay(boolean showOverlayIn) {
    this.showOverlay = showOverlayIn;
  }

  /**
   * Sets whether table's titles are displayed.
   *
   * @param showTitlesIn
   *          a boolean value which determines the current table column title state
   */
  public final void setShowTitles(boolean showTitlesIn) {
    this.showTitles = showTitlesIn;
    if (grid != null) {
      for (int column = 0; column < grid.columnCount; column++) {
        Label l = grid.getTitle(column);
        // Applies to existing titles; a later rebuild reads showTitles for new ones, and renderGL
        // also checks it.
        l.setVisible(showTitlesIn);
      }
    }
  }

  /**
   * Associates a new <code>TableModel</code> with the table.
   *
   * @param modelIn
   *          the model to associate with the table.
   */
  public final void setTableModel(TableModel modelIn) {
    this.model = modelIn;
    // Replaces the whole grid, so all cell widgets and the selection are reset.
    rebuildTable();
  }

  @Override
  public void update(UI ui, long elapsedTime) {
    if (isVisibleHerited()) {
      super.update(ui, elapsedTime);

      // The flag is not cleared here; the grid's own update clears it.
      if (grid != null && syncRange) {
        grid.syncVisibleRange();
      }
    }
  }

  @Override
  protected void updateMinViewport(Viewport viewport) {
    super.updateMinViewport(viewport);

    // The minimum height covers the title row and the first row, whichever is taller. getTitle(0)
    // needs at least one column.
    if (grid != null && grid.columnCount > 0) {
      int ty = grid.getTitle(0).getMinHeightLayout();
      int y = grid.rowCount > 0 ? MathFunc.max(ty, grid.getElement(0, 0).getMinHeightLayout()) : ty;
      viewport.height = MathFunc.max(viewport.height, y);
    }
  }
}
