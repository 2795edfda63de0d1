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
import com.ixledex.material.MaterialStandard;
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
import com.ixledex.opengl.GLEnums;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.LightModel;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.renderer.deferred.GBuffer;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.scene.target.android.SceneTarget_android;

import java.util.ArrayList;
import java.util.Collections;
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

	private static final int FRAMES = 3;

	/** A lit quad facing the camera. */
	private static ModelInstance quad() {
		final Model model = new Model(AssetManager.create());
		model.addMaterial(new MaterialStandard("paint"));
		final VertexData vertices = new VertexData();
		vertices.positions = new Vec3Array(4);
		vertices.positions.set(0, new Vec3(-1, -1, -5));
		vertices.positions.set(1, new Vec3(1, -1, -5));
		vertices.positions.set(2, new Vec3(1, 1, -5));
		vertices.positions.set(3, new Vec3(-1, 1, -5));
		final Faces faces = new Faces(2);
		faces.set(0, new Face().set(0, 1, 2));
		faces.set(1, new Face().set(0, 2, 3));
		final Mesh mesh = new Mesh();
		mesh.name = "quad";
		mesh.addGeometry(new GeometryData(new FaceData(faces, vertices), 0));
		model.getMeshes().add(mesh);
		model.update(0L);
		final ModelInstance instance = new ModelInstance("quad");
		instance.instanciate(new AsyncModel(model));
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
				modelComponent.modelInstance = quad();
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

	/**
	 * Starts the game on the Android scene target and returns what its frames throw, which the scene
	 * view would only log.
	 */
	private static SceneTarget_android start(final Game game, final List<String> errors) {
		final ISceneViewRenderable renderable = game.getSceneView().getRenderable();
		game.getSceneView().setRenderable(new ISceneViewRenderable() {
			@Override public void render(final IGLApi api, final SceneView view) {
				try {
					renderable.render(api, view);
				} catch (Throwable t) {
					errors.add(t.toString());
				}
			}
		});
		IxleDex.get().setMultipleRenderingContext(false);
		final SceneTarget_android target = new SceneTarget_android(RuntimeEnvironment.getApplication());
		target.init(game, null, null);
		target.onSurfaceCreated(null, null);
		target.onSurfaceChanged(null, 320, 240);
		return target;
	}

	private static void frames(final SceneTarget_android target, final int count) throws InterruptedException {
		for (int i = 0; i < count; i++) {
			// a frame 0 ms after the last one pauses the updates and the culling
			Thread.sleep(5);
			target.onDrawFrame(null);
		}
	}

	@Test
	public void screenWithoutPipelineRendersThroughTheDefaultOne() throws Exception {
		final GameScreen screen = screen(null, null);
		final Game game = new Game();
		game.setScreen(screen);
		final List<String> errors = new ArrayList<String>();
		final SceneTarget_android target = start(game, errors);
		frames(target, 2);

		final DefaultPipelineComponent pipeline = screen.getSceneGraph().getComponent(DefaultPipelineComponent.class);
		assertNotNull(pipeline);
		assertTrue(pipeline.getLightModel() instanceof LightModel);
		// counts the scene draws of the next frames
		final DelegatePipelineRenderable renderable = (DelegatePipelineRenderable) pipeline.getPipeline().getRenderable();
		final DelegatePipelineRenderable.GeometryRenderable scene = renderable.getGeometryRenderable(PipelineComponent.GEOMETRY_SCENE);
		final int[] draws = new int[1];
		renderable.addRenderable(PipelineComponent.GEOMETRY_SCENE, new DelegatePipelineRenderable.GeometryRenderable() {
			@Override public void render(final Renderer renderer, final SceneView view) {
				draws[0]++;
				scene.render(renderer, view);
			}
		});
		frames(target, FRAMES);

		assertEquals(new ArrayList<String>(), errors);
		assertEquals(FRAMES, draws[0]);
	}

	/*
	 * Robolectric's GL answers as an ES 2 context, which has no multiple render targets, so the
	 * G-buffer never completes there: the deferred pipelines then end each frame at their first
	 * command, binding the G-buffer, as Command says.
	 */
	private static final String NO_GBUFFER = "java.lang.IllegalStateException: Framebuffer 'deferred' missing or not initialized";

	@Test
	public void deferredPipelineRunsEachFrameUpToItsGBuffer() throws Exception {
		final DeferredPipelineComponent pipeline = new DeferredPipelineComponent();
		final Game game = new Game();
		game.setScreen(screen(pipeline, null));
		final List<String> errors = new ArrayList<String>();
		frames(start(game, errors), FRAMES);

		assertEquals(Collections.nCopies(FRAMES, NO_GBUFFER), errors);
		assertNull(pipeline.getLightModel());
		// the G-buffer's depth is shared with the composition
		assertEquals(EnumSet.of(GLEnums.Attachment.Color0, GLEnums.Attachment.Depth), pipeline.getPipeline().getFramebuffer("composition").getAttachments());
		assertFalse(pipeline.getPipeline().getStage("showLights").isEnabled());
	}

	@Test
	public void shadowPipelineRunsEachFrameUpToItsGBuffer() throws Exception {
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
		final Game game = new Game();
		game.setScreen(screen(pipeline, compositing));
		final List<String> errors = new ArrayList<String>();
		frames(start(game, errors), FRAMES);

		assertEquals(Collections.nCopies(FRAMES, NO_GBUFFER), errors);
		// made on the first render, with derivatives, and its depth shared with the composition
		final Framebuffer gbuffer = pipeline.getPipeline().getFramebuffer("deferred");
		assertNotNull(GBuffer.getDerivative(gbuffer));
		assertSame(GBuffer.getDepth(gbuffer), pipeline.getPipeline().getFramebuffer("composition").getRenderTarget(GLEnums.Attachment.Depth));
	}
}
