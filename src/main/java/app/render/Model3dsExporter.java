package app.render;

import com.ixledex.IxleDex;
import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyRange;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.material.IMaterial;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color3;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.model.Face;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.TreeSet;

import app.render.BinaryWriter.Chunk;

public class Model3dsExporter {
	/**
	 * One written mesh node. It holds its depth-first index, its parent's index (-1 for a model's
	 * top-level meshes), and whether geometry was written for it.
	 */
	static final class MeshEntry {
		Mesh mesh;

		int index;

		int parentIndex;

		boolean hasGeometry;

		MeshEntry(Mesh mesh, int index, int parentIndex, boolean hasGeometry) {
			this.mesh = mesh;
			this.index = index;
			this.parentIndex = parentIndex;
			this.hasGeometry = hasGeometry;
		}
	}

	private static String emptyMaterialName = "";
	/**
	 * Must be set before any write method is called, because every chunk goes through it.
	 */
	public BinaryWriter writer = null;

	private int writeMesh(Model model, Mesh mesh, boolean skipTransform, Mat4x4 parentTransform, Array<MeshEntry> meshEntries,
			int nextIndex, int parentIndex, Chunk model3dsChunk) throws IOException {
		// Combines the ancestors' transform with this mesh's local transform and is passed down as
		// the parent transform of the children.
		Mat4x4 worldTransform = Transform.multiply(new Mat4x4(), parentTransform, mesh.getTransform(new Transform()));
		// True when the mesh has geometry. Meshes without geometry are written under the name
		// "$$$DUMMY" with no triangle chunk, but still get an entry and an index.
		boolean hasGeometry = mesh.getNumGeometries() > 0;

		final Chunk C_MESH = new Chunk(0x4000);
		writer.beginChunk(C_MESH);
		writer.writeString(C_MESH, hasGeometry ? shortenName(mesh.toString()) : "$$$DUMMY");
		if (hasGeometry) {
			Chunk C_MESH_TRI = new Chunk(0x4100);
			writer.beginChunk(C_MESH_TRI);
			int vertices = 0;
			int np = 0;
			{
				{
					// TRIANGLES LIST
					Chunk TRIANGLES_LIST = new Chunk(0x4110);

					Vec3 p = new Vec3(), p1 = new Vec3(), p2 = new Vec3();
					writer.beginChunk(TRIANGLES_LIST);
					{
						for (GeometryData geo : mesh.getGeometries()) {
							VertexData vd = geo.getVertexDataRange().getPrevious();
							vertices += vd.positions.length;
							if (vd.texCoords != null) {
								np += vd.texCoords.length;
							}
						}
						// The total vertex count across all geometries must come before any
						// position data, so it is summed in a separate first pass.
						writer.writeShort(TRIANGLES_LIST, vertices);

						for (GeometryData geo : mesh.getGeometries()) {
							KeyRange<VertexData> vdr = geo.getVertexDataRange();
							VertexData vd1 = vdr.getPrevious();
							VertexData vd2 = vdr.getNext();
							float time = vdr.getT();
							for (int i = 0; i < vd1.positions.length; i++) {
								// Interpolates between the previous and next vertex data at t.
								// With no next data, the previous data is used as it is.
								if (vd2 != null) {
									p.interpolate(vd1.positions.get(i, p1), vd2.positions.get(i, p2), time);
								} else
									vd1.positions.get(i, p);
								// Positions take the ancestors' transform and this mesh's own
								// (worldTransform).
								if (!skipTransform) {
									worldTransform.multiply(p, p);
								}
								// When the engine option is set, axes are written as (x, -z, y).
								if (IxleDex.get().isWriter3dsSwapPosition()) {
									writer.writeFloat(TRIANGLES_LIST, p.x);
									writer.writeFloat(TRIANGLES_LIST, -p.z);
									writer.writeFloat(TRIANGLES_LIST, p.y);
								} else {
									writer.writeFloat(TRIANGLES_LIST, p.x);
									writer.writeFloat(TRIANGLES_LIST, p.y);
									writer.writeFloat(TRIANGLES_LIST, p.z);
								}
							}
						}
					}
					writer.endChunk(TRIANGLES_LIST);
					BinaryWriter.accumulate(C_MESH_TRI, TRIANGLES_LIST);
				}
				{
					// identity matrix, written as four rows of three values
					Chunk C_MATRIX = new Chunk(0x4160);
					writer.beginChunk(C_MATRIX);
					{
						Mat4x4 mat4 = Mat4x4.identity();
						for (int row = 0; row < 4; row++) {
							// Writes the first three values of each 4-wide row. For the identity
							// this gives 1,0,0 / 0,1,0 / 0,0,1 / 0,0,0.
							writer.writeFloat(C_MATRIX, mat4.m[row * 4]);
							writer.writeFloat(C_MATRIX, mat4.m[row * 4 + 1]);
							writer.writeFloat(C_MATRIX, mat4.m[row * 4 + 2]);
						}
					}
					writer.endChunk(C_MATRIX);
					BinaryWriter.accumulate(C_MESH_TRI, C_MATRIX);
				}
				{
					// TEXTURE COORDS
					if (np > 0) {

						Chunk C_TEX_VERTS = new Chunk(0x4140);
						Vec2 tex0 = new Vec2(), tex1 = new Vec2();
						Face tri = new Face();

						// Coordinates are filled through face indices, so a vertex that no face
						// references keeps the array's initial value. The chunk is skipped
						// entirely when no geometry has texture coordinates.
						Vec2Array texCoords = new Vec2Array(vertices);
						int offset = 0;

						for (GeometryData geo : mesh.getGeometries()) {
							KeyRange<VertexData> vdr = geo.getVertexDataRange();
							VertexData vd1 = vdr.getPrevious();
							VertexData vd2 = vdr.getNext();
							float time = vdr.getT();

							Faces faces = geo.getFaceData().faces;

							for (int f = 0; vd1.texCoords != null && f < faces.getNumFaces(); f++) {
								faces.get(f, tri);
								for (int v = 0; v < 3; v++) {
									int index = tri.getIndice(v);
									Vec2 coord = vd1.texCoords.get(index, tex0);
									if (vd2 != null)
										coord.interpolate(coord, vd2.texCoords.get(index, tex1), time);
									texCoords.set(offset + index, coord);
								}
							}
							offset += vd1.positions.length;
						}
						writer.beginChunk(C_TEX_VERTS);
						{
							// NUM VECTOR
							writer.writeShort(C_TEX_VERTS, vertices);

							for (int i = 0; i < vertices; i++) {
								Vec2 coord = texCoords.get(i, tex0);
								writer.writeFloat(C_TEX_VERTS, coord.x);
								writer.writeFloat(C_TEX_VERTS, coord.y);
							}
							writer.endChunk(C_TEX_VERTS);
							BinaryWriter.accumulate(C_MESH_TRI, C_TEX_VERTS);
						}
					}
				}
				{
					// FACES List
					Chunk C_FACES_list = new Chunk(0x4120);
					writer.beginChunk(C_FACES_list);
					{
						int faceCount = 0;
						for (GeometryData geo : mesh.getGeometries())
							faceCount += geo.getFaceData().faces.getNumFaces();
						// The face count for all geometries comes before the faces, and the
						// per-material groups follow inside the same chunk.
						writer.writeShort(C_FACES_list, faceCount);
						Face tri = new Face();
						int offset = 0;
						for (GeometryData geo : mesh.getGeometries()) {
							Faces faces = geo.getFaceData().faces;
							for (int j = 0; j < faces.getNumFaces(); j++) {
								faces.get(j, tri);
								for (int v = 0; v < 3; v++) {
									int index = offset + tri.getIndice(v);
									// Face indices are stored as unsigned 16-bit values, so
									// anything above 65535 aborts the export.
									if (index > 65535)
										throw new RuntimeException("Too much faces. Contact support.");
									writer.writeShort(C_FACES_list, index);
								}
								// 0x5 | 0x2 = 0x7 is written as the flag word of every face.
								writer.writeShort(C_FACES_list, 0x5 | 0x2); // visible faces
							}
							offset += geo.getVertexDataRange().getPrevious().positions.length;
						}

						writeMeshFaces(model, mesh, C_FACES_list);
					}
					writer.endChunk(C_FACES_list);
					BinaryWriter.accumulate(C_MESH_TRI, C_FACES_list);
				}
			}
			writer.endChunk(C_MESH_TRI);
			BinaryWriter.accumulate(C_MESH, C_MESH_TRI);
		}
		writer.endChunk(C_MESH);
		BinaryWriter.accumulate(model3dsChunk, C_MESH);

		meshEntries.add(new MeshEntry(mesh, nextIndex, parentIndex, hasGeometry));

		// Indices are handed out depth-first in pre-order, and the return value is the next free
		// index after this mesh and all its descendants. For example, mesh 0 with two childless
		// children numbers them 1 and 2 and returns 3.
		int childIndex = nextIndex + 1;
		for (final Mesh child : mesh.getChilds()) {
			childIndex = writeMesh(model, child, skipTransform, worldTransform, meshEntries, childIndex, nextIndex,
					model3dsChunk);
		}
		return childIndex;
	}

	private int writeModel(Model model, boolean skipTransform, Mat4x4 parentTransform, int nextIndex,
			Array<MeshEntry> meshEntries, Chunk model3dsChunk) throws IOException {
		// MESHS
		Transform transform = new Transform();
		model.getTransform(transform);
		Mat4x4 worldTransform = Transform.multiply(new Mat4x4(), parentTransform, transform);
		for (final Mesh mesh : model.getMeshes()) {
			nextIndex = writeMesh(model, mesh, skipTransform, worldTransform, meshEntries, nextIndex, -1, model3dsChunk);
		}
		for (final Model innerModel : model.getChilds()) {
			nextIndex = writeModel(innerModel, skipTransform, worldTransform, nextIndex, meshEntries, model3dsChunk);
		}

		return nextIndex;
	}

	private static String shortenName(String name) {
		// Brackets become underscores and the result is cut to at most 10 characters. For example,
		// "a[1][2]" becomes "a_1_2_".
		name = name.replace("][", "_").replace("[", "_").replace("]", "_");
		return name.length() > 10 ? name.substring(0, 10) : name;
	}

	private void writeFloatPercent(float value, Chunk parent) throws IOException {
		Chunk C_FLOAT_PERCENT = new Chunk(0x31);
		writer.beginChunk(C_FLOAT_PERCENT);
		{
			writer.writeFloat(C_FLOAT_PERCENT, value);
		}
		writer.endChunk(C_FLOAT_PERCENT);
		BinaryWriter.accumulate(parent, C_FLOAT_PERCENT);
	}

	private void writeAnimationTrack(Animation animation, MeshEntry meshEntry, Chunk parent)
			throws IOException {

		Chunk C_NODE_ID = new Chunk(0xB030);
		Chunk C_NODE_HEADER = new Chunk(0xB010);

		{
			writer.beginChunk(C_NODE_ID);
			{
				writer.writeShort(C_NODE_ID, meshEntry.index);
			}
			writer.endChunk(C_NODE_ID);
			BinaryWriter.accumulate(parent, C_NODE_ID);

			writer.beginChunk(C_NODE_HEADER);
			{
				String name = meshEntry.hasGeometry ? shortenName(meshEntry.mesh.toString()) : "$$$DUMMY";
				writer.writeString(C_NODE_HEADER, name);
				writer.writeShort(C_NODE_HEADER, 0);
				writer.writeShort(C_NODE_HEADER, 0);
				// A root node (parentIndex -1) is written as 65535.
				writer.writeShort(C_NODE_HEADER, meshEntry.parentIndex == -1 ? 65535 : meshEntry.parentIndex);
			}
			writer.endChunk(C_NODE_HEADER);
			BinaryWriter.accumulate(parent, C_NODE_HEADER);

			// instance name only for meshes with no geometry
			if (!meshEntry.hasGeometry) {
				Chunk C_INSTANCE_NAME_DUMMY = new Chunk(0xB011);
				writer.beginChunk(C_INSTANCE_NAME_DUMMY);
				{
					writer.writeString(C_INSTANCE_NAME_DUMMY, shortenName(meshEntry.mesh.toString()));
				}
				writer.endChunk(C_INSTANCE_NAME_DUMMY);
				BinaryWriter.accumulate(parent, C_INSTANCE_NAME_DUMMY);
			}

			final KeyFrame<Transform> keyframe = meshEntry.mesh.getTransforms();
			if (animation != null && keyframe != null) {

				KeyRange start = new KeyRange();
				KeyRange end = new KeyRange();
				keyframe.getKeyRange(start, animation.start);
				keyframe.getKeyRange(end, animation.end);
				// Counts every key from the one before animation.start to the one after
				// animation.end, inclusive. For example, previous ID 2 and next ID 5 give 4 keys
				// (2, 3, 4, 5).
				int numKeys = (end.getNextID() - start.getPreviousID()) + 1;
				Quat q = new Quat();
				Vec3 v = new Vec3();

				{
					Chunk C_POS_TRACK_TAG = new Chunk(0xB020);
					writer.beginChunk(C_POS_TRACK_TAG);
					{
						writer.writeShort(C_POS_TRACK_TAG, 0); // FLAG
						writer.writeShort(C_POS_TRACK_TAG, 0); // FLAG
						writer.writeShort(C_POS_TRACK_TAG, 0); // nul1
						writer.writeShort(C_POS_TRACK_TAG, 0); // nul1
						writer.writeShort(C_POS_TRACK_TAG, 0); // nul1

						writer.writeInt(C_POS_TRACK_TAG, numKeys);
						for (int i = 0; i < numKeys; i++) {
							KeyData<Transform> kd = meshEntry.mesh.getTransforms()
									.getIndex(start.getPreviousID() + i);
							Vec3 pos = kd.value.hasPosition() ? kd.value.getPosition(v) : Vec3.ZERO;
							// Frames run at 16 a second, as the reader reads them back.
							int frame = Math.round(kd.time * 16);
							writer.writeInt(C_POS_TRACK_TAG, frame);
							writer.writeShort(C_POS_TRACK_TAG, 0); // Flags
							writer.writeFloat(C_POS_TRACK_TAG, pos.x);
							writer.writeFloat(C_POS_TRACK_TAG, pos.y);
							writer.writeFloat(C_POS_TRACK_TAG, pos.z);
						}
					}
					writer.endChunk(C_POS_TRACK_TAG);
					BinaryWriter.accumulate(parent, C_POS_TRACK_TAG);
				}
				// SCALE
				{
					Chunk C_SCL_TRACK_TAG = new Chunk(0xB022);
					writer.beginChunk(C_SCL_TRACK_TAG);
					{
						writer.writeShort(C_SCL_TRACK_TAG, 0); // FLAG
						writer.writeShort(C_SCL_TRACK_TAG, 0); // FLAG
						writer.writeShort(C_SCL_TRACK_TAG, 0); // nul1
						writer.writeShort(C_SCL_TRACK_TAG, 0); // nul1
						writer.writeShort(C_SCL_TRACK_TAG, 0); // nul1

						writer.writeInt(C_SCL_TRACK_TAG, numKeys);
						for (int i = 0; i < numKeys; i++) {
							KeyData<Transform> kd = meshEntry.mesh.getTransforms()
									.getIndex(start.getPreviousID() + i);

							Vec3 sca = kd.value.hasScale() ? kd.value.getScale(v) : Vec3.ONE;

							int frame = Math.round(kd.time * 16);
							writer.writeInt(C_SCL_TRACK_TAG, frame);
							writer.writeShort(C_SCL_TRACK_TAG, 0); // Flags
							writer.writeFloat(C_SCL_TRACK_TAG, sca.x);
							writer.writeFloat(C_SCL_TRACK_TAG, sca.y);
							writer.writeFloat(C_SCL_TRACK_TAG, sca.z);
						}
					}
					writer.endChunk(C_SCL_TRACK_TAG);
					BinaryWriter.accumulate(parent, C_SCL_TRACK_TAG);
				}
				// ROTATION KF
				{
					Chunk C_ROT_TRACK_TAG = new Chunk(0xB021);
					writer.beginChunk(C_ROT_TRACK_TAG);
					{
						writer.writeShort(C_ROT_TRACK_TAG, 0); // FLAG
						writer.writeShort(C_ROT_TRACK_TAG, 0); // FLAG
						writer.writeShort(C_ROT_TRACK_TAG, 0); // nul1
						writer.writeShort(C_ROT_TRACK_TAG, 0); // nul1
						writer.writeShort(C_ROT_TRACK_TAG, 0); // nul1

						writer.writeInt(C_ROT_TRACK_TAG, numKeys);
						// Each rotation key is written relative to the previous key's orientation.
						// The first key carries its full orientation, and two keys closer than
						// 1e-5 give the identity.
						Quat before = null;
						for (int i = 0; i < numKeys; i++) {
							KeyData<Transform> kd = meshEntry.mesh.getTransforms()
									.getIndex(start.getPreviousID() + i);
							Quat orientation = kd.value.hasRotation() ? kd.value.getRotation(q) : new Quat();
							int frame = Math.round(kd.time * 16);
							// rotation relative to the previous key
							Quat angle = before != null
									? (orientation.distance(before) < 1e-5 ? new Quat()
											: orientation.clone().divide(orientation, before))
									: orientation.clone();
							before = orientation.clone();
							Vec3 axis = new Vec3();
							float rad = angle.getAxisAngle(axis);
							// Angles within ±0.001 rad, or any NaN from a degenerate quaternion,
							// are replaced by the identity's axis-angle, so the file never holds
							// NaN.
							if ((rad < 0.001f && rad > -0.001f) || Float.isNaN(axis.x) || Float.isNaN(axis.y)
									|| Float.isNaN(axis.z) || Float.isNaN(rad)) {
								rad = new Quat().getAxisAngle(axis);
							}
							writer.writeInt(C_ROT_TRACK_TAG, frame);
							writer.writeShort(C_ROT_TRACK_TAG, 0); // Flags
							// The angle is written negated, while the axis is written as returned.
							writer.writeFloat(C_ROT_TRACK_TAG, -rad);
							writer.writeFloat(C_ROT_TRACK_TAG, axis.x);
							writer.writeFloat(C_ROT_TRACK_TAG, axis.y);
							writer.writeFloat(C_ROT_TRACK_TAG, axis.z);
						}
					}
					writer.endChunk(C_ROT_TRACK_TAG);
					BinaryWriter.accumulate(parent, C_ROT_TRACK_TAG);
				}
			}
		}
	}

	private void writeColor(Color3 color, Chunk parent) throws IOException {
		Chunk C_COLOR = new Chunk(0x0010);
		writer.beginChunk(C_COLOR);
		{
			writer.writeFloat(C_COLOR, color.r);
			writer.writeFloat(C_COLOR, color.g);
			writer.writeFloat(C_COLOR, color.b);
		}
		writer.endChunk(C_COLOR);
		BinaryWriter.accumulate(parent, C_COLOR);
	}

	private void writeMeshFaces(Model model, Mesh mesh, Chunk C_FACES_list) throws IOException {

		Face tri = new Face();
		// The counter runs across all geometries, so each material group lists face numbers in the
		// combined face list written just before. For example, geometries with 4 and 2 faces give
		// groups 0..3 and 4..5.
		int indice = 0;
		for (GeometryData geo : mesh.getGeometries()) {
			Chunk C_FACES = new Chunk(0x4130);
			writer.beginChunk(C_FACES);
			{
				IMaterial mat = model.getMaterial(geo.getMaterialKey());
				// Only an exact MaterialStandard gets its name. Subclasses, other types and a
				// missing material fall back to emptyMaterialName.
				if (mat != null && mat.getClass() == MaterialStandard.class) {
					writer.writeString(C_FACES, mat.getName());
				} else
					writer.writeString(C_FACES, emptyMaterialName);

				writer.writeShort(C_FACES, geo.getFaceData().faces.getNumFaces());
				Faces faces = geo.getFaceData().faces;
				for (int j = 0; j < faces.getNumFaces(); j++) {
					faces.get(j, tri);
					writer.writeShort(C_FACES, indice++);
				}
			}
			writer.endChunk(C_FACES);
			BinaryWriter.accumulate(C_FACES_list, C_FACES);

		}

	}

	/**
	 * Returns true as soon as any entry has a parent (parentIndex other than -1). A null or empty
	 * array gives false.
	 */
	public static boolean hasRootMesh(Array<MeshEntry> meshEntries) {
		if (meshEntries != null) {
			for (final MeshEntry entry : meshEntries) {
				if (entry.parentIndex != -1) {
					return true;
				}
			}
		}
		return false;
	}

	public final Array<MeshEntry> writeMaterials(Model model, Chunk parent) throws IOException {
		// LIST MATERIALS
		for (int matID = 0; matID < model.getNumMaterials(); matID++) {
			MaterialStandard mat = model.getMaterial(matID);
			Chunk C_GLOBAL_MATERIAL = new Chunk(0xAFFF);
			writer.beginChunk(C_GLOBAL_MATERIAL);
			{
				SurfaceStandard surf = mat.getSurfaceDefault();

				Chunk MAT_NAME = new Chunk(0xA000);
				writer.beginChunk(MAT_NAME);
				{
					writer.writeString(MAT_NAME, mat.getName());
				}
				writer.endChunk(MAT_NAME);
				BinaryWriter.accumulate(C_GLOBAL_MATERIAL, MAT_NAME);

				{
					// AMBIENT COLOR
					Chunk MAT_AMB = new Chunk(0xA010);
					writer.beginChunk(MAT_AMB);
					writeColor(surf.ambient, MAT_AMB);
					writer.endChunk(MAT_AMB);
					BinaryWriter.accumulate(C_GLOBAL_MATERIAL, MAT_AMB);

					// DIFFUSE COLOR
					Chunk MAT_DIFF = new Chunk(0xA020);
					writer.beginChunk(MAT_DIFF);
					writeColor(surf.diffuse, MAT_DIFF);
					writer.endChunk(MAT_DIFF);
					BinaryWriter.accumulate(C_GLOBAL_MATERIAL, MAT_DIFF);

					// SPEC COLOR
					Chunk MAT_SPEC = new Chunk(0xA030);
					writer.beginChunk(MAT_SPEC);
					writeColor(surf.specular, MAT_SPEC);
					writer.endChunk(MAT_SPEC);
					BinaryWriter.accumulate(C_GLOBAL_MATERIAL, MAT_SPEC);

					// SHININESS PERCENT
					Chunk MAT_SHINE = new Chunk(0xA040);
					writer.beginChunk(MAT_SHINE);
					// Shininess is mapped onto 0..1 by dividing by 128. For example, 64 is written
					// as 0.5.
					writeFloatPercent(surf.getShininess() / 128f, MAT_SHINE);
					writer.endChunk(MAT_SHINE);
					BinaryWriter.accumulate(C_GLOBAL_MATERIAL, MAT_SHINE);

					// TRANSPARENCY PERCENT
					Chunk MAT_TRANSPARENCY = new Chunk(0xA050);
					writer.beginChunk(MAT_TRANSPARENCY);
					writeFloatPercent(surf.getTransparency(), MAT_TRANSPARENCY);
					writer.endChunk(MAT_TRANSPARENCY);
					BinaryWriter.accumulate(C_GLOBAL_MATERIAL, MAT_TRANSPARENCY);

					for (Map map : surf.getMapList()) {
						Chunk MAT_MAP = null;
						// Map types not listed here leave MAT_MAP null, and the map is skipped.
						switch (map.type) {
						case Diffuse:
							MAT_MAP = new Chunk(0xA200);
							break;
						case Diffuse2:
							MAT_MAP = new Chunk(0xA33A);
							break;
						case Specular:
							MAT_MAP = new Chunk(0xA204);
							break;
						case Height:
							MAT_MAP = new Chunk(0xA230);
							break;
						case Reflect:
							MAT_MAP = new Chunk(0xA220);
							break;
						case Opacity:
							MAT_MAP = new Chunk(0xA210);
							break;
						}
						if (MAT_MAP != null) {
							writer.beginChunk(MAT_MAP);
							{
								// TEXTURE %
								Chunk MAT_MAP_PERCENT = new Chunk(0x0030);
								writer.beginChunk(MAT_MAP_PERCENT);
								{
									writer.writeShort(MAT_MAP_PERCENT, 100);
								}
								writer.endChunk(MAT_MAP_PERCENT);
								BinaryWriter.accumulate(MAT_MAP, MAT_MAP_PERCENT);
								// MAP_FILENAME
								Chunk MAT_MAPNAME = new Chunk(0xA300);
								writer.beginChunk(MAT_MAPNAME);
								{
									// Map file names longer than 12 characters are refused with an
									// IOException.
									if (map.getTextureName().length() > 12)
										throw new IOException("3DS: map must be 12 length");
									writer.writeString(MAT_MAPNAME, map.getTextureName());
								}
								writer.endChunk(MAT_MAPNAME);
								BinaryWriter.accumulate(MAT_MAP, MAT_MAPNAME);

								if (map.uTile != 0) {
									Chunk MAT_MAP_USCALE = new Chunk(0xA354);
									writer.beginChunk(MAT_MAP_USCALE);
									{
										// Tiling is written as its reciprocal, so uTile 4 gives
										// 0.25. A zero tile skips the chunk, which avoids dividing
										// by zero.
										float val = 1f / map.uTile;
										writer.writeFloat(MAT_MAP_USCALE, val);
									}
									writer.endChunk(MAT_MAP_USCALE);
									BinaryWriter.accumulate(MAT_MAP, MAT_MAP_USCALE);
								}

								if (map.vTile != 0) {
									Chunk MAT_MAP_VSCALE = new Chunk(0xA356);
									writer.beginChunk(MAT_MAP_VSCALE);
									{
										float val = 1f / map.vTile;
										writer.writeFloat(MAT_MAP_VSCALE, val);
									}
									writer.endChunk(MAT_MAP_VSCALE);
									BinaryWriter.accumulate(MAT_MAP, MAT_MAP_VSCALE);
								}
								{
									Chunk MAT_MAP_UPOS = new Chunk(0xA358);
									writer.beginChunk(MAT_MAP_UPOS);
									{
										writer.writeFloat(MAT_MAP_UPOS, map.uOffset);
									}
									writer.endChunk(MAT_MAP_UPOS);
									BinaryWriter.accumulate(MAT_MAP, MAT_MAP_UPOS);

									Chunk MAT_MAP_VPOS = new Chunk(0xA35A);
									writer.beginChunk(MAT_MAP_VPOS);
									{
										writer.writeFloat(MAT_MAP_VPOS, map.vOffset);
									}
									writer.endChunk(MAT_MAP_VPOS);
									BinaryWriter.accumulate(MAT_MAP, MAT_MAP_VPOS);
								}
							}
							writer.endChunk(MAT_MAP);
							BinaryWriter.accumulate(C_GLOBAL_MATERIAL, MAT_MAP);
						}
					}
				}
			}
			writer.endChunk(C_GLOBAL_MATERIAL);
			BinaryWriter.accumulate(parent, C_GLOBAL_MATERIAL);
		}
		Array<MeshEntry> meshEntries = new Array<MeshEntry>();
		// Passing hasKeyFrames(model) as skipTransform means animated models are written with
		// untransformed vertex positions, and placement is left to the position, scale and
		// rotation tracks that writeKeyFrames emits.
		writeModel(model, hasKeyFrames(model), null, 0, meshEntries, parent);
		// Returns null rather than an empty array when the model produced no mesh entries.
		return meshEntries.isEmpty() ? null : meshEntries;
	}

	public final void writeKeyFrames(Model model, Array<MeshEntry> meshEntries, final Chunk parent) throws IOException {
		Animation animation = model.getAnimationContext().getAnimation();
		// COMPUTE ALL KEYFRAMES MESHS
		TreeSet<Float> times = new TreeSet<Float>();
		if (animation != null)
			for (MeshEntry meshEntry : meshEntries) {
				KeyFrame<Transform> kf = meshEntry.mesh.getTransforms();
				if (kf != null)
					for (KeyData<Transform> kfd : kf) {
						times.add(kfd.time);
					}
			}
		// Collects the distinct key times of every mesh, in ascending order. With no animation,
		// the array is empty, the frame range is 0..0, and no tracks are written.
		final float[] time = MathFunc.timeSetToArray(times);

		// KEYFRAMES
		Chunk C_KEYFRAMES_FRAME = new Chunk(0xB008);
		Chunk C_KEYFRAMES_CURFRAME = new Chunk(0xB009);
		{
			writer.beginChunk(C_KEYFRAMES_FRAME);
			{
				writer.writeInt(C_KEYFRAMES_FRAME, 0);
				// The end frame is the last key time.
				writer.writeInt(C_KEYFRAMES_FRAME, time.length == 0 ? 0 : Math.round(time[time.length - 1] * 16));
			}
			writer.endChunk(C_KEYFRAMES_FRAME);
			BinaryWriter.accumulate(parent, C_KEYFRAMES_FRAME);

			writer.beginChunk(C_KEYFRAMES_CURFRAME);
			{
				writer.writeInt(C_KEYFRAMES_CURFRAME, 0);
			}
			writer.endChunk(C_KEYFRAMES_CURFRAME);
			BinaryWriter.accumulate(parent, C_KEYFRAMES_CURFRAME);

			for (MeshEntry meshEntry : meshEntries) {
				Chunk C_KEYFRAME_MESH = new Chunk(0xB002);
				writer.beginChunk(C_KEYFRAME_MESH);
				{
					writeAnimationTrack(animation, meshEntry, C_KEYFRAME_MESH);
				}
				writer.endChunk(C_KEYFRAME_MESH);
				BinaryWriter.accumulate(parent, C_KEYFRAME_MESH);
			}
		}
	}

	/**
	 * True only when the key-frame node has a track, the model is not md3, and no child model
	 * itself reports key frames.
	 */
	public final boolean hasKeyFrames(Model model) {
		final AnimGraph animGraph = model.getAnimationContext().getAnimGraph();
		if (animGraph == null) {
			return false;
		}
		AnimNode keyNode = animGraph.getKeyFrameNode();
		if (keyNode == null) {
			return false;
		}
		if (keyNode.getTrack() != null && !model.md3) {
			for (final Model child : model.getChilds()) {
				if (hasKeyFrames(child)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

}
