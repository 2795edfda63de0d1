/*
 * Reads an MDL7 file into a Model. isSupported checks for the "mdl" extension and a four-character
 * "MDL7" header. read parses the whole stream into app.render.Mdl7Reader, then builds engine
 * objects from that parsed data. When animation is requested and bones exist, a bind-pose skeleton
 * comes first, and skinning and pose animations depend on it. Each object with positions then
 * yields materials, vertex data, an optional one-bone skin, a mesh, and animations grouped from
 * its pose meshes. Finally each skeleton motion is re-based on the absolute bind matrices, and
 * postProcess runs last.
 */
package com.ixledex.model.reader.mdl7;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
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
import com.ixledex.texture.ITexture;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureParam;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;

/*******************************************************************************
 * Class responsible for reading the MDL7 model file
 * 
 * Supports read of:
 * <ul>
 * <li>skeletons</li>
 * </ul>
 ******************************************************************************/
public final class Mdl7Reader implements IModelReader {

	@Override
	public final boolean isSupported(ModelReaderSettings settings) {
		// The extension test runs first, so the stream is opened only for candidate files.
		if ("mdl".equalsIgnoreCase(settings.getFormatExtension())) {
			Stream stream = settings.stream;
			ByteInputStream bis = new ByteInputStream(stream);

			// Any failure while opening or reading makes the method return false, and finally
			// closes the stream on every path.
			try {
				bis.open();
				return bis.readString(4).equals("MDL7");
			} catch (Throwable t) {
				// Unreadable stream: not supported.
			} finally {
				bis.close();
			}
		}
		return false;
	}

	@Override
	public final void read(Model model, ModelReaderSettings settings) throws IOException {
		Stream stream = settings.stream;
		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());
		ByteInputStream bis = new ByteInputStream(stream);

		// The whole file is parsed into app.render.Mdl7Reader before the stream is closed. The finally block
		// closes it even if parsing throws.
		bis.open();
		settings.fireStreamAccess_(stream);
		app.render.Mdl7Reader mdl7;
		try {
			mdl7 = new app.render.Mdl7Reader(bis);
		} finally {
			bis.close();
		}

		boolean animated = settings.animated;
		Vec3 utilVec3 = new Vec3();

		boolean skeletonFound = false;

		// Add Skeleton
		if (animated && mdl7.bones.length > 0) {
			Joint[] joints = new Joint[mdl7.bones.length];

			for (int i = 0; i < joints.length; i++) {
				app.render.Mdl7Reader.Bone bone = mdl7.bones[i];
				Joint joint = new Joint(bone.name);
				joint.setParent(bone.boneId);

				Transform bindPose = new Transform();
				bindPose.setPosition(utilVec3.set(bone.posX, bone.posY, bone.posZ));

				joint.keys.insert(0f, bindPose);

				joints[i] = joint;
			}

			JointMotion bindPose = new JointMotion("bind-pose", joints);
			model.skeleton = new Skeleton(bindPose);
			model.addAnimationBindPose();

			skeletonFound = true;
		}

		// Create meshes
		for (app.render.Mdl7Reader.Object3D object : mdl7.objects) {
			// Positions come from object.normals.normals and per-vertex bone indices from
			// object.normals.indices. An object with no positions is skipped entirely, including
			// its materials and pose meshes.
			boolean hasPositions = object.normals.normals.length > 0;
			boolean hasBoneIndices = object.normals.indices.length > 0;
			boolean hasUvs = object.texCoords.texCoords.length > 0;

			// Without a skeleton, bone indices are ignored and no skin is attached.
			hasBoneIndices &= skeletonFound;

			if (hasPositions) {
				MaterialStandard[] materialStandards = new MaterialStandard[object.materials.length];

				for (int i = 0; i < materialStandards.length; i++) {
					app.render.Mdl7Reader.Material2 material2 = object.materials[i];
					MaterialStandard standard = new MaterialStandard();
					SurfaceStandard surfaceStandard = standard.getSurfaceDefault();
					MapList mapList = surfaceStandard.getMapList();
					standard.setName(material2.name);

					// An external texture path takes precedence over an embedded texture. An
					// embedded texture is read into the asset textures under the material name,
					// attached to a diffuse map, then released.
					if (material2.texturePath != null) {
						Map map = new Map(Map.MapType.Diffuse);
						map.setTexture(model.assets, settings.textureName(material2.texturePath));
						mapList.put(map);

					} else if (material2.texture != null) {
						TextureParam param = model.assets.textures.getDefaultTextureParam();
						Texture texture = model.assets.textures.use(material2.name);
						model.assets.textures.read(texture, new ITexture[] { material2.texture }, param);

						Map map = new Map(Map.MapType.Diffuse);
						map.setTexture(texture);
						mapList.put(map);

						texture.release();
					}
					if (material2.colors != null) {
						surfaceStandard.diffuse.set(material2.colors.diffuse);
						surfaceStandard.ambient.set(material2.colors.ambient);
						surfaceStandard.specular.set(material2.colors.specular);
						surfaceStandard.emission.set(material2.colors.emissive);
						surfaceStandard.setShininess(material2.colors.shininess);
						// Transparency is the inverse of diffuse alpha, so an alpha of 0.75 gives
						// a transparency of 0.25.
						surfaceStandard.setTransparency(1.0f - material2.colors.diffuse.a);
					}
					materialStandards[i] = standard;
					model.addMaterial(standard);
				}
				VertexData vertexData = new VertexData();
				vertexData.positions = new Vec3Array(object.normals.normals);

				if (hasUvs) {
					vertexData.texCoords = new Vec2Array(object.texCoords.texCoords);
				}

				// Every vertex is bound to exactly one bone with weight 1. The loop needs
				// boneIndices to hold at least as many entries as there are positions.
				if (hasBoneIndices) {
					int boneCount = 1;
					SkinVertex skinVertex = new SkinVertex(boneCount);
					skinVertex.weights[0] = 1f;
					int numSkinVertices = vertexData.positions.length;
					SkinData skinData = new SkinData(numSkinVertices);
					int[] boneIndices = object.normals.indices;

					for (int i = 0; i < vertexData.positions.length; i++) {
						// Negative bone indices fall back to bone 0, so -1 becomes 0 and 3 stays
						// 3.
						skinVertex.ids[0] = boneIndices[i] > 0 ? boneIndices[i] : 0;
						skinData.skinVertices.set(i, skinVertex);
					}
					vertexData.skin = skinData;
					object.faces.faces.setSkinned(true);
				}

				Mesh mesh = new Mesh();

				String meshName = object.name;

				// A null or empty object name takes "mesh-" plus the current value of the shared
				// counter mdl7.index. The counter then advances, so each unnamed mesh gets a
				// different number.
				if (meshName == null || meshName.length() <= 0) {
					int index = mdl7.index++;
					meshName = "mesh-" + index;
				}
				mesh.name = meshName;

				// Shading.
				LightingMode lightingMode = settings.lighting;

				// Default lighting resolves to SmoothAngle when a positive smooth angle is set,
				// and to PerVertex otherwise.
				if (lightingMode == LightingMode.Default) {
					if (settings.lightingSmoothAngle > 0f) {
						lightingMode = LightingMode.SmoothAngle;
					} else {
						lightingMode = LightingMode.PerVertex;
					}
				}

				GeometryIndexed geometryFaces = new GeometryIndexed(lightingMode, true);
				geometryFaces.setFaces(object.faces.faces);

				// The smooth angle must be set before fillGeometry, and only the angle-based modes
				// use it.
				if (lightingMode == LightingMode.SmoothAngle || lightingMode == LightingMode.SmoothGroupAndAngle) {
					// Use the requested angle.
					geometryFaces.setSmoothAngle(settings.lightingSmoothAngle);
				}
				geometryFaces.fillGeometry(mesh, vertexData);

				model.getMeshes().add(mesh);

				if (skeletonFound) {
					// Group the pose meshes by animation name
					HashMap<String, Array<app.render.Mdl7Reader.Mesh2>> map = new HashMap<>();

					for (app.render.Mdl7Reader.Mesh2 mesh2 : object.meshes) {
						int poseBones = mesh2.poseCount;

						// Only meshes with zero vertices and at least one pose count as animation
						// frames. Text from the last space onward is dropped to form the group
						// key, so "walk 03" becomes "walk". A name with no space, or with its only
						// space at position 0, is kept whole.
						if (mesh2.vertexCount == 0 && poseBones > 0) {
							String name = mesh2.name;
							int index = name.lastIndexOf(" ");

							if (index > 0) {
								name = name.substring(0, index);
							}
							Array<app.render.Mdl7Reader.Mesh2> list = map.get(name);

							if (list == null) {
								list = new Array<app.render.Mdl7Reader.Mesh2>();
								map.put(name, list);
							}
							list.add(mesh2);
						}
					}

					// From here onwards we know that we at least have a skeleton, so we can create multiple motions, for
					// each new pose group created in the mdl-file.
					JointMotion skeletonBind = model.skeleton.getBindPose();

					// Each group becomes a motion copied from the bind-pose hierarchy. Animations
					// are added in HashMap iteration order, which is not file order.
					for (java.util.Map.Entry<String, Array<app.render.Mdl7Reader.Mesh2>> entry : map.entrySet()) {
						String animName = entry.getKey();
						Array<app.render.Mdl7Reader.Mesh2> array = entry.getValue();
						JointMotion animMotion = skeletonBind.duplicateHierarchy(animName);

						int numAnimFrames = array.size();
						for (int ifrm = 0; ifrm < numAnimFrames; ifrm++) {

							app.render.Mdl7Reader.Mesh2 mesh2 = array.get(ifrm);

							// Frames are keyed at whole-number times in the order they were
							// grouped, so a three-frame group uses times 0, 1 and 2.
							float time = (float) ifrm;

							for (int i = 0; i < mesh2.pose.boneIndices.length; i++) {
								// Each pose matrix is keyed on the joint named by its bone index
								// in the pose.
								int joint = mesh2.pose.boneIndices[i];
								Mat4x4 matrix = mesh2.pose.matrices[i];
								Joint animJoint = animMotion.joints[joint];

								Transform transform = new Transform();
								transform.setMatrix(matrix);
								animJoint.keys.insert(time, transform);
							}
						}

						// Go through all skeleton joints in the skeletonMotion and make sure all joints have keyframes.
						// Use bind pose transformation for missing joints.
						for (int jdx = 0; jdx < animMotion.joints.length; jdx++) {
							// Joints that no pose touched get the bind position at time 0, so
							// every joint ends with at least one key. This lookup assumes the
							// motion has as many joints as mdl7.bones.
							app.render.Mdl7Reader.Bone bone = mdl7.bones[jdx];
							Joint animJoint = animMotion.joints[jdx];

							if (animJoint.keys.isEmpty()) {
								Transform bindPose = new Transform();
								bindPose.setPosition(utilVec3.set(bone.posX, bone.posY, bone.posZ));

								animJoint.keys.insert(0f, bindPose);
							}
						}

						Animation animation = new Animation();
						animation.start = 0f;
						// The animation ends at the last frame index, so five frames give an end
						// of 4, played at speed 24.
						animation.end = numAnimFrames - 1;
						animation.speed = 24f;
						model.addAnimation(animation, animMotion);
					}
				}
			}
		}

		if (skeletonFound) {
			Skeleton skeleton = model.skeleton;

			if (skeleton.getNumMotions() > 0) {
				JointMotion skeletonBind = skeleton.getBindPose();
				Mat4x4[] transformsBind = Mat4x4.allocate(skeletonBind.joints.length);
				// Absolute bind matrices are sampled at time 0 once, before any motion is changed.
				skeletonBind.getAbsoluteMatrices(transformsBind, 0f);

				for (int m = 0; m < skeleton.getNumMotions(); m++) {
					JointMotion motion = skeleton.getMotion(m);
					// The order matters. Keys are made absolute, each joint's keys are multiplied
					// by that joint's absolute bind matrix, and the keys are converted back to
					// relative.
					motion.relativeToAbsolute();
					for (int j = 0; j < motion.joints.length; j++) {
						KeyFrameTransform.multiply(motion.joints[j].keys, transformsBind[j], true);
					}
					motion.absoluteToRelative();
				}
			}
			// Bind-pose matrices are made only after the motions have been re-based.
			skeleton.makeBindPoseMatrices();

			int animId = 0;

			// With more than one animation, index 1 becomes the active one; otherwise index 0 is
			// used.
			if (model.getNumAnimations() > 1) {
				animId = 1;
			}
			// Set animation 1 as default if possible
			model.getAnimationContext().setAnimation(model.getAnimation(animId));
		}

		// postProcess runs for static and skinned models alike.
		settings.postProcess(model);
	}
}
