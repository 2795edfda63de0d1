/*
 * Checks that ModelComponent, OmniLightComponent and AnimationComponent work inside a running
 * GameScreen on the Android target. Each test builds its scene in a loader. The run method starts
 * the target, adds a camera object at the origin ahead of the loader's objects, and draws a given
 * number of frames spaced 30 ms apart. The light test then inspects the screen's render queue to
 * see which lights reach each visible item. The animation test writes a motion file, loads it
 * through the screen's assets on the worker, and checks where the model's skeleton ends up.
 */
package com.ixledex.gamekit.component;

import static org.junit.Assert.assertEquals;

import app.render.SceneRenderer;

import com.ixledex.IxleDex;
import com.ixledex.animation.Animation;
import com.ixledex.gamekit.Game;
import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.GameScreen;
import com.ixledex.gamekit.ILoader;
import com.ixledex.io.ReaderSettings;
import com.ixledex.io.Stream;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.Face;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.Motion;
import com.ixledex.model.SkinnedArm;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.asset.AsyncMotion;
import com.ixledex.model.writer.WriterSettings;
import com.ixledex.model.writer.bonzai.JafWriter;
import com.ixledex.scene.target.android.SceneTarget_android;
import com.ixledex.threading.WorkerQueue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Models, lights and motions placed by game objects in a running screen, seen through its camera.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneComponentsTest {

	@Rule
	public final TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Kept after run so a test can draw further frames on the same target.
	 */
	private SceneTarget_android target;

	private static GameObject object(final String name, final float x, final float z, final IComponent... components) {
		final GameObject object = new GameObject();
		object.setName(name);
		object.setTransform(new Transform().setPosition(new Vec3(x, 0, z)));
		for (final IComponent component : components) {
			object.addComponent(component);
		}
		return object;
	}

	/**
	 * Hands the built Model to the instance through an AsyncModel made from it, so no file is
	 * read.
	 */
	private static ModelComponent model(final Model model) {
		final ModelComponent component = new ModelComponent();
		component.modelInstance = new ModelInstance(model.name);
		component.modelInstance.instanciate(new AsyncModel(model));
		return component;
	}

	/** A unit quad about the origin, facing the camera. */
	private static Model quad(final String name) {
		final Model model = new Model(AssetManager.create());
		model.name = name;
		model.addMaterial(new MaterialStandard("paint"));
		final VertexData vertices = new VertexData();
		// Four corners of a square one unit wide on the z 0 plane.
		vertices.positions = new Vec3Array(4);
		vertices.positions.set(0, new Vec3(-0.5f, -0.5f, 0));
		vertices.positions.set(1, new Vec3(0.5f, -0.5f, 0));
		vertices.positions.set(2, new Vec3(0.5f, 0.5f, 0));
		vertices.positions.set(3, new Vec3(-0.5f, 0.5f, 0));
		// Two triangles, 0-1-2 and 0-2-3, share the diagonal from corner 0 to corner 2 and
		// together cover the whole square.
		final Faces faces = new Faces(2);
		faces.set(0, new Face().set(0, 1, 2));
		faces.set(1, new Face().set(0, 2, 3));
		final Mesh mesh = new Mesh();
		mesh.name = name;
		mesh.addGeometry(new GeometryData(new FaceData(faces, vertices), 0));
		model.getMeshes().add(mesh);
		model.update(0L);
		return model;
	}

	private static OmniLightComponent light(final float radius) {
		final OmniLightComponent light = new OmniLightComponent();
		light.radius = radius;
		return light;
	}

	/** Runs a game whose screen has a camera at the origin looking along its forward axis, +Z, then what the loader adds. */
	private GameScreen run(final ILoader<GameScreen> loader, final int frames) throws InterruptedException {
		// The camera object goes in first, so it exists before anything the loader adds.
		final GameScreen screen = new GameScreen("main", s -> {
			s.add(object("camera", 0, 0, new CameraComponent()));
			loader.load(s);
		});
		final Game game = new Game();
		game.setScreen(screen);
		IxleDex.get().setMultipleRenderingContext(false);
		this.target = new SceneTarget_android(RuntimeEnvironment.getApplication());
		this.target.init(game, null, null);
		this.target.onSurfaceCreated(null, null);
		this.target.onSurfaceChanged(null, 320, 240);
		for (int i = 0; i < frames; i++) {
			// a frame 0 ms after the last one pauses the updates and the culling
			Thread.sleep(30);
			this.target.onDrawFrame(null);
		}
		return screen;
	}

	@Test
	public void eachModelGetsTheLightsThatReachIt() throws Exception {
		final ModelComponent left = model(quad("left")), right = model(quad("right"));
		// One small light of radius 1.5 for each quad, and one light of radius 10 that reaches
		// both.
		final OmniLightComponent leftLight = light(1.5f), rightLight = light(1.5f), wide = light(10);
		final GameScreen screen = run(s -> {
			// Each quad sits 5 ahead of the camera and 2 to one side. Its own light is 1 unit in
			// front of it, while the other quad's centre is about 4.1 away (4 across, 1 deep),
			// past radius 1.5. The wide light at x 0 is about 2.2 from each quad, well inside 10.
			s.add(object("left", -2, 5, left));
			s.add(object("right", 2, 5, right));
			s.add(object("leftLight", -2, 4, leftLight));
			s.add(object("rightLight", 2, 4, rightLight));
			s.add(object("wide", 0, 4, wide));
		}, 3);

		// Read after three frames, so updates and culling have run on a nonzero time step.
		final SceneRenderer queue = GameScreen.renderQueueOf(screen);
		// Both quads are visible and all three lights are in view.
		assertEquals(2, queue.visibleItems.size());
		assertEquals(3, queue.visibleLights.getNumLights());
		for (final SceneRenderer.RenderItem item : queue.visibleItems) {
			// Items are matched to components through the renderable each ModelComponent gives to
			// the queue.
			final boolean isLeft = item.cullable == left.getRenderable();
			final Set<Object> lights = new HashSet<Object>();
			for (int i = 0; i < item.lights.getNumLights(); i++) {
				lights.add(item.lights.getLight(i));
			}
			// Each item must get exactly its own small light plus the wide one, and never the
			// other side's small light.
			assertEquals(new HashSet<Object>(Arrays.asList(isLeft ? leftLight : rightLight, wide)), lights);
		}
	}

	@Test
	public void animationComponentPlaysItsMotionOnTheModel() throws Exception {
		// loadMotionAsync reads on the engine's worker, so one is installed if none exists; an
		// existing worker is kept.
		if (IxleDex.get().getWorker() == null) {
			IxleDex.get().setWorker(new WorkerQueue());
		}
		// the arm's tip, 1 above its root, slides to x 2 in a tenth of a second and stays
		final File file = this.temp.newFile("slide.jaf");
		final Animation slide = new Animation();
		slide.name = "slide";
		slide.end = 0.1f;
		slide.loop = 0.1f;
		final Joint root = new Joint("root");
		// Parent -1 puts root at the top of the chain; tip's parent 0 is root's index in the joint
		// array written below.
		root.parent = -1;
		root.keys.insert(0, new Transform());
		final Joint tip = new Joint("tip");
		tip.parent = 0;
		tip.keys.insert(0, new Transform().setPosition(new Vec3(0, 1, 0)));
		tip.keys.insert(0.1f, new Transform().setPosition(new Vec3(2, 1, 0)));
		final WriterSettings out = new WriterSettings();
		out.stream = new Stream(file.getPath());
		// Writes the motion as a JAF file in the temporary folder, so the screen's assets read it
		// back from disk.
		new JafWriter().write(new Motion(slide, new JointMotion("slide", new Joint[] { root, tip })), out);

		final ModelComponent arm = model(SkinnedArm.build(AssetManager.create()));
		final AnimationComponent animation = new AnimationComponent();
		run(s -> {
			animation.motions = new AsyncMotion[] { s.getAssets().loadMotionAsync(new ReaderSettings(new Stream(file.getPath()))) };
			// The motion is still being read when the object is added, so motion 0 of the
			// component's list is selected once it loads.
			AnimationComponent.selectMotionOnLoad(arm, animation, 0);
			s.add(object("arm", 0, 5, arm, animation));
		}, 1);
		// the motion is read on the worker
		IxleDex.get().getWorker().waitQueueEmpty();
		// Five frames of at least 30 ms each add up to 150 ms or more, past the 0.1 s end, so the
		// pose has reached its last key.
		for (int i = 0; i < 5; i++) {
			Thread.sleep(30);
			this.target.onDrawFrame(null);
		}

		final Model model = arm.modelInstance.getInternalModelIfLoaded();
		assertEquals("slide", model.getAnimationContext().getAnimation().name);
		// Joint 1 is read in world space and expected at the tip's last key, x 2 and y 1; z is
		// left unchecked because the object sits at z 5.
		final Vec3 at = model.skeletonAbsoluteMatrices[1].getTranslationWorld(new Vec3());
		assertEquals(2, at.x, 1e-3f);
		assertEquals(1, at.y, 1e-3f);
	}
}
