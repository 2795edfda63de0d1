package com.ixledex.renderer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixledex.IxleDex;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.android.AndroidApi;
import com.ixledex.visibility.Box;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RendererTest
{
	@Test
	public void drawsAShapesBatchThroughAndroidGL()
	{
		final Renderer renderer = IxleDex.get().getRenderer();
		renderer.start(new AndroidApi(null, null));
		assertTrue(renderer.glStateCache.isReady());

		final Batch box = Shapes.createBox(null, new Box(new Vec3(-1, -1, -1), new Vec3(1, 1, 1)), true, null, null);
		renderer.render(box, null, false, false, null, 1);
		box.free();

		assertNotNull(renderer.end());
	}
}
