/*
 * Ties one table row to mouse input: entering the row pre-selects it and pressing selects it. The
 * clicked, pressed and released handlers all return false, and exiting does nothing.
 */
package app.render;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.ui.widget.Table;

public final class TableMouseListener implements MouseListener {
  private final int row;
  private Table table;

  public TableMouseListener(Table table, int row) {
    this.table = table;
    this.row = row;
  }

  @Override
  public final boolean mouseClicked(MouseEvent evt) {
    return false;
  }

  @Override
  public final void mouseEntered(MouseEvent evt) {
    table.setPreSelectedRow(row);
  }

  @Override
  public final void mouseExited(MouseEvent evt) {
  }

  @Override
  public final boolean mousePressed(MouseEvent evt) {
    table.setSelectedRow(row);
    return false;
  }

  @Override
  public final boolean mouseReleased(MouseEvent evt) {
    return false;
  }
}
