/*
 * Base for components that render the scene through a data-driven Pipeline. init(GameObject)
 * registers named renderables and viewables in a DelegatePipelineRenderable and lets the subclass
 * build the pipeline through loadPipeline. The first render call stores the PipelineDelegate and
 * runs init(IGL); destroy clears that flag so the next render repeats it. Each render then toggles
 * the optional clear stage, sizes framebuffers to the viewport and brackets pipeline.render with
 * the onFrameStart and onFrameEnd hooks. init(GameObject) must run before render, since render
 * reads both the pipeline and the game object.
 */
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.GameScreen;
import com.ixledex.gamekit.IGameSandbox;
import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.io.Stream;
import com.ixledex.light.ILightModel;
import com.ixledex.light.Lights;
import com.ixledex.math.Color4;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.pipeline.DelegatePipelineRenderable;
import com.ixledex.pipeline.Pipeline;
import com.ixledex.pipeline.Stage;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;
import com.ixledex.serialize.PipelineIO;
import com.ixledex.util.Array;
import com.ixledex.visibility.IBoundable;

import java.io.IOException;

import app.render.CameraViewable;
import app.render.IdentityViewable;
import app.render.PipelineRenderable;
import app.render.UiRenderable;
import app.render.ViewportRenderable;

/**
 * A feature-less Component which draw the scene.
 */
public abstract class PipelineComponent implements IComponent, IDestroyable {
	/**
	 * Names under which init registers renderables and viewables and under which render looks up
	 * the clear stage; a pipeline description refers to them by these strings.
	 */
	public static final String GEOMETRYEXT_SETVIEWPORT = "setViewport";
	public static final String GEOMETRYEXT_UI = "ui";
	public static final String GEOMETRY_SCENE = "scene";
	public static final String STAGE_CLEAR = "clear";
	public static final String VIEWABLE_SCENE = "scene";
	public static final String VIEWABLE_SCREEN = "screen";

	public static String getPipelineName(PipelineComponent comp) {
		return comp.pipelineName;
	}

	/**
	 * Reads the pipeline description, rethrowing any IOException unchecked, then initializes the
	 * pipeline with the asset manager before returning it.
	 */
	protected static Pipeline parse(AssetManager assets, Stream stream) {
		Pipeline pl;
		try {
			pl = PipelineIO.read(stream).get();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		pl.init(assets);
		return pl;
	}

	protected static void validatePipeline(Pipeline pl) {
		// Ignore
	}

	@SerializableField(desc = "Clearing color", value = "Clear color")
	public final Color4 clearColor = new Color4(0, 0, 0, 0);

	private final String pipelineName;
	private Pipeline pipeline;
	/**
	 * Captured on the first render only; a different delegate passed to later calls is ignored
	 * until destroy resets initialized.
	 */
	public PipelineDelegate pipelineDelegate;
	private GameObject gameObject;
	private boolean initialized;

	protected PipelineComponent(String pipelineName) {
		this.pipelineName = pipelineName;
	}

	@Override public void destroy(IGL gl) {
		this.initialized = false;
	}

	@Override public final GameObject getGameObject() {
		return this.gameObject;
	}

	public abstract ILightModel getLightModel();

	public final Pipeline getPipeline() {
		return this.pipeline;
	}

	@Override public final void init(GameObject go) {
		this.gameObject = go;
		GameScreen gs = go.getGameScreen();
		AssetManager assets = gs.getAssets();
		// Setup pipeline
		DelegatePipelineRenderable pl = new DelegatePipelineRenderable();
		pl.addRenderable(PipelineComponent.GEOMETRYEXT_UI, new UiRenderable(gs));
		pl.addRenderable(PipelineComponent.GEOMETRYEXT_SETVIEWPORT, new ViewportRenderable());
		pl.addRenderable(PipelineComponent.GEOMETRY_SCENE, new PipelineRenderable(this));
		pl.addViewable(PipelineComponent.VIEWABLE_SCENE, new CameraViewable(gs));
		pl.addViewable(PipelineComponent.VIEWABLE_SCREEN, new IdentityViewable());
		// The renderables and viewables are already registered when passed to loadPipeline, so the
		// subclass can attach them to the pipeline it builds.
		Pipeline pipeline = this.loadPipeline(assets, pl);
		PipelineComponent.validatePipeline(pipeline);
		this.pipeline = pipeline;
	}

	public void init(IGL gl) {
		// Ignore
	}

	protected abstract Pipeline loadPipeline(AssetManager assets, DelegatePipelineRenderable pl);

	@Override public void onActivate() {
		// Ignore
	}

	@Override public void onDeactivate() {
		// Ignore
	}

	@Override public void onDestroy() {
		// Ignore
	}

	public void onFrameEnd(IGL igl) {
	}

	public void onFrameStart(IGL igl) {
	}

	public final void render(IGLApi api, SceneView view, PipelineDelegate pipelineDelegate) {
		IGL gl = api.getGL();
		// GL-dependent setup is deferred to the first render, where a GL instance is at hand;
		// pipelineDelegate is assigned before init(IGL) so subclass setup can read it.
		if (!this.initialized) {
			this.initialized = true;
			this.pipelineDelegate = pipelineDelegate;
			this.init(gl);
		}
		// Enable/disable clear stage
		Stage stage = this.pipeline.getStage(PipelineComponent.STAGE_CLEAR);
		// The clear stage is optional; when present it runs unless a sandbox exists and reports
		// that buffers should not be cleared.
		if (stage != null) {
			IGameSandbox sandbox = this.gameObject.getGameScreen().getGame().getSandbox();
			stage.setEnabled((sandbox == null) || sandbox.isClearBuffers());
		}
		// Render pipeline
		Pipeline pipeline = this.pipeline;
		// Framebuffers are sized to the current viewport before the frame hooks and the pipeline
		// pass run.
		pipeline.initFramebuffers(gl, view.getViewport());
		this.onFrameStart(gl);
		pipeline.render(api, view);
		this.onFrameEnd(gl);
	}

	@Override public final void start() {
		// Ignore
	}

	public static interface PipelineDelegate {
		/**
		 * @return Scene's renderable {@link IBoundable}s
		 */
		Array<IBoundable> getSceneBoundable();

		/**
		 * @return Scene's lights
		 */
		Lights<?> getSceneLights();

		void renderScene(Renderer renderer, String sceneId);
	}
}
