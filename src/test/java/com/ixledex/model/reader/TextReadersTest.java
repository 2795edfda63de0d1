/*
 * Loads small model files of several text formats through AssetManager and checks the meshes,
 * materials, skeletons, animations and splines they produce. The static helpers resource, settings
 * and load build ModelReaderSettings from a file and run the load, and other tests in this package
 * reuse them. Each load first makes sure IxleDex has a worker, then asks a new AssetManager to
 * read the settings. Files a test needs beyond the resources are written into the per-test
 * temporary folder before loading. The last test feeds each reader a malformed file and expects
 * its error message inside an IOException.
 */
package com.ixledex.model.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;
import com.ixledex.light.Light;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.spline.Spline;
import com.ixledex.threading.WorkerQueue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The text format readers, each reached as a user loads a model: through AssetManager, which lets
 * IxleDex pick the registered reader by the file's extension. Inputs are the tiny files beside
 * this class under resources, or built here.
 */
public class TextReadersTest
{
	/**
	 * Gives each test a fresh directory for the files it writes; JUnit deletes it after the test.
	 */
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Resolves the path against this class's package on the classpath, so "obj/cube.obj" means the
	 * resource beside this class.
	 */
	static File resource(String path)
	{
		return new File(TextReadersTest.class.getResource(path).getPath());
	}

	/**
	 * The tests that check skeletons or animations pass animated as true; the others pass false.
	 */
	static ModelReaderSettings settings(File file, boolean animated)
	{
		final ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(file.getPath());
		settings.animated = animated;
		return settings;
	}

	@SuppressWarnings("deprecation")
	static Model load(ModelReaderSettings settings) throws IOException
	{
		// The worker is installed only on the first load and then stays set on the shared IxleDex
		// instance for later loads.
		if (IxleDex.get().getWorker() == null)
			IxleDex.get().setWorker(new WorkerQueue());
		// Each load uses its own AssetManager.
		return AssetManager.create().loadModel(settings);
	}

	static Model load(File file, boolean animated) throws IOException
	{
		return load(settings(file, animated));
	}

	static Mesh mesh(Model model, int index)
	{
		return model.getMeshes().get(index);
	}

	/** Checks a mesh's name, vertex count and the name of its first geometry's material. */
	static void assertMesh(Model model, Mesh mesh, String name, int vertices, String material)
	{
		assertEquals(name, mesh.name);
		assertEquals(name, vertices, mesh.getNumVertices());
		// The material is found through the key stored on the mesh's first geometry, so this
		// checks that geometry and not the other ones.
		assertEquals(name, material, model.getMaterial(mesh.getGeometries().get(0).getMaterialKey()).getName());
	}

	/** Checks the joint count and the animations: the bind pose, then one that ends at end. */
	static void assertAnimated(Model model, int joints, float end)
	{
		assertEquals(joints, model.skeleton.getBindPose().joints.length);
		assertEquals(2, model.getNumAnimations());
		// Index 1 is the file's animation because index 0 is the bind pose checked by the count
		// above.
		assertEquals(end, model.getAnimation(1).end, 1e-6f);
	}

	static String diffuseTexture(MaterialStandard material)
	{
		final Map map = material.getSurfaceDefault().getMapList().get(Map.MapType.Diffuse);
		// Only the file name of the texture is compared, so a test does not depend on the folder
		// the reader resolved it against; null when the material has no diffuse map.
		return map == null ? null : new Stream(map.getTextureName()).getName();
	}

	@Test
	public void objCubeWithMtlColourAndTexture() throws IOException
	{
		final Model model = load(resource("obj/cube.obj"), false);
		assertEquals(1, model.getMeshes().size());
		assertMesh(model, mesh(model, 0), "cube", 8, "red");
		assertEquals(1, model.getNumMaterials());
		final MaterialStandard red = model.getMaterial(0);
		assertEquals(1f, red.getSurfaceDefault().diffuse.r, 0f);
		assertEquals(0f, red.getSurfaceDefault().diffuse.g, 0f);
		// The texture name comes from the mtl file that cube.obj refers to.
		assertEquals("red.png", diffuseTexture(red));
	}

	/** Negative indices count back from the latest vertex and texture coordinate read. */
	@Test
	public void objQuadWithRelativeIndices() throws IOException
	{
		final File obj = tmp.newFile("quad.obj");
		// After four v lines, -4 means the first vertex (0,0,0) and -1 the fourth (0,1,0),
		// likewise for vt; the face therefore uses all four corners, whose x values sum to 0+1+1+0
		// = 2 and y values to 0+0+1+1 = 2.
		Files.write(obj.toPath(), ("o quad\nv 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nvt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\n"
			+ "f -4/-4 -3/-3 -2/-2 -1/-1\n").getBytes(StandardCharsets.UTF_8));
		final Model model = load(obj, false);
		assertEquals(1, model.getMeshes().size());
		assertEquals(4, mesh(model, 0).getNumVertices());
		float right = 0, top = 0;
		final Vec3 p = new Vec3();
		for (int i = 0; i < 4; i++)
		{
			mesh(model, 0).getGeometries().get(0).getVertices().positions.get(i, p);
			right += p.x;
			top += p.y;
		}
		assertEquals(2f, right, 0f);
		assertEquals(2f, top, 0f);
	}

	@Test
	public void mtlWithIlluminationModelZeroKeepsItsDiffuseColour() throws IOException
	{
		final File obj = tmp.newFile("flat.obj");
		// The obj refers to flat.mtl by a relative name, so the mtl must be written into the same
		// temporary folder before the load.
		Files.write(obj.toPath(), "mtllib flat.mtl\no flat\nv 0 0 0\nv 1 0 0\nv 1 1 0\nusemtl red\nf 1 2 3\n".getBytes(StandardCharsets.US_ASCII));
		// With illum 0 the diffuse colour from Kd must still reach the material, as the asserts
		// below check.
		Files.write(tmp.newFile("flat.mtl").toPath(), "newmtl red\nillum 0\nKd 1 0 0\n".getBytes(StandardCharsets.US_ASCII));
		final Model model = load(obj, false);
		assertMesh(model, mesh(model, 0), "flat", 3, "red");
		final MaterialStandard red = model.getMaterial(0);
		assertEquals(1f, red.getSurfaceDefault().diffuse.r, 0f);
		assertEquals(0f, red.getSurfaceDefault().diffuse.g, 0f);
	}

	@Test
	public void aseBoxWithMaterialAndSpline() throws IOException
	{
		final HashMap<String, Spline> splines = new HashMap<String, Spline>();
		final ModelReaderSettings settings = settings(resource("ase/box.ase"), false);
		// Only splines are collected, by name; cameras and lights read from the file are ignored.
		settings.extraAsset = new IExtraAsset()
		{
			public void onReadCamera(String name, Transform transform) {}
			public void onReadLight(String name, Light light) {}
			public void onReadSpline(String name, Spline spline) { splines.put(name, spline); }
		};
		final Model model = load(settings);
		assertEquals(1, model.getMeshes().size());
		assertMesh(model, mesh(model, 0), "box", 8, "wood");
		assertEquals("wood.png", diffuseTexture(model.getMaterial(0)));
		assertEquals(2, splines.get("path").getNumControlPoints());
	}

	@Test
	public void ac3dTrianglePairUnderWorld() throws IOException
	{
		final Model model = load(resource("ac3d/pair.ac"), false);
		assertEquals(1, model.getMeshes().size());
		final Mesh world = mesh(model, 0);
		assertEquals("world", world.name);
		// The ac3d file's root object "world" is the model's only top-level mesh, and the geometry
		// sits in its one child.
		assertEquals(1, world.getChilds().size());
		assertMesh(model, world.getChilds().get(0), "pair", 4, "grey");
	}

	/** Timers and interpolators both inside the Transform and beside it under Scene; repeatS is a boolean. */
	@Test
	public void x3dShapeInTimedTransform() throws IOException
	{
		final Model model = load(resource("x3d/scene.x3d"), false);
		assertEquals(1, model.getMeshes().size());
		assertMesh(model, mesh(model, 0), "mover", 4, "red");
		assertEquals("red.png", diffuseTexture(model.getMaterial(0)));
		// The mesh's first transform key must carry the Transform's translation of (1,0,0).
		assertEquals(new Vec3(1, 0, 0), mesh(model, 0).getTransforms().getValueAt(0).getPosition(new Vec3()));
	}

	private static void assertSkinnedQuad(Model model)
	{
		assertEquals(1, model.getMeshes().size());
		assertMesh(model, mesh(model, 0), "body", 4, "skin");
		assertAnimated(model, 2, 1f);
	}

	@Test
	public void colladaSkinnedMeshWithOneAnimation() throws IOException
	{
		assertSkinnedQuad(load(resource("dae/skin.dae"), true));
	}

	@Test
	public void kmzWrapsTheColladaFile() throws IOException
	{
		final File kmz = tmp.newFile("skin.kmz");
		// The try-with-resources closes the zip, which writes its central directory; the load must
		// happen after that or the file is not a readable zip.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz)))
		{
			zip.putNextEntry(new ZipEntry("doc.kml"));
			// The href names the zip entry added next, which holds the same skin.dae as the
			// previous test, so the same assertions apply.
			zip.write(("<kml><Folder><Placemark><Model><Link><href>models/skin.dae</href></Link>"
				+ "</Model></Placemark></Folder></kml>").getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("models/skin.dae"));
			zip.write(Files.readAllBytes(resource("dae/skin.dae").toPath()));
		}
		assertSkinnedQuad(load(kmz, true));
	}

	@Test
	public void md5MeshWithItsAnim() throws IOException
	{
		final ModelReaderSettings settings = settings(resource("md5/bob.md5mesh"), true);
		// The md5 animation lives in its own file and is handed to the reader through
		// animationStream.
		settings.animationStream = new Stream(resource("md5/bob.md5anim").getPath());
		final Model model = load(settings);
		assertEquals(1, model.getMeshes().size());
		assertMesh(model, mesh(model, 0), "mesh-0", 3, "bob");
		// The md5 animation ends at 1/24.
		assertAnimated(model, 2, 1f / 24);
		assertEquals("bob", model.getAnimation(1).name);
	}

	@Test
	public void bvhTwoJointsAndTheirMotion() throws IOException
	{
		final Model model = load(resource("bvh/two.bvh"), true);
		assertAnimated(model, 2, 0.5f);
		assertEquals("Chest", model.skeleton.getBindPose().joints[1].getName());
	}

	@Test
	public void heightmapPngBecomesAGrid() throws IOException
	{
		final BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		// One white pixel in the top right corner; every other pixel stays black, so only that
		// vertex rises.
		image.setRGB(3, 0, 0xFFFFFF);
		final File png = tmp.newFile("hills.png");
		ImageIO.write(image, "png", png);
		final ModelReaderSettings settings = settings(png, false);
		// The white pixel is scaled to heightmapHeight, so the highest vertex must sit at exactly
		// 10.
		settings.heightmapHeight = 10;
		settings.heightmapGridWidth = 1;
		settings.heightmapGridDepth = 1;
		final Model model = load(settings);
		assertEquals("heightmap", mesh(model, 0).name);
		// One vertex per pixel: 4 x 4 pixels give 16 vertices.
		assertEquals(16, mesh(model, 0).getNumVertices());
		float top = 0;
		final Vec3 p = new Vec3();
		for (int i = 0; i < 16; i++)
			top = Math.max(top, mesh(model, 0).getGeometries().get(0).getVertices().positions.get(i, p).y);
		assertEquals(10f, top, 0f);
	}

	/** A face limit bigger than the whole image still gives one chunk. */
	@Test
	public void heightmapSmallerThanAChunkIsOneChunk() throws IOException
	{
		final File png = tmp.newFile("small.png");
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		final ModelReaderSettings settings = settings(png, false);
		settings.heightmapGridWidth = 1;
		settings.heightmapGridDepth = 1;
		// A 4 x 4 grid has 3 x 3 quads, 18 triangles, far below 2048, so no split happens and the
		// 16 vertices are not duplicated along any seam.
		settings.heightmapOctreeMaxFaces = 2048;
		final Model model = load(settings);
		assertEquals(16, mesh(model, 0).getNumVertices());
	}

	/** Each reader's own error for a malformed file reaches the caller as an IOException. */
	@Test
	public void malformedFilesFailWithIOException() throws IOException
	{
		// Each case: the file name, whose extension picks the reader; the file's content; and a
		// fragment the error message must contain.
		final String[][] cases = {
			{ "bad.ac", "AC3Db\nOBJECT poly\nnumvert 1\n0 0 0\nnumsurf 1\nSURF 0\nmat 0\nrefs 3\n0 0 0\n1 0 0\n2 0 0\n",
				"Invalid vertex index" },
			{ "bad.md5mesh", "MD5Version 9\n", "Wrong version" },
			{ "bad.bvh", "HIERARCHY\n}\n", "Non closing bracket" },
			{ "bad.obj", "v 0 0 zero\n", "zero" },
			{ "bad.ase", "*GEOMOBJECT {\n*MESH {\n*MESH_NUMVERTEX many\n", "many" },
			{ "bad.x3d", "<X3D><Scene><Shape>", "XML" },
			{ "bad.dae", "<COLLADA><library_geometries>", "XML" },
			{ "bad.kmz", "not a zip", "doc.kml" },
			{ "bad.png", "not an image", "Not an image" },
		};
		for (String[] c : cases)
		{
			final File file = tmp.newFile(c[0]);
			Files.write(file.toPath(), c[1].getBytes(StandardCharsets.UTF_8));
			try
			{
				load(file, true);
				// fail throws an AssertionError, which the catch below does not take, so a file
				// that loads ends the test.
				fail(c[0] + " was read");
			}
			catch (IOException expected)
			{
				// The actual message is part of the failure text, so a mismatch shows what the
				// reader reported.
				assertTrue(c[0] + ": " + expected.getMessage(), expected.getMessage().contains(c[2]));
			}
		}
	}
}
