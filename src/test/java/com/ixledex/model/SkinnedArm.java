package com.ixledex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixledex.IxleDex;
import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.Stream;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;
import com.ixledex.threading.WorkerQueue;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The model the model tests use: a quad "arm" skinned to a joint "root" (bottom vertices) and its
 * child "tip" (top vertices), and a triangle "flag" moved by mesh key frames. The animation "wave"
 * lifts the tip from z 0 to 4 and slides the flag from x 3 to 5, both over 2 seconds.
 */
public final class SkinnedArm
{
	private SkinnedArm()
	{
	}

	public static Model build(AssetManager assets)
	{
		final Model model = new Model(assets);
		model.name = "arm";
		model.addMaterial(new MaterialStandard("skin"));
		final MaterialStandard paint = new MaterialStandard("paint");
		paint.getSurfaceDefault().diffuse.set(1, 0, 0);
		model.addMaterial(paint);

		final Mesh arm = mesh("arm", 0, new float[] { 0, 0, 0, 1, 0, 0, 1, 2, 0, 0, 2, 0 }, new int[] { 0, 1, 2, 0, 2, 3 });
		final SkinData skin = new SkinData(4);
		for (int i = 0; i < 4; i++)
			skin.skinVertices.set(i, 0, i < 2 ? 0 : 1, 1f);
		arm.getGeometries().get(0).getVertices().skin = skin;
		final Mesh flag = mesh("flag", 1, new float[] { 0, 0, 1, 1, 0, 1, 0, 1, 1 }, new int[] { 0, 1, 2 });
		final KeyFrame<Transform> slide = new KeyFrame<Transform>();
		slide.insert(0, new Transform().setPosition(new Vec3(3, 0, 0)));
		slide.insert(2, new Transform().setPosition(new Vec3(5, 0, 0)));
		flag.setTransforms(slide);
		model.getMeshes().add(arm);
		model.getMeshes().add(flag);

		model.skeleton = new Skeleton(new JointMotion(JointMotion.BIND_POSE, new Joint[] { joint("root", -1), joint("tip", 0, 0, 0) }));
		model.skeleton.makeBindPoseMatrices();
		final Animation wave = new Animation();
		wave.name = "wave";
		wave.end = 2;
		model.addAnimation(wave, new JointMotion("wave", new Joint[] { joint("root", -1), joint("tip", 0, 0, 4) }));
		model.getAnimationContext().setAnimation(wave);
		model.update(0L);
		return model;
	}

	/** A joint whose keys put it 1 above its parent, moving from z0 at time 0 to z1 at time 2. */
	private static Joint joint(String name, int parent, float... z)
	{
		final Joint joint = new Joint(name);
		joint.parent = parent;
		if (z.length == 0)
			joint.keys.insert(0, new Transform());
		else
			for (int i = 0; i < z.length; i++)
				joint.keys.insert(2 * i, new Transform().setPosition(new Vec3(0, 1, z[i])));
		return joint;
	}

	private static Mesh mesh(String name, int material, float[] xyz, int[] indices)
	{
		final VertexData v = new VertexData();
		v.positions = new Vec3Array(xyz.length / 3);
		for (int i = 0; i < v.positions.length; i++)
			v.positions.set(i, new Vec3(xyz[3 * i], xyz[3 * i + 1], xyz[3 * i + 2]));
		final Faces faces = new Faces(indices.length / 3);
		for (int i = 0; i < faces.getNumFaces(); i++)
			faces.set(i, new Face().set(indices[3 * i], indices[3 * i + 1], indices[3 * i + 2]));
		final Mesh mesh = new Mesh();
		mesh.name = name;
		mesh.addGeometry(new GeometryData(new FaceData(faces, v), material));
		return mesh;
	}

	/** Position of a vertex of the arm as the CPU skinning leaves it, after model.update. */
	public static Vec3 skinned(Model model, int vertex)
	{
		final GeometryData geometry = Utils.getMesh(model, "arm", 0).getGeometries().get(0);
		geometry.onVerticesAccess(true, true);
		return geometry.getVertexDataRange().getSingleValue().positions.get(vertex, new Vec3());
	}

	/** Checks a model is the arm: meshes, vertex counts, materials, joints, and that it animates. */
	public static void assertArm(Model model)
	{
		assertEquals(2, model.getMeshes().size());
		final String[][] expected = { { "arm", "4", "skin" }, { "flag", "3", "paint" } };
		for (int i = 0; i < 2; i++)
		{
			final Mesh mesh = Utils.getMesh(model, expected[i][0], 0);
			assertEquals(Integer.parseInt(expected[i][1]), mesh.getNumVertices());
			assertEquals(expected[i][2], model.getMaterial(mesh.getGeometries().get(0).getMaterialKey()).getName());
		}
		assertEquals(2, model.skeleton.getBindPose().getNumJoints());
		assertEquals("wave", model.getAnimationContext().getAnimation().name);
		model.update(1000L);
		assertEquals(new Vec3(1, 2, 2), skinned(model, 2));
		assertEquals(new Vec3(4, 0, 0), Utils.getMesh(model, "flag", 0).getTransform().getPosition(new Vec3()));
	}

	public static ModelReaderSettings settings(File file)
	{
		final ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(file.getPath());
		return settings;
	}

	/** Loads a model as the program does: on the engine's worker, told when it is loaded. */
	public static Model load(ModelReaderSettings settings) throws InterruptedException
	{
		if (IxleDex.get().getWorker() == null)
			IxleDex.get().setWorker(new WorkerQueue());
		final AsyncModel async = AssetManager.create().loadModelAsync(settings);
		final CountDownLatch loaded = new CountDownLatch(1);
		async.onLoad(model -> loaded.countDown());
		async.get();
		loaded.await(10, TimeUnit.SECONDS);
		assertTrue(settings.stream.getPath() + " " + async.getLoadState(), async.isLoaded());
		return async.get();
	}
}
