/*
 * Java front end to a native physics library: it loads the library once, creates collision shapes
 * and bodies, inserts and removes them from one native dynamics world, runs ray, sweep and contact
 * queries, and advances the simulation in fixed steps. Native memory is reached through long
 * handles; zero stands for "no object" and is rejected by assertNotNull before any native call.
 * worldObjects tracks objects this world created and must destroy, while collisionObjects,
 * actions, constraints and controllers track what is currently inserted. Shape updates reinsert
 * affected objects so the native world sees the new geometry.
 */
package com.ixledex.physics;

import com.ixledex.io.log.Log;
import com.ixledex.math.Plane;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.asset.OnLoadListener;
import com.ixledex.util.Array;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;

public final class PhysicWorld implements INative {
	private static boolean available;
	protected static final boolean LOG = false;
	static {
		boolean loaded = false;
		// Picks the library suffix: os.arch containing "64" or "sparcv9" gives "-jni64", anything
		// else "-jni", and macOS always uses "-jni", so the name loaded is "bullet-jni" or
		// "bullet-jni64".
		String os_arch = System.getProperty("os.arch").toLowerCase();
		boolean isMac = System.getProperty("os.name").toLowerCase()
				.startsWith("mac");
		boolean is64Bit = os_arch.indexOf("64") != -1
				|| os_arch.indexOf("sparcv9") != -1 ? true : false;

		String targetSystem = is64Bit ? "-jni64" : "-jni";

		if (isMac) {
			targetSystem = "-jni";
		}

		// A load failure is logged and swallowed so the class still initialises; isAvailable then
		// reports false and any native method call raises UnsatisfiedLinkError.
		try {
			System.loadLibrary("bullet" + targetSystem);
			loaded = true;
		} catch (Throwable t) {
			Log.printStack(t);
		}

		available = loaded;
	}

	public static final void assertIndex(int index, int length) {
		if (index < 0 || index >= length) {
			throw new IndexOutOfBoundsException();
		}
	}

	/**
	 * Native handles are plain longs, so zero is treated like a null reference.
	 */
	public static final void assertNotNull(final long x) {
		if (x == 0L) {
			throw new NullPointerException();
		}
	}

	public static final void assertNotNull(final Object x) {
		if (x == null) {
			throw new NullPointerException();
		}
	}

	public static final void assertRange(final float value, final float start,
			final float end) {
		if (value < start || value > end) {
			throw new IllegalArgumentException();
		}
	}

	public static final void assertRange(final int value, final int start,
			final int end) {
		if (value < start || value > end) {
			throw new IllegalArgumentException();
		}
	}

	protected static final void assertResult(final Object result)
			throws RuntimeException {
		if (result == null) {
			throw new RuntimeException("Bullet native unknown error");
		}
	}

	/**
	 * Decimates the mesh first (a no-op unless the target triangle count is below the face count),
	 * flattens faces and vertices into direct buffers, and lets the native HACD routine fill the
	 * result; null is returned when it produced no hulls.
	 */
	public static final ConvexDecomposition convexDecomposition(
			final GeometryData geometryData, final ConvexDecomposition.HACD hacdParameters) {
		GeometryData decimated = meshDecimator(geometryData,
				hacdParameters.numTrianglesDecimatedMesh);
		Faces faces = decimated.getFaceData().faces;
		final int numFaces = faces.getNumFaces();
		final int numVerts = decimated.getVertices().getNumVertices();
		ByteBuffer buffFaces = faceBuffer(faces);
		ByteBuffer buffVerts = vertex3Buffer(decimated.getVertices().positions);

		ConvexDecomposition result = new ConvexDecomposition();
		nHACD(result, buffFaces, numFaces, buffVerts, numVerts,
				hacdParameters.minNumClusters, hacdParameters.maxConcavity,
				hacdParameters.addExtraDistPoints, hacdParameters.addFacePoints,
				hacdParameters.connectDistance);

		if (result.getNumConvexHulls() <= 0) {
			return null;
		}

		return result;
	}

	/**
	 * Same pipeline as the HACD overload, but forwards the VHACD parameter set to the native VHACD
	 * routine; null when no hulls came out.
	 */
	public static final ConvexDecomposition convexDecomposition(
			final GeometryData geometryData, final ConvexDecomposition.VHACD vhacdParameters) {
		GeometryData decimated = meshDecimator(geometryData,
				vhacdParameters.numTrianglesDecimatedMesh);
		Faces faces = decimated.getFaceData().faces;
		final int numFaces = faces.getNumFaces();
		final int numVerts = decimated.getVertices().getNumVertices();
		ByteBuffer buffFaces = faceBuffer(faces);
		ByteBuffer buffVerts = vertex3Buffer(decimated.getVertices().positions);

		ConvexDecomposition result = new ConvexDecomposition();
		nVHACD(result, buffFaces, numFaces, buffVerts, numVerts,
				vhacdParameters.maxConcavity, vhacdParameters.alpha,
				vhacdParameters.beta, vhacdParameters.gamma,
				vhacdParameters.delta, vhacdParameters.minVolumePerConvexHull,
				vhacdParameters.resolution,
				vhacdParameters.maxVerticesPerConvexHull, vhacdParameters.depth,
				vhacdParameters.planeDownsampling,
				vhacdParameters.convexHullDownsampling, vhacdParameters.pca,
				vhacdParameters.mode, vhacdParameters.convexHullApproximation);

		if (result.getNumConvexHulls() <= 0) {
			return null;
		}

		return result;
	}

	protected static final ByteBuffer faceBuffer(final Faces faces) {
		// Three int indices per face, four bytes each: 10 faces give a 120-byte buffer.
		final ByteBuffer b = MemoryAllocator.newByteBuffer((faces.getNumFaces() * 3) << 2);
		final IntBuffer ib = b.asIntBuffer();
		// Writing through the IntBuffer view moves only the view's position, so the returned
		// ByteBuffer is still at position 0 for the native side.
		ib.put(faces.raw());
		return b;
	}

	public static final boolean isAvailable() {
		return available;
	}

	public static final GeometryData meshDecimator(
			final GeometryData geometryData, final int numTriangles) {
		// Example: with 2000 faces, a target of 500 runs native decimation, while 0, -1 or 3000
		// return the input object itself.
		if ((numTriangles <= 0)
				|| (numTriangles >= geometryData.getFaceData().getNumFaces())) {
			return geometryData;
		}
		Faces faces = geometryData.getFaceData().faces;

		final int numFaces = faces.getNumFaces();
		final int numVerts = geometryData.getVertices().getNumVertices();
		ByteBuffer buffFaces = faceBuffer(faces);
		ByteBuffer buffVerts = vertex3Buffer(geometryData.getVertices().positions);

		GeometryData result = nMeshDecimator(buffFaces, numFaces, buffVerts,
				numVerts, numTriangles);
		// A null from the native decimator falls back to the original geometry, so callers always
		// get usable data.
		return result != null ? result : geometryData;
	}

	private static native void nAddAction(long world, long actionPtr);

	private static native void nAddCollisionObject(long world,
			long collisionObjectPtr);

	private static native void nAddConstraint(long world, long ptr,
			boolean disableLinkedCollisions);

	private static native long nAlloc();

	private static native long nAllocBoxShape(Vec3 halfExtends);

	private static native long nAllocBvhTriangleMeshShape(ByteBuffer triangles,
			int numTriangles, ByteBuffer vertices, int numVertices);

	private static native long nAllocCapsuleShape(float radius, float height);

	private static native long nAllocCompoundShape();

	private static native long nAllocConvexHullShape(float[] vec3s);

	private static native long nAllocCylinderShape(float radius, float height);

	private static native long nAllocSphereShape(float radius);

	private static native long nAllocStaticPlaneShape(float planeNormalX,
			float planeNormalY, float planeNormalZ, float planeConstant);

	private static native boolean nClosestConvexSweepTest(long dynamicsWorld,
			long shape, Transform from, Transform to, TestResult result);

	private static native boolean nClosestRayTest(long dynamicsWorld, Vec3 from,
			Vec3 to, TestResult rayResult);

	private static native void nContactPairTest(long dynamicsWorld, long bodyA,
			long bodyB, IContactPointCallback callback, ContactPoints result);

	private static native void nContactPoints(long dynamicsWorld,
			IContactPointCallback callback, ContactPoints result);

	private static native void nContactTest(long dynamicsWorld,
			long collisionObject, IContactPointCallback callback,
			ContactPoints result);

	private static native void nConvexSweepTest(long dynamicsWorld,
			long shape, Transform from, Transform to, ITestResultCallback callback,
			TestResult result);

	private static native void nDelete(long ptr);

	private static native void nHACD(ConvexDecomposition result,
			ByteBuffer faces, int numFaces, ByteBuffer vertices, int numVertices,
			int minNumClusters, float maxConcavity, boolean addExtraDistPoints,
			boolean addFacePoints, float connectDistance);

	private static native GeometryData nMeshDecimator(ByteBuffer faces,
			int numFaces, ByteBuffer verts, int numVertices, int numTrianglesOut);

	private static native void nRayTest(long dynamicsWorld, Vec3 from, Vec3 to,
			ITestResultCallback callback, TestResult tmpResult);

	private static native boolean nRemoveAction(long world, long actionptr);

	private static native boolean nRemoveCollisionObject(long world,
			long collisionObjectPtr);

	private static native boolean nRemoveConstraint(long world, long ptr);

	private static native void nStepSimulation(long ptr, float step,
			int maxSubStep);

	private static native void nVHACD(ConvexDecomposition result,
			ByteBuffer faces, int numFaces, ByteBuffer vertices, int numVertices,
			float maxConcavity, float alpha, float beta, float gamma,
			float delta, float minVolumePerConvexHull,
			int resolution, int maxVerticesPerConvexHull,
			int depth, int planeDownsampling, int convexHullDownsampling, boolean pca,
			int mode, boolean convexHullApproximation);

	public static final Vec3Array optimizeConvexHull(Vec3Array vertices, boolean shrink) {
		// A null from the native reducer leaves the caller's array untouched and returned as is;
		// otherwise a new array wraps the reduced points.
		final float[] points = reduceConvexHull(vertices.raw(), shrink);
		if (points != null) {
			vertices = new Vec3Array(points);
		}
		return vertices;
	}

	private static native float[] reduceConvexHull(float[] points, boolean shrink);

	protected static final ByteBuffer vertex3Buffer(final Vec3Array positions) {
		// Sized as positions.length times three floats at four bytes each; like faceBuffer, the
		// byte buffer's own position stays at 0.
		final ByteBuffer b = MemoryAllocator.newByteBuffer((positions.length * 3) << 2);
		final FloatBuffer fb = b.asFloatBuffer();
		fb.put(positions.raw());
		return b;
	}

	/**
	 * Created together with the world and cleared in destroy; the getter returns null after that.
	 */
	private SoftBodyWorldInfo softBodyWorldInfo;

	/**
	 * Objects created by this world's factory methods; destroy and destroyCollisionObject free
	 * them, and only these are scanned by update and shape reinsertion.
	 */
	private final Array<CollisionObject> worldObjects;

	/**
	 * Objects currently inserted into the native world; used to reject duplicates and to check
	 * that a constraint's bodies are present.
	 */
	private final Array<CollisionObject> collisionObjects;

	/**
	 * Maps each user action to the wrapper that owns its native pointer; lookups use the action's
	 * equals and hashCode.
	 */
	private final HashMap<IAction, ActionInterface> actions;

	private final Array<Constraint> constraints;

	private final Array<IController> controllers;

	private long dynamicsWorldId;

	private IStepListener stepListener;

	/**
	 * Leftover time carried between update calls that was too short for a whole fixed step.
	 */
	private long accumulatedTime = 0L;
	private int physicFixedFps = 60;

	public PhysicWorld() {
		accumulatedTime = 0L;
		// Allocates the native dynamics world first, because SoftBodyWorldInfo receives this world
		// during construction.
		dynamicsWorldId = nAlloc();

		softBodyWorldInfo = new SoftBodyWorldInfo(this);

		worldObjects = new Array<CollisionObject>();
		collisionObjects = new Array<CollisionObject>();
		actions = new HashMap<IAction, ActionInterface>();
		constraints = new Array<Constraint>();
		controllers = new Array<IController>();
	}

	public final boolean addAction(final IAction action)
			throws IllegalArgumentException {
		boolean added;

		// A second add of the same action returns false without creating another native wrapper.
		if (actions.containsKey(action)) {
			added = false;
		} else {
			final ActionInterface actionInterface = new ActionInterface(this,
					action);
			actions.put(action, actionInterface);

			final long actionPtr = actionInterface.pointer;

			assertNotNull(dynamicsWorldId);
			assertNotNull(actionPtr);

			nAddAction(dynamicsWorldId, actionPtr);

			added = true;
		}

		return added;
	}

	public final boolean addCollisionObject(
			final CollisionObject collisionObject) {
		// Soft bodies are exempt from the shape check; every other object must have a shape before
		// insertion.
		if (!(collisionObject instanceof SoftBody)) {
			assertNotNull(collisionObject.getCollisionShape());
		}

		boolean added;

		if (collisionObjects.contains(collisionObject) == true) {
			added = false;
		} else {
			collisionObjects.add(collisionObject);

			final long collisionObjectPtr = collisionObject
					.getCollisionObjectId();

			assertNotNull(dynamicsWorldId);
			assertNotNull(collisionObjectPtr);

			nAddCollisionObject(dynamicsWorldId, collisionObjectPtr);

			added = true;
		}

		return added;
	}

	public final boolean addConstraint(final Constraint constraint) {
		final RigidBody bodyA = constraint.getRigidBodyA();
		final RigidBody bodyB = constraint.getRigidBodyB();

		// Both bodies must already be inserted, otherwise IllegalStateException; a null bodyB is
		// allowed for single-body constraints.
		if (!collisionObjects.contains(bodyA)
				|| (bodyB != null && !collisionObjects.contains(bodyB))) {
			throw new IllegalStateException();
		}

		boolean added;

		if (constraints.contains(constraint)) {
			added = false;
		} else {
			constraints.add(constraint);

			final long constraintPtr = constraint.getTypedConstraintId();

			assertNotNull(dynamicsWorldId);
			assertNotNull(constraintPtr);

			// The native flag means "disable collisions", so it is the negation of the
			// constraint's setting.
			nAddConstraint(dynamicsWorldId, constraintPtr,
					!constraint.isCollisionBetweenLinkedBodies());

			added = true;
		}

		return added;
	}

	public final boolean addController(final IController controller) {
		boolean added;

		if (controllers.contains(controller)) {
			added = false;
		} else {
			// The controller is told about the world before it is recorded, so an exception from
			// add leaves it unregistered.
			controller.add(this);
			controllers.add(controller);

			added = true;
		}

		return added;
	}

	public final TestResult closestConvexSweepTest(
			final CollisionShape collisionShape, final Transform from,
			final Transform to) {
		// Sweeps are only defined for convex shapes, so concave or mesh shapes are rejected before
		// any native work.
		if (!collisionShape.isConvex()) {
			throw new IllegalArgumentException(
					"CollisionShape must be convex");
		}

		final long collisionShapePtr = collisionShape.getCollisionShapeId();

		final TestResult result = new TestResult();

		assertNotNull(dynamicsWorldId);
		assertNotNull(collisionShapePtr);
		assertNotNull(from);
		assertNotNull(to);

		// A false native result means nothing was hit, reported to the caller as null rather than
		// an empty result.
		if (!nClosestConvexSweepTest(dynamicsWorldId, collisionShapePtr, from,
				to, result)) {
			return null;
		}

		return result;
	}

	public final TestResult closestRayTest(final Vec3 from, final Vec3 to) {
		final TestResult result = new TestResult();

		assertNotNull(dynamicsWorldId);
		assertNotNull(from);
		assertNotNull(to);

		if (!nClosestRayTest(dynamicsWorldId, from, to, result)) {
			return null;
		}

		return result;
	}

	public final void contactPairTest(final CollisionObject objectA,
			final CollisionObject objectB,
			final IContactPointCallback callback) {
		final long bodyAPtr = objectA.getCollisionObjectId();
		final long bodyBPtr = objectB.getCollisionObjectId();

		assertNotNull(dynamicsWorldId);
		assertNotNull(bodyAPtr);
		assertNotNull(bodyBPtr);
		assertNotNull(callback);

		// Results reach the caller only through the callback; the ContactPoints object is passed
		// to the native side and nothing is returned.
		final ContactPoints result = new ContactPoints();

		nContactPairTest(dynamicsWorldId, bodyAPtr, bodyBPtr, callback, result);
	}

	public final void contactPoints(final IContactPointCallback callback) {
		assertNotNull(dynamicsWorldId);
		assertNotNull(callback);

		final ContactPoints result = new ContactPoints();

		nContactPoints(dynamicsWorldId, callback, result);
	}

	public final void contactTest(final CollisionObject collisionObject,
			final IContactPointCallback callback) {
		final long collisionObjectPtr = collisionObject.getCollisionObjectId();

		assertNotNull(dynamicsWorldId);
		assertNotNull(collisionObjectPtr);
		assertNotNull(callback);

		final ContactPoints result = new ContactPoints();

		nContactTest(dynamicsWorldId, collisionObjectPtr, callback, result);
	}

	public final void convexSweepTest(final CollisionShape collisionShape,
			final Transform from, final Transform to,
			final ITestResultCallback callback) {
		if (!collisionShape.isConvex()) {
			throw new IllegalArgumentException("collisionShape must be convex");
		}

		final long collisionShapePtr = collisionShape.getCollisionShapeId();

		assertNotNull(dynamicsWorldId);
		assertNotNull(collisionShapePtr);
		assertNotNull(from);
		assertNotNull(to);
		assertNotNull(callback);

		final TestResult result = new TestResult();

		nConvexSweepTest(dynamicsWorldId, collisionShapePtr, from, to, callback,
				result);
	}

	public final CollisionShape createBoxCollisionShape(final Vec3 extends_shape) {
		// Copies the full extents before halving, so the caller's vector is not modified: (2, 4,
		// 6) becomes half extents (1, 2, 3).
		final Vec3 he = new Vec3(extends_shape.x, extends_shape.y,
				extends_shape.z);
		he.multiply(0.5f);

		final long boxShapePtr = nAllocBoxShape(he);

		return new CollisionShape(CollisionShape.Type.box,
				boxShapePtr);
	}

	public final CollisionShape createBvhTriangleCollisionShape(
			final GeometryData geometryData) {
		Faces faces = geometryData.getFaceData().faces;
		final int numTriangles = faces.getNumFaces();
		final int numVertices = geometryData.getVertices().getNumVertices();

		// Uses the same flattened face and vertex buffers as the decomposition routines.
		ByteBuffer buffFaces = faceBuffer(faces);
		ByteBuffer buffVerts = vertex3Buffer(geometryData.getVertices().positions);

		final long bvhTriPtr = nAllocBvhTriangleMeshShape(buffFaces,
				numTriangles, buffVerts, numVertices);

		return new CollisionShape(CollisionShape.Type.bvhTriangles, bvhTriPtr);
	}

	public final CollisionShape createCapsuleCollisionShape(
			final float radius, final float height) {
		final long capsuleShapePtr = nAllocCapsuleShape(radius, height);

		return new CollisionShape(CollisionShape.Type.capsule,
				capsuleShapePtr);
	}

	public final CollisionShape createCompoundShape() {
		final long compoundShapePtr = nAllocCompoundShape();

		return new CollisionShape(CollisionShape.Type.compound,
				compoundShapePtr);
	}

	public final CollisionShape createConvexHullCollisionShape(
			final Vec3Array points) {
		final long shapePtr = nAllocConvexHullShape(points.raw());

		return new CollisionShape(CollisionShape.Type.convexHull,
				shapePtr);
	}

	public final CollisionShape createCylinderCollisionShape(
			final float radius, final float height) {
		final long cylinderShapePtr = nAllocCylinderShape(radius, height);

		return new CollisionShape(CollisionShape.Type.cylinder,
				cylinderShapePtr);
	}

	public final GhostObject createGhostObject(final CollisionShape shape) {
		// This method only tracks the ghost in worldObjects and gives it an identity transform;
		// insertion is done separately with addCollisionObject.
		final GhostObject ghostObject = new GhostObject(this, shape);

		worldObjects.add(ghostObject);
		ghostObject.setTransform(new Transform());

		return ghostObject;
	}

	public final CollisionShape createPlaneCollisionShape(final Plane plane) {
		// The plane's A, B, C coefficients become the normal and D the plane constant.
		final long shapePtr = nAllocStaticPlaneShape(plane.getA(),
				plane.getB(), plane.getC(), plane.getD());

		return new CollisionShape(CollisionShape.Type.plane, shapePtr);
	}

	public final RigidBody createRigidBody(final CollisionShape collisionShape,
			final Transform initialTransform, final float mass) {
		return createRigidBody(collisionShape, initialTransform, mass, true);
	}

	public final RigidBody createRigidBody(final CollisionShape collisionShape,
			final Transform initialTransform, final float mass,
			final boolean synchWithRenderingGraphics) {
		// Here the body is only recorded in worldObjects so destroy will free it.
		final RigidBody rigidBody = new RigidBody(this, collisionShape, mass,
				initialTransform, synchWithRenderingGraphics);

		worldObjects.add(rigidBody);

		return rigidBody;
	}

	public final SoftBody createSoftBody(final Model model) {
		// Wraps an already loaded model so the asynchronous path can be reused, with no start
		// transform and no load listener.
		return createSoftBody(new AsyncModel(model), null, null);
	}

	public final SoftBody createSoftBody(final AsyncModel model,
			final Transform startTransform, final OnLoadListener<SoftBody> onLoad) {
		final SoftBody softBody = new SoftBody(this, model, startTransform,
				onLoad);

		worldObjects.add(softBody);

		return softBody;
	}

	public final CollisionShape createSphereCollisionShape(final float radius) {
		final long shapePtr = nAllocSphereShape(radius);

		return new CollisionShape(CollisionShape.Type.sphere, shapePtr);
	}

	/**
	 * Removes everything from this world, destroys the created objects and frees the native world.
	 */
	@Override
	public final void destroy() {
		// A zero handle means destroy already ran, so repeated calls, including the one from
		// finalize, do nothing.
		if (dynamicsWorldId != 0L) {
			// Teardown order matters: controllers and actions first, then constraints, since
			// removeCollisionObject throws for a rigid body that still reports constraints, then
			// the inserted objects, then freeing of owned objects, and the native world last.
			for (int i = controllers.size() - 1; i >= 0; i--) {
				removeController(controllers.remove(i));
			}

			while (!actions.isEmpty()) {
				removeAction(actions.keySet().iterator().next());
			}

			for (int i = constraints.size() - 1; i >= 0; i--) {
				final Constraint constraint = constraints.get(i);

				removeConstraint(constraint);
				// Unlike removeConstraint alone, teardown also frees the constraint's native
				// memory.
				constraint.destroy();
			}

			for (int i = collisionObjects.size() - 1; i >= 0; i--) {
				removeCollisionObject(collisionObjects.remove(i));
			}

			for (int i = worldObjects.size() - 1; i >= 0; i--) {
				destroyCollisionObject(worldObjects.remove(i));
			}

			softBodyWorldInfo = null;

			nDelete(dynamicsWorldId);
			dynamicsWorldId = 0L;
		}
	}

	/**
	 * Removes this {@linkplain CollisionObject} from the world and destroys it.
	 */
	public final void destroyCollisionObject(
			final CollisionObject collisionObject) {
		// Removal is harmless if the object was never inserted: a zero handle returns false
		// without a native call.
		removeCollisionObject(collisionObject);

		worldObjects.remove(collisionObject);

		collisionObject.destroy();
	}

	@Override
	protected final void finalize() throws Throwable {
		super.finalize();

		destroy();
	}

	protected final Constraint[] getConstraints(final RigidBody body) {
		final Array<Constraint> constraintsByBody = new Array<Constraint>();

		// Linear scan over every registered constraint, matching the body by identity as either
		// end.
		for (final Constraint constraint : constraints) {
			if (constraint.getRigidBodyA() == body
					|| constraint.getRigidBodyB() == body) {
				constraintsByBody.add(constraint);
			}
		}

		// Checked only when assertions are enabled: the world's constraint list must agree with
		// the body's own count.
		assert (constraintsByBody.size() == body.getNumConstraints());

		final Constraint[] result = new Constraint[constraintsByBody.size()];
		
		constraintsByBody.toArray(result);
	    
		return result;
	}

	protected final long getDynamicsWorldId() {
		return dynamicsWorldId;
	}

	public final int getPhysicFixedFps() {
		return physicFixedFps;
	}

	public final SoftBodyWorldInfo getSoftBodyWorldInfo() {
		return softBodyWorldInfo;
	}

	public final void rayTest(final Vec3 from, final Vec3 to,
			final ITestResultCallback callback) {
		assertNotNull(dynamicsWorldId);
		assertNotNull(from);
		assertNotNull(to);
		assertNotNull(callback);

		final TestResult result = new TestResult();

		nRayTest(dynamicsWorldId, from, to, callback, result);
	}

	public final boolean removeAction(final IAction action) {
		// Unknown actions and wrappers whose pointer is already zero both return false without
		// calling native code.
		final ActionInterface actionInterface = actions.get(action);
		if (actionInterface == null) {
			return false;
		}

		final long actionPtr = actionInterface.pointer;
		if (actionPtr == 0L) {
			return false;
		}

		assertNotNull(dynamicsWorldId);

		final boolean success = nRemoveAction(dynamicsWorldId, actionPtr);
		// The map entry and the native wrapper are dropped only after the native world confirms
		// removal.
		if (success) {
			actions.remove(action);

			actionInterface.destroy();
		}
		return success;
	}

	public final boolean removeCollisionObject(
			final CollisionObject collisionObject) {
		final long collisionObjectPtr = collisionObject.getCollisionObjectId();

		if (collisionObjectPtr == 0L) {
			return false;
		}

		// Compares the exact class, so only plain RigidBody instances are checked; removing a body
		// that still has constraints throws IllegalStateException.
		if (collisionObject.getClass() == RigidBody.class
				&& ((RigidBody) collisionObject).getNumConstraints() != 0) {
			throw new IllegalStateException();
		}

		assertNotNull(dynamicsWorldId);

		final boolean success = nRemoveCollisionObject(dynamicsWorldId,
				collisionObjectPtr);
		if (success) {
			collisionObjects.remove(collisionObject);

			// DO NOT destroy! collisionObject can be added again later
		}

		return success;
	}

	public final boolean removeConstraint(final Constraint constraint) {
		boolean success = false;
		final long constraintPtr = constraint.getTypedConstraintId();

		// Constraints not registered here, or with a zero handle, are ignored and report false.
		if (constraintPtr != 0L
				&& constraints.contains(constraint) == true) {
			assertNotNull(dynamicsWorldId);

			success = nRemoveConstraint(dynamicsWorldId, constraintPtr);
			if (success) {
				constraints.remove(constraint);

				// DO NOT destroy! constraint can be added again later
			}
		}

		return success;
	}

	public final void removeConstraints(final CollisionObject object) {
		// Exact class match again; other collision objects have no constraints to drop.
		final boolean isRigidBody = object.getClass() == RigidBody.class;

		if (isRigidBody) {
			final Constraint[] constraints = ((RigidBody) object)
					.getConstraints();

			for (final Constraint constraint : constraints) {
				removeConstraint(constraint);
			}
		}
	}

	public final boolean removeController(final IController controller) {
		// The controller decides; it stays registered if it refuses removal.
		boolean remove = controller.remove(this);
		if (remove) {
			controllers.remove(controller);
		}

		return remove;
	}

	public final void setPhysicFixedFps(final int physicFixedFps) {
		// Read on each update call; zero makes update throw ArithmeticException from the integer
		// division.
		this.physicFixedFps = physicFixedFps;
	}

	public final void setStepListener(final IStepListener stepListener) {
		this.stepListener = stepListener;
	}

	public final void update(long elapsedTime) {
		// A zero delta returns at once, so no soft-body update happens either.
		if (elapsedTime == 0L) {
			return;
		}

		boolean stepped = false;
		final IStepListener stepListener_ = stepListener;
		// The whole-number step length implies milliseconds: 60 fps gives 16 here and 1/60 s for
		// the native step.
		final int timeStepTime = (1000 / physicFixedFps);
		final float timeStep = 1f / physicFixedFps;

		accumulatedTime += elapsedTime;

		// Strictly greater than one step: with 60 fps and 40 accumulated, two steps run (40 to 24
		// to 8) and 8 carries over; exactly 16 waits for the next call.
		while (accumulatedTime > timeStepTime) {
			stepped = true;

			accumulatedTime -= timeStepTime;

			if (stepListener_ != null) {
				// Listeners receive the whole-number step length, not the float seconds given to
				// the native step.
				stepListener_.onPreStep(timeStepTime);
			}

			// Step the Physics Simulation
			assertNotNull(dynamicsWorldId);
			// physicFixedFps is also passed as the native maximum sub-step count.
			nStepSimulation(dynamicsWorldId, timeStep, physicFixedFps);

			if (stepListener_ != null) {
				stepListener_.onPostStep();
			}
		}

		// Auto-updating soft bodies are refreshed once per call, with the full elapsed time, and
		// only when at least one step ran.
		if (stepped) {
			for (int i = 0; i < worldObjects.size(); i++) {
				final CollisionObject worldObject = worldObjects.get(i);
				if (worldObject.getClass() == SoftBody.class) {
					final SoftBody softbody = (SoftBody) worldObject;
					if (softbody.isAutoUpdate()) {
						softbody.update(elapsedTime);
					}
				}
			}
		}
	}

	public final void updateBoxCollisionShape(final CollisionShape shape,
			final Vec3 extends_shape) {
		// A pooled scratch vector holds the half extents and is returned to the allocator right
		// after use; the caller's vector is unchanged.
		Vec3 tmp = MemoryAllocator.allocVec3();
		tmp.multiply(extends_shape, 0.5f);
		boolean updated = shape.setBoxShapeHalfExtents(tmp);
		MemoryAllocator.free(tmp);

		// The shape setter reports whether anything changed; objects are reinserted only then.
		if (updated) {
			reinsertObjectsWithShape(shape);
		}
	}

	public final void updateCapsuleCollisionShape(final CollisionShape shape,
			final float radius, final float height) {
		final boolean updated = shape.setCapsuleShapeSize(radius, height);
		if (updated) {
			reinsertObjectsWithShape(shape);
		}
	}

	public final void updateChildTransform(final CollisionShape shape,
			int index, final Transform localTransform) {
		final boolean updated = shape.setCompoundShapeChildTransform(index,
				localTransform);
		if (updated) {
			reinsertObjectsWithShape(shape);
		}
	}

	public final void updateChilds(final CollisionShape shape,
			final ConvexDecomposition convexDecomposition) {
		// The world is passed so the compound shape can create child shapes from the
		// decomposition.
		final boolean updated = shape.setCompoundShapeChilds(this,
				convexDecomposition);
		if (updated) {
			reinsertObjectsWithShape(shape);
		}
	}

	public final void updateCylinderCollisionShape(final CollisionShape shape,
			final float radius, final float height) {
		final boolean updated = shape.setCylinderShapeSize(radius, height);
		if (updated) {
			reinsertObjectsWithShape(shape);
		}
	}

	public final void updateSphereCollisionShape(final CollisionShape shape,
			final float radius) {
		final boolean updated = shape.setSphereShapeRadius(radius);
		if (updated) {
			reinsertObjectsWithShape(shape);
		}
	}

	/**
	 * Removes and re-adds every world object whose shape is, or directly contains, the given shape.
	 */
	private final void reinsertObjectsWithShape(final CollisionShape shape) {
		// Only objects created by this world are searched; objects inserted from elsewhere are not
		// reinserted.
		for (int i = 0; i < worldObjects.size(); i++) {
			CollisionObject collisionObject = worldObjects.get(i);
			final CollisionShape otherShape = collisionObject
					.getCollisionShape();

			boolean require = false;
			
			// Matches the shape itself or a direct child of a compound; deeper nesting is not
			// searched.
			if (otherShape == shape) {
				require = true;
			} else if (otherShape != null
					&& otherShape.getType() == CollisionShape.Type.compound) { // TODO: recursive
				for (int j = 0; j < otherShape.getNumChildShapes(); j++) {
					if (shape == otherShape.getChildShape(j)) {
						require = true;
						break;
					}
				}
			}

			if (require) {
				// The constraints are captured first, because removeConstraints clears them and
				// removeCollisionObject throws while a rigid body still has any.
				final Constraint[] linked = collisionObject.getClass() == RigidBody.class
						? ((RigidBody) collisionObject).getConstraints() : null;
				removeConstraints(collisionObject);
				// Only an object whose removal succeeded is added back, so objects outside the
				// world stay out.
				if (removeCollisionObject(collisionObject)) {
					addCollisionObject(collisionObject);
				}
				if (linked != null) {
					for (final Constraint constraint : linked) {
						// addConstraint throws IllegalStateException if either linked body is no
						// longer inserted.
						addConstraint(constraint);
					}
				}
			}
		}
	}
	
}
