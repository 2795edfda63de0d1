/*
 * Checks two layouts after a few update passes. LinearLayout must place two widgets side by side
 * at their minimum widths. GridLayout must split a 300-wide panel between two cells weighted 1 and
 * 2. settle runs five 16 ms updates with a fresh UI, and the assertions read the state after the
 * last one.
 */
package com.ixledex.ui;

import static org.junit.Assert.assertEquals;

import com.ixledex.ui.widget.GridLayout;
import com.ixledex.ui.widget.LinearLayout;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;

import org.junit.Test;

public class LayoutTest {

	private static void settle(Panel panel) {
		final UI ui = new UI(new Theme(), UI.createAssets());
		for (int i = 0; i < 5; i++) panel.update(ui, 16);
	}

	@Test
	public void linearLayoutPutsChildrenSideBySideAtTheirMinimumSize() {
		final Panel panel = new Panel();
		panel.setLayout(new LinearLayout(Orientation.horizontal));
		final Widget first = new Widget(), second = new Widget();
		first.setMinSize(30, 10);
		second.setMinSize(50, 20);
		panel.add(first);
		panel.add(second);

		settle(panel);

		assertEquals(30, first.getWidthOnScreen());
		assertEquals(50, second.getWidthOnScreen());
		// The second widget starts where the first ends, 30 further right, with no gap.
		assertEquals(first.getLocationXOnScreen() + 30, second.getLocationXOnScreen());
	}

	@Test
	public void gridLayoutSharesTheSpareWidthByWeight() {
		final Panel panel = new Panel();
		// Zero insets on the panel and both widgets leave the whole 300 to the cells.
		panel.setInsets(0, 0, 0, 0);
		panel.setLayout(new GridLayout());
		panel.forceSize(300, 50);
		final Widget left = new Widget(), right = new Widget();
		left.setInsets(0, 0, 0, 0);
		right.setInsets(0, 0, 0, 0);
		left.getConstraint().setGrid(0, 0).setWeight(1, 1).setFill(true, true);
		right.getConstraint().setGrid(1, 0).setWeight(2, 1).setFill(true, true);
		panel.add(left);
		panel.add(right);

		settle(panel);

		// Weights 1 and 2 give 300 × 1/3 = 100 and 300 × 2/3 = 200; fill with weight 1 gives the
		// right cell the full height of 50.
		assertEquals(100, left.getWidthOnScreen());
		assertEquals(200, right.getWidthOnScreen());
		assertEquals(50, right.getHeightOnScreen());
	}
}
