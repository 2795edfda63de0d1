package com.ixledex.model.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ixledex.IxleDex;
import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.Face;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;
import com.ixledex.threading.WorkerQueue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The model the writer tests write: a textured quad "box" (material "wood", diffuse map "wood.png")
 * and a plain triangle "tri" (material "paint"), normals along z, with an animation "move" of
 * transform keys at 0, 0.5 and 3 s on the quad.
 */
final class TestModel
{
	static final String TEXTURE = "wood.png";

	/** Writes the 4x4 diffuse image into dir and builds the model on assets that find it there. */
	static Model build(File dir) throws IOException
	{
		final BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 4; x++)
				image.setRGB(x, y, (x * 60) << 16 | (y * 60) << 8 | 0x20);
		ImageIO.write(image, "png", new File(dir, TEXTURE));

		final AssetManager assets = AssetManager.create();
		assets.getTextureFinder().addFolder(dir.getPath());
		final Model model = new Model(assets);
		model.name = "crate";

		final MaterialStandard wood = new MaterialStandard("wood");
		final Map diffuse = new Map(Map.MapType.Diffuse);
		diffuse.setTexture(assets, TEXTURE);
		wood.getSurfaceDefault().getMapList().put(diffuse);
		model.addMaterial(wood);
		model.addMaterial(new MaterialStandard("paint"));

		final Mesh box = mesh("box", 0, new float[] { 0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0 }, new int[] { 0, 1, 2, 0, 2, 3 });
		final Mesh tri = mesh("tri", 1, new float[] { 0, 0, 1, 1, 0, 1, 0, 1, 1 }, new int[] { 0, 1, 2 });
		model.getMeshes().add(box);
		model.getMeshes().add(tri);

		final KeyFrame<Transform> keys = new KeyFrame<Transform>();
		final float[] times = { 0, 0.5f, 3 };
		for (int i = 0; i < 3; i++)
			keys.insert(times[i], new Transform().setPosition(new Vec3(i, 0, 0)));
		box.setTransforms(keys);
		final Animation move = new Animation();
		move.name = "move";
		move.start = 0;
		move.end = 3;
		model.addAnimation(move);
		model.getAnimationContext().setAnimation(move);
		// binds meshes and geometries to the model, as a reader's post-processing does
		model.update(0L);
		return model;
	}

	private static Mesh mesh(String name, int material, float[] xyz, int[] indices)
	{
		final int n = xyz.length / 3;
		final VertexData v = new VertexData();
		v.positions = new Vec3Array(n);
		v.texCoords = new Vec2Array(n);
		v.normals = new Vec3Array(n);
		for (int i = 0; i < n; i++)
		{
			v.normals.set(i, Vec3.AXIS_Z);
			v.positions.set(i, new Vec3(xyz[3 * i], xyz[3 * i + 1], xyz[3 * i + 2]));
			v.texCoords.set(i, new Vec2(xyz[3 * i], xyz[3 * i + 1]));
		}
		final Faces faces = new Faces(indices.length / 3);
		for (int i = 0; i < faces.getNumFaces(); i++)
			faces.set(i, new Face().set(indices[3 * i], indices[3 * i + 1], indices[3 * i + 2]));
		final Mesh mesh = new Mesh();
		mesh.name = name;
		mesh.addGeometry(new GeometryData(new FaceData(faces, v), material));
		return mesh;
	}

	static ModelWriterSettings writerSettings(File file)
	{
		final ModelWriterSettings settings = new ModelWriterSettings();
		settings.stream = new Stream(file.getPath());
		return settings;
	}

	/** Reads a written file back the way a user loads a model. */
	@SuppressWarnings("deprecation")
	static Model read(File file, boolean animated) throws IOException
	{
		final ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(file.getPath());
		settings.animated = animated;
		if (IxleDex.get().getWorker() == null)
			IxleDex.get().setWorker(new WorkerQueue());
		return AssetManager.create().loadModel(settings);
	}

	/**
	 * Checks that a model read back has the written meshes, vertex counts and material names, and
	 * that the wood material still names its texture.
	 */
	static void assertSameModel(Model model)
	{
		final String[][] expected = { { "box", "4", "wood" }, { "tri", "3", "paint" } };
		for (String[] e : expected)
		{
			final Mesh mesh = Utils.getMesh(model, e[0], 0);
			assertNotNull(e[0], mesh);
			assertEquals(e[0], Integer.parseInt(e[1]), mesh.getNumVertices());
			assertEquals(e[0], e[2], model.getMaterial(mesh.getGeometries().get(0).getMaterialKey()).getName());
		}
		final String texture = model.getMaterial("wood").getSurfaceDefault().getMapList().get(Map.MapType.Diffuse).getTextureName();
		assertEquals(TEXTURE, new Stream(texture).getName());
	}

	static File tempDir(String name) throws IOException
	{
		final File dir = File.createTempFile(name, "");
		dir.delete();
		dir.mkdirs();
		return dir;
	}
}
