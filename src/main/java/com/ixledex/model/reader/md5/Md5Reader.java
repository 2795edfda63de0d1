/*
 * Reads MD5 model data into a Model, either from an "md5anim" stream as an animation alone or from
 * an "md5mesh" stream as meshes. For "md5anim", the loaded motion supplies both the skeleton, cut
 * down to its first key, and the animation. For "md5mesh", a brace-depth parser fills joints,
 * meshes, vertices, triangles and weights into a ModelData. Those are turned into posed vertex
 * positions, materials and GeometryIndexed meshes, and the model is rotated. When animation is
 * requested, the parsed joints become the bind pose and the main and additional animation streams
 * are loaded. Both paths end with bind-pose matrices, the active animation and post-processing.
 */
package com.ixledex.model.reader.md5;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.SkinVertex;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.FileTokenizer;
import com.ixledex.model.reader.GeometryIndexed;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;

import java.io.IOException;

import app.render.Md5AnimReader;

/**
 * Holds no fields, so each call to read works only with its arguments and the locals it creates.
 */
public final class Md5Reader implements IModelReader {
    /*
     * @see IModelReader#isSupported(ModelReaderSettings)
     */
    @Override
    public final boolean isSupported(ModelReaderSettings settings) {
        final String format = settings.getFormatExtension();
        // The match ignores case, so "MD5MESH" and "Md5Anim" are both accepted.
        return "md5mesh".equalsIgnoreCase(format) || "md5anim".equalsIgnoreCase(format);
    }

    /*
     * @see IModelReader#read(Model, ModelReaderSettings)
     */
    @Override
    public final void read(Model model, ModelReaderSettings settings) throws IOException {
        model.name = settings.getId();

        settings.registerPath(model.assets, settings.stream.getLocation());

        // Only the settings field of this instance is read below; loading and motion building go
        // through static methods of Md5AnimReader.
        final Md5AnimReader animReader = new Md5AnimReader(settings);

        // Decides, after both branches, whether bind-pose matrices are built and an active
        // animation is chosen.
        boolean animated;

        // read directly as animation
        if ("md5anim".equalsIgnoreCase(settings.getFormatExtension())) {
            // No mesh skeleton exists on this path, so the motion is built from the animation data
            // alone with a null skeleton.
            final Motion animation = Md5AnimReader.buildMotion(Md5AnimReader.load(settings, model, settings.stream), null);

            // The clone becomes the skeleton, while animation.jointMotion keeps its full key
            // frames for the animation added below.
            final JointMotion bindpose = animation.jointMotion.clone();
            // remove animation from bindpose
            for (Joint joint : bindpose.joints) {
                // Each joint keeps only its first key, in a fresh one-slot KeyFrame, so the
                // skeleton takes the pose at the animation's first key.
                final KeyData<Transform> key = joint.keys.getIndex(0);
                joint.keys = new KeyFrame<>(1);
                joint.keys.insert(key);
            }

            model.skeleton = new Skeleton(bindpose);
            // The bind pose is added before the real animation, so the real one lands after it;
            // the selection near the end relies on this order.
            model.addAnimationBindPose();
            model.addAnimation(animation.animation, animation.jointMotion);

            animated = true;
        } else {

            // create stream tokenizer
            final FileTokenizer tokenizer = new FileTokenizer(settings.stream);

            tokenizer.open();
            // Stream access is reported only after the tokenizer has been opened.
            settings.fireStreamAccess_(settings.stream);

            // Declared outside the try so the parsed data stays usable after the finally block
            // closes the tokenizer.
            final Md5AnimReader.ModelData modelData;
            try {
                // check file version
                Md5AnimReader.checkVersion(tokenizer);

                // model data container
                modelData = new Md5AnimReader.ModelData();

                // Brace depth of the top level; named blocks such as joints and mesh consume their
                // own braces, so this stays at 0 for well-formed files.
                int layer = 0;
                int meshIndex = 0;

                // parse md5 mesh file
                while (tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextString();
                    String temp;

                    // Comment markers are handled before any other token, so a "//" line is
                    // skipped at any depth.
                    if (token.equals("//")) {
                        // comment line
                        tokenizer.ignoreLine();
                    } else if (token.equals("{")) {
                        layer++;
                    } else if (token.equals("}")) {
                        layer--;
                        // A closing brace with no opening match ends parsing of the whole file.
                        if (layer < 0) {
                            break;
                        }
                    } else if (layer == 0) {
                        // model layer
                        if ("commandline".equals(token)) {
                            // ignore entire line
                            tokenizer.nextStringWithSpace(null);
                        } else if ("numJoints".equals(token)) {
                            // number of joints
                            modelData.joints = new Joint[tokenizer.nextInt()];
                        } else if ("joints".equals(token)) {
                            // joints layer
                            int jointIndex = 0;
                            // Depth inside the joints block: its opening brace makes it 1, joint
                            // lines are read only at depth 1, and the brace that brings it back to
                            // 0 ends the block.
                            int joinLayer = 0;

                            while (tokenizer.hasMoreTokens()) {
                                token = tokenizer.nextString();

                                if (token.equals("//")) {
                                    // comment line
                                    tokenizer.ignoreLine();
                                } else if (token.equals("{")) {
                                    joinLayer++;
                                } else if (token.equals("}")) {
                                    if ((--joinLayer) <= 0) {
                                        break;
                                    }
                                } else if (joinLayer == 1) {
                                    // joint data
                                    final Transform transform = new Transform();

                                    // joint name
                                    temp = tokenizer.nextStringWithSpace(token).trim();
                                    // parent joint
                                    final int parent = tokenizer.nextInt();

                                    // ignore location marker
                                    tokenizer.ignoreToken();

                                    // joint transform
                                    transform.setPosition(new Vec3(tokenizer.nextFloat(), tokenizer.nextFloat(), tokenizer.nextFloat()));

                                    // ignore rotation marker
                                    tokenizer.ignoreToken();
                                    // Two tokens are skipped here: the closing bracket of the
                                    // position and the opening bracket of the rotation.
                                    tokenizer.ignoreToken();

                                    final float qx = tokenizer.nextFloat();
                                    final float qy = tokenizer.nextFloat();
                                    final float qz = tokenizer.nextFloat();

                                    // Only x, y and z are stored, so w comes from the unit-length
                                    // rule and takes the negative root; for example qx 0.6, qy 0,
                                    // qz 0 gives 1 - 0.36 = 0.64 and w = -0.8, while a sum of
                                    // squares of 1 or more gives w = 0.
                                    float w = 1.0f - qx * qx - qy * qy - qz * qz;
                                    if (w <= 0f) {
                                        w = 0f;
                                    } else {
                                        w = -MathFunc.sqrt(w);
                                    }
                                    transform.setRotation(new Quat().set(qx, qy, qz, w));

                                    // ignore joint end marker
                                    tokenizer.ignoreToken();

                                    // create joint
                                    final Joint joint = new Joint(temp);
                                    // The parent is kept as an index into the joints array, in
                                    // file order.
                                    joint.setParent(parent);
                                    // The single key at time 0 holds the joint's transform as
                                    // read; vertex positions are later computed from getValueAt(0)
                                    // before any relative conversion.
                                    joint.keys.insert(0.0f, transform);

                                    // Relies on numJoints having come earlier, so the array exists
                                    // and is large enough for every joint line.
                                    modelData.joints[jointIndex++] = joint;
                                }
                            }

                        } else if ("numMeshes".equals(token)) {
                            // number of meshes
                            modelData.meshes = new Md5AnimReader.MeshData[tokenizer.nextInt()];
                        } else if ("mesh".equals(token)) {
                            // mesh
                            final Md5AnimReader.MeshData mesh = new Md5AnimReader.MeshData();

                            final GeometryIndexed.VertexIndexed meshIndex_ = new GeometryIndexed.VertexIndexed();
                            // Same depth rule as the joints block: fields are read at depth 1, and
                            // the brace returning to 0 ends this mesh.
                            int meshLayer = 0;
                            int index;

                            while (tokenizer.hasMoreTokens()) {
                                token = tokenizer.nextString();

                                if (token.equals("//")) {
                                    // comment line
                                    tokenizer.ignoreLine();
                                } else if (token.equals("{")) {
                                    meshLayer++;
                                } else if (token.equals("}")) {
                                    if ((--meshLayer) <= 0) {
                                        break;
                                    }
                                } else if (meshLayer == 1) {
                                    if (token.equals("shader")) {
                                        // material name
                                        temp = ModelReaderSettings.materialName(tokenizer.nextStringWithSpace(null));
                                        // Keeps the text after the last slash, so
                                        // "models/monsters/imp" becomes "imp"; with no slash,
                                        // lastIndexOf gives -1 and the whole name is kept.
                                        mesh.name = temp.substring(temp.lastIndexOf("/") + 1);
                                    } else if (token.equals("numverts")) {
                                        // number of vertices
                                        mesh.vertices = new Md5AnimReader.VertexData2[tokenizer.nextInt()];
                                    } else if (token.equals("vert")) {
                                        // vertex
                                        final Md5AnimReader.VertexData2 vertex = new Md5AnimReader.VertexData2();

                                        // vertex index
                                        index = tokenizer.nextInt();

                                        // ignore uv marker
                                        tokenizer.ignoreToken();

                                        // texture coordinates
                                        vertex.uv = new Vec2(tokenizer.nextFloat(), 1f - tokenizer.nextFloat());

                                        // ignore end-of-line marker
                                        tokenizer.ignoreToken();

                                        // weight info
                                        vertex.weightStart = tokenizer.nextInt();
                                        // The vertex's weights are the contiguous run
                                        // weights[weightStart] to weights[weightStart +
                                        // weightCount - 1].
                                        vertex.weightCount = tokenizer.nextInt();

                                        // add vertex
                                        mesh.vertices[index] = vertex;
                                    } else if (token.equals("numtris")) {
                                        // number of triangles
                                        mesh.triangles = new int[tokenizer.nextInt() * 3];
                                    } else if (token.equals("tri")) {
                                        // triangle
                                        final int triangleIndex = tokenizer.nextInt();

                                        final int i1 = tokenizer.nextInt();
                                        final int i2 = tokenizer.nextInt();
                                        final int i3 = tokenizer.nextInt();

                                        final GeometryIndexed.FaceIndexed face = new GeometryIndexed.FaceIndexed(true);
                                        face.setVertex(0, meshIndex_.set(i1, i1, -1, -1, -1, i1));
                                        face.setVertex(1, meshIndex_.set(i3, i3, -1, -1, -1, i3));
                                        face.setVertex(2, meshIndex_.set(i2, i2, -1, -1, -1, i2));

                                        // Each triangle takes three slots at triangleIndex * 3, so
                                        // numtris must come first and set a large enough array.
                                        index = triangleIndex * 3;

                                        // The second and third indices are swapped, reversing the
                                        // winding; for example "tri 2 0 1 4" fills slots 6, 7 and
                                        // 8 with 0, 4, 1.
                                        mesh.triangles[index] = i1;
                                        mesh.triangles[index + 1] = i3;
                                        mesh.triangles[index + 2] = i2;
                                    } else if (token.equals("numweights")) {
                                        // number of weights
                                        mesh.weights = new Md5AnimReader.WeightData[tokenizer.nextInt()];
                                    } else if (token.equals("weight")) {
                                        // weight
                                        final Md5AnimReader.WeightData weight = new Md5AnimReader.WeightData();

                                        // weight index
                                        index = tokenizer.nextInt();

                                        // joint index, joint bias and position
                                        weight.jointIndex = tokenizer.nextInt();
                                        // The bias that scales this weight's transformed position
                                        // when the vertex position is summed.
                                        weight.weight = tokenizer.nextFloat();

                                        // ignore location marker
                                        tokenizer.ignoreToken();

                                        // Offset of the vertex from the weight's joint, in the
                                        // joint's own space.
                                        weight.position = new Vec3(tokenizer.nextFloat(), tokenizer.nextFloat(), tokenizer.nextFloat());

                                        // ignore location end marker
                                        tokenizer.ignoreToken();

                                        // add weight
                                        mesh.weights[index] = weight;
                                    }
                                }
                            }

                            // Only a mesh with a numtris line is stored, and meshIndex advances
                            // only then, so stored meshes sit in consecutive slots.
                            if (mesh.triangles != null) {
                                // add mesh to model data
                                modelData.meshes[meshIndex++] = mesh;
                            }
                        }
                    }
                }
            } finally {
                // close stream
                tokenizer.close();
            }

            // skinning is built only when animation is requested and an animation stream is given
            animated = settings.animated && settings.animationStream != null;

            final LightingMode lighting;
            // Default lighting resolves to SmoothAngle when a positive smoothing angle is set, and
            // to PerVertex otherwise.
            if (animReader.settings.lighting == LightingMode.Default) {
                if (animReader.settings.lightingSmoothAngle > 0f) {
                    lighting = LightingMode.SmoothAngle;
                } else {
                    lighting = LightingMode.PerVertex;
                }
            } else {
                lighting = animReader.settings.lighting;
            }

            // compute skin data
            if (animated) {
                for (Md5AnimReader.MeshData mesh : modelData.meshes) {
                    final int length = mesh.vertices.length;
                    // One skin vertex per mesh vertex, indexed the same as the positions filled
                    // later.
                    final SkinData skinData = new SkinData(length);

                    for (int i, j = 0; j < length; j++) {
                        final Md5AnimReader.VertexData2 vertex = mesh.vertices[j];

                        // skinning vertex
                        final SkinVertex skinVertex = new SkinVertex(vertex.weightCount);

                        for (i = 0; i < vertex.weightCount; i++) {
                            // Reads the vertex's contiguous weight run; weightStart 5 with
                            // weightCount 2 uses weights 5 and 6.
                            final Md5AnimReader.WeightData weight = mesh.weights[vertex.weightStart + i];

                            skinVertex.ids[i] = weight.jointIndex;
                            skinVertex.weights[i] = weight.weight;
                        }

                        // Weld is called only after every id and weight of the vertex has been
                        // filled.
                        skinVertex.weld();
                        skinData.skinVertices.set(j, skinVertex);
                    }

                    mesh.skinData = skinData;
                }
            }

            // model vertex position helper
            Vec3 virtualMeshPos = new Vec3();
            // Scratch vector overwritten by each joint multiply; virtualMeshPos is likewise
            // cleared and reused for every vertex.
            Vec3 position = new Vec3();
            int meshNumber = 0;

            // create meshes
            for (Md5AnimReader.MeshData meshData : modelData.meshes) {
                // vertex data
                final VertexData vertexData = new VertexData();
                vertexData.positions = new Vec3Array(meshData.vertices.length);
                vertexData.texCoords = new Vec2Array(meshData.vertices.length);

                // vertex
                for (int i, j = 0; j < meshData.vertices.length; j++) {
                    final Md5AnimReader.VertexData2 vertex = meshData.vertices[j];

                    // compute virtual position of vertex
                    virtualMeshPos.setZero();

                    // The position is the bias-weighted sum of each weight's offset through its
                    // joint transform; weights of bias 0.5 whose offsets transform to (2,0,0) and
                    // (0,2,0) give (1,1,0).
                    for (i = 0; i < vertex.weightCount; i++) {
                        final Md5AnimReader.WeightData weight = meshData.weights[vertex.weightStart + i];

                        // transform position
                        modelData.joints[weight.jointIndex].keys.getValueAt(0).multiply(position, weight.position);

                        virtualMeshPos.addScale(virtualMeshPos, position, weight.weight);
                    }

                    vertexData.positions.set(j, virtualMeshPos);
                    vertexData.texCoords.set(j, vertex.uv);
                }

                // skinning data
                vertexData.skin = meshData.skinData;

                // material and textures
                int materialIndex = Utils.getMaterialIndex(model, meshData.name);
                if (materialIndex < 0) {
                    final AssetManager assets = model.assets;
                    final MaterialStandard material = new MaterialStandard(meshData.name);
                    final MapList textures = material.getSurfaceDefault().getMapList();

                    // materials
                    Map texture = new Map(Map.MapType.Diffuse);
                    // Texture names are built from the mesh name plus fixed suffixes: _d for
                    // diffuse, _local for normal, _h for height and _s for specular.
                    texture.setTexture(assets, animReader.settings.textureName(meshData.name + "_d.tga"));
                    textures.put(texture);

                    texture = new Map(Map.MapType.Normal);
                    texture.setTexture(assets, animReader.settings.textureName(meshData.name + "_local.tga"));
                    textures.put(texture);

                    texture = new Map(Map.MapType.Height);
                    texture.setTexture(assets, animReader.settings.textureName(meshData.name + "_h.tga"));
                    textures.put(texture);

                    texture = new Map(Map.MapType.Specular);
                    texture.setTexture(assets, animReader.settings.textureName(meshData.name + "_s.tga"));
                    textures.put(texture);

                    // The count is taken before adding, so it equals the index the new material
                    // receives.
                    materialIndex = model.getNumMaterials();
                    model.addMaterial(material);
                }

                // generate faces
                final Mesh mesh = new Mesh();
                // Meshes are named by a running counter, giving mesh-0, mesh-1 and so on.
                mesh.name = "mesh-" + (meshNumber++);
                final GeometryIndexed geometry = new GeometryIndexed(lighting, false);
                // The same triangle array is passed as several index lists, because each MD5
                // vertex carries both its position and its uv under one index.
                geometry.setFaces(meshData.triangles, meshData.triangles, null, meshData.triangles, true, materialIndex);

                // set smoothing angle
                if (lighting == LightingMode.SmoothAngle || lighting == LightingMode.SmoothGroupAndAngle) {
                    // The smoothing angle is applied only for the two lighting modes that use it.
                    geometry.setSmoothAngle(animReader.settings.lightingSmoothAngle);
                }

                // geometry to mesh
                geometry.fillGeometry(mesh, vertexData);

                // add to model meshes
                model.getMeshes().add(mesh);
            }

            // transform model because of different coordinates system
            final Transform tr = new Transform();
            // A rotation of about -90 degrees around X maps +Z to +Y; it is applied to the meshes
            // already added, before the skeleton exists.
            tr.setRotation(new Quat().setAxisAngle(Vec3.AXIS_X, -1.5707964f));
            model.transform(tr);

            // create skeleton and animations
            if (animated) {
                // create bindpose
                final JointMotion bindPose = new JointMotion("bind-pose", modelData.joints);
                // make animation relative to bindpose
                bindPose.absoluteToRelative();

                // The skeleton is built from the bind pose after it has been made relative, and
                // its joint order matches the joint indices in the skin data.
                final Skeleton skeleton = new Skeleton(bindPose);
                model.skeleton = skeleton;
                model.addAnimationBindPose();

                // load animation
                if (settings.animationStream != null) {
                    // A null result means the stream held no usable animation, and it is then
                    // skipped.
                    final Md5AnimReader.Md5AnimData animationData = Md5AnimReader.load(settings, model, settings.animationStream);

                    // animation found process it
                    if (animationData != null) {
                        final Motion motion = Md5AnimReader.buildMotion(animationData, skeleton);
                        model.addAnimation(motion.animation, motion.jointMotion);
                    }
                }

                // process additional animations
                if (settings.animationAdditional != null) {
                    // Each additional stream is loaded against the same skeleton and appended in
                    // list order.
                    for (Stream stream : settings.animationAdditional) {
                        final Md5AnimReader.Md5AnimData animationData = Md5AnimReader.load(settings, model, stream);

                        // animation found process it
                        if (animationData != null) {
                            final Motion motion = Md5AnimReader.buildMotion(animationData, skeleton);
                            model.addAnimation(motion.animation, motion.jointMotion);
                        }
                    }
                }
            }
        }

        // pre compute bindpose matrices
        if (animated) {
            // Runs for both the md5anim and the md5mesh paths, after every animation has been
            // added.
            model.skeleton.makeBindPoseMatrices();

            // set active animation
            final Animation animation = model.getAnimation(model.getNumAnimations() > 1 ? 1 : 0);
            model.getAnimationContext().setAnimation(animation);
        }

        // Post-processing runs last, after meshes, materials, skeleton and animations are all in
        // place.
        settings.postProcess(model);
    }
}
