package com.torvonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.ixledex.camera.Viewport;
import com.ixledex.gamekit.Game;
import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.GameScreen;
import com.ixledex.gamekit.component.IComponent;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ActionListener;
import com.ixledex.opengl.GLLog;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.scene.target.android.SceneTarget_android;
import com.ixledex.texture.Texture;
import com.ixledex.ui.widget.Button;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Trees;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command (README): starts the app in Robolectric, does the host's part Robolectric does
 * not (the GL surface's callbacks, frames, a touch) and prints what the game did.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private static final int WIDTH = 480, HEIGHT = 800, FRAMES = 5;

	@Test
	public void start() throws Exception {
		final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity activity = controller.get();
		final SceneTarget_android target = activity.target;
		final Game game = (Game) target.getScene();
		System.out.println("activity started: " + activity.getClass().getName() + ", content view "
				+ target.getGLSurface().getClass().getSimpleName());

		// The game's renderable, counted: a frame is rendered when it returns without error. Its GL
		// calls are written down.
		final SceneView view = game.getSceneView();
		final ISceneViewRenderable renderable = view.getRenderable();
		final int[] rendered = new int[1];
		final GLLog log = new GLLog(target.getGLApi().getGL());
		view.setRenderable((api, sceneView) -> {
			renderable.render(log.api(api), sceneView);
			rendered[0]++;
		});

		// The GL thread's part.
		target.onSurfaceCreated(null, null);
		target.onSurfaceChanged(null, WIDTH, HEIGHT);
		for (int i = 0; i < FRAMES; i++) {
			frame(target);
		}

		final GameScreen screen = game.getScreen();
		final List<String> objects = new ArrayList<String>();
		for (final GameObject object : Trees.list(screen.getSceneGraph(), false)) {
			final List<String> components = new ArrayList<String>();
			for (final IComponent component : object.getComponents()) {
				components.add(component.getClass().getSimpleName());
			}
			objects.add(object.getName() + " " + components);
		}
		System.out.println("screen \"" + screen.getName() + "\" loaded: " + screen.isLoaded());
		System.out.println("objects: " + objects);
		System.out.println("frames rendered: " + rendered[0] + " of " + FRAMES + ", their draws by framebuffer and program: "
				+ log.draws());

		// One touch on the UI's button.
		final Button button = (Button) screen.getUiComponent().getWidget().find("start");
		final Texture texture = button.getBackground().getTexture();
		System.out.println("theme texture " + texture + " loaded: " + texture.isLoaded());
		// The UI's text: each label's word measured with the theme's font and drawn as its glyph quads on the font's page.
		final Widget title = screen.getUiComponent().getWidget().find("title");
		final Texture font = screen.getUiAssets().textures.get("font-bmf:/theme/niftygui/dejavu-sans-16.png");
		final int page = font.get().id;
		System.out.println("title \"" + ((Label) title).getText() + "\" measured " + title.getWidthOnScreen() + "x" + title.getHeightOnScreen()
				+ ", UI draws by texture and index count (six a quad, font page " + page + "): " + new LinkedHashSet<String>(log.textured()));
		final List<String> actions = new ArrayList<String>();
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				actions.add(event.getCommand());
			}
		});
		final Viewport at = button.getViewport();
		final float x = at.x + at.width / 2, y = HEIGHT - (at.y + at.height / 2);
		final long time = SystemClock.uptimeMillis();
		target.getGLSurface().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		target.getGLSurface().dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
		frame(target);
		System.out.println("touch at (" + x + ", " + y + ") reached the UI: button \"start\" actions " + actions);

		controller.pause();
		target.onDrawFrame(null);
		System.out.println("paused: render loop paused " + target.getRenderLoop().isPaused() + ", frames rendered "
				+ rendered[0]);

		assertTrue(screen.isLoaded());
		assertNotNull(screen.find("camera"));
		assertEquals(FRAMES + 1, rendered[0]);
		assertTrue(texture.isLoaded());
		assertEquals(Arrays.asList("screen p1"), log.draws());
		assertEquals(1, actions.size());
		assertTrue("Start".equals(((Label) button).getText()) && title.getWidthOnScreen() > 4);
		// "IxleDex" and "Start" as 7 and 5 glyph quads
		assertTrue(log.textured().containsAll(Arrays.asList(page + "x42", page + "x30")));

		// Resumed on a new surface, as a device does after a pause: the old GL context's textures are gone and load again.
		log.calls.clear();
		controller.resume();
		target.onSurfaceCreated(null, null);
		frame(target);
		// the loader thread uploads the page again; a busy machine takes more than one frame
		for (int i = 0; i < 50 && !(font.isLoaded() && font.get().id != page && log.textured().contains(font.get().id + "x42")); i++) {
			frame(target);
		}
		final int newPage = font.isLoaded() ? font.get().id : 0;
		System.out.println("resumed on a new surface: theme textures uploaded " + log.of("glTexImage2D").size() + ", font page "
				+ newPage + " (was " + page + "), UI draws: " + new LinkedHashSet<String>(log.textured()));
		assertTrue(newPage != page && log.textured().contains(newPage + "x42"));
	}

	private static void frame(final SceneTarget_android target) throws InterruptedException {
		// Frames some milliseconds apart: a frame 0 ms after the last one pauses the game's update.
		Thread.sleep(20);
		target.onDrawFrame(null);
	}
}
