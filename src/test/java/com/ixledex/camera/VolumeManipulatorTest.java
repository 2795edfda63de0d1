/*
 * Puts a VolumeManipulator into a Scene on an Android scene target, then plays a touch down, move
 * and up and checks the camera's look-at transform and its editing flags. The scene's renderable
 * hands the scene's input to the camera, so each drawn frame is the point where the touches are
 * read. The target is initialised, its surface created and then sized before any frame is drawn.
 */
package com.ixledex.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.Scene;
import com.ixledex.scene.SceneView;
import com.ixledex.scene.target.android.SceneTarget_android;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The manipulator as a scene's camera: each frame it reads the input the Android target's
 * touches gave the scene.
 */
@RunWith(RobolectricTestRunner.class)
public class VolumeManipulatorTest
{
	private static void touch(SceneTarget_android target, long time, int action, float x, float y)
	{
		// Down time 0 and meta state 0: only the event time, action and position change between
		// calls, and the event goes through the GL surface as a real touch would.
		target.getGLSurface().dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
	}

	private static void assertVec(Vec3 expected, Vec3 actual)
	{
		// Comparing the distance lets one tolerance cover all three components.
		assertEquals(expected.toString(), 0, expected.distance(actual), 1e-4f);
	}

	@Test
	public void oneFingerDragOrbitsTheCameraAroundTheVolume()
	{
		final SceneTarget_android target = new SceneTarget_android(RuntimeEnvironment.getApplication());
		final Scene scene = new Scene(target);
		final VolumeManipulator camera = new VolumeManipulator(scene.getSceneView());
		// A 2-unit cube centred on (0, 0, -10), the pivot the assertions below expect.
		final Box crate = new Box(new Vec3(-1, -1, -11), new Vec3(1, 1, -9));
		camera.setVolume(new IBoundable()
		{
			@Override public IVolume<?> getVolume(int volumeOptions) { return crate; }
		});
		scene.getSceneView().setRenderable(new ISceneViewRenderable()
		{
			@Override public void render(IGLApi api, SceneView view) { camera.processInput(view, scene.getInput()); }
		});
		target.init(scene, null, null);
		target.onSurfaceCreated(null, null);
		target.onSurfaceChanged(null, 320, 240);

		touch(target, 0, MotionEvent.ACTION_DOWN, 100, 100);
		// This frame reads the press before the move arrives.
		target.onDrawFrame(null);
		// 40 px right; the 3 px down are dropped as the drag is mostly sideways
		touch(target, 10, MotionEvent.ACTION_MOVE, 140, 103);
		target.onDrawFrame(null);
		assertTrue(camera.isEditing());
		assertTrue(camera.hasChanged());

		// a turn of 40 degrees about the vertical axis through the crate's centre
		final Mat4x4 lookAt = camera.getLookAt(new Mat4x4());
		final float angle = MathFunc.toRadians(40);
		// The crate's centre maps onto itself, so the turn's axis passes through it.
		assertVec(new Vec3(0, 0, -10), lookAt.multiply(new Vec3(), new Vec3(0, 0, -10)));
		// The point one unit along X from the centre lands at about (0.766, 0, -10.643), which is
		// cos 40 and -10 - sin 40.
		assertVec(new Vec3(MathFunc.cos(angle), 0, -10 - MathFunc.sin(angle)), lookAt.multiply(new Vec3(), new Vec3(1, 0, -10)));

		touch(target, 20, MotionEvent.ACTION_UP, 140, 103);
		target.onDrawFrame(null);
		// Releasing and drawing one more frame ends the edit and clears the changed flag.
		assertFalse(camera.isEditing());
		assertFalse(camera.hasChanged());
	}
}
