/*
 * Parses AC3D text into a Model. read checks the header, then readObjects walks MATERIAL and
 * OBJECT lines, calling readObject for each object and recursing into its children. readObject
 * consumes an object's lines up to its kids line, collecting positions, texture tiling and
 * transforms. readSurface reads each surface's references and triangulates them into per-material
 * face lists. The reader, settings and vertex count live in fields shared by these methods, so
 * read must be the entry point, and one read must finish before another starts on the same
 * instance.
 */
package com.ixledex.model.reader.ac3d;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.GeometryIndexed;
import com.ixledex.model.reader.GeometryIndexed.FaceIndexed;
import com.ixledex.model.reader.GeometryIndexed.FaceStorage;
import com.ixledex.model.reader.GeometryIndexed.VertexIndexed;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.Triangulation;
import com.ixledex.util.Array;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * Reads models in AC file format.
 */
public final class Ac3dReader implements IModelReader {

	/**
	 * Set by read for the duration of one parse and cleared in its finally block.
	 */
	private BufferedReader reader = null;

	private ModelReaderSettings settings;

	/**
	 * Vertex count from the most recent numvert line; readSurface checks every reference against
	 * it.
	 */
	private int numVertices;

	/**
	 * Returns the count from the kids line, or -1 when the file ends first. Because lines come
	 * from the shared reader, on return the stream sits just after the kids line, where the
	 * children begin.
	 */
	private int readObject(Model model, Mesh mesh) throws IOException {
		int numKids = -1;
		boolean hasKids = false;
		VertexData vertexData = null;
		final FaceStorage faceStorage = new FaceStorage();

		String texture = null;
		float uTile = 1f, vTile = 1f;

		for (String line;(line = reader.readLine()) != null;) {
			final StringTokenizer tok = new StringTokenizer(line);
			final String token = tok.nextToken();
			if (token.equals("name")) mesh.name = ModelReaderSettings.materialName(tok.nextToken());
			else if (token.equals("data")) continue;
			else if (token.equals("texture")) texture = tok.nextToken();
			else if (token.equals("texrep")) {
				uTile = ParserUtils.parseFloat(tok.nextToken());
				vTile = ParserUtils.parseFloat(tok.nextToken());
			}
			else if (token.equals("rot")) {
				// Creates the transform on first use, so rot and loc can come in either order.
				if (mesh.getTransforms() == null) mesh.transform(new Transform());
				final Transform t = mesh.getTransforms().getValueAt(0);
				final Mat4x4 m = new Mat4x4(ParserUtils.parseFloat(tok.nextToken()), ParserUtils.parseFloat(tok
					.nextToken()), ParserUtils.parseFloat(tok.nextToken()), 0, ParserUtils.parseFloat(tok
					.nextToken()), ParserUtils.parseFloat(tok.nextToken()), ParserUtils.parseFloat(tok.nextToken()), 0,
					ParserUtils.parseFloat(tok.nextToken()), ParserUtils.parseFloat(tok.nextToken()), ParserUtils
						.parseFloat(tok.nextToken()), 0, 0, 0, 0, 1);
				// The current position is read out and written back into the new matrix, so a loc
				// line before rot is kept. The nine values fill the upper 3x3, and the last row
				// and column hold 0, 0, 0, 1.
				final Vec3 loc = new Vec3();
				t.getPosition(loc);
				m.setTranslationWorld(loc);
				t.setMatrix(m);

			} else if (token.equals("loc")) {
				if (mesh.getTransforms() == null) mesh.transform(new Transform());
				mesh.getTransforms().getValueAt(0).setPosition(new Vec3(ParserUtils.parseFloat(tok.nextToken()), ParserUtils
					.parseFloat(tok.nextToken()), ParserUtils.parseFloat(tok.nextToken())));

			} else if (token.equals("url")) continue;
			else if (token.equals("numvert")) {
				final int numVerts = ParserUtils.parseInt(tok.nextToken());
				// Rejects negative counts; each following line must hold three floats.
				if (numVerts < 0) throw new IOException("Invalid vertex count: " + numVerts);
				if (vertexData == null) vertexData = new VertexData();
				vertexData.positions = new Vec3Array(numVerts);
				numVertices = numVerts;
				final Vec3 vertex = new Vec3();
				for (int i = 0; i < numVerts; i++) {
					line = reader.readLine();
					final StringTokenizer vtok = new StringTokenizer(line);
					vertex.set(ParserUtils.parseFloat(vtok.nextToken()), ParserUtils.parseFloat(vtok.nextToken()),
						ParserUtils.parseFloat(vtok.nextToken()));
					vertexData.positions.set(i, vertex);
				}
			} else if (token.equals("numsurf")) {
				final int numFaces = ParserUtils.parseInt(tok.nextToken());
				// The upper bound keeps numFaces * 3, the initial capacity sized for triangles,
				// from overflowing: 715827882 * 3 = 2147483646 still fits in an int.
				if (numFaces < 0 || numFaces > Integer.MAX_VALUE / 3)
					throw new IOException("Invalid surface count: " + numFaces);
				// Surfaces index into the positions, so numvert must come first; this also ensures
				// numVertices belongs to the current object.
				if (vertexData == null || vertexData.positions == null)
					throw new IOException("Surfaces defined before vertices");
				// One texture coordinate is appended per reference across all surfaces, so a
				// reference's tex index is its position in this list.
				final Array<Vec2> array = new Array<Vec2>(numFaces * 3);
				for (int i = 0; i < numFaces; i++)
					readSurface(faceStorage, array, vertexData.positions);
				if(vertexData == null) vertexData = new VertexData();
				// Each numsurf line replaces the object's texture coordinates.
				vertexData.texCoords = new Vec2Array(array.size());
				vertexData.texCoords.setElements(array);
			} else if (token.equals("kids")) {
				numKids = ParserUtils.parseInt(tok.nextToken());
				hasKids = true;
				break;
			}
		}

		// Default resolves to SmoothAngle when a positive angle is configured, and to PerVertex
		// otherwise.
		LightingMode sm = settings.lighting;
		if (sm == LightingMode.Default) {
			if (settings.lightingSmoothAngle > 0f)
				sm = LightingMode.SmoothAngle;
			else
				sm = LightingMode.PerVertex;
		}
		final GeometryIndexed geom = new GeometryIndexed(sm, true);
		geom.setFaces(faceStorage);
		// at end of file without a "kids" line only the plain smooth angle mode gets its angle
		if (sm == LightingMode.SmoothAngle || (hasKids && sm == LightingMode.SmoothGroupAndAngle))
			geom.setSmoothAngle(settings.lightingSmoothAngle);
		geom.fillGeometry(mesh, vertexData);

		// the texture is only applied when the object ends with its "kids" line
		if (hasKids && texture != null) {
			// Each geometry gets its own copy of its material, or a new one, carrying a diffuse
			// map with the texrep tiling. The copy is appended to the model, and the material
			// count taken before addMaterial becomes the geometry's new key.
			for (final GeometryData geo : mesh.getGeometries()) {
				final MaterialStandard matStd;
				final MaterialStandard mat = (MaterialStandard) model.getMaterial(geo.getMaterialKey());
				if (mat != null)
					matStd = mat.clone();
				else
					matStd = new MaterialStandard();
				final Map diff = new Map(Map.MapType.Diffuse);
				diff.setTexture(model.assets, settings.textureName(texture));
				diff.uTile = uTile;
				diff.vTile = vTile;
				matStd.getSurfaceDefault().getMapList().put(diff);
				geo.setMaterialKey(model.getNumMaterials());
				model.addMaterial(matStd);
			}
		}
		return numKids;
	}

	/**
	 * numParents counts the OBJECT lines still owed to this level. The top level passes
	 * Integer.MAX_VALUE and runs to the end of the file, while a child level returns after its
	 * kids count. MATERIAL lines are appended in file order, which is the order of the mat indices
	 * that readSurface uses as face storage keys.
	 */
	private void readObjects(Model model, Array<Mesh> parentList, int numParents) throws IOException {
		for (String line;(line = reader.readLine()) != null;) {
			StringTokenizer tok = new StringTokenizer(line);
			final String token = tok.nextToken();
			if (token.equals("MATERIAL")) {
				String name = tok.nextToken().replace("\"", "");
				MaterialStandard mat = new MaterialStandard(name);
				SurfaceStandard ss = mat.getSurfaceDefault();
				// Each skipped token is the label before the values that follow, so the line
				// layout must be exact or a label would be parsed as a number.
				tok.nextToken();
				ss.diffuse.set(ParserUtils.parseFloat(tok.nextToken()), ParserUtils.parseFloat(tok.nextToken()), ParserUtils.parseFloat(tok.nextToken()));
				tok.nextToken();
				ss.ambient.set(ParserUtils.parseFloat(tok.nextToken()), ParserUtils.parseFloat(tok.nextToken()), ParserUtils.parseFloat(tok.nextToken()));
				tok.nextToken();
				ss.emission.set(ParserUtils.parseFloat(tok.nextToken()), ParserUtils.parseFloat(tok.nextToken()), ParserUtils.parseFloat(tok.nextToken()));
				tok.nextToken();
				ss.specular.set(ParserUtils.parseFloat(tok.nextToken()), ParserUtils.parseFloat(tok.nextToken()), ParserUtils.parseFloat(tok.nextToken()));
				tok.nextToken();
				ss.setShininess(ParserUtils.parseFloat(tok.nextToken()));
				tok.nextToken();
				ss.setTransparency(ParserUtils.parseFloat(tok.nextToken()));
				model.addMaterial(mat);
			} else if (token.equals("OBJECT")) {
				final String type = tok.nextToken();
				final Mesh mesh = new Mesh();
				// Children start right after the kids line, so readObject must stop there before
				// the recursion below reads them.
				final int numKids = readObject(model, mesh);
				if (mesh.name == null)
					if(type.equals("world")) mesh.name = "world";
					else if(type.equals("group")) mesh.name = "group";
					else if(type.equals("poly")) mesh.name = "poly";
					else mesh.name = "unknown";
				parentList.add(mesh);
				if (numKids > 0)
					readObjects(model, mesh.getChilds(), numKids);
				// Decremented only for OBJECT lines at this level. For kids 2, the nested call
				// returns after its second child object, however many MATERIAL lines or
				// grandchildren come in between.
				if (--numParents <= 0) break;
			}
		}
	}

	/**
	 * Expects three header lines (SURF, mat, refs), followed by one line per reference holding a
	 * vertex index and a u v pair.
	 */
	private void readSurface(FaceStorage faceStorage, Array<Vec2> texCoordMap, Vec3Array vertices) throws IOException {
		String line = reader.readLine();
		StringTokenizer tok = new StringTokenizer(line);
		tok.nextToken(); // SURF
		tok.nextToken(); // flags
		line = reader.readLine();
		tok = new StringTokenizer(line);
		tok.nextToken(); // "mat"
		final int matIndex = ParserUtils.parseInt(tok.nextToken());
		line = reader.readLine();
		tok = new StringTokenizer(line);
		tok.nextToken(); // "refs"
		final int numRefs = ParserUtils.parseInt(tok.nextToken());
		if (numRefs < 0) throw new IOException("Invalid reference count: " + numRefs);
		final VertexIndexed[] vertices_ = new VertexIndexed[numRefs];
		for (int i = 0; i < numRefs; i++) {
			line = reader.readLine();
			tok = new StringTokenizer(line);
			final int vertexIndex = ParserUtils.parseInt(tok.nextToken());
			// Checks each index against the current object's vertex count before triangulation
			// fetches its position.
			if (vertexIndex < 0 || vertexIndex >= numVertices)
				throw new IOException("Invalid vertex index: " + vertexIndex);
			final Vec2 texCoord = new Vec2(ParserUtils.parseFloat(tok.nextToken()), ParserUtils.parseFloat(tok.nextToken()));
			texCoordMap.add(texCoord);
			int texIndex = texCoordMap.size()-1;
			vertices_[i] = new VertexIndexed(vertexIndex, texIndex, -1, -1, -1, -1);
		}
		// Surfaces with fewer than three references yield no faces and are dropped. The surviving
		// faces all go into smooth group 1, stored under the raw mat index.
		final FaceIndexed[] faces = Triangulation.triangulate(vertices_, vertices);
		if (faces.length > 0) {
			final Array<FaceIndexed> list = faceStorage.getStorage(matIndex);
			for (final FaceIndexed f : faces) {
				f.setSmoothGroups(1);
				list.add(f);
			}
		}
	}

	@Override
	public final boolean isSupported(ModelReaderSettings settings) {
		// Matches the extension "ac" regardless of case.
		return "ac".equalsIgnoreCase(settings.getFormatExtension());
	}

	@Override
	public final void read(final Model model, final ModelReaderSettings config) throws IOException {
		// Stored before any parsing, because readObject reads the lighting and texture settings
		// through this field.
		settings = config;
		final Stream stream = config.stream;
		model.name = config.getId();
		config.registerPath(model.assets, stream.getLocation());
		reader = new BufferedReader(new InputStreamReader(stream.open()));
		config.fireStreamAccess_(stream);
		try {
			// read file information
			if (!reader.readLine().startsWith("AC3D")) throw new IOException("Wrong header");

			// read materials and objects
			readObjects(model, model.getMeshes(), Integer.MAX_VALUE);

		} finally {
			// Closes the stream and drops the reader even on failure. postProcess and the clearing
			// of settings run only after a successful parse.
			stream.close();
			reader = null;
		}
		config.postProcess(model);
		settings = null;
	}
}
