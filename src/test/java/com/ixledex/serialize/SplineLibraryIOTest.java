/*
 * Round-trips a spline library through XML and JSON and loads it into the asset manager. It then
 * checks three reader edge cases: a time attribute on an old-style control point, a root element
 * the grammar does not know, and truncated JSON. text() and read() go through in-memory UTF-8
 * bytes. The stream name ends in the extension that selects the format.
 */
package com.ixledex.serialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixledex.io.Stream;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class SplineLibraryIOTest
{
	private static String text(SplineLibraryIO library, String ext) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		library.write(out, ext);
		return out.toString("UTF-8");
	}

	private static SplineLibraryIO read(String text, String ext) throws IOException
	{
		return SplineLibraryIO.read(new Stream(new ByteArrayInputStream(text.getBytes("UTF-8")), "lib." + ext));
	}

	@Test
	public void writtenLibraryReadsBackAndLoadsIntoTheAssetManager() throws IOException
	{
		// The quaternion (0, 0.6, 0, 0.8) has unit length (0.36 + 0.64 = 1) and rotates about y;
		// the scale is 2 on every axis.
		Transform moved = new Transform().setPosition(new Vec3(1, 2, 3)).setRotation(new Quat(0, 0.6f, 0, 0.8f)).setScale(new Vec3(2, 2, 2));
		Spline path = new Spline(Spline.SplineType.Hermite);
		path.setWeight(0.5f);
		// A null transform; after reading, this point's transform must be the identity.
		path.add(new ControlPoint(null, new Vec3(0, 1, 0)), 0f);
		path.add(new ControlPoint(moved, new Vec3(1, 0, 0)), 2.5f);
		SplineLibraryIO library = new SplineLibraryIO("paths");
		library.add(new XmlEntry<Spline>("patrol", path));

		for (String ext : new String[] { SplineLibraryIO.XML_EXT, SplineLibraryIO.JSON_EXT })
		{
			String written = text(library, ext);
			SplineLibraryIO read = read(written, ext);
			Spline got = read.find("patrol");
			// Name, type, weight 0.5 and a count of 2 control points are checked in one string.
			assertEquals("paths Hermite 0.5 2", read.getName() + " " + got.getType() + " " + got.getWeight() + " " + got.getNumControlPoints());
			assertEquals(2.5f, got.getControlPoints().getTimeAt(1), 0f);
			assertEquals(new Vec3(1, 0, 0), got.getControlPoint(1).getTangent());
			assertTrue(got.getControlPoint(0).getTransform().isIdentity());
			Vec3 scale = new Vec3();
			got.getControlPoint(1).getTransform().getScale(scale);
			assertEquals(new Vec3(2, 2, 2), scale);
			assertEquals(written, text(read, ext));

			AssetManager assets = AssetManager.create();
			read.load(assets.splines);
			assertSame(got, assets.splines.get("patrol"));
		}
	}

	@Test
	public void legacyTimeAttributeUnknownTagsAndBrokenJson() throws IOException
	{
		// glitter is unknown and must be skipped; the time is an attribute of control_point, and
		// the rotation is given as the y axis and 90 degrees.
		String xml = "<spline_library name=\"old\"><spline name=\"s\"><glitter/><control_point time=\"1.5\"><tangent value=\"0 0 1\"/>"
				+ "<transform><rot type=\"axisangle_degree\" value=\"0 1 0 90\"/></transform></control_point></spline></spline_library>";
		Spline got = read(xml, SplineLibraryIO.XML_EXT).find("s");
		assertEquals(1.5f, got.getControlPoints().getTimeAt(0), 0f);
		Quat rot = new Quat();
		got.getControlPoint(0).getTransform().getRotation(rot);
		// 90 degrees about y gives a quaternion y of sin(45°) ≈ 0.7071, checked to within 1e-4.
		assertEquals(0.7071f, rot.getY(), 1e-4f);

		// a root the grammar does not know gives no library
		assertNull(read("<texture_library name=\"x\"/>", SplineLibraryIO.XML_EXT));

		try
		{
			// JSON cut off after a name key; unlike the unknown root above, which returns null,
			// this must throw IOException.
			read("{\"spline_library\":{\"name\":\"x\",\"spline\":[{\"name\":", SplineLibraryIO.JSON_EXT);
			fail("broken JSON must not read");
		}
		catch (IOException expected)
		{
		}
	}
}
