/*
 * Holds one node of a model tree: meshes grouped by level of detail, child models, materials,
 * animations, an optional skeleton and key-framed transforms, plus a bit field of render and
 * pending-update flags. Setters and animation steps only raise pending bits; update runs
 * updateAnimations down the tree and then applyUpdates, which consumes those bits, rebuilds joint
 * and skin matrices, evaluates the transform key range and drops cached volumes. getMatrix,
 * getTransform and getVolume read that derived state, calling update(0) first when a transform
 * update is pending. read and write carry a whole hierarchy through a binary stream that shares
 * one name table per model, and copyInternal builds copies that share or duplicate parts by
 * reference.
 */
package com.ixledex.model;

import com.ixledex.IxleDex;
import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.animation.KeyRange;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.material.IMaterial;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.model.asset.AssetKey;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.HwData;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.util.Array;
import com.ixledex.util.ITree;
import com.ixledex.util.IndexedCache;
import com.ixledex.util.Iterables;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.ILod;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.io.IOException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import app.render.VolumeBuilder;

/**
 * A model is an instance of zero, one or multiple {@link Mesh meshes} and zero or multiple sub
 * models.<br>
 * Meshes of a model can have different {@link #getNumLodLevels() levels of detail}.<br>
 * A model can have multiple {@link Animation}s but only one {@link Skeleton} and one
 * {@link Transform} trajectory.
 */
public final class Model implements ITransformable, IDestroyable, ITree<Model>, ICullableNode, ILod, Cloneable, Comparable<Model> {

    /**
     * Flag bits packed into flags. The face-culling bits are set per model and can be pushed down
     * to children. Receive-light and two-sided only matter while reading, where read moves them
     * onto the material surfaces and then clears them.
     */
    private static final int FLAG_CULL_BACK_FACE = 0x1;
    private static final int FLAG_CULL_FRONT_FACE = 0x2;
    private static final int FLAG_RECEIVE_LIGHT = 0x4;
    private static final int FLAG_TWO_SIDED = 0x8;

    /**
     * Visible is the only bit the constructor sets; culled is raised through setCulled and
     * draw-bounds only through setDrawBoundingVolume.
     */
    private static final int FLAG_VISIBLE = 0x20;
    private static final int FLAG_CULLED = 0x40;
    private static final int FLAG_DRAW_BOUNDS = 0x80;

    /**
     * Pending update of the model transform from the key frame transforms.
     */
    private static final int FLAG_UPDATE_TRANSFORM = 0x100;

    /**
     * Pending rebuild of joint and skin matrices and of the whole volume cache; raised by
     * onHierarchyChanged and consumed by applyUpdates.
     */
    private static final int FLAG_UPDATE_ANIMATION = 0x200;

    /**
     * Raised only when setVisible actually flips the visible bit, so applyUpdates drops just the
     * cache slots that were built with visibility or culling filters.
     */
    private static final int FLAG_VISIBLE_CHANGED = 0x400;

    /**
     * Counterpart of FLAG_VISIBLE_CHANGED, raised only when setCulled actually flips the culled
     * bit.
     */
    private static final int FLAG_CULLED_CHANGED = 0x800;


    /**
     * Index of a cached volume for the given volume options and filters.
     */
    static int volumeCacheIndex(int options, boolean useBase, boolean nonCulled, boolean visible, boolean skipChildren) {
        // Packs volume type, base flag and filter combination into one cache slot: the type gives
        // 0 to 3, useBase adds 4 and the filter combination picks a block of 8. A sphere with
        // useBase and only nonCulled gives 1 + 4 + 1 * 8 = 13; the highest is a capsule with
        // useBase and both filters, 3 + 4 + 4 * 8 = 39, which fits the 40 slots made in the
        // constructor.
        int typeIndex = VolumeOptions.isOfType(options, VolumeType.SPHERE) ? 1 : VolumeOptions.isOfType(options, VolumeType.CYLINDER) ? 2 : VolumeOptions.isOfType(options, VolumeType.CAPSULE) ? 3 : 0;
        // The filters are tested in order: nonCulled with visible wins, then nonCulled alone, then
        // visible alone, and skipChildren counts only when neither of the other filters is set.
        return (useBase ? 4 : 0) + typeIndex +
                (nonCulled && visible ? 4 : nonCulled ? 1 : visible ? 2 : skipChildren ? 3 : 0) * 8;
    }


    /**
     * The {@link Model}'s animation context.
     */
    private AnimationContext animationContext;

    /**
     * The {@link Model name}. Used as identifier of a model.
     */
    public String name;

    /**
     * True if this model has been loaded from a `.md3` file. Such child models follow the
     * animation context of their parent.
     */
    public boolean md3;

    /**
     * The skeleton (if the {@link Model} is animated).
     */
    public Skeleton skeleton;

    /**
     * Absolute joint matrices of the skeleton.
     */
    public Mat4x4[] skeletonAbsoluteMatrices;

    /**
     * Skin deformation matrices. Matrices which represent the transformation of each joint to the pose
     * position.
     */
    public Mat4x4[] skinMatrices;

    /**
     * The {@link IMaterial}s.
     */
    private Array<MaterialStandard> materials;

    /**
     * Asset manager of this model; the constructor rejects null, assignAssets replaces it down the
     * tree, read hands it to children and materials, and getMaterial resolves AssetKey materials
     * through its material map.
     */
    public AssetManager assets;


    /**
     * The models {@link Mesh}es, grouped by level of detail.
     */
    private Array<Array<Mesh>> meshLevels;

    /**
     * All {@link Animation}s which can be applied to the model.
     */
    private Array<Animation> animations;

    /**
     * All {@link MorphMotion}s which can be applied to the model.
     */
    private final Array<MorphMotion> morphMotions;

    /**
     * The children models.
     */
    private Array<Model> children;

    /**
     * Model flags.
     */
    private int flags;

    /**
     * Computed bounding volumes, stored by the slot from volumeCacheIndex; the clearVolumeCaches
     * helpers drop selected slots, and applyUpdates clears all of them when animation, transform
     * or a descendant changes.
     */
    private final IndexedCache<IVolume> volumeCache;

    /**
     * Renderer specific data.
     */
    public HwData rendererData;

    /**
     * The transformation matrix (i.e. world matrix of this model).
     */
    private final Mat4x4 matrix;

    /**
     * True, if {@link #matrix} is computed.
     */
    private boolean matrixCached;

    /**
     * The current transformation of this model.
     */
    private final Transform transform;

    /**
     * True, if {@link #transform} is the identity transformation.
     */
    private boolean transformIsIdentity;

    /**
     * Key transformations.
     */
    private KeyFrame<Transform> transforms;

    /**
     * Key range currently selected from transforms for the active key frame node; null when the
     * model has no transforms, and evaluated into transform whenever it changes.
     */
    private KeyRange<Transform> keyRange;

    /**
     * The level of detail distance.
     */
    private float lodDistance = IxleDex.get().getDefaultLodDistance();

    /**
     * Level of detail whose meshes are updated, culled and listed for animation keys; setLodLevel
     * stores it without a range check, and it is used directly as an index into meshLevels.
     */
    private int lodLevel;

    /**
     * Default model constructor.
     *
     * @param assets
     *         a non null {@link AssetManager}
     */
    public Model(AssetManager assets) {
        // A null manager is rejected here because initialize, material lookup and child reading
        // all go through it.
        if (assets == null)
            throw new IllegalArgumentException();

        // --- attributes ---
        this.assets = assets;

        this.md3 = false;
        // Collections start empty rather than null so the loops over materials, children and
        // animations need no null checks; meshLevels starts with one empty level so getMeshes()
        // and level 0 exist before any mesh is added.
        this.materials = new Array<>(0);
        this.meshLevels = new Array<>(4);
        this.meshLevels.add(new Array<>(0)); // default mesh level
        this.children = new Array<>(0);
        this.animations = new Array<>(0);
        this.morphMotions = new Array<>();

        // A new model is visible, not culled and has no pending bits yet; initialize raises the
        // pending ones.
        this.flags = FLAG_VISIBLE;

        // Forty slots, one for each index volumeCacheIndex can return, 0 through 39.
        this.volumeCache = new IndexedCache<>(2 * 4 * 5);

        this.matrix = new Mat4x4();
        this.matrixCached = false;
        this.transform = new Transform();
        // Identity until a key range is evaluated, so getMatrix and getTransform return null for a
        // fresh model.
        this.transformIsIdentity = true;

        // --- initialize ---
        initialize();
    }


    /**
     * Applies pending animation and transform updates to this model and its children.
     *
     * @return the pending flags merged with the changes reported by meshes and children
     */
    private int applyUpdates(Model parent) {
        // Collects the bits reported by meshes and children so the caller can see changes anywhere
        // below this model.
        int renew = 0; // changed ?

        // The pending bits are read into a snapshot and cleared before any work, so a bit raised
        // again while this pass runs stays set for the next pass instead of being lost.
        int flags = this.flags;
        this.flags &= ~(FLAG_UPDATE_ANIMATION | FLAG_UPDATE_TRANSFORM | FLAG_VISIBLE_CHANGED | FLAG_CULLED_CHANGED);

        // --- animation context update ---
        if ((flags & FLAG_UPDATE_ANIMATION) != 0) {
            // --- model cache clear ---
            volumeCache.clear();

            // --- joint absolute transforms update ---
            if (this.skeleton != null) {
                Skeleton skeleton = this.skeleton;
                JointMotion bindPose = skeleton.getBindPose();
                // Falls back to getAnimationContext, which creates the context when none exists
                // yet.
                AnimationContext animationContext = this.animationContext == null ? getAnimationContext() : this.animationContext;
                // The buffers below are sized by the bind pose's joint count and reallocated only
                // when that count changes, so steady frames reuse the same arrays.
                int n = bindPose.getNumJoints();

                // --- check local transform buffers (allocation) ---
                if (skeleton.localTransforms == null || skeleton.localTransforms.length != n) {
                    skeleton.localTransforms = new Transform[n];
                    for (int i = 0; i < n; i++)
                        skeleton.localTransforms[i] = new Transform();
                }
                if (skeleton.absoluteTransforms == null || skeleton.absoluteTransforms.length != n) {
                    skeleton.absoluteTransforms = new Transform[n];
                    for (int i = 0; i < n; i++)
                        skeleton.absoluteTransforms[i] = new Transform();
                }

                // --- check skin matrix array buffers (allocation) ---
                if (this.skinMatrices == null || this.skinMatrices.length != n) {
                    // Skin and absolute matrices belong to the model, while the skeleton can be
                    // shared; copies made with clearRuntime have these arrays nulled and get fresh
                    // ones here.
                    this.skinMatrices = Mat4x4.allocate(n);
                }
                if (this.skeletonAbsoluteMatrices == null || this.skeletonAbsoluteMatrices.length != n) {
                    this.skeletonAbsoluteMatrices = Mat4x4.allocate(n);
                }
                Mat4x4[] skinMatrices = this.skinMatrices;
                Mat4x4[] skeletonAbsoluteMatrices = this.skeletonAbsoluteMatrices;

                // --- compute skeleton local transforms ---
                AnimGraph animGraph = animationContext.getAnimGraph();
                // The animation graph fills the local joint transforms; with no graph, or when
                // getPose reports no pose, the bind pose's relative keys at time 0 are used
                // instead.
                if (animGraph == null || !animGraph.getPose(this, skeleton.localTransforms))
                    bindPose.getRelativeKeys(skeleton.localTransforms, 0.0f);
                Transform[] localTransforms = skeleton.localTransforms;

                // --- compute absolute transforms ---
                Mat4x4 hm = MemoryAllocator.allocMat();
                // Each joint's absolute matrix is its local matrix multiplied by its parent's
                // absolute matrix from this same pass, so a parent has to come before its children
                // in joints; a parent listed later would contribute its matrix from the previous
                // pass. hm is a pooled scratch matrix and is returned to the allocator after the
                // loop.
                n = bindPose.joints.length;
                boolean changed = false;
                for (int i = 0; i < n; i++) {
                    Joint joint = bindPose.joints[i];
                    localTransforms[i].getMatrix(hm);
                    if (joint.parent >= 0) {
                        hm.multiply3x4(skeletonAbsoluteMatrices[joint.parent], hm);
                    }

                    Mat4x4 mat = skeletonAbsoluteMatrices[i];
                    // Once one joint differs, changed stays true and every later matrix is copied
                    // without comparing; when nothing differs, the skin matrices and renderer data
                    // are left untouched.
                    if (changed || !mat.equals(hm)) {
                        mat.set(hm);
                        changed = true;
                    }
                }
                MemoryAllocator.free(hm);

                // --- update renderer data ---
                if (changed) {
                    // Skin matrix i is absolute matrix i times the inverse bind pose matrix of
                    // joint i; the renderer is told to update only after all of them are
                    // recomputed.
                    for (int i = 0, t = skinMatrices.length; i < t; i++) {
                        Mat4x4 m = skeletonAbsoluteMatrices[i];
                        skinMatrices[i].multiply3x4(m, skeleton.bindPoseMatrixInvs[i]);
                    }
                    if (this.rendererData != null)
                        this.rendererData.updateAnim();
                }
            } else {
                // Without a skeleton there is nothing to skin, so the skin matrices are dropped.
                this.skinMatrices = null;
            }
        }

        // --- model transform update ---
        if ((flags & FLAG_UPDATE_TRANSFORM) != 0) {
            // --- update key range ---
            boolean keyRangeChanged = false;
            // The key range object is created lazily and then reused; getKeyRange reports whether
            // the selected range changed for the current key frame node.
            if (this.transforms != null) {
                if (this.keyRange == null)
                    this.keyRange = new KeyRange<>();
                // A child read from md3 follows its parent's animation context, so when updated
                // through a parent it selects keys with the parent's graph; updated directly with
                // no parent it uses its own context.
                AnimationContext aCtx = this.md3 && parent != null ? parent.animationContext : this.animationContext;
                AnimGraph animGraph = aCtx.getAnimGraph();
                AnimNode animNode = animGraph == null ? null : animGraph.getKeyFrameNode();
                keyRangeChanged = this.transforms.getKeyRange(keyRange, animNode);
            } else {
                // Removing the transforms counts as a change only when a range existed before, so
                // the identity reset below runs once.
                if (this.keyRange != null)
                    keyRangeChanged = true;
                this.keyRange = null;
            }

            // --- update transform values ---
            if (keyRangeChanged) {
                // Only the useBase slots are dropped here, with and without filters; getVolume
                // stores the wrappers built from getMatrix in those slots. skipChildren is false,
                // so that slot is kept.
                clearVolumeCachesOptional(volumeCache, false);

                if (this.keyRange == null) {
                    this.transformIsIdentity = true;
                } else {
                    // --- compute model transform ---
                    this.keyRange.getValue(transform);
                    // Whether the evaluated transform is identity decides if getMatrix and
                    // getTransform return null; matrixCached is cleared so getMatrix rebuilds the
                    // matrix lazily.
                    this.transformIsIdentity = transform.isIdentity();
                }
                this.matrixCached = false;
            }
        }

        // --- update meshes ---
        Array<Mesh> meshes = getMeshes(lodLevel);
        // Only meshes at the current level of detail are updated; the bits each returns are merged
        // into renew.
        for (int i = 0; i < meshes.size(); i++) {
            Mesh mesh = meshes.get(i);
            renew |= mesh.update(this);
        }

        // --- apply to children ---
        for (int i = 0; i < children.size(); i++) {
            Model m = children.get(i);
            // Children run after this model's transform step and receive this model as parent, so
            // md3 children can read its animation context.
            renew |= m.applyUpdates(this);
        }
        // A reported animation or transform change below clears every slot, while a visibility or
        // culling change here or below only drops the filtered slots.
        if ((renew & (FLAG_UPDATE_ANIMATION | FLAG_UPDATE_TRANSFORM)) != 0)
            volumeCache.clear();
        if (((renew | flags) & (FLAG_VISIBLE_CHANGED | FLAG_CULLED_CHANGED)) != 0)
            clearVolumeCaches(volumeCache);

        // The snapshot merged with renew lets the parent react to this model's pending bits as
        // well as those of its descendants.
        return (flags | renew);
    }

    /**
     * Copies this model. The flags select which parts are duplicated instead of shared by
     * reference.
     */
    private final Model copyInternal(boolean resetTransforms, boolean duplicateMeshes, boolean clearRuntime, boolean duplicateAnimations, boolean mutateVboIntoIbo) {
        // new Model runs initialize on an empty model; the fields are then overwritten, so
        // duplicate calls initialize again on the finished copy.
        final Model copy = new Model(assets);

        // The following attributes are used by copy (not cloned) by reference

        // --- attributes ---
        copy.name = name;
        copy.md3 = md3;
        // Everything assigned here is shared with this model by reference unless a flag below
        // replaces it: mesh levels, children, materials, animations, key frames and skeleton.
        copy.meshLevels = meshLevels;
        copy.children = children;
        copy.materials = materials;
        copy.animations = animations;
        copy.transforms = transforms;
        copy.skeleton = skeleton;
        // morphMotions is final, so its contents are set into the copy's own array instead of
        // assigning the field.
        copy.morphMotions.set(morphMotions);

        copy.flags = flags;

        // --- runtime data ---
        copy.assets = assets;
        copy.animationContext = animationContext;
        copy.keyRange = keyRange;
        copy.skeletonAbsoluteMatrices = skeletonAbsoluteMatrices;
        copy.skinMatrices = skinMatrices;
        copy.rendererData = rendererData;

        // --- shallow copy: update transform matrices ---
        if (resetTransforms) {
            // resetTransforms gives the copy its own cloned key frames, so transforming the copy
            // leaves this model alone, and drops the key range so it is reselected on the next
            // update.
            if (copy.transforms != null)
                copy.transforms = copy.transforms.clone();
            copy.keyRange = null;
        }

        // --- shallow copy: runtime structures ---
        if (clearRuntime) {
            // clearRuntime drops per-instance state: the animation context is rebuilt for the copy
            // from the old one, and the skin and absolute matrices are reallocated by the copy's
            // next animation update. duplicateAnimations only takes effect together with
            // clearRuntime.
            copy.keyRange = null;
            copy.skinMatrices = null;
            if (copy.animationContext != null)
                copy.animationContext = new AnimationContext(copy, copy.animationContext);
            if (duplicateAnimations)
                copy.animations = copy.animations.clone();
            copy.skeletonAbsoluteMatrices = null;
            copy.skinMatrices = null;
            copy.rendererData = null;
        }

        // --- deep copy ---
        if (duplicateMeshes) {
            // duplicateMeshes rebuilds every level from duplicated meshes and copies each child
            // recursively without resetting its transforms, so the copy's tree shares no meshes or
            // child models with this one; without it the children array itself is shared.
            Array<Array<Mesh>> duplicateMeshLevels = new Array<>();
            for (int i = 0; i < copy.getNumLodLevels(); i++) {
                Array<Mesh> meshes = copy.getMeshes(i);

                Array<Mesh> duplicateMeshes2 = new Array<>(meshes.size());
                for (Mesh m : meshes)
                    duplicateMeshes2.add(duplicateMeshes ? m.duplicate(duplicateMeshes, clearRuntime, mutateVboIntoIbo) : m);
                duplicateMeshLevels.add(duplicateMeshes2);
            }
            copy.meshLevels = duplicateMeshLevels;

            Array<Model> children = copy.children;
            copy.children = new Array<>(children.size());
            for (Model c : children)
                copy.addChild(duplicateMeshes ? c.copyInternal(false, duplicateMeshes, clearRuntime, duplicateAnimations, mutateVboIntoIbo) : c);

        }
        return copy;
    }

    /**
     * @param cache
     *         A non null cache object.
     */
    static void clearVolumeCaches(IndexedCache<IVolume> cache) {
        // The loop passes option values 1, 2, 4 and 8 to volumeCacheIndex. Only the three filtered
        // combinations are cleared, in both base states; unfiltered and skipChildren slots stay in
        // place.
        for (int i = 1; i <= 8; i <<= 1) {
            cache.set(volumeCacheIndex(i, true, true, false, false), null);
            cache.set(volumeCacheIndex(i, true, false, true, false), null);
            cache.set(volumeCacheIndex(i, true, true, true, false), null);

            cache.set(volumeCacheIndex(i, false, true, false, false), null);
            cache.set(volumeCacheIndex(i, false, false, true, false), null);
            cache.set(volumeCacheIndex(i, false, true, true, false), null);
        }
    }

    /**
     * @param cache
     *         A non null cache object.
     */
    static void clearVolumeCachesOptional(IndexedCache<IVolume> cache, boolean skipChildren) {
        // Clears all four filter combinations, but only in the useBase slots; the skipChildren
        // slot is cleared only when asked.
        for (int i = 1; i <= 8; i <<= 1) {
            cache.set(volumeCacheIndex(i, true, false, false, false), null);
            cache.set(volumeCacheIndex(i, true, true, false, false), null);
            cache.set(volumeCacheIndex(i, true, false, true, false), null);
            cache.set(volumeCacheIndex(i, true, true, true, false), null);

            if (skipChildren)
                cache.set(volumeCacheIndex(i, true, false, false, true), null);
        }
    }

    /**
     * @param cache
     *         A non null cache object.
     */
    static void clearVolumeCachesAll(IndexedCache<IVolume> cache) {
        // Clears every filter combination in both base states; only the skipChildren slots
        // survive.
        for (int i = 1; i <= 8; i <<= 1) {
            cache.set(volumeCacheIndex(i, true, false, false, false), null);
            cache.set(volumeCacheIndex(i, true, true, false, false), null);
            cache.set(volumeCacheIndex(i, true, false, true, false), null);
            cache.set(volumeCacheIndex(i, true, true, true, false), null);

            cache.set(volumeCacheIndex(i, false, false, false, false), null);
            cache.set(volumeCacheIndex(i, false, true, false, false), null);
            cache.set(volumeCacheIndex(i, false, false, true, false), null);
            cache.set(volumeCacheIndex(i, false, true, true, false), null);
        }
    }

    /**
     * A box read as min Vec3.MAX_VALUE and max Vec3.MIN_VALUE is the null marker written by
     * writeBox.
     */
    static final Box readBox(ByteInputStream in) throws IOException {
        Vec3 min = new Vec3(in.readFloat(), in.readFloat(), in.readFloat());
        Vec3 max = new Vec3(in.readFloat(), in.readFloat(), in.readFloat());

        return min.equals(Vec3.MAX_VALUE) && max.equals(Vec3.MIN_VALUE) ? null : new Box(min, max);
    }

    /**
     * Reads the five floats written by writeCapsule; a zero bottom with radius and height both
     * equal to Vec3.MIN_VALUE.x decodes to null.
     */
    static final Capsule readCapsule(ByteInputStream in) throws IOException {
        Vec3 bl = new Vec3(in.readFloat(), in.readFloat(), in.readFloat());
        float r = in.readFloat();
        float h = in.readFloat();

        return bl.equals(Vec3.ZERO) && r == Vec3.MIN_VALUE.x && h == Vec3.MIN_VALUE.x ? null : new Capsule(bl, r, h);
    }

    /**
     * Same five-float layout and null marker as readCapsule, matching writeCylinder.
     */
    static final Cylinder readCylinder(ByteInputStream in) throws IOException {
        Vec3 bl = new Vec3(in.readFloat(), in.readFloat(), in.readFloat());
        float r = in.readFloat();
        float h = in.readFloat();

        return bl.equals(Vec3.ZERO) && r == Vec3.MIN_VALUE.x && h == Vec3.MIN_VALUE.x ? null : new Cylinder(bl, r, h);
    }

    /**
     * Four floats from writeSphere; a zero center with radius Vec3.MIN_VALUE.x decodes to null.
     */
    static final Sphere readSphere(ByteInputStream in) throws IOException {
        Vec3 center = new Vec3(in.readFloat(), in.readFloat(), in.readFloat());
        float r = in.readFloat();

        return center.equals(Vec3.ZERO) && r == Vec3.MIN_VALUE.x ? null : new Sphere(center, r);
    }

    /**
     * Lets each material of this model release its asset references; children are reached by the
     * callers, destroy and unreferenceAssets.
     */
    private final void unreferenceMaterials() {
        for (int i = 0; i < getNumMaterials(); i++) {
            MaterialStandard mat = getMaterial(i);
            mat.unreferenceAssets();
        }
    }

    /**
     * {@link Vec3#MAX_VALUE} and {@link Vec3#MIN_VALUE} is used to identify {@code null} values.
     *
     * @param box
     *         {@code null} is written as min {@link Vec3#MAX_VALUE} and max {@link Vec3#MIN_VALUE}.
     */
    static final void writeBox(ByteOutputStream out, Box box) throws IOException {
        // Six floats are written in both cases, so readBox always consumes the same size.
        boolean nill = box == null;

        Vec3 min = nill ? Vec3.MAX_VALUE : box.getMin();
        Vec3 max = nill ? Vec3.MIN_VALUE : box.getMax();

        out.writeFloat(min.x);
        out.writeFloat(min.y);
        out.writeFloat(min.z);
        out.writeFloat(max.x);
        out.writeFloat(max.y);
        out.writeFloat(max.z);
    }

    /**
     * {@link Vec3#ZERO} and {@link Vec3#MIN_VALUE} is used to identify {@code null} values.
     *
     * @param c
     *         {@code null} is written as bottom {@link Vec3#ZERO} and radius/height
     *         {@code Vec3.MIN_VALUE.x}.
     */
    static final void writeCapsule(ByteOutputStream out, Capsule c) throws IOException {
        // Five floats in every case, matching readCapsule.
        boolean nill = c == null;

        Vec3 bl = nill ? Vec3.ZERO : c.getBottom(new Vec3());
        float r = nill ? Vec3.MIN_VALUE.x : c.getRadius();
        float h = nill ? Vec3.MIN_VALUE.x : c.getHeight();

        out.writeFloat(bl.x);
        out.writeFloat(bl.y);
        out.writeFloat(bl.z);
        out.writeFloat(r);
        out.writeFloat(h);
    }

    /**
     * {@link Vec3#ZERO} and {@link Vec3#MIN_VALUE} is used to identify {@code null} values.
     *
     * @param c
     *         {@code null} is written as bottom {@link Vec3#ZERO} and radius/height
     *         {@code Vec3.MIN_VALUE.x}.
     */
    static final void writeCylinder(ByteOutputStream out, Cylinder c) throws IOException {
        // Five floats in every case, matching readCylinder.
        boolean nill = c == null;

        Vec3 bl = nill ? Vec3.ZERO : c.getBottom(new Vec3());
        float r = nill ? Vec3.MIN_VALUE.x : c.getRadius();
        float h = nill ? Vec3.MIN_VALUE.x : c.getHeight();

        out.writeFloat(bl.x);
        out.writeFloat(bl.y);
        out.writeFloat(bl.z);
        out.writeFloat(r);
        out.writeFloat(h);
    }

    /**
     * {@link Vec3#ZERO} and {@link Vec3#MIN_VALUE} is used to identify {@code null} values.
     *
     * @param s
     *         {@code null} is written as center {@link Vec3#ZERO} and radius
     *         {@code Vec3.MIN_VALUE.x}.
     */
    static final void writeSphere(ByteOutputStream out, Sphere s) throws IOException {
        // Always four floats, matching readSphere.
        boolean nill = s == null;

        Vec3 center = nill ? Vec3.ZERO : s.getCenter(new Vec3());
        float r = nill ? Vec3.MIN_VALUE.x : s.getRadius();

        out.writeFloat(center.x);
        out.writeFloat(center.y);
        out.writeFloat(center.z);
        out.writeFloat(r);
    }

    /**
     * Binds the tree to an asset manager and schedules a full refresh: the animation context is
     * ensured, transform and animation bits are raised, and every mesh of every level is reset
     * before the children get the same treatment.
     */
    private final void assignAssets(AssetManager assetManager) {
        this.assets = assetManager;
        if (this.animationContext == null)
            getAnimationContext();
        onAnimationChanged();
        onHierarchyChanged();

        // meshes
        for (int i = 0, t = getNumLodLevels(); i < t; i++) {
            Array<Mesh> meshes = getMeshes(i);
            for (int j = 0; j < meshes.size(); j++) {
                Mesh mesh = meshes.get(j);
                mesh.reset();
            }
        }
        for (int i = 0, t = children.size(); i < t; i++) {
            Model c = children.get(i);
            c.assignAssets(assetManager);
        }
    }

    /**
     * With forceReset the current key range is reset before the pending bit is raised.
     */
    private final void markTransformDirty(boolean forceReset) {
        if (forceReset && this.keyRange != null)
            this.keyRange.reset();
        this.flags |= FLAG_UPDATE_TRANSFORM;
    }

    /**
     * Needs an existing animation context, which initialize creates through assignAssets. Only a
     * reported context update raises pending bits, so idle frames leave transforms and skin
     * matrices untouched.
     */
    private boolean updateAnimations(long deltaMs) {
        // --- update animations ---
        boolean updated = this.animationContext.update(deltaMs);
        if (updated && this.transforms != null){
            markTransformDirty(false);
        }
        boolean changed = updated;

        // --- apply hierarchy animation ---
        if (updated) {
            // A skeleton has its joint and skin matrices rebuilt after each animation step.
            if (this.skeleton != null)
                onHierarchyChanged();

            // --- apply mesh synchronization (animation) ---
            Array<Mesh> meshes = getMeshes(this.lodLevel);
            for (int i = 0, t = meshes.size(); i < t; i++) {
                Mesh m = meshes.get(i);
                // Only meshes at the current level of detail are invalidated.
                changed |= m.invalidateAnimatedParts();
            }
        }

        // --- apply recursive ---
        for (int i = 0, t = children.size(); i < t; i++) {
            Model c = children.get(i);
            // Each child advances its own context by the same delta; an md3 child is also queued
            // for a transform update whenever this model's context updated, since it selects keys
            // through this model's context.
            changed |= c.updateAnimations(deltaMs);
            if (c.md3 && updated)
                c.markTransformDirty(false);
        }
        return changed;
    }

    /**
     * Reads a model hierarchy into {@code model}.
     */
    public static final Model read(ByteInputStream in, Model model) throws IOException {
        // Fields come in the order write puts them: name, md3 flag, then a mesh count that doubles
        // as a version marker.
        model.name = Model.readString(in, null, false);
        model.md3 = Model.readBoolean(in);
        // A non-negative count means the oldest layout with no version byte; a negative count is
        // followed by a version byte. write emits -1 and version 3.
        int numMeshes = in.readInt();

        // --- read 'version' ---
        final int modelVersion = numMeshes < 0 ? in.readByte() : 0;

        String[] names;
        // From version 3 on a table of names comes first; later strings in meshes, materials,
        // animations, skeleton and morph motions are read as indexes into it.
        if (modelVersion >= 3) { // --- v3 ---
            int numNames = checkCount(in.readInt());
            names = new String[numNames];
            for (int i = 0; i < numNames; i++)
                names[i] = readString(in, null, false);
        } else {
            names = new String[0];
        }

        // --- read mesh levels ---
        if (modelVersion >= 3) { // --- v3 ---
            // Version 3 stores a count of levels, each with its own mesh count; meshLevels is
            // sized to that count and every slot is set below.
            int numLodLevels = checkCount(in.readInt());
            model.meshLevels.setSize(numLodLevels);
            for (int i = 0; i < numLodLevels; i++) {
                // --- read meshes for this lod level ---
                int numMeshesInLod = checkCount(in.readInt());
                Array<Mesh> meshes = new Array<>(numMeshesInLod);
                meshes.setSize(numMeshesInLod);
                for (int j = 0; j < numMeshesInLod; j++) {
                    Mesh mesh = Mesh.read(in, names);
                    meshes.set(j, mesh);
                }
                model.meshLevels.set(i, meshes);
            }
        } else {
            // Older layouts hold one mesh list for level 0 with the count encoded by version: 0
            // keeps it, 1 stores it negated so -3 reads as 3, and 2 stores minus the count minus
            // one so -4 becomes -3 and then 3. Any other version is rejected.
            switch (modelVersion) {
                case 0:
                    break;
                case 1:
                    numMeshes = -numMeshes;
                    break;
                case 2:
                    numMeshes++;
                    numMeshes = -numMeshes;
                    break;
                default:
                    throw new IllegalStateException();
            }
            // A count still negative after decoding ends the read with an IOException.
            checkCount(numMeshes);
            Array<Mesh> meshes = new Array<>(numMeshes);
            meshes.setSize(numMeshes);
            for (int i = 0; i < numMeshes; i++) {
                Mesh mesh = Mesh.read(in, names);
                meshes.set(i, mesh);
            }
            model.meshLevels.set(0, meshes);
        }
        int numChildren = checkCount(in.readInt());
        model.children.setSize(numChildren);
        for (int i = 0; i < numChildren; i++) {
            // Children are read recursively with the same asset manager, before materials.
            Model m = Model.read(in, new Model(model.assets));
            model.children.set(i, m);
        }
        int numMaterials = checkCount(in.readInt());
        model.materials.setSize(numMaterials);
        for (int i = 0; i < numMaterials; i++) {
            MaterialStandard m = MaterialStandard.read(in, model.assets, names);
            model.materials.set(i, m);
        }
        int numAnimations = checkCount(in.readInt());
        model.animations.setSize(numAnimations);
        for (int i = 0; i < numAnimations; i++) {
            Animation a = Animation.read(in, names);
            model.animations.set(i, a);
        }
        boolean hasSkeleton = Model.readBoolean(in);
        if (hasSkeleton) {
            model.skeleton = Skeleton.read(in, names);
            JointMotion skeletonB = model.skeleton.getBindPose();
            // An unnamed bind pose, when at least one animation exists, is named bind-pose and
            // linked from animation 0; addAnimationBindPose uses the same name.
            if (skeletonB.getName() == null && numAnimations > 0) {
                model.getAnimation(0).skeletonMotion = "bind-pose";
                model.skeleton.renameMotion(model, skeletonB, "bind-pose");
            }

            // Then unnamed skeleton motion i is paired with animation i + 1, because animation 0
            // is the bind pose, and renamed after it. With 3 animations, motion 0 takes animation
            // 1's name and motion 1 takes animation 2's, while motion 2 has no following animation
            // and stays unnamed.
            int numMotions = MathFunc.min(model.skeleton.getNumMotions(), numAnimations);
            for (int i = 0; i < numMotions; i++) {
                JointMotion jM = model.skeleton.getMotion(i);
                if (jM.getName() == null && numAnimations > i + 1) {
                    Animation a = model.getAnimation(i + 1);
                    a.skeletonMotion = a.name;
                    model.skeleton.renameMotion(model, jM, a.name);
                }
            }
        }

        // Morph motions exist only from version 1 on.
        if (modelVersion > 0) {
            // read morph motions
            int numMorphMotions = checkCount(in.readInt());
            model.morphMotions.setSize(numMorphMotions);
            for (int i = 0; i < numMorphMotions; i++) {
                MorphMotion m = MorphMotion.read(in, names);
                model.morphMotions.set(i, m);
            }
        }

        // Only the sign of this count matters: a positive value means KeyFrame.read follows.
        int numTransforms = in.readInt();
        if (numTransforms > 0) {
            model.transforms = KeyFrame.read(in);
        }
        model.flags = in.readInt();
        // Receive-light and two-sided from the stream are moved to the default surface of each
        // material. When either is set, both surface properties are written, so a model with only
        // two-sided gives its surfaces receive-light false. The bits are then cleared from the
        // model.
        boolean fRecv = (model.flags & Model.FLAG_RECEIVE_LIGHT) != 0;
        boolean fTwoS = (model.flags & Model.FLAG_TWO_SIDED) != 0;
        if (fRecv || fTwoS) {
            for (int i = 0, t = model.materials.size(); i < t; i++) {
                SurfaceStandard surface = model.materials.get(i).getSurfaceDefault();
                surface.setReceiveLight(fRecv);
                surface.setTwoSided(fTwoS);
            }
        }
        model.flags &= ~FLAG_RECEIVE_LIGHT;
        model.flags &= ~FLAG_TWO_SIDED;
        return model;
    }

    /**
     * Any non-zero byte reads as true; writeBoolean writes -1 for true.
     */
    public static final boolean readBoolean(ByteInputStream in) throws IOException {
        return in.readByte() != 0;
    }

    /**
     * Negative counts from the stream raise IOException before any array is allocated with them.
     */
    private static int checkCount(int count) throws IOException {
        if (count < 0)
            throw new IOException("Invalid count: " + count);
        return count;
    }

    /**
     * With ref the string is an index into names: negative gives null, and an index out of range
     * or a missing table raises IOException. Otherwise a length prefix is read: -1 is null, -2
     * means a char count followed by chars, and any other non-negative length is that many bytes
     * decoded with the platform default charset; other negative lengths fail in checkCount.
     */
    public static final String readString(ByteInputStream in, String[] names, boolean ref) throws IOException {
        String result = null;
        if (ref) {
            int iReference = in.readInt();
            if (iReference >= 0 && (names == null || iReference >= names.length))
                throw new IOException("Invalid name reference: " + iReference);
            result = iReference >= 0 ? names[iReference] : null;
        } else {
            int length = in.readInt();

            if (length == -1)
                result = null;
            else if (length == -2) {
                length = checkCount(in.readInt());
                char[] chars = new char[length];
                in.readChars(chars, 0, length);
                result = new String(chars);
            } else {
                checkCount(length);
                byte[] bytes = new byte[length];
                in.readBytes(bytes, 0, length);
                result = new String(bytes);
            }
        }

        return result;
    }

    public static final void writeBoolean(ByteOutputStream out, boolean value) throws IOException {
        out.writeByte(value ? (byte) -1 : (byte) 0);
    }

    /**
     * Null is written as -1 and any other string in the -2 char form, so this method never
     * produces the byte form readString also accepts.
     */
    public static final void writeString(ByteOutputStream out, String value) throws IOException {
        if (value == null)
            out.writeInt(-1);
        else {
            out.writeInt(-2); // marker
            int n = value.length();
            char[] chars = new char[n];
            value.getChars(0, n, chars, 0);

            out.writeInt(n);
            out.writeChars(chars, 0, n);
        }
    }

    /**
     * With refresh, mesh resources of every level are released and children are processed
     * recursively; this model's renderer data is destroyed in both cases, but without refresh the
     * children's renderer data is left alone.
     */
    public final void destroyMeshData(IGL gl, boolean refresh, boolean release) {
        if (refresh) {
            for (int i = 0; i < getNumLodLevels(); i++) {
                Array<Mesh> meshes = getMeshes(i);
                for (int j = 0; j < meshes.size(); j++) {
                    Mesh mesh = meshes.get(j);
                    mesh.releaseResources(gl, true, refresh, release);
                }
            }
            for (int i = 0, t = children.size(); i < t; i++) {
                Model c = children.get(i);
                c.destroyMeshData(gl, refresh, release);
            }
        }
        if (this.rendererData != null)
            this.rendererData.destroy(gl);
    }

    /**
     * The list is changed under its own lock and the context is flagged to resynchronize;
     * getAnimationContext creates the context if needed.
     */
    public final void addAnimation(Animation animation) {
        synchronized (animations) {
            animations.add(animation);
        }
        this.getAnimationContext().syncPending = true;
    }

    /**
     * Requires a skeleton. The animation takes the motion's name when it has none and is always
     * linked to the motion by name before the motion is added to the skeleton.
     */
    public final void addAnimation(Animation animation, JointMotion skeletonAnimation) {
        if (this.skeleton == null)
            throw new IllegalStateException();
        if (animation.name == null)
            animation.name = skeletonAnimation.getName();
        animation.skeletonMotion = skeletonAnimation.getName();
        addAnimation(animation);
        this.skeleton.addMotion(skeletonAnimation);
    }

    /**
     * Adds an animation linked to the bind-pose motion name, the same name read gives an unnamed
     * bind pose; no motion is added to the skeleton.
     */
    public final void addAnimationBindPose() {
        if (this.skeleton == null)
            throw new IllegalStateException();
        Animation animation = new Animation();
        animation.name = "bind-pose";
        animation.skeletonMotion = "bind-pose";
        addAnimation(animation);
    }

    @Override
    public final void addChild(Model child) {
        // Only the model itself is rejected as its own child.
        if (child == this)
            throw new IllegalArgumentException();
        this.children.add(child);
    }

    /**
     * Adding a material marks every geometry's material dirty through onMaterialChanged.
     */
    public final void addMaterial(MaterialStandard material) {
        this.materials.add(material);
        onMaterialChanged();
    }

    /**
     * When getMeshes returns null for the level, a new list is installed through setMeshes, which
     * accepts an index only up to getNumLodLevels().
     */
    public final void addMesh(int levelIndex, Mesh mesh) {
        if (mesh == null)
            throw new IllegalArgumentException();
        Array<Mesh> meshes = getMeshes(levelIndex);
        if (meshes == null)
            setMeshes(levelIndex, meshes = new Array<>());
        meshes.add(mesh);
    }

    public final void addMorphMotion(MorphMotion motion) {
        this.morphMotions.add(motion);
    }

    @Override
    public final int compareTo(Model o) {
        // Orders models by name; a null name on either side throws NullPointerException.
        return name.compareTo(o.name);
    }

    @Override
    public final void destroy(IGL gl) {
        // Releases asset references and the GL resources of all levels, then destroys children and
        // finally this model's renderer data.
        unreferenceMaterials();

        for (int i = 0; i < getNumLodLevels(); i++) {
            Array<Mesh> meshes = getMeshes(i);
            for (int j = 0; j < meshes.size(); j++) {
                Mesh mesh = meshes.get(j);
                mesh.releaseResources(gl, false, false, false);
            }
        }
        for (int i = 0, t = children.size(); i < t; i++) {
            Model c = children.get(i);
            c.destroy(gl);
        }
        if (this.rendererData != null)
            this.rendererData.destroy(gl);
    }

    /**
     * Copies this model and initializes the copy.
     */
    public final Model duplicate(boolean duplicateMeshes, boolean clearRuntime, boolean duplicateAnimations, boolean mutateVboIntoIbo) {
        // resetTransforms is always true here, so each duplicate has its own key frames;
        // initialize then reassigns assets, resets meshes and runs update(0) over the copied tree.
        Model copy = copyInternal(true, duplicateMeshes, clearRuntime, duplicateAnimations, mutateVboIntoIbo);
        copy.initialize();
        return copy;
    }

    public final Animation getAnimation(int index) {
        return this.animations.get(index);
    }

    /**
     * Returns the first animation whose name equals name, null included, or null when none
     * matches.
     */
    public final Animation getAnimation(String name) {
        for (int i = 0, t = getNumAnimations(); i < t; i++) {
            Animation anim = getAnimation(i);
            if (Objects.equals(anim.name, name))
                return anim;
        }
        return null;
    }

    /**
     * Created lazily on first call and kept unless copyInternal replaces it in a copy.
     */
    public final AnimationContext getAnimationContext() {
        if (this.animationContext == null) {
            this.animationContext = new AnimationContext(this);
        }
        return this.animationContext;
    }

    public final int getAnimationIndex(Animation animation) {
        return animations.indexOf(animation);
    }

    /**
     * Gathers key times for one animation from transforms, the current level's meshes, the
     * skeleton motion matched to the animation and each morph motion the animation names; the set
     * merges duplicate times, and morph names with no matching motion are skipped.
     */
    public final void getAnimationKeys(Set<Float> keys, Animation animation) {
        // --- transform keys (in range) ---
        if (this.transforms != null) {
            this.transforms.listKeyTimes(keys, animation);
        }

        // --- mesh animation keys (filter to this model) ---
        Array<Mesh> meshes = getMeshes(lodLevel);
        for (int j = 0; j < meshes.size(); j++) {
            Mesh m = meshes.get(j);
            m.listKeyTimes(keys, animation);
        }

        // --- joint animation keys ---
        if (this.skeleton != null) {
            JointMotion motion = this.skeleton.getMotion(animation);
            if (motion != null) {
                motion.listKeyTimes(keys, animation);
            }
        }

        // --- morph target animation keys ---
        for (String m : animation.morphMotions) {
            MorphMotion morph = getMorphMotion(m);
            if (morph != null) {
                morph.listKeyTimes(keys, animation);
            }
        }
    }

    /**
     * Returns the live children array, so changes to it change the model.
     */
    public final Array<Model> getChilds() {
        return this.children;
    }

    @Override
    public final Model getChild(int index) {
        return this.children.get(index);
    }

    /**
     * Combines the two face-culling bits into a RenderState.Cull value.
     */
    public final RenderState.Cull getCullFace() {
        return RenderState.Cull.of(isCullFrontFace(), isCullBackFace());
    }

    @Override
    public final Iterable<? extends ICullableNode> getCullableNodes() {
        // Children come before meshes when both exist; with no children the current level's mesh
        // list itself is returned.
        Array<Mesh> meshes = getMeshes(this.lodLevel);

        Iterable<? extends ICullableNode> result = meshes;
        if (!children.isEmpty()) {
            result = meshes.isEmpty() ? children : Iterables.concat(children, meshes);
        }
        return result;
    }

    @Override
    public final float getLodDistance() {
        return lodDistance;
    }

    @Override
    public final int getLodLevel() {
        return lodLevel;
    }

    /**
     * Dispatches on the key's exact class: String and Integer go to the overloads, AssetKey is
     * looked up by name in the asset manager's material map, which must exist. A null key returns
     * null, and any other class, subclasses included, raises IllegalArgumentException.
     */
    public final IMaterial getMaterial(Object key) throws IllegalStateException, IllegalArgumentException {
        if (key == null)
            return null;
        final Class<?> clazz = key.getClass();
        if (clazz == String.class)
            return getMaterial((String) key);
        if (clazz == Integer.class)
            return getMaterial((int) key);
        if (clazz == AssetKey.class) {
            AssetKey assetKey = (AssetKey) key;

            if (this.assets.materials == null)
                throw new IllegalStateException();
            return this.assets.materials.get(assetKey.name);
        }
        throw new IllegalArgumentException();
    }

    /**
     * Out-of-range indexes return null instead of throwing.
     */
    public final MaterialStandard getMaterial(int iMat) {
        return iMat >= 0 && iMat < materials.size() ? materials.get(iMat) : null;
    }

    /**
     * A null name throws NullPointerException at the first material; materials with a null name
     * never match.
     */
    public final MaterialStandard getMaterial(String name) {
        for (int i = 0; i < materials.size(); i++) {
            MaterialStandard mat = materials.get(i);
            if (name.equals(mat.getName()))
                return mat;
        }
        return null;
    }

    /**
     * Runs update(0) first when a transform update is pending, which also advances animation by
     * zero and processes the whole subtree. Returns null for an identity transform, so callers
     * must handle null; otherwise the matrix is built once and reused until the key range changes.
     */
    public final Mat4x4 getMatrix() {
        if ((this.flags & FLAG_UPDATE_TRANSFORM) == FLAG_UPDATE_TRANSFORM)
            update(0L);

        if (this.transformIsIdentity)
            return null;
        if (!matrixCached) {
            matrixCached = true;
            this.transform.getMatrix(matrix);
        }
        return matrix;
    }

    @Override
    public final Mat4x4 getMatrix(Mat4x4 store) {
        // store is set to identity when the transform is identity, but null is still returned to
        // signal that case.
        Mat4x4 world = getMatrix();
        if (world == null) {
            store.setIdentity();
            return null;
        }

        store.set(world);
        return store;
    }

    /**
     * Level 0 exists from construction on unless setMeshes removed it as the last level.
     */
    public final Array<Mesh> getMeshes() {
        return meshLevels.get(0);
    }

    public final Array<Mesh> getMeshes(int levelIndex) {
        return meshLevels.get(levelIndex);
    }

    public final MorphMotion getMorphMotion(int index) {
        return morphMotions.get(index);
    }

    public final MorphMotion getMorphMotion(String name) {
        for (int i = 0; i < morphMotions.size(); i++) {
            MorphMotion m = morphMotions.get(i);
            if (Objects.equals(m.getName(), name))
                return m;
        }
        return null;
    }

    public final int getNumAnimations() {
        return this.animations.size();
    }

    /**
     * Counts animations of this model and all its descendants.
     */
    public final int getNumAnimationsRec() {
        int numAnimations = getNumAnimations();

        // --- recursive children animation count ---
        for (int i = 0; i < children.size(); i++) {
            Model c = children.get(i);
            numAnimations += c.getNumAnimationsRec();
        }
        return numAnimations;
    }

    @Override
    public final int getNumChilds() {
        return children.size();
    }

    @Override
    public final int getNumLodLevels() {
        return meshLevels.size();
    }

    public final int getNumMaterials() {
        return materials.size();
    }

    public final int getNumMorphMotions() {
        return morphMotions.size();
    }

    /**
     * Same pending-update and null-for-identity rules as getMatrix; the returned object is the
     * model's own transform.
     */
    public final Transform getTransform() {
        if ((this.flags & FLAG_UPDATE_TRANSFORM) == FLAG_UPDATE_TRANSFORM)
            update(0L);
        return transformIsIdentity ? null : transform;
    }

    @Override
    public final Transform getTransform(Transform store) {
        Transform transform = getTransform();
        if (transform == null) {
            store.setIdentity();
            return null;
        }
        store.set(transform);
        return store;
    }

    /**
     * Returns the live key frames; edits through it are only picked up by an update that has a
     * transform update queued.
     */
    public final KeyFrame<Transform> getTransforms() {
        return this.transforms;
    }

    @Override
    public final IVolume<?> getVolume(int options) {
        // Box is used when the options name no volume type.
        options = VolumeOptions.withDefaultType(options, VolumeType.BOX);

        // --- filter semantics ---
        final boolean cullTest = VolumeOptions.hasNonCulledFlag(options);
        final boolean visibleTest = VolumeOptions.hasVisibleFlag(options);
        // Filtered requests return null for a model that is hidden or culled.
        if (visibleTest && !isVisible() || cullTest && isCulled())
            return null;

        // --- compute model volume ---
        final boolean baseV = (options & 0x10000000) != 0; // base volume requested
        // Orientation is needed only when the transform is not identity and the caller did not set
        // the oriented flag. With bit 0x10000000 set, baseOriented is passed to computeModelVolume
        // and the result is cached in a useBase slot; without it, the volume is cached in a
        // non-base slot and wrapped below.
        final boolean needsOrientation = !this.transformIsIdentity && !VolumeOptions.hasOrientedFlag(options);
        final boolean baseOriented = needsOrientation && baseV;

        int volumeCaheIndex = volumeCacheIndex(options, baseOriented, cullTest, visibleTest, false);

        // cache model volume (visible, base|oriented)
        IVolume<?> model = volumeCache.get(volumeCaheIndex);
        // A volume is computed once per slot and reused until an update clears that slot.
        if (model == null) {
            model = volumeCache.set(volumeCaheIndex, VolumeBuilder.computeModelVolume(options, this, this.lodLevel, baseV, baseOriented, visibleTest, cullTest));
        }

        // --- compute oriented volume ---
        if (needsOrientation && !baseOriented) {
            // The oriented volume wraps the cached one with the current world matrix and is stored
            // in the matching useBase slot; it is rebuilt on every such call rather than read
            // back. A sphere request with no filters on a moved model uses slot 1 for the plain
            // volume and slot 5 for the wrapper.
            int hash = volumeCacheIndex(options, true, cullTest, visibleTest, false);
            model = volumeCache.set(hash, OrientedVolume.of(model, getMatrix()));
        }
        return model;
    }

    public final int indexOfMaterial(MaterialStandard material) {
        return materials.indexOf(material);
    }

    /**
     * Assigns assets down the tree, which queues transform and animation updates, then runs
     * update(0) so they are applied right away.
     */
    public final void initialize() {
        assignAssets(this.assets);
        update(0L);
    }

    public final boolean isAnimated() {
        // Needs this model's animation context to exist; true when it or any descendant is
        // animated.
        if (this.animationContext.isAnimated())
            return true;
        for (int i = 0; i < children.size(); i++) {
            Model c = children.get(i);
            if (c.isAnimated())
                return true;
        }
        return false;
    }

    public final boolean isCullBackFace() {
        return (this.flags & FLAG_CULL_BACK_FACE) != 0;
    }

    public final boolean isCullFrontFace() {
        return (this.flags & FLAG_CULL_FRONT_FACE) != 0;
    }

    @Override
    public final boolean isCulled() {
        return (this.flags & FLAG_CULLED) != 0;
    }

    public final boolean isDrawBoundingVolume() {
        return (this.flags & FLAG_DRAW_BOUNDS) != 0;
    }

    @Override
    public final boolean isVisible() {
        return (this.flags & FLAG_VISIBLE) != 0;
    }

    public final boolean isVisibleAndNotCulled() {
        // True only when visible is set and culled is clear.
        return (this.flags & (FLAG_VISIBLE | FLAG_CULLED)) == FLAG_VISIBLE;
    }

    public final void onAnimationChanged() {
        // Resets the key range and queues a transform update, so the next update reselects keys
        // for the changed animation.
        markTransformDirty(true);
    }

    /**
     * When the rendering context is lost, GL resources have to be synchronized.
     */
    @Deprecated
    public final void onContextLost() {
        // mesh resources
        for (int i = 0; i < getNumLodLevels(); i++) {
            // Every mesh of every level and every child handles the loss before this model's
            // renderer data is passed to the renderer.
            Array<Mesh> meshes = getMeshes(i);
            for (int j = 0; j < meshes.size(); j++) {
                Mesh mesh = meshes.get(j);
                mesh.handleContextLost();
            }
        }
        for (int i = 0, t = children.size(); i < t; i++) {
            Model c = children.get(i);
            c.onContextLost();
        }

        // model resources
        Renderer.onContextLost(this.rendererData);
    }

    public final void onHierarchyChanged() {
        // Only queues the joint and skin matrix rebuild; it runs in the next applyUpdates.
        this.flags |= FLAG_UPDATE_ANIMATION;
    }

    /**
     * Is invoked e.g. after {@link #setMaterials(Array)}.
     * Needs to be invoked after a material has changed,
     * e.g. texture change forces material information of
     * geometries to be updated.
     */
    public final void onMaterialChanged() {
        // Walks all levels but not children, marking each geometry's material dirty.
        for (int i = 0; i < getNumLodLevels(); i++) {
            Array<Mesh> meshes = getMeshes(i);
            for (int j = 0; j < meshes.size(); j++) {
                Mesh mesh = meshes.get(j);
                for (int k = 0; k < mesh.geometries.size(); k++) {
                    GeometryData gs = mesh.geometries.get(k);
                    gs.markMaterialDirty();
                }
            }
        }
    }

    public final Animation removeAnimation(int index) {
        Animation animation;
        synchronized (animations) {
            animation = animations.remove(index);
        }
        // Both remove overloads flag the context to resynchronize even when nothing was removed.
        this.getAnimationContext().syncPending = true;
        return animation;
    }

    public final boolean removeAnimation(Animation animation) {
        boolean removed;
        synchronized (animations) {
            removed = animations.remove(animation);
        }
        this.getAnimationContext().syncPending = true;
        return removed;
    }

    public final boolean removeChild(Model child) {
        return children.remove(child);
    }

    public final boolean removeMaterial(MaterialStandard material) {
        boolean removed = materials.remove(material);
        // Geometries are marked dirty only when the material was actually in the list.
        if (removed)
            onMaterialChanged();
        return removed;
    }

    public final boolean removeMesh(int levelIndex, Mesh mesh) {
        Array<Mesh> meshes = getMeshes(levelIndex);
        // A level that getMeshes returns as null yields false.
        return meshes == null ? false : meshes.remove(mesh);
    }

    public final MorphMotion removeMorphMotion(int index) {
        return morphMotions.remove(index);
    }

    public final void removeMorphMotion(MorphMotion m) {
        morphMotions.remove(m);
    }

    /**
     * Resets the animation timelines of this model and its children.
     */
    public final void restartAnimations() {
        // Resets the timelines of this model's graph, if any, then recurses; each call ensures the
        // model has an animation context.
        AnimationContext context = this.getAnimationContext();
        AnimGraph animGraph = context.getAnimGraph();
        if (animGraph != null)
            animGraph.resetTimelines();

        // --- apply recursive ---
        for (int i = 0; i < children.size(); i++) {
            Model c = children.get(i);
            c.restartAnimations();
        }
    }

    public final Array<Model> setChilds(Array<Model> data) {
        Array<Model> children = this.children;
        // Swaps in a new children array and returns the old one; null installs an empty array, so
        // the field stays non-null.
        this.children = data == null ? new Array<>(0) : data;
        return children;
    }

    public final void setCullBackFace(boolean value, boolean flagChildren) {
        if (value)
            this.flags |= FLAG_CULL_BACK_FACE;
        else
            this.flags &= ~FLAG_CULL_BACK_FACE;

        // With flagChildren the value is pushed down the whole subtree.
        if (flagChildren)
            for (int i = 0; i < children.size(); i++) {
                Model c = children.get(i);
                c.setCullBackFace(value, true);
            }
    }

    public final void setCullFrontFace(boolean value, boolean flagChildren) {
        if (value)
            this.flags |= FLAG_CULL_FRONT_FACE;
        else
            this.flags &= ~FLAG_CULL_FRONT_FACE;

        if (flagChildren)
            for (int i = 0; i < children.size(); i++) {
                Model c = children.get(i);
                c.setCullFrontFace(value, true);
            }
    }

    @Override
    public final void setCulled(boolean value) {
        boolean wasCulled = (this.flags & FLAG_CULLED) != 0;
        // Nothing happens when the state is unchanged, so FLAG_CULLED_CHANGED marks only real
        // transitions and cached filtered volumes survive a repeated call.
        if (wasCulled == value)
            return;
        if (value)
            this.flags |= FLAG_CULLED;
        else
            this.flags &= ~FLAG_CULLED;
        this.flags |= FLAG_CULLED_CHANGED;
    }

    public final void setDrawBoundingVolume(boolean value) {
        if (value)
            this.flags |= FLAG_DRAW_BOUNDS;
        else
            this.flags &= ~FLAG_DRAW_BOUNDS;
    }

    public final void setLodDistance(float lodDistance) {
        this.lodDistance = lodDistance;
    }

    @Override
    public final void setLodLevel(int lodLevel) {
        this.lodLevel = lodLevel;
    }

    public final void setMaterials(Array<MaterialStandard> materials) {
        // Keeps the given array itself and marks the geometries of all levels material-dirty.
        this.materials = materials;
        onMaterialChanged();
    }

    /**
     * Adds, replaces or removes a level of detail.
     *
     * @param levelIndex
     *         A value lower or equal to {@code getNumLodLevels()}.
     * @param meshes
     *         {@code meshes == null && levelIndex == (getNumLodLevels() - 1)}
     *         if this lod level should be removed.
     */
    public final Array<Mesh> setMeshes(int levelIndex, Array<Mesh> meshes) {
        // Example with 2 levels: index 2 with a list appends a third level, index 1 with null
        // removes the last level, and index 0 with null or index 3 throws; otherwise the level is
        // replaced and the old list returned.
        final int numLodLevels = getNumLodLevels();
        Array<Mesh> replaced = null;

        if (levelIndex > numLodLevels)
            throw new IllegalArgumentException();
        if (levelIndex == numLodLevels) {
            if (meshes == null)
                throw new IllegalArgumentException();
            this.meshLevels.add(meshes);
        } else if (meshes == null) {
            if (levelIndex != (numLodLevels - 1))
                throw new IllegalArgumentException();
            replaced = this.meshLevels.remove(levelIndex);
        } else {
            replaced = this.meshLevels.set(levelIndex, meshes);
        }
        return replaced;
    }

    @Override
    public final void setTransform(Transform value) {
        // A single transform becomes a one-key KeyFrameTransform at time 0; null removes the key
        // frames, which makes the model identity after the next update.
        if (value != null) {
            KeyFrame<Transform> transforms = new KeyFrameTransform(1);
            transforms.insert(0.0f, value);
            setTransforms(transforms);
        } else
            setTransforms(null);
    }

    public final void setTransforms(KeyFrame<Transform> transforms) {
        // Replacing the keys resets the key range and queues a transform update.
        this.transforms = transforms;
        markTransformDirty(true);
    }

    public final void setVisible(boolean value) {
        boolean wasVisible = (flags & FLAG_VISIBLE) != 0;
        // Unchanged values return early, so FLAG_VISIBLE_CHANGED is raised only on a real change.
        if (wasVisible == value)
            return;
        if (value)
            this.flags |= FLAG_VISIBLE;
        else
            this.flags &= ~FLAG_VISIBLE;
        this.flags |= FLAG_VISIBLE_CHANGED;
    }

    @Override
    public final String toString() {
        return name == null ? "null" : name;
    }

    @Override
    public final void transform(Transform modelTransform) {
        // The first transform applied becomes the only key; later ones are composed into the
        // existing keys through KeyFrameTransform.multiply. Either way the key range is reset and
        // a transform update queued.
        if (this.transforms == null) {
            this.transforms = new KeyFrame<>(1);
        }
        if (this.transforms.isEmpty()) {
            this.transforms.insert(0.0f, modelTransform);
        } else {
            KeyFrameTransform.multiply(this.transforms, modelTransform, false);
        }

        markTransformDirty(true);
    }

    public final void unreferenceAssets() {
        // Releases the asset references of materials in the whole subtree without touching GL
        // resources.
        unreferenceMaterials();
        for (int i = 0; i < children.size(); i++) {
            Model c = children.get(i);
            c.unreferenceAssets();
        }
    }

    public final boolean update(long deltaMs) {
        // Animations are advanced down the tree first so their pending bits are consumed by
        // applyUpdates in the same call; the result reports only animation changes, not the bits
        // applyUpdates gathered.
        boolean changed = updateAnimations(deltaMs);
        applyUpdates(null);
        return changed;
    }

    /**
     * Writes this model hierarchy. Layout of the stream:
     *
     * <pre>
     *   - name : String
     *   - md3 : Boolean
     *   - -1 : Integer
     *   - format version : Byte
     *   - names : String table
     *   - mesh levels, children, materials, animations, skeleton, morph motions,
     *     key frame transforms and flags
     * </pre>
     */
    public final void write(ByteOutputStream out) throws IOException {
        // --- name ---
        Model.writeString(out, name);
        Model.writeBoolean(out, md3);

        // --- meshes ---
        out.writeInt(-1); // -1 is a marker for reading mesh levels
        // -1 followed by version 3 makes read take the version 3 path, where the count itself is
        // not used.
        out.writeByte((byte) 3); // format version

        // --- names ---
        Set<String> names = new HashSet<>();
        // Every string later written by index has to be in this table: material and texture names,
        // material keys given as String or AssetKey, animation names and their motion links, mesh
        // names, joint links and morph target names, skeleton motion and joint names, and morph
        // motion names with their target keys.
        for (MaterialStandard m : Utils.listMaterials(this, false)) {
            names.add(m.getName());

            // collect names of map files
            for (Map map : m.getSurfaceDefault().getMapList()) {
                names.add(map.getTextureName());
            }
        }
        for (GeometryData gS : Utils.listGeometryDatas(Utils.listMeshes(this, -1, false))) {
            Object materialKey = gS.getMaterialKey();
            if (materialKey != null) {
                if (materialKey.getClass() == String.class) {
                    String materialName = (String) materialKey;
                    names.add(materialName);
                } else if (materialKey.getClass() == AssetKey.class) {
                    AssetKey assetKey = (AssetKey) materialKey;
                    names.add(assetKey.name);
                }
            }
        }
        for (Animation a : animations) {
            names.add(a.name);
            names.add(a.skeletonMotion);
            for (String m : a.morphMotions)
                names.add(m);
        }
        for (Mesh mesh : Utils.listMeshes(this, -1, false)) {
            names.add(mesh.name);
            names.add(mesh.getLinkToJoint());
            for (GeometryData g : mesh.getGeometries()) {
                VertexData vert = g.getVertices();
                if (vert.hasMorphTargets()) {
                    names.addAll(vert.morphTargets.getTargetNames());
                }
            }
        }
        if (skeleton != null) {
            Array<JointMotion> motions = new Array<>();
            motions.add(skeleton.getBindPose());
            for (int i = 0; i < skeleton.getNumMotions(); i++)
                motions.add(skeleton.getMotion(i));
            for (JointMotion m : motions) {
                names.add(m.name);
                for (Joint j : m.joints)
                    names.add(j.name);
            }
        }
        for (MorphMotion m : morphMotions) {
            names.add(m.getName());
            names.addAll(m.targetKeys.keySet());
        }
        // Null is dropped from the table; the set has already merged duplicates.
        names.remove(null);

        // The table order follows HashSet iteration, so indexes are meaningful only within this
        // stream; the same namesList is passed to every writer below.
        String[] namesArray = new String[names.size()];
        names.toArray(namesArray);
        Array<String> namesList = Array.of(namesArray);
        int numNames = namesList.size();
        out.writeInt(numNames);
        for (int i = 0; i < numNames; i++) {
            String n = namesList.get(i);
            writeString(out, n);
        }
        // mesh levels
        {
            // num levels
            int numLodLevels = getNumLodLevels();
            // Each level is a mesh count followed by its meshes, as read expects for version 3.
            out.writeInt(numLodLevels);

            // --- for each lod level ---
            for (int i = 0; i < numLodLevels; i++) {
                Array<Mesh> meshes = getMeshes(i);

                // --- write meshes ---
                out.writeInt(meshes.size());
                for (Mesh mesh : meshes) {
                    mesh.write(out, namesList);
                }
            }
        }

        // --- children ---
        out.writeInt(children.size());
        // Children are written recursively, each with its own name table, in the position read
        // expects: after meshes, before materials.
        for (Model c : children) {
            c.write(out);
        }

        // --- materials ---
        out.writeInt(materials.size());
        for (MaterialStandard m : materials) {
            m.write(out, namesList);
        }

        // --- animations ---
        out.writeInt(animations.size());
        for (Animation a : animations) {
            a.write(out, namesList);
        }

        // --- skeletal animations ---
        boolean hasSkeleton = skeleton != null;
        // The skeleton presence flag is one byte, -1 for true.
        writeBoolean(out, hasSkeleton);
        if (hasSkeleton) {
            skeleton.write(out, namesList);
        }

        // --- morph target animations ---
        int numMorphMotions = morphMotions.size();
        // Morph motions are always written, since read expects them for every version above 0.
        out.writeInt(numMorphMotions);
        for (int i = 0; i < numMorphMotions; i++) {
            MorphMotion m = morphMotions.get(i);
            m.write(out, namesList);
        }

        // --- keyframes ---
        int numKeyFrames = this.transforms == null ? 0 : this.transforms.size();
        // read only checks that this count is positive before handing the stream to KeyFrame.read.
        // The flags that follow are written as they stand, pending bits included.
        out.writeInt(numKeyFrames);
        if (numKeyFrames > 0) {
            KeyFrame.write(out, this.transforms, Transform.class);
        }

        // --- properties ---
        out.writeInt(this.flags);
    }
}
