/*
 * Static helpers that inspect and edit a tree of Model objects, where each model holds per-LOD
 * mesh trees, materials, animations and transform key frames, plus sub models. Many public methods
 * walk that tree recursively through private collect and remove helpers, which gather objects into
 * HashSets so that meshes, geometries or materials shared between several owners are handled once.
 * Material edits keep geometry material keys consistent: integer keys are shifted and string keys
 * renamed whenever a material is removed, replaced or renamed. Removing animations or transform
 * keys also trims key frames and shifts animation ranges so they keep addressing the same frames.
 * memoryUsage adds up fixed per-object byte estimates from the sizeOf helpers.
 */
package com.ixledex.model.util;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyRange;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.GraphNode;
import com.ixledex.camera.ICameraController;
import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color3;
import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.model.FaceData;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.MorphData;
import com.ixledex.model.MorphMotion;
import com.ixledex.model.Motion;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.SkinVertices;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureList;
import com.ixledex.util.Array;
import com.ixledex.util.IData;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;

/**
 * Holds only static methods; the class is final and all state lives in the Model, Mesh and
 * material objects passed in.
 */
public final class Utils {
	/**
	 * Selects which point of an axis aligned bounding box moveToOrigin places at the origin.
	 */
	public enum BoxPosition {
		Origin,
		Center, 
		BottomCenter
	}
	
	/**
	 * Removes the given animations from this model, then from every descendant, and returns how
	 * many were removed in total. Key trimming runs only on models that actually lost an
	 * animation, so untouched models keep all their keys.
	 */
	private static final int removeAnimationsRecursive(Model model, Model root, Animation[] animList)
	{		
		// Counts only animations found in this model, because getAnimationIndex returns a negative
		// index for animations that belong elsewhere.
		int count = 0;
		for(Animation anim : animList) {
			int i = model.getAnimationIndex(anim);
			if(i >= 0) {
				model.removeAnimation(i);
				count++;
			}
		}
		if(count > 0)
		{
			// For md3 models the animations still in effect are the parent's followed by the
			// model's own, so both lists are concatenated in that order; other models use only
			// their own remaining animations.
			Animation[] animations = model.md3 ?
				new Animation[root.getNumAnimations() + model.getNumAnimations()] :
				Utils.getAnimations(model);
			
			if(model.md3)
			{
				int numAnim = model.getNumAnimations();
				int numAnimRoot = root.getNumAnimations();
				for(int i = 0; i < numAnimRoot; i++)
					animations[i] = root.getAnimation(i);
				for(int i = 0; i < numAnim; i++)
					animations[numAnimRoot + i] = model.getAnimation(i);
			}

			for(int i = 0; i < model.getNumLodLevels(); i++)
			{
				KeyFrame<Transform> transforms = model.getTransforms();
				// With invert set to true, every transform key outside the key ranges of the
				// surviving animations is dropped.
				Utils.removeUnusedKeys(transforms, animations, true);
				// An emptied key frame is replaced by null so that later code checks only for a
				// missing key frame.
				if(transforms != null && transforms.isEmpty())
					model.setTransforms(null);
				
				Array<Mesh> meshList = model.getMeshes(i);
				for(Mesh mesh : meshList)
					filterMeshKeys(mesh, animations, true);
			}
		}

		// Children are visited even when nothing was removed here, and this model is passed as
		// their root for the md3 concatenation.
		Array<Model> modelList = model.getChilds();
		for(Model chd : modelList)
			count += removeAnimationsRecursive(chd, model, animList);

		return count;
	}

	/**
	 * Fixed estimate for an int array: 16 bytes of overhead plus 4 per element, so a size of 3
	 * gives 4 + (4 + 12) + 8 = 28 bytes.
	 */
	private static final long sizeOfIntArray(int size) {
		return 4l + (4l + size * 4l) + 8l;
	}
	
	/**
	 * Estimate for a key frame: 12 bytes plus 8 per key, so 10 keys give 92 bytes; the values
	 * stored in the keys are counted by the callers.
	 */
	private static final long sizeOfKeyFrame(KeyFrame<?> keyFrame) {
		return 12l + keyFrame.size() * 8l;
	}

	/**
	 * Sums a base of 4 bytes plus 4 per MapType constant, then 16 bytes per map plus its own size.
	 * A map without a texture costs 8, one with a texture costs 12 plus its name plus 4, and a
	 * texture ID adds another 28.
	 */
	private static final long sizeOfMapList(MapList maps) {
		long sum = 4l + Map.MapType.values().length * 4l;
		for(Map map : maps) {
			long size = 8l;
			if(map.getTexture() != null) {
				size = 12l + sizeOfString(map.getTextureName()) + 4l;
				if(map.getTextureID() != null) {
					size += 4l + 4l + 4l + 4l + 4l + 4l + 4l;
				}
			}
			sum += 4l + 4l + 4l + 4l + size;
		}
		return sum + 4l;
	}
	
	private static final long sizeOfColor3(Color3 color) {
		// A present color is counted as 16 bytes and a missing one as 4, so null colors still add
		// to the total.
		return color != null ? 16l : 4l;
	}

	private static final long sizeOfVec3Array(Vec3Array array) {
		// Three 4-byte floats per element plus 4 bytes, so an array of 100 vectors gives 4 + 1200
		// = 1204; null gives 4.
		return array != null ? 4l + array.length * 4 * 3 : 4l;
	}
	
	private static final long sizeOfJointMotion(JointMotion jointMotion) {
		// Starts with the joint array itself, then adds each joint's key frame plus a fixed
		// per-key amount scaled by that joint's key count.
		long size = sizeOfArray(jointMotion.joints);
		for(Joint joint : jointMotion.joints)
		{
			size += 4l + sizeOfKeyFrame(joint.keys);
			size += 19l * 4l * joint.keys.size();
		}
		return size;
	}

	private static final long sizeOfModel(Model model) {
		// Adds the name, then one int array per LOD level and one each for the material, child and
		// animation counts, plus fixed amounts per animation and per transform key.
		long size = sizeOfString(model.name);
		size += 1 + sizeOfIntArray(4);
		for(int i = 0; i < model.getNumLodLevels(); i++)
			size += sizeOfIntArray(model.getMeshes(i).size());
		size += sizeOfIntArray(model.getNumMaterials());
		size += sizeOfIntArray(model.getNumChilds());
		size += sizeOfIntArray(model.getNumAnimations());
		for(int i = 0, n = model.getNumAnimations(); i < n; i++) {
			size += sizeOfString(model.getAnimation(i).name) + 4l + 4l + 4l + 4l + 4l;
		}
		size += 4l + 4l;
		// The transform key frame is optional, so its keys and the extra 20 bytes are only counted
		// when it is present.
		if(model.getTransforms() != null)
			size += sizeOfKeyFrame(model.getTransforms()) + 19l * 4l * model.getTransforms().size();
		size += 4l + 4l + 4l + 12l + 2l + 4l;
		if(model.getTransforms() != null)
			size += 4 * 5l;
		size += 4l;
		return size;
	}
	
	private static final long sizeOfSkeleton(Skeleton skeleton) {
		// Counts the bind pose, every motion and a fixed 72 bytes per bind pose joint.
		long size = 4l + sizeOfJointMotion(skeleton.getBindPose());
		size += sizeOfIntArray(skeleton.getNumMotions());
		for(int i = 0, n = skeleton.getNumMotions(); i < n; i++)
			size += sizeOfJointMotion(skeleton.getMotion(i));
		Mat4x4 tmpMatrix = new Mat4x4();
		size += 4 + skeleton.getBindPose().getNumJoints() * 72l + 4l;
		return size;
	}

	private static final long sizeOfString(String string) {
		// Two bytes per character plus 20 bytes of overhead, so "abc" gives (4 + 6) + 4 + 12 = 26;
		// null gives 4.
		return string != null ? ((4l + string.length() * 2l) + 4) + 12l : 4l;
	}

	/**
	 * Removes a transform from a key frame and adjusts the animations accordingly.
	 */
	private static final Transform removeTransformAndAdjust(Model model, KeyFrame<Transform> keyFrame, int key) {
		// Returns null and changes nothing when the key frame is missing or the key index is out
		// of range.
		Transform transform = null;
		if(keyFrame != null && key >= 0 && key < keyFrame.size())
		{
			transform = keyFrame.removeIndex(key).value;
			// When one key or fewer remains, or the model has no animations, the ranges are left
			// as they are.
			if(keyFrame.size() > 1 && model.getNumAnimations() > 0)
			{
				// transform still has other keys: update the animations to compensate for it:
				Array<Integer> toRemove = new Array<Integer>();
				for(int i = 0, n = model.getNumAnimations(); i < n; i++)
				{
					Animation anim = model.getAnimation(i);
					boolean modified = false, removed = false;
					// A key inside an animation's range shortens it by one at the end; for start 2
					// and end 5, removing key 3 leaves start 2 and end 4.
					if(key >= anim.start && key <= anim.end)
					{
						modified = true;
						if(anim.start == key && anim.end == key) {
							assert(false);
							anim.start = -1;
							anim.end = -1;
							removed = true;
						}
						else
							anim.end--;
					}
					// A key at or before the start shifts the whole range down; for start 2 and
					// end 5, removing key 1 gives start 1 and end 4. Keys after the end leave the
					// animation unchanged.
					if(!modified) {
						if(key <= anim.start) {
							modified = true;
							anim.start--;
							anim.end--;
						}
					}
					if(removed)
						toRemove.add(i);
					if(modified && !removed)
					{
						if(anim.start > anim.end) {
							anim.start = anim.end;
							assert(false);
						}
						// The loop frame follows the same shift and is reset to -1 once it falls
						// before the start of the range.
						if(key <= anim.loop)
							anim.loop--;
						if(anim.loop < anim.start)
							anim.loop = -1;
					}
				}
				// Animations whose single frame was the removed key are marked with start and end
				// -1 and removed together after the loop, so indices do not shift during the
				// iteration.
				if(!toRemove.isEmpty()) {
					// remove animations without key frames
					Animation[] animations = new Animation[toRemove.size()];
					for(int i = 0; i < animations.length; i++)
						animations[i] = model.getAnimation(toRemove.get(i));
					Utils.removeAnimations(model, animations);
				}
			}
		}
		return transform;
	}
	
	/**
	 * Searches the subtree below parent depth-first and returns the removed mesh, or null when no
	 * mesh in the subtree held it as a direct child. Only the mesh that actually lost the child is
	 * notified of the hierarchy change.
	 */
	private static final Mesh removeMeshRecursive(Mesh parent, Mesh remove) {
		if(!parent.removeChild(remove)) {
			Array<Mesh> childs = parent.getChilds();
			for(Mesh chd : childs) {
				Mesh result = removeMeshRecursive(chd, remove);
				if(result != null)
					return result;
			}
			return null;
		}
		else {
			parent.onHierarchyChanged();
			return remove;
		}
	}
	
	/**
	 * Returns the mesh passed as parent once mesh equals find, so a match at the top of the search
	 * yields whatever parent the caller supplied.
	 */
	private static final Mesh findParentMesh(Mesh parent, Mesh mesh, Mesh find) {
		if(mesh != find) {
			Array<Mesh> childs = mesh.getChilds();
			for(Mesh chd : childs) {
				Mesh search = findParentMesh(mesh, chd, find);
				if(search != null)
					return search;
			}
			return null;
		}
		return parent;
	}

	private static final HashSet<FaceData> collectFaceData(Iterable<GeometryData> geometries)
	{
		HashSet<FaceData> faceSet = new HashSet<FaceData>();
		for(GeometryData geometryData : geometries)
			faceSet.add(geometryData.getFaceData());
		return faceSet;
	}
	
	/**
	 * A negative lod collects the mesh trees of every LOD level; otherwise only that level is read
	 * from each model.
	 */
	private static HashSet<Mesh> collectMeshes(HashSet<Model> models, int lod) {
		HashSet<Mesh> set = new HashSet<Mesh>();
		for(Model model : models) {
			if(lod < 0) {
				for(int i = 0; i < model.getNumLodLevels(); i++) {
					Array<Mesh> meshes = model.getMeshes(i);
					for(Mesh mesh : meshes)
						collectMeshTree(mesh, set);
				}
			}
			else {
				Array<Mesh> meshes = model.getMeshes(lod);
				for(Mesh mesh : meshes)
					collectMeshTree(mesh, set);
			}
		}
		return set;
	}

	/**
	 * Marks every key that lies between the previous key of an animation's start and the next key
	 * of its end. With invert true, unmarked keys are removed; with false, marked ones are. For 6
	 * keys and one animation spanning keys 1 to 3, invert removes keys 0, 4 and 5.
	 */
	private static <T extends IData<T>> void removeUnusedKeys(KeyFrame<T> keyFrame, Animation[] animations, boolean invert) {
		// Key frames with one key or none are never trimmed.
		if(keyFrame == null || keyFrame.size() <= 1)
			return;
		
		int numKeys = keyFrame.size();
		boolean[] keys = new boolean[numKeys];
		KeyRange start = new KeyRange();
		KeyRange end = new KeyRange();
		for(Animation anim : animations) {
			keyFrame.getKeyRange(start, anim.start);
			keyFrame.getKeyRange(end, anim.end);	
			int min = start.getPreviousID();
			int max = end.getNextID();
			for(int i = numKeys-1; i >= 0; i--) {
				boolean keep = i >= min && i <= max;
				if(keep)
					keys[i] = true;
			}
		}
		// Removal runs from the highest index down so that earlier indices stay valid while keys
		// are removed.
		for(int i = numKeys-1; i >= 0; i--) {
			boolean remove = (invert && !keys[i]) || (!invert && keys[i]);
			if(remove)
				keyFrame.removeIndex(i);
		}
	}

	private static final void collectGraphNodes(GraphNode node, HashSet<GraphNode> nodes) {
		if(node != null) {
			nodes.add(node);
	
			int numChilds = node.getNumInputs();
			for(int i = 0; i < numChilds; i++)
				collectGraphNodes(node.getInput(i), nodes);
		}
	}

	/**
	 * Integer keys equal to oldIndex point to newIndex, and keys above it drop by one to follow
	 * the shift caused by the removal. Removing index 1 of [A, B, C, D] and replacing it with D
	 * (now index 2) maps keys 0, 1, 2, 3 to 0, 2, 1, 2.
	 */
	private static final void remapMaterialKeys(Mesh mesh, int oldIndex, int newIndex) {
		Array<GeometryData> geometries = mesh.getGeometries();
		for(GeometryData geometryData : geometries) {
			Object matKey = geometryData.getMaterialKey();
			// Only keys whose class is exactly Integer are remapped, so String keys are left to
			// replaceMaterialName.
			if(matKey != null && matKey.getClass() == Integer.class) {
				int i = (Integer)matKey;
				if(i == oldIndex)
					geometryData.setMaterialKey(newIndex);
				else if(i > oldIndex)
					geometryData.setMaterialKey(--i);
			}
		}

		Array<Mesh> childs = mesh.getChilds();
		for(Mesh chd : childs)
			remapMaterialKeys(chd, oldIndex, newIndex);
	}

	private static final void setMaterialKeyRecursive(Mesh mesh, Object key) {
		Array<GeometryData> geometries = mesh.getGeometries();
		for(GeometryData geometryData : geometries)
			geometryData.setMaterialKey(key);
		
		Array<Mesh> childs = mesh.getChilds();
		for(Mesh chd : childs)
			setMaterialKeyRecursive(chd, key);
	}

	private static final void replaceMaterialName(Mesh mesh, String nameToFind, String nameToReplace)
	{
		Array<GeometryData> geometries = mesh.getGeometries();
		for(GeometryData geometryData : geometries)
		{
			Object key = geometryData.getMaterialKey();
			// Only String keys that equal nameToFind are changed; a null nameToReplace turns them
			// into null keys.
			if(key != null && key.getClass() == String.class && Objects.equals(nameToFind, (String)key))
				geometryData.setMaterialKey(nameToReplace);
		}

		Array<Mesh> childs = mesh.getChilds();
		for(Mesh chd : childs)
			replaceMaterialName(chd, nameToFind, nameToReplace);
	}

	private static void collectMeshTree(Mesh mesh, HashSet<Mesh> set) {
		set.add(mesh);
		Array<Mesh> childs = mesh.getChilds();
		for(Mesh chd : childs)
			collectMeshTree(chd, set);
	}

	/**
	 * Filters the mesh transforms and the morph frames of each geometry, then recurses into the
	 * children with the same animations and mode.
	 */
	private static void filterMeshKeys(Mesh mesh, Animation[] animList, boolean invert) {
		KeyFrame<Transform> transforms = mesh.getTransforms();
		removeUnusedKeys(transforms, animList, invert);
		if(transforms != null && transforms.isEmpty())
			mesh.setTransforms(null);

		Array<GeometryData> geometries = mesh.getGeometries();
		for(int i = 0; i < geometries.size(); i++)
		{
			GeometryData geometryData = geometries.get(i);
			if(geometryData.getVertices().hasMorphing())
			{
				MorphData morphData = geometryData.getVertices().morph;
				// The first frame is read before filtering so that a geometry whose frames were
				// all removed can still fall back to it.
				VertexData base = morphData.getFrameVertexData(0);
				removeUnusedKeys(morphData.getFrames(), animList, invert);
				int numMorphs = morphData.getNumFrames();
				// A single remaining frame is flattened into the geometry, and no remaining frame
				// restores the saved first frame; with two or more frames the geometry keeps its
				// morphing.
				if(numMorphs == 1)
					geometries.set(i, geometryData.with(morphData.getFrameVertexData(0)));
				else if(numMorphs <= 0)
					geometries.set(i, geometryData.with(base));
			}
		}

		Array<Mesh> childs = mesh.getChilds();
		for(Mesh chd : childs)
			filterMeshKeys(chd, animList, invert);
	}

	/**
	 * Gives each unnamed or empty-named material the first free name of the form "material-N",
	 * checked against this model's materials, so "material-0" is tried first.
	 */
	private static final void nameUnnamedMaterials(Model model) {
		for(int i = 0; i < model.getNumMaterials(); i++) {
			MaterialStandard material = model.getMaterial(i);
			String name = material.getName();
			
			if(name == null || name.length() <= 0)
			{
				int index = 0;
				String newName;
				do {
					newName = "material-" + index++;
				} while(model.getMaterial(newName) != null);
				material.setName(newName);
			}
		}

		Array<Model> children = model.getChilds();
		for(Model child : children)
			nameUnnamedMaterials(child);
	}

	/**
	 * Replaces integer material keys with the name of the material at that index in the given
	 * model; keys whose index yields no material stay integers.
	 */
	private static final void relinkMaterialKeys(Model model, Mesh mesh) {
		Array<GeometryData> geometries = mesh.getGeometries();
		for(GeometryData geometryData : geometries) {
			Object key = geometryData.getMaterialKey();
			if(key instanceof Integer) {
				MaterialStandard mat = model.getMaterial(((Integer)key).intValue());
				if(mat != null)
					geometryData.setMaterialKey(mat.getName());
			}
		}

		Array<Mesh> childs = mesh.getChilds();
		for(Mesh chd : childs)
			relinkMaterialKeys(model, chd);
	}

	/**
	 * Materials of the LOD model that are not adopted by the target during the merge are released
	 * with unreferenceAssets afterwards.
	 */
	private static final void mergeModelMaterials(Model targetModel, Model mainModel, final int lod)
	{
		HashSet<MaterialStandard> set = new HashSet<MaterialStandard>();
		collectMaterials(mainModel, true, set);

		mergeModelLod(targetModel, mainModel, lod, set);
		for(MaterialStandard matNode : set)
			matNode.unreferenceAssets();
	}

	/**
	 * Adds every MaterialStandard used by modelB's level 0 geometries (sub models included) to
	 * modelA when modelA has no material of that name. If modelA already has that name, the
	 * incoming material stays in the set and is released later.
	 */
	private static final void mergeModelLod(Model modelA, Model modelB, final int lod, HashSet<MaterialStandard> set) {
		HashSet<Mesh> meshList = Utils.listMeshes(modelB, 0, true);
		HashSet<GeometryData> geoDataList = Utils.listGeometryDatas(meshList);
		for(GeometryData geoData : geoDataList)
		{
			IMaterial mat = geoData.getMaterial();
			if(mat != null && mat.getClass() == MaterialStandard.class && 
				modelA.getMaterial(((MaterialStandard)mat).getName()) == null)
			{
				modelA.addMaterial(((MaterialStandard)mat));
				set.remove(mat); // we use this mat in the following model, so keep it from unload
			}
		}

		// modelA receives modelB's meshes at the given LOD level; children are then matched by
		// name, and a child of modelA without a same-named child in modelB is skipped.
		modelA.setMeshes(lod, modelB.getMeshes());
		for(Model model_A : modelA.getChilds())
		{
			String modelA_Name = model_A.name;
			Model model_B = null;
			Array<Model> modelList = modelB.getChilds();
			for(Model childB : modelList) {
				if(Objects.equals(childB.name, modelA_Name)) {
					model_B = childB;
					break;
				}
			}
			if(model_B != null)
				mergeModelLod(model_A, model_B, lod, set);
		}
	}

	private static final void renameMaterialInModel(Model model, String nameA, String nameB) {
		for(int i = 0; i < model.getNumLodLevels(); i++)
		{
			Array<Mesh> meshes = model.getMeshes(i);
			for(Mesh mesh : meshes)
				replaceMaterialName(mesh, nameA, nameB);
		}

		Array<Model> children = model.getChilds();
		for(Model child : children)
			renameMaterialInModel(child, nameA, nameB);
	}

	private static final void collectModels(Model model, HashSet<Model> set) {
		set.add(model);
		Array<Model> childs = model.getChilds();
		for(Model chd : childs)
			collectModels(chd, set);
	}

	/**
	 * Collects into the caller's set, so a material shared by several models appears once.
	 */
	private static final void collectMaterials(Model model, boolean recursive, HashSet<MaterialStandard> list) {
		for(int i = 0, n = model.getNumMaterials(); i < n; i++)
			list.add(model.getMaterial(i));
		if(recursive) {
			Array<Model> children = model.getChilds();
			for(Model child : children)
				collectMaterials(child, recursive, list);
		}
	}

	/**
	 * Takes every material referenced through a geometry key out of the set, resolving each key
	 * with the model that owns the mesh; what remains afterwards is unused.
	 */
	private static final void removeUsedMaterials(HashSet<MaterialStandard> rootHashSet, Model model) {
		for(int i = 0; i < model.getNumLodLevels(); i++)
		{
			Array<Mesh> meshes = model.getMeshes(i);
			for(Mesh mesh : meshes)
				removeMeshMaterials(rootHashSet, model, mesh);
		}

		Array<Model> children = model.getChilds();
		for(Model child : children)
			removeUsedMaterials(rootHashSet, child);
	}

	private static final void removeMeshMaterials(HashSet<MaterialStandard> rootHashSet, Model model, Mesh mesh) {
		Array<GeometryData> geometries = mesh.getGeometries();
		for(GeometryData geometryData : geometries) {
			IMaterial mat = model.getMaterial(geometryData.getMaterialKey());
			if(mat != null)
				rootHashSet.remove(mat);
		}

		Array<Mesh> childs = mesh.getChilds();
		for(Mesh chd : childs)
			removeMeshMaterials(rootHashSet, model, chd);
	}

	/**
	 * Returns whether a map of that type existed; a removed map releases its assets through
	 * unreferenceAssets.
	 */
	private static final boolean removeMap(MapList mapList, Map.MapType type) {
		Map map = mapList.remove(type);
		if(map != null)
			map.unreferenceAssets();
		return map != null;
	}

	/**
	 * Compares against materials with an index below maxIndex only, so a material is never
	 * compared with itself or with later materials.
	 */
	private static final boolean hasMaterialNamed(Model model, String name, int maxIndex) {
		boolean hasName = false;
		for(int j = 0; j < maxIndex && !hasName; j++)
			hasName = model.getMaterial(j).getName().equals(name);
		return hasName;
	}

	private static final HashSet<Vec3Array> collectPositions(Iterable<VertexData> vertexDatas) {
		HashSet<Vec3Array> set = new HashSet<Vec3Array>();
		for(VertexData vertexData : vertexDatas)
			set.add(vertexData.positions);
		return set;
	}	
	
	/**
	 * Renames each material that clashes with an earlier one by appending "-N" to the name until
	 * it is unique, so the index keeps counting and suffixes pile up: "wood" becomes "wood-0", and
	 * if that is taken too, "wood-0-1". renameMaterial also updates string keys in meshes.
	 */
	private static final void makeMaterialNamesUnique(Model model) {
		for(int i = 0; i < model.getNumMaterials(); i++) {
			MaterialStandard material = model.getMaterial(i);
			String name = material.getName();

			int index = 0;
			while(hasMaterialNamed(model, name, i))
				name = name + "-" + index++;
			if(index > 0)
				renameMaterial(model, material, name);
		}

		Array<Model> children = model.getChilds();
		for(Model child : children)
			makeMaterialNamesUnique(child);
	}

	private static final HashSet<Vec3Array> collectNormals(Iterable<VertexData> vertexDatas) {
		HashSet<Vec3Array> set = new HashSet<Vec3Array>();
		for(VertexData vertexData : vertexDatas)
			set.add(vertexData.normals);
		return set;
	}

	/**
	 * Searches the whole subtree of each mesh by reference, not just the top level of the array.
	 */
	public static boolean containsMesh(Array<Mesh> meshes, Mesh search) {
		for(Mesh mesh : meshes) {
			if(mesh == search || containsMesh(mesh.getChilds(), search))
				return true;
		}
		return false;
	}

	private static final HashSet<Vec2Array> collectTexCoords(Iterable<VertexData> vertexDatas) {
		HashSet<Vec2Array> set = new HashSet<Vec2Array>();
		for(VertexData vertexData : vertexDatas) {
			set.add(vertexData.texCoords);
			// Both texture coordinate sets go into one set, so a Vec2Array shared by both is
			// counted once.
			set.add(vertexData.texCoords2);
		}
		return set;
	}

	private static final HashSet<Vec3Array> collectTangents(Iterable<VertexData> vertexDatas) {
		HashSet<Vec3Array> set = new HashSet<Vec3Array>();
		for(VertexData vertexData : vertexDatas)
			set.add(vertexData.tangents);
		return set;
	}
	
	/**
	 * Extracts a motion that correspond to a given animation from a model containing various motions.
	 * 
	 * @param model Model containing some motion data
	 * @param anim	Animation to extract motion data for
	 */
	public static final Motion extractMotion(Model model, Animation anim) {
		// Returns null when there is neither a skeleton motion nor any morph motion; morph motion
		// names that the model cannot resolve are skipped.
		JointMotion skeletonMotion = null;
		Skeleton skeleton = model.skeleton;
		if(skeleton != null && anim.skeletonMotion != null)
			skeletonMotion = skeleton.getMotion(anim.skeletonMotion);

		Array<MorphMotion> morphs = new Array<MorphMotion>();
		for(String s : anim.morphMotions) {
			MorphMotion m = model.getMorphMotion(s);
			if(m != null)
				morphs.add(m);
		}

		if(skeletonMotion == null && morphs.isEmpty())
			return null;
		else
		{
			MorphMotion[] morphsA = new MorphMotion[morphs.size()];
			morphs.toArray(morphsA);
			return new Motion(anim, skeletonMotion, morphsA);
		}
	}

	/**
	 * Throws IllegalStateException when the model has no skeleton. Matches animations by the
	 * motion's name and adds them from the highest index down, so the result is in reverse
	 * animation order.
	 */
	public static final Array<Animation> getAnimations(Model model, JointMotion jointMotion) {
		if(model.skeleton == null)
			throw new IllegalStateException();

		String motionName = jointMotion.getName();
		Array<Animation> anims = new Array<Animation>();
		for(int i = model.getNumAnimations() - 1; i >= 0; i--) {
			Animation anim = model.getAnimation(i);
			if(Objects.equals(motionName, anim.skeletonMotion))
				anims.add(anim);
		}
		return anims;
	}

	public static final Animation[] getAnimations(Model model) {
		Animation[] animations = new Animation[model.getNumAnimations()];
		for(int i = 0; i < animations.length; i++)
			animations[i] = model.getAnimation(i);
		return animations;
	}

	/**
	 * Calculates the distance of a point to the view position on an infinitely long view axis. The distance calculated
	 * from this point reflects the depth of the point in the camera view.
	 * 
	 * @param cameraCtrl	Camera or dummy camera
	 * @param position		Point to test
	 * @return	Distance along the forward axis
	 */
	public static final float getDistanceToViewAlongForwardAxis(ICameraController cameraCtrl, Vec3 position) {
		float distance;
		// Temporaries come from MemoryAllocator and each one is freed before returning.
		Mat4x4 matrix = MemoryAllocator.allocMat();
		Vec3 lookAt = MemoryAllocator.allocVec3();
		Vec3 forward = MemoryAllocator.allocVec3();
		cameraCtrl.getLookAt(matrix);
		matrix.getLookAtPosition(lookAt);
		matrix.getLookAtForward(forward);
		// The offset between the point and the view position is projected onto the forward
		// direction with a dot product, which gives the depth along the view axis.
		lookAt.subtract(position, lookAt);
		distance = lookAt.dot(forward);
		MemoryAllocator.free(matrix);
		MemoryAllocator.free(lookAt);
		MemoryAllocator.free(forward);
		return distance;
	}

	public static final int getMaterialIndex(Model model, String key) {
		for(int i = 0; i < model.getNumMaterials(); i++) {
			// The search compares with key.equals, so a null key throws, and a material with a
			// null name never matches.
			if(key.equals(model.getMaterial(i).getName()))
				return i;
		}
		return -1;
	}

	/**
	 * Depth-first search that returns the first mesh whose name matches, the root itself included.
	 */
	public static final Mesh getMesh(Mesh root, String name) {
		if(name.equals(root.name))
			return root;
			
		Array<Mesh> children = root.getChilds();
		for(Mesh child : children)
		{
			Mesh m = getMesh(child, name);
			if(m != null)
				return m;
		}
		return null;
	}
	
	/**
	 * Searches this model's root meshes at the given LOD level before any sub model, so the first
	 * match in that order wins.
	 */
	public static final Mesh getMesh(Model model, String name, int lod) {
		Array<Mesh> rootMeshes = model.getMeshes(lod);
		for(Mesh root : rootMeshes) {
			Mesh m = getMesh(root, name);
			if(m != null)
				return m;
		}

		Array<Model> children = model.getChilds();
		for(Model child : children) {
			Mesh m = getMesh(child, name, lod);
			if(m != null)
				return m;
		}
		return null;
	}

	/**
	 * Returns the mesh whose own geometry list holds the given geometry, searching every mesh of
	 * every LOD level and sub model. Because the meshes come from a HashSet, the order is
	 * unspecified when several meshes share the geometry.
	 */
	public static final Mesh getMeshParent(Model model, GeometryData geometryData) {
		HashSet<Mesh> rootMeshes = listMeshes(model, -1, true);
		for(Mesh root : rootMeshes) {
			Array<GeometryData> geoDataList = root.getGeometries();
			for(GeometryData geoData : geoDataList) {
				if(geoData == geometryData)
					return root;
			}
		}
		return null;
	}

	/**
	 * Searches for the parent of a mesh in all lod levels of the model and of its sub models.
	 */
	public static final Mesh getMeshParent(Model model, Mesh mesh) {
		for(int i = 0; i < model.getNumLodLevels(); i++)
		{
			Array<Mesh> rootMeshes = model.getMeshes(i);
			for(Mesh root : rootMeshes) {
				// A root mesh has no parent, so findParentMesh returns null for it and the search
				// moves on; the method then returns null unless the mesh is found nested
				// elsewhere.
				Mesh result = findParentMesh(null, root, mesh);
				if(result != null)
					return result;
			}
		}

		Array<Model> children = model.getChilds();
		for(Model child : children) {
			Mesh m = getMeshParent(child, mesh);
			if(m != null)
				return m;
		}
		return null;
	}
	
	/**
	 * Matching is done with root.name.equals, so a model with a null name throws.
	 */
	public static final Model getModel(Model root, String name) {
		if(root.name.equals(name))
			return root;
		
		Array<Model> children = root.getChilds();
		for(Model child : children)
		{
			Model m = getModel(child, name);
			if(m != null)
				return m;
		}
		return null;
	}

	/**
	 * Returns the model whose mesh trees at any LOD level contain the mesh, using containsMesh to
	 * search nested meshes too.
	 */
	public static Model getModelParent(Model model, Mesh mesh) {
		for(int i = 0; i < model.getNumLodLevels(); i++) {
			Array<Mesh> meshes = model.getMeshes(i);
			if(containsMesh(meshes, mesh))
				return model;
		}

		Array<Model> children = model.getChilds();
		for(Model chd : children) {
			Model parent = getModelParent(chd, mesh);
			if(parent != null)
				return parent;
		}
		return null;
	}

	/**
	 * Counts per surface of every material in the tree, so a material with two surfaces whose
	 * diffuse textures have alpha adds 2.
	 */
	public static final int getNumTextureWithDiffuseAlphaChannel(Model model) {
		int num = 0;
		HashSet<MaterialStandard> materials = listMaterials(model, true);
		for(MaterialStandard material : materials) {
			for(ISurface surface : material.getSurfaces()) {
				MapList mapList = surface.getMapList();
				Map map = mapList.get(Map.MapType.Diffuse);
				if(map != null)
				{
					TextureID tex = map.getTextureID();
					if(tex != null && tex.hasAlphaChannel())
						num++;
				}
			}
		}
		return num;
	}

	/**
	 * Counts all descendants but not the mesh itself: a mesh with two children, one of which has a
	 * child, gives 3.
	 */
	public static int getNumTotalChilds(Mesh mesh) {
		int n = 0;
		Array<Mesh> childs = mesh.getChilds();
		for(int i = 0; i < childs.size(); i++) {
			Mesh chd = childs.get(i);
			n += getNumTotalChilds(chd);
			n++;
		}
		return n;
	}
	
	public static int getNumTotalFaces(Mesh mesh) {
		int n = mesh.getNumFaces();

		Array<Mesh> childs = mesh.getChilds();
		for(int i = 0; i < childs.size(); i++) {
			Mesh chd = childs.get(i);
			n += getNumTotalFaces(chd);
		}
		return n;
	}

	public static int getNumTotalFaces(Model model, int lod) {
		int n = 0;
		Array<Mesh> rootMeshes = model.getMeshes(lod);
		for(int i = 0; i < rootMeshes.size(); i++) {
			Mesh root = rootMeshes.get(i);
			n += getNumTotalFaces(root);
		}

		Array<Model> children = model.getChilds();
		for(int i = 0; i < children.size(); i++) {
			Model child = children.get(i);
			n += getNumTotalFaces(child, lod);
		}
		return n;
	}
	
	public static int getNumTotalGeometries(Mesh mesh) {
		int n = mesh.getNumGeometries();

		Array<Mesh> childs = mesh.getChilds();
		for(int i = 0; i < childs.size(); i++) {
			Mesh chd = childs.get(i);
			n += getNumTotalGeometries(chd);
		}
		return n;
	}

	public static int getNumTotalMeshes(Model model, int lod) {
		int n = 0;
		Array<Mesh> rootMeshes = model.getMeshes(lod);
		for(int i = 0; i < rootMeshes.size(); i++) {
			Mesh root = rootMeshes.get(i);
			// Adds 1 for each root so that the root mesh is counted with its descendants; the
			// example tree above gives 4 meshes.
			n += getNumTotalChilds(root) + 1;
		}

		Array<Model> children = model.getChilds();
		for(int i = 0; i < children.size(); i++) {
			Model child = children.get(i);
			n += getNumTotalMeshes(child, lod);
		}
		return n;
	}

	public static int getNumTotalVertices(Mesh mesh) {
		int n = mesh.getNumVertices();

		Array<Mesh> childs = mesh.getChilds();
		for(int i = 0; i < childs.size(); i++) {
			Mesh chd = childs.get(i);
			n += getNumTotalVertices(chd);
		}
		return n;
	}
	
	public static int getNumTotalVertices(Model model, int lod) {
		int n = 0;
		Array<Mesh> rootMeshes = model.getMeshes(lod);
		for(int i = 0; i < rootMeshes.size(); i++) {
			Mesh root = rootMeshes.get(i);
			n += getNumTotalVertices(root);
		}

		Array<Model> children = model.getChilds();
		for(int i = 0; i < children.size(); i++) {
			Model child = children.get(i);
			n += getNumTotalVertices(child, lod);
		}
		return n;
	}

	/**
	 * Returns true when the tree has no materials; only the default surface of each material is
	 * checked.
	 */
	public static final boolean isMaterialsReceiveLighting(Model model) {
		HashSet<MaterialStandard> materials = listMaterials(model, true);
		for(MaterialStandard material : materials) {
			if(!material.getSurfaceDefault().isReceiveLight())
				return false;
		}
		return true;
	}

	public static final boolean isMaterialsTwoSided(Model model) {
		HashSet<MaterialStandard> materials = listMaterials(model, true);
		for(MaterialStandard material : materials) {
			if(!material.getSurfaceDefault().isTwoSided())
				return false;
		}
		return true;
	}

	public static final HashSet<Map> listDiffuseMaps(Iterable<? extends IMaterial> materials)
	{
		HashSet<Map> maps = new HashSet<Map>();
		for(IMaterial mat : materials) {
			for(ISurface surface : mat.getSurfaces()) {
				Map map = surface.getMapList().get(Map.MapType.Diffuse);
				if(map != null)
					maps.add(map);
			}
		}
		return maps;
	}
	
	public static final HashSet<String> listDiffuseTextures(Iterable<? extends IMaterial> materials)
	{
		HashSet<String> textureNames = new HashSet<String>();
		for(IMaterial mat : materials) {
			for(ISurface surface : mat.getSurfaces()) {
				MapList mapList = surface.getMapList();
				Map map = mapList.get(Map.MapType.Diffuse);
				if(map != null)
					textureNames.add(map.getTextureName());
			}
		}
		return textureNames;
	}

	/**
	 * Collects maps of every type except Diffuse from all surfaces, deduplicated by the Map
	 * objects themselves.
	 */
	public static final HashSet<Map> listExceptDiffuseMaps(Iterable<MaterialStandard> materials)
	{
		HashSet<Map> maps = new HashSet<Map>();
		for(IMaterial mat : materials) {
			for(ISurface surface : mat.getSurfaces()) {
				MapList mapList = surface.getMapList();
				for(Map map : mapList) {
					if(map.type != Map.MapType.Diffuse)
						maps.add(map);
				}
			}
		}
		return maps;
	}
	
	public static final HashSet<String> listExceptDiffuseTextures(Iterable<MaterialStandard> materials) {
		HashSet<String> textures = new HashSet<String>();
		HashSet<Map> maps = listExceptDiffuseMaps(materials);
		for(Map map : maps)
			textures.add(map.getTextureName());
		return textures;
	}
	
	public static final HashSet<GeometryData> listGeometryDatas(Iterable<Mesh> meshes)
	{
		HashSet<GeometryData> geoDataSet = new HashSet<GeometryData>();
		for(Mesh mesh : meshes) {
			Array<GeometryData> geoDataList = mesh.getGeometries();
			for(GeometryData geoData : geoDataList)
				geoDataSet.add(geoData);
		}
		return geoDataSet;
	}
	
	public static final HashSet<Map> listMaps(Iterable<? extends IMaterial> materials)
	{
		HashSet<Map> maps = new HashSet<Map>();
		for(IMaterial mat : materials) {
			for(ISurface surface : mat.getSurfaces()) {				
				MapList mapList = surface.getMapList();
				for(Map map : mapList)
					maps.add(map);
			}
		}
		return maps;
	}

	public static final HashSet<MaterialStandard> listMaterials(Model model, boolean recursive) {
		HashSet<MaterialStandard> hash = new HashSet<MaterialStandard>();
		collectMaterials(model, recursive, hash);
		return hash;
	}

	/**
	 * Finds all materials which are using the given texture.
	 */
	public static final HashSet<MaterialStandard> listMaterialsUsing(Model model, Texture texture) {
		// Looks only at this model's own materials and their default surfaces, not at sub models;
		// the break adds each material once even when several of its maps use the texture.
		HashSet<MaterialStandard> hashSet = new HashSet<MaterialStandard>();
		for(int i = 0; i < model.getNumMaterials(); i++)
		{
			MaterialStandard material = model.getMaterial(i);
			MapList maps = material.getSurfaceDefault().getMapList();
			for(Map map : maps)
			{
				if(map.getTexture() == texture)
				{
					hashSet.add(material);
					break;
				}
			}
		}
		return hashSet;
	}
	
	public static HashSet<Mesh> listMeshes(Mesh mesh) {
		HashSet<Mesh> meshHash = new HashSet<Mesh>();
		collectMeshTree(mesh, meshHash);
		return meshHash;
	}
	
	/**
	 * @param model				Meshes of this model will be listed
	 * @param lod				Level of detail to list, or -1 for all levels
	 * @param useSubModels		Also list the meshes of the sub models
	 */
	public static final HashSet<Mesh> listMeshes(Model model, int lod, boolean useSubModels) {
		// Without sub models the set holds just the given model, so the same collection code
		// serves both cases.
		HashSet<Model> hashModel;
		if(useSubModels)
			hashModel = listModels(model);
		else {
			hashModel = new HashSet<Model>();
			hashModel.add(model);
		}
		
		return collectMeshes(hashModel, lod);
	}

	/**
	 * A mesh is added once, on its first geometry that uses the material by reference.
	 */
	public static HashSet<Mesh> listMeshesUsing(HashSet<Mesh> meshes, IMaterial material) {
		HashSet<Mesh> set = new HashSet<Mesh>();
		for(Mesh mesh : meshes) {
			for(int i = 0; i < mesh.getNumGeometries(); i++) {
				GeometryData geometryData = mesh.getGeometries().get(i);
				if(geometryData.getMaterial() == material) {
					set.add(mesh);
					break;
				}
			}
		}
		return set;
	}

	public static final HashSet<Model> listModels(Model model) {
		HashSet<Model> hashSet = new HashSet<Model>();
		if(model != null)
			collectModels(model, hashSet);
		return hashSet;
	}
	
	/**
	 * Fills the caller's set with nodes reachable from the key frame, skeleton and morph graphs
	 * through their inputs; null roots and null inputs are skipped.
	 */
	public static final void listNodes(AnimGraph animGraph, HashSet<GraphNode> nodes) {
		collectGraphNodes(animGraph.getKeyFrameNode(), nodes);
		collectGraphNodes(animGraph.getSkeletonGraph(), nodes);
		collectGraphNodes(animGraph.getMorphGraph(), nodes);
	}

	public static final HashSet<String> listTextures(Iterable<? extends IMaterial> materials) {
		HashSet<String> textures = new HashSet<String>();
		for(IMaterial mat : materials) {
			for(ISurface surface : mat.getSurfaces()) {				
				MapList mapList = surface.getMapList();
				for(Map map : mapList) {
					textures.add(map.getTextureName());
				}
			}
		}
		return textures;
	}
	
	public static final HashSet<VertexData> listVertexDatas(Iterable<GeometryData> geoDatas)
	{
		HashSet<VertexData> set = new HashSet<VertexData>();
		for(GeometryData geoData : geoDatas) {
			VertexData vertexData = geoData.getVertices();
			set.add(vertexData);
			// Morph frames and morph targets are separate VertexData objects, so they are added
			// too in order to be counted by memoryUsage.
			if(vertexData.hasMorphing()) {
				for(VertexData sub : vertexData.morph.getFrameVertexDatas())
					set.add(sub);
			}
			if(vertexData.hasMorphTargets()) {
				for(VertexData sub : vertexData.morphTargets.getTargetVertexDatas())
					set.add(sub);
			}
		}
		return set;
	}
	
	/** Estimates the amount of memory that a model instance consumes. */
	public static long memoryUsage(Model model)
	{
		// Every object is collected into a set before it is counted, so data shared by several
		// meshes or geometries is counted once.
		long bytes = 0;

		HashSet<Model> mdlSet = listModels(model);
		HashSet<Skeleton> skeletonSet = new HashSet<Skeleton>();
		for(Model mdl : mdlSet) {
			if(mdl.skeleton != null)
				skeletonSet.add(mdl.skeleton);
		}

		HashSet<MaterialStandard> materials = listMaterials(model, true);
		HashSet<Mesh> meshes = collectMeshes(mdlSet, -1);
		HashSet<GeometryData> geoDatas = listGeometryDatas(meshes);
		HashSet<VertexData> vertexDatas = listVertexDatas(geoDatas);
		HashSet<FaceData> faceDatas = collectFaceData(geoDatas);
		// The position, normal, tangent and texture coordinate sets can contain null for vertex
		// data without that array; the size helpers count null as 4 bytes.
		HashSet<Vec3Array> positions = collectPositions(vertexDatas);
		HashSet<Vec2Array> texCoords = collectTexCoords(vertexDatas);
		HashSet<Vec3Array> normals = collectNormals(vertexDatas);
		HashSet<Vec3Array> tangents = collectTangents(vertexDatas);

		for(Model mdl : mdlSet)
			bytes += sizeOfModel(mdl);
		
		for(Mesh mesh : meshes) {
			bytes += 4l + sizeOfString(mesh.name); // name
			bytes += sizeOfIntArray(mesh.getNumGeometries());
			if(mesh.getTransforms() != null)
				bytes += sizeOfKeyFrame(mesh.getTransforms()) + 19l * 4l * mesh.getTransforms().size();
			bytes += sizeOfIntArray(mesh.getNumChilds()) + 4;
			bytes += 4;
			if(mesh.getTransforms() != null)
				bytes += 4 * 5l;
		}

		// Each distinct geometry adds a fixed 41 bytes regardless of its content.
		for(GeometryData geoData : geoDatas)
			bytes += 41l;

		for(FaceData faceData : faceDatas) {
			bytes += 8l + faceData.faces.getNumIndices() * 4l;
			bytes += 4l + 1 + 4l;
		}
		for(VertexData vertexData : vertexDatas)
		{
			bytes += 28l;
			if(vertexData.skin != null)
			{
				SkinData skin = vertexData.skin;
				bytes += 12l;
				// Skin data adds 12 bytes, and its vertex list adds two 4-byte entries per vertex
				// plus 12 bytes.
				if(skin.skinVertices != null) {
					SkinVertices skinVertices = skin.skinVertices;
					bytes += 8l + skinVertices.length * 4l + 4l + skinVertices.length * 4l;
				}
			}
			bytes += 4l;
		}
		
		for(Vec3Array v : positions)
			bytes += sizeOfVec3Array(v);
		for(Vec2Array v : texCoords)
			bytes += v != null ? 4l + v.length * 4l * 2l : 4l;
		for(Vec3Array v : normals)
			bytes += sizeOfVec3Array(v);
		for(Vec3Array v : tangents)
			bytes += sizeOfVec3Array(v);

		for(Skeleton skeleton : skeletonSet)
			bytes += sizeOfSkeleton(skeleton);

		for(MaterialStandard material : materials)
		{
			// Only the default surface of each material is counted.
			SurfaceStandard surface = material.getSurfaceDefault();

			// material:
			bytes += sizeOfString(material.getName()) + 4l;

			bytes += sizeOfColor3(surface.ambient);     // ambient Color3
			bytes += sizeOfColor3(surface.diffuse);     // diffuse Color3
			bytes += sizeOfColor3(surface.emission);    // emission Color3
			bytes += sizeOfColor3(surface.specular);    // specular Color3
			bytes += 4l + 4l; 

			bytes += sizeOfMapList(surface.getMapList()) + 4;
		}

		return bytes;
	}

	/**
	 * Merges materials whose default surfaces are equal for merging into a single material, also in all sub models.
	 * 
	 * @return Number of removed materials
	 */
	public static final int mergeDuplicatedMaterials(Model model) {
		int numRemoved = 0;
		Array<MaterialStandard> materials = new Array<MaterialStandard>();
		for(int i = 0; i < model.getNumMaterials(); i++)
			materials.add(model.getMaterial(i));
		// Maps the first material of each group to the later materials whose default surfaces
		// equal it for merging.
		HashMap<MaterialStandard, Array<MaterialStandard>> duplicatesMap = new HashMap<MaterialStandard, Array<MaterialStandard>>();
	
		while(!materials.isEmpty())
		{
			// Taking the first remaining material and pulling every equal one out of the list puts
			// each material in at most one group. For [A, B, C] with A equal to C, A maps to [C]
			// and B forms no group.
			MaterialStandard mat = materials.remove(0);

			Array<MaterialStandard> list = new Array<MaterialStandard>();
			Iterator<MaterialStandard> iterator = materials.iterator();
			while(iterator.hasNext()) {
				MaterialStandard checkMat = iterator.next();
				if(mat.getSurfaceDefault().equalsForMerge(checkMat.getSurfaceDefault())) {
					iterator.remove();
					list.add(checkMat);
				}
			}
			if(!list.isEmpty())
				duplicatesMap.put(mat, list);
		}

		for(java.util.Map.Entry<MaterialStandard, Array<MaterialStandard>> entry : duplicatesMap.entrySet()) {
			MaterialStandard newMat = entry.getKey();
			Array<MaterialStandard> duplicatedList = entry.getValue();
			for(MaterialStandard duplicateMat : duplicatedList)
			{
				// Replacing also rewrites material keys in this model's meshes and in all sub
				// models that hold the duplicate; only duplicates that were actually removed are
				// released and counted.
				boolean removed = removeAndReplaceMaterial(model, duplicateMat, newMat);
				if(removed) {
					duplicateMat.unreferenceAssets();
					numRemoved++;
				}
			}
		}
		
		// Each child merges its own materials separately, so materials are only merged within one
		// model's material list.
		Array<Model> children = model.getChilds();
		for(Model child : children)
			numRemoved += mergeDuplicatedMaterials(child);
		return numRemoved;
	}

	/**
	 * Merges lod1 into level 1, lod2 into level 2 and lod3 into level 3 of main; a later LOD is
	 * only merged when all earlier ones were given.
	 */
	public static final void mergeLods(Model main, Model lod1, Model lod2, Model lod3) {
		if(lod1 != null) {
			Utils.mergeModelMaterials(main, lod1, 1);
			if(lod2 != null) {
				Utils.listMaterials(lod2, true);
				Utils.mergeModelMaterials(main, lod2, 2);
				if(lod3 != null) {
					Utils.listMaterials(lod3, true);
					Utils.mergeModelMaterials(main, lod3, 3);
				}
			}
		}
	}

	/**
	 * Moves a bounded transformable object so that the chosen point of its axis aligned bounding box lies at the
	 * origin.
	 * 
	 * @param model		Model instance to move
	 * @param position	Point of the bounding box to move to the origin
	 * @return		Transform vector
	 */
	public static <T extends ITransformable & IBoundable> Vec3 moveToOrigin(T model, BoxPosition position) {
		// The volume is an axis aligned visible box, and the translation is the negated chosen
		// point.
		Vec3 translation = new Vec3();
		Box box = Volumes.asBox(model.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.BOX)));
		switch(position) {
		case Center:
			box.getCenter(translation);
			translation.multiply(-1);
			break;
		// Bottom center takes the center of the box and replaces its y with the minimum y; a box
		// from (0, 2, 0) to (4, 6, 2) gives the point (2, 2, 1) and the translation (-2, -2, -1).
		case BottomCenter:
			box.getCenter(translation);
			translation.y = box.getMin().y;
			translation.multiply(-1);
			break;
		case Origin:
			translation.multiply(box.getMin(), -1);
			break;
		}

		// A zero translation leaves the object untouched, so no transform is applied.
		if(!translation.isZeroVector())
		{
			Transform transform = new Transform();
			transform.setPosition(translation);
			model.transform(transform);
		}
		return translation;
	}

	/**
	 * Removes normal, height, reflect, refract, opacity, specular, emission and lightmap maps from all materials.
	 * 
	 * @param model Model instance to process
	 * @return		Number of removed maps
	 */
	public static final int removeAdvancedMaps(Model model) {
		Map.MapType types[] = new Map.MapType[]{
			Map.MapType.Normal,
			Map.MapType.Height,
			Map.MapType.Reflect,
			Map.MapType.Refract,
			Map.MapType.Opacity,
			Map.MapType.Specular,
			Map.MapType.Emission,
			Map.MapType.Lightmap,
		};

		// Only the default surface of each material is processed; the returned count is the number
		// of maps that were actually present.
		int num = 0;
		HashSet<MaterialStandard> materials = listMaterials(model, true);
		for(MaterialStandard material : materials)
		{
			SurfaceStandard surface = material.getSurfaceDefault();
			MapList mapList = surface.getMapList();
			for(Map.MapType type : types) {
				if(removeMap(mapList, type))
					num++;
			}
		}
		return num;
	}
	
	public static final boolean removeAndReplaceMaterial(Model model, MaterialStandard remove_Mat, MaterialStandard replace_Mat) {
		// The index of the removed material is read before it is removed, because
		// remapMaterialKeys needs its old position.
		boolean removed = model.indexOfMaterial(remove_Mat) >= 0;
		if(removed)
		{
			String removeMatName = remove_Mat.getName();
			int removeMatIndex = model.indexOfMaterial(remove_Mat);
			model.removeMaterial(remove_Mat);

			int replaceMatIndex = -1;
			String replaceMatName = null;
			if(replace_Mat != null)
			{
				// The replacement is added when the model lacks it, and its index is read after
				// the removal so that it matches the shifted list.
				if(model.indexOfMaterial(replace_Mat) < 0)
					model.addMaterial(replace_Mat);
				replaceMatIndex = model.indexOfMaterial(replace_Mat);
				replaceMatName = replace_Mat.getName();
			}

			// Both kinds of key are updated: integer keys through the index shift and string keys
			// through the name.
			for(int i = 0; i < model.getNumLodLevels(); i++)
			{
				Array<Mesh> meshes = model.getMeshes(i);
				for(Mesh mesh : meshes) {
					remapMaterialKeys(mesh, removeMatIndex, replaceMatIndex);
					replaceMaterialName(mesh, removeMatName, replaceMatName);
				}
			}
		}
		
		// Children are processed even when this model did not hold the material; the result is
		// true if any model in the tree removed it.
		Array<Model> children = model.getChilds();
		for(Model child : children) {
			boolean childRemoved = removeAndReplaceMaterial(child, remove_Mat, replace_Mat);
			removed |= childRemoved;
		}
		
		return removed;
	}
	
	/**
	 * Removes animations from a model and its sub models, and removes the transform and morph keys that are no longer
	 * used by the remaining animations.
	 * 
	 * @param model		Model object to modify
	 * @param anims		Animations to remove
	 * @return			Number of removed animations
	 */
	public static final int removeAnimations(Model model, Animation[] anims) {
		// The top model is passed with a null root, which is only read for md3 models.
		return removeAnimationsRecursive(model, null, anims);
	}
	
	/**
	 * Throws IllegalStateException without a skeleton. Removes the motion from the skeleton, then
	 * each animation that names it, walking from the highest index down so that removals do not
	 * shift indices still to be visited.
	 */
	public static final Array<Animation> removeAnimations(Model model, JointMotion jointMotion) {
		Skeleton skeleton = model.skeleton;
		if(skeleton == null)
			throw new IllegalStateException();

		String motionName = jointMotion.getName();
		skeleton.removeMotion(jointMotion);

		Array<Animation> removedAnims = new Array<Animation>();
		for(int i = model.getNumAnimations() - 1; i >= 0; i--) {
			Animation anim = model.getAnimation(i);
			if(Objects.equals(motionName, anim.skeletonMotion))
				removedAnims.add(model.removeAnimation(i));
		}
		return removedAnims;
	}
	
	public static final int removeMaps(Model model, Map.MapType type) {
		int num = 0;
		HashSet<MaterialStandard> materials = listMaterials(model, true);
		for(MaterialStandard material : materials)
		{
			SurfaceStandard surface = material.getSurfaceDefault();
			MapList mapList = surface.getMapList();
			if(removeMap(mapList, type))
				num++;
		}
		return num;
	}

	/**
	 * A map is removed when it has no texture, no texture ID, or a texture ID whose id is 0; only
	 * default surfaces are checked.
	 */
	public static final int removeMapsNotLoaded(Model model) {
		int numRemoved = 0;
		HashSet<MaterialStandard> materials = listMaterials(model, true);
		for(MaterialStandard material : materials) {
			SurfaceStandard surface = material.getSurfaceDefault();
			MapList mapList = surface.getMapList();

			// The iterator's remove is used so that the map list can shrink while it is being
			// iterated.
			for(Iterator<Map> iterator = mapList.iterator(); iterator.hasNext();) {
				Map map = iterator.next();
				TextureID texID = map.getTextureID();
				if(map.getTexture() == null || texID == null || texID.id == 0) {
					iterator.remove();
					numRemoved++;
				}
			}
		}
		return numRemoved;
	}

	public static final boolean removeMaterial(Model model, MaterialStandard remove_Mat) {
		return removeAndReplaceMaterial(model, remove_Mat, null);
	}
	
	/**
	 * Removes a specific mesh from an object hierarchy.
	 * 
	 * @param model		Model instance where the mesh is assigned to
	 * @param mesh		Mesh to remove
	 * @return			The removed mesh, or null if it was not found
	 */
	public static final Mesh removeMesh(Model model, Mesh mesh) {
		// For each LOD level, a root mesh is removed first, then nested meshes are searched; sub
		// models are only searched after every level of this model.
		for(int i = 0; i < model.getNumLodLevels(); i++)
		{
			if(model.removeMesh(i, mesh)) {
				// Removing a root mesh notifies the model, while a nested removal notifies the
				// mesh that lost the child.
				model.onHierarchyChanged();
				return mesh;
			}

			Array<Mesh> meshes = model.getMeshes(i);
			for(Mesh sub : meshes) {
				Mesh result = removeMeshRecursive(sub, mesh);
				if(result != null)
					return result;
			}
		}
		
		Array<Model> children = model.getChilds();
		for(Model child : children) {
			Mesh result = removeMesh(child, mesh);
			if(result != null)
				return result;
		}
		
		return null;
	}
	
	/**
	 * Only a descendant can be removed; the model passed first is never removed itself. Returns
	 * the removed model or null.
	 */
	public static final Model removeModel(Model model, Model remove) {
		if(!model.removeChild(remove)) {
			Array<Model> children = model.getChilds();
			for(Model child : children) {
				Model result = removeModel(child, remove);
				if(result != null)
					return result;
			}
			return null;
		}
		else {
			model.onHierarchyChanged();
			return remove;
		}
	}
	
	public static final void removeMotions(Model model) {
		// remove all skeleton motions
		Skeleton skeleton = model.skeleton;
		// Always removes the first motion, because each removal shifts the remaining ones down.
		while(skeleton != null && skeleton.getNumMotions() > 0)
			skeleton.removeMotion(skeleton.getMotion(0));

		// remove all morph motions
		while(model.getNumMorphMotions() > 0)
			model.removeMorphMotion(0);
	}

	/**
	 * Removes a transform from a model key frame and adjusts the animation ranges to compensate for the removed key.
	 * If no more keys remain, all transform data is cleared.
	 * 
	 * @param model Model which the key frame belong to
	 * @param key	Key index in the key frame
	 */
	public static final Transform removeTransform(Model model, int key) {
		Transform transform = null;
		KeyFrame<Transform> keyFrame = model.getTransforms();
		transform = removeTransformAndAdjust(model, keyFrame, key);
		// Clears the model transforms when the last key is gone; the model is only notified when a
		// transform was actually removed.
		if(keyFrame != null && keyFrame.isEmpty())
			model.setTransforms(null);
		if(transform != null)
			model.onAnimationChanged();
		return transform;
	}

	public static final Transform removeTransform(Model model, Mesh mesh, int key) {
		Transform transform = null;
		KeyFrame<Transform> keyFrame = mesh.getTransforms();
		// The model's animations are adjusted even though the key frame belongs to the mesh.
		transform = removeTransformAndAdjust(model, keyFrame, key);
		boolean anim = transform != null;
		// The mesh is also notified when its key frame turns empty.
		if(keyFrame != null && keyFrame.isEmpty()) {
			mesh.setTransforms(null);
			anim = true;
		}
		if(anim)
			mesh.onAnimationChanged();
		return transform;
	}

	public static final int removeUnusedMaterials(Model model) {
		// Starts with every material in the tree and removes those referenced by any geometry, so
		// the remaining ones are unused.
		HashSet<MaterialStandard> hashSet = listMaterials(model, true);
		removeUsedMaterials(hashSet, model);

		int numRemoved = 0;
		for(MaterialStandard mat : hashSet)
		{
			// removeMaterial also rewrites keys in every model of the tree, and a material is only
			// released when it was actually removed.
			boolean removed = removeMaterial(model, mat);
			if(removed) {
				mat.unreferenceAssets();
				numRemoved++;
			}
		}
		return numRemoved;
	}

	public static final void renameMaterial(Model model, MaterialStandard material, String name) {
		// Equal names are skipped; otherwise string keys are rewritten in the whole tree before
		// the material takes the new name, so the old name is still known during the search.
		if(!Objects.equals(material.getName(), name))
		{
			renameMaterialInModel(model, material.getName(), name);
			material.setName(name);
		}
	}

	/**
	 * Sets the material key for all root meshes and children.
	 */
	public static final void setMaterialKey(Model model, Object key) {
		// Only this model's meshes are changed, at every LOD level; sub models are left untouched.
		for(int i = 0; i < model.getNumLodLevels(); i++) {
			Array<Mesh> rootMeshes = model.getMeshes(i);
			for(Mesh root : rootMeshes)
				setMaterialKeyRecursive(root, key);
		}
	}

	public static final void setMaterialsForceAlphaTest(Model model, boolean forceAlphaTest) {
		HashSet<MaterialStandard> materials = listMaterials(model, true);
		for(MaterialStandard material : materials) {
			SurfaceStandard surface = material.getSurfaceDefault();
			surface.setForceAlphaTest(forceAlphaTest);
		}
	}	
	
	public static final void setMaterialsReceiveLight(Model model, boolean receiveLight) {
		HashSet<MaterialStandard> materials = listMaterials(model, true);
		for(MaterialStandard material : materials) {
			SurfaceStandard surface = material.getSurfaceDefault();
			surface.setReceiveLight(receiveLight);
		}
	}

	public static final void setMaterialsTwoSided(Model model, boolean twoSided) {
		HashSet<MaterialStandard> materials = listMaterials(model, true);
		for(MaterialStandard material : materials) {
			SurfaceStandard surface = material.getSurfaceDefault();
			surface.setTwoSided(twoSided);
		}
	}

	public static final void setMaterialsUseDiffuseAlpha(Model model, boolean useDiffuseAlpha) {
		HashSet<MaterialStandard> materials = listMaterials(model, true);
		for(MaterialStandard material : materials) {
			SurfaceStandard surface = material.getSurfaceDefault();
			surface.setUseDiffuseAlpha(useDiffuseAlpha);
		}
	}
	
	/**
	 * Creates an AssetManager whose only set field here is an empty TextureList built with a null
	 * argument.
	 */
	public static AssetManager simpleAssets() {
		AssetManager assetManager = new AssetManager();
		assetManager.textures = new TextureList(null);
		return assetManager;
	}
	
	/**
	 * Counts 4 bytes for the array reference plus 4 per element, so 10 elements give 44; null
	 * gives 4.
	 */
	public static final long sizeOfArray(Object[] array) {
		if(array == null)
			return 4l;
		else
			return 4l + array.length * 4;
	}
	
	public static long sizeOfBoundingVolume(IVolume<?> volume) {
		if(volume != null)
		{
			// Exact class comparison means other volume classes, subclasses included, count as 0
			// bytes, as does null.
			Class<?> volumeType = volume.getClass();
			long bvSize = 0l;
			if(volumeType == Box.class)
				bvSize = 32l;
			else if(volumeType == Sphere.class)
				bvSize = 20l;
			else if(volumeType == Cylinder.class ||  volumeType == Capsule.class)
				bvSize = 24l;
			return bvSize;
		}
		else
			return 0;
	}

	/**
	 * Materials must first have names that are non-empty and unique within their model; only then
	 * are integer keys turned into names, otherwise keys could turn into null or ambiguous names.
	 */
	public static final void useMaterialStringReference(Model model) {
		nameUnnamedMaterials(model);
		makeMaterialNamesUnique(model);
		for(int i = 0; i < model.getNumLodLevels(); i++)
		{
			Array<Mesh> rootMeshes = model.getMeshes(i);
			for(Mesh root : rootMeshes)
				relinkMaterialKeys(model, root);
		}
		
		Array<Model> children = model.getChilds();
		for(Model child : children)
			useMaterialStringReference(child);
	}
}
