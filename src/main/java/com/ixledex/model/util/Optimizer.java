package com.ixledex.model.util;

import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyFramePercent;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.animation.KeyRange;
import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.MapList;
import com.ixledex.material.Material;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Joint;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.MorphMotion;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.SkinVertices;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderIn;
import com.ixledex.util.Array;
import com.ixledex.visibility.VolumeType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import app.render.MergeKeyRule;

/**
 * Collection of methods to optimize a 3d model.<br>
 * Optimizations will modify the model in memory.<br>
 * The optimizations provided here are automatic (do not require any user actions).
 */
public final class Optimizer {
	/**
	 * Each option is one bit of optimizations. The bits are distinct but not in declaration order,
	 * and bit 9 is unused.
	 */
	private static final int OptRemoveAnimation = 1;
	/** Transfer the transformations of nodes to the mesh vertices positions (remove the transformation matrices) */
	private static final int OptTransformAll = 1 << 1;
	/** Transfer the transformations of nodes to the mesh vertices positions. All meshes must be statics (without animation, morphing, or skinning). */
	private static final int OptTransformStaticMesh = 1 << 18;
	/** Merge the static child models into the parent model */
	private static final int OptFlattenModelHierarchy = 1 << 3;
	/** Move the children of static meshes into the parent mesh list */
	private static final int OptFlattenMeshHierarchy = 1 << 4;
	/** Combine mesh to reduce draw call when they have the same material */
	private static final int OptMergeMeshPerMaterialId = 1 << 5;
	/** Remove empty node */
	private static final int OptRemoveEmptyObject = 1 << 6;
	/** Remove invisible node and meshes with an invisible material */
	private static final int OptRemoveHiddenObject = 1 << 7;
	/** Remove unused materials */
	private static final int OptRemoveUnusedMaterial = 1 << 2;
	private static final int OptMergeDuplicatedMaterials = 1 << 12;
	private static final int OptUseMaterialStringReference = 1 << 21;
	/** Remove all morphs targets */
	private static final int OptRemoveMorphTargets = 1 << 19;
	private static final int OptOptimizeVertexCache = 1 << 11;
	private static final int OptOptimizeVertexDataWithOneJoint = 1 << 17;
	private static final int OptRemoveUnusedVertexAttributes = 1 << 10;
	private static final int OptRemoveUnusedShaderVertexAttributes = 1 << 20;
	/** Filter unused skeleton joints and remove skeletons that are not used */
	private static final int OptRemoveUnusedSkeletonAttributes = 1 << 16;
	/** Move the model to the origin while transforming all vertices */
	private static final int OptOptimizeVertexRange = 1 << 26;
	/** Remove maps that are not loaded */
	private static final int OptRemoveMapNotLoaded = 1 << 13;
	private static final int OptRemoveAdvancedMaps = 1 << 8;
	private static final int OptAnimationHighCompression = 1 << 15;
	private static final int OptAnimationLowCompression = 1 << 14;
	// precompute volumes
	private static final int OptPreComputeBox = 1 << 22;
	/**
	 * The four volume flags occupy consecutive bits 22 to 25.
	 */
	private static final int OptPreComputeSphere = OptPreComputeBox << 1;
	private static final int OptPreComputeCylinder = OptPreComputeSphere << 1;
	private static final int OptPreComputeCapsule = OptPreComputeCylinder << 1;

	/**
	 * Animation compression levels run from -1 (none) to 2. They are stored in the low and high
	 * compression bits.
	 */
	private static final int AnimationNoCompression = -1;
	private static final int AnimationLowCompression = 0;
	private int optimizations = 0;

	/** Creates an optimizer with no optimization enabled */
	public Optimizer() {
	}

	/**
	 * Always applies the no-compression rule. The requested level is applied as a second pass only
	 * when it is 0 or higher. A null key frame contributes 0.
	 */
	private static final int compressedSize(final KeyFrame<?> pKeys, final int pAnimationCompressionLevel) {
		int result = 0;

		if (pKeys != null) {
			result += pKeys.compress(compressorRule(AnimationNoCompression));
			if (pAnimationCompressionLevel >= 0) {
				result += pKeys.compress(compressorRule(pAnimationCompressionLevel));
			}
		}
		return result;
	}

	private static final int meshCompressedSize(final Mesh pMesh, final int pAnimationCompressionLevel) {
		int result = compressedSize(pMesh.getTransforms(), pAnimationCompressionLevel);
		final Array<Mesh> _childs = pMesh.getChilds();

		for (final Mesh _child : _childs) {
			result += meshCompressedSize(_child, pAnimationCompressionLevel);
		}
		return result;
	}

	/**
	 * Besides summing the compress results, this converts joint keys to KeyFrameTransform and
	 * morph target keys to KeyFramePercent in place. The rebuilt map replaces the original
	 * entries. The motion loop starts at -1 to include the bind pose.
	 */
	private static final int modelCompressedSize(final Model pModel, final int pAnimationCompressionLevel) {
		int result = compressedSize(pModel.getTransforms(), pAnimationCompressionLevel);
		final Skeleton _skel = pModel.skeleton;
		Joint[] _joints;
		KeyFrameTransform _kftg;
		Map<String, KeyFrame<Percent>> _mps_;

		if (_skel != null) {
			final int _nm = _skel.getNumMotions();

			for (int _j = -1; _j < _nm; _j += 1) {
				_joints = _j < 0 ? _skel.getBindPose().joints : _skel.getMotion(_j).joints;
				for (final Joint _joint : _joints) {
					result += compressedSize(_joint.keys, pAnimationCompressionLevel);
					if (!(_joint.keys instanceof KeyFrameTransform)) {
						_kftg = new KeyFrameTransform();
						_kftg.set(_joint.keys);
						_joint.keys = _kftg;
					}
				}
			}
		}

		final int _nmt = pModel.getNumMorphMotions();

		for (int _j = 0; _j < _nmt; _j += 1) {
			final MorphMotion _mm = pModel.getMorphMotion(_j);

			_mps_ = new HashMap<>();
			for (final Map.Entry<String, KeyFrame<Percent>> _mp : _mm.targetKeys.entrySet()) {
				final String _mp_ = _mp.getKey();
				KeyFrame<Percent> _ks = _mp.getValue();

				result += compressedSize(_ks, pAnimationCompressionLevel);
				if (!(_ks instanceof KeyFramePercent)) {
					final KeyFramePercent _kfp = new KeyFramePercent();

					_kfp.set(_ks);
					_ks = _kfp;
				}
				_mps_.put(_mp_, _ks);
			}
			_mm.targetKeys.clear();
			_mm.targetKeys.putAll(_mps_);
		}
		for (int _j = 0; _j < pModel.getNumLodLevels(); _j += 1) {
			final Array<Mesh> _meshes = pModel.getMeshes(_j);

			for (Mesh _mesh : _meshes) {
				result += meshCompressedSize(_mesh, pAnimationCompressionLevel);
			}
		}

		final Array<Model> _childs = pModel.getChilds();

		for (final Model _child : _childs) {
			result += modelCompressedSize(_child, pAnimationCompressionLevel);
		}
		return result;
	}

	private static final KeyFrame.ICompressorRule compressorRule(final int pAnimationCompressionLevel) {
		return new MergeKeyRule(pAnimationCompressionLevel);
	}

	/**
	 * Detaches every child, flattening each one first. A child is static when it is not md3 and
	 * has no skeleton and no transform keys. The meshes of a static child are moved into this model at the same
	 * LOD level and the child model is dropped. Any other child is re-attached.
	 */
	private static Model flattenChildModels(final Model pModel) {
		final Array<Model> _childs_ = pModel.setChilds(null);

		for (final Model _child_ : _childs_) {
			final Model _child = flattenChildModels(_child_);
			final KeyFrame<Transform> _kf_ = _child.getTransforms();
			boolean _static = !_child.md3 && _child.skeleton == null && (_kf_ == null || _kf_.isEmpty());

			if (_static) {
				for (int _j = 0; _j < _child.getNumLodLevels(); _j += 1) {
					final Array<Mesh> _meshes = _child.getMeshes(_j);

					for (final Mesh _mesh : _meshes) {
						pModel.addMesh(_j, _mesh);
					}
				}
			} else {
				pModel.addChild(_child);
			}
		}
		return pModel;
	}

	/**
	 * Enables the general-purpose passes with no animation compression, including static mesh
	 * baking. Hidden-object removal, map removal, morph target removal, vertex range and bounding
	 * volume precomputation are left off.
	 */
	private static final Optimizer createFullOptions() {
		final Optimizer _op = new Optimizer();

		_op.setAnimationCompressionLevel(AnimationNoCompression);
		_op.setUseMaterialStringReference(true);
		_op.setRemoveUnusedMaterial(true);
		_op.setMergeDuplicatedMaterials(true);
		_op.setRemoveUnusedVertexAttributes(true);
		_op.setRemoveUnusedSkeletonAttributes(true);
		_op.setOptimizeVertexDataWithOneJoint(true);
		_op.setFlattenModelHierarchy(true);
		_op.setFlattenMeshHierarchy(true);
		_op.setMergeMeshPerMaterialId(true);
		_op.setRemoveEmptyObject(true);
		_op.setOptimizeVertexCache(true);
		_op.setTransformMesh(true);
		return _op;
	}


	/**
	 * If scale set, and equals to origin +- 1%, then remove its value
	 *
	 * @param pKeys transform keys to check for any identify scale. (changed in place)
	 */
	private static void removeIdentityScales(final KeyFrame<Transform> pKeys) {
		// Scales within 0.01 of Vec3.ONE are cleared. For example, (1.005, 1, 1) is at distance
		// 0.005 and is cleared, while (1.01, 1, 1) is at distance 0.01 and is kept.
		final Vec3 _s = new Vec3();

		for (int _i = 0; _i < pKeys.size(); _i += 1) {
			final Transform _t = pKeys.getValueAt(_i);

			if (_t.hasScale()) {
				_t.getScale(_s);
				if (_s.distance(Vec3.ONE) < 0.01f) {
					_t.setScale(null);
				}
				pKeys.setValueAt(_i, _t);
			}
		}
	}

	/**
	 * Collapses mesh keys to the current transform at time 0, or to none when that transform is
	 * the identity. Morphing vertices are replaced by the currently interpolated frame. Morph
	 * targets and skinning are then dropped.
	 */
	private static final void bakeMeshTransforms(final Mesh pMesh) {
		final KeyFrame<Transform> _kft = pMesh.getTransforms();

		if (_kft != null) {
			final Transform _t = new Transform();

			pMesh.getTransform(_t);
			if (!_t.isIdentity()) {
				_kft.clear();
				_kft.insert(0f, _t);
				pMesh.onAnimationChanged();
			} else {
				pMesh.setTransforms(null);
			}
		}

		final Array<GeometryData> _gd_ = pMesh.getGeometries();

		for (int _i = 0; _i < _gd_.size(); _i += 1) {
			GeometryData _gd = _gd_.get(_i);
			boolean _change = false;

			if (_gd.getVertices().hasMorphing()) {
				final KeyRange<VertexData> _vdt_ = _gd.getVertexDataRange();
				final VertexData _vd = _vdt_.getPrevious();

				_gd = _gd.with(_vd.interpolate(_vd, _vdt_.getNext(), _vdt_.getT()));
				_gd_.set(_i, _gd);
			}
			if (_gd.getVertices().hasMorphTargets()) {
				_change = true;
				_gd.getVertices().morphTargets = null;
			}
			if (_gd.getVertices().hasSkinning()) {
				_change = true;
				_gd.getVertices().skin = null;
			}
			if (_change) {
				_gd.onVerticesChanged(true);
			}
		}

		final Array<Mesh> _c_ = pMesh.getChilds();

		for (final Mesh _c : _c_) {
			bakeMeshTransforms(_c);
		}
	}

	/**
	 * Meshes with at most one transform key are baked. The combined matrix (parent times own) is
	 * multiplied into the vertices, the keys are dropped, and the same matrix is passed down to
	 * the children. Meshes with several keys keep their animation: only the parent matrix is
	 * folded into each key, and their children are left untouched. A null combined matrix leaves
	 * the vertices unchanged.
	 */
	private static final void applyMeshMatrix(final Mesh pMesh, final Mat4x4 pMatrix, final HashSet<VertexData> pSharedVertexData) {
		boolean _changed = true;
		final Mat4x4 _m4t = new Mat4x4();
		Mat4x4 _final_transform;
		final KeyFrame<Transform> _kft = pMesh.getTransforms();

		if (_kft == null || _kft.size() <= 1) {
			Transform _xm = pMesh.getTransform(new Transform());

			_final_transform = Transform.multiply(_m4t, pMatrix, _xm);
			// The animation is reported as changed only if keys were actually removed, unless the
			// animated branch below applies.
			_changed = _kft != null;
			pMesh.setTransforms(null);

			// apply animation data
			if (_final_transform != null) {
				final Array<GeometryData> _gd_ = pMesh.getGeometries();

				for (int _i = 0; _i < _gd_.size(); _i += 1) {
					GeometryData _gd = _gd_.get(_i);
					VertexData _vd = _gd.getVertices();
					// Vertex data used by more than one geometry is cloned before it is
					// multiplied. Otherwise the other users would see this mesh's transform, or
					// receive it twice.
					final boolean _sharedVd = pSharedVertexData.contains(_vd);

					if (_sharedVd) {
						_vd = _vd.clone();
					}
					if (_vd.multiply(_final_transform)) {
						_gd.onVerticesChanged(true);
					}
					if (_sharedVd) {
						_gd_.set(_i, _gd.with(_vd));
					}
				}
			}

			final Array<Mesh> _c_ = pMesh.getChilds();

			for (final Mesh _c : _c_) {
				applyMeshMatrix(_c, _final_transform, pSharedVertexData);
			}
		} else if (pMatrix != null) {
			KeyFrameTransform.multiply(_kft, pMatrix, false);
		} else {
			_changed = false;
		}
		if (_changed) {
			pMesh.onAnimationChanged();
		}
	}

	/**
	 * Same as the static branch of applyMeshMatrix with no parent matrix. The caller must only
	 * pass meshes that isStaticMesh accepts, because keys are dropped without checking how many
	 * there are.
	 */
	private static final void applyMeshTransform(final Mesh pMesh, final HashSet<VertexData> pSharedVertexData) {
		final Mat4x4 _m4t = new Mat4x4();
		final KeyFrame<Transform> _kft = pMesh.getTransforms();
		Transform _xm = pMesh.getTransform(new Transform());
		Mat4x4 _final_transform = Transform.multiply(_m4t, null, _xm);
		boolean _changed = _kft != null;

		pMesh.setTransforms(null);

		// apply animation data
		if (_final_transform != null) {
			final Array<GeometryData> _gd_ = pMesh.getGeometries();

			for (int _i = 0; _i < _gd_.size(); _i += 1) {
				GeometryData _gd = _gd_.get(_i);
				VertexData _vd = _gd.getVertices();
				final boolean _sharedVd = pSharedVertexData.contains(_vd);

				if (_sharedVd) {
					_vd = _vd.clone();
				}
				if (_vd.multiply(_final_transform)) {
					_gd.onVerticesChanged(true);
				}
				if (_sharedVd) {
					_gd_.set(_i, _gd.with(_vd));
				}
			}
		}

		final Array<Mesh> _c_ = pMesh.getChilds();

		for (final Mesh _c : _c_) {
			applyMeshMatrix(_c, _final_transform, pSharedVertexData);
		}
		if (_changed) {
			pMesh.onAnimationChanged();
		}
	}

	/**
	 * The second time a vertex data instance is seen, it moves into the shared set. The apply
	 * passes use that set to decide which vertex data to clone.
	 */
	private static final void collectSharedVertexData(final Mesh pMesh, final HashSet<VertexData> pSharedVertexData, final HashSet<VertexData> pAllVertexData) {
		final Array<GeometryData> _gds = pMesh.getGeometries();

		for (GeometryData _gd : _gds) {
			VertexData _vd = _gd.getVertices();

			if (pAllVertexData.contains(_vd)) {
				pSharedVertexData.add(_vd);
			} else {
				pAllVertexData.add(_vd);
			}
		}
		for (final Mesh _c : pMesh.getChilds()) {
			collectSharedVertexData(_c, pSharedVertexData, pAllVertexData);
		}
	}

	/**
	 * Collapses model and mesh keys the same way as bakeMeshTransforms. It then clears the active
	 * animation before removing every animation and motion, recursively.
	 */
	private static final void removeAnimationData(final Model pModel) {
		// clean matrix animations
		final KeyFrame<Transform> _kf = pModel.getTransforms();

		if (_kf != null) {
			final Transform _t = new Transform();

			pModel.getTransform(_t);
			if (!_t.isIdentity()) {
				_kf.clear();
				_kf.insert(0f, _t);
				pModel.onAnimationChanged();
			} else {
				pModel.setTransforms(null);
			}
		}

		// remove mesh animations
		for (int _i = 0; _i < pModel.getNumLodLevels(); _i += 1) {
			for (final Mesh _mesh : pModel.getMeshes(_i)) {
				bakeMeshTransforms(_mesh);
			}
		}

		// clean model animations
		pModel.getAnimationContext().setAnimation(null);
		while (pModel.getNumAnimations() > 0) {
			pModel.removeAnimation(0);
		}
		Utils.removeMotions(pModel);

		// clear children animations
		for (final Model _child : pModel.getChilds()) {
			removeAnimationData(_child);
		}
	}

	/**
	 * This method has three cases. A model with several keys gets the parent matrix folded into
	 * every key. An md3 model bakes its first key into its meshes and its children's keys, without
	 * recursing into the children. Any other model is baked fully into its skeleton, meshes and
	 * children. For an md3 model with a null parent matrix, which is what the top-level call
	 * passes, nothing changes.
	 */
	private static final void applyModelMatrix(final Model pModel, Mat4x4 pMatrix, final HashSet<VertexData> pSharedVertexData) {
		boolean _changed = true;
		final Mat4x4 _m4t = new Mat4x4();
		final Transform _t = new Transform();
		Mat4x4 _final_transform;
		final KeyFrame<Transform> _kf = pModel.getTransforms();

		// animated matrix
		if (_kf != null && _kf.size() > 1) {

			if (pMatrix != null) {
				for (final KeyData<Transform> _kd : _kf) {
					_final_transform = Transform.multiply(_m4t, pMatrix, _kd.value);
					_kd.value.set(_t.setMatrix(_final_transform));
				}
			} else {
				_changed = false;
			}
		} // static matrix per mesh
		else if (pModel.md3) {
			if (pMatrix != null) {
				boolean haveR = _kf != null && _kf.size() > 0;

				if (haveR) {
					pMatrix = Transform.multiply(new Mat4x4(), pMatrix, _kf.getValueAt(0));
					pModel.setTransforms(null);
				}
				for (int _i = 0; _i < pModel.getNumLodLevels(); _i += 1) {
					for (final Mesh _mesh : pModel.getMeshes(_i)) {
						applyMeshMatrix(_mesh, pMatrix, pSharedVertexData);
					}
				}

				final Array<Model> _models = pModel.getChilds();
				for (final Model _childs : _models) {
					final KeyFrame<Transform> _kdT = _childs.getTransforms();
					if (_kdT != null) {
						for (final KeyData<Transform> _k : _kdT) {
							_final_transform = Transform.multiply(_m4t, pMatrix, _k.value);
							_k.value.set(_t.setMatrix(_final_transform));
						}
					}
				}
			} else {
				_changed = false;
			}
		} // static matrix
		else {
			_final_transform = Transform.multiply(_m4t, pMatrix, pModel.getTransform(_t));
			boolean _change = _kf != null;

			pModel.setTransforms(null);
			// skins
			if (_final_transform != null && pModel.skeleton != null) {
				pModel.skeleton.transform(_final_transform);
			} else {
				// When the skeleton is transformed, the change flag stays true. Otherwise the
				// model counts as changed only if keys were removed.
				_changed = _change;
			}

			for (int _i = 0; _i < pModel.getNumLodLevels(); _i += 1) {
				for (final Mesh _mesh : pModel.getMeshes(_i)) {
					applyMeshMatrix(_mesh, _final_transform, pSharedVertexData);
				}
			}

			final Array<Model> _models = pModel.getChilds();
			for (final Model _childs : _models) {
				applyModelMatrix(_childs, _final_transform, pSharedVertexData);
			}
		}

		if (_changed) {
			pModel.onAnimationChanged();
		}
	}

	/**
	 * A geometry needs tangents when any surface of its material has a normal or height map.
	 * useTangents is called only if at least one geometry needs them.
	 */
	private static void enableMeshTangents(final Model pModel, final Mesh pMesh) {
		final boolean[] _tangents = new boolean[pMesh.getNumGeometries()];
		final Array<GeometryData> _geometries = pMesh.getGeometries();
		boolean _need_tangent = false;

		for (int _i = 0; _i < _tangents.length; _i += 1) {
			final GeometryData _gdata = _geometries.get(_i);
			final IMaterial _mat = pModel.getMaterial(_gdata.getMaterialKey());

			if (_mat != null) {
				for (final ISurface _surface : _mat.getSurfaces()) {
					final MapList _maps = _surface.getMapList();

					if (_maps.get(com.ixledex.material.Map.MapType.Normal) != null
							|| _maps.get(com.ixledex.material.Map.MapType.Height) != null) {
						_tangents[_i] = true;
						_need_tangent = true;
					}
				}
			}
		}

		if (_need_tangent) {
			pMesh.useTangents(_tangents);
		}

		final Array<Mesh> _childs = pMesh.getChilds();
		for (final Mesh _child : _childs) {
			enableMeshTangents(pModel, _child);
		}
	}

	/**
	 * Texture coordinates are removed when no surface has any map, and second coordinates when no
	 * surface has a lightmap. The same applies to morph frames and morph targets. Normals, colors
	 * and tangents are dropped only when the removal flag is set or the geometry's "surface"
	 * shader exists. The material class must match exactly; with an unknown or null material all
	 * three are candidates for removal.
	 */
	private static void removeUnusedVertexData(final Model pModel, final Mesh pMesh, final boolean pRemoveAttributesFromShader) {
		for (final GeometryData _geo : pMesh.getGeometries()) {
			final VertexData _vdata = _geo.getVertices();
			final IMaterial _mat = pModel.getMaterial(_geo.getMaterialKey());
			final IMaterial _mat_ = _geo.getMaterial();
			ISurface _surface;
			Shader _shader = null;

			if (_mat_ != null && (_surface = _mat_.getSurface("surface")) != null) {
				_shader = _surface.getSurfaceShader(_geo, -1, -1);
			}

			boolean _uv_map = false;
			boolean _lm_map = false;
			boolean _change = false;

			// find used map
			if (_mat != null) {
				for (final ISurface _s : _mat.getSurfaces()) {
					final MapList _maps = _s.getMapList();

					_uv_map |= !_maps.isEmpty();
					_lm_map |= _maps.get(com.ixledex.material.Map.MapType.Lightmap) != null;
				}
			}

			// remove unused uv
			if (!_uv_map) {
				_change |= _vdata.texCoords != null;
				_vdata.texCoords = null;
				if (_vdata.hasMorphing()) {
					for (final VertexData _vd : _vdata.morph.getFrameVertexDatas()) {
						_change |= _vd.texCoords != null;
						_vd.texCoords = null;
					}
				}
				if (_vdata.hasMorphTargets()) {
					for (final VertexData _vd : _vdata.morphTargets.getTargetVertexDatas()) {
						_change |= _vd.texCoords != null;
						_vd.texCoords = null;
					}
				}
			}
			if (!_lm_map) {
				_change |= _vdata.texCoords2 != null;
				_vdata.texCoords2 = null;
				if (_vdata.hasMorphing()) {
					for (final VertexData _vd : _vdata.morph.getFrameVertexDatas()) {
						_change |= _vd.texCoords2 != null;
						_vd.texCoords2 = null;
					}
				}
				if (_vdata.hasMorphTargets()) {
					for (final VertexData _vd : _vdata.morphTargets.getTargetVertexDatas()) {
						_change |= _vd.texCoords2 != null;
						_vd.texCoords2 = null;
					}
				}
			}

			final MaterialStandard _stdMat = _mat != null && _mat.getClass() == MaterialStandard.class
					? (MaterialStandard) _mat : null;
			final Material _xopMat = _mat != null && _mat.getClass() == Material.class
					? (Material) _mat : null;

			// remove unused normals
			boolean _rm_normal = true;
			boolean _rm_colors = true;
			boolean _rm_tangent = true;

			if (_stdMat != null) {
				_rm_normal = !_stdMat.getSurfaceDefault().isReceiveLight();
			} else if (_xopMat != null) {
				for (final ISurface _s : _xopMat.getSurfaces()) {
					final MaterialShader _ms = _s.getShader();

					if (_ms != null) {
						_rm_normal &= !_ms.isInputActive(ShaderIn.normal);
						_rm_colors &= !_ms.isInputActive(ShaderIn.color);
						_rm_tangent &= !_ms.isInputActive(ShaderIn.tangent);
					}
				}
			}
			if (_shader != null) {
				// An attribute location below 0 means the shader declares no such input, so the
				// attribute can go.
				_rm_normal &= _shader.getAttributeLocation(ShaderIn.normal) < 0;
				_rm_colors &= _shader.getAttributeLocation(ShaderIn.color) < 0;
				_rm_tangent &= _shader.getAttributeLocation(ShaderIn.tangent) < 0;
			}
			if (pRemoveAttributesFromShader || _shader != null) {
				if (_rm_normal) {
					_change |= _vdata.normals != null;
					_vdata.normals = null;
					if (_vdata.hasMorphing()) {
						for (final VertexData _vd : _vdata.morph.getFrameVertexDatas()) {
							_change |= _vd.normals != null;
							_vd.normals = null;
						}
					}
					if (_vdata.hasMorphTargets()) {
						for (final VertexData _vd : _vdata.morphTargets.getTargetVertexDatas()) {
							_change |= _vd.normals != null;
							_vd.normals = null;
						}
					}
				}
				if (_rm_colors) {
					_change |= _vdata.colors != null;
					_vdata.colors = null;
					if (_vdata.hasMorphing()) {
						for (final VertexData _vd : _vdata.morph.getFrameVertexDatas()) {
							_change |= _vd.colors != null;
							_vd.colors = null;
						}
					}
					if (_vdata.hasMorphTargets()) {
						for (final VertexData _vd : _vdata.morphTargets.getTargetVertexDatas()) {
							_change |= _vd.colors != null;
							_vd.colors = null;
						}
					}
				}
				if (_rm_tangent) {
					_change |= _vdata.tangents != null;
					_vdata.tangents = null;
					if (_vdata.hasMorphing()) {
						for (final VertexData _vd : _vdata.morph.getFrameVertexDatas()) {
							_change |= _vd.tangents != null;
							_vd.tangents = null;
						}
					}
					if (_vdata.hasMorphTargets()) {
						for (final VertexData _vd : _vdata.morphTargets.getTargetVertexDatas()) {
							_change |= _vd.tangents != null;
							_vd.tangents = null;
						}
					}
				}
			}
			if (_change) {
				_geo.onVerticesChanged(false);
			}
		}

		final Array<Mesh> _childs = pMesh.getChilds();

		for (final Mesh _child : _childs) {
			removeUnusedVertexData(pModel, _child, pRemoveAttributesFromShader);
		}
	}

	private static final void collectModelSharedVertexData(final Model pModel, final HashSet<VertexData> pSharedVertexData, final HashSet<VertexData> pAllVertexData) {
		for (int _i = 0; _i < pModel.getNumLodLevels(); _i += 1) {
			for (final Mesh _mesh : pModel.getMeshes(_i)) {
				collectSharedVertexData(_mesh, pSharedVertexData, pAllVertexData);
			}
		}

		for (final Model _c : pModel.getChilds()) {
			collectModelSharedVertexData(_c, pSharedVertexData, pAllVertexData);
		}
	}

	private static void removeUnusedAttributes(final Model pModel, final boolean pRemoveAttributesFromShader) {
		for (int _i = 0; _i < pModel.getNumLodLevels(); _i += 1) {
			for (final Mesh _mesh : pModel.getMeshes(_i)) {
				removeUnusedVertexData(pModel, _mesh, pRemoveAttributesFromShader);
			}
		}

		final Array<Model> _c = pModel.getChilds();

		for (final Model _child : _c) {
			removeUnusedAttributes(_child, pRemoveAttributesFromShader);
		}
	}

	/**
	 * Children are processed first, so the "jointlink" child meshes added below are never
	 * processed again in this call. A joint counts only when its weight is above zero, checked
	 * over the 4 influence slots of each vertex.
	 */
	private static void groupSkinnedGeometry(final Skeleton pSkel, final Mesh pMesh) {
		for (final Mesh _child : pMesh.getChilds()) {
			groupSkinnedGeometry(pSkel, _child);
		}

		final HashSet<Integer> _allIds = new HashSet<>();
		final HashMap<Integer, Array<GeometryData>> _jointIds = new HashMap<>();

		for (final GeometryData _gd : pMesh.getGeometries()) {
			final VertexData _vdata = _gd.getVertices();

			if (_vdata.hasSkinning()) {
				final HashSet<Integer> _ids = new HashSet<>();
				final SkinVertices _sv = _vdata.skin.skinVertices;

				for (int _i = 0; _i < _sv.length; _i += 1) {
					for (int _j = 0; _j < 4; _j += 1) {
						if (_sv.getWeight(_i, _j) > 0f) {
							_ids.add(_sv.getMatrixID(_i, _j));
						}
					}
				}
				_allIds.addAll(_ids);
				final int _jcount = _ids.size();
				// Only geometries that use zero or one joint are candidates for being split out.
				// Geometries that use several joints stay skinned in this mesh.
				if (_jcount == 0 || _jcount == 1) {
					int _jid = _jcount == 0 ? -1 : (Integer) _ids.iterator().next();
					Array<GeometryData> _gds = _jointIds.get(_jid);

					if (_gds == null) {
						_gds = new Array<>();
						_jointIds.put(_jid, _gds);
					}
					_gds.add(_gd);
				}
			}
		}

		// at most one joint used by the whole mesh => remove skinning
		final int _allCount = _allIds.size();

		// If the whole mesh uses at most one joint, skinning is dropped from every geometry. When
		// exactly one joint is used, the mesh is linked to that joint by its bind-pose name.
		if (_allCount == 0 || _allCount == 1) {
			final Array<GeometryData> _alls = pMesh.getGeometries();

			for (final GeometryData _gd : _alls) {
				_gd.getVertices().skin = null;
				_gd.onVerticesChanged(true);
			}
			if (_allCount == 1) {
				final int _jid = _allIds.iterator().next();
				final String _jointname = pSkel.getBindPose().joints[_jid].getName();

				pMesh.setLinkToJoint(_jointname);
			}
		} else if (_jointIds.size() > 0) {
			// geometries bound to a single joint are moved to child meshes linked to that joint
			for (Map.Entry<Integer, Array<GeometryData>> _jgds : _jointIds.entrySet()) {
				final int _jkey = _jgds.getKey();
				final Mesh _jmesh = new Mesh();

				_jmesh.name = "jointlink-" + _jkey;
				for (final GeometryData _jgd : _jgds.getValue()) {
					pMesh.removeGeometry(_jgd);
					_jmesh.addGeometry(_jgd);
					_jgd.getVertices().skin = null;
					_jgd.onVerticesChanged(true);
				}
				pMesh.addChild(_jmesh);
				if (_jkey >= 0) {
					final String _jointname = pSkel.getBindPose().joints[_jkey].getName();

					_jmesh.setLinkToJoint(_jointname);
				}
			}
		}
	}

	/**
	 * Holds one geometry waiting to be merged, plus the mesh name to reuse if it ends up alone in
	 * its group.
	 */
	static final class MergeEntry {
		final String name;
		final GeometryData geometry;

		public MergeEntry(final String pName, final GeometryData pGeometry) {
			this.name = pName;
			this.geometry = pGeometry;
		}
	}

	static final class MergeKey {
		private final Object material;
		private final boolean hasTexCoords;
		private final boolean hasTexCoords2;
		private final boolean hasNormals;
		private final boolean hasSkinning;
		final int colorComponents;
		private final boolean hasTangents;
		final int tangentOrientation;
		final String linkToJoint;
		private final int hash;

		/**
		 * The hash is computed once here, which is possible because every field is final. Equals
		 * compares exactly the same fields, so keys that are equal always hash equally. A null
		 * joint link adds nothing to the hash, and equals also treats two null links as equal.
		 */
		public MergeKey(final Object pMaterialKey,
						final boolean pHasTexCoords,
						final boolean pHasTexCoords2,
						final boolean pHasNormals,
						final boolean pHasSkinning,
						final int pColorComponents,
						final boolean pHasTangents,
						final int pTangentOrientation,
						final String pLinkToJoint) {
			this.material = pMaterialKey;
			this.hasTexCoords = pHasTexCoords;
			this.hasTexCoords2 = pHasTexCoords2;
			this.hasNormals = pHasNormals;
			this.hasSkinning = pHasSkinning;
			this.colorComponents = pColorComponents;
			this.hasTangents = pHasTangents;
			this.tangentOrientation = pTangentOrientation;
			this.linkToJoint = pLinkToJoint;

			long _result = 1;
			_result += _result * 31 + (this.material == null ? 0 : this.material.hashCode());
			_result += _result * 31 + (this.hasTexCoords ? 1 : 0);
			_result += _result * 31 + (this.hasTexCoords2 ? 1 : 0);
			_result += _result * 31 + (this.hasNormals ? 1 : 0);
			_result += _result * 31 + (this.hasSkinning ? 1 : 0);
			_result += _result * 31 + this.colorComponents;
			_result += _result * 31 + (this.hasTangents ? 1 : 0);
			_result += _result * 31 + this.tangentOrientation;
			if (this.linkToJoint != null) {
				_result += _result * 31 + this.linkToJoint.hashCode();
			}
			this.hash = (int) (_result ^ (_result >> 32));
		}

		@Override
		public final boolean equals(final Object obj) {
			boolean _equal = true;

			_equal = this == obj;
			_equal = _equal || obj != null && getClass() == obj.getClass();
			if (_equal) {
				final MergeKey _key = (MergeKey) obj;

				_equal = Objects.equals(this.material, _key.material)
						&& this.hasTexCoords == _key.hasTexCoords
						&& this.hasTexCoords2 == _key.hasTexCoords2
						&& this.hasNormals == _key.hasNormals
						&& this.hasSkinning == _key.hasSkinning
						&& this.colorComponents == _key.colorComponents
						&& this.hasTangents == _key.hasTangents
						&& this.tangentOrientation == _key.tangentOrientation
						&& Objects.equals(this.linkToJoint, _key.linkToJoint);
			}
			return _equal;
		}

		@Override
		public final int hashCode() {
			return this.hash;
		}
	}

	/**
	 * Holds the merge groups and the counter used to name merged meshes.
	 */
	static final class MeshMerger {
		int counter = 0;
		final HashMap<MergeKey, Array<MergeEntry>> groups = new HashMap<>();

		public MeshMerger() {
		}

		/**
		 * Concatenates every entry's attributes and faces into one geometry. Face indices are
		 * shifted by the entry's vertex offset. The arrays line up with those offsets only because
		 * the MergeKey forces every entry in the group to agree on having texture coordinates,
		 * second texture coordinates, normals, skinning, tangents and on the color component
		 * count. Positions, both texture coordinate sets, colors, normals, tangents and skin
		 * vertices are copied. The result is built from the first entry's geometry and forced
		 * visible, unculled and without a drawn bounding volume.
		 */
		static GeometryData mergeGeometries(final Array<MergeEntry> pEntries, final MergeKey pKey) {
			final int _size = pEntries.size();
			final MergeEntry _firstEntry = pEntries.get(0);
			final Array<VertexData> _vds = new Array<>(_size);
			int _totalFaces = 0;

			for (final MergeEntry _e : pEntries) {
				final GeometryData _g = _e.geometry;

				_totalFaces += _g.getFaceData().faces.getNumFaces();
				_vds.add(_g.getVertices());
			}

			final VertexOffsets _vos = new VertexOffsets(_vds);
			int _posCount = 0;
			int _uvCount = 0;
			int _uv2Count = 0;
			int _nCount = 0;
			int _colCount = 0;
			int _tanCount = 0;
			int _jntCount = 0;
			final int _count_ = _vos.vertexDatas.size();

			for (int _i = 0; _i < _count_; _i += 1) {
				final VertexData _vd = _vos.vertexDatas.get(_i);

				if (_vd != null) {
					if (_vd.positions != null) {
						_posCount += _vd.positions.length;
					}
					if (_vd.texCoords != null) {
						_uvCount += _vd.texCoords.length;
					}
					if (_vd.texCoords2 != null) {
						_uv2Count += _vd.texCoords2.length;
					}
					if (_vd.normals != null) {
						_nCount += _vd.normals.length;
					}
					if (_vd.colors != null) {
						_colCount += _vd.colors.length;
					}
					if (_vd.tangents != null) {
						_tanCount += _vd.tangents.length;
					}
					if (_vd.skin != null) {
						_jntCount += _vd.skin.skinVertices.length;
					}
				}
			}

			final VertexData _newVd = new VertexData();

			if (_posCount > 0) {
				_newVd.positions = new Vec3Array(_posCount);
			}
			if (_uvCount > 0) {
				_newVd.texCoords = new Vec2Array(_uvCount);
			}
			if (_uv2Count > 0) {
				_newVd.texCoords2 = new Vec2Array(_uv2Count);
			}
			if (_nCount > 0) {
				_newVd.normals = new Vec3Array(_nCount);
			}
			if (_colCount > 0) {
				_newVd.colors = new VecByteArray(pKey.colorComponents, _colCount);
			}
			if (_tanCount > 0) {
				_newVd.tangents = new Vec3Array(_tanCount);
			}
			if (_jntCount > 0) {
				_newVd.skin = new SkinData(_jntCount);
			}

			int _posIdx = 0;
			int _uvIdx = 0;
			int _uv2Idx = 0;
			int _nIdx = 0;
			int _colIdx = 0;
			int _tanIdx = 0;
			int _jntIdx = 0;

			for (int _i = 0; _i < _count_; _i += 1) {
				final VertexData _vd = _vos.vertexDatas.get(_i);

				if (_vd != null) {
					if (_vd.positions != null) {
						_newVd.positions.setElements(_vd.positions, 0, _posIdx);
						_posIdx += _vd.positions.length;
					}
					if (_vd.texCoords != null) {
						_newVd.texCoords.setElements(_vd.texCoords, 0, _uvIdx);
						_uvIdx += _vd.texCoords.length;
					}
					if (_vd.texCoords2 != null) {
						_newVd.texCoords2.setElements(_vd.texCoords2, 0, _uv2Idx);
						_uv2Idx += _vd.texCoords2.length;
					}
					if (_vd.normals != null) {
						_newVd.normals.setElements(_vd.normals, 0, _nIdx);
						_nIdx += _vd.normals.length;
					}
					if (_vd.colors != null) {
						_newVd.colors.setElements(_vd.colors, 0, _colIdx);
						_colIdx += _vd.colors.length;
					}
					if (_vd.tangents != null) {
						_newVd.tangents.setElements(_vd.tangents, 0, _tanIdx);
						_tanIdx += _vd.tangents.length;
					}
					if (_vd.skin != null) {
						_newVd.skin.skinVertices.setElements(_vd.skin.skinVertices, 0, _jntIdx);
						_jntIdx += _vd.skin.skinVertices.length;
					}
				}
			}

			final Faces _newF = new Faces(_totalFaces);
			final int[] _pts_index = new int[3];
			final int[] _tmp_pts_index = new int[3];
			int _nFaceIdx = 0;
			int _entryIdx = 0;

			for (final MergeEntry _e : pEntries) {
				final GeometryData _g = _e.geometry;
				final Faces _f = _g.getFaceData().faces;

				for (int _j = 0; _j < _f.getNumFaces(); _j += 1) {
					_f.get(_j, _tmp_pts_index);
					for (int _k = 0; _k < 3; _k += 1) {
						// Worked example: if the second entry has offset 4, its face (0, 1, 2)
						// becomes (4, 5, 6) in the merged buffer.
						_pts_index[_k] = _tmp_pts_index[_k] + _vos.offsets[_entryIdx];
					}
					_newF.set(_nFaceIdx, _pts_index);
					_nFaceIdx += 1;
				}
				_entryIdx += 1;
			}

			final FaceData _newFd = new FaceData(_newF, _newVd);

			_newFd.tangentOrientation = pKey.tangentOrientation;

			final GeometryData _newGeo = _firstEntry.geometry.with(_newFd);

			_newGeo.setVisible(true);
			_newGeo.setCulled(false);
			_newGeo.setDrawBoundingVolume(false);

			return _newGeo;
		}
	}

	/**
	 * Maps each vertex data to where its vertices start in a concatenated buffer. For positions
	 * lengths 4, 6 and 3 the offsets are 0, 4 and 10. A null entry takes the current offset and
	 * adds nothing, so it shares its offset with the next entry. Every non-null entry must have
	 * positions.
	 */
	static final class VertexOffsets {
		final Array<VertexData> vertexDatas;
		final int[] offsets;

		public VertexOffsets(final Array<VertexData> pVertexDatas) {
			this.vertexDatas = pVertexDatas;
			final int _count = pVertexDatas.size();

			this.offsets = new int[_count];
			int _offset = 0;

			for (int _i = 0; _i < _count; _i += 1) {
				final VertexData _vd = pVertexDatas.get(_i);

				this.offsets[_i] = _offset;
				_offset = _vd != null ? _offset + _vd.positions.length : _offset;
			}
		}
	}

	/**
	 * The copy carries only the option bits, which are the only state.
	 */
	@Override
	public final Optimizer clone() {
		final Optimizer _op = new Optimizer();

		_op.optimizations = this.optimizations;
		return _op;
	}

	/**
	 * Two optimizers are equal when their option bits match exactly.
	 */
	@Override
	public final boolean equals(final Object obj) {
		boolean _equals = true;

		_equals = this == obj;
		_equals = _equals || obj != null && getClass() == obj.getClass();
		if (_equals) {
			final Optimizer _op = (Optimizer) obj;

			_equals = this.optimizations == _op.optimizations;
		}
		return _equals;
	}

	/**
	 * md3 models are skipped along with their whole subtree.
	 */
	private static final void bakeStaticMeshes(final Model pModel) {
		if (pModel.md3) {
			return;
		}

		final HashSet<VertexData> _sharedVd = new HashSet<>();

		collectModelSharedVertexData(pModel, _sharedVd, new HashSet<>());

		for (int _i = 0; _i < pModel.getNumLodLevels(); _i += 1) {
			for (final Mesh _mesh : pModel.getMeshes(_i)) {
				if (isStaticMesh(_mesh)) {
					applyMeshTransform(_mesh, _sharedVd);
				}
			}
		}
		for (final Model _child : pModel.getChilds()) {
			bakeStaticMeshes(_child);
		}
	}

	private static void removeMorphTargets(final Model pModel, final Mesh pMesh) {
		for (final GeometryData _gd : pMesh.getGeometries()) {
			final VertexData _vd = _gd.getVertices();

			if (_vd.hasMorphTargets()) {
				_vd.morphTargets = null;
				_gd.onVerticesChanged(true);
			}
		}

		final Array<Mesh> _childs = pMesh.getChilds();

		for (final Mesh _child : _childs) {
			removeMorphTargets(pModel, _child);
		}
	}

	/**
	 * A mesh counts as static only when it is not joint-linked, has at most one transform key, all
	 * its vertex data is static, and all its children are static too.
	 */
	private static final boolean isStaticMesh(final Mesh pMesh) {
		boolean _static = true;
		final KeyFrame<Transform> _kfts = pMesh.getTransforms();

		_static = !pMesh.isLinkedToJoint() && (_kfts == null || _kfts.size() <= 1);
		for (final GeometryData _gd : pMesh.getGeometries()) {
			_static &= _gd.getVertices().isStatic();
		}

		final Array<Mesh> _childs = pMesh.getChilds();

		for (final Mesh _child : _childs) {
			_static &= isStaticMesh(_child);
		}
		return _static;
	}

	/**
	 * Remove all invisible mesh and model.
	 *
	 * @param pModel to clear
	 * @return return true if the model have no geometry data
	 */
	private static final boolean removeHiddenModels(final Model pModel) {
		boolean _empty = true;

		if (!pModel.isVisible()) {
			for (int _i = pModel.getNumLodLevels() - 1; _i >= 0; _i -= 1) {
				pModel.setMeshes(_i, null);
			}
			for (final Model _child : pModel.setChilds(null)) {
				_child.unreferenceAssets();
			}
			return _empty;
		}

		boolean _culled = pModel.isCullBackFace() && pModel.isCullFrontFace();

		// remove all culled geometries
		for (int _i = pModel.getNumLodLevels() - 1; _i >= 0; _i -= 1) {
			// if the model is cullable then remove all meshes
			if (_culled) {
				pModel.setMeshes(_i, null);
			} // clean model mesh list
			else {
				final Array<Mesh> _meshes = pModel.getMeshes(_i);

				for (int _j = _meshes.size() - 1; _j >= 0; _j -= 1) {
					final Mesh _mesh = _meshes.get(_j);

					if (removeHiddenMeshes(pModel, _mesh)) {
						pModel.removeMesh(_i, _mesh);
					}
				}
			}
		}

		final Array<Model> _childs = pModel.getChilds();

		for (int _i = _childs.size() - 1; _i >= 0; _i -= 1) {
			final Model _child = _childs.get(_i);

			if (removeHiddenModels(_child)) {
				pModel.removeChild(_child);
				_child.unreferenceAssets();
			}
		}

		// return true if the model have no shape
		_empty = pModel.getMeshes(0).isEmpty() && pModel.getNumChilds() == 0;
		return _empty;
	}

	/**
	 * Remove all unused vertices in all geometry data and their children
	 *
	 * @param pMesh mesh to optimized
	 */
	private static void trimUnusedVertices(final Mesh pMesh) {
		final Array<GeometryData> _geometries = pMesh.getGeometries();
		final int _nbGeom = _geometries.size();

		for (int _i = 0; _i < _nbGeom; _i++) {
			GeometryData _geom = _geometries.get(_i);
			final FaceData _faceData = _geom.getFaceData();
			final Faces _faces = _faceData.faces;
			final VertexData _vertexData = _faceData.getVertices();
			final int _numFaces = _faces.getNumFaces();
			final int _numVerticesOld = _vertexData.getNumVertices();
			final boolean[] _markedVertices = new boolean[_numVerticesOld];
			int _validCount = 0;
			int[] _tmpIndices = new int[3];

			// 1. Mark all used vertices
			for (int _f = 0; _f < _numFaces; _f++) {
				_faces.get(_f, _tmpIndices);
				for (int _v = 0; _v < 3; _v++) {
					int _vertIdx = _tmpIndices[_v];

					if (!_markedVertices[_vertIdx]) {
						_markedVertices[_vertIdx] = true;
						_validCount++;
					}
				}
			}

			// 2. Trim faces and vertices if some vertices are unused
			if (_validCount < _numVerticesOld) {
				// Build remap table
				int[] _remap = new int[_numVerticesOld];
				int _newIdx = 0;

				for (int _old = 0; _old < _numVerticesOld; _old++) {
					if (_markedVertices[_old]) {
						_remap[_old] = _newIdx++;
					} else {
						_remap[_old] = -1; // Mark as removed
					}
				}

				// Create new Faces
				Faces _newFaces = new Faces(_numFaces);

				for (int _f = 0; _f < _numFaces; _f++) {
					_faces.get(_f, _tmpIndices);
					for (int _v = 0; _v < 3; _v++) {
						_tmpIndices[_v] = _remap[_tmpIndices[_v]];
					}
					_newFaces.set(_f, _tmpIndices);
				}

				// Create new VertexData
				VertexData _newVertexData = _vertexData.trim(_markedVertices, _validCount);
				FaceData _newFaceData = new FaceData(_newFaces, _newVertexData);

				_newFaceData.tangentOrientation = _faceData.tangentOrientation;

				GeometryData _newGeom = _geom.with(_newFaceData);

				if (_geom != _newGeom) {
					_geometries.set(_i, _newGeom);
				}
			}
		}

		for (final Mesh _child : pMesh.getChilds()) {
			trimUnusedVertices(_child);
		}
	}

	private static void enableTangents(final Model pModel) {
		for (int _i = 0; _i < pModel.getNumLodLevels(); _i += 1) {
			for (final Mesh _mesh : pModel.getMeshes(_i)) {
				enableMeshTangents(pModel, _mesh);
			}
		}

		final Array<Model> _childs = pModel.getChilds();
		for (final Model _child : _childs) {
			enableTangents(_child);
		}
	}

	/**
	 * A mesh is empty when it has no geometry and every descendant is empty.
	 */
	private static final boolean isEmptyMesh(final Mesh pMesh) {
		if (pMesh.getNumGeometries() == 0) {
			for (final Mesh _child : pMesh.getChilds()) {
				if (!isEmptyMesh(_child)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	private static void removeMorphTargetsRecursive(final Model pModel) {
		for (int _i = 0; _i < pModel.getNumLodLevels(); _i += 1) {
			for (final Mesh _mesh : pModel.getMeshes(_i)) {
				removeMorphTargets(pModel, _mesh);
			}
		}

		final Array<Model> _childs = pModel.getChilds();

		for (final Model _child : _childs) {
			removeMorphTargetsRecursive(_child);
		}
	}

	/**
	 * Marks a joint as used when any vertex weight for it is non-zero, or when a mesh is linked to
	 * it by name. The skeleton is filtered only when at least one joint is unused. A linked name
	 * that is not found, giving an ID below 0, marks nothing.
	 */
	private static void filterSkeleton(final Model pModel) {
		if (pModel.skeleton != null) {
			final HashSet<Mesh> _meshes = Utils.listMeshes(pModel, -1, false);
			final HashSet<VertexData> _vds = Utils.listVertexDatas(Utils.listGeometryDatas(_meshes));
			final int _njoint = pModel.skeleton.getBindPose().getNumJoints();
			final boolean[] _validJoints = new boolean[_njoint];

			for (final VertexData _vd : _vds) {
				if (_vd.hasSkinning()) {
					final SkinVertices _sv = _vd.skin.skinVertices;

					for (int _i = 0; _i < _sv.length; _i += 1) {
						for (int _j = 0; _j < 4; _j += 1) {
							if (_sv.getWeight(_i, _j) != 0f) {
								_validJoints[_sv.getMatrixID(_i, _j)] = true;
							}
						}
					}
				}
			}
			for (final Mesh _mesh : _meshes) {
				if (_mesh.isLinkedToJoint()) {
					final String _linkjoint = _mesh.getLinkToJoint();

					// find the index of the linked joint
					final int _jid = pModel.skeleton.jointNameToID(_linkjoint);

					// if the joint is found then mark it as used
					if (_jid >= 0) {
						_validJoints[_jid] = true;
					}
				}
			}
			int _nbValidJoints = 0;
			for (int _i = 0; _i < _njoint; _i += 1) {
				if (_validJoints[_i]) {
					_nbValidJoints += 1;
				}
			}
			if (_nbValidJoints < _njoint) {
				pModel.skeleton.filter(pModel, _validJoints);
			}
		}
		final Array<Model> _childs = pModel.getChilds();
		for (final Model _child : _childs) {
			filterSkeleton(_child);
		}
	}

	private static void compressAnimations(final Model pModel) {
		final Skeleton _skel = pModel.skeleton;

		if (_skel != null) {
			final int _nm = _skel.getNumMotions();

			Joint[] _joints;
			for (int _j = -1; _j < _nm; _j += 1) {
				_joints = _j < 0 ? _skel.getBindPose().joints : _skel.getMotion(_j).joints;
				for (int _i = 0; _i < _joints.length; _i += 1) {
					final Joint _jt = _joints[_i];

					removeIdentityScales(_jt.keys);
				}
			}
		}

		for (int _i = 0; _i < pModel.getNumLodLevels(); _i += 1) {
			for (final Mesh _mesh : pModel.getMeshes(_i)) {
				removeIdentityMeshScales(_mesh);
			}
		}

		for (final Model _child : pModel.getChilds()) {
			compressAnimations(_child);
		}
	}

	private static void groupSkinnedGeometries(final Model pModel) {
		final Skeleton _skel = pModel.skeleton;

		if (pModel.skeleton != null) {
			for (int _i = 0; _i < pModel.getNumLodLevels(); _i += 1) {
				for (final Mesh _mesh : pModel.getMeshes(_i)) {
					groupSkinnedGeometry(_skel, _mesh);
				}
			}
		}

		for (final Model _child_ : pModel.getChilds()) {
			groupSkinnedGeometries(_child_);
		}
	}

	public static final Optimizer getBestOptions(final Model pModel) {
		return getBestOptions(pModel.isAnimated());
	}

	/**
	 * Without animation, baking everything is added on top of static mesh baking, and baking
	 * everything takes precedence in optimize.
	 */
	public static final Optimizer getBestOptions(final boolean pUseAnimation) {
		Optimizer _op;

		if (pUseAnimation) {
			_op = createFullOptions();
		} else {
			_op = createFullOptions();
			_op.setRemoveAnimation(true);
			_op.setTransformAll(true);
		}
		return _op;
	}

	/**
	 * Drops the skeleton and skin matrices only when the model has meshes and none is joint-linked
	 * or skinned. A model with no meshes keeps its skeleton.
	 */
	private static final void removeUnusedSkeletons(final Model pModel) {
		final HashSet<Mesh> _meshes = Utils.listMeshes(pModel, -1, false);
		boolean _skinned = false;

		if (!_meshes.isEmpty()) {
			for (final Mesh _mesh : _meshes) {
				if (_mesh.isLinkedToJoint()) {
					_skinned = true;
					break;
				}
			}
			if (!_skinned) {
				final HashSet<GeometryData> _geometries = Utils.listGeometryDatas(_meshes);
				final HashSet<VertexData> _vertexDatas = Utils.listVertexDatas(_geometries);

				for (final VertexData _vertexData : _vertexDatas) {
					if (_vertexData.hasSkinning()) {
						_skinned = true;
						break;
					}
				}
			}
			if (!_skinned) {
				pModel.skeleton = null;
				pModel.skinMatrices = null;
			}
		}
		for (final Model _child_ : pModel.getChilds()) {
			removeUnusedSkeletons(_child_);
		}
	}

	/**
	 * md3 models and their subtrees are skipped. A model keeps its animations if it has a
	 * skeleton, if it or any mesh has more than one transform key, or if any vertex data morphs or
	 * has morph targets.
	 */
	private static final void removeUnusedAnimations(final Model pModel) {
		if (pModel.md3) {
			// Doesn't remove animations on .md3 file
			return;
		}

		boolean _isAnimated = true;
		final KeyFrame<Transform> _kf = pModel.getTransforms();
		Iterator<Mesh> _iter;
		Iterator<VertexData> _iterV;

		_isAnimated = pModel.skeleton != null || _kf != null && _kf.size() > 1;
		if (!_isAnimated) {
			final HashSet<Mesh> _meshes = Utils.listMeshes(pModel, -1, false);

			_iter = _meshes.iterator();
			while (_iter.hasNext() && !_isAnimated) {
				final Mesh _mesh = _iter.next();
				final KeyFrame<Transform> _kfm = _mesh.getTransforms();

				_isAnimated = _kfm != null && _kfm.size() > 1;
			}
			if (!_isAnimated) {
				// check for animated vertice
				final HashSet<GeometryData> _geometries = Utils.listGeometryDatas(_meshes);
				final HashSet<VertexData> _vertexDatas = Utils.listVertexDatas(_geometries);

				_iterV = _vertexDatas.iterator();
				while (_iterV.hasNext() && !_isAnimated) {
					VertexData _vertex = _iterV.next();

					_isAnimated = _vertex.hasMorphing() || _vertex.hasMorphTargets();
				}
			}
			if (!_isAnimated) {
				// clean model animations
				pModel.getAnimationContext().setAnimation(null);
				while (pModel.getNumAnimations() > 0) {
					pModel.removeAnimation(0);
				}
			}
		}
		for (final Model _child : pModel.getChilds()) {
			removeUnusedAnimations(_child);
		}
	}

	/**
	 * Groups the static geometries of static meshes by MergeKey and appends one new mesh per group
	 * to the list. A mesh is static here when it has no transform keys. Geometries with morphing
	 * or morph targets stay where they are. A source mesh can be left with no geometry; it stays
	 * in the list until the empty-object pass removes it. Group order follows HashMap iteration,
	 * so the "merged-N" numbers do not follow input order.
	 */
	private static void mergeMeshesByMaterial(final Array<Mesh> pMeshes) {
		if (!pMeshes.isEmpty()) {
			final MeshMerger _merger = new MeshMerger();

			for (final Mesh _mesh : pMeshes) {
				final KeyFrame<Transform> _matrices = _mesh.getTransforms();
				boolean _static = _matrices == null || _matrices.isEmpty();

				if (_static) {
					// static mesh
					// one geometry per mesh = merge by mesh name
					boolean _sameNameReference = _mesh.getNumGeometries() == 1;
					// recover geometry data list
					final Array<GeometryData> _geos = _mesh.getGeometries();

					// iterate on geometry data
					for (int _i = _geos.size() - 1; _i >= 0; _i -= 1) {
						GeometryData _gd = _geos.get(_i);
						VertexData _vertexData = _gd.getFaceData().getVertices();

						_static = !_vertexData.hasMorphing() && !_vertexData.hasMorphTargets();
						if (_static) {
							final String _keyName = _sameNameReference ? _mesh.name : null;
							final String _linkToJoint = _mesh.getLinkToJoint();
							final Object _keyMat = _gd.getMaterialKey();
							final VertexData _vd = _gd.getVertices();
							final boolean _hasUV = _vd.hasTexCoords();
							final boolean _hasUV2 = _vd.hasTexCoords2();
							final boolean _hasNormal = _vd.hasNormals();
							final boolean _hasSkinning = _vd.hasSkinning();
							final int _colorComponents = _vd.hasColors() ? _vd.colors.numComponents : 0;
							final boolean _hasTangents = _vd.hasTangents();
							final MergeKey _key = new MergeKey(_keyMat, _hasUV,
								_hasUV2, _hasNormal, _hasSkinning, _colorComponents, _hasTangents,
									_gd.getFaceData().tangentOrientation, _linkToJoint);
							Array<MergeEntry> _groups = _merger.groups.get(_key);

							if (_groups == null) {
								_groups = new Array<>();
								_merger.groups.put(_key, _groups);
							}
							// add to the group mesh list
							_groups.add(new MergeEntry(_keyName, _gd));
							// remove the geometry from the mesh
							_mesh.removeGeometry(_gd);
						}
					}
				}
			}
			for (Map.Entry<MergeKey, Array<MergeEntry>> _e : _merger.groups.entrySet()) {
				final MergeKey _key = _e.getKey();
				final Array<MergeEntry> _entries = _e.getValue();
				final MergeEntry _firstEntry = _entries.get(0);
				final Mesh _mesh = new Mesh();

				// group
				_mesh.name = "merged-" + _merger.counter;
				_merger.counter += 1;
				_mesh.setLinkToJoint(_key.linkToJoint);
				// new group with only one mesh => copy geometry with same name
				GeometryData _geo;

				if (_entries.size() == 1) {
					if (_firstEntry.name != null) {
						_mesh.name = _firstEntry.name;
					}
					_geo = _firstEntry.geometry;
				} else {
					_geo = MeshMerger.mergeGeometries(_entries, _key);
				}
				// add geometry to the mesh
				_mesh.addGeometry(_geo);
				// add mesh to the mesh list
				pMeshes.add(_mesh);
			}
		}

		// merge all child meshes
		for (final Mesh _mesh : pMeshes) {
			mergeMeshesByMaterial(_mesh.getChilds());
		}
	}

	/**
	 * Children are flattened into the now-empty child list of this mesh first. If this mesh has
	 * children and no transform keys, those children are then hoisted into the result ahead of
	 * this mesh. Empty meshes are never added.
	 */
	private static final void flattenMeshTree(final Array<Mesh> pResult, final Mesh pMesh) {
		final Array<Mesh> _meshes = pMesh.setChilds(null);

		for (final Mesh _child : _meshes) {
			flattenMeshTree(pMesh.getChilds(), _child);
		}

		// merge mesh hierarchy if the mesh is static
		final KeyFrame<Transform> _matrice = pMesh.getTransforms();
		final boolean _static = pMesh.getNumChilds() > 0 && (_matrice == null || _matrice.isEmpty());

		if (_static) {
			for (final Mesh _child : pMesh.setChilds(null)) {
				if (!isEmptyMesh(_child)) {
					pResult.add(_child);
				}
			}
		}
		if (!isEmptyMesh(pMesh)) {
			pResult.add(pMesh);
		}
	}

	/**
	 * Prunes empty descendants, then reports whether this mesh has neither geometry nor children
	 * left.
	 */
	private static final boolean isEmptyAfterPrune(final Mesh pMesh) {
		final Array<Mesh> _childs = pMesh.getChilds();

		for (int _i = _childs.size() - 1; _i >= 0; _i -= 1) {
			final Mesh _child = _childs.get(_i);

			if (isEmptyAfterPrune(_child)) {
				pMesh.removeChild(_child);
				pMesh.onHierarchyChanged();
			}
		}

		return pMesh.getNumGeometries() == 0 && pMesh.getNumChilds() == 0;
	}

	/**
	 * Emptiness is judged on LOD 0 only, so a model with meshes only at higher LODs is removed.
	 */
	private static final boolean removeEmptyModels(final Model pModel) {
		boolean _empty = false;

		// remove empty mesh
		for (int _i = 0; _i < pModel.getNumLodLevels(); _i += 1) {
			final Array<Mesh> _meshes = pModel.getMeshes(_i);

			for (int _j = _meshes.size() - 1; _j >= 0; _j -= 1) {
				final Mesh _mesh = _meshes.get(_j);

				if (isEmptyAfterPrune(_mesh)) {
					pModel.removeMesh(_i, _mesh);
				}
			}
		}

		// remove empty child
		final Array<Model> _childs = pModel.getChilds();

		for (int _i = _childs.size() - 1; _i >= 0; _i -= 1) {
			final Model _child = _childs.get(_i);

			if (removeEmptyModels(_child)) {
				pModel.removeChild(_child);
				_child.unreferenceAssets();
			}
		}
		// return true if the model have no shape
		_empty = pModel.getMeshes(0).isEmpty() && pModel.getNumChilds() == 0;
		return _empty;
	}

	/**
	 * Remove all invisible mesh and mesh with transparent material. Remove invisible geometry from the mesh
	 *
	 * @param pModel model owning the materials
	 * @param pMesh mesh to clear
	 * @return return true if the mesh have no geometry data
	 */
	private static final boolean removeHiddenMeshes(final Model pModel, final Mesh pMesh) {
		boolean _empty = true;

		if (pMesh.isVisible()) {
			// remove all invisible geometries
			final Array<GeometryData> _geos = pMesh.getGeometries();

			for (int _i = _geos.size() - 1; _i >= 0; _i -= 1) {
				final GeometryData _gd = _geos.get(_i);

				if (!_gd.isVisible()) {
					pMesh.removeGeometry(_gd);
				} else {
					final IMaterial _gdmat = pModel.getMaterial(_gd.getMaterialKey());

					if (_gdmat != null && _gdmat.getClass() == MaterialStandard.class) {
						// if the surface is fully transparent then remove it
						if (((MaterialStandard) _gdmat).getSurfaceDefault().getTransparency() == 1f) {
							pMesh.removeGeometry(_gd);
						}
					}
				}
			}

			// remove all mesh with hidden childs
			final Array<Mesh> _childs = pMesh.getChilds();

			for (int _i = _childs.size() - 1; _i >= 0; _i -= 1) {
				final Mesh _child = _childs.get(_i);

				if (removeHiddenMeshes(pModel, _child)) {
					pMesh.removeChild(_child);
					pMesh.onHierarchyChanged();
				}
			}
			// return true if the mesh have no shape
			_empty = pMesh.getNumGeometries() == 0 && pMesh.getNumChilds() == 0;
		}
		return _empty;
	}

	private static final Model flattenMeshes(final Model pModel) {
		for (int _i = 0; _i < pModel.getNumLodLevels(); _i += 1) {
			final Array<Mesh> _meshes = pModel.getMeshes(_i);
			final Array<Mesh> _fmeshes = new Array<>(_meshes.size());

			for (final Mesh _mesh : _meshes) {
				flattenMeshTree(_fmeshes, _mesh);
			}
			pModel.setMeshes(_i, _fmeshes);
		}

		final Array<Model> _childs = pModel.getChilds();

		for (final Model _child__ : _childs) {
			flattenMeshes(_child__);
		}
		return pModel;
	}

	private static void removeIdentityMeshScales(final Mesh pMesh) {
		final KeyFrame<Transform> _kft = pMesh.getTransforms();

		if (_kft != null) {
			removeIdentityScales(_kft);
		}

		for (final Mesh _child : pMesh.getChilds()) {
			removeIdentityMeshScales(_child);
		}
	}

	/**
	 * Two flag bits encode four levels: neither gives -1, low only gives 0, high only gives 1, and
	 * both give 2.
	 */
	public final int getAnimationCompressionLevel() {
		final boolean _low = (this.optimizations & OptAnimationLowCompression) != 0;
		final boolean _high = (this.optimizations & OptAnimationHighCompression) != 0;
		int _result = AnimationNoCompression;

		if (_low && _high) {
			_result = AnimationLowCompression + 2;
		} else if (_low) {
			_result = AnimationLowCompression;
		} else if (_high) {
			_result = AnimationLowCompression + 1;
		}
		return _result;
	}

	public final int getOptimizations() {
		return this.optimizations;
	}

	public final boolean isFlattenMeshHierarchy() {
		return (this.optimizations & OptFlattenMeshHierarchy) != 0;
	}

	public final boolean isFlattenModelHierarchy() {
		return (this.optimizations & OptFlattenModelHierarchy) != 0;
	}

	public final boolean isMergeDuplicatedMaterials() {
		return (this.optimizations & OptMergeDuplicatedMaterials) != 0;
	}

	public final boolean isMergeMeshPerMaterialId() {
		return (this.optimizations & OptMergeMeshPerMaterialId) != 0;
	}

	public final boolean isOptimizeVertexCache() {
		return (this.optimizations & OptOptimizeVertexCache) != 0;
	}

	public final boolean isOptimizeVertexDataWithOneJoint() {
		return (this.optimizations & OptOptimizeVertexDataWithOneJoint) != 0;
	}

	public final boolean isOptimizeVertexRange() {
		return (this.optimizations & OptOptimizeVertexRange) != 0;
	}

	public final boolean isPrecomputeBox() {
		return (this.optimizations & OptPreComputeBox) != 0;
	}

	public final boolean isPrecomputeCapsule() {
		return (this.optimizations & OptPreComputeCapsule) != 0;
	}

	public final boolean isPrecomputeCylinder() {
		return (this.optimizations & OptPreComputeCylinder) != 0;
	}

	public final boolean isPrecomputeSphere() {
		return (this.optimizations & OptPreComputeSphere) != 0;
	}

	public final boolean isRemoveAdvancedMaps() {
		return (this.optimizations & OptRemoveAdvancedMaps) != 0;
	}

	public final boolean isRemoveAnimation() {
		return (this.optimizations & OptRemoveAnimation) != 0;
	}

	public final boolean isRemoveEmptyObject() {
		return (this.optimizations & OptRemoveEmptyObject) != 0;
	}

	public final boolean isRemoveHiddenObject() {
		return (this.optimizations & OptRemoveHiddenObject) != 0;
	}

	public final boolean isRemoveMapNotLoaded() {
		return (this.optimizations & OptRemoveMapNotLoaded) != 0;
	}

	public final boolean isRemoveMorphTargets() {
		return (this.optimizations & OptRemoveMorphTargets) != 0;
	}

	public final boolean isRemoveUnusedMaterial() {
		return (this.optimizations & OptRemoveUnusedMaterial) != 0;
	}

	public final boolean isRemoveUnusedShaderVertexAttributes() {
		return (this.optimizations & OptRemoveUnusedShaderVertexAttributes) != 0;
	}

	public final boolean isRemoveUnusedSkeletonAttributes() {
		return (this.optimizations & OptRemoveUnusedSkeletonAttributes) != 0;
	}

	public final boolean isRemoveUnusedVertexAttributes() {
		return (this.optimizations & OptRemoveUnusedVertexAttributes) != 0;
	}

	public final boolean isTransformAll() {
		return (this.optimizations & OptTransformAll) != 0;
	}

	public final boolean isTransformStaticMesh() {
		return (this.optimizations & OptTransformStaticMesh) != 0;
	}

	public final boolean isUseMaterialStringReference() {
		return (this.optimizations & OptUseMaterialStringReference) != 0;
	}

	/**
	 * Run an optimization pass on the model.
	 *
	 * @param pModel to optimize
	 */
	public final void optimize(final Model pModel) {
		// force model origin to zero
		Vec3 _zero = null;

		// The origin offset is computed only when vertices are being baked. It is undone at the
		// end by translating the model by its negation.
		if (isOptimizeVertexRange() && isTransformAll()) {
			_zero = Utils.moveToOrigin(pModel, Utils.BoxPosition.Origin);
		}

		// hidden model => clear geometry
		if (isRemoveHiddenObject()) {
			// Hidden objects are removed before any transform is baked into their vertices.
			removeHiddenModels(pModel);
		}

		// material simplification
		if (isRemoveMapNotLoaded()) {
			Utils.removeMapsNotLoaded(pModel);
		}
		if (isRemoveAdvancedMaps()) {
			Utils.removeAdvancedMaps(pModel);
		}
		if (isRemoveAnimation()) {
			// Animation is removed before baking, so the collapsed single-key transforms are baked
			// below.
			removeAnimationData(pModel);
		}

		// transform the geometry data, remove mesh transform and model transform
		if (isTransformAll()) {
			final HashSet<VertexData> _sharedVd = new HashSet<>();

			collectModelSharedVertexData(pModel, _sharedVd, new HashSet<>());
			applyModelMatrix(pModel, null, _sharedVd);
		} // transform only static mesh
		else if (isTransformStaticMesh()) {
			bakeStaticMeshes(pModel);
		}

		// flatten the static hierarchy
		if (isFlattenModelHierarchy()) {
			// This runs after baking, so children whose keys were dropped now count as static and
			// can be merged.
			flattenChildModels(pModel);
		}
		if (isMergeDuplicatedMaterials()) {
			Utils.mergeDuplicatedMaterials(pModel);
		}
		if (isUseMaterialStringReference()) {
			Utils.useMaterialStringReference(pModel);
		}
		if (isRemoveMorphTargets()) {
			removeMorphTargetsRecursive(pModel);
		}
		if (isRemoveUnusedVertexAttributes()) {
			removeUnusedAttributes(pModel, isRemoveUnusedShaderVertexAttributes());
		}
		if (isOptimizeVertexDataWithOneJoint()) {
			groupSkinnedGeometries(pModel);
		}
		// The skeleton must be filtered before it can be dropped, because removeUnusedSkeletons
		// nulls the skeleton and filterSkeleton reads it.
		if (isRemoveUnusedSkeletonAttributes()) {
			filterSkeleton(pModel);
			removeUnusedSkeletons(pModel);
		}

		// compress animations
		compressAnimations(pModel);
		// Both branches run modelCompressedSize, so the key-frame type conversion always happens.
		// With level -1 only the no-compression rule is applied.
		switch (getAnimationCompressionLevel()) {
			case AnimationLowCompression:
			case AnimationLowCompression + 1:
			case AnimationLowCompression + 2:
				modelCompressedSize(pModel, this.getAnimationCompressionLevel());
				break;
			default:
				modelCompressedSize(pModel, AnimationNoCompression);
		}
		// This runs after the skeleton passes, so a dropped skeleton no longer keeps animations
		// alive.
		removeUnusedAnimations(pModel);

		// Flattening comes before merging so that nested static geometry joins the merge groups.
		if (isFlattenMeshHierarchy()) {
			flattenMeshes(pModel);
		}
		if (isMergeMeshPerMaterialId()) {
			mergeMeshesPerMaterial(pModel);
		}
		if (isOptimizeVertexCache()) {
			// vertex cache reordering is not performed
		}

		// remove empty model and mesh
		if (isRemoveEmptyObject()) {
			// This runs after merging, which can leave meshes with no geometry.
			removeEmptyModels(pModel);
		}

		// remove unused materials
		if (isRemoveUnusedMaterial()) {
			Utils.removeUnusedMaterials(pModel);
		}

		// The vertex cache flag counts as a structural change here even though its own step does
		// nothing.
		boolean _structualChange = isFlattenMeshHierarchy() || isMergeMeshPerMaterialId() || isOptimizeVertexCache() || isTransformAll() || isTransformStaticMesh();

		// add tangents to surface needing it
		if (_structualChange && !isRemoveAdvancedMaps()) {
			enableTangents(pModel);
		}

		if (_structualChange) {
			int _flags = 0;

			if (isPrecomputeBox()) {
				_flags |= VolumeType.BOX.volumeOptions;
			}
			if (isPrecomputeSphere()) {
				_flags |= VolumeType.SPHERE.volumeOptions;
			}
			if (isPrecomputeCylinder()) {
				_flags |= VolumeType.CYLINDER.volumeOptions;
			}
			if (isPrecomputeCapsule()) {
				_flags |= VolumeType.CAPSULE.volumeOptions;
			}
			if (_flags != 0) {
				// add precomputed bounding volumes
				ModelReaderSettings.precomputeBv(pModel, _flags);
			}

			// remove excess vertex
			precomputeBoundingVolumes(pModel);
		}
		// force model origin at zero
		if (_zero != null && !_zero.isZeroVector()) {
			_zero.multiply(-1f);

			final Transform _t = new Transform();

			_t.setPosition(_zero);
			pModel.transform(_t);
		}
		pModel.initialize();
	}

	private static void mergeMeshesPerMaterial(final Model pModel) {
		for (int _i = 0; _i < pModel.getNumLodLevels(); _i += 1) {
			mergeMeshesByMaterial(pModel.getMeshes(_i));
		}

		for (final Model _child : pModel.getChilds()) {
			mergeMeshesPerMaterial(_child);
		}
	}

	/**
	 * Despite the name, this only trims unreferenced vertices, over every mesh and child model.
	 */
	private static void precomputeBoundingVolumes(final Model pModel) {
		for (int _i = 0; _i < pModel.getNumLodLevels(); _i += 1) {
			for (final Mesh _mesh : pModel.getMeshes(_i)) {
				trimUnusedVertices(_mesh);
			}
		}

		for (final Model _child_ : pModel.getChilds()) {
			precomputeBoundingVolumes(_child_);
		}
	}

	/**
	 * Any level outside -1 to 2 clears both bits, which is the same as no compression.
	 */
	public final void setAnimationCompressionLevel(final int pCompressionLevel) {
		boolean _low;
		boolean _high;

		switch (pCompressionLevel) {
			case AnimationNoCompression:
				_low = false;
				_high = false;
				break;
			case AnimationLowCompression:
				_low = true;
				_high = false;
				break;
			case AnimationLowCompression + 1:
				_low = false;
				_high = true;
				break;
			case AnimationLowCompression + 2:
				_low = true;
				_high = true;
				break;
			default:
				_low = false;
				_high = false;
				break;
		}
		if (_low) {
			this.optimizations |= OptAnimationLowCompression;
		} else {
			this.optimizations &= ~OptAnimationLowCompression;
		}
		if (_high) {
			this.optimizations |= OptAnimationHighCompression;
		} else {
			this.optimizations &= ~OptAnimationHighCompression;
		}
	}

	public final void setFlattenMeshHierarchy(final boolean pEnable) {
		if (pEnable) {
			this.optimizations |= OptFlattenMeshHierarchy;
		} else {
			this.optimizations &= ~OptFlattenMeshHierarchy;
		}
	}

	public final void setFlattenModelHierarchy(final boolean pEnable) {
		if (pEnable) {
			this.optimizations |= OptFlattenModelHierarchy;
		} else {
			this.optimizations &= ~OptFlattenModelHierarchy;
		}
	}

	public final void setMergeDuplicatedMaterials(final boolean pEnable) {
		if (pEnable) {
			this.optimizations |= OptMergeDuplicatedMaterials;
		} else {
			this.optimizations &= ~OptMergeDuplicatedMaterials;
		}
	}

	public final void setMergeMeshPerMaterialId(final boolean pEnable) {
		if (pEnable) {
			this.optimizations |= OptMergeMeshPerMaterialId;
		} else {
			this.optimizations &= ~OptMergeMeshPerMaterialId;
		}
	}

	/**
	 * Replaces every bit at once, including the compression bits, without checking the value.
	 */
	public final void setOptimizations(final int pOptimizations) {
		this.optimizations = pOptimizations;
	}

	public final void setOptimizeVertexCache(final boolean pEnable) {
		if (pEnable) {
			this.optimizations |= OptOptimizeVertexCache;
		} else {
			this.optimizations &= ~OptOptimizeVertexCache;
		}
	}

	public final void setOptimizeVertexDataWithOneJoint(final boolean pEnable) {
		if (pEnable) {
			this.optimizations |= OptOptimizeVertexDataWithOneJoint;
		} else {
			this.optimizations &= ~OptOptimizeVertexDataWithOneJoint;
		}
	}

	public final void setOptimizeVertexRange(final boolean pOptimizeVertexRange) {
		if (pOptimizeVertexRange) {
			this.optimizations |= OptOptimizeVertexRange;
		} else {
			this.optimizations &= ~OptOptimizeVertexRange;
		}
	}

	public final void setPrecomputeBox(final boolean pOption) {
		if (pOption) {
			this.optimizations |= OptPreComputeBox;
		} else {
			this.optimizations &= ~OptPreComputeBox;
		}
	}

	public final void setPrecomputeCapsule(final boolean pOption) {
		if (pOption) {
			this.optimizations |= OptPreComputeCapsule;
		} else {
			this.optimizations &= ~OptPreComputeCapsule;
		}
	}

	public final void setPrecomputeCylinder(final boolean pOption) {
		if (pOption) {
			this.optimizations |= OptPreComputeCylinder;
		} else {
			this.optimizations &= ~OptPreComputeCylinder;
		}
	}

	public final void setPrecomputeSphere(final boolean pOption) {
		if (pOption) {
			this.optimizations |= OptPreComputeSphere;
		} else {
			this.optimizations &= ~OptPreComputeSphere;
		}
	}

	public final void setRemoveAdvancedMaps(final boolean pEnable) {
		if (pEnable) {
			this.optimizations |= OptRemoveAdvancedMaps;
		} else {
			this.optimizations &= ~OptRemoveAdvancedMaps;
		}
	}

	public final void setRemoveAnimation(final boolean pEnable) {
		if (pEnable) {
			this.optimizations |= OptRemoveAnimation;
		} else {
			this.optimizations &= ~OptRemoveAnimation;
		}
	}

	public final void setRemoveEmptyObject(final boolean pEnable) {
		if (pEnable) {
			this.optimizations |= OptRemoveEmptyObject;
		} else {
			this.optimizations &= ~OptRemoveEmptyObject;
		}
	}

	public final void setRemoveHiddenObject(final boolean pEnable) {
		if (pEnable) {
			this.optimizations |= OptRemoveHiddenObject;
		} else {
			this.optimizations &= ~OptRemoveHiddenObject;
		}
	}

	public final void setRemoveMapNotLoaded(final boolean pRemoveMapNotLoaded) {
		if (pRemoveMapNotLoaded) {
			this.optimizations |= OptRemoveMapNotLoaded;
		} else {
			this.optimizations &= ~OptRemoveMapNotLoaded;
		}
	}

	public final void setRemoveMorphTargets(final boolean pEnable) {
		if (pEnable) {
			this.optimizations |= OptRemoveMorphTargets;
		} else {
			this.optimizations &= ~OptRemoveMorphTargets;
		}
	}

	public final void setRemoveUnusedMaterial(final boolean pEnable) {
		if (pEnable) {
			this.optimizations |= OptRemoveUnusedMaterial;
		} else {
			this.optimizations &= ~OptRemoveUnusedMaterial;
		}
	}

	public final void setRemoveUnusedShaderVertexAttributes(final boolean pEnable) {
		if (pEnable) {
			this.optimizations |= OptRemoveUnusedShaderVertexAttributes;
		} else {
			this.optimizations &= ~OptRemoveUnusedShaderVertexAttributes;
		}
	}

	public final void setRemoveUnusedSkeletonAttributes(final boolean pEnable) {
		if (pEnable) {
			this.optimizations |= OptRemoveUnusedSkeletonAttributes;
		} else {
			this.optimizations &= ~OptRemoveUnusedSkeletonAttributes;
		}
	}

	public final void setRemoveUnusedVertexAttributes(final boolean pEnable) {
		if (pEnable) {
			this.optimizations |= OptRemoveUnusedVertexAttributes;
		} else {
			this.optimizations &= ~OptRemoveUnusedVertexAttributes;
		}
	}

	public final void setTransformAll(final boolean pEnable) {
		if (pEnable) {
			this.optimizations |= OptTransformAll;
		} else {
			this.optimizations &= ~OptTransformAll;
		}
	}

	public final void setTransformMesh(final boolean pEnable) {
		if (pEnable) {
			this.optimizations |= OptTransformStaticMesh;
		} else {
			this.optimizations &= ~OptTransformStaticMesh;
		}
	}

	public final void setUseMaterialStringReference(final boolean pEnable) {
		if (pEnable) {
			this.optimizations |= OptUseMaterialStringReference;
		} else {
			this.optimizations &= ~OptUseMaterialStringReference;
		}
	}

}
