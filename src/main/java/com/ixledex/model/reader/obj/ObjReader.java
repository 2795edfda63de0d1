/*
 * Reads a Wavefront OBJ text stream into a Model: read opens the stream, parse walks it line by
 * line collecting positions, texture coordinates, normals and faces, and buildMeshes turns what
 * was collected into one mesh per group name once the stream ends. Each face is triangulated as
 * soon as it is read and stored in a FaceStorage for its group, under the index of the material
 * active at that point. mtllib lines load materials through MtlReader, and usemap lines may add
 * cloned materials to the model. The field lists and maps are scratch state filled by parse and
 * emptied by buildMeshes and by read's finally block, so one instance serves one read at a time.
 */
package com.ixledex.model.reader.obj;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.material.Map;
import com.ixledex.material.Map.MapType;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.GeometryIndexed;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.Triangulation;
import com.ixledex.util.Array;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.StringTokenizer;

import app.render.MtlReader;

public final class ObjReader implements IModelReader {	
	/**
	 * Raw vertex attributes in file order; face indices point into these lists, so they must stay
	 * filled until the end of parsing.
	 */
	private final Array<Vec3> positions = new Array<Vec3>(750);
    private final Array<Vec2> texCoords = new Array<Vec2>(750);
    private final Array<Vec3> normals = new Array<Vec3>(750);
    /**
     * Faces keyed by the current "g"/"o" name; each entry becomes one mesh named after its key.
     */
    private final HashMap<String, GeometryIndexed.FaceStorage> faceStorages = new HashMap<String, GeometryIndexed.FaceStorage>();
    /**
     * Reused buffer for the vertices of the face being parsed, cleared at the start of each
     * parseFace.
     */
    private final Array<GeometryIndexed.VertexIndexed> faceVertices = new Array<GeometryIndexed.VertexIndexed>();
	/**
	 * Smoothing group given to faces that follow; 0 after "s off".
	 */
	private long smoothGroup;
	private LightingMode lightingMode;
	private ModelReaderSettings settings;
	private String groupName;
	private BufferedReader reader = null;
	
	/**
	 * If no "v" lines were read, nothing is built and no mesh is added. Otherwise every mesh
	 * shares the same position, texture and normal arrays, and GeometryIndexed picks the vertices
	 * each face uses.
	 */
	private final void buildMeshes (Model model) {
		VertexData vertexData = new VertexData();

        /* set up variables */
        Vec3Array positionArray = null;  /* the vector array of positions */
        Vec2Array texcoordArray = null;  /* the vector array of texture coordinates */
        Vec3Array normalArray = null;    /* the vector array of normals */

        /* build the vectors depending on what we have loaded */
        if (!positions.isEmpty()) {
            positionArray = new Vec3Array(positions.size());
            positionArray.setElements(positions);
            positions.clear();
            vertexData.positions = positionArray;
        }

        if (positionArray != null) {

            if (!texCoords.isEmpty()) {
                texcoordArray = new Vec2Array(texCoords.size());
                texcoordArray.setElements(texCoords);
                texCoords.clear();
                vertexData.texCoords = texcoordArray;
            }

            if (!normals.isEmpty()) {
                normalArray = new Vec3Array(normals.size());
                normalArray.setElements(normals);
                normals.clear();
                vertexData.normals = normalArray;
            }

            Iterator<Entry<String, GeometryIndexed.FaceStorage>> it = faceStorages.entrySet().iterator();
            while (it.hasNext()) {
                Entry<String, GeometryIndexed.FaceStorage> pair = it.next();
                // Removing each entry as it is built leaves faceStorages empty once all meshes
                // exist.
                it.remove();

                final String usemtl = pair.getKey();
                final GeometryIndexed.FaceStorage faceStorage = pair.getValue();

                Mesh mesh = new Mesh();
                mesh.name = usemtl;

                GeometryIndexed indexer = new GeometryIndexed(lightingMode, true);
                indexer.setFaces(faceStorage);
                // The smoothing angle only matters for the two angle-based modes; the other modes
                // skip it.
                if (lightingMode == LightingMode.SmoothAngle || lightingMode == LightingMode.SmoothGroupAndAngle) {
                    indexer.setSmoothAngle(settings.lightingSmoothAngle);
                }
                indexer.fillGeometry(mesh, vertexData);
                model.getMeshes().add(mesh);
                
                // Restores the file's normal array before the next mesh, so any change
                // fillGeometry made to vertexData.normals does not carry into the next group.
                vertexData.normals = normalArray;
            }
        }
	}
	
	private final void parse(ModelReaderSettings importer, Model model) throws IOException {
        boolean hasSmoothGroups = false;
        int activeMaterialIndex = -1;
        smoothGroup = 1L;
		this.lightingMode = importer.lighting;
		// Default is resolved here: a positive smoothing angle gives SmoothGroupAndAngle,
		// otherwise SmoothGroup.
		if (lightingMode == LightingMode.Default) {
			if (importer.lightingSmoothAngle > 0)
				lightingMode = LightingMode.SmoothGroupAndAngle;
			else
				lightingMode = LightingMode.SmoothGroup;
		}
		// When the mode does not use smooth groups, "s" lines are ignored and every face keeps
		// group 1.
		hasSmoothGroups = (lightingMode == LightingMode.SmoothGroupAndAngle || lightingMode == LightingMode.SmoothGroup);
		
        String line;
        while ((line = reader.readLine()) != null) {

            /* Check the line for vertices and stuff */
            if (line.startsWith("v")) {

                StringTokenizer st = new StringTokenizer(line);
                String token = st.nextToken();

                if (token.equals("v")) {
                    Vec3 vec3 = new Vec3(
                        ParserUtils.parseFloat(st.nextToken()),
                        ParserUtils.parseFloat(st.nextToken()),
                        ParserUtils.parseFloat(st.nextToken()));
                    positions.add(vec3);
                } else if (token.equals("vt")) {
                    Vec2 vec2 = new Vec2(
                        ParserUtils.parseFloat(st.nextToken()),
                        ParserUtils.parseFloat(st.nextToken()));
                    texCoords.add(vec2);
                } else if (importer.options.isReaderObjNormals() && token.equals("vn")) {
                    Vec3 vec3 = new Vec3(
                        ParserUtils.parseFloat(st.nextToken()),
                        ParserUtils.parseFloat(st.nextToken()),
                        ParserUtils.parseFloat(st.nextToken()));
                    normals.add(vec3);
                }

            } else if (line.startsWith("f")) {
            	if (groupName == null) {
            		/* Faces are stored by group name, so one is required. */
            		throw new IOException("Error #286");
            	}
            	GeometryIndexed.FaceStorage storage = faceStorages.get(groupName);
            	if (storage == null) {
            		storage = new GeometryIndexed.FaceStorage();
                    faceStorages.put(groupName, storage);
            	}
            	
                // Within a group, faces are further split by material index; -1 is used when no
                // usemtl name matched a loaded material.
                parseFace(line, storage, storage.getStorage(activeMaterialIndex));

            } else if (line.startsWith("g") || line.startsWith("o")) {
				/*
				 * The latest "o" or "g" name is used as key for the faces that follow,
				 * so each group or object is built into its own mesh.
				 */
            	StringTokenizer st = new StringTokenizer(line);
				st.nextToken();
				if (st.hasMoreTokens()) {
					groupName = st.nextToken();
				}

            } else if (line.startsWith("s") && hasSmoothGroups) {

            	StringTokenizer st = new StringTokenizer(line);
				st.nextToken();
				if (st.hasMoreTokens()) {
					String token = st.nextToken();
					if (token.equals("off"))
						smoothGroup = 0;
					else
						smoothGroup = ParserUtils.parseLong(token);
					
					if (smoothGroup == 0)
						smoothGroup = 0;
				}

            } else if (line.startsWith("mtllib")) {

            	StringTokenizer st = new StringTokenizer(line);
				st.nextToken();

				// Passing an empty delimiter set returns the rest of the line, so a library name
				// containing spaces stays whole; trim drops the leading space.
				String mtllib = st.nextToken("").trim();
				// The material file is resolved relative to the model's own location. Failures are
				// logged and parsing goes on without those materials.
				Stream stream = new Stream(importer.stream.getLocation(), mtllib);
				try {
					MtlReader materialReader = new MtlReader();
					materialReader.settings = importer;
					BufferedReader mtlReader = new BufferedReader(new InputStreamReader(stream.open()));
					importer.fireStreamAccess_(stream);
					materialReader.read(model, mtlReader);
					stream.close();
				} catch (Exception e) {
					Log.printStack(e);
				}

            } else if (line.startsWith("usemtl")) {

            	// Resetting first means an unknown or missing material name leaves faces with no
            	// material (-1).
            	activeMaterialIndex = -1;
				StringTokenizer st = new StringTokenizer(line);
				st.nextToken();

				if (st.hasMoreTokens()) {
					String name = st.nextToken();
					for (int i = 0; i < model.getNumMaterials(); i++) {
						if (model.getMaterial(i).getName().equals(name)) {
							activeMaterialIndex = i;
							break;
						}
					}
				}
                
            } else if (line.startsWith("usemap")) {
            	
            	// usemap only affects a current material; without one the line is skipped.
            	if (activeMaterialIndex != -1) {
	            	MaterialStandard mat = model.getMaterial(activeMaterialIndex);
	            	if (mat != null) {
	            		SurfaceStandard surface = mat.getSurfaceDefault();
	            		
	            		StringTokenizer st = new StringTokenizer(line);
	            		st.nextToken();
	            		
	            		final String texName = st.nextToken();
	            		if (!texName.equals("off") && !texName.equals("(null)")) {
		            		Map foundMap = surface.getMapList().get(MapType.Diffuse);
		            		if (foundMap != null && foundMap.getTextureName().equals(texName)) {
		            			/* Similar, skip this entry. */
		            			continue;
		            		}
		            		
		            		/* Try to clone & set map to a <b>NEW</b> material data, then find that material data index. */
		            		
		            		/* Alloc map */
		            		Map map = new Map(MapType.Diffuse);
		            		map.setTexture(model.assets, importer.textureName(texName));
		            		/* Make material copy */
		            		final MaterialStandard material = mat.clone();
		            		material.getSurfaceDefault().getMapList().put(map);
		            		/* Set map to that material as exclusive map, then find index of that material. */
		            		activeMaterialIndex = model.indexOfMaterial(material);
							if (activeMaterialIndex < 0) {
								/* The material is not exists, add it to model then use it as active material. */
								activeMaterialIndex = model.getNumMaterials();
								model.addMaterial(material);
							} else {
			            		/* Material data with same map is found, clean up this new one we created. */
								material.unreferenceAssets();
							}
	            		} else {
	            			/* Warning the imported map name, may not imported correctly. */
	            			final Map foundMap = surface.getMapList().get(MapType.Diffuse);
	            			if (foundMap != null) {
	            				Log.printf("Error #185 [mat=%s, map=%s]", mat.getName(), foundMap.getTextureName());
	            			}
	            		}
	        		}
            	}
            }
        }
        // Meshes are built only after the whole stream is read, because faces may reference
        // vertices listed anywhere before them.
        buildMeshes(model);
	}
	
	/**
	 * Turns a 1-based OBJ index into a 0-based one. Example: "3" gives 2; "-1" with count 10 gives
	 * 9, the latest element. Negative indices depend on how many elements have been read so far,
	 * so they are resolved as the face is parsed.
	 */
	private static int objIndex(String token, int count) {
		int i = ParserUtils.parseInt(token);
		return i < 0 ? count + i : i - 1;//Negative indices count back from the latest element.
	}
	
	private final void parseFace(String line, GeometryIndexed.FaceStorage storage, Array<GeometryIndexed.FaceIndexed> faces) {
        // Example "f  -4/7 3/8 11/8 -11/10  -10/11 2/12 12/12  6/1/1 5/2/2 7/3/2"
		StringTokenizer st = new StringTokenizer(line);
		st.nextToken();// Skip "f"
		
		final boolean hasNN = settings.options.isReaderObjNormals();
        final boolean hasST = line.contains("/");
        // With "//" the texture index is absent, so in "6//2" the tokenizer yields "6" and "2" and
        // the 2 is read as the normal.
        final boolean skipV = line.indexOf("//") == -1;//True when no "//" is found, so a texture index may follow the position index.

        faceVertices.clear();

        if (hasST) {
            while(st.hasMoreTokens()) {
            	// Splitting on "/" turns "6/1/1" into p=5, t=0 and, when normals are enabled, n=0.
            	StringTokenizer vertexToken = new StringTokenizer(st.nextToken(), " /");
                int p = objIndex(vertexToken.nextToken(), positions.size());//Position index (mandatory)
                int t = (skipV && vertexToken.hasMoreTokens()) ?
                		objIndex(vertexToken.nextToken(), texCoords.size()) : -1;//UV texture index (optional)
                        /* Note: In file format, if UV texture index is not set, "//" appear instead of "/" */
                int n = (hasNN && vertexToken.hasMoreTokens()) ?
                		objIndex(vertexToken.nextToken(), normals.size()) : -1;//Normal index (optional)
                		
                GeometryIndexed.VertexIndexed vi = new GeometryIndexed.VertexIndexed(p, t, -1, n, -1, -1);
                faceVertices.add(vi);
            }

        } else {

            while(st.hasMoreTokens()) {
                int p = objIndex(st.nextToken(), positions.size());//Position index (mandatory)
                GeometryIndexed.VertexIndexed vi = new GeometryIndexed.VertexIndexed(p, -1, -1, -1, -1, -1);
                faceVertices.add(vi);
            }
        }
        
        GeometryIndexed.VertexIndexed[] faceVerticesArray = new GeometryIndexed.VertexIndexed[faceVertices.size()];
        faceVertices.toArray(faceVerticesArray);//Place value to a real array, not object value from util-array.
		// Polygons with more than three vertices are split into triangles here, using the
		// positions read so far.
		GeometryIndexed.FaceIndexed[] triangulated = Triangulation.triangulate(faceVerticesArray, positions);
		for (GeometryIndexed.FaceIndexed face: triangulated) {
			// In multiple-group mode the smoothing value is stored on the face directly; otherwise
			// the storage records the face under the group, and the int cast keeps only the low 32
			// bits.
			if (settings.options.isReaderObjMultipleSmoothGroups()) {
				face.setSmoothGroups(smoothGroup);
			} else {
				storage.addSmoothGroup(face, (int) smoothGroup);
			}
			faces.add(face);
		}
	}
	
	@Override
	public final boolean isSupported(ModelReaderSettings settings) {
		return "obj".equalsIgnoreCase(settings.getFormatExtension());
	}
	
	@Override
	public final void read(Model model, ModelReaderSettings importer) throws IOException {
		final Stream stream = importer.stream;
		this.settings = importer;
		
		model.name = importer.getId();
		importer.registerPath(model.assets, stream.getLocation());
		
		// Strips the extension: "car.obj" gives "car". With no dot, substring(0, -1) throws, the
		// exception is caught, and the full name is kept.
		groupName = model.name;//Use model name as default group name.
		try {
			groupName = groupName.substring(0, groupName.lastIndexOf("."));
		} catch (IndexOutOfBoundsException ignored) {
		}
		
		reader = new BufferedReader(new InputStreamReader(stream.open()));
		importer.fireStreamAccess_(stream);
		// The finally block closes the stream and empties all scratch state even when parsing
		// fails; postProcess runs only after a successful parse.
		try {
			parse(importer, model);
		} finally {
			stream.close();
			reader = null;
			positions.clear();
			texCoords.clear();
			normals.clear();
			faceStorages.clear();
			faceVertices.clear();
		}
		importer.postProcess(model);
	}
}
