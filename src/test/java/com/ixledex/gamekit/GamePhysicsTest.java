package com.ixledex.gamekit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixledex.IxleDex;
import com.ixledex.gamekit.component.CharacterControllerComponent;
import com.ixledex.gamekit.component.CollisionShapeComponent;
import com.ixledex.gamekit.component.Dof6ConstraintComponent;
import com.ixledex.gamekit.component.HingeConstraintComponent;
import com.ixledex.gamekit.component.IComponent;
import com.ixledex.gamekit.component.RigidBodyComponent;
import com.ixledex.gamekit.component.ScriptComponent;
import com.ixledex.math.Plane;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.GeometryData;
import com.ixledex.physics.CollisionShape;
import com.ixledex.physics.ContactPoints;
import com.ixledex.physics.ConvexDecomposition;
import com.ixledex.physics.GeometryBuilder;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;
import com.ixledex.physics.TestResult;
import com.ixledex.scene.target.android.SceneTarget_android;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The physics of a game screen: game objects with the physics components, a frame at a time on the
 * Android scene target, over the native library found on java.library.path. Every test that loads
 * the library stays in this class: a JVM lets one class loader only load it.
 */
@RunWith(RobolectricTestRunner.class)
public class GamePhysicsTest {

	private Game game;

	/** Starts a game whose screen has a ground plane, then what the loader adds. */
	private SceneTarget_android start(final ILoader<GameScreen> loader) {
		final GameScreen screen = new GameScreen("physics", s -> {
			final Plane plane = new Plane().setFromNormal(new Vec3(0, 1, 0), new Vec3());
			s.add(object("ground", new Vec3(), new CollisionShapeComponent(), s.getPhysic().createPlaneCollisionShape(plane)));
			loader.load(s);
		});
		this.game = new Game();
		this.game.setScreen(screen);
		IxleDex.get().setMultipleRenderingContext(false);
		final SceneTarget_android target = new SceneTarget_android(RuntimeEnvironment.getApplication());
		target.init(this.game, null, null);
		target.onSurfaceCreated(null, null);
		target.onSurfaceChanged(null, 320, 240);
		return target;
	}

	/** Loads the screen in a first frame, then draws frames for the given wall time: the screen steps by the time that passed. */
	private static void runFor(final SceneTarget_android target, final long millis) throws InterruptedException {
		target.onDrawFrame(null);
		final long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(17);
			target.onDrawFrame(null);
		}
	}

	/** A game object at the position with the given components; a collision component gets the shape. */
	private static GameObject object(final String name, final Vec3 position, final IComponent component,
			final CollisionShape shape, final IComponent... others) {
		final GameObject object = new GameObject();
		object.setName(name);
		object.setTransform(new Transform().setPosition(position));
		if (component instanceof CollisionShapeComponent) {
			((CollisionShapeComponent) component).shape = shape;
		}
		object.addComponent(component);
		for (final IComponent other : others) {
			object.addComponent(other);
		}
		return object;
	}

	private static RigidBodyComponent mass(final float mass) {
		final RigidBodyComponent body = new RigidBodyComponent();
		body.mass = mass;
		return body;
	}

	private GameObject find(final String name) {
		return this.game.getScreen().find(name);
	}

	private static Vec3 positionOf(final GameObject object) {
		return object.getWorldTransform(new Transform()).getPosition(new Vec3());
	}

	@Test
	public void droppedSphereComesToRestOnPlane() throws Exception {
		final SceneTarget_android target = start(s -> s.add(object("ball", new Vec3(0, 2, 0),
				new CollisionShapeComponent(), s.getPhysic().createSphereCollisionShape(0.5f), mass(1))));

		runFor(target, 1200);

		final GameObject ball = find("ball");
		assertEquals(0.5f, positionOf(ball).y, 0.05f);
		assertEquals(0f, ((RigidBody) ball.collision.getCollisionObject()).getLinearVelocity(new Vec3()).magnitude(), 0.05f);
	}

	@Test
	public void rayFromAboveHitsSphereWithPointAndNormal() throws Exception {
		runFor(start(s -> s.add(object("ball", new Vec3(0, 0.5f, 0), new CollisionShapeComponent(),
				s.getPhysic().createSphereCollisionShape(0.5f)))), 50);

		final TestResult hit = this.game.getScreen().getPhysic().closestRayTest(new Vec3(0.3f, 10, 0), new Vec3(0.3f, -10, 0));

		assertNotNull(hit);
		assertSame(find("ball"), hit.getHitCollisionObject().getUserObject());
		// The ray meets the sphere at height 0.5 + sqrt(0.5^2 - 0.3^2) = 0.9.
		assertEquals(0.3f, hit.getHitPoint().x, 0.01f);
		assertEquals(0.9f, hit.getHitPoint().y, 0.01f);
		assertEquals(0.6f, hit.getHitNormal().x, 0.01f);
		assertEquals(0.8f, hit.getHitNormal().y, 0.01f);
	}

	/** Two boxes one beside the other with a gap, the swinging one carrying the joint to the fixed one; then 300 ms of frames. */
	private void swing(final Function<GameObject, IComponent> jointTo) throws Exception {
		runFor(start(s -> {
			final Vec3 size = new Vec3(1, 1, 1);
			final GameObject fixed = object("fixed", new Vec3(0, 5, 0), new CollisionShapeComponent(), s.getPhysic().createBoxCollisionShape(size));
			s.add(fixed);
			s.add(object("swinging", new Vec3(2, 5, 0), new CollisionShapeComponent(), s.getPhysic().createBoxCollisionShape(size),
					mass(1), jointTo.apply(fixed)));
		}), 300);
	}

	/** The swinging box turns about the Z axis through (1, 5, 0), the middle of the gap. */
	private void assertSwungAboutHingeAxis() {
		final GameObject swinging = find("swinging");
		final Vec3 position = positionOf(swinging);
		final Vec3 spin = ((RigidBody) swinging.collision.getCollisionObject()).getAngularVelocity(new Vec3());
		assertTrue("at " + position, position.y < 4.9f);
		assertEquals(0f, position.z, 1e-3f);
		assertEquals(1f, position.distance(new Vec3(1, 5, 0)), 0.01f);
		assertTrue(Math.abs(spin.z) > 0.1f);
		assertEquals(0f, spin.x, 1e-3f);
		assertEquals(0f, spin.y, 1e-3f);
		assertEquals(new Vec3(0, 5, 0), positionOf(find("fixed")));
	}

	@Test
	public void boxHingedBesideBoxSwingsAboutHingeAxis() throws Exception {
		final HingeConstraintComponent hinge = new HingeConstraintComponent();
		hinge.pivot.set(-1, 0, 0);
		hinge.axis.set(0, 0, 1);
		swing(fixed -> hinge);
		assertSwungAboutHingeAxis();
	}

	@Test
	public void boxesJoinedBy6DofFreeAboutZSwingAboutIt() throws Exception {
		final Dof6ConstraintComponent joint = new Dof6ConstraintComponent();
		joint.pivot.set(-1, 0, 0);
		joint.pivot2.set(1, 0, 0);
		// a lower limit above the upper one frees the axis
		joint.angularLowerLimit.z = 1;
		joint.angularUpperLimit.z = -1;
		swing(fixed -> {
			joint.object2 = fixed;
			return joint;
		});
		assertSwungAboutHingeAxis();
	}

	/** Walks its character along X each frame. */
	static final class Walker extends ScriptComponent {
		@Override public void update(final long dt) {
			this.getGameObject().getComponent(CharacterControllerComponent.class).getCharacterController().move(new Vec3(1, 0, 0), 2f);
		}
	}

	@Test
	public void characterControllerWalksOnPlane() throws Exception {
		final CharacterControllerComponent character = new CharacterControllerComponent();
		character.height = 1.8f;
		character.radius = 0.3f;
		character.mass = 80f;
		final SceneTarget_android target = start(s -> s.add(object("walker", new Vec3(), character, null, new Walker())));

		runFor(target, 1200);

		final Vec3 position = positionOf(find("walker"));
		assertTrue("walked " + position.x, position.x > 1f);
		assertEquals(0f, position.y, 0.05f);
		assertTrue(character.getCharacterController().isOnGround());
	}

	/** Asks the screen's world for its contacts each frame and keeps the last pair found. */
	static final class ContactWatcher extends ScriptComponent {
		ContactPoints seen;

		@Override public void update(final long dt) {
			this.getGameObject().getGameScreen().getPhysic().contactPoints(points -> {
				if (points.getNumContacts() > 0) {
					this.seen = points;
				}
			});
		}
	}

	@Test
	public void contactsOfTwoBodiesReachCallback() throws Exception {
		final ContactWatcher watcher = new ContactWatcher();
		final SceneTarget_android target = start(s -> s.add(object("ball", new Vec3(0, 0.6f, 0), new CollisionShapeComponent(),
				s.getPhysic().createSphereCollisionShape(0.5f), mass(1), watcher)));

		runFor(target, 300);

		assertNotNull(watcher.seen);
		final Object a = watcher.seen.getCollisionObject0().getUserObject();
		final Object b = watcher.seen.getCollisionObject1().getUserObject();
		assertTrue((a == find("ball") && b == find("ground")) || (a == find("ground") && b == find("ball")));
		assertEquals(0f, watcher.seen.getContactPoint(0).y, 0.05f);
	}

	@Test
	public void hacdHullsOfMeshShapeABody() throws Exception {
		// Two unit cubes with a gap between them: no single hull fits them.
		final GeometryBuilder builder = new GeometryBuilder();
		addCube(builder, 0);
		addCube(builder, 3);
		final ConvexDecomposition.HACD parameters = new ConvexDecomposition.HACD();
		parameters.minNumClusters = 2;
		final ConvexDecomposition hulls = PhysicWorld.convexDecomposition(builder.build(), parameters);
		assertNotNull(hulls);
		assertEquals(2, hulls.getNumConvexHulls());
		final CollisionShape[] shape = new CollisionShape[1];
		final SceneTarget_android target = start(s -> {
			shape[0] = s.getPhysic().createCompoundShape();
			s.getPhysic().updateChilds(shape[0], hulls);
			s.add(object("blocks", new Vec3(), new CollisionShapeComponent(), shape[0]));
		});
		runFor(target, 50);

		assertEquals(2, shape[0].getNumChildShapes());
		final PhysicWorld world = this.game.getScreen().getPhysic();
		for (final float x : new float[] { 0.5f, 3.5f }) {
			final TestResult hit = world.closestRayTest(new Vec3(x, 10, 0.5f), new Vec3(x, -10, 0.5f));
			assertSame(find("blocks"), hit.getHitCollisionObject().getUserObject());
			assertEquals(1f, hit.getHitPoint().y, 0.05f);
		}
		// through the gap the ray reaches the ground
		assertSame(find("ground"), world.closestRayTest(new Vec3(2, 10, 0.5f), new Vec3(2, -10, 0.5f))
				.getHitCollisionObject().getUserObject());
	}

	/** The twelve triangles of a unit cube whose lower corner lies at (x, 0, 0); corner i has the bits (x, y, z). */
	private static void addCube(final GeometryBuilder builder, final float x) {
		final int[][] quads = { { 0, 1, 3, 2 }, { 4, 6, 7, 5 }, { 0, 4, 5, 1 }, { 2, 3, 7, 6 }, { 0, 2, 6, 4 }, { 1, 5, 7, 3 } };
		for (final int[] quad : quads) {
			for (final int[] triangle : new int[][] { { quad[0], quad[1], quad[2] }, { quad[0], quad[2], quad[3] } }) {
				for (int corner = 0; corner < 3; corner++) {
					final int i = triangle[corner];
					builder.setVertex(corner, x + ((i >> 2) & 1), (i >> 1) & 1, i & 1);
				}
				builder.storeTriangle();
			}
		}
	}

	/**
	 * A U of unit cubes, 6 wide, 4 high and 3 deep, with a notch 2 wide and 2 deep from x 2 to 4 in its top; each
	 * outer face of a cube is two triangles wound outwards, 224 in all.
	 */
	private static GeometryData uSolid() {
		final GeometryBuilder builder = new GeometryBuilder();
		final int[][] square = { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } };
		for (int cell = 0; cell < 72; cell++) {
			final int[] at = { cell % 6, cell / 6 % 4, cell / 24 };
			for (int face = 0; face < 6 && inU(at); face++) {
				final int axis = face % 3, side = face < 3 ? 1 : -1;
				at[axis] += side;
				final boolean inner = inU(at);
				at[axis] -= side;
				for (int t = 0; t < 2 && !inner; t++) {
					for (int corner = 0; corner < 3; corner++) {
						// outwards the corners run anticlockwise in the plane of the next two axes
						final int[] uv = square[corner == 0 ? 0 : (side > 0 ? t + corner : 3 + t - corner)];
						final float[] p = { at[0], at[1], at[2] };
						p[axis] += side > 0 ? 1 : 0;
						p[(axis + 1) % 3] += uv[0];
						p[(axis + 2) % 3] += uv[1];
						builder.setVertex(corner, p[0], p[1], p[2]);
					}
					builder.storeTriangle();
				}
			}
		}
		return builder.build();
	}

	private static boolean inU(final int[] at) {
		return at[0] >= 0 && at[0] < 6 && at[1] >= 0 && at[1] < 4 && at[2] >= 0 && at[2] < 3 && !(at[0] >= 2 && at[0] < 4 && at[1] >= 2);
	}

	private static Box bounds(final GeometryData geometry) {
		return Volumes.asBox(geometry.getVolume(VolumeOptions.axisAligned(VolumeType.BOX)));
	}

	@Test
	public void meshDecimatorReducesUSolidKeepingItsBounds() {
		final GeometryData solid = uSolid();
		final GeometryData decimated = PhysicWorld.meshDecimator(solid, 120);
		assertTrue(decimated.getFaceData().getNumFaces() + " triangles", decimated.getFaceData().getNumFaces() <= 120);
		assertEquals(bounds(solid).getMin(), bounds(decimated).getMin());
		assertEquals(bounds(solid).getMax(), bounds(decimated).getMax());
	}

	@Test
	public void hacdDecomposesTheMeshDecimatedToItsTriangleCount() {
		final ConvexDecomposition.HACD parameters = new ConvexDecomposition.HACD();
		parameters.numTrianglesDecimatedMesh = 0;
		final ConvexDecomposition whole = PhysicWorld.convexDecomposition(uSolid(), parameters);
		final ConvexDecomposition ofDecimated = PhysicWorld.convexDecomposition(PhysicWorld.meshDecimator(uSolid(), 120), parameters);
		parameters.numTrianglesDecimatedMesh = 120;
		final ConvexDecomposition hulls = PhysicWorld.convexDecomposition(uSolid(), parameters);

		// the whole mesh has other hulls, so the hulls tell which mesh was decomposed
		assertNotEquals(whole.getNumPoints(), hulls.getNumPoints());
		assertEquals(ofDecimated.getNumConvexHulls(), hulls.getNumConvexHulls());
		for (int i = 0; i < hulls.getNumConvexHulls(); i++) {
			assertArrayEquals(ofDecimated.getConvexHull(i).raw(), hulls.getConvexHull(i).raw(), 0f);
		}
	}

	@Test
	public void vhacdHullsOfUSolidLetBodyFallIntoItsNotch() throws Exception {
		final ConvexDecomposition hulls = PhysicWorld.convexDecomposition(uSolid(), new ConvexDecomposition.VHACD());
		assertNotNull(hulls);
		assertTrue(hulls.getNumConvexHulls() >= 2);
		final SceneTarget_android target = start(s -> {
			final CollisionShape shape = s.getPhysic().createCompoundShape();
			s.getPhysic().updateChilds(shape, hulls);
			s.add(object("u", new Vec3(), new CollisionShapeComponent(), shape));
			s.add(object("ball", new Vec3(3, 4.5f, 1.5f), new CollisionShapeComponent(), s.getPhysic().createSphereCollisionShape(0.5f), mass(1)));
		});

		runFor(target, 1200);

		// the notch's floor lies at height 2, its top at 4
		assertEquals(2.5f, positionOf(find("ball")).y, 0.05f);
		final TestResult hit = this.game.getScreen().getPhysic().closestRayTest(new Vec3(2.3f, 10, 0.4f), new Vec3(2.3f, -10, 0.4f));
		assertSame(find("u"), hit.getHitCollisionObject().getUserObject());
		assertEquals(2f, hit.getHitPoint().y, 0.05f);
	}
}
