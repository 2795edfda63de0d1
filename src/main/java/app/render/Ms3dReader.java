/*
 * Parses a binary MS3D model from a ByteInputStream in one constructor pass: a header check, then
 * vertices, triangles, groups, materials, timing, joints, comment sections and extended vertex
 * bone data, in that stream order. Each nested record class is an inner class whose constructor
 * consumes its own bytes from the enclosing reader's input field, so records can only be built
 * while the outer constructor runs. Joint key times are multiplied by the Timing scale, so timing
 * has to be read before joints. Vertex bone slots start from a single-bone default that the
 * extended section may overwrite.
 */
package app.render;

import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.ByteInputStream;
import com.ixledex.math.Color4;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.model.reader.KeyFramer;

import java.io.IOException;
import java.util.Arrays;

/** Reads MS3D models. */
public final class Ms3dReader {

	/**
	 * The 10-byte id and the int version read here are checked by the outer constructor against
	 * the expected magic string and version 4.
	 */
	final class Header {

		final byte[] id = new byte[10];

		final int version;

		public Header() throws IOException {
			input.readBytes(id, 0, 10);
			version = input.readInt();
		}
	}

	/** Model group. Group references Triangle indices. */
	public final class Group {

		public final String name;

		public final int[] triangleIndices;

		public final int count;

		public final int flags;

		/**
		 * Record layout is one skipped byte, a 32-byte name, an unsigned 16-bit triangle count,
		 * that many unsigned 16-bit triangle indices, and a flags byte. Masking with 0xFFFF maps
		 * the signed short into 0..65535, so a stored 0xFFFF gives a count of 65535 rather than
		 * -1.
		 */
		public Group() throws IOException {
			byte[] bname = new byte[32];
			input.readByte(); // unused
			input.readBytes(bname, 0, 32); // name
			count = input.readShort() & 0xFFFF; // numtriangles
			triangleIndices = new int[count]; // triangleIndices
			for (int i = 0; i < triangleIndices.length; i++)
				triangleIndices[i] = input.readShort() & 0xFFFF;
			flags = input.readByte();
			name = ByteInputStream.nullTerminalString(bname);
		}
	}

	public final class Joint2 {

		public final String name;

		public final String parentName;

		public final Transform transform;

		private final int rotationKeyCount;

		private final int positionKeyCount;

		public KeyFrame<Transform> keyFrames;

		public int index;

		/**
		 * Captures the enclosing reader so readKeyData can reach the same input stream the
		 * constructor reads from.
		 */
		private Ms3dReader owner = Ms3dReader.this;

		/**
		 * One key is a time float followed by three value floats.
		 */
		private KeyData<Vec3> readKeyData() throws IOException {
			return new KeyData<>(owner.input.readFloat(), new Vec3(owner.input.readFloat(), owner.input.readFloat(), owner.input.readFloat()));
		}

		public Joint2() throws IOException {
			byte[] bname = new byte[32];
			byte[] pname = new byte[32];
			input.readByte(); // unused
			input.readBytes(bname, 0, 32); // name
			input.readBytes(pname, 0, 32); // parent name
			Vec3 rot = new Vec3(input.readFloat(), input.readFloat(), input.readFloat()); // rotation
			Vec3 pos = new Vec3(input.readFloat(), input.readFloat(), input.readFloat());
			rotationKeyCount = input.readShort();
			positionKeyCount = input.readShort();
			KeyFramer framer = new KeyFramer();
			// Rotation keys hold three Euler angles that are turned into a quaternion with ZYX
			// order; key times are scaled, e.g. time 2.0 with scale 0.5 is stored at 1.0.
			for (int i = 0; i < rotationKeyCount; i++) {
				KeyData<Vec3> keyDegData = this.readKeyData();
				Quat rot_ = new Quat().setAnglesZYX(keyDegData.value.x, keyDegData.value.y, keyDegData.value.z);
				framer.rotMap.put(keyDegData.time * timing.scale, rot_);
			}
			for (int i = 0; i < positionKeyCount; i++) {
				KeyData<Vec3> keyPosData = this.readKeyData();
				framer.posMap.put(keyPosData.time * timing.scale, keyPosData.value);
			}
			this.transform = new Transform();
			// The base transform only receives a rotation or position when it differs from
			// identity or zero, so otherwise it keeps the defaults of a new Transform.
			Quat qrot = new Quat().setAnglesZYX(rot.x, rot.y, rot.z);
			if (!qrot.isIdentity()) this.transform.setRotation(qrot);
			if (!pos.isZeroVector()) this.transform.setPosition(pos);
			name = ByteInputStream.nullTerminalString(bname);
			parentName = ByteInputStream.nullTerminalString(pname);
			keyFrames = framer.buildKeyFrame();
			// An empty keyframe set is turned into null, so callers test keyFrames for null to
			// find joints without animation.
			if (this.keyFrames != null && this.keyFrames.isEmpty()) this.keyFrames = null;
		}
	}

	public final class Material2 {

		public final String name;

		public final float shininess;

		public final float transparency;

		public final Color4 ambient;

		public final Color4 diffuse;

		public final Color4 specular;

		public final Color4 emissive;

		public final String texturePath;

		public final String alphaPath;

		/**
		 * Record layout is a 32-byte name, four RGBA colors, shininess, transparency, one skipped
		 * byte, then two 128-byte paths; names are decoded only after all bytes are consumed.
		 */
		public Material2() throws IOException {
			byte[] nameBuffer = new byte[32];
			byte[] texturePathBuffer = new byte[128];
			byte[] alphaPathBuffer = new byte[128];
			input.readBytes(nameBuffer, 0, 32);
			ambient = new Color4(input.readFloat(), input.readFloat(), input.readFloat(), input.readFloat());
			diffuse = new Color4(input.readFloat(), input.readFloat(), input.readFloat(), input.readFloat());
			specular = new Color4(input.readFloat(), input.readFloat(), input.readFloat(), input.readFloat());
			emissive = new Color4(input.readFloat(), input.readFloat(), input.readFloat(), input.readFloat());
			shininess = input.readFloat();
			transparency = input.readFloat();
			input.readByte(); // unused
			input.readBytes(texturePathBuffer, 0, 128);
			input.readBytes(alphaPathBuffer, 0, 128);
			name = ByteInputStream.nullTerminalString(nameBuffer);
			texturePath = ByteInputStream.nullTerminalString(texturePathBuffer);
			alphaPath = ByteInputStream.nullTerminalString(alphaPathBuffer);
		}
	}

	public final class Timing {

		/**
		 * The field initializer runs before the constructor body, so scale is the first float of
		 * the record; the constructor then consumes and discards one float and one int.
		 */
		public float scale = input.readFloat();

		public Timing() throws IOException {
			input.readFloat();
			input.readInt();
		}
	}

	/** Model triangle. Triangle references three vertex indices. */
	public final class Triangle {

		public final int[] vertexIndices = new int[3];

		private Vec3[] normals = new Vec3[3];

		public final Vec2[] uvs = new Vec2[3];

		public final int smoothingGroup;

		/**
		 * Record layout is a skipped short, three unsigned vertex indices, three normals, three u
		 * values, three v values, a smoothing group byte and a skipped byte. All u values precede
		 * all v values in the stream, so both are collected before pairing.
		 */
		public Triangle() throws IOException {
			input.readShort(); // unused
			for (int i = 0; i < 3; i++)
				vertexIndices[i] = input.readShort() & 0xFFFF;
			for (int i = 0; i < 3; i++)
				normals[i] = new Vec3(input.readFloat(), input.readFloat(), input.readFloat());
			float[] u = new float[3];
			float[] v = new float[3];
			for (int i = 0; i < 3; i++)
				u[i] = input.readFloat();
			// V is flipped, e.g. a stored 0.25 becomes 0.75.
			for (int i = 0; i < 3; i++)
				v[i] = 1 - input.readFloat();
			for (int i = 0; i < 3; i++)
				this.uvs[i] = new Vec2(u[i], v[i]);
			smoothingGroup = input.readByte();
			input.readByte(); // unused
		}
	}

	public final class Vertex {

		public final Vec3 position;

		public final int[] boneIndices = new int[4];

		public final int[] boneWeights = new int[4];

		/**
		 * Every slot starts as bone -1 with weight 0; only slot 0 is filled here, with weight 100,
		 * and the other slots are set later by readVertexBones when the extended section exists.
		 */
		public Vertex() throws IOException {
			Arrays.fill(boneIndices, -1);
			Arrays.fill(boneWeights, 0);
			input.readByte(); // unused
			position = new Vec3(input.readFloat(), input.readFloat(), input.readFloat());
			boneIndices[0] = readBoneIndex();
			boneWeights[0] = 100;
			input.readByte(); // unused
		}
	}

	/** Model groups. */
	public final Group[] groups;

	/** Model materials. */
	public final Material2[] materials;

	/** Model joints. */
	public final Joint2[] joints;

	/** Model triangles. */
	public final Triangle[] triangles;

	/** Model vertices. */
	public final Vertex[] vertices;

	// Ms3d data
	ByteInputStream input;

	public final Timing timing;

	/** Constructor. */
	public Ms3dReader(ByteInputStream input) throws IOException {
		this.input = input;

		// Read header
		Header header = new Header();
		// A wrong magic or any version other than 4 fails before any model data is read.
		if (!new String(header.id).equals("MS3D000000") || header.version != 4) throw new IOException("Wrong MS3D format");

		// Read data
		this.vertices = this.readVertices();
		this.triangles = this.readTriangles();
		this.groups = this.readGroups();
		this.materials = this.readMaterials();
		this.timing = new Timing();
		this.joints = this.readJoints();

		// Skip comment sections
		this.skipComments();

		// Read extended vertex data
		this.readVertexBones();

		// Parsing is finished here; creating another inner record afterwards would throw
		// NullPointerException because input is null.
		this.input = null;
	}

	/**
	 * Runs only when bytes remain. A first int other than 1 stops without consuming anything
	 * further; otherwise three lists of (index, size, bytes) entries are skipped, followed by a
	 * model comment flag and, if that flag is 1, its sized text. Sizes of zero or below skip
	 * nothing.
	 */
	private void skipComments() throws IOException {
		if (input.available() > 0) {
			// Comment tag
			if (input.readInt() == 1) {
				int commentCount = input.readInt();
				for (int i = 0; i < commentCount; i++) {
					input.readInt(); // index
					// Comment size
					int commentSize = input.readInt();
					if (commentSize > 0) {
						input.skip(commentSize);
					}
				}
			} else {
				return;
			}

			// Second comment list
			int secondCommentCount = input.readInt();
			for (int i = 0; i < secondCommentCount; i++) {
				input.readInt(); // index
				// Comment size
				int commentSize = input.readInt();
				if (commentSize > 0) {
					input.skip(commentSize);
				}
			}

			// Third comment list
			int thirdCommentCount = input.readInt();
			for (int i = 0; i < thirdCommentCount; i++) {
				input.readInt(); // index
				// Comment size
				int commentSize = input.readInt();
				if (commentSize > 0) {
					input.skip(commentSize);
				}
			}

			// Model comment tag
			int hasModelComment = input.readInt();
			if (hasModelComment == 1) {
				int commentSize = input.readInt();
				if (commentSize > 0) {
					input.skip(commentSize);
				}
			} else {
				return;
			}
		}
	}

	private Triangle[] readTriangles() throws IOException {
		// Counts are unsigned 16-bit; a count of zero yields an empty array and reads nothing
		// more.
		int numTriangles = input.readShort() & 0xFFFF; // numtriangles
		Triangle[] triangles = new Triangle[numTriangles];
		for (int i = 0; i < triangles.length; i++)
			triangles[i] = new Triangle();
		return triangles;
	}

	private Group[] readGroups() throws IOException {
		int numGroups = input.readShort() & 0xFFFF; // numgroups
		Group[] groups = new Group[numGroups];
		for (int i = 0; i < groups.length; i++)
			groups[i] = new Group();
		return groups;
	}

	private Joint2[] readJoints() throws IOException {
		int numJoints = input.readShort() & 0xFFFF; // numJoints
		Joint2[] joints = new Joint2[numJoints];
		for (int i = 0; i < joints.length; i++)
			joints[i] = new Joint2();
		return joints;
	}

	private Material2[] readMaterials() throws IOException {
		int numMaterials = input.readShort() & 0xFFFF; // nummaterials
		Material2[] materials = new Material2[numMaterials];
		for (int i = 0; i < materials.length; i++)
			materials[i] = new Material2();
		return materials;
	}

	private Vertex[] readVertices() throws IOException {
		int numVertices = input.readShort() & 0xFFFF; // numvertices
		Vertex[] vertices = new Vertex[numVertices];
		for (int i = 0; i < vertices.length; i++)
			vertices[i] = new Vertex();
		return vertices;
	}

	/**
	 * Runs only when bytes remain after the comments. Sub-versions 1 and 2 add three bone indices
	 * and three weights per vertex, and sub-version 2 adds one more int per vertex; for any other
	 * sub-version no per-vertex data is consumed, but the 255-to-minus-one pass still runs.
	 */
	private void readVertexBones() throws IOException {
		if (input.available() > 0) {
			int numVertices = vertices.length;

			// SubVersion (extended version number)
			int subVersion = input.readInt();
			if ((subVersion == 1) || (subVersion == 2)) {
				for (int i = 0; i < numVertices; i++) {
					Vertex vertex = vertices[i];

					vertex.boneIndices[1] = readBoneIndex();
					vertex.boneIndices[2] = readBoneIndex();
					vertex.boneIndices[3] = readBoneIndex();

					// These overwrite the default weight of 100 that the Vertex constructor gave
					// slot 0.
					vertex.boneWeights[0] = input.readByte();
					vertex.boneWeights[1] = input.readByte();
					vertex.boneWeights[2] = input.readByte();

					// Remap weight
					vertex.boneWeights[3] = 100 - (vertex.boneWeights[0] + vertex.boneWeights[1] + vertex.boneWeights[2]);
					if (vertex.boneWeights[3] == 100) {
						vertex.boneWeights[0] = 100;
						vertex.boneWeights[1] = 0;
						vertex.boneWeights[2] = 0;
						vertex.boneWeights[3] = 0;
					}

					if (subVersion == 2) input.readInt(); // extra int, skipped
				}
			}

			// Replaces any bone index still equal to 255 with -1 in all four slots.
			for (int i = 0; i < numVertices; i++) {
				int[] boneIndices = vertices[i].boneIndices;

				for (int j = 0; j < 4; j++)
					if (boneIndices[j] == 255) boneIndices[j] = -1;
			}
		}
	}

	/**
	 * A byte value of 255 means no bone and becomes -1; any other value, e.g. 3, is returned as
	 * is.
	 */
	final int readBoneIndex() throws IOException {
		int i = input.readByte();
		return i == 255 ? -1 : i;
	}

}
