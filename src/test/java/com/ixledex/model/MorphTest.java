/*
 * Builds a triangle whose vertex data carries three morph frames and plays a 2-second animation on
 * its model. At 1.5 s it checks that the geometry sits half way between the second and third frame
 * and that the mesh volume moved with it.
 */
package com.ixledex.model;

import static org.junit.Assert.assertEquals;

import com.ixledex.animation.Animation;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

import org.junit.Test;

public class MorphTest
{
	/**
	 * The triangle is lifted by lift in y, so its box spans lift to lift + 1.
	 */
	private static VertexData frame(float lift)
	{
		final VertexData v = new VertexData();
		v.positions = new Vec3Array(3);
		v.positions.set(0, new Vec3(0, lift, 0));
		v.positions.set(1, new Vec3(1, lift, 0));
		v.positions.set(2, new Vec3(0, 1 + lift, 0));
		return v;
	}

	@Test
	public void morphFramesPlayWithTheModelsAnimation()
	{
		// a triangle keyed at rest at 0 s, lifted by 2 at 1 s and by 3 at 2 s
		final VertexData rest = frame(0);
		rest.morph = new MorphData();
		rest.morph.addFrame(0, frame(0));
		rest.morph.addFrame(1, frame(2));
		rest.morph.addFrame(2, frame(3));
		final Faces faces = new Faces(1);
		faces.set(0, new Face().set(0, 1, 2));
		final Mesh mesh = new Mesh();
		mesh.name = "flag";
		mesh.addGeometry(new GeometryData(new FaceData(faces, rest), 0));
		final Model model = new Model(AssetManager.create());
		model.addMaterial(new MaterialStandard("paint"));
		model.getMeshes().add(mesh);
		final Animation wave = new Animation();
		wave.name = "wave";
		wave.end = 2;
		model.addAnimation(wave);
		model.getAnimationContext().setAnimation(wave);
		// The update at time 0 starts the animation, and the update at 1500 ms then lands 1.5 s
		// into it.
		model.update(0L);

		model.update(1500L);

		final GeometryData geometry = mesh.getGeometries().get(0);
		// 1.5 s lies half way between the keys at 1 and 2, so t is 0.5 and vertex 1 is lifted to 2
		// + 0.5 × (3 − 2) = 2.5.
		assertEquals(0.5f, geometry.getVertexDataRange().getT(), 1e-6f);
		assertEquals(new Vec3(1, 2.5f, 0), geometry.getVertexDataRange().getValue(new VertexData()).positions.get(1, new Vec3()));
		// so does the mesh's volume
		final Box box = Volumes.asBox(mesh.getVolume(VolumeOptions.axisAligned(VolumeType.BOX)));
		// The box spans the interpolated triangle, from y 2.5 to 2.5 + 1 = 3.5.
		assertEquals(2.5f, box.getMin().y, 1e-6f);
		assertEquals(3.5f, box.getMax().y, 1e-6f);
	}
}
