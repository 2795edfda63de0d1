package com.ixledex.model.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.SkinnedArm;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;

import org.junit.Test;

public class OptimizerTest
{
	@Test
	public void animatedModelKeepsWhatMoves()
	{
		final Model model = SkinnedArm.build(AssetManager.create());
		Optimizer.getBestOptions(model).optimize(model);
		SkinnedArm.assertArm(model);
	}

	@Test
	public void staticModelIsBakedIntoOneMeshPerMaterial()
	{
		final Model model = SkinnedArm.build(AssetManager.create());
		// the same look as "skin", so the two materials are one
		model.getMaterial("paint").getSurfaceDefault().diffuse.set(1, 1, 1);
		Optimizer.getBestOptions(false).optimize(model);

		assertEquals(0, model.getNumAnimations());
		assertNull(model.skeleton);
		assertEquals(1, model.getNumMaterials());
		assertEquals(1, model.getMeshes().size());
		final Mesh mesh = model.getMeshes().get(0);
		assertNull(mesh.getTransforms());
		final GeometryData geometry = mesh.getGeometries().get(0);
		assertEquals(3, geometry.getFaceData().faces.getNumFaces());
		// the flag's vertices follow the arm's, moved by its first key
		assertEquals(7, geometry.getVertices().positions.length);
		assertEquals(new Vec3(3, 1, 1), geometry.getVertices().positions.get(6, new Vec3()));
	}

	@Test
	public void mergedGeometriesKeepVertexColors()
	{
		final Model model = new Model(AssetManager.create());
		for (int i = 0; i < 2; i++)
		{
			final VertexData v = new VertexData();
			// the fourth vertex is used by no face, so the merged geometry is trimmed too
			v.positions = new Vec3Array(4);
			v.colors = new VecByteArray(4, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, (byte) (12 + i), 0, 0, 0, 0 });
			final Mesh mesh = new Mesh();
			mesh.addGeometry(new GeometryData(new FaceData(new Faces(new int[] { 0, 1, 2 }), v), 0));
			model.getMeshes().add(mesh);
		}
		final Optimizer optimizer = new Optimizer();
		optimizer.setMergeMeshPerMaterialId(true);
		optimizer.optimize(model);

		final VertexData merged = model.getMeshes().get(2).getGeometries().get(0).getVertices();
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13 }, merged.colors.raw());
	}
}
