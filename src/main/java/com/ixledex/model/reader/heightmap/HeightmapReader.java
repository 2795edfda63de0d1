/*
 * Builds a terrain mesh from an image. Each pixel becomes one vertex, and its height is the low
 * byte of channel 0 scaled by heightmapHeight/255. read decodes the image and splits the pixel
 * grid into chunks whose face count stays near heightmapOctreeMaxFaces. createChunk then
 * triangulates each chunk into two triangles per pixel quad. When lighting is on, face normals are
 * summed into vertices, and vertices on the seams shared by neighbouring chunks exchange their
 * sums before normalisation, so both sides match. The chunk size and count fields are set in read
 * and used by the helpers, so those helpers rely on read having set them first.
 */
package com.ixledex.model.reader.heightmap;

import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.Face;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureIO;

import java.io.IOException;

/** Heightmap terrain model loader.
 * 
 */
public final class HeightmapReader implements IModelReader {
	/**
	 * Both flags start false; read resets them from the settings on every call.
	 */
	public HeightmapReader() {
		super();
		
		hasTexture = false;
		hasLighting = false;
	}
	
	@Override
	public final boolean isSupported(final ModelReaderSettings settings) {
		// Accepts any stream TextureIO reports as readable, with no extension check.
		return TextureIO.get().isReadSupported(settings.stream);
	}

	@Override
	public final void read(final Model model, final ModelReaderSettings settings) throws IOException {
		Stream stream = settings.stream;
		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());

		// These flags decide whether createChunk allocates texCoords and normals arrays, and
		// whether seam averaging runs.
		hasTexture = settings.textureStream != null;
		hasLighting = settings.lighting != LightingMode.None;
		
		final ITexture texture = TextureIO.get().readTexture(stream);
		if (texture == null)
			throw new IOException("Not an image: " + stream.getPath());
		settings.fireStreamAccess_(stream);

		final float heightmapGridWidth = settings.heightmapGridWidth;
		final float heightmapGridDepth = settings.heightmapGridDepth;
		final int heightmapOctreeMaxFaces = settings.heightmapOctreeMaxFaces;
		
		final int texWidth = texture.getWidth();
		final int texHeight = texture.getHeight();
		
		// calc number of chunks
		if (heightmapOctreeMaxFaces > 0) { // chunk size limited by max faces
			// Picks a chunk size so that chunkSizeX*chunkSizeZ quads times two triangles is about
			// the face limit. For example, with a limit of 8192 and equal grid spacing (s = 1),
			// chunkSizeX = sqrt(4096) = 64 and chunkSizeZ = 64, which gives 64*64*2 = 8192 faces.
			final float s = heightmapGridWidth / heightmapGridDepth;
			
			chunkSizeX = (int)(MathFunc.sqrt(heightmapOctreeMaxFaces * s / 2.0f));
			chunkSizeZ = (int)(chunkSizeX / s);
			
			// The counts are rounded, so the last chunk absorbs the remainder. With chunkSizeX 64,
			// a 289-pixel-wide image gives round(288/64 = 4.5) = 5 chunks, and the last one spans
			// 289-256 = 33 vertices. A 270-wide image gives 4 chunks, the last spanning 78
			// vertices. The count is never below 1.
			chunkCountX = Math.max(1, Math.round((float)(texWidth - 1) / chunkSizeX));
			chunkCountZ = Math.max(1, Math.round((float)(texHeight - 1) / chunkSizeZ));
		} else {
			// With no face limit, a single chunk covers the whole image, so there is one quad
			// fewer than pixels on each axis.
			chunkSizeX = texWidth - 1;
			chunkSizeZ = texHeight - 1;
			
			chunkCountX = 1;
			chunkCountZ = 1;
		}
		
		// create chunks
		final GeometryData[] chunks = new GeometryData[chunkCountX * chunkCountZ];
		
		// Chunks are stored row-major, at index cz*chunkCountX+cx, which is the layout the
		// seam-averaging helpers index into.
		for (int cz = 0, ci = 0; cz < chunkCountZ; cz++)
			for (int cx = 0; cx < chunkCountX; cx++, ci++)
				chunks[ci] = createChunk(texture, settings, cx, cz);

		// average seam normals
		if (hasLighting) {
			for (int cz = 0; cz < chunkCountZ; cz++)
				for (int cx = 0; cx < chunkCountX - 1; cx++)
					averageSeamNormalsX(texWidth, texHeight, chunks, cx, cz);

			// The Z pass runs after the X pass, so it exchanges sums that already include the X
			// neighbours. A corner vertex shared by four chunks therefore ends with all four
			// chunks' sums.
			for (int cz = 0; cz < chunkCountZ - 1; cz++)
				for (int cx = 0; cx < chunkCountX; cx++)
					averageSeamNormalsZ(texWidth, texHeight, chunks, cx, cz);

			// Normals are accumulated unnormalised in createChunk and made unit length only here,
			// after the seams have been merged.
			for (GeometryData chunk: chunks) {
				final Vec3Array normals = chunk.getVertices().normals;
				for (int i = 0; i < normals.length; i++) {
					normals.normalize(i);					
				}
			}
		}

		// create material & group
		model.addMaterial(new MaterialStandard());
		
		// create mesh
		final Mesh mesh = new Mesh();
		mesh.name = "heightmap";
		
		// add geometry
		for (GeometryData c: chunks) {
			if (hasLighting) {
				final Vec3Array normals = c.getVertices().normals;
				for (int i = 0; i < normals.length; i++) {
					normals.normalize(i);					
				}
			}
			
			mesh.addGeometry(c);
		}
		
		model.getMeshes().add(mesh);
		
		// enable backface culling
		model.setCullBackFace(true, true);
		
		// add texture map
		if (hasTexture) {
			final Map tex = new Map(Map.MapType.Diffuse);
			tex.setTexture(model.assets, settings.textureName(settings.textureStream.getName()));
			
			if (settings.textureStream != null) {
				model.assets.getTextureFinder().addFolder(settings.textureStream.getLocation());
			}
			
			// The diffuse map goes on the last material, which is the MaterialStandard added
			// above.
			model.getMaterial(model.getNumMaterials()-1).getSurfaceDefault().getMapList().put(tex);
		}
		
		settings.postProcess(model);
	}
	/**
	 * Gives the vertex count, not the quad count. Interior chunks hold chunkSizeX+1 columns, so
	 * neighbours share their edge column, and the last chunk takes whatever is left. For texWidth
	 * 257 with chunkSizeX 64, chunks 0 to 2 get 65 and chunk 3 gets 257-192 = 65.
	 */
	private int getChunkWidth(final int texWidth, final int cx) {
		return cx == chunkCountX - 1 ? texWidth - cx * chunkSizeX : chunkSizeX + 1;
	}
	private int getChunkDepth(final int texHeight, final int cz) {
		return cz == chunkCountZ - 1 ? texHeight - cz * chunkSizeZ : chunkSizeZ + 1;
	}
	private GeometryData createChunk(final ITexture texture, final ModelReaderSettings settings, final int cx, final int cz) {
		final Vec3 position = new Vec3();
		final Vec2 texcoord = new Vec2();
		final Vec3 normal = new Vec3();		
		final Face face = new Face();
		
		final int texWidth = texture.getWidth();
		final int texHeight = texture.getHeight();
		
		final float heightmapHeight = settings.heightmapHeight;
		final float heightmapGridWidth = settings.heightmapGridWidth;
		final float heightmapGridDepth = settings.heightmapGridDepth;
		
		// The pixel origin of the chunk. Chunk cx starts at the same column where chunk cx-1 ends,
		// which is why its left column duplicates the previous chunk's right column.
		final int ox = cx * chunkSizeX;
		final int oz = cz * chunkSizeZ;
		
		int chunkWidth = chunkSizeX + 1;
		int chunkDepth = chunkSizeZ + 1;
		
		if (cx == chunkCountX - 1) chunkWidth = texWidth - ox;
		if (cz == chunkCountZ - 1) chunkDepth = texHeight - oz;
		
		// allocate vertices
		final VertexData v = new VertexData();
		v.positions = new Vec3Array(chunkWidth * chunkDepth);
		
		if (hasTexture) 
			v.texCoords = new Vec2Array(chunkWidth * chunkDepth);
		
		if (hasLighting)
			v.normals = new Vec3Array(chunkWidth * chunkDepth);
		
		// create vertices
		for (int i = 0, z = oz; z < oz + chunkDepth; z++) {
			// The image row is flipped (texHeight-1-z), so image row 0 becomes the largest z. The
			// & 0xFF maps the height to 0..255, so 255 gives heightmapHeight and 128 gives about
			// 0.502*heightmapHeight.
			for (int x = ox; x < ox + chunkWidth; x++, i++) {
				// position
				position.set( x * heightmapGridWidth,
							((int)texture.getChannel(0, 0, 0, x, texHeight - 1 - z, 0) & 0xFF) * heightmapHeight / 255f,
							z * heightmapGridDepth );
				
				v.positions.set(i, position);
				
				// texcoord
				if (hasTexture) {
					// U divides by texWidth rather than texWidth-1, so the last column gets
					// (texWidth-1)/texWidth. V is flipped to match the flipped row.
					texcoord.set((float) x / texWidth, 1.0f - (float) z / texHeight);
					v.texCoords.set(i, texcoord);
				}
			}
		}
		
		// create faces
		final int numQuads = (chunkWidth - 1) * (chunkDepth - 1);
		// Two triangles per quad; i advances by two in each inner iteration, so the array is
		// filled exactly.
		final Faces faces = new Faces(2 * numQuads);
		
		for (int i = 0, z = 0; z < chunkDepth - 1; z++) {
			for (int x = 0; x < chunkWidth - 1; x++) {
				// Indices are local to the chunk in row-major order, so adding chunkWidth moves
				// one vertex row further in z.
				int idx = z * chunkWidth + x;
				
				int topLeft     = idx;
				int bottomLeft  = topLeft + chunkWidth;
				int topRight    = topLeft + 1;
				int bottomRight = topLeft + 1 + chunkWidth;
				
				face.set(topLeft, bottomLeft, topRight);
				faces.set(i++, face);
				
				face.set(bottomLeft, bottomRight, topRight);
				faces.set(i++, face);
				
				// compute normals
	            if (hasLighting) {
	            	// normal 0
	                computeFaceNormal(v.positions, topLeft, bottomLeft, topRight, normal);
	                
	                // Each unit face normal is added to its three corners, so every vertex sums
	                // the normals of all the triangles that touch it.
	                v.normals.add(topLeft, normal);
		            v.normals.add(bottomLeft, normal);
		            v.normals.add(topRight, normal);
		            
		            // normal 1
	                computeFaceNormal(v.positions, bottomLeft, bottomRight, topRight, normal);
	                
	                v.normals.add(bottomLeft, normal);
		            v.normals.add(bottomRight, normal);
		            v.normals.add(topRight, normal);
	            }
			}
		}
		
		return new GeometryData(new FaceData(faces, v), 0);
	}
	/**
	 * The right column of chunk cx (x = w1-1) and the left column of chunk cx+1 (x = 0) are the
	 * same pixels. Both chunks share cz, so they have the same depth.
	 */
	private void averageSeamNormalsX(final int texWidth, final int texHeight, final GeometryData[] chunks, 
									 final int cx, final int cz) {
		final GeometryData c1 = chunks[cz * chunkCountX + cx];
		final GeometryData c2 = chunks[cz * chunkCountX + (cx + 1)];

		final Vec3 n1 = new Vec3();
		final Vec3 n2 = new Vec3();
		
		final int w1 = getChunkWidth(texWidth, cx), w2 = getChunkWidth(texWidth, cx + 1);
		final int depth = getChunkDepth(texHeight, cz);

		final Vec3Array normals1 = c1.getVertices().normals;
		final Vec3Array normals2 = c2.getVertices().normals;
		
		for (int z = 0; z < depth; z++) {
			int i1 = z * w1 + (w1 - 1);
			int i2 = z * w2;
			
			// average
			normals1.get(i1, n1);
			// Both values are read before either add, so each side gains the other's original sum
			// and the two end up equal.
			normals2.get(i2, n2);
			
			normals1.add(i1, n2);
			normals2.add(i2, n1);
		}
	}
	/**
	 * The Z-direction counterpart: the bottom row of chunk cz (row d1-1) and the top row of chunk
	 * cz+1 (row 0) hold the same pixels. Both chunks share cx, so they have the same width.
	 */
	private void averageSeamNormalsZ(final int texWidth, final int texHeight, final GeometryData[] chunks, 
									 final int cx, final int cz) {
		final GeometryData c1 = chunks[cz * chunkCountX + cx];
		final GeometryData c2 = chunks[(cz + 1) * chunkCountX + cx];
		
		final Vec3 n1 = new Vec3();
		final Vec3 n2 = new Vec3();
		
		final int width = getChunkWidth(texWidth, cx);
		final int d1 = getChunkDepth(texHeight, cz);
		
		final Vec3Array normals1 = c1.getVertices().normals;
		final Vec3Array normals2 = c2.getVertices().normals;
		
		for (int x = 0; x < width; x++) {
			int i1 = (d1 - 1) * width + x;
			int i2 = x;
			
			// average
			normals1.get(i1, n1);
			normals2.get(i2, n2);
			
			normals1.add(i1, n2);
			normals2.add(i2, n1);
		}
	}
	/**
	 * Crosses the differences between vertex A and vertices B and C, then normalises. It reuses
	 * the instance scratch vectors instead of allocating per face.
	 */
	private final void computeFaceNormal(final Vec3Array positions, final int i1, final int i2, final int i3, final Vec3 normal) {
		positions.get(i1, tempPosA);
		positions.get(i2, tempPosB);
		positions.get(i3, tempPosC);
        tempEdgeA.subtract(tempPosA, tempPosB);
        tempEdgeB.subtract(tempPosA, tempPosC);
        normal.cross(tempEdgeA, tempEdgeB);
        normal.normalize();
    }
	
	private final Vec3 tempPosA = new Vec3();
	private final Vec3 tempPosB = new Vec3();
	private final Vec3 tempPosC = new Vec3();
	private final Vec3 tempEdgeA = new Vec3();
	private final Vec3 tempEdgeB = new Vec3();
	
	/* Fields */
	private int chunkSizeX, chunkSizeZ;
	/**
	 * Set in read and reused by every chunk helper for index and size arithmetic.
	 */
	private int chunkCountX, chunkCountZ;
	private boolean hasTexture;
	private boolean hasLighting;
}
