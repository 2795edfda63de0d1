package com.ixledex.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.ixledex.IxleDex;
import com.ixledex.math.Area;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.opengl.helper.PickingEvent;
import com.ixledex.scene.target.android.SceneTarget_android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A scene on the Android target, its GL callbacks called as the GL thread would: each frame the
 * scene view hands the touches queued since the last frame to its pickers, then renders.
 */
@RunWith(RobolectricTestRunner.class)
public class ScenePickingTest
{
	private final List<String> seen = new ArrayList<String>();

	private final class Recorder extends Picker
	{
		@Override
		public boolean pickEvent(IGLApi api, PickingEvent event, Area area)
		{
			seen.add(event + " at " + area.x + "," + area.y + " " + area.width + "x" + area.height);
			return event != PickingEvent.Move;
		}

		@Override
		public void renderObjects(IGLApi api, SceneView view)
		{
			// each object drawn in its own colour
			seen.add("draw ids " + Integer.toHexString(getColorId("cube")) + " " + Integer.toHexString(getColorId("ball")));
		}

		@Override
		public void processPicked(IGLApi api, PickingEvent event, Area area, Object nearest, HashSet<Object> picked)
		{
			seen.add("picked " + nearest);
		}

		@Override
		public void pickMissed(IGLApi api, PickingEvent event, Area area)
		{
			seen.add("missed " + event);
		}
	}

	@Test
	public void touchesQueuedBetweenFramesReachThePickersBeforeTheFrameRenders()
	{
		final SceneTarget_android target = new SceneTarget_android(RuntimeEnvironment.getApplication());
		final Scene scene = new Scene(target);
		scene.getSceneView().addPicker(new Recorder());
		scene.getSceneView().setRenderable(new ISceneViewRenderable()
		{
			@Override
			public void render(IGLApi api, SceneView view)
			{
				seen.add("render " + view.getViewport().width + "x" + view.getViewport().height);
			}
		});
		target.init(scene, null, null);
		target.onSurfaceCreated(null, null);
		target.onSurfaceChanged(null, 320, 240);
		// the first frame attaches the picking listener to the target's component
		target.onDrawFrame(null);

		// a tap at (100, 50): areas count from the bottom of the 240 px surface
		touch(target, 0, MotionEvent.ACTION_DOWN);
		touch(target, 10, MotionEvent.ACTION_UP);
		target.onDrawFrame(null);

		// the host's GL reads back no pixels, so every pick misses
		assertEquals(Arrays.asList("render 320x240",
			"Move at 100,190 0x0",
			"LeftPress at 100,190 0x0", "draw ids 10 20", "missed LeftPress",
			"LeftClick at 100,190 0x0", "draw ids 10 20", "missed LeftClick",
			"render 320x240"), seen);
	}

	@Test
	public void dragPicksTheAreaFromPressToRelease()
	{
		IxleDex.get().setMultipleRenderingContext(false);
		final SceneTarget_android target = new SceneTarget_android(RuntimeEnvironment.getApplication());
		final Scene scene = new Scene(target);
		scene.getSceneView().addPicker(new Recorder());
		target.init(scene, null, null);
		target.onSurfaceCreated(null, null);
		target.onSurfaceChanged(null, 320, 240);
		target.onDrawFrame(null);

		// pressed at (100, 50), lifted at (140, 80)
		touch(target, 0, MotionEvent.ACTION_DOWN);
		target.getGLSurface().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 140, 80, 0));
		target.getGLSurface().dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 140, 80, 0));
		target.onDrawFrame(null);

		assertTrue(seen.toString(), seen.contains("Area at 100,160 40x30"));
	}

	private static void touch(SceneTarget_android target, long time, int action)
	{
		target.getGLSurface().dispatchTouchEvent(MotionEvent.obtain(0, time, action, 100, 50, 0));
	}
}
