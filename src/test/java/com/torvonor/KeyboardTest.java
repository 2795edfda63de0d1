/*
 * Starts the app in Robolectric, adds an editable text field to the game's UI root and checks the
 * soft keyboard through Robolectric's input method shadow: shown once the field takes the focus,
 * hidden once the focus moves to the start button, with a frame run after each focus change and
 * before each check.
 */
package com.torvonor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;

import com.ixledex.gamekit.Game;
import com.ixledex.scene.target.android.SceneTarget_android;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputMethodManager;

/**
 * The app hands its soft keyboard to the game's UI: an editable text field that takes the focus
 * shows it, and the focus leaving for another widget hides it.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {

	@Test
	public void focusedTextFieldShowsTheKeyboard() throws Exception {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final SceneTarget_android target = activity.target;
		// Robolectric does not run the GL surface's callbacks, so the test creates and sizes the
		// surface itself before the first frame.
		target.onSurfaceCreated(null, null);
		target.onSurfaceChanged(null, 480, 800);
		frame(target);

		final Panel root = ((Game) target.getScene()).getScreen().getUiComponent().getWidget();
		final TextField field = new TextField();
		field.setFocusable(true);
		root.add(field);
		root.find("start").setFocusable(true);
		frame(target);
		final ShadowInputMethodManager input = shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));

		field.requestFocus();
		frame(target);
		assertTrue(input.isSoftInputVisible());

		root.find("start").requestFocus();
		frame(target);
		assertFalse(input.isSoftInputVisible());
	}

	private static void frame(final SceneTarget_android target) throws InterruptedException {
		Thread.sleep(20);
		target.onDrawFrame(null);
		// Runs what is queued on the main looper, so anything the frame posted to the main thread
		// has happened before the keyboard is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
