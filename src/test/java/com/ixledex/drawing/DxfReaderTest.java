/*
 * Writes a small text DXF into a temporary file, reads it back with DxfReader and checks the
 * resulting Drawing. Every entity becomes a group of its own holding one shape. The tests check
 * each shape's class, vertex count and RGB colour, and the bounding box of the whole drawing. An
 * unknown entity must be skipped along with all of its groups, and a large file must be read
 * entity by entity to its end.
 */
package com.ixledex.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ixledex.drawing.reader.DrawingReaderSettings;
import com.ixledex.drawing.reader.dxf.DxfReader;
import com.ixledex.io.Stream;
import com.ixledex.math.Color4;
import com.ixledex.math.Vec3;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.VolumeType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DxfReaderTest
{
	/**
	 * Each test gets a fresh folder. read always names its file plan.dxf, and newFile fails on an
	 * existing name, so a test can call read only once.
	 */
	@Rule
	public final TemporaryFolder temp = new TemporaryFolder();

	/** Reads a text DXF given as "code value" groups. */
	private Drawing read(String... groups) throws IOException
	{
		final StringBuilder text = new StringBuilder();
		for (String group : groups)
		{
			// The code is everything before the first space and the value is the rest, spaces
			// included; every group therefore needs a space.
			final int space = group.indexOf(' ');
			// DXF keeps the code and the value on lines of their own, so "62 5" becomes "62", a
			// newline, "5" and another newline.
			text.append(group, 0, space).append('\n').append(group.substring(space + 1)).append('\n');
		}
		final File file = temp.newFile("plan.dxf");
		Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.US_ASCII));
		return new DxfReader().read(new DrawingReaderSettings(new Stream(file.getPath())));
	}

	private static IShape only(ShapeGroup group, Class<?> type, int numVertices, Color4 color)
	{
		// The shape must be the only one in its group and of exactly this class: a subclass fails
		// assertSame.
		assertEquals(1, group.getNumShapes());
		final IShape shape = group.getShapes().get(0);
		assertSame(type, shape.getClass());
		assertEquals(type.getSimpleName(), numVertices, shape.getNumVertices());
		final Color4 c = ((AbstractShape) shape).getColor();
		// Red, green and blue are joined into one string so a failure shows all three; alpha is
		// not compared.
		assertEquals(type.getSimpleName() + " colour", color.r + " " + color.g + " " + color.b, c.r + " " + c.g + " " + c.b);
		return shape;
	}

	@Test
	public void readsShapesOnTwoLayersWithTheirColoursAndBounds() throws IOException
	{
		final Drawing drawing = read("0 SECTION", "2 TABLES", "0 TABLE", "2 LAYER",
			"0 LAYER", "2 Walls", "62 1", "0 LAYER", "2 Doors", "62 5", "0 ENDTAB", "0 ENDSEC",
			"0 SECTION", "2 ENTITIES",
			"0 LINE", "8 Walls", "10 0", "20 0", "30 0", "11 10", "21 0", "31 0",
			"0 LWPOLYLINE", "8 Walls", "90 3", "70 1", "10 0", "20 0", "10 10", "20 0", "10 10", "20 5",
			"0 CIRCLE", "8 Doors", "10 20", "20 0", "30 0", "40 2",
			// the arc has a colour of its own (3, green) instead of its layer's
			"0 ARC", "8 Doors", "62 3", "10 0", "20 10", "30 0", "40 1", "50 0", "51 90",
			"0 ELLIPSE", "8 Doors", "10 5", "20 -5", "30 0", "11 0", "21 4", "31 0", "40 0.5", "41 0", "42 6.283185",
			"0 ENDSEC", "0 EOF");

		// One group for each of the five entities, in file order.
		assertEquals(5, drawing.getGroups().size());
		only(drawing.getGroups().get(0), Lines.class, 2, Color4.red);
		// Flag 70 1 closes the three-point polyline, which gives three segments of two indices
		// each, so 6 indices.
		assertEquals(6, only(drawing.getGroups().get(1), LineStrip.class, 3, Color4.red).getNumIndices());
		// The circle has no 62 group, so it takes colour 5 from the Doors layer, which is blue.
		only(drawing.getGroups().get(2), Circle.class, 32, Color4.blue);
		only(drawing.getGroups().get(3), Arc.class, 9, Color4.green);
		only(drawing.getGroups().get(4), Ellipse.class, 33, Color4.blue);

		// circle reaches x 22, arc y 11, the upright ellipse (centre (5, -5), major axis 4 along Y)
		// y -9: its group turns it a quarter about its centre
		final Box box = (Box) drawing.getOrientedVolume(VolumeType.BOX);
		// x 0 comes from the line and the polyline, and y -9 from the ellipse.
		assertVec("min", 0, -9, box.getMin());
		// x 22 is the circle's centre 20 plus its radius 2, and y 11 is the arc's centre 10 plus
		// its radius 1.
		assertVec("max", 22, 11, box.getMax());
	}

	@Test
	public void unknownEntityIsSkippedWithAllItsGroups() throws IOException
	{
		// a HATCH carries groups of every value kind: string, float, 16-, 32- and 64-bit ints,
		// extended data and a code no range knows
		final Drawing drawing = read("0 SECTION", "2 ENTITIES",
			"0 HATCH", "8 Walls", "2 SOLID", "62 3", "10 99", "70 1", "90 7", "160 12345678901", "1001 ACAD", "1071 7", "2000 ?",
			"0 LINE", "62 1", "10 1", "20 2", "30 0", "11 3", "21 4", "31 0",
			"0 ENDSEC", "0 EOF");

		// Only the LINE survives. It has no layer group, so its red comes from its own 62 1.
		assertEquals(1, drawing.getGroups().size());
		only(drawing.getGroups().get(0), Lines.class, 2, Color4.red);
		final Box box = (Box) drawing.getOrientedVolume(VolumeType.BOX);
		// The LINE runs from (1, 2) to (3, 4), so its endpoints alone set the box.
		assertVec("min", 1, 2, box.getMin());
		assertVec("max", 3, 4, box.getMax());
	}

	@Test
	public void drawingWithManyEntitiesReadsThemAll() throws IOException
	{
		// Each LINE is eight groups, so the file holds 160,000 groups besides the section markers.
		final int count = 20000;
		final List<String> groups = new ArrayList<String>();
		Collections.addAll(groups, "0 SECTION", "2 ENTITIES");
		for (int i = 0; i < count; i++)
			Collections.addAll(groups, "0 LINE", "62 1", "10 " + i, "20 0", "30 0", "11 " + i, "21 1", "31 0");
		Collections.addAll(groups, "0 ENDSEC", "0 EOF");
		final Drawing drawing = read(groups.toArray(new String[0]));

		assertEquals(count, drawing.getGroups().size());
		// Checking the last group shows that reading did not stop early.
		only(drawing.getGroups().get(count - 1), Lines.class, 2, Color4.red);
	}

	private static void assertVec(String what, float x, float y, Vec3 v)
	{
		assertEquals(what + " x", x, v.x, 1e-3f);
		assertEquals(what + " y", y, v.y, 1e-3f);
		// Every drawing here is flat, so z must stay 0.
		assertEquals(what + " z", 0, v.z, 1e-3f);
	}
}
