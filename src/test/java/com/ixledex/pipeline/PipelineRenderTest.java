package com.ixledex.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixledex.IxleDex;
import com.ixledex.gamekit.Game;
import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.GameScreen;
import com.ixledex.gamekit.ILoader;
import com.ixledex.gamekit.component.CameraComponent;
import com.ixledex.gamekit.component.DefaultPipelineComponent;
import com.ixledex.gamekit.component.DeferredPipelineComponent;
import com.ixledex.gamekit.component.ModelComponent;
import com.ixledex.gamekit.component.OmniLightComponent;
import com.ixledex.gamekit.component.PipelineComponent;
import com.ixledex.gamekit.component.ScriptComponent;
import com.ixledex.gamekit.component.ShadowPipelineComponent;
import com.ixledex.light.Light;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.Vec4;
import com.ixledex.model.Face;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.opengl.GLEnums;
import com.ixledex.opengl.GLLog;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.LightModel;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.renderer.deferred.GBuffer;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.scene.target.android.SceneTarget_android;
import com.ixledex.threading.WorkerQueue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Frames of a screen with a model and a light, rendered through each pipeline on the Android scene
 * target, its GL callbacks called as the GL thread would.
 */
@RunWith(RobolectricTestRunner.class)
public class PipelineRenderTest {

	private static final int FRAMES = 5;

	/**
	 * A lit, textured quad in front of the camera (which looks along +Z), with normals, its texture
	 * read and its shaders generated (again once the texture is in) as for a model a reader loaded.
	 */
	private static ModelInstance quad(final AssetManager assets) {
		final Model model = new Model(assets);
		final MaterialStandard paint = new MaterialStandard("paint");
		final Map diffuse = new Map(Map.MapType.Diffuse);
		diffuse.setTexture(assets, "/com/ixledex/pipeline/paint.png");
		paint.getSurfaceDefault().getMapList().put(diffuse);
		paint.getSurfaceDefault().setReceiveLight(true);
		model.addMaterial(paint);
		final VertexData vertices = new VertexData();
		vertices.positions = new Vec3Array(4);
		vertices.texCoords = new Vec2Array(4);
		vertices.normals = new Vec3Array(4);
		for (int i = 0; i < 4; i++) {
			final int u = i == 1 || i == 2 ? 1 : 0, v = i / 2;
			vertices.positions.set(i, new Vec3(2 * u - 1, 2 * v - 1, 5));
			vertices.texCoords.set(i, new Vec2(u, v));
			vertices.normals.set(i, new Vec3(0, 0, -1));
		}
		final Faces faces = new Faces(2);
		faces.set(0, new Face().set(0, 1, 2));
		faces.set(1, new Face().set(0, 2, 3));
		final Mesh mesh = new Mesh();
		mesh.name = "quad";
		mesh.addGeometry(new GeometryData(new FaceData(faces, vertices), 0));
		model.getMeshes().add(mesh);
		model.update(0L);
		assets.readTexturesAsync(model);
		assets.loadShaders(model);
		model.name = "quad";
		final AsyncModel loaded = new AsyncModel(model);
		assets.models.add(new ModelReaderSettings(), loaded);
		final ModelInstance instance = new ModelInstance("quad");
		instance.instanciate(loaded);
		return instance;
	}

	private static GameObject object(final String name) {
		final GameObject object = new GameObject();
		object.setName(name);
		return object;
	}

	/** A camera (carrying the pipeline and the script, if any), the quad and a light in front of it. */
	private static GameScreen screen(final PipelineComponent pipeline, final ScriptComponent script) {
		return new GameScreen("main", new ILoader<GameScreen>() {
			@Override public void load(final GameScreen screen) {
				final GameObject camera = object("camera");
				camera.addComponent(new CameraComponent());
				if (pipeline != null) {
					camera.addComponent(pipeline);
				}
				if (script != null) {
					camera.addComponent(script);
				}
				screen.add(camera);
				final GameObject model = object("model");
				final ModelComponent modelComponent = new ModelComponent();
				modelComponent.modelInstance = quad(screen.getAssets());
				model.addComponent(modelComponent);
				screen.add(model);
				final GameObject light = object("light");
				final OmniLightComponent omni = new OmniLightComponent();
				omni.radius = 10;
				light.addComponent(omni);
				screen.add(light);
			}
		});
	}

	/** The GL calls of the last frame. */
	private GLLog log;
	/** The GL calls of every frame. */
	private final List<String> calls = new ArrayList<String>();
	/** What the frames threw, which the scene view would only log. */
	private final List<String> errors = new ArrayList<String>();

	/** Starts a game showing the screen on the Android scene target. */
	private SceneTarget_android start(final GameScreen screen) {
		final Game game = new Game();
		game.setScreen(screen);
		IxleDex.get().setMultipleRenderingContext(false);
		if (IxleDex.get().getWorker() == null) {
			IxleDex.get().setWorker(new WorkerQueue());
		}
		final SceneTarget_android target = new SceneTarget_android(RuntimeEnvironment.getApplication());
		target.init(game, null, null);
		this.log = new GLLog(target.getGLApi().getGL());
		final ISceneViewRenderable renderable = game.getSceneView().getRenderable();
		game.getSceneView().setRenderable(new ISceneViewRenderable() {
			@Override public void render(final IGLApi api, final SceneView view) {
				log.calls.clear();
				try {
					renderable.render(log.api(api), view);
					calls.addAll(log.calls);
				} catch (Throwable t) {
					errors.add(t.toString());
				}
			}
		});
		target.onSurfaceCreated(null, null);
		target.onSurfaceChanged(null, 320, 240);
		return target;
	}

	private static void frames(final SceneTarget_android target, final int count) throws InterruptedException {
		for (int i = 0; i < count; i++) {
			// the texture is read and the shaders generated on the worker; a frame 0 ms after the
			// last one pauses the updates and the culling
			IxleDex.get().getWorker().waitQueueEmpty();
			Thread.sleep(5);
			target.onDrawFrame(null);
		}
	}

	@Test
	public void screenWithoutPipelineRendersThroughTheDefaultOne() throws Exception {
		final GameScreen screen = screen(null, null);
		final SceneTarget_android target = start(screen);
		frames(target, FRAMES);

		final DefaultPipelineComponent pipeline = screen.getSceneGraph().getComponent(DefaultPipelineComponent.class);
		assertNotNull(pipeline);
		assertTrue(pipeline.getLightModel() instanceof LightModel);
		assertEquals(new ArrayList<String>(), this.errors);
		// the model, with its surface's program, whose position, normal and uv attributes are enabled
		assertEquals(Arrays.asList("screen p1"), this.log.draws());
		int program = 0;
		for (final String call : this.log.of("glUseProgram"))
			program = call.equals("glUseProgram(0)") ? program : Integer.parseInt(call.replaceAll("\\D", ""));
		for (final String name : new String[] { "vertex", "normal", "uv" })
			assertTrue(name, this.calls.contains("glEnableVertexAttribArray(" + target.getGLApi().getGL().glGetAttribLocation(program, name) + ")"));
	}

	@Test
	public void reloadedScreenRendersThroughADefaultPipelineOfItsNewScene() throws Exception {
		final GameScreen screen = new GameScreen("main", s -> {
			final GameObject camera = object("camera");
			camera.addComponent(new CameraComponent());
			s.add(camera);
		});
		final SceneTarget_android target = start(screen);
		frames(target, FRAMES);
		screen.reload();
		frames(target, FRAMES);

		assertEquals(new ArrayList<String>(), this.errors);
		assertNotNull(screen.getSceneGraph().getComponent(DefaultPipelineComponent.class));
	}

	@Test
	public void deferredPipelineDrawsEachStageWithItsProgram() throws Exception {
		final DeferredPipelineComponent pipeline = new DeferredPipelineComponent();
		frames(start(screen(pipeline, null)), FRAMES);

		assertEquals(new ArrayList<String>(), this.errors);
		// the model into the G-buffer, the light into the accumulation, their composition, and its
		// copy to the screen
		assertEquals(Arrays.asList("fb1 p1", "fb2 p2", "fb3 p3", "screen p4"), this.log.draws());
		assertNull(pipeline.getLightModel());
		// the G-buffer's depth is shared with the composition
		assertEquals(EnumSet.of(GLEnums.Attachment.Color0, GLEnums.Attachment.Depth), pipeline.getPipeline().getFramebuffer("composition").getAttachments());
		assertFalse(pipeline.getPipeline().getStage("showLights").isEnabled());
	}

	@Test
	public void shadowPipelineDrawsEachStageWithItsProgram() throws Exception {
		final ShadowPipelineComponent pipeline = new ShadowPipelineComponent();
		final Light sun = new Light();
		sun.setPositionOrDirection(new Vec4(0, -1, -1, 0));
		pipeline.setShadowLight(sun);
		// The compositor exists once the pipeline is loaded with the screen.
		final ScriptComponent compositing = new ScriptComponent() {
			@Override public void start() {
				pipeline.setCompositingMode(sun, true, true, true, 0.5f);
			}
		};
		frames(start(screen(pipeline, compositing)), FRAMES);

		assertEquals(new ArrayList<String>(), this.errors);
		assertEquals(Arrays.asList("fb1 p1", "fb2 p2", "fb3 p3", "fb4 p4", "screen p5"), this.log.draws());
		// made on the first render, with derivatives, and its depth shared with the composition
		final Framebuffer gbuffer = pipeline.getPipeline().getFramebuffer("deferred");
		assertNotNull(GBuffer.getDerivative(gbuffer));
		assertSame(GBuffer.getDepth(gbuffer), pipeline.getPipeline().getFramebuffer("composition").getRenderTarget(GLEnums.Attachment.Depth));
	}

	@Test
	public void pipelineRunsACommandPluginGivenAsAnObject() throws Exception {
		final GameScreen screen = screen(null, null);
		final SceneTarget_android target = start(screen);
		frames(target, 1);
		final int[] runs = new int[1];
		final Stage clear = screen.getSceneGraph().getComponent(DefaultPipelineComponent.class).getPipeline().getStage(PipelineComponent.STAGE_CLEAR);
		clear.addCommand(Command.plugin(new ICommandPlugin() {
			@Override public void execute(final PipelinePluginApi api) {
				runs[0]++;
			}
			@Override public void register(final PipelinePluginApi api) {
			}
			@Override public void unregister(final PipelinePluginApi api) {
			}
		}));
		frames(target, FRAMES);

		assertEquals(new ArrayList<String>(), this.errors);
		assertEquals(FRAMES, runs[0]);
	}
}
