/*
 * Drives the light, spline and drawing debug renderers against a logging GL. It checks the vertex
 * and index counts of the batches they build and the glDrawElements calls they issue. Each test
 * opens a frame with renderer.start on the log's API and closes it with renderer.end in a finally
 * block, so the renderer is ended even if rendering throws. The recorded draws are read afterwards
 * through draws(), and counts() turns a batch into one comparable string.
 */
package com.ixledex.renderer;

import static org.junit.Assert.assertEquals;

import app.render.AndroidGL;
import app.render.ShapeBatchCache;

import com.ixledex.IxleDex;
import com.ixledex.drawing.Drawing;
import com.ixledex.drawing.LineStrip;
import com.ixledex.drawing.Lines;
import com.ixledex.drawing.Points;
import com.ixledex.drawing.ShapeGroup;
import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.Vec4;
import com.ixledex.opengl.GLLog;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The debug renderers build their shapes into batches and draw them through the engine's renderer;
 * each draw is written down as glDrawElements(primitive, indices, index type, offset).
 */
@RunWith(RobolectricTestRunner.class)
public class DebugRenderersTest
{
	/**
	 * Wraps an AndroidGL built with a null argument; calls made through log.api() are recorded and
	 * can later be filtered by function name with log.of.
	 */
	private final GLLog log = new GLLog(new AndroidGL(null));
	/**
	 * Taken from IxleDex.get(), so each test pairs its start with an end before another frame can
	 * begin.
	 */
	private final Renderer renderer = IxleDex.get().getRenderer();

	private List<String> draws()
	{
		return log.of("glDrawElements");
	}

	/**
	 * Formats a batch as "vertices/indices"; a sphere batch of 49 vertices and 144 indices gives
	 * "49/144", so one assertion covers both numbers.
	 */
	private static String counts(Batch batch)
	{
		return batch.getNumVertices() + "/" + batch.getNumIndices();
	}

	@Test
	public void lightsAreDrawnAsShellsConesAndAnArrow()
	{
		final Lights<Light> lights = new Lights<Light>();
		final Light bulb = new Light();
		bulb.setPositionOrDirection(new Vec4(0, 2, 0, 1));
		bulb.setLinearAttenuation(0.5f);
		lights.addLight(bulb);
		final Light spot = new Light();
		spot.setPositionOrDirection(new Vec4(0, 5, 0, 1));
		spot.setSpotCutoff(30);
		spot.setLinearAttenuation(0.5f);
		lights.addLight(spot);
		final Light sun = new Light();
		// A w of 0 makes this a direction rather than a position, which is why it is drawn as the
		// arrow in directionalBatch instead of as shells or cones.
		sun.setPositionOrDirection(new Vec4(0, -1, 0, 0));
		lights.addLight(sun);
		// Disabled and added anyway; the expected draw list has no call for it.
		final Light off = new Light();
		off.setEnabled(false);
		lights.addLight(off);

		final LightRenderer lightRenderer = new LightRenderer();
		final LightRenderer.LightRenderData data = new LightRenderer.LightRenderData();
		// The renderer builds its batches into this object, so the counts are read from data after
		// the frame.
		lightRenderer.setRenderData(data);
		renderer.start(log.api());
		try
		{
			lightRenderer.render(renderer, lights);
		}
		finally
		{
			renderer.end();
		}

		// the bulb and the spot fall to 0.1, 0.5 and 0.9 at three distances: three shells, three
		// cones; the sun one arrow; the light switched off nothing
		assertEquals("49/144", counts(data.sphereBatch));
		assertEquals("22/60", counts(data.spotBatch));
		assertEquals("12/26", counts(data.directionalBatch));
		// Primitive 1 is GL_LINES and 5123 is GL_UNSIGNED_SHORT; each shell and each cone reuses
		// its one batch from offset 0, so there is one draw per attenuation level rather than one
		// batch per level.
		assertEquals(Arrays.asList("glDrawElements(1,144,5123,0)", "glDrawElements(1,144,5123,0)", "glDrawElements(1,144,5123,0)",
			"glDrawElements(1,60,5123,0)", "glDrawElements(1,60,5123,0)", "glDrawElements(1,60,5123,0)",
			"glDrawElements(1,26,5123,0)"), draws());
	}

	private static ControlPoint point(float x, float y)
	{
		// A control point at (x, y, 0) with its tangent along +x.
		return new ControlPoint(new Transform().setPosition(new Vec3(x, y, 0)), new Vec3(1, 0, 0));
	}

	@Test
	public void splineIsDrawnAsItsHandlesCurveAndTangents()
	{
		// Three points at times 0, 1 and 2 give two spans, hence the 30 indices of the curve strip
		// (two spans of 15).
		final Spline spline = new Spline().add(point(0, 0), 0).add(point(10, 0), 1).add(point(10, 10), 2);
		final SplineRenderer splineRenderer = new SplineRenderer();
		splineRenderer.setRenderPosition(true);
		splineRenderer.setRenderTangent(true);
		final BatchProfile profile;
		renderer.start(log.api());
		try
		{
			// The returned profile sums what was batched during this render call.
			profile = splineRenderer.render(renderer, spline, null);
		}
		finally
		{
			renderer.end();
		}

		// a box per control point, a strip of 15 points per span, a line per tangent, each streamed
		// behind the last into the shared index buffer
		assertEquals(Arrays.asList("glDrawElements(4,36,5123,0)", "glDrawElements(4,36,5123,72)", "glDrawElements(4,36,5123,144)",
			"glDrawElements(3,30,5123,216)", "glDrawElements(1,6,5123,276)"), draws());
		// The profile's totals differ from the logged draws (five calls, 144 indices), so the two
		// are checked separately.
		assertEquals(2 + " batches " + 36 + "/" + 36, profile.numBatches + " batches " + profile.numVertices + "/" + profile.numIndices);
	}

	@Test
	public void drawingIsDrawnAsOneBatchOfPointsAndOneOfLines()
	{
		final Drawing drawing = new Drawing("plan");
		// Group "walls" holds two segments (4 ends) and a closed strip of 3 corners; group "marks"
		// holds 2 points.
		drawing.addGroup(new ShapeGroup("walls")
			.addShape(new Lines(new Vec3Array(new float[] { 0, 0, 0, 10, 0, 0, 10, 0, 0, 10, 5, 0 })))
			.addShape(new LineStrip(new Vec3Array(new float[] { 0, 0, 0, 2, 0, 0, 2, 2, 0 }), true)));
		drawing.addGroup(new ShapeGroup("marks").addShape(new Points(new Vec3Array(new float[] { 1, 1, 0, 3, 3, 0 }))));

		renderer.start(log.api());
		try
		{
			// The hidden case is checked inside the same frame, before the visible render, so any
			// draw logged here would come only from the hidden drawing.
			drawing.setVisible(false);
			DrawingRenderer.render(renderer, drawing);
			assertEquals(Collections.emptyList(), draws());
			drawing.setVisible(true);
			DrawingRenderer.render(renderer, drawing);
		}
		finally
		{
			renderer.end();
		}

		// Rendering leaves the drawing's batches cached on hwData, one for points and one for
		// lines.
		final ShapeBatchCache batches = (ShapeBatchCache) drawing.hwData;
		assertEquals("2/2", counts(batches.pointBatch));
		// 4 line ends, then the closed strip's 3 corners joined by 3 segments
		assertEquals("7/10", counts(batches.lineBatch));
		// Primitive 0 is GL_POINTS; both draws start at offset 0, and the shapes of both groups
		// share these two batches.
		assertEquals(Arrays.asList("glDrawElements(0,2,5123,0)", "glDrawElements(1,10,5123,0)"), draws());
	}
}
