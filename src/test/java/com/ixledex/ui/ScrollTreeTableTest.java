package com.ixledex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.ScrollPane;
import com.ixledex.ui.widget.Table;
import com.ixledex.ui.widget.TableModel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.TreeListener;
import com.ixledex.ui.widget.TreeTable;
import com.ixledex.ui.widget.TreeTableModel;
import com.ixledex.ui.widget.TreeWidget;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Tree;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Widgets that show more than fits: scrolled, expanded, picked from with the mouse. */
@RunWith(RobolectricTestRunner.class)
public class ScrollTreeTableTest {

	private final java.util.List<String> events = new ArrayList<String>();
	private UiDesk desk;

	@Before
	public void load() throws Exception {
		this.desk = new UiDesk();
	}

	@Test
	public void wheelOverAScrollPaneScrollsItsContents() {
		final Panel page = new Panel();
		page.setMinSize(80, 300);
		final ScrollPane pane = new ScrollPane();
		pane.setContents(page);
		pane.setMinSize(100, 60);
		pane.setVerticalScrollStep(20);
		pane.setVerticalScrollPercent(1);
		this.desk.add(pane);
		// scrolled to the top: the page's top meets the pane's
		final int top = pane.getViewport().y + pane.getViewport().height;
		assertEquals(top, page.getViewport().y + 300);

		this.desk.wheel(pane, 2);

		// two steps down: the page moves up by two steps
		assertEquals(top + 40, page.getViewport().y + 300);
		assertEquals(200f / 240, pane.getVerticalScrollPercent(), 1e-6f);
	}

	@Test
	public void pressOnATreeNodeSelectsItAndItsExpandButtonShowsItsChildren() {
		final Tree<String> root = new Tree<String>("root"), folder = new Tree<String>("folder");
		folder.addChild(new Tree<String>("file"));
		root.addChild(folder);
		root.addChild(new Tree<String>("notes"));
		final TreeWidget<String> tree = new TreeWidget<String>();
		tree.set(root);
		tree.setRootVisible(false);
		this.desk.add(tree);
		tree.addTreeListener(new TreeListener<String>() {
			@Override public boolean onNodeMouseEvent(final MouseEvent event, final Tree<String> node, final Widget source) {
				return false;
			}

			@Override public void onSelectionChanged() {
				for (final String selected : tree.getSelectionElements()) {
					ScrollTreeTableTest.this.events.add("selected " + selected);
				}
			}
		});
		final Label file = UiDesk.find(tree, Label.class, label -> "file".equals(label.getText()));
		assertFalse(file.isVisibleHerited());

		this.desk.click(UiDesk.find(tree, Label.class, label -> "notes".equals(label.getText())));
		// a row is its expand button, its thumbnail and its label
		final Panel folderRow = UiDesk.find(tree, Panel.class,
				row -> row.getNumWidgets() == 3 && row.getWidget(2) instanceof Label && "folder".equals(((Label) row.getWidget(2)).getText()));
		this.desk.click(folderRow.getWidget(0));

		assertEquals(Arrays.asList("selected notes"), this.events);
		assertTrue(file.isVisibleHerited());
		assertTrue(file.getHeightOnScreen() > 0);
	}

	@Test
	public void pressOnATableCellSelectsItsRow() {
		// the selected row shows only to the table itself
		final Table table = new Table() {
			@Override public String toString() {
				return "selected " + getSelectedRow();
			}
		};
		table.setTableModel(new TableModel() {
			@Override public int getNumRows() { return 3; }
			@Override public int getNumColumns() { return 2; }
			@Override public Object getElement(final int row, final int column) { return "r" + row + "c" + column; }
			@Override public Object getTitle(final int column) { return "c" + column; }
			@Override public Object getTooltip(final int row, final int column) { return null; }
			@Override public boolean isElementEditable(final int row, final int column) { return false; }
			@Override public void setElement(final int row, final int column, final String value) { }
		});
		table.setMinSize(200, 100);
		this.desk.add(table);
		assertEquals("selected -1", table.toString());

		// the cells are read-only text fields
		this.desk.click(UiDesk.find(table, TextField.class, cell -> "r1c1".equals(cell.getText())));

		assertEquals("selected 1", table.toString());
	}

	@Test
	public void expandingATreeTableNodeKeepsTheRowsUnderACollapsedChildHidden() {
		final Tree<String> root = new Tree<String>("root"), a = new Tree<String>("a"), b = new Tree<String>("b");
		b.addChild(new Tree<String>("c"));
		a.addChild(b);
		root.addChild(a);
		final TreeTable<String> table = new TreeTable<String>();
		table.set(root, new TreeTableModel<String>() {
			@Override public Object getElement(final int row, final int column, final String element) { return element; }
			@Override public int getNumColumns() { return 1; }
			@Override public Object getTitle(final int column) { return "name"; }
			@Override public Object getTooltip(final int row, final int column, final String element) { return null; }
			@Override public boolean isElementEditable(final int row, final int column) { return false; }
			@Override public void setElement(final int row, final int column, final String value) { }
		});
		table.setMinSize(200, 100);
		this.desk.add(table);

		// collapse b, collapse a, expand a again
		this.desk.click(row(table, "b").getWidget(0));
		this.desk.click(row(table, "a").getWidget(0));
		this.desk.click(row(table, "a").getWidget(0));

		assertTrue(row(table, "b").isVisibleHerited());
		assertFalse(row(table, "c").isVisibleHerited());
	}

	/** A tree row: its expand button, its thumbnail and its label. */
	private static Panel row(final Widget tree, final String text) {
		return UiDesk.find(tree, Panel.class,
				row -> row.getNumWidgets() == 3 && row.getWidget(2) instanceof Label && text.equals(((Label) row.getWidget(2)).getText()));
	}
}
