/*
 * Holds data for a chunked geometry format. The enums spell the tags and keywords to match, and
 * every enum except FormType and FileVersion includes an UNKNOWN constant. The holder classes
 * cover points, polygons, vertex maps, surfaces, textures and bones. They have no behavior beyond
 * construction defaults, equality and small lookups, so the code that fills them must keep their
 * fields consistent. Several fields start null or at -1 or -2 until they are assigned.
 */
package app.render;

import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.model.Joint;
import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

public final class LwoScene {
    /**
     * FormType and FileVersion have no UNKNOWN constant, so valueOf on any other name throws
     * instead of falling back.
     */
    public static enum FormType {
        FORM;
    }

    public static enum FileVersion {
        LWO2;
    }

    static enum LwoChunkId {
        LAYR,
        PNTS,
        POLS,
        VMAP,
        VMAD,
        PTAG,
        TAGS,
        ENVL,
        CLIP,
        SURF,
        UNKNOWN;
    }

    static enum SpanType {
        PRE,
        POST,
        KEY,
        SPAN,
        NAME,
        UNKNOWN;
    }

    static enum VmapType {
        WGHT,
        TXUV,
        RGB,
        RGBA,
        UNKNOWN;
    }

    static enum UnknownType {
        UNKNOWN;
    }

    static enum SubChunkType {
        SURF,
        BNWT,
        BONE,
        BNUP,
        SMGP,
        UNKNOWN;
    }

    static enum MapType {
        FACE,
        PTCH,
        BONE,
        UNKNOWN;
    }

    static enum SurfaceAttr {
        COLR,
        DIFF,
        SPEC,
        TRAN,
        SMAN,
        RIMG,
        TIMG,
        ALPH,
        BLOK,
        UNKNOWN;
    }

    enum TextureType {
        IMAP,
        PROC,
        UNKNOWN;
    }

    enum TextureMapType {
        TMAP,
        UNKNOWN;
    }

    enum TextureParam2 {
        IMAG,
        PROJ,
        AXIS,
        WRPW,
        WRPH,
        UNKNOWN;
    }

    enum KeyInterpolation {
        STEP,
        LINE,
        TCB,
        HERM,
        BEZI,
        BEZ2,
        UNKNOWN;
    }

    static enum ImageType {
        STIL,
        UNKNOWN;
    }

    static enum TextureChannel {
        CHAN,
        ENAB,
        OPAC,
        UNKNOWN;
    }

    static enum SurfaceChannel {
        COLR,
        DIFF,
        SPEC,
        GLOS,
        REFL,
        TRAN,
        RIND,
        BUMP,
        LUMI,
        UNKNOWN;
    }

    /**
     * IntPair is mutable, so a key must not be changed with set after it goes into valuesByKey, or
     * the map can no longer find it.
     */
    static final class KeyedValues<T> {
        HashMap<LwoScene.IntPair, T> valuesByKey;
        String name;
    }

    static final class PolygonGroup {
        int[] behaviors;
        Array<LwoScene.MorphValues> keys;
    }

    static final class MorphValues {
        float[] params;
    }

    static final class ClipInfo {
        int index;
        String name;
    }

    /**
     * uvs and weightMaps are never null. positions and colorMap stay null until assigned.
     */
    static final class VmapStore {
        NamedValue<Vec3Array> positions;
        NamedValue<VecByteArray> colorMap;
        final Array<NamedValue<Vec2Array>> uvs;
        final Array<NamedValue<Float[]>> weightMaps;

        /**
         * Linear scan that returns the first uv map whose name equals the argument, or null if
         * none does; Objects.equals lets a null name match an entry with a null name.
         */
        final NamedValue<Vec2Array> findUv(String name) {
            Iterator<NamedValue<Vec2Array>> iterator = this.uvs.iterator();

            NamedValue named;
            do {
                if(!iterator.hasNext()) {
                    return null;
                }

                named = iterator.next();
            } while(!Objects.equals(named.name, name));

            return named;
        }

        VmapStore() {
            this.uvs = new Array();
            this.weightMaps = new Array();
        }
    }

    /**
     * imageName and material start null; only smoothingAngle and textures get defaults.
     */
    static final class SurfaceMaterial {
        String imageName;
        MaterialStandard material;
        Array<LwoScene.TextureAxis> textures;
        float smoothingAngle;

        SurfaceMaterial() {
            this.smoothingAngle = 0.0F;
            this.textures = new Array();
        }
    }

    static final class SurfaceValues {
        KeyedValues<Color4> colorValues;
        final Array<KeyedValues<Vec2>> uvValues;

        SurfaceValues() {
            this.uvValues = new Array();
        }
    }

    static final class TextureAxis {
        int clipIndex;
        Map image;
        int projection;
        int axis;
        float scaleX;
        float scaleY;

        /**
         * Axes 1 and 2 both give the X axis. Any axis other than 0, 1 or 2 gives null, so callers
         * must handle null.
         */
        final Vec3 getAxis() {
            switch(this.axis) {
            case 0:
                return Vec3.AXIS_Y;
            case 1:
                return Vec3.AXIS_X;
            case 2:
                return Vec3.AXIS_X;
            default:
                return null;
            }
        }

        /**
         * Defaults to projection 5, axis 0, which getAxis turns into the Y axis, and a scale of 1
         * in both directions.
         */
        TextureAxis() {
            this.projection = 5;
            this.axis = 0;
            this.scaleX = 1.0F;
            this.scaleY = 1.0F;
        }
    }

    static final class SurfaceBlock {
        Array<LwoScene.SurfaceEntry> tagLists;
        MapType mapType;
        Array<LwoScene.PolygonDef> polygons;

        /**
         * mapType and polygons stay null until the block is filled. tagLists is never null.
         */
        SurfaceBlock() {
            this.mapType = null;
            this.polygons = null;
            this.tagLists = new Array();
        }
    }

    static final class SurfaceEntry {
        SubChunkType subType;
        Array<LwoScene.VertexRef> tags;
    }

    static final class VertexRef {
        int polygon;
        int tag;
    }

    /**
     * layerIndex and parentIndex stay -1 until assigned; the lists start empty, but vertexMaps and
     * polygonVertexMaps must be set before use.
     */
    static final class SurfaceDef {
        String name;
        int flags;
        int layerIndex;
        int parentIndex;
        LwoScene.VmapStore vertexMaps;
        LwoScene.SurfaceValues polygonVertexMaps;
        Array<LwoScene.SurfaceBlock> polygonSets;
        Array<LwoScene.SurfaceMaterial> surfaces;
        Array<LwoScene.ClipInfo> clips;
        Array<LwoScene.SurfaceDef> children;

        SurfaceDef() {
            this.layerIndex = -1;
            this.parentIndex = -1;
            this.vertexMaps = null;
            this.polygonVertexMaps = null;
            this.polygonSets = new Array();
            this.surfaces = new Array();
            this.clips = new Array();
            this.children = new Array();
        }
    }

    /**
     * Equality compares x and y only, so two separate instances with equal fields find the same
     * entry in KeyedValues.
     */
    static final class IntPair {
        private int x;
        private int y;

        IntPair(int x, int y) {
            this.set(x, y);
        }

        final LwoScene.IntPair set(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        @Override
        public final boolean equals(Object obj) {
            if(this == obj) {
                return true;
            } else if(obj != null && this.getClass() == obj.getClass()) {
                LwoScene.IntPair other = (LwoScene.IntPair)obj;
                return this.x != other.x?false:this.y == other.y;
            } else {
                return false;
            }
        }

        @Override
        public final int hashCode() {
            // hash = (31 + x) * 31 + y; for x 1 and y 2 that is 32 * 31 + 2 = 994. Overflow wraps,
            // and the result stays consistent with equals.
            byte prime = 31;
            int hash = prime + this.x;
            hash = hash * prime + this.y;
            return hash;
        }
    }

    static final class NamedValue<T> {
        String name;
        T value;
    }

    static final class PolygonDef {
        int materialIndex;
        int[] vertices;
        int smoothingGroup;
    }

    /**
     * The joint gets one key at time 0 whose transform is placed at tailPos; parent starts null.
     */
    static final class BoneNode {
        BoneNode parent;
        final Joint joint;

        public BoneNode(String name, Vec3 tailPos) {
            Transform transform = new Transform();
            transform.setPosition(tailPos);
            this.joint = new Joint(name);
            this.joint.keys.insert(0.0F, transform);
        }
    }

    /**
     * index, name and weightMap describe the bone, and the two nodes and animBone link it to the
     * joint and animation data.
     */
    static final class BoneDef {
        int index;
        String name;
        NamedValue<Float[]> weightMap;
        BoneNode headNode;
        MotionData.AnimBone animBone;
        BoneNode tailNode;
        // -2 marks an index that has not been assigned yet.
        int headIndex = -2;
        int tailIndex = -2;

        /**
         * Throws until headIndex has been assigned, so it must only be called once node indices
         * are set.
         */
        public final int getHeadIndex() {
            if (headIndex == -2) {
                throw new IllegalStateException();
            }
            return headIndex;
        }

        /**
         * Throws until tailIndex has been assigned, in the same way as getHeadIndex.
         */
        public final int getTailIndex() {
            if (tailIndex == -2) {
                throw new IllegalStateException();
            }
            return tailIndex;
        }
    }
}
