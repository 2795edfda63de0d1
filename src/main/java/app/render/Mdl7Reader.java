/*
 * Parses a binary MDL7 model stream into bones, objects, materials with decoded textures, texture
 * coordinates, faces, normals, meshes and poses. Each nested record is read by its own inner-class
 * constructor straight from the shared input stream. Construction order is therefore the stream
 * order, and each constructor must consume exactly its record's bytes. The Header is read first,
 * and each record reader checks the header's size for its record kind, throwing IOException on a
 * size it does not handle. checkedSize guards every array length derived from file counts.
 */
package app.render;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.model.reader.GeometryIndexed;
import com.ixledex.texture.format.TextureByte;

import java.io.IOException;

public final class Mdl7Reader {

	final ByteInputStream input;
	final Header header;
	public final Bone[] bones;
	public final Object3D[] objects;

	/**
	 * Reads the header, then every bone, then every object; bones precede objects in the stream,
	 * so this order must not change.
	 */
	public Mdl7Reader(ByteInputStream input) throws IOException {
		this.input = input;
		header = new Header();
		if (!header.magic.equals("MDL7")) {
			throw new IOException("Not a MDL7");
		}
		// A negative bone count makes checkedSize throw before any bone is read.
		bones = new Bone[checkedSize(header.boneCount, 1)];
		for (int i = 0; i < bones.length; i++)
			bones[i] = new Bone();
		objects = new Object3D[checkedSize(header.objectCount, 1)];
		for (int i = 0; i < objects.length; i++)
			objects[i] = new Object3D();
	}

	public int index = 0;

	/**
	 * Returns count * elementSize, throwing IOException for a negative count or when a
	 * non-negative product would exceed Integer.MAX_VALUE; e.g. (3, 2) gives 6, and a non-negative
	 * count with elementSize 0 gives 0.
	 */
	private static int checkedSize(int count, int elementSize) throws IOException {
		if (count < 0 || (elementSize != 0 && count > Integer.MAX_VALUE / elementSize))
			throw new IOException("Invalid size " + count);
		return count * elementSize;
	}

	public final class Bone {

		public final int boneId;
		public final float posX;
		public final float posY;
		public final float posZ;
		public final String name;

		/**
		 * A bone record is 36 bytes: an id short, a skipped short, three position floats and a
		 * 20-byte name.
		 */
		public Bone() throws IOException {
			if (header.boneSize != 0x24)
				throw new IOException(header.boneSize + " != 36 #109");
			boneId = input.readShort();
			input.readShort();
			posX = input.readFloat();
			posY = input.readFloat();
			posZ = input.readFloat();
			name = input.readString(0x14).trim();
		}
	}

	final class Header {

		public final String magic;
		public final int boneCount;
		public final int objectCount;
		public final int boneSize;
		public final int materialSize;
		public final int colorSize;
		public final int paletteSize;
		public final int texCoordSize;
		public final int faceSize;
		public final int normalSize;
		public final int vertexSize;
		public final int poseSize;
		public final int meshSize;

		/**
		 * Reads the 4-character magic, one skipped int, the bone and object counts and three
		 * skipped ints, then ten shorts holding the byte size of each record kind.
		 */
		public Header() throws IOException {
			magic = input.readString(4);
			input.readInt();
			boneCount = input.readInt();
			objectCount = input.readInt();
			input.readInt();
			input.readInt();
			input.readInt();

			boneSize = input.readShort();
			materialSize = input.readShort();
			colorSize = input.readShort();
			paletteSize = input.readShort();
			texCoordSize = input.readShort();
			faceSize = input.readShort();
			normalSize = input.readShort();
			vertexSize = input.readShort();
			poseSize = input.readShort();
			meshSize = input.readShort();
		}
	}

	public final class Object3D {

		public final String name;
		public final int materialCount;
		public final Material2[] materials;
		public final TexCoords texCoords;
		public final Faces2 faces;
		public final NormalBlock normals;
		public final Mesh2[] meshes;

		private int texCoordCount, faceCount, normalCount, meshCount;

		/**
		 * Skips four bytes and an int, then reads a 16-byte name and five counts. It then reads
		 * each sub-block in stream order: materials, texture coordinates, faces, normals and
		 * meshes.
		 */
		public Object3D() throws IOException {
			input.readByte();
			input.readByte();
			input.readByte();
			input.readByte();
			input.readInt();
			name = input.readString(0x10).trim();
			materialCount = input.readInt();
			texCoordCount = input.readInt();
			faceCount = input.readInt();
			normalCount = input.readInt();
			meshCount = input.readInt();
			materials = new Material2[checkedSize(materialCount, 1)];
			for (int i = 0; i < materials.length; i++)
				materials[i] = new Material2();
			texCoords = new TexCoords(texCoordCount);
			faces = new Faces2(this, faceCount);
			normals = new NormalBlock(normalCount);
			meshes = new Mesh2[checkedSize(meshCount, 1)];
			for (int i = 0; i < meshes.length; i++)
				meshes[i] = new Mesh2();
		}
	}

	public final class Material2 {

		private int flags;
		private int width;
		private int height;

		public final String name;
		public final TextureByte texture;
		public final Palette colors;

		public String texturePath;

		/**
		 * A material header is 28 bytes: a flags byte, three skipped bytes, width, height and a
		 * 16-byte name; pixel data, mipmaps and an optional palette block follow it.
		 */
		public Material2() throws IOException {
			if (header.materialSize != 0x1C)
				throw new IOException(header.materialSize + " != 28 #382");
			flags = input.readByte();
			input.readByte();
			input.readByte();
			input.readByte();
			width = input.readInt();
			height = input.readInt();
			name = input.readString(0x10).trim();
			// Flags pack the format in bits 0-2, mipmaps in bit 3 and a palette block in bit 4;
			// e.g. flags 0x0D gives format 5 with mipmaps and no palette.
			boolean mipMap = (flags & 8) != 0;
			boolean palette = (flags & 16) != 0;
			int format = flags & 7;
			int bytesPerPixel = 0;
			switch (format) {
				case 0:
					bytesPerPixel = 1;
					break;
				case 1:
					bytesPerPixel = 0;
					break;
				case 2:
					bytesPerPixel = 2; // RGB 565
					break;
				case 3:
					bytesPerPixel = 2; // RGBA 4444
					break;
				case 4:
					bytesPerPixel = 3; // RGB 888
					break;
				case 5:
					bytesPerPixel = 4; // RGBA 8888
					break;
				case 6:
					// Format 6 reads width bytes of palette data here; bytesPerPixel stays 0, so
					// the bitmap array below is empty.
					byte[] pal = new byte[checkedSize(width, 1)];
					input.readBytes(pal, 0, pal.length);
					if (height != 1)
						throw new IOException();
					break;
				case 7:
					// Format 7 holds a texture path of width characters instead of pixels, and
					// bytesPerPixel stays 0.
					texturePath = input.readString(width).trim();
					if (height != 1)
						throw new IOException("unsupported #240");
					break;
				default:
					throw new IOException("Invalid format #246");
			}

			int mipMapBytes = 0;
			// Counts the pixels of mip levels 1 to 3, each level halving both sides down to a
			// minimum of 1. An 8x8 base gives 16 + 4 + 1 = 21 pixels, which are then multiplied by
			// bytesPerPixel.
			if (mipMap) {
				int mipWidth = width;
				int mipHeight = height;
				for (int level = 0; level < 4; level++) {
					if (level > 0)
						mipMapBytes += mipWidth * mipHeight;
					mipWidth = MathFunc.max(mipWidth / 2, 1);
					mipHeight = MathFunc.max(mipHeight / 2, 1);
				}
			}
			mipMapBytes *= bytesPerPixel;

			byte bitmap[] = new byte[checkedSize(checkedSize(width, height), bytesPerPixel)];
			input.readBytes(bitmap, 0, bitmap.length);
			// The mipmap bytes are read only to move the stream past them, so any following
			// palette block starts at the right place.
			if (mipMapBytes > 0) {
				byte[] mipMapData = new byte[mipMapBytes];
				input.readBytes(mipMapData, 0, mipMapData.length);
			}

			// convert format
			int i = 0;
			switch (format) {
				case 0:
					Log.println("MDL7 texture ignored, contact support");
					texture = null;
					break;

				case 2:
					// unsigned short: rgb:565
					byte[] pixels = new byte[checkedSize(checkedSize(width, height), 3)];
					for (int y = 0; y < height; y++) {
						for (int x = 0; x < width; x++, i += 2) {
							// pair of bytes to a short, LSB first
							int t1 = bitmap[i] & 0xFF;
							int t2 = bitmap[i + 1] & 0xFF;
							int pixel = t1 | (t2 << 8);
							pixel &= 0xFFFF;

							// Rows are written bottom-up, so file row 0 lands in the last output
							// row.
							int iPixel = ((height - 1 - y) * width + x) * 3;
							// Each 5- or 6-bit field is moved to the top of its byte; pixel 0xFFFF
							// gives 0xF8, 0xFC, 0xF8.
							pixels[iPixel + 0] = (byte) ((pixel & 0xF800) >> 8);
							pixels[iPixel + 1] = (byte) ((pixel & 0x07E0) >> 3);
							pixels[iPixel + 2] = (byte) ((pixel & 0x001F) << 3);
						}
					}
					texture = new TextureByte(3, width, height, 1, pixels);
					break;

				case 3:
					// unsigned short: RGBA:4444
					pixels = new byte[checkedSize(checkedSize(width, height), 4)];
					for (int y = 0; y < height; y++) {
						for (int x = 0; x < width; x++, i += 2) {
							// pair of bytes to a short, LSB first
							int t1 = bitmap[i] & 0xFF;
							int t2 = bitmap[i + 1] & 0xFF;
							int pixel = t1 | (t2 << 8);
							pixel &= 0xFFFF;

							// Same bottom-up row order as the 565 case, with four output bytes per
							// pixel.
							int iPixel = ((height - 1 - y) * width + x) * 4;
							// The top nibble is alpha and the next three are red, green and blue;
							// pixel 0xF123 gives RGBA 0x10, 0x20, 0x30, 0xF0.
							pixels[iPixel + 0] = (byte) ((pixel & 0x0F00) >> 4);
							pixels[iPixel + 1] = (byte) ((pixel & 0x00F0));
							pixels[iPixel + 2] = (byte) ((pixel & 0x000F) << 4);
							pixels[iPixel + 3] = (byte) ((pixel & 0xF000) >> 8);
						}
					}
					texture = new TextureByte(4, width, height, 1, pixels);
					break;

				case 4:
					// RGB:888
					for (int y = 0; y < (height + 1) / 2; y++) {
						for (int x = 0; x < width; x++) {
							int p1 = (y * width + x) * 3;
							int p2 = ((height - 1 - y) * width + x) * 3;
							byte r = bitmap[p1 + 0];
							byte g = bitmap[p1 + 1];
							byte b = bitmap[p1 + 2];
							byte R = bitmap[p2 + 0];
							byte G = bitmap[p2 + 1];
							byte B = bitmap[p2 + 2];
							bitmap[p1 + 0] = B;
							bitmap[p1 + 1] = G;
							bitmap[p1 + 2] = R;
							bitmap[p2 + 0] = b;
							bitmap[p2 + 1] = g;
							bitmap[p2 + 2] = r;
						}
					}
					texture = new TextureByte(3, width, height, 1, bitmap);
					break;

				case 5:
					// RGBA:8888
					for (int y = 0; y < (height + 1) / 2; y++) {
						for (int x = 0; x < width; x++) {
							int p1 = (y * width + x) * 4;
							int p2 = ((height - 1 - y) * width + x) * 4;
							byte r = bitmap[p1 + 0];
							byte g = bitmap[p1 + 1];
							byte b = bitmap[p1 + 2];
							byte a = bitmap[p1 + 3];
							byte R = bitmap[p2 + 0];
							byte G = bitmap[p2 + 1];
							byte B = bitmap[p2 + 2];
							byte A = bitmap[p2 + 3];
							bitmap[p1 + 0] = B;
							bitmap[p1 + 1] = G;
							bitmap[p1 + 2] = R;
							bitmap[p1 + 3] = A;
							bitmap[p2 + 0] = b;
							bitmap[p2 + 1] = g;
							bitmap[p2 + 2] = r;
							bitmap[p2 + 3] = a;
						}
					}
					texture = new TextureByte(4, width, height, 1, bitmap);
					break;

				case 6:
					// paletted
					Log.println("MDL7 texture ignored, contact support");
					texture = null;
					break;

				case 7:
					// external reference
				case 1:
				default:
					texture = null;
			}

			// The palette block is read after the pixel and mipmap bytes, so its position in the
			// stream depends on every read above.
			colors = palette ? new Palette() : null;
		}
	}

	public final class Palette {

		public final Color4 ambient;
		public final Color4 diffuse;
		public final Color4 specular;
		public final Color4 emissive;
		public final float shininess;

		/**
		 * A palette block is 68 bytes: four RGBA float colors of 16 bytes each, stored diffuse
		 * first, then ambient, specular and emissive, followed by the shininess float.
		 */
		Palette() throws IOException {
			if (header.paletteSize != 0x44)
				throw new IOException(header.paletteSize + " != 68 #430");
			if (header.colorSize != 0x10)
				throw new IOException(header.colorSize + " != 16");
			diffuse = new Color4(input.readFloat(), input.readFloat(), input.readFloat(), input.readFloat());
			ambient = new Color4(input.readFloat(), input.readFloat(), input.readFloat(), input.readFloat());
			specular = new Color4(input.readFloat(), input.readFloat(), input.readFloat(), input.readFloat());
			emissive = new Color4(input.readFloat(), input.readFloat(), input.readFloat(), input.readFloat());
			shininess = input.readFloat();
		}
	}

	public final class Faces2 {

		public final GeometryIndexed.FaceDescription faces;

		Faces2(Object3D object, int faceCount) throws IOException {
			// A face record is 12, 16 or 26 bytes. Each has six shorts; the larger sizes add a
			// material int and faceSize - 16 skipped bytes (0 for 16, 10 for 26).
			switch (header.faceSize) {
				case 12:
				case 16:
				case 26:
					faces = new GeometryIndexed.FaceDescription(checkedSize(faceCount, 1));
					boolean noMaterialField = (header.faceSize == 12);
					final int s = header.faceSize - 16;
					// Records of size 12 carry no material, so every face uses material 0, or -1
					// when the object has no materials.
					int materialId = (object.materialCount > 0 ? 0 : -1);
					for (int i = 0; i < faceCount; i++) {
						short vertexA, vertexB, vertexC;
						short texCoordA, texCoordB, texCoordC;
						if (noMaterialField) {
							vertexA = input.readShort();
							vertexC = input.readShort();
							vertexB = input.readShort();
							texCoordA = input.readShort();
							texCoordC = input.readShort();
							texCoordB = input.readShort();
						} else {
							vertexA = input.readShort();
							vertexC = input.readShort();
							vertexB = input.readShort();
							texCoordA = input.readShort();
							texCoordC = input.readShort();
							texCoordB = input.readShort();
							materialId = input.readInt();
							input.skip(s);
						}
						// The file's second and third vertex indices are stored swapped, which
						// reverses the winding of each triangle; texture indices are swapped the
						// same way.
						faces.setFace(i, vertexA, vertexB, vertexC, 0L, materialId);
						faces.setFaceTexCoords(i, texCoordA, texCoordB, texCoordC);
					}
					break;
				default:
					throw new IOException(header.faceSize + " #511");
			}
		}
	}

	public final class TexCoords {

		public final float texCoords[];

		TexCoords(int count) throws IOException {
			if (header.texCoordSize != 0x08)
				throw new IOException(header.texCoordSize + " != 8 #455");
			// Stores two floats per coordinate, U then V; V is stored as 1 - V, so 0.25 becomes
			// 0.75.
			texCoords = new float[checkedSize(count, 2)];
			for (int i = 0; i < count; i++) {
				texCoords[i * 2 + 0] = input.readFloat(); // texture U
				texCoords[i * 2 + 1] = 1f - input.readFloat(); // texture V flipped
			}
		}
	}

	public final class NormalBlock {

		public final float[] normals;
		public final int[] indices;

		NormalBlock(int count) throws IOException {
			// A normal record is 16 bytes (three floats, an index short and a skipped short) or 26
			// bytes (three floats, an index short and three skipped floats).
			switch (header.normalSize) {
				case 16:
				case 26:
					normals = new float[checkedSize(count, 3)];
					indices = new int[count];
					boolean padded = header.normalSize == 16;
					for (int i = 0; i < count; i++) {
						normals[i * 3 + 0] = input.readFloat();  // normal X
						normals[i * 3 + 1] = input.readFloat();  // normal Y
						normals[i * 3 + 2] = input.readFloat();  // normal Z
						indices[i] = input.readShort();
						if (padded)
							input.readShort();
						else {
							input.readFloat();
							input.readFloat();
							input.readFloat();
						}
					}
					break;
				default:
					throw new IOException(header.normalSize + " #552");
			}
		}
	}

	final class VertexBlock {

		private float[] vertices;
		private int[] indices;

		VertexBlock(int count) throws IOException {
			// Vertex records use the same 16- and 26-byte layouts as normal records.
			switch (header.vertexSize) {
				case 16:
				case 26:
					vertices = new float[checkedSize(count, 3)];
					indices = new int[count];
					boolean padded = header.vertexSize == 16;
					for (int i = 0; i < count; i++) {
						vertices[i * 3 + 0] = input.readFloat();
						vertices[i * 3 + 1] = input.readFloat();
						vertices[i * 3 + 2] = input.readFloat();
						indices[i] = input.readShort();
						if (padded)
							input.readShort();
						else {
							input.readFloat();
							input.readFloat();
							input.readFloat();
						}
					}
					break;
				default:
					throw new IOException(header.vertexSize + " #626");
			}
		}
	}

	public final class Pose {

		public final Mat4x4[] matrices;
		public final int[] boneIndices;

		Pose(int poseCount) throws IOException {
			// A pose record is 68 bytes: the matrix floats, then a bone index short and a skipped
			// short.
			if (header.poseSize != 0x44)
				throw new IOException(header.poseSize + " != 68 #652");
			matrices = new Mat4x4[checkedSize(poseCount, 1)];
			boneIndices = new int[poseCount];
			for (int i = 0; i < poseCount; i++) {
				matrices[i] = new Mat4x4();
				input.readFloats(matrices[i].m, 0, matrices[i].m.length);
				boneIndices[i] = input.readShort();
				input.readShort();
			}
		}
	}

	public final class Mesh2 {

		public final String name;
		public final int vertexCount;
		public final int poseCount;
		public final Pose pose;

		Mesh2() throws IOException {
			// A mesh header is 24 bytes: a 16-byte name and two counts. Its vertex records follow
			// it, and then its pose records.
			if (header.meshSize != 0x18)
				throw new IOException(header.meshSize + " != 24 #581");
			name = input.readString(0x10).trim();
			vertexCount = input.readInt();
			poseCount = input.readInt();
			// Constructing the vertex block consumes the vertex records, so the pose records are
			// read from the correct position.
			new VertexBlock(vertexCount);
			pose = new Pose(poseCount);
		}
	}
}
