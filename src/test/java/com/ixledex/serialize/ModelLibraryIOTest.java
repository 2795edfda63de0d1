/*
 * Round-trips a library of model reader settings through XML and JSON and loads it into an asset
 * manager. It then checks that the XML reader skips unknown tags and that write refuses a format
 * name that does not match exactly. settings() builds one fully filled entry, with a nested lod1
 * settings object. It is called a second time to get a fresh expected value for comparison.
 * written() writes the library to memory and wraps the bytes in a Stream whose name ends in the
 * format's extension, which read relies on.
 */
package com.ixledex.serialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixledex.io.Stream;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.AnimationSplitInfo;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class ModelLibraryIOTest
{
	private static Stream written(ModelLibraryIO library, String ext) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		library.write(out, ext);
		return new Stream(new ByteArrayInputStream(out.toByteArray()), "lib." + ext);
	}

	private static ModelReaderSettings settings()
	{
		ModelReaderSettings s = new ModelReaderSettings();
		s.id = "hero";
		s.stream = new Stream("models/hero.jmf");
		s.animated = true;
		s.animationStream = new Stream("models/hero_walk.jma");
		s.animationAdditional = new Stream[] { new Stream("models/hero_run.jma") };
		// Four floats, 0.5, 2, 1 and 1.5, read back below as start time, end time, loop time and
		// loop duration.
		s.animationSplit = new AnimationSplitInfo[] { new AnimationSplitInfo("idle", 0.5f, 2f, 1f, 1.5f) };
		s.heightmapHeight = 3f;
		s.heightmapOctreeMaxFaces = 64;
		s.lighting = LightingMode.SmoothAngle;
		s.lightingSmoothAngle = 45f;
		s.spacePartitioning = true;
		s.octreeMaxSubdivisions = 4;
		s.octreeMaxFaces = 100;
		s.octreeMinVolume = 0.25f;
		s.addPathInTextureFinder = false;
		// A nested settings object, so the round trip must carry a second level of settings.
		s.lod1 = new ModelReaderSettings();
		s.lod1.stream = new Stream("models/hero_lod1.jmf");
		return s;
	}

	@Test
	public void writtenLibraryReadsBackAndLoadsIntoTheAssetManager() throws IOException
	{
		ModelLibraryIO library = new ModelLibraryIO("characters");
		library.add(settings());

		for (String ext : new String[] { ModelLibraryIO.XML_EXT, ModelLibraryIO.JSON_EXT })
		{
			ModelLibraryIO read = ModelLibraryIO.read(written(library, ext));
			assertEquals("characters", read.getName());
			assertEquals(1, read.getEntries().size());
			ModelReaderSettings got = read.find("hero");

			// AnimationSplitInfo has no equals: compare the split by its fields, then the rest whole
			AnimationSplitInfo split = got.animationSplit[0];
			assertEquals("idle 0.5 2.0 1.0 1.5", split.animationName + " " + split.startTime + " " + split.endTime + " " + split.loopTime + " " + split.loopDuration);
			got.animationSplit = null;
			ModelReaderSettings expected = settings();
			expected.animationSplit = null;
			// Passing ext as the message names the format whose round trip failed.
			assertEquals(ext, expected, got);

			AssetManager assets = AssetManager.create();
			read.load(assets);
			assertNotNull(assets.models.get("hero"));
			// getKey returns the settings the model was registered with, which must be the same
			// object find returned.
			assertSame(got, assets.models.getKey("hero"));
		}
	}

	@Test
	public void unknownTagsAreSkippedAndBadFormatsRefused() throws IOException
	{
		// sparkle is unknown and holds its own modelStream b.obj; the reader must skip the whole
		// element, so the entry keeps a.obj.
		String xml = "<model_library name=\"lib\"><model name=\"a\"><modelStream value=\"a.obj\"/><sparkle value=\"1\"><modelStream value=\"b.obj\"/></sparkle></model></model_library>";
		ModelLibraryIO read = ModelLibraryIO.read(new Stream(new ByteArrayInputStream(xml.getBytes("UTF-8")), "lib.model.xml"));
		assertEquals("a.obj", read.find("a").stream.getPath());

		try
		{
			// "model.XML" differs from the expected extension only in case; write must throw an
			// IllegalArgumentException naming the rejected format.
			new ModelLibraryIO("lib").write(new ByteArrayOutputStream(), "model.XML");
			// Reached only if write returns; this AssertionError is not caught by the
			// IllegalArgumentException handler below.
			throw new AssertionError("format is matched exactly");
		}
		catch (IllegalArgumentException expected)
		{
			assertTrue(expected.getMessage().contains("model.XML"));
		}
	}
}
