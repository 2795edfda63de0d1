/*
 * Runs a Game on an Android scene target under Robolectric, with a screen that a loader lambda
 * fills with game objects. The Part and Script components write their lifecycle calls into the
 * shared calls list, and the tests compare that list's order after each step. The helper start
 * sets the sandbox and the screen, creates and sizes the target, and draws one frame, after which
 * the loader has run. frames draws more frames with a short sleep before each. The tests cover
 * activation, removal, message sending, services, delayed tasks and reload.
 */
package com.ixledex.gamekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixledex.IxleDex;
import com.ixledex.gamekit.annotation.RequireService;
import com.ixledex.gamekit.component.IComponent;
import com.ixledex.gamekit.component.ScriptComponent;
import com.ixledex.scene.target.android.SceneTarget_android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Game objects in a running screen: their components' lifecycle, messages, services, and the
 * screen's delayed tasks and reload.
 */
@RunWith(RobolectricTestRunner.class)
public class GameObjectTest {

	/**
	 * Shared by every Part and Script of this test instance; JUnit makes a new instance for each
	 * test, so the list starts empty.
	 */
	private final List<String> calls = new ArrayList<String>();
	/**
	 * Set by start, or directly by the service test; frames uses it, so it must be set before
	 * frames is called.
	 */
	private SceneTarget_android target;

	/** A component of its own kind: records its lifecycle calls under its tag. */
	public final class Part implements IComponent {
		private final String tag;
		/**
		 * Null until init hands the owning object over.
		 */
		private GameObject gameObject;

		Part(final String tag) {
			this.tag = tag;
		}

		@Override public GameObject getGameObject() {
			return this.gameObject;
		}

		/**
		 * Part implements IComponent directly, so init receives its object, unlike
		 * ScriptComponent's no-argument init.
		 */
		@Override public void init(final GameObject gameObject) {
			this.gameObject = gameObject;
			GameObjectTest.this.calls.add("init " + this.tag);
		}

		@Override public void start() {
			GameObjectTest.this.calls.add("start " + this.tag);
		}

		@Override public void onActivate() {
			GameObjectTest.this.calls.add("activate " + this.tag);
		}

		@Override public void onDeactivate() {
			GameObjectTest.this.calls.add("deactivate " + this.tag);
		}

		@Override public void onDestroy() {
			GameObjectTest.this.calls.add("destroy " + this.tag);
		}

		/** Reached through sendMessage. */
		public void open() {
			GameObjectTest.this.calls.add("open " + this.tag);
		}
	}

	/** Records the same calls as a script. */
	final class Script extends ScriptComponent {
		/**
		 * Tags tell the calls apart because all components write into the one list.
		 */
		private final String tag;

		Script(final String tag) {
			this.tag = tag;
		}

		@Override public void init() {
			GameObjectTest.this.calls.add("init " + this.tag);
		}

		@Override public void start() {
			GameObjectTest.this.calls.add("start " + this.tag);
		}

		@Override public void onActivate() {
			GameObjectTest.this.calls.add("activate " + this.tag);
		}

		@Override public void onDeactivate() {
			GameObjectTest.this.calls.add("deactivate " + this.tag);
		}

		@Override public void onDestroy() {
			GameObjectTest.this.calls.add("destroy " + this.tag);
			// The base class's onDestroy still runs, after the call has been recorded.
			super.onDestroy();
		}
	}

	static final class Score implements IService {
		/**
		 * Raised once by each Scorer update.
		 */
		int points;
	}

	/**
	 * Score must be registered on the game before the screen loads; the service test adds it
	 * first.
	 */
	@RequireService(Score.class)
	static final class Scorer extends ScriptComponent {
		@Override public void update(final long dt) {
			this.getService(Score.class).points++;
		}
	}

	/**
	 * Components are added in argument order, the order their init calls appear in.
	 */
	private static GameObject object(final String name, final IComponent... components) {
		final GameObject object = new GameObject();
		object.setName(name);
		for (final IComponent component : components) {
			object.addComponent(component);
		}
		return object;
	}

	/** Starts a game showing a screen the loader fills, and draws its first frame. */
	private Game start(final ILoader<GameScreen> loader, final IGameSandbox sandbox) throws InterruptedException {
		final Game game = new Game();
		game.setSandbox(sandbox);
		game.setScreen(new GameScreen("main", loader));
		// Set before the target is made, as in every test here.
		IxleDex.get().setMultipleRenderingContext(false);
		this.target = new SceneTarget_android(RuntimeEnvironment.getApplication());
		this.target.init(game, null, null);
		this.target.onSurfaceCreated(null, null);
		this.target.onSurfaceChanged(null, 320, 240);
		// This first frame loads the screen, so the loader's objects exist when start returns.
		frames(1);
		return game;
	}

	private void frames(final int count) throws InterruptedException {
		for (int i = 0; i < count; i++) {
			// a frame 0 ms after the last one pauses the updates
			Thread.sleep(5);
			// The sleep before this call means each frame sees some time pass.
			this.target.onDrawFrame(null);
		}
	}

	@Test
	public void componentsFollowTheirObjectThroughActivationAndRemoval() throws Exception {
		final Game game = start(screen -> {
			final GameObject parent = object("parent", new Part("part"), new Script("script"));
			// The child is attached before the parent reaches the screen, so both come in
			// together.
			parent.addChild(object("child", new Part("child")));
			screen.add(parent);
		}, null);
		// scripts come last on the way in and first on the way out
		assertEquals(Arrays.asList("init part", "init script", "init child", "start part", "start script", "activate part",
				"activate script", "start child", "activate child"), this.calls);

		final GameObject parent = game.getScreen().find("parent");
		this.calls.clear();
		// Both calls happen with no frame in between, so their effect is immediate.
		parent.setNodeActive(false);
		parent.setNodeActive(true);
		assertEquals(Arrays.asList("deactivate script", "deactivate part", "deactivate child",
				"activate part", "activate script", "activate child"), this.calls);

		this.calls.clear();
		game.getScreen().remove(parent);
		// Removal only takes effect on the next frame, so the destroy calls appear after it.
		frames(1);
		// children go first, scripts before the other components; nothing is activated on the way out
		assertEquals(Arrays.asList("destroy child", "destroy script", "destroy part"),
				this.calls.stream().filter(call -> call.startsWith("destroy")).collect(Collectors.toList()));
		// Apart from destroy, only deactivate calls may appear; nothing is inited, started or
		// activated on removal.
		assertTrue(this.calls.stream().allMatch(call -> call.startsWith("destroy") || call.startsWith("deactivate")));
		assertEquals("destroy part", this.calls.get(this.calls.size() - 1));
	}

	@Test
	public void sendMessageCallsThePublicMethodAndReportsAMissingOne() throws Exception {
		final List<Throwable> errors = new ArrayList<Throwable>();
		// The sandbox collects errors in a list so the test can inspect them afterwards.
		final Game game = start(screen -> screen.add(object("door", new Part("door"))), new IGameSandbox() {
			@Override public boolean isClearBuffers() {
				return true;
			}

			@Override public boolean isUseCamera() {
				return true;
			}

			@Override public void onException(final Throwable exception) {
				errors.add(exception);
			}
		});
		final GameObject door = game.getScreen().find("door");
		this.calls.clear();

		door.sendMessage(Part.class, "open");
		// No method "slam" exists. The call does not throw here; the sandbox gets a
		// GameObjectException that names the door and wraps a NoSuchMethodException.
		door.sendMessage(Part.class, "slam");

		assertEquals(Arrays.asList("open door"), this.calls);
		assertEquals(1, errors.size());
		assertEquals(door, ((GameObjectException) errors.get(0)).getGameObject());
		assertTrue(errors.get(0).getCause() instanceof NoSuchMethodException);
	}

	@Test
	public void scriptReachesTheServiceItRequires() throws Exception {
		final Score score = new Score();
		final Game game = new Game();
		// Registered before the screen is set, so the service is there when Scorer is added.
		game.addService(Score.class, score);
		game.setScreen(new GameScreen("main", screen -> screen.add(object("scorer", new Scorer()))));
		IxleDex.get().setMultipleRenderingContext(false);
		this.target = new SceneTarget_android(RuntimeEnvironment.getApplication());
		this.target.init(game, null, null);
		this.target.onSurfaceCreated(null, null);
		this.target.onSurfaceChanged(null, 320, 240);
		// Three frames: the loading one and two that each update once.
		frames(3);

		// the first frame loads and takes 0 ms
		assertEquals(2, score.points);
	}

	@Test
	public void reloadRebuildsTheScreenAndDelayedTasksRunOnTheNextUpdate() throws Exception {
		// A one-element array lets the lambda count its runs; the count also tags the parts part1
		// and part2.
		final int[] loads = new int[1];
		final Game game = start(screen -> {
			loads[0]++;
			screen.add(object("part", new Part("part" + loads[0])));
		}, null);
		final GameScreen screen = game.getScreen();
		final GameObject first = screen.find("part");
		this.calls.clear();

		screen.delay(() -> this.calls.add("task"));
		// Both the delayed task and the reload wait for the next frame, which runs the task first,
		// then tears down part1, then loads part2.
		screen.reload();
		frames(1);

		assertEquals(2, loads[0]);
		assertNotNull(screen.find("part"));
		// Identity compare: reload builds a new object under the same name.
		assertTrue(screen.find("part") != first);
		assertEquals(Arrays.asList("task", "deactivate part1", "destroy part1", "init part2", "start part2", "activate part2"),
				this.calls);
	}
}
