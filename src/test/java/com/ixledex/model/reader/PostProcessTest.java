package com.ixledex.model.reader;

import static com.ixledex.model.reader.TextReadersTest.load;
import static com.ixledex.model.reader.TextReadersTest.resource;
import static com.ixledex.model.reader.TextReadersTest.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixledex.math.Vec3;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What the reader settings do to a model once it is read: animation split, space partitioning,
 * the heightmap's chunks.
 */
public class PostProcessTest
{
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void animationSplitGivesOneAnimationPerPart() throws IOException
	{
		// the tip of skin.dae rises from y 1 to 2 in one second
		final ModelReaderSettings settings = settings(resource("dae/skin.dae"), true);
		settings.animationSplit = new AnimationSplitInfo[] { new AnimationSplitInfo("rise", 0f, 0.5f, 0.5f, 0),
			new AnimationSplitInfo("top", 0.5f, 1f, 1f, 0) };
		final Model model = load(settings);

		assertEquals(3, model.getNumAnimations());
		assertNull(model.getAnimation("skin"));
		for (String name : new String[] { "rise", "top" })
			assertEquals(name, 0.5f, model.getAnimation(name).end, 1e-6f);
		// "top" starts where the tip was half way
		model.getAnimationContext().setAnimation(model.getAnimation("top"));
		model.update(0);
		assertEquals(1.5f, model.skeletonAbsoluteMatrices[1].getTranslationWorld(new Vec3()).y, 1e-4f);
		model.update(500);
		assertEquals(2f, model.skeletonAbsoluteMatrices[1].getTranslationWorld(new Vec3()).y, 1e-4f);
	}

	/** A square heightmap whose pixels climb unevenly, read on a unit grid up to height 4. */
	private ModelReaderSettings terrain(int size) throws IOException
	{
		final BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++)
				image.setRGB(x, y, 0x010101 * ((x * 37 + y * y * 11) % 256));
		final File png = tmp.newFile("terrain" + tmp.getRoot().list().length + ".png");
		ImageIO.write(image, "png", png);
		final ModelReaderSettings settings = settings(png, false);
		settings.heightmapHeight = 4;
		settings.heightmapGridWidth = 1;
		settings.heightmapGridDepth = 1;
		return settings;
	}

	@Test
	public void heightmapChunkedByFacesKeepsTheWholeSurfaceAndItsNormals() throws IOException
	{
		final ModelReaderSettings whole = terrain(9);
		whole.lighting = LightingMode.Default;
		final GeometryData one = load(whole).getMeshes().get(0).getGeometries().get(0);
		final HashMap<String, Vec3> normals = new HashMap<String, Vec3>();
		for (int i = 0; i < one.getVertices().positions.length; i++)
			normals.put(one.getVertices().positions.get(i, new Vec3()).toString(), one.getVertices().normals.get(i, new Vec3()));

		// 32 faces a chunk: 4 x 4 quads, so the 8 x 8 quads make 2 x 2 chunks that share their seams
		final ModelReaderSettings chunked = terrain(9);
		chunked.lighting = LightingMode.Default;
		chunked.heightmapOctreeMaxFaces = 32;
		final Mesh mesh = load(chunked).getMeshes().get(0);
		assertEquals(4, mesh.getNumGeometries());
		for (GeometryData chunk : mesh.getGeometries())
		{
			assertEquals(32, chunk.getFaceData().faces.getNumFaces());
			for (int i = 0; i < chunk.getVertices().positions.length; i++)
			{
				final Vec3 p = chunk.getVertices().positions.get(i, new Vec3()), n = chunk.getVertices().normals.get(i, new Vec3());
				assertTrue(p + " " + n, n.distance(normals.get(p.toString())) < 1e-5f);
			}
		}
	}

	private static int faces(Mesh mesh)
	{
		int faces = mesh.getNumFaces();
		for (Mesh child : mesh.getChilds())
			faces += faces(child);
		return faces;
	}

	@Test
	public void spacePartitioningSplitsTheMeshIntoCells() throws IOException
	{
		final ModelReaderSettings settings = terrain(9);
		settings.heightmapHeight = 0;
		settings.spacePartitioning = true;
		settings.octreeMaxSubdivisions = 1;
		settings.octreeMaxFaces = 10;
		final Model model = load(settings);

		// one subdivision of the flat 8 x 8 terrain: four cells, each mesh about its quarter (faces
		// across a cell's border go to both cells)
		assertEquals(4, model.getMeshes().size());
		int faces = 0;
		for (Mesh cell : model.getMeshes())
		{
			final Vec3 size = Volumes.asBox(cell.getVolume(VolumeOptions.axisAligned(VolumeType.BOX))).getSize(new Vec3());
			assertTrue(size.toString(), size.x <= 5 && size.z <= 5);
			faces += faces(cell);
		}
		assertTrue(faces >= 128);
	}
}
