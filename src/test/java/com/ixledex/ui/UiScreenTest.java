package com.ixledex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ixledex.IxleDex;
import com.ixledex.camera.Viewport;
import com.ixledex.gamekit.component.UiComponent;
import com.ixledex.io.Stream;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.GLLog;
import com.ixledex.opengl.android.AndroidApi;
import com.ixledex.renderer.BatchProfile;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.target.android.AndroidEvents;
import com.ixledex.serialize.ThemeIO;
import com.ixledex.serialize.UiIO;
import com.ixledex.threading.WorkerQueue;
import com.ixledex.ui.widget.Button;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.List;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** screen.ui.xml with the default theme, read as UiComponent reads them, and used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class UiScreenTest {

	private static final int W = 300, H = 400;

	private final ISceneTarget target = TestTarget.of(W, H);
	private final Viewport viewport = new Viewport(0, 0, W, H);
	private final GLLog log = new GLLog(new AndroidApi(null, null).getGL());
	private AssetManager assets;
	private UI ui;
	private Panel root;
	private long time;

	@Before
	public void load() throws Exception {
		assets = UI.createAssets();
		final Theme theme = new Theme();
		ThemeIO.read(new UiComponent().uiThemeStream, assets, theme);
		ui = new UI(theme, assets);
		root = UiIO.read(new Stream("/com/ixledex/ui/screen.ui.xml"), assets);
		ui.setContents(root);
		// the sprites' textures are read on the worker the host sets, once a frame asks for them
		if (IxleDex.get().getWorker() == null)
			IxleDex.get().setWorker(new WorkerQueue());
		for (int i = 0; i < 3; i++) frame();
	}

	/** The page of the theme's font as the draws name it. */
	private int fontPage() {
		return assets.textures.get("font-bmf:/theme/niftygui/dejavu-sans-16.png").get().id;
	}

	private BatchProfile frame() {
		log.calls.clear();
		root.forceSize(W, H);
		ui.update(target, viewport, 16);
		// as GameScreen does: what has been read is uploaded before the UI draws
		IxleDex.get().getWorker().waitQueueEmpty();
		if (assets.textures.hasPendingLoading()) assets.textures.load(log.gl);
		return ui.render(log.api(), viewport);
	}

	/** Sends a mouse event at x pixels right of the widget's left edge, halfway up it; input y goes down from the top. */
	private void mouse(int id, Widget widget, int x) {
		final Viewport at = widget.getViewport();
		time += 20;
		final MouseEvent event = new MouseEvent(null, id, time, 0, at.x + x, H - (at.y + at.height / 2), 1, 1);
		if (id == 501) ui.mousePressed(event);
		else if (id == 506) ui.mouseDragged(event);
		else ui.mouseReleased(event);
	}

	@Test
	public void everyWidgetLoadsStyledByTheDefaultTheme() {
		final Class<?>[] classes = { Label.class, Button.class, CheckBox.class, Slider.class, TextField.class, ComboBox.class,
			List.class, TabPanel.class };
		final String[] names = { "title", "ok", "sound", "volume", "player", "level", "scores", "tabs" };
		for (int i = 0; i < names.length; i++) {
			final Widget widget = root.find(names[i]);
			assertEquals(names[i], classes[i], widget.getClass());
			assertTrue(names[i], widget.getHeightOnScreen() > 0);
		}
		assertEquals("Sound", ((CheckBox) root.find("sound")).getText());
		assertNotNull(((Button) root.find("ok")).getBackground());
		assertNotNull(((Slider) root.find("volume")).getSlide());
		assertEquals(1, ((TabPanel) root.find("tabs")).getNumTabs());
		frame();
		// the title, "Settings", measured and drawn as eight glyphs of the theme's font
		assertTrue(root.find("title").getWidthOnScreen() > 4);
		assertTrue(log.textured().toString(), log.textured().contains(fontPage() + "x48"));
	}

	@Test
	public void typingIntoTheTextFieldDrawsTheTypedText() {
		final TextField player = root.find("player");
		mouse(501, player, 5);
		mouse(502, player, 5);
		frame();

		final View view = new View(RuntimeEnvironment.getApplication());
		new AndroidEvents(null, view).addKeyListener(ui);
		for (int code : new int[] { KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_DEL }) {
			view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		frame();

		assertEquals("hi", player.getText());
		assertTrue(log.textured().toString(), log.textured().contains(fontPage() + "x12"));
	}

	@Test
	public void aMaxLengthOfZeroLetsTheTextFieldTakeTypedText() {
		final TextField player = root.find("player");
		player.setMaxLength(0);
		mouse(501, player, 5);
		mouse(502, player, 5);
		frame();

		final View view = new View(RuntimeEnvironment.getApplication());
		new AndroidEvents(null, view).addKeyListener(ui);
		for (int code : new int[] { KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I }) {
			view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		frame();

		assertEquals("hi", player.getText());
	}

	@Test
	public void draggingTheSliderKnobChangesItsValue() {
		final Slider volume = root.find("volume");
		// the track between the step buttons; the 16 px knob sits at its left end at value 0
		final Widget track = volume.getWidget(1);
		final int travel = track.getWidthOnScreen() - 16;
		mouse(501, track, 8);
		mouse(506, track, 8 + travel / 4);
		mouse(506, track, 8 + travel / 2);
		mouse(502, track, 8 + travel / 2);
		frame();

		assertEquals(50f, volume.getValue(), 1f);
	}

	@Test
	public void aStraightTouchDragMovesTheSlider() {
		final View view = new View(RuntimeEnvironment.getApplication());
		final AndroidEvents events = new AndroidEvents(null, view);
		events.addMouseListener(ui);
		events.addMouseMotionListener(ui);
		final Slider volume = root.find("volume");
		final Widget track = volume.getWidget(1);
		final Viewport at = track.getViewport();
		// down on the knob, then along the track at the same height, and up
		final int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		final int[] xs = { 8, 8 + (track.getWidthOnScreen() - 16) / 2, 8 + (track.getWidthOnScreen() - 16) / 2 };
		for (int i = 0; i < 3; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(0, time += 20, actions[i], at.x + xs[i], H - (at.y + at.height / 2), 0));
		frame();

		assertEquals(50f, volume.getValue(), 1f);
	}

	@Test
	public void theTitleAlignsOnItsBaseLineAndBack() {
		final Label title = root.find("title");
		title.setAlignOnBaseLine(true);
		assertTrue(title.isAlignOnBaseLine());
		title.setAlignOnBaseLine(false);
		assertFalse(title.isAlignOnBaseLine());
	}

	@Test
	public void anEmptyNumberInTheFileIsSkippedAndTheFieldsAfterItStillApply() {
		final TextField player = root.find("player");
		// maxLength="" does not parse as an int: that field is skipped, the next one is still read
		assertEquals(-1, player.getMaxLength());
		assertEquals(100, player.getMinWidth());
	}
}
