/*
 * Parses a text MD5 animation stream into an Md5AnimData holder, then turns that holder into a
 * Motion of timed per-joint keys. The load method checks the version with checkVersion and then
 * walks the top-level tokens. The header counts (numJoints, numFrames, numAnimatedComponents) size
 * the arrays that the hierarchy, baseframe and frame blocks then fill, so those counts must come
 * before their blocks. Otherwise an index error makes load return null. buildMotion overlays each
 * frame's flagged components on the joint's base frame. The other nested classes are plain holders
 * for vertices, weights, meshes and models.
 */
package app.render;

import com.ixledex.animation.Animation;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.reader.FileTokenizer;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;

public final class Md5AnimReader {
    public final ModelReaderSettings settings;

    public Md5AnimReader(ModelReaderSettings settings) {
        this.settings = settings;
    }

    /**
     * With no skeleton, fresh joints are named from the hierarchy. With a skeleton, the bind pose
     * copy is indexed by the same position i as animData.joints, so the skeleton must list at
     * least as many joints, in the same order.
     */
    public static Motion buildMotion(Md5AnimData animData, Skeleton skeleton) {
        JointMotion jointMotion;
        if (skeleton == null) {
            Joint[] joints = new Joint[animData.joints.length];
            for (int i = 0; i < joints.length; i++) {
                joints[i] = new Joint(animData.joints[i].name);
            }
            jointMotion = new JointMotion(animData.name, joints);
        } else {
            jointMotion = skeleton.getBindPose().duplicateHierarchy(animData.name);
        }

        // Scratch values reused for every joint and frame; each joint resets them from its base
        // frame before any animated component is applied.
        Vec3 pos = new Vec3();
        Quat quat = new Quat();
        for (int frameIdx = 0; frameIdx < animData.frames.length; frameIdx++) {
            float[] data = animData.frames[frameIdx];
            // frameRate is a float, so this is real division: frame 12 at 24 fps gives a key at
            // 0.5 seconds.
            float time = frameIdx / animData.frameRate;

            for (int i = 0; i < animData.joints.length; i++) {
                Joint joint = jointMotion.joints[i];
                JointHierarchyEntry jointData = animData.joints[i];
                int idx;

                // Starting from the base frame means components whose flag bit is clear keep their
                // base values.
                animData.baseFrame[i].getPosition(pos);
                animData.baseFrame[i].getRotation(quat);

                // idx counts the components consumed so far, in the order position x, y, z and
                // then rotation x, y, z. Example: flags 0x3B reads pos.x at startIndex, pos.y at
                // +1, qx at +2, qy at +3 and qz at +4, while pos.z keeps its base value.
                idx = 0;
                if ((jointData.flags & 0x01) == 0x01) {
                    pos.x = data[jointData.startIndex + idx];
                    idx++;
                }

                if ((jointData.flags & 0x02) == 0x02) {
                    pos.y = data[jointData.startIndex + idx];
                    idx++;
                }

                if ((jointData.flags & 0x04) == 0x04) {
                    pos.z = data[jointData.startIndex + idx];
                    idx++;
                }

                float x = quat.getX();
                float y = quat.getY();
                float z = quat.getZ();
                float w = quat.getW();
                if ((jointData.flags & 0x08) == 0x08) {
                    x = data[jointData.startIndex + idx];
                    idx++;
                }

                if ((jointData.flags & 0x10) == 0x10) {
                    y = data[jointData.startIndex + idx];
                    idx++;
                }

                if ((jointData.flags & 0x20) == 0x20) {
                    z = data[jointData.startIndex + idx];
                    idx++;
                }

                // w is rebuilt from unit length whenever any component was read, and kept from the
                // base frame otherwise. Example: x=0.6, y=z=0 gives s=0.64 and w=-0.8; a negative
                // s is clamped to w=0.
                if (idx > 0) {
                    float s = 1.0f - (x * x) - (y * y) - (z * z);
                    w = s <= 0.0f ? 0.0f : -MathFunc.sqrt(s);
                }

                quat.set(x, y, z, w);

                // A new Transform for each key, so that keys inserted for different times are
                // separate objects.
                Transform transform = new Transform();
                transform.setPosition(pos);
                transform.setRotation(quat);

                // Set again on every frame with the same hierarchy value; -1 marks a root joint.
                joint.setParent(jointData.parentIndex);
                joint.keys.insert(time, transform);
            }
        }

        Animation animation = new Animation();
        animation.start = 0.0f;
        // Example: 25 frames at 24 fps give end = 24/24 = 1.0 second. The loop starts at 0, and
        // loopDuration is one frame interval.
        animation.end = (animData.frames.length - 1) / animData.frameRate;
        animation.loop = animation.start;
        animation.loopDuration = 1.0f / animData.frameRate;

        return new Motion(animation, jointMotion);
    }

    /**
     * Load and parse an MD5 animation input stream. The result is an MD5 anim data instance, containing the parsed
     * MD5 streams. If the input stream is invalid, the result will be null.
     * @param settings the model reader settings
     * @param model the model instance that is loaded
     * @param stream the stream to parse
     * @return the parsed MD5 anim data or null if invalid
     */
    public static final Md5AnimReader.Md5AnimData load(ModelReaderSettings settings, Model model, Stream stream) {
        // The stream's location is registered with the model's assets before parsing, so this also
        // happens for streams that fail to parse.
        settings.registerPath(model.assets, stream.getLocation());

        Md5AnimData result;
        // Any Throwable, including index errors from missing or misordered counts and malformed
        // numbers, turns into a null result. The inner finally closes the tokenizer first.
        try {
            FileTokenizer tok = new FileTokenizer(stream);
            tok.open();

            // Register this stream
            settings.fireStreamAccess_(stream);

            try {
                // depth tracks top-level braces; a closing brace with no matching opening one
                // stops parsing early and still returns what was read.
                int depth = 0, idx;
                String tmpStr;

                result = new Md5AnimData();
                // A version other than 10 throws here and makes load return null.
                Md5AnimReader.checkVersion(tok);

                while (tok.hasMoreTokens()) {
                    String token = tok.nextString();
                    if (token.equals("//")) {
                        tok.ignoreLine();
                    } else if (token.equals("{")) {
                        depth++;
                    } else if (token.equals("}")) {
                        depth--;
                        if (depth < 0) {
                            break;
                        }
                    } else if (depth == 0) {
                        if ("commandline".equals(token)) {
                            // - String
                            tok.nextStringWithSpace(null);
                        } else if ("numFrames".equals(token)) {
                            // - Integer: numFrames
                            // spawn frames array
                            int numFrames = tok.nextInt();

                            // Entries stay null until their frame blocks are read; buildMotion
                            // throws on any frame number that never appeared.
                            result.frames = new float[numFrames][];
                        } else if ("baseframe".equals(token)) {
                            // - Block
                            idx = 0;
                            // Each "(" at depth 1 starts one joint line; idx fills baseFrame in
                            // order, and more lines than numJoints throws.
                            int blockDepth = 0;
                            while (tok.hasMoreTokens()) {
                                tmpStr = tok.nextString();
                                if (tmpStr.equals("//")) {
                                    tok.ignoreLine();
                                } else if (tmpStr.equals("{")) {
                                    blockDepth++;
                                } else if (tmpStr.equals("}")) {
                                    blockDepth--;
                                    // A closing brace of a nested block keeps scanning; the brace
                                    // that closes the block ends it.
                                    if (blockDepth > 0) {
                                        continue;
                                    } else {
                                        break;
                                    }
                                } else if (blockDepth == 1 && tmpStr.equals("(")) {
                                    // ( 1 0 0 )   ( -0.498303 0.499998 -0.497813 )
                                    float px = tok.nextFloat();
                                    float py = tok.nextFloat();
                                    float pz = tok.nextFloat();
                                    // Skips the ")" after the position and the "(" before the
                                    // rotation.
                                    tok.ignoreToken();
                                    tok.ignoreToken();
                                    float qx = tok.nextFloat();
                                    float qy = tok.nextFloat();
                                    float qz = tok.nextFloat();

                                    Vec3 pos = new Vec3(px, py, pz);
                                    float s = 1.0f - (qx * qx) - (qy * qy) - (qz * qz);
                                    // Only x, y and z are stored, so w is derived exactly as in
                                    // buildMotion to keep base and animated rotations consistent.
                                    float qw = s <= 0.0f ? 0.0f : -MathFunc.sqrt(s);
                                    Quat rot = new Quat(qx, qy, qz, qw);
                                    // Skips the closing ")" of the rotation.
                                    tok.ignoreToken();

                                    Transform transform = new Transform();
                                    transform.setPosition(pos);
                                    transform.setRotation(rot);

                                    result.baseFrame[idx] = transform;
                                    idx++;
                                }
                            }
                        } else if ("frame".equals(token)) {
                            // - Block
                            // - Integer: frameIdx
                            float[] tmpData = new float[result.componentCount];
                            int tmpCount = 0;
                            idx = -1;
                            int frameDepth = 0;

                            while (tok.hasMoreTokens()) {
                                tmpStr = tok.nextString();
                                // The first token after "frame" is the frame number. The buffer is
                                // attached before its values arrive; a number outside numFrames
                                // throws, and a repeated number replaces the earlier buffer.
                                if (idx == -1) {
                                    idx = ParserUtils.parseInt(tmpStr);
                                    result.frames[idx] = tmpData;
                                } else if (tmpStr.equals("//")) {
                                    tok.ignoreLine();
                                } else if (tmpStr.equals("{")) {
                                    frameDepth++;
                                } else if (tmpStr.equals("}")) {
                                    frameDepth--;
                                    // Unlike baseframe, any closing brace that returns the depth
                                    // to zero or below ends the block.
                                    if (frameDepth <= 0) {
                                        break;
                                    }
                                } else if (frameDepth == 1) {
                                    // Float: animVec
                                    tmpData[tmpCount] = ParserUtils.parseFloat(tmpStr);
                                    tmpCount++;
                                }
                            }
                        } else if ("numJoints".equals(token)) {
                            // - Integer: numJoints
                            // Spawn new joints.
                            int numJoints = tok.nextInt();

                            // Both arrays share numJoints, so hierarchy entries and base frames
                            // line up by index.
                            result.joints = new JointHierarchyEntry[numJoints];
                            result.baseFrame = new Transform[numJoints];
                        } else if ("frameRate".equals(token)) {
                            // - Integer: frameRate
                            result.frameRate = tok.nextInt();
                        } else if ("numAnimatedComponents".equals(token)) {
                            // - Integer: numAnimatedComponents
                            result.componentCount = tok.nextInt();
                        } else if ("hierarchy".equals(token)) {
                            // - Block
                            idx = 0;
                            int blockDepth = 0;
                            while (tok.hasMoreTokens()) {
                                tmpStr = tok.nextString();
                                if (tmpStr.equals("//")) {
                                    tok.ignoreLine();
                                } else if (tmpStr.equals("{")) {
                                    blockDepth++;
                                } else if (tmpStr.equals("}")) {
                                    blockDepth--;
                                    if (blockDepth <= 0) {
                                        break;
                                    }
                                } else if (blockDepth == 1) {
                                    // Any other token at depth 1 begins a joint entry. That token
                                    // is handed to nextStringWithSpace to finish the name,
                                    // followed by parent index, flag bits and component start
                                    // index.
                                    JointHierarchyEntry jointEntry = new JointHierarchyEntry();
                                    jointEntry.name = tok.nextStringWithSpace(tmpStr);
                                    jointEntry.parentIndex = tok.nextInt();
                                    jointEntry.flags = tok.nextInt();
                                    jointEntry.startIndex = tok.nextInt();
                                    result.joints[idx] = jointEntry;
                                    idx++;
                                }
                            }
                        }
                    }
                }
            } finally {
                tok.close();
            }
        } catch (Throwable ex) {
            return null;
        }

        // The stream name minus its last extension: "walk.md5anim" becomes "walk", and "a.b.c"
        // becomes "a.b".
        result.name = stream.getName();
        if (result.name.contains(".")) {
            result.name = result.name.substring(0, result.name.lastIndexOf("."));
        }
        return result;
    }

    /**
     * Check the version of the MD5 stream, by reading the MD5Version token. This method will skip lines until
     * the MD5Version line is reached.
     * @param tok tokenizer
     * @throws IOException when an I/O error occurs or when the version is wrong (MD5 version 10 expected)
     */
    public static final void checkVersion(FileTokenizer tok) throws IOException {
        // If no MD5Version token is found, version stays -1 and the exception reports "Wrong
        // version: -1".
        int version = -1;
        while (tok.hasMoreTokens()) {
            String token = tok.nextString();
            if ("MD5Version".equals(token)) {
                version = tok.nextInt();

                // Ignore everything after the version
                tok.ignoreLine();
                break;
            }
            // Lines before the version line are skipped whole, so only a line starting with
            // MD5Version is recognised.
            tok.ignoreLine();
        }
        if (version != 10) {
            throw new IOException("Wrong version: " + version);
        }
    }

    /**
     * The fields and constructor are package-private, so instances come from load and are read by
     * buildMotion.
     */
    public static final class Md5AnimData {
        float frameRate;
        int componentCount;
        String name;
        Transform[] baseFrame;
        Md5AnimReader.JointHierarchyEntry[] joints;
        float[][] frames;

        Md5AnimData() {
        }
    }

    /**
     * flags is the component bit mask used by buildMotion; startIndex is the offset of this
     * joint's first value inside each frame array.
     */
    static final class JointHierarchyEntry {
        String name;
        int parentIndex = -1;
        int flags;
        int startIndex;
    }

    /**
     * A vertex.
     */
    public static final class VertexData2 {
        /**
         * - The normalized texture coordinates.
         */
        public Vec2 uv;

        /**
         * - The index of the first weight of this vertex.
         */
        public int weightStart;

        /**
         * - The amount of weights of this vertex.
         */
        public int weightCount;
    }

    /**
     * A weight, containing a 3D position and a bone transform ID, that is attached to a certain joint with a certain
     * bias.
     */
    public static final class WeightData implements Comparable {
        /**
         * - The weight position.
         */
        public Vec3 position;

        /**
         * - The index of the bone transform.
         */
        public int jointIndex = -1;

        /**
         * - A value indicating the bias.
         */
        public float weight = 0.0f;

        /**
         * Compares the given weight data with this weight data. The weight data are sorted by their bias.
         * @param obj other weight data
         * @return the comparison of the biases
         */
        @Override
        public final int compareTo(Object obj) {
            // Passing anything other than WeightData throws ClassCastException. Float.compare
            // gives ascending order, with NaN after every number and -0.0 before 0.0.
            WeightData that = (WeightData) obj;
            return Float.compare(this.weight, that.weight);
        }
    }

    /**
     * A mesh.
     */
    public static final class MeshData {
        /**
         * - The name of the mesh.
         */
        public String name = null;

        /**
         * - The vertices.
         */
        public VertexData2[] vertices = null;

        /**
         * - The weights.
         */
        public WeightData[] weights = null;

        /**
         * - The indices forming the triangles.
         */
        public int[] triangles = null;

        public SkinData skinData = null;
    }

    /**
     * Model, containing the joints and the skinned meshes.
     */
    public static final class ModelData {
        /**
         * - The joints.
         */
        public Joint[] joints = null;

        /**
         * - The meshes.
         */
        public MeshData[] meshes = null;
    }
}
