package com.ixledex.ui.anim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Animators added to a widget run with the widget's updates. */
public class AnimatorTest {

	private final UI ui = new UI(new Theme(), UI.createAssets());
	private final Panel root = new Panel();

	private void update(final long... deltas) {
		for (final long delta : deltas) {
			this.root.update(this.ui, delta);
		}
	}

	@Test
	public void faderFadesTheWidgetOutAndAnInvertedOneIn() {
		final Widget leaving = new Widget(), coming = new Widget();
		this.root.add(leaving);
		this.root.add(coming);
		// full until 100 ms, gone at 200 ms
		final Fader out = new Fader(100, 200), in = new Fader(100, 200);
		in.setInvert(true);
		leaving.addAnimator(out);
		coming.addAnimator(in);
		in.restart(coming);

		update(60);
		assertEquals(1f, leaving.getOpacity(), 0f);
		assertEquals(0f, coming.getOpacity(), 0f);
		update(90);
		assertEquals(0.5f, leaving.getOpacity(), 1e-6f);
		assertEquals(0.5f, coming.getOpacity(), 1e-6f);
		update(60);
		assertFalse(leaving.isVisible());
		assertTrue(coming.isVisible());
		assertEquals(1f, coming.getOpacity(), 0f);

		out.restart(leaving);
		assertTrue(leaving.isVisible());
		assertEquals(1f, leaving.getOpacity(), 0f);
	}

	@Test
	public void cyclerSwingsBetweenItsEndsAndReportsOnlyChanges() {
		final Label label = new Label();
		this.root.add(label);
		final List<Integer> values = new ArrayList<Integer>();
		// half a turn of the cosine every 100 * pi ms, from 100 down to 0 and back
		label.addAnimator(new Cycler<Label>(0, 100, 100) {
			@Override public void onChange(final Label w, final int value) {
				values.add(value);
				w.setText(String.valueOf(value));
			}
		});

		update(157, 0, 157, 1, 314);

		// a 0 ms frame does not animate, 1 ms more leaves the value at 0, and the value is cut down
		// to an int: just short of the full turn back it is 99
		assertEquals(Arrays.asList(50, 0, 99), values);
		assertEquals("99", label.getText());
	}
}
