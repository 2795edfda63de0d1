/*
 * Drives the widgets a user picks from through UiDesk. Each test adds a widget to the desk, hooks
 * a listener that writes into the shared events list, then clicks through the UI's mouse handlers.
 * Every click is a press and a release followed by frames, so popups and visibility have settled
 * before the asserts compare the recorded events and the widget's state.
 */
package com.ixledex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.List;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.Widget;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Widgets of the default theme that the user picks from, clicked as a user would. */
@RunWith(RobolectricTestRunner.class)
public class WidgetSelectionTest {

	/**
	 * Listeners append here in the order they fire; JUnit builds a new instance for each test, so
	 * every test starts with an empty list.
	 */
	private final java.util.List<String> events = new ArrayList<String>();
	private UiDesk desk;

	@Before
	public void load() throws Exception {
		// A fresh desk per test gives an empty root panel in a 300 x 400 UI with the default
		// theme.
		this.desk = new UiDesk();
	}

	@Test
	public void clickOnTheCheckBoxLabelTogglesIt() {
		final CheckBox box = this.desk.add(new CheckBox(new Label("Sound")));
		box.addChangeListener(event -> this.events.add("changed " + box.isSelected()));

		// A click on the label beside the box toggles it just as a click on its own button does,
		// so the two clicks record true and then false.
		this.desk.click(box.getAdditionalWidget());
		this.desk.click(box.getCheckButton());

		assertEquals(Arrays.asList("changed true", "changed false"), this.events);
	}

	@Test
	public void comboBoxTakesTheElementPickedInItsPopup() {
		final ComboBox<String> level = this.desk.add(new ComboBox<String>());
		level.setElements("easy", "normal", "hard");
		level.addChangeListener(event -> this.events.add("changed " + level.getSelectedElement()));
		// Frames after setElements so the combo box is laid out with its elements before the click
		// aims at its middle.
		this.desk.frames();

		this.desk.click(level);
		final Widget popup = this.desk.ui.getPopup();
		assertTrue(popup != null && popup.isVisible());
		// The element rows sit in a List somewhere in the popup's tree; the first List found is
		// taken.
		final List<?> list = UiDesk.find(popup, List.class, any -> true);
		// Row 2 is hard; the pick fires the listener once and hides the popup.
		this.desk.click(list.getWidget(2));

		assertEquals(2, level.getSelectedIndex());
		assertEquals(Arrays.asList("changed hard"), this.events);
		assertFalse(popup.isVisible());
	}

	@Test
	public void clickOnAListRowSelectsIt() {
		final List<String> scores = this.desk.add(new List<String>());
		scores.setElements("first", "second", "third");
		scores.addActionListener(event -> this.events.add("action " + scores.getSelectedElement()));
		this.desk.frames();

		this.desk.click(scores.getWidget(1));

		assertEquals(1, scores.getSelectedIndex());
		assertEquals(Arrays.asList("action second"), this.events);
	}

	@Test
	public void clickOnATabTitleShowsItsContents() {
		final TabPanel tabs = new TabPanel();
		final Panel general = new Panel(), audio = new Panel();
		tabs.addTab(general, "General");
		tabs.addTab(audio, "Audio");
		this.desk.add(tabs);
		// The listener is attached after add, so only the click below can show up in events.
		tabs.addChangeListener(event -> this.events.add("tab " + tabs.getTabSelectedIndex()));

		// the strip of titles comes first
		this.desk.click(((Panel) tabs.getWidget(0)).getWidget(1));

		// Index 1 is the Audio tab, so its panel shows and the General panel is hidden.
		assertEquals(1, tabs.getTabSelectedIndex());
		assertTrue(audio.isVisible());
		assertFalse(general.isVisible());
		assertEquals(Arrays.asList("tab 1"), this.events);
	}

	@Test
	public void menuItemPickedInAContextMenuFiresItsActionAndClosesIt() {
		final MenuPopup popup = new MenuPopup();
		final Menu open = new Menu("Open a recent file"), quit = new Menu("Quit");
		popup.add(open);
		popup.add(quit);
		final Label canvas = new Label("Canvas");
		canvas.setMenuPopup(popup);
		this.desk.add(canvas);
		open.addActionListener(event -> this.events.add("open"));
		quit.addActionListener(event -> this.events.add("quit"));

		// a right click opens it where it was clicked
		this.desk.click(canvas, 4, 4, 3);
		// The right click, button 3, opened the popup. The next click's x is relative to quit's
		// viewport: popup x plus width minus 4, less quit's x, for example 10 + 120 - 4 - 14 =
		// 112, puts it 4 px inside the popup's right side on quit's row.
		assertTrue(popup.isVisible());
		// the item's row reaches past its text to the popup's right side, as wide as the longest item
		this.desk.click(quit, popup.getViewport().x + popup.getViewport().width - 4 - quit.getViewport().x, quit.getViewport().height / 2, 1);

		assertEquals(Arrays.asList("quit"), this.events);
		assertFalse(popup.isVisible());
		assertEquals(null, this.desk.ui.getPopup());
	}

	@Test
	public void menuItemPickedInAMenuFiresItsActionClosesTheMenuAndTheMenuOpensAgain() {
		final Menu file = new Menu("File");
		final Menu open = new Menu("Open"), quit = new Menu("Quit");
		file.add(open);
		file.add(quit);
		this.desk.add(file);
		quit.addActionListener(event -> this.events.add("quit"));

		this.desk.click(file);
		// Kept to check that reopening the menu brings back this same popup.
		final Widget popup = this.desk.ui.getPopup();
		assertTrue(popup != null && quit.isVisibleHerited());
		// past the item's text, on its row
		this.desk.click(quit, popup.getViewport().x + popup.getViewport().width - 4 - quit.getViewport().x, quit.getViewport().height / 2, 1);

		assertEquals(Arrays.asList("quit"), this.events);
		assertEquals(null, this.desk.ui.getPopup());
		this.desk.click(file);
		// After a pick closed it, a second click on the menu shows the same popup again with quit
		// visible.
		assertTrue(this.desk.ui.getPopup() == popup && quit.isVisibleHerited());
	}
}
