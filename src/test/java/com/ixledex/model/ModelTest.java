/*
 * Checks that the SkinnedArm model moves its skinned and key-framed meshes on update, and that the
 * volumes a mesh and a model report follow their children's visibility. The triangle and model
 * helpers build a one-triangle mesh and a one-material model to hold it. The volume test lifts the
 * children 20 units and reads the top of each volume, converted to an axis-aligned box.
 */
package com.ixledex.model;

import static org.junit.Assert.assertTrue;

import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

import org.junit.Test;

public class ModelTest
{
	@Test
	public void updateMovesSkinnedVerticesAndKeyFramedMeshes()
	{
		SkinnedArm.assertArm(SkinnedArm.build(AssetManager.create()));
	}

	/** One unit triangle. */
	private static Mesh triangle()
	{
		final VertexData v = new VertexData();
		v.positions = new Vec3Array(3);
		v.positions.set(1, new Vec3(1, 0, 0));
		v.positions.set(2, new Vec3(0, 1, 0));
		final Faces faces = new Faces(1);
		// One face over vertices 0, 1 and 2, added as geometry with material key 0.
		faces.set(0, new Face().set(0, 1, 2));
		final Mesh mesh = new Mesh();
		mesh.addGeometry(new GeometryData(new FaceData(faces, v), 0));
		return mesh;
	}

	private static Model model(Mesh mesh)
	{
		final Model model = new Model(AssetManager.create());
		model.addMaterial(new MaterialStandard("paint"));
		model.getMeshes().add(mesh);
		return model;
	}

	@Test
	public void hidingAChildShrinksEveryVisibleVolume()
	{
		// a triangle with a child model and a child mesh, each a triangle 20 above it
		final Transform up = new Transform().setPosition(new Vec3(0, 20, 0));
		final Mesh mesh = triangle();
		final Mesh childMesh = triangle();
		childMesh.setTransform(up);
		mesh.addChild(childMesh);
		final Model model = model(mesh);
		final Model child = model(triangle());
		child.setTransform(up);
		model.addChild(child);
		// The same checks run with the children shown and then hidden, with an update between
		// setting visibility and reading the volumes.
		for (boolean shown : new boolean[] { true, false })
		{
			child.setVisible(shown);
			childMesh.setVisible(shown);
			model.update(0L);
			for (VolumeType type : new VolumeType[] { VolumeType.BOX, VolumeType.SPHERE, VolumeType.CYLINDER, VolumeType.CAPSULE })
			{
				final int options = VolumeOptions.axisAlignedVisible(type);
				for (IBoundable asked : new IBoundable[] { mesh, model })
				{
					// Shown, the lifted triangles reach y 20 to 21, so the top passes 20; hidden,
					// only the root triangle counts and the top stays under 3, a margin that
					// leaves room for a sphere, cylinder or capsule bounding more than the
					// triangle.
					final float top = Volumes.convertToBox(new Box(new Vec3(), new Vec3()), asked.getVolume(options)).getMax().y;
					assertTrue(type + " of " + asked.getClass().getSimpleName() + " shown " + shown + " top " + top, shown ? top > 20 : top < 3);
				}
			}
		}
		// with the children still hidden, asking for culled objects too keeps them apart from the visible ones
		final int nonCulled = 0x40;
		for (IBoundable asked : new IBoundable[] { mesh, model })
		{
			// With the extra option, the box of all objects still reaches the hidden children
			// above 20, while the visible-only box stays under 3, so the two results are kept
			// apart.
			final float all = Volumes.convertToBox(new Box(new Vec3(), new Vec3()), asked.getVolume(VolumeOptions.axisAligned(VolumeType.BOX) | nonCulled)).getMax().y;
			final float visible = Volumes.convertToBox(new Box(new Vec3(), new Vec3()), asked.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.BOX) | nonCulled)).getMax().y;
			assertTrue(asked.getClass().getSimpleName() + " all " + all + " visible " + visible, all > 20 && visible < 3);
		}
	}
}
