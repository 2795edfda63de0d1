package com.ixledex.renderer;

import com.ixledex.IxleDex;
import com.ixledex.light.Lights;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.TextureID;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.Sphere;

/**
 * Static utility methods for creating common primitive shapes and drawing skyboxes.
 * Most {@code createXxx} methods accept an optional output batch; when {@code null},
 * they acquire one from the engine's renderer via {@link Renderer#getBatch()}.
 * 
 * <p>{@link #createBoundingVolume} accepts any supported {@link IVolume} and constructs
 * the matching shape.
 */
public final class Shapes
{
	private static final Vec4 scratchVec4 = new Vec4();
	
	private Shapes()
	{
		// Prevent initialization of non-instantiable classes
	}
	
	/**
	 * Performs a perspective divide on a clip-space 4D vector and stores the result in
	 * {@code out}. The input {@code clipSpace} is mutated in place.
	 * 
	 * @param out Receives the Cartesian result (x/w, y/w, z/w).
	 * @param clipSpace A clip-space 4D vector. Mutated in place.
	 * @return the result of setting {@code out}.
	 */ 
	private static Vec3 perspectiveDivide(Vec3 out, Vec4 clipSpace)
	{
		// A w of 0 yields infinite or NaN components.
		clipSpace.divide(clipSpace, clipSpace.w);
		return out.set(clipSpace);
	}
	
	/**
	 * Creates a coordinate axis representation using six vertices and three line
	 * segments (2 vertices per axis):
	 * <ul>
	 * <li>Positive X axis — red</li>
	 * <li>Positive Y axis — green</li>
	 * <li>Positive Z axis — blue</li>
	 * </ul>
	 * Origin is at (0, 0, 0).
	 * 
	 * @param batch Output batch (nullable).
	 * @param radius Length of each axis line.
	 * @return {@code batch}.
	 */ 
	public static Batch createAxis(Batch batch, float radius)
	{
		if (batch == null)
		{
			batch = IxleDex.get().getRenderer().getBatch();
		}
		
		batch.reserve(6, 6, 1);
		batch.alloc(false, false, true);
		
		// The origin is written once per axis because each vertex carries its axis colour.
		batch.putVertex(Batch.pos(0, 0, 0), null, null, Batch.c(1, 0, 0));
		batch.putVertex(Batch.pos(radius, 0, 0), null, null, Batch.c(1, 0, 0));
		
		batch.putVertex(Batch.pos(0, 0, 0), null, null, Batch.c(0, 1, 0));
		batch.putVertex(Batch.pos(0, radius, 0), null, null, Batch.c(0, 1, 0));
		
		batch.putVertex(Batch.pos(0, 0, 0), null, null, Batch.c(0, 0, 1));
		batch.putVertex(Batch.pos(0, 0, radius), null, null, Batch.c(0, 0, 1));
		
		// Each pair joins the origin to one axis end: three line segments.
		batch.putIndex(0);
		batch.putIndex(1);
		batch.putIndex(2);
		batch.putIndex(3);
		batch.putIndex(4);
		batch.putIndex(5);
		
		batch.rewind();
		
		return batch;
	}
	
	/**
	 * Creates a representation of the provided {@link IVolume volume}.
	 * The shape is constructed from the volume's concrete type — {@link Box},
	 * {@link Sphere}, {@link Cylinder}, or {@link Capsule}. An {@link OrientedVolume}
	 * is represented by its axis-aligned volume. Any other type is rejected.
	 * 
	 * @param batch Output batch (nullable).
	 * @param volume The volume to visualise.
	 * @param lines {@code true} to draw the shape as lines; {@code false} to
	 *              render the geometry as filled triangles.
	 * @param detail Segment count for spheres, capsules, and cylinders.
	 *               Ignored for boxes.
	 * @param lights Lighting parameters (nullable).
	 * @return the filled batch.
	 * @throws IllegalArgumentException if the volume type is not supported.
	 */ 
	public static Batch createBoundingVolume(Batch batch, IVolume<?> volume, boolean lines, int detail, Lights<?> lights)
	{
		// Every shape call below reads its flag as true for filled triangles, so the caller's
		// lines value is negated or inverted before it is passed on.
		if (volume instanceof Box)
		{
			Box bounds = (Box)volume;
			return createBox(batch, bounds, !lines, null, lights);
		}
		else if (volume instanceof Sphere)
		{
			Sphere bounds = (Sphere)volume;
			return createSphere(batch, bounds, detail, detail, lines? false : true, false, lights);
		}
		else if (volume instanceof Cylinder)
		{
			Cylinder bounds = (Cylinder)volume;
			return createCylinder(batch, bounds, detail, !lines, true, false, lights);
		}
		else if (volume instanceof Capsule)
		{
			Capsule bounds = (Capsule)volume;
			return createCapsule(batch, bounds, detail, lines? false : true, false, lights);
		}
		else if (volume instanceof OrientedVolume)
		{
			OrientedVolume orientedVolume = (OrientedVolume)volume;
			IVolume<?> axisAlignedVolume = orientedVolume.getAxisAlignedVolume();
			// Recurses on the axis-aligned volume, so the shape follows that volume and not the
			// orientation.
			return createBoundingVolume(batch, axisAlignedVolume, lines, detail, lights);
		}
		
		// Thrown without a message for any other type, and for null too, since instanceof is false
		// for null.
		throw new IllegalArgumentException();
	}
	
	/**
	 * Creates an axis-aligned box mesh from the given {@link Box}.
	 * See {@link #putBox putBox} for the produced geometry.
	 * 
	 * @param batch Output batch (nullable).
	 * @param box The axis-aligned bounds to represent.
	 * @param lines {@code true} for filled triangles; {@code false} for edges. Only
	 *              affects the 8-vertex form used when neither {@code offset} nor
	 *              {@code sourceLights} is given.
	 * @param offset Texture coordinate scale per axis (nullable); when given, texture
	 *               coordinates are allocated.
	 * @param sourceLights Lighting parameters (nullable).
	 * @return the filled batch.
	 */ 
	public static Batch createBox(Batch batch, Box box, boolean lines, Vec3 offset, Lights<?> sourceLights)
	{
		if (batch == null)
		{
			batch = IxleDex.get().getRenderer().getBatch();
		}
		reserveBox(batch, lines, offset, sourceLights);
		batch.alloc(offset != null, sourceLights != null, false);
		
		putBox(batch, box, lines, offset, null, sourceLights);
		
		batch.rewind();
		
		return batch;
	}
	
	/**
	 * Creates a capsule (cylindrical body capped by hemispherical ends) mesh from the
	 * given {@link Capsule}.
	 * 
	 * @param batch Output batch (nullable).
	 * @param capsule The capsule to represent.
	 * @param levelOfDetail Segment count for both the hemispherical caps and the
	 *                      cylinder body.
	 * @param lines {@code true} for filled triangles; {@code false} for lines.
	 * @param transform {@code true} to allocate texture coordinates.
	 * @param lights Lighting parameters (nullable).
	 * @return the filled batch.
	 */ 
	public static Batch createCapsule(Batch batch, Capsule capsule, int levelOfDetail, boolean lines, boolean transform, Lights<?> lights)
	{
		if (batch == null)
		{
			batch = IxleDex.get().getRenderer().getBatch();
		}
		// One reservation per part, in the order written below: lower hemisphere, uncapped side,
		// upper hemisphere.
		reserveSphere(batch, levelOfDetail, levelOfDetail, lines, true);
		reserveCylinder(batch, levelOfDetail, lines, false);
		reserveSphere(batch, levelOfDetail, levelOfDetail, lines, true);
		batch.alloc(transform, lights != null, false);
		
		final float radius = capsule.getRadius();
		final float height = capsule.getHeight();
		Vec3 bottomEndPos = MemoryAllocator.allocVec3();
		
		capsule.getBottom(bottomEndPos);
		// The lower hemisphere's centre is one radius above the point from getBottom, and the side
		// starts at the same point.
		bottomEndPos.y += radius;
		
		// rotated = true makes this the lower half; the later call passes false and gives the
		// upper half.
		Shapes.putSphere(batch, bottomEndPos, radius, levelOfDetail, levelOfDetail, lines, true, true, null);
		Shapes.putCylinder(batch, bottomEndPos, radius, radius, height, levelOfDetail, lines, false);
		// The same vector now marks the top of the side, which is the upper hemisphere's centre.
		bottomEndPos.y += height;
		Shapes.putSphere(batch, bottomEndPos, radius, levelOfDetail, levelOfDetail, lines, true, false, null);
		
		// Every allocVec3 or allocMat in this class is paired with a free once the vector is no
		// longer read.
		MemoryAllocator.free(bottomEndPos);
		
		batch.rewind();
		
		return batch;
	}
	
	/**
	 * Creates a circle lying in the XZ plane around {@code center}, approximated by
	 * {@code levelOfDetail} segments.
	 * 
	 * @param batch Output batch (nullable).
	 * @param radius Radius of the circle.
	 * @param levelOfDetail Number of segments around the circle.
	 * @param lines {@code true} to emit a triangle fan; {@code false} to emit the outline
	 *              plus spokes to the centre as lines.
	 * @param orientation Y component of the normals; its sign selects the winding.
	 * @param center Centre of the circle.
	 * @param transform {@code true} to allocate texture coordinates.
	 * @param lights Lighting parameters (nullable).
	 * @return the filled batch.
	 */ 
	public static Batch createCircle(Batch batch, float radius, int levelOfDetail, boolean lines, int orientation, Vec3 center, boolean transform, Lights<?> lights)
	{
		if (batch == null)
		{
			batch = IxleDex.get().getRenderer().getBatch();
		}
		reserveCircle(batch, levelOfDetail, lines);
		batch.alloc(transform, lights != null, false);
		
		putCircle(batch, radius, levelOfDetail, lines, orientation, center);
		
		batch.rewind();
		
		return batch;
	}
	
	/**
	 * Creates a cylinder (or truncated cone) mesh from the given bottom centre, radii,
	 * and height. See {@link #putCylinder putCylinder} for the produced geometry.
	 * 
	 * @param batch Output batch (nullable).
	 * @param bottom Position of the bottom centre of the cylinder.
	 * @param radiusBottom Radius at the bottom end.
	 * @param radiusTop Radius at the top end.
	 * @param height Length along the Y-axis from {@code bottom} to the top end.
	 * @param levelOfDetail Number of segments around the circumference.
	 * @param lines {@code true} for a filled mesh; {@code false} for lines.
	 * @param caps {@code true} to include top and bottom cap circles.
	 * @param transform {@code true} to allocate texture coordinates.
	 * @param lights Lighting parameters (nullable).
	 * @return the filled batch.
	 */ 
	public static Batch createCylinder(Batch batch, Vec3 bottom, float radiusBottom, float radiusTop, float height, int levelOfDetail, boolean lines, boolean caps, boolean transform, Lights<?> lights)
	{
		if (batch == null)
		{
			batch = IxleDex.get().getRenderer().getBatch();
		}
		reserveCylinder(batch, levelOfDetail, lines, caps);
		batch.alloc(transform, lights != null, false);
		
		putCylinder(batch, bottom, radiusBottom, radiusTop, height, levelOfDetail, lines, caps);
		
		batch.rewind();
		
		return batch;
	}
	
	public static Batch createCylinder(Batch batch, Cylinder cylinder, int levelOfDetail, boolean lines, boolean caps, boolean transform, Lights<?> lights)
	{
		// Temporary bottom position, freed after the batch is filled.
		Vec3 bottom = MemoryAllocator.allocVec3();
		cylinder.getBottom(bottom);
		Batch ret = createCylinder(batch, bottom, cylinder.getRadius(), cylinder.getRadius(), cylinder.getHeight(), levelOfDetail, lines, caps, transform, lights);
		MemoryAllocator.free(bottom);
		return ret;
	}
	
	/**
	 * Creates an ellipse lying in the XY plane centred at the provided {@code center} and
	 * approximated by {@code levelOfDetail} segments.
	 * 
	 * @param batch Output batch (nullable).
	 * @param xRadius Horizontal semi-axis.
	 * @param yRadius Vertical semi-axis.
	 * @param levelOfDetail Number of segments around the ellipse.
	 * @param lines {@code true} to emit a triangle fan; {@code false} to emit a line loop.
	 * @param center Centre of the ellipse.
	 * @param transform {@code true} to allocate texture coordinates.
	 * @param lights Lighting parameters (nullable).
	 * @return the filled batch.
	 */ 
	public static Batch createEllipse(Batch batch, float xRadius, float yRadius, int levelOfDetail, boolean lines, Vec3 center, boolean transform, Lights<?> lights)
	{
		int vcount = (levelOfDetail + 1) * 3;
		int icount = (lines? levelOfDetail + 2 : (levelOfDetail << 1) + 2);
		int istride = (lines? 6 : 1);
		
		if (batch == null)
		{
			batch = IxleDex.get().getRenderer().getBatch();
		}
		
		// Indices below count from 0, so the ellipse must be the first shape written into the
		// batch.
		batch.reserve(vcount, icount, istride);
		
		batch.alloc(transform, lights != null, false);
		
		final float cx = center.x;
		final float cy = center.y;
		final float cz = center.z;
		
		final float theta = 6.2831855f / levelOfDetail;
		
		for (int t = 0; t < levelOfDetail; ++t)
		{
			final float angle = t * theta;
			
			final float x = MathFunc.cos(angle);
			final float y = -MathFunc.sin(angle);
			// Example: angle 0 gives position (cx + xRadius, cy, cz) and UV (1, 0.5).
			batch.putVertex(Batch.pos(cx + x * xRadius, cy + y * yRadius, cz), Batch.uv(x / 2 + 0.5f, 0.5f - y / 2), Batch.scratchNormal(0, 0, 1), null);
		}
		batch.putVertex(Batch.pos(cx, cy, cz), Batch.uv(0.5f, 0.5f), Batch.scratchNormal(0, 0, 1), null);
		
		if (lines)
		{
			// Centre first, then rim vertices 0 to n - 1 and rim 0 again: n + 2 indices for a fan.
			batch.putIndex(levelOfDetail);
			for (int t = 0; t < levelOfDetail; ++t)
			{
				batch.putIndex(t);
			}
			batch.putIndex(0);
		}
		else
		{
			// Closing segment from n - 1 to 0, then one pair per pair of neighbours: 2n indices.
			batch.putIndex(levelOfDetail - 1);
			batch.putIndex(0);
			
			for (int idx = 1; idx < levelOfDetail; ++idx)
			{
				batch.putIndex(idx - 1);
				batch.putIndex(idx);
			}
		}
		
		batch.rewind();
		
		return batch;
	}
	
	/**
	 * Creates a wireframe frustum from the given projection and modelview matrices.
	 * The shape is made of <b>8 vertices</b> (the unprojected corners of the unit cube)
	 * and <b>24 indices</b>, one pair per edge. No normals or texture coordinates are
	 * written.
	 * 
	 * @param projectionMatrix Projection matrix of the frustum.
	 * @param modelview Modelview matrix of the frustum.
	 * @return the filled batch.
	 */ 
	public static Batch createFrustum(Mat4x4 projectionMatrix, Mat4x4 modelview)
	{
		Renderer renderer = IxleDex.get().getRenderer();
		Batch batch = renderer.getBatch();
		
		batch.reserve(8, 24, 1);
		batch.alloc(false, false, false);
		
		// scratchVec4 is a single static instance shared by every call; it is overwritten for each
		// corner.
		final Vec4 vec = scratchVec4;
		Vec3 temp = MemoryAllocator.allocVec3();
		Mat4x4 temp2 = MemoryAllocator.allocMat();
		
		// Inverting projection × modelview maps normalized device coordinates back through both
		// matrices, so the corners of the cube from -1 to 1 become the frustum corners. With
		// OpenGL depth, z = -1 gives the near corners 0 to 3 and z = 1 the far corners 4 to 7.
		temp2.multiplyProjectionModelview(projectionMatrix, modelview);
		temp2.inverse(temp2);
		
		// Left, bottom (x = -1, y = -1, z = -1)
		batch.putVertex(Batch.pos(perspectiveDivide(temp, temp2.multiply(vec, vec.set(-1, -1, -1, 1)))), null, null, null);
		
		// Left, top (x = -1, y = 1, z = -1)
		batch.putVertex(Batch.pos(perspectiveDivide(temp, temp2.multiply(vec, vec.set(-1, 1, -1, 1)))), null, null, null);
		
		// Right, top (x = 1, y = 1, z = -1)
		batch.putVertex(Batch.pos(perspectiveDivide(temp, temp2.multiply(vec, vec.set(1, 1, -1, 1)))), null, null, null);
		
		// Right, bottom (x = 1, y = -1, z = -1)
		batch.putVertex(Batch.pos(perspectiveDivide(temp, temp2.multiply(vec, vec.set(1, -1, -1, 1)))), null, null, null);
		
		// Left, bottom (x = -1, y = -1, z = 1)
		batch.putVertex(Batch.pos(perspectiveDivide(temp, temp2.multiply(vec, vec.set(-1, -1, 1, 1)))), null, null, null);
		
		// Left, top (x = -1, y = 1, z = 1)
		batch.putVertex(Batch.pos(perspectiveDivide(temp, temp2.multiply(vec, vec.set(-1, 1, 1, 1)))), null, null, null);
		
		// Right, top (x = 1, y = 1, z = 1)
		batch.putVertex(Batch.pos(perspectiveDivide(temp, temp2.multiply(vec, vec.set(1, 1, 1, 1)))), null, null, null);
		
		// Right, bottom (x = 1, y = -1, z = 1)
		batch.putVertex(Batch.pos(perspectiveDivide(temp, temp2.multiply(vec, vec.set(1, -1, 1, 1)))), null, null, null);
		
		MemoryAllocator.free(temp);
		MemoryAllocator.free(temp2);
		
		// Near rectangle, far rectangle, then the four edges joining corner i to corner i + 4.
		batch.putIndex(0);
		batch.putIndex(1);
		
		batch.putIndex(1);
		batch.putIndex(2);
		
		batch.putIndex(2);
		batch.putIndex(3);
		
		batch.putIndex(3);
		batch.putIndex(0);
		
		batch.putIndex(4);
		batch.putIndex(5);
		
		batch.putIndex(5);
		batch.putIndex(6);
		
		batch.putIndex(6);
		batch.putIndex(7);
		
		batch.putIndex(7);
		batch.putIndex(4);
		
		batch.putIndex(0);
		batch.putIndex(4);
		
		batch.putIndex(1);
		batch.putIndex(5);
		
		batch.putIndex(2);
		batch.putIndex(6);
		
		batch.putIndex(3);
		batch.putIndex(7);
		
		batch.rewind();
		
		return batch;
	}
	
	/**
	 * Creates a grid lying in the XZ plane at the height of {@code origin}.
	 * Texture coordinates run from 0 to {@code textureCoordScaleX/Y} across the grid.
	 * 
	 * @param batch Output batch (nullable).
	 * @param width Total width along the X-axis.
	 * @param depth Total depth along the Z-axis.
	 * @param wideSegCount Number of segments along the width.
	 * @param deepSegCount Number of segments along the depth.
	 * @param textureCoordScaleX Texture coordinate scale along the X-axis.
	 * @param textureCoordScaleY Texture coordinate scale along the Z-axis.
	 * @param origin Corner of the grid with the smallest X and Z.
	 * @param transform {@code true} to allocate texture coordinates and emit filled
	 *                  triangles; {@code false} to emit the grid lines.
	 * @return the filled batch.
	 */ 
	public static Batch createGridY(Batch batch, float width, float depth, int wideSegCount, int deepSegCount, float textureCoordScaleX, float textureCoordScaleY, Vec3 origin, boolean transform)
	{
		// Vertices actually written are (w + 1)(d + 1), fewer than this. In line mode the index
		// count is also this value: 4 per cell, 2 per row for the last column and 2 per column for
		// the last row. Example: w = 2, d = 3 gives 24 + 4 + 6 = 34 indices for 12 vertices.
		int vcount = (wideSegCount * deepSegCount * 4) + (wideSegCount << 1) + (deepSegCount << 1);
		int icount = (transform? wideSegCount * deepSegCount * 6 /* two triangles per cell */ : vcount);
		int istride = (transform? 4 : 1);
		
		if (batch == null)
		{
			batch = IxleDex.get().getRenderer().getBatch();
		}
		
		batch.reserve(vcount, icount, istride);
		
		batch.alloc(transform, true, false);
		
		final float left = origin.x;
		final float top = origin.y;
		final float front = origin.z;
		
		// A zero segment count gives an infinite spacing here and NaN texture coordinates below.
		final float vertexDistX = width / wideSegCount;
		final float vertexDistZ = depth / deepSegCount;
		
		// Vertices are stored row by row along Z with w + 1 per row, so vertex (row, col) is row *
		// (w + 1) + col.
		for (int z = 0; z <= deepSegCount; ++z)
		{
			for (int x = 0; x <= wideSegCount; ++x)
			{
				float tcX = x * textureCoordScaleX / wideSegCount;
				float tcY = z * textureCoordScaleY / deepSegCount;
				float vertX = x * vertexDistX;
				float vertZ = z * vertexDistZ;
				batch.putVertex(Batch.pos(left + vertX, top, front + vertZ), Batch.uv(tcX, tcY), Batch.scratchNormal(0, 1, 0), null);
			}
		}
		
		if (transform)
		{
			for (int row = 0; row < deepSegCount; ++row)
			{
				for (int col = 0; col < wideSegCount; ++col)
				{
					int i = (row * (wideSegCount + 1) + col);
					int ii = (row + 1) * (wideSegCount + 1) + col;
					batch.putQuadAsTriangles(i, i + 1, ii + 1, ii);
				}
			}
		}
		else
		{
			for (int row = 0; row < deepSegCount; ++row)
			{
				for (int col = 0; col < wideSegCount; ++col)
				{
					// Each cell adds the edge along X and the edge along Z from its own corner i;
					// i + 1 + wideSegCount is the vertex one row further in Z.
					int i = (row * (wideSegCount + 1) + col);
					batch.putIndex(i);
					batch.putIndex(i + 1);
					
					batch.putIndex(i);
					batch.putIndex(i + 1 + wideSegCount);
				}
			}
			// Edges the cell loop never emits: the Z edges of the last column, then the X edges of
			// the last row.
			for (int row = 0; row < deepSegCount; ++row)
			{
				int i = (row * (wideSegCount + 1)) + wideSegCount;
				batch.putIndex(i);
				batch.putIndex(i + 1 + wideSegCount);
			}
			
			for (int col = 0; col < wideSegCount; ++col)
			{
				int i = (wideSegCount + 1) * deepSegCount + col;
				batch.putIndex(i);
				batch.putIndex(i + 1);
			}
		}
		
		batch.rewind();
		
		return batch;
	}
	
	/**
	 * Creates a 2-vertex line from {@code a} to {@code b}. No normals, colours, or texture
	 * coordinates are emitted.
	 * 
	 * @param batch Output batch (nullable).
	 * @param a First endpoint.
	 * @param b Second endpoint.
	 * @return the filled batch.
	 */ 
	public static Batch createLine(Batch batch, Vec3 a, Vec3 b)
	{
		if (batch == null)
		{
			batch = IxleDex.get().getRenderer().getBatch();
		}
		
		reserveLine(batch);
		batch.alloc(false, false, false);
		
		putLine(batch, a, b, null);
		
		batch.rewind();
		
		return batch;
	}
	
	/**
	 * Creates a single-vertex point with a single index.
	 * 
	 * @param batch Output batch (nullable).
	 * @param pos Position of the point.
	 * @return the filled batch.
	 */ 
	public static Batch createPoint(Batch batch, Vec3 pos)
	{
		if (batch == null)
		{
			batch = IxleDex.get().getRenderer().getBatch();
		}
		
		batch.reserve(1, 1, 0);
		batch.alloc(false, false, false);
		
		batch.putVertex(Batch.pos(pos.x, pos.y, pos.z), null, null, null);
		batch.putIndex(0);
		
		batch.rewind();
		
		return batch;
	}

	/**
	 * Creates a textured quad lying in the XZ plane with the given size. Texture
	 * coordinates run from 0 to {@code textureCoordScaleX} and {@code textureCoordScaleY}.
	 * 
	 * @param batch Output batch (nullable).
	 * @param width Width along the X-axis.
	 * @param depth Depth along the Z-axis.
	 * @param textureCoordScaleX Texture coordinate scale along the X-axis.
	 * @param textureCoordScaleY Texture coordinate scale along the Z-axis.
	 * @param origin Corner of the quad with the smallest X and Z.
	 * @param transform {@code true} to allocate texture coordinates.
	 * @param lights Lighting parameters (nullable).
	 * @return the filled batch.
	 */ 
	public static Batch createQuadY(Batch batch, float width, float depth, float textureCoordScaleX, float textureCoordScaleY, Vec3 origin, boolean transform, Lights<?> lights)
	{
		int vcount = 4;
		int icount = 6;
		int istride = 4;
		
		if (batch == null)
		{
			batch = IxleDex.get().getRenderer().getBatch();
		}
		
		batch.reserve(vcount, icount, istride);
		
		batch.alloc(transform, lights != null, false);
		
		final float left = origin.x;
		final float top = origin.y;
		final float front = origin.z;
		
		// v runs from textureCoordScaleY at front to 0 at front + depth.
		batch.putVertex(Batch.pos(left, top, front), Batch.uv(0, textureCoordScaleY), Batch.scratchNormal(0, 1, 0), null);
		batch.putVertex(Batch.pos(left, top, front + depth), Batch.uv(0, 0), Batch.scratchNormal(0, 1, 0), null);
		batch.putVertex(Batch.pos(left + width, top, front + depth), Batch.uv(textureCoordScaleX, 0), Batch.scratchNormal(0, 1, 0), null);
		batch.putVertex(Batch.pos(left + width, top, front), Batch.uv(textureCoordScaleX, textureCoordScaleY), Batch.scratchNormal(0, 1, 0), null);
		
		batch.putQuadAsTriangles(0, 1, 2, 3);
		
		batch.rewind();
		
		return batch;
	}
	
	public static Batch createQuadYLine(Batch batch, float width, float depth, Vec3 origin)
	{
		int vcount = 4;
		int icount = 5;
		int istride = 3;
		
		if (batch == null)
		{
			batch = IxleDex.get().getRenderer().getBatch();
		}
		
		batch.reserve(vcount, icount, istride);
		
		batch.alloc(false, false, false);
		
		final float left = origin.x;
		final float top = origin.y;
		final float front = origin.z;
		
		batch.putVertex(Batch.pos(left, top, front), null, null, null);
		batch.putVertex(Batch.pos(left, top, front + depth), null, null, null);
		batch.putVertex(Batch.pos(left + width, top, front + depth), null, null, null);
		batch.putVertex(Batch.pos(left + width, top, front), null, null, null);
		
		batch.putIndex(0);
		batch.putIndex(1);
		batch.putIndex(2);
		batch.putIndex(3);
		// Repeating index 0 closes the outline: 4 vertices, 5 indices.
		batch.putIndex(0);
		
		batch.rewind();
		
		return batch;
	}
	
	/**
	 * Creates a textured quad lying in the XY plane with the given size.
	 * 
	 * @param batch Output batch (nullable).
	 * @param width Width along the X-axis.
	 * @param height Height along the Y-axis.
	 * @param textureCoordScaleX Texture coordinate scale along the X-axis.
	 * @param textureCoordScaleY Texture coordinate scale along the Y-axis.
	 * @param origin Bottom-left corner of the quad.
	 * @param transform {@code true} to allocate texture coordinates.
	 * @param lights Lighting parameters (nullable).
	 * @return the filled batch.
	 */ 
	public static Batch createQuadZ(Batch batch, float width, float height, float textureCoordScaleX, float textureCoordScaleY, Vec3 origin, boolean transform, Lights<?> lights)
	{
		int vcount = 4;
		int icount = 6;
		int istride = 4;
		
		if (batch == null)
		{
			batch = IxleDex.get().getRenderer().getBatch();
		}
		
		batch.reserve(vcount, icount, istride);
		
		batch.alloc(transform, lights != null, false);
		
		final float left = origin.x;
		final float top = origin.y;
		final float front = origin.z;
		
		batch.putVertex(Batch.pos(left, top + height, front), Batch.uv(0, textureCoordScaleY), Batch.scratchNormal(0, 0, 1), null);
		batch.putVertex(Batch.pos(left, top, front), Batch.uv(0, 0), Batch.scratchNormal(0, 0, 1), null);
		batch.putVertex(Batch.pos(left + width, top, front), Batch.uv(textureCoordScaleX, 0), Batch.scratchNormal(0, 0, 1), null);
		batch.putVertex(Batch.pos(left + width, top + height, front), Batch.uv(textureCoordScaleX, textureCoordScaleY), Batch.scratchNormal(0, 0, 1), null);
		
		batch.putQuadAsTriangles(0, 1, 2, 3);
		
		batch.rewind();
		
		return batch;
	}
	
	public static Batch createQuadZLine(Batch batch, float width, float height, Vec3 origin)
	{
		int vcount = 4;
		int icount = 5;
		int istride = 3;
		
		if (batch == null)
		{
			batch = IxleDex.get().getRenderer().getBatch();
		}
		
		batch.reserve(vcount, icount, istride);
		
		batch.alloc(false, false, false);
		
		final float left = origin.x;
		final float top = origin.y;
		final float front = origin.z;
		
		batch.putVertex(Batch.pos(left, top + height, front), null, null, null);
		batch.putVertex(Batch.pos(left, top, front), null, null, null);
		batch.putVertex(Batch.pos(left + width, top, front), null, null, null);
		batch.putVertex(Batch.pos(left + width, top + height, front), null, null, null);
		
		batch.putIndex(0);
		batch.putIndex(1);
		batch.putIndex(2);
		batch.putIndex(3);
		batch.putIndex(0);
		
		batch.rewind();
		
		return batch;
	}
	
	/**
	 * Creates a UV sphere mesh from the given {@link Sphere}. See
	 * {@link #putSphere putSphere} for the vertex and index layout.
	 * 
	 * @param batch Output batch (nullable).
	 * @param sphere The sphere to represent.
	 * @param vertical Number of segments around each ring.
	 * @param horizontal Number of rings from pole to pole.
	 * @param lines {@code true} for a filled triangle mesh; {@code false} for lines.
	 * @param transform {@code true} to allocate texture coordinates.
	 * @param lights Lighting parameters (nullable).
	 * @return the filled batch.
	 */ 
	public static Batch createSphere(Batch batch, Sphere sphere, int vertical, int horizontal, boolean lines, boolean transform, Lights<?> lights)
	{
		if (batch == null)
		{
			batch = IxleDex.get().getRenderer().getBatch();
		}
		reserveSphere(batch, vertical, horizontal, lines, false);
		batch.alloc(transform, lights != null, false);
		
		final Vec3 center = sphere.getCenter();
		final float radius = sphere.getRadius();
		
		Shapes.putSphere(batch, center, radius, vertical, horizontal, lines, false, false, null);

		batch.rewind();
		
		return batch;
	}
	
	/**
	 * Draws a cube of the given size around {@code viewerPos}, textured with the
	 * given cube map.
	 */
	public static void drawSkybox(IGL gl, float size, Vec3 viewerPos, TextureID cubeMap)
	{
		Batch batch = IxleDex.get().getRenderer().getBatch();
		// 4 vertices per face for 6 faces, and 2 triangles (6 indices) per face.
		batch.reserve(24, 36, 4);
		batch.alloc(3, false, false);
		
		final float x = viewerPos.x;
		final float y = viewerPos.y;
		final float z = viewerPos.z;
		
		final float hsize = size / 2;
		
		short i = 0;
		
		// The second argument is the corner's direction from the cube centre, with components ±1,
		// passed where other shapes pass a 2D UV.
		batch.putVertex(Batch.pos(x - hsize, y - hsize, z - hsize), Batch.scratchVec3(-1, -1, -1), null, null);
		batch.putVertex(Batch.pos(x - hsize, y + hsize, z - hsize), Batch.scratchVec3(-1, 1, -1), null, null);
		batch.putVertex(Batch.pos(x - hsize, y - hsize, z + hsize), Batch.scratchVec3(-1, -1, 1), null, null);
		batch.putVertex(Batch.pos(x - hsize, y + hsize, z + hsize), Batch.scratchVec3(-1, 1, 1), null, null);
		
		batch.putVertex(Batch.pos(x + hsize, y - hsize, z - hsize), Batch.scratchVec3(1, -1, -1), null, null);
		batch.putVertex(Batch.pos(x + hsize, y - hsize, z + hsize), Batch.scratchVec3(1, -1, 1), null, null);
		batch.putVertex(Batch.pos(x + hsize, y + hsize, z - hsize), Batch.scratchVec3(1, 1, -1), null, null);
		batch.putVertex(Batch.pos(x + hsize, y + hsize, z + hsize), Batch.scratchVec3(1, 1, 1), null, null);
		
		batch.putVertex(Batch.pos(x - hsize, y - hsize, z - hsize), Batch.scratchVec3(-1, -1, -1), null, null);
		batch.putVertex(Batch.pos(x - hsize, y - hsize, z + hsize), Batch.scratchVec3(-1, -1, 1), null, null);
		batch.putVertex(Batch.pos(x + hsize, y - hsize, z - hsize), Batch.scratchVec3(1, -1, -1), null, null);
		batch.putVertex(Batch.pos(x + hsize, y - hsize, z + hsize), Batch.scratchVec3(1, -1, 1), null, null);
		
		batch.putVertex(Batch.pos(x - hsize, y + hsize, z - hsize), Batch.scratchVec3(-1, 1, -1), null, null);
		batch.putVertex(Batch.pos(x + hsize, y + hsize, z - hsize), Batch.scratchVec3(1, 1, -1), null, null);
		batch.putVertex(Batch.pos(x - hsize, y + hsize, z + hsize), Batch.scratchVec3(-1, 1, 1), null, null);
		batch.putVertex(Batch.pos(x + hsize, y + hsize, z + hsize), Batch.scratchVec3(1, 1, 1), null, null);
		
		batch.putVertex(Batch.pos(x - hsize, y - hsize, z - hsize), Batch.scratchVec3(-1, -1, -1), null, null);
		batch.putVertex(Batch.pos(x + hsize, y - hsize, z - hsize), Batch.scratchVec3(1, -1, -1), null, null);
		batch.putVertex(Batch.pos(x - hsize, y + hsize, z - hsize), Batch.scratchVec3(-1, 1, -1), null, null);
		batch.putVertex(Batch.pos(x + hsize, y + hsize, z - hsize), Batch.scratchVec3(1, 1, -1), null, null);
		
		batch.putVertex(Batch.pos(x - hsize, y - hsize, z + hsize), Batch.scratchVec3(-1, -1, 1), null, null);
		batch.putVertex(Batch.pos(x - hsize, y + hsize, z + hsize), Batch.scratchVec3(-1, 1, 1), null, null);
		batch.putVertex(Batch.pos(x + hsize, y - hsize, z + hsize), Batch.scratchVec3(1, -1, 1), null, null);
		batch.putVertex(Batch.pos(x + hsize, y + hsize, z + hsize), Batch.scratchVec3(1, 1, 1), null, null);
		
		for (int side = 0; side < 6; ++side)
		{
			// Each face's four vertices form a 2 × 2 grid, so (i, i+1, i+2) and (i+1, i+3, i+2)
			// cover it.
			batch.putIndex(i);
			batch.putIndex(i + 1);
			batch.putIndex(i + 2);
			
			batch.putIndex(i + 1);
			batch.putIndex(i + 3);
			batch.putIndex(i + 2);
			
			i += 4;
			i = (short)i;
		}
		
		// Only the fixed pipeline enables the cube map target; it is enabled before the draw and
		// disabled after it.
		final boolean legacy = gl.isSupported(GLApiExt.fixedPipeline);
		if (legacy)
		{
			gl.glEnable(cubeMap.target);
		}
		cubeMap.bind(gl);
		
		batch.rewind();
		// renderOnce frees the batch, so it must not be used after this call.
		renderOnce(gl, batch, null);
		
		if (legacy)
		{
			gl.glDisable(cubeMap.target);
		}
	}
	
	/**
	 * Writes an axis-aligned box into the given batch.
	 * 
	 * <p>When {@code lights} or {@code offset} is given, 24 vertices (four per face, with
	 * face normals and texture coordinates scaled by {@code offset}) and two triangles
	 * per face are written. Otherwise the 8 corners are written, followed by either two
	 * triangles per face ({@code lines == true}) or one index pair per edge.
	 * 
	 * @param batch Output batch.
	 * @param box The axis-aligned bounds to represent.
	 * @param lines {@code true} for triangles; {@code false} for edges (8-corner form only).
	 * @param offset Texture coordinate scale per axis (nullable).
	 * @param colour Optional per-vertex colour byte array (nullable).
	 * @param lights Lighting parameters (nullable).
	 */
	public static void putBox(Batch batch, Box box, boolean lines, Vec3 offset, byte[] colour, Lights<?> lights)
	{
		// Offsetting from the current vertex count lets a box follow other shapes in the same
		// batch.
		int firstVertex = batch.getNumVerticesWritten();
		boolean multiFace = lights != null || offset != null;
		
		Vec3 min = box.getMin();
		Vec3 max = box.getMax();
		
		// Cache these values because they will be used often:
		final float minx = min.x;
		final float miny = min.y;
		final float minz = min.z;
		final float maxx = max.x;
		final float maxy = max.y;
		final float maxz = max.z;
			
		float x = 1.0f;
		float y = 1.0f;
		float z = 1.0f;
		
		// offset scales the texture range per axis: the X faces take z for u, the Z faces take x,
		// and the top and bottom take x and z; y sets v on the side faces.
		if (offset != null)
		{
			x = offset.x;
			y = offset.y;
			z = offset.z;
		}
		
		if (multiFace)
		{
			// Write 24 verts, 4 per face with their own normal and tex coords
	    
			// X = maxx
			batch.putVertex(Batch.pos(maxx, maxy, maxz), Batch.uv(0, y), Batch.scratchNormal(1, 0, 0), colour);
			batch.putVertex(Batch.pos(maxx, miny, maxz), Batch.uv(0, 0), Batch.scratchNormal(1, 0, 0), colour);
			batch.putVertex(Batch.pos(maxx, miny, minz), Batch.uv(z, 0), Batch.scratchNormal(1, 0, 0), colour);
			batch.putVertex(Batch.pos(maxx, maxy, minz), Batch.uv(z, y), Batch.scratchNormal(1, 0, 0), colour);
			
			// Z = minz
			batch.putVertex(Batch.pos(maxx, maxy, minz), Batch.uv(0, y), Batch.scratchNormal(0, 0, -1), colour);
			batch.putVertex(Batch.pos(maxx, miny, minz), Batch.uv(0, 0), Batch.scratchNormal(0, 0, -1), colour);
			batch.putVertex(Batch.pos(minx, miny, minz), Batch.uv(x, 0), Batch.scratchNormal(0, 0, -1), colour);
			batch.putVertex(Batch.pos(minx, maxy, minz), Batch.uv(x, y), Batch.scratchNormal(0, 0, -1), colour);
			
			// X = minx
			batch.putVertex(Batch.pos(minx, maxy, minz), Batch.uv(0, y), Batch.scratchNormal(-1, 0, 0), colour);
			batch.putVertex(Batch.pos(minx, miny, minz), Batch.uv(0, 0), Batch.scratchNormal(-1, 0, 0), colour);
			batch.putVertex(Batch.pos(minx, miny, maxz), Batch.uv(z, 0), Batch.scratchNormal(-1, 0, 0), colour);
			batch.putVertex(Batch.pos(minx, maxy, maxz), Batch.uv(z, y), Batch.scratchNormal(-1, 0, 0), colour);
			
			// Z = maxz
			batch.putVertex(Batch.pos(minx, maxy, maxz), Batch.uv(0, y), Batch.scratchNormal(0, 0, 1), colour);
			batch.putVertex(Batch.pos(minx, miny, maxz), Batch.uv(0, 0), Batch.scratchNormal(0, 0, 1), colour);
			batch.putVertex(Batch.pos(maxx, miny, maxz), Batch.uv(x, 0), Batch.scratchNormal(0, 0, 1), colour);
			batch.putVertex(Batch.pos(maxx, maxy, maxz), Batch.uv(x, y), Batch.scratchNormal(0, 0, 1), colour);
			
			// Top (Y = maxy)
			batch.putVertex(Batch.pos(minx, maxy, minz), Batch.uv(0, z), Batch.scratchNormal(0, 1, 0), colour);
			batch.putVertex(Batch.pos(minx, maxy, maxz), Batch.uv(0, 0), Batch.scratchNormal(0, 1, 0), colour);
			batch.putVertex(Batch.pos(maxx, maxy, maxz), Batch.uv(x, 0), Batch.scratchNormal(0, 1, 0), colour);
			batch.putVertex(Batch.pos(maxx, maxy, minz), Batch.uv(x, z), Batch.scratchNormal(0, 1, 0), colour);
			
			// Bottom (Y = miny)
			batch.putVertex(Batch.pos(minx, miny, maxz), Batch.uv(0, z), Batch.scratchNormal(0, -1, 0), colour);
			batch.putVertex(Batch.pos(minx, miny, minz), Batch.uv(0, 0), Batch.scratchNormal(0, -1, 0), colour);
			batch.putVertex(Batch.pos(maxx, miny, minz), Batch.uv(x, 0), Batch.scratchNormal(0, -1, 0), colour);
			batch.putVertex(Batch.pos(maxx, miny, maxz), Batch.uv(x, z), Batch.scratchNormal(0, -1, 0), colour);
		}
		else
		{
			// Write 8 verts
			// Corners at X = maxx
			batch.putVertex(Batch.pos(maxx, miny, maxz), null, null, colour);
			batch.putVertex(Batch.pos(maxx, maxy, maxz), null, null, colour);
			batch.putVertex(Batch.pos(maxx, miny, minz), null, null, colour);
			batch.putVertex(Batch.pos(maxx, maxy, minz), null, null, colour);
			
			// Corners at X = minx
			batch.putVertex(Batch.pos(minx, miny, minz), null, null, colour);
			batch.putVertex(Batch.pos(minx, maxy, minz), null, null, colour);
			batch.putVertex(Batch.pos(minx, miny, maxz), null, null, colour);
			batch.putVertex(Batch.pos(minx, maxy, maxz), null, null, colour);
		}
		
		// Set indices: two triangles per face, or one index pair per edge
		if (multiFace)
		{
			// Each face's four vertices are consecutive, so each quad starts four past the
			// previous one.
			for (int face = 0; face < 6; ++face)
			{
				batch.putQuadAsTriangles(firstVertex, firstVertex + 1, firstVertex + 2, firstVertex + 3);
				
				firstVertex += 4;
			}
		}
		else
		{
		    if (lines)
		    {
			// X+
			batch.putQuadAsTriangles(firstVertex, firstVertex + 2, firstVertex + 3, firstVertex + 1);

			// Z-
			batch.putQuadAsTriangles(firstVertex + 2, firstVertex + 4, firstVertex + 5, firstVertex + 3);

			// X-
			batch.putQuadAsTriangles(firstVertex + 4, firstVertex + 6, firstVertex + 7, firstVertex + 5);

			// Z+
			batch.putQuadAsTriangles(firstVertex + 6, firstVertex, firstVertex + 1, firstVertex + 7);

			// Y+
			batch.putQuadAsTriangles(firstVertex + 1, firstVertex + 3, firstVertex + 5, firstVertex + 7);

			// Y-
			batch.putQuadAsTriangles(firstVertex, firstVertex + 6, firstVertex + 4, firstVertex + 2);
		    }
		    else
		    {
			// Pairs (0, 1), (2, 3), (4, 5), (6, 7) are the four vertical edges.
			batch.putIndex(firstVertex);
			batch.putIndex(firstVertex + 1);
			batch.putIndex(firstVertex + 2);
			batch.putIndex(firstVertex + 3);
			batch.putIndex(firstVertex + 4);
			batch.putIndex(firstVertex + 5);
			batch.putIndex(firstVertex + 6);
			batch.putIndex(firstVertex + 7);
			
			// Bottom loop, then top loop: 12 edges, 24 indices in all.
			batch.putIndex(firstVertex);
			batch.putIndex(firstVertex + 2);
			
			batch.putIndex(firstVertex + 2);
			batch.putIndex(firstVertex + 4);
			
			batch.putIndex(firstVertex + 4);
			batch.putIndex(firstVertex + 6);
			
			batch.putIndex(firstVertex + 6);
			batch.putIndex(firstVertex);
			
			batch.putIndex(firstVertex + 1);
			batch.putIndex(firstVertex + 3);
			
			batch.putIndex(firstVertex + 3);
			batch.putIndex(firstVertex + 5);
			
			batch.putIndex(firstVertex + 5);
			batch.putIndex(firstVertex + 7);
			
			batch.putIndex(firstVertex + 7);
			batch.putIndex(firstVertex + 1);
		    }
		}
	}
	
	/**
	 * Writes a circle lying in the XZ plane into the given batch: {@code levelOfDetail}
	 * rim vertices followed by the centre vertex.
	 * 
	 * @param batch Output batch.
	 * @param radius Radius of the circle.
	 * @param levelOfDetail Number of segments around the circle.
	 * @param lines {@code true} to emit a triangle fan; {@code false} to emit the outline
	 *              plus spokes to the centre as lines.
	 * @param orientation Y component of the normals; its sign selects the winding.
	 * @param center Centre position of the circle.
	 */ 
	public static void putCircle(Batch batch, float radius, int levelOfDetail, boolean lines, int orientation, Vec3 center)
	{
		// Indices are offset by the vertices already in the batch, so several shapes can share one
		// batch.
		int firstVertex = batch.getNumVerticesWritten();
		
		final float cx = center.x;
		final float cy = center.y;
		final float cz = center.z;
		final float theta = 6.2831855f / levelOfDetail;
		
		for (int t = 0; t < levelOfDetail; ++t)
		{
			final float angle = t * theta;
			final float x = MathFunc.cos(angle);
			final float y = -MathFunc.sin(angle);
			// y holds -sin and is laid along Z. The UV maps [-1, 1] onto [0, 1]: angle 0 gives
			// position (cx + radius, cy, cz) and UV (1, 0.5).
			batch.putVertex(Batch.pos(cx + x * radius, cy, cz + y * radius), Batch.uv(x / 2 + 0.5f, 0.5f - y / 2), Batch.scratchNormal(0, orientation, 0), null);
		}
		batch.putVertex(Batch.pos(cx, cy, cz), Batch.uv(0.5f, 0.5f), Batch.scratchNormal(0, orientation, 0), null);
		
		if (lines)
		{
			for (int t = 0; t < levelOfDetail; ++t)
			{
				// Winding depends on which way the circle faces:
				batch.putIndex(firstVertex + levelOfDetail);
				if (orientation > 0)
				{
					batch.putIndex(firstVertex + t);
					// % wraps the last segment back to rim vertex 0.
					batch.putIndex(firstVertex + (t + 1) % levelOfDetail);
				}
				else
				{
					batch.putIndex(firstVertex + (t + 1) % levelOfDetail);
					batch.putIndex(firstVertex + t);
				}
			}
		}
		else
		{
			// Closing segment from the last rim vertex back to the first, then one pair per pair
			// of neighbours.
			batch.putIndex(firstVertex + levelOfDetail - 1);
			batch.putIndex(firstVertex);
			
			for (int idx = 1; idx < levelOfDetail; ++idx)
			{
				batch.putIndex(firstVertex + idx - 1);
				batch.putIndex(firstVertex + idx);
			}
			
			// Spokes from the centre to each rim vertex
			for (int idx = 0; idx < levelOfDetail; ++idx)
			{
				batch.putIndex(firstVertex + levelOfDetail);
				batch.putIndex(firstVertex + idx);
			}
		}
	}
	
	/**
	 * Writes a cylinder (or truncated cone) into the given batch: two rings of
	 * {@code levelOfDetail + 1} vertices (bottom, then top), optionally followed by the
	 * cap circles.
	 * 
	 * @param batch Output batch.
	 * @param bottom Position of the bottom centre of the cylinder.
	 * @param radiusBottom Radius at the bottom end.
	 * @param radiusTop Radius at the top end.
	 * @param height Length along the Y-axis from {@code bottom} to the top end.
	 * @param levelOfDetail Number of segments around the circumference.
	 * @param lines {@code true} for a filled mesh; {@code false} for lines.
	 * @param caps {@code true} to include top and bottom cap circles.
	 */ 
	public static void putCylinder(Batch batch, Vec3 bottom, float radiusBottom, float radiusTop, float height, int levelOfDetail, boolean lines, boolean caps)
	{
		int firstVertex = batch.getNumVerticesWritten();
		
		final float cx = bottom.x;
		final float cy = bottom.y;
		final float cz = bottom.z;
		final float theta = 6.2831855f / levelOfDetail;
		final float radiusDelta = radiusTop - radiusBottom;
		// Slope of the side normal: a cone narrowing upward tilts its normals up. Example: radii 2
		// and 1 over height 1 give delta -1 and slope 1. A zero height makes it infinite, or NaN
		// when both radii are equal.
		final float diagSlope = -radiusDelta / height;
		
		// Two rings of levelOfDetail+1 vertices each; index = ring * (levelOfDetail+1) + col.
		// Ring 0 = bottom, ring 1 = top.
		final float sStep = 1f / levelOfDetail;
		float radius = radiusBottom;
		float y = 0f;
		float t = 0f;
		// y, t and radius advance after each ring in the loop header, so ring 1 sits at height
		// with radiusTop and t = 1.
		for (int level = 0; level <= 1; ++level, t += 1f, y += height, radius += radiusDelta)
		{
			float s = 0f;
			// col == levelOfDetail repeats col 0's position with s = 1 for the texture seam.
			for (int col = 0; col <= levelOfDetail; ++col, s += sStep)
			{
				final float angle = col * theta;
				final float x = MathFunc.cos(angle);
				final float z = -MathFunc.sin(angle);
				batch.putVertex(Batch.pos(cx + x * radius, cy + y, cz + z * radius), Batch.uv(s, t), Batch.scratchNormal(x, diagSlope, z), null);
			}
		}
		
		if (lines)
		{
			// Runs once: side triangles join ring 0 to ring 1. v + 1 reaches at most the seam
			// vertex, so no wrap is needed.
			for (int level = 0; level <= 0; ++level)
			{
				int base = firstVertex + level * (levelOfDetail + 1);
				for (int col = 0; col < levelOfDetail; ++col)
				{
					int v = base + col;
					int next = levelOfDetail + 1 + v;
					batch.putIndex(v);
					batch.putIndex(v + 1);
					batch.putIndex(next);
					
					batch.putIndex(v + 1);
					batch.putIndex(next + 1);
					batch.putIndex(next);
				}
			}
		}
		else
		{
			for (int level = 0; level <= 1; ++level)
			{
				int base = firstVertex + level * (levelOfDetail + 1);
				for (int col = 0; col < levelOfDetail; ++col)
				{
					int v = base + col;
					int next = levelOfDetail + 1 + v;
					batch.putIndex(v);
					batch.putIndex(v + 1);
					// Vertical edges only once, from the bottom ring
					if (level <= 0)
					{
						batch.putIndex(v);
						batch.putIndex(next);
					}
				}
			}
		}
		
		if (caps)
		{
			Vec3 pos = MemoryAllocator.allocVec3();
			
			pos.set(cx, cy, cz);
			// The bottom cap gets orientation -1 and the top +1, which sets both the normal's sign
			// and the winding. putCircle reads the vertex count itself, so its indices land after
			// the side vertices.
			putCircle(batch, radiusBottom, levelOfDetail, lines, -1, pos);
			
			pos.y += height;
			putCircle(batch, radiusTop, levelOfDetail, lines, 1, pos);
			
			MemoryAllocator.free(pos);
		}
	}
	
	public static void putLine(Batch batch, Vec3 a, Vec3 b, byte[] colour)
	{
		int firstVertex = batch.getNumVerticesWritten();
		
		batch.putVertex(Batch.pos(a.x, a.y, a.z), null, null, colour);
		batch.putVertex(Batch.pos(b.x, b.y, b.z), null, null, colour);
		
		batch.putIndex(firstVertex);
		batch.putIndex(firstVertex + 1);
	}
	
	/**
	 * Writes a UV sphere into the given batch: {@code sliceSegments + 1} rings of
	 * {@code stackSegments + 1} vertices each, the first and last vertex of a ring sharing
	 * a position at the texture seam.
	 * 
	 * @param batch Output batch.
	 * @param center Centre position of the sphere.
	 * @param radius Radius of the sphere.
	 * @param stackSegments Number of segments around each ring.
	 * @param sliceSegments Number of rings from pole to pole; halved when
	 *                      {@code hemisphere} is set.
	 * @param lines {@code true} for a filled triangle mesh; {@code false} for lines.
	 * @param hemisphere {@code true} to write only half of the sphere.
	 * @param rotated {@code true} to start at the equator instead of the top pole, so a
	 *                hemisphere covers the lower half.
	 * @param colour Optional per-vertex colour byte array (nullable).
	 */ 
	public static void putSphere(Batch batch, Vec3 center, float radius, int stackSegments, int sliceSegments, boolean lines, boolean hemisphere, boolean rotated, byte[] colour)
	{
		int firstVertex = batch.getNumVerticesWritten();
		
		// Local copy of center coords
		final float cx = center.x;
		final float cy = center.y;
		final float cz = center.z;
		
		if (hemisphere)
		{
			sliceSegments /= 2;
		}
		
		final float stackStep = 1f / stackSegments;
		final float sliceStep = 1f / sliceSegments;
		
		// Angle between rings: spans PI, or PI/2 for a hemisphere.
		final float theta0 = (hemisphere? 0.5f : 1.0f) * MathFunc.PI / sliceSegments;
		// Angle between the vertices of a ring.
		final float theta1 = 6.2831855f / stackSegments;
		
		float t = 1f; // t, the vertical axis of the UV layout, spans top->bottom
		for (int level = 0; level <= sliceSegments; ++level, t -= sliceStep)
		{
			// With rotated the first ring sits at π/2 (y = 0, the equator) and the rings go down
			// to the bottom pole; otherwise ring 0 is the top pole (y = 1).
			final float tiltAngle = (rotated? 1.5707964f : 0f) + level * theta0;
			// The sine of the tilt is the ring's radius as a fraction of the sphere radius; it is
			// 0 at a pole, so all of that ring's vertices coincide.
			final float vertAngle = MathFunc.sin(tiltAngle);
			final float y = MathFunc.cos(tiltAngle); // Ring height
			
			float s = 0f;
			// Each ring has stackSegments + 1 vertices; the last repeats the first position with s
			// = 1, so the texture seam has its own vertices.
			for (int slice = 0; slice <= stackSegments; ++slice, s += stackStep)
			{
				final float sliceTheta = slice * theta1;
				final float x = MathFunc.cos(sliceTheta) * vertAngle;
				final float z = -MathFunc.sin(sliceTheta) * vertAngle;

				batch.putVertex(Batch.pos(x * radius + cx, y * radius + cy, z * radius + cz), Batch.uv(s, t), Batch.normalizeVec3(x, y, z), colour);
			}
		}
		if (lines)
		{
			for (int level = 0; level < sliceSegments; ++level)
			{
				// c is the start of ring level; cNext is the same column one ring further on.
				int c = firstVertex + (level * (stackSegments + 1));
				int cNext = stackSegments + 1 + c;
				
				for (int slice = 0; slice < stackSegments; ++slice)
				{
					// Two triangles per quad
					batch.putIndex(c);
					batch.putIndex(cNext);
					batch.putIndex(c + 1);
					++c;
					batch.putIndex(c);
					batch.putIndex(cNext);
					batch.putIndex(cNext + 1);
					++cNext;
				}
			}
		}
		else
		{
			for (int level = 0; level < sliceSegments; ++level)
			{
				int c = firstVertex + (level * (stackSegments + 1));
				int cNext = stackSegments + 1 + c;
				
				for (int slice = 0; slice < stackSegments; ++slice)
				{
					batch.putIndex(c);
					batch.putIndex(c + 1);
					
					batch.putIndex(c);
					batch.putIndex(cNext);
					++c;
					++cNext;
				}
			}
		}
	}
	
	public static void renderOnce(IGL gl, Batch batch, Lights<?> lights)
	{
		batch.render(gl, batch.hasTexCoords(), false, false, lights);
		// The batch is freed straight after drawing and must not be used again.
		batch.free();
	}
	
	public static void renderOnce(IGL gl, Batch batch, Color4 colour, Lights<?> lights)
	{
		GLc gl_ = gl.getGLc();
		if (colour != null)
		{
			gl_.setColor(colour);
		}
		
		batch.render(gl, batch.hasTexCoords(), false, false, lights);
		
		if (colour != null)
		{
			// Resets the colour to white, not to whatever was set before the call.
			gl_.setColor(Color4.white);
		}
		batch.free();
	}
	
	public static void renderOnce(Renderer renderer, Batch batch)
	{
		renderOnce(renderer, batch, null);
	}
	
	public static void renderOnce(Renderer renderer, Batch batch, Lights<?> lights)
	{
		renderer.render(batch, null, batch.hasTexCoords(), false, lights, 1);
		batch.free();
	}
	
	public static void reserveBox(Batch batch, boolean lines, Vec3 offset, Lights<?> lights)
	{
		final boolean simple = offset == null && lights == null;
		
		// Must pick the same form as putBox: 8 corners only when neither offset nor lights is
		// given, else 24 face vertices. Indices are 36 for triangles, or 24 for the 12 edge pairs
		// of the corner form.
		batch.reserve(simple? 8 : 24, (simple? (lines? 36 : 24) : 36), ((lines || !simple)? 4 : 1));
	}
	
	public static void reserveCircle(Batch batch, int levelOfDetail, boolean lines)
	{
		// putCircle writes n rim vertices plus the centre, with 3n fan indices or 4n line indices
		// (outline pairs plus one spoke pair per rim vertex).
		batch.reserve((levelOfDetail + 1) * 3, (lines? levelOfDetail * 3 : (levelOfDetail << 1) << 1), (lines? 4 : 1));
	}
	
	public static void reserveCylinder(Batch batch, int levelOfDetail, boolean lines, boolean caps)
	{
		// For n segments the side has two rings of n + 1 vertices and 6n indices in either mode:
		// two triangles per column, or three edge pairs per column (ring edge and vertical edge on
		// the bottom ring, ring edge on the top). * binds before <<, so n = 8 gives 48 both ways.
		// The two circle reservations match the two cap circles putCylinder writes.
		batch.reserve((levelOfDetail + 1) * 2 * 3, (lines? (levelOfDetail * 1 << 1) * 3 : levelOfDetail * 3 << 1), (lines? 4 : 1));
		if (caps)
		{
			reserveCircle(batch, levelOfDetail, lines);
			reserveCircle(batch, levelOfDetail, lines);
		}
	}
	
	public static void reserveLine(Batch batch)
	{
		batch.reserve(2, 2, 1);
	}
	
	/**
	 * Reserves vertex and index capacity in the batch for one sphere written by
	 * {@link #putSphere putSphere} with the same arguments.
	 */ 
	public static void reserveSphere(Batch batch, int vertical, int horizontal, boolean lines, boolean hemisphere)
	{
		if (hemisphere)
		{
			// Integer halving, as in putSphere, so the reserved counts agree with what it writes;
			// an odd value drops one ring.
			horizontal /= 2;
		}
		// With h rings (after halving) and v segments, putSphere writes (h + 1)(v + 1) vertices
		// and 6hv triangle indices or 4hv line indices, which are the index terms here. Example: v
		// = 16, h = 8 gives 153 vertices and 768 or 512 indices.
		batch.reserve((horizontal + 1) * (vertical + 1) * 3, (lines? (horizontal * vertical << 1) * 3 : horizontal * vertical << 1 << 1), (lines? 4 : 1));
	}
}
