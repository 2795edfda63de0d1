package com.ixledex.model.reader;

import static com.ixledex.model.reader.TextReadersTest.assertAnimated;
import static com.ixledex.model.reader.TextReadersTest.assertMesh;
import static com.ixledex.model.reader.TextReadersTest.load;
import static com.ixledex.model.reader.TextReadersTest.mesh;
import static com.ixledex.model.reader.TextReadersTest.settings;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixledex.material.Map;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.reader.md3.Md3Animation;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The binary format readers, each given a file built here byte by byte from the layout its reader
 * parses, and loaded through AssetManager as a user does.
 */
public class BinaryReadersTest
{
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	/** Appends values in one byte order. */
	static final class Bytes
	{
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private final ByteOrder order;

		Bytes(ByteOrder order)
		{
			this.order = order;
		}

		private Bytes put(int size, ByteBuffer b)
		{
			out.write(b.array(), 0, size);
			return this;
		}

		Bytes i8(int... v) { for (int x : v) out.write(x); return this; }
		Bytes i16(int... v) { for (int x : v) put(2, ByteBuffer.allocate(2).order(order).putShort((short) x)); return this; }
		Bytes i32(int... v) { for (int x : v) put(4, ByteBuffer.allocate(4).order(order).putInt(x)); return this; }
		Bytes i64(long v) { return put(8, ByteBuffer.allocate(8).order(order).putLong(v)); }
		Bytes f32(float... v) { for (float x : v) put(4, ByteBuffer.allocate(4).order(order).putFloat(x)); return this; }
		Bytes f64(double v) { return put(8, ByteBuffer.allocate(8).order(order).putDouble(v)); }
		Bytes raw(byte[] v) { out.write(v, 0, v.length); return this; }
		/** The string zero-padded to a fixed length. */
		Bytes str(String s, int length) { return raw(java.util.Arrays.copyOf(s.getBytes(StandardCharsets.US_ASCII), length)); }
		int size() { return out.size(); }
		byte[] bytes() { return out.toByteArray(); }
	}

	static Bytes le() { return new Bytes(ByteOrder.LITTLE_ENDIAN); }
	static Bytes be() { return new Bytes(ByteOrder.BIG_ENDIAN); }

	File write(String name, byte[] data) throws IOException
	{
		final File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), data);
		return file;
	}

	File write(String name, Bytes data) throws IOException
	{
		return write(name, data.bytes());
	}

	/** A 3DS chunk: id, length with the 6 header bytes, then the parts. */
	static byte[] chunk3ds(int id, byte[]... parts)
	{
		int length = 6;
		for (byte[] p : parts)
			length += p.length;
		final Bytes b = le().i16(id).i32(length);
		for (byte[] p : parts)
			b.raw(p);
		return b.bytes();
	}

	@Test
	public void ds3BoxWithMaterial() throws IOException
	{
		final Bytes points = le().i16(8);
		for (int i = 0; i < 8; i++)
			points.f32(i & 1, i >> 1 & 1, i >> 2 & 1);
		final Bytes faceList = le().i16(12).i16(0, 2, 3, 0, 0, 3, 1, 0, 4, 5, 7, 0, 4, 7, 6, 0, 0, 1, 5, 0, 0, 5, 4, 0,
			2, 6, 7, 0, 2, 7, 3, 0, 0, 4, 6, 0, 0, 6, 2, 0, 1, 3, 7, 0, 1, 7, 5, 0);
		final Bytes faceGroup = le().str("red", 4).i16(12).i16(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
		final byte[] material = chunk3ds(0xAFFF, chunk3ds(0xA000, le().str("red", 4).bytes()),
			chunk3ds(0xA020, chunk3ds(0x0011, le().i8(255, 0, 0).bytes())),
			chunk3ds(0xA200, chunk3ds(0xA300, le().str("red.png", 8).bytes()), chunk3ds(0xA354, le().f32(0.5f).bytes())));
		final byte[] object = chunk3ds(0x4000, le().str("box", 4).bytes(), chunk3ds(0x4100, chunk3ds(0x4110, points.bytes()),
			chunk3ds(0x4120, faceList.bytes(), chunk3ds(0x4130, faceGroup.bytes()))));
		final Model model = load(write("box.3ds", chunk3ds(0x4D4D, chunk3ds(0x3D3D, material, object))), false);

		assertEquals(1, model.getMeshes().size());
		assertMesh(model, mesh(model, 0), "box", 8, "red");
		assertEquals(1f, model.getMaterial("red").getSurfaceDefault().diffuse.r, 0f);
		// 0xA354 is the map's U scale, stored as its reciprocal
		assertEquals(2f, model.getMaterial("red").getSurfaceDefault().getMapList().get(Map.MapType.Diffuse).uTile, 0f);
	}

	@Test
	public void ds3InstancedObjectIsMovedToItsOriginOnce() throws IOException
	{
		// "box" lies at x 10 to 11, and its local matrix puts its origin at x 10
		final byte[] object = chunk3ds(0x4000, le().str("box", 4).bytes(), chunk3ds(0x4100,
			chunk3ds(0x4110, le().i16(3).f32(10, 0, 0, 11, 0, 0, 10, 1, 0).bytes()), chunk3ds(0x4120, le().i16(1).i16(0, 1, 2, 0).bytes()),
			chunk3ds(0x4160, le().f32(1, 0, 0, 0, 1, 0, 0, 0, 1, 10, 0, 0).bytes())));
		// a dummy node, then two "box" nodes under it: the second makes an instance of "box"
		final Bytes nodes = le();
		final String[] names = { "$$$DUMMY", "box", "box" };
		for (int i = 0; i < 3; i++)
			nodes.raw(chunk3ds(0xB002, chunk3ds(0xB030, le().i16(i).bytes()),
				chunk3ds(0xB010, le().str(names[i], names[i].length() + 1).i16(0, 0, i == 0 ? 0xFFFF : 0).bytes())));
		final Model model = load(write("inst.3ds", chunk3ds(0x4D4D, chunk3ds(0x3D3D, object), chunk3ds(0xB000, nodes.bytes()))), true);

		assertEquals(2, mesh(model, 0).getNumChilds());
		for (Mesh m : mesh(model, 0).getChilds())
		{
			final Vec3Array positions = m.getGeometries().get(0).getVertices().positions;
			for (int i = 0; i < positions.length; i++)
			{
				final float x = positions.get(i, new Vec3()).x;
				assertTrue(m + " x " + x, x > -1e-5f && x < 1 + 1e-5f);
			}
		}
	}

	/** An LWO chunk (4-byte length) or sub-chunk (2-byte length) around its body. */
	static byte[] lwo(String id, boolean sub, Bytes body)
	{
		final Bytes b = be().str(id, 4);
		return (sub ? b.i16(body.size()) : b.i32(body.size())).raw(body.bytes()).bytes();
	}

	@Test
	public void lwoQuadWithSurfaceAndBoneMovedByLwsScene() throws IOException
	{
		final Bytes points = be().f32(0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0);
		final Bytes weights = be().str("WGHT", 4).i16(1).str("b1", 4);
		for (int i = 0; i < 4; i++)
			weights.i16(i).f32(1);
		final Bytes form = be().str("LWO2", 4)
			.raw(lwo("TAGS", false, be().str("skin", 6).str("b1", 4)))
			.raw(lwo("LAYR", false, be().i16(0, 0).f32(0, 0, 0).str("quad", 6)))
			.raw(lwo("PNTS", false, points))
			.raw(lwo("VMAP", false, weights))
			.raw(lwo("POLS", false, be().str("FACE", 4).i16(4, 0, 1, 2, 3)))
			.raw(lwo("PTAG", false, be().str("SURF", 4).i16(0, 0)))
			.raw(lwo("POLS", false, be().str("BONE", 4).i16(2, 4, 5)))
			.raw(lwo("PTAG", false, be().str("BONE", 4).i16(0, 1)))
			// a layer parented to the first, with more points than the first's weight map
			.raw(lwo("LAYR", false, be().i16(1, 0).f32(0, 0, 0).str("leg", 4).i16(0)))
			.raw(lwo("PNTS", false, be().f32(new float[12]).f32(0, 0, 0, 1, 0, 0, 0, 1, 0)))
			.raw(lwo("POLS", false, be().str("FACE", 4).i16(3, 4, 5, 6)))
			.raw(lwo("SURF", false, be().str("skin", 6).str("", 2).raw(lwo("COLR", true, be().f32(1, 0, 0).i16(0)))));
		final File object = write("quad.lwo", be().str("FORM", 4).i32(form.size()).raw(form.bytes()));
		final String envelope = "{ Envelope\n%d\n%s}\n";
		final String scene = "LWSC\n3\n\nLoadObjectLayer 1 quad.lwo\nObjectMotion\nNumChannels 1\nChannel 0\n"
			+ String.format(envelope, 1, "Key 0 0 0 0 0 0 0 0 0\n")
			+ "AddBone\nBoneName b1\nBoneRestLength 1\nBoneWeightMapName b1\nBoneMotion\nNumChannels 1\nChannel 1\n"
			+ String.format(envelope, 2, "Key 0 0 0 0 0 0 0 0 0\nKey 1 1 0 0 0 0 0 0 0\n");
		final ModelReaderSettings settings = settings(object, true);
		settings.animationStream = new com.ixledex.io.Stream(write("quad.lws", scene.getBytes(StandardCharsets.US_ASCII)).getPath());
		final Model model = load(settings);

		assertEquals(1, model.getMeshes().size());
		assertMesh(model, mesh(model, 0), "quad", 4, "skin");
		assertAnimated(model, 2, 1f);
		final byte[] legWeights = mesh(model, 0).getChilds().get(0).getGeometries().get(0).getVertices().skin.skinVertices.weights;
		assertArrayEquals(new byte[legWeights.length], legWeights);
	}

	@Test
	public void ms3dTriangleWithJointAndTwoKeys() throws IOException
	{
		final Bytes b = le().str("MS3D000000", 10).i32(4).i16(3);
		for (int i = 0; i < 3; i++)
			b.i8(0).f32(i & 1, i >> 1, 0).i8(0, 0);
		b.i16(1).i16(0, 0, 1, 2).f32(0, 0, 1, 0, 0, 1, 0, 0, 1).f32(0, 1, 0).f32(0, 0, 1).i8(1, 0);
		b.i16(1).i8(0).str("tri", 32).i16(1).i16(0).i8(0);
		b.i16(1).str("red", 32).f32(0, 0, 0, 1).f32(1, 0, 0, 1).f32(0, 0, 0, 1).f32(0, 0, 0, 1).f32(0, 1).i8(0).str("", 128).str("", 128);
		b.f32(24, 0).i32(24);
		b.i16(1).i8(0).str("root", 32).str("", 32).f32(0, 0, 0).f32(0, 0, 0).i16(2, 0).f32(0, 0, 0, 0).f32(1, 0, 0, 1);
		final Model model = load(write("tri.ms3d", b), true);

		assertMesh(model, mesh(model, 0), "tri", 3, "red");
		assertEquals(1, model.skeleton.getBindPose().joints.length);
		assertEquals(2, model.getNumAnimations());
		// key times are stored in frames, played at the file's frame rate: one second
		assertEquals(1f, model.getAnimation(1).end / model.getAnimation(1).speed, 1e-6f);
	}

	@Test
	public void md2WithTwoFrames() throws IOException
	{
		final Bytes b = le().str("IDP2", 4).i32(8, 64, 64, 52, 1, 3, 3, 1, 0, 2, 68, 132, 144, 156, 260, 260);
		b.str("skin.pcx", 64).i16(0, 0, 64, 0, 0, 64).i16(0, 1, 2, 0, 1, 2);
		for (int f = 1; f <= 2; f++)
			b.f32(1, 1, 1).f32(0, 0, 0).str("walk0" + f, 16).i8(0, 0, 0, 0, f, 0, 0, 0, 0, f, 0, 0);
		final Model model = load(write("bob.md2", b), true);

		assertMesh(model, mesh(model, 0), "morph", 3, "skin");
		assertEquals(1, model.getNumAnimations());
		assertEquals("walk", model.getAnimation(0).name);
		assertEquals(0.2f, model.getAnimation(0).end, 1e-6f);
	}

	/** One MD3 part: a triangle surface "body" and the tags that join the parts. */
	static Bytes md3Part()
	{
		final Bytes b = le().str("IDP3", 4).i32(15).str("part", 64).i32(0, 1, 2, 1, 0, 108, 164, 388, 0);
		b.f32(0, 0, 0, 1, 1, 1, 0, 0, 0, 1).str("frame", 16);
		for (String tag : new String[] { "tag_torso", "tag_head" })
			b.str(tag, 64).f32(0, 0, 1).f32(1, 0, 0, 0, 1, 0, 0, 0, 1);
		b.str("IDP3", 4).str("body", 64).i32(0, 1, 0, 3, 1, 108, 108, 120, 144, 168);
		b.i32(0, 1, 2).f32(0, 0, 1, 0, 0, 1).i16(0, 0, 0, 0, 64, 0, 0, 0, 0, 64, 0, 0);
		return b;
	}

	@Test
	public void md3CharacterJoinedByTagsWithAnimationCfg() throws IOException
	{
		final StringBuilder cfg = new StringBuilder("sex m\n");
		for (Md3Animation a : Md3Animation.values())
			cfg.append(a.ordinal() * 2).append(" 2 2 10 // ").append(a.name()).append('\n');
		write("bob_animation.cfg", cfg.toString().getBytes(StandardCharsets.US_ASCII));
		for (String part : new String[] { "lower", "upper", "head" })
		{
			write("bob_" + part + ".md3", md3Part());
			for (String skin : new String[] { "_default", "" })
				write("bob_" + part + skin + ".skin", "body,models/bob.tga\n".getBytes(StandardCharsets.US_ASCII));
		}
		final ModelReaderSettings settings = settings(new File(tmp.getRoot(), "bob.md3"), true);
		settings.character = true;
		settings.skinName = "default";
		final Model model = load(settings);

		final Model lower = model.getChilds().get(0);
		final Model upper = lower.getChilds().get(0);
		final Model head = upper.getChilds().get(0);
		assertEquals("head", head.name);
		assertMesh(head, mesh(head, 0), "body", 3, "bob");
		assertEquals(18, lower.getNumAnimations());
		assertEquals(13, upper.getNumAnimations());
		assertEquals("LEGS_IDLE", lower.getAnimationContext().getAnimation().name);
		assertEquals("TORSO_STAND", upper.getAnimationContext().getAnimation().name);

		// the settings' default skin name (null) takes bob_lower.skin and so on
		settings.skinName = null;
		final Model plainHead = load(settings).getChilds().get(0).getChilds().get(0).getChilds().get(0);
		assertMesh(plainHead, mesh(plainHead, 0), "body", 3, "bob");
	}

	@Test
	public void mdl7MeshWithBoneAndPoses() throws IOException
	{
		final Bytes b = le().str("MDL7", 4).i32(0, 1, 1, 0, 0, 0).i16(36, 28, 16, 68, 8, 16, 16, 16, 68, 24);
		b.i16(-1, 0).f32(0, 0, 0).str("root", 20);
		b.i8(0, 0, 0, 0).i32(0).str("bob", 16).i32(1, 3, 1, 3, 2);
		// external texture (7) with its colour record (16): diffuse, ambient, specular, emissive, power
		b.i8(7 | 16, 0, 0, 0).i32(8, 1).str("bob", 16).str("bob.png", 8).f32(1, 0, 0, 1, 0, 1, 0, 0.5f).f32(new float[9]);
		b.f32(0, 0, 1, 0, 0, 1).i16(0, 1, 2, 0, 1, 2).i32(0);
		for (int i = 0; i < 3; i++)
			b.f32(i & 1, i >> 1, 0).i16(0, 0);
		for (int f = 0; f < 2; f++)
			b.str("walk " + f, 16).i32(0, 1).f32(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, f, 0, 1).i16(0, 0);
		final Model model = load(write("bob.mdl", b), true);

		assertMesh(model, mesh(model, 0), "bob", 3, "bob");
		assertAnimated(model, 1, 1f);
		assertEquals(1f, model.getMaterial(0).getSurfaceDefault().diffuse.r, 0f);
	}

	/** An FBX 7.4 binary node record: properties (Long, String, Double, double[], int[]), children. */
	static final class FbxNode
	{
		final String name;
		final Bytes props = le();
		final int count;
		final FbxNode[] children;

		FbxNode(String name, Object[] props, FbxNode... children)
		{
			this.name = name;
			this.count = props.length;
			this.children = children;
			for (Object o : props)
				if (o instanceof Long) this.props.i8('L').i64((Long) o);
				else if (o instanceof Double) this.props.i8('D').f64((Double) o);
				else if (o instanceof String) this.props.i8('S').i32(((String) o).length()).str((String) o, ((String) o).length());
				else if (o instanceof double[]) { this.props.i8('d').i32(((double[]) o).length, 0, 8 * ((double[]) o).length); for (double d : (double[]) o) this.props.f64(d); }
				else this.props.i8('i').i32(((int[]) o).length, 0, 4 * ((int[]) o).length).i32((int[]) o);
		}

		int size()
		{
			int size = 13 + name.length() + props.size() + (children.length > 0 ? 13 : 0);
			for (FbxNode c : children)
				size += c.size();
			return size;
		}

		/** Writes the record; its end offset counts from the start of the file in out. */
		void write(Bytes out)
		{
			out.i32(out.size() + size(), count, props.size()).i8(name.length()).str(name, name.length()).raw(props.bytes());
			for (FbxNode c : children)
				c.write(out);
			if (children.length > 0)
				out.raw(new byte[13]);
		}
	}

	static FbxNode n(String name, Object[] props, FbxNode... children) { return new FbxNode(name, props, children); }
	static Object[] p(Object... props) { return props; }

	/** A quad geometry under a model, with a red material, and their connections. */
	static byte[] fbxQuad()
	{
		final Bytes out = le().str("Kaydara FBX Binary  ", 21).i8(0x1A, 0).i32(7400);
		n("Objects", p(),
			n("Geometry", p(1L, "quad\0\1Geometry", "Mesh"),
				n("Vertices", p(new double[] { 0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0 })),
				n("PolygonVertexIndex", p(new int[] { 0, 1, 2, -4 })),
				n("LayerElementMaterial", p(), n("Materials", p(new int[] { 0 })))),
			n("Model", p(2L, "quad\0\1Model", "Mesh")),
			n("Material", p(3L, "red\0\1Material", ""),
				n("Properties70", p(), n("P", p("DiffuseColor", "Color", "", "A", 1.0, 0.0, 0.0))))).write(out);
		n("Connections", p(), n("C", p("OO", 1L, 2L)), n("C", p("OO", 2L, 0L)), n("C", p("OO", 3L, 2L))).write(out);
		return out.raw(new byte[13]).bytes();
	}

	@Test
	public void fbxBinaryMeshWithMaterial() throws IOException
	{
		final Model model = load(write("quad.fbx", fbxQuad()), false);

		// FBX 7 keeps the geometry apart from its model node: the model's mesh holds it as a child
		assertEquals(1, model.getMeshes().size());
		assertEquals("quad", mesh(model, 0).name);
		assertMesh(model, mesh(model, 0).getChilds().get(0), "quad", 4, "red");
		assertEquals(1, model.getNumMaterials());
		assertEquals(1f, model.getMaterial(0).getSurfaceDefault().diffuse.r, 0f);
	}

	/**
	 * A quad skinned to bones b1 and its child b2, where b2's cluster binds it one unit along x from its
	 * node: the fix-skeleton option moves b2's vertices by that difference, and only when it is set.
	 */
	@Test
	public void fbxFixSkeletonCorrectsSkinnedVerticesOnlyWhenSet() throws IOException
	{
		final Bytes out = le().str("Kaydara FBX Binary  ", 21).i8(0x1A, 0).i32(7400);
		n("Objects", p(),
			n("Geometry", p(1L, "quad\0\1Geometry", "Mesh"),
				n("Vertices", p(new double[] { 0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0 })),
				n("PolygonVertexIndex", p(new int[] { 0, 1, 2, -4 }))),
			n("Model", p(2L, "quad\0\1Model", "Mesh")),
			n("Model", p(10L, "b1\0\1Model", "LimbNode")),
			n("Model", p(11L, "b2\0\1Model", "LimbNode")),
			n("Deformer", p(20L, "skin\0\1Deformer", "Skin")),
			n("Deformer", p(21L, "c1\0\1SubDeformer", "Cluster"), n("Indexes", p(new int[] { 0, 1 })), n("Weights", p(new double[] { 1, 1 }))),
			n("Deformer", p(22L, "c2\0\1SubDeformer", "Cluster"), n("Indexes", p(new int[] { 2, 3 })), n("Weights", p(new double[] { 1, 1 })),
				n("Transform", p(new double[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, -1, 0, 0, 1 })))).write(out);
		final long[][] links = { { 1, 2 }, { 2, 0 }, { 10, 0 }, { 11, 10 }, { 20, 1 }, { 21, 20 }, { 22, 20 }, { 10, 21 }, { 11, 22 } };
		final FbxNode[] connections = new FbxNode[links.length];
		for (int i = 0; i < links.length; i++)
			connections[i] = n("C", p("OO", links[i][0], links[i][1]));
		n("Connections", p(), connections).write(out);
		final File file = write("skin.fbx", out.raw(new byte[13]));
		for (boolean fix : new boolean[] { false, true })
		{
			final ModelReaderSettings settings = settings(file, true);
			settings.options.setReaderFbxFixSkeleton(fix);
			final com.ixledex.math.Vec3Array positions = mesh(load(settings), 0).getChilds().get(0).getGeometries().get(0).getVertices().positions;
			float maxX = 0;
			for (int i = 0; i < positions.length; i++)
				maxX = Math.max(maxX, positions.get(i, new com.ixledex.math.Vec3()).x);
			assertEquals("fix " + fix, fix ? 2f : 1f, maxX, 1e-5f);
		}
	}

	/** Each reader's own check on a malformed or cut file reaches the caller as an IOException. */
	@Test
	public void malformedFilesFailWithIOException() throws IOException
	{
		final Object[][] cases = {
			{ "nomain.3ds", chunk3ds(0x3D3D), "Wrong header" },
			{ "old.lwo", be().str("FORM", 4).i32(4).str("LWOB", 4).bytes(), "LWO format not supported" },
			{ "cut.ms3d", le().str("MS3D00", 6).bytes(), EOFException.class },
			{ "old.md2", le().str("IDP2", 4).i32(7).i32(new int[15]).bytes(), "Wrong header version" },
			{ "old.md3", le().str("IDP3", 4).i32(14).str("", 64).i32(new int[9]).bytes(), "Invalid MD3 format" },
			{ "bad.mdl", le().str("MDL7", 4).i32(0, 1, 0, 0, 0, 0).i16(30, 28, 16, 68, 8, 16, 16, 16, 68, 24).bytes(), "!= 36" },
			{ "bad.fbx", le().str("Kaydara FBX Binary  ", 21).i8(0x1A, 0).i32(7400).i32(0, 2, 2).i8(1).str("P", 1).i8('Z', 0).bytes(), "Unknown format" },
		};
		for (Object[] c : cases)
		{
			try
			{
				load(write((String) c[0], (byte[]) c[1]), true);
				fail(c[0] + " was read");
			}
			catch (IOException expected)
			{
				if (c[2] instanceof Class)
					assertEquals(c[0] + ": " + expected, c[2], expected.getClass());
				else
					assertTrue(c[0] + ": " + expected.getMessage(), expected.getMessage().contains((String) c[2]));
			}
		}
	}
}
