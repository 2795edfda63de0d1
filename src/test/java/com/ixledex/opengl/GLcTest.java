/*
 * Checks GL state caching through GLLog, a recording proxy around a Robolectric AndroidGL.
 * GLc.flush must send colour and material only when they change, send no matrices or lights, and
 * resend everything after onContextLost. MatrixStack push must copy the top and pop restore it.
 * The Renderer taken from the IxleDex singleton must send each render-state change once, restore
 * defaults at end, and turn the depth test on at start. The states helper filters the log down to
 * enable, disable, depth-mask, blend and cull calls.
 */
package com.ixledex.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.render.AndroidGL;

import com.ixledex.IxleDex;
import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.Shapes;
import com.ixledex.texture.TextureID;
import com.ixledex.visibility.Box;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GLcTest
{
	@Test
	public void es2FlushSendsOnlyChangedColourAndMaterialAndNoMatricesOrLights()
	{
		final GLLog log = new GLLog(new AndroidGL(null));
		// "getGLc" does not start with "gl", so the proxy passes it on without recording it.
		final GLc glc = log.gl.getGLc();
		final Lights<Light> lights = Lights.create(2);

		// all dirty at first: white, GL's default material
		glc.flush(log.gl, lights);
		// -1 is the signed byte 255, so the first call is full white.
		assertEquals(Arrays.asList("glcColor(-1,-1,-1,-1)",
			"glcMaterial(1032,4608,[0.2,0.2,0.2,1.0])", "glcMaterial(1032,4609,[0.8,0.8,0.8,1.0])",
			"glcMaterial(1032,4610,[0.0,0.0,0.0,1.0])", "glcMaterial(1032,5632,[0.0,0.0,0.0,1.0])",
			"glcMaterial(1032,5633,0.0)"), log.calls);

		// unchanged state and moved matrices send nothing: ES 2 loads no matrices and enables no lights
		log.calls.clear();
		// Setting white again matches the cached colour, so nothing goes out.
		glc.setColor(1f, 1f, 1f, 1f);
		glc.getModelview().push();
		glc.getModelview().multiply3x4(Mat4x4.identity().setTranslationWorld(new Vec3(0, 0, -5)));
		glc.flush(log.gl, lights);
		assertEquals(Collections.emptyList(), log.calls);

		// only what changed; shininess kept within 0..128
		glc.setColor(1f, 0f, 0f, 1f);
		// The value 200 is clamped, which is why 128.0 appears below.
		glc.setMaterialShininess(200);
		glc.flush(log.gl, lights);
		// Red (1, 0, 0, 1) becomes the bytes -1, 0, 0, -1, and only the shininess call is sent
		// among the material values.
		assertEquals(Arrays.asList("glcColor(-1,0,0,-1)", "glcMaterial(1032,5633,128.0)"), log.calls);

		// a lost context sends everything again
		log.calls.clear();
		glc.onContextLost();
		// A null light set is accepted. The six calls are the one colour and five material calls
		// of the first flush.
		glc.flush(log.gl, null);
		assertEquals(6, log.calls.size());
	}

	@Test
	public void matrixStacksPushCopiesAndPopRestores()
	{
		// A fresh stack holds a single identity matrix.
		final MatrixStack modelview = new AndroidGL(null).getGLc().getModelview();
		assertTrue(modelview.peek().isIdentity());

		modelview.push();
		// multiply3x4 composes onto the current top, so the second translation adds to the first.
		modelview.multiply3x4(Mat4x4.identity().setTranslationWorld(new Vec3(1, 2, 3)));
		modelview.push();
		modelview.multiply3x4(Mat4x4.identity().setTranslationWorld(new Vec3(10, 0, 0)));
		// The depth of 3 is the base entry plus two pushes, and the top translation is (1, 2, 3) +
		// (10, 0, 0) = (11, 2, 3).
		assertEquals(3, modelview.depth());
		assertEquals(new Vec3(11, 2, 3), modelview.peek().getTranslationWorld(new Vec3()));

		modelview.pop();
		assertEquals(new Vec3(1, 2, 3), modelview.peek().getTranslationWorld(new Vec3()));
		modelview.pop();
		assertTrue(modelview.peek().isIdentity());
		assertEquals(1, modelview.depth());
	}

	@Test
	public void rendererStateCacheSendsEachStateChangeOnceAndRestoresTheDefaultsAtTheEnd()
	{
		final GLLog log = new GLLog(new AndroidGL(null));
		// The renderer is shared through the singleton, so each test brackets its use with start
		// and end.
		final Renderer renderer = IxleDex.get().getRenderer();
		final RenderState glow = new RenderState();
		glow.depthWrite = false;
		glow.blending = TextureID.AlphaMode.Additive;
		glow.cull = RenderState.Cull.BACK;
		// The volatile batch is freed once rendering is done.
		final Batch box = Shapes.createBox(Batch.newVolatile(), new Box(new Vec3(-1, -1, -1), new Vec3(1, 1, 1)), true, null, null);

		renderer.start(log.api());
		// Dropping start's calls leaves only the state that rendering with glow causes.
		log.calls.clear();
		renderer.setRenderState(glow);
		renderer.render(box, null, false, false, null, 1);
		final List<String> first = states(log);
		log.calls.clear();
		// The second render uses the same state and batch, so the cache should have nothing to
		// send.
		renderer.render(box, null, false, false, null, 1);
		final List<String> second = states(log);
		log.calls.clear();
		renderer.end();
		box.free();

		// additive blending, culling (back faces, as already set), no depth writes
		assertEquals(Arrays.asList("glDepthMask(false)", "glEnable(3042)", "glBlendFunc(1,1)", "glEnable(2884)"), first);
		// the same state again sends nothing; the end goes back to the defaults
		assertEquals(Collections.emptyList(), second);
		// end turns blending off, sets the default blend function, turns culling off and
		// re-enables depth writes, in that order.
		assertEquals(Arrays.asList("glDisable(3042)", "glBlendFunc(770,771)", "glDisable(2884)", "glDepthMask(true)"), states(log));
	}

	@Test
	public void rendererStartTurnsOnTheDepthTestThatItsStateCacheTakesAsOn()
	{
		final GLLog log = new GLLog(new AndroidGL(null));
		final Renderer renderer = IxleDex.get().getRenderer();
		// Only the calls start makes are searched for the depth-test capability.
		renderer.start(log.api());
		final List<String> depthTest = new ArrayList<String>();
		for (String call : states(log))
		{
			// The suffix picks out enable and disable calls for capability 2929 alone; exactly one
			// enable is expected.
			if (call.endsWith("(2929)"))
				depthTest.add(call);
		}
		renderer.end();

		// GL starts with the depth test off
		assertEquals(Arrays.asList("glEnable(2929)"), depthTest);
	}

	/** The state calls: capabilities, depth mask, blending and culling. */
	private static List<String> states(GLLog log)
	{
		final List<String> states = new ArrayList<String>();
		for (String call : log.calls)
		{
			// "Blend\\w*" covers every call whose name begins with glBlend, while draws and all
			// other calls are left out.
			if (call.matches("gl(Enable|Disable|DepthMask|Blend\\w*|CullFace)\\(.*"))
				states.add(call);
		}
		return states;
	}
}
