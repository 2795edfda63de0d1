/*
 * Holds the options for reading a model and applies them to the loaded Model in postProcess. The
 * fields name the input streams, the animation split ranges, settings for further detail levels,
 * and the lighting, bounding-volume, optimizer, octree and texture-path choices; clone and equals
 * cover most of them and recurse into the detail-level settings. postProcess runs a fixed
 * sequence: animation splitting, initialize, material fixes, optimizing, space partitioning,
 * bounding-volume precomputation and a final update(0). The static helpers split, precomputeBv and
 * fixBlackMaterials walk child models recursively, and materialName cleans quoted texture or
 * material paths.
 */
package com.ixledex.model.reader;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.ReaderSettings;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.material.Map;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Transform;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.util.Optimizer;
import com.ixledex.model.util.Utils;
import com.ixledex.util.Array;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

import java.util.Arrays;
import java.util.Objects;

import app.render.ModelSplitter;

public class ModelReaderSettings extends ReaderSettings {
	public static final String DEFAULT_ANIM_NAME = "anim";

	public Stream weaponStream;
	public Stream animationStream;
	public Stream[] animationAdditional = null;
	/**
	 * When set, postProcess cuts the skeleton motion at animationSplitIndex into one animation per
	 * entry.
	 */
	public AnimationSplitInfo[] animationSplit = null;
	public int animationSplitIndex = 0;
	public Stream textureStream;

	public IExtraAsset extraAsset;

	/**
	 * Settings for further detail levels; clone copies each one recursively.
	 */
	public ModelReaderSettings lod1;
	public ModelReaderSettings lod2;
	public ModelReaderSettings lod3;

	public boolean animated = false;
	public boolean character = false;

	public String qualityName;
	public String skinName;

	public float heightmapHeight = 0.0f;
	public float heightmapGridWidth = 0.0f;
	public float heightmapGridDepth = 0.0f;
	public int heightmapOctreeMaxFaces = -1;

	/**
	 * Any mode other than None makes postProcess pass true to setMaterialsReceiveLight.
	 */
	public LightingMode lighting = LightingMode.None;
	public float lightingSmoothAngle = 0;

	/**
	 * Volume options passed to precomputeBv; a value of 0 skips that step in postProcess.
	 */
	public int boundingVolumeGenerated = VolumeType.BOX.volumeOptions;

	public Optimizer optimizer;
	public boolean spacePartitioning = false;
	public boolean octreeOptimizeMesh = true;
	/**
	 * The octree limits default to -1; they are handed to ModelSplitter, and splitting runs only
	 * when one of the splitter's limits is set.
	 */
	public int octreeMaxSubdivisions = -1;
	public int octreeMaxFaces = -1;
	public float octreeMinVolume = -1;

	/**
	 * When true, registerPath adds the folder to the asset manager's texture finder.
	 */
	public boolean addPathInTextureFinder = true;
	public String prependTexturePath;
	/**
	 * When false, textureName strips the folders from texture paths.
	 */
	public boolean keepTextureRelPath;

	public final Options options = new Options();

	public ModelReaderSettings() {
		super(null);
	}

	@Override
	public final ModelReaderSettings clone() {
		ModelReaderSettings settings = new ModelReaderSettings();

		settings.stream = this.stream;
		settings.formatExt = this.formatExt;
		settings.id = this.id;

		settings.weaponStream = this.weaponStream;
		settings.animated = this.animated;
		settings.animationStream = this.animationStream;
		// Array copies keep changes to the clone's slots away from this object; the
		// AnimationSplitInfo elements themselves are shared.
		settings.animationAdditional = this.animationAdditional == null ? null : this.animationAdditional.clone();
		if (this.animationSplit != null) {
			settings.animationSplit = new AnimationSplitInfo[this.animationSplit.length];
			System.arraycopy(this.animationSplit, 0, settings.animationSplit, 0, this.animationSplit.length);
		}
		settings.animationSplitIndex = this.animationSplitIndex;
		settings.textureStream = this.textureStream;

		settings.character = this.character;
		settings.qualityName = this.qualityName;
		settings.skinName = this.skinName;

		settings.heightmapHeight = this.heightmapHeight;
		settings.heightmapGridWidth = this.heightmapGridWidth;
		settings.heightmapGridDepth = this.heightmapGridDepth;

		settings.lighting = this.lighting;
		settings.lightingSmoothAngle = this.lightingSmoothAngle;

		settings.boundingVolumeGenerated = this.boundingVolumeGenerated;
		settings.optimizer = this.optimizer == null ? null : this.optimizer.clone();

		settings.spacePartitioning = this.spacePartitioning;
		settings.octreeMaxSubdivisions = this.octreeMaxSubdivisions;
		settings.octreeMaxFaces = this.octreeMaxFaces;
		settings.octreeMinVolume = this.octreeMinVolume;

		settings.addPathInTextureFinder = this.addPathInTextureFinder;

		settings.prependTexturePath = this.prependTexturePath;
		settings.keepTextureRelPath = this.keepTextureRelPath;

		// options is final, so its values are copied into the clone's own instance instead of
		// replacing the reference.
		settings.options.set(this.options);

		settings.lod1 = this.lod1 == null ? null : this.lod1.clone();
		settings.lod2 = this.lod2 == null ? null : this.lod2.clone();
		settings.lod3 = this.lod3 == null ? null : this.lod3.clone();

		settings.key = this.key;

		settings.setStreamListeners(this);
		return settings;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) return true;

		if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

		ModelReaderSettings that = (ModelReaderSettings) obj;

		// Arrays are compared element by element, and the detail-level settings recurse through
		// this same equals.
		return Objects.equals(id, that.id)
						&& Objects.equals(stream, that.stream)
						&& Objects.equals(formatExt, that.formatExt)
						&& Objects.equals(weaponStream, that.weaponStream)
						&& animated == that.animated
						&& Objects.equals(animationStream, that.animationStream)
						&& Arrays.equals(animationAdditional, that.animationAdditional)
						&& Arrays.equals(animationSplit, that.animationSplit)
						&& animationSplitIndex == that.animationSplitIndex
						&& Objects.equals(textureStream, that.textureStream)
						&& character == that.character
						&& Objects.equals(qualityName, that.qualityName)
						&& Objects.equals(skinName, that.skinName)
						&& that.heightmapHeight == heightmapHeight
						&& that.heightmapGridWidth == heightmapGridWidth
						&& that.heightmapGridDepth == heightmapGridDepth
						&& lighting == that.lighting
						&& lightingSmoothAngle == that.lightingSmoothAngle
						&& boundingVolumeGenerated == that.boundingVolumeGenerated
						&& Objects.equals(optimizer, that.optimizer)
						&& spacePartitioning == that.spacePartitioning
						&& octreeMaxSubdivisions == that.octreeMaxSubdivisions
						&& octreeMaxFaces == that.octreeMaxFaces
						&& octreeMinVolume == that.octreeMinVolume
						&& addPathInTextureFinder == that.addPathInTextureFinder
						&& Objects.equals(prependTexturePath, that.prependTexturePath)
						&& keepTextureRelPath == that.keepTextureRelPath
						&& Objects.equals(options, that.options)
						&& Objects.equals(lod1, that.lod1)
						&& Objects.equals(lod2, that.lod2)
						&& Objects.equals(lod3, that.lod3)
						&& key == that.key;
	}

	/**
	 * An id takes priority, named through a Stream built on it; otherwise the main stream's name
	 * without its extension is used.
	 */
	public final String getDefaultSkinAnimName() {
		if (id != null) {
            return new Stream(id).getName();
        }
		return stream.getNameWithoutExtension();
	}

	public final void postProcess(Model model) {
		// Splitting works on the raw animations, before initialize runs.
		if (animationSplit != null) {
            split(model, animationSplit, animationSplitIndex);
        }

		model.initialize();

		if (!options.isIgnoreBlackMaterialFix()) {
            fixBlackMaterials(model);
        }

		if (options.isUseDiffuseAlpha()) {
            Utils.setMaterialsUseDiffuseAlpha(model, true);
        }
		if (options.isForceAlphaTest()) {
            Utils.setMaterialsForceAlphaTest(model, true);
        }
		if (options.isTwoSided()) {
            Utils.setMaterialsTwoSided(model, true);
        }
		if (options.isCullBackFace()) {
            model.setCullBackFace(true, true);
        }

		Utils.useMaterialStringReference(model);

		Utils.setMaterialsReceiveLight(model, lighting != LightingMode.None);

		// Optimizer run time is logged in seconds: 1,500,000,000 ns prints 1.500000 s.
		if (optimizer != null) {
			long start = System.nanoTime();
			optimizer.optimize(model);
			long elapsedNano = System.nanoTime() - start;
			Log.printf("Optimizer: %f s\n", (float) (elapsedNano / 1e9));
		}

		if (spacePartitioning) {
			// Without a user optimizer, a default one flattens the model and mesh hierarchies and
			// merges meshes per material before splitting, unless octreeOptimizeMesh is false.
			if (optimizer == null && octreeOptimizeMesh) {
				Optimizer optimizer = new Optimizer();
				optimizer.setFlattenModelHierarchy(true);
				optimizer.setFlattenMeshHierarchy(true);
				optimizer.setMergeMeshPerMaterialId(true);
				optimizer.optimize(model);
			}

			ModelSplitter splitter = new ModelSplitter(
							model,
							octreeMaxSubdivisions,
							octreeMaxFaces,
							octreeMinVolume
			);
			// A negative limit counts as unset; the volume test is written as !(x < 0), so a NaN
			// also lets the split run. The whole model is split inside its axis-aligned bounding
			// box, starting at depth 1.
			if (splitter.depthLimit >= 0 || splitter.maxFaces >= 0 || !(splitter.minVolume < 0.0f)) {
				int options = VolumeOptions.axisAligned(VolumeType.BOX);
				Box volume = Volumes.asBox(splitter.model.getVolume(options));
				splitter.splitModel(splitter.model, volume, 1);
			}

		}

		if (boundingVolumeGenerated != 0) {
            precomputeBv(model, boundingVolumeGenerated);
        }

		model.update(0);
	}

	public final void registerPath(AssetManager assetManager, String path) {
		if (addPathInTextureFinder) {
            assetManager.getTextureFinder().addFolder(path);
        }
	}

	/**
	 * With keepTextureRelPath false, "maps/wood.png" in quotes becomes wood.png, and a
	 * prependTexturePath of textures yields textures, the separator from appendsSeparator, then
	 * wood.png.
	 */
	public final String textureName(String texPath) {
		String name = materialName(texPath, !keepTextureRelPath, false);

		if (prependTexturePath != null && prependTexturePath.length() > 0) {
            name = Stream.appendsSeparator(prependTexturePath) + name;
        }

		return name;
	}

	/**
	 * Only trims and unquotes; the path and extension are kept.
	 */
	public static final String materialName(String name) {
		return materialName(name, false, false);
	}

	/**
	 * name must not be null. At most one quote is removed from each end. With removePath, both /
	 * and \ are cut, so mixed separators work: a\b/c.tga gives c.tga, and removeExt then gives c.
	 * Only the last dot counts, so a.b.tga becomes a.b.
	 */
	public static final String materialName(String name, boolean removePath, boolean removeExt) {
		name = name.trim();

		if (name.startsWith("\"")) {
            name = name.substring(1).trim();
        }
		if (name.endsWith("\"")) {
            name = name.substring(0, name.length() - 1).trim();
        }

		if (removePath) {
			int sep = name.lastIndexOf("/");
			if (sep != -1) {
                name = name.substring(sep + 1).trim();
            }
			sep = name.lastIndexOf("\\");
			if (sep != -1) {
                name = name.substring(sep + 1).trim();
            }
		}

		if (removeExt) {
			int extSep = name.lastIndexOf(".");
			if (extSep != -1) {
                name = name.substring(0, extSep).trim();
            }
		}

		return name;
	}

	/**
	 * Walks the meshes of every LOD level, then each child model, and each model passes its own
	 * skeleton to its meshes.
	 */
	public static void precomputeBv(Model model, int bvGenerated) {
		Skeleton sk = model.skeleton;

		for (int lodLevel = 0; lodLevel < model.getNumLodLevels(); lodLevel++) {
			Array<Mesh> meshes = model.getMeshes(lodLevel);
			for (Mesh mesh : meshes) {
                precomputeMeshBv(sk, mesh, bvGenerated);
            }
		}

		for (Model child : model.getChilds()) {
            precomputeBv(child, bvGenerated);
        }
	}

	/**
	 * Only the motion at animationSplitIndex is split. A model whose skeleton is missing or has
	 * too few motions is left as is, but its children are still processed.
	 */
	public static void split(Model model, AnimationSplitInfo[] animationSplit, int animationSplitIndex) {
		Skeleton sk = model.skeleton;

		if (sk != null && sk.getNumMotions() > animationSplitIndex) {
			JointMotion baseGmAni = sk.getMotion(animationSplitIndex);
			Array<Animation> anims = Utils.removeAnimations(model, baseGmAni);
			if (!anims.isEmpty()) {
				Animation baseAni = anims.get(0);
				// The first animation tied to that motion supplies the speed and is removed in
				// favour of the split pieces.
				model.removeAnimation(baseAni);

				for (AnimationSplitInfo split : animationSplit) {
					boolean useIndex = split.useIndex();

					JointMotion newGMAni = baseGmAni.duplicateHierarchy(split.animationName);
					Joint maxKeyBone = null;

					for (int i = 0; i < newGMAni.joints.length; i++) {
						Joint oldJoint = baseGmAni.joints[i];
						Joint newJoint = newGMAni.joints[i];

						KeyFrame<Transform> subKeys
										= useIndex
										? oldJoint.keys.subRange(split.startIndex, split.endIndex)
										: oldJoint.keys.subRange(split.startTime, split.endTime);

						newJoint.keys.set(subKeys);

						// maxKeyBone is the old joint with the most keys; its key times turn split
						// indices into times.
						if (maxKeyBone == null || maxKeyBone.keys.size() < oldJoint.keys.size()) {
							maxKeyBone = oldJoint;
						}
					}

					float startTime = split.startTime;
					float endTime = split.endTime;
					if (useIndex) {
						startTime = maxKeyBone.keys.getTimeAt(split.startIndex);
						endTime = maxKeyBone.keys.getTimeAt(split.endIndex);
					}

					// Keys are shifted so each piece starts at 0: startTime 2 and endTime 5 give
					// end 3, and a loopTime of 3 gives loop 1.
					for (Joint bone : newGMAni.joints) {
                        bone.keys.offsetTime(-startTime);
                    }

					Animation ani = new Animation();
					ani.start = 0;
					ani.end = endTime - startTime;
					ani.speed = baseAni.speed;

					// A loop point outside the half-open range from start to end falls back to the
					// end of the piece.
					if (useIndex) {
						if (split.loopIndex >= split.startIndex && split.loopIndex < split.endIndex) {
                            ani.loop = maxKeyBone.keys.getTimeAt(split.loopIndex) - startTime;
                        } else {
                            ani.loop = ani.end;
                        }
					} else {
						if (split.loopTime >= split.startTime && split.loopTime < split.endTime) {
                            ani.loop = split.loopTime - startTime;
                        } else {
                            ani.loop = ani.end;
                        }
					}

					ani.loopDuration = split.loopDuration;

					model.addAnimation(ani, newGMAni);
				}
			}
		}

		// Children are split with the same split list after this model.
		Array<Model> childList = model.getChilds();
		for (Model child : childList) {
            split(child, animationSplit, animationSplitIndex);
        }

		model.update(0);
	}

	/**
	 * Skinned, morph-target and morphing data each get bounding volumes per geometry, then child
	 * meshes recurse with the same skeleton.
	 */
	private static void precomputeMeshBv(Skeleton skeleton, Mesh mesh, int bvGenerated) {
		Array<GeometryData> geometries = mesh.getGeometries();

		for (GeometryData data : geometries) {
			VertexData vertexData = data.getVertices();

			if (vertexData.hasSkinning()) {
                vertexData.skin.precomputeBoundingVolumes(bvGenerated, skeleton, data);
            }

			if (vertexData.hasMorphTargets()) {
                vertexData.morphTargets.precomputeBoundingVolumes(bvGenerated, data);
            }

			if (vertexData.hasMorphing()) {
                vertexData.morph.precomputeBoundingVolumes(bvGenerated, data);
            }
		}

		Array<Mesh> meshes = mesh.getChilds();
		for (Mesh child : meshes) {
            precomputeMeshBv(skeleton, child, bvGenerated);
        }
	}

	// Black diffuse colors with a diffuse map are turned white so the texture shows
	private static final void fixBlackMaterials(Model model) {
		for (int i = 0; i < model.getNumMaterials(); i++) {
			SurfaceStandard surface = model.getMaterial(i).getSurfaceDefault();

			if (surface.diffuse.isBlack()
							&& surface.getMapList().get(Map.MapType.Diffuse) != null) {
				surface.diffuse.setWhite();
			}
		}

		// Child models are handled after this model's own materials, so the fix reaches the whole
		// hierarchy; only each material's default surface is checked.
		Array<Model> childs = model.getChilds();
		for (Model child : childs) {
            fixBlackMaterials(child);
        }
	}

}
