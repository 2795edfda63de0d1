/*
 * Collects geometry on the CPU and draws it with OpenGL. A caller reserve()s vertex and index
 * counts, alloc()s planar buffers sized from them, fills them with putVertex/putIndex calls and
 * the static scratch helpers, rewind()s to trim to what was written, then render()s or draw()s,
 * and finally free()s. Persistent batches keep their direct buffers between uses and may own a VAO
 * and a BatchBuffers cache. Volatile batches take buffers from a BufferPool frame that alloc()
 * opens and free() closes. render() picks a shader variant from the streams present, building it
 * and caching it per GL context on first use, and falls back to fixed-function client arrays when
 * shaders are unsupported.
 */
package com.ixledex.renderer;

import com.ixledex.IxleDex;
import com.ixledex.light.Lights;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.BufferPool;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderGeneratorConfig;
import com.ixledex.shader.ShaderIn;
import com.ixledex.shader.ShaderParam;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import app.render.BatchBuffers;
import app.render.GLStateCache;
import app.render.RenderBinder;

/*
 * Helper class for drawing primitives.
 */
public final class Batch implements IDestroyable {
	/**
	 * Scratch arrays shared by every Batch. The static helpers below return these arrays directly,
	 * so a returned array only holds its values until the next call that fills the same array.
	 */
	private static final int[] intScratch = new int[6];
	private static final short[] shortScratch = new short[6];
	private static final float[] posScratch = new float[3];
	private static final float[] uvScratch = new float[2];
	private static final float[] vecScratch = new float[3];
	private static final float[] normalScratch = new float[3];
	private static final byte[] colorScratch = new byte[4];

	/**
	 * GL primitive mode. The first reserve() after free() fixes it, and later reserve() calls must
	 * match it.
	 */
	public int primitiveType;

	private IBatchAttributes userAttributes;
	private HwVao hwVao;
	/**
	 * Backing store for all vertex streams, laid out as planar blocks: positions, then texture
	 * coordinates, then normals, then RGBA bytes.
	 */
	public ByteBuffer vertexBytes;
	private FloatBuffer vertexFloats;
	private IntBuffer indexInts;
	private ShortBuffer indexShorts;
	private BatchBuffers vaoCache;
	/**
	 * Chosen in alloc() from the reserved index count. It decides whether indexShorts or indexInts
	 * is written and drawn.
	 */
	public boolean shortIndices;
	public int texCoordCount;
	public ByteBuffer indexBytes;
	private FloatBuffer uvFloats;
	/**
	 * Byte offset of the UV block within vertexBytes. normalOffset and colorOffset are byte
	 * offsets of the later blocks in the same way.
	 */
	public int uvOffset;
	private ByteBuffer colorBuffer;
	private FloatBuffer normalFloats;
	public int normalOffset;
	private boolean colorsEnabled;
	public int colorOffset;
	private boolean texCoordsEnabled;
	private int numVertices;
	private boolean normalsEnabled;
	private int numIndices;
	private int patchVertices;
	private int vertexComponents;
	/**
	 * Set by rewind() so the next draw re-uploads into this batch's own BatchBuffers. That draw
	 * clears it again.
	 */
	private boolean cacheInvalid;
	private int normalComponents;
	private int colorComponents;
	private int vertexByteSize;
	private int indexByteSize;
	private final boolean persistent;
	/**
	 * Starts as !persistent. While true, the batch uses shared per-context VAO and buffer objects
	 * instead of its own.
	 */
	private boolean dynamicHint;
	/**
	 * True means "not in the write phase": alloc() sets it false, rewind() and
	 * free() set it back to true, and render() throws while it is false, i.e. between alloc() and
	 * rewind().
	 */
	private boolean ready;
	/**
	 * False only while a BufferPool frame pushed by a volatile alloc() is still open. alloc()
	 * throws in that state.
	 */
	private boolean poolFrameClosed;

	private Batch(boolean persistent) {
		this.persistent = persistent;
		this.dynamicHint = !persistent;
		this.ready = true;
		this.poolFrameClosed = true;
	}

	/**
	 * A private HwVao is used only for a persistent, non-dynamic batch drawn on the renderer's
	 * rendering context. It is created lazily on first use. In every other case the shared VAO
	 * from GLStateCache is used.
	 */
	private HwVao getVao(IGL gl) {
		HwVao vao;

		if (dynamicHint || !persistent || !IxleDex.get().getRenderer().isRenderingContext(gl)) {
			vao = null;

		} else {
			vao = this.hwVao;

			if (vao == null) {
				vao = this.hwVao = HwVao.alloc(gl);
			}
		}

		if (vao == null) {
			vao = GLStateCache.getVao(gl);
		}

		return vao;
	}

	/**
	 * Looks up a shader in the per-context slot cacheTypeIndex and builds it on a miss.
	 * mapsEnabled 3 yields the skydome shader. Values of 2 or more add a diffuse map. A nonzero
	 * maxNumLights enables lighting and prepends a light-count define to both stages.
	 */
	private static final Shader getCachedShader(IGL gl, int cacheTypeIndex, boolean useMaterialsTexture0,
											boolean useColorArray, int mapsEnabled, boolean alphaTest, int maxNumLights) {
		GLc glc = gl.getGLc();
		Shader shader;

		if ((shader = (Shader) glc.getObjectByType(cacheTypeIndex)) == null) {
			if (mapsEnabled == 3) {
				shader = ShaderGenerator.generateSkydome();

			} else {
				MaterialStandard material = new MaterialStandard();
				SurfaceStandard surface = material.getSurfaceDefault();

				// A 1x1 texture is attached as the diffuse map, so the surface handed to the
				// generator has a diffuse map.
				if (mapsEnabled >= 2) {
					// 3553 = GL_TEXTURE_2D
					Texture texture = new Texture(new TextureID(null, 1, 3553, 1, 1, 1,
							TextureID.RgbMode.Rgb, TextureID.AlphaMode.No));
					Map map;

					(map = new Map(Map.MapType.Diffuse)).setTexture(texture);
					surface.getMapList().put(map);
				}

				surface.setReceiveLight(maxNumLights > 0);
				ShaderParam param = ShaderParam.of(surface, useMaterialsTexture0, useColorArray, alphaTest);
				MaterialShader matShader = createShaderGenerator(maxNumLights).generate(null, param);
				String defines = (maxNumLights > 0) ? ("#define IXLEDEX_NUM_LIGHTS " + maxNumLights + "\n") : "";
				shader = new Shader(matShader.getName(),
						defines + matShader.getVertex(),
						defines + matShader.getFragment());
				matShader.release();
			}

			// A shader that fails to load becomes null, and that null is what gets stored and
			// returned. Once loaded, the source strings are dropped.
			if (!shader.isLoaded() && !shader.load(gl)) {
				shader = null;
			}

			if (shader != null) {
				shader.setVertexCode(null);
				shader.setFragmentCode(null);
			}

			glc.setObjectByType(cacheTypeIndex, shader);
		}
		return shader;
	}

	private static final ShaderGenerator createShaderGenerator(int maxNumLights) {
		ShaderGeneratorConfig settings = new ShaderGeneratorConfig();

		settings.maxNumLights = maxNumLights;
		settings.lightingAlgo = IxleDex.get().getDefaultLightingAlgo();

		return new ShaderGenerator(settings);
	}

	/**
	 * Only persistent, non-dynamic batches get their own BatchBuffers, created lazily. Other
	 * batches get null, which sends draw() to the shared per-context instance.
	 */
	private BatchBuffers getVaoCache() {
		if (!dynamicHint && persistent && vaoCache == null) {
			vaoCache = new BatchBuffers();
		}

		return vaoCache;
	}

	/**
	 * One BatchBuffers per GL context, stored under TYPE_BATCH_HW. Because batches share it,
	 * draw() always re-uploads into it.
	 */
	private static final BatchBuffers getSharedVao(IGL gl) {
		GLc glc = gl.getGLc();
		BatchBuffers vao;

		if ((vao = (BatchBuffers) glc.getObjectByType(GLc.TYPE_BATCH_HW)) == null) {
			vao = new BatchBuffers();
			glc.setObjectByType(GLc.TYPE_BATCH_HW, vao);
		}
		return vao;
	}

	private void checkReady() {
		if (!ready) {
			throw new IllegalStateException();
		}
	}

	static final float[] scratchVec3(float x, float y, float z) {
		float[] array = vecScratch;

		array[0] = x;
		array[1] = y;
		array[2] = z;

		return array;
	}

	/**
	 * Example: (3,0,4) has length 5 and gives (0.6,0,0.8). A zero vector is returned unchanged as
	 * (0,0,0). The result lands in the same array that n() and scratchNormal() fill.
	 */
	static final float[] normalizeVec3(float x, float y, float z) {
		float len = MathFunc.sqrt(x * x + y * y + z * z);

		if (len > 0) {
			len = 1 / len;
			x *= len;
			y *= len;
			z *= len;
		}

		return scratchNormal(x, y, z);
	}

	/**
	 * Packs the float components into colorScratch through Color4.floatToByte. Alpha defaults to
	 * 1.
	 */
	public static final byte[] c(float r, float g, float b) {
		return c(r, g, b, 1);
	}

	public static final byte[] c(float r, float g, float b, float a) {
		Color4.floatToByte(colorScratch, r, g, b, a);

		return colorScratch;
	}

	public static final byte[] c(Color4 color) {
		return c(color.r, color.g, color.b, color.a);
	}

	static final float[] scratchNormal(float x, float y, float z) {
		float[] array = normalScratch;

		array[0] = x;
		array[1] = y;
		array[2] = z;

		return array;
	}

	/**
	 * Copies into normalScratch, which is separate from posScratch and uvScratch. pos(), uv(), n()
	 * and c() results can therefore be passed together to one putVertex() call.
	 */
	public static final float[] n(Vec3 normal) {
		float[] normals = normalScratch;

		normals[0] = normal.x;
		normals[1] = normal.y;
		normals[2] = normal.z;

		return normals;
	}

	public static final Batch newPersistent() {
		return new Batch(true);
	}

	public static final Batch newVolatile() {
		return new Batch(false);
	}

	/**
	 * Each pos() overload writes posScratch and returns it, so the value must be used before the
	 * next pos() call.
	 */
	public static final float[] pos(float x, float y, float z) {
		float[] p = posScratch;

		p[0] = x;
		p[1] = y;
		p[2] = z;

		return p;
	}

	public static final float[] pos(Vec3 v) {
		float[] p = posScratch;

		p[0] = v.x;
		p[1] = v.y;
		p[2] = v.z;

		return p;
	}

	public static final float[] uv(float u, float v) {
		float[] uvs = uvScratch;

		uvs[0] = u;
		uvs[1] = v;

		return uvs;
	}

	public final int getVertexByteSize() {
		// Four bytes per float. Example: 3 components and 4 vertices give 48 bytes.
		return (vertexComponents << 2) * numVertices;
	}

	/**
	 * Sums the byte sizes of the requested streams. Example: 4 vertices with 2 UV components,
	 * normals and colors give 48 + 32 + 48 + 16 = 144.
	 */
	public final int getVertexBytes(boolean hasUv, boolean hasNormals, boolean hasColors) {
		int size = getVertexByteSize();

		if (hasUv) {
			size += getUvByteSize();
		}

		if (hasNormals) {
			size += getNormalByteSize();
		}

		if (hasColors) {
			size += getColorByteSize();
		}

		return size;
	}

	final Vec3Array getPositions() {
		Vec3Array positions = new Vec3Array(numVertices);
		// Reads from the start and restores the position, so it can be called mid-write without
		// disturbing the next put.
		int position = vertexFloats.position();

		vertexFloats.position(0);
		vertexFloats.get(positions.raw());
		vertexFloats.position(position);

		return positions;
	}

	/**
	 * Returns null when shaders are unsupported. Otherwise the checks run in order: the SDF font
	 * shader, two-or-more texture coordinates with alpha test, two-or-more texture coordinates
	 * without it, vertex colors, lighting, and plain uniform color.
	 */
	public final Shader getShader(IGL gl, boolean useMaterialsTexture0, boolean alphaTest, boolean isDistField, Lights<?> lights) {
		Shader shader;

		if (!gl.isSupported(GLApiExt.shader)) {
			shader = null;

		} else {
			boolean hasUv, hasColors, hasNormal;
			boolean multiTex;
			int texCoordCount = 0;
			int numLights = 0;

			// UVs count only when the caller asks for material texture 0. Without it,
			// texCoordCount stays 0 and multiTex is false, so a batch that has UVs still takes an
			// untextured variant.
			hasUv = this.texCoordsEnabled & hasTexCoords() & useMaterialsTexture0;
			hasNormal = this.normalsEnabled & hasNormals();
			hasColors = this.colorsEnabled & hasColors();

			if (hasUv) {
				texCoordCount = this.texCoordCount;
			}

			if (hasNormal) {
				if (lights != null) {
					numLights = lights.getNumLights();
				}
			}

			// A batch allocated with 1 texture coordinate is not multiTex, so it drops through to
			// the vertex-color, lighting or uniform-color cases.
			multiTex = (texCoordCount >= 2) ? true : false;

			if (isDistField) {
				GLc glc = gl.getGLc();

				if ((shader = (Shader) glc.getObjectByType(GLc.TYPE_SHADER_FONT)) == null) {
					shader = createShaderGenerator(0).generateSDFont();

					if (!shader.isLoaded() && !shader.load(gl)) {
						shader = null;
					}

					if (shader != null) {
						shader.setVertexCode(null);
						shader.setFragmentCode(null);
					}

					glc.setObjectByType(GLc.TYPE_SHADER_FONT, shader);
				}

			} else if (multiTex && alphaTest) {
				// Example: texCoordCount 2, colors enabled, alphaTest true gives
				// TYPE_SHADER_DIFFUSE_VERTEXCOLOR_ALPHATEST, built with mapsEnabled 2.
				if (hasColors) {
					shader = getCachedShader(gl, GLc.TYPE_SHADER_DIFFUSE_VERTEXCOLOR_ALPHATEST,
							false, true, 2, true, 0);

				} else {
					shader = getCachedShader(gl, GLc.TYPE_SHADER_DIFFUSE_ALPHATEST,
							true, false, 2, true, 0);
				}
			} else if (multiTex) {
				if (hasColors) {
					shader = getCachedShader(gl, GLc.TYPE_SHADER_DIFFUSE_VERTEXCOLOR,
							false, true, 2, false, 0);

				} else if (texCoordCount == 3) {
					// Three texture coordinates pass mapsEnabled 3, so getCachedShader builds the
					// skydome shader for this slot.
					shader = getCachedShader(gl,
							GLc.TYPE_SHADER_DIFFUSE_CUBE,
							true, false, 3, false, 0);

				} else {
					shader = getCachedShader(gl,
							GLc.TYPE_SHADER_DIFFUSE,
							true, false, 2, false, 0);
				}
			} else if (hasColors) {
				shader = getCachedShader(gl, GLc.TYPE_SHADER_VERTEXCOLOR,
						false, true, 0, false, 0);

			} else if (numLights > 0) {
				// The cache slot index is clamped to MAX_NUM_LIGHTS, so each light count up to
				// that maximum has its own slot.
				shader = getCachedShader(gl,
						GLc.TYPE_SHADER_UNIFORMCOLOR_LIGHTING[MathFunc.min(numLights, ShaderUniform.BuiltIn.MAX_NUM_LIGHTS)],
						true, false, 0, false, numLights);

			} else {
				shader = getCachedShader(gl, GLc.TYPE_SHADER_UNIFORMCOLOR,
						true, false, 0, false, 0);
			}
		}
		return shader;
	}

	public final void bindUserAttributes(IGL gl, HwVao vao) {
		IBatchAttributes userAttributes = this.userAttributes;

		if (userAttributes != null) {
			userAttributes.bindAttributes(gl, vao);
		}
	}

	/**
	 * With a shader, streams go to the shader's attribute locations. With a null shader, the
	 * context is flushed with the lights and fixed-function client states are used. Both paths
	 * prefer BatchBuffers when VBOs are supported and otherwise use client-side arrays.
	 */
	public final void draw(IGL gl, Shader shader, int numInstances, boolean useMaterialsTexture0,
						Lights<?> lights) {
		if (shader != null) {
			// Instanced draws need instancing support. Without it, nothing is drawn.
			if (numInstances <= 1 || gl.isSupported(GLApiExt.instancing)) {
				boolean hasUv, hasColors, hasNormal;
				int normalAttributeLocation, colorAttributeLocation, texCoordsAttributeLocation, vertexAttributeLocation;

				if (patchVertices > 0) {
					// 36466 = GL_PATCH_VERTICES
					gl.glPatchParameter(36466, patchVertices);
				}

				vertexAttributeLocation = shader.getAttributeLocation(ShaderIn.vertex);
				texCoordsAttributeLocation = shader.getAttributeLocation(ShaderIn.uv);
				normalAttributeLocation = shader.getAttributeLocation(ShaderIn.normal);
				colorAttributeLocation = shader.getAttributeLocation(ShaderIn.color);
				// A location of -1 means the shader has no such input, so that stream is neither
				// uploaded nor bound.
				hasUv = this.texCoordsEnabled & hasTexCoords() & (texCoordsAttributeLocation != -1);
				hasNormal = this.normalsEnabled & (normalAttributeLocation != -1) & hasNormals();
				hasColors = this.colorsEnabled & (colorAttributeLocation != -1) & hasColors();

				HwVao vao = getVao(gl);

				if (BatchBuffers.supportsVbo(gl)) {
					BatchBuffers vboCache = getVaoCache();
					boolean isUploaded;

					if (vboCache == null) {
						vboCache = getSharedVao(gl);
						isUploaded = false;

					} else {
						// The batch's own cache is reused only if no rewind() has happened since
						// the last upload and the stream layout still matches. Clearing the flag
						// here lets later draws of the same data skip the upload.
						isUploaded = !this.cacheInvalid && vboCache.matchesLayout(hasUv, hasNormal, hasColors);
						this.cacheInvalid = false;
					}

					if (!isUploaded) {
						vboCache.upload(gl, this, hasUv, hasNormal, hasColors);
					}

					vboCache.draw(gl, numInstances, vao, this, true, vertexAttributeLocation, texCoordsAttributeLocation,
							normalAttributeLocation, colorAttributeLocation);

				} else if (gl.isSupported(GLApiExt.va)) {
					// Client-array path: each stream points straight at its float or byte view,
					// and the indices are passed from the CPU buffer.
					vao.bind(gl);

					vao.enableVertexAttribArray(gl, vertexAttributeLocation, 3, false, 0, vertexFloats, 0);

					if (hasUv) {
						vao.enableVertexAttribArray(gl, texCoordsAttributeLocation, texCoordCount, false, 0, uvFloats, 0);
					}

					if (hasNormal) {
						vao.enableVertexAttribArray(gl, normalAttributeLocation, 3, false, 0, normalFloats, 0);
					}

					if (hasColors) {
						vao.enableVertexAttribArray(gl, colorAttributeLocation, 4, true, 0, colorBuffer, 0);
					}

					bindUserAttributes(gl, vao);
					vao.bindEnd(gl);

					if (numInstances <= 1) {
						if (shortIndices) {
							gl.glDrawElements(primitiveType, numIndices, IGL.GL_UNSIGNED_SHORT, indexShorts);

						} else {
							gl.glDrawElements(primitiveType, numIndices, IGL.GL_UNSIGNED_INT, indexInts);
						}
					} else {
						if (shortIndices) {
							gl.glDrawElementsInstanced(primitiveType, numIndices, IGL.GL_UNSIGNED_SHORT, indexShorts, numInstances);

						} else {
							gl.glDrawElementsInstanced(primitiveType, numIndices, IGL.GL_UNSIGNED_INT, indexInts, numInstances);
						}
					}
					vao.unbind(gl);
				}
			}
		} else {
			boolean hasUv, hasColors, hasNormal;

			// The fixed-function path has no attribute locations to check. It uses the enabled and
			// allocated flags, plus useMaterialsTexture0 for UVs.
			gl.getGLc().flush(gl, lights);

			if (patchVertices > 0) {
				// 36466 = GL_PATCH_VERTICES
				gl.glPatchParameter(36466, patchVertices);
			}

			hasUv = this.texCoordsEnabled & hasTexCoords() & useMaterialsTexture0;
			hasNormal = this.normalsEnabled & hasNormals();
			hasColors = this.colorsEnabled & hasColors();
			HwVao vao = getVao(gl);

			if (BatchBuffers.supportsVbo(gl)) {
				BatchBuffers vboCache = getVaoCache();
				boolean isUploaded;

				if (vboCache == null) {
					vboCache = getSharedVao(gl);
					isUploaded = false;

				} else {
					isUploaded = !this.cacheInvalid && vboCache.matchesLayout(hasUv, hasNormal, hasColors);
					this.cacheInvalid = false;
				}

				if (!isUploaded) {
					vboCache.upload(gl, this, hasUv, hasNormal, hasColors);
				}

				// Instances are fixed at 1 here. The -1 locations select client-state binding in
				// BatchBuffers.draw.
				vboCache.draw(gl, 1, vao, this, false, -1, -1, -1, -1);

			} else if (gl.isSupported(GLApiExt.va)) {
				// Position, texture, normal and color arrays are set through client states. The
				// colors are four unsigned bytes per vertex.
				vao.bind(gl);
				// 32884 = GL_VERTEX_ARRAY
				vao.enableClientState(gl, 32884, 3, IGL.GL_FLOAT, 0, vertexFloats);

				if (hasUv) {
					// 32888 = GL_TEXTURE_COORD_ARRAY
					vao.enableClientState(gl, 32888, texCoordCount, IGL.GL_FLOAT, 0, uvFloats);
				}

				if (hasNormal) {
					// 32885 = GL_NORMAL_ARRAY
					vao.enableClientState(gl, 32885, 3, IGL.GL_FLOAT, 0, normalFloats);
				}

				if (hasColors) {
					// 32886 = GL_COLOR_ARRAY, 5121 = GL_UNSIGNED_BYTE
					vao.enableClientState(gl, 32886, 4, 5121, 0, colorBuffer);
				}

				bindUserAttributes(gl, vao);
				vao.bindEnd(gl);

				if (shortIndices) {
					gl.glDrawElements(primitiveType, numIndices, IGL.GL_UNSIGNED_SHORT, indexShorts);

				} else {
					gl.glDrawElements(primitiveType, numIndices, IGL.GL_UNSIGNED_INT, indexInts);
				}
				vao.unbind(gl);
			}
		}
	}

	/**
	 * True when the bytes remaining in vertexBytes equal the total size of the requested streams.
	 */
	public final boolean isSizeMatching(boolean hasUv, boolean hasNormals, boolean hasColors) {
		int remain = vertexBytes.remaining();
		int size = getVertexBytes(hasUv, hasNormals, hasColors);

		return (size == remain);
	}

	/**
	 * Requires reserve() to have set nonzero counts, and no open pool frame. Computes the planar
	 * layout. Example: 4 vertices, 2 UVs, normals and colors give positions at 0 (48 bytes), UVs
	 * at 48 (32), normals at 80 (48) and colors at 128 (16), for 144 bytes in total.
	 */
	public final void alloc(int texCoordCount, boolean hasNormals, boolean hasColors) {
		if (!poolFrameClosed || numIndices == 0 || numVertices == 0) {
			throw new IllegalStateException();
		}

		int positionCount = 3;
		int currentPosition, posByteSize, uvByteSize, normalByteSize, colorByteSize;

		this.vertexComponents = positionCount;
		this.texCoordCount = texCoordCount;
		this.normalComponents = hasNormals ? 3 : 0;
		this.colorComponents = (hasColors ? 4 : 0);
		this.texCoordsEnabled = texCoordCount != 0;
		this.normalsEnabled = normalComponents != 0;
		this.colorsEnabled = colorComponents != 0;

		posByteSize = ((positionCount << 2) * numVertices);
		uvByteSize = ((texCoordCount << 2) * numVertices);
		normalByteSize = ((normalComponents << 2) * numVertices);
		colorByteSize = (colorComponents * numVertices);

		currentPosition = 0;
		currentPosition += posByteSize;

		this.uvOffset = currentPosition;
		currentPosition += uvByteSize;

		this.normalOffset = currentPosition;
		currentPosition += normalByteSize;

		this.colorOffset = currentPosition;

		// Up to 65534 reserved indices use 2-byte shorts. Above that, 4-byte ints are used.
		// Example: 6 shorts take 12 bytes.
		this.shortIndices = numIndices > 0xFFFE ? false : true;

		this.vertexByteSize = posByteSize + uvByteSize + normalByteSize + colorByteSize;
		this.indexByteSize = (shortIndices ? 2 : 4) * numIndices;

		posByteSize = ((positionCount << 2) * numVertices);
		uvByteSize = ((texCoordCount << 2) * numVertices);
		normalByteSize = ((normalComponents << 2) * numVertices);
		colorByteSize = (colorComponents * numVertices);

		// A volatile batch opens a BufferPool frame. free() must pop it before another alloc() can
		// run.
		if (!this.persistent) {
			BufferPool.push();
			this.poolFrameClosed = false;
		}

		// Vertex attributes
		if (persistent) {
			// A persistent buffer is replaced only when it is too small. Each view spans the whole
			// buffer, so the limit and position are set in floats as byte offset / 4.
			if (vertexBytes == null || vertexByteSize > vertexBytes.capacity()) {
				vertexBytes = MemoryAllocator.newByteBuffer(vertexByteSize);
				vertexFloats = Renderer.duplicateBuffer(vertexBytes).asFloatBuffer();
				uvFloats = Renderer.duplicateBuffer(vertexBytes).asFloatBuffer();
				normalFloats = Renderer.duplicateBuffer(vertexBytes).asFloatBuffer();
				colorBuffer = Renderer.duplicateBuffer(vertexBytes);
			} else {
				vertexBytes.limit(vertexByteSize);
				vertexBytes.position(0);
			}

			vertexFloats.limit(posByteSize / 4);
			vertexFloats.position(0);

			uvFloats.limit((uvByteSize + uvOffset) / 4);
			uvFloats.position(uvOffset / 4);

			normalFloats.limit((normalOffset + normalByteSize) / 4);
			normalFloats.position(normalOffset / 4);

			colorBuffer.limit(colorOffset + colorByteSize);
			colorBuffer.position(colorOffset);

		} else {
			// Volatile views are slices, so each stream starts at position 0. Streams that are
			// absent become null.
			vertexBytes = BufferPool.useByteBuffer(vertexByteSize);

			vertexFloats = Renderer.sliceBuffer(vertexBytes, 0, posByteSize)
					.asFloatBuffer();
			uvFloats = (uvByteSize == 0 ? null : Renderer.sliceBuffer(vertexBytes, uvOffset, uvByteSize)
					.asFloatBuffer());
			normalFloats = (normalByteSize == 0 ? null : Renderer.sliceBuffer(vertexBytes, normalOffset, normalByteSize)
					.asFloatBuffer());
			colorBuffer = (colorByteSize == 0 ? null : Renderer.sliceBuffer(vertexBytes, colorOffset, colorByteSize));
		}

		// Index buffer
		if (persistent) {
			// Persistent index buffers grow only when needed. Both typed views are kept, and only
			// the one in use is positioned.
			if (indexBytes == null || indexByteSize > indexBytes.capacity()) {
				indexBytes = MemoryAllocator.newByteBuffer(indexByteSize);
				indexInts = indexBytes.asIntBuffer();
				indexShorts = indexBytes.asShortBuffer();
			} else {
				indexBytes.limit(indexByteSize);
			}

			if (shortIndices) {
				indexShorts.limit(numIndices);
				indexShorts.position(0);
			} else {
				indexInts.limit(numIndices);
				indexInts.position(0);
			}

		} else {
			indexBytes = BufferPool.useByteBuffer(indexByteSize);

			if (shortIndices) {
				indexShorts = indexBytes.asShortBuffer();
				indexInts = null;
			} else {
				indexInts = indexBytes.asIntBuffer();
				indexShorts = null;
			}
		}
		// Enters the write phase. render() now throws until rewind().
		ready = false;
	}

	public final void alloc(boolean hasUv, boolean hasNormals, boolean hasColors) {
		alloc(hasUv ? 2 : 0, hasNormals, hasColors);
	}

	public final int getUvByteSize() {
		return (texCoordCount << 2) * numVertices;
	}

	public final int getNormalByteSize() {
		return (normalComponents << 2) * numVertices;
	}

	public final int getColorByteSize() {
		return colorComponents * numVertices;
	}

	@Override
	public final void destroy(IGL gl) {
		if (vaoCache != null) {
			vaoCache.destroy(gl);
			vaoCache = null;
		}

		if (hwVao != null) {
			hwVao.destroy(gl);
			hwVao = null;
		}
	}

	/**
	 * The disable methods keep the data and still accept writes. They only stop upload and binding
	 * of that stream.
	 */
	public final void disableColors() {
		this.colorsEnabled = false;
	}

	public final void disableNormals() {
		this.normalsEnabled = false;
	}

	public final void disableTexCoords() {
		this.texCoordsEnabled = false;
	}

	/**
	 * Enabling needs the stream to have been allocated. Otherwise it throws.
	 */
	public final void enableColors() {
		if (!hasColors()) {
			throw new IllegalStateException();
		}
		this.colorsEnabled = true;
	}

	public final void enableNormals() {
		if (!hasNormals()) {
			throw new IllegalStateException();
		}
		this.normalsEnabled = true;
	}

	public final void enableTexCoords() {
		if (!hasTexCoords()) {
			throw new IllegalStateException();
		}
		this.texCoordsEnabled = true;
	}

	/**
	 * Volatile batches drop their views and user attributes. Persistent batches keep their buffers
	 * for the next alloc(). Zeroed counts let the next reserve() choose a new primitive type.
	 */
	public final void free() {
		if (!persistent) {
			vertexBytes = null;
			vertexFloats = null;
			uvFloats = null;
			normalFloats = null;
			colorBuffer = null;
			indexBytes = null;
			indexShorts = null;
			indexInts = null;
			this.userAttributes = null;
		}
		this.numVertices = this.numIndices = this.patchVertices = 0;
		this.ready = true;

		if (!poolFrameClosed) {
			poolFrameClosed = true;
			BufferPool.pop();
		}
	}

	public final int getNumIndices() {
		return numIndices;
	}

	/**
	 * Counts written indices by the active view's position. After rewind() the position is back at
	 * the start.
	 */
	public final int getNumIndicesWritten() {
		return shortIndices ? indexShorts.position() : indexInts.position();
	}

	public final int getNumVertices() {
		return numVertices;
	}

	/**
	 * Three floats per vertex. Example: 15 floats written means 5 vertices.
	 */
	public final int getNumVerticesWritten() {
		return vertexFloats.position() / 3;
	}

	public final IBatchAttributes getUserAttributes() {
		return userAttributes;
	}

	public final boolean hasColors() {
		return colorComponents != 0;
	}

	public final boolean hasNormals() {
		return normalComponents != 0;
	}

	public final boolean hasTexCoords() {
		return texCoordCount != 0;
	}

	/**
	 * In short mode the value is narrowed with a (short) cast.
	 */
	public final void putIndex(int index) {
		if (shortIndices) {
			shortScratch[0] = (short) index;

			indexShorts.put(shortScratch, 0, 1);

		} else {
			intScratch[0] = index;

			indexInts.put(intScratch, 0, 1);
		}
	}

	/**
	 * Fills every remaining slot with 0, 1, 2 and so on. The counter starts at 0 whatever the
	 * current position is.
	 */
	public final void putIndices() {
		if(shortIndices) {
			int n=indexShorts.remaining();
			for(int i=0;i<n;i++) {
				shortScratch[0] = (short) i;
				
				indexShorts.put(shortScratch, 0, 1);
			}
			
		} else {
			int n=indexInts.remaining();
			for(int i=0;i<n;i++) {
				intScratch[0] = i;
			
				indexInts.put(intScratch, 0, 1);
			}
		}
	}
	
	/**
	 * Short mode narrows each element. Int mode bulk-copies the whole array.
	 */
	public final void putIndices(int[] indices) {
		if (shortIndices) {
			for (int index : indices) {
				shortScratch[0] = (short) index;

				indexShorts.put(shortScratch, 0, 1);
			}

		} else {
			indexInts.put(indices);
		}
	}

	/**
	 * Splits along the diagonal a–c, keeping the same vertex order. Example: quad 0,1,2,3 gives
	 * 0,1,2 and 0,2,3.
	 */
	public final void putQuadAsTriangles(int a, int b, int c, int d) {
		if (shortIndices) {
			shortScratch[0] = (short) a;
			shortScratch[1] = (short) b;
			shortScratch[2] = (short) c;

			shortScratch[3] = (short) a;
			shortScratch[4] = (short) c;
			shortScratch[5] = (short) d;

			indexShorts.put(shortScratch);

		} else {
			intScratch[0] = a;
			intScratch[1] = b;
			intScratch[2] = c;

			intScratch[3] = a;
			intScratch[4] = c;
			intScratch[5] = d;

			indexInts.put(intScratch);
		}
	}

	/**
	 * Writes numVerticesPerItem vertices per stream. A stream is written when it was allocated,
	 * even if it is currently disabled. Arrays for streams that were not allocated are never read.
	 */
	public final void putVertex(int numVerticesPerItem, float[] pPos, float[] pTexCoord,
			float[] pNormal, byte[] pColors) {
		vertexFloats.put(pPos, 0, vertexComponents * numVerticesPerItem);

		if (hasTexCoords()) {
			uvFloats.put(pTexCoord, 0, texCoordCount * numVerticesPerItem);
		}

		if (hasNormals()) {
			normalFloats.put(pNormal, 0, normalComponents * numVerticesPerItem);
		}

		if (hasColors()) {
			colorBuffer.put(pColors, 0, colorComponents * numVerticesPerItem);
		}
	}

	public final void putVertex(float[] pPos, float[] pTexCoord, float[] pNormal,
			byte[] pColors) {
		putVertex(1, pPos, pTexCoord, pNormal, pColors);
	}

	public final void render(IGL gl, boolean useMaterialsTexture0, boolean alphaTest) {
		render(gl, useMaterialsTexture0, alphaTest, false, null);
	}

	/**
	 * isDistField requires useMaterialsTexture0. Without shader support, the fixed-function path
	 * runs with the caller's flags. With a shader, uniforms are applied and sent before draw().
	 */
	public final void render(IGL gl, boolean useMaterialsTexture0, boolean alphaTest,
			boolean isDistField, Lights<?> lights) {
		if (!useMaterialsTexture0 && isDistField) {
			throw new IllegalStateException();
		}

		checkReady();

		if (!gl.isSupported(GLApiExt.shader)) {
			draw(gl, null, 1, useMaterialsTexture0, lights);

		} else {
			Shader shader = getShader(gl, useMaterialsTexture0, alphaTest, isDistField, lights);
			checkReady();

			if (shader != null && gl.isSupported(GLApiExt.shader)) {
				shader.bind(gl);
				
				RenderBinder.applyUniforms(gl, null, null, shader, lights, null, null);
				shader.sendUniforms(gl);

				// useMaterialsTexture0 is read only on the null-shader path, so false has no
				// effect here. If the shader is null, nothing is drawn.
				this.draw(gl, shader, 1, false, lights);

				shader.unbind(gl);
			}
		}
	}

	/**
	 * Counts accumulate until free(). Example: reserve(4,6,t) twice gives 8 vertices and 12
	 * indices. A different primitive type before free() throws.
	 */
	public final void reserve(int numVertices, int numIndices, int primitiveType) {
		if(this.numVertices==0 && this.numIndices==0) {
			this.primitiveType=primitiveType;
		} else if(this.primitiveType!=primitiveType) {
			throw new IllegalArgumentException();
		}
			
		this.numVertices += numVertices;
		this.numIndices += numIndices;
	}

	/**
	 * Shrinks each stream's limit to what was written and moves its position back to the stream's
	 * start, then resets the counts. Example: 8 vertices reserved and 15 floats written give
	 * numVertices 5.
	 */
	public final void rewind() {
		vertexFloats.limit(vertexFloats.position());
		vertexFloats.position(0);
		numVertices = vertexFloats.remaining() / vertexComponents;

		if (hasTexCoords()) {
			uvFloats.limit(uvFloats.position());
			// Persistent views span the whole buffer, so they restart at the block's offset.
			// Volatile slices restart at 0.
			uvFloats.position(persistent ? uvOffset / 4 : 0);
		}

		if (hasNormals()) {
			normalFloats.limit(normalFloats.position());
			normalFloats.position(persistent ? normalOffset / 4 : 0);
		}

		if (hasColors()) {
			colorBuffer.limit(colorBuffer.position());
			colorBuffer.position(persistent ? colorOffset : 0);
		}

		if (shortIndices) {
			this.numIndices = indexShorts.position();
			indexShorts.limit(numIndices);
			indexShorts.position(0);

		} else {
			this.numIndices = indexInts.position();
			indexInts.limit(numIndices);
			indexInts.position(0);
		}
		// Keeps the byte view's limit in step with the trimmed index count, for uploads that read
		// indexBytes.
		this.indexBytes.limit(numIndices * (shortIndices ? 2 : 4));

		this.ready = true;
		this.cacheInvalid = true;
	}

	public final void setDynamicHint(boolean dynamicHint) {
		this.dynamicHint = dynamicHint;
	}

	/**
	 * Valid only for the patch primitive type. draw() sends this value before drawing.
	 */
	public final void setNumPatchVertices(int numPatchVertices) {
		// 14 = GL_PATCHES
		if (primitiveType != 14) {
			throw new IllegalStateException();
		}
		this.patchVertices = numPatchVertices;
	}

	public final void setUserAttributes(IBatchAttributes attr) {
		userAttributes = attr;
	}

	/**
	 * Hook for extra vertex inputs. Both client-array paths of draw() call it after the built-in
	 * streams are bound.
	 */
	public interface IBatchAttributes {
		public void bindAttributes(IGL gl, HwVao vao);
	}

}
