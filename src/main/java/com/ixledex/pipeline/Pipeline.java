/*
 * Holds a named rendering pipeline: framebuffers, post-process shaders and command plugins, each
 * keyed by id, plus an ordered list of stages. Setup goes in this order: add the parts, call init
 * with an AssetManager to configure multi-target framebuffers and enable shader lookup, then call
 * initFramebuffers with the viewport size. render fills the single shared PostProcessPass with the
 * GL API, renderable, scene view and this pipeline, then runs the enabled stages in order. It
 * resets the pass at the end. Commands executed by the stages read their inputs from that pass,
 * and plugins reach it through pluginApi.
 */
package com.ixledex.pipeline;

import com.ixledex.camera.Viewport;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.GLEnums;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.shader.Shader;
import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import app.render.PostProcessPass;

public final class Pipeline implements ISceneViewRenderable {
	/**
	 * Cached table from Attachment ordinal to a case number. init uses only 1 for Depth and 2 for
	 * Stencil; any other value counts as a colour target.
	 */
	private static int[] attachmentSwitchMap;

	private static int[] getAttachmentMap() {
		int[] map = attachmentSwitchMap;
		if (map == null) {
			map = new int[GLEnums.Attachment.values().length];
			try {
				map[GLEnums.Attachment.Color0.ordinal()] = 3;
			} catch (NoSuchFieldError e) {
			}
			try {
				map[GLEnums.Attachment.Color1.ordinal()] = 4;
			} catch (NoSuchFieldError e) {
			}
			try {
				map[GLEnums.Attachment.Color2.ordinal()] = 5;
			} catch (NoSuchFieldError e) {
			}
			try {
				map[GLEnums.Attachment.Color3.ordinal()] = 6;
			} catch (NoSuchFieldError e) {
			}
			try {
				map[GLEnums.Attachment.Color4.ordinal()] = 7;
			} catch (NoSuchFieldError e) {
			}
			try {
				map[GLEnums.Attachment.Color5.ordinal()] = 8;
			} catch (NoSuchFieldError e) {
			}
			try {
				map[GLEnums.Attachment.Color6.ordinal()] = 9;
			} catch (NoSuchFieldError e) {
			}
			try {
				map[GLEnums.Attachment.Color7.ordinal()] = 10;
			} catch (NoSuchFieldError e) {
			}
			try {
				map[GLEnums.Attachment.Depth.ordinal()] = 1;
			} catch (NoSuchFieldError e) {
			}
			try {
				map[GLEnums.Attachment.Stencil.ordinal()] = 2;
			} catch (NoSuchFieldError e) {
			}
			attachmentSwitchMap = map;
		}
		return map;
	}

	private final String id;
	private final HashMap<String, Framebuffer> framebuffers;
	private final HashMap<String, PostProcessShader> postProcessShaders;
	private final HashMap<String, ICommandPlugin> commandPlugins;
	private final Array<Stage> stages;
	/**
	 * One pass object is reused across every render call and shared with pluginApi and all
	 * commands.
	 */
	private final PostProcessPass state;
	private final PipelinePluginApi pluginApi;

	private AssetManager assetManager;
	private IPipelineRenderable renderable;

	public Pipeline(String id) {
		this.id = id;
		framebuffers = new HashMap<>();
		postProcessShaders = new HashMap<>();
		commandPlugins = new HashMap<>();
		stages = new Array<>();
		state = new PostProcessPass();
		pluginApi = new PipelinePluginApi(this);
	}

	/**
	 * The plugin is registered with the API as soon as it is added, which happens before any
	 * render.
	 */
	public final void addCommandPlugin(String id, ICommandPlugin commandPlugin) {
		commandPlugins.put(id, commandPlugin);
		commandPlugin.register(pluginApi);
	}

	public final void addFramebuffer(String id, Framebuffer framebuffer) {
		framebuffers.put(id, framebuffer);
	}

	/**
	 * Only builds a PostProcessShader with asset path "pipeline/" + id. The shader itself is
	 * fetched later through getShader, which needs an AssetManager.
	 */
	public final void addPostProcessShader(String id, String vertexAsset) {
		String path = "pipeline/" + id;
		PostProcessShader shader = new PostProcessShader(id, path, vertexAsset);
		postProcessShaders.put(id, shader);
	}

	public final void addStage(Stage stage) {
		stages.add(stage);
	}

	/**
	 * Releases the renderable first, then the shaders, then the framebuffers.
	 */
	public final void destroy(IGL glapi) {
		if (renderable != null) {
			renderable.destroy(glapi);
		}
		for (PostProcessShader s : postProcessShaders.values()) {
			s.destroy();
		}

		for (Framebuffer b : framebuffers.values()) {
			b.destroy(glapi);
		}
	}

	public final ICommandPlugin getCommandPlugin(String id) {
		return commandPlugins.get(id);
	}

	public final Framebuffer getFramebuffer(String id) {
		return framebuffers.get(id);
	}

	public final Iterable<Map.Entry<String, Framebuffer>> getFramebuffers() {
		return framebuffers.entrySet();
	}

	public final String getId() {
		return id;
	}

	protected final PipelinePluginApi getPluginApi() {
		return pluginApi;
	}

	public final PostProcessShader getPostProcessShader(String id) {
		return postProcessShaders.get(id);
	}

	public final Iterable<PostProcessShader> getPostProcessShaders() {
		return postProcessShaders.values();
	}

	public final IPipelineRenderable getRenderable() {
		return renderable;
	}

	/**
	 * Returns null before init has supplied an AssetManager, and also for an unknown id.
	 */
	protected final Shader getShader(String postProcessShaderId) {
		AssetManager am = assetManager;
		PostProcessShader s = getPostProcessShader(postProcessShaderId);
		if (am == null || s == null) {
			return null;
		}
		return s.getShader(am);
	}

	/**
	 * Linear search that returns the first stage whose id matches, or null if none does.
	 */
	public final Stage getStage(String id) {
		Stage stage = null;
		for (Stage s : stages) {
			if (id.equals(s.getId())) {
				stage = s;
				break;
			}
		}
		return stage;
	}

	public final Iterable<Stage> getStages() {
		return stages;
	}

	protected final PostProcessPass getState() {
		return state;
	}

	/**
	 * Stores the asset manager that getShader needs. It then gives each framebuffer with two or
	 * more colour attachments its MRT list.
	 */
	public final void init(AssetManager asset) {
		assetManager = asset;

		for (Framebuffer framebuffer : framebuffers.values()) {
			Set<GLEnums.Attachment> set1 = framebuffer.getAttachments();
			// TreeSet sorts the attachments by enum order. For example, {Depth, Color2, Color0}
			// gives [Color0, Color2], two colour targets, so setMRTAttachments is called. A
			// framebuffer with one colour attachment is left unchanged.
			TreeSet<GLEnums.Attachment> set2 = new TreeSet<>();
			for (GLEnums.Attachment a : set1) {
				// depth and stencil are not color targets
				switch (getAttachmentMap()[a.ordinal()]) {
				case 1:
				case 2:
					break;
				default:
					set2.add(a);
				}
			}
			if (set2.size() > 1) {
				GLEnums.Attachment[] mrt = new GLEnums.Attachment[set2.size()];
				set2.toArray(mrt);
				framebuffer.setMRTAttachments(mrt);
			}
		}

	}

	/**
	 * Sizes every framebuffer to the viewport. It is separate from init so it can run again when
	 * the viewport size changes.
	 */
	public final void initFramebuffers(IGL glapi, Viewport viewport) {
		int width = viewport.width;
		int height = viewport.height;

		for (Framebuffer b : framebuffers.values()) {
			b.init(glapi, width, height);
		}
	}

	@Override
	public final void render(IGLApi glapi, SceneView view) {
		// Rendering without a renderable throws, because View, Draw and DrawExt commands all call
		// into it.
		if (renderable == null)
			throw new IllegalArgumentException();

		PostProcessPass state = this.state;
		IPipelineRenderable renderable = this.renderable;
		state.glApi = glapi;
		state.renderable = renderable;
		state.pipeline = this;
		state.sceneView = view;
		// Clears any abort from the previous render. The loop below still visits every enabled
		// stage; only Command.execute checks this flag.
		state.aborted = false;

		for (int i = 0; i < stages.size(); i++) {
			Stage stage = stages.get(i);
			if (!stage.isEnabled()) {
				continue;
			}
			stage.render(this.state);
		}

		// Resets the shared pass once all stages have run.
		this.state.reset();
	}

	public final void setRenderable(IPipelineRenderable renderable) {
		this.renderable = renderable;
	}

	@Override
	public final String toString() {
		return id;
	}
}
