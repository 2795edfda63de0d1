/*
 * Lays out one 40x20 button in a 200x100 panel and runs three UI updates so the button gets its
 * place on screen. It then sends a mouse press and release at the button's centre and checks that
 * its action listener got exactly one MOUSE_CLICK command. A further update runs after the two
 * events before the commands are checked.
 */
package com.ixledex.ui;

import static org.junit.Assert.assertEquals;

import com.ixledex.camera.Viewport;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ActionListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.ui.widget.Button;
import com.ixledex.ui.widget.LinearLayout;
import com.ixledex.ui.widget.Panel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ButtonClickTest {

	@Test
	public void clickOnTheButtonFiresItsAction() {
		final UI ui = new UI(new Theme(), UI.createAssets());
		final ISceneTarget target = TestTarget.of(200, 100);
		final Viewport viewport = new Viewport(0, 0, 200, 100);
		final Panel root = new Panel();
		root.setLayout(new LinearLayout());
		final Button button = new Button();
		button.setMinSize(40, 20);
		root.add(button);
		root.forceSize(200, 100);
		ui.setContents(root);
		// The repeated updates give the button its viewport before its centre is taken below.
		for (int i = 0; i < 3; i++) ui.update(target, viewport, 16);

		final List<String> commands = new ArrayList<>();
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				commands.add(event.getCommand());
			}
		});
		// input y goes down from the top of the surface, widget y up from the bottom
		final Viewport at = button.getViewport();
		// Example: a button at viewport y 10 with height 20 has its centre 20 up from the bottom,
		// so input y is 100 - 20 = 80.
		final int x = at.x + at.width / 2, y = 100 - (at.y + at.height / 2);
		ui.mousePressed(new MouseEvent(null, 501, 0L, 0, x, y, 1, 1));
		// The release comes 50 ms after the press at the same point.
		ui.mouseReleased(new MouseEvent(null, 502, 50L, 0, x, y, 1, 1));
		ui.update(target, viewport, 16);

		assertEquals(1, commands.size());
		assertEquals("MOUSE_CLICK", commands.get(0));
	}
}
