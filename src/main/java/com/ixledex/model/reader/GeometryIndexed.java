/*
 * Turns triangle lists whose corners carry separate indices for position, texture coordinates,
 * normal, colour and skin into one GeometryData per material, each with its own vertex array in
 * which equal corners share one vertex. Faces come in through setFaces, either directly or by way
 * of the FaceDescription and FaceStorage builders, and land as FaceGroup objects in
 * facesByMaterials. fillGeometry then fills in any missing normals for the chosen LightingMode. On
 * its first run it also builds an optional VertexAttribMapper that merges equal attribute values,
 * has each group deduplicate its corners into Faces, and adds the resulting geometries to the
 * mesh. The normalsComputed flag in MaterialFaces marks the difference between that first run and
 * later runs over the same groups. fillTargets relies on those later runs to lay morph targets out
 * exactly like the base geometry, so the base must be filled with buildFaces false first, which
 * keeps the groups.
 */
package com.ixledex.model.reader;

import com.ixledex.IxleDex;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.Vec4i;
import com.ixledex.math.VecByteArray;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.MorphTargets;
import com.ixledex.model.SkinData;
import com.ixledex.model.VertexData;
import com.ixledex.model.util.HashVec3;
import com.ixledex.util.Array;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 按材质索引排列的几何面片数据。
 * <p>
 * 该类可以用来描述按材质分组的面片，并且可以控制法线的计算方式以及顶点属性索引的重新映射。
 */
public final class GeometryIndexed 
{
	/**
	 * Taken from the global reader setting and forced off in fast loading; passed to
	 * FaceGroup.buildFaces, which then drops any triangle whose corners share a (possibly
	 * remapped) position index.
	 */
	protected final boolean removeDegeneratedTriangles;
	
    /**
     * Selects how computeNormals derives normals when the source has none; None skips normal
     * generation entirely, and the constructor rejects Default.
     */
    protected final LightingMode lighting;
    /**
     * When set, the first fillGeometry builds a VertexAttribMapper so that corners whose attribute
     * values are equal, but whose indices differ, collapse into one output vertex.
     */
    protected final boolean      remapAttribIndex;
    /**
     * Controls whether computeNormals receives the mapper; with it, corners at equal coordinates
     * but with distinct position indices are grouped together for normal smoothing.
     */
    protected final boolean      remapAttribIndexForNormals;
    /**
     * Holds the face groups from setFaces until fillGeometry consumes them; they survive a
     * fillGeometry call with buildFaces false, which fillTargets depends on.
     */
    protected final MaterialFaces facesByMaterials;
    
    /**
     * Built on the first fillGeometry over a set of groups and kept while the groups are kept; set
     * to null once fillGeometry runs with buildFaces true.
     */
    protected VertexAttribMapper vertexAttribMapper;
    
    public GeometryIndexed(LightingMode lighting, boolean withAttribMapping)
    {
        // Uses one flag both for deduplication and for the normal grouping.
        this(lighting, withAttribMapping, withAttribMapping);
    }
    
    public GeometryIndexed(LightingMode lighting, boolean withAttribMapping, boolean withAttribMappingForNormals)
    {
        // Default is not a concrete normal strategy, so a resolved mode is required here.
        if(lighting == LightingMode.Default)
            throw new IllegalArgumentException();
        
        // Fast loading turns off all three value-based steps (attribute remapping, remapping for
        // normals and degenerate removal), trading output size for speed.
        boolean fastLoading = IxleDex.get().fastLoading;

        this.lighting = lighting;
        this.remapAttribIndex = withAttribMapping && !fastLoading;
        this.remapAttribIndexForNormals = withAttribMappingForNormals && !fastLoading;
        this.removeDegeneratedTriangles = IxleDex.get().isReaderRemoveDegeneratedTriangles() && !fastLoading;
        this.facesByMaterials = new MaterialFaces();
        this.vertexAttribMapper = null;
    }
    
    /**
     * Copies, for each output vertex, the source attribute entries that its corner indices name,
     * into arrays sized to the vertex count. An attribute is copied only when the source has it
     * and its skip flag is false; FaceGroup passes each flag as the negation of its own has-flag.
     * The result is that a group whose corners lack, say, texture coordinates gets no texCoords
     * array even when the source has one.
     */
    protected static VertexData buildVertexData(VertexData vertexData, VertexDeduplicator vertexMap, FaceGroup faceGroup, boolean skipTexCoord1, boolean skipTexCoord2, boolean skipNormal, boolean skipColor)
    {
        // 构建顶点
        int vertexCount;
        
        // With a deduplicator the vertex count is the number of distinct corners; without one
        // every corner becomes its own vertex, e.g. 4 faces give 12 vertices.
        if(vertexMap != null)
            vertexCount  = vertexMap.vertexCount;
        else
            vertexCount  = faceGroup.faceCount * 3;
        
        boolean doTexCoord1  = vertexData.texCoords != null && !skipTexCoord1;
        boolean doTexCoord2  = vertexData.texCoords2 != null && !skipTexCoord2;
        boolean doNormal     = vertexData.normals != null && !skipNormal;
        boolean doColor      = vertexData.colors != null && !skipColor;
        // Skin is copied whenever the source has skinning; unlike the other attributes, no group
        // flag can suppress it.
        boolean doSkinVertex = vertexData.hasSkinning();
        
        VertexData newVertices = new VertexData();
        newVertices.positions = new Vec3Array(vertexCount);
        if(doTexCoord1)
            newVertices.texCoords = new Vec2Array(vertexCount);
        if(doTexCoord2)
            newVertices.texCoords2 = new Vec2Array(vertexCount);
        if(doNormal)
            newVertices.normals = new Vec3Array(vertexCount);
        if(doColor)
            newVertices.colors = new VecByteArray(4, vertexCount);
        if(doSkinVertex)
            newVertices.skin = new SkinData(vertexCount);
        
        int vertexIndex;
        
        if(vertexMap != null)
        {
            // 顶点已经被消重
            VertexIndexed vi = new VertexIndexed();
            
            for(vertexIndex = 0; vertexIndex < vertexCount; ++vertexIndex)
            {
                // Each row of flatVertices is STRIDE ints: the six original attribute indices of
                // the first corner that produced this vertex, followed by the vertex's
                // deduplicated index.
                int base = vertexIndex * VertexDeduplicator.STRIDE;
                vi.set(vertexMap.flatVertices[base + 0], vertexMap.flatVertices[base + 1], vertexMap.flatVertices[base + 2], vertexMap.flatVertices[base + 3], vertexMap.flatVertices[base + 4], vertexMap.flatVertices[base + 5]);
                // This equals vertexIndex. getOrAddIndex assigns each new vertex the current map
                // size, and that size grows in step with vertexCount, so row r always carries
                // index r.
                int  mappedVertexIndex = vertexMap.flatVertices[vertexIndex * VertexDeduplicator.STRIDE + 6];
                
                // The row stores original, not remapped, indices. That is still correct, because
                // the mapper only merges indices whose values are equal, so any merged corner
                // would read the same data.
                newVertices.positions.set(vertexData.positions, vi.positionID, mappedVertexIndex);
                if(doTexCoord1)
                    newVertices.texCoords.set(vertexData.texCoords, vi.texCoordID, mappedVertexIndex);
                if(doTexCoord2)
                    newVertices.texCoords2.set(vertexData.texCoords2, vi.texCoord2ID, mappedVertexIndex);
                if(doNormal)
                    newVertices.normals.set(vertexData.normals, vi.normalID, mappedVertexIndex);
                if(doColor)
                    newVertices.colors.set(vertexData.colors, vi.colorID, mappedVertexIndex);
                if(doSkinVertex)
                    newVertices.skin.skinVertices.set(vertexData.skin.skinVertices, vi.skinID, mappedVertexIndex);
            }
        }
        else
        {
            // 顶点没有被消重
            vertexIndex = 0;
            VertexIndexed v3id = new VertexIndexed();
            
            // Without deduplication, corner k of face f becomes vertex 3f+k; for example, face 2
            // corner 1 becomes vertex 7.
            for(int faceIndex = 0; faceIndex < faceGroup.faceCount; ++faceIndex)
                for(int i = 0; i < 3; ++i)
                {
                    faceGroup.getVertex(faceIndex, i, v3id);
                    newVertices.positions.set(vertexData.positions, v3id.positionID, vertexIndex);
                    if(doTexCoord1)
                        newVertices.texCoords.set(vertexData.texCoords, v3id.texCoordID, vertexIndex);
                    if(doTexCoord2)
                        newVertices.texCoords2.set(vertexData.texCoords2, v3id.texCoord2ID, vertexIndex);
                    if(doNormal)
                        newVertices.normals.set(vertexData.normals, v3id.normalID, vertexIndex);
                    if(doColor)
                        newVertices.colors.set(vertexData.colors, v3id.colorID, vertexIndex);
                    if(doSkinVertex)
                        newVertices.skin.skinVertices.set(vertexData.skin.skinVertices, v3id.skinID, vertexIndex);
                    
                    ++vertexIndex;
                }
        }
        
        return newVertices;
    }
    
    /**
     * For each geometry, computes every face normal from its corner positions and flags each
     * vertex whose normal points away from (negative dot product) any face using it. Each flagged
     * normal is then negated exactly once. The geometry must already have normals, and its face
     * indices address positions and normals alike.
     */
    public static final void fixNormalOrientation(Mesh mesh)
    {
        int[]  vertexIndices = new int[3];
        Vec3[] p = new Vec3[]{new Vec3(), new Vec3(), new Vec3()};
        Vec3   faceNormal = new Vec3();
        Vec3   normal = new Vec3();
        Array<GeometryData> geometries = mesh.getGeometries();
        
        for(int geometryIndex = 0; geometryIndex < geometries.size(); ++geometryIndex)
        {
            GeometryData geometry = geometries.get(geometryIndex);
            Faces  faces          = geometry.getFaceData().faces;
            VertexData vertexData = geometry.getVertices();
            // Sized by the normal count and indexed by face vertex indices, which assumes one
            // normal per vertex index.
            boolean[]  flip       = new boolean[vertexData.normals.length];
            boolean    fixThisNormal;
            
            // 计算面法线并且比较顶点法线方向
            // 如果不同，则标记该顶点法线需要翻转
            for(int faceIndex = 0; faceIndex < faces.getNumFaces(); ++faceIndex)
            {
                // 计算面法线
                faces.get(faceIndex, vertexIndices);
                vertexData.positions.get(vertexIndices[0], p[0]);
                vertexData.positions.get(vertexIndices[1], p[1]);
                vertexData.positions.get(vertexIndices[2], p[2]);
                
                // The two edges leaving corner 0; their cross product gives the face normal, whose
                // sign follows the triangle's winding.
                p[1].subtract(p[0], p[1]);
                p[2].subtract(p[0], p[2]);
                
                faceNormal.cross(p[1], p[2]);
                faceNormal.normalize();
                
                // 检查三个顶点的方向
                for(int vertexIndex = 0; vertexIndex < 3; ++vertexIndex)
                {
                    int oi = vertexIndices[vertexIndex];
                    
                    vertexData.normals.get(oi, normal);
                    fixThisNormal = normal.dot(faceNormal) < 0.0F;
                    // OR accumulates across faces. A vertex shared by three faces is flipped if it
                    // disagrees with just one of them, even when the other two agree, and it is
                    // flipped only once however many disagree.
                    flip[oi]      = fixThisNormal | flip[oi];
                }
            }
            
            // 修复法线方向
            for(int vertexIndex = 0; vertexIndex < flip.length; ++vertexIndex)
                if(flip[vertexIndex])
                {
                    vertexData.normals.get(vertexIndex, normal);
                    normal.multiply(-1.0F);
                    vertexData.normals.set(vertexIndex, normal);
                }
        }
    }
    
    public final void fillGeometry(Mesh mesh, VertexData vertexData)
    {
        // Builds faces and then clears the groups, so a second call returns early until setFaces
        // supplies new groups.
        fillGeometry(mesh, vertexData, true);
    }
    
    /**
     * Runs in a fixed order: build the mapper, compute normals, rebuild the normal map, build
     * faces, then emit geometries. The normal map must be rebuilt after normals are computed, and
     * the faces must be built after that, because buildFaces deduplicates by normal index too.
     */
    public final void fillGeometry(Mesh mesh, VertexData vertexData, boolean buildFaces)
    {
        // Missing positions or no groups leave the mesh unchanged.
        if(vertexData == null || vertexData.positions == null)
            return;
        
        if(this.facesByMaterials.groups == null || this.facesByMaterials.groups.length == 0)
            return;
        
        // normalsComputed is false only until the first remapAttributes. Mapping and face building
        // therefore happen once per set of groups, and later calls reuse the faces and
        // deduplication rows already built.
        boolean builtVertexAttribMapper = this.facesByMaterials.normalsComputed == false;
        
        if(builtVertexAttribMapper)
            this.vertexAttribMapper = this.remapAttribIndex? new VertexAttribMapper(vertexData): null;
        
        // 计算法线 (如果需要的话)
        boolean computedNormals = this.facesByMaterials.computeNormals(
            this.lighting, vertexData, this.remapAttribIndexForNormals? this.vertexAttribMapper: null, buildFaces);
        
        if(builtVertexAttribMapper)
        {
            // The mapper's normal map was built from the normals array as it was before
            // computeNormals replaced it (possibly null). It is rebuilt here so that remapVertex
            // can merge corners whose new normals are equal.
            if(computedNormals && this.vertexAttribMapper != null)
                this.vertexAttribMapper.buildNormalMap(vertexData);
            
            // 纠正顶点属性索引以及面数据
            this.facesByMaterials.remapAttributes(this.vertexAttribMapper, this.removeDegeneratedTriangles);
        }
        
        // Keeping the mapper when buildFaces is false lets later calls over the retained groups
        // pass it to computeNormals again.
        if(buildFaces)
            this.vertexAttribMapper = null;

        // One geometry per group, in group order; fillTargets matches target and base geometries
        // by this position.
        Array<GeometryData> geometries = this.facesByMaterials.toGeometries(vertexData, buildFaces);

        for(GeometryData g: geometries)
            mesh.addGeometry(g);
        
        if(buildFaces)
        {
            // Once the groups are cleared, later fillGeometry calls return early at the
            // empty-group check.
            this.facesByMaterials.clearGroups();
        }
    }
    
    /**
     * Gives every base geometry a fresh MorphTargets, then, for each named target, fills a scratch
     * mesh from the target's vertex data using the retained groups and adds the difference from
     * the base under the map key. The base must already have been filled with buildFaces false;
     * otherwise the groups are gone, the scratch mesh receives no geometries and the index lookup
     * below has nothing to find.
     */
    public final void fillTargets(Mesh mesh, HashMap<String, VertexData> targets)
    {
        // 初始化变形目标
        Array<GeometryData> geometries = mesh.getGeometries();
        
        for(int geometryIndex = 0; geometryIndex < geometries.size(); ++geometryIndex)
        {
            GeometryData baseGeometry = geometries.get(geometryIndex);
            // Replaces any MorphTargets already present on each base geometry.
            baseGeometry.getVertices().morphTargets = new MorphTargets();
        }
                
        // 计算目标梯度
        for(Map.Entry<String, VertexData> target: targets.entrySet())
        {
            Mesh _target = new Mesh();
            // Because normalsComputed is already true, this reuses the base pass's faces and
            // deduplication rows. Geometry i of the scratch mesh therefore has the same vertex
            // order as base geometry i, which makes vertex-by-vertex subtraction meaningful.
            fillGeometry(_target, target.getValue(), false);
            geometries = mesh.getGeometries();
            
            for(int geometryIndex = 0; geometryIndex < geometries.size(); ++geometryIndex)
            {
                GeometryData baseGeometry = geometries.get(geometryIndex);
                GeometryData _geometry   = _target.getGeometries().get(geometryIndex);
                VertexData   baseVertices = baseGeometry.getVertices();
                VertexData   vertexDiff  = _geometry.getVertices();
                // Texture coordinates are dropped before subtraction, so the stored target holds
                // no texture-coordinate data.
                vertexDiff.texCoords = null;  // 如果有的话，删除纹理坐标
                vertexDiff.subtract(baseVertices); // 计算目标梯度
                
                String morphTargetName = target.getKey();
                // The difference computed above is stored on the base vertices under the target's
                // name.
                baseVertices.morphTargets.addTarget(morphTargetName, vertexDiff);
            }
        }
    }
    
    public final void setFaces(FaceDescription faces)
    {
        // store verifies the smooth-group count and replaces all current groups with one group per
        // material.
        faces.store(this);
    }
    
    public final void setFaces(FaceStorage faceStorage)
    {
        faceStorage.store(this);
    }
    
    public final void setFaces(int[] positionID, int[] texCoordID, int[] normalID, int[] skinnedID, boolean defaultSmoothGroup, int materialIndex)
    {
        // Replaces any previous groups with a single group covering every face.
        this.facesByMaterials.setGroup(new FaceGroup(positionID, texCoordID, normalID, skinnedID, defaultSmoothGroup, materialIndex));
    }
    
    public final void setFaces(int[] positionID, int[] texCoordID, int[] normalID, int[] skinnedID, long[] smoothGroups, int materialIndex)
    {
        this.facesByMaterials.setGroup(new FaceGroup(positionID, texCoordID, normalID, skinnedID, smoothGroups, materialIndex));
    }
    
    /**
     * Builds one group per map entry, all sharing the same per-corner index arrays and selecting
     * their faces by index. Group order, and thus geometry order, follows HashMap iteration rather
     * than material index order.
     */
    public final void setFaces(int[] positionID, int[] texCoordID, int[] normalID, long[] smoothGroups, HashMap<Integer, int[]> facesByMaterialIndex)
    {
        FaceGroup[] groups = new FaceGroup[facesByMaterialIndex.size()];
        int i = 0;
        
        for(Map.Entry<Integer, int[]> material_faceIDs: facesByMaterialIndex.entrySet())
        {
            int materialIndex = material_faceIDs.getKey();
            int[] faceIDs = material_faceIDs.getValue();
            
            groups[i++] = new FaceGroup(positionID, texCoordID, normalID, smoothGroups, materialIndex, faceIDs);
        }
        
        this.facesByMaterials.setGroups(groups);
    }
    
    public final void setSmoothAngle(float smoothAngle)
    {
        // Must be called after setFaces, because the groups array is read directly. The value only
        // matters in the SmoothAngle and SmoothGroupAndAngle modes.
        FaceGroup[] groups = this.facesByMaterials.groups;
        
        for(int i = 0, n = groups.length; i < n; ++i)
        {
            groups[i].smoothAngle = smoothAngle;
        }
    }
    
    /**
     * Collects faces by face index, three position indices per face plus a smooth-group mask and a
     * material, then store turns each material's face list into one FaceGroup. Colours are
     * optional and allocated on first use.
     */
    public static final class FaceDescription extends SmoothGroupHelper
    {
        protected final int   numFaces;
        protected final int[] positions;
        protected final int[] texCoords;
        protected       int[] colors;
        protected final long[] smoothGroups;
        protected final HashMap<Integer, Array<Integer>> facesByMaterials;
        protected       boolean skinned;
        
        public FaceDescription(int numFaces)
        {
            super();
            
            this.numFaces  = numFaces;
            // Corner k of face f sits at index f*3+k in the position, texture-coordinate and
            // colour arrays.
            this.positions = new int[this.numFaces * 3];
            this.texCoords = new int[this.numFaces * 3];
            this.smoothGroups = new long[this.numFaces];
            this.facesByMaterials = new HashMap<Integer, Array<Integer>>();
        }
        
        public final void setFace(int faceIndex, int positionIndex0, int positionIndex1, int positionIndex2, long smoothGroup, int materialIndex)
        {
            this.positions[faceIndex * 3 + 0] = positionIndex0;
            this.positions[faceIndex * 3 + 1] = positionIndex1;
            this.positions[faceIndex * 3 + 2] = positionIndex2;
            
            this.smoothGroups[faceIndex] = smoothGroup;
            
            // Faces are grouped per material in the order setFace is called.
            Array<Integer> faces = this.facesByMaterials.get(materialIndex);
            
            if(faces == null)
            {
                // The initial capacity shrinks as materials appear: with 120 faces, the first
                // material reserves 120, the second 60 and the third 40.
                faces = new Array<Integer>(this.numFaces / (this.facesByMaterials.size() + 1));
                this.facesByMaterials.put(materialIndex, faces);
            }
            
            faces.add(faceIndex);
        }
        
        public final void setFaceColor(int faceIndex, int colorIndex0, int colorIndex1, int colorIndex2)
        {
            // Colours are allocated lazily; faces never given colours keep index 0.
            if(this.colors == null)
                this.colors = new int[this.numFaces * 3];
            
            this.colors[faceIndex * 3 + 0] = colorIndex0;
            this.colors[faceIndex * 3 + 1] = colorIndex1;
            this.colors[faceIndex * 3 + 2] = colorIndex2;
        }
        
        public final void setFaceTexCoords(int faceIndex, int texCoordIndex0, int texCoordIndex1, int texCoordIndex2)
        {
            this.texCoords[faceIndex * 3 + 0] = texCoordIndex0;
            this.texCoords[faceIndex * 3 + 1] = texCoordIndex1;
            this.texCoords[faceIndex * 3 + 2] = texCoordIndex2;
        }
        
        public final void setSkinned(boolean skinned)
        {
            this.skinned = skinned;
        }
        
        protected final void store(GeometryIndexed geometry)
        {
            // Runs first so that more than 64 distinct smooth groups are rejected before any group
            // is built.
            this.verifySmoothGroups();
            FaceGroup[] groups = new FaceGroup[this.facesByMaterials.size()];
            int i = 0;
            
            for(Map.Entry<Integer, Array<Integer>> materialFaces: this.facesByMaterials.entrySet())
            {
                int materialIndex = materialFaces.getKey();
                Array<Integer> faceIDs = materialFaces.getValue();
                
                // When skinned, the position array doubles as the skin index array, so each
                // corner's skin index equals its position index.
                groups[i++] = new FaceGroup(this.positions, this.texCoords, this.colors, this.skinned? this.positions: null, this.smoothGroups, materialIndex, faceIDs);
            }
            
            geometry.facesByMaterials.setGroups(groups);
            return;
        }
    }
    
    public static final class FaceIndexed
    {
        /**
         * Smooth-group masks: 0 is no group, and 1 sets the lowest bit. In the smooth-group modes
         * a face with mask 0 never smooths with another face, because the AND of the two masks is
         * always 0.
         */
        public static final int           NO_SMOOTH_GROUP       = 0;
        public static final int           DEFAULT_SMOOTH_GROUP  = 1;
        
        /**
         * Corner c's record starts at verticesIndexedOffset + c*ATTRIB_NUM and holds one slot per
         * attribute, at the ATTRIB_* offsets.
         */
        protected final int[] verticesIndexed;
        protected final int   verticesIndexedOffset;
        protected       long  smoothGroups;
        
        public FaceIndexed(boolean defaultSmoothGroup)
        {
            // Owns a fresh 18-int array: 3 corners times 6 attributes, at offset 0.
            this(new int[VertexIndexed.ATTRIB_NUM * 3], 0, 0);
            smoothGroups = defaultSmoothGroup? DEFAULT_SMOOTH_GROUP: NO_SMOOTH_GROUP;
        }
        
        /**
         * Can view a slice of a larger shared array, starting at the given offset.
         */
        protected FaceIndexed(int[] verticesIndexed, int verticesIndexedOffset, long smoothGroup)
        {
            this.verticesIndexed       = verticesIndexed;
            this.verticesIndexedOffset = verticesIndexedOffset;
            this.smoothGroups          = smoothGroup;
        }
        
        public final int getColorID(int vtxIndex)
        {
            return getVertexAttrib(vtxIndex, VertexIndexed.ATTRIB_C);
        }
        
        public final int getNormalID(int vtxIndex)
        {
            return getVertexAttrib(vtxIndex, VertexIndexed.ATTRIB_N);
        }
        
        public final int getPositionID(int vtxIndex)
        {
            return getVertexAttrib(vtxIndex, VertexIndexed.ATTRIB_V);
        }
        
        public final int getSkinnedID(int vtxIndex)
        {
            return getVertexAttrib(vtxIndex, VertexIndexed.ATTRIB_S);
        }
    
        public final int getTexCoord2ID(int vtxIndex)
        {
            return getVertexAttrib(vtxIndex, VertexIndexed.ATTRIB_T2);
        }
        
        public final int getTexCoordID(int vtxIndex)
        {
            return getVertexAttrib(vtxIndex, VertexIndexed.ATTRIB_T);
        }
        
        protected final void getVertex(int vtxIndex, VertexIndexed vtx)
        {
            int base = this.verticesIndexedOffset + vtxIndex * VertexIndexed.ATTRIB_NUM;
            vtx.set(this.verticesIndexed[base + VertexIndexed.ATTRIB_V], this.verticesIndexed[base + VertexIndexed.ATTRIB_T], this.verticesIndexed[base + VertexIndexed.ATTRIB_T2], this.verticesIndexed[base + VertexIndexed.ATTRIB_N], this.verticesIndexed[base + VertexIndexed.ATTRIB_C], this.verticesIndexed[base + VertexIndexed.ATTRIB_S]);
        }
        
        protected final int getVertexAttrib(int vtxIndex, int type)
        {
            // For example, with offset 12, corner 2 and type ATTRIB_N (3), the slot is 12 + 2*6 +
            // 3 = 27.
            int index = this.verticesIndexedOffset + vtxIndex * VertexIndexed.ATTRIB_NUM + type;
            return this.verticesIndexed[index];
        }
        
        public final void setColorID(int vtxIndex, int id)
        {
            setVertexAttrib(vtxIndex, VertexIndexed.ATTRIB_C, id);
        }
        
        public final void setNormalID(int vtxIndex, int id)
        {
            setVertexAttrib(vtxIndex, VertexIndexed.ATTRIB_N, id);
        }
        
        public final void setPositionID(int vtxIndex, int id)
        {
            setVertexAttrib(vtxIndex, VertexIndexed.ATTRIB_V, id);
        }
        
        public final void setSkinnedID(int vtxIndex, int id)
        {
            setVertexAttrib(vtxIndex, VertexIndexed.ATTRIB_S, id);
        }
        
        /** 设置面的平滑组.
         * @param smoothGroups 平滑组掩码 */
        public final void setSmoothGroups(long smoothGroups)
        {
            this.smoothGroups = smoothGroups;
        }
        
        public final void setTexCoord2ID(int vtxIndex, int id)
        {
            setVertexAttrib(vtxIndex, VertexIndexed.ATTRIB_T2, id);
        }
        
        public final void setTexCoordID(int vtxIndex, int id)
        {
            setVertexAttrib(vtxIndex, VertexIndexed.ATTRIB_T, id);
        }
        
        public final void setVertex(int vtxIndex, VertexIndexed vtx)
        {
            int base = (this.verticesIndexedOffset + vtxIndex * VertexIndexed.ATTRIB_NUM);
            this.verticesIndexed[base + VertexIndexed.ATTRIB_V] = vtx.positionID;
            this.verticesIndexed[base + VertexIndexed.ATTRIB_T] = vtx.texCoordID;
            this.verticesIndexed[base + VertexIndexed.ATTRIB_T2]= vtx.texCoord2ID;
            this.verticesIndexed[base + VertexIndexed.ATTRIB_N] = vtx.normalID;
            this.verticesIndexed[base + VertexIndexed.ATTRIB_C] = vtx.colorID;
            this.verticesIndexed[base + VertexIndexed.ATTRIB_S] = vtx.skinID;
        }
        
        protected final void setVertexAttrib(int vtxIndex, int type, int id)
        {
            int index = this.verticesIndexedOffset + vtxIndex * VertexIndexed.ATTRIB_NUM + type;
            this.verticesIndexed[index] = id;
        }
    }
    
    /**
     * Callers append FaceIndexed records to per-material lists obtained from getStorage,
     * optionally set a smooth angle per material, and then store turns each non-empty list into
     * one FaceGroup.
     */
    public static final class FaceStorage extends SmoothGroupHelper
    {
        // 将每个材质索引映射到其Indexed面片存储空间
        protected final HashMap<Integer, Array<FaceIndexed>> facesByMaterials = new HashMap<Integer, Array<FaceIndexed>>();
        protected final HashMap<Integer, Float>              smoothAngleByMaterials = new HashMap<Integer, Float>();
        
        public FaceStorage()
        {
            super();
        }
        
        public final Array<FaceIndexed> getStorage(int materialIndex)
        {
            return getStorage(materialIndex, 50);
        }
        
        public final Array<FaceIndexed> getStorage(int materialIndex, int initialCapacity)
        {
            // The capacity argument only matters when the list is created; an existing list is
            // returned as is.
            Array<FaceIndexed> storage = this.facesByMaterials.get(materialIndex);
            
            if(storage == null)
            {
                storage = new Array<FaceIndexed>(initialCapacity);
                this.facesByMaterials.put(materialIndex, storage);
            }
            
            return storage;
        }
        
        public final void setSmoothAngle(int materialIndex, float smoothAngle)
        {
            this.smoothAngleByMaterials.put(materialIndex, smoothAngle);
        }
        
        protected final void store(GeometryIndexed geometry)
        {
            this.verifySmoothGroups();
            
            // 删除空面片组
            Iterator<Map.Entry<Integer, Array<FaceIndexed>>> faceGroupIter = this.facesByMaterials.entrySet().iterator();
            
            while(faceGroupIter.hasNext())
            {
                Map.Entry<Integer, Array<FaceIndexed>> faceGroup = faceGroupIter.next();
                
                if(faceGroup.getValue().isEmpty())
                    faceGroupIter.remove();
            }
            
            FaceGroup[] groups = new FaceGroup[this.facesByMaterials.size()];
            int i = 0;
            
            for(Map.Entry<Integer, Array<FaceIndexed>> materialFaces_indexed: this.facesByMaterials.entrySet())
            {
                Array<FaceIndexed> indexedFaces = materialFaces_indexed.getValue();
                FaceGroup faceGroup = new FaceGroup(indexedFaces, materialFaces_indexed.getKey());
                // Materials without an explicit angle keep the group default of 0, which disables
                // angle-based seams for them.
                Float smoothAngle = this.smoothAngleByMaterials.get(materialFaces_indexed.getKey());
                
                if(smoothAngle != null)
                    faceGroup.smoothAngle = smoothAngle;
                
                groups[i++] = faceGroup;
            }
            
            geometry.facesByMaterials.setGroups(groups);
            return;
        }
    }
    
    /**
     * Maps arbitrary nonzero smooth-group ids to distinct single bits of a long, so that a face's
     * groups can be combined into a mask and two faces tested for a shared group with one AND.
     */
    public static class SmoothGroupHelper
    {
        private final HashMap<Integer, Long> groupBits = new HashMap<Integer, Long>();
        
        /**
         * Id 0 maps to no bits. Each new id gets the next unused bit, and a repeated id gets the
         * bit it was given before: ids 5, 9, 5 yield 1, 2, 1.
         */
        protected final long add(int id)
        {
            long bits;
            
            if(id == 0)
                bits = 0L;
            else
            {
                Long idBits = this.groupBits.get(id);
                
                if(idBits != null)
                    bits = idBits.longValue();
                else
                {
                    // The bit position equals the number of distinct ids seen before this one.
                    bits = 1L << this.groupBits.size();
                    this.groupBits.put(id, bits);
                }
            }
            
            return bits;
        }
        
        public final long addSmoothGroup(int group)
        {
            return add(group);
        }
        
        public final void addSmoothGroup(FaceIndexed face, int group)
        {
            long bits = add(group);
            // OR-ing lets one face belong to several smooth groups.
            face.smoothGroups |= bits;
        }
        
        public void verifySmoothGroups()
        {
            // A long mask has only 64 bits, so more distinct ids cannot each get a bit of their
            // own.
            if(this.groupBits.size() > 64)
                throw new RuntimeException("Too many smooth groups: " + this.groupBits.size());
        }
    }
    
    /** 顶点属性索引映射器.<p>
     * 将值相同的顶点属性映射到同一个索引，从而合并重复的属性数据。
     * 若某类属性没有重复值，则不为其建立映射。 */
    static final class VertexAttribMapper
    {
        ValueIndexer<Vec3> positionMap;
        private ValueIndexer<Vec2> texCoordMap;
        private ValueIndexer<Vec2> texCoord2Map;
        private ValueIndexer<Vec3> normalMap;
        private ValueIndexer<Vec4i> colorMap;
        
        public VertexAttribMapper(VertexData vtxData)
        {
            // All maps are built up front; fillGeometry rebuilds the normal map after normals are
            // computed.
            this.buildPositionMap(vtxData);
            this.buildTexCoordMap(vtxData);
            this.buildTexCoord2Map(vtxData);
            this.buildNormalMap(vtxData);
            this.buildColorMap(vtxData);
        }
        
        static int mapIndex(int oldIndex, ValueIndexer<?> valueIndexer)
        {
            // Negative indices mark an absent attribute and pass through unchanged; a null indexer
            // means the values had no duplicates, so the index maps to itself.
            return valueIndexer == null || oldIndex < 0? oldIndex: valueIndexer.indices[oldIndex];
        }
        
        private void buildPositionMap(VertexData vtxData)
        {
            if(vtxData.positions == null)
            {
                this.positionMap = null;
                return;
            }
            
            // Every position is fed to the indexer in order, so indices[i] becomes the first-seen
            // index of the value of position i. Values are compared through the element type's
            // equals and hashCode.
            int n = vtxData.positions.length;
            ValueIndexer<Vec3> indexer = new ValueIndexer<Vec3>(n);
            
            for(int i = 0; i < n; ++i)
            {
                Vec3 pos = new Vec3();
                vtxData.positions.get(i, pos);
                indexer.indexOf(pos);
            }
            
            // With no duplicates the map would be the identity, so it is dropped, and mapIndex
            // then returns indices unchanged.
            if(indexer.uniqueCount == n)
            {
                this.positionMap = null;
                return;
            }

            indexer.finish();
            this.positionMap = indexer;
        }
        
        private void buildTexCoordMap(VertexData vtxData)
        {
            if(vtxData.texCoords == null)
            {
                this.texCoordMap = null;
                return;
            }
            
            int n = vtxData.texCoords.length;
            ValueIndexer<Vec2> indexer = new ValueIndexer<Vec2>(n);
            
            for(int i = 0; i < n; ++i)
            {
                Vec2 tc = new Vec2();
                vtxData.texCoords.get(i, tc);
                indexer.indexOf(tc);
            }
            
            if(indexer.uniqueCount == n)
            {
                this.texCoordMap = null;
                return;
            }

            indexer.finish();
            this.texCoordMap = indexer;
        }
        
        private void buildTexCoord2Map(VertexData vtxData)
        {
            if(vtxData.texCoords2 == null)
            {
                this.texCoord2Map = null;
                return;
            }
            
            int n = vtxData.texCoords2.length;
            ValueIndexer<Vec2> indexer = new ValueIndexer<Vec2>(n);
            
            for(int i = 0; i < n; ++i)
            {
                Vec2 tc = new Vec2();
                vtxData.texCoords2.get(i, tc);
                indexer.indexOf(tc);
            }
            
            if(indexer.uniqueCount == n)
            {
                this.texCoord2Map = null;
                return;
            }

            indexer.finish();
            this.texCoord2Map = indexer;
        }
        
        private void buildColorMap(VertexData vtxData)
        {
            if(vtxData.colors == null)
            {
                this.colorMap = null;
                return;
            }
            
            int n = vtxData.colors.length;
            ValueIndexer<Vec4i> indexer = new ValueIndexer<Vec4i>(n);
            byte[] tmp = new byte[4];
            
            for(int i = 0; i < n; ++i)
            {
                vtxData.colors.get(i, tmp);
                Vec4i vec = new Vec4i();
                // Bytes are masked to 0..255 so that channels are compared as unsigned values.
                vec.set(tmp[0] & 0xff, tmp[1] & 0xff, tmp[2] & 0xff, tmp[3] & 0xff);
                indexer.indexOf(vec);
            }
            
            if(indexer.uniqueCount == n)
            {
                this.colorMap = null;
                return;
            }

            indexer.finish();
            this.colorMap = indexer;
        }
        
        protected final void buildNormalMap(VertexData vtxData)
        {
            // Protected because fillGeometry calls it again once normals have been generated.
            if(vtxData.normals == null)
            {
                this.normalMap = null;
                return;
            }
            
            int n = vtxData.normals.length;
            ValueIndexer<Vec3> indexer = new ValueIndexer<Vec3>(n);
            
            for(int i = 0; i < n; ++i)
            {
                Vec3 tc = new Vec3();
                vtxData.normals.get(i, tc);
                indexer.indexOf(tc);
            }
            
            if(indexer.uniqueCount == n)
            {
                this.normalMap = null;
                return;
            }

            indexer.finish();
            this.normalMap = indexer;
        }
        
        protected final void remapVertex(VertexIndexed v, VertexIndexed w)
        {
            // The skin index is never remapped. The result is used only as a deduplication key in
            // getOrAddIndex; the group's stored indices stay unchanged.
            w.set(mapIndex(v.positionID, this.positionMap), mapIndex(v.texCoordID, this.texCoordMap), mapIndex(v.texCoord2ID, this.texCoord2Map), mapIndex(v.normalID, this.normalMap), mapIndex(v.colorID, this.colorMap), v.skinID);
        }
    }
    
    /** 值索引器.<p>
     * 为每个输入值分配其首次出现时的唯一索引，并按输入顺序记录
     * 每个输入所对应的索引。 */
    static final class ValueIndexer<T>
    {
        /**
         * Maps a value to its first-seen index; finish releases it.
         */
        private HashMap<T, Integer> indexMap;
        /**
         * indices[i] is the index assigned to the i-th input.
         */
        int[] indices;
        int   uniqueCount;
        private int   inputCount;
        
        public ValueIndexer(int numElements)
        {
            super();
            this.indexMap = new HashMap<T, Integer>(numElements);
            this.indices = new int[numElements];
            this.uniqueCount  = 0;
            this.inputCount = 0;
        }
        
        /**
         * Inputs A, B, A return 0, 1, 0, leave indices at [0, 1, 0] and uniqueCount at 2.
         */
        public final int indexOf(T elem)
        {
            Integer mappedElem = this.indexMap.get(elem);
            int result;
            
            if(mappedElem != null)
            {
                this.indices[this.inputCount++] = mappedElem;
                result = mappedElem;
            }
            else
            {
                result = this.uniqueCount;
                ++this.uniqueCount;
                this.indices[this.inputCount++] = result;
                this.indexMap.put(elem, result);
            }
            
            return result;
        }
        
        protected final void finish()
        {
            // 检查是否添加了所有元素
            if(this.inputCount != this.indices.length)
                throw new IllegalStateException("Missing element");
            
            this.indexMap = null;
        }
    }
    
    /** 带索引的顶点.<p>
     * 保存一个顶点各属性（位置、纹理坐标、第二纹理坐标、法线、颜色、蒙皮）
     * 的索引，并缓存其哈希值，以便作为映射表的键使用。 */
    public static final class VertexIndexed {
        /**
         * Slot offsets of each attribute within one corner's six-int record, as used by
         * FaceIndexed and FaceGroup.
         */
        protected static final int ATTRIB_V = 0;
        protected static final int ATTRIB_T = 1;
        protected static final int ATTRIB_T2 = 2;
        protected static final int ATTRIB_N = 3;
        protected static final int ATTRIB_C = 4;
        protected static final int ATTRIB_S = 5;
        protected static final int ATTRIB_NUM = 6;
    
        protected int positionID;
        protected int texCoordID;
        protected int texCoord2ID;
        protected int normalID;
        protected int colorID;
        protected int skinID;
        /**
         * Recomputed by set and returned by hashCode, so that HashMap lookups in
         * VertexDeduplicator cost nothing extra.
         */
        protected int hashCode;
    
        /**
         * 创建一个具有给定索引的新顶点.
         *
         * @param positionID   顶点索引
         * @param texCoordID    纹理坐标索引
         * @param texCoord2ID   辅助纹理坐标索引
         * @param normalID     法线索引
         * @param colorID      颜色索引
         * @param skinID       蒙皮索引
         */
        public VertexIndexed(final int positionID, final int texCoordID, final int texCoord2ID, final int normalID, final int colorID, final int skinID) {
            set(positionID, texCoordID, texCoord2ID, normalID, colorID, skinID);
        }
    
        /**
         * Create a new instance for the given vertex data
         *
         * @param positionID   the vertex position id
         * @param texCoordID    the texture coordinate id
         * @param texCoord2ID   the second texture coordinate id
         * @param normalID     the normal id
         * @param colorID      the color id
         * @param skinID       the skin id
         * @param hashCode    the hash code
         */
        protected VertexIndexed(final int positionID, final int texCoordID, final int texCoord2ID, final int normalID, final int colorID, final int skinID, final int hashCode) {
            this.positionID = positionID;
            this.texCoordID = texCoordID;
            this.texCoord2ID = texCoord2ID;
            this.normalID = normalID;
            this.colorID = colorID;
            this.skinID = skinID;
            this.hashCode = hashCode;
        }
    
        /**
         * 创建新顶点（所有索引值均初始化为{@code 0}）.
         */
        public VertexIndexed() {
            this(0, 0, 0, 0, 0, 0);
        }
    
    
        @Override
        public final VertexIndexed clone() {
            // Copies the cached hash as well. The copy serves as an independent map key while the
            // caller keeps mutating its own instance.
            return new VertexIndexed(positionID, texCoordID, texCoord2ID, normalID, colorID, skinID, hashCode);
        }
    
        @Override
        public final boolean equals(final Object object) {
            if (this == object)
                return true;
    
            if (object == null || getClass() != object.getClass())
                return false;
    
            final VertexIndexed that = (VertexIndexed) object;
    
            // Equality uses only the six indices, not the cached hash.
            return (positionID == that.positionID) && (texCoordID == that.texCoordID) && (texCoord2ID == that.texCoord2ID) && (normalID == that.normalID) && (colorID == that.colorID) && (skinID == that.skinID);
        }
    
        @Override
        public final int hashCode() {
            return hashCode;
        }
    
    
        /**
         * 设置给定的顶点索引（按照给定的顺序）并更新哈希值
         *
         * @param positionID   顶点位置索引
         * @param texCoordID    纹理坐标索引
         * @param texCoord2ID   第二纹理坐标索引
         * @param normalID     顶点法线索引
         * @param colorID      顶点颜色索引
         * @param skinID       蒙皮索引
         *
         * @return 更新后的实例
         */
        public final VertexIndexed set(final int positionID, final int texCoordID, final int texCoord2ID, final int normalID, final int colorID, final int skinID) {
            this.positionID = positionID;
            this.texCoordID = texCoordID;
            this.texCoord2ID = texCoord2ID;
            this.normalID = normalID;
            this.colorID = colorID;
            this.skinID = skinID;
    
            // A polynomial with base 31 over the six indices, folded to an int by XOR-ing its high
            // and low halves. With all six indices 0, it gives 31^6 = 887503681, which has no high
            // bits and so is also the hash.
            final long hash = 31L * (31L * (31L * (31L * (31L * (positionID + 31L) + texCoordID) + texCoord2ID) + normalID) + colorID) + skinID;
            this.hashCode = (int) (hash ^ (hash >> 32));
            return this;
        }
    }
    
    /**
     * 顶点消重表：为每个不同的（重新映射后的）顶点分配一个索引，
     * 并记录原始顶点的属性索引以及所分配的索引。
     * @see VertexIndexed
     */
    static final class VertexDeduplicator
    {
        static final int STRIDE = 7; // position, tex, tex2, normal, color, skin, then the deduplicated index
        
        /**
         * Keyed by the remapped vertex. It is set to null after buildFaces, because only
         * flatVertices and vertexCount are read later.
         */
        HashMap<VertexIndexed, Integer> vertexToIndex;
        int[] flatVertices;
        int   vertexCount;
        
        public VertexDeduplicator(int numVertices)
        {
            super();
            this.vertexToIndex = new HashMap<VertexIndexed, Integer>(numVertices);
            // Worst-case size: every corner becomes its own vertex.
            this.flatVertices  = new int[numVertices * STRIDE];
            this.vertexCount   = 0;
        }
        
        /**
         * Looks up the remapped vertex v but records the original indices of vIn. Two corners with
         * positions 3 and 8, which the mapper maps to the same index, share one vertex whose data
         * is read through position 3, the first corner seen.
         */
        public final int getOrAddIndex(VertexIndexed vIn, VertexIndexed v)
        {
            Integer mappedIndex = this.vertexToIndex.get(v);
            
            if(mappedIndex != null)
                return mappedIndex.intValue();
            else
            {
                int index = this.vertexToIndex.size();
                // The key must be a copy, because the caller reuses v for later corners; mutating
                // a stored key would break lookups.
                this.vertexToIndex.put(v.clone(), index);
                
                int base = this.vertexCount++ * STRIDE;
                this.flatVertices[base + 0] = vIn.positionID;
                this.flatVertices[base + 1] = vIn.texCoordID;
                this.flatVertices[base + 2] = vIn.texCoord2ID;
                this.flatVertices[base + 3] = vIn.normalID;
                this.flatVertices[base + 4] = vIn.colorID;
                this.flatVertices[base + 5] = vIn.skinID;
                this.flatVertices[base + 6] = index;
                
                return index;
            }
        }
    }
    
    /** 共享顶点引用.<p>
     * 包含面片组索引、组内面索引以及面内顶点序号（0-2）。
     * @see FaceGroup */
    static final class VertexRef {
        /**
         * Addresses one corner as group, face within that group, and corner 0 to 2.
         */
        public final int groupIndex;
        public final int faceIndex;
        public final int cornerIndex;

        VertexRef(final int groupIndex, final int faceIndex, final int cornerIndex) {
            this.groupIndex = groupIndex;
            this.faceIndex = faceIndex;
            this.cornerIndex = cornerIndex;
        }
    }

    /** 共享顶点映射表.<p>
     * 按位置索引对引用同一位置的面顶点进行归组。 */
    static final class SharedVertexMap implements Iterable<Array<VertexRef>> {
        /**
         * Position index (remapped when a mapper was given) mapped to every corner that uses it;
         * computeNormals removes entries with fewer than two corners.
         */
        HashMap<Integer, Array<VertexRef>> groupsByKey;

        public SharedVertexMap() {
            this.groupsByKey = new HashMap<Integer, Array<VertexRef>>();
        }

        @Override
        public final Iterator<Array<VertexRef>> iterator() {
            return this.groupsByKey.values().iterator();
        }
    }

    /** 同一材质的面片组.<p>
     * 保存每个面顶点的属性索引、每个面的平滑组、面法线以及展开后的顶点法线，
     * 并据此构建最终的面数据与顶点数据。
     * @see LightingMode
     */
    static final class FaceGroup {
        public final int materialIndex;
        public final int faceCount;
        /**
         * Six ints per corner, three corners per face in face order, laid out like FaceIndexed's
         * records.
         */
        private final int[] vertexData;// VertexIndexed attributes
        /**
         * Each has-flag decides whether buildVertexData copies that attribute for this group's
         * vertices.
         */
        private boolean hasTexCoords;
        private boolean hasTexCoords2;
        private boolean hasNormals;
        private boolean hasColors;
        final long[] smoothGroups; //平滑组：如果两个面片共享一个平滑组，则可以相互聚合
        /**
         * Cached face normals from computeFaceNormals, cleared once they are turned into normal
         * indices or written out.
         */
        protected Vec3Array faceNormals;
        /**
         * One normal per corner, seeded with its face normal and accumulated during smoothing.
         */
        Vec3Array expandedNormals;
        /**
         * Set by buildFaces and read by buildVertexData.
         */
        private VertexDeduplicator vertexMap; //顶点消重
        protected Faces faces;
        /**
         * Averaged with the neighbouring group's angle when testing a seam; 0 disables angle
         * seams.
         */
        protected float smoothAngle;// 该面片组的平滑夹角

        /**
         * Creates a new instance for the given faces and corresponding material.
         * @param materrialIndex
         *            the material index
         * @param faces
         *            the faces
         */
        FaceGroup(final Array<FaceIndexed> faces, final int materrialIndex) 
        {
            this.materialIndex = materrialIndex;
            this.faceCount     = faces.size();
            // The records are copied rather than shared, so later changes to the FaceIndexed
            // objects do not affect the group.
            this.vertexData    = new int[this.faceCount * 3 * VertexIndexed.ATTRIB_NUM];
            this.smoothGroups  = new long[this.faceCount];

            int _t = 0;
            int _t2 = 0;
            int _n = 0;
            int _c = 0;
            
            for (int i = 0; i < this.faceCount; ++i) 
            {
                final FaceIndexed face = faces.get(i);
                
                for(int j = 0; j < 3; ++j) 
                {
                    final int base = face.verticesIndexedOffset + j * VertexIndexed.ATTRIB_NUM;
                    int p = face.verticesIndexed[base + VertexIndexed.ATTRIB_V];
                    int t = face.verticesIndexed[base + VertexIndexed.ATTRIB_T];
                    int t2= face.verticesIndexed[base + VertexIndexed.ATTRIB_T2];
                    int n = face.verticesIndexed[base + VertexIndexed.ATTRIB_N];
                    int c = face.verticesIndexed[base + VertexIndexed.ATTRIB_C];
                    int s = face.verticesIndexed[base + VertexIndexed.ATTRIB_S];
                    
                    final int dstBase = (i * 3 + j) * VertexIndexed.ATTRIB_NUM;
                    this.vertexData[dstBase + VertexIndexed.ATTRIB_V] = p;
                    this.vertexData[dstBase + VertexIndexed.ATTRIB_T] = t;
                    this.vertexData[dstBase + VertexIndexed.ATTRIB_T2] = t2;
                    this.vertexData[dstBase + VertexIndexed.ATTRIB_N] = n;
                    this.vertexData[dstBase + VertexIndexed.ATTRIB_C] = c;
                    this.vertexData[dstBase + VertexIndexed.ATTRIB_S] = s;
                    
                    // A negative index marks a missing attribute. Each has-flag ends up true only
                    // if no corner of any face lacks that attribute.
                    if(t < 0)  ++_t;
                    if(t2 < 0) ++_t2;
                    if(n < 0)  ++_n;
                    if(c < 0)  ++_c;
                }
                
                this.smoothGroups[i] = face.smoothGroups;
            }
            
            this.hasTexCoords = _t == 0;
            this.hasTexCoords2 = _t2 == 0;
            this.hasNormals   = _n == 0;
            this.hasColors    = _c == 0;
        }
        
        /**
         * 使用给定索引数据创建新面片组实例
         * @param vertexIndices
         *        每个面的顶点位置索引（每面三个）
         * @param smoothGroups
         *        每个面的平滑组，为{@code null}时使用默认平滑组
         * @param materialIndex
         *        材质索引
         * @param faceIndices
         *        属于该材质的面索引
         */
        FaceGroup(final int[] vertexIndices, final int[] texIndices, final int[] colorIndices, final int[] skinnedIndices, final long[] smoothGroups, final int materialIndex, final Array<Integer> faceIndices) 
        {
            // Texture coordinates are assumed present and normals absent. The texture-coordinate-2
            // slot stays 0 and hasTexCoords2 stays false.
            this.materialIndex = materialIndex;
            this.faceCount  = faceIndices.size();
            
            this.hasTexCoords = true;
            this.hasNormals   = false;
            this.hasColors    = colorIndices != null;
            
            this.vertexData   = new int[this.faceCount * 3 * VertexIndexed.ATTRIB_NUM];
            this.smoothGroups = new long[this.faceCount];
            
            final boolean skinned = skinnedIndices != null;
            final boolean useSmoothGroups = smoothGroups != null;

            for (int i = 0; i < this.faceCount; ++i) 
            {
                final int face = faceIndices.get(i);
                
                for(int k = 0; k < 3; ++k)
                {
                    // Selects corner k of face number face from the shared arrays; for example,
                    // face 7 corner 2 reads index 23.
                    int j = face * 3 + k;
                    final int dstBase = (i * 3 + k) * VertexIndexed.ATTRIB_NUM;
                    this.vertexData[dstBase + VertexIndexed.ATTRIB_V] = vertexIndices[j];
                    this.vertexData[dstBase + VertexIndexed.ATTRIB_T] = texIndices[j];
                    this.vertexData[dstBase + VertexIndexed.ATTRIB_N] = this.hasNormals? ((int[])null)[j]: 0;
                    this.vertexData[dstBase + VertexIndexed.ATTRIB_C] = this.hasColors? colorIndices[j]: 0;
                    this.vertexData[dstBase + VertexIndexed.ATTRIB_S] = skinned? skinnedIndices[j]: 0;
                }
                
                if(useSmoothGroups)
                    this.smoothGroups[i] = smoothGroups[face];
            }
            
            // Without per-face masks, every face gets the default group, so all faces can smooth
            // with each other.
            if(!useSmoothGroups)
                Arrays.fill(this.smoothGroups, FaceIndexed.DEFAULT_SMOOTH_GROUP);
        }
        
        /**
         * 使用给定索引数据创建一个新面片组实例
         * @param vertexIndices
         *        每个面的顶点位置索引（每面三个）
         * @param smoothGroups
         *        每个面的平滑组，为{@code null}时使用默认平滑组
         * @param materialIndex
         *        材质索引
         * @param faceIndices
         *        属于该材质的面索引
         */
        FaceGroup(final int[] vertexIndices, final int[] texIndices, final int[] normalIndices, final long[] smoothGroups, final int materialIndex, final int[] faceIndices) 
        {
            this.materialIndex = materialIndex;
            
            this.hasTexCoords = true;
            // Texture coordinates are assumed present; normals are present only when their index
            // array is given.
            this.hasNormals   = normalIndices != null;
            this.faceCount    = faceIndices.length;
            
            this.vertexData   = new int[this.faceCount * 3 * VertexIndexed.ATTRIB_NUM];
            this.smoothGroups = new long[this.faceCount];
    
            final boolean nrm    = normalIndices != null;
            final boolean useSmoothGroups = smoothGroups != null;

            for (int i = 0; i < this.faceCount; ++i) 
            {
                final int face = faceIndices[i];
                
                for(int k = 0; k < 3; ++k)
                {
                    int j = face * 3 + k;
                    final int dstBase = (i * 3 + k) * VertexIndexed.ATTRIB_NUM;
                    this.vertexData[dstBase + VertexIndexed.ATTRIB_V] = vertexIndices[j];
                    this.vertexData[dstBase + VertexIndexed.ATTRIB_T] = texIndices[j];
                    this.vertexData[dstBase + VertexIndexed.ATTRIB_N] = nrm? normalIndices[j]: 0;
                }
                
                if(useSmoothGroups)
                    this.smoothGroups[i] = smoothGroups[face];
            }
            
            if(!useSmoothGroups)
                Arrays.fill(this.smoothGroups, FaceIndexed.DEFAULT_SMOOTH_GROUP);
        }
        
        /**
         * 使用给定索引数据创建一个新面片组实例.
         * <p>
         * 索引数组按面顺序排列（每面三个）；纹理坐标、法线及蒙皮索引数组可以为{@code null}。
         * 若{@code defaultSmoothGroup}为真，则所有面使用默认平滑组。
         */
        FaceGroup(final int[] positionIndices, final int[] texCoordIndices, final int[] normalIndices, final int[] skinnedIndices, final boolean defaultSmoothGroup, final int materialIndex) 
        {
            this.materialIndex= materialIndex;
            // Reads consecutive triples; any remainder is ignored, so a length of 10 gives 3
            // faces.
            this.faceCount    = positionIndices.length / 3;
            
            this.hasTexCoords = texCoordIndices != null;
            this.hasNormals   = normalIndices != null;
            
            this.vertexData   = new int[this.faceCount * 3 * VertexIndexed.ATTRIB_NUM];
            this.smoothGroups = new long[this.faceCount];
            
            final boolean t = texCoordIndices != null;
            final boolean n = normalIndices != null;
            final boolean s = skinnedIndices != null;
            
            int j;
            
            for (int i = j = 0; i < this.faceCount; ++i) 
                for(int k = 0; k < 3; ++k, ++j)
                {
                    final int dstBase = (i * 3 + k) * VertexIndexed.ATTRIB_NUM;
                    this.vertexData[dstBase + VertexIndexed.ATTRIB_V] = positionIndices[j];
                    this.vertexData[dstBase + VertexIndexed.ATTRIB_T] = t? texCoordIndices[j]: 0;
                    this.vertexData[dstBase + VertexIndexed.ATTRIB_N] = n? normalIndices[j]: 0;
                    this.vertexData[dstBase + VertexIndexed.ATTRIB_S] = s? skinnedIndices[j]: 0;
                }
            
            // When false, the masks stay 0, so the smooth-group modes never smooth across faces of
            // this group.
            if(defaultSmoothGroup)
                Arrays.fill(this.smoothGroups, FaceIndexed.DEFAULT_SMOOTH_GROUP);
        }
        
        /**
         * 使用给定索引数据及每个面的平滑组创建一个新面片组实例.
         * <p>
         * 索引数组按面顺序排列（每面三个）；法线索引数组可以为{@code null}。
         */
        FaceGroup(final int[] positionIndices, final int[] texCoordIndices, final int[] normalIndices, final int[] skinnedIndices, final long[] smoothGroups, final int materialIndex) 
        {
            this.materialIndex= materialIndex;
            // Both smoothGroups and skinnedIndices are read without a null check, indexed per face
            // and per corner respectively.
            this.faceCount    = positionIndices.length / 3;
            
            this.hasTexCoords = true;
            this.hasNormals   = normalIndices != null;
            
            this.vertexData   = new int[this.faceCount * 3 * VertexIndexed.ATTRIB_NUM];
            this.smoothGroups = new long[this.faceCount];
            
            int j = 0;
            
            for (int i = 0; i < this.faceCount; ++i) 
            {
                for(int k = 0; k < 3; ++k, ++j)
                {
                    final int dstBase = (i * 3 + k) * VertexIndexed.ATTRIB_NUM;
                    this.vertexData[dstBase + VertexIndexed.ATTRIB_V] = positionIndices[j];
                    this.vertexData[dstBase + VertexIndexed.ATTRIB_T] = texCoordIndices[j];
                    this.vertexData[dstBase + VertexIndexed.ATTRIB_N] = this.hasNormals? normalIndices[j]: 0;
                    this.vertexData[dstBase + VertexIndexed.ATTRIB_S] = skinnedIndices[j];
                }
                
                this.smoothGroups[i] = smoothGroups[i];
            }
        }
        
        protected final int getPositionIndex(int faceIndex, int vtxIndex)
        {
            int base = (faceIndex * 3 + vtxIndex) * VertexIndexed.ATTRIB_NUM + VertexIndexed.ATTRIB_V;
            return this.vertexData[base];
        }
        
        /**
         * Adds the face normals of this group to the given normal table and stores
         * the index of each normal as the normal index of the three vertices of its face.
         *
         * @param vec
         *            the normal table
         *
         * @return the highest normal index that was stored
         *
         * @see #setNormalIndex(int, int, int)
         */
        protected final int addNormals(HashVec3 vec) 
        {
            final Vec3 normal  = new Vec3();
            // Starts at 0, so an empty group reports 0.
            int maxNrmIndex    = 0;

            for (int flatIndex = 0; flatIndex < this.faceCount; ++flatIndex) 
            {
                this.faceNormals.get(flatIndex, normal);
                
                int nrmIndex = vec.add(normal);
                maxNrmIndex  = MathFunc.max(maxNrmIndex, nrmIndex);
                
                for(int incidentVertexIndex = 0; incidentVertexIndex < 3; ++incidentVertexIndex) 
                    this.setNormalIndex(flatIndex, incidentVertexIndex, nrmIndex);
            }

            this.hasNormals = true;
            // Face normals are dropped so that a later computeNormals pass recomputes them from
            // whatever positions it is given.
            this.faceNormals = null;
            return maxNrmIndex;
        }
    
        /**
         * Builds the vertex data of this group from the given source vertex data.
         *
         * @param vertexData
         *            the source vertex data
         */
        protected final VertexData buildVertexData(VertexData vertexData)
        {
            // Inverts the has-flags into the skip flags expected by the static builder.
            return GeometryIndexed.buildVertexData(vertexData, this.vertexMap, this, !this.hasTexCoords, !this.hasTexCoords2, !this.hasNormals, !this.hasColors); 
        }
        
        /**
         * Expands the face normals of this group to one normal per face vertex.
         * The group stores the expanded normals into {@link #expandedNormals}.
         *
         * @see #faceNormals
         * @see #expandedNormals
         */
        protected final void expandNormals() 
        {
            final Vec3 tmp = new Vec3();
            // Each corner starts from its own face normal; the smoothing passes then add
            // neighbouring face normals to it.
            this.expandedNormals = new Vec3Array(this.faceCount * 3);

            for (int i = 0, idx = 0; i < this.faceCount; ++i) 
            {
                this.faceNormals.get(i, tmp);
                
                for(int k = 0; k < 3; ++k, ++idx)
                    this.expandedNormals.set(idx, tmp);
            }
        }
        
        protected final void normalizeNormal(int faceIndex, int incidentVertexIndex)
        {
            // Rescales the accumulated sum for one corner to unit length.
            this.expandedNormals.normalize(faceIndex * 3 + incidentVertexIndex);
        }
        
        /**
         * Sets the normal index of the given face and incident vertex
         * @param faceIndex the group face index
         * @param incidentVertexIndex the incident vertex index (0 = A, 1 = B, 2 = C)
         * @param normalIndex the normal index
         */
        final void setNormalIndex(int faceIndex, int incidentVertexIndex, int normalIndex)
        {
            final int base = ((faceIndex * 3 + incidentVertexIndex) * VertexIndexed.ATTRIB_NUM) + VertexIndexed.ATTRIB_N;
            this.vertexData[base] = normalIndex;
        }
        
        /**
         * Adds a normal to the expanded normal of the given face vertex.
         * @param faceIndex
         *            the face index
         * @param vertexIndex
         *            the vertex index (0 - 2)
         * @param normal
         *            the normal to add
         */
        protected final void addNormal(int faceIndex, int vertexIndex, Vec3 normal) 
        {
            this.expandedNormals.add(faceIndex * 3 + vertexIndex, normal);
        }
        
        /**
         * Reads the attribute indices of the given face vertex.
         *
         * @param faceIndex
         *            the face index
         * @param incidentVertexIndex
         *            面内顶点序号（0-2）
         * @param vtxIndexed
         *            接收索引的顶点
         */
        protected final void getVertex(int faceIndex, int incidentVertexIndex, VertexIndexed vtxIndexed)
        {
            int base = (faceIndex * 3 + incidentVertexIndex) * VertexIndexed.ATTRIB_NUM;
            vtxIndexed.set(
                this.vertexData[base + VertexIndexed.ATTRIB_V],
                this.vertexData[base + VertexIndexed.ATTRIB_T],
                this.vertexData[base + VertexIndexed.ATTRIB_T2],
                this.vertexData[base + VertexIndexed.ATTRIB_N],
                this.vertexData[base + VertexIndexed.ATTRIB_C],
                this.vertexData[base + VertexIndexed.ATTRIB_S]
            );
        }
        
        final int getNormalIndex(int faceIndex, int incidentVertexIndex)
        {
            int base = ((faceIndex * 3 + incidentVertexIndex) * VertexIndexed.ATTRIB_NUM) + VertexIndexed.ATTRIB_N;
            return this.vertexData[base];
        }
        
        /**
         * Build the face normal cache for this group with a given position data table.
         * @param posTable the position data table
         */
        protected final void computeFaceNormals(Vec3Array posTable) 
        {
            // Returns immediately when the cache is present; addNormals, writeNormals and the
            // expanded-normal passes clear it, forcing a recompute.
            if (this.faceNormals != null)
                return;

            final Vec3 p1 = new Vec3();
            final Vec3 p2 = new Vec3();
            final Vec3 p3 = new Vec3();
            final Vec3 normal = new Vec3();
            
            this.faceNormals = new Vec3Array(this.faceCount);

            for(int flatIndex = 0; flatIndex < this.faceCount; ++flatIndex) 
            {
                posTable.get(this.getPositionIndex(flatIndex, 0), p1);
                posTable.get(this.getPositionIndex(flatIndex, 1), p2);
                posTable.get(this.getPositionIndex(flatIndex, 2), p3);

                // Both edges start at the first corner, so the sign of the normal follows the
                // winding.
                p2.subtract(p1, p2); // 第二边
                p3.subtract(p1, p3); // 第三边

                normal.cross(p2, p3);// 面法线
                normal.normalize();
                
                this.faceNormals.set(flatIndex, normal);
            }
        }
    
        /**
         * Builds the faces of this group, deduplicating its vertices.
         *
         * @param attribMapper
         *            用于重新映射顶点属性索引的映射器，可以为{@code null}
         * @param removeDegeneratedTriangles
         *            是否移除两个顶点位置相同的三角形
         */
        protected final void buildFaces(VertexAttribMapper attribMapper, boolean removeDegeneratedTriangles) 
        {
            // Sized for the worst case, in which no two corners match.
            this.vertexMap = new VertexDeduplicator(this.faceCount * 3);
            Faces faces = new Faces(this.faceCount);
            
            int[]  facePositionIndices = new int[3];
            
            if(removeDegeneratedTriangles)
            {
                // 移除退化三角形（两个顶点位置相同）
                VertexIndexed[] oldIncidentVtx = new VertexIndexed[3];
                
                for(int s1 = 0; s1 < 3; ++s1)
                    oldIncidentVtx[s1] = new VertexIndexed();
                
                VertexIndexed[] newIncidentVtx;
                
                // Without a mapper, the old and new arrays are the same objects, so the remapped
                // indices equal the originals.
                if(attribMapper != null)
                {
                    newIncidentVtx = new VertexIndexed[3];
                    
                    for(int s2 = 0; s2 < 3; ++s2)
                        newIncidentVtx[s2] = new VertexIndexed();
                }
                else
                    newIncidentVtx = oldIncidentVtx;
                
                int i, j;
                
                for(i = j = 0; i < this.faceCount; ++i)
                {
                    boolean degenerated = false;
                    
                    for(int k = 0; k < 3; ++k) 
                    {
                        this.getVertex(i, k, oldIncidentVtx[k]);
                        
                        if(attribMapper != null) 
                        {
                            attribMapper.remapVertex(oldIncidentVtx[k], newIncidentVtx[k]);
                        }
                    }

                    // Compares remapped position ids. With a mapper, two corners at equal
                    // coordinates but different position indices also count as degenerate; with
                    // ids 4, 9, 4 the triangle is dropped.
                    forVertexDataK:
                    for(int k = 0; k < 3; ++k)
                    {
                        final VertexIndexed v = newIncidentVtx[k];
                        
                        for(int m = k + 1; m < 3; ++m)
                        {
                            final VertexIndexed w = newIncidentVtx[m];
                            
                            if(v.positionID == w.positionID) //相同位置
                            {
                                degenerated = true;
                                break forVertexDataK;
                            }
                        }
                    }
                    
                    if(!degenerated)
                    {                
                        for(int k = 0; k < 3; ++k)
                        {
                            final VertexIndexed v = newIncidentVtx[k];
                            facePositionIndices[k] = this.vertexMap.getOrAddIndex(oldIncidentVtx[k], v);
                        }
                        
                        // Kept faces are packed at j, so skipped faces leave no gaps; the face
                        // list is then cut down to j faces below.
                        faces.set(j, facePositionIndices);
                        ++j;
                    }
                }
                
                if(removeDegeneratedTriangles && j != this.faceCount)
                {
                    Log.printf("Found %d degenerated triangles\n", this.faceCount - j);
                    faces = faces.subRegion(0, j);
                }
            }
            else
            {
                // 不移除退化三角形
                VertexIndexed oldIncidentVtx = new VertexIndexed();
                VertexIndexed newIncidentVtx = attribMapper != null? new VertexIndexed(): oldIncidentVtx;
                
                for(int i = 0, j = 0; i < this.faceCount; ++i)
                {
                    for(int k = 0; k < 3; ++k)
                    {
                        this.getVertex(i, k, oldIncidentVtx);
                        
                        if(attribMapper != null)
                            attribMapper.remapVertex(oldIncidentVtx, newIncidentVtx);
                        
                        facePositionIndices[k] = this.vertexMap.getOrAddIndex(oldIncidentVtx, newIncidentVtx);
                    }
                    
                    faces.set(j, facePositionIndices);
                    ++j;
                }
            }

            // Frees the lookup table; buildVertexData needs only flatVertices and vertexCount.
            this.vertexMap.vertexToIndex = null;

            // An empty face list would produce a geometry with nothing to draw, so a group whose
            // faces were all dropped fails here.
            if (faces.getNumFaces() == 0)
                throw new RuntimeException("No face #1234");
            
            this.faces = faces;
        }
        
        /**
         * Gets a normal index for each corner's expanded normal from the table and records it on
         * that corner. Returns the largest index, so the caller can size normal tables on later
         * passes.
         */
        protected final int addExpandedNormals(HashVec3 normals)
        {
            this.faceNormals = null;
            
            Vec3 normal = new Vec3();
            int maxNrmIndex = 0;

            for (int i = 0, k = 0; i < this.faceCount; ++i) 
            {
                for(int j = 0; j < 3; ++j, ++k)
                {
                    this.expandedNormals.get(k, normal);
                    int nrmIndex = normals.add(normal);
                    maxNrmIndex  = MathFunc.max(maxNrmIndex, nrmIndex);
                    setNormalIndex(i, j, nrmIndex);
                }
            }
            
            this.hasNormals = true;
            this.expandedNormals = null;
            return maxNrmIndex;
        }
        
        /**
         * Used on later passes. Each face normal is written at the normal index of corner 0, which
         * addNormals gave to all three corners, so the table layout matches the first pass.
         */
        protected final void writeNormals(Vec3Array array) 
        {
            final Vec3 normal = new Vec3();
            
            for(int i = 0; i < this.faceCount; ++i) 
            {
                this.faceNormals.get(i, normal);
                int index = this.getNormalIndex(i, 0);
                array.set(index, normal);
            }

            this.hasNormals = true;
            this.faceNormals = null;
        }

        /**
         * Writes each corner's expanded normal at the normal index recorded for that corner in the
         * first pass, so later tables line up with the first one.
         */
        protected final void writeExpandedNormals(Vec3Array array) 
        {
            this.faceNormals = null;
            
            final Vec3 normal = new Vec3();

            for(int i = 0, k = 0; i < this.faceCount; ++i) 
                for(int j = 0; j < 3; ++j, ++k)
                {
                    this.expandedNormals.get(k, normal);
                    int index = this.getNormalIndex(i, j);
                    array.set(index, normal);
                }

            this.hasNormals = true;
            this.expandedNormals = null;
        }
    }
    
    /** 按材质分组的面片组集合.<p>
     * 负责计算法线、重新映射顶点属性并构建面片。 */
    static final class MaterialFaces {
        /**
         * Built once on the first smoothing pass and kept while groups are kept, since positions,
         * and so sharing, are the same on later passes.
         */
        private SharedVertexMap sharedVertices;
        protected FaceGroup[]   groups;
        /**
         * Used only as a capacity hint for the HashVec3 normal table.
         */
        private int             groupCount;
        /**
         * Largest normal index handed out; a later pass sizes its normal table as this plus one.
         */
        private int   maxNormalIndex;
        /**
         * Set by remapAttributes; tells computeNormals to write into fixed indices instead of
         * assigning new ones.
         */
        boolean normalsComputed;

        public MaterialFaces() {
            this.groups     = null;
            this.groupCount = 0;
        }
        
        /**
         * Scans every corner's normal index for the largest one, and only ever raises
         * maxNormalIndex. It is called when that value is still 0 before a table is sized from it.
         */
        private void updateMaxNormalIndex()
        {
            int maxNormalIndex = 0;

            for(FaceGroup group: this.groups)
            {
                int nrmIndex = 0;
                
                for(int i = 0; i < group.faceCount; ++i)
                    for(int vertexID = 0; vertexID < 3; ++vertexID)
                    {
                        int normalID = group.getNormalIndex(i, vertexID);
                        nrmIndex  = MathFunc.max(nrmIndex, normalID);
                        group.setNormalIndex(i, vertexID, normalID);
                    }
                
                maxNormalIndex = MathFunc.max(maxNormalIndex, nrmIndex);
            }
            
            this.maxNormalIndex = MathFunc.max(this.maxNormalIndex, maxNormalIndex);
        }
        
        /**
         * Produces one geometry per group, with each group's own faces, its deduplicated vertices
         * and its material index.
         */
        public final Array<GeometryData> toGeometries(VertexData vertexData, boolean buildFaces)
        {
            Array<GeometryData> geometries = new Array<GeometryData>();

            for(int i = 0; i < this.groups.length; ++i)
            {
                FaceGroup faceGroup = this.groups[i];
                
                // Nulling the slot lets the group be collected once its geometry is built; it
                // applies only when the groups will not be reused.
                if(buildFaces)
                    this.groups[i] = null; //可GC

                VertexData newVertices = faceGroup.buildVertexData(vertexData);
                geometries.add(new GeometryData(new FaceData(faceGroup.faces, newVertices), faceGroup.materialIndex));
            }

            return geometries;
        }

        public final void clearGroups() {
            this.groups = null;
        }

        public final void setGroup(FaceGroup group) {
            this.groups = new FaceGroup[1];
            this.groups[0] = group;
            this.groupCount = this.groups.length;
        }
    
        /**
         * 通过重新映射顶点属性索引，构建所有面片组的面片.
         */
        public final void remapAttributes(VertexAttribMapper vAMapper, boolean removeDegeneratedTriangles) 
        {
            for(FaceGroup group: this.groups) 
                group.buildFaces(vAMapper, removeDegeneratedTriangles);

            this.normalsComputed = true;
        }
        
        public final void setGroups(FaceGroup[] groups)
        {
            this.groups = groups;
            this.groupCount = this.groups.length;
        }
        
        /**
         * Generates normals for every group into vertexData.normals and returns whether it did so.
         * The first pass assigns new normal indices to corners; later passes write into the same
         * indices, so faces built earlier still address the right entries.
         */
        public final boolean computeNormals(LightingMode lighting, VertexData vertexData, VertexAttribMapper vAMapper, boolean buildFaces) 
        {
            // Existing normals are never replaced, and None or absent positions leave normals
            // untouched.
            if(lighting == LightingMode.None || vertexData.positions == null || vertexData.normals != null)
                return false;

            Vec3Array posTable = vertexData.positions;

            for(FaceGroup group: this.groups)
                group.computeFaceNormals(posTable);
            
            switch(lighting) 
            {
                case PerFace: {
                    if(this.normalsComputed)
                    {
                        if(this.maxNormalIndex == 0)
                            this.updateMaxNormalIndex();
                        
                        // Indices are zero-based, so the largest index plus one is the table size.
                        Vec3Array newNrmTable = new Vec3Array(this.maxNormalIndex + 1);
                        
                        for(FaceGroup group: groups)
                            group.writeNormals(newNrmTable);
                        
                        vertexData.normals = newNrmTable;
                    }
                    else
                    {
                        // First pass: every corner of a face receives the index of its face's
                        // normal.
                        HashVec3 normals = new HashVec3(this.groupCount);
                        int maxNrmIndex  = 0;
                        
                        for(FaceGroup group: this.groups)
                            maxNrmIndex = MathFunc.max(maxNrmIndex, group.addNormals(normals));

                        this.maxNormalIndex = MathFunc.max(this.maxNormalIndex, maxNrmIndex);
                        vertexData.normals  = normals.get();
                    }
                } break;
                case PerVertex:
                case SmoothGroup:
                case SmoothAngle:
                case SmoothGroupAndAngle: {
                    // Reused on later passes as long as the groups were kept.
                    if(this.sharedVertices == null)
                    {
                        this.sharedVertices = new SharedVertexMap();
    
                        for (int groupIndex=0; groupIndex < this.groups.length; ++groupIndex) 
                        {
                            FaceGroup group = this.groups[groupIndex];
            
                            for(int faceIndex = 0; faceIndex < group.faceCount; ++faceIndex) 
                            {
                                for(int incidentVertexIndex = 0; incidentVertexIndex < 3; ++incidentVertexIndex)
                                {
                                    int positionIndex = group.getPositionIndex(faceIndex, incidentVertexIndex);
                                    // Through the mapper, positions with equal coordinates share
                                    // one key even when their indices differ.
                                    positionIndex = vAMapper == null? positionIndex: VertexAttribMapper.mapIndex(positionIndex, vAMapper.positionMap);
                                    Array<VertexRef> refs = this.sharedVertices.groupsByKey.get(positionIndex);
                                    
                                    if(refs == null)
                                    {
                                        refs = new Array<VertexRef>(5);
                                        this.sharedVertices.groupsByKey.put(positionIndex, refs);
                                    }
                                    
                                    refs.add(new VertexRef(groupIndex, faceIndex, incidentVertexIndex));
                                }
                            }
                        }
                        
                        // 删除单独顶点
                        for(Iterator<Array<VertexRef>> groupHit = this.sharedVertices.groupsByKey.values().iterator(); groupHit.hasNext();)
                            if(groupHit.next().size() <= 1)
                                groupHit.remove();
                    }
                    
                    // Every corner at a shared position gets the normalized sum of the normals of
                    // all faces touching it: faces with normals (0,0,1) and (1,0,0) give about
                    // (0.707, 0, 0.707).
                    if(lighting == LightingMode.PerVertex)
                    {
                        final Vec3 normal = new Vec3();
                        final Vec3 meanNormal = new Vec3();
    
                        for(FaceGroup group: this.groups)
                            group.expandNormals();
                        
                        for(Array<VertexRef> vertexInGroup: this.sharedVertices)
                        {
                            // 计算共享该位置的所有面的平均法线
                            meanNormal.setZero();
                            // Each entry holds every corner sharing one position, possibly across
                            // groups.
                            final int numVertex = vertexInGroup.size();
                            
                            for(int j = 0; j < numVertex; ++j) 
                            {
                                VertexRef vertex  = vertexInGroup.get(j);
                                FaceGroup group   = this.groups[vertex.groupIndex];
                                group.faceNormals.get(vertex.faceIndex, normal);
                                meanNormal.add(normal);
                            }
                            
                            meanNormal.normalize();
                            
                            /*将平均法线赋给关联顶点*/
                            for(int j = 0; j < numVertex; ++j)
                            {
                                VertexRef vertex   = vertexInGroup.get(j);
                                FaceGroup group    = this.groups[vertex.groupIndex];
                                int base = (vertex.faceIndex * 3 + vertex.cornerIndex);
                                group.expandedNormals.set(base, meanNormal);
                            }
                        }
                    } 
                    else if(lighting == LightingMode.SmoothAngle) 
                    {
                        final Vec3 normal   = new Vec3();
                        final Vec3 normal_  = new Vec3();
                        final Vec3 position = new Vec3();
                        final Plane plane   = new Plane();

                        for (FaceGroup group : this.groups)
                            group.expandNormals();
                        
                        // Visits each unordered pair of corners at a shared position once; both
                        // corners of a pair that passes the angle test receive each other's face
                        // normal.
                        for(Array<VertexRef> vertexInGroup: this.sharedVertices)
                        {
                            final int numVertex = vertexInGroup.size();
                            
                            for(int i = 0; i < numVertex; ++i) 
                            {
                                VertexRef vertex   = vertexInGroup.get(i);
                                FaceGroup group    = this.groups[vertex.groupIndex];
                                group.faceNormals.get(vertex.faceIndex, normal);
                                vertexData.positions.get(group.getPositionIndex(vertex.faceIndex, 0), position);
                                plane.setFromNormal(normal, position);
                                
                                for(int j = i + 1; j < numVertex; ++j)
                                {
                                    VertexRef vertex_  = vertexInGroup.get(j);
                                    FaceGroup group_   = this.groups[vertex_.groupIndex];
                                    group_.faceNormals.get(vertex_.faceIndex, normal_);

                                    // 平滑角
                                    float smoothAngle = 0.5f * (group.smoothAngle + group_.smoothAngle);
                                    //判断是否需要保留为原始边缘
                                    boolean seam = smoothAngle > 0 && !(normal.angle(normal_) < smoothAngle);
                                    
                                    if(seam)
                                        continue;
                                    
                                    /*将对方的面法线累加到该顶点法线中*/
                                    group .addNormal(vertex.faceIndex, vertex.cornerIndex, normal_);
                                    group_.addNormal(vertex_.faceIndex, vertex_.cornerIndex, normal);
                                }
                                
                                // Corner i is normalized only after its own inner loop. By then
                                // every pair involving i has been added: pairs with smaller
                                // indices on earlier outer iterations, larger ones just now.
                                // Normalizing earlier would lose some of those contributions.
                                group.normalizeNormal(vertex.faceIndex, vertex.cornerIndex);
                            }
                        }
                    } 
                    else if(lighting == LightingMode.SmoothGroup) 
                    {
                        final Vec3 normal  = new Vec3();
                        final Vec3 normal_ = new Vec3();

                        for (FaceGroup group : this.groups)
                            group.expandNormals();

                        for(Array<VertexRef> vertexInGroup: this.sharedVertices)
                        {
                            final int numVertex = vertexInGroup.size();
                            
                            for(int i = 0; i < numVertex; ++i) 
                            {
                                VertexRef vertex   = vertexInGroup.get(i);
                                FaceGroup group    = this.groups[vertex.groupIndex];
                                group.faceNormals.get(vertex.faceIndex, normal);
    
                                for(int j = i + 1; j < numVertex; ++j)
                                {
                                    VertexRef vertex_  = vertexInGroup.get(j);
                                    FaceGroup group_   = this.groups[vertex_.groupIndex];

                                    // 如果不共享平滑组，则保留原始法线，不累加
                                    boolean seam = (group.smoothGroups[vertex.faceIndex] & group_.smoothGroups[vertex_.faceIndex]) == 0;
                                    
                                    if(seam)
                                        continue;
                                    
                                    group_.faceNormals.get(vertex_.faceIndex, normal_);
                                    /*将对方的面法线累加到该顶点法线中*/
                                    group .addNormal(vertex.faceIndex, vertex.cornerIndex, normal_);
                                    group_.addNormal(vertex_.faceIndex, vertex_.cornerIndex, normal);
                                }
    
                                group.normalizeNormal(vertex.faceIndex, vertex.cornerIndex);
                            }
                        } 
                    } 
                    else if(lighting == LightingMode.SmoothGroupAndAngle) 
                    {
                        final Vec3 normal  = new Vec3();
                        final Vec3 normal_ = new Vec3();
                        
                        for (FaceGroup group : this.groups)
                            group.expandNormals();

                        for(Array<VertexRef> vertexInGroup: this.sharedVertices)
                        {
                            final int numVertex = vertexInGroup.size();
                            
                            for(int i = 0; i < numVertex; ++i) 
                            {
                                VertexRef vertex   = vertexInGroup.get(i);
                                FaceGroup group    = this.groups[vertex.groupIndex];
                                group.faceNormals.get(vertex.faceIndex, normal);
    
                                for(int j = i + 1; j < numVertex; ++j)
                                {
                                    VertexRef vertex_  = vertexInGroup.get(j);
                                    FaceGroup group_   = this.groups[vertex_.groupIndex];
                                    
                                    // A pair smooths only when it passes both tests: a shared
                                    // smooth-group bit, and an angle below the averaged threshold.
                                    group_.faceNormals.get(vertex_.faceIndex, normal_);

                                    // 如果不共享平滑组，则保留原始法线，不累加
                                    boolean seam = (group.smoothGroups[vertex.faceIndex] & group_.smoothGroups[vertex_.faceIndex]) == 0;
                                    
                                    if(seam)
                                        continue;

                                    // 平滑角
                                    float smoothAngle = 0.5f * (group.smoothAngle + group_.smoothAngle);
                                    //判断是否需要保留为原始边缘
                                    boolean seam_ = smoothAngle > 0 && !(normal.angle(normal_) < smoothAngle);
                                    
                                    if(seam_)
                                        continue;
                                    
                                    /*将对方的面法线累加到该顶点法线中*/
                                    group .addNormal(vertex.faceIndex, vertex.cornerIndex, normal_);
                                    group_.addNormal(vertex_.faceIndex, vertex_.cornerIndex, normal);
                                }

                                group.normalizeNormal(vertex.faceIndex, vertex.cornerIndex);
                            }
                        }
                    }

                    // Keeping the map lets later passes over the same groups skip rebuilding it.
                    if(buildFaces)
                        this.sharedVertices = null;
                    
                    // On later passes the normal indices from the first pass are fixed, so the
                    // normals are written back into a table of the same size.
                    if(this.normalsComputed)
                    {
                        if(this.maxNormalIndex == 0)
                            this.updateMaxNormalIndex();
                        
                        Vec3Array newNrmTable = new Vec3Array(this.maxNormalIndex + 1);
                        
                        for(FaceGroup group: groups)
                            group.writeExpandedNormals(newNrmTable);
                        
                        vertexData.normals = newNrmTable;
                    }
                    else
                    {
                        // First pass: every corner gets a normal index from a fresh table, and the
                        // largest index is remembered for later passes.
                        HashVec3 normals = new HashVec3(this.groupCount * 3);
                        int maxNrmIndex  = 0;
                        
                        for(FaceGroup group: this.groups)
                            maxNrmIndex = MathFunc.max(maxNrmIndex, group.addExpandedNormals(normals));

                        this.maxNormalIndex = MathFunc.max(this.maxNormalIndex, maxNrmIndex);
                        vertexData.normals  = normals.get();
                    }
                } break;
                default:
                    // Returning false leaves vertexData.normals as it was.
                    return false;
            }
            
            return true;
        }
    }
}
