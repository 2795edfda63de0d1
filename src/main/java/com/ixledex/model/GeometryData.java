package com.ixledex.model;

import com.ixledex.animation.KeyRange;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.ByteInputStream;
import com.ixledex.material.IMaterial;
import com.ixledex.model.asset.AssetKey;
import com.ixledex.opengl.IGL;
import com.ixledex.renderer.HwData;
import com.ixledex.renderer.Renderer;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.io.IOException;
import java.util.Objects;

import app.render.VolumeBuilder;

/**
 * Contains the faces and vertices of a geometry together with its material key, bounding volumes and renderer data.
 */
public final class GeometryData implements ICullable {

    /** Stamp of the last morph target update. */
    private long morphAnimStamp;

    KeyRange<VertexData> vertexDataRange;

    Mesh mesh;

    Model model;

    Box boxShape;

    Capsule capsuleShape;

    Cylinder cylinderShape;

    Sphere sphereShape;

    /** Whether the current vertices have been updated since the last change. */
    private boolean verticesUpdated;

    /**
     * The weight for each morph target. The array has the same size as {@link #morphTargetNames}.
     */
    float[] morphWeights;

    /** The names of the morph targets. */
    String[] morphTargetNames;

    /** Stamp of the last skinning update. */
    private long skinAnimStamp;

    Box boxBound;

    Capsule capsuleBound;

    Cylinder cylinderBound;

    Sphere sphereBound;

    private boolean lastAccessWritable;

    float[] pendingMorphWeights;

    String[] pendingMorphNames;

    public Object physicData;

    public HwData rendererData;

    final FaceData faceData;

    VertexData currentVertices;

    /**
     * Bits used here: 0x20 visible, 0x40 culled, 0x80 draw bounding volume, 0x100 geometry dirty,
     * 0x200 bounds invalid, 0x400 visibility changed, 0x800 culled changed, 0x1000 material dirty.
     */
    int flags;

    /** The material key: an Integer index, a String name or an {@link AssetKey}. */
    Object materialKey;

    private IMaterial material;

    public GeometryData(final FaceData faces, final int materialIndex) {
        // A negative index means no material, stored as a null key.
        this(faces, materialIndex < 0 ? null : Integer.valueOf(materialIndex));
    }

    /**
     * Creates a new geometry with the specified parameters.
     *
     * @param faces
     *     the vertex and primitive data.
     * @param materialKey
     *     the material name (String), index (Integer) or asset key.
     */
    public GeometryData(final FaceData faces, final Object materialKey) {
        faceData = faces;
        currentVertices = faces.vertexData;
        // A new geometry starts visible.
        flags = 0x20;

        this.materialKey = materialKey;

        // Marks the geometry and material dirty and detaches the geometry, so the first
        // getMaterial call after attaching resolves the key.
        reset();
    }

    public GeometryData(final FaceData faces, final String materialKey) {
        this(faces, (Object) materialKey);
    }

    /**
     * The read order must match the stream layout exactly. A negative version reads no material
     * key, and shapes are stored as a presence boolean followed by the data.
     */
    static final GeometryData read(final ByteInputStream dataIn, final String[] strings) throws IOException {
        final int dataVersion = dataIn.readByte();

        final FaceData faces = FaceData.read(dataIn, strings);

        // Read the material reference.
        Object materialKey = null;
        if (dataVersion == 0) {
            materialKey = Integer.valueOf(dataIn.readInt());

        } else if (dataVersion > 0) {
            // The tag selects the key type: 1 for an index, 2 for a name, 3 for an asset key. Any
            // other tag leaves the key null.
            switch (dataIn.readByte()) {
                case 1:
                    materialKey = Integer.valueOf(dataIn.readInt());
                    break;
                case 2:
                    materialKey = Model.readString(dataIn, strings, true);
                    break;
                case 3:
                    materialKey = new AssetKey(Model.readString(dataIn, strings, true));
                    break;
                default:
            }
        }

        final int flags = dataIn.readInt();

        final Box boxShape = Model.readBoolean(dataIn) ? Model.readBox(dataIn) : null;
        final Sphere sphereShape = Model.readBoolean(dataIn) ? Model.readSphere(dataIn) : null;
        Cylinder cylinderShape = null;
        Capsule capsuleShape = null;
        // Cylinder and capsule shapes exist only from version 2 onward.
        if (dataVersion >= 2) {
            if (Model.readBoolean(dataIn)) {
                cylinderShape = Model.readCylinder(dataIn);
            }
            if (Model.readBoolean(dataIn)) {
                capsuleShape = Model.readCapsule(dataIn);
            }
        }

        final GeometryData geom = new GeometryData(faces, materialKey);
        // Replaces the constructor's defaults entirely, including the visible bit and the dirty
        // bits set by reset.
        geom.flags = flags;

        geom.boxShape = boxShape;
        geom.sphereShape = sphereShape;
        geom.cylinderShape = cylinderShape;
        geom.capsuleShape = capsuleShape;

        return geom;
    }

    /**
     * Recycles all hardware resources of all derivative vertex datas.
     *
     * @param datas
     *     the vertex datas.
     */
    static final void contextLost(final VertexData datas) {
        Renderer.onContextLost(datas.rendererData);
        if (datas.morph != null) {
            for (final VertexData frameDatas : datas.morph.getFrameVertexDatas()) {
                contextLost(frameDatas);
            }
        }
        if (datas.morphTargets != null) {
            for (final VertexData targetDatas : datas.morphTargets.getTargetVertexDatas()) {
                contextLost(targetDatas);
            }
        }
    }

    static final void destroyRenderer(final IGL gl, final VertexData datas) {
        if (datas.rendererData != null) {
            datas.rendererData.destroy(gl);
        }
        if (datas.morph != null) {
            for (final VertexData frameDatas : datas.morph.getFrameVertexDatas()) {
                destroyRenderer(gl, frameDatas);
            }
        }
        if (datas.morphTargets != null) {
            for (VertexData targetDatas : datas.morphTargets.getTargetVertexDatas()) {
                destroyRenderer(gl, targetDatas);
            }
        }
    }

    /**
     * Always flags the bounds as invalid. The cached bounds are dropped only when the underlying
     * shapes or vertices changed.
     */
    private final void invalidateBounds(final boolean shapesChanged) {
        flags |= 0x200;

        if (shapesChanged) {
            boxBound = null;
            sphereBound = null;
            cylinderBound = null;
            capsuleBound = null;
        }
    }

    /**
     * Precedence is skinning, then key frame morphing, then morph targets, then the static base
     * shape. Skinning applies only while the model has skin matrices.
     */
    private final IVolume computeVolume(final VolumeType type) {
        final VertexData vertices = getVertices();

        final boolean morphing = vertices.hasMorphing();
        final boolean morphTargets = vertices.hasMorphTargets();
        final boolean skinning = vertices.hasSkinning() && model.skinMatrices != null;

        if (skinning) {
            final IVolume[] boneBvs = vertices.skin.getBoneBvs(model.skeleton, this, type);
            return VolumeBuilder.combineVolumes(model.skinMatrices, boneBvs);

        } else if (morphing) {
            final KeyRange<VertexData> range = getVertexDataRange();

            final int prevIndex = range.getPreviousID();
            final int nextIndex = range.getNextID();

            final MorphData morphFrames = faceData.vertexData.morph;
            final IVolume prevVolume = morphFrames.getVolume(this, type, prevIndex);

            // When both key frames are the same, the cached frame volume is returned without
            // copying it.
            if (prevIndex == nextIndex) {
                return prevVolume;
            }
            final IVolume nextVolume = morphFrames.getVolume(this, type, nextIndex);

            // Interpolates into a clone so the cached frame volume stays unchanged.
            return prevVolume.clone().interpolate(prevVolume, nextVolume, range.getT());

        } else if (morphTargets) {
            final MorphTargets targets = vertices.morphTargets;

            final String[] modelMorphTargets = morphTargetNames;
            final float[] modelMorphWeights = morphWeights;

            final IVolume baseVolume = getBaseVolume(type);
            // Without names or weights, the base shape is returned as is.
            if (modelMorphTargets == null || modelMorphWeights == null) {
                return baseVolume;
            }

            // Works on a clone so the cached base shape is not modified by addScale.
            final IVolume result = baseVolume.clone();
            // Assumes morphWeights has at least as many entries as morphTargetNames.
            for (int i = 0, numTargets = modelMorphTargets.length; i < numTargets; ++i) {
                final String name = modelMorphTargets[i];
                final float weight = modelMorphWeights[i];
                // A zero weight adds nothing, so its volume is not fetched.
                if (weight == 0.0f) {
                    continue;
                }

                final IVolume volume = targets.getVolume(type, this, name);
                if (volume != null) {
                    result.addScale(result, volume, weight);
                }
            }
            return result;

        } else {
            return getBaseVolume(type);
        }
    }

    private static void recycleRenderer(final VertexData frameData) {
        if (frameData.rendererData != null) {
            Renderer.recycle(frameData.rendererData);
        }
        if (frameData.morph != null) {
            for (VertexData frame : frameData.morph.getFrameVertexDatas()) {
                recycleRenderer(frame);
            }
        }

        if (frameData.morphTargets != null) {
            for (VertexData target : frameData.morphTargets.getTargetVertexDatas()) {
                recycleRenderer(target);
            }
        }
    }

    /**
     * Creates a copy of this geometry if its {@link #getVertices() vertices} are dynamic.
     *
     * @param force
     *     copy if {@code true} regardless of the vertex data being dynamic.
     *
     * @return dynamic geometries will return a copy while static geometries this instance.
     *
     * @see #getVertices()
     * @see VertexData#isStatic()
     */
    final GeometryData copyIfDynamic(final boolean force) {
        // Static vertex data can be shared, so only dynamic data, or a forced call, produces a new
        // geometry.
        return force || !faceData.vertexData.isStatic() ? with(faceData) : this;
    }

    /**
     * Shapes are computed lazily from the base vertices and cached; shapes read from a stream are
     * used as stored. Any other volume type returns null.
     */
    final IVolume getBaseVolume(final VolumeType type) {
        IVolume baseVolume = null;
        final VertexData vertices = getVertices();

        if (type == VolumeType.BOX) {
            if (boxShape == null) {
                boxShape = (Box) VolumeBuilder.computeVolume(type, this, vertices, null);
            }
            baseVolume = boxShape;
        } else if (type == VolumeType.SPHERE) {
            if (sphereShape == null) {
                sphereShape = (Sphere) VolumeBuilder.computeVolume(type, this, vertices, null);
            }
            baseVolume = sphereShape;
        } else if (type == VolumeType.CYLINDER) {
            if (cylinderShape == null) {
                cylinderShape = (Cylinder) VolumeBuilder.computeVolume(type, this, vertices, null);
            }
            baseVolume = cylinderShape;
        } else if (type == VolumeType.CAPSULE) {
            if (capsuleShape == null) {
                capsuleShape = (Capsule) VolumeBuilder.computeVolume(type, this, vertices, null);
            }
            baseVolume = capsuleShape;
        }
        return baseVolume;
    }

    /**
     * Removes the geometry from its mesh and model.
     */
    final void reset() {
        onVerticesChanged(false);
        markGeometryDirty();
        markMaterialDirty();
        model = null;
        mesh = null;
        material = null;
    }

    /**
     * Recycles all held renderer datas.
     */
    final void releaseRendererData() {
        if (rendererData != null) {
            Renderer.recycle(rendererData);
        }
        // The current vertices need recycling only when they are a private copy. The base data is
        // shared and is left alone.
        if (currentVertices != getVertices()) {
            recycleRenderer(currentVertices);
        }
    }

    final void markMaterialDirty() {
        flags |= 0x1000;
    }

    final void markGeometryDirty() {
        flags |= 0x100;
    }

    /**
     * Gets the vertex and primitive data.
     */
    public final FaceData getFaceData() {
        return faceData;
    }

    /**
     * Gets the material currently assigned to this geometry.
     */
    public final IMaterial getMaterial() {
        // Without a model, the last resolved material is returned, which is null after reset.
        if (model != null) {
            final int flags = this.flags;
            if ((flags & 0x1000) != 0) {
                // The dirty bit is cleared before the lookup, so the key is resolved once per
                // change.
                this.flags = flags & ~0x1000;

                final IMaterial oldMaterial = material;
                material = model.getMaterial(materialKey);
                // Assets are notified only when a new non-null material is found while the
                // geometry belongs to a mesh.
                if (oldMaterial != material && material != null && mesh != null) {
                    model.assets.onMaterialChanged(mesh, material);
                }
            }
        }
        return material;
    }

    /**
     * Gets the name or the index of the material of this geometry.
     *
     * @see #setMaterialKey(int)
     * @see #setMaterialKey(AssetKey)
     * @see #setMaterialKey(String)
     */
    public final Object getMaterialKey() {
        return materialKey;
    }

    /**
     * Gets the vertex data range of the current key frame for the geometry based on its current vertex data.
     *
     * @return the vertex data range.
     */
    public final KeyRange<VertexData> getVertexDataRange() {
        // Computed on first use from the current vertices and the key frame node, and cached until
        // the vertices change. Needs a model.
        KeyRange<VertexData> range = vertexDataRange;
        if (range == null) {
            range = vertexDataRange = new KeyRange<>();

            final AnimGraph graph = model.getAnimationContext().getAnimGraph();
            final AnimNode keyFrameNode = graph == null ? null : graph.getKeyFrameNode();

            currentVertices.keyRangeFor(range, keyFrameNode);
        }
        return range;
    }

    /**
     * Gets the base vertex data.
     */
    public final VertexData getVertices() {
        return faceData.vertexData;
    }

    @Override
    public final IVolume<?> getVolume(final int options) {
        // BOX is the default when the options name no type.
        final int typedOptions = VolumeOptions.withDefaultType(options, VolumeType.BOX);

        final IVolume result;
        final VolumeType type = VolumeOptions.getType(typedOptions);
        // Each bound is cached per type until invalidateBounds(true) drops it.
        if (type == VolumeType.BOX) {
            if (boxBound == null) {
                boxBound = (Box) computeVolume(type);
            }
            result = boxBound;
        } else if (type == VolumeType.SPHERE) {
            if (sphereBound == null) {
                sphereBound = (Sphere) computeVolume(type);
            }
            result = sphereBound;
        } else if (type == VolumeType.CYLINDER) {
            if (cylinderBound == null) {
                cylinderBound = (Cylinder) computeVolume(type);
            }
            result = cylinderBound;
        } else if (type == VolumeType.CAPSULE) {
            if (capsuleBound == null) {
                capsuleBound = (Capsule) computeVolume(type);
            }
            result = capsuleBound;
        } else {
            result = null;
        }

        return result;
    }

    @Override
    public final boolean isCulled() {
        return (flags & 0x40) != 0;
    }

    public final boolean isDrawBoundingVolume() {
        return (flags & 0x80) != 0;
    }

    @Override
    public final boolean isVisible() {
        return (flags & 0x20) != 0;
    }

    public final boolean isVisibleAndNotCulled() {
        // True only when bit 0x20 is set and bit 0x40 is clear.
        return (flags & 0x60) == 0x20;
    }

    /**
     * Prepares the current vertex data of this geometry for reading or writing.
     *
     * @param morphUpdate
     *     not used.
     * @param writable
     *     whether the current vertex data must be written to.
     */
    public final void onVerticesAccess(final boolean morphUpdate, final boolean writable) {
        // Needs a model, whose skeleton and renderer data decide whether skinning runs.
        VertexData currentVertices = getVertices();

        final boolean hasMorphTargets = currentVertices.hasMorphTargets();
        final boolean hasSkinning = currentVertices.hasSkinning() && model.skeleton != null;

        // Morphing is redone when there is no renderer data or the stored stamp differs from the
        // renderer's last animation update.
        boolean doMorph = (hasMorphTargets) && (this.rendererData == null || morphAnimStamp != this.rendererData.lastAnimUpdate);

        // Skinning also reruns when the vertices were never updated since the last change, or when
        // read-only results are now needed writable.
        boolean doSkin = hasSkinning && (model.rendererData == null ||
                skinAnimStamp != model.rendererData.lastAnimUpdate || !verticesUpdated || (writable && !lastAccessWritable));

        if (doSkin || doMorph) {

            // On first animated access, the shared base data is replaced by a private copy with
            // its own positions, normals and tangents. Otherwise blending or skinning would
            // overwrite the shared arrays.
            if (this.currentVertices == faceData.vertexData) {
                final VertexData baseVertices = faceData.vertexData;
                // Throws when the base data has no positions or nothing that animates it.
                if (baseVertices.positions == null || (!baseVertices.hasSkinning() && !baseVertices.hasMorphTargets() && !baseVertices.physic)) {
                    throw new IllegalStateException();
                }
                final VertexData newVertices = new VertexData();
                // mesh with morph or skin animation, position data must be unique
                newVertices.set(baseVertices);
                newVertices.positions = baseVertices.positions.clone();
                if (baseVertices.normals != null) {
                    newVertices.normals = baseVertices.normals.clone();
                }
                if (baseVertices.tangents != null) {
                    newVertices.tangents = baseVertices.tangents.clone();
                }
                this.currentVertices = newVertices;
                // The key range was built from the old vertices, so it is rebuilt on next use.
                vertexDataRange = null;
            }

            VertexData target = this.currentVertices;

            if (doMorph) {
                // Blends from the base data into the private copy.
                getVertices().morphTargets.blend(this, currentVertices, target, writable);
                if (rendererData != null) {
                    morphAnimStamp = rendererData.lastAnimUpdate;
                }
                // Skinning then reads the morphed result. Without morphing, it reads the base
                // data.
                currentVertices = target;
            }
            if (doSkin) {
                getVertices().skin.applySkinning(currentVertices, target, model.skinMatrices, writable);
                if (model.rendererData != null) {
                    skinAnimStamp = model.rendererData.lastAnimUpdate;
                }
            }
            verticesUpdated = true;
            lastAccessWritable = writable;
            // Animated vertices move, so the cached bounds are dropped.
            invalidateBounds(true);
        }
    }

    /**
     * Invalidates the current vertex data of this geometry and reverts it to {@link #getVertices()}.
     */
    public final void onVerticesChanged(final boolean resetVolumes) {
        if (resetVolumes) {
            boxShape = null;
            sphereShape = null;
            cylinderShape = null;
            capsuleShape = null;
        }

        // Resets both stamps and verticesUpdated, so the next animated access recomputes.
        morphAnimStamp = -2;
        skinAnimStamp = -2;
        verticesUpdated = false;
        lastAccessWritable = false;
        // Returns to the shared base data, so any private copy is dropped.
        currentVertices = faceData.vertexData;
        vertexDataRange = null;

        invalidateBounds(resetVolumes);
    }

    @Override
    public final void setCulled(final boolean culled) {
        final boolean wasCulled = (flags & 0x40) != 0;
        if (wasCulled != culled) {
            if (culled) {
                flags |= 0x40;
            } else {
                flags &= ~0x40;
            }
            // The change bit is set only when the culled state actually flips.
            flags |= 0x800;
        }
    }

    /**
     * Controls whether the bounding volume must rendered along with the geometry.
     *
     * @param enable
     *     {@code true} to render the associated bounding volume.
     */
    public final void setDrawBoundingVolume(final boolean enable) {
        if (enable) {
            flags |= 0x80;
        } else {
            flags &= ~0x80;
        }
    }

    /**
     * Sets the material index which is the index into the material list of the model.
     *
     * @param index
     *     the material index in the model.
     *
     * @see #getMaterial()
     */
    public final void setMaterialKey(final int index) {
        setMaterialKey(index < 0 ? null : Integer.valueOf(index));
    }

    /**
     * Sets the material asset key for this geometry.
     *
     * @param materialKey
     *     the material asset key.
     *
     * @see #getMaterialKey()
     * @see #getMaterial()
     */
    public final void setMaterialKey(final AssetKey materialKey) {
        setMaterialKey((Object) materialKey);
    }

    /**
     * Sets the key of the material for this geometry. Any assigned material will reset.
     *
     * @param materialKey
     *     the material name or index (Integer/String/AssetKey).
     *
     * @throws IllegalArgumentException
     *     If the {@code materialKey} is not an Integer, String or AssetKey.
     *
     * @see #getMaterialKey()
     * @see #getMaterial()
     */
    public final void setMaterialKey(final Object materialKey) {
        if (materialKey != null) {
            final Class<?> keyType = materialKey.getClass();
            // Types are compared exactly, so subclasses of these key types are rejected.
            if (keyType != Integer.class && keyType != String.class && keyType != AssetKey.class) {
                throw new IllegalArgumentException();
            }
        }
        // An equal key leaves the resolved material untouched.
        if (!Objects.equals(this.materialKey, materialKey)) {
            this.materialKey = materialKey;
            markMaterialDirty();
        }
    }

    /**
     * Sets the material name for this geometry.
     *
     * @param materialKey
     *     the material name.
     *
     * @see #getMaterialKey()
     * @see #getMaterial()
     */
    public final void setMaterialKey(final String materialKey) {
        setMaterialKey((Object) materialKey);
    }

    public final void setVisible(final boolean visible) {
        final boolean wasVisible = (flags & 0x20) != 0;
        if (wasVisible != visible) {
            if (visible) {
                flags |= 0x20;
            } else {
                flags &= ~0x20;
            }
            flags |= 0x400;
        }
    }

    @Override
    public final String toString() {
        return "geometry@" + hashCode() + '(' + materialKey + ')';
    }

    public final GeometryData with(final FaceData faceData) {
        final GeometryData geom = new GeometryData(faceData, materialKey);
        geom.model = model;
        // Flags are OR-ed onto the constructor's defaults, so every bit set here carries over and
        // none is cleared. The mesh, cached shapes and bounds are not carried over.
        geom.flags |= flags;
        return geom;
    }

    public final GeometryData with(final VertexData vertices) {
        final FaceData face = this.faceData;
        // Keeps the faces and tangent orientation and swaps in only the vertices.
        FaceData data = new FaceData(face.faces, vertices);
        data.tangentOrientation = face.tangentOrientation;
        return with(data);
    }
}
