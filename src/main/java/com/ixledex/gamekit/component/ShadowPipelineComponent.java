/*
 * Pipeline component that draws the scene with shadow mapping and deferred compositing.
 * loadPipeline parses a bundled pipeline description, creates the shadow map and the
 * ShadowCompositor, and plugs them in as the shadow and compositing commands. On the first render,
 * init(IGL) adds a GBuffer framebuffer named deferred and shares its depth target with the
 * composition framebuffer. Each frame, onFrameStart refreshes the shadow map from the shadow light
 * and the delegate's scene boundables, and the compositor then combines the G-buffer with the
 * shadow texture. The compositor dereferences the light stored by setCompositingMode, so that call
 * must come before the first frame.
 */
package com.ixledex.gamekit.component;

import com.ixledex.IxleDex;
import com.ixledex.camera.PerspectiveProjection;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.light.ILightModel;
import com.ixledex.light.Light;
import com.ixledex.math.Color3;
import com.ixledex.math.Int;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Percent;
import com.ixledex.math.Vec4;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.GLEnums;
import com.ixledex.opengl.IGL;
import com.ixledex.pipeline.DelegatePipelineRenderable;
import com.ixledex.pipeline.ICommandPlugin;
import com.ixledex.pipeline.Pipeline;
import com.ixledex.pipeline.PipelinePluginApi;
import com.ixledex.renderer.deferred.Compositor;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.renderer.deferred.GBuffer;
import com.ixledex.renderer.deferred.RenderTarget;
import com.ixledex.renderer.deferred.ShadowMap;
import com.ixledex.scene.SceneView;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderState;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

import java.io.IOException;

import app.render.ShadowRenderable;

public final class ShadowPipelineComponent extends PipelineComponent {
	private ShadowMap shadowMap;
	private ShadowCompositor compositor;
	private Light shadowLight;

	public ShadowPipelineComponent() {
		super("mrtWtDerivatives");
	}

	@Override public final void destroy(IGL gl) {
		this.getPipeline().destroy(gl);
		this.compositor.destroy(gl);
	}

	/**
	 * Forwards the debug flag and texture unit to the shadow map command.
	 */
	public final void getDebugShadowMode(boolean enabled, int texUnit) {
		this.shadowMap.getCommand().setDebugMode(enabled, texUnit);
	}

	@Override public final ILightModel getLightModel() {
		return null;
	}

	public final ShadowMap getShadowMap() {
		return this.shadowMap;
	}

	/**
	 * Runs on the first render, because the compositor and the G-buffer need a GL context. The
	 * composition framebuffer defined in the description receives the G-buffer's depth attachment,
	 * so both passes share one depth target.
	 */
	@Override public final void init(IGL gl) {
		this.compositor.init(gl);
		Framebuffer framebuffer = new GBuffer(true, true).create(gl);
		Pipeline pipeline = this.getPipeline();
		pipeline.addFramebuffer("deferred", framebuffer);
		Framebuffer fb = pipeline.getFramebuffer("composition");
		fb.addRenderTarget(framebuffer.getRenderTarget(GLEnums.Attachment.Depth), GLEnums.Attachment.Depth);
	}

	/**
	 * shadowMap and compositor are created here, before the first render calls init(IGL) on the
	 * compositor; both debug stages start disabled, so the description must contain stages with
	 * these names.
	 */
	@Override protected final Pipeline loadPipeline(AssetManager assets, DelegatePipelineRenderable pl) {
		Stream txt = new Stream("/com/ixledex/gamekit/component/shadow.pipeline.json");
		this.shadowMap = new ShadowMap();
		this.compositor = new ShadowCompositor();
		Pipeline pipeline = PipelineComponent.parse(assets, txt);
		pipeline.setRenderable(pl);
		pipeline.addCommandPlugin("shadow", this.shadowMap.getCommand());
		pipeline.addCommandPlugin("compositing", this.compositor);
		pipeline.getStage("showOverlay").setEnabled(false);
		pipeline.getStage("showFrustums").setEnabled(false);
		pl.addRenderable("NoMat", new ShadowRenderable(this));
		return pipeline;
	}

	@Override public final void onFrameStart(IGL gl) {
		// Updates the shadow map before the pipeline renders, using the stored shadow light and
		// the current scene boundables; this relies on pipelineDelegate, which the first render
		// sets before calling this hook.
		this.shadowMap.getCommand().update(this.shadowLight, this.pipelineDelegate.getSceneBoundable());
	}

	/**
	 * Booleans become 1 or 0 integer uniforms through the shared intTemp holder; when texturing
	 * and lighting are both off, opacity is forced to 1, so (false, false, true, 0.3) uploads 1.0.
	 */
	public final void setCompositingMode(Light light, boolean textured, boolean lighting, boolean shadowing,
			float shadowOpacity) {
		ShadowCompositor comp = this.compositor;
		comp.light = light;
		comp.texturedUniform.setValue(comp.intTemp.set(textured ? 1 : 0));
		comp.lightingUniform.setValue(comp.intTemp.set(lighting ? 1 : 0));
		comp.shadowingUniform.setValue(comp.intTemp.set(shadowing ? 1 : 0));
		comp.shadowOpacityUniform.setValue(comp.percentTemp.set((lighting || textured) ? shadowOpacity : 1));
	}

	public final void setDebugShowFrustums(boolean enabled) {
		this.getPipeline().getStage("showFrustums").setEnabled(enabled);
	}

	public final void setDebugShowOverlay(boolean enabled) {
		this.getPipeline().getStage("showOverlay").setEnabled(enabled);
	}

	/**
	 * The pipeline's renderable is the DelegatePipelineRenderable set in loadPipeline, so the cast
	 * holds; the geometry is registered under the name frustums, and setOverlay does the same
	 * under overlay.
	 */
	public final void setFrustums(DelegatePipelineRenderable.GeometryRenderable gr) {
		DelegatePipelineRenderable pl = (DelegatePipelineRenderable) this.getPipeline().getRenderable();
		pl.addRenderable("frustums", gr);
	}

	public final void setOverlay(DelegatePipelineRenderable.GeometryRenderable gr) {
		DelegatePipelineRenderable pl = (DelegatePipelineRenderable) this.getPipeline().getRenderable();
		pl.addRenderable("overlay", gr);
	}

	public final void setShadowLight(Light shadowLight) {
		this.shadowLight = shadowLight;
	}

	/**
	 * Full-screen compositing pass run as the pipeline's compositing command; its uniforms are
	 * registered on the shader state once in the constructor and refreshed on every execute.
	 * light, intTemp, percentTemp and the four mode uniforms are package-visible so that
	 * setCompositingMode can write them.
	 */
	static final class ShadowCompositor extends Compositor implements ICommandPlugin {
		Light light;
		private final Mat4x4 projectionInverse = new Mat4x4();
		final Int intTemp = new Int();
		final Percent percentTemp = new Percent();
		private final Vec4 vec4Temp = new Vec4();
		private final ShaderUniform<Mat4x4> projInvUniform;
		private final ShaderUniform<Vec4> lightPosOrDirUniform;
		private final ShaderUniform<Vec4> lightColorShininessUniform;
		final ShaderUniform<Int> texturedUniform;
		final ShaderUniform<Int> lightingUniform;
		final ShaderUniform<Int> shadowingUniform;
		final ShaderUniform<Percent> shadowOpacityUniform;
		
		public ShadowCompositor() {
			super(ShadowCompositor.createShader());
			ShaderState state = this.shader.getState();
			state.addUniform(this.projInvUniform = new ShaderUniform<Mat4x4>("projInv", ShaderType.mat4));
			state.addUniform(this.lightPosOrDirUniform = new ShaderUniform<Vec4>("lightPosOrDir", ShaderType.vec4));
			state.addUniform(this.lightColorShininessUniform = new ShaderUniform<Vec4>("lightColorShininess",
					ShaderType.vec4));
			state.addUniform(this.texturedUniform = new ShaderUniform<Int>("textured", ShaderType.Int));
			state.addUniform(this.lightingUniform = new ShaderUniform<Int>("lighting", ShaderType.Int));
			state.addUniform(this.shadowingUniform = new ShaderUniform<Int>("shadowing", ShaderType.Int));
			state.addUniform(this.shadowOpacityUniform = new ShaderUniform<Percent>("shadowOpacity", ShaderType.Float));
		}
		/**
		 * Prepends GLSL 130 headers when the reported version is 130 or later, using macros to map
		 * attribute, varying, texture2D and gl_FragColor onto their newer forms so one source
		 * serves both cases; older versions get no header. On a read failure the error is logged
		 * and null is returned.
		 */
		private static Shader createShader() {
			Shader shader = null;
			int glsl = IxleDex.get().getGlslVersion();
			boolean glsl130compatible = (glsl >= 130);
			String verHeader = glsl130compatible ? "#version 130\n"
					+ "#define attribute in\n"
					+ "#define varying out\n"
					+ "#line 0\n" : "";
			String fragHeader = glsl130compatible ? "#version 130\n"
					+ "#define varying in\n"
					+ "#define texture2D texture\n"
					+ "#define gl_FragColor fragColor\n"
					+ "out vec4 fragColor;\n"
					+ "#line 0\n" : "";
			try {
				String vertex = verHeader + "#line 0\n"	+ Stream.streamToString(
						new Stream("/com/ixledex/renderer/deferred/screenQuadWithView.vsh"));
				String frag = fragHeader
						+ ShaderGenerator.N_DECOMPRESS_DEFINE
						+ "#line 0\n"
						+ Stream.streamToString(new Stream("/com/ixledex/gamekit/component/shadow-compositor.fsh"));
				shader = new Shader("", vertex, frag);
			} catch (IOException e) {
				Log.printStack(e);
			}
			return shader;
		}

		@Override public final void execute(PipelinePluginApi ppa) {
			// Init
			Framebuffer fbo = ppa.getFramebuffer("deferred");
			// The shadow framebuffer's first color attachment holds the shadow map; it and both
			// G-buffer targets must be valid, or execute throws IllegalArgumentException.
			RenderTarget depth = ppa.getFramebuffer("shadow").getRenderTarget(GLEnums.Attachment.Color0);
			SceneView sceneView = ppa.getSceneView();
			// Get render target buffers, check them
			RenderTarget diffuseSpec = GBuffer.getDiffuseSpec(fbo);
			RenderTarget normalPos = GBuffer.getNormalPos(fbo);
			if (!diffuseSpec.isValid() || !normalPos.isValid() || !depth.isValid()) throw new IllegalArgumentException();
			// Gather view matrices
			PerspectiveProjection projection = sceneView.getProjection().getPerspective();
			Mat4x4 modelview = sceneView.getModelview().getMatrix();
			// Setup Compositor light uniforms
			Vec4 vec4 = this.vec4Temp.set(this.light.getPositionOrDirection());
			if (this.light.getLightType().isDirectional()) vec4.multiply(vec4, -1);
			modelview.multiply(vec4, vec4);
			this.lightPosOrDirUniform.setValue(vec4);
			Color3 color = this.light.getDiffuse();
			// The fourth component carries a fixed shininess of 10 alongside the diffuse color.
			this.lightColorShininessUniform.setValue(this.vec4Temp.set(color.r, color.g, color.b, 10));
			// Update matrices uniforms
			this.projectionInverse.inverse(projection.getMatrix());
			this.projInvUniform.setValue(this.projectionInverse);
			// Bind render targets
			this.samplerState.bindSampler("shadowMapTex", depth.getTexture());
			this.samplerState.bindSampler("normalPosTex", normalPos.getTexture());
			this.samplerState.bindSampler("diffuseSpecTex", diffuseSpec.getTexture());
			// Render
			this.render(ppa.bindRenderer());
		}

		@Override public final void register(PipelinePluginApi ppa) {
			// Ignore
		}

		@Override public final void unregister(PipelinePluginApi ppa) {
			// Ignore
		}
	}
}
