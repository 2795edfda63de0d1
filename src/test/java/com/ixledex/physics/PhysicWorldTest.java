package com.ixledex.physics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixledex.gamekit.util.CharacterControllerDynamic;
import com.ixledex.math.Plane;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.GeometryData;
import com.ixledex.physics.constraints.HingeConstraint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The physics of a game screen, through the world and the game kit's character controller, over
 * the native library found on java.library.path.
 */
public class PhysicWorldTest {
	/** Milliseconds per frame handed to the world, a bit over one step of 60 fps. */
	private static final long FRAME = 17L;

	private PhysicWorld world;
	private RigidBody ground;

	@Before
	public void createWorldWithGround() {
		world = new PhysicWorld();
		final Plane plane = new Plane().setFromNormal(new Vec3(0, 1, 0), new Vec3());
		ground = world.createRigidBody(world.createPlaneCollisionShape(plane), new Transform(), 0f);
		world.addCollisionObject(ground);
	}

	@After
	public void destroyWorld() {
		world.destroy();
	}

	private void run(final int frames) {
		for (int i = 0; i < frames; i++) {
			world.update(FRAME);
		}
	}

	private RigidBody addSphere(final float radius, final Vec3 position, final float mass) {
		final RigidBody sphere = world.createRigidBody(world.createSphereCollisionShape(radius),
				new Transform().setPosition(position), mass);
		world.addCollisionObject(sphere);
		return sphere;
	}

	private static Vec3 positionOf(final CollisionObject object) {
		return object.getTransform(new Transform()).getPosition(new Vec3());
	}

	@Test
	public void droppedSphereComesToRestOnPlane() {
		final RigidBody sphere = addSphere(0.5f, new Vec3(0, 5, 0), 1f);

		run(300);

		assertEquals(0.5f, positionOf(sphere).y, 0.05f);
		assertEquals(0f, sphere.getLinearVelocity(new Vec3()).magnitude(), 0.05f);
	}

	@Test
	public void rayFromAboveHitsSphereWithPointAndNormal() {
		final RigidBody sphere = addSphere(0.5f, new Vec3(0, 0.5f, 0), 0f);

		final TestResult hit = world.closestRayTest(new Vec3(0.3f, 10, 0), new Vec3(0.3f, -10, 0));

		assertNotNull(hit);
		assertSame(sphere, hit.getHitCollisionObject());
		// The ray meets the sphere at height 0.5 + sqrt(0.5^2 - 0.3^2) = 0.9.
		assertEquals(0.3f, hit.getHitPoint().x, 0.01f);
		assertEquals(0.9f, hit.getHitPoint().y, 0.01f);
		assertEquals(0.6f, hit.getHitNormal().x, 0.01f);
		assertEquals(0.8f, hit.getHitNormal().y, 0.01f);
	}

	@Test
	public void boxHingedToBoxSwingsAboutHingeAxis() {
		final Vec3 size = new Vec3(1, 1, 1);
		final RigidBody fixedBox = world.createRigidBody(world.createBoxCollisionShape(size),
				new Transform().setPosition(new Vec3(0, 5, 0)), 0f);
		final RigidBody swingingBox = world.createRigidBody(world.createBoxCollisionShape(size),
				new Transform().setPosition(new Vec3(1.2f, 5, 0)), 1f);
		world.addCollisionObject(fixedBox);
		world.addCollisionObject(swingingBox);

		// The hinge runs along Z through the point between the boxes.
		final Vec3 axis = new Vec3(0, 0, 1);
		final Transform frameA = new Transform();
		final Transform frameB = new Transform();
		Constraint.pivotAxisToTransform(frameA, new Vec3(0.6f, 0, 0), axis);
		Constraint.pivotAxisToTransform(frameB, new Vec3(-0.6f, 0, 0), axis);
		assertTrue(world.addConstraint(new HingeConstraint(fixedBox, swingingBox, frameA, frameB)));

		run(20);

		final Vec3 position = positionOf(swingingBox);
		final Vec3 spin = swingingBox.getAngularVelocity(new Vec3());
		assertTrue(position.y < 5f);
		assertEquals(0f, position.z, 1e-3f);
		assertEquals(0.6f, position.distance(new Vec3(0.6f, 5, 0)), 0.01f);
		assertTrue(Math.abs(spin.z) > 0.1f);
		assertEquals(0f, spin.x, 1e-3f);
		assertEquals(0f, spin.y, 1e-3f);
	}

	@Test
	public void characterControllerWalksOnPlane() {
		final CharacterControllerDynamic character = new CharacterControllerDynamic(world, 1.8f, 0.3f, 80f);
		character.teleport(new Transform());
		world.addController(character);
		run(30);
		assertTrue(character.isOnGround());

		for (int i = 0; i < 120; i++) {
			character.move(new Vec3(1, 0, 0), 2f);
			world.update(FRAME);
		}

		final Vec3 position = character.getTransform(new Transform()).getPosition(new Vec3());
		assertTrue("walked " + position.x, position.x > 2f);
		assertEquals(0f, position.y, 0.05f);
		assertTrue(character.isOnGround());
	}

	@Test
	public void contactsOfTwoBodiesReachCallback() {
		final RigidBody sphere = addSphere(0.5f, new Vec3(0, 0.6f, 0), 1f);
		run(30);

		final ContactPoints[] seen = new ContactPoints[1];
		world.contactPoints(new IContactPointCallback() {
			@Override
			public void contact(final ContactPoints points) {
				if (points.getNumContacts() > 0) {
					seen[0] = points;
				}
			}
		});

		assertNotNull(seen[0]);
		assertTrue((seen[0].getCollisionObject0() == sphere && seen[0].getCollisionObject1() == ground)
				|| (seen[0].getCollisionObject0() == ground && seen[0].getCollisionObject1() == sphere));
		assertEquals(0f, seen[0].getContactPoint(0).y, 0.05f);
	}

	@Test
	public void hacdDecompositionOfMeshGivesHulls() {
		// Two unit cubes side by side with a gap: no single hull fits them.
		final GeometryBuilder builder = new GeometryBuilder();
		addCube(builder, 0);
		addCube(builder, 3);
		final GeometryData mesh = builder.build();
		final ConvexDecomposition.HACD parameters = new ConvexDecomposition.HACD();
		parameters.minNumClusters = 2;

		final ConvexDecomposition hulls = PhysicWorld.convexDecomposition(mesh, parameters);

		assertNotNull(hulls);
		assertEquals(2, hulls.getNumConvexHulls());
		for (int i = 0; i < hulls.getNumConvexHulls(); i++) {
			assertTrue(hulls.getConvexHull(i).length >= 4);
			assertEquals(0.5f, hulls.getOffset(i).y, 0.01f);
		}
	}

	/** The twelve triangles of a unit cube whose lower corner lies at (x, 0, 0). */
	private static void addCube(final GeometryBuilder builder, final float x) {
		final int[][] quads = { { 0, 1, 3, 2 }, { 4, 6, 7, 5 }, { 0, 4, 5, 1 }, { 2, 3, 7, 6 }, { 0, 2, 6, 4 }, { 1, 5, 7, 3 } };
		for (final int[] quad : quads) {
			addCorner(builder, 0, x, quad[0]);
			addCorner(builder, 1, x, quad[1]);
			addCorner(builder, 2, x, quad[2]);
			builder.storeTriangle();
			addCorner(builder, 0, x, quad[0]);
			addCorner(builder, 1, x, quad[2]);
			addCorner(builder, 2, x, quad[3]);
			builder.storeTriangle();
		}
	}

	/** Cube corner i has the bits (x, y, z). */
	private static void addCorner(final GeometryBuilder builder, final int corner, final float x, final int i) {
		builder.setVertex(corner, x + ((i >> 2) & 1), (i >> 1) & 1, i & 1);
	}
}
