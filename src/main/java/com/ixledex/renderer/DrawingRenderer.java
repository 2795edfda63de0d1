/*
 * Connects a Drawing to its per-drawing ShapeBatchCache, which is created lazily in
 * drawing.hwData. bv gathers positions from the point and line batches and stores an oriented
 * volume for each requested type when any positions exist. render fetches the same two batches and
 * draws each one with the drawing's transform.
 */
package com.ixledex.renderer;

import app.render.ShapeBatchCache;
import com.ixledex.drawing.Drawing;
import com.ixledex.drawing.ShapeType;
import com.ixledex.math.Vec3Array;
import com.ixledex.visibility.VolumeComputer;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

public final class DrawingRenderer {

	private DrawingRenderer() { }
	
	private static ShapeBatchCache getOrCreateHwData(Drawing drawing) {
		if (drawing.hwData == null) drawing.hwData = new ShapeBatchCache();
		return (ShapeBatchCache) drawing.hwData; }
	
	/**
	 * Flags are tested per volume type, so any combination computes several volumes from the same
	 * merged positions; with no type requested, no batch is fetched.
	 */
	public static void bv(Drawing drawing, int volumeTypeFlags) {
		final boolean computeBox      = VolumeOptions.isOfType(volumeTypeFlags, VolumeType.BOX     );
		final boolean computeSphere   = VolumeOptions.isOfType(volumeTypeFlags, VolumeType.SPHERE  );
		final boolean computeCylinder = VolumeOptions.isOfType(volumeTypeFlags, VolumeType.CYLINDER);
		final boolean computeCapsule  = VolumeOptions.isOfType(volumeTypeFlags, VolumeType.CAPSULE );
		if (false == (computeBox || computeSphere || computeCylinder || computeCapsule)) return;
		
		final Batch pointBatch; {
			final Object batch = getOrCreateHwData(drawing).getBatch(drawing, ShapeType.Point);
			pointBatch  = batch == null ? null : (Batch) batch;
		}
		final Batch lineBatch; {
			final Object batch = getOrCreateHwData(drawing).getBatch(drawing, ShapeType.Line );
			lineBatch  = batch == null ? null : (Batch) batch;
		}
		Vec3Array pointsVertices;
		if (pointBatch == null) pointsVertices = null;
		else pointsVertices = pointBatch.getPositions();
		final Vec3Array lineVertices;
		if (lineBatch == null) lineVertices = null;
		else lineVertices = lineBatch.getPositions();
		
		// When both are present, the raw floats are concatenated points first; for example, 6
		// point floats and 12 line floats give an 18-float array. With only lines, the line array
		// is used as is. With neither, no volume is set and earlier volumes stay untouched.
		if (pointsVertices != null && lineVertices != null) {
			final float[] pointPos = pointsVertices.raw();
			final float[] linePos =  lineVertices.raw();
			final int pointSize = pointPos.length;
			final int lineSize  =  linePos.length;
			final float[] allPos = new float[pointSize+lineSize];
			System.arraycopy(pointPos, 0, allPos, 0, pointSize);
			System.arraycopy( linePos, 0, allPos, pointSize,  lineSize);
			pointsVertices = new Vec3Array(allPos); }
		else if (pointsVertices == null)
			pointsVertices = lineVertices;
		
		if (pointsVertices != null) {
			if (computeBox     ) drawing.setOrientedVolume(VolumeType.BOX     , VolumeComputer.compute(VolumeType.BOX     , pointsVertices));
			if (computeSphere  ) drawing.setOrientedVolume(VolumeType.SPHERE  , VolumeComputer.compute(VolumeType.SPHERE  , pointsVertices));
			if (computeCylinder) drawing.setOrientedVolume(VolumeType.CYLINDER, VolumeComputer.compute(VolumeType.CYLINDER, pointsVertices));
			if (computeCapsule ) drawing.setOrientedVolume(VolumeType.CAPSULE , VolumeComputer.compute(VolumeType.CAPSULE , pointsVertices)); }
	}

	public static void render(Renderer renderer, Drawing drawing) {
		// The cache is created before the visibility test, so even hidden drawings get one;
		// batches are fetched again on each call and kept in the cache's fields.
		final ShapeBatchCache hwData = getOrCreateHwData(drawing);
		if (drawing.isVisibleAndNotCulled() == false) return;
		hwData.pointBatch = (Batch) hwData.getBatch(drawing, ShapeType.Point);
		hwData.lineBatch  = (Batch) hwData.getBatch(drawing, ShapeType.Line );
		if (hwData.pointBatch != null) renderer.render(hwData.pointBatch, drawing.getTransform(), false, false, null, 1);
		if (hwData.lineBatch  != null) renderer.render(hwData.lineBatch, drawing.getTransform(), false, false, null, 1);
	}
}
