/*
 * On each change, writes the text field's text into the table model at (col, row). It then calls
 * Table.loadCellTextFor for the same field and cell.
 */
package app.render;

import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.ui.widget.Table;
import com.ixledex.ui.widget.TextField;

public final class TableCellChangeListener implements ChangeListener {
  private Table table;
  private final int col;
  private final int row;
  private final TextField field;

  public TableCellChangeListener(Table table, TextField field, int col, int row) {
    this.table = table;
    this.field = field;
    this.col = col;
    this.row = row;
  }

  @Override
  public final void stateChanged(ChangeEvent event) {
    String s = field.getText();
    Table.getTableModelOf(table).setElement(col, row, s);
    Table.loadCellTextFor(table, field, col, row);
  }
}
