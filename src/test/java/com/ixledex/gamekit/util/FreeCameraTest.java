/*
 * Drives a camera object with FreeCamera through a script, and checks that a held up-arrow key
 * sent to the Android GL surface moves the object forward and the scene view with it. Pilot passes
 * each frame's input and time step to its FreeCamera and keeps the total time. The expected
 * distance is computed from that total.
 */
package com.ixledex.gamekit.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.ixledex.IxleDex;
import com.ixledex.gamekit.Game;
import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.GameScreen;
import com.ixledex.gamekit.component.CameraComponent;
import com.ixledex.gamekit.component.ScriptComponent;
import com.ixledex.io.input.IInput;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.scene.target.android.SceneTarget_android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A script drives the screen's camera object with a FreeCamera, fed by the keys of the GL surface.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeCameraTest {

	/** Hands the frame's input and time to its FreeCamera, and adds up the time. */
	static final class Pilot extends ScriptComponent {
		FreeCamera camera;
		long time;

		@Override public void start() {
			// Created at start, when the script is already on its object, and kept for the later
			// input and update calls.
			this.camera = new FreeCamera(this.getGameObject());
		}

		@Override public void processInputs(final IInput input) {
			// Input is interpreted against the game's scene view.
			this.camera.processInput(this.getGameObject().getGameScreen().getGame().getSceneView(), input);
		}

		@Override public void update(final long dt) {
			this.camera.update(dt);
			// Total time in ms that the camera has moved for, which the expected position is
			// computed from.
			this.time += dt;
		}
	}

	private static void assertAt(final Vec3 position, final float x, final float y, final float z) {
		assertEquals("x", x, position.x, 1e-4f);
		assertEquals("y", y, position.y, 1e-4f);
		assertEquals("z", z, position.z, 1e-4f);
	}

	@Test
	public void heldUpArrowMovesTheCameraForwardAndTheViewFollows() throws Exception {
		final Pilot pilot = new Pilot();
		final Game game = new Game();
		game.setScreen(new GameScreen("main", screen -> {
			final GameObject camera = new GameObject();
			camera.setName("camera");
			camera.addComponent(new CameraComponent());
			camera.addComponent(pilot);
			screen.add(camera);
		}));
		IxleDex.get().setMultipleRenderingContext(false);
		final SceneTarget_android target = new SceneTarget_android(RuntimeEnvironment.getApplication());
		target.init(game, null, null);
		target.onSurfaceCreated(null, null);
		target.onSurfaceChanged(null, 320, 240);
		// A first frame loads the screen before the key is sent, so the Pilot has started when
		// input arrives.
		target.onDrawFrame(null);

		// Only a key down is sent, so the key stays held for all four frames.
		target.getGLSurface().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		for (int i = 0; i < 4; i++) {
			Thread.sleep(20);
			target.onDrawFrame(null);
		}

		// 4 units a second along the camera's forward axis, +Z
		final Vec3 position = game.getScreen().find("camera").getWorldTransform(new Transform()).getPosition(new Vec3());
		assertTrue(pilot.time > 0);
		// At four units a second, 80 ms of updates would put z at 4 × 80 / 1000 = 0.32, while x
		// and y stay 0.
		assertAt(position, 0, 0, 4 * pilot.time / 1000f);
		// The view's look-at position follows the camera object to the same z.
		assertAt(game.getSceneView().getModelview().getMatrix().getLookAtPosition(new Vec3()), 0, 0, position.z);
	}
}
