// Stand-in for the native physics library "bullet-jni64" / "bullet-jni" that
// com.ixledex.physics.PhysicWorld loads: JNI glue of PhysicWorld (the world, its
// stepping, the objects, constraints and actions in it, shape creation, ray /
// sweep / contact tests, hull reduction), handing the work on to Debian's Bullet
// (btSoftRigidDynamicsWorld, so soft bodies share the world's broadphase and
// dispatcher). HACD, VHACD and the mesh decimator are in their own files.
#include "jni_common.h"

#include <BulletCollision/CollisionDispatch/btGhostObject.h>
#include <BulletSoftBody/btSoftBody.h>
#include <LinearMath/btConvexHullComputer.h>

#include <vector>

#include "shapes.h"

#define WORLD_FN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_ixledex_physics_PhysicWorld_##name

WORLD_FN(jlong, nAlloc)(JNIEnv* env, jclass)
{
	// The ids are looked up here, on the first call, with the engine's class loader.
	javaIds(env);

	World* w = new World();
	w->configuration = new btSoftBodyRigidBodyCollisionConfiguration();
	w->dispatcher = new btCollisionDispatcher(w->configuration);
	w->broadphase = new btDbvtBroadphase();
	w->solver = new btSequentialImpulseConstraintSolver();
	w->world = new btSoftRigidDynamicsWorld(w->dispatcher, w->broadphase, w->solver, w->configuration);
	// Lets ghost objects keep the pairs they overlap.
	w->ghostPairCallback = new btGhostPairCallback();
	w->broadphase->getOverlappingPairCache()->setInternalGhostPairCallback(w->ghostPairCallback);

	// Y is up in the engine; the soft bodies fall alike.
	const btVector3 gravity(0, btScalar(-9.81), 0);
	w->world->setGravity(gravity);
	w->world->getWorldInfo().m_gravity = gravity;
	return toId(w);
}

WORLD_FN(void, nDelete)(JNIEnv*, jclass, jlong id)
{
	World* w = fromId<World>(id);
	delete w->world;
	delete w->solver;
	delete w->broadphase;
	delete w->ghostPairCallback;
	delete w->dispatcher;
	delete w->configuration;
	delete w;
}

WORLD_FN(void, nStepSimulation)(JNIEnv*, jclass, jlong id, jfloat step, jint maxSubStep)
{
	// The engine steps in fixed steps of its own, so each call runs exactly one step of the
	// given length.
	dynamicsWorldOf(id)->stepSimulation(step, maxSubStep, step);
}

WORLD_FN(void, nAddCollisionObject)(JNIEnv*, jclass, jlong id, jlong objectId)
{
	btSoftRigidDynamicsWorld* world = dynamicsWorldOf(id);
	btCollisionObject* object = fromId<btCollisionObject>(objectId);

	if (btRigidBody* body = btRigidBody::upcast(object))
	{
		world->addRigidBody(body);
	}
	else if (btSoftBody* softBody = btSoftBody::upcast(object))
	{
		world->addSoftBody(softBody);
	}
	else
	{
		// Ghost objects go in the sensor group, which meets every group but its own.
		world->addCollisionObject(object, btBroadphaseProxy::SensorTrigger, btBroadphaseProxy::AllFilter & ~btBroadphaseProxy::SensorTrigger);
	}
}

WORLD_FN(jboolean, nRemoveCollisionObject)(JNIEnv*, jclass, jlong id, jlong objectId)
{
	btSoftRigidDynamicsWorld* world = dynamicsWorldOf(id);
	btCollisionObject* object = fromId<btCollisionObject>(objectId);

	// Only objects of a world have a broadphase proxy.
	if (object->getBroadphaseHandle() == 0)
	{
		return JNI_FALSE;
	}

	if (btRigidBody* body = btRigidBody::upcast(object))
	{
		world->removeRigidBody(body);
	}
	else if (btSoftBody* softBody = btSoftBody::upcast(object))
	{
		world->removeSoftBody(softBody);
	}
	else
	{
		world->removeCollisionObject(object);
	}
	return JNI_TRUE;
}

// Counts the constraint for its bodies; Bullet's fixed body, which stands for the world, has no
// count.
static void countConstraint(btTypedConstraint* constraint, int change)
{
	if (CollisionObjectInfo* info = infoOf(&constraint->getRigidBodyA()))
	{
		info->numConstraints += change;
	}
	if (CollisionObjectInfo* info = infoOf(&constraint->getRigidBodyB()))
	{
		info->numConstraints += change;
	}
}

WORLD_FN(void, nAddConstraint)(JNIEnv*, jclass, jlong id, jlong constraintId, jboolean disableLinkedCollisions)
{
	btTypedConstraint* constraint = fromId<btTypedConstraint>(constraintId);
	dynamicsWorldOf(id)->addConstraint(constraint, disableLinkedCollisions == JNI_TRUE);
	countConstraint(constraint, 1);
}

WORLD_FN(jboolean, nRemoveConstraint)(JNIEnv*, jclass, jlong id, jlong constraintId)
{
	btSoftRigidDynamicsWorld* world = dynamicsWorldOf(id);
	btTypedConstraint* constraint = fromId<btTypedConstraint>(constraintId);

	for (int i = 0; i < world->getNumConstraints(); i++)
	{
		if (world->getConstraint(i) == constraint)
		{
			world->removeConstraint(constraint);
			countConstraint(constraint, -1);
			return JNI_TRUE;
		}
	}
	return JNI_FALSE;
}

WORLD_FN(void, nAddAction)(JNIEnv*, jclass, jlong id, jlong actionId)
{
	dynamicsWorldOf(id)->addAction(fromId<btActionInterface>(actionId));
}

WORLD_FN(jboolean, nRemoveAction)(JNIEnv*, jclass, jlong id, jlong actionId)
{
	dynamicsWorldOf(id)->removeAction(fromId<btActionInterface>(actionId));
	return JNI_TRUE;
}

// ---- shapes --------------------------------------------------------------------------------

WORLD_FN(jlong, nAllocBoxShape)(JNIEnv* env, jclass, jobject halfExtents)
{
	return toId<btCollisionShape>(new btBoxShape(readVec3(env, halfExtents)));
}

WORLD_FN(jlong, nAllocSphereShape)(JNIEnv*, jclass, jfloat radius)
{
	return toId<btCollisionShape>(new btSphereShape(radius));
}

WORLD_FN(jlong, nAllocCapsuleShape)(JNIEnv*, jclass, jfloat radius, jfloat height)
{
	// The height is the one of the cylinder between the two half spheres.
	return toId<btCollisionShape>(new ResizableCapsuleShape(radius, height));
}

WORLD_FN(jlong, nAllocCylinderShape)(JNIEnv*, jclass, jfloat radius, jfloat height)
{
	return toId<btCollisionShape>(new btCylinderShape(btVector3(radius, btScalar(0.5) * height, radius)));
}

WORLD_FN(jlong, nAllocCompoundShape)(JNIEnv*, jclass)
{
	return toId<btCollisionShape>(new btCompoundShape());
}

WORLD_FN(jlong, nAllocConvexHullShape)(JNIEnv* env, jclass, jfloatArray vec3s)
{
	const jsize length = env->GetArrayLength(vec3s);
	jfloat* points = env->GetFloatArrayElements(vec3s, 0);
	btConvexHullShape* shape = new btConvexHullShape(points, length / 3, 3 * sizeof(jfloat));
	env->ReleaseFloatArrayElements(vec3s, points, JNI_ABORT);
	return toId<btCollisionShape>(shape);
}

WORLD_FN(jlong, nAllocStaticPlaneShape)(JNIEnv*, jclass, jfloat nx, jfloat ny, jfloat nz, jfloat planeConstant)
{
	// The engine's Plane is n.p + d = 0, Bullet's plane n.p = constant.
	return toId<btCollisionShape>(new btStaticPlaneShape(btVector3(nx, ny, nz), -planeConstant));
}

WORLD_FN(jlong, nAllocBvhTriangleMeshShape)(JNIEnv* env, jclass, jobject triangles, jint numTriangles, jobject vertices, jint numVertices)
{
	// The buffers are direct and in native order: int triples and float triples. They are
	// copied, the shape outlives them.
	const jint* indices = static_cast<const jint*>(env->GetDirectBufferAddress(triangles));
	const jfloat* positions = static_cast<const jfloat*>(env->GetDirectBufferAddress(vertices));
	OwnedTriangleMesh* mesh = new OwnedTriangleMesh(indices, numTriangles, positions, numVertices);
	return toId<btCollisionShape>(new OwnedBvhTriangleMeshShape(mesh));
}

// ---- tests ---------------------------------------------------------------------------------

static void fillTestResult(JNIEnv* env, jobject result, const btCollisionObject* object, btScalar fraction,
	const btVector3& point, const btVector3& normal)
{
	JavaIds& ids = javaIds(env);
	jobject wrapper = wrapperOf(env, object);
	env->SetObjectField(result, ids.testResultObject, wrapper);
	env->DeleteLocalRef(wrapper);
	env->SetFloatField(result, ids.testResultFraction, fraction);

	jobject hitPoint = env->GetObjectField(result, ids.testResultPoint);
	writeVec3(env, hitPoint, point);
	env->DeleteLocalRef(hitPoint);

	jobject hitNormal = env->GetObjectField(result, ids.testResultNormal);
	writeVec3(env, hitNormal, normal);
	env->DeleteLocalRef(hitNormal);
}

WORLD_FN(jboolean, nClosestRayTest)(JNIEnv* env, jclass, jlong id, jobject from, jobject to, jobject result)
{
	const btVector3 rayFrom = readVec3(env, from);
	const btVector3 rayTo = readVec3(env, to);
	btCollisionWorld::ClosestRayResultCallback callback(rayFrom, rayTo);
	dynamicsWorldOf(id)->rayTest(rayFrom, rayTo, callback);

	if (!callback.hasHit())
	{
		return JNI_FALSE;
	}
	fillTestResult(env, result, callback.m_collisionObject, callback.m_closestHitFraction, callback.m_hitPointWorld,
		callback.m_hitNormalWorld);
	return JNI_TRUE;
}

// Hands every hit of a ray to an ITestResultCallback; its answer becomes the fraction beyond
// which hits are no longer reported.
struct JavaRayResultCallback : public btCollisionWorld::RayResultCallback
{
	JNIEnv* env;
	jobject callback;
	jobject result;
	btVector3 from, to;

	virtual btScalar addSingleResult(btCollisionWorld::LocalRayResult& rayResult, bool normalInWorldSpace)
	{
		if (env->ExceptionCheck())
		{
			return 0;
		}
		const btCollisionObject* object = rayResult.m_collisionObject;
		const btVector3 normal = normalInWorldSpace ? rayResult.m_hitNormalLocal
		                                            : object->getWorldTransform().getBasis() * rayResult.m_hitNormalLocal;
		btVector3 point;
		point.setInterpolate3(from, to, rayResult.m_hitFraction);
		fillTestResult(env, result, object, rayResult.m_hitFraction, point, normal);

		m_collisionObject = object;
		m_closestHitFraction = env->CallFloatMethod(callback, javaIds(env).testResultCallbackAddResult, result);
		return m_closestHitFraction;
	}
};

WORLD_FN(void, nRayTest)(JNIEnv* env, jclass, jlong id, jobject from, jobject to, jobject callback, jobject tmpResult)
{
	JavaRayResultCallback rayCallback;
	rayCallback.env = env;
	rayCallback.callback = callback;
	rayCallback.result = tmpResult;
	rayCallback.from = readVec3(env, from);
	rayCallback.to = readVec3(env, to);
	dynamicsWorldOf(id)->rayTest(rayCallback.from, rayCallback.to, rayCallback);
}

WORLD_FN(jboolean, nClosestConvexSweepTest)(JNIEnv* env, jclass, jlong id, jlong shapeId, jobject from, jobject to, jobject result)
{
	const btTransform sweepFrom = readTransform(env, from);
	const btTransform sweepTo = readTransform(env, to);
	btCollisionWorld::ClosestConvexResultCallback callback(sweepFrom.getOrigin(), sweepTo.getOrigin());
	dynamicsWorldOf(id)->convexSweepTest(fromId<btConvexShape>(shapeId), sweepFrom, sweepTo, callback);

	if (!callback.hasHit())
	{
		return JNI_FALSE;
	}
	fillTestResult(env, result, callback.m_hitCollisionObject, callback.m_closestHitFraction, callback.m_hitPointWorld,
		callback.m_hitNormalWorld);
	return JNI_TRUE;
}

// Hands every hit of a sweep to an ITestResultCallback, as JavaRayResultCallback does for rays.
struct JavaConvexResultCallback : public btCollisionWorld::ConvexResultCallback
{
	JNIEnv* env;
	jobject callback;
	jobject result;

	virtual btScalar addSingleResult(btCollisionWorld::LocalConvexResult& convexResult, bool normalInWorldSpace)
	{
		if (env->ExceptionCheck())
		{
			return 0;
		}
		const btCollisionObject* object = convexResult.m_hitCollisionObject;
		const btVector3 normal = normalInWorldSpace ? convexResult.m_hitNormalLocal
		                                            : object->getWorldTransform().getBasis() * convexResult.m_hitNormalLocal;
		// Despite its name the hit point is in world space.
		fillTestResult(env, result, object, convexResult.m_hitFraction, convexResult.m_hitPointLocal, normal);

		m_closestHitFraction = env->CallFloatMethod(callback, javaIds(env).testResultCallbackAddResult, result);
		return m_closestHitFraction;
	}
};

WORLD_FN(void, nConvexSweepTest)(JNIEnv* env, jclass, jlong id, jlong shapeId, jobject from, jobject to, jobject callback, jobject tmpResult)
{
	JavaConvexResultCallback sweepCallback;
	sweepCallback.env = env;
	sweepCallback.callback = callback;
	sweepCallback.result = tmpResult;
	dynamicsWorldOf(id)->convexSweepTest(fromId<btConvexShape>(shapeId), readTransform(env, from), readTransform(env, to), sweepCallback);
}

// ---- contacts ------------------------------------------------------------------------------

// The contacts between one pair of objects, as ContactPoints takes them.
struct ContactPair
{
	const btCollisionObject* object0;
	const btCollisionObject* object1;
	std::vector<btManifoldPoint> points;
};

// Fills ContactPoints with one pair (at most the four contacts it holds) and hands it to the
// callback.
static void reportContacts(JNIEnv* env, jobject callback, jobject result, const btCollisionObject* object0,
	const btCollisionObject* object1, const btManifoldPoint* points, int numPoints)
{
	JavaIds& ids = javaIds(env);
	jobject wrapper0 = wrapperOf(env, object0);
	jobject wrapper1 = wrapperOf(env, object1);
	env->CallVoidMethod(result, ids.contactPointsInit, wrapper0, wrapper1);
	env->DeleteLocalRef(wrapper0);
	env->DeleteLocalRef(wrapper1);

	for (int i = 0; i < numPoints; i++)
	{
		const jint index = env->CallIntMethod(result, ids.contactPointsAddContact);
		if (index < 0)
		{
			break;
		}
		const btManifoldPoint& point = points[i];

		jobject position = env->CallObjectMethod(result, ids.contactPointsGetPoint, index);
		writeVec3(env, position, point.getPositionWorldOnB());
		env->DeleteLocalRef(position);

		jobject impulse = env->CallObjectMethod(result, ids.contactPointsGetImpulse, index);
		writeVec3(env, impulse, point.m_normalWorldOnB * point.getAppliedImpulse());
		env->DeleteLocalRef(impulse);
	}

	env->CallVoidMethod(callback, ids.contactPointCallbackContact, result);
}

WORLD_FN(void, nContactPoints)(JNIEnv* env, jclass, jlong id, jobject callback, jobject result)
{
	btDispatcher* dispatcher = dynamicsWorldOf(id)->getDispatcher();

	// The contacts the last step found, one manifold per touching pair.
	for (int i = 0; i < dispatcher->getNumManifolds() && !env->ExceptionCheck(); i++)
	{
		const btPersistentManifold* manifold = dispatcher->getManifoldByIndexInternal(i);
		const int numContacts = manifold->getNumContacts();
		if (numContacts == 0)
		{
			continue;
		}

		std::vector<btManifoldPoint> points;
		for (int j = 0; j < numContacts; j++)
		{
			points.push_back(manifold->getContactPoint(j));
		}
		reportContacts(env, callback, result, manifold->getBody0(), manifold->getBody1(), &points[0], numContacts);
	}
}

// Gathers the contacts of a contact test by pair of objects.
struct GatheringContactCallback : public btCollisionWorld::ContactResultCallback
{
	std::vector<ContactPair> pairs;

	virtual btScalar addSingleResult(btManifoldPoint& cp, const btCollisionObjectWrapper* colObj0Wrap, int, int,
		const btCollisionObjectWrapper* colObj1Wrap, int, int)
	{
		const btCollisionObject* object0 = colObj0Wrap->getCollisionObject();
		const btCollisionObject* object1 = colObj1Wrap->getCollisionObject();

		for (size_t i = 0; i < pairs.size(); i++)
		{
			if (pairs[i].object0 == object0 && pairs[i].object1 == object1)
			{
				pairs[i].points.push_back(cp);
				return 0;
			}
		}
		ContactPair pair;
		pair.object0 = object0;
		pair.object1 = object1;
		pair.points.push_back(cp);
		pairs.push_back(pair);
		return 0;
	}

	void report(JNIEnv* env, jobject callback, jobject result)
	{
		for (size_t i = 0; i < pairs.size() && !env->ExceptionCheck(); i++)
		{
			reportContacts(env, callback, result, pairs[i].object0, pairs[i].object1, &pairs[i].points[0],
				int(pairs[i].points.size()));
		}
	}
};

WORLD_FN(void, nContactTest)(JNIEnv* env, jclass, jlong id, jlong objectId, jobject callback, jobject result)
{
	GatheringContactCallback contacts;
	dynamicsWorldOf(id)->contactTest(fromId<btCollisionObject>(objectId), contacts);
	contacts.report(env, callback, result);
}

WORLD_FN(void, nContactPairTest)(JNIEnv* env, jclass, jlong id, jlong bodyA, jlong bodyB, jobject callback, jobject result)
{
	GatheringContactCallback contacts;
	dynamicsWorldOf(id)->contactPairTest(fromId<btCollisionObject>(bodyA), fromId<btCollisionObject>(bodyB), contacts);
	contacts.report(env, callback, result);
}

// ---- convex hulls --------------------------------------------------------------------------

WORLD_FN(jfloatArray, reduceConvexHull)(JNIEnv* env, jclass, jfloatArray points, jboolean shrink)
{
	// Keeps the points of the hull only; shrinking moves its faces in by the default collision
	// margin, which the shape adds back.
	const jsize length = env->GetArrayLength(points);
	jfloat* coords = env->GetFloatArrayElements(points, 0);
	btConvexHullComputer hull;
	hull.compute(coords, 3 * sizeof(jfloat), length / 3, shrink ? btScalar(CONVEX_DISTANCE_MARGIN) : btScalar(0), 0);
	env->ReleaseFloatArrayElements(points, coords, JNI_ABORT);

	if (hull.vertices.size() == 0)
	{
		return 0;
	}

	std::vector<jfloat> reduced;
	for (int i = 0; i < hull.vertices.size(); i++)
	{
		reduced.push_back(hull.vertices[i].x());
		reduced.push_back(hull.vertices[i].y());
		reduced.push_back(hull.vertices[i].z());
	}
	jfloatArray result = env->NewFloatArray(jsize(reduced.size()));
	env->SetFloatArrayRegion(result, 0, jsize(reduced.size()), &reduced[0]);
	return result;
}
