/*
 * Runs the shared renderer against two GL back ends. On an AndroidApi built with null arguments, a
 * box batch is created, drawn and freed between start and end. On a logging GL, a compositor whose
 * shader cannot load must issue no glDrawElements at all.
 */
package com.ixledex.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.render.AndroidGL;

import com.ixledex.IxleDex;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.GLLog;
import com.ixledex.opengl.android.AndroidApi;
import com.ixledex.renderer.deferred.Compositor;
import com.ixledex.shader.Shader;
import com.ixledex.visibility.Box;

import java.util.Collections;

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
		// start must leave the GL state cache ready before anything is rendered.
		assertTrue(renderer.glStateCache.isReady());

		final Batch box = Shapes.createBox(null, new Box(new Vec3(-1, -1, -1), new Vec3(1, 1, 1)), true, null, null);
		renderer.render(box, null, false, false, null, 1);
		// The batch is freed before end, and the only check on end is that its result is non-null.
		box.free();

		assertNotNull(renderer.end());
	}

	@Test
	public void aCompositorWhoseShaderFailsToLoadDrawsNothing()
	{
		final GLLog log = new GLLog(new AndroidGL(null));
		// no fragment source: the shader does not load
		final Compositor compositor = new Compositor(new Shader("half", "void main() {}", null)) {};
		// init runs on the logged GL before the frame starts, so any draw the compositor attempted
		// would show up in log.of.
		compositor.init(log.gl);
		final Renderer renderer = IxleDex.get().getRenderer();
		renderer.start(log.api());
		compositor.render(renderer);
		renderer.end();

		assertEquals(Collections.emptyList(), log.of("glDrawElements"));
	}
}
