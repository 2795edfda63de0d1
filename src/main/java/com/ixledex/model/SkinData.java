/*
 * Holds per-vertex skin weights and four lazily built arrays of per-bone bounding volumes. read
 * restores both from a versioned stream. applySkinning blends bind-pose positions, normals and
 * tangents through the skin matrices into another VertexData. getBoneBvs returns one volume array,
 * calling precomputeBoundingVolumes first when that array is null, and the two reduce methods trim
 * influences per vertex and write each changed SkinVertex back. The volume arrays are shared state
 * filled by read or precomputeBoundingVolumes, and clone leaves them null so a copy rebuilds them
 * on demand.
 */
package com.ixledex.model;

import app.render.VolumeBuilder;
import com.ixledex.io.ByteInputStream;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.io.IOException;

/**
 * Skin weights of a model together with the per-bone bounding volumes.
 */
public final class SkinData implements Cloneable {

	public final SkinVertices skinVertices;

	/**
	 * Each array is indexed by bone id when built by precomputeBoundingVolumes; it stays null
	 * until read or computed, and read also leaves it null when the stored count is zero.
	 */
	Box[] boxVolumes;
	Sphere[] sphereVolumes;
	Cylinder[] cylinderVolumes;
	Capsule[] capsuleVolumes;

	public SkinData(final int size) {
		this(new SkinVertices(size));
	}

	private SkinData(final SkinVertices skinVertices)
	{
		this.skinVertices = skinVertices;
	}

	/**
	 * Reads the version byte, then the skin vertices, then volume data whose layout depends on the
	 * version: a negative version has no volume data, 0 has grouped boxes and spheres that are
	 * skipped, 1 has boxes and spheres of which only boxes are kept, and 2 or higher also has
	 * cylinders and capsules.
	 */
	static final SkinData read(final ByteInputStream stream) throws IOException
	{
		final int version = stream.readByte();

		final SkinVertices skinVertices = SkinVertices.read(stream);

		final SkinData s = new SkinData(skinVertices);

		if (version == 0) {
			// Old format: the stored volumes are read and discarded
			for (int i = 0, n = stream.readInt(); i < n; i++) {
				// Each group holds m entries of a float followed by a volume, consumed only to
				// advance the stream, so the fields stay null and are computed on demand later.
				final int m = stream.readInt();
				if (m > 0) {
					for (int j = 0; j < m; j++) {
						stream.readFloat();
						Model.readBox(stream);
					}
				}
			}

			for (int i = 0, n = stream.readInt(); i < n; i++) {
				final int m = stream.readInt();
				if (m > 0) {
					for (int j = 0; j < m; j++) {
						stream.readFloat();
						Model.readSphere(stream);
					}
				}
			}
		}
		else if (version > 0)
		{
			for (int i = 0, n = stream.readInt(); i < n; i++) {
				// The array is created inside the loop, so a count of zero leaves the field null,
				// which getBoneBvs treats as not yet computed.
				if (s.boxVolumes == null) {
					s.boxVolumes = new Box[n];
				}
				s.boxVolumes[i] = Model.readBox(stream);
			}

			for (int i = 0, n = stream.readInt(); i < n; i++) {
				if (s.sphereVolumes == null) {
					s.sphereVolumes = new Sphere[n];
				}
				s.sphereVolumes[i] = Model.readSphere(stream);
			}

			if (version == 1) {
				// Version 1 sphere data is read only to consume it, so spheres are rebuilt when
				// first requested.
				s.sphereVolumes = null;
			}

			if (version >= 2) {
				for (int i = 0, n = stream.readInt(); i < n; i++) {
					if (s.cylinderVolumes == null) {
						s.cylinderVolumes = new Cylinder[n];
					}
					s.cylinderVolumes[i] = Model.readCylinder(stream);
				}

				for (int i = 0, n = stream.readInt(); i < n; i++) {
					if (s.capsuleVolumes == null) {
						s.capsuleVolumes = new Capsule[n];
					}
					s.capsuleVolumes[i] = Model.readCapsule(stream);
				}
			}
		}

		return s;
	}

	/**
	 * Writes each vertex as the weighted sum of its skin matrices applied to the bind-pose source;
	 * for weights 0.75 and 0.25 on matrices A and B the position is 0.75·A·p + 0.25·B·p. Every
	 * matrix id in skinVertices must index into skinMatrixList, and both vertex data objects must
	 * hold at least skin.length entries.
	 */
	final void applySkinning(final VertexData bindVertexData, final VertexData transformedVertexData,
							 final Mat4x4[] skinMatrixList, final boolean carriesNormals) {

		// Scratch vectors come from MemoryAllocator and are returned at the end, so the loops
		// allocate nothing per vertex.
		final Vec3 temp = MemoryAllocator.allocVec3();
		final Vec3 position = MemoryAllocator.allocVec3();
		final Vec3 normal = MemoryAllocator.allocVec3();
		final Vec3 tangent = MemoryAllocator.allocVec3();
		final Vec3 sourcePosition = MemoryAllocator.allocVec3();
		final Vec3 sourceNormal = MemoryAllocator.allocVec3();
		final Vec3 sourceTangent = MemoryAllocator.allocVec3();
		final SkinVertices skin = this.skinVertices;
		final Vec3Array bindPosePositions = bindVertexData.getBindPosePos();
		final Vec3Array bindPoseNormals = bindVertexData.getBindPoseNrm();
		final Vec3Array bindPoseTangents = bindVertexData.getBindPoseTan();

		// Tangents are only written together with normals: when tangents exist but normals do not,
		// the positions-only branch runs.
		final boolean hasNormals = carriesNormals && bindPoseNormals != null && bindVertexData.normals != null;
		final boolean hasTangents =(carriesNormals && (bindPoseTangents != null && bindVertexData.tangents != null));

		if (hasNormals && hasTangents) {
			for (int i = 0; i < skin.length; i++) {
				bindPosePositions.get(i, sourcePosition);
				bindPoseNormals.get(i, sourceNormal);
				bindPoseTangents.get(i, sourceTangent);
				final int numWeights = skin.getNumWeights(i);
				// With a single influence the matrix result is stored directly and its weight is
				// not applied, skipping the zeroing and accumulation.
				if (numWeights == 1) {
					final Mat4x4 m = skinMatrixList[skin.getMatrixID(i, 0)];
					// Positions go through multiply, while normals and tangents go through
					// transform.
					m.multiply(position, sourcePosition);
					m.transform(normal, sourceNormal);
					m.transform(tangent, sourceTangent);
				}
				else
				{
					// The sums start at zero because each influence adds its weighted contribution
					// through addScale.
					position.setZero();
					normal.setZero();
					tangent.setZero();
					for (int j = 0; j < numWeights; j++) {

						final float w = skin.getWeight(i, j);
						final Mat4x4 m = skinMatrixList[skin.getMatrixID(i, j)];

						m.multiply(temp, sourcePosition);
						position.addScale(position, temp, w);

						m.transform(temp, sourceNormal);
						normal.addScale(normal, temp, w);

						m.transform(temp, sourceTangent);
						tangent.addScale(tangent, temp, w);
					}
				}
				transformedVertexData.positions.set(i, position);
				transformedVertexData.normals.set(i, normal);
				transformedVertexData.tangents.set(i, tangent);
			}
		}
		else if (hasNormals) {
			for (int i = 0; i < skin.length; i++) {
				bindPosePositions.get(i, sourcePosition);
				bindPoseNormals.get(i, sourceNormal);

				final int numWeights = skin.getNumWeights(i);

				if (numWeights == 1) {
					final Mat4x4 m = skinMatrixList[skin.getMatrixID(i, 0)];
					m.multiply(position, sourcePosition);
					m.transform(normal, sourceNormal);
				}
				else
				{
					position.setZero();
					normal.setZero();
					for (int j = 0; j < numWeights; j++) {
						final float w = skin.getWeight(i, j);
						final Mat4x4 m = skinMatrixList[skin.getMatrixID(i, j)];

						m.multiply(temp, sourcePosition);
						position.addScale(position, temp, w);

						m.transform(temp, sourceNormal);
						normal.addScale(normal, temp, w);
					}
				}
				transformedVertexData.positions.set(i, position);
				transformedVertexData.normals.set(i, normal);
			}
		}
		else
		{
			for (int i = 0; i < skin.length; i++) {
				bindPosePositions.get(i, sourcePosition);

				final int numWeights = skin.getNumWeights(i);

				if (numWeights == 1) {
					final Mat4x4 m = skinMatrixList[skin.getMatrixID(i, 0)];
					m.multiply(position, sourcePosition);
				}
				else
				{
					position.setZero();
					for (int j = 0; j < numWeights; j++) {

						final float w = skin.getWeight(i, j);
						final Mat4x4 m = skinMatrixList[skin.getMatrixID(i, j)];

						m.multiply(temp, sourcePosition);
						position.addScale(position, temp, w);
					}
				}
				transformedVertexData.positions.set(i, position);
			}
		}

		MemoryAllocator.free(temp);
		MemoryAllocator.free(position);
		MemoryAllocator.free(normal);
		MemoryAllocator.free(tangent);
		MemoryAllocator.free(sourcePosition);
		MemoryAllocator.free(sourceNormal);
		MemoryAllocator.free(sourceTangent);
	}

	@Override
	protected final SkinData clone() {
		// Only the skin vertices are cloned; the copy's volume arrays start null and are rebuilt
		// by getBoneBvs when first asked for.
		return new SkinData(this.skinVertices.clone());
	}

	/**
	 * Returns null for any other type, or when the geometry has no skinning, because
	 * precomputeBoundingVolumes then fills nothing. An array already loaded by read is returned as
	 * is, even if its length differs from the bone count.
	 */
	public final IVolume<?>[] getBoneBvs(final Skeleton skeleton, final GeometryData geometryData, final VolumeType volumeType)
	{
		IVolume<?>[] boneBvs = null;

		if(volumeType == VolumeType.BOX)
		{
			if(boxVolumes == null)
			{
				// The type's volumeOptions is passed on, so every kind it selects that is missing
				// is built in the same pass, not only this one.
				precomputeBoundingVolumes(volumeType.volumeOptions, skeleton, geometryData);
			}
			boneBvs = boxVolumes;
		}
		else
		if(volumeType == VolumeType.SPHERE)
		{
			if(sphereVolumes == null)
			{
				precomputeBoundingVolumes(volumeType.volumeOptions, skeleton, geometryData);
			}
			boneBvs = sphereVolumes;
		}
		else
		if(volumeType == VolumeType.CYLINDER)
		{
			if(cylinderVolumes == null)
			{
				precomputeBoundingVolumes(volumeType.volumeOptions, skeleton, geometryData);
			}
			boneBvs = cylinderVolumes;
		}
		else
		if(volumeType == VolumeType.CAPSULE)
		{
			if(capsuleVolumes == null)
			{
				precomputeBoundingVolumes(volumeType.volumeOptions, skeleton, geometryData);
			}
			boneBvs = capsuleVolumes;
		}

		return boneBvs;

	}

	/**
	 * Builds one volume per bone id, from 0 to the joint count minus one, for each kind selected
	 * in volumeOptions, using the current vertex positions and skin weights. A kind is rebuilt
	 * only when its array is null or its length differs from the bone count, so repeated calls
	 * with the same skeleton do no work.
	 */
	public final void precomputeBoundingVolumes(final int volumeOptions, final Skeleton skeleton, final GeometryData geometryData)
	{
		final VertexData vertexData = geometryData.getVertices();
		if(!vertexData.hasSkinning())
		{
			return;
		}

		final int numberOfBones = skeleton.getBindPose().getNumJoints();

		boolean computeBoxes = false;
		boolean computeSpheres = false;
		boolean computeCylinders = false;
		boolean computeCapsules = false;

		if(VolumeOptions.isOfType(volumeOptions, VolumeType.BOX))
		{
			computeBoxes = ((boxVolumes == null) || (boxVolumes.length != numberOfBones));
		}

		if(VolumeOptions.isOfType(volumeOptions, VolumeType.SPHERE))
		{
			computeSpheres = ((sphereVolumes == null) || (sphereVolumes.length != numberOfBones));
		}

		if(VolumeOptions.isOfType(volumeOptions, VolumeType.CYLINDER))
		{
			computeCylinders = ((cylinderVolumes == null) || (cylinderVolumes.length != numberOfBones));
		}

		if(VolumeOptions.isOfType(volumeOptions, VolumeType.CAPSULE))
		{
			computeCapsules = ((capsuleVolumes == null) || (capsuleVolumes.length != numberOfBones));
		}

		if(!computeBoxes && !computeSpheres && !computeCylinders && !computeCapsules)
		{
			return;
		}

		// Results go into local arrays and are assigned to the fields only after all bones are
		// done, so a failure part way leaves the fields unchanged.
		final Box[] boxVolumes = computeBoxes ? new Box[numberOfBones] : null;
		final Sphere[] sphereVolumes = computeSpheres ? new Sphere[numberOfBones] : null;
		final Cylinder[] cylinderVolumes = computeCylinders ? new Cylinder[numberOfBones] : null;
		final Capsule[] capsuleVolumes = computeCapsules ? new Capsule[numberOfBones] : null;

		final Vec3Array positions = vertexData.positions;
		for(int boneId = 0; boneId < numberOfBones; boneId++)
		{
			if(computeBoxes)
			{
				boxVolumes[boneId] = (Box)VolumeBuilder.computeSkinnedVolume(VolumeType.BOX, positions, this.skinVertices, boneId);
			}
			if(computeSpheres)
			{
				sphereVolumes[boneId] = (Sphere)VolumeBuilder.computeSkinnedVolume(VolumeType.SPHERE, positions, this.skinVertices, boneId);
			}
			if(computeCylinders)
			{
				cylinderVolumes[boneId] = (Cylinder)VolumeBuilder.computeSkinnedVolume(VolumeType.CYLINDER, positions, this.skinVertices, boneId);
			}
			if(computeCapsules)
			{
				capsuleVolumes[boneId] = (Capsule)VolumeBuilder.computeSkinnedVolume(VolumeType.CAPSULE, positions, this.skinVertices, boneId);
			}
		}

		if(computeBoxes)
		{
			this.boxVolumes = boxVolumes;
		}
		if(computeSpheres)
		{
			this.sphereVolumes = sphereVolumes;
		}
		if(computeCylinders)
		{
			this.cylinderVolumes = cylinderVolumes;
		}
		if(computeCapsules)
		{
			this.capsuleVolumes = capsuleVolumes;
		}
	}

	/**
	 * Zeroes each influence below q except slot 0, which is never dropped, then requantizes so the
	 * kept weights again sum to one. With q = 0.1, weights {0.7, 0.25, 0.05} become {0.7, 0.25, 0}
	 * before quantize spreads the removed share over them.
	 */
	public final void reduce(final float q) {
		for (int i = 0; i < skinVertices.length; i++) {
			final SkinVertex v = skinVertices.get(i);
			boolean changed = false;
			for (int j = 1; j < v.weights.length; j++) {
				if (v.weights[j] < q) {
					v.weights[j] = 0;
					v.ids[j] = 0;
					changed = true;
				}
			}
			// Only vertices whose weights changed are requantized and stored back with set.
			if (changed) {
				v.quantize();
			}
			if (changed) {
				skinVertices.set(i, v);
			}
		}
	}

	/**
	 * Keeps the first n slots of each vertex by zeroing the rest, then quantize rescales the kept
	 * weights; array lengths stay the same, and vertices with n or fewer slots are untouched.
	 * Slots are not reordered, so the kept ones are the largest only when the weights are already
	 * sorted, as weld leaves them.
	 */
	public final void reduce(final int n) {
		for (int i = 0; i < skinVertices.length; i++) {
			final SkinVertex v = skinVertices.get(i);
			boolean changed = false;
			if (v.weights.length > n) {
				for (int j = n; j < v.weights.length; j++) {
					v.weights[j] = 0;
					v.ids[j] = 0;
				}
				v.quantize();
				changed = true;
			}
			if (changed) {
				skinVertices.set(i, v);
			}
		}
	}
}
