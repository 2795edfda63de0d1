/*
 * Reads an MS3D file into a Model, and accepts a file by its "ms3d" extension alone. read parses
 * the stream into app.render.Ms3dReader. It builds a skeleton and one default animation only when
 * animation is requested and the file has more than one joint or more than one distinct key time.
 * It then builds a position array shared by all groups, one indexed geometry and mesh per
 * non-empty group, optional skin weights of up to four bones per vertex, and the material list.
 * Each keyframe is stored as the joint's bind transform multiplied by the file's key value, and
 * bind-pose matrices are made just before postProcess.
 */
package com.ixledex.model.reader.ms3d;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.SkinVertex;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.GeometryIndexed;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.TreeSet;

/*******************************************************************************
 * Class responsible for reading the MS3D model file
 * 
 * Supports read of:
 * <ul>
 * <li>skeletons</li>
 * </ul>
 ******************************************************************************/
public final class Ms3dReader implements IModelReader {

	@Override
	public final boolean isSupported(ModelReaderSettings settings) {
		// There is no header check, so any file with this extension is accepted here.
		return "ms3d".equalsIgnoreCase(settings.getFormatExtension());
	}

	@Override
	public final void read(Model model, ModelReaderSettings settings) throws IOException {
		Stream stream = settings.stream;
		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());
		ByteInputStream bis = new ByteInputStream(stream);

		bis.open();
		settings.fireStreamAccess_(stream);
		app.render.Ms3dReader ms3d;
		try {
			ms3d = new app.render.Ms3dReader(bis);
		} finally {
			bis.close();
		}

		// Apply settings.
		LightingMode lightingMode = settings.lighting;

		// Default lighting resolves to SmoothGroupAndAngle when a positive smooth angle is set,
		// and to SmoothGroup otherwise.
		if (lightingMode == LightingMode.Default) {
			if (settings.lightingSmoothAngle > 0f) {
				lightingMode = LightingMode.SmoothGroupAndAngle;
			} else {
				lightingMode = LightingMode.SmoothGroup;
			}
		}

		final int numJoints = ms3d.joints.length;
		final int numVerts = ms3d.vertices.length;
		final int numGroups = ms3d.groups.length;
		final int numMaterials = ms3d.materials.length;

		boolean hasKeyFrames = numJoints > 0 && settings.animated;
		int numTimes = 0;

		TreeSet<Float> timesSet = null;

		if (hasKeyFrames) {
			// The TreeSet keeps key times sorted and drops duplicates. Joints keyed at {0, 1} and
			// {1, 2} therefore give three times, first 0 and last 2.
			timesSet = new TreeSet<>();

			for (int iJoint = 0; iJoint < ms3d.joints.length; iJoint++) {
				app.render.Ms3dReader.Joint2 jointData = ms3d.joints[iJoint];
				KeyFrame<Transform> keyFrames = jointData.keyFrames;

				if (keyFrames != null) {
					for (KeyData keyData : keyFrames) {
						timesSet.add(keyData.time);
					}
				}
			}
			numTimes = timesSet.size();
			// A single joint with at most one key time counts as static, so no skeleton, animation
			// or skin is made.
			hasKeyFrames = numJoints > 1 || numTimes > 1;
		}
		Skeleton skeleton = null;
		JointMotion default_motion = null;

		if (hasKeyFrames) {
			// Find parent bone names.
			for (app.render.Ms3dReader.Joint2 childJoint : ms3d.joints) {
				if (childJoint.parentName != null) {
					for (int idxJoint = 0; idxJoint < numJoints; idxJoint++) {
						app.render.Ms3dReader.Joint2 parentJoint = ms3d.joints[idxJoint];

						if (childJoint != parentJoint && childJoint.parentName.equals(parentJoint.name)) {
							childJoint.index = idxJoint;
							break;
						}
					}
				} else {
					childJoint.index = -1;
				}
			}
			JointMotion bindPose = new JointMotion("bind-pose", new Joint[numJoints]);

			for (int idxJoint = 0; idxJoint < ms3d.joints.length; idxJoint++) {
				app.render.Ms3dReader.Joint2 jointData = ms3d.joints[idxJoint];
				Joint joint = new Joint(jointData.name);
				joint.setParent(jointData.index);

				// The bind transform is cloned so that the key does not share the parsed joint's
				// transform.
				Transform transform = jointData.transform.clone();
				joint.keys.insert(0f, transform);
				bindPose.joints[idxJoint] = joint;
			}

			if (numTimes > 0) {
				default_motion = bindPose.duplicateHierarchy(settings.getDefaultSkinAnimName());

				for (int idxJoint = 0; idxJoint < numJoints; idxJoint++) {
					app.render.Ms3dReader.Joint2 jointData = ms3d.joints[idxJoint];
					Transform bindTransform = jointData.transform;

					Joint joint = default_motion.joints[idxJoint];
					joint.setParent(jointData.index);
					KeyFrame<Transform> keyFrames = jointData.keyFrames;

					if (keyFrames != null) {
						for (KeyData keyData : keyFrames) {

							Transform transform = bindTransform.clone();
							// The key is the bind transform composed with the file's key value.
							// Cloning first keeps jointData.transform unchanged for the next key.
							transform.multiply(transform, (Transform) keyData.value);

							joint.keys.insert(keyData.time, transform);
						}
					} else {
						// A joint without keyframes holds its bind transform at time 0.
						Transform translation = bindTransform.clone();
						joint.keys.insert(0f, translation);
					}
				}
			}
			skeleton = new Skeleton(bindPose);
			model.skeleton = skeleton;
			model.addAnimationBindPose();

			if (numTimes > 0) {
				Animation animation = new Animation();
				// The animation runs from the earliest to the latest key time. It loops at the end
				// time and plays at the file's timing scale.
				animation.start = timesSet.first();
				animation.end = timesSet.last();
				animation.loop = animation.end;
				animation.speed = ms3d.timing.scale;
				model.addAnimation(animation, default_motion);
			}

			// Set animation 1 as default if possible
			int animId = 0;

			// Animation 1 is made active only when there is more than one key time. A single key
			// time still adds the animation, but index 0 stays active.
			if (numTimes > 1) {
				animId = 1;
			}
			Animation animation = model.getAnimation(animId);
			model.getAnimationContext().setAnimation(animation);
		}

		Vec3Array positions = new Vec3Array(numVerts);

		for (int i = 0; i < numVerts; i++) {
			positions.set(i, ms3d.vertices[i].position);
		}
		// UVs are stored per triangle corner. Each triangle appends three entries, so if six are
		// already stored, its corners use UV indices 6, 7 and 8.
		Array<Vec2> uvs = new Array<Vec2>(numVerts);
		GeometryIndexed[] indexed_groups = new GeometryIndexed[numGroups];

		for (int i = 0; i < numGroups; i++) {
			app.render.Ms3dReader.Group currentGroup = ms3d.groups[i];
			int count = currentGroup.count;

			// An empty group leaves a null entry, and the mesh loop below skips it.
			if (count == 0) {
				continue;
			}
			// The material index is taken from the group flags, and 255 becomes -1.
			int materialId = currentGroup.flags;

			// 255 marks a group without material.
			if (materialId == 255) {
				materialId = -1;
			}

			// Create a smoothing group helper
			GeometryIndexed.SmoothGroupHelper smoothGroupHelper = new GeometryIndexed.SmoothGroupHelper();

			int[] indicesVertices = new int[count * 3];
			int[] indicesUvs = new int[count * 3];
			long[] smoothGroups = new long[count];
			for (int j = 0; j < count; j++) {
				app.render.Ms3dReader.Triangle triangle = ms3d.triangles[currentGroup.triangleIndices[j]];
				int uvBaseIndex = uvs.size();
				uvs.add(triangle.uvs[0]);
				uvs.add(triangle.uvs[1]);
				uvs.add(triangle.uvs[2]);

				int base = j * 3;
				indicesVertices[base] = triangle.vertexIndices[0];
				indicesVertices[base + 1] = triangle.vertexIndices[1];
				indicesVertices[base + 2] = triangle.vertexIndices[2];

				indicesUvs[base] = uvBaseIndex;
				indicesUvs[base + 1] = uvBaseIndex + 1;
				indicesUvs[base + 2] = uvBaseIndex + 2;

				// The helper maps each file smoothing group to the per-face value.
				// verifySmoothGroups runs once all faces of the group have been added.
				long faceSmoothGroup = smoothGroupHelper.addSmoothGroup(triangle.smoothingGroup);
				smoothGroups[j] = faceSmoothGroup;
			}
			smoothGroupHelper.verifySmoothGroups();

			int[] normalIndices = null;

			GeometryIndexed faces = new GeometryIndexed(lightingMode, true);
			faces.setFaces(indicesVertices, indicesUvs, normalIndices, indicesVertices, smoothGroups, materialId);
			indexed_groups[i] = faces;
		}

		VertexData vertexData = new VertexData();
		vertexData.positions = positions;

		if (!uvs.isEmpty()) {
			vertexData.texCoords = new Vec2Array(uvs.size());
			vertexData.texCoords.setElements(uvs);
		}

		// Add skin weights.
		if (hasKeyFrames) {
			SkinData skinData = new SkinData(numVerts);

			for (int i = 0; i < numVerts; i++) {
				app.render.Ms3dReader.Vertex vertex = ms3d.vertices[i];

				int boneCount = 0;
				int[] boneIds = vertex.boneIndices;

				// A bone slot of -1 is unused, and the occupied slots are counted to size the
				// SkinVertex.
				for (int j = 0; j < 4; j++) {
					if (boneIds[j] != -1) {
						boneCount++;
					}
				}
				SkinVertex skinVertex = new SkinVertex(boneCount);
				int idx = 0;

				for (int j = 0; j < 4; j++) {
					int boneId = vertex.boneIndices[j];
					int weight = vertex.boneWeights[j];

					if (boneId != -1) {
						skinVertex.ids[idx] = boneId;
						// Weights are stored as integers out of 100, so 50 becomes 0.5.
						skinVertex.weights[idx] = weight / 100.0f;
						idx++;
					}
				}
				skinVertex.weld();
				skinData.skinVertices.set(i, skinVertex);
			}

			vertexData.skin = skinData;
			model.skeleton = skeleton;
		}

		for (int i = 0; i < numGroups; i++) {
			app.render.Ms3dReader.Group currentGroup = ms3d.groups[i];
			GeometryIndexed faces = indexed_groups[i];

			if (faces != null) {
				Mesh mesh = new Mesh();
				mesh.name = currentGroup.name;

				if (lightingMode == LightingMode.SmoothAngle || lightingMode == LightingMode.SmoothGroupAndAngle) {
					// Use the requested angle.
					faces.setSmoothAngle(settings.lightingSmoothAngle);
				}
				faces.fillGeometry(mesh, vertexData);
				model.getMeshes().add(mesh);

				// Normals are cleared so that the next group's fillGeometry does not reuse this
				// group's normals.
				vertexData.normals = null; // recalculate normals of other geometry
				indexed_groups[i] = null; // release geometryFaces
			}
		}

		int idxMat = 0;
		// setSize lets set work by index, keeping materials in file order so that group material
		// ids index into this list.
		Array<MaterialStandard> materials = new Array<>(numMaterials);
		materials.setSize(numMaterials);

		for (app.render.Ms3dReader.Material2 material : ms3d.materials) {
			MaterialStandard standard = new MaterialStandard(new String(material.name));
			SurfaceStandard surfaceStandard = standard.getSurfaceDefault();

			surfaceStandard.ambient.set(material.ambient);
			surfaceStandard.diffuse.set(material.diffuse);
			surfaceStandard.specular.set(material.specular);
			surfaceStandard.emission.set(material.emissive);
			surfaceStandard.setShininess(material.shininess);
			// The file's transparency value is inverted, so 0.8 becomes 0.2.
			surfaceStandard.setTransparency(1f - material.transparency);

			MapList mapList = surfaceStandard.getMapList();

			// Get texture.
			if (material.texturePath != null) {
				Map map = new Map(Map.MapType.Diffuse);
				map.setTexture(model.assets, settings.textureName(material.texturePath));
				mapList.put(map);
			}

			// Add alpha.
			if (material.alphaPath != null) {
				// The alpha texture is added as an opacity map next to the diffuse map.
				Map map = new Map(Map.MapType.Opacity);
				map.setTexture(model.assets, settings.textureName(material.alphaPath));
				mapList.put(map);
			}
			materials.set(idxMat, standard);
			idxMat++;
		}
		model.setMaterials(materials);

		// skeleton is non-null whenever hasKeyFrames is true, because both come from the same
		// check.
		if (hasKeyFrames) {
			skeleton.makeBindPoseMatrices();
		}
		settings.postProcess(model);
	}
}
