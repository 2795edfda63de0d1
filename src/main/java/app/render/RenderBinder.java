/*
 * Pushes a renderer's current state into a shader program and its vertex layout.
 * bindShaderAndMaterial binds the surface's textures by map type, binds the program, fills the
 * built-in uniforms through applyUniforms and then sends them, and records which optional vertex
 * streams the program reads. bindVertexBuffers, bindSkinning and bindMorphTargets then point the
 * program's attributes at either a GPU buffer or client memory, and each returns false when
 * neither is available. unbindShader undoes the program binding that bindShaderAndMaterial made.
 * The static scratch matrices, vectors and colors are shared by every call, so a reference to one
 * is only good until the next call that writes it.
 */
package app.render;

import com.ixledex.light.ILight;
import com.ixledex.light.Lights;
import com.ixledex.material.ISurface;
import com.ixledex.material.MapList;
import com.ixledex.math.Color3;
import com.ixledex.math.Color4;
import com.ixledex.math.Int;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Percent;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.LightModel;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.HwVao;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.shader.LightMaterial;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderIn;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.shader.ShaderUniform.BuiltIn;
import com.ixledex.texture.TextureID;
import com.ixledex.util.Array;
import com.ixledex.util.TimerSystem;

import java.nio.FloatBuffer;
import java.util.Map;

/*
** Binds shader programs and sets their built-in uniforms:
** matrices, material colors, lights, clip planes and samplers.
** Binds the vertex attributes of meshes, skinning data and morph targets.
*/
public final class RenderBinder
{
	/**
	 * Used by applyUniforms whenever the caller passes no light model; the light loop calls reset
	 * and setLightProperties on it, so it carries state from one call to the next.
	 */
	private static LightModel defaultLightModel = new LightModel();
	
	/**
	 * Scratch for uniform values and clip planes; each block overwrites it before use.
	 */
	private static final Mat4x4 matrixTemp = new Mat4x4();
	/**
	 * Holds the result of computeModelMatrix, which returns this same object rather than a copy.
	 */
	private static final Mat4x4 matrixTempInverse = new Mat4x4();
	private static final Vec3 vec3Temp = new Vec3();
	private static final Vec4 vec4Temp = new Vec4();
	private static final Color3 color3Temp = new Color3();
	private static final Color4 color4Temp = new Color4();
	private static final Percent percentTemp = new Percent();
	/**
	 * Per instance rather than static, and only written by bindShaderAndMaterial for the two-sided
	 * lighting flag.
	 */
	private final Int intTemp = new Int();
	
	/**
	 * Every instance method reaches GL state, the current shader and the render options through
	 * this renderer.
	 */
	private final Renderer renderer;
	
	public RenderBinder(Renderer renderer)
	{
		this.renderer = renderer;
	}
	
	/**
	 * Builds the model matrix by taking out the renderer's stored modelview from the stack's
	 * current top; with no renderer it is the identity.
	 */
	private static Mat4x4 computeModelMatrix(Renderer renderer, MatrixStack stack)
	{
		if (renderer != null)
		{
			// Copy first and invert in place, so renderer.modelviewMatrix itself is left
			// unchanged.
			matrixTempInverse.set(renderer.modelviewMatrix);
			matrixTempInverse.inverse(matrixTempInverse);
			matrixTempInverse.multiply3x4(matrixTempInverse, stack.peek());
		}
		else
			matrixTempInverse.setIdentity();
		return matrixTempInverse;
	}
	
	/**
	 * Each block looks up one built-in uniform and does nothing when the shader does not declare
	 * it, so a shader pays only for the uniforms it uses; lights, renderer, timer and clipPlanes
	 * may be null.
	 */
	public static final void applyUniforms(IGL igl, Renderer renderer, TimerSystem timer, Shader shader, Lights<?> lights, LightModel lightModel, Array<Plane> clipPlanes)
	{
		GLc glc = igl.getGLc();
		MatrixStack projectionStack = glc.getProjection();
		MatrixStack modelviewStack = glc.getModelview();
		// Stays null unless the model matrix uniform is declared, so the clip plane code computes
		// it at most once and only on demand.
		Mat4x4 modelMatrix = null;
		
		// matrices
		ShaderUniform proj = shader.getUniform(BuiltIn.projMatrix);
		if (proj != null)
		{
			matrixTemp.set(projectionStack.peek());
			proj.setValue(matrixTemp);
		}
		
		ShaderUniform modelviewProj = shader.getUniform(BuiltIn.modelviewProjMatrix);
		if (modelviewProj != null)
		{
			matrixTemp.multiplyProjectionModelview(projectionStack.peek(), modelviewStack.peek());
			modelviewProj.setValue(matrixTemp);
		}
		
		ShaderUniform modelview = shader.getUniform(BuiltIn.modelviewMatrix);
		if (modelview != null)
		{
			matrixTemp.set(modelviewStack.peek());
			modelview.setValue(matrixTemp);
		}
		
		ShaderUniform normal = shader.getUniform(BuiltIn.normalMatrix);
		if (normal != null)
		{
			matrixTemp.set(modelviewStack.peek());
			// The translation is cleared because normals are directions and must not be moved.
			matrixTemp.setTranslationWorld(Vec3.ZERO);
			matrixTemp.unscale3x3();
			normal.setValue(matrixTemp);
		}
		
		ShaderUniform model = shader.getUniform(BuiltIn.modelMatrix);
		if (model != null)
		{
			modelMatrix = computeModelMatrix(renderer, modelviewStack);
			model.setValue(modelMatrix);
		}
		
		// color
		ShaderUniform color = null;
		// With a render state, its color wins over the color held by GLc.
		Color4 currentColor = color4Temp;
		if (renderer != null && renderer.renderState != null)
			currentColor.set(renderer.renderState.color);
		else
			glc.getColor(currentColor);
		color = shader.getUniform(BuiltIn.materialAmbiant);
		if (color != null)
		{
			glc.getMaterialAmbient(vec3Temp);
			color.setValue(vec3Temp);
		}
		color = shader.getUniform(BuiltIn.materialDiffuse);
		if (color != null)
		{
			glc.getMaterialDiffuse(vec3Temp);
			color.setValue(vec3Temp);
		}
		color = shader.getUniform(BuiltIn.materialSpecular);
		if (color != null)
		{
			glc.getMaterialSpecular(vec3Temp);
			color.setValue(vec3Temp);
		}
		color = shader.getUniform(BuiltIn.materialEmission);
		if (color != null)
		{
			glc.getMaterialEmission(vec3Temp);
			color.setValue(vec3Temp);
		}
		// if lights are given, use the material alpha
		// otherwise use the alpha of the current color
		ShaderUniform alpha = shader.getUniform(BuiltIn.materialAlpha);
		if (alpha != null)
		{
			if (lights != null)
				percentTemp.set(glc.getMaterialAlpha());
			else
				percentTemp.set(currentColor.a);
			alpha.setValue(percentTemp);
		}
		// current color
		color = shader.getUniform(BuiltIn.uniformColor);
		if (color != null)
		{
			vec3Temp.set(currentColor.r, currentColor.g, currentColor.b);
			color.setValue(vec3Temp);
		}
		// global light
		color = shader.getUniform(BuiltIn.globalAmbient);
		if (color != null)
		{
			// Global ambient is the emission plus the lights' global ambient, e.g. emission (0.1,
			// 0, 0) and ambient (0.2, 0.2, 0.2) give (0.3, 0.2, 0.2); without lights only the
			// emission is sent.
			glc.getMaterialEmission(vec3Temp);
			if (lights != null)
			{
				lights.getAmbientGlobal(color3Temp);
				vec3Temp.set(
					vec3Temp.x + color3Temp.r,
					vec3Temp.y + color3Temp.g,
					vec3Temp.z + color3Temp.b);
			}
			color.setValue(vec3Temp);
		}
		
		// time
		ShaderUniform uTime = shader.getUniform(BuiltIn.time);
		if (uTime != null)
		{
			// Without a timer the uniform is not written, so it keeps whatever value it last held.
			if (timer != null)
			{
				// Milliseconds become seconds, e.g. 2500 ms gives 2.5.
				float t = (float)(timer.getTimeSinceStartMillis() / 1000.0);
				percentTemp.set(t);
				uTime.setValue(percentTemp);
			}
		}
		
		// near far
		ShaderUniform uProjPlanes = shader.getUniform(BuiltIn.projPlanes);
		if (uProjPlanes != null)
		{
			Mat4x4 pm = projectionStack.peek();
			float n = pm.getPerspectiveNear();
			float f = pm.getPerspectiveFar();
			// Near, far and f / (f - n) are packed together, e.g. near 1 and far 101 give (1, 101,
			// 1.01).
			vec3Temp.set(n, f, f / (f - n));
			uProjPlanes.setValue(vec3Temp);
		}
		
		// light
		if (lightModel == null)
			lightModel = defaultLightModel;
		ILight light = null;
		int numLights = 0;
		if (lights != null)
			numLights = lights.getNumLights();
		// Two cursors: c walks the shader light slots and advances on every pass, while i walks
		// the scene lights and advances only while filling a declared slot. Inactive lights and
		// lights the model rejects are skipped, so with lights [inactive A, B, C] slot 0 gets B
		// and slot 1 gets C. Declared slots left without a scene light are reset.
		for (int i = 0, c = 0; c < BuiltIn.MAX_NUM_LIGHTS;)
		{
			// c is incremented here, so from this point on it is one past the slot being filled.
			ShaderUniform lightMaterialUniform = shader.getUniform(BuiltIn.lightMaterial(c++));
			if (lightMaterialUniform != null)
			{
				// next active light that the light model accepts
				for (light = null; i < numLights; )
				{
					light = lights.getLight(i++);
					if (light.isLightActive())
					{
						// setLightProperties loads the light into the light model; a false return
						// skips this light and the search moves on.
						if (lightModel.setLightProperties(light, true))
							break;
					}
					light = null;
				}
				if (light == null)
				{
					// Reset so a slot without a light does not keep the properties of the previous
					// slot's light.
					lightModel.reset();
				}
				// The LightMaterial belongs to the uniform. It is filled in place, and updateValue
				// records the change. A slot past the scene's lights goes back to the default the
				// load sent, so only a slot that held a light is sent again.
				LightMaterial m = (LightMaterial)lightMaterialUniform.getValue();
				// With lights [inactive A, B, C], slot 2 finds no light at c = 3, which is not
				// past numLights = 3, so it is filled from the reset model; slot 3 at c = 4 gets
				// setDefault.
				if (light == null && c > numLights)
					m.setDefault();
				else
					m.set(glc, lightModel);
				lightMaterialUniform.updateValue(m);
			}
		}
		
		// clip planes
		if (renderer != null)
		{
			// A null list counts as zero planes, so every slot is disabled below.
			int numClipPlanes = clipPlanes != null ? clipPlanes.size() : 0;
			int c = 0;
			// As with lights, c walks the shader slots and i walks the planes, advancing only when
			// a slot is declared; the loop stops when the planes or the slots run out.
			for (int i = 0; i < numClipPlanes && c < BuiltIn.MAX_NUM_CLIP_PLANES;)
			{
				ShaderUniform clipPlaneUniform = shader.getUniform(BuiltIn.clipPlane(c++));
				if (clipPlaneUniform != null)
				{
					// Reuses the model matrix if the model uniform already computed it.
					if (modelMatrix == null)
						modelMatrix = computeModelMatrix(renderer, glc.getModelview());
					Plane p = clipPlanes.get(i++);
					// The copy keeps the shared matrix returned by computeModelMatrix from being
					// transposed in place.
					matrixTemp.set(modelMatrix);
					// For a point x, p·(M x) equals (Mᵀ p)·x, so multiplying by the transpose
					// gives the plane in the coordinates the model matrix maps from.
					matrixTemp.transpose(matrixTemp);
					vec4Temp.set(p.getA(), p.getB(), p.getC(), p.getD());
					matrixTemp.multiply(vec4Temp, vec4Temp);
					clipPlaneUniform.setValue(vec4Temp);
					// c - 1 because c was incremented when the slot was looked up.
					renderer.glStateCache.enableClipPlane(c - 1);
				}
			}
			// disable the remaining clip planes
			for (; c < BuiltIn.MAX_NUM_CLIP_PLANES; ++c)
			{
				// Starts at the first slot the loop did not reach, e.g. two planes in slots 0 and
				// 1 leave slots 2 up to the maximum disabled.
				renderer.glStateCache.disableClipPlane(c);
			}
		}
		
		// set textures
		if (renderer != null)
		{
			// Each named sampler is matched to the program uniform of the same name; names the
			// program lacks or that are not texture-unit uniforms are skipped.
			for (Map.Entry<String,TextureID> entry : renderer.samplerState.samplers().entrySet())
			{
				String samplerName = entry.getKey();
				ShaderUniform samplerUniform = shader.getState().getUniform(samplerName);
				if (samplerUniform != null && samplerUniform.getType().isTextureUnit())
				{
					// A texture-unit uniform holds its unit index, and the texture is bound to
					// that unit.
					Int textureUnitIndex = (Int)samplerUniform.getValue();
					TextureID textureID = entry.getValue();
					renderer.glStateCache.bindTextureObject(textureID, textureUnitIndex.get());
				}
			}
		}
	}

	/**
	 * Writes the value straight to GL, so the program must already be bound; a location of -1
	 * means the uniform is absent and nothing is sent.
	 */
	public static void setFloatUniform(IGL igl, Shader shader, float t)
	{
		int location = shader.getUniformLocation(BuiltIn.t);
		if (location != -1)
			igl.glUniform(location, t);
	}
	
	/**
	 * Returns false and enables nothing when the shader lacks the attribute or the buffer has no
	 * such data (either value -1).
	 */
	private final boolean enableSkinAttrib(HwVao vao, boolean hasVertexBuffer, MeshBuffer vertexBuffer, int bindingIndex, int offset, int size)
	{
		boolean enabled = bindingIndex != -1 && offset != -1;
		if (enabled)
		{
			IGL gl = renderer.glStateCache.gl;
			// A GPU buffer uses four non-normalized bytes at offset as given; without one, the
			// attribute reads a slice of the buffer's client memory.
			if (hasVertexBuffer)
				vao.enableVertexAttribArray(gl, bindingIndex, 4, 5121, false, 0, offset, 0); // GL_UNSIGNED_BYTE
			else
				vao.enableVertexAttribArray(gl, bindingIndex, 4, false, 0, vertexBuffer.sliceVertices(offset, size), 0);
		}
		return enabled;
	}
	
	/**
	 * Same gating as enableSkinAttrib, but the bytes are normalized, so 0 to 255 reach the shader
	 * as 0 to 1.
	 */
	private final boolean enableNormalizedByteAttrib(HwVao vao, boolean hasVertexBuffer, VertexAttributeBuffer vertexBuffer, int bindingIndex, int offset)
	{
		boolean enabled = bindingIndex != -1 && offset != -1;
		if (enabled)
		{
			IGL gl = renderer.glStateCache.gl;
			// offset counts 4-byte units, so shifting by two gives bytes, e.g. 6 becomes 24.
			if (hasVertexBuffer)
				vao.enableVertexAttribArray(gl, bindingIndex, 4, 5121, true, 0, offset << 2, 0); // GL_UNSIGNED_BYTE
			else
				vao.enableVertexAttribArray(gl, bindingIndex, 4, true, 0, vertexBuffer.sliceBytes(offset), 0);
		}
		return enabled;
	}
	
	/**
	 * size is the number of floats per vertex; offset is counted in floats and shifted by two into
	 * bytes, e.g. offset 3 becomes byte 12.
	 */
	private final boolean enableFloatAttrib(HwVao vao, boolean hasVertexBuffer, VertexAttributeBuffer vertexBuffer, int bindingIndex, int offset, int size)
	{
		boolean enabled = bindingIndex != -1 && offset != -1;
		if (enabled)
		{
			IGL gl = renderer.glStateCache.gl;
			if (hasVertexBuffer)
				vao.enableVertexAttribArray(gl, bindingIndex, size, IGL.GL_FLOAT, false, 0, offset << 2, 0);
			else
				vao.enableVertexAttribArray(gl, bindingIndex, size, false, 0, vertexBuffer.floatsRange(offset, size), 0);
		}
		return enabled;
	}
	
	/**
	 * Does nothing without a current shader; the use flags it sets read the shader's attributes,
	 * so it must run before the vertex binding methods.
	 */
	public final void bindShaderAndMaterial()
	{
		Shader shader = renderer.shader;
		if (shader != null)
		{
			// The binding methods and unbindShader all work through overrideShader.
			renderer.overrideShader = shader;
			IGL gl = renderer.glStateCache.gl;
			com.ixledex.material.Map surfaceDiffuseMap = null;
			GLStateCache glc = renderer.glStateCache;
			ISurface surface = renderer.surface;
			if (surface != null)
			{
				MapList maps = surface.getMapList();
				surfaceDiffuseMap = maps.get(com.ixledex.material.Map.MapType.Diffuse);
				
				// Each map type uses the texture unit equal to its ordinal, and units of absent
				// maps are unbound so an earlier draw's textures do not remain.
				for (com.ixledex.material.Map.MapType m : com.ixledex.material.Map.MapType.valuesCached())
				{
					int textureIndex = m.ordinal();
					com.ixledex.material.Map map = maps.get(m);
					TextureID textureId = map != null ? map.getTextureID() : null;
					if (textureId != null)
					{
						glc.bindTextureObject(textureId, textureIndex);
					}
					else
					{
						glc.unbindTexture(textureIndex);
					}
				}
			}
			else
			{
				// no surface, unbind all textures
				glc.unbindAllTextures();
			}
			
			ShaderUniform lightingTwoSided = shader.getUniform(BuiltIn.lightingTwoSided);
			if (lightingTwoSided != null)
			{
				// Sent as an integer, 1 when GLStateCache has lightModelSet and 0 otherwise.
				intTemp.set(glc.lightModelSet ? 1 : 0);
				lightingTwoSided.setValue(intTemp);
			}
			
			// Stays null without a scene target, in which case applyUniforms leaves the time
			// uniform alone.
			TimerSystem timer = null;
			ISceneTarget renderTarget = renderer.glStateCache.glApi.getSceneTarget();
			if (renderTarget != null)
			{
				timer = renderTarget.getRenderLoop().getTimer();
			}
			// The program is bound first, and sendUniforms runs after applyUniforms so the values
			// it set are the ones sent.
			shader.bind(gl);
			applyUniforms(gl, renderer, timer, shader, renderer.renderOptions.getLights(), renderer.renderOptions.getLightModel(), renderer.renderOptions.getClipPlanes());
			shader.sendUniforms(gl);
			// useUv, useUv2 and useColors are only ever set to true here, so a flag already true
			// stays true; useNormals is assigned on every call.
			if (renderer.hasUv)
			{
				if (shader.getAttributeLocation(ShaderIn.uv) >= 0)
				{
					renderer.useUv = true;
					if (surfaceDiffuseMap != null)
					{
						// Tiling and offset come from the diffuse map only.
						renderer.uTile = surfaceDiffuseMap.uTile;
						renderer.vTile = surfaceDiffuseMap.vTile;
						renderer.uOffset = surfaceDiffuseMap.uOffset;
						renderer.vOffset = surfaceDiffuseMap.vOffset;
					}
				}
			}
			if (renderer.hasUv2)
			{
				if (shader.getAttributeLocation(ShaderIn.uvSet2) >= 0)
				{
					renderer.useUv2 = true;
				}
			}
			if (renderer.hasColors)
			{
				if (shader.getAttributeLocation(ShaderIn.color) >= 0)
				{
					renderer.useColors = true;
				}
			}
			renderer.useNormals = shader.getAttributeLocation(ShaderIn.normal) >= 0;
		}
	}
	
	public final boolean bindSkinning(HwVao vao, Shader overrideShader, MeshBuffer skinningBuffer, FloatBuffer2 skinningFloatBuffer, SkinBatch batch)
	{
		IGL gl = renderer.glStateCache.gl;
		// A positive id means a GPU buffer; otherwise the data is read from client memory, which
		// requires vaSupported.
		boolean hasVertexBuffer = skinningBuffer.glBufferId > 0;
		if (hasVertexBuffer || renderer.glStateCache.vaSupported)
		{
			int bindingIndex = overrideShader.getAttributeLocation(ShaderIn.skinIDs);
			if (bindingIndex != -1)
			{
				Shader shader = renderer.overrideShader;
				// The batch's matrixCount 4x4 matrices begin at matrixFloatOffset in the float
				// buffer.
				FloatBuffer transforms = skinningFloatBuffer.sliceFloats(batch.matrixFloatOffset, batch.matrixCount);
				int numTranslations = batch.matrixCount;
				// The uniform goes to renderer.overrideShader while attribute locations come from
				// the overrideShader argument.
				int location = shader.getUniformLocation(BuiltIn.skinMatrices);
				if (location != -1)
				{
					gl.glUniformMatrix4(location, numTranslations, false, transforms);
				}
				
				// Binding buffer 0 makes the attribute pointers refer to client memory instead of
				// a GPU buffer.
				vao.bindBuffer(gl, 34962, hasVertexBuffer ? skinningBuffer.glBufferId : 0); // GL_ARRAY_BUFFER
				// skinID, vertexCount
				enableSkinAttrib(vao, hasVertexBuffer, skinningBuffer, bindingIndex, batch.matrixIdOffset, batch.vertexCount);
				// skinWeight, vertexCount
				bindingIndex = overrideShader.getAttributeLocation(ShaderIn.skinWeights);
				enableSkinAttrib(vao, hasVertexBuffer, skinningBuffer, bindingIndex, batch.weightOffset, batch.vertexCount);
			}
			
			// True even when the shader has no skin ID attribute, since the data could have been
			// bound.
			return true;
		}
		return false;
	}
	
	/*
	** Bind vertex data with vertex attribute and optional uniform bindings.
	** Enable vertex attributes: positions, texture coordinates, normals, tangents and colors.
	*/
	public final boolean bindVertexBuffers(HwVao vao, Shader overrideShader, VertexAttributeBuffer meshBuffer, VertexAttributeBuffer meshBuffer2)
	{
		IGL gl = renderer.glStateCache.gl;
		// Same buffer-or-client-memory choice as bindSkinning, made again for the second buffer.
		boolean hasVertexBuffer = meshBuffer.glBufferId > 0;
		if (hasVertexBuffer || renderer.glStateCache.vaSupported)
		{
			// Each attribute below is enabled on its own; one that the shader lacks or the buffer
			// does not hold is skipped without affecting the rest.
			vao.bindBuffer(gl, 34962, hasVertexBuffer ? meshBuffer.glBufferId : 0); // GL_ARRAY_BUFFER
			// positions offset, component count
			enableFloatAttrib(vao, hasVertexBuffer, meshBuffer, overrideShader.getAttributeLocation(ShaderIn.vertex), meshBuffer.positionOffset, 3);
			// UV0 texture map component 0 offset, component count
			enableFloatAttrib(vao, hasVertexBuffer, meshBuffer, overrideShader.getAttributeLocation(ShaderIn.uv), meshBuffer.uvOffset, 2);
			// UV1 texture map component 1 offset, component count
			enableFloatAttrib(vao, hasVertexBuffer, meshBuffer, overrideShader.getAttributeLocation(ShaderIn.uvSet2), meshBuffer.uv2Offset, 2);
			// normals offset, component count
			enableFloatAttrib(vao, hasVertexBuffer, meshBuffer, overrideShader.getAttributeLocation(ShaderIn.normal), meshBuffer.normalOffset, 3);
			// tangents offset, component count; when bound, also send the TBN orientation
			if (enableFloatAttrib(vao, hasVertexBuffer, meshBuffer, overrideShader.getAttributeLocation(ShaderIn.tangent), meshBuffer.tangentOffset, 3))
			{
				Shader shader = renderer.overrideShader;
				// The orientation is sent only when tangents were actually bound.
				int handedness = renderer.tangentOrientation;
				int location = shader.getUniformLocation(BuiltIn.tbnOrientation);
				if (location != -1)
					gl.glUniform(location, handedness);
			}
			// colors offset, component count
			enableNormalizedByteAttrib(vao, hasVertexBuffer, meshBuffer, overrideShader.getAttributeLocation(ShaderIn.color), meshBuffer.colorOffset);
			
			if (meshBuffer2 != null)
			{
				// The second buffer feeds the vertex2, uv2, normal2, tangent2 and color2 inputs;
				// if it cannot be bound the result is false, but the first buffer's attributes
				// stay enabled.
				hasVertexBuffer = meshBuffer2.glBufferId > 0;
				if (hasVertexBuffer || renderer.glStateCache.vaSupported)
				{
					vao.bindBuffer(gl, 34962, hasVertexBuffer ? meshBuffer2.glBufferId : 0); // GL_ARRAY_BUFFER
					enableFloatAttrib(vao, hasVertexBuffer, meshBuffer2, overrideShader.getAttributeLocation(ShaderIn.vertex2), meshBuffer2.positionOffset, 3);
					enableFloatAttrib(vao, hasVertexBuffer, meshBuffer2, overrideShader.getAttributeLocation(ShaderIn.uv2), meshBuffer2.uvOffset, 2);
					enableFloatAttrib(vao, hasVertexBuffer, meshBuffer2, overrideShader.getAttributeLocation(ShaderIn.normal2), meshBuffer2.normalOffset, 3);
					enableFloatAttrib(vao, hasVertexBuffer, meshBuffer2, overrideShader.getAttributeLocation(ShaderIn.tangent2), meshBuffer2.tangentOffset, 3);
					enableNormalizedByteAttrib(vao, hasVertexBuffer, meshBuffer2, overrideShader.getAttributeLocation(ShaderIn.color2), meshBuffer2.colorOffset);
				}
				else
					return false;
			}
			return true;
		}
		return false;
	}
	
	public final boolean bindMorphTargets(HwVao vao, Shader shader, VertexAttributeBuffer[] morphTargets, float[] morphWeights)
	{
		// Requires morphTargets and morphWeights to have at least four entries whenever the
		// matching uniforms or targets are used; all four weights are sent even for null targets.
		IGL gl = renderer.glStateCache.gl;
		// morph target weights
		int location = shader.getUniformLocation(BuiltIn.targetWeight0);
		if (location != -1)
			gl.glUniform(location, morphWeights[0]);
		location = shader.getUniformLocation(BuiltIn.targetWeight1);
		if (location != -1)
			gl.glUniform(location, morphWeights[1]);
		location = shader.getUniformLocation(BuiltIn.targetWeight2);
		if (location != -1)
			gl.glUniform(location, morphWeights[2]);
		location = shader.getUniformLocation(BuiltIn.targetWeight3);
		if (location != -1)
			gl.glUniform(location, morphWeights[3]);
		
		// morph target vertex attributes
		if (morphTargets[0] != null)
		{
			// Each non-null target binds its own buffer for position, normal and tangent; a null
			// target is skipped.
			VertexAttributeBuffer meshBuffer = morphTargets[0];
			boolean hasVertexBuffer = meshBuffer.glBufferId > 0;
			// Returning here leaves any earlier target's attributes bound.
			if (hasVertexBuffer || renderer.glStateCache.vaSupported)
			{
				vao.bindBuffer(gl, 34962, hasVertexBuffer ? meshBuffer.glBufferId : 0); // GL_ARRAY_BUFFER
				enableFloatAttrib(vao, hasVertexBuffer, meshBuffer, shader.getAttributeLocation(ShaderIn.targetPos0), meshBuffer.positionOffset, 3);
				enableFloatAttrib(vao, hasVertexBuffer, meshBuffer, shader.getAttributeLocation(ShaderIn.targetNrm0), meshBuffer.normalOffset, 3);
				enableFloatAttrib(vao, hasVertexBuffer, meshBuffer, shader.getAttributeLocation(ShaderIn.targetTan0), meshBuffer.tangentOffset, 3);
			}
			else
				return false;
		}
		
		if (morphTargets[1] != null)
		{
			VertexAttributeBuffer meshBuffer = morphTargets[1];
			boolean hasVertexBuffer = meshBuffer.glBufferId > 0;
			if (hasVertexBuffer || renderer.glStateCache.vaSupported)
			{
				vao.bindBuffer(gl, 34962, hasVertexBuffer ? meshBuffer.glBufferId : 0); // GL_ARRAY_BUFFER
				enableFloatAttrib(vao, hasVertexBuffer, meshBuffer, shader.getAttributeLocation(ShaderIn.targetPos1), meshBuffer.positionOffset, 3);
				enableFloatAttrib(vao, hasVertexBuffer, meshBuffer, shader.getAttributeLocation(ShaderIn.targetNrm1), meshBuffer.normalOffset, 3);
				enableFloatAttrib(vao, hasVertexBuffer, meshBuffer, shader.getAttributeLocation(ShaderIn.targetTan1), meshBuffer.tangentOffset, 3);
			}
			else
				return false;
		}
		
		if (morphTargets[2] != null)
		{
			VertexAttributeBuffer meshBuffer = morphTargets[2];
			boolean hasVertexBuffer = meshBuffer.glBufferId > 0;
			if (hasVertexBuffer || renderer.glStateCache.vaSupported)
			{
				vao.bindBuffer(gl, 34962, hasVertexBuffer ? meshBuffer.glBufferId : 0); // GL_ARRAY_BUFFER
				enableFloatAttrib(vao, hasVertexBuffer, meshBuffer, shader.getAttributeLocation(ShaderIn.targetPos2), meshBuffer.positionOffset, 3);
				enableFloatAttrib(vao, hasVertexBuffer, meshBuffer, shader.getAttributeLocation(ShaderIn.targetNrm2), meshBuffer.normalOffset, 3);
				enableFloatAttrib(vao, hasVertexBuffer, meshBuffer, shader.getAttributeLocation(ShaderIn.targetTan2), meshBuffer.tangentOffset, 3);
			}
			else
				return false;
		}
		
		if (morphTargets[3] != null)
		{
			VertexAttributeBuffer meshBuffer = morphTargets[3];
			boolean hasVertexBuffer = meshBuffer.glBufferId > 0;
			if (hasVertexBuffer || renderer.glStateCache.vaSupported)
			{
				vao.bindBuffer(gl, 34962, hasVertexBuffer ? meshBuffer.glBufferId : 0); // GL_ARRAY_BUFFER
				enableFloatAttrib(vao, hasVertexBuffer, meshBuffer, shader.getAttributeLocation(ShaderIn.targetPos3), meshBuffer.positionOffset, 3);
				enableFloatAttrib(vao, hasVertexBuffer, meshBuffer, shader.getAttributeLocation(ShaderIn.targetNrm3), meshBuffer.normalOffset, 3);
				enableFloatAttrib(vao, hasVertexBuffer, meshBuffer, shader.getAttributeLocation(ShaderIn.targetTan3), meshBuffer.tangentOffset, 3);
			}
			else
				return false;
		}
		return true;
	}
	
	public final void unbindShader()
	{
		// Unbinds only the program recorded by bindShaderAndMaterial; nothing happens if none was
		// set.
		if (renderer.overrideShader != null)
			renderer.overrideShader.unbind(renderer.glStateCache.gl);
	}
}
