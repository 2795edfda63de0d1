package app.render;

import com.ixledex.IxleDex;
import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.material.Map.MapType;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color3;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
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
import com.ixledex.model.SkinVertices;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.GeometryIndexed;
import com.ixledex.model.reader.IExtraAsset;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.Triangulation;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureIO;
import com.ixledex.texture.TextureList;
import com.ixledex.texture.TextureParam;
import com.ixledex.util.Array;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.InflaterInputStream;

public final class FbxReader {
  public int bytesRead;
  public boolean readAnimations = false;
  public ModelReaderSettings settings = null;
  public boolean keepTransforms = false;
  
  public Token nodeType = Token.IGNORE;
  public Token lastNodeType = Token.IGNORE;
  public Token childType = Token.IGNORE;
  public int depth = 0;

  public final Array<NamedObject> namedObjects = new Array<NamedObject>();
  public final Array<ModelNode> modelNodes = new Array<ModelNode>();
  public final Array<MeshGeometry> geometries = new Array<MeshGeometry>();
  public final Array<MaterialData> materials = new Array<MaterialData>();
  public final Array<MaterialTexture> textures = new Array<MaterialTexture>();
  public final Array<EmbeddedTexture> embeddedTextures = new Array<EmbeddedTexture>();
  public final Array<ConnectionRecord> connections = new Array<ConnectionRecord>();
  public final Array<SkinCluster> clusters = new Array<SkinCluster>();
  public final Array<CurveNodeGroup> animStacks = new Array<CurveNodeGroup>();
  public final Array<AnimLayer> animLayers = new Array<AnimLayer>();
  public final Array<ChannelBundle> curveBundles = new Array<ChannelBundle>();
  public final Array<CurveChannel> curveChannels = new Array<CurveChannel>();
  public final Array<CurveData> curveDatas = new Array<CurveData>();
  private final HashMap<String, Integer> boneIndexByName = new HashMap<String, Integer>();
  private final HashMap<String, ModelNode> boneNodeByName = new HashMap<String, ModelNode>();
  private final HashMap<Integer, Array<ModelNode>> intermediateNodesByBone = new HashMap<Integer, Array<ModelNode>>();

  public final ReadState readState = new ReadState();
  
  private final long readLong(ByteInputStream s) throws IOException {
    long value = s.readLong();
    bytesRead += 8;
    return value;
  }
  
  private final Mesh buildMesh(
    final Model model,
    final ModelNode node,
    final MeshGeometry geo,
    final HashSet<MeshPartKey> meshPartKeys) {
    
    final Mesh mesh = new Mesh();
    mesh.name = cleanName(geo.getFullName());
    
    boolean hasGeometry = geo.vertexPositions != null && geo.polygonIndices != null; 
    if (!hasGeometry) return mesh;

    if (!geo.pivot.isZeroVector()) {
      mesh.setTransform(new Transform().setPosition(geo.pivot));
    }
    
    final boolean hasSkeleton = model.skeleton != null && geo.skin != null;
    final boolean hasTextures0 = geo.uvLayers.containsKey(0); // Primary UV set
    final boolean hasTextures1 = geo.uvLayers.containsKey(-1); // Secondary UV set
    final boolean hasColors = geo.colors != null;
    final boolean hasSmoothing = geo.smoothingGroups != null;
    final boolean hasMultipleMaterials = geo.materialIndices != null && geo.materialIndices.length > 1;
    final boolean hasMultipleTextures = geo.uvIndices != null && geo.uvIndices.length > 1;
    
    LightingMode lighting = settings.lighting;
    if (lighting == LightingMode.Default) {
      if (hasSmoothing) lighting = 
        settings.lightingSmoothAngle > 0 ?
        LightingMode.SmoothGroupAndAngle : LightingMode.SmoothGroup;
      else 
        lighting = 
        settings.lightingSmoothAngle > 0 ?
        LightingMode.SmoothAngle : LightingMode.PerVertex;
    }
    final boolean hasNormals = lighting != LightingMode.None;

    final VertexData vertices = new VertexData();
    vertices.positions = new Vec3Array(geo.vertexPositions);
    
    if (hasTextures0) vertices.texCoords = new Vec2Array(geo.uvLayers.get(0));
    if (hasTextures1) vertices.texCoords2 = new Vec2Array(geo.uvLayers.get(-1));
    if (hasColors) {
      final byte[] color = new byte[4];
      final int num = geo.colors.length / 4;
      vertices.colors = new VecByteArray(4, num);
      for (int i = 0; i < num; i++) {
        final int j = i << 2;
        color[0] = Color4.floatToByte(geo.colors[j]);
        color[1] = Color4.floatToByte(geo.colors[j + 1]);
        color[2] = Color4.floatToByte(geo.colors[j + 2]);
        color[3] = Color4.floatToByte(geo.colors[j + 3]);
        vertices.colors.set(i, color);
      }
    }
    if (hasNormals && geo.normals != null) vertices.normals = new Vec3Array(geo.normals);

    HashMap<String, VertexData> targets = new HashMap<String, VertexData>();
    for (final GeometryLayer layer : geo.layers) {
      if (layer == null) continue;
      if (layer.indices == null || layer.positions == null) continue;
      final float[] uv0 = hasTextures0 ? layer.uvByLayer.get(0) : null;
      final float[] uv1 = hasTextures1 ? layer.uvByLayer.get(-1) : null;
      final VertexData tvertices = new VertexData();
      tvertices.positions = vertices.positions.clone();
      if (hasTextures0 && uv0 != null) tvertices.texCoords = vertices.texCoords.clone();
      if (hasTextures1 && uv1 != null) tvertices.texCoords2 = vertices.texCoords2.clone();
      if (hasNormals && layer.normals != null) tvertices.normals = vertices.normals.clone();
      
      final Vec3 position = new Vec3();
      final Vec2 texCoords = new Vec2();
      final Vec3 normal = new Vec3();
      for (int i = 0; i < layer.indices.length; i++) {
        final int index = layer.indices[i];
        position.set(
          (float)(layer.positions[i * 3 + 0] - geo.pivot.x),
          (float)(layer.positions[i * 3 + 1] - geo.pivot.y),
          (float)(layer.positions[i * 3 + 2] - geo.pivot.z));
        tvertices.positions.add(index, position);
        if (hasTextures0 && uv0 != null) {
          texCoords.set(uv0[i * 2 + 0], uv0[i * 2 + 1]);
          tvertices.texCoords.add(index, texCoords);
        }
        if (hasTextures1 && uv1 != null) {
          texCoords.set(uv1[i * 2 + 0], uv1[i * 2 + 1]);
          tvertices.texCoords2.add(index, texCoords);
        }
        if (hasNormals && layer.normals != null) {
          normal.set(layer.normals[i * 3 + 0], layer.normals[i * 3 + 1], layer.normals[i * 3 + 2]);
          tvertices.normals.add(index, normal);
        }
      }
      targets.put(layer.getShortName(), tvertices);
    }
    if (targets.isEmpty()) {
      targets = null;
    }
    
    // Apply geometric transformation
    final Transform geometricTransform = node.geometricTransform.toTransform();
    if (!geometricTransform.isIdentity()) {
      final Mat4x4 matrix = new Mat4x4();
      geometricTransform.getMatrix(matrix);
      
      vertices.multiply(matrix);
      if (targets != null) {
        for (final VertexData data : targets.values()) {
          data.multiply(matrix);
        }
      }
    }
    
    if (hasSkeleton) {
      final SkinVertex[] skins = new SkinVertex[vertices.positions.length];
      for (int i = 0; i < skins.length; i++)
        skins[i] = new SkinVertex(0);
      
      for (final SkinCluster cluster : geo.skin.children) {
        if (cluster.boneNode != null) {
          final String name = cluster.boneNode.getShortName();
          final int boneIndex = boneIndexByName.get(name).intValue();

          final int num =
            cluster.indexes != null && cluster.weights != null &&
            cluster.indexes.length == cluster.weights.length ?
            cluster.indexes.length : 0;

          int index;
          float weight;
          int length;
          SkinVertex newSkin, oldSkin;
          for (int k = 0; k < num; k++) {
            index = cluster.indexes[k];
            weight = cluster.weights[k];
            oldSkin = skins[index];
            length = oldSkin.ids.length;
            newSkin = new SkinVertex(length + 1);
            System.arraycopy(oldSkin.ids, 0, newSkin.ids, 0, length);
            System.arraycopy(oldSkin.weights, 0, newSkin.weights, 0, length);
            newSkin.ids[length] = boneIndex;
            newSkin.weights[length] = weight;
            skins[index] = newSkin;
          }
        }
      }
      final SkinData skinData = new SkinData(skins.length);
      SkinVertex vertex;
      for (int i = 0; i < skins.length; i++) {
        vertex = skins[i];
        vertex.weld();
        skinData.skinVertices.set(i, vertex);
      }
      vertices.skin = skinData;
    }

    int materialIndex = -1;
    if (geo.materialIndices != null && geo.materialIndices.length == 1) {
      materialIndex = geo.materialIndices[0];
    } 
    int uvIndex = -1;
    if (geo.uvIndices != null && geo.uvIndices.length == 1) {
      uvIndex = geo.uvIndices[0];
    }

    final int[] uv0indices = geo.textureCoordIndices.get(0);
    final int[] uv1indices = geo.textureCoordIndices.get(-1);

    final Array<GeometryIndexed.VertexIndexed> face = new Array<GeometryIndexed.VertexIndexed>();
    final GeometryIndexed.FaceStorage storage = new GeometryIndexed.FaceStorage();
    
    int faceIndex = 0;
    int vertexIndex;
    int uv0index;
    int uv1index;
    int uvIndex2;
    int normalIndex;
    int materialIndex2;
    int colorIndex;
    int skinIndex;
    boolean isLastVertex;
    for (int i = 0; i < geo.polygonIndices.length; i++) {
      vertexIndex = geo.polygonIndices[i];
      isLastVertex = vertexIndex < 0;
      if (isLastVertex) vertexIndex = -vertexIndex - 1;
      
      uv0index = hasTextures0 ? (uv0indices != null ? uv0indices[i] : vertexIndex) : 0;
      uv1index = hasTextures1 ? (uv1indices != null ? uv1indices[i] : vertexIndex) : 0;
      colorIndex = hasColors ? (geo.colorIndices != null ? geo.colorIndices[i] : vertexIndex) : 0;
      normalIndex = hasNormals ? vertexIndex : 0;
      skinIndex = hasSkeleton ? vertexIndex : 0;

      face.add(new GeometryIndexed.VertexIndexed(
        vertexIndex, uv0index, uv1index,
        normalIndex, colorIndex, skinIndex));
      
      if (isLastVertex || i == geo.polygonIndices.length - 1) {
        uvIndex2 = -1;
        materialIndex2 = hasMultipleMaterials ? 
          geo.materialIndices[faceIndex] : materialIndex;
        MaterialData material = materialIndex2 < 0 ?
          null : materialIndex2 >= node.materialRefs.size() ?
          null : node.materialRefs.get(materialIndex2);
        if (hasMultipleTextures) uvIndex2 = geo.uvIndices[faceIndex];
        else uvIndex2 = uvIndex;
        
        MaterialTexture texture = uvIndex2 < 0 ?
          null : uvIndex2 >= node.textureRefs.size() ?
          null : node.textureRefs.get(uvIndex2);
        
        int meshKeyIndex = -1;
        if (material != null || texture != null) {
          MeshPartKey key = new MeshPartKey(material, texture);
          if (!meshPartKeys.contains(key)) {
            key.index = meshPartKeys.size();
            meshKeyIndex = key.index;
            meshPartKeys.add(key);
          }
          else {
            for (final MeshPartKey key2 : meshPartKeys) {
              if (key2.equals(key)) {
                meshKeyIndex = key2.index;
                break;
              }
            }
          }
        }
        
        final GeometryIndexed.VertexIndexed[] faceVertices = new GeometryIndexed.VertexIndexed[face.size()];
        face.toArray(faceVertices);
        
        final GeometryIndexed.FaceIndexed[] faces = Triangulation.triangulate(faceVertices, vertices.positions);
        if (faces.length > 0) {
          final Array<GeometryIndexed.FaceIndexed> list = storage.getStorage(meshKeyIndex);
          for (final GeometryIndexed.FaceIndexed f : faces) {
            if (hasSmoothing) f.setSmoothGroups(geo.smoothingGroups[faceIndex]);
            else f.setSmoothGroups(1L);
            list.add(f);
          }
        }
        
        face.clear();
        faceIndex++;
      }
    }
    
    // Try to free memory
    if (node == geo) {
      geo.polygonIndices = null;
      geo.smoothingGroups = null;
      geo.materialIndices = null;
      geo.uvIndices = null;
      geo.textureCoordIndices.clear();
      geo.vertexPositions = null;
      geo.normals = null;
      geo.uvLayers.clear();
      geo.colors = null;
      geo.colorIndices = null;
    }
    
    final GeometryIndexed geometry = new GeometryIndexed(lighting, true);
    geometry.setFaces(storage);
    if (lighting == LightingMode.SmoothAngle || 
        lighting == LightingMode.SmoothGroupAndAngle) {
      geometry.setSmoothAngle(settings.lightingSmoothAngle);
    }
    geometry.fillGeometry(mesh, vertices, targets == null);
    if (targets != null) {
      geometry.fillTargets(mesh, targets);
    }
    return mesh;
  }
  
  private static boolean isRelativeChild(final String name) {
    try {
      final Path path = Paths.get(name).normalize();
      if (path.getRoot() != null) return false;
      return path.getNameCount() == 0 || !path.getName(0).toString().equals("..");
    }
    catch (InvalidPathException e) {
      return false;
    }
  }
  
  static final String cleanName(final String name) {
    final int index = name.indexOf("\u0000\u0001");
    if (index < 0) return name;
    return name.substring(0, index).trim();
  }
  
  private final SkinCluster findClusterFor(final ModelNode node) {
    for (final SkinCluster cluster : clusters) {
      if (cluster.boneNode == node) {
        return cluster;
      }
    }
    return null;
  }
  
  private final ModelNode removeNodeByName(final Array<ModelNode> nodes, final String name) {
    for (final ModelNode node : nodes) {
      if (name.equals(node.getShortName())) {
        nodes.remove(node);
        return node;
      }
      final ModelNode result = removeNodeByName(node.children, name);
      if (result != null) return result;
    }
    return null;
  }
  
  private final ModelNode findParentNode(final ModelNode node) {
    ModelNode result;
    for (final ModelNode p : modelNodes) {
      result = findParentOf(p, node);
      if (result != null) return result;
    }
    return null;
  }
  
  private final ModelNode findNodeByName(final ModelNode node, final String name) {
    if (name.equals(node.getShortName())) return node;
    ModelNode result;
    for (final ModelNode c : node.children) {
      result = findNodeByName(c, name);
      if (result != null) return result;
    }
    return null;
  }
  
  private final ModelNode findParentOf(final ModelNode node, final ModelNode child) {
    if (node.children.contains(child)) return node;
    ModelNode result;
    for (final ModelNode c : node.children) {
      result = findParentOf(c, child);
      if (result != null) return result;
    }
    return null;
  }
  
  private static final void addScaledMatrix(final Mat4x4 result, final Mat4x4 m, final float weight) {
    result.m[0] += m.m[0] * weight;
    result.m[4] += m.m[4] * weight;
    result.m[8] += m.m[8] * weight;
    result.m[12] += m.m[12] * weight;
    result.m[1] += m.m[1] * weight;
    result.m[5] += m.m[5] * weight;
    result.m[9] += m.m[9] * weight;
    result.m[13] += m.m[13] * weight;
    result.m[2] += m.m[2] * weight;
    result.m[6] += m.m[6] * weight;
    result.m[10] += m.m[10] * weight;
    result.m[14] += m.m[14] * weight;
    result.m[3] += m.m[3] * weight;
    result.m[7] += m.m[7] * weight;
    result.m[11] += m.m[11] * weight;
    result.m[15] += m.m[15] * weight; 
  }

  private void applyTransformRecursive(final Mesh mesh, final Transform parentTransform) {
    final KeyFrame<Transform> transforms = mesh.getTransforms();
    Transform localTransform = parentTransform;
    if (transforms != null || parentTransform != null) {
      localTransform = new Transform();
      if (parentTransform != null) {
        localTransform.set(parentTransform);
      }
      if (transforms != null) {
        localTransform.multiply(
          localTransform, transforms.getValueAt(0));
        mesh.setTransforms(null);
      }
      if (!localTransform.isIdentity()) {
        final Mat4x4 matrix = new Mat4x4();
        localTransform.getMatrix(matrix);
        for (final GeometryData geo : mesh.getGeometries()) {
          geo.getVertices().multiply(matrix);
        }
      }
      else localTransform = null;
    }
    for (final Mesh child : mesh.getChilds()) {
      applyTransformRecursive(child, localTransform);
    }
  }
  
  private final void transformLinkedMeshes(
    final Mesh mesh, final JointMotion joints, final Mat4x4[] matrixByBone) {
    if (mesh.isLinkedToJoint()) {
      final int index = joints.indexOf(
        joints.getJoint(mesh.getLinkToJoint()));
      final Mat4x4 matrix = matrixByBone[index];
      if (matrix != null) {
        final Transform transform = new Transform();
        transform.setMatrix(matrix);
        mesh.transform(transform);
      }
    }
    for (final Mesh child : mesh.getChilds()) {
      transformLinkedMeshes(child, joints, matrixByBone);
    }
  }
  
  private final void skinMeshVertices(
    final Mesh mesh, final JointMotion joints, 
    final Mat4x4[] matrixByBone, final Mat4x4[] bindPoseMatrixByBone,
    final boolean fixSkeleton) {
    
    VertexData vertices;
    Vec3Array positions;
    SkinData skinData;
    SkinVertices skinVertices;
    for (final GeometryData geometry : mesh.getGeometries()) {
      vertices = geometry.getVertices();
      if (vertices.hasSkinning() && fixSkeleton) {
        positions = vertices.positions;
        skinData = vertices.skin;
        skinVertices = skinData.skinVertices;
        final int numVertices = positions.length;
        final int numBones = joints.joints.length;
        int numWeights;
        int i, j, bone;
        final Vec3 v = new Vec3();
        final Mat4x4 bindPose0 = Mat4x4.identity();
        
        final boolean[] boneUsage = new boolean[numBones];
        for (i = 0; i < numVertices; i++) {
          numWeights = skinVertices.getNumWeights(i);
          for (j = 0; j < numWeights; j++) {
            bone = skinVertices.getMatrixID(i, j);
            boneUsage[bone] = true;
          }
        }
        Joint joint;
        int roots = 0;
        for (i = numBones - 1; i >= 0; i--) 
          if (boneUsage[i]) {
            roots++;
            joint = joints.joints[i];
            while (joint.getParent() != -1) {
              joint = joints.joints[joint.getParent()];
              if (boneUsage[joints.indexOf(joint)]) {
                boneUsage[i] = false;
                break;
              }
            }
          }
        if (roots > 1) {
          final HashSet<Integer> rootIndices = new HashSet<Integer>();
          for (i = numBones - 1; i >= 0; i--) 
            if (boneUsage[i]) 
              rootIndices.add(i); 
          if (rootIndices.size() != 1) {
            Log.printf("Multiple root for %s\n", mesh.name);
          }
          else {
            final int rootBoneIndex = rootIndices.iterator().next().intValue();
            final Mat4x4 rootBoneMatrixInv;
            if (matrixByBone[rootBoneIndex] != null) {
              rootBoneMatrixInv = new Mat4x4();
              rootBoneMatrixInv.inverse(matrixByBone[rootBoneIndex]);   
            }
            else rootBoneMatrixInv = null;
            
            SkinVertex skin;
            Mat4x4 m;
            Mat4x4 bindPose;
            int boneNumWeights;
            int boneIndex;
            int matrixCount;
            float boneWeight;
            
            for (i = 0; i < numVertices; i++) {
              skin = skinVertices.get(i);
              boneNumWeights = skin.weights.length;
              if (boneNumWeights > 0) {
                bindPose = new Mat4x4();
                matrixCount = 0;
                for (j = 0; j < boneNumWeights; j++) {
                  boneIndex = skin.ids[j];
                  boneWeight = skin.weights[j];
                  m = matrixByBone[boneIndex];
                  if (m != null) {
                    matrixCount++;
                    addScaledMatrix(bindPose, m, boneWeight);
                  }
                  else {
                    addScaledMatrix(bindPose, bindPose0, boneWeight);
                  }
                }
                if (matrixCount != 0) {
                  if (rootBoneMatrixInv != null)
                    bindPose.multiply(bindPose, rootBoneMatrixInv);
                  
                  positions.get(i, v);
                  bindPose.multiply(v, v);
                  positions.set(i, v);
                }
              }
            }
          }
        }
      }
    }
    
    for (final Mesh child : mesh.getChilds()) {
      skinMeshVertices(child, joints, matrixByBone, bindPoseMatrixByBone, fixSkeleton);
    }
  }
  
  private final void accumulateEndTime(final Mesh mesh, final float[] endTime) {
    final KeyFrame<Transform> transforms = mesh.getTransforms();
    if (transforms != null) {
      endTime[0] = MathFunc.max(endTime[0], transforms.getEndTime());
    }
    for (final Mesh child : mesh.getChilds()) {
      accumulateEndTime(child, endTime);
    }
  }
  
  private final void convertNode(
    final Model model, final ModelNode node, final Array<Mesh> parentMeshes,
    final HashSet<MeshPartKey> meshPartKeys, final String jointName) {
    
    if (node.objectType != null && node.objectType.equals("Light")) {
      // Skip lights
      return;
    }
    
    if (connections.isEmpty()) {
      // No connections, assign materials
      node.materialRefs.addAll(materials);
      node.textureRefs.addAll(textures);
    }
    
    Mesh mesh = null;
    String newJointName = null;
    if (!node.isSkeleton()) {
      mesh = buildMesh(model, node, node, meshPartKeys);
      if (jointName != null) {
        mesh.setLinkToJoint(jointName);
      }
      for (final MeshGeometry subGeometry : node.geometries) {
        Mesh subMesh = buildMesh(model, node, subGeometry, meshPartKeys);
        if (subMesh.getNumGeometries() > 0) {
          if (!node.pivot.isZeroVector()) {
            // Set pivot translation
            final Transform pivot = new Transform();
            pivot.setPosition(new Vec3().subtract(Vec3.ZERO, node.pivot));
            if (subMesh.getTransforms() != null) {
              KeyFrameTransform.multiply(subMesh.getTransforms(), pivot, false);
            }
            else {
              subMesh.setTransform(pivot);
            }
          }
          mesh.addChild(subMesh);
        }
      }
      
      KeyFrame<Transform> transforms = null;
      
      final Transform localTransform = node.localTransform.toTransform();
      if (!localTransform.isIdentity()) {
        transforms = new KeyFrame<Transform>();
        transforms.insert(0, localTransform);
      }
      
      mesh.setTransforms(KeyFrameTransform.multiply(transforms, mesh.getTransforms()));
      
      final IExtraAsset extraAsset = settings.extraAsset;
      if (extraAsset != null && node.objectType != null && node.objectType.equals("Camera")) {
        final String name = cleanName(node.getFullName());
        final Transform transform = new Transform();
        
        final KeyFrame<Transform> transforms2 = mesh.getTransforms();
        if (!transforms2.isEmpty()) {
          transform.set(transforms2.getValueAt(0));
        }
        try {
          extraAsset.onReadCamera(name, transform);
        }
        catch (Throwable e) {
          Log.printStack(e);
        }
      }
    }
    else {
      newJointName = cleanName(node.getFullName());
    }
    
    for (final ModelNode child : node.children) {
      convertNode(model, child, 
        mesh != null ? mesh.getChilds() : parentMeshes, 
        meshPartKeys, newJointName);
    }
    
    if (mesh != null) {
      if (hasGeometry(mesh))
        parentMeshes.add(mesh);
    }
  }
  
  private final void accumulateModelEndTime(final Model model, final float[] endTime) {
    for (final Mesh mesh : model.getMeshes()) {
      accumulateEndTime(mesh, endTime);
    }
    for (final Model child : model.getChilds()) {
      accumulateModelEndTime(child, endTime);
    }
  }

  private void applyBindPoseInverse(final Skeleton skeleton, final Mesh mesh) {
    if (mesh.isLinkedToJoint()) {
      final JointMotion bindPose = skeleton.getBindPose();
      final int boneIndex = bindPose.indexOf(bindPose.getJoint(mesh.getLinkToJoint()));
      if (boneIndex >= 0) {
        final Mat4x4 matrix = new Mat4x4();
        skeleton.getBindPoseMatrixInv(boneIndex, matrix);
        matrix.inverse(matrix);
        
        for (final GeometryData geo : mesh.getGeometries()) {
          geo.getVertices().multiply(matrix);
        }
        
        for (final Mesh child : mesh.getChilds()) {
          final Transform transform = new Transform();
          transform.setMatrix(matrix);
          child.transform(transform);
        }
      }
    }
    else {
      for (final Mesh child : mesh.getChilds()) {
        applyBindPoseInverse(skeleton, child);
      }
    }
  }
  
  private void registerBones(final ModelNode node) {
    if (node.isSkeleton()) {
      final String name = node.getShortName();
      if (!boneIndexByName.containsKey(name)) {
        final int boneIndex = boneIndexByName.size();
        boneIndexByName.put(name, boneIndex);
      }
    }
    for (final ModelNode child : node.children) {
      registerBones(child);
    }
  }
  
  private static final boolean hasGeometry(final Mesh mesh) {
    if (mesh.getNumGeometries() > 0) return true;
    for (final Mesh child : mesh.getChilds()) {
      if (hasGeometry(child)) return true;
    }
    return false;
  }
  
  private final boolean buildAnimation(
    final Model model, final JointMotion bindPose, final String name, 
    final HashMap<ModelNode, KeyFrame<Transform>> keyByNode) {

    // Create new skeleton with a right hierarchy of joints
    final JointMotion joints = bindPose.duplicateHierarchy(name);

    float endTime = 0;
    Joint newJoint;
    KeyFrame<Transform> keyFrame;
    Array<ModelNode> intermediates;
    for (int i = 0; i < joints.joints.length; i++) {
      newJoint = joints.joints[i];
      keyFrame = keyByNode.get(boneNodeByName.get(newJoint.getName()));
      if (keyFrame == null) {
        keyFrame = bindPose.joints[i].keys.clone();
      }
      else {
        // Apply the keys of the intermediate nodes
        intermediates = intermediateNodesByBone.get(i);
        if (intermediates != null) {
          for (final ModelNode intermediate : intermediates) {
            final KeyFrame<Transform> intermediateFrame =
              keyByNode.get(intermediate);
            keyFrame = KeyFrameTransform.multiply(intermediateFrame, keyFrame);
          }
        }
      }
      endTime = MathFunc.max(endTime, keyFrame.getEndTime());
      newJoint.keys = keyFrame;
    }
    
    // Add the new animation to the model
    final Animation animation = new Animation();
    animation.start = 0;
    animation.end = endTime;
    animation.loop = 0;
    animation.loopDuration = 0;
    animation.speed = 45;
    model.addAnimation(animation, joints);

    return true;
  }
  
  private final boolean buildAnimationLayer(final Model model, final AnimLayer layer) {
    final JointMotion bindPose = model.skeleton.getBindPose();
    
    final HashMap<ModelNode, KeyFrame<Transform>> keyByNode = 
      new HashMap<ModelNode, KeyFrame<Transform>>();

    Joint joint;
    ModelNode node;
    KeyFrame<Transform> keyFrame;
    int i;
    for (i = 0; i < bindPose.joints.length; i++) {
      joint = bindPose.joints[i];
      node = boneNodeByName.get(joint.getName());
      if (node == null) continue;
      
      TransformCurves animTransform;
      for (final ChannelBundle channelBundle : layer.bundles) {
        animTransform = channelBundle.findTransformCurves(node);
        if (animTransform == null) continue;
        keyFrame = animTransform.buildKeyFrame(node.localTransform);
        if (keyFrame != null) {
          keyByNode.put(node, keyFrame);
          break;
        }
      }
    }

    return buildAnimation(model, bindPose, cleanName(layer.getFullName()), keyByNode);
  }
  
  private final float readFloat(final ByteInputStream s) throws IOException {
    float value = s.readFloat();
    bytesRead += 4;
    return value;
  }
  
  private final void buildSkeleton(final Model model) {
    for (final ModelNode node : modelNodes) {
      registerBones(node);
    }

    final int n = boneIndexByName.size();
    if (n == 0) return;
    
    final Joint[] armatureJoints = new Joint[n];
    for (Map.Entry<String, Integer> entry : boneIndexByName.entrySet()) {
      final String boneName = entry.getKey();
      final int boneIndex = entry.getValue().intValue();

      // Find bone node
      final ModelNode boneNode = (ModelNode) findObjectByName(boneName);

      // Create joint
      final Joint joint = new Joint(cleanName(boneNode.getFullName()));
      boneNodeByName.put(joint.getName(), boneNode);
      
      // Try to attach to existing joint
      final Array<ModelNode> intermediateNodes = new Array<ModelNode>();
      Integer parentIndex = null;
      ModelNode parentNode = findParentNode(boneNode);
      while (parentNode != null) {
        parentIndex = boneIndexByName.get(parentNode.getShortName());
        if (parentIndex != null) {
          break;
        }
        intermediateNodes.add(parentNode);
        parentNode = findParentNode(parentNode);
      }
      
      if (parentIndex != null) {
        joint.setParent(parentIndex.intValue());
      }
      if (!intermediateNodes.isEmpty()) {
        // Node's matrix is relative, so intermediate
        // nodes needs to be recorded for further processing
        intermediateNodesByBone.put(boneIndex, intermediateNodes);
      }

      // Apply local transform combined with the intermediate nodes
      Transform transform = boneNode.localTransform.toTransform();
      for (int i = 0; i < intermediateNodes.size(); i++) {
        final ModelNode intermediateNode = intermediateNodes.get(i);
        transform.multiply(
          intermediateNode.localTransform.toTransform(),
          transform);
      }
      joint.keys.insert(0, transform);
      
      armatureJoints[boneIndex] = joint;
    }
    
    // Create bind pose motion
    final JointMotion bindPose = new JointMotion("bind-pose", armatureJoints);
    model.skeleton = new Skeleton(bindPose);
    model.addAnimationBindPose();
    
    Animation animation;
    if (animLayers.isEmpty()) {
      for (final CurveNodeGroup stack : animStacks) {
        final JointMotion joints = model.skeleton.getBindPose();
        final HashMap<ModelNode, KeyFrame<Transform>> keyByNode = new HashMap<ModelNode, KeyFrame<Transform>>();
        
        for (final CurveNode node : stack.curveNodes) {
          final ModelNode targetNode = node.findTargetNode(this);
          
          if (targetNode == null || keyByNode.containsKey(targetNode)) {
            continue;
          }
          KeyFrame<Transform> keyFrame = node.buildKeyFrame(this);
          
          // Add the curve to the animation
          if (keyFrame != null) {
            keyByNode.put(targetNode, keyFrame);
          }
        }
        buildAnimation(model, joints, stack.getFullName(), keyByNode);
      }
    }
    else {
      for (final AnimLayer layer : animLayers) {
        buildAnimationLayer(model, layer);
      }
    }
    int n2 = model.getNumAnimations();
    animation = model.getAnimation(n2 > 1 ? 1 : 0);

    model.getAnimationContext().setAnimation(animation);
    
    final HashMap<Integer, Integer> jointIndexMap = 
      model.skeleton.sort(); 
    
    model.skeleton.makeBindPoseMatrices();
    
    if (jointIndexMap != null) {
      model.skeleton.applySort(model, jointIndexMap);
    }
  }
  
  private final void fixSkeletonBindPose(final Model model) {
    for (final Mesh mesh : model.getMeshes()) {
      applyTransformRecursive(mesh, null);
    }
    final JointMotion bindPose = model.skeleton.getBindPose();
    
    final int numBones = bindPose.joints.length;
    
    // Check whether all links are the same
    Mat4x4 sameTransformLink = null;
    Joint joint;
    ModelNode boneNode;
    SkinCluster cluster;
    boolean same = true;
    for (int i = 0; i < numBones; i++) {
      joint = bindPose.joints[i];
      boneNode = boneNodeByName.get(joint.getName());
      cluster = findClusterFor(boneNode);
      if (cluster != null) {
        if (cluster.transformLink != null) {
          if (sameTransformLink == null) {
            sameTransformLink = cluster.transformLink.clone();
          }
          else {
           if (!sameTransformLink.equals(cluster.transformLink)) {
             same = false;
             break; 
           }
          }
        }
      }
    }
    
    final boolean useTransformLink = !same;
    
    // Get bind pose matrices
    final Mat4x4[] clusterBindPose = new Mat4x4[numBones];
    for (int i = 0; i < clusterBindPose.length; i++) {
      joint = bindPose.joints[i];
      boneNode = boneNodeByName.get(joint.getName());
      cluster = findClusterFor(boneNode);
      if (cluster != null) {
        final Mat4x4 cbindPose =
          useTransformLink ? cluster.transformLink : cluster.transform; 
        if (cbindPose != null) {
          clusterBindPose[i] = useTransformLink ? 
            cluster.transformLink.clone() : 
            cluster.transform.clone();
          if (!useTransformLink) 
            clusterBindPose[i].inverse(clusterBindPose[i]);
        }
      }
    }
    
    // Calculate animation's absolute matrices
    final Mat4x4[] oldAbsolute = Mat4x4.allocate(numBones); 
    bindPose.getAbsoluteMatrices(oldAbsolute, 0);
    bindPose.relativeToAbsolute();
    
    // Initialize new bind pose
    for (int i = 0; i < numBones; i++) {
      if (clusterBindPose[i] != null) {
        final Transform transform = new Transform();
        transform.setMatrix(clusterBindPose[i]);
        joint = bindPose.joints[i];
        joint.keys.clear();
        joint.keys.insert(0, transform);
      }
    }
    bindPose.absoluteToRelative();
    model.skeleton.makeBindPoseMatrices();
    
    Mat4x4 matrix1, matrix2;
 
    // Difference between old and new bind pose matrices
    final Mat4x4[] bindPoseDelta = new Mat4x4[numBones]; 
    Mat4x4 inverse = new Mat4x4();
    int nonIdentityCount = 0;
    for (int i = 0; i < numBones; i++) {
      matrix1 = oldAbsolute[i];
      matrix2 = clusterBindPose[i];
      if (matrix2 != null) {
        inverse.inverse(matrix1);
        final Mat4x4 difference = new Mat4x4();
        difference.multiply(matrix2, inverse);

        // Treat differences close to identity as identity
        boolean identity = difference.isIdentity();
        if (!identity) { 
          final Transform transform1 = new Transform();
          transform1.setMatrix(difference);
          identity = IxleDex.get().isMerge(1, transform1, new Transform());
          if (identity) difference.setIdentity();
        }
        if (!identity) {
          bindPoseDelta[i] = difference;
          nonIdentityCount++;
        }
      }
    }
    
    if (nonIdentityCount > 0) {
      final boolean fixSkeleton = settings.options.isReaderFbxFixSkeleton();

      for (final Mesh mesh : model.getMeshes()) {
        skinMeshVertices(mesh, bindPose, 
          bindPoseDelta, clusterBindPose, fixSkeleton);
        transformLinkedMeshes(mesh, bindPose, clusterBindPose);
      }
    }
    
    for (final Mesh mesh : model.getMeshes()) {
      applyBindPoseInverse(model.skeleton, mesh);
    }
  }

  public final int readByte(ByteInputStream s) throws IOException {
    int value = s.readByte();
    bytesRead++;
    return value;
  }
  
  public final double readDouble(ByteInputStream s) throws IOException {
    double value = s.readDouble();
    bytesRead += 8;
    return value;
  }
  
  public final float readNumber(ByteInputStream s) throws IOException {
    Object property;
    do {
      property = readProperty(s);
    }
    while (!(property instanceof Double));
    return ((Double)property).floatValue();
  }
  
  public final int readInt(ByteInputStream s) throws IOException {
    int value = s.readInt();
    bytesRead += 4;
    return value;
  }
  
  public final Color3 readColor(ByteInputStream s) throws IOException {
    Object property;
    do {
      property = readProperty(s);
    }
    while (!(property instanceof Double));
    return new Color3(
      ((Double) property).floatValue(), 
      ((Double) readProperty(s)).floatValue(), 
      ((Double) readProperty(s)).floatValue());
  }
  
  public final Mat4x4 readMatrix(ByteInputStream s, int length) throws IOException {
    final float[] element = readFloatArray(s, length);
    if (element != null) {
      return new Mat4x4(element);
    }
    return null;
  }
  
  public final Vec3 readVec3(ByteInputStream s) throws IOException {
    Object property;
    do {
      property = readProperty(s);
    }
    while (!(property instanceof Double));
    return new Vec3(
      ((Double) property).floatValue(), 
      ((Double) readProperty(s)).floatValue(), 
      ((Double) readProperty(s)).floatValue());
  }
  
  public final Long readLongValue(ByteInputStream s) throws IOException {
    Object property;
    do {
      property = readProperty(s);
    }
    while (!(property instanceof Long));
    return (Long) property;
  }
  
  public final Object readProperty(final ByteInputStream s) throws IOException {
    // Read property type
    final char format = (char) readByte(s);
    Object property;
    int length;
    switch (format) {
      case 'S': {
        length = s.readInt();
        bytesRead += 4;
        property = readString(s, length);
        break;
      }
      case 'R': {
        length = readInt(s);
        property = readBytes(s, length);
        break;
      }
      case 'I': property = readInt(s); break;
      case 'F': property = readFloat(s); break;
      case 'D': property = readDouble(s); break;
      case 'L': property = readLong(s); break;
      case 'Y': {
        property = new Object();
        readByte(s);
        readByte(s);
        break;
      }
      case 'f': {
        length = readInt(s); // Length
        int encoding = readInt(s);
        int compLen = readInt(s);
        if (encoding != 0) {
          byte[] element = readBytes(s, compLen);
          InflateBuffer buffer = new InflateBuffer(element, 4, length);
          property = s.toFloats(buffer.inflate());
        }
        else {
          final float[] value = new float[length];
          for (int i = 0; i < length; i++)
            value[i] = readFloat(s);
          property = value;
        }
        break;
      }
      case 'd': {
        length = readInt(s); // Length
        int encoding = readInt(s);
        int compLen = readInt(s);
        if (encoding != 0) {
          byte[] element = readBytes(s, compLen);
          InflateBuffer buffer = new InflateBuffer(element, 8, length);
          property = s.toDoubles(buffer.inflate());
        }
        else {
          final double[] value = new double[length];
          for (int i = 0; i < length; i++)
            value[i] = readDouble(s);
          property = value;
        }
        
        break;
      }
      case 'i': {
        length = readInt(s); // Length
        int encoding = readInt(s);
        int compLen = readInt(s);
        if (encoding != 0) {
          byte[] element = readBytes(s, compLen);
          InflateBuffer buffer = new InflateBuffer(element, 4, length);
          property = s.toInts(buffer.inflate());
        }
        else {
          final int[] value = new int[length];
          for (int i = 0; i < length; i++)
            value[i] = readInt(s);
          property = value;
        }
        
        break;
      }
      case 'l': {
        length = readInt(s); // Length
        int encoding = readInt(s);
        int compLen = readInt(s);
        if (encoding != 0) {
          byte[] element = readBytes(s, compLen);
          InflateBuffer buffer = new InflateBuffer(element, 8, length);
          property = s.toLongs(buffer.inflate());
        }
        else {
          final long[] value = new long[length];
          for (int i = 0; i < length; i++)
            value[i] = readLong(s);
          property = value; 
        }
        break;
      }
      case 'C': {
        property = (char) readByte(s);
        break;
      }
      default: throw new IOException("Unknown format: " + format + " [" + Integer.toHexString(format) + "]");
    }
    return property;
  }

  public final String readString(final ByteInputStream s, final int len) throws IOException {
    final byte[] bytes = new byte[len];
    s.readBytes(bytes, 0, bytes.length);
    bytesRead += len;
    return new String(bytes);
  }

  public final CurveKey currentKey() {
    final CurveNode node = lastCurveNode();
    return node == null ? null : node.keyStack.peek();
  }
  
  public final CurveData lastCurveData() {
    return curveDatas.get(curveDatas.size() - 1);
  }
  
  public final SkinCluster lastCluster() {
    return clusters.get(clusters.size() - 1);
  }
  
  public final MeshGeometry currentGeometry() {
    if (lastNodeType == Token.Model) {
      return lastModelNode();
    }
    else if (lastNodeType == Token.Geometry) {
      return lastGeometry();
    }
    return null;
  }

  public final MaterialData lastMaterial() {
    return materials.get(materials.size() - 1);
  }
  
  public final ModelNode lastModelNode() {
    return modelNodes.get(modelNodes.size() - 1);
  }

  public final NamedObject lastNamedObject() {
    return namedObjects.get(namedObjects.size() - 1);
  }

  final FbxObject findObjectByName(final String name) {
    if (name == null) return null;
    
    FbxObject result;
    
    for (final Iterator<ModelNode> iterator = modelNodes.iterator(); iterator.hasNext();) {
      result = findNodeByName(iterator.next(), name);
      if (result != null) return result;
    }

    for (Iterator<MeshGeometry> iterator = geometries.iterator(); iterator.hasNext();) {
      result = iterator.next();
      if (name.equals(result.getShortName())) return result;
    }
    
    for (Iterator<SkinCluster> iterator2 = clusters.iterator(); iterator2.hasNext();) {
      result = iterator2.next();
      if (name.equals(result.getShortName())) return result;
    }
    
    // Animation
    for (Iterator<AnimLayer> iterator = animLayers.iterator(); iterator.hasNext();) {
      result = iterator.next();
      if (name.equals(result.getShortName())) return result;
    }
    
    for (Iterator<ChannelBundle> iterator = curveBundles.iterator(); iterator.hasNext();) {
      result = iterator.next();
      if (name.equals(result.getShortName())) return result;
    }
    
    for (Iterator<CurveChannel> iterator = curveChannels.iterator(); iterator.hasNext();) {
      result = iterator.next();
      if (name.equals(result.getShortName())) return result;
    }
    
    for (Iterator<CurveData> iterator = curveDatas.iterator(); iterator.hasNext();) {
      result = iterator.next();
      if (name.equals(result.getShortName())) return result;
    }

    // Materials
    for (Iterator<MaterialData> iterator = materials.iterator(); iterator.hasNext();) {
      result = iterator.next();
      if (name.equals(result.getShortName())) return result;
    }

    for (Iterator<MaterialTexture> iterator = textures.iterator(); iterator.hasNext();) {
      result = iterator.next();
      if (name.equals(result.getShortName())) return result;
    }
    
    for (Iterator<NamedObject> iterator = namedObjects.iterator(); iterator.hasNext();) {
      result = iterator.next();
      if (name.equals(result.getShortName()))  return result;
    }

    for (Iterator<CurveNodeGroup> iterator = animStacks.iterator(); iterator.hasNext();) {
      result = iterator.next();
      if (name.equals(result.getShortName()))  return result;
    }
    
    return null;
  }

  public final GeometryLayer lastGeometryLayer() {
    final Array<GeometryLayer> layers = currentGeometry().layers;
    return layers.get(layers.size() - 1);
  }
  
  public final CurveNodeGroup lastCurveNodeGroup() {
    return animStacks.get(animStacks.size() - 1);
  }
  
  public final CurveNode lastCurveNode() {
    final CurveNodeGroup nodeList = lastCurveNodeGroup();
    return nodeList.curveNodes.isEmpty() ? null :
      nodeList.curveNodes.get(nodeList.curveNodes.size() - 1);
  }

  public final MaterialTexture lastTexture() {
    return textures.get(textures.size() - 1);
  }

  public final EmbeddedTexture lastEmbeddedTexture() {
    return embeddedTextures.get(embeddedTextures.size() - 1);
  }

  public final void readPropertiesUntil(
    final ByteInputStream s, final int endOffset, final FbxObject object) throws IOException {

    while(endOffset > bytesRead) {
      final Object property = readProperty(s);
      if (property instanceof String) {
        if (object.fullName == null) {
          object.fullName = (String) property;
        }
      }
      else if (property instanceof Long) {
        if (object.shortName == null) {
          object.shortName = ((Long) property).toString();
        }
      }
    }
  }

  public final void buildModel(Model model) {
    FbxObject fromObj, toObj;
    for (final ConnectionRecord conn : connections) {
      fromObj = findObjectByName(conn.sourceName);
      toObj = findObjectByName(conn.targetName);
      if (fromObj == null || toObj == null) {
        continue;
      }
      
      if (toObj instanceof ModelNode) {
        final ModelNode targetNode = (ModelNode) toObj;
        if (fromObj instanceof ModelNode) {
          final ModelNode node = removeNodeByName(modelNodes, conn.sourceName);
          targetNode.children.add(node);
        }
        else if (fromObj instanceof NamedObject) {
          final NamedObject namedObject = (NamedObject) fromObj;
          if (targetNode.objectType == null)
            targetNode.objectType = namedObject.label;
        }
        else if (fromObj instanceof MeshGeometry) {
          final MeshGeometry geo = (MeshGeometry) fromObj;
          targetNode.geometries.add(geo);
        }
        else if (fromObj instanceof SkinCluster) {
          final SkinCluster cluster = (SkinCluster) fromObj;
          if (targetNode.skin != null) {
            throw new RuntimeException();
          }
          targetNode.skin = cluster;
        }
        else if (fromObj instanceof MaterialData) {
          final MaterialData material = (MaterialData) fromObj;
          targetNode.materialRefs.add(material);
        }
        else if (fromObj instanceof MaterialTexture) {
          final MaterialTexture texture = (MaterialTexture) fromObj;
          targetNode.textureRefs.add(texture);
        }
        else if (fromObj instanceof CurveChannel) {
          ((CurveChannel)fromObj).targetNode = targetNode;
        }
      }
      else if (toObj instanceof MeshGeometry) {
        MeshGeometry meshGeo = (MeshGeometry) toObj;

        if (fromObj instanceof SkinCluster) {
          final SkinCluster cluster = (SkinCluster) fromObj;
          if (meshGeo.skin != null) {
            if (meshGeo.skin != cluster) {
              throw new RuntimeException();
            }
          }
          meshGeo.skin = cluster;
        }
      }
      else if (toObj instanceof SkinCluster) {
        SkinCluster skinCluster = (SkinCluster) toObj;
        if (fromObj instanceof ModelNode) {
          ModelNode node = (ModelNode) fromObj;
          if (skinCluster.boneNode != null) {
            if (skinCluster.boneNode != node) {
              throw new RuntimeException();
            }
          }
          skinCluster.boneNode = node;
        }
        else if (fromObj instanceof SkinCluster) {
          // Sub cluster
          final SkinCluster node = (SkinCluster) fromObj;
          skinCluster.children.add(node);
        }
      }
      else if (toObj instanceof CurveChannel) {
        final CurveChannel channel = (CurveChannel) toObj;
        if (fromObj instanceof CurveData) {
          CurveData curveData = (CurveData) fromObj;
          boolean handled = false;
          for (int i = 0; i < 3; i++) {
            if (channel.curves[i] == null) {
              channel.curves[i] = curveData;
              handled = true;
              break;
            }
          }
        }
      }
      else if (toObj instanceof MaterialData) {
        MaterialData material = (MaterialData) toObj;
        if (fromObj instanceof MaterialTexture) {
          MaterialTexture texture = (MaterialTexture) fromObj;
          if (conn.propertyName != null) {
            if (conn.propertyName.contains("Diffuse")) {
              texture.mapType = MapType.Diffuse;
            }
            else if (conn.propertyName.contains("Normal")) {
              texture.mapType = MapType.Normal;
            }
            else if (conn.propertyName.contains("Transparency")) {
              texture.mapType = MapType.Opacity;
            }
            else if (conn.propertyName.contains("Spec")) {
              texture.mapType = MapType.Specular;
            }
            else if (conn.propertyName.contains("Emissive")) {
              texture.mapType = MapType.Emission;
            }
            else {
              Log.print("Unknown map:" + conn.propertyName);
            }
          }
          material.textures.add(texture);
        }
      }
      else if (toObj instanceof AnimLayer) {
        AnimLayer animLayer = (AnimLayer) toObj;
        if (fromObj instanceof ChannelBundle) {
          ChannelBundle channelBundle = (ChannelBundle) fromObj;
          animLayer.bundles.add(channelBundle);
        }
      }
      else if (toObj instanceof ChannelBundle) {
        ChannelBundle channelBundle = (ChannelBundle) toObj;
        if (fromObj instanceof CurveChannel) {
          CurveChannel curveChannel = (CurveChannel) fromObj;
          channelBundle.channels.add(curveChannel);
        }
      }
    }
    
    for (final SkinCluster cluster : clusters) {
      if (cluster.boneNode != null) {
        cluster.boneNode.objectType = "Skeleton";
      }
    }
    
    final boolean useTextureName = settings.options.isReaderFbxExtractTexture();
    final TextureList textureManager = model.assets.textures;
    final HashMap<String, Texture> textureCache = new HashMap<String, Texture>();
    try {
      // Read embedded textures
      byte[] content;
      String textureName;
      InputStream inp;
      OutputStream out;
      Stream embeddedTextureStream;
      for (final EmbeddedTexture embeddedTexture : embeddedTextures) {
        textureName = embeddedTexture.resolveName();
        content = embeddedTexture.content;
        embeddedTexture.content = null;
        if (content != null && textureName != null) {
          if (useTextureName) {
            final String streamLocation = settings.stream.getLocation();
            embeddedTextureStream = new Stream(streamLocation, textureName);
            if (isRelativeChild(textureName) && !embeddedTextureStream.exists()) {
              try {
                out = embeddedTextureStream.openOut();
                try {
                  out.write(content);
                }
                finally {
                  if (out != null) out.close();
                }
              }
              catch (Throwable e) {
                Log.printStack(e);
              }
            }
          }
          else {
            if (textureManager != null) {
              inp = new ByteArrayInputStream(content);
              embeddedTextureStream = new Stream(inp, textureName);
              final ITexture texture = TextureIO.get().readTexture(embeddedTextureStream);
              if (texture != null) {
                final TextureParam param = model.assets.textures.getDefaultTextureParam();
                embeddedTexture.texture = model.assets.textures.use(textureName);
                textureManager.read(embeddedTexture.texture, new ITexture[] { texture }, param);
                textureCache.put(textureName, embeddedTexture.texture);
              }
            }
          }
        }
      }
      
      // Build skeleton, meshes and animations
      if (readAnimations) {
        buildSkeleton(model);
      }
      final HashSet<MeshPartKey> meshPartKeys = new HashSet<MeshPartKey>();
      for (final ModelNode node : modelNodes) {
        convertNode(model, node, model.getMeshes(), meshPartKeys, null);
      }
      if (readAnimations) {
        if (model.skeleton != null) {
          fixSkeletonBindPose(model);
        }
        if (model.getNumAnimations() == 0) {
          float[] endTime = new float[] { 0 };
          accumulateModelEndTime(model, endTime);
          if (endTime[0] > 0) {
            Animation animation = new Animation();
            animation.start = 0;
            animation.end = endTime[0];
            animation.speed = 45;
            animation.loop = animation.start;
            model.addAnimation(animation);
            model.getAnimationContext().setAnimation(animation);
          }
        }
      }
      
      // Create materials
      final int numMaterials = meshPartKeys.size();
      final Array<MaterialStandard> materials = new Array<MaterialStandard>(numMaterials);
      materials.setSize(numMaterials);
      
      SurfaceStandard surface;
      MapList mapList;
      com.ixledex.material.Map map;
      
      String name;
      
      for (final MeshPartKey key : meshPartKeys) {
        final MaterialData materialData = key.material;
        final MaterialTexture materialTexture = key.texture;
        
        final MaterialStandard material = new MaterialStandard();
        surface = material.getSurfaceDefault();
        mapList = surface.getMapList();
        
        if (materialData != null) {
          material.setName(cleanName(materialData.getFullName()));
          
          if (materialData.ambientColor != null) {
            surface.ambient.set(materialData.ambientColor);
            surface.ambient.multiply(surface.ambient, materialData.ambientFactor);
          }
          
          if (materialData.diffuseColor != null) {
            surface.diffuse.set(materialData.diffuseColor);
            surface.diffuse.multiply(surface.diffuse, materialData.diffuseFactor);
          }
          
          if (materialData.specularColor != null) {
            surface.specular.set(materialData.specularColor);
            surface.specular.multiply(surface.specular, materialData.specularFactor);
          }
          
          if (materialData.emissiveColor != null) {
            surface.emission.set(materialData.emissiveColor);
            surface.emission.multiply(surface.emission, materialData.emissiveFactor);
          }
          
          if (materialData.shininess > 0) {
            surface.setShininess(materialData.shininess);
          }
          
          surface.setTransparency(1f - materialData.opacity);

          for (final MaterialTexture texture : materialData.textures) {
            name = texture.resolveName();
            if (name != null && texture.mapType != null) {
              if (mapList.get(texture.mapType) == null) {
                map = new com.ixledex.material.Map(texture.mapType);
                map.setTexture(textureCache.get(name));
                if (map.getTextureName() == null) {
                  map.setTexture(model.assets, settings.textureName(name));
                }
                if (map.getTextureName() != null) {
                  mapList.put(map);
                }
              }
            }
          }

          if (mapList.get(MapType.Diffuse) == null) {
            map = new com.ixledex.material.Map(MapType.Diffuse);
              for (final MaterialTexture texture : materialData.textures) {
                name = texture.resolveName();
                if (name == null) continue;
                if (texture.mapType == null) {
                  map.setTexture(textureCache.get(name));
                  if (map.getTextureName() == null) {
                    map.setTexture(model.assets, settings.textureName(name));
                  }
                  if (map.getTextureName() != null) {
                    mapList.put(map);
                    break;
                  }
                }
            }
          }
        }
        
        if (materialTexture != null) {
          if (material.getName() == null)
            material.setName(cleanName(materialTexture.getFullName()));
          
          name = materialTexture.resolveName();
          if (name != null && mapList.get(MapType.Diffuse) == null) {
            map = new com.ixledex.material.Map(MapType.Diffuse);
            map.setTexture(textureCache.get(name));
            if (map.getTextureName() == null) {
              map.setTexture(model.assets, settings.textureName(name));
            }
            if (map.getTextureName() != null) {
              mapList.put(map);
            }
          }
        }
        
        materials.set(key.index, material);
      }
      model.setMaterials(materials);
    }
    finally {
      for (final Texture texture : textureCache.values()) {
        texture.release();
      }
    }
  }

  public final boolean isNodeType(final Token type) {
    return nodeType == type;
  }

  public final byte[] readBytes(final ByteInputStream s, final int length) throws IOException {
    final byte[] result = new byte[length];
    s.readBytes(result, 0, result.length);
    bytesRead += length;
    return result;
  }

  public final float[] readFloatArray(ByteInputStream s, int n) throws IOException {
    if (n == 0) return null;
    
    Object property = readProperty(s);
    if (property instanceof Double) {
      final float[] floats = new float[n];
      floats[0] = ((Double) property).floatValue();
      for (int i = 1; i < n; i++) {
        readByte(s);
        floats[i] = (float) readDouble(s);
      }
      return floats;
    }
    else if (property instanceof float[]) {
      return (float[]) property;
    }
    else if (property instanceof double[]) {
      final double[] src = (double[]) property;
      final float[] floats = new float[src.length];
      for (int i = 0; i < src.length; i++) {
        floats[i] = (float) src[i];
      }
      return floats;
    }
    return null;
  }

  public final int[] readIntArray(ByteInputStream s, int n) throws IOException {
    if (n == 0) return null;
    
    Object property = readProperty(s);
    if (property instanceof Integer) {
      final int[] ints = new int[n];
      ints[0] = (Integer)property;
      for (int i = 1; i < n; i++) {
        readByte(s);
        ints[i] = readInt(s);
      }
      return ints;
    }
    else if (property instanceof int[]) {
      return (int[]) property;
    }
    else if (property instanceof long[]) {
      final long[] src = (long[]) property;
      final int[] ints = new int[src.length];
      for (int i = 0; i < src.length; i++) {
        ints[i] = (int) src[i];
      }
      return ints;
    }
    return null;
  }

  public final long[] readLongArray(ByteInputStream s, int n) throws IOException {
    if (n == 0) return null;
    
    Object property = readProperty(s);
    if (property instanceof Long) {
      final long[] longs = new long[n];
      longs[0] = (Long)property;
      for (int i = 1; i < n; i++) {
        readByte(s);
        longs[i] = readLong(s);
      }
      return longs;
    }
    else if (property instanceof long[]) {
      return (long[]) property;
    }
    return null;
  }

  public final MeshGeometry lastGeometry() {
    return geometries.get(geometries.size() - 1);
  }
  
  public final class ReadState {
    public int firstInt;
    public int secondInt;
    public byte firstByte;
    public int secondByte;
    public byte flagByte;
    public int thirdInt;
    public byte thirdByte;

    ReadState() {
    }
  }
  
  public static enum Token {
    FBXVersion,
    Objects,
    NodeAttribute,
    Geometry,
    Models,
    Model,
    TypeFlags,
    P,
    Property,
    Vertices,
    PolygonVertexIndex,
    Edges,
    Visibility,
    LayerElementColor,
    Colors,
    ColorIndex,
    LayerElementNormal,
    Normals,
    LayerElementUV,
    Name,
    UV,
    TextureUV,
    UVIndex,
    LayerElementTransparentUV,
    LayerElementMaterial,
    Materials,
    LayerElementTexture,
    BlendMode,
    TextureAlpha,
    TextureId,
    LayerElementTransparentTextures,
    LayerElementSmoothing,
    Smoothing,
    Children,
    Shape,
    SubDeformer,
    Deformer,
    Indexes,
    Weights,
    Transform,
    TransformLink,
    Takes,
    Current,
    Take,
    Channel,
    Default,
    KeyCount,
    Key,
    Material,
    Video,
    Texture,
    Type,
    FileName, Filename, RelativeFilename,
    Relations,
    Connections, C,
    Connect,
    AnimationStack,
    AnimationLayer,
    AnimationCurveNode,
    AnimationCurve,
    KeyTime, KeyValueFloat, 
    SceneInfo,
    Content,
    IGNORE;
    
    public static final Token fromName(String name) {
      Token token;
      try {
        token = Token.valueOf(name);
      }
      catch (Exception e) {
        token = IGNORE;
      }
      return token;
    }
  }
  
  public static enum PropertyType {
    Lcl_Translation, Lcl_Rotation, Lcl_Scaling,
    RotationPivot, RotationOffset, ScalingPivot, ScalingOffset,
    PreRotation, PostRotation,
    GeometricTranslation, GeometricRotation, GeometricScaling,
    EmissiveColor, AmbientColor, DiffuseColor, SpecularColor,
    ShininessExponent, Opacity, EmissiveFactor, AmbientFactor,
    DiffuseFactor, SpecularFactor,
    UVSet,
    IGNORE;
    
    public static final PropertyType fromName(String name) {
      try {
        return PropertyType.valueOf(name.replace("|", "_").replace(" ", "_"));
      }
      catch(Exception e) {
        return IGNORE;
      }
    }
  }

  public static final class ConnectionRecord {
    final String sourceName;
    final String propertyName;
    final String targetName;

    public ConnectionRecord(String from, String to, String property) {
      sourceName = from;
      targetName = to;
      propertyName = property;
    }
  }
  
  public static class FbxObject {
    String shortName;
    String fullName;

    FbxObject() {
    }
    
    public final String getShortName() {
      return shortName != null ? shortName : fullName;
    }
    
    public final String getFullName() {
      return fullName != null && fullName.length() > 0 ? fullName : shortName;
    }
  }
  
  public static final class NamedObject extends FbxObject {
    public String label;
  }
  
  public static class MeshGeometry extends FbxObject {
    public final HashMap<Integer, int[]> textureCoordIndices = new HashMap<Integer, int[]>();
    public final Vec3 pivot = new Vec3();
    public final HashMap<Integer, String> textureNames = new HashMap<Integer, String>();
    public final Array<GeometryLayer> layers = new Array<GeometryLayer>();
    public final HashMap<Integer, float[]> uvLayers = new HashMap<Integer, float[]>();
    SkinCluster skin;
    
    public float[] vertexPositions;
    public int[] polygonIndices;
    public float[] colors;
    public int[] smoothingGroups;
    public float[] normals;
    public int[] materialIndices;
    public int[] uvIndices;
    public int[] colorIndices;
  }
  
  public static final class ModelNode extends MeshGeometry {
    final Array<ModelNode> children = new Array<ModelNode>();
    final Array<MeshGeometry> geometries = new Array<MeshGeometry>();
    final Array<MaterialData> materialRefs = new Array<MaterialData>();
    final Array<MaterialTexture> textureRefs = new Array<MaterialTexture>();
    public final TransformData localTransform = new TransformData();
    public final TransformData geometricTransform = new TransformData();
    public String objectType;
    
    final boolean isSkeleton() {
      return objectType != null && objectType.equals("Skeleton");
    }
  }

  public static final class TransformData {
    public final float[] transformValues = new float[] {
      0, 0, 0, // Translation
      0, 0, 0, // Rotation
      1, 1, 1  // Scale
    };

    public Vec3 preRotation, postRotation, rotationPivot;
    public Vec3 translation;
    public Vec3 scalingPivot, scalingOffset;
    public boolean inheritScale;
    
    TransformData() {
    }
    
    final Transform toTransform() {
      final Quat transRot = new Quat();
      final Vec3 translation1 = new Vec3(
        transformValues[0], transformValues[1], transformValues[2]);
      transRot.setAnglesZYX(
        MathFunc.toRadians(transformValues[3]),
        MathFunc.toRadians(transformValues[4]),
        MathFunc.toRadians(transformValues[5]));
      final Vec3 scale = new Vec3(
        transformValues[6], transformValues[7], transformValues[8]);
      
      if (preRotation != null) {
        final Quat rot = new Quat();
        rot.setAnglesZYX(
          MathFunc.toRadians(preRotation.x),
          MathFunc.toRadians(preRotation.y),
          MathFunc.toRadians(preRotation.z));

        transRot.multiply(rot, transRot);
      }
      if (postRotation != null) {
        final Quat rot = new Quat();
        rot.setAnglesZYX(
          MathFunc.toRadians(postRotation.x),
          MathFunc.toRadians(postRotation.y),
          MathFunc.toRadians(postRotation.z));
        
        transRot.multiply(transRot, rot);
      }

      final Transform transform = new Transform();
      if (rotationPivot != null || scalingOffset != null || scalingPivot != null) {
        final Vec3 origin = new Vec3();
        final Mat4x4 matrix = Mat4x4.identity();
        matrix.translateLocal(translation1);
        if (translation != null) matrix.translateLocal(translation);
        
        if (rotationPivot != null)
          matrix.translateLocal(rotationPivot);
        
        matrix.rotate(transRot);
        
        if (rotationPivot != null) {
          origin.multiply(rotationPivot, -1f);
          matrix.translateLocal(origin);
        }

        if (scalingOffset != null)
          matrix.translateLocal(scalingOffset);
        
        if (scalingPivot != null)
          matrix.translateLocal(scalingPivot);
        
        matrix.scale3x3(scale);

        if (scalingPivot != null) {
          origin.multiply(scalingPivot, -1f);
          matrix.translateLocal(origin);
        }
        
        transform.setMatrix(matrix);
      }
      else {
        if (translation != null) {
          final Vec3 v = new Vec3(); 
          v.add(translation1, translation);
          transform.setPosition(v);
        }
        else transform.setPosition(translation1);
        
        transform.setRotation(transRot);
        transform.setScale(scale);
      }
      return transform;
    }
    
    public final TransformData copy() {
      final TransformData data = new TransformData();
      System.arraycopy(transformValues, 0, data.transformValues, 0, 9);
      data.preRotation = preRotation == null ? null : preRotation.clone();
      data.postRotation = postRotation == null ? null : postRotation.clone();
      data.rotationPivot = rotationPivot == null ? null : rotationPivot.clone();
      data.translation = translation == null ? null : translation.clone();
      data.scalingPivot = scalingPivot == null ? null : scalingPivot.clone();
      data.scalingOffset = scalingOffset == null ? null : scalingOffset.clone();
      data.inheritScale = inheritScale;
      return data;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
      return copy();
    }
  }

  public static final class MaterialData extends FbxObject {
    public Color3 ambientColor;
    public Color3 diffuseColor;
    public Color3 specularColor;
    public Color3 emissiveColor;
    public float ambientFactor = 1;
    public float diffuseFactor = 1;
    public float specularFactor = 1;
    public float emissiveFactor = 1;
    public float shininess = -1;
    public float opacity = 1;
    
    final Array<MaterialTexture> textures = new Array<MaterialTexture>();
  }
  
  public static class MaterialTexture extends FbxObject {
    com.ixledex.material.Map.MapType mapType;
    public String fallbackName;
    public String primaryName;
    
    final String resolveName() {
      String result = null;
      if (primaryName != null) {
        result = ModelReaderSettings.materialName(primaryName, true, false);
        if (result.length() == 0) result = null;
      }
      if (result == null && fallbackName != null) {
        result = ModelReaderSettings.materialName(fallbackName, true, false);
        if (result.length() == 0) result = null;
      }
      if (result != null && result.length() == 1) result = null;
      return result;
    }
  }
  
  public static final class EmbeddedTexture extends MaterialTexture {
    Texture texture;
    public byte[] content;
  }
  
  public static final class CurveData extends FbxObject {
    public long[] times;
    public float[] values;
  }

  public static final class CurveChannel extends FbxObject {
    final CurveData[] curves = new CurveData[3];
    ModelNode targetNode;
  }
  
  public static final class ChannelBundle extends FbxObject {
    Array<CurveChannel> channels = new Array<CurveChannel>();
    
    public final TransformCurves findTransformCurves(final ModelNode node) {
      TransformCurves transform = new TransformCurves();
      boolean handled = false;
      String name;
      for (final CurveChannel channel : channels) {
        if (channel.targetNode == node) {
          name = cleanName(channel.getFullName());
          if (name.equals("T")) {
            transform.channels[0] = channel;
            handled = true;
          }
          else if (name.equals("R")) {
            transform.channels[1] = channel;
            handled = true;
          }
          else if (name.equals("S")) {
            transform.channels[2] = channel;
            handled = true;
          }
        }
      }
      return handled ? transform : null;
    }
  }

  public static final class AnimLayer extends FbxObject {
    Array<ChannelBundle> bundles = new Array<ChannelBundle>();
  }

  public static final class CurveNode extends FbxObject {
    public final CurveKey[][] curveKeys = new CurveKey[3][3];
    public final Array<CurveKey> keyStack = new Array<CurveKey>();

    public final int axisIndex() {
      if (keyStack.isEmpty()) return -1;
      final String name = keyStack.peek().getShortName();
      return name.equals("X") ? 0 : name.equals("Y") ? 1 : name.equals("Z") ? 2 : -1;
    }
    
    final KeyFrame<Transform> buildKeyFrame(final FbxReader reader) {
      TransformCurves transform = new TransformCurves();
      TransformData data = findTargetNode(reader).localTransform.copy();
      CurveKey key;
      for (int i = 0; i < 3; i++) {
        for (int j = 0; j < 3; j++) {
          key = curveKeys[i][j];
          if (key != null) {
            CurveChannel channel = transform.channels[i];
            if (channel == null) {
              channel = new CurveChannel();
              channel.targetNode = findTargetNode(reader);
              transform.channels[i] = channel;
            }
            channel.curves[j] = key.curveData;
            data.transformValues[i * 3 + j] = key.value;
          }
        }
      }
      KeyFrame<Transform> keyFrame = transform.buildKeyFrame(data);
      if (keyFrame == null) {
        keyFrame = new KeyFrame<Transform>(1);
        keyFrame.insert(0, data.toTransform());
      }
      return keyFrame;
    }
    
    final ModelNode findTargetNode(final FbxReader reader) {
      final FbxObject result = reader.findObjectByName(getShortName());
      return result instanceof ModelNode ? (ModelNode) result : null;
    }

    public final boolean containsCurveKey(final CurveKey key) {
      for (int i = 0; i < 3; i++)
        for (int j = 0; j < 3; j++)
          if (curveKeys[i][j] == key) return true;
      return false;
    }
  }

  public static final class CurveNodeGroup extends FbxObject {
    public final Array<CurveNode> curveNodes = new Array<CurveNode>();
  }

  static final class TransformCurves extends FbxObject {
    CurveChannel[] channels = new CurveChannel[3];
    
    final KeyFrame<Transform> buildKeyFrame(final TransformData defaultData) {
      final TreeSet<Long> times = new TreeSet<Long>();
      CurveChannel c;
      CurveData data;
      float[] table;
      float[] defValues = defaultData.transformValues;
      
      for (final CurveChannel channel : channels) {
        if (channel != null) {
          for (int i = 0; i < 3; i++) {
            data = channel.curves[i];
            if (data != null) {
              for (final long value : data.times) {
                times.add(value);
              }
            }
          }
        }
      }
      
      if (!times.isEmpty()) {
        final TransformData data2 = new TransformData();
        data2.preRotation = defaultData.preRotation;
        data2.postRotation = defaultData.postRotation;
        
        final KeyFrame<Transform> keyFrame = 
          new KeyFrame<Transform>(times.size());
        
        for (final long time : times) {
          for (int i = 0; i < 3; i++) {
            c = channels[i];
            for (int j = 0; j < 3; j++) {
              if (c != null && c.curves[j] != null) {
                data = c.curves[j];
                table = data2.transformValues;
                int t = Arrays.binarySearch(data.times, time);
                if (t >= 0) {
                  table[i * 3 + j] = data.values[t];
                }
                else if (data.times.length > 1 && t <= -2) {
                  if (t < -data.times.length) {
                    table[i * 3 + j] = data.values[data.times.length-1];
                  }
                  else {
                    final int k = (-t - 1);
                    final long leftTime = data.times[k-1];
                    final long rightTime = data.times[k];
                    final float leftValue = data.values[k-1]; 
                    final float rightValue = data.values[k];
                    table[i * 3 + j] = leftValue + 
                      (rightValue - leftValue) * 
                      (float) ((time - leftTime) / (double)(rightTime - leftTime));
                  }
                }
                else {
                  table[i * 3 + j] = data.values[0];
                }
              }
              else {
                data2.transformValues[i * 3 + j] = defValues[i * 3 + j];
              }
            }
          }

          keyFrame.insert(time / 1000000000f, data2.toTransform());
        }
        
        return keyFrame;
      }
      
      return null;
    }
  }
  
  public static final class CurveKey extends FbxObject {
    public float value;
    public CurveData curveData;
    public int keyIndex;
  }

  public static final class SkinCluster extends FbxObject {
    final Array<SkinCluster> children = new Array<SkinCluster>();
    public int[] indexes;
    public float[] weights;
    public Mat4x4 transform;
    public Mat4x4 transformLink;
    ModelNode boneNode;
  }
  
  public static final class GeometryLayer extends FbxObject {
    public double[] positions;
    public float[] normals;
    public int[] indices;
    public final HashMap<Integer, float[]> uvByLayer = new HashMap<Integer, float[]>();
    public float[] vertexColors;
  }
  
  static final class MeshPartKey {
    final MaterialData material;
    final MaterialTexture texture;
    int index;

    public MeshPartKey(final MaterialData material, final MaterialTexture texture) {
      this.material = material;
      this.texture = texture;
    }

    @Override
    public final boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null || getClass() != obj.getClass()) return false;
      final MeshPartKey other = (MeshPartKey) obj;
      return other.material == material && other.texture == texture;
    }

    @Override
    public final int hashCode() {
      final int prime = 31;
      long result = 1;
      result = prime * result + (material == null ? 0 : material.hashCode());
      result = prime * result + (texture != null ? texture.hashCode() : 0);
      return (int)(result ^ (result >> 32));
    }
  }
  
  static final class InflateBuffer {
    private byte[] data;
    private int itemSize;
    private int itemCount;

    InflateBuffer(byte[] data, int s, int n) {
      this.data = data;
      itemSize = s;
      itemCount = n;
    }
    
    final byte[] inflate() throws IOException {
      final ByteArrayOutputStream bos = new ByteArrayOutputStream(itemSize * itemCount);
      final InputStream in = new InflaterInputStream(new ByteArrayInputStream(data));

      final byte[] buffer = new byte[8192];
      int len;
      while((len = in.read(buffer)) != -1) {
        if (len <= 0) continue;
        bos.write(buffer, 0, len);
      }
      in.close();
      return bos.toByteArray();
    }
  }
}
