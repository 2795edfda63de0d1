/*
 * Turns parsed object data, held as LwoScene layers with tag lists and vertex maps, into a Model
 * with materials, meshes, an optional skeleton and a skin animation. load sets the order.
 * buildSkeleton runs first, so bones is already set when meshes are built. Child layers are then
 * nested under their parents. Every layer's surfaces become model materials, and their indices key
 * surfaceUvMaps and smoothAngles. Only then does buildMeshTree run for each root layer, because
 * findMaterialIndex looks materials up by name in the model. surfaceNames and layers must already
 * hold the parsed data when load is called.
 */
package app.render;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.io.Stream;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.SkinVertex;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.GeometryIndexed;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.Triangulation;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public final class LwoModelBuilder
{
    /**
     * Chooses the motion item in buildSkeleton: the item found under this name is tried before the
     * one found under ".lwo".
     */
    private final String fileName;
    /**
     * Maps a model material index to the first texture projection of that surface. buildMesh looks
     * entries up by each geometry's material key and replaces its texture coordinates with
     * projected ones.
     */
    private final HashMap<Integer, LwoScene.TextureAxis> surfaceUvMaps = new HashMap<Integer, LwoScene.TextureAxis>();
    /**
     * Maps a model material index to the surface smoothing angle. buildMesh hands the angle to the
     * face storage of that material.
     */
    private final HashMap<Integer, Float> smoothAngles = new HashMap<Integer, Float>();
    /**
     * Set by load before any other method runs; every builder method reads or adds to it.
     */
    private Model model;
    /**
     * Result of buildSkeleton, or null when no polygon set of type BONE has points. buildMesh
     * hands it back to the model when it skins vertices.
     */
    private Skeleton skeleton;
    private ModelReaderSettings settings;
    /**
     * String table for tags: every tag value read through getSurfaceName is an index into it.
     * Material, bone and weight map names all come from here.
     */
    Array<String> surfaceNames;
    /**
     * Stays null unless buildSkeleton finds bone points. buildMesh treats a non-null value as the
     * signal to emit skin ids and weights.
     */
    private Array<LwoScene.BoneDef> bones;
    /**
     * Holds every parsed layer until load runs, then only the root layers; children are reached
     * through each layer's children list.
     */
    Array<LwoScene.SurfaceDef> layers;

    /**
     * Starts with an empty layer list so that load and buildSkeleton can iterate it even when no
     * layer was added.
     */
    LwoModelBuilder(String fileName)
    {
        super();
        this.fileName = fileName;
        this.layers = new Array<LwoScene.SurfaceDef>();
    }

    /**
     * Returns the tag stored for polygon i, or -1 when the entry is null or has no such polygon.
     * It first tries tags[i], which hits when tags are dense and in polygon order, then scans the
     * whole list.
     */
    private static int findIndexInChunk(LwoScene.SurfaceEntry surfaceEntry, int i)
    {
        if( surfaceEntry != null )
        {
            if( surfaceEntry.tags.size() > i )
            {
                final LwoScene.VertexRef ref = surfaceEntry.tags.get(i);
                if( ref.polygon == i )
                    return ref.tag;
            }
            // When several entries name the same polygon, the entry at position i wins if it
            // matches; otherwise the scan returns the first one in list order.
            for( final LwoScene.VertexRef ref : surfaceEntry.tags )
            {
                if( ref.polygon == i )
                    return ref.tag;
            }
        }
        return -1;
    }

    /**
     * Builds the layer's own mesh and attaches child layers below it through addLayerMesh. It
     * returns null when neither the layer nor any descendant produced geometry, so load adds no
     * empty root meshes.
     */
    private Mesh buildMeshTree(LwoScene.SurfaceDef surfaceDef) throws IOException
    {
        final Mesh mesh = buildMesh(surfaceDef);
        for( final LwoScene.SurfaceDef child : surfaceDef.children )
        {
            addLayerMesh(child, mesh);
        }
        if( mesh.getNumGeometries() > 0 || mesh.getNumChilds() > 0 )
            return mesh;

        return null;
    }

    /**
     * Works in four phases. Distinct points of BONE polygons become BoneNodes. Each bone polygon
     * becomes one BoneDef, named by its BONE tag and linked to a motion bone. The nodes form a
     * bind-pose JointMotion whose joint indices are resolved after sorting. When the item list
     * spans at least one frame, a skin motion is built from the motion keys. Positions are then
     * made parent-relative and bind matrices are built. A null item list or no bone points returns
     * null and leaves bones null.
     */
    private Skeleton buildSkeleton(MotionData.LwoItemList itemList) throws IOException
    {
        if( itemList == null )
            return null;

        // animation may stay null. Then no BoneDef gets an animBone and no motion weight map name
        // is tried.
        MotionData.LwoItem animation = itemList.findItem(this.fileName);
        if( animation == null && !itemList.items.isEmpty() )
            animation = itemList.findItem(".lwo");

        // Keyed by point index, so a point shared by several bone polygons becomes one node. Nodes
        // are named by discovery order: the first new point is "0", the second "1", and so on.
        // Each node takes its position from the layer's point list.
        final HashMap<Integer, LwoScene.BoneNode> bonesById = new HashMap<Integer, LwoScene.BoneNode>();
        for( final LwoScene.SurfaceDef surfaceDef : this.layers )
        {
            for( final LwoScene.SurfaceBlock surfaceBlock : surfaceDef.polygonSets )
            {
                if( surfaceBlock.mapType != LwoScene.MapType.BONE )
                    continue;

                for( final LwoScene.PolygonDef polygon : surfaceBlock.polygons )
                {
                    for( int i = 0; i < polygon.vertices.length; i++ )
                    {
                        final int vindex = polygon.vertices[i];
                        if( !bonesById.containsKey(vindex) )
                        {
                            final Vec3 pos = surfaceDef.vertexMaps.positions.value.get(vindex, new Vec3());
                            final LwoScene.BoneNode boneNode = new LwoScene.BoneNode(Integer.toString(bonesById.size()), pos);
                            bonesById.put(vindex, boneNode);
                        }
                    }
                }
            }
        }
        // With no bone points there is no skeleton. bones stays null, so buildMesh later emits no
        // skin data.
        if( bonesById.isEmpty() )
            return null;

        // Holds one BoneDef per distinct bone name, in polygon order across all layers and bone
        // sets.
        bones = new Array<LwoScene.BoneDef>();
        for( final LwoScene.SurfaceDef surfaceDef : this.layers )
        {
            for( final LwoScene.SurfaceBlock surfaceBlock : surfaceDef.polygonSets )
            {
                if( surfaceBlock.mapType != LwoScene.MapType.BONE )
                    continue;

                // Each of the three scans keeps the first tag list of its subtype. When there is
                // none, the entry stays null and getSurfaceName returns null for every polygon.
                LwoScene.SurfaceEntry boneNameEntry = null;
                for( final LwoScene.SurfaceEntry entry : surfaceBlock.tagLists )
                {
                    if( entry.subType == LwoScene.SubChunkType.BONE )
                    {
                        boneNameEntry = entry;
                        break;
                    }
                }
                LwoScene.SurfaceEntry boneWeightEntry = null;
                for( final LwoScene.SurfaceEntry entry : surfaceBlock.tagLists )
                {
                    if( entry.subType == LwoScene.SubChunkType.BNWT )
                    {
                        boneWeightEntry = entry;
                        break;
                    }
                }
                LwoScene.SurfaceEntry boneNormalEntry = null;
                for( final LwoScene.SurfaceEntry entry : surfaceBlock.tagLists )
                {
                    if( entry.subType == LwoScene.SubChunkType.BNUP )
                    {
                        boneNormalEntry = entry;
                        break;
                    }
                }

                for( int j = 0; j < surfaceBlock.polygons.size(); j++ )
                {
                    final LwoScene.PolygonDef polygon = surfaceBlock.polygons.get(j);

                    final String boneName = getSurfaceName(boneNameEntry, j);
                    final String boneWeight = getSurfaceName(boneWeightEntry, j);
                    final String boneNormal = getSurfaceName(boneNormalEntry, j);

                    // Null when the polygon has no BNWT tag or when no weight map of that name
                    // exists in this layer.
                    final LwoScene.NamedValue<Float[]> weights = findVmapByName(surfaceDef, boneWeight);
                    try
                    {
                        LwsSceneReader.parseVec3(boneNormal);
                    }
                    catch( final Exception e )
                    {
                        // the bone up vector is not used
                    }

                    // Names come from surfaceNames, so polygons tagged with the same index yield
                    // the same string object. The first polygon per name is kept and later ones
                    // are skipped. Polygons without a BONE tag all share null, so only the first
                    // of them becomes a bone.
                    boolean found = false;
                    for( final LwoScene.BoneDef key : bones )
                    {
                        if( key.name == boneName )
                        {
                            found = true;
                            break;
                        }
                    }
                    if( found )
                        continue;

                    // The head is the polygon's first point and the tail its second point, or null
                    // for a one-point polygon. Both nodes exist, because phase one collected every
                    // point of these same polygons.
                    final LwoScene.BoneNode bone1 = bonesById.get(polygon.vertices[0]);
                    final LwoScene.BoneNode bone2 = polygon.vertices.length < 2 ? null : bonesById.get(polygon.vertices[1]);
                    if( bone2 != null )
                    {
                        // Linking the tail node to the head node is what builds the joint
                        // hierarchy later: a point that is the tail of one bone and the head of
                        // another chains the bones.
                        bone2.parent = bone1;
                        if( bone2.parent == null )
                            throw new IOException("Unexpected error: Joint not found.");
                    }

                    final LwoScene.BoneDef keyInfo = new LwoScene.BoneDef();
                    keyInfo.name = boneName;
                    // The position in bones is the fallback key into the motion's bone list when
                    // no motion bone has this name.
                    keyInfo.index = bones.size();
                    keyInfo.headNode = bone1;
                    keyInfo.tailNode = bone2;
                    keyInfo.weightMap = weights;

                    if( animation != null )
                    {
                        MotionData.AnimBone bone = animation.findBone(keyInfo.name);
                        if( bone == null )
                        {
                            bone = animation.bones.get(keyInfo.index);
                        }
                        if( bone != null )
                        {
                            keyInfo.animBone = bone;
                            if( keyInfo.weightMap == null )
                            {
                                // When no BNWT weight map was named, the weight map named by the
                                // motion bone's weightMapName is tried.
                                keyInfo.weightMap = findVmapByName(surfaceDef, bone.weightMapName);
                            }
                        }
                    }

                    bones.add(keyInfo);
                }
            }
        }

        // Joints are taken in HashMap iteration order, not discovery order, so indices are only
        // ever obtained through indexOf and never from node names.
        final JointMotion jointMotion = new JointMotion("bind-pose", new Joint[bonesById.size()]);
        int id = 0;
        for( final LwoScene.BoneNode boneDef : bonesById.values() )
        {
            jointMotion.joints[id] = boneDef.joint;
            id++;
        }

        // Parents are set only after every joint is in the array, because indexOf searches that
        // array.
        for( final LwoScene.BoneNode bone : bonesById.values() )
        {
            if( bone.parent != null )
            {
                bone.joint.setParent(jointMotion.indexOf(bone.parent.joint));
            }
        }

        // The skeleton is attached to the model before the bind-pose animation is added.
        final Skeleton skeleton1 = new Skeleton(jointMotion);
        this.model.skeleton = skeleton1;
        this.model.addAnimationBindPose();

        // headIndex and tailIndex are read after sort(), so they index the joint order the
        // skeleton ends up with.
        skeleton1.sort();

        for( final LwoScene.BoneDef keyInfo : bones )
        {
            // headIndex holds the joint index of the bone's first point and tailIndex that of
            // its second, or -1.
            keyInfo.headIndex = jointMotion.indexOf(keyInfo.headNode.joint);

            if( keyInfo.tailNode != null )
            {
                keyInfo.tailIndex = jointMotion.indexOf(keyInfo.tailNode.joint);
            }
            else
            {
                keyInfo.tailIndex = -1;
            }
        }

        // Always at least one here, since an empty bonesById returned earlier, so only the frame
        // span decides whether a skin animation is built.
        final int numUsedJoints = jointMotion.joints.length;
        // For example, firstKeyIndex 0 and lastKeyIndex 59 give 60 skin frames. copyBoneKeys
        // starts copying at index firstKeyIndex.
        final int numSkinFrames = itemList.lastKeyIndex - itemList.firstKeyIndex + 1;
        if( numUsedJoints > 0 && numSkinFrames > 0 )
        {
            // Order matters. Head joints first receive copies of the motion keys. Tails without
            // keys then get positions baked from their heads. Rotations are adjusted first for
            // heads only and then for tails as well. Both copyBoneKeys and bakeBoneRestKeys read
            // animBone, so every BoneDef must have one.
            final JointMotion skinMotion = jointMotion.duplicateHierarchy(this.settings.getDefaultSkinAnimName());
            final Joint[] skinJoints = skinMotion.joints;
            this.copyBoneKeys(skinJoints, itemList.firstKeyIndex);
            this.bakeBoneRestKeys(skinJoints);
            this.adjustBoneRotations(jointMotion.joints, skinJoints, false);
            this.adjustBoneRotations(jointMotion.joints, skinJoints, true);

            // The sorted key times give the animation range. For key times 0, 1 and 2: start 0,
            // end 2, loop 0 and loopDuration 1, the gap between the last two keys. A single key
            // time gives loopDuration 0.
            final TreeSet<Float> keyTimes = new TreeSet<Float>();
            skinMotion.listKeyTimes(keyTimes);
            final float[] keyTimesArray = MathFunc.timeSetToArray(keyTimes);
            final float keyStart = keyTimesArray[0];
            final float keyEnd = keyTimesArray[keyTimesArray.length - 1];
            final float keyPrev = keyTimesArray.length > 1 ? keyTimesArray[keyTimesArray.length - 2] : keyStart;

            final Animation skinAnimation = new Animation();
            skinAnimation.start = keyStart;
            skinAnimation.end = keyEnd;
            skinAnimation.loop = skinAnimation.start;
            skinAnimation.loopDuration = keyEnd - keyPrev;
            this.model.addAnimation(skinAnimation, skinMotion);
        }

        // Keys were built in absolute positions, so the bind pose and then every motion are
        // converted to parent-relative before the bind matrices are built from them.
        skeleton1.getBindPose().absoluteToRelative();

        for( int i = 0; i < skeleton1.getNumMotions(); i++ )
        {
            final JointMotion motion = skeleton1.getMotion(i);
            motion.absoluteToRelative();
        }

        skeleton1.makeBindPoseMatrices();

        // With two or more animations the second one becomes current, otherwise the only one does.
        final int numAnims = this.model.getNumAnimations();
        if( numAnims > 0 )
        {
            final int animIndex = numAnims > 1 ? 1 : 0;
            final Animation animation1 = this.model.getAnimation(animIndex);
            this.model.getAnimationContext().setAnimation(animation1);
        }

        return skeleton1;
    }

    /**
     * The entry's stored value is an index into surfaceNames. A missing entry or polygon gives
     * null.
     */
    private String getSurfaceName(LwoScene.SurfaceEntry entry, int polygonIndex)
    {
        final int i = findIndexInChunk(entry, polygonIndex);
        if( i == -1 )
            return null;

        return this.surfaceNames.get(i);
    }

    /**
     * Returns the first weight map of this layer whose name equals the given name. A null name or
     * no match gives null, and the bone is then not weighted by that map.
     */
    private static LwoScene.NamedValue<Float[]> findVmapByName(LwoScene.SurfaceDef surfaceDef, String name)
    {
        if( name != null )
        {
            for( final LwoScene.NamedValue<Float[]> value : surfaceDef.vertexMaps.weightMaps )
                if( value.name.equals(name) )
                    return value;
        }
        return null;
    }

    /**
     * Recursive: the layer's descendants are attached to layerMesh first. The result is attached
     * only if it has geometry or children, so an empty layer survives only as the holder of a
     * non-empty descendant.
     */
    private void addLayerMesh(LwoScene.SurfaceDef layer, Mesh mesh) throws IOException
    {
        final Mesh layerMesh = this.buildMesh(layer);
        for( final LwoScene.SurfaceDef child : layer.children )
        {
            this.addLayerMesh(child, layerMesh);
        }
        if( layerMesh.getNumGeometries() > 0 || layerMesh.getNumChilds() > 0 )
            mesh.addChild(layerMesh);
    }

    /**
     * Tail joints with no keys of their own get a copy of each head key. The position is moved to
     * (0, 0, -restLength) transformed by that head key. For example, restLength 2 puts the tail 2
     * units along the head's -Z. Every bone reaching here must have an animNode, since restLength
     * is read before the tail check.
     */
    private void bakeBoneRestKeys(Joint[] joints)
    {
        for( final LwoScene.BoneDef keyInfo : this.bones )
        {
            final float dist = -keyInfo.animBone.restLength;

            final int i1 = keyInfo.getHeadIndex();
            final int i2 = keyInfo.getTailIndex();
            // Bones with no tail point have no tail joint to bake.
            if( i2 < 0 )
                continue;

            final Vec3 t = new Vec3();
            final Joint m1 = joints[i1];
            final Joint m2 = joints[i2];
            final int k1 = m1.keys.size();
            final int k2 = m2.keys.size();

            // A tail that already has keys, for example because it is also the head of another
            // bone and got keys in copyBoneKeys, keeps them.
            if( k2 != 0 )
                continue;

            for( int k = 0; k < k1; k++ )
            {
                final KeyData key1 = m1.keys.getIndex(k);
                t.set(0, 0, dist);
                ((Transform) key1.value).multiply(t, t);
                // The clone keeps the head key's time and rotation; only the position is replaced.
                final KeyData key = key1.clone();
                ((Transform) key.value).setPosition(t);
                m2.keys.insert(key);
            }
        }
    }

    /**
     * For joint i it uses the first BoneDef whose head index is i. Joints that are only tails, or
     * that have no BoneDef, get no keys here. Keys are copied by position in the motion result,
     * not by time. With startFrame 10 and 60 result keys, keys 10 through 59 are cloned, 50 in
     * all, so the motion data stays unchanged.
     */
    private void copyBoneKeys(Joint[] joints, int startFrame)
    {
        for( int i = 0; i < joints.length; i++ )
        {
            final Joint joint = joints[i];

            LwoScene.BoneDef keyInfo = null;
            for( final LwoScene.BoneDef key : this.bones )
            {
                if( key.getHeadIndex() == i )
                {
                    keyInfo = key;
                    break;
                }
            }
            if( keyInfo == null )
                continue;

            final MotionData.AnimBone bone = keyInfo.animBone;
            final int numKeys = bone.result.size();
            for( int j = startFrame; j < numKeys; j++ )
            {
                final KeyData<Transform> k = bone.result.getIndex(j);
                joint.keys.insert(k.clone());
            }
        }
    }

    /**
     * For each bone it finds the rotation that turns the head's rest +Z direction onto the
     * tail-to-head direction of the key poses. It writes that rotation into the first key of
     * keyJoints wherever that key has no rotation yet. In buildSkeleton, keyJoints are the
     * bind-pose joints and restJoints the skin joints. Only the first key of each joint is read or
     * written, so every head joint in both arrays needs at least one key.
     */
    private void adjustBoneRotations(Joint[] keyJoints, Joint[] restJoints, boolean fixParentBones)
    {
        final Vec3 restDir = new Vec3();
        final Vec3 targetDir = new Vec3();
        final Vec3 cross = new Vec3();
        final Quat fix = new Quat();
        final Quat tmp = new Quat();
        final Vec3 pos1 = new Vec3();
        final Vec3 pos2 = new Vec3();
        for( final LwoScene.BoneDef keyInfo : this.bones )
        {
            final int i1 = keyInfo.getHeadIndex();
            final int i2 = keyInfo.getTailIndex();

            final Transform restT = restJoints[i1].keys.getValueAt(0);
            final Transform keyT = keyJoints[i1].keys.getValueAt(0);
            keyT.getPosition(pos1);
            // restDir is the rest rotation applied to the Z axis, the direction the bone currently
            // points.
            restT.rotate(restDir, Vec3.AXIS_Z);

            if( i2 >= 0 )
            {
                final Transform c1 = keyJoints[i2].keys.getValueAt(0);
                c1.getPosition(pos2);

                // The difference of the tail and head positions, negated and normalized, is the
                // direction the head's Z axis must match.
                targetDir.subtract(pos2, pos1);
                targetDir.multiply(-1f);
                targetDir.normalize();
                cross.cross(restDir, targetDir);

                // The rotation is about the axis perpendicular to both directions, composed in
                // front of the rest rotation. A zero angle keeps the rest rotation as it is.
                final float ang = restDir.angleOriented(targetDir, cross);
                restT.getRotation(tmp);
                if( ang != 0 )
                {
                    fix.setAxisAngle(cross, ang);
                    fix.multiply(fix, tmp);
                }
                else
                {
                    fix.set(tmp);
                }

                // Only missing rotations are filled, so a rotation already present on the first
                // key survives both passes.
                if( !keyT.hasRotation() )
                {
                    keyT.setRotation(fix);
                    keyJoints[i1].keys.setValueAt(0, keyT);
                }

                // In the second pass the tail's first key gets the same rotation when it has none,
                // so tails without motion rotation follow their head.
                if( fixParentBones )
                {
                    if( i2 >= 0 )
                    {
                        final Transform keyT1 = keyJoints[i2].keys.getValueAt(0);
                        if( !keyT1.hasRotation() )
                        {
                            keyT1.setRotation(fix);
                            keyJoints[i2].keys.setValueAt(0, keyT1);
                        }
                    }
                }
            }
        }

    }

    /**
     * Maps the polygon's SURF tag to the index of the first model material with an equal name, or
     * -1 when the polygon is untagged or no material matches. Meshes are built before load strips
     * path prefixes from material names, so the tag must match the full name.
     */
    private int findMaterialIndex(LwoScene.SurfaceEntry entry, int polygonIndex)
    {
        final String name = this.getSurfaceName(entry, polygonIndex);
        if( name == null )
            return -1;

        for( int i = 0; i < this.model.getNumMaterials(); i++ )
        {
            final MaterialStandard m = this.model.getMaterial(i);
            if( m.getName().equals(name) )
                return i;
        }
        return -1;
    }

    /**
     * Each FACE or PTCH polygon set adds geometry to the same mesh. The tags are picked,
     * VertexData is filled from the point and polygon vertex maps, and polygons are split into
     * triangles grouped by material. Skin weights are attached when bones exist. Materials with a
     * recorded projection then get generated texture coordinates.
     */
    private Mesh buildMesh(LwoScene.SurfaceDef surfaceDef) throws IOException
    {
        final Mesh mesh = new Mesh();

        mesh.name = surfaceDef.name;
        // A missing or empty layer name becomes "object" followed by a random double in [0, 100),
        // such as "object42.7…".
        if( mesh.name == null || mesh.name.length() == 0 )
        {
            mesh.name = "object" + Math.random() * 100.0;
        }

        // Bit 0 of flags hides the mesh.
        if( (surfaceDef.flags & 0x1) != 0 )
        {
            mesh.setVisible(false);
        }

        for( final LwoScene.SurfaceBlock surfaceBlock : surfaceDef.polygonSets )
        {
            // Only face and patch sets produce geometry; BONE sets are read by buildSkeleton
            // instead.
            if( surfaceBlock.mapType != LwoScene.MapType.FACE && surfaceBlock.mapType != LwoScene.MapType.PTCH )
                continue;

            LwoScene.SurfaceEntry materialEntry = null;
            LwoScene.SurfaceEntry smoothingGroupEntry = null;

            // Only the first SURF and the first SMGP tag list count; later lists of the same kind
            // are ignored.
            for( final LwoScene.SurfaceEntry entry : surfaceBlock.tagLists )
            {
                if( entry.subType == LwoScene.SubChunkType.SURF && materialEntry == null )
                {
                    materialEntry = entry;
                }
                else if( entry.subType == LwoScene.SubChunkType.SMGP && smoothingGroupEntry == null )
                {
                    smoothingGroupEntry = entry;
                }
            }
            // Checked once per face set, so a layer without any face set never throws even when it
            // has no points.
            if( surfaceDef.vertexMaps == null || surfaceDef.vertexMaps.positions == null )
                throw new IOException("PNTS chunk not found.");

            final VertexData vertexData = new VertexData();
            vertexData.positions = surfaceDef.vertexMaps.positions.value;

            HashMap<LwoScene.IntPair, Integer>[] uvValuesLookup = null;
            Vec2Array vmapUvArray = null;
            int texChannels;
            int[] texMaps;
            // texMaps holds one mode per UV channel. 1 means per-point UVs indexed by point index.
            // 2 means per-polygon values only, with a missing face-vertex value taking index 0. 3
            // means per-point UVs with per-polygon overrides, falling back to the point index.
            // Only channels 0 and 1 reach texCoords and texCoords2.
            if( surfaceDef.polygonVertexMaps == null || surfaceDef.polygonVertexMaps.uvValues.isEmpty() )
            {
                texChannels = surfaceDef.vertexMaps.uvs.size();
                texMaps = new int[texChannels];
                int index = 0;
                for( final LwoScene.NamedValue<Vec2Array> value : surfaceDef.vertexMaps.uvs )
                {
                    texMaps[index] = 1;
                    if( index == 0 )
                    {
                        vertexData.texCoords = value.value;
                    }
                    else if( index == 1 )
                    {
                        vertexData.texCoords2 = value.value;
                    }
                    index++;
                }
            }
            else
            {
                // Each channel's array holds the per-point UVs of the same name first, then the
                // face-vertex values. For example, 100 point UVs and 12 overrides give 112
                // entries, with the overrides at 100..111. The lookup maps each (polygon, point)
                // pair to its slot.
                texChannels = surfaceDef.polygonVertexMaps.uvValues.size();
                uvValuesLookup = new HashMap[texChannels];
                texMaps = new int[texChannels];
                int index = 0;
                for( final LwoScene.KeyedValues<Vec2> values : surfaceDef.polygonVertexMaps.uvValues )
                {
                    final LwoScene.NamedValue<Vec2Array> uvValue = surfaceDef.vertexMaps.findUv(values.name);
                    final int numVertexValues;
                    if( uvValue != null )
                    {
                        numVertexValues = uvValue.value.length;
                        texMaps[index] = 3;
                    }
                    else
                    {
                        numVertexValues = 0;
                        texMaps[index] = 2;
                    }
                    final int numValueVertices = values.valuesByKey.size();
                    final int numVertices = numValueVertices + numVertexValues;
                    vmapUvArray = new Vec2Array(numVertices);
                    if( uvValue != null )
                    {
                        vmapUvArray.setElements(uvValue.value, 0, 0);
                    }
                    int valueId = numVertexValues;
                    final HashMap<LwoScene.IntPair, Integer> uvIndices = new HashMap<LwoScene.IntPair, Integer>();
                    uvValuesLookup[index] = uvIndices;
                    for( final Map.Entry<LwoScene.IntPair, Vec2> entry : values.valuesByKey.entrySet() )
                    {
                        final LwoScene.IntPair faceVertex = entry.getKey();
                        vmapUvArray.set(valueId, entry.getValue());
                        uvIndices.put(faceVertex, valueId);
                        valueId++;
                    }
                    if( index == 0 )
                    {
                        vertexData.texCoords = vmapUvArray;
                    }
                    else if( index == 1 )
                    {
                        vertexData.texCoords2 = vmapUvArray;
                    }
                    index++;
                }
            }

            HashMap<LwoScene.IntPair, Integer> colorValuesLookup = null;
            VecByteArray vmapColorArray = null;
            int colorsMap = 0;

            // Colors follow the same mode codes as UVs. Code 1 uses the point color map indexed by
            // point. When per-polygon colors and a point color map both exist, the array holds the
            // point colors first and then the face-vertex colors, 4 bytes each. For example, 50
            // point colors and 6 overrides give 56 entries.
            if( surfaceDef.polygonVertexMaps == null || surfaceDef.polygonVertexMaps.colorValues == null || surfaceDef.vertexMaps.colorMap == null )
            {
                if( surfaceDef.vertexMaps.colorMap != null )
                {
                    vertexData.colors = surfaceDef.vertexMaps.colorMap.value;
                    colorsMap = 1;
                }
            }
            else
            {
                final LwoScene.KeyedValues<Color4> values = surfaceDef.polygonVertexMaps.colorValues;
                final LwoScene.NamedValue<VecByteArray> vmapColors = surfaceDef.vertexMaps.colorMap;
                final int numVertexValues;
                if( vmapColors != null )
                {
                    numVertexValues = vmapColors.value.length;
                    colorsMap = 3;
                }
                else
                {
                    numVertexValues = 0;
                    colorsMap = 2;
                }
                final int numValueVertices = values.valuesByKey.size();
                final int numVertices = numValueVertices + numVertexValues;
                vmapColorArray = new VecByteArray(4, numVertices);
                if( vmapColors != null )
                {
                    vmapColorArray.setElements(vmapColors.value, 0, 0);
                }
                int valueId = numVertexValues;
                colorValuesLookup = new HashMap<LwoScene.IntPair, Integer>();
                final byte[] value = new byte[4];
                for( final Map.Entry<LwoScene.IntPair, Color4> entry : values.valuesByKey.entrySet() )
                {
                    final LwoScene.IntPair faceVertex = entry.getKey();
                    entry.getValue().get(value);
                    vmapColorArray.set(valueId, value);
                    colorValuesLookup.put(faceVertex, valueId);
                    valueId++;
                }

                vertexData.colors = vmapColorArray;
            }

            // Skinning is on exactly when buildSkeleton created bones. Each vertex's skin id is
            // then its point index.
            final boolean skinVertices = this.bones != null;

            // create geometry
            final int numMeshVertices = vertexData.positions.length;
            // One key object is reused for every lookup by resetting it to (polygon, point) before
            // each get. It is only ever a query key and is never stored in a map, so mutating it
            // is harmless.
            final LwoScene.IntPair faceVertex = new LwoScene.IntPair(0, 0);
            final GeometryIndexed.FaceStorage faces = new GeometryIndexed.FaceStorage();
            for( int index = 0; index < surfaceBlock.polygons.size(); index++ )
            {
                final LwoScene.PolygonDef polygon = surfaceBlock.polygons.get(index);
                // Material and smoothing group are set even for polygons that are skipped next. -1
                // groups untagged polygons under one storage.
                polygon.materialIndex = this.findMaterialIndex(materialEntry, index);
                // Polygons without an SMGP tag all fall into group 1 and so smooth together.
                int smoothingGroup = findIndexInChunk(smoothingGroupEntry, index);
                if( smoothingGroup == -1 )
                    smoothingGroup = 1;
                polygon.smoothingGroup = smoothingGroup;

                // Points and lines, with fewer than three points, produce no triangles.
                if( polygon.vertices.length < 3 )
                    continue;

                final Array<GeometryIndexed.FaceIndexed> storage = faces.getStorage(polygon.materialIndex);
                final Float smoothAngle = this.smoothAngles.get(polygon.materialIndex);
                if( smoothAngle != null )
                    faces.setSmoothAngle(polygon.materialIndex, smoothAngle);

                final GeometryIndexed.VertexIndexed[] vertices = new GeometryIndexed.VertexIndexed[polygon.vertices.length];
                final int[] uvIndices = new int[] { -1, -1 };
                for( int p = 0; p < polygon.vertices.length; p++ )
                {
                    final int vertexIndex = polygon.vertices[p];
                    for( int tc = 0; tc < MathFunc.min(2, texChannels); tc++ )
                    {
                        if( texMaps[tc] == 1 )
                        {
                            uvIndices[tc] = vertexIndex;
                        }
                        else if( texMaps[tc] == 2 )
                        {
                            final HashMap<LwoScene.IntPair, Integer> uvIndexIndices = uvValuesLookup[tc];
                            final Integer uvIndex = uvIndexIndices.get(faceVertex.set(index, vertexIndex));
                            uvIndices[tc] = uvIndex == null ? 0 : uvIndex.intValue();
                        }
                        else if( texMaps[tc] == 3 )
                        {
                            final HashMap<LwoScene.IntPair, Integer> uvIndexIndices = uvValuesLookup[tc];
                            final Integer uvIndex = uvIndexIndices.get(faceVertex.set(index, vertexIndex));
                            uvIndices[tc] = uvIndex == null ? vertexIndex : uvIndex.intValue();
                        }
                        else
                        {
                            uvIndices[tc] = -1;
                        }
                    }
                    int colorValuesIndex;
                    if( colorsMap == 1 )
                    {
                        colorValuesIndex = vertexIndex;
                    }
                    else if( colorsMap == 2 )
                    {
                        final Integer colorIndex = colorValuesLookup.get(faceVertex.set(index, vertexIndex));
                        colorValuesIndex = colorIndex == null ? 0 : colorIndex.intValue();
                    }
                    else if( colorsMap == 3 )
                    {
                        final Integer colorIndex = colorValuesLookup.get(faceVertex.set(index, vertexIndex));
                        colorValuesIndex = colorIndex == null ? vertexIndex : colorIndex.intValue();
                    }
                    else
                    {
                        colorValuesIndex = -1;
                    }

                    final int skinId = skinVertices ? vertexIndex : -1;
                    // Vertices are stored in reverse: for points a, b, c, the array becomes c, b,
                    // a, which reverses the winding before triangulation.
                    vertices[vertices.length - 1 - p] = new GeometryIndexed.VertexIndexed(vertexIndex, uvIndices[0], uvIndices[1], -1, colorValuesIndex, skinId);
                }
                // Every triangle from one polygon inherits that polygon's smoothing group and goes
                // into the storage of its material.
                final GeometryIndexed.FaceIndexed[] tris = Triangulation.triangulate(vertices, vertexData.positions);
                for( final GeometryIndexed.FaceIndexed f : tris )
                {
                    faces.addSmoothGroup(f, polygon.smoothingGroup);
                    storage.add(f);
                }
            }

            final LightingMode flatShadingMode = this.settings.lighting;
            // Default lighting is turned into SmoothAngle; any other mode is passed through
            // unchanged.
            final LightingMode actualShadingMode = flatShadingMode == LightingMode.Default ? LightingMode.SmoothAngle : flatShadingMode;
            final GeometryIndexed geometry = new GeometryIndexed(actualShadingMode, true);
            geometry.setFaces(faces);

            if( skinVertices )
            {
                // Two passes per point. The first counts bones whose weight map belongs to this
                // layer and has a value for the point. The second fills that many slots with head
                // joint indices and weights. Points with no weight get no SkinVertex. A weight map
                // array must be at least as long as the point list.
                final SkinData skin = new SkinData(numMeshVertices);
                for( int i = 0; i < numMeshVertices; i++ )
                {
                    int counter = 0;
                    for( final LwoScene.BoneDef key : this.bones )
                    {
                        if( key.weightMap != null && surfaceDef.vertexMaps.weightMaps.contains(key.weightMap) && key.weightMap.value[i] != null )
                        {
                            counter++;
                        }
                    }
                    if( counter == 0 )
                        continue;

                    final SkinVertex v = new SkinVertex(counter);
                    counter = 0;
                    for( final LwoScene.BoneDef key : this.bones )
                    {
                        if( key.weightMap == null || !surfaceDef.vertexMaps.weightMaps.contains(key.weightMap) )
                            continue;

                        final Float w = key.weightMap.value[i];
                        if( w != null )
                        {
                            v.ids[counter] = key.getHeadIndex();
                            v.weights[counter] = w;
                            counter++;
                        }
                    }
                    v.weld();
                    skin.skinVertices.set(i, v);
                }
                vertexData.skin = skin;
                // Hands the model the skeleton that buildSkeleton returned whenever vertices are
                // skinned.
                this.model.skeleton = this.skeleton;
            }

            geometry.fillGeometry(mesh, vertexData);

            // fix texture mapping
            for( final GeometryData geometrySet : mesh.getGeometries() )
            {
                final LwoScene.TextureAxis textureMapping = this.surfaceUvMaps.get(geometrySet.getMaterialKey());
                if( textureMapping != null )
                {
                    final VertexData vb = geometrySet.getVertices();

                    final Vec3Array positions = vb.positions;
                    final Vec2Array texCoords = new Vec2Array(positions.length);
                    final Vec3 point = new Vec3();
                    final Vec3 vec = new Vec3();
                    final Vec2 texPoint = new Vec2();
                    switch( textureMapping.projection )
                    {
                        // planar projection over the bounding box
                        case 0:
                            {
                                final Vec3 textureAxis = textureMapping.getAxis();
                                Vec3 orientation = null;
                                switch( textureMapping.axis )
                                {
                                    case 0:
                                        orientation = Vec3.AXIS_Z;
                                        break;
                                    case 1:
                                        orientation = Vec3.AXIS_Z;
                                        break;
                                    case 2:
                                        orientation = Vec3.AXIS_Y;
                                        break;
                                    default:
                                        orientation = null;
                                        break;
                                }
                                final Vec3 bbMin = new Vec3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
                                final Vec3 bbMax = new Vec3(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
                                for( int i = 0; i < positions.length; i++ )
                                {
                                    positions.get(i, point);
                                    bbMin.min(bbMin, point);
                                    bbMax.max(bbMax, point);
                                }
                                // Planar: u is the position along the texture axis, scaled to the
                                // range between the bounding box corners and then by scaleX. For
                                // example, a corner range 0 to 4 and a point at 1 with scaleX 2
                                // give u = 0.25 * 2 = 0.5. v is computed the same way along the
                                // orientation axis with scaleY.
                                final float axis1min = bbMin.dot(textureAxis);
                                final float axis1max = bbMax.dot(textureAxis);
                                final float axis2min = bbMin.dot(orientation);
                                final float axis2max = bbMax.dot(orientation);
                                for( int i = 0; i < positions.length; i++ )
                                {
                                    positions.get(i, point);
                                    final float cs = point.dot(textureAxis);
                                    final float cr = point.dot(orientation);
                                    texPoint.set((cs - axis1min) / (axis1max - axis1min) * textureMapping.scaleX, (cr - axis2min) / (axis2max - axis2min) * textureMapping.scaleY);
                                    texCoords.set(i, texPoint);
                                }
                                vb.texCoords = texCoords;
                            }
                            break;

                        // cylindrical projection around the wrap axis
                        case 1:
                            {
                                Vec3 wrapAxis = null;
                                switch( textureMapping.axis )
                                {
                                    case 0:
                                        wrapAxis = Vec3.AXIS_X;
                                        break;
                                    case 1:
                                        wrapAxis = Vec3.AXIS_Y;
                                        break;
                                    case 2:
                                        wrapAxis = Vec3.AXIS_Z;
                                        break;
                                    default:
                                        wrapAxis = null;
                                        break;
                                }
                                final Vec3 axis = textureMapping.getAxis();
                                final Vec3 bbMin = new Vec3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
                                final Vec3 bbMax = new Vec3(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
                                for( int i = 0; i < positions.length; i++ )
                                {
                                    positions.get(i, point);
                                    bbMin.min(bbMin, point);
                                    bbMax.max(bbMax, point);
                                }
                                final float minAxis = bbMin.dot(wrapAxis);
                                final float maxAxis = bbMax.dot(wrapAxis);
                                for( int i = 0; i < positions.length; i++ )
                                {
                                    positions.get(i, point);
                                    // Cylindrical: v is the position along the wrap axis, scaled
                                    // to the box range. u is the oriented angle from the texture
                                    // axis to the point's offset perpendicular to the wrap axis,
                                    // in turns. For example, an angle of -π/2 gives -0.25 and
                                    // wraps to 0.75, and scaleX then scales it.
                                    final float axisPos = point.dot(wrapAxis);
                                    vec.multiply(wrapAxis, axisPos);
                                    vec.subtract(point, vec);
                                    float angle = axis.angleOriented(vec, wrapAxis) / (2f * (float) Math.PI);
                                    if( angle < 0 )
                                        angle += 1;
                                    texPoint.set(angle * textureMapping.scaleX, (axisPos - minAxis) / (maxAxis - minAxis) * textureMapping.scaleY);
                                    texCoords.set(i, texPoint);
                                }
                                vb.texCoords = texCoords;
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        return mesh;
    }

    /**
     * Entry point: the model and settings must be stored before buildSkeleton runs, because it
     * writes the skeleton and animations into the model and reads the default skin animation name.
     */
    public final void load(MotionData.LwoItemList itemList, Model model, ModelReaderSettings settings) throws IOException
    {
        this.model = model;
        this.settings = settings;
        this.skeleton = this.buildSkeleton(itemList);

        final Array<LwoScene.SurfaceDef> layers = this.layers;
        // fixedLayers starts as a copy of all layers and loses each layer attached as a child,
        // leaving only roots. A layer goes under the first other layer whose layerIndex equals its
        // parentIndex. A layer whose parent is not found gets parentIndex -1 and stays a root. For
        // example, layers 1 (parent -1), 2 (parent 1) and 3 (parent 7) give roots 1 and 3, with 2
        // under 1.
        final Array<LwoScene.SurfaceDef> fixedLayers = this.layers.clone();
        for( final LwoScene.SurfaceDef layerDef1 : layers )
        {
            if( layerDef1.parentIndex == -1 )
                continue;

            boolean parentFound = false;
            for( final LwoScene.SurfaceDef layerDef2 : layers )
            {
                if( layerDef1 == layerDef2 )
                    continue;

                if( layerDef1.parentIndex == layerDef2.layerIndex )
                {
                    layerDef2.children.add(layerDef1);
                    fixedLayers.remove(layerDef1);
                    parentFound = true;
                    break;
                }
            }
            if( !parentFound )
            {
                layerDef1.parentIndex = -1;
            }
        }

        // The roots are copied into a fresh array before fixedLayers is cleared, so the new layers
        // list is unaffected by the clear.
        final Array<LwoScene.SurfaceDef> mainLayers = new Array<LwoScene.SurfaceDef>(fixedLayers.size());
        for( final LwoScene.SurfaceDef layerDef : fixedLayers )
        {
            mainLayers.add(layerDef);
        }
        this.layers = mainLayers;

        fixedLayers.clear();

        // SURF and CLIP chunks are filed under the layer read before them, which may now be a child.
        for( final LwoScene.SurfaceDef layerDef : layers )
        {
            // This loop runs over the full original layer list, so surfaces of child layers become
            // materials as well. Each material's index is the material count before it is added,
            // and that index keys surfaceUvMaps and smoothAngles.
            for( final LwoScene.SurfaceMaterial surfaceMaterial : layerDef.surfaces )
            {
                final MaterialStandard material = surfaceMaterial.material;
                final MapList materialMapList = material.getSurfaceDefault().getMapList();

                LwoScene.TextureAxis surfaceTextureAxis = null;
                for( final LwoScene.TextureAxis textureAxis : surfaceMaterial.textures )
                {
                    com.ixledex.material.Map image = null;
                    clipLoop:
                    for( final LwoScene.ClipInfo clip : layerDef.clips )
                    {
                        if( clip.index == textureAxis.clipIndex )
                        {
                            if( clip.name != null )
                            {
                                image = textureAxis.image;
                                image.setTexture(model.assets, settings.textureName(clip.name));
                                materialMapList.put(image);
                                // A height map gets a derived normal map, unless the list already
                                // has one.
                                if( image.type == com.ixledex.material.Map.MapType.Height && materialMapList.get(com.ixledex.material.Map.MapType.Normal) == null )
                                {
                                    com.ixledex.material.Map normalMap = null;
                                    final String name = clip.name;
                                    final Stream fn = new Stream(name);
                                    final String extension = fn.getExtension();
                                    LwoScene.ClipInfo normalClip = null;
                                    // a height map "x_h.ext" may come with a normal map "x_n.ext"
                                    if( extension.length() > 0 )
                                    {
                                        // The extension is cut off with its dot. For example,
                                        // "rock_h.png" gives basename "rock_h" and the normal name
                                        // "rock_n.png", which is searched among this layer's
                                        // clips. Without such a clip, the normal map uses the
                                        // height texture name with "#DOT3#" appended.
                                        final String basename = name.substring(0, name.length() - extension.length() - 1);
                                        if( basename.endsWith("_h") )
                                        {
                                            final String normalName = basename.substring(0, basename.length() - 2) + "_n." + extension;
                                            for( final LwoScene.ClipInfo clip2 : layerDef.clips )
                                            {
                                                if( clip2.name != null && clip2.name.equals(normalName) )
                                                {
                                                    normalClip = clip2;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    normalMap = image.clone();
                                    normalMap.type = com.ixledex.material.Map.MapType.Normal;
                                    if( normalClip != null )
                                    {
                                        normalMap.setTexture(model.assets, settings.textureName(normalClip.name));
                                    }
                                    else
                                    {
                                        normalMap.setTexture(model.assets, settings.textureName(image.getTextureName() + "#DOT3#"));
                                    }
                                    materialMapList.put(normalMap);
                                }
                                // Only the first texture with projection 0..3 drives the surface's
                                // generated UVs.
                                if( surfaceTextureAxis == null )
                                {
                                    if( textureAxis.projection >= 0 && textureAxis.projection <= 3 )
                                    {
                                        surfaceTextureAxis = textureAxis;
                                    }
                                }
                            }
                            break clipLoop;
                        }
                    }
                }
                if( surfaceTextureAxis != null )
                {
                    this.surfaceUvMaps.put(model.getNumMaterials(), surfaceTextureAxis);
                }

                // Recorded for every material, textured or not, so every polygon group of a known
                // material gets a smoothing angle in buildMesh.
                this.smoothAngles.put(model.getNumMaterials(), surfaceMaterial.smoothingAngle);

                model.addMaterial(material);
            }
        }

        // Only root layers are built here; their children come in through buildMeshTree. Materials
        // already exist, so findMaterialIndex can resolve the SURF tags.
        for( final LwoScene.SurfaceDef layer : this.layers )
        {
            final Mesh mesh = this.buildMeshTree(layer);
            if( mesh != null )
            {
                model.getMeshes().add(mesh);
            }
        }

        // Strips everything up to the last slash: "surfaces/metal" becomes "metal". A name whose
        // only slash is its first character, such as "/metal", stays unchanged because the index
        // must be above 0.
        for( int i = 0; i < model.getNumMaterials(); i++ )
        {
            final MaterialStandard material = model.getMaterial(i);
            final String name = material.getName();
            final int i1 = name.lastIndexOf("/");
            if( i1 > 0 )
            {
                material.setName(name.substring(i1 + 1));
            }
        }
    }
}
