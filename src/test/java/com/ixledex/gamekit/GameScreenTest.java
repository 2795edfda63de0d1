/*
 * Runs games on the Android scene target under Robolectric and checks the script lifecycle that
 * GameScreen drives. Each test builds screens whose loaders add prepared game objects, then starts
 * the target by creating and sizing the GL surface. It then calls onDrawFrame with short sleeps
 * between frames, so each update sees a nonzero time step. Recorder scripts append to one shared
 * list, so the order of start and destroy calls can be checked across objects and across screens.
 */
package com.ixledex.gamekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixledex.IxleDex;
import com.ixledex.gamekit.annotation.RequireComponent;
import com.ixledex.gamekit.component.IComponent;
import com.ixledex.gamekit.component.ScriptComponent;
import com.ixledex.scene.target.android.SceneTarget_android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A game on the Android scene target, its GL callbacks called as the GL thread would.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {

	/** Records the calls a script gets, with its object's name. */
	static final class Recorder extends ScriptComponent {
		/**
		 * Shared by every script in one test, so their starts and destroys land in a single
		 * ordered list.
		 */
		final List<String> calls;
		String name;
		int updates;

		Recorder(final List<String> calls) {
			this.calls = calls;
		}

		@Override public void start() {
			// Kept at start so that onDestroy can still report the name of the object this script
			// is on.
			this.name = this.getGameObject().getName();
			this.calls.add("start " + this.name);
		}

		@Override public void update(final long dt) {
			// Only counts calls; the time step itself is ignored.
			this.updates++;
		}

		@Override public void onDestroy() {
			this.calls.add("destroy " + this.name);
			super.onDestroy();
		}
	}

	/**
	 * A bare component named by Needing's RequireComponent; it only keeps the object that init
	 * hands it, which the last test checks.
	 */
	public static final class Needed implements IComponent {
		private GameObject gameObject;

		@Override public GameObject getGameObject() {
			return this.gameObject;
		}

		@Override public void init(final GameObject gameObject) {
			this.gameObject = gameObject;
		}

		@Override public void onActivate() {
		}

		@Override public void onDeactivate() {
		}

		@Override public void onDestroy() {
		}

		@Override public void start() {
		}
	}

	@RequireComponent(Needed.class)
	static final class Needing extends ScriptComponent {
	}

	/**
	 * Builds a named object with one component; it is not in any screen until a loader adds it.
	 */
	private static GameObject object(final String name, final IComponent component) {
		final GameObject object = new GameObject();
		object.setName(name);
		object.addComponent(component);
		return object;
	}

	private static GameScreen screen(final String name, final GameObject... objects) {
		// The objects already exist; the loader only adds them when the screen is loaded, which
		// happens on a drawn frame rather than at setScreen.
		return new GameScreen(name, new ILoader<GameScreen>() {
			@Override public void load(final GameScreen screen) {
				for (final GameObject object : objects) {
					screen.add(object);
				}
			}
		});
	}

	private static SceneTarget_android start(final Game game) {
		// each test brings its own GL context
		IxleDex.get().setMultipleRenderingContext(false);
		final SceneTarget_android target = new SceneTarget_android(RuntimeEnvironment.getApplication());
		// Called in the order the GL thread would call them: init, then surface created, then
		// sized to 320 by 240, all before any frame is drawn.
		target.init(game, null, null);
		target.onSurfaceCreated(null, null);
		target.onSurfaceChanged(null, 320, 240);
		return target;
	}

	private static void frames(final SceneTarget_android target, final int count) throws InterruptedException {
		for (int i = 0; i < count; i++) {
			// a frame 0 ms after the last one pauses the updates
			Thread.sleep(5);
			target.onDrawFrame(null);
		}
	}

	@Test
	public void screenSwitchUnloadsTheOldScreenAndLoadsTheNew() throws Exception {
		final List<String> calls = new ArrayList<String>();
		final GameScreen first = screen("first", object("a", new Recorder(calls)), object("b", new Recorder(calls)));
		final GameScreen second = screen("second", object("c", new Recorder(calls)));
		final Game game = new Game();
		game.setScreen(first);
		final SceneTarget_android target = start(game);
		frames(target, 2);
		assertTrue(first.isLoaded());

		// The switch only takes effect on the next frame drawn, which unloads the first screen and
		// loads the second.
		game.setScreen(second);
		frames(target, 1);

		assertSame(second, game.getScreen());
		assertFalse(first.isLoaded());
		assertTrue(second.isLoaded());
		// Both scripts of the first screen are destroyed before the script of the second screen
		// starts, all within that one frame.
		assertEquals(Arrays.asList("start a", "start b", "destroy a", "destroy b", "start c"), calls);
	}

	@Test
	public void scriptUpdatesEachFrameUntilRemoved() throws Exception {
		final List<String> calls = new ArrayList<String>();
		final Recorder script = new Recorder(calls);
		final GameScreen screen = screen("main", object("counted", script));
		final Game game = new Game();
		game.setScreen(screen);
		final SceneTarget_android target = start(game);
		// the first frame loads the screen and takes 0 ms
		frames(target, 4);
		assertEquals(3, script.updates);

		// Removing the object destroys its script, so the two frames after it add no updates and
		// the count stays at 3.
		screen.remove(screen.find("counted"));
		frames(target, 2);

		assertNull(screen.find("counted"));
		assertEquals(3, script.updates);
		assertEquals(Arrays.asList("start counted", "destroy counted"), calls);
	}

	@Test
	public void requireComponentAddsTheComponentItNames() throws Exception {
		final GameScreen screen = screen("main", object("needing", new Needing()));
		final Game game = new Game();
		game.setScreen(screen);
		// One frame is enough for the screen to be loaded before the object is looked up.
		frames(start(game), 1);

		final GameObject object = screen.find("needing");
		// Needing never adds Needed itself, so finding one here comes from the RequireComponent
		// annotation, and it must have been initialised with the same object.
		final Needed needed = object.getComponent(Needed.class);
		assertNotNull(needed);
		assertSame(object, needed.getGameObject());
	}
}
