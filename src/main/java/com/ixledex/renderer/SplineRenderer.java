/*
 * Draws a spline as debug geometry: optional box handles at control points, the curve as sampled
 * positions, and optional axis and tangent lines at each control point. Curve, axis and tangent
 * lines are each written into the shared persistent batch from the global renderer: reserve and
 * alloc, put vertices, putIndices, rewind, then Shapes.renderOnce, so each part must finish before
 * the next starts. With a picker, handles and curve get pick colours, and axis and tangent lines
 * are skipped. With a camera set, sizes scale by distance along its forward axis divided by 100.
 */
package com.ixledex.renderer;

import com.ixledex.IxleDex;
import com.ixledex.camera.ICameraController;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.visibility.Box;

/**
 * Renders a {@link Spline}.
 */
public final class SplineRenderer
{
	private ICameraController camera;
	private final BatchProfile profile;
	private boolean selected;
	private boolean renderPosition;
	private boolean renderTangent;
	private boolean renderOrientation;
	/**
	 * Multiplies handle size, axis length and line widths; tangent length does not use it.
	 */
	private float scale;

	// Scratch objects
	private final Vec3 boxSizeScratch;
	private final Vec3 axisScratch;
	private final Quat rotationScratch;
	/**
	 * Scratch values are overwritten for every control point, so results must be used before the
	 * next iteration.
	 */
	private final Vec3 positionScratch;
	
	private final Transform splineTransform;
	private final Box handleBox;
	
	/**
	 * All drawing options start off and scale at 1, so only the curve is drawn until options are
	 * enabled.
	 */
	public SplineRenderer()
	{
		profile = new BatchProfile();

		selected = false;
		renderPosition = false;
		renderTangent = false;
		renderOrientation = false;
		scale = 1;

		boxSizeScratch = new Vec3();
		axisScratch = new Vec3();
		rotationScratch = new Quat();
		positionScratch = new Vec3();
		splineTransform = new Transform();
		handleBox = Box.empty();
	}

	/**
	 * Set line width in current context.
	 */
	private static final void setLineWidth(Renderer renderer, float lineWidth)
	{
		renderer.getCurrentContext().getGL().glLineWidth(lineWidth);
	}
	
	/**
	 * The first true flag among x, y and z picks both colour and rotation axis; with all three
	 * false it returns before touching line width or the batch.
	 */
	private void renderAxisLines(Renderer renderer, GLc gLc, Spline spline, boolean x, boolean y, boolean z)
	{
		if(x)
		{
			gLc.setColor(1f, 0f, 0f, 1f);
		}
		else if(y)
		{
			gLc.setColor(0f, 1f, 0f, 1f);
		}
		else if(z)
		{
			gLc.setColor(0f, 0f, 1f, 1f);
		}
		else
		{
			return;
		}

		setLineWidth(renderer, 2.5f * scale);

		// Build index buffer
		int numIndices = spline.size() << 1;

		Batch batch = IxleDex.get().getRenderer().getBatch();
		// Two vertices per control point: its position and the end of the axis line.
		batch.reserve(numIndices, numIndices, 1);
		batch.alloc(false, false, false);

		for(int i = 0; i < spline.size(); ++i)
		{
			ControlPoint controlPoint = spline.getControlPoints().getValueAt(i);

			Transform transform = controlPoint.getTransform();
			Vec3 position = transform.getPosition(positionScratch);
			float size = 3.0f * scale;

			// Scale
			if(camera != null)
			{
				// Example: scale 1 and a camera 200 units away give 3 * 200 / 100 = 6 units of
				// line length.
				size *= Utils.getDistanceToViewAlongForwardAxis(camera, positionScratch) / 100.0f;
			}

			// Derive axis
			if(x)
			{
				transform.getRotation(rotationScratch).getAxisX(axisScratch);
			}
			else if(y)
			{
				transform.getRotation(rotationScratch).getAxisY(axisScratch);
			}
			else if(z)
			{
				transform.getRotation(rotationScratch).getAxisZ(axisScratch);
			}

			// Line end point along the axis
			axisScratch.addScale(position, axisScratch, size);

			// Render line

			batch.putVertex(Batch.pos(position), null, null, null);
			batch.putVertex(Batch.pos(axisScratch), null, null, null);
		}

		// Indices are built only after every vertex has been put.
		batch.putIndices();

		// Render
		batch.rewind();
		Shapes.renderOnce(renderer, batch);
	}

	public final ICameraController getCamera()
	{
		return camera;
	}

	public final float getScale()
	{
		return scale;
	}

	public final boolean isRenderOrientation()
	{
		return renderOrientation;
	}

	public final boolean isRenderPosition()
	{
		return renderPosition;
	}

	public final boolean isRenderTangent()
	{
		return renderTangent;
	}

	public final boolean isSelected()
	{
		return selected;
	}

	/**
	 * The profile is reset on each call and counts only curve and tangent batches; handle boxes
	 * are not counted. An empty spline returns it without changing colour or line width.
	 */
	public final BatchProfile render(Renderer renderer, Spline spline, Picker picker)
	{
		profile.reset();

		if(spline.size() > 0)
		{
			final GLc glc = renderer.getCurrentContext().getGL().getGLc();

			final Batch batch = IxleDex.get().getRenderer().getBatch();
			final boolean picking = picker != null;
			final int size = spline.size();

			if(renderPosition)
			{
				for(int i = 0; i < size; ++i)
				{
					final ControlPoint cp = spline.getControlPoint(i);

					cp.getTransform().getPosition(positionScratch);

					float size2 = 1 * scale;

					// Scale
					if(camera != null)
					{
						size2 *= Utils.getDistanceToViewAlongForwardAxis(camera, positionScratch) / 100.0f;
					}

					// Example: scale 2 and a camera 50 units away give a cube of edge 2 * 50 / 100
					// = 1.
					handleBox.setCenterAndSize(positionScratch, boxSizeScratch.set(size2, size2, size2));
					
					if(picking)
					{
						glc.setColor(picker.getColorId(cp));
					}
					// Each handle builds its own box shape instead of using the shared batch.
					Shapes.renderOnce(renderer, Shapes.createBox(null, handleBox, true, null, null));
				}
			}

			if(selected)
			{
				// Widens only the curve; axis and tangent lines set their own width afterwards.
				setLineWidth(renderer, 2 * scale);
			}

			if(size > 1)
			{
				if(picking)
				{
					glc.setColor(picker.getColorId(spline));
				}

				// ControlPoint positions

				int numSegments = 15;
				// One vertex per sample: 4 control points give 3 * 15 = 45 vertices and indices.
				int numIndices = (size - 1) * numSegments;

				batch.reserve(numIndices, numIndices, 3);
				batch.alloc(false, false, false);

				for(int i = 0; i < (size - 1); ++i)
				{
					for(int segment = 0; segment < numSegments; ++segment)
					{
						// Param runs from 0 to 1 inclusive, so each span's last sample repeats the
						// next span's first point.
						final float param = segment / (float) (numSegments - 1);
						
						spline.getTransform(splineTransform, i, i + 1, param);
						
						// boxSizeScratch is reused here as a plain point holder.
						splineTransform.getPosition(boxSizeScratch);
						
						batch.putVertex(Batch.pos(boxSizeScratch), null, null, null);
					}
				}
				batch.putIndices();

				// Render
				batch.rewind();
				// Update profile, before renderOnce frees the batch and its counts
				profile.newBatch(batch.getNumIndices(), batch.getNumVertices());
				Shapes.renderOnce(renderer, batch);
			}

			// Render orientation
			if(!picking && renderOrientation)
			{
				// Three separate batches: red X, green Y, blue Z.
				renderAxisLines(renderer, glc, spline, true, false, false);
				renderAxisLines(renderer, glc, spline, false, true, false);
				renderAxisLines(renderer, glc, spline, false, false, true);
			}

			// Render tangent
			if(!picking && renderTangent)
			{
				glc.setColor(1f, 1f, 0f, 1f);
				setLineWidth(renderer, 2.5f * scale);

				// Two vertices per control point: position and tangent end.
				int numIndices = size << 1;
				int numVertices = numIndices;

				batch.reserve(numVertices, numIndices, 1);
				batch.alloc(false, false, false);

				for(int i = 0; i < size; ++i)
				{
					final ControlPoint cp = spline.getControlPoint(i);

					Vec3 position = cp.getTransform().getPosition(positionScratch);
					Vec3 dir = cp.getTangent();

					// Example: a camera 300 units away and spline weight 0.5 give a tangent offset
					// of 2 * 3 * 0.5 = 3 times the tangent vector.
					float sizeScale = 2;
					if(camera != null)
					{
						sizeScale *= Utils.getDistanceToViewAlongForwardAxis(camera, positionScratch) / 100.0f;
					}

					// Tangent line end point
					boxSizeScratch.addScale(position, dir, sizeScale * spline.getWeight());

					batch.putVertex(Batch.pos(position), null, null, null);
					batch.putVertex(Batch.pos(boxSizeScratch), null, null, null);
				}
				batch.putIndices();
				batch.rewind();
				// Update profile
				profile.newBatch(batch.getNumIndices(), batch.getNumVertices());
				Shapes.renderOnce(renderer, batch);
			}

			// Restores line width 1 and white colour so drawing after this call is not affected by
			// the settings above.
			setLineWidth(renderer, 1);

			glc.setColor(1f, 1f, 1f, 1f);
		}

		return profile;
	}

	public final void setCamera(ICameraController camera)
	{
		this.camera = camera;
	}

	public final void setRenderOrientation(boolean renderOrientation)
	{
		this.renderOrientation = renderOrientation;
	}

	public final void setRenderPosition(boolean renderPosition)
	{
		this.renderPosition = renderPosition;
	}

	public final void setRenderTangent(boolean renderTangent)
	{
		this.renderTangent = renderTangent;
	}

	public final void setScale(float scale)
	{
		this.scale = scale;
	}

	public final void setSelected(boolean selected)
	{
		this.selected = selected;
	}
}
