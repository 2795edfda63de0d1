package com.ixledex.model;

import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyRange;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.renderer.HwData;
import com.ixledex.util.Array;
import com.ixledex.util.IData;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.Sphere;

import java.io.IOException;
import java.util.Map;

/**
 * Vertex data of a mesh.
 */
public final class VertexData implements IData<VertexData> {
	/**
	 * The vertex positions.
	 */
	public Vec3Array positions;

	/**
	 * An optional texture coordinate set.
	 */
	public Vec2Array texCoords;

	/**
	 * An optional color set.
	 */
	public VecByteArray colors;

	/**
	 * An optional per vertex normal set.
	 */
	public Vec3Array normals;

	/**
	 * An optional second texture coordinate set.
	 */
	public Vec2Array texCoords2;

	/**
	 * An optional vertex tangent set.
	 */
	public Vec3Array tangents;

	/**
	 * An optional vertex morph data.
	 */
	public MorphData morph;

	/**
	 * An optional vertex morph targets.
	 */
	public MorphTargets morphTargets;

	/**
	 * An optional vertex skin data.
	 */
	public SkinData skin;

	public boolean physic;

	public boolean customAnimated;

	/**
	 * The associated hardware renderer data.
	 */
	public HwData rendererData;

	/**
	 * Only valid when morph is not null.
	 */
	private final VertexData getFirstFrame() {
		return this.morph.getFrameVertexData(0);
	}

	/**
	 * Returns numElems * numComponents, or throws if numComponents is negative or the product
	 * would overflow an int. For example, 800,000,000 x 3 is more than 2,147,483,647 and is
	 * rejected, while any count x 0 gives 0.
	 */
	private static int arraySize(int numElems, int numComponents) throws IOException {
		if (numComponents < 0
				|| (numComponents > 0 && numElems > Integer.MAX_VALUE / numComponents)) {
			throw new IOException("Invalid vertex element count: " + numElems
					+ " x " + numComponents);
		}
		return numElems * numComponents;
	}

	/**
	 * Reads the layout written by write, which must stay in the same order. The leading version
	 * byte decides the optional blocks: the second texture set and colors only from version 2, and
	 * morph targets only above version 0. A count of zero or less leaves that array null.
	 */
	static final VertexData read(ByteInputStream dataInput, String[] matNames)
			throws IOException {
		int numElems;
		int vertexVersion = dataInput.readByte();
		VertexData dst = new VertexData();
		numElems = dataInput.readInt();
		if (numElems > 0) {
			float[] array = new float[arraySize(numElems, 3)];
			dataInput.readFloats(array, 0, array.length);
			dst.positions = new Vec3Array(array);
		}
		numElems = dataInput.readInt();
		if (numElems > 0) {
			float[] array = new float[arraySize(numElems, 2)];
			dataInput.readFloats(array, 0, array.length);
			dst.texCoords = new Vec2Array(array);
		}
		if (vertexVersion >= 2) {
			numElems = dataInput.readInt();
			if (numElems > 0) {
				float[] array = new float[arraySize(numElems, 2)];
				dataInput.readFloats(array, 0, array.length);
				dst.texCoords2 = new Vec2Array(array);
			}
			numElems = dataInput.readInt();
			if (numElems > 0) {
				// The component count follows the element count only when the element count is
				// positive, as in write.
				int numComponents = dataInput.readInt();
				byte[] array = new byte[arraySize(numElems, numComponents)];
				dataInput.readBytes(array, 0, array.length);
				dst.colors = new VecByteArray(numComponents, array);
			}
		}
		numElems = dataInput.readInt();
		if (numElems > 0) {
			float[] array = new float[arraySize(numElems, 3)];
			dataInput.readFloats(array, 0, array.length);
			dst.normals = new Vec3Array(array);
		}
		numElems = dataInput.readInt();
		if (numElems > 0) {
			float[] array = new float[arraySize(numElems, 3)];
			dataInput.readFloats(array, 0, array.length);
			dst.tangents = new Vec3Array(array);
		}
		if (Model.readBoolean(dataInput)) {
			dst.skin = SkinData.read(dataInput);
		}
		if (Model.readBoolean(dataInput)) {
			dst.morph = MorphData.read(dataInput, matNames);
		}
		if (vertexVersion > 0 && Model.readBoolean(dataInput)) {
			dst.morphTargets = MorphTargets.read(dataInput, matNames);
		}

		return dst;
	}

	final void write(ByteOutputStream out, Array<String> strings)
			throws IOException {
		int i;
		int len;
		int typeId;
		// Always writes version 2, so every block that read checks by version is present.
		out.writeByte((byte) 2);
		len = this.positions == null ? 0 : this.positions.length;
		out.writeInt(len);
		if (len > 0) {
			out.writeFloats(this.positions.raw(), 0, len * 3);
		}
		len = this.texCoords == null ? 0 : this.texCoords.length;
		out.writeInt(len);
		if (len > 0) {
			out.writeFloats(this.texCoords.raw(), 0, len << 1);
		}
		len = this.texCoords2 == null ? 0 : this.texCoords2.length;
		out.writeInt(len);
		if (len > 0) {
			out.writeFloats(this.texCoords2.raw(), 0, len << 1);
		}
		len = this.colors == null ? 0 : this.colors.length;
		out.writeInt(len);
		// The component count is written only for a non-empty color set, because read only expects
		// it then.
		if (len > 0) {
			out.writeInt(colors.numComponents);
			out.writeBytes(this.colors.raw(), 0, len * this.colors.numComponents);
		}
		len = this.normals == null ? 0 : this.normals.length;
		out.writeInt(len);
		if (len > 0) {
			out.writeFloats(this.normals.raw(), 0, len * 3);
		}
		len = this.tangents != null ? this.tangents.length : 0;
		out.writeInt(len);
		if (len > 0) {
			out.writeFloats(this.tangents.raw(), 0, len * 3);
		}

		boolean hasSkin = (this.skin != null);
		Model.writeBoolean(out, hasSkin);
		if (hasSkin) {
			SkinData skin = this.skin;
			// Two type bytes come before the skin vertex count, and SkinData.read must take them
			// in this order.
			int typeId1 = 2;
			out.writeByte((byte) typeId1);
			SkinVertices skinVertices = skin.skinVertices;
			typeId1 = 0;
			out.writeByte((byte) typeId1);
			out.writeInt(skinVertices.length);
			out.writeBytes(skinVertices.indices, 0, skinVertices.indices.length);
			out.writeBytes(skinVertices.weights, 0, skinVertices.weights.length);
			Box[] boxVolumes = skin.boxVolumes;
			// A null volume array is written as a count of zero, so it reads back as empty rather
			// than null.
			int count = boxVolumes != null ? boxVolumes.length : 0;
			out.writeInt(count);
			for (int i1 = 0; i1 < count; i1++) {
				Model.writeBox(out, boxVolumes[i1]);
			}
			Sphere[] sphereVolumes = skin.sphereVolumes;
			count = sphereVolumes != null ? sphereVolumes.length : 0;
			out.writeInt(count);
			for (int i1 = 0; i1 < count; i1++) {
				Model.writeSphere(out, sphereVolumes[i1]);
			}
			Cylinder[] cylinderVolumes = skin.cylinderVolumes;
			count = cylinderVolumes != null ? cylinderVolumes.length : 0;
			out.writeInt(count);
			for (int i1 = 0; i1 < count; i1++) {
				Model.writeCylinder(out, cylinderVolumes[i1]);
			}
			Capsule[] capsuleVolumes = skin.capsuleVolumes;
			count = capsuleVolumes != null ? capsuleVolumes.length : 0;
			out.writeInt(count);
			for (int i1 = 0; i1 < count; i1++) {
				Model.writeCapsule(out, capsuleVolumes[i1]);
			}
		}

		boolean hasMorphs = (this.morph != null);
		boolean hasTargets = (this.morphTargets != null);

		Model.writeBoolean(out, hasMorphs);
		if (hasMorphs) {
			MorphData morph = this.morph;
			int frameVersion = 1;
			out.writeByte((byte) frameVersion);
			int numFrames = morph.frames.size();
			out.writeInt(numFrames);
			for (i = 0; i < numFrames; i++) {
				KeyData keyFrame = morph.frames.getIndex(i);
				out.writeFloat(keyFrame.time);
				((VertexData) keyFrame.value).write(out, strings);
			}
			Array<Box> boxes = morph.boxes;
			int size = boxes.size();
			out.writeInt(size);
			if (size > 0) {
				for (i = 0; i < size; i++) {
					Model.writeBox(out, boxes.get(i));
				}
			}
			Array<Sphere> spheres = morph.spheres;
			size = spheres.size();
			out.writeInt(size);
			if (size > 0) {
				for (i = 0; i < size; i++) {
					Model.writeSphere(out, spheres.get(i));
				}
			}
			Array<Cylinder> cylinders = morph.cylinders;
			size = cylinders.size();
			out.writeInt(size);
			if (size > 0) {
				for (i = 0; i < size; i++) {
					Model.writeCylinder(out, cylinders.get(i));
				}
			}
			Array<Capsule> capsules = morph.capsules;
			size = capsules.size();
			out.writeInt(size);
			if (size > 0) {
				for (i = 0; i < size; i++) {
					Model.writeCapsule(out, capsules.get(i));
				}
			}
		}

		Model.writeBoolean(out, hasTargets);
		if (hasTargets) {
			MorphTargets morphTarget = this.morphTargets;
			typeId = 1;
			out.writeByte((byte) typeId);
			out.writeInt(morphTarget.vertexDatas.size());

			for (Map.Entry<String, VertexData> entry : morphTarget.vertexDatas.entrySet()) {
				String key = entry.getKey();
				// The target name is stored as its index in the given name array, so the name
				// table used by read must list the names in the same order.
				out.writeInt(strings.indexOf(key));
				VertexData vertices = entry.getValue();
				Box box = morphTarget.boxes.get(key);
				Sphere sphere = morphTarget.spheres.get(key);
				Cylinder cylinder = morphTarget.cylinders.get(key);
				Capsule capsule = morphTarget.capsules.get(key);

				typeId = 1;
				out.writeByte((byte) typeId);
				vertices.write(out, strings);

				// hasSkin is reused here as the presence flag for each optional bounding volume,
				// and each volume is written only after its flag.
				hasSkin = (box != null);
				Model.writeBoolean(out, hasSkin);
				if (hasSkin) {
					Model.writeBox(out, box);
				}
				hasSkin = (sphere != null);
				Model.writeBoolean(out, hasSkin);
				if (hasSkin) {
					Model.writeSphere(out, sphere);
				}
				hasSkin = (cylinder != null);
				Model.writeBoolean(out, hasSkin);
				if (hasSkin) {
					Model.writeCylinder(out, cylinder);
				}
				hasSkin = (capsule != null);
				Model.writeBoolean(out, hasSkin);
				if (hasSkin) {
					Model.writeCapsule(out, capsule);
				}
			}
		}
	}

	/**
	 * Without morphing, the range uses this instance at both ends with a fraction of 0.
	 */
	final boolean keyRangeFor(KeyRange<VertexData> range, AnimNode animNode) {
		return hasMorphing()
				? this.morph.frames.getKeyRange(range, animNode)
				: range.set(0, this, 0, this, 0f);
	}

	@Override
	public final VertexData clone() {
		VertexData result = new VertexData();

		result.positions = this.positions == null ? null : this.positions.clone();
		result.texCoords = this.texCoords == null ? null : this.texCoords.clone();
		result.colors = this.colors == null ? null
				: new VecByteArray(this.colors.numComponents, this.colors.raw().clone());
		result.normals = this.normals == null ? null : this.normals.clone();
		result.texCoords2 = this.texCoords2 == null ? null : this.texCoords2.clone();
		result.tangents = this.tangents == null ? null : this.tangents.clone();
		result.morph = this.morph == null ? null : this.morph.clone();
		result.morphTargets = this.morphTargets == null ? null : this.morphTargets.clone();
		result.skin = this.skin != null ? this.skin.clone() : null;
		result.physic = this.physic;
		result.customAnimated = this.customAnimated;

		return result;
	}

	/**
	 * Returns the bind pose normals.
	 */
	public final Vec3Array getBindPoseNrm() {
		return this.normals;
	}

	/**
	 * Returns the bind pose positions.
	 */
	public final Vec3Array getBindPosePos() {
		return this.positions;
	}

	/**
	 * Returns the bind pose tangents.
	 */
	public final Vec3Array getBindPoseTan() {
		return this.tangents;
	}

	/**
	 * Returns the number of vertices, taken from the first frame in case of morphing.
	 */
	public final int getNumVertices() {
		// With morphing, the count comes from frame 0, so that frame must have positions.
		// Otherwise this instance's positions must not be null.
		return hasMorphing()
				? getFirstFrame().positions.length
				: this.positions.length;
	}

	/**
	 * Tests if the vertices have a color set.
	 */
	public final boolean hasColors() {
		VertexData vertices;
		// A frame can itself be morphed, so the first frame is followed down until one without
		// morphing is reached.
		for (vertices = this; vertices.hasMorphing(); ) {
			vertices = vertices.getFirstFrame();
		}
		return (vertices.colors != null);
	}

	/**
	 * Tests if the vertex data has vertex morph targets.
	 */
	public final boolean hasMorphTargets() {
		return this.morphTargets != null && this.morphTargets.getNumTargets() > 0;
	}

	/**
	 * Tests if the vertex data has morphing.
	 */
	public final boolean hasMorphing() {
		return this.morph != null;
	}

	/**
	 * Tests if the vertices have normals.
	 */
	public final boolean hasNormals() {
		VertexData vertices;
		for (vertices = this; vertices.hasMorphing(); ) {
			vertices = vertices.getFirstFrame();
		}
		return (vertices.normals != null);
	}

	/**
	 * Tests if the vertex data has skinning.
	 */
	public final boolean hasSkinning() {
		return this.skin != null;
	}

	/**
	 * Tests if the vertices have tangents.
	 */
	public final boolean hasTangents() {
		VertexData vertices;
		for (vertices = this; vertices.hasMorphing(); ) {
			vertices = vertices.getFirstFrame();
		}
		return (vertices.tangents != null);
	}

	/**
	 * Tests if the vertices have a texture coordinate set.
	 */
	public final boolean hasTexCoords() {
		VertexData vertices;
		for (vertices = this; vertices.hasMorphing(); ) {
			vertices = vertices.getFirstFrame();
		}
		return (vertices.texCoords != null);
	}

	/**
	 * Tests if the vertices have a second texture coordinate set.
	 */
	public final boolean hasTexCoords2() {
		VertexData vertices;
		for (vertices = this; vertices.hasMorphing(); ) {
			vertices = vertices.getFirstFrame();
		}
		return (vertices.texCoords2 != null);
	}

	/**
	 * When value is 1 the result is a copy of vertices2. Otherwise it starts from a copy of
	 * vertices1 and blends toward vertices2. Because set shares arrays, the clone keeps the
	 * in-place blend from changing vertices1's arrays.
	 */
	@Override
	public final VertexData interpolate(VertexData vertices1,
										VertexData vertices2, float value) {
		if (value == 1f) {
			if (this != vertices2) {
				set(vertices2.clone());
			}
		} else {
			if (this != vertices1) {
				set(vertices1.clone());
			}
			// Blending is skipped at 0 or when both inputs are the same object.
			if (value != 0f && vertices1 != vertices2) {
				if (this.positions != null) {
					// Every component this data has must also exist in vertices2 with the same
					// length, or an IllegalArgumentException is thrown.
					if (vertices2.positions == null
							|| this.positions.length != vertices2.positions.length) {
						throw new IllegalArgumentException();
					}
					this.positions.interpolate(this.positions, vertices2.positions,
							value, false);
				}
				if (this.texCoords != null) {
					if (vertices2.texCoords == null
							|| this.texCoords.length != vertices2.texCoords.length) {
						throw new IllegalArgumentException();
					}
					this.texCoords.interpolate(this.texCoords, vertices2.texCoords,
							value);
				}
				if (this.normals != null) {
					if (vertices2.normals == null
							|| this.normals.length != vertices2.normals.length) {
						throw new IllegalArgumentException();
					}
					this.normals.interpolate(this.normals, vertices2.normals, value,
							true);
				}
				if (this.texCoords2 != null) {
					if (vertices2.texCoords2 == null
							|| this.texCoords2.length != vertices2.texCoords2.length) {
						throw new IllegalArgumentException();
					}
					this.texCoords2.interpolate(this.texCoords2, vertices2.texCoords2,
							value);
				}
				if (this.tangents != null) {
					if (vertices2.tangents == null
							|| this.tangents.length != vertices2.tangents.length) {
						throw new IllegalArgumentException();
					}
					this.tangents.interpolate(this.tangents, vertices2.tangents,
							value, true);
				}
			}
		}
		return this;
	}

	/**
	 * Returns whether the instance is static.
	 */
	public final boolean isStatic() {
		// Custom animation, skinning, morphing or at least one morph target each make the data
		// non-static.
		return !this.customAnimated && !hasSkinning() && !hasMorphing()
				&& !hasMorphTargets();
	}

	/**
	 * Transforms positions, normals, tangents and all morph data by the matrix. Returns true if
	 * anything was transformed.
	 */
	public final boolean multiply(Mat4x4 mat4) {
		boolean transformed = false;
		Transform transform;
		Mat4x4 mat4x4;
		if (this.positions != null) {
			this.positions.multiply(mat4, false);
			transformed = true;
		}
		if (this.normals != null) {
			boolean inverseAxis;
			transform = new Transform();
			transform.setMatrix(mat4);
			// A matrix that inverts an axis also flips the normals' facing, so they are negated
			// after the inverse-transpose transform.
			inverseAxis = transform.isInverseAxis();
			transformed = true;
			// normals are transformed by the inverse transpose matrix
			mat4x4 = new Mat4x4();
			mat4x4.inverseTranspose(mat4);
			this.normals.multiply(mat4x4, true);
			if (inverseAxis) {
				this.normals.multiply(Vec3.MINUS_ONE);
			}
			// Tangents use the same inverse-transpose matrix but are not negated.
			if (this.tangents != null) {
				this.tangents.multiply(mat4x4, true);
			}
		} else {
			// Without normals, tangents are dropped too.
			this.normals = null;
			this.tangents = null;
		}
		if (this.morph != null) {
			transformed |= this.morph.multiply(mat4);
		}
		if (this.morphTargets != null) {
			transformed |= this.morphTargets.multiply(mat4);
		}
		return transformed;
	}

	@Override
	public final VertexData set(VertexData src) {
		this.positions = src.positions;
		this.texCoords = src.texCoords;
		this.colors = src.colors;
		this.normals = src.normals;
		this.texCoords2 = src.texCoords2;
		this.tangents = src.tangents;
		this.morph = src.morph;
		this.morphTargets = src.morphTargets;
		this.skin = src.skin;
		this.physic = src.physic;
		this.customAnimated = src.customAnimated;
		return this;
	}

	/**
	 * Subtracts the vertex components of the given vertex data from the ones of this vertex
	 * data, where both have them.
	 */
	public final void subtract(VertexData vertices) {
		// Each component is subtracted only when both sides have it. The rest stay unchanged.
		if (this.positions != null && vertices.positions != null) {
			this.positions.subtract(vertices.positions);
		}
		if (this.normals != null && vertices.normals != null) {
			this.normals.subtract(vertices.normals);
		}
		if (this.texCoords != null && vertices.texCoords != null) {
			this.texCoords.subtract(vertices.texCoords);
		}
		if (this.texCoords2 != null && vertices.texCoords2 != null) {
			this.texCoords2.subtract(vertices.texCoords2);
		}
		if (this.tangents != null && vertices.tangents != null) {
			this.tangents.subtract(vertices.tangents);
		}
	}

	/**
	 * Returns a copy that keeps only the vertices flagged in the given array, together with
	 * their skinning and morph data.
	 */
	public final VertexData trim(boolean[] tags, int newLength) {
		int i;
		VertexData vertices;
		SkinData skinData;
		int iSkinVertex;
		SkinData skin;
		VertexData src;
		MorphData morph;
		MorphData morphData;
		MorphTargets morphTargets;
		MorphTargets targets;
		vertices = new VertexData();
		if (this.positions != null) {
			vertices.positions = (this.positions.filter(tags, newLength));
		}
		if (this.normals != null) {
			vertices.normals = (this.normals.filter(tags, newLength));
		}
		if (this.texCoords != null) {
			vertices.texCoords = (this.texCoords.filter(tags, newLength));
		}
		if (this.texCoords2 != null) {
			vertices.texCoords2 = (this.texCoords2.filter(tags, newLength));
		}
		if (this.tangents != null) {
			vertices.tangents = (this.tangents.filter(tags, newLength));
		}
		if (this.colors != null) {
			vertices.colors = (this.colors.filter(tags, newLength));
		}
		if (this.skin != null) {
			skin = this.skin;
			skinData = new SkinData(newLength);
			iSkinVertex = 0;
			for (i = 0; i < skin.skinVertices.length; i++) {
				if (tags[i]) {
					SkinVertex skinVertex = skin.skinVertices.get(i);
					skinData.skinVertices.set(iSkinVertex, skinVertex);
					++iSkinVertex;
				}
			}
			skinData.boxVolumes = skin.boxVolumes;
			skinData.sphereVolumes = skin.sphereVolumes;
			skinData.cylinderVolumes = skin.cylinderVolumes;
			skinData.capsuleVolumes = skin.capsuleVolumes;
			vertices.skin = skinData;
		}
		if (this.morph != null) {
			morph = this.morph;
			morphData = new MorphData();
			iSkinVertex = 0;
			// Each frame is trimmed with the same tags, so all frames keep the same vertex subset.
			// The running index is passed along with each frame's time.
			for (KeyData keyFrameVar : morph.frames) {
				src = (VertexData) keyFrameVar.value;
				src = src.trim(tags, newLength);
				morphData.frames.insertOrdered(keyFrameVar.time, src, iSkinVertex);
				++iSkinVertex;
			}
			morphData.boxes.set(morph.boxes);
			morphData.spheres.set(morph.spheres);
			morphData.cylinders.set(morph.cylinders);
			morphData.capsules.set(morph.capsules);
			vertices.morph = morphData;
		}
		if (this.morphTargets != null) {
			morphTargets = this.morphTargets;
			targets = new MorphTargets();
			// Each target is trimmed with the same tags. The volume maps are copied entry by
			// entry, but the volume objects are shared.
			for (Map.Entry<String, VertexData> entry : morphTargets.vertexDatas.entrySet()) {
				src = entry.getValue();
				src = src.trim(tags, newLength);
				targets.vertexDatas.put(entry.getKey(), src);
			}
			targets.boxes.putAll(morphTargets.boxes);
			targets.spheres.putAll(morphTargets.spheres);
			targets.cylinders.putAll(morphTargets.cylinders);
			targets.capsules.putAll(morphTargets.capsules);
			vertices.morphTargets = targets;
		}
		vertices.physic = this.physic;
		vertices.customAnimated = this.customAnimated;
		return vertices;
	}
}
