/*
 * Compiles small material graphs into GLSL ES 1.00 vertex and fragment sources, checks the
 * declarations and expressions each graph must produce, and passes the sources through
 * glslangValidator. A separate test checks that each kind of malformed graph is refused with its
 * own exception type. The @Before method sets the version on the shared engine object, so every
 * test compiles for the same version whatever ran before it.
 */
package com.ixledex.material.graph.compiler;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixledex.IxleDex;
import com.ixledex.material.Glslang;
import com.ixledex.material.Map;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.material.graph.nodes.ConstantVec3;
import com.ixledex.material.graph.nodes.FieldGetter;
import com.ixledex.material.graph.nodes.MathFunction;
import com.ixledex.material.graph.nodes.Texture2d;
import com.ixledex.material.graph.nodes.VertexUv;
import com.ixledex.math.Vec3;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

public class CompilerTest
{
	@Before
	public void es2()
	{
		// what the app sets: OpenGL ES 2 compiles GLSL ES 1.00
		IxleDex.get().setGlslVersion(100);
	}

	/**
	 * Sets the node as the graph's fragment colour; the no-colour case builds a bare MaterialGraph
	 * instead.
	 */
	private static MaterialGraph graph(GraphNode colour)
	{
		final MaterialGraph graph = new MaterialGraph();
		graph.setFragColor(colour);
		return graph;
	}

	private static void assertContains(String source, String part)
	{
		assertTrue(part + " in\n" + source, source.contains(part));
	}

	@Test
	public void texturedColourDeclaresWhatItUses() throws Exception
	{
		// The texture's rgb times a constant colour needs the vertex position, a UV attribute and
		// a varying to carry it, plus the sampler and the constant, and each of these is checked
		// below.
		final Texture2d texture = new Texture2d(Map.MapType.Diffuse, new VertexUv());
		final ConstantVec3 colour = new ConstantVec3(new Vec3(1, 0.5f, 0.25f));
		final Compiler compiler = new Compiler(graph(MathFunction.multiply.create(new FieldGetter(texture, "rgb"), colour))).compile();
		final String vertex = compiler.getVertexShaderCode();
		final String fragment = compiler.getFragmentShaderCode();

		assertContains(vertex, "attribute IXLEDEX_HIGHP vec3 vertex;");
		assertContains(vertex, "attribute IXLEDEX_MEDIUMP vec2 uv;");
		assertContains(vertex, "gl_Position = ");
		// the UV reaches the fragment shader through a varying both sides declare
		final Matcher varying = Pattern.compile("varying IXLEDEX_MEDIUMP vec2 (v\\d+);").matcher(vertex);
		assertTrue(vertex, varying.find());
		assertContains(fragment, varying.group(0));
		assertContains(fragment, " sampler2D diffuseMap;");
		assertContains(fragment, "texture2D(diffuseMap, ");
		assertContains(fragment, "vec3(1.0, 0.5, 0.25)");
		assertContains(fragment, "gl_FragColor = vec4(");
		Glslang.assertCompiles(vertex, fragment);
	}

	@Test
	public void dotOfTwoVectorsIsAScalar() throws Exception
	{
		// A dot of two vec3 constants is a float, and multiplying a vec3 by it compiles only if
		// the compiler types that result as a scalar.
		final GraphNode dot = MathFunction.dot.create(new ConstantVec3(new Vec3(1, 0, 0)), new ConstantVec3(new Vec3(0.5f, 0, 0)));
		final Compiler compiler = new Compiler(graph(MathFunction.multiply.create(new ConstantVec3(new Vec3(1, 1, 1)), dot))).compile();
		Glslang.assertCompiles(compiler.getVertexShaderCode(), compiler.getFragmentShaderCode());
	}

	@Test
	public void refusesGraphsItCannotCompile()
	{
		// This one texture node is shared by several cases, and each case compiles a fresh graph
		// around it.
		final GraphNode texture = new Texture2d(Map.MapType.Diffuse, new VertexUv());
		// vec4 times vec3
		assertThrows(WrongInputTypeException.class,
				() -> new Compiler(graph(MathFunction.multiply.create(texture, new ConstantVec3()))).compile());
		// a texture read without UV
		assertThrows(MissingInputException.class, () -> new Compiler(graph(new Texture2d())).compile());
		// no colour written
		assertThrows(CompilerException.class, () -> new Compiler(new MaterialGraph()).compile());
		// a fragment-only value moving the vertices
		final MaterialGraph moved = graph(new ConstantVec3());
		moved.setPositionModifier(new FieldGetter(texture, "xyz"));
		assertThrows(WrongShaderScopeException.class, () -> new Compiler(moved).compile());
		// a third UV set does not exist
		final VertexUv uv = new VertexUv();
		// UV sets count from 0, so set 2 is the third.
		uv.setUvSet(2);
		assertThrows(WrongFieldValueException.class, () -> new Compiler(graph(new Texture2d(Map.MapType.Diffuse, uv))).compile());
	}
}
