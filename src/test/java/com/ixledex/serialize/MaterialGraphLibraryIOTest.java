/*
 * Round-trips a material graph library through XML and JSON and checks how the reader handles
 * legacy input. The round trip builds two graphs, writes them, reads them back and writes again
 * for a textual match. It also requires a node used in two places to come back as one object, and
 * loads the graphs into a MaterialGraphLibrary. The second test feeds XML with old tag, field and
 * package names, then JSON naming a node class that does not exist, which must fail with an
 * IOException.
 */
package com.ixledex.serialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixledex.io.Stream;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.material.graph.nodes.ConstantFloat;
import com.ixledex.material.graph.nodes.ConstantVec3;
import com.ixledex.material.graph.nodes.MathFunction;
import com.ixledex.material.graph.nodes.MathFunction2;
import com.ixledex.material.graph.nodes.VertexPosition;
import com.ixledex.math.Vec3;
import com.ixledex.model.asset.MaterialGraphLibrary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class MaterialGraphLibraryIOTest
{
	private static String text(MaterialGraphLibraryIO library, String ext) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		library.write(out, ext);
		return out.toString("UTF-8");
	}

	/**
	 * The stream name ends in the extension, which read uses to choose between XML and JSON.
	 */
	private static MaterialGraphLibraryIO read(String text, String ext) throws IOException
	{
		return MaterialGraphLibraryIO.read(new Stream(new ByteArrayInputStream(text.getBytes("UTF-8")), "lib." + ext));
	}

	/**
	 * Connects a to input 0 and b to input 1, the order in which the assertions read the inputs
	 * back.
	 */
	private static MathFunction2 function(MathFunction f, GraphNode a, GraphNode b)
	{
		MathFunction2 node = new MathFunction2();
		node.setFunction(f);
		node.connect(0, a);
		node.connect(1, b);
		return node;
	}

	@Test
	public void writtenLibraryReadsBackWithSharedNodesAndLoads() throws IOException
	{
		// One ConstantFloat feeds both the position modifier and the colour, so the written form
		// has to record it once and refer to it from both places.
		ConstantFloat shared = new ConstantFloat(2f);
		shared.setName("strength");
		VertexPosition position = new VertexPosition();
		position.setEyeSpace(true);
		MaterialGraph glow = new MaterialGraph();
		glow.setScreenSpace(true);
		glow.setPositionModifier(function(MathFunction.add, position, shared));
		glow.setFragColor(function(MathFunction.multiply, new ConstantVec3(new Vec3(1, 0.5f, 0)), shared));
		MaterialGraph plain = new MaterialGraph();
		plain.setFragColor(new ConstantVec3(new Vec3(0, 0, 1)));
		MaterialGraphLibraryIO library = new MaterialGraphLibraryIO("effects");
		library.add(new XmlEntry<MaterialGraph>("glow", glow));
		library.add(new XmlEntry<MaterialGraph>("plain", plain));

		for (String ext : new String[] { MaterialGraphLibraryIO.XML_EXT, MaterialGraphLibraryIO.JSON_EXT })
		{
			String written = text(library, ext);
			MaterialGraphLibraryIO read = read(written, ext);
			MaterialGraph got = read.find("glow");
			assertTrue(got.isScreenSpace());
			MathFunction2 move = (MathFunction2) got.getPositionModifier();
			MathFunction2 color = (MathFunction2) got.getFragColor();
			assertEquals(MathFunction.add, move.getFunction());
			assertTrue(((VertexPosition) move.getInput(0).getConnection()).isEyeSpace());
			ConstantFloat strength = (ConstantFloat) move.getInput(1).getConnection();
			assertEquals("strength 2.0", strength.getName() + " " + strength.getValue());
			// The same object, not an equal copy: the shared node must be rebuilt only once.
			assertSame(strength, color.getInput(1).getConnection());
			assertEquals(new Vec3(1, 0.5f, 0), ((ConstantVec3) color.getInput(0).getConnection()).getValue());
			assertEquals(new Vec3(0, 0, 1), ((ConstantVec3) read.find("plain").getFragColor()).getValue());
			assertEquals(written, text(read, ext));

			// The assertion below needs only that load stores the read graph under its name.
			MaterialGraphLibrary graphs = new MaterialGraphLibrary(false);
			read.load(graphs);
			assertSame(got, graphs.get("glow"));
		}
	}

	@Test
	public void legacyNamesAreMappedAndUnknownNodeTypesRefused() throws IOException
	{
		// Old-style XML: an empty positionModifierInWorldSpace tag, a node type under another
		// package and a worldSpace field; the assertions require each to become its eye-space
		// counterpart.
		String xml = "<materialGraphs name=\"old\"><materialGraph name=\"g\"><positionModifierInWorldSpace/>"
				+ "<positionModifier id=\"0\" type=\"oldengine.material.graph.nodes.VertexPosition\"><field name=\"worldSpace\" type=\"Boolean\" value=\"true\"/></positionModifier>"
				+ "</materialGraph></materialGraphs>";
		MaterialGraph got = read(xml, MaterialGraphLibraryIO.XML_EXT).find("g");
		assertTrue(got.isPositionModifierInEyeSpace());
		assertTrue(((VertexPosition) got.getPositionModifier()).isEyeSpace());

		try
		{
			// The only node names a class that does not exist; read must throw IOException, and
			// fail is reached only if read returns.
			read("{\"materialGraphs\":{\"name\":\"x\",\"materialGraph\":{\"name\":\"g\",\"color\":{\"id\":\"0\",\"type\":\"com.ixledex.NoSuchNode\"}}}}",
					MaterialGraphLibraryIO.JSON_EXT);
			fail("a node of unknown type must not read");
		}
		catch (IOException expected)
		{
		}
	}
}
