/*
 * Represents one node in a tree of meshes: it holds renderable geometries, child meshes, keyframed
 * local transforms and an optional link to a skeleton joint. Once per frame, update(model)
 * combines the joint's skin matrix with the current transform key into localTransform and picks
 * the strongest morph targets for each geometry. It also consumes dirty bits in flags to decide
 * which cached bounding volumes to drop, then recurses into the children and returns the OR of all
 * flags it saw. read and write serialize the tree against a shared string table. duplicate can
 * share or copy geometries; copies with their own geometry array are registered in the source's
 * weak sharingMeshes map, so that useTangents can rebuild them after it splits geometries.
 */
package com.ixledex.model;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.animation.KeyRange;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.io.log.Log;
import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.asset.AssetKey;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Renderer;
import com.ixledex.util.Array;
import com.ixledex.util.ITree;
import com.ixledex.util.IndexedCache;
import com.ixledex.util.Iterables;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import app.render.TangentCalculator;
import app.render.VolumeBuilder;

/**
 * Bits of flags used here are 0x20 visible, 0x40 culled, 0x80 draw bounding volume, 0x100
 * transform or animation dirty, 0x200 hierarchy dirty, 0x400 visibility changed and 0x800 culled
 * changed. update clears 0x100 through 0x800 once it has read them.
 */
public final class Mesh implements ITransformable, IDestroyable,
        ITree<Mesh>, ICullableNode, Cloneable, Comparable<Mesh> {

    public String name;
    /**
     * Kept non-null: setChilds swaps a null argument for an empty array. duplicate with childs
     * false puts the same child objects into the copy's new array.
     */
    private Array<Mesh> children = new Array<Mesh>(0);
    /**
     * May be the same array object as another mesh's after duplicate without geometryData. Copies
     * made with geometryData get a separate array, which useTangents may rebuild.
     */
    Array<GeometryData> geometries = new Array<GeometryData>(0);

    /**
     * Slots are chosen by Model.volumeCacheIndex from the volume options, so each option
     * combination caches its own volume. update clears it when hierarchy, visibility, culling,
     * geometry or child state changes.
     */
    private final IndexedCache<IVolume> volumeCache = new IndexedCache<>(40);

    /**
     * Set from the linked joint's skin matrix in update, and reset to identity when the link or
     * skeleton is gone. It is combined into localTransform each time the animation is recomputed.
     */
    private final Transform jointTransform = new Transform();
    private final Mat4x4 matrixCache = new Mat4x4();
    /**
     * matrixCache is valid only while matrixCached is true. update clears it whenever
     * localTransform is rebuilt.
     */
    private boolean matrixCached;

    private final Transform localTransform = new Transform();
    /**
     * While true, getTransform and getMatrix return null instead of localTransform. It starts
     * true, so a new mesh reads as untransformed until an update with the 0x100 bit set computes
     * otherwise.
     */
    private boolean identityTransform = true;

    private Mesh parent;
    /**
     * Weak keys only, with null values: the copies made by duplicate that hold their own geometry
     * array. It is created and filled under synchronized on this mesh, and releaseResources
     * removes entries under the same lock.
     */
    private volatile WeakHashMap<Mesh, Object> sharingMeshes;
    /**
     * Remembers the forceDeepCopy argument of duplicate, so that useTangents re-copies this mesh's
     * geometries the same way.
     */
    private boolean deepCopied;

    private String jointLink;
    private Mat4x4 jointMatrix;

    /**
     * 32 is 0x20, so a new mesh starts visible and not culled.
     */
    private int flags = 32;
    /**
     * Last lastAnimUpdate value seen from the model's renderer data. A value of -1 makes the next
     * joint check run even if the stamps would otherwise match.
     */
    private long animUpdateStamp;
    private KeyFrame<Transform> transformFrames;
    private KeyRange<Transform> animRange;

    public Mesh() {
        reset();
    }

    /**
     * Reads exactly the layout write produces: version byte, name, geometries, transform key count
     * and keys, children recursively, flags, then an optional joint link. The version > 0 test
     * passes true for version 1, which is what write emits.
     */
    static final Mesh read(ByteInputStream in, String[] strings) throws IOException {
        int version = in.readByte();
        Mesh mesh = new Mesh();
        mesh.name = Model.readString(in, strings, version > 0);
        int numGeometries = in.readInt();
        mesh.geometries.setSize(numGeometries);
        for (int i = 0; i < numGeometries; i++) {
            mesh.geometries.set(i, GeometryData.read(in, strings));
        }
        // The count only decides whether transform keys follow. When it is 0 transformFrames stays
        // null.
        if (in.readInt() > 0) {
            mesh.transformFrames = KeyFrame.read(in);
        }
        int numChilds = in.readInt();
        mesh.children.setSize(numChilds);
        for (int i = 0; i < numChilds; i++) {
            // Children are read depth-first, in the same order write emits them.
            mesh.children.set(i, Mesh.read(in, strings));
        }
        mesh.flags = in.readInt();
        if (Model.readBoolean(in)) {
            mesh.jointLink = Model.readString(in, strings, version > 0);
        }
        return mesh;
    }

    /**
     * Setting 0x100 makes the next update recompute the transform range and localTransform. When
     * change is true the existing range is also reset, so the next key lookup starts fresh instead
     * of reusing the previous keys.
     */
    private final void invalidateAnimation(boolean change) {
        if (change && animRange != null) {
            animRange.reset();
        }
        flags |= 0x100;
    }

    /**
     * Returns this mesh's flag snapshot ORed with its geometries' and children's flags, so a
     * parent can see whether anything below it changed.
     */
    final int update(Model model) {
        boolean deformationChange = false;
        AnimationContext context = model.getAnimationContext();

        // The joint path needs a link name, a skeleton and skin matrices. The joint is rechecked
        // when there is no renderer data, or when the renderer's lastAnimUpdate differs from the
        // stamp saved last time.
        if (jointLink != null && model.skeleton != null && model.skinMatrices != null) {
            boolean jointChange = model.rendererData == null || model.rendererData.lastAnimUpdate != animUpdateStamp;
            if (jointChange) {
                if (model.rendererData != null) {
                    animUpdateStamp = model.rendererData.lastAnimUpdate;
                }
                // The joint name is resolved to an index into model.skinMatrices on each check; no
                // result is cached.
                int jointId = model.skeleton.jointNameToID(jointLink);
                Mat4x4 matrix = model.skinMatrices[jointId];
                if (jointMatrix == null) {
                    jointMatrix = new Mat4x4();
                }
                // Only a real change in the skin matrix counts as a deformation. An unchanged
                // matrix leaves localTransform and the volume caches alone.
                if (!jointMatrix.equals(matrix)) {
                    jointMatrix.set(matrix);
                    jointTransform.setMatrix(matrix);
                    deformationChange = true;
                }
            }
        } else if (jointMatrix != null) {
            jointTransform.setIdentity();
            jointMatrix = null;
            animUpdateStamp = -1;
            deformationChange = true;
        }

        if (deformationChange) {
            flags |= 0x100;
        }

        // Flags are snapshotted, then bits 0x100 to 0x800 are cleared, so each change is handled
        // exactly once. The snapshot, not the cleared value, is what gets returned.
        int meshFlags = flags;
        flags &= ~0xf00;

        // A hierarchy change (0x200), set for example by reset or onHierarchyChanged, drops every
        // cached volume.
        if ((meshFlags & 0x200) != 0) {
            volumeCache.clear();
        }

        if ((meshFlags & 0x100) != 0) {
            boolean animChange = deformationChange;
            // getKeyRange fills animRange from the keys, using the graph's key-frame node when
            // there is one, and reports whether the range changed.
            if (transformFrames != null) {
                if (animRange == null) {
                    animRange = new KeyRange<>();
                }
                AnimGraph animGraph = context.getAnimGraph();
                AnimNode animNode = animGraph != null ? animGraph.getKeyFrameNode() : null;
                animChange |= transformFrames.getKeyRange(animRange, animNode);
            } else {
                animChange |= animRange != null;
                animRange = null;
            }
            if (animChange) {
                Model.clearVolumeCachesOptional(volumeCache, true);
            }
            if (animChange) {
                // With no keys localTransform is just the joint transform. Otherwise the key value
                // from animRange is multiplied with jointTransform.
                if (animRange == null) {
                    localTransform.set(jointTransform);
                } else {
                    animRange.getValue(localTransform);
                    localTransform.multiply(jointTransform, localTransform);
                }
                // identityTransform lets getTransform and getMatrix return null. Setting
                // matrixCached to false makes the next getMatrix rebuild matrixCache.
                identityTransform = localTransform.isIdentity();
                matrixCached = false;
            }
        }

        // 0xc00 covers the visibility-changed (0x400) and culled-changed (0x800) bits set by
        // setVisible and setCulled.
        if ((meshFlags & 0xc00) != 0) {
            Model.clearVolumeCaches(volumeCache);
        }

        int geometryFlags = 0;
        for (int i = 0; i < geometries.size(); i++) {
            GeometryData geometry = geometries.get(i);
            // Back-references are refreshed on every update, so a geometry always points at the
            // model and mesh that last updated it.
            geometry.model = model;
            geometry.mesh = this;
            geometry.getMaterial();

            // The context is fetched again for each geometry instead of reusing the value read at
            // the top of update.
            context = model.getAnimationContext();
            // Like the mesh, each geometry's 0x100 and 0x200 bits are read once and then cleared.
            int geomFlags = geometry.flags;
            geometry.flags &= ~0x200;
            geometry.flags &= ~0x100;

            // Bit 0x200 on a geometry asks its renderer data to re-upload vertices.
            if ((geomFlags & 0x200) != 0 && geometry.rendererData != null) {
                geometry.rendererData.updateVtx();
            }

            boolean animChange = false;
            if ((geomFlags & 0x100) != 0) {
                if (geometry.vertexDataRange == null) {
                    geometry.vertexDataRange = new KeyRange<>();
                }
                AnimGraph animGraph = context.getAnimGraph();
                AnimNode animNode = animGraph != null ? animGraph.getKeyFrameNode() : null;
                // keyRangeFor reports whether the vertex key range changed. The morph-target
                // branch below recomputes animChange from the weights alone.
                animChange |= geometry.currentVertices.keyRangeFor(geometry.vertexDataRange, animNode);

                VertexData vertexData = geometry.getVertices();
                if (vertexData.hasMorphTargets()) {
                    MorphTargets morphTargets = vertexData.morphTargets;
                    int numTargets = morphTargets.vertexDatas.size();
                    // Per-target name and weight arrays are reallocated only when the target count
                    // differs from their length, so they persist across frames.
                    if (geometry.morphTargetNames == null
                            || geometry.morphTargetNames.length != numTargets) {
                        geometry.morphTargetNames = new String[numTargets];
                    }
                    if (geometry.morphWeights == null
                            || geometry.morphWeights.length != numTargets) {
                        geometry.morphWeights = new float[numTargets];
                    }
                    // Resizing enabled also rebuilds percents with one Percent per target name.
                    // Later loops rely on percents having the same number of entries as the name
                    // and weight arrays.
                    if (morphTargets.enabled == null
                            || morphTargets.enabled.length != numTargets) {
                        morphTargets.enabled = new boolean[numTargets];
                        morphTargets.percents.clear();
                        for (String morphName: morphTargets.vertexDatas.keySet()) {
                            morphTargets.percents.put(morphName, new Percent());
                        }
                    }
                    // The pending arrays have one slot per hardware morph target, independent of
                    // how many targets the geometry has.
                    if (geometry.pendingMorphNames == null) {
                        geometry.pendingMorphNames = new String[MorphTargets.NUM_HW_TARGETS];
                    }
                    if (geometry.pendingMorphWeights == null) {
                        geometry.pendingMorphWeights = new float[MorphTargets.NUM_HW_TARGETS];
                    }

                    String[] targetNames = geometry.morphTargetNames;
                    float[] weights = geometry.morphWeights;
                    String[] pendingNames = geometry.pendingMorphNames;
                    float[] pendingWeights = geometry.pendingMorphWeights;

                    AnimGraph morphGraph = context.getAnimGraph();
                    if (morphGraph != null) {
                        // Percents are zeroed first, so any target the graph does not set ends up
                        // with weight 0.
                        for (Percent percent: morphTargets.percents.values()) {
                            percent.set(0);
                        }
                        morphGraph.getTargets(model, morphTargets.percents);
                        int targetId = 0;
                        animChange = false;
                        // Targets are indexed by the iteration order of percents. A weight of 0 or
                        // less, or a name with no vertex data, is stored as weight 0 with a null
                        // name.
                        for (Map.Entry<String, Percent> entry: morphTargets.percents.entrySet()) {
                            String targetName = entry.getKey();
                            float weight = entry.getValue().get();
                            VertexData morphVertex = morphTargets.getTargetVertexData(targetName);
                            if (weight <= 0 || morphVertex == null) {
                                weight = 0;
                                targetName = null;
                            }
                            animChange |= weights[targetId] != weight
                                    || !Objects.equals(targetNames[targetId], targetName);
                            targetNames[targetId] = targetName;
                            weights[targetId] = weight;
                            // Zero-weight targets are marked enabled here so that the selection
                            // loop below skips them. Selected targets are also marked enabled
                            // there.
                            morphTargets.enabled[targetId] = weight == 0;
                            targetId++;
                        }

                        // Each pass picks the not-yet-enabled target with the largest weight, and
                        // the strict < keeps the lowest index on ties. For example, with room for
                        // at least three targets, weights {0.2, 0, 0.7} fill pending slot 0 with
                        // index 2 (0.7) and slot 1 with index 0 (0.2). The third pass finds
                        // nothing left and breaks.
                        if (animChange) {
                            // Keep the (at most) four strongest morph targets.
                            int currentIdx = 0;
                            int numMorphs = targetNames.length;
                            int maxEnableNum = MathFunc.min(MorphTargets.NUM_HW_TARGETS, numMorphs);
                            ActiveMorphs:
                            {
                                int activeIdx = 0;
                                for (; activeIdx < maxEnableNum; activeIdx++) {
                                    float maxWeight = 0;
                                    int maxIdx = -1;
                                    for (int j = 0; j < numMorphs; j++) {
                                        if (!morphTargets.enabled[j]
                                                && (maxIdx == -1 || maxWeight < weights[j])) {
                                            maxWeight = weights[j];
                                            maxIdx = j;
                                        }
                                    }
                                    // Stops early when no candidates remain or the best remaining
                                    // weight is 0. currentIdx then counts only the filled slots.
                                    if (maxIdx == -1 || maxWeight == 0) {
                                        break ActiveMorphs;
                                    }
                                    morphTargets.enabled[maxIdx] = true;
                                    pendingNames[activeIdx] = targetNames[maxIdx];
                                    pendingWeights[activeIdx] = maxWeight;
                                    currentIdx++;
                                }
                            }
                            // Slots past the last selected target are cleared, so targets chosen
                            // in an earlier frame do not stay active.
                            for (int idx = currentIdx; idx < MorphTargets.NUM_HW_TARGETS; idx++) {
                                pendingNames[idx] = null;
                                pendingWeights[idx] = 0;
                            }
                        }
                    } else {
                        // Without a graph every weight is forced to 0. The pending slots are
                        // cleared only if some weight or name was previously set.
                        int numMorphs = morphTargets.getNumTargets();
                        animChange = false;
                        for (int j = 0; j < numMorphs; j++) {
                            animChange |= weights[j] != 0 || targetNames[j] != null;
                            targetNames[j] = null;
                            weights[j] = 0;
                        }
                        if (animChange) {
                            Arrays.fill(pendingNames, null);
                            Arrays.fill(pendingWeights, 0);
                        }
                    }
                }
                // The renderer re-uploads morph or vertex animation only when the weights, names
                // or key range actually changed.
                if (animChange && geometry.rendererData != null) {
                    geometry.rendererData.updateAnim();
                }
                // Skinned geometries lose their cached bounds on every animation update; others
                // lose them only when animChange is true. The bounds are recomputed on demand.
                if (geometry.faceData.vertexData.hasSkinning() | animChange) {
                    geometry.boxBound = null;
                    geometry.sphereBound = null;
                    geometry.cylinderBound = null;
                    geometry.capsuleBound = null;
                    geometry.faceData.vertexData.hasSkinning();
                }
            }

            // Bit 0x1000 is left out of what geometries report to the mesh.
            geometryFlags |= geomFlags & ~0x1000;
        }
        // A vertex or animation change in any geometry invalidates the mesh's volumes, because
        // they are built from the geometries.
        if ((geometryFlags & 0x300) != 0) {
            volumeCache.clear();
        }

        int childFlags = 0;
        for (int i = 0; i < children.size(); i++) {
            childFlags |= children.get(i).update(model);
        }
        // Any dirty bit reported by a child, from 0x100 to 0x800, clears this mesh's caches too,
        // because a parent volume encloses its children.
        if ((childFlags & 0xf00) != 0) {
            Model.clearVolumeCachesAll(volumeCache);
        }

        return meshFlags | geometryFlags | childFlags;
    }

    /**
     * Marks animation and hierarchy dirty and sets the joint stamp to -1, so the next update
     * recomputes everything. Geometries and children are reset recursively.
     */
    final void reset() {
        invalidateAnimation(false);
        onHierarchyChanged();
        animUpdateStamp = -1;
        for (int i = 0; i < geometries.size(); i++) {
            geometries.get(i).reset();
        }
        for (int i = 0; i < children.size(); i++) {
            children.get(i).reset();
        }
    }

    final void releaseResources(IGL gl, boolean evict, boolean materialTextures,
                                  boolean animTextures) {
        // parent is set only by duplicate, which creates the patriarch's sharingMeshes in the same
        // step, so the map exists here. The removal takes the same lock that duplicate uses.
        if (parent != null) {
            synchronized (parent) {
                parent.sharingMeshes.remove(this);
            }
        }
        // Frees GL objects of the geometry, its face data and both the base and current vertex
        // data. The evict and texture flags are only passed down to the children.
        for (int i = 0; i < geometries.size(); i++) {
            GeometryData geometry = geometries.get(i);
            if (geometry.rendererData != null) {
                geometry.rendererData.destroy(gl);
            }
            if (geometry.getFaceData().rendererData != null) {
                geometry.getFaceData().rendererData.destroy(gl);
            }
            GeometryData.destroyRenderer(gl, geometry.getVertices());
            GeometryData.destroyRenderer(gl, geometry.currentVertices);
        }
        for (int i = 0; i < children.size(); i++) {
            children.get(i).releaseResources(gl, evict, materialTextures, animTextures);
        }
    }

    /**
     * Writes the layout that read and GeometryData.read consume, so both must change together.
     * Strings are written as indices from strings.indexOf, so every name, material string and
     * joint link must already be in the table.
     */
    final void write(ByteOutputStream out, Array<String> strings) throws IOException {
        final byte version = 1;
        out.writeByte(version);
        out.writeInt(strings.indexOf(name));

        int numGeometries = geometries.size();
        out.writeInt(numGeometries);
        for (int i = 0; i < numGeometries; i++) {
            GeometryData geometry = geometries.get(i);

            // GeometryData
            out.writeByte((byte) 2);

            // FaceData
            FaceData faceData = geometry.faceData;
            out.writeByte((byte) 0);

            // Faces
            Faces faces = faceData.faces;
            out.writeByte((byte) 0);
            out.writeInt(faces.numFaces);
            out.writeInts(faces.indices, 0, faces.indices.length);

            // VertexData
            faceData.vertexData.write(out, strings);

            out.writeFloat(faceData.tangentOrientation);

            // MaterialKey
            if (geometry.materialKey == null) {
                out.writeByte((byte) 0);
            } else {
                Class keyType = geometry.materialKey.getClass();
                if (keyType == Integer.class) {
                    out.writeByte((byte) 1);
                    out.writeInt((Integer) geometry.materialKey);
                } else if (keyType == String.class) {
                    out.writeByte((byte) 2);
                    out.writeInt(strings.indexOf((String) geometry.materialKey));
                } else if (keyType == AssetKey.class) {
                    out.writeByte((byte) 3);
                    out.writeInt(strings.indexOf(((AssetKey) geometry.materialKey).name));
                } else {
                    throw new IllegalArgumentException();
                }
            }

            out.writeInt(geometry.flags);

            // Each optional collision shape is written as a boolean presence flag, followed by its
            // data only when present.
            Model.writeBoolean(out, geometry.boxShape != null);
            if (geometry.boxShape != null) {
                Model.writeBox(out, geometry.boxShape);
            }

            Model.writeBoolean(out, geometry.sphereShape != null);
            if (geometry.sphereShape != null) {
                Model.writeSphere(out, geometry.sphereShape);
            }

            Model.writeBoolean(out, geometry.cylinderShape != null);
            if (geometry.cylinderShape != null) {
                Model.writeCylinder(out, geometry.cylinderShape);
            }

            Model.writeBoolean(out, geometry.capsuleShape != null);
            if (geometry.capsuleShape != null) {
                Model.writeCapsule(out, geometry.capsuleShape);
            }
        }

        // A null key list is written as count 0, which read turns back into a null
        // transformFrames.
        int numTransformKeys = transformFrames == null ? 0 : transformFrames.size();
        out.writeInt(numTransformKeys);
        if (numTransformKeys > 0) {
            KeyFrame.write(out, transformFrames, Transform.class);
        }

        int numChilds = children.size();
        out.writeInt(numChilds);
        for (int i = 0; i < numChilds; i++) {
            children.get(i).write(out, strings);
        }

        out.writeInt(flags);
        Model.writeBoolean(out, jointLink != null);
        if (jointLink != null) {
            out.writeInt(strings.indexOf(jointLink));
        }
    }

    /**
     * Collects into a set, so key times shared by the transform, morph data or children are stored
     * once.
     */
    final void listKeyTimes(Set<Float> times, Animation animation) {
        if (transformFrames != null) {
            transformFrames.listKeyTimes(times, animation);
        }
        for (int i = 0; i < geometries.size(); i++) {
            VertexData vertexData = geometries.get(i).getVertices();
            if (vertexData.morph != null) {
                vertexData.morph.listKeyTimes(times, animation);
            }
        }
        for (int i = 0; i < children.size(); i++) {
            children.get(i).listKeyTimes(times, animation);
        }
    }

    // Invalidates animated transforms and geometries; returns whether any part is animated.
    final boolean invalidateAnimatedParts() {
        boolean animated = false;
        if (transformFrames != null) {
            invalidateAnimation(false);
            animated = true;
        }
        for (int i = 0; i < geometries.size(); i++) {
            GeometryData geometry = geometries.get(i);
            VertexData vertexData = geometry.faceData.vertexData;
            // Skinned, morphed or morph-target geometries are marked dirty so that the next update
            // reprocesses their vertex animation.
            if (vertexData.hasSkinning() || vertexData.hasMorphing() || vertexData.hasMorphTargets()) {
                geometry.markGeometryDirty();
                animated = true;
            }
        }
        for (int i = 0; i < children.size(); i++) {
            animated |= children.get(i).invalidateAnimatedParts();
        }
        return animated;
    }

    @Override
    public final void addChild(Mesh child) {
        // Rejects adding a mesh as its own direct child.
        if (child == this) {
            throw new IllegalArgumentException();
        }
        children.add(child);
    }

    public final void addGeometry(GeometryData geometry) {
        geometries.add(geometry);
    }

    /**
     * Issues no GL calls; it only tells each renderer object and vertex data that the context is
     * gone. Children are handled recursively.
     */
    final void handleContextLost() {
        for (int i = 0; i < geometries.size(); i++) {
            GeometryData geometry = geometries.get(i);
            Renderer.onContextLost(geometry.rendererData);
            Renderer.onContextLost(geometry.getFaceData().rendererData);
            GeometryData.contextLost(geometry.getVertices());
            GeometryData.contextLost(geometry.currentVertices);
        }
        for (int i = 0; i < children.size(); i++) {
            children.get(i).handleContextLost();
        }
    }

    @Override
    public final int compareTo(Mesh other) {
        // Orders meshes by name, so both names must be non-null or String.compareTo throws.
        return name.compareTo(other.name);
    }

    @Override
    public final void destroy(IGL gl) {
        // Releases GL resources with all eviction and texture options off.
        releaseResources(gl, false, false, false);
    }

    public final Mesh duplicate(boolean childs, boolean geometryData,
                                  boolean forceDeepCopy) {
        // The copy first shares every array and the key list by reference. Later steps replace
        // geometries and children with new arrays where requested.
        Mesh copy = new Mesh();
        copy.name = name;
        copy.jointLink = jointLink;
        copy.geometries = geometries;
        copy.transformFrames = transformFrames;
        copy.children = children;
        copy.flags = flags;

        // Each geometry goes through copyIfDynamic, and the copy's animation state is cleared so
        // its first update recomputes the transform.
        if (geometryData) {
            copy.animRange = null;
            copy.invalidateAnimation(false);
            Array<GeometryData> oldGeometries = copy.geometries;
            copy.geometries = new Array<>(oldGeometries.size());
            for (GeometryData srcGeometry: oldGeometries) {
                copy.geometries.add(srcGeometry.copyIfDynamic(forceDeepCopy));
            }
            copy.deepCopied = forceDeepCopy;
        }
        // The children array is always new. With childs false it holds the same child objects, so
        // changes to those children show in both trees.
        Array<Mesh> oldChildren = copy.children;
        copy.children = new Array<Mesh>(oldChildren.size());
        for (Mesh srcChild: oldChildren) {
            Mesh dstChild = childs ? srcChild.duplicate(childs, geometryData, forceDeepCopy) : srcChild;
            copy.addChild(dstChild);
        }

        // Only copies with their own geometry array are registered. They go under the patriarch
        // (this mesh's parent if it is itself a copy, otherwise this mesh), so registration stays
        // one level deep. For example, duplicating a copy registers the new mesh under the
        // original.
        if (copy.geometries != geometries) {
            Mesh patriarch = parent != null ? parent : this;
            copy.parent = patriarch;
            synchronized (patriarch) {
                if (patriarch.sharingMeshes == null) {
                    patriarch.sharingMeshes = new WeakHashMap<>();
                }
                patriarch.sharingMeshes.put(copy, null);
            }
        }
        return copy;
    }

    @Override
    public final Mesh getChild(int id) {
        return children.get(id);
    }

    public final Array<Mesh> getChilds() {
        return children;
    }

    @Override
    public final Iterable<? extends ICullable> getCullableNodes() {
        // Avoids building a concatenated iterable when one side is empty.
        return children.isEmpty()
                ? geometries
                : geometries.isEmpty()
                ? children
                : Iterables.concat(children, geometries);
    }

    public final Array<GeometryData> getGeometries() {
        return geometries;
    }

    public final String getLinkToJoint() {
        return jointLink;
    }

    /**
     * matrixCached true means matrixCache already matches localTransform. update sets it back to
     * false whenever the transform changes. A null result means identity.
     */
    public final Mat4x4 getMatrix() {
        if (identityTransform) {
            return null;
        }
        if (matrixCached) {
            return matrixCache;
        }
        matrixCached = true;
        localTransform.getMatrix(matrixCache);
        return matrixCache;
    }

    @Override
    public final Mat4x4 getMatrix(Mat4x4 out) {
        // For identity, out is set to identity but null is returned, so callers can tell identity
        // apart from a real matrix.
        Mat4x4 matrix = getMatrix();
        if (matrix == null) {
            out.setIdentity();
            return null;
        }
        out.set(matrix);
        return out;
    }

    @Override
    public final int getNumChilds() {
        return children.size();
    }

    public final int getNumFaces() {
        // Sums face counts over this mesh's own geometries only; children are not included.
        int total_faces = 0;
        for (int i = 0; i < geometries.size(); i++) {
            total_faces += geometries.get(i).getFaceData().getNumFaces();
        }
        return total_faces;
    }

    public final int getNumGeometries() {
        return geometries.size();
    }

    public final int getNumIndices() {
        int num_indices = 0;
        for (int i = 0; i < geometries.size(); i++) {
            num_indices += geometries.get(i).getFaceData().getNumIndices();
        }
        return num_indices;
    }

    public final int getNumVertices() {
        int num_vertices = 0;
        for (int i = 0; i < geometries.size(); i++) {
            num_vertices += geometries.get(i).getFaceData().getNumVertices();
        }
        return num_vertices;
    }

    public final Transform getTransform() {
        // Returns the live localTransform, not a copy, so callers must not modify it.
        return identityTransform ? null : localTransform;
    }

    @Override
    public final Transform getTransform(Transform out) {
        Transform transform = getTransform();
        if (transform == null) {
            out.setIdentity();
            return null;
        }
        out.set(transform);
        return out;
    }

    public final KeyFrame<Transform> getTransforms() {
        return transformFrames;
    }

    @Override
    public final IVolume<?> getVolume(int flags) {
        // Volumes default to the BOX type. For a leaf mesh the sub-object and non-culled options
        // are dropped, so equivalent requests share one cache slot.
        flags = VolumeOptions.withDefaultType(flags, VolumeType.BOX);
        if (children.isEmpty()) {
            flags = VolumeOptions.withoutSubObjectsFlag(
                    VolumeOptions.withoutNonCulledFlag(flags));
        }

        boolean nonCulledFlag = VolumeOptions.hasNonCulledFlag(flags);
        boolean visibleFlag = VolumeOptions.hasVisibleFlag(flags);
        // With the visible option, a hidden mesh has no volume; with the non-culled option, a
        // culled mesh has none.
        if (visibleFlag && !isVisible() || nonCulledFlag && isCulled()) {
            return null;
        }

        // transformed means the mesh has a non-identity transform and the caller did not ask for
        // an oriented result. When the 0x10000000 option is also set, the builder computes the
        // oriented volume directly.
        boolean minimealFlag = (flags & 0x10000000) != 0;
        boolean transformed = !identityTransform && !VolumeOptions.hasOrientedFlag(flags);
        boolean oriented = transformed && minimealFlag;
        boolean skipChildren = !VolumeOptions.hasSubObjectsFlag(flags);

        int cacheId = Model.volumeCacheIndex(flags, oriented, nonCulledFlag, visibleFlag, skipChildren);
        IVolume volume = volumeCache.get(cacheId);
        if (volume == null) {
            volume = volumeCache.set(cacheId, VolumeBuilder.computeMeshVolume(flags, this, minimealFlag,
                    oriented, skipChildren, visibleFlag, nonCulledFlag));
        }

        // Otherwise the untransformed volume is wrapped with the current matrix, and the wrapper
        // is also stored under the oriented cache index.
        if (transformed && !oriented) {
            cacheId = Model.volumeCacheIndex(flags, true, nonCulledFlag, visibleFlag, skipChildren);
            volume = volumeCache.set(cacheId, OrientedVolume.of(volume, getMatrix()));
        }
        return volume;
    }

    @Override
    public final boolean isCulled() {
        return (flags & 0x40) != 0;
    }

    public final boolean isDrawBoundingVolume() {
        return (flags & 0x80) != 0;
    }

    public final boolean isLinkedToJoint() {
        return jointLink != null;
    }

    @Override
    public final boolean isVisible() {
        return (flags & 0x20) != 0;
    }

    public final boolean isVisibleAndNotCulled() {
        // True only when the visible bit (0x20) is set and the culled bit (0x40) is clear.
        return (flags & 0x60) == 32;
    }

    public final void onAnimationChanged() {
        invalidateAnimation(true);
    }

    public final void onHierarchyChanged() {
        flags |= 0x200;
    }

    public final boolean removeChild(Mesh child) {
        return children.remove(child);
    }

    public final boolean removeGeometry(GeometryData geometry) {
        return geometries.remove(geometry);
    }

    public final Array<Mesh> setChilds(Array<Mesh> nodes) {
        Array<Mesh> oldChildren = children;
        children = nodes != null ? nodes : new Array<>(0);
        return oldChildren;
    }

    @Override
    public final void setCulled(boolean value) {
        // Only an actual change sets 0x800, which makes the next update clear the volume caches.
        if ((flags & 0x40) != 0 != value) {
            if (value) {
                flags |= 0x40;
            } else {
                flags &= ~0x40;
            }
            flags |= 0x800;
        }
    }

    public final void setDrawBoundingVolume(boolean drawVolume) {
        if (drawVolume) {
            flags |= 0x80;
        } else {
            flags &= ~0x80;
        }
    }

    public final Array<GeometryData> setGeometries(Array<GeometryData> newGeometries) {
        Array<GeometryData> oldGeometries = geometries;
        // A null argument becomes an empty array; the previous array is returned to the caller.
        geometries = newGeometries != null ? newGeometries: new Array<>(0);
        return oldGeometries;
    }

    public final void setLinkToJoint(String jointName) {
        jointLink = jointName;
    }

    @Override
    public final void setTransform(Transform newTransform) {
        // The transform becomes a single key at time 0. Passing null removes all keys, so after
        // the next update only the joint transform, or identity, remains.
        if (newTransform != null) {
            KeyFrame<Transform> newFrames = new KeyFrameTransform(1);
            newFrames.insert(0, newTransform);
            setTransforms(newFrames);
        } else {
            setTransforms(null);
        }
    }

    public final void setTransforms(KeyFrame<Transform> newKeyFrame) {
        transformFrames = newKeyFrame;
        // Passing true resets the animation range, so the new keys are used even if the old range
        // would have matched.
        invalidateAnimation(true);
    }

    public final void setVisible(boolean visible) {
        // Only an actual change sets 0x400, so the next update clears the volume caches.
        if ((flags & 0x20) != 0 != visible) {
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
        return name;
    }

    @Override
    public final void transform(Transform transform) {
        // With no keys the transform becomes the only key. Otherwise every existing key is
        // multiplied by it through KeyFrameTransform.multiply.
        if (transformFrames == null) {
            transformFrames = new KeyFrame<>(1);
        }
        if (transformFrames.isEmpty()) {
            transformFrames.insert(0, transform);
        } else {
            KeyFrameTransform.multiply(transformFrames, transform, false);
        }
        invalidateAnimation(true);
    }

    @Deprecated
    public final void useTangents(boolean[] meshMask) {
        // For each geometry selected by meshMask, builds tangents from positions, normals and
        // texture coordinates. If its faces disagree on tangent handedness, the geometry is split
        // into two that share its vertex data.
        TangentCalculator tangentCalculator = new TangentCalculator();
        Array<GeometryData> splitGeometries = new Array<>(2);
        boolean change = false;

        // Mask entries beyond the geometry count are ignored, as are geometries beyond the mask's
        // length.
        for (int geometryId = 0, l = MathFunc.min(getNumGeometries(), meshMask.length); geometryId < l; geometryId++) {
            if (!meshMask[geometryId]) {
                continue;
            }
            GeometryData geometry = getGeometries().get(geometryId);
            splitGeometries.clear();

            VertexData vertexData = geometry.getVertices();
            Vec3Array positions = vertexData.positions;
            Vec3Array normals = vertexData.normals;
            Vec2Array texCoords = vertexData.texCoords;
            if (positions != null && texCoords != null && normals != null) {
                Faces faces = geometry.getFaceData().faces;
                int numFaces = faces.getNumFaces();
                int numVertices = positions.length;
                int[] indices = new int[3];

                Vec3Array tangents;
                if (vertexData.tangents == null) {
                    tangents = new Vec3Array(numVertices);
                } else {
                    // Existing tangents with a nonzero orientation are treated as already
                    // processed and skipped. Otherwise only the tangents of vertices used by faces
                    // are zeroed before they are accumulated again.
                    if (geometry.getFaceData().tangentOrientation != 0) {
                        continue;
                    }
                    tangents = vertexData.tangents;
                    for (int i = 0; i < numFaces; i++) {
                        faces.get(i, indices);
                        for (int vertexId = 0; vertexId < 3; vertexId ++) {
                            tangents.setZero(indices[vertexId]);
                        }
                    }
                }

                Vec3 tangent = new Vec3();
                Vec3 bitangent = new Vec3();
                Vec3 normal = new Vec3();
                Vec3 cross = new Vec3();
                boolean[] faceOrientations = new boolean[numFaces];
                int numBadFaces = 0;
                int numGoodFaces = 0;
                for (int i = 0; i < numFaces; i++) {
                    faces.get(i, indices);

                    // The three corner positions are loaded into the calculator's own tangent,
                    // bitangent and normal vectors, which serve as scratch space for the face
                    // normal.
                    Vec3 a = tangentCalculator.tangent;
                    Vec3 b = tangentCalculator.bitangent;
                    Vec3 c = tangentCalculator.normal;
                    positions.get(indices[0], a);
                    positions.get(indices[1], b);
                    positions.get(indices[2], c);

                    // The face normal is (b - a) × (c - a), normalized, computed from the
                    // positions alone.
                    normal.cross(b.subtract(a, b), c.subtract(a, c));
                    normal.normalize();
                    tangentCalculator.computeTangents(positions, texCoords, indices, tangent, bitangent);

                    // A face is good when (T × B) · N ≥ 0, meaning its UV handedness matches its
                    // winding. Each face's tangent is added to all three of its vertices.
                    boolean good = cross.cross(tangent, bitangent).dot(normal) >= 0;
                    if (good) {
                        numGoodFaces++;
                    } else {
                        numBadFaces++;
                    }
                    faceOrientations[i] = good;

                    for (int vertexId = 0; vertexId < 3; vertexId++) {
                        tangents.add(indices[vertexId], tangent);
                    }
                }
                // A split happens only when both handedness groups occur and the vertex data is
                // not marked physic.
                boolean splitGeometry = numBadFaces > 0 && numGoodFaces > 0 && !vertexData.physic;
                if (splitGeometry) {
                    Log.printf("Split tangents: %d/%d\n", numBadFaces, numGoodFaces);

                    Face face = new Face();
                    Faces goodFaces = new Faces(numGoodFaces);
                    Faces badFaces = new Faces(numBadFaces);
                    int goodFace = 0;
                    int badFace = 0;
                    // Faces are copied in their original order into the good and bad sets, whose
                    // sizes match the two counters exactly.
                    for (int i = 0; i < faces.getNumFaces(); i++) {
                        faces.get(i, face);
                        if (faceOrientations[i]) {
                            goodFaces.set(goodFace, face);
                            goodFace++;
                        } else {
                            badFaces.set(badFace, face);
                            badFace++;
                        }
                    }
                    // Both new geometries share the original vertex data. The bad faces get
                    // orientation -1 and the good faces +1, and the bad geometry comes first in
                    // splitGeometries.
                    FaceData badFaceData = new FaceData(badFaces, geometry.getVertices());
                    badFaceData.tangentOrientation = -1;
                    splitGeometries.add(geometry.with(badFaceData));

                    FaceData goodFaceData = new FaceData(goodFaces, geometry.getVertices());
                    goodFaceData.tangentOrientation = 1;
                    splitGeometries.add(geometry.with(goodFaceData));

                } else {
                    // Without a split the majority decides, and a tie gives -1. For example, 3
                    // good and 3 bad faces on physic vertex data give -1.
                    geometry.getFaceData().tangentOrientation = numGoodFaces > numBadFaces ? 1 : -1;
                }

                GeometryData changedGeometry;
                if (splitGeometry) {
                    changedGeometry = geometry;
                    for (int geomId = 0; geomId < 2; geomId++) {
                        changedGeometry = splitGeometries.get(geomId);
                        Faces geometryFaces = changedGeometry.getFaceData().faces;
                        numFaces = geometryFaces.getNumFaces();
                        boolean firstSplit = geomId == 0;
                        indices = new int[3];

                        tangent = new Vec3();
                        numFaces = geometryFaces.getNumFaces();
                        // The first pass (bad faces) zeroes every tangent. The second pass zeroes
                        // only the good faces' vertices before adding to them, so vertices used by
                        // both groups end up with good-face tangents.
                        if (firstSplit) {
                            tangents.setZero();
                        } else {
                            for (int i = 0; i < numFaces; i++) {
                                geometryFaces.get(i, indices);
                                for (int vertexId = 0; vertexId < 3; vertexId++) {
                                    tangents.setZero(indices[vertexId]);
                                }
                            }
                        }
                        for (int i = 0; i < numFaces; i++) {
                            geometryFaces.get(i, indices);
                            tangentCalculator.computeTangents(positions, texCoords, indices, tangent, null);

                            for (int vertexId = 0; vertexId < 3; vertexId++) {
                                tangents.add(indices[vertexId], tangent);
                            }
                        }
                        // orthogonalizeNormals runs over all vertices after each pass. The arrays
                        // are shared by both split geometries.
                        TangentCalculator.orthogonalizeNormals(numVertices, normals, tangents);
                    }

                } else {
                    TangentCalculator.orthogonalizeNormals(numVertices, normals, tangents);
                    changedGeometry = geometry;
                }
                // The tangent array is stored on the shared vertex data, and onVerticesChanged is
                // called on the last geometry handled, which is the good half when the geometry
                // was split.
                vertexData.tangents = tangents;
                changedGeometry.onVerticesChanged(splitGeometry);
            }

            // The bad half takes the original geometry's slot and the good half is appended. The
            // original's renderer data is then released because it is no longer in the list.
            if (splitGeometries.size() == 2) {
                GeometryData badFaceData = splitGeometries.get(0);
                GeometryData goodFaceData = splitGeometries.get(1);
                getGeometries().set(geometryId, badFaceData);
                addGeometry(goodFaceData);
                change = true;

                geometry.releaseRendererData();
            }
        }

        // Copies registered by duplicate rebuild their geometry lists from their patriarch's
        // now-changed list. They use their own deepCopied setting, and then release and clear
        // their old geometries.
        if (change && sharingMeshes != null) {
            for (Mesh sharedMesh : sharingMeshes.keySet()) {
                if (this == sharedMesh) {
                    continue;
                }
                Mesh patriarch = sharedMesh.parent;
                if (patriarch == null) {
                    // Every registered copy was given a parent by duplicate, so a missing parent
                    // means the registry is in an unexpected state.
                    throw new IllegalStateException();
                }
                Array<GeometryData> oldGeometries = sharedMesh.geometries;
                Array<GeometryData> newGeometries = patriarch.geometries;
                // A copy still sharing its patriarch's array already sees the change and is left
                // alone.
                if (oldGeometries != newGeometries) {
                    boolean deepCopy = sharedMesh.deepCopied;
                    sharedMesh.geometries = new Array<>(newGeometries.size());
                    for (int i = 0; i < newGeometries.size(); i++) {
                        GeometryData srcGeometry = newGeometries.get(i);
                        sharedMesh.geometries.add(srcGeometry.copyIfDynamic(deepCopy));
                    }
                    for (GeometryData geometry : oldGeometries) {
                        geometry.releaseRendererData();
                    }
                    oldGeometries.clear();
                }
            }
        }
    }
}
