/*
 * Draws a model tree through OpenGL. renderModel walks the models and their meshes, and renderMesh
 * walks each mesh's geometries and child meshes. For each geometry it binds the material and picks
 * one of four draw paths: two-frame morphing, morph targets, shader skinning, or a plain indexed
 * draw. It then hands the resulting buffers to drawElements or drawSkinned. Index, vertex and skin
 * buffers are built lazily, cached in HwData objects attached to FaceData, VertexData,
 * GeometryData and Model, and refreshed by comparing update stamps. The renderer's use flags,
 * current model, shaders and picking state are shared mutable state across these methods, so
 * material and shader binding must happen before buffers are laid out and uploaded.
 */
package app.render;

import com.ixledex.IxleDex;
import com.ixledex.animation.KeyRange;
import com.ixledex.io.log.Log;
import com.ixledex.light.Lights;
import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.Map;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.MorphTargets;
import com.ixledex.model.SkinVertex;
import com.ixledex.model.SkinVertices;
import com.ixledex.model.VertexData;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.HwData;
import com.ixledex.renderer.HwVao;
import com.ixledex.renderer.IRenderer;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderCaps;
import com.ixledex.shader.ShaderIn;
import com.ixledex.texture.TextureID;
import com.ixledex.util.Array;
import com.ixledex.visibility.IBoundable;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;

/** Renders models, meshes and geometries with their transform and material. */
public final class ModelRenderer implements IRenderer {

	/**
	 * GL enum values passed to draw, buffer and client-array calls; some are taken from IGL and
	 * the rest are written as literals.
	 */
	private static final int GL_TRIANGLES = 4;
	private static final int GL_UNSIGNED_BYTE = 5121;
	private static final int GL_UNSIGNED_SHORT = IGL.GL_UNSIGNED_SHORT;
	private static final int GL_UNSIGNED_INT = IGL.GL_UNSIGNED_INT;
	private static final int GL_FLOAT = IGL.GL_FLOAT;
	private static final int GL_LINE = IGL.GL_LINE;
	private static final int GL_VERTEX_ARRAY = 32884;
	private static final int GL_NORMAL_ARRAY = 32885;
	private static final int GL_COLOR_ARRAY = 32886;
	private static final int GL_TEXTURE_COORD_ARRAY = 32888;
	private static final int GL_ARRAY_BUFFER = 34962;
	private static final int GL_ELEMENT_ARRAY_BUFFER = IGL.GL_ELEMENT_ARRAY_BUFFER;
	private static final int GL_WRITE_ONLY = 35001;
	private static final int GL_STATIC_DRAW = IGL.GL_STATIC_DRAW;
	private static final int GL_DYNAMIC_DRAW = 35048;

	/**
	 * Four slots for hardware morph targets: updateMorphTargets fills morphVertices and
	 * morphWeights through getHwTargets and turns each non-null vertex set into a buffer in
	 * morphBuffers, leaving null slots null.
	 */
	private final VertexData[] morphVertices = new VertexData[4];
	private final VertexAttributeBuffer[] morphBuffers = new VertexAttributeBuffer[4];
	private final float[] morphWeights = new float[4];
	/**
	 * Scratch page of 16384 floats shared by fillVertexBuffer and interpolateVertices; vertex data
	 * is staged here and copied into the vertex buffer one page at a time, so the page size in
	 * vertices depends on the buffer stride.
	 */
	private final float[] tempFloats = new float[64 * 64 * 4];
	/**
	 * Receives the three vertex indices of one face from Faces.get; reused for every face.
	 */
	private final int[] faceIndices = new int[3];
	/**
	 * Reusable temporaries so no vectors are allocated per vertex. putTangentFrame reads
	 * tmpVertexPos1, tmpTangent1 and tmpNormal1 directly, so callers set those three just before
	 * calling it, and it overwrites them.
	 */
	private final Vec3 tmpPos1 = new Vec3();
	private final Vec3 tmpPos2 = new Vec3();
	private final Vec2 tmpUv1 = new Vec2();
	private final Vec2 tmpUv2 = new Vec2();
	private final Vec3 tmpNormal1 = new Vec3();
	private final Vec3 tmpNormal2 = new Vec3();
	private final Vec3 tmpTangent1 = new Vec3();
	private final Vec3 tmpTangent2 = new Vec3();
	private final Vec3 tmpVertexPos1 = new Vec3();
	private final Vec3 tmpVertexPos2 = new Vec3();
	private final Vec3 tmpBitangent = new Vec3();

	/** Renderer which is using this {@link ModelRenderer} instance */
	public Renderer renderer;

	/**
	 * Fixed at construction: boundingPass draws only bounding volumes, normalLines draws the line
	 * batches from buildMorphBatch, and when both are false the shaded geometry is drawn.
	 */
	private final boolean boundingPass;
	private final boolean normalLines;

	/** Picking state */
	public boolean pickingActive;
	/** If true, picking color ids are set per model, otherwise per geometry */
	public boolean pickerDirty;

	/** Picker object */
	public Picker picker;

	/** Creates new model renderer
	 * @param renderer Renderer which is using this ModelRenderer instance
	 * @param boundingPass If true, only renders bounding volumes
	 * @param normalLines If true, renders normal and tangent lines instead of the shaded geometry
	 */
	public ModelRenderer (Renderer renderer, boolean boundingPass, boolean normalLines) {
		this.renderer = renderer;
		this.boundingPass = boundingPass;
		this.normalLines = normalLines;
		// Picking starts inactive with pickerDirty true, so picking colors are assigned per model
		// until a caller switches to per-geometry ids.
		pickingActive = false;
		pickerDirty = true;
		picker = null;
	}

	/**
	 * Builds a line batch showing per-vertex normals, or full tangent frames when the vertex data
	 * has tangents. With a multi-key vertex range it blends the previous and next frames at t;
	 * otherwise it reads the single frame. It returns null when the frame lacks normals, because
	 * batch is never assigned then. Each face corner yields 2 vertices for a normal line or 6 for
	 * a tangent frame, so 10 faces reserve 60 or 180 vertices. The caller renders and frees the
	 * batch.
	 */
	private Batch buildMorphBatch (GeometryData geometry) {
		Batch batch = null;
		if (geometry.getVertexDataRange().isSingleValue() == false) {
			KeyRange<VertexData> range = geometry.getVertexDataRange();
			VertexData vertices1 = range.getPrevious();
			VertexData vertices2 = range.getNext();
			float t = range.getT();
			if (vertices1.normals != null && vertices2.normals != null) {
				Faces srcFaces = geometry.getFaceData().faces;
				int numFaces = srcFaces.getNumFaces();
				int numVertices = 0;
				if (vertices1.tangents != null && vertices2.tangents != null) {
					numVertices = numFaces * 6 * 3;
				} else {
					numVertices = numFaces * 2 * 3;
				}
				Renderer renderer = IxleDex.get().getRenderer();
				batch = renderer.getBatch();
				batch.reserve(numVertices, numVertices, 1);
				batch.alloc(false, false, true);
				if (vertices1.tangents == null || vertices2.tangents == null) {
					for (int i = 0; i < numFaces; i++) {
						srcFaces.get(i, faceIndices);
						for (int j = 0; j < 3; j++) {
							int index = faceIndices[j];
							// The get calls write each frame's value into the temporaries, and
							// interpolateNoCheck then overwrites the first temporary with the
							// blend at t.
							tmpVertexPos1.interpolateNoCheck(vertices1.positions.get(index, tmpVertexPos1),
								vertices2.positions.get(index, tmpVertexPos2), t);
							tmpNormal1.interpolateNoCheck(vertices1.normals.get(index, tmpNormal1), vertices2.normals.get(index, tmpNormal2), t);

							// putNormalLine adds the normal to the position in place, so
							// tmpNormal1 becomes the line's end point until the next corner
							// refills it.
							ModelRenderer.putNormalLine(batch, tmpVertexPos1, tmpNormal1);

						}
					}
					// Normal lines only add vertices, so all their indices are generated here in
					// one call; the tangent path writes its own indices inside putTangentFrame.
					batch.putIndices();
				} else {
					// Sign applied to the bitangent in putTangentFrame; it comes from the face
					// data, not from either vertex frame.
					int oriV = geometry.getFaceData().tangentOrientation;
					int vertexIndex = 0;
					for (int i = 0; i < numFaces; i++) {
						srcFaces.get(i, faceIndices);
						for (int j = 0; j < 3; j++) {
							int index = faceIndices[j];
							tmpVertexPos1.interpolateNoCheck(vertices1.positions.get(index, tmpVertexPos1),
								vertices2.positions.get(index, tmpVertexPos2), t);
							tmpTangent1.interpolateNoCheck(vertices1.tangents.get(index, tmpTangent1), vertices2.tangents.get(index,
								tmpTangent2), t);
							tmpNormal1.interpolateNoCheck(vertices1.normals.get(index, tmpNormal1), vertices2.normals.get(index,
								tmpNormal2), t);

							// vertexIndex is the first of this corner's six batch vertices, so it
							// advances by 6 to keep indices in step with the putVertex calls.
							putTangentFrame(batch, vertexIndex, oriV);
							vertexIndex += 6;
						}
					}
				}
			}
		} else {
			// Called before the single key is read from the range, as the generic draw path in
			// renderMesh also does before uploading.
			geometry.onVerticesAccess(true, true);
			VertexData vd = geometry.getVertexDataRange().getPrevious();
			if (vd.normals == null) {
				return null;
			}
			Faces faces = geometry.getFaceData().faces;
			int numFaces = faces.getNumFaces();
			int numVertices = vd.tangents == null ? numFaces * 2 * 3 : numFaces * 6 * 3;
			Renderer renderer = IxleDex.get().getRenderer();
			batch = renderer.getBatch();
			batch.reserve(numVertices, numVertices, 1);
			batch.alloc(false, false, true);
			if (vd.tangents == null) {
				for (int i = 0; i < numFaces; i++) {
					faces.get(i, faceIndices);
					for (int j = 0; j < 3; j++) {
						int index = faceIndices[j];
						tmpVertexPos1.set(vd.positions.get(index, tmpVertexPos1));
						tmpNormal1.set(vd.normals.get(index, tmpNormal1));

						ModelRenderer.putNormalLine(batch, tmpVertexPos1, tmpNormal1);

					}
				}
				batch.putIndices();
			} else {
				int oriV = geometry.getFaceData().tangentOrientation;
				int vertexIndex = 0;
				for (int i = 0; i < numFaces; i++) {
					faces.get(i, faceIndices);
					for (int j = 0; j < 3; j++) {
						int index = faceIndices[j];
						tmpVertexPos1.set(vd.positions.get(index, tmpVertexPos1));
						tmpTangent1.set(vd.tangents.get(index, tmpTangent1));
						tmpNormal1.set(vd.normals.get(index, tmpNormal1));

						// Same frame drawing as the blended branch, using the unblended
						// single-frame values.
						putTangentFrame(batch, vertexIndex, oriV);
						vertexIndex += 6;
					}
				}
			}
		}
		return batch;
	}

	/**
	 * Returns the HwData attached to the face data, creating and attaching one on first use, so
	 * later calls for the same FaceData share its index and skin buffers.
	 */
	private static HwData getRendererData (FaceData geometryData) {
		HwData hwData = null;
		if (geometryData.rendererData != null) {
			hwData = geometryData.rendererData;
		} else {
			hwData = new HwData();
			geometryData.rendererData = hwData;
		}
		return hwData;
	}

	/**
	 * Returns the geometry's own vertex array object when VAOs are supported and one can be
	 * allocated, otherwise the shared default from the state cache, so callers always get
	 * something to bind.
	 */
	private final HwVao getVao (IGL gl, HwData hwData) {
		HwVao defaultVao = renderer.glStateCache.vao;
		if (renderer.vaoSupported) {
			HwVao hwVao = hwData.getOrAllocVao(gl);
			if (hwVao != null) {
				return hwVao;
			}
		}
		return defaultVao; // no VAOs
	}

	/**
	 * Indices are built and uploaded only when the FaceData has no index buffer yet. Later changes
	 * to its faces are not picked up while rendererData.indexBuffer is set.
	 */
	private final IndexBuffer getIndexBuffer (FaceData geometryData) {
		Renderer renderer = this.renderer;
		boolean updateBuffer = false;
		// Whether ensureBuffer yields a GL buffer decides the draw path later: drawElements treats
		// glBufferId 0 as indices kept in client memory.
		HwData hwData = getRendererData(geometryData);
		if (hwData.indexBuffer == null) {
			updateBuffer = true;
			hwData.indexBuffer = new IndexBuffer();
			hwData.indexBuffer.ensureBuffer(renderer.glStateCache.gl);
		}

		IndexBuffer indexBuffer = geometryData.rendererData.indexBuffer;

		if (updateBuffer) {
			// update the indices
			indexBuffer.indexCount = geometryData.faces.getNumIndices();
			Faces faces = geometryData.faces;
			indexBuffer.allocate(indexBuffer.indexCount, geometryData.getNumVertices());
			fillIndices(faces.raw(), indexBuffer);
			indexBuffer.upload(renderer.glStateCache.gl);
		}
		return indexBuffer;
	}

	/**
	 * Lays the parts out back to back in shared buffers. firstIndex is a running index count.
	 * matrixFloatOffset advances 16 per matrix, one 4x4 matrix each. matrixIdOffset and weightOffset are byte
	 * offsets of the part's matrix-ID block and the weight block right after it, each
	 * vertexCount * 4 bytes. Example: part A with 2 matrices, 100 vertices and 300 indices gets
	 * 0, 0, 0 and 400. Part B then starts at firstIndex 300, matrixFloatOffset 32 and matrixIdOffset 800.
	 */
	private static SkinBatch[] createSkinBatches (Array<SkinBatchSplitter.SkinPart> parts) {
		// indexOffset counts indices, matrixOffset counts floats and vertexOffset counts bytes;
		// each advances by the current part's size so the next part starts directly after it.
		SkinBatch[] buffers = new SkinBatch[parts.size()];
		int indexOffset = 0;
		int matrixOffset = 0;
		int vertexOffset = 0;
		for (int p = 0; p < buffers.length; p++) {
			SkinBatchSplitter.SkinPart part = parts.get(p);
			// The part's matrixIndices list the bones it uses; uploadBoneMatrices later copies
			// those bones into the part's palette slice in this order.
			SkinBatch buf = new SkinBatch(part.matrixIndices);
			buf.indexCount = part.faces.getNumIndices();
			buf.matrixCount = part.matrixIndices.length;
			buf.vertexCount = part.vertices.length;
			buf.firstIndex = indexOffset;
			indexOffset += buf.indexCount;
			buf.matrixFloatOffset = matrixOffset;
			matrixOffset += buf.matrixCount * 16;
			buf.matrixIdOffset = vertexOffset;
			vertexOffset += buf.vertexCount * 4;
			buf.weightOffset = vertexOffset;
			vertexOffset += buf.vertexCount * 4;
			buffers[p] = buf;
		}
		return buffers;
	}

	/**
	 * Wraps the batches in one MeshBuffer whose index buffer and matrix-ID and weight buffer are
	 * shared by all parts. The GL array buffer is generated only when ensureBuffer on the index
	 * buffer returns true and no id exists yet; otherwise mesh.glBufferId stays 0 and
	 * uploadSkinBuffers keeps the data in client memory.
	 */
	private MeshBuffer createSkinBuffers (SkinBatch[] batches) {
		MeshBuffer buffers = new MeshBuffer(batches);
		IGL gl = renderer.glStateCache.gl;
		if (buffers.indexBuffer.ensureBuffer(gl)) {
			if (buffers.glBufferId == 0) {
				buffers.glBufferId = gl.glGenBuffer();
			}
		}
		return buffers;
	}

	/**
	 * Returns the vertex buffer cached on a VertexData, used for morph frames, morph targets and
	 * the shader-skin path. It is rebuilt when the buffer is new, when the current use flags want
	 * an attribute it lacks, or when its upload stamp is behind lastVtxUpdate. Skinned data is
	 * also rebuilt when the buffer does not hold the bind pose. The upload passes nextVd null and
	 * t 0, so interpolateVertices takes its plain fill path.
	 */
	private final VertexAttributeBuffer getVertexBuffer (VertexData vd) {
		Renderer renderer = this.renderer;

		HwData hwData = null;
		if (vd.rendererData != null) {
			hwData = vd.rendererData;
		} else {
			hwData = new HwData();
			vd.rendererData = hwData;
		}
		// staticBuffer true gives GL_STATIC_DRAW, but ensureVertexBuffer sets usage only when it
		// creates the buffer.
		boolean resourceUpdate = ensureVertexBuffer(renderer, hwData, true);

		VertexAttributeBuffer buffer = hwData.vertexBuffer;

		boolean dataUpdate = needsVertexUpdate(vd, buffer) || buffer.uploadStamp != hwData.lastVtxUpdate;

		// Skinned data must hold the bind pose. fillVertexBuffer sets holdsBindPose to true only when it
		// filled from the bind pose, so holdsBindPose == false means another path last wrote posed data
		// and the buffer is refilled.
		if (vd.hasSkinning() ? resourceUpdate | dataUpdate | (buffer.holdsBindPose == false) : resourceUpdate | dataUpdate) {
			// buffer was just allocated or is out of date, rebuild the vertex data
			buffer.uploadStamp = hwData.lastVtxUpdate;
			// Layout must come before the upload, because uploadVertices and the fill methods read
			// byteSize, stride and the attribute offsets set here.
			layoutVertexBuffer(buffer, vd);
			uploadVertices(buffer, vd, null, 0.0f, vd.hasSkinning());
		}
		return buffer;
	}

	/**
	 * Fills morphBuffers with the targets chosen for this geometry, each taken from
	 * getVertexBuffer so target frames are uploaded once and reused. Callers clear morphBuffers
	 * after drawing so the next geometry does not see these buffers.
	 */
	private final void updateMorphTargets (GeometryData geometry, MorphTargets targets) {
		// get morph target vertices and weights
		targets.getHwTargets(geometry, morphVertices, morphWeights);
		for (int i = 0; i < 4; i++) {
			VertexData vd = morphVertices[i];
			VertexAttributeBuffer buffer = null;
			if (vd != null) buffer = getVertexBuffer(vd);
			morphBuffers[i] = buffer;
		}
	}

	/**
	 * Draws one mesh and its subtree. It pushes the mesh matrix, draws each visible geometry
	 * through one of the paths below, and recurses into child meshes while the matrix is still
	 * pushed so they inherit it, then pops. pickingEnabled is widened under a scaled transform and
	 * restored on exit, and it feeds the setNormalize call made for each geometry.
	 */
	private void renderMesh (Mesh mesh) {
		if (mesh.isVisibleAndNotCulled() == false) return;

		IGL gl = renderer.glStateCache.gl;

		GLStateCache state = renderer.glStateCache;
		MatrixStack modelview = gl.getGLc().getModelview();
		Transform transform = mesh.getTransform();
		boolean useTransform = transform != null;
		boolean previousPickingEnabled = renderer.pickingEnabled;
		if (useTransform) {
			// OR-ing keeps a true inherited from a parent; the saved value is restored after the
			// children are drawn.
			renderer.pickingEnabled |= transform.hasScale();
			modelview.push();
			modelview.multiply3x4(mesh.getMatrix());
		}
		// render bounding volumes
		if (boundingPass) {
			int options = renderer.renderOptions.getBoundingVolumeOptions();
			boolean bounding = state.polygonMode == GL_LINE;
			// render the bounding volume instead
			renderer.debugDrawer.drawVolume(mesh.getVolume(options), bounding);
		} else {
			// geometry list rendering
			Array<GeometryData> geometries = mesh.getGeometries();
			for (int g = 0; g < geometries.size(); ++g) {
				GeometryData geometryData = geometries.get(g);
				if (geometryData.isVisibleAndNotCulled() == false) continue;
				// geometryPass labels the shaded branch, so a break skips this geometry's draw but
				// still reaches the per-geometry bounding-volume drawing further down.
				geometryPass:
				if (normalLines == false) {
					// when picking use the color mesh id
					if (pickingActive && picker != null && pickerDirty == false) {
						// With per-geometry picking (pickerDirty false) each geometry gets its own
						// color id; otherwise renderModel already set one id for the whole model.
						renderer.glStateCache.setColorArgb(picker.getColorId(geometryData));
					}

					IMaterial material = geometryData.getMaterial();
					// make sure the specific material is bound to
					// the renderer
					if (renderer.bindMaterial(material) == false) {
						// A material that fails to bind skips this geometry's draw.
						break geometryPass;
					}
					// pick the surface shader
					renderer.shader = null;
					if (renderer.useShaderPass) {
						Lights lights = renderer.renderOptions.getLights();
						int numDirectionalLights = 0;
						if (lights != null) numDirectionalLights = lights.getNumActiveLights();
						Array<Plane> clipPlanes = renderer.renderOptions.getClipPlanes();
						int numPlanes = clipPlanes == null ? 0 : clipPlanes.size();
						// The shader depends on the number of active lights and clip planes. A
						// missing shader is tolerated only when the surface is not the default one
						// and the material name is surface or noMaterial; every other case skips
						// the geometry. Example: a default surface without a shader is skipped
						// even under noMaterial.
						Shader shader = renderer.surface == null ? null : renderer.surface.getSurfaceShader(null, numDirectionalLights,
							numPlanes);
						if (shader == null && (renderer.surfaceIsDefault
							|| (!"surface".equals(renderer.materialName) && !"noMaterial".equals(renderer.materialName)))) {
							break geometryPass;
						}
						// set the shader, if any
						if (shader != null && shader.isLoaded()) {
							renderer.shader = shader;
						}
					}

					// Cleared before binding. The value read back after bindShaderAndMaterial
					// decides the draw path below; if it is null and the fixed pipeline is off,
					// none of the four branches runs and nothing is drawn.
					renderer.overrideShader = null;

					// update material render states
					SurfaceStateSetter surfaceState = renderer.surfaceState;

					// get the vertices to detect some rendering
					// parameter
					FaceData faceData = geometryData.getFaceData();
					VertexData vd = faceData.getVertices();
					// layoutVertexBuffer and needsVertexUpdate read useUv, useNormals, useUv2 and
					// useColors. Whatever these flags hold when the buffers are built
					// decides which attributes a buffer contains.
					renderer.tangentOrientation = faceData.tangentOrientation;
					// Resetting the use flags for every geometry keeps the previous geometry's
					// flags from shaping this geometry's buffer layout.
					renderer.hasUv = vd.hasTexCoords();
					renderer.useUv = false;
					// object has second texture coordinate
					renderer.hasUv2 = vd.hasTexCoords2();
					renderer.useUv2 = false;
					renderer.hasColors = vd.hasColors();
					renderer.useColors = false;
					renderer.useNormals = false;

					// apply surface material
					if (surfaceState.shouldRender()) {
						surfaceState.applySurface();
						// bind shader and shader parameter
						renderer.binder.bindShaderAndMaterial();
						// Normalization is requested only when lighting is on and pickingEnabled
						// is set; both render methods raise pickingEnabled under scaled
						// transforms.
						renderer.glStateCache.setNormalize(renderer.glStateCache.lighting && renderer.pickingEnabled);
						// trigger the actual rendering
						// process
						FaceData faces = geometryData.getFaceData();
						// Geometry without indices draws nothing, but the shader is still unbound
						// below.
						if (faces.getNumIndices() != 0) {
							VertexData vertexData = faces.getVertices();
							Shader shader = renderer.overrideShader;
							boolean hasMorphing = vertexData.hasMorphing();
							// Two-frame morphing on the GPU needs a shader with a vertex2 input
							// for the next frame. Without one, the geometry can fall through to
							// the generic branch, which blends the frames on the CPU.
							boolean morphing = hasMorphing && shader != null
								&& shader.getAttributeLocation(ShaderIn.vertex2) >= 0;
							boolean hasMorphTargets = vertexData.hasMorphTargets();
							// Morph targets need the shader's Target capability; when shader
							// skinning also applies, they are drawn in the skin branch instead.
							boolean morphTargets = hasMorphTargets && shader != null
								&& shader.isActive(ShaderCaps.Target);
							// skin needs skin data and a skeleton on the current model; shaderSkin
							// also needs the Skin capability. Skin without that capability goes to
							// the generic branch, which uploads vd.positions rather than the bind
							// pose.
							boolean skin = vertexData.hasSkinning() && renderer.model.skeleton != null;
							boolean shaderSkin = skin && shader != null && shader.isActive(ShaderCaps.Skin);
							HwData hwData = null;
							// This HwData belongs to the GeometryData. The generic branch keeps
							// its own vertex buffer and VAO here, separate from the per-VertexData
							// buffers of getVertexBuffer.
							if (geometryData.rendererData != null) {
								hwData = geometryData.rendererData;
							} else {
								hwData = new HwData();
								geometryData.rendererData = hwData;
							}
							IndexBuffer buffer = null;
							if (morphing) {
								KeyRange<VertexData> range = geometryData.getVertexDataRange();
								VertexData vertices1 = range.getPrevious();
								VertexData vertices2 = range.getNext();
								// Both frames are uploaded as separate buffers, and the shader
								// blends them using t, which is passed as a float uniform.
								float t = range.getT();
								buffer = getIndexBuffer(faces);
								VertexAttributeBuffer vb1 = getVertexBuffer(vertices1);
								VertexAttributeBuffer vb2 = getVertexBuffer(vertices2);
								RenderBinder.setFloatUniform(gl, renderer.overrideShader, t);
								// When both keys resolve to the same buffer, only one stream is
								// bound and nextVertexBuffer is null.
								if (vb1 == vb2) {
									vb2 = null;
								}
								drawElements(hwData, buffer, vb1, vb2, null, null);
							} else if (morphTargets && !shaderSkin) {
								buffer = getIndexBuffer(faces);
								VertexAttributeBuffer vb = getVertexBuffer(vertexData);
								updateMorphTargets(geometryData, vertexData.morphTargets);
								drawElements(hwData, buffer, vb, null, morphBuffers, morphWeights);
								// Cleared so no buffer from this geometry stays referenced into
								// the next draw.
								Arrays.fill(morphBuffers, null);
							} else if (shaderSkin) {
								VertexAttributeBuffer vb = getVertexBuffer(vertexData);
								HwData data = getRendererData(faces);
								// Skin buffers are built once per FaceData and cached; later draws
								// only refresh the bone palette.
								boolean updateSkinBuffers = data.skinBuffers == null;
								if (updateSkinBuffers) {
									SkinVertices vertices = faces.getVertices().skin.skinVertices.clone();
									// Collects each bone id that some vertex uses with a nonzero
									// weight; the TreeSet drops duplicates and keeps the ids
									// sorted.
									TreeSet<Integer> matrices = new TreeSet<Integer>();
									for (int i = 0; i < vertices.length; i++) {
										for (int v = 0; v < 4; v++) {
											float weight = vertices.getWeight(i, v);
											if (weight != 0) {
												int m = vertices.getMatrixID(i, v);
												matrices.add(m);
											}
										}
									}
									int[] matrixArray = MathFunc.indiceSetToArray(matrices);
									Log.printf(" Num matrices: %d\n", matrices.size());
									// map the used matrix ids to compact indices
									HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
									int m = 0;
									for (int mid : matrixArray) {
										map.put(mid, m);
										m++;
									}
									// Rewrites each slot to its compact index; zero-weight slots
									// get 0 so they still point inside the palette.
									for (int i = 0; i < vertices.length; i++) {
										for (int v = 0; v < 4; v++) {
											float weight = vertices.getWeight(i, v);
											if (weight != 0) {
												int mid = vertices.getMatrixID(i, v);
												Integer idx = map.get(mid);
												if (idx != null) {
													vertices.setMatrixID(i, v, idx);
												} else {
													vertices.setMatrixID(i, v, 0);
												}
											} else {
												vertices.setMatrixID(i, v, 0);
											}
										}
									}
									SkinBatchSplitter.SkinPart singlePart = new SkinBatchSplitter.SkinPart(faces.faces, vertices, matrixArray);
									Array<SkinBatchSplitter.SkinPart> parts;
									// More used bones than MAX_NUM_HW_MATRICES forces a split into
									// several parts; otherwise one part covers all faces.
									if (singlePart.matrixIndices.length > IxleDex.MAX_NUM_HW_MATRICES) {
										parts = SkinBatchSplitter.splitIntoParts(singlePart);
										Log.printf("Splitted in %d packets\n", parts.size());
									} else {
										parts = new Array<SkinBatchSplitter.SkinPart>();
										parts.add(singlePart);
									}
									// The order matters: batch offsets are computed first, the
									// buffers are created from them, and then indices and skin
									// attributes are written at those offsets.
									SkinBatch[] bufs = createSkinBatches(parts);
									MeshBuffer buffers = createSkinBuffers(bufs);
									fillIndexBuffers(buffers, parts);
									uploadSkinBuffers(buffers, parts);
									data.skinBuffers = buffers;
								}
								MeshBuffer meshBuffer = data.skinBuffers;
								// A new palette is made when the skin buffers were just built or
								// no palette exists; it is sized by the mesh's matrix count, and
								// the old one is reset first.
								if (updateSkinBuffers || hwData.skinPalette == null) {
									if (hwData.skinPalette != null) {
										hwData.skinPalette.reset();
									}
									hwData.skinPalette = new FloatBuffer2();
									hwData.skinPalette.ensureCapacity(meshBuffer.matrixCount);
								}
								FloatBuffer2 buffer2 = hwData.skinPalette;
								// The bone palette is re-uploaded only
								// when the model's lastAnimUpdate has changed since the last
								// upload.
								if (buffer2.updateStamp != renderer.model.rendererData.lastAnimUpdate) {
									buffer2.updateStamp = renderer.model.rendererData.lastAnimUpdate;
									uploadBoneMatrices(meshBuffer, buffer2, renderer.model.skinMatrices);
								}
								// Morph targets combine with shader skinning in this branch only.
								if (morphTargets) {
									updateMorphTargets(geometryData, vertexData.morphTargets);
									drawSkinned(hwData, vb, meshBuffer, buffer2, morphBuffers, morphWeights);
									Arrays.fill(morphBuffers, null);
								} else {
									drawSkinned(hwData, vb, meshBuffer, buffer2, null, null);
								}
							} else if (shader != null || renderer.glStateCache.fixedPipeline) {
								// activate buffers
								buffer = getIndexBuffer(faces);
								// Only fully static data gets GL_STATIC_DRAW, and only when the
								// buffer is first created; any animation makes it GL_DYNAMIC_DRAW.
								boolean staticBuffer = vertexData.customAnimated == false && skin == false && hasMorphing == false
									&& hasMorphTargets == false;
								boolean resourceUpdate = ModelRenderer.ensureVertexBuffer(renderer, hwData, staticBuffer);
								VertexAttributeBuffer buffer2 = hwData.vertexBuffer;
								boolean dataUpdate = needsVertexUpdate(vertexData, buffer2) || buffer2.uploadStamp != hwData.lastVtxUpdate;
								// Morphing data is refreshed whenever the geometry's animation
								// stamp differs from the one stored in dirtyVersion.
								if (hasMorphing || hasMorphTargets) {
									dataUpdate |= buffer2.dirtyVersion != hwData.lastAnimUpdate;
								}
								if (skin) {
									// Mirror of the bind-pose rule in getVertexBuffer: a buffer
									// last filled with the bind pose (holdsBindPose) is refilled with
									// posed data here.
									dataUpdate |= buffer2.dirtyVersion != renderer.model.rendererData.lastAnimUpdate || buffer2.holdsBindPose;
								}
								if (resourceUpdate | dataUpdate) {
									// buffer was just
									// allocated or animated,
									// update the vertex data
									buffer2.uploadStamp = hwData.lastVtxUpdate;
									// dirtyVersion tracks the geometry stamp for morphing and the
									// model stamp for skinning; when both apply, the model stamp
									// is kept because it is written last.
									if (hasMorphing || hasMorphTargets) {
										buffer2.dirtyVersion = hwData.lastAnimUpdate;
									}
									if (skin) {
										buffer2.dirtyVersion = renderer.model.rendererData.lastAnimUpdate;
									}
									geometryData.onVerticesAccess(true, true);
									KeyRange<VertexData> range = geometryData.getVertexDataRange();
									// The layout comes from the previous key. uploadVertices then
									// blends toward the next key at t, or copies one key directly
									// when the keys match or t is 0 or 1.
									layoutVertexBuffer(buffer2, range.getPrevious());
									uploadVertices(buffer2, range.getPrevious(), range.getNext(), range.getT(), false);
								}

								// draw
								drawElements(hwData, buffer, buffer2, null, null, null);
							}
						}
						// The shader is unbound for every geometry that passed shouldRender,
						// whichever branch ran.
						renderer.binder.unbindShader();
					}
				} else {
					SurfaceStateSetter surfaceState = renderer.surfaceState;
					IMaterial material = geometryData.getMaterial();
					ISurface surface = material == null ? null : material.getSurface(surfaceState.renderer.renderOptions.getSurface());
					SurfaceStandard standardSurface = null;
					// The getClass comparison matches SurfaceStandard itself only, not subclasses.
					if (surface != null && surface.getClass() == SurfaceStandard.class) {
						standardSurface = (SurfaceStandard)surface;
					}

					// Lines are skipped only for a standard surface whose transparency is 1 or
					// more; any other surface, or none, gets normal lines drawn.
					if (standardSurface == null || standardSurface.getTransparency() < 1) {
						Batch batch = buildMorphBatch(geometryData);
						if (batch != null) {
							// Rewound before rendering, and freed afterwards because
							// buildMorphBatch creates a new batch on every draw.
							batch.rewind();
							batch.render(gl, false, false);
							renderer.batchProfile.newBatch(batch.getNumIndices(), batch.getNumVertices());
							batch.free();
						}
					}
				}
				// render the bounding volumes if activated
				if (boundingPass == false && normalLines == false && geometryData.isDrawBoundingVolume() && !renderer.pickingPass) {
					renderer.debugDrawer.drawBoundable((IBoundable)geometryData);
					renderer.debugDrawer.drawSkinVolumes(geometryData);
				}
			}
		}
		// render all childs
		Array<Mesh> childs = mesh.getChilds();
		for (int i = 0; i < childs.size(); ++i) {
			renderMesh(childs.get(i));
		}
		// render bounding box if activated
		if (pickingActive == false && boundingPass == false && normalLines == false && mesh.isDrawBoundingVolume()
			&& renderer.pickingPass == false) {
			renderer.debugDrawer.drawBoundable((IBoundable)mesh);
			renderer.debugDrawer.drawMeshSkinVolumes(mesh);
		}

		// restore matrix transform
		if (useTransform) {
			modelview.pop();
			// Restored only inside this block, because pickingEnabled was changed only when a
			// transform was pushed.
			renderer.pickingEnabled = previousPickingEnabled;
		}

	}

	/**
	 * Draws a model under its transform: first its meshes at the current level of detail, then its
	 * child models. It sets renderer.model, which renderMesh reads for skinning. Meshes are drawn
	 * before the children because each child overwrites renderer.model and the value is not
	 * restored. batchIndex counts the models visited and gates the per-model picking color.
	 */
	private void renderModel (Model model) {
		if (model.isVisibleAndNotCulled() == false) return;
		if (pickingActive) {
			// force full render pass for picking
			renderer.pass = Renderer.Pass.All;
			renderer.pickingPass = true;
			renderer.setMaterialName("noMaterial");
			renderer.glStateCache.unbindFirstTexture();
			// set the picking color id for the whole model
			if (picker != null && pickerDirty && renderer.batchIndex == 0) {
				renderer.glStateCache.setColorArgb(picker.getColorId(model));
			}
		}
		// increase model index
		++renderer.batchIndex;
		renderer.model = model;

		IGL gl = renderer.glStateCache.gl;
		GLStateCache state = renderer.glStateCache;
		MatrixStack modelview = gl.getGLc().getModelview();
		// if only rendering bounding volumes re-set some values
		if (boundingPass) {
			state.applyMaterialAlpha();
		}

		// Skinned models need this HwData, because renderMesh compares its lastAnimUpdate with the
		// palette and vertex buffer stamps.
		if (model.skeleton != null && model.rendererData == null) {
			model.rendererData = new HwData();
		}

		Transform transform = model.getTransform();
		boolean useTransform = transform != null;
		boolean previousPickingEnabled = renderer.pickingEnabled;
		if (useTransform) {
			renderer.pickingEnabled |= transform.hasScale();
			modelview.push();
			modelview.multiply3x4(model.getMatrix());
		}
		// mesh
		Array<Mesh> meshes = model.getMeshes(model.getLodLevel());
		if (meshes.isEmpty() == false) {
			GLStateCache stateCache = renderer.glStateCache;
			// Only the shaded pass applies material alpha and the model's culling; the bounding
			// and normal-line passes turn culling off and disable the shader pass.
			boolean normalPass = boundingPass == false && normalLines == false;
			if (normalPass) {
				stateCache.applyMaterialAlpha();
			}
			RenderState.Cull cullFace = model.getCullFace();
			// A model that culls both faces draws none of its meshes, but its child models are
			// still visited.
			if (cullFace != RenderState.Cull.BOTH) {
				if (normalPass) {
					stateCache.setCull(cullFace);
					// Shaders are used when the render options ask for them or when the fixed
					// pipeline is unavailable.
					renderer.useShaderPass = renderer.renderOptions.isUseShader() || renderer.glStateCache.fixedPipeline == false;
				} else {
					stateCache.setCull(RenderState.Cull.NONE);
					renderer.useShaderPass = false;
				}
				// all meshes
				for (int j = 0; j < meshes.size(); ++j) {
					renderMesh(meshes.get(j));
				}
			}
		}
		// child models
		Array<Model> childs = model.getChilds();
		for (int i = 0; i < childs.size(); ++i) {
			renderModel(childs.get(i));
		}
		// if activated render the bounding volume for this object
		if (pickingActive == false && boundingPass == false && normalLines == false && model.isDrawBoundingVolume()
			&& renderer.pickingPass == false) {
			renderer.debugDrawer.drawBoundable(model);
		}

		// restore matrix transform
		if (useTransform) {
			modelview.pop();
			renderer.pickingEnabled = previousPickingEnabled;
		}
		// Normal-line batches carry their own vertex colors, so the current color is reset after
		// this model.
		if (normalLines) {
			state.resetColor();
		}
	}

	/**
	 * Appends three lines from tmpVertexPos1: red to the tangent tip, green to the bitangent tip
	 * and blue to the normal tip. The bitangent is the cross product of tmpNormal1 and
	 * tmpTangent1, scaled by oriV, so a negative orientation flips it. Each direction becomes an
	 * end point once the position is added. Indices run from indexOffset to indexOffset + 5,
	 * pairing vertices 0-1, 2-3 and 4-5.
	 */
	private final void putTangentFrame (Batch batch, int indexOffset, float oriV) {
		tmpBitangent.set(tmpTangent1);
		tmpBitangent.cross(tmpNormal1, tmpBitangent);
		tmpBitangent.multiply(oriV);
		tmpTangent1.add(tmpVertexPos1);
		tmpBitangent.add(tmpVertexPos1);
		tmpNormal1.add(tmpVertexPos1);

		batch.putVertex(Batch.pos(tmpVertexPos1), null, null, Batch.c(Color4.red));
		batch.putVertex(Batch.pos(tmpTangent1), null, null, Batch.c(Color4.red));
		batch.putVertex(Batch.pos(tmpVertexPos1), null, null, Batch.c(Color4.green));
		batch.putVertex(Batch.pos(tmpBitangent), null, null, Batch.c(Color4.green));
		batch.putVertex(Batch.pos(tmpVertexPos1), null, null, Batch.c(Color4.blue));
		batch.putVertex(Batch.pos(tmpNormal1), null, null, Batch.c(Color4.blue));

		int strip = indexOffset;
		batch.putIndex(strip + 0);
		batch.putIndex(strip + 1);
		batch.putIndex(strip + 2);
		batch.putIndex(strip + 3);
		batch.putIndex(strip + 4);
		batch.putIndex(strip + 5);
	}

	/**
	 * Appends one blue line from from to from + vert. vert is changed in place to hold the end
	 * point, so callers cannot reuse it as a direction afterwards.
	 */
	private static void putNormalLine (Batch batch, Vec3 from, Vec3 vert) {
		vert.add(from);

		batch.putVertex(Batch.pos(from), null, null, Batch.c(Color4.blue));
		batch.putVertex(Batch.pos(vert), null, null, Batch.c(Color4.blue));
	}

	/**
	 * Gives a Skin-capable shader valid skin inputs for geometry without skinning: one batch, one
	 * matrix, every vertex weighted 1 on matrix 0, and an identity palette, so skinning leaves
	 * positions unchanged. It rebuilds only when the cached skin data is missing, split into
	 * several batches or sized for another vertex count, and it destroys the old data first.
	 */
	private final void ensureSingleBoneSkin (HwData data, int numVertices) {
		if (data.skinPalette == null || data.skinBuffers == null || data.skinBuffers.batches.length != 1
			|| data.skinBuffers.batches[0].vertexCount != numVertices) {
			data.destroySkinMatricesAndData(renderer.glStateCache.gl);
			SkinBatch skin = new SkinBatch(new int[1]);
			skin.vertexCount = numVertices;
			skin.matrixCount = 1;
			skin.matrixFloatOffset = 0;
			skin.matrixIdOffset = 0;
			// Matrix IDs take the first numVertices * 4 bytes and weights follow; with 50 vertices
			// the weights start at byte 200.
			skin.weightOffset = numVertices * 4;
			MeshBuffer mesh = createSkinBuffers(new SkinBatch[]{skin});
			Array<SkinBatchSplitter.SkinPart> parts = new Array<SkinBatchSplitter.SkinPart>(1);
			SkinVertex vertex = new SkinVertex(1);
			vertex.weights[0] = 1;
			SkinVertices vertices = new SkinVertices(numVertices);
			vertices.set(0, vertex);
			// Vertex 0 is copied into every other slot, so all vertices share the single full
			// weight.
			for (int i = 1; i < numVertices; i++) {
				vertices.set(vertices, 0, i);
			}
			// Null faces and matrix indices suffice here, because only uploadSkinBuffers reads
			// this part and it uses just the vertices.
			parts.add(new SkinBatchSplitter.SkinPart(null, vertices, null));
			uploadSkinBuffers(mesh, parts);
			FloatBuffer2 buffer2 = new FloatBuffer2();
			buffer2.ensureCapacity(skin.matrixCount);
			// The batch's matrix index array holds a single 0, so palette slot 0 receives the
			// identity matrix.
			uploadBoneMatrices(mesh, buffer2, new Mat4x4[]{Mat4x4.identity()});
			data.skinBuffers = mesh;
			data.skinPalette = buffer2;
		}
	}

	/**
	 * Without a GL index buffer it draws from client arrays, and only when vertex arrays are
	 * supported; otherwise nothing is drawn. With a shader, the draw happens only when the
	 * binder reports a vertex stream bound.
	 */
	private void drawElements (HwData shaderData, IndexBuffer indexBuffer, VertexAttributeBuffer vertexBuffer, VertexAttributeBuffer nextVertexBuffer,
		VertexAttributeBuffer[] morphBuffers, float[] morphWeights) {

		IGL gl = renderer.glStateCache.gl;
		GLStateCache state = renderer.glStateCache;
		Shader shader = renderer.overrideShader;

		// With neither a shader nor the fixed pipeline, nothing is drawn.
		if (shader != null || state.fixedPipeline) {
			if (indexBuffer.glBufferId == 0) {
				if (state.vaSupported) {
					if (shader != null) {
						HwData skinData = null;
						// A Skin-capable shader on this path gets the single-bone setup, so its
						// skin inputs are defined.
						boolean singleBoneSkin = shader != null && shader.isActive(ShaderCaps.Skin);
						if (singleBoneSkin) {
							ensureSingleBoneSkin(shaderData, vertexBuffer.vertexCount);
							skinData = shaderData;
						}
						HwVao vao = getVao(gl, shaderData);
						vao.bind(gl);
						renderer.binder.bindVertexBuffers(vao, shader, vertexBuffer, nextVertexBuffer);
						if (morphBuffers != null) {
							renderer.binder.bindMorphTargets(vao, shader, morphBuffers, morphWeights);
						}
						if (singleBoneSkin) {
							if (skinData.skinBuffers.glBufferId != 0) {
								vao.bindBuffer(gl, GL_ARRAY_BUFFER, skinData.skinBuffers.glBufferId);
							}
							renderer.binder.bindSkinning(vao, shader, skinData.skinBuffers, skinData.skinPalette, skinData.skinBuffers.batches[0]);
						}
						vao.bindEnd(gl);
						// Client-memory indices: the short or int view passed here matches the
						// indexType the buffer was allocated with.
						if (indexBuffer.indexType == GL_UNSIGNED_SHORT) {
							gl.glDrawElements(GL_TRIANGLES, indexBuffer.indexCount, indexBuffer.indexType, indexBuffer.shortIndices);
						} else {
							gl.glDrawElements(GL_TRIANGLES, indexBuffer.indexCount, indexBuffer.indexType, indexBuffer.intIndices);
						}
						renderer.batchProfile.newBatch(indexBuffer.indexCount, vertexBuffer.vertexCount, state.blending);
						vao.unbind(gl);
					} else {
						// The fixed-function path flushes the GL context state with the current
						// lights before setting up client arrays.
						gl.getGLc().flush(gl, renderer.renderOptions.getLights());
						HwVao vao = getVao(gl, shaderData);
						vao.bind(gl);
						// client side arrays read directly from the vertex buffer
						vao.enableClientState(gl, GL_VERTEX_ARRAY, 3, GL_FLOAT, 0, vertexBuffer.floatsRange(vertexBuffer.positionOffset, 3));
						if (vertexBuffer.uvOffset != -1) {
							vao.enableClientState(gl, GL_TEXTURE_COORD_ARRAY, 2, GL_FLOAT, 0, vertexBuffer.floatsRange(vertexBuffer.uvOffset, 2));
						}
						if (vertexBuffer.normalOffset != -1) {
							vao.enableClientState(gl, GL_NORMAL_ARRAY, 3, GL_FLOAT, 0, vertexBuffer.floatsRange(vertexBuffer.normalOffset, 3));
						}
						if (vertexBuffer.colorOffset != -1) {
							// Each vertex's four color bytes sit in the one float slot it has, so
							// colors are read as unsigned bytes from colorOffset.
							vao.enableClientState(gl, GL_COLOR_ARRAY, 4, GL_UNSIGNED_BYTE, 0, vertexBuffer.sliceBytes(vertexBuffer.colorOffset));
						}
						vao.bindEnd(gl);
						if (indexBuffer.indexType == GL_UNSIGNED_SHORT) {
							gl.glDrawElements(GL_TRIANGLES, indexBuffer.indexCount, indexBuffer.indexType, indexBuffer.shortIndices);
						} else {
							gl.glDrawElements(GL_TRIANGLES, indexBuffer.indexCount, indexBuffer.indexType, indexBuffer.intIndices);
						}
						renderer.batchProfile.newBatch(indexBuffer.indexCount, vertexBuffer.vertexCount, state.blending);
						vao.unbind(gl);
					}
				}
			} else {
				if (shader != null) {

					HwData skinData = null;
					boolean singleBoneSkin = shader != null && shader.isActive(ShaderCaps.Skin);
					if (singleBoneSkin) {
						ensureSingleBoneSkin(shaderData, vertexBuffer.vertexCount);
						skinData = shaderData;
					}

					HwVao vao = getVao(gl, shaderData);
					vao.bind(gl);
					// Unlike the client path, the draw is skipped when no vertex stream was bound;
					// the VAO is still unbound afterwards.
					boolean vbBound = renderer.binder.bindVertexBuffers(vao, shader, vertexBuffer, nextVertexBuffer);
					if (morphBuffers != null) {
						vbBound |= renderer.binder.bindMorphTargets(vao, shader, morphBuffers, morphWeights);
					}
					if (vbBound) {
						if (singleBoneSkin) {
							if (skinData.skinBuffers.glBufferId != 0) {
								vao.bindBuffer(gl, GL_ARRAY_BUFFER, skinData.skinBuffers.glBufferId);
							}
							renderer.binder.bindSkinning(vao, shader, skinData.skinBuffers, skinData.skinPalette,
								skinData.skinBuffers.batches[0]);
						}
						// Indices come from the bound element buffer, so the draw passes offset 0
						// instead of a client buffer.
						vao.bindBuffer(gl, GL_ELEMENT_ARRAY_BUFFER, indexBuffer.glBufferId);
						vao.bindEnd(gl);
						gl.glDrawElements(GL_TRIANGLES, indexBuffer.indexCount, indexBuffer.indexType, 0);
						renderer.batchProfile.newBatch(indexBuffer.indexCount, vertexBuffer.vertexCount, state.blending);
					}
					vao.unbind(gl);
				} else {
					gl.getGLc().flush(gl, renderer.renderOptions.getLights());
					HwVao vao = getVao(gl, shaderData);
					vao.bind(gl);
					vao.bindBuffer(gl, GL_ARRAY_BUFFER, vertexBuffer.glBufferId);
					// Offsets are in floats; shifting by 2 turns them into byte offsets within the
					// bound array buffer. Example: uvOffset 300 becomes 1200 bytes.
					vao.enableClientState(gl, GL_VERTEX_ARRAY, 3, GL_FLOAT, 0, vertexBuffer.positionOffset << 2);
					if (vertexBuffer.uvOffset != -1) {
						vao.enableClientState(gl, GL_TEXTURE_COORD_ARRAY, 2, GL_FLOAT, 0, vertexBuffer.uvOffset << 2);
					}
					if (vertexBuffer.normalOffset != -1) {
						vao.enableClientState(gl, GL_NORMAL_ARRAY, 3, GL_FLOAT, 0, vertexBuffer.normalOffset << 2);
					}
					if (vertexBuffer.colorOffset != -1) {
						// colorOffset also counts float slots, each holding one vertex's four
						// color bytes, so the same shift gives its byte offset.
						vao.enableClientState(gl, GL_COLOR_ARRAY, 4, GL_UNSIGNED_BYTE, 0, vertexBuffer.colorOffset << 2);
					}
					vao.bindBuffer(gl, GL_ELEMENT_ARRAY_BUFFER, indexBuffer.glBufferId);
					vao.bindEnd(gl);
					gl.glDrawElements(GL_TRIANGLES, indexBuffer.indexCount, indexBuffer.indexType, 0);
					renderer.batchProfile.newBatch(indexBuffer.indexCount, vertexBuffer.vertexCount, state.blending);
					vao.unbind(gl);
				}
			}
		}

	}

	/**
	 * Draws each skin batch with its own slice of the bone palette, bound through bindSkinning; a
	 * batch whose binding fails is skipped. Vertex streams are bound once for all batches.
	 * Client-memory indices are drawn by narrowing the Alt view to the batch's range, and GL
	 * indices by passing the batch's byte offset. Nothing is drawn if no vertex stream binds, or
	 * in client mode without vertex array support.
	 */
	private void drawSkinned (HwData shaderData, VertexAttributeBuffer vertexBuffer, MeshBuffer mesh, FloatBuffer2 skinData,
		VertexAttributeBuffer[] morphBuffers, float[] morphWeights) {

		IGL gl = renderer.glStateCache.gl;
		GLStateCache state = renderer.glStateCache;
		Shader shader = renderer.overrideShader;
		HwVao vao = getVao(gl, shaderData);
		vao.bind(gl);
		boolean vbBound = renderer.binder.bindVertexBuffers(vao, shader, vertexBuffer, null);
		if (morphBuffers != null) {
			vbBound |= renderer.binder.bindMorphTargets(vao, shader, morphBuffers, morphWeights);
		}
		if (vbBound) {
			if (mesh.indexBuffer.glBufferId == 0) {
				if (state.vaSupported == false) {
					vao.unbind(gl);
					return;
				}
				for (SkinBatch batch : mesh.batches) {
					if (renderer.binder.bindSkinning(vao, shader, mesh, skinData, batch)) {
						vao.bindEnd(gl);
						int indexType = mesh.indexBuffer.indexType;
						boolean isShort = indexType == GL_UNSIGNED_SHORT;
						if (isShort) {
							int count = batch.indexCount;
							int offset = batch.firstIndex;
							((Buffer)mesh.indexBuffer.shortIndicesAlt).limit(count + offset);
							((Buffer)mesh.indexBuffer.shortIndicesAlt).position(offset);
							gl.glDrawElements(GL_TRIANGLES, count, indexType, mesh.indexBuffer.shortIndicesAlt);
						} else {
							int count = batch.indexCount;
							int offset = batch.firstIndex;
							((Buffer)mesh.indexBuffer.intIndicesAlt).limit(count + offset);
							((Buffer)mesh.indexBuffer.intIndicesAlt).position(offset);
							gl.glDrawElements(GL_TRIANGLES, count, indexType, mesh.indexBuffer.intIndicesAlt);
						}
						renderer.batchProfile.newBatch(batch.indexCount, vertexBuffer.vertexCount, state.blending);
					}
				}
			} else {
				vao.bind(gl);
				vao.bindBuffer(gl, GL_ELEMENT_ARRAY_BUFFER, mesh.indexBuffer.glBufferId);
				// The matrix-ID and weight buffer is bound before the batch loop, so it is the
				// current array buffer for each bindSkinning call.
				vao.bindBuffer(gl, GL_ARRAY_BUFFER, mesh.glBufferId);
				for (SkinBatch batch : mesh.batches) {
					if (renderer.binder.bindSkinning(vao, shader, mesh, skinData, batch)) {
						vao.bindEnd(gl);
						if (mesh.indexBuffer.indexType == GL_UNSIGNED_SHORT) {
							// Offsets are in bytes: firstIndex 300 becomes 600 bytes for short
							// indices and 1200 for int indices.
							gl.glDrawElements(GL_TRIANGLES, batch.indexCount, GL_UNSIGNED_SHORT, batch.firstIndex << 1);
						} else {
							gl.glDrawElements(GL_TRIANGLES, batch.indexCount, GL_UNSIGNED_INT, batch.firstIndex << 2);
						}
						renderer.batchProfile.newBatch(batch.indexCount, vertexBuffer.vertexCount, state.blending);
					}
				}
			}
		}
		vao.unbind(gl);
	}

	/**
	 * Writes each part's faces into its own range of the shared index buffer, then uploads the
	 * whole buffer once. Each range is reached through a temporary IndexBuffer whose views start
	 * at that part's bytes, so fillIndices, which writes from the start of its view, lands at the
	 * part's firstIndex.
	 */
	private void fillIndexBuffers (MeshBuffer mesh, Array<SkinBatchSplitter.SkinPart> parts) {
		mesh.indexBuffer.allocate(mesh.indexBuffer.indexCount, mesh.vertexCount);
		for (int p = 0; p < mesh.batches.length; p++) {
			SkinBatch part = mesh.batches[p];
			int count = part.indexCount;
			int offset = part.firstIndex;
			int[] indices = parts.get(p).faces.raw();
			// get buffer slice from mesh and fill only indices
			IndexBuffer dest = mesh.indexBuffer;
			// transfer parameters
			IndexBuffer ib = new IndexBuffer();
			ib.indexCount = count;
			// The temporary only needs indexType, which fillIndices reads to choose the short or
			// int view.
			ib.glBufferId = dest.glBufferId;
			ib.indexType = dest.indexType;
			boolean il = dest.indexType == GL_UNSIGNED_SHORT;
			if (il) {
				// Short indices: firstIndex 300 with 600 indices covers bytes 600 to 1800.
				offset = offset << 1;
				ByteBuffer bytes = Renderer.duplicateBuffer(dest.backingBytes);
				((Buffer)bytes).limit(offset + (count << 1));
				((Buffer)bytes).position(offset);
				ib.backingBytes = bytes;
				ib.indexBytes = Renderer.duplicateBuffer(ib.backingBytes);
				ib.shortIndices = Renderer.duplicateBuffer(ib.backingBytes).asShortBuffer();
				ib.shortIndicesAlt = Renderer.duplicateBuffer(ib.backingBytes).asShortBuffer();
			} else {
				// Int indices use 4 bytes each, so the same part covers bytes 1200 to 3600.
				offset = offset << 2;
				ByteBuffer bytes = Renderer.duplicateBuffer(dest.backingBytes);
				((Buffer)bytes).limit(offset + (count << 2));
				((Buffer)bytes).position(offset);
				ib.backingBytes = bytes;
				ib.indexBytes = Renderer.duplicateBuffer(ib.backingBytes);
				ib.intIndices = Renderer.duplicateBuffer(ib.backingBytes).asIntBuffer();
				ib.intIndicesAlt = Renderer.duplicateBuffer(ib.backingBytes).asIntBuffer();
			}
			// fill indices
			fillIndices(indices, ib);
		}
		mesh.indexBuffer.upload(renderer.glStateCache.gl);
	}

	/**
	 * For each batch, writes the 16 floats of bones[i] for each entry of its matrixIndices, in
	 * order, into that batch's palette slice. Slot k therefore holds the bone whose id was
	 * compacted to k. Example: matrixIndices 3, 7 and 12 fill slots 0, 1 and 2 of the slice.
	 */
	private static void uploadBoneMatrices (MeshBuffer mesh, FloatBuffer2 buffer, Mat4x4[] bones) {
		for (SkinBatch part : mesh.batches) {
			FloatBuffer floats = buffer.sliceFloats(part.matrixFloatOffset, part.matrixCount);
			for (int i : part.matrixIndices) {
				floats.put(bones[i].m);
			}
		}
	}

	/**
	 * Planar layout: each attribute is one contiguous block, not interleaved per vertex. Offsets
	 * and numAttribs count floats, and byteSize is that count times 4. Example: 100 vertices with
	 * texCoords0 and normals give positionOffset 0, uvOffset 300 and normalOffset 500. That is 800
	 * floats, byteSize 3200 and stride 8. Block order must match the temp-buffer order in
	 * interpolateVertices.
	 */
	private void layoutVertexBuffer (VertexAttributeBuffer buffer, VertexData vd) {
		int vertices = vd.getNumVertices();
		boolean texCoords0 = renderer.useUv && vd.hasTexCoords();
		boolean normals = renderer.useNormals && vd.hasNormals();
		boolean texCoords1 = renderer.useUv2 && vd.hasTexCoords2();
		// Tangents are laid out only together with normals, and only when the current shader has a
		// tangent input.
		boolean tangents = normals && renderer.overrideShader != null && renderer.overrideShader.getAttributeLocation(ShaderIn.tangent) >= 0 && vd.hasTangents();
		boolean colors = renderer.useColors && vd.hasColors();
		buffer.vertexCount = vertices;
		// resetCaches runs before the offsets are set. Attributes not enabled below keep the
		// offset it leaves, and the fill and draw code treat an offset of -1 as absent.
		buffer.resetCaches();
		int size = 0;
		int numAttribs = 0;
		buffer.positionOffset = numAttribs;
		numAttribs += vertices * 3;
		size += 3;
		if (texCoords0) {
			buffer.uvOffset = numAttribs;
			numAttribs += vertices * 2;
			size += 2;
		}
		if (texCoords1) {
			buffer.uv2Offset = numAttribs;
			numAttribs += vertices * 2;
			size += 2;
		}
		if (normals) {
			buffer.normalOffset = numAttribs;
			numAttribs += vertices * 3;
			size += 3;
		}
		if (tangents) {
			buffer.tangentOffset = numAttribs;
			numAttribs += vertices * 3;
			size += 3;
		}
		if (colors) {
			buffer.colorOffset = numAttribs;
			// Colors take one float slot per vertex, holding four packed bytes.
			numAttribs += vertices;
			size += 1;
		}
		// stride counts floats per vertex; interpolateVertices divides the scratch page by it to
		// get vertices per page.
		buffer.stride = (short)size;
		buffer.byteSize = numAttribs << 2;
	}

	/**
	 * Writes the laid-out vertex data to wherever the buffer keeps it. Static buffers first get
	 * client memory from allocate. Without a GL buffer the data stays in client memory, and it is
	 * filled only when vertex arrays are supported. Dynamic GL buffers are written through a
	 * mapped pointer when mapping is supported, otherwise through client memory and
	 * glBufferSubData. Static GL buffers upload their client copy with glBufferData and then
	 * release it.
	 */
	private void uploadVertices (VertexAttributeBuffer buffer, VertexData vd, VertexData nextVd, float t, boolean useBindPose) {
		// determine buffer size
		int size = buffer.byteSize;

		if (buffer.usage == GL_STATIC_DRAW) {
			buffer.allocate();
		}

		if (buffer.glBufferId == 0) {
			if (renderer.glStateCache.vaSupported) {
				interpolateVertices(buffer, vd, nextVd, t, useBindPose);
			}
		} else {
			IGL gl = renderer.glStateCache.gl;
			gl.glBindBuffer(GL_ARRAY_BUFFER, buffer.glBufferId);
			if (buffer.usage == GL_DYNAMIC_DRAW) {
				ByteBuffer bb = buffer.rawBytes;
				// GL storage is specified again when there is no client copy or the copy is
				// smaller than the layout; otherwise the existing storage is rewritten.
				if (bb == null || bb.capacity() < size) {
					gl.glBufferData(GL_ARRAY_BUFFER, size, null, buffer.usage);
				}
				if (renderer.glStateCache.vboMapSupported) {
					bb = gl.glMapBuffer(GL_ARRAY_BUFFER, GL_WRITE_ONLY);
					// A new ByteBuffer view defaults to big-endian, so native order is set before
					// floats are written into the mapped memory.
					bb.order(ByteOrder.nativeOrder());
					buffer.setBackingBuffer(bb);
					interpolateVertices(buffer, vd, nextVd, t, useBindPose);
					// Unmapped right after writing, so the mapped memory is not used past this
					// point.
					gl.glUnmapBuffer(GL_ARRAY_BUFFER);
				} else {
					buffer.allocate();
					interpolateVertices(buffer, vd, nextVd, t, useBindPose);
					gl.glBufferSubData(GL_ARRAY_BUFFER, 0, buffer.rawBytes);
				}
			} else {
				this.interpolateVertices(buffer, vd, nextVd, t, useBindPose);
				gl.glBufferData(GL_ARRAY_BUFFER, buffer.rawBytes.remaining(), buffer.rawBytes, buffer.usage);
				// The client copy is released once GL holds the data.
				buffer.setBackingBuffer(null);
			}
			// Leaving no array buffer bound keeps later client-array pointers from being read as
			// offsets into this buffer.
			gl.glBindBuffer(GL_ARRAY_BUFFER, 0);
		}
	}

	/**
	 * Copies one frame of vertex data into the buffer's blocks without blending. getVertexBuffer
	 * passes useBindPose for skinned data, so positions and normals come from the bind pose, and
	 * holdsBindPose records which pose was written. Only attributes whose offset is not -1 are
	 * written. Texture coordinates go through the scratch page when tiling or offsets change them.
	 */
	private final void fillVertexBuffer (VertexAttributeBuffer buffer, VertexData vd, boolean useBindPose) {
		Vec3Array positions;
		Vec3Array normals;
		if (useBindPose) {
			positions = vd.getBindPosePos();
			normals = vd.getBindPoseNrm();
		} else {
			positions = vd.positions;
			normals = vd.normals;
		}

		buffer.holdsBindPose = useBindPose;

		boolean texCoords0 = buffer.uvOffset != -1;
		boolean normals0 = buffer.normalOffset != -1;
		boolean texCoords1 = buffer.uv2Offset != -1;
		boolean colors = buffer.colorOffset != -1;
		boolean tangents = buffer.tangentOffset != -1;

		// Same remap as the interpolated path: u * uTile + uOffset and v * vTile +
		// vOffset.
		boolean fade = renderer.uTile != 1 || renderer.vTile != 1 || renderer.uOffset != 0 || renderer.vOffset != 0;
		// re-map texture coordinates
		if (texCoords0 && fade) {
			float[] buf = tempFloats;
			int idx = 0;
			int written = 0;
			int j = 0;
			// Remapped coordinates are staged 8192 vertices at a time, half of the 16384-float
			// page. For 10000 vertices, 8192 are flushed at uvOffset and the remaining 1808 at
			// uvOffset + 16384.
			for (int i = 0; i < positions.length; i++) {
				Vec2 uv = vd.texCoords.get(i, tmpUv1);
				buf[idx++] = uv.x * renderer.uTile + renderer.uOffset;
				buf[idx++] = uv.y * renderer.vTile + renderer.vOffset;
				j++;
				if (j == buf.length >> 1) {
					FloatBuffer buffer2 = buffer.floatsFrom(buffer.uvOffset + (written << 1));
					buffer2.put(buf, 0, j << 1);
					written += j;
					j = 0;
					idx = 0;
				}
			}
			if (j != 0) {
				FloatBuffer buffer2 = buffer.floatsFrom(buffer.uvOffset + (written << 1));
				buffer2.put(buf, 0, j << 1);
			}
		} else if (texCoords0) {
			FloatBuffer buffer2 = buffer.floatsRange(buffer.uvOffset, 2);
			buffer2.put(vd.texCoords.raw());
		}
		// positions
		FloatBuffer buffer2 = buffer.floatsRange(buffer.positionOffset, 3);
		buffer2.put(positions.raw());
		// normals
		if (normals0) {
			buffer2 = buffer.floatsRange(buffer.normalOffset, 3);
			// The normals source follows useBindPose; texture coordinates, colors and tangents
			// always come from vd.
			buffer2.put(normals.raw());
		}
		// texture coordinate 1
		if (texCoords1) {
			buffer2 = buffer.floatsRange(buffer.uv2Offset, 2);
			buffer2.put(vd.texCoords2.raw());
		}
		// colors
		if (colors) {
			// Colors are copied as raw bytes starting at the color block.
			ByteBuffer byteBuffer = buffer.sliceBytes(buffer.colorOffset);
			byteBuffer.put(vd.colors.raw());
		}
		// tangents
		if (tangents) {
			buffer2 = buffer.floatsRange(buffer.tangentOffset, 3);
			buffer2.put(vd.tangents.raw());
		}
	}

	/**
	 * Writes the indices from the start of the buffer's short or int view, then rewinds the view
	 * so the upload reads from index 0.
	 */
	private static void fillIndices (int[] indices, IndexBuffer indexBuffer) {
		if (indexBuffer.indexType == GL_UNSIGNED_SHORT) {
			ShortBuffer indexBytes = indexBuffer.shortIndices;
			short[] buffer = new short[1024];
			int idx = 0;
			for (int i : indices) {
				// The cast keeps the low 16 bits, and GL reads GL_UNSIGNED_SHORT as unsigned, so
				// values up to 65535 survive. Values are staged in a 1024-entry array and bulk-put
				// each time it fills.
				buffer[idx++] = (short)i;
				if (idx == buffer.length) {
					indexBytes.put(buffer, 0, buffer.length);
					idx = 0;
				}
			}
			if (idx != 0) {
				indexBytes.put(buffer, 0, idx);
			}
			((Buffer)indexBytes).rewind();
		} else {
			IntBuffer indexBytes = indexBuffer.intIndices;
			indexBytes.put(indices);
			((Buffer)indexBytes).rewind();
		}
	}

	/**
	 * True when the current use flags or shader ask for an attribute the data has but the buffer
	 * layout lacks, for example normals wanted while normalOffset is -1. Extra attributes already
	 * in the buffer never trigger a rebuild. && binds tighter than ||, so each line is one
	 * complete condition.
	 */
	private final boolean needsVertexUpdate (VertexData vd, VertexAttributeBuffer buffer) {
		return renderer.useUv && vd.hasTexCoords() && buffer.uvOffset == -1
			|| renderer.useNormals && vd.hasNormals() && buffer.normalOffset == -1
			|| renderer.useUv2 && vd.hasTexCoords2() && buffer.uv2Offset == -1
			|| renderer.useColors && vd.hasColors() && buffer.colorOffset == -1 || renderer.overrideShader != null
			&& renderer.overrideShader.getAttributeLocation(ShaderIn.tangent) >= 0 && vd.hasTangents() && buffer.tangentOffset == -1;
	}

	/**
	 * Creates the vertex buffer for an HwData on first use and returns true only then. The usage
	 * hint is chosen once, here. Both stamps start one behind the HwData stamps, so every stamp
	 * comparison reads the buffer as stale until the first upload.
	 */
	private static boolean ensureVertexBuffer (Renderer renderer, HwData hwData, boolean staticBuffer) {
		boolean resourceUpdate;
		if (hwData.vertexBuffer != null) {
			resourceUpdate = false;
		} else {
			VertexAttributeBuffer buffer = new VertexAttributeBuffer();
			IGL gl = renderer.glStateCache.gl;
			if (buffer.glBufferId == 0) {
				buffer.glBufferId = gl.glGenBuffer();
				buffer.usage = staticBuffer ? GL_STATIC_DRAW : GL_DYNAMIC_DRAW;
			}
			buffer.uploadStamp = hwData.lastVtxUpdate - 1;
			buffer.dirtyVersion = hwData.lastAnimUpdate - 1;
			hwData.vertexBuffer = buffer;
			resourceUpdate = true;
		}
		return resourceUpdate;
	}

	/**
	 * Needs two blocks of vertexCount * 4 bytes: matrix IDs, then weights. Example: 100
	 * vertices need 800 bytes.
	 */
	private void uploadSkinBuffers (MeshBuffer mesh, Array<SkinBatchSplitter.SkinPart> parts) {
		int requiredSize = mesh.vertexCount * 4 * 2;
		// Staging memory is reused when it is large enough; a larger block only has its limit
		// narrowed, so the upload sends exactly requiredSize bytes.
		if (mesh.tempBytes == null || mesh.tempBytes.capacity() < requiredSize) {
			mesh.tempBytes = MemoryAllocator.newByteBuffer(requiredSize);
			mesh.tempBytesAlt = Renderer.duplicateBuffer(mesh.tempBytes);
			mesh.vertexBytes = Renderer.duplicateBuffer(mesh.tempBytes);
		} else if (mesh.tempBytes.capacity() > requiredSize) {
			((Buffer)mesh.tempBytes).limit(requiredSize);
		}

		for (int p = 0; p < mesh.batches.length; p++) {
			SkinBatch buffer = mesh.batches[p];
			SkinBatchSplitter.SkinPart part = parts.get(p);

			// transfer bytes, calculate offsets
			int offset = buffer.matrixIdOffset;
			((Buffer)mesh.tempBytesAlt).limit(offset + buffer.vertexCount * 4);
			((Buffer)mesh.tempBytesAlt).position(offset);

			ByteBuffer m = mesh.tempBytesAlt;
			// Weights go into the batch's block at weightOffset, obtained through sliceVertices.
			ByteBuffer w = mesh.sliceVertices(buffer.weightOffset, buffer.vertexCount);
			SkinVertices skin = part.vertices;

			skin.getMatrixIDs(m);
			skin.getWeights(w);
		}

		IGL gl = renderer.glStateCache.gl;
		// With a GL buffer, the staged bytes are uploaded and the staging references dropped;
		// without one, they remain as the client-side copy.
		if (mesh.glBufferId != 0) {
			int size = mesh.tempBytes.limit();
			gl.glBindBuffer(GL_ARRAY_BUFFER, mesh.glBufferId);
			gl.glBufferData(GL_ARRAY_BUFFER, size, mesh.tempBytes, GL_STATIC_DRAW);
			gl.glBindBuffer(GL_ARRAY_BUFFER, 0);
			mesh.tempBytes = null;
			mesh.tempBytesAlt = null;
			mesh.vertexBytes = null;
		}
	}

	/**
	 * Fills the buffer with vd blended toward nextVd at t. When both frames are the same object or
	 * t is 0, it copies vd, using the bind pose if asked. At t 1 it copies nextVd without the bind
	 * pose. Otherwise it stages blended vertices in the scratch page and flushes one page at a
	 * time to each attribute block.
	 */
	private void interpolateVertices (VertexAttributeBuffer buffer, VertexData vd, VertexData nextVd, float t, boolean useBindPose) {
		// no need to interpolate anything
		if (vd == nextVd || t == 0) {
			fillVertexBuffer(buffer, vd, useBindPose);
		} else if (t == 1) {
			fillVertexBuffer(buffer, nextVd, false);
		} else {
			Vec2Array uv0 = vd.texCoords;
			Vec2Array uv1 = nextVd.texCoords;
			// A texture set shared by both frames, meaning the same array object, is copied rather
			// than blended.
			boolean blendUv = uv0 != uv1;
			Vec2Array stc0 = vd.texCoords2;
			Vec2Array stc1 = nextVd.texCoords2;
			boolean blendUv2 = stc0 != stc1;

			Vec3Array normal0 = vd.normals;
			Vec3Array normal1 = nextVd.normals;
			Vec3Array tangent0 = vd.tangents;
			Vec3Array tangent1 = nextVd.tangents;
			Vec3Array position0 = vd.positions;
			Vec3Array position1 = nextVd.positions;

			float uTile = renderer.uTile;
			float vTile = renderer.vTile;
			float uOffset = renderer.uOffset;
			float vOffset = renderer.vOffset;
			// Fade remaps texture coordinates only when useUv is set. Example: uTile 0.5 and uOffset
			// 0.25 turn u = 1 into 0.75.
			boolean fade = renderer.useUv && (uTile != 1 || renderer.vTile != 1 || uOffset != 0 || vOffset != 0);
			boolean texCoords0 = buffer.uvOffset != -1;
			boolean normals0 = buffer.normalOffset != -1;
			boolean texCoords1 = buffer.uv2Offset != -1;
			boolean tangents = buffer.tangentOffset != -1;
			// number of vertices that fit into the temp buffer
			int pageSize = tempFloats.length / buffer.stride;
			float[] buf = tempFloats;
			// start of each attribute block inside the temp buffer
			int texCoords0Offset = pageSize * 3;
			int texCoords1Offset = texCoords0Offset + (texCoords0 ? 2 : 0) * pageSize;
			int normalOffset = texCoords1Offset + (texCoords1 ? 2 : 0) * pageSize;
			int tangentOffset = normalOffset + (normals0 ? 3 : 0) * pageSize;
			int tangentIndex = tangentOffset;
			int normalIndex = normalOffset;
			int texCoords1Index = texCoords1Offset;
			int index = 0;
			int bufferBatch = 0;
			int texCoords0Index = texCoords0Offset;
			int positionIndex = 0;
			for (int i = 0; i < position0.length; i++) {
				// interpolate position
				position0.get(i, tmpPos1).interpolateNoCheck(position1.get(i, tmpPos2), t, buf, positionIndex);
				positionIndex += 3;
				// interpolate texture coordinate 0
				if (texCoords0) {
					if (blendUv) {
						Vec2 b0 = uv0.get(i, tmpUv1);
						Vec2 b1 = uv1.get(i, tmpUv2);
						if (fade) {
							b0.interpolateScaleAddNoCheck(b1, t, uTile, vTile, uOffset, vOffset, buf, texCoords0Index);
						} else {
							b0.interpolateNoCheck(b1, t, buf, texCoords0Index);
						}
						texCoords0Index += 2;
					} else {
						Vec2 uv = uv0.get(i, tmpUv1);
						if (fade) {
							buf[texCoords0Index++] = uv.x * uTile + uOffset;
							buf[texCoords0Index++] = uv.y * vTile + vOffset;
						} else {
							buf[texCoords0Index++] = uv.x;
							buf[texCoords0Index++] = uv.y;
						}
					}
				}
				// interpolate texture coordinate 1
				if (texCoords1) {
					if (blendUv2) {
						stc0.get(i, tmpUv1).interpolateNoCheck(stc1.get(i, tmpUv2), t, buf, texCoords1Index);
						texCoords1Index += 2;
					} else {
						// optimized for simple case
						Vec2 uv = stc0.get(i, tmpUv1);
						buf[texCoords1Index++] = uv.x;
						buf[texCoords1Index++] = uv.y;
					}
				}
				// interpolate normals
				if (normals0) {
					normal0.get(i, tmpNormal1).interpolateNoCheck(normal1.get(i, tmpNormal2), t, buf, normalIndex);
					normalIndex += 3;
				}
				// interpolate tangents
				if (tangents) {
					tangent0.get(i, tmpTangent1).interpolateNoCheck(tangent1.get(i, tmpTangent2), t, buf, tangentIndex);
					tangentIndex += 3;
				}
				if (++index == pageSize) {
					// bufferBatch is the number of vertices already flushed, so each block resumes
					// at its offset plus bufferBatch times its component count.
					FloatBuffer buffer2 = buffer.floatsFrom(buffer.positionOffset + bufferBatch * 3);
					buffer2.put(buf, 0, pageSize * 3);
					if (texCoords0) {
						buffer2 = buffer.floatsFrom(buffer.uvOffset + (bufferBatch << 1));
						buffer2.put(buf, texCoords0Offset, pageSize << 1);
					}
					if (texCoords1) {
						buffer2 = buffer.floatsFrom(buffer.uv2Offset + (bufferBatch << 1));
						buffer2.put(buf, texCoords1Offset, pageSize << 1);
					}
					if (normals0) {
						buffer2 = buffer.floatsFrom(buffer.normalOffset + (bufferBatch * 3));
						buffer2.put(buf, normalOffset, pageSize * 3);
					}
					if (tangents) {
						buffer2 = buffer.floatsFrom(buffer.tangentOffset + (bufferBatch * 3));
						buffer2.put(buf, tangentOffset, pageSize * 3);
					}
					bufferBatch += pageSize;
					index = 0;
					positionIndex = 0;
					tangentIndex = tangentOffset;
					normalIndex = normalOffset;
					texCoords1Index = texCoords1Offset;
					texCoords0Index = texCoords0Offset;
				}
			}
			// copy the remaining vertices
			if (index != 0) {
				FloatBuffer fb = buffer.floatsFrom(buffer.positionOffset + bufferBatch * 3);
				fb.put(buf, 0, index * 3);
				if (texCoords0) {
					fb = buffer.floatsFrom(buffer.uvOffset + (bufferBatch << 1));
					fb.put(buf, texCoords0Offset, index << 1);
				}
				if (texCoords1) {
					fb = buffer.floatsFrom(buffer.uv2Offset + (bufferBatch << 1));
					fb.put(buf, texCoords1Offset, index << 1);
				}
				if (normals0) {
					fb = buffer.floatsFrom(buffer.normalOffset + (bufferBatch * 3));
					fb.put(buf, normalOffset, index * 3);
				}
				if (tangents) {
					fb = buffer.floatsFrom(buffer.tangentOffset + (bufferBatch * 3));
					fb.put(buf, tangentOffset, index * 3);
				}
			}
		}
	}

	/** Renders a batch without binding a material */
	public final void renderBatch (Batch batch, int numInstances) {
		IGL gl = renderer.glStateCache.gl;
		// Batches start with every use flag false, as geometries do, and report no second texture
		// set.
		renderer.hasUv = batch.hasTexCoords();
		renderer.useUv = false;
		renderer.hasUv2 = false;
		renderer.useUv2 = false;
		renderer.hasColors = batch.hasColors();
		renderer.useColors = false;
		renderer.useNormals = false;
		// activate gl settings for this batch
		if (renderer.surfaceState.shouldRender()) {
			renderer.surfaceState.applySurface();
			// bind shader and shader parameter
			renderer.binder.bindShaderAndMaterial();
			renderer.glStateCache.setNormalize(renderer.glStateCache.lighting && renderer.pickingEnabled);
			// trigger the actual rendering process
			batch.draw(gl, renderer.overrideShader, numInstances, false, renderer.renderOptions.getLights());
			renderer.binder.unbindShader();
		}
	}

	/** Renders a batch using a specific material */
	public final void renderBatchWithMaterial (Batch batch, IMaterial material, int numInstances) {
		if (renderer.bindMaterial(material)) {
			IGL gl = renderer.glStateCache.gl;
			// pick the surface shader
			renderer.shader = null;
			if (renderer.useShaderPass) {
				Lights lights = renderer.renderOptions.getLights();
				int numDirectionalLights = 0;
				if (lights != null) numDirectionalLights = lights.getNumActiveLights();
				Array<Plane> clipPlanes = renderer.renderOptions.getClipPlanes();
				int numPlanes = clipPlanes == null ? 0 : clipPlanes.size();
				Shader shader = renderer.surface == null ? null : renderer.surface.getSurfaceShader(null, numDirectionalLights,
					numPlanes);
				// Where renderMesh skips a geometry without a surface shader, a batch under the
				// surface or noMaterial name falls back to a batch shader. That shader is chosen
				// by whether the surface has a diffuse map and uses alpha-test mode.
				if (shader == null) {
					if (renderer.surfaceIsDefault || !"surface".equals(renderer.materialName) && !"noMaterial".equals(renderer.materialName)) {
						return;
					}
					// create simple batch shader
					shader = batch.getShader(gl, renderer.surface != null && renderer.surface.getMapList().get(Map.MapType.Diffuse) != null,
						renderer.surface != null
							&& ((SurfaceStandard)renderer.surface).getMapAlphaMode(true) == TextureID.AlphaMode.AlphaTest, false,
						lights);
				}
				if (shader != null && shader.isLoaded()) {
					renderer.shader = shader;
				}
			}
			// Cleared before renderBatch, which binds the shader and reads overrideShader for the
			// draw.
			renderer.overrideShader = null;
			renderBatch(batch, numInstances);
		}
	}

	@Override
	public final void render (Object model) {
		// Entry point; the object must be a Model, otherwise the cast throws ClassCastException.
		renderModel((Model)model);
	}
}
