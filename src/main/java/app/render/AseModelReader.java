/*
 * Parses brace-nested text blocks of star keywords from a shared FileTokenizer into model
 * materials, meshes and splines. Each public reader is called just after its block keyword. It
 * counts "{" and "}" to find the end of its block and skips tokens it does not know.
 * readMaterialList fills a map from (material id, submaterial index) pairs to model material
 * indices. readNodeMesh then uses that map to rewrite each geometry's material key, so material
 * lists have to be read before the meshes that refer to them.
 */
package app.render;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Log;
import com.ixledex.material.Map;
import com.ixledex.material.Map.MapType;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.FileTokenizer;
import com.ixledex.model.reader.GeometryIndexed;
import com.ixledex.model.reader.GeometryIndexed.FaceDescription;
import com.ixledex.model.reader.IExtraAsset;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;
import java.util.StringTokenizer;

public final class AseModelReader {
	public final FileTokenizer tokenizer;
	public final ModelReaderSettings settings;
	/**
	 * Scratch values reused for every vertex read by readMeshSection.
	 */
	private final Vec3 tmpPosition = new Vec3();
	private final Vec2 tmpTexCoord = new Vec2();
	/**
	 * Only the first three bytes are overwritten per vertex, so every vertex colour keeps -1 as
	 * its last byte.
	 */
	private final byte[] colorBytes = new byte[] { 0, 0, 0, -1 };

	public AseModelReader (ModelReaderSettings settings, FileTokenizer tokenizer) {
		this.settings = settings;
		this.tokenizer = tokenizer;
	}

	/**
	 * Returns the map, or null when no *BITMAP gave it a texture name; only textured maps are
	 * added to the material's default surface. depth starts at 0, so the block's own "{" raises it
	 * to 1 and the matching "}" brings it back to 0, which ends the loop. A "}" seen first drops
	 * depth to -1, which is logged. The tiling and offset keywords each read one float.
	 */
	private Map readMap (Model model, MaterialStandard mtl, MapType type) throws IOException {
		String token;
		Map map = new Map(type);
		for (int depth = 0; tokenizer.hasMoreTokens();) {
			if ((token = tokenizer.nextString()).equals("*BITMAP"))
				map.setTexture(model.assets, settings.textureName(readString()));
			else if (token.equals("*UVW_U_TILING"))
				map.uTile = tokenizer.nextFloat();
			else if (token.equals("*UVW_V_TILING"))
				map.vTile = tokenizer.nextFloat();
			else if (token.equals("*UVW_U_OFFSET"))
				map.uOffset = tokenizer.nextFloat();
			else if (token.equals("*UVW_V_OFFSET"))
				map.vOffset = tokenizer.nextFloat();
			else if (token.equals("{"))
				depth++;
			else if (token.equals("}") && --depth <= 0) {
				if (depth < 0) Log.println("Missing bracket");
				break;
			}
		}
		if (map.getTextureName() == null)
			map = null;
		else
			mtl.getSurfaceDefault().getMapList().put(map);
		return map;
	}

	// Reads x, y, z and stores them as (x, z, -y)
	private Vec3 readVec3 (final Vec3 out) throws IOException {
		final float x = tokenizer.nextFloat();
		// The negated second value is held aside because the third value must be read before it
		// can fill the middle slot; for example "1 2 3" becomes (1, 3, -2).
		final float y = -tokenizer.nextFloat();
		return out.set(x, tokenizer.nextFloat(), y);
	}

	private final String readString () throws IOException {
		return tokenizer.nextStringWithSpace(null);
	}

	/**
	 * Keys are Integer[] arrays, which hash by identity, so entries are found by scanning rather
	 * than by get. An exact (id, submaterial) match wins, then the (id, -1) entry for the whole
	 * material; with neither, the key is left as it was and logged. Example: material 2 with
	 * submaterials 0 and 1, read into an empty model, gives (2,0)→0, (2,1)→1, (2,-1)→2, so a
	 * geometry keyed 1 becomes 1 and one keyed 5 becomes 2.
	 */
	private static void assignMaterials (Mesh node, int id, HashMap<Integer[], Integer> materialMap) {
		for (GeometryData geom : node.getGeometries()) {
			boolean found = false;
			for (java.util.Map.Entry<Integer[], Integer> entry : materialMap.entrySet()) {
				Integer[] mtl = entry.getKey();
				if (mtl[0] == id && mtl[1] == geom.getMaterialKey()) {
					geom.setMaterialKey(entry.getValue());
					found = true;
					break;
				}
			}
			if (!found) {
				for (java.util.Map.Entry<Integer[], Integer> entry : materialMap.entrySet()) {
					Integer[] mtl = entry.getKey();
					if (mtl[0] == id && mtl[1] == -1) {
						geom.setMaterialKey(entry.getValue());
						found = true;
						break;
					}
				}
				if (!found) Log.printf("Material map not found for %s (%d)\n", node.toString(), geom.getMaterialKey());
			}
		}
	}

	/**
	 * Builds one material using readMap's bracket counting and registers it only when its closing
	 * brace is reached; if tokens run out first, the material is dropped. sub is -1 for a
	 * top-level material. *SUBMATERIAL recurses with the same id, so submaterials enter the model
	 * and materialMap before their parent does.
	 */
	private void readMaterial (Model model, HashMap<Integer[], Integer> materialMap, int id, int sub) throws IOException {
		String token;
		MaterialStandard mtl = new MaterialStandard();
		SurfaceStandard m = mtl.getSurfaceDefault();
		// Defaults to 1 so that specular stays as read when the strength keyword is absent.
		float shininessStrength = 1f;
		for (int depth = 0; tokenizer.hasMoreTokens();) {
			// Shininess from the file is scaled by 128, so 0.25 becomes 32.
			if ((token = tokenizer.nextString()).equals("*MATERIAL_NAME"))
				mtl.setName(ModelReaderSettings.materialName(readString()));
			else if (token.equals("*MATERIAL_AMBIENT"))
				m.ambient.set(tokenizer.nextFloat(), tokenizer.nextFloat(), tokenizer.nextFloat());
			else if (token.equals("*MATERIAL_DIFFUSE"))
				m.diffuse.set(tokenizer.nextFloat(), tokenizer.nextFloat(), tokenizer.nextFloat());
			else if (token.equals("*MATERIAL_SPECULAR"))
				m.specular.set(tokenizer.nextFloat(), tokenizer.nextFloat(), tokenizer.nextFloat());
			else if (token.equals("*MATERIAL_SHINE"))
				m.setShininess(tokenizer.nextFloat() * 128f);
			else if (token.equals("*MATERIAL_SHINESTRENGTH"))
				shininessStrength = tokenizer.nextFloat();
			else if (token.equals("*MATERIAL_TWOSIDED"))
				m.setTwoSided(true);
			else if (token.equals("*MATERIAL_TRANSPARENCY"))
				m.setTransparency(tokenizer.nextFloat());
			else if (token.equals("*MAP_DIFFUSE"))
				readMap(model, mtl, MapType.Diffuse);
			else if (token.equals("*MAP_BUMP")) {
				// A textured bump map is kept as a height map and also cloned into a normal map,
				// whose texture name is the height name with "#DOT3#" appended and passed through
				// settings.textureName again.
				Map map = readMap(model, mtl, MapType.Height);
				if (map != null) {
					Map n = map.clone();
					n.type = MapType.Normal;
					n.setTexture(model.assets, settings.textureName(n.getTextureName() + "#DOT3#"));
					m.getMapList().put(n);
				}
			} else if (token.equals("*MAP_REFLECT"))
				readMap(model, mtl, MapType.Reflect);
			else if (token.equals("*MAP_OPACITY")) readMap(model, mtl, MapType.Opacity);
			else if (token.equals("*SUBMATERIAL")) {
				readMaterial(model, materialMap, id, tokenizer.nextInt());
			} else if (token.equals("{"))
				depth++;
			else if (token.equals("}") && --depth <= 0) {
				if (depth < 0) Log.println("Missing bracket");
				// Strength is applied only at the end because its keyword may follow
				// *MATERIAL_SPECULAR; specular 0.8 with strength 1.5 gives 1.2, which is clamped
				// to 1.
				m.specular.multiply(m.specular, shininessStrength).clamp(0, 1);
				// Records the model's material count just before this material is added.
				materialMap.put(new Integer[] { id, sub }, model.getNumMaterials());
				model.addMaterial(mtl);
				break;
			}
		}
	}

	/**
	 * Handles only entries whose keyword equals section and skips all others, ending with
	 * readMap's bracket counting. section is compared by reference, which matches because
	 * readNodeMesh passes string literals, and Java interns those. Each entry's first number picks
	 * its slot in the array sized by the matching count keyword.
	 */
	private void readMeshSection (VertexData verts, FaceDescription fdesc, String section) throws IOException {
		String token;
		for (int depth = 0; tokenizer.hasMoreTokens();) {
			if ((token = tokenizer.nextString()).equals(section)) {
				if (section == "*MESH_VERTEX") {
					int i = tokenizer.nextInt();
					verts.positions.set(i, readVec3(tmpPosition));
				} else if (section == "*MESH_TVERT") {
					int i = tokenizer.nextInt();
					verts.texCoords.set(i, tmpTexCoord.set(tokenizer.nextFloat(), tokenizer.nextFloat()));
				} else if (section == "*MESH_VERTCOL") {
					int i = tokenizer.nextInt();
					colorBytes[0] = Color4.floatToByte(tokenizer.nextFloat());
					colorBytes[1] = Color4.floatToByte(tokenizer.nextFloat());
					colorBytes[2] = Color4.floatToByte(tokenizer.nextFloat());
					verts.colors.set(i, colorBytes);
				} else if (section == "*MESH_FACE") {
					// The face index ends in ":", which is stripped; each ignoreToken skips the
					// label before a corner. For example "0: A: 4 B: 5 C: 6" gives idx 0 and
					// corners 4, 5 and 6.
					int idx = ParserUtils.parseInt(tokenizer.nextString().replace(":", ""));
					tokenizer.ignoreToken();
					int a = tokenizer.nextInt();
					tokenizer.ignoreToken();
					int b = tokenizer.nextInt();
					tokenizer.ignoreToken();
					int c = tokenizer.nextInt();
					long smoothing = 0;
					int mtl = -1;
					token = null;
					// Scans forward, dropping unknown tokens, until *MESH_MTLID followed by an
					// integer ends the face or the tokens run out. A smoothing list such as "1,2"
					// is split on commas and spaces, and the bits that addSmoothGroup returns for
					// each group are ORed together.
					while (true) {
						if ((token == null) && tokenizer.hasMoreTokens()) token = tokenizer.nextString();
						if (token == null) break;
						if (tokenizer.hasMoreTokens() && token.equals("*MESH_MTLID")) {
							token = tokenizer.nextString();
							try {
								mtl = ParserUtils.parseInt(token);
								break;
							} catch (NumberFormatException ignored) {
							}
						} else if (tokenizer.hasMoreTokens() && token.equals("*MESH_SMOOTHING")) {
							token = tokenizer.nextString();
							StringTokenizer t = new StringTokenizer(token, ", ");
							boolean numfound = false;
							while (t.hasMoreTokens()) {
								String value = t.nextToken();
								try {
									smoothing |= fdesc.addSmoothGroup(ParserUtils.parseInt(value));
									numfound = true;
								} catch (NumberFormatException ignored) {
								}
							}
							// without any group number the token is processed again
							if (numfound) token = null;
						} else
							token = null;
					}
					fdesc.setFace(idx, a, b, c, smoothing, mtl);
				} else if (section == "*MESH_TFACE")
					fdesc.setFaceTexCoords(tokenizer.nextInt(), tokenizer.nextInt(), tokenizer.nextInt(), tokenizer.nextInt());
				else if (section == "*MESH_CFACE")
					fdesc.setFaceColor(tokenizer.nextInt(), tokenizer.nextInt(), tokenizer.nextInt(), tokenizer.nextInt());
			} else if (token.equals("{"))
				depth++;
			else if (token.equals("}") && --depth <= 0) {
				if (depth < 0) Log.println("Missing bracket");
				break;
			}
		}
	}

	/**
	 * Returns the new Mesh, or null if tokens run out before the node's closing brace. parentName
	 * is an output: the *NODE_PARENT name is appended to it. The *MESH sub-block has its own depth
	 * counter. Vertex arrays are created only for positive counts, and *MESH_NUMFACES must come
	 * before the face lists, since fdesc is null until it does.
	 */
	public final Mesh readNodeMesh (StringBuilder parentName, HashMap<Integer[], Integer> materialMap) throws IOException {
		Mesh result = null;
		String token;
		Mesh node = new Mesh();
		int materialRef = -1;
		for (int depth = 0; tokenizer.hasMoreTokens();) {
			if ((token = tokenizer.nextString()).equals("*NODE_NAME")) node.name = readString();
			if (token.equals("*NODE_PARENT"))
				parentName.append(readString());
			else if (token.equals("*MESH")) {
				VertexData verts = new VertexData();
				FaceDescription fdesc = null;
				for (int depth2 = 0; tokenizer.hasMoreTokens();) {
					if ((token = tokenizer.nextString()).equals("*MESH_NUMVERTEX")) {
						int n = tokenizer.nextInt();
						if (n > 0) verts.positions = new Vec3Array(n);
					} else if (token.equals("*MESH_NUMFACES")) {
						int n = tokenizer.nextInt();
						fdesc = new FaceDescription(n);
					} else if (token.equals("*MESH_NUMTVERTEX")) {
						int n = tokenizer.nextInt();
						if (n > 0) verts.texCoords = new Vec2Array(n);
					} else if (token.equals("*MESH_NUMCVERTEX")) {
						int n = tokenizer.nextInt();
						if (n > 0) verts.colors = new VecByteArray(4, n);
					} else if (token.equals("*MESH_VERTEX_LIST"))
						readMeshSection(verts, fdesc, "*MESH_VERTEX");
					else if (token.equals("*MESH_TVERTLIST"))
						readMeshSection(verts, fdesc, "*MESH_TVERT");
					else if (token.equals("*MESH_CVERTLIST"))
						readMeshSection(verts, fdesc, "*MESH_VERTCOL");
					else if (token.equals("*MESH_FACE_LIST"))
						readMeshSection(verts, fdesc, "*MESH_FACE");
					else if (token.equals("*MESH_TFACELIST"))
						readMeshSection(verts, fdesc, "*MESH_TFACE");
					else if (token.equals("*MESH_CFACELIST"))
						readMeshSection(verts, fdesc, "*MESH_CFACE");
					else if (token.equals("{"))
						depth2++;
					else if (token.equals("}") && --depth2 <= 0) {
						if (depth2 < 0) Log.println("Missing bracket");
						break;
					}
				}
				// Default lighting becomes SmoothGroupAndAngle when a positive smooth angle is
				// configured, and SmoothGroup otherwise. The angle is passed on only in the two
				// angle-based modes.
				LightingMode lightmode = settings.lighting;
				if (lightmode == LightingMode.Default) {
					if (settings.lightingSmoothAngle > 0)
						lightmode = LightingMode.SmoothGroupAndAngle;
					else
						lightmode = LightingMode.SmoothGroup;
				}
				GeometryIndexed geom = new GeometryIndexed(lightmode, true);
				geom.setFaces(fdesc);
				if ((lightmode == LightingMode.SmoothAngle) || (lightmode == LightingMode.SmoothGroupAndAngle))
					geom.setSmoothAngle(settings.lightingSmoothAngle);
				geom.fillGeometry(node, verts);
			} else if (token.equals("*MATERIAL_REF"))
				materialRef = tokenizer.nextInt();
			else if (token.equals("{"))
				depth++;
			else if (token.equals("}") && --depth <= 0) {
				if (depth < 0) Log.println("Missing bracket");
				// When materials were read, submaterial keys are remapped through this node's
				// *MATERIAL_REF for the node and its direct children. When the map is empty, the
				// reference itself becomes every geometry's key, or -1 if none was given.
				if (!materialMap.isEmpty()) {
					assignMaterials(node, materialRef, materialMap);
					for (Mesh child : node.getChilds())
						assignMaterials(child, materialRef, materialMap);
				} else {
					for (GeometryData geom : node.getGeometries())
						geom.setMaterialKey(materialRef);
				}
				result = node;
				break;
			}
		}
		return result;
	}

	/**
	 * Each *MATERIAL id is read as a top-level material (sub -1); the block ends by readMap's
	 * bracket counting.
	 */
	public final void readMaterialList (Model model, HashMap<Integer[], Integer> materialMap) throws IOException {
		String token;
		for (int depth = 0; tokenizer.hasMoreTokens();) {
			if ("*MATERIAL".equals((token = tokenizer.nextString())))
				readMaterial(model, materialMap, tokenizer.nextInt(), -1);
			else if (token.equals("{"))
				depth++;
			else if (token.equals("}") && --depth <= 0) {
				if (depth < 0) Log.println("Missing bracket");
				break;
			}
		}
	}

	/**
	 * Collects one Spline per *SHAPE_LINE and hands each to extra.onReadSpline once the whole node
	 * block has ended.
	 */
	public final void readSplines (IExtraAsset extra) throws IOException {
		String token;
		Array<Spline> splines = new Array<Spline>();
		String splineName = null;
		for (int depth = 0; tokenizer.hasMoreTokens();)
			if ((token = tokenizer.nextString()).equals("*NODE_NAME"))
				splineName = readString();
			else if (token.equals("*SHAPE_LINE")) {
				// The line's own index is read and discarded.
				tokenizer.nextInt();
				Spline spline = new Spline();
				for (int depth2 = 0; tokenizer.hasMoreTokens();) {
					// Knot and interpolation vertices are both stored as control points at their
					// given index, with the same axis swap as mesh vertices; computeOrientation
					// runs once the line is complete.
					if ((token = tokenizer.nextString()).equals("*SHAPE_VERTEX_KNOT") || token.equals("*SHAPE_VERTEX_INTERP")) {
						int i = tokenizer.nextInt();
						Vec3 pos = new Vec3();
						readVec3(pos);
						Transform t = new Transform();
						t.setPosition(pos);
						spline.add(new ControlPoint(t, null), i);
					} else if (token.equals("{"))
						depth2++;
					else if (token.equals("}") && --depth2 <= 0) {
						if (depth2 < 0) Log.println("Missing bracket");
						break;
					}
				}
				spline.computeOrientation();
				splines.add(spline);
			} else if (token.equals("{"))
				depth++;
			else if (token.equals("}") && --depth <= 0) {
				if (depth < 0) Log.println("Missing bracket");
				break;
			}
		// Splines are reported only when the node had a name. The first takes the name and the
		// rest add "_" and their position, so "Road" with three lines gives Road, Road_1 and
		// Road_2. An exception from one callback is logged and the remaining splines are still
		// reported.
		if (splineName != null) for (int i = 0; i < splines.size(); i++) {
			Spline spline = splines.get(i);
			String name = (i == 0) ? splineName : splineName + "_" + i;
			try {
				extra.onReadSpline(name, spline);
			} catch (Throwable t) {
				Log.printStack(t);
			}
		}
	}
}
