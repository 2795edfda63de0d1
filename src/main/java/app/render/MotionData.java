/*
 * Holds animation data read from scene keyword tokens: a list of items, each with bones and muscle
 * solvers, plus keyword and curve-type lookups. Each AnimTrack keeps a source key track and a
 * result track; composeWith builds result from source, optionally combining another track sampled
 * at each key time. FrameSetter later copies an item's result into another key track, and
 * MuscleSolver rewrites parent and child results frame by frame, so the results involved must be
 * built first.
 */
package app.render;

import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyRange;
import com.ixledex.math.Circle;
import com.ixledex.math.Plane;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.util.Array;
import com.ixledex.visibility.Sphere;

import java.util.Iterator;

public final class MotionData {
    public static final class LwoItemList {
        Array<MotionData.LwoItem> items;
        Array<MotionData.LwoItem> rootItems;
        int firstFrame;
        int lastFrame;
        int framesPerSecond;
        int firstKeyIndex;
        int lastKeyIndex;

        // Returns the first matching item that has bones, else the last matching one.
        final MotionData.LwoItem findItem(String name) {
            MotionData.LwoItem lastMatch = null;
            Iterator<MotionData.LwoItem> iterator = this.items.iterator();

            while(iterator.hasNext()) {
                MotionData.LwoItem item = iterator.next();
                // Suffix match, so "Hand" also matches "LeftHand"; every item needs a non-null
                // itemName here. Example: "A:Hand" without bones and then "B:Hand" with bones
                // gives B.
                if (item.itemName.endsWith(name)) {
                    if (!item.bones.isEmpty()) {
                        return item;
                    }

                    lastMatch = item;
                }
            }

            return lastMatch;
        }

        /**
         * rootItems stays null until assigned.
         */
        LwoItemList() {
            this.items = new Array();
            this.rootItems = null;
            this.firstFrame = 0;
            this.lastFrame = 0;
            this.framesPerSecond = 0;
            this.firstKeyIndex = 0;
            this.lastKeyIndex = 0;
        }
    }

    /**
     * Keeps the list and an index, not the item, and looks the item up each time apply runs; by
     * then that index must exist and the item's result must be built.
     */
    static final class FrameSetter implements MotionData.FrameCallback {
        private MotionData.LwoItemList list;
        private int itemIndex;

        FrameSetter(MotionData.LwoItemList list, int itemIndex) {
            this.list = list;
            this.itemIndex = itemIndex;
        }

        @Override
        public final void apply(KeyFrame<Transform> keys) {
            KeyRange<Transform> range = new KeyRange<>();
            MotionData.LwoItem item = list.items.get(itemIndex);

            int size = keys.size();

            // For each key, samples the item's result at the key's time and copies it into the
            // key's transform; key times do not change.
            for(int i = 0; i < size; ++i) {
                KeyData<Transform> key = keys.getIndex(i);
                item.result.getKeyRange(range, key.time);
                Transform value = range.getValue();
                key.value.set(value);
                keys.setIndex(i, key);
            }

        }
    }

    /**
     * index and parentIndex start at -1 until assigned; bones, muscles and children start empty,
     * but rootBones stays null.
     */
    static final class LwoItem extends MotionData.AnimTrack {
        String itemName = null;
        int index = -1;
        int parentIndex = -1;
        Array<MotionData.AnimBone> bones;
        Array<MotionData.AnimBone> rootBones;
        Array<MotionData.MuscleSolver> muscles;
        Array<MotionData.LwoItem> children;

        /**
         * Exact, case-sensitive name match; the first hit wins, null means no match, and each bone
         * needs a non-null name.
         */
        final MotionData.AnimBone findBone(String name) {
            Iterator<MotionData.AnimBone> iterator = this.bones.iterator();

            MotionData.AnimBone bone;
            do {
                if(!iterator.hasNext()) {
                    return null;
                }

                bone = iterator.next();
            } while(!bone.name.equals(name));

            return bone;
        }

        LwoItem() {
            this.bones = new Array();
            this.rootBones = null;
            this.muscles = new Array();
            this.children = new Array();
        }
    }

    static final class BoneRestData {
        float time;
        Vec3 rotation;
        Transform transform = new Transform();
    }

    static final class MuscleParams {
        float value;
        float[] curveParams;
        float time;
    }

    static class AnimTrack {
        KeyFrame<Transform> source;
        KeyFrame<Transform> result;

        /**
         * Builds a new result with the same key times as source, working on clones of source's
         * keys. With null keys, result just copies source; otherwise each cloned value is
         * multiplied with keys sampled at that time. source must not be null.
         */
        final void composeWith(KeyFrame<Transform> keys) {
            KeyRange<Transform> range = new KeyRange<>();
            int size = this.source.size();
            this.result = new KeyFrame<>(size);

            for(int i = 0; i < size; ++i) {
                KeyData<Transform> key = this.source.getIndex(i).clone();
                if (keys != null) {
                    keys.getKeyRange(range, key.time);
                    Transform value = range.getValue();
                    key.value.multiply(value, key.value);
                }

                this.result.insert(key);
            }

        }
    }

    static final class AnimBone extends MotionData.AnimTrack {
        int boneIndex;
        int parentIndex;
        int itemIndex;
        String name;
        String weightMapName;
        float restLength;
        boolean muscleFlex;
        MotionData.FrameCallback callback;
        Array<MotionData.AnimBone> children;

        /**
         * Indices start at -1 and name fields start at null until assigned.
         */
        AnimBone() {
            this.boneIndex = -1;
            this.parentIndex = -1;
            this.itemIndex = -1;
            this.name = null;
            this.weightMapName = null;
            this.muscleFlex = false;
            this.callback = null;
            this.children = new Array();
        }
    }

    static final class MuscleSolver {
        private MotionData.AnimBone parent;
        private MotionData.AnimBone child;
        boolean solved;

        MuscleSolver(MotionData.AnimBone parent, MotionData.AnimBone child) {
            this.solved = false;
            this.parent = parent;
            this.child = child;
        }

        /**
         * Does nothing while solved is true. The child needs at least one child, whose result
         * gives the far end of the chain. parent's result size sets the frame count, so the
         * results of child and grandson need at least as many keys.
         */
        final void solve() {
            if (!solved) {
                if (child.children.isEmpty()) {
                    throw new RuntimeException("Muscle: bone child missing.");
                }
                MotionData.AnimBone grandson = child.children.get(0);
                Vec3 pos1 = new Vec3();
                Vec3 pos2 = new Vec3();
                Vec3 pos3 = new Vec3();
                Quat tmpQuat0 = new Quat();
                Quat tmpQuat1 = new Quat();
                int size = parent.result.size();

                // Each frame treats the parent, child and grandson positions as a three-joint
                // chain and moves the middle joint so both rest lengths hold. It then turns the
                // parent's local Z axis onto the line from the new middle joint to the parent, and
                // the child's onto the line from the grandson to the middle joint.
                for(int i = 0; i < size; ++i) {
                    Transform transform1 = parent.result.getValueAt(i);
                    Transform transform2 = child.result.getValueAt(i);
                    Transform transform3 = grandson.result.getValueAt(i);
                    transform1.getPosition(pos1);
                    transform2.getPosition(pos2);
                    transform3.getPosition(pos3);

                    // The middle joint lies on the circle where both bone-length spheres meet.
                    float rad1 = parent.restLength;
                    float rad2 = child.restLength;
                    Sphere sphere1 = new Sphere(pos1, rad1);
                    Sphere sphere2 = new Sphere(pos3, rad2);
                    Circle circle = sphere1.intersection(sphere2);
                    Plane plane = circle.getPlane(new Plane());
                    Vec3 point1 = new Vec3();
                    Vec3 direction = (new Vec3()).subtract(pos2, pos1);
                    // The middle joint comes from where the current parent-to-child line meets the
                    // circle's plane, projected onto the circle.
                    plane.projectAlongDirection(point1, pos1, direction);
                    Vec3 footPoint = circle.projectPoint(new Vec3(), point1);
                    Vec3 axis1 = transform1.getRotation(tmpQuat0).rotate(new Vec3(), Vec3.AXIS_Z);
                    Vec3 veca1 = (new Vec3()).subtract(pos1, footPoint);
                    veca1.normalize();
                    Vec3 vecb1 = (new Vec3()).cross(axis1, veca1);
                    float angle1 = axis1.angleOriented(veca1, vecb1);
                    Vec3 axis2 = transform2.getRotation(tmpQuat1).rotate(new Vec3(), Vec3.AXIS_Z);
                    Vec3 veca2 = (new Vec3()).subtract(footPoint, pos3);
                    veca2.normalize();
                    Vec3 vecb2 = axis1.cross(axis2, veca2);
                    float angle2 = axis2.angleOriented(veca2, vecb2);
                    Quat quat1;
                    // A zero angle leaves the rotation alone, so a transform that has no rotation
                    // does not gain one; otherwise the new turn is multiplied before the existing
                    // rotation.
                    if (angle1 != 0.0F) {
                        quat1 = (new Quat()).setAxisAngle(vecb1, angle1);
                        if (transform1.hasRotation()) {
                            transform1.setRotation(quat1.multiply(quat1, transform1.getRotation(tmpQuat0)));
                        } else {
                            transform1.setRotation(quat1);
                        }
                    }

                    // The child is moved to the circle point in every frame, even when both angles
                    // are zero.
                    transform2.setPosition(footPoint);
                    if (angle2 != 0.0F) {
                        quat1 = (new Quat()).setAxisAngle(vecb2, angle2);
                        if (transform2.hasRotation()) {
                            transform2.setRotation(quat1.multiply(quat1, transform2.getRotation(tmpQuat1)));
                        } else {
                            transform2.setRotation(quat1);
                        }
                    }
                }

            }
        }
    }

    /**
     * FrameSetter implements this to rewrite each key of a track with setIndex.
     */
    interface FrameCallback {
        void apply(KeyFrame<Transform> keys);
    }

    static enum CurveType {
        TCB,
        Hermite,
        Bezier1D,
        Linear,
        Stepped,
        Bezier2D,
        UNKNOWN;

        /**
         * Maps 0 to 5 to the constants in declared order, so 3 gives Linear; any other index, such
         * as 7 or -1, gives UNKNOWN.
         */
        static MotionData.CurveType fromIndex(int idx) {
            MotionData.CurveType curveType;
            switch(idx) {
            case 0:
                curveType = TCB;
                break;
            case 1:
                curveType = Hermite;
                break;
            case 2:
                curveType = Bezier1D;
                break;
            case 3:
                curveType = Linear;
                break;
            case 4:
                curveType = Stepped;
                break;
            case 5:
                curveType = Bezier2D;
                break;
            default:
                curveType = UNKNOWN;
            }

            return curveType;
        }
    }

    static enum LwoKeyword {
        LWSC,
        PreviewFirstFrame,
        CurrentFrame,
        PreviewLastFrame,
        FramesPerSecond,
        LoadObjectLayer,
        ObjectMotion,
        NumChannels,
        Channel,
        Envelope,
        Key,
        Behaviors,
        ParentItem,
        AddBone,
        BoneName,
        BoneRestPosition,
        BoneRestDirection,
        BoneRestLength,
        BoneWeightMapName,
        BoneMotion,
        GoalObject,
        BoneMuscleFlex,
        BoneMuscleFlexParent,
        AddNullObject,
        INTEGER,
        EMPTY,
        UNKNOWN;

        /**
         * An empty token gives EMPTY and an all-digit token gives INTEGER before any name lookup;
         * otherwise valueOf needs the exact, case-sensitive name, and anything else gives UNKNOWN.
         * Example: "120" gives INTEGER, "-5" has a non-digit and gives UNKNOWN, "Key" gives Key. A
         * null str throws.
         */
        static MotionData.LwoKeyword fromString(String str) {
            if(str.equals("")) {
                return EMPTY;
            } else {
                boolean hasDigitOnly = false;

                for(int i = 0; i < str.length(); ++i) {
                    hasDigitOnly = true;
                    char c = str.charAt(i);
                    // 48 to 57 are the ASCII digits '0' to '9'; hasDigitOnly ends true only if no
                    // character falls outside that range.
                    if(c < 48 || c > 57) {
                        hasDigitOnly = false;
                        break;
                    }
                }

                if(hasDigitOnly) {
                    return INTEGER;
                } else {
                    try {
                        return valueOf(str);
                    } catch (Exception e) {
                        return UNKNOWN;
                    }
                }
            }
        }
    }
}
