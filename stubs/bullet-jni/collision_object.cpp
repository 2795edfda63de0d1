// Stand-in for the native physics library "bullet-jni64" / "bullet-jni" that
// com.ixledex.physics.PhysicWorld loads: JNI glue of CollisionObject, RigidBody,
// GhostObject, SoftBody and SoftBodyWorldInfo, handing the work on to Debian's
// Bullet (btRigidBody, btPairCachingGhostObject, btSoftBody).
#include "jni_common.h"

#include <BulletCollision/CollisionDispatch/btGhostObject.h>
#include <BulletSoftBody/btSoftBody.h>

#include <set>
#include <utility>
#include <vector>

#define OBJECT_FN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_ixledex_physics_CollisionObject_##name
#define BODY_FN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_ixledex_physics_RigidBody_##name
#define GHOST_FN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_ixledex_physics_GhostObject_##name
#define SOFT_FN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_ixledex_physics_SoftBody_##name

static btCollisionObject* objectOf(jlong id)
{
	return fromId<btCollisionObject>(id);
}

static btRigidBody* bodyOf(jlong id)
{
	return fromId<btRigidBody>(id);
}

static GraphicsMotionState* motionStateOf(btRigidBody* body)
{
	return static_cast<GraphicsMotionState*>(body->getMotionState());
}

static void attachInfo(btCollisionObject* object, const btTransform& shapeTransform)
{
	CollisionObjectInfo* info = new CollisionObjectInfo();
	info->wrapper = 0;
	info->shapeTransform = shapeTransform;
	info->numConstraints = 0;
	object->setUserPointer(info);
}

// ---- CollisionObject -----------------------------------------------------------------------

OBJECT_FN(void, nSetUserPointer)(JNIEnv* env, jclass, jlong id, jobject object)
{
	setWeakReference(env, infoOf(objectOf(id))->wrapper, object);
}

OBJECT_FN(jobject, nGetUserPointer)(JNIEnv* env, jclass, jlong id)
{
	return wrapperOf(env, objectOf(id));
}

OBJECT_FN(void, nDelete)(JNIEnv*, jclass, jlong id)
{
	btCollisionObject* object = objectOf(id);
	delete infoOf(object);
	if (btRigidBody* body = btRigidBody::upcast(object))
	{
		delete body->getMotionState();
	}
	delete object;
}

OBJECT_FN(void, nActivate)(JNIEnv*, jclass, jlong id)
{
	objectOf(id)->activate(true);
}

OBJECT_FN(jint, nGetActivationState)(JNIEnv*, jclass, jlong id)
{
	return objectOf(id)->getActivationState();
}

OBJECT_FN(jint, nGetCollisionFlags)(JNIEnv*, jclass, jlong id)
{
	return objectOf(id)->getCollisionFlags();
}

OBJECT_FN(void, nSetCollisionFlags)(JNIEnv*, jclass, jlong id, jint flags)
{
	objectOf(id)->setCollisionFlags(flags);
}

OBJECT_FN(void, nGetTransform)(JNIEnv* env, jclass, jlong id, jobject transform)
{
	btCollisionObject* object = objectOf(id);
	btRigidBody* body = btRigidBody::upcast(object);
	if (body != 0 && body->getMotionState() != 0)
	{
		writeTransform(env, transform, motionStateOf(body)->graphics);
	}
	else
	{
		writeTransform(env, transform, object->getWorldTransform() * infoOf(object)->shapeTransform.inverse());
	}
}

OBJECT_FN(void, nSetTransform)(JNIEnv* env, jclass, jlong id, jobject transform)
{
	btCollisionObject* object = objectOf(id);
	const btTransform graphics = readTransform(env, transform);
	const btTransform world = graphics * infoOf(object)->shapeTransform;

	btRigidBody* body = btRigidBody::upcast(object);
	if (body != 0)
	{
		if (body->getMotionState() != 0)
		{
			motionStateOf(body)->graphics = graphics;
			// A kinematic body is moved by the world from its motion state, which gives it the
			// velocity that pushes other bodies.
			if (body->isKinematicObject())
			{
				return;
			}
		}
		body->setCenterOfMassTransform(world);
	}
	else
	{
		object->setWorldTransform(world);
		object->setInterpolationWorldTransform(world);
	}
}

// ---- RigidBody -----------------------------------------------------------------------------

BODY_FN(jlong, nAlloc)(JNIEnv* env, jclass, jlong shapeId, jfloat mass, jobject transform, jobject shapeTransform, jboolean motionState)
{
	btCollisionShape* shape = fromId<btCollisionShape>(shapeId);
	const btTransform graphics = readTransform(env, transform);
	const btTransform shapeTrans = readTransform(env, shapeTransform);

	btVector3 inertia(0, 0, 0);
	if (mass != 0)
	{
		shape->calculateLocalInertia(mass, inertia);
	}

	GraphicsMotionState* state = motionState ? new GraphicsMotionState(graphics, shapeTrans) : 0;
	btRigidBody::btRigidBodyConstructionInfo info(mass, state, shape, inertia);
	info.m_startWorldTransform = graphics * shapeTrans;

	btRigidBody* body = new btRigidBody(info);
	attachInfo(body, shapeTrans);
	return toId<btCollisionObject>(body);
}

BODY_FN(void, nSetKinematic)(JNIEnv*, jclass, jlong id, jboolean kinematic)
{
	btRigidBody* body = bodyOf(id);
	if (kinematic)
	{
		body->setCollisionFlags(body->getCollisionFlags() | btCollisionObject::CF_KINEMATIC_OBJECT);
		// The world reads a kinematic body every step, asleep or not.
		body->setActivationState(DISABLE_DEACTIVATION);
	}
	else
	{
		body->setCollisionFlags(body->getCollisionFlags() & ~btCollisionObject::CF_KINEMATIC_OBJECT);
		body->forceActivationState(ACTIVE_TAG);
	}
}

BODY_FN(void, nSetFriction)(JNIEnv*, jclass, jlong id, jfloat friction)
{
	bodyOf(id)->setFriction(friction);
}

BODY_FN(void, nSetRollingFriction)(JNIEnv*, jclass, jlong id, jfloat friction)
{
	bodyOf(id)->setRollingFriction(friction);
}

BODY_FN(void, nSetLinearFactor)(JNIEnv* env, jclass, jlong id, jobject factor)
{
	bodyOf(id)->setLinearFactor(readVec3(env, factor));
}

BODY_FN(void, nSetAngularFactor)(JNIEnv* env, jclass, jlong id, jobject factor)
{
	bodyOf(id)->setAngularFactor(readVec3(env, factor));
}

BODY_FN(void, nGetLinearVelocity)(JNIEnv* env, jclass, jlong id, jobject velocity)
{
	writeVec3(env, velocity, bodyOf(id)->getLinearVelocity());
}

BODY_FN(void, nGetAngularVelocity)(JNIEnv* env, jclass, jlong id, jobject velocity)
{
	writeVec3(env, velocity, bodyOf(id)->getAngularVelocity());
}

BODY_FN(void, nSetAngularVelocity)(JNIEnv* env, jclass, jlong id, jobject velocity)
{
	bodyOf(id)->setAngularVelocity(readVec3(env, velocity));
}

BODY_FN(void, nApplyCentralImpulse)(JNIEnv* env, jclass, jlong id, jobject impulse)
{
	bodyOf(id)->applyCentralImpulse(readVec3(env, impulse));
}

BODY_FN(void, nGetWorldTransform)(JNIEnv* env, jclass, jlong id, jobject transform)
{
	writeTransform(env, transform, bodyOf(id)->getWorldTransform());
}

BODY_FN(void, nSetWorldTransform)(JNIEnv* env, jclass, jlong id, jobject transform)
{
	btRigidBody* body = bodyOf(id);
	const btTransform world = readTransform(env, transform);
	body->setCenterOfMassTransform(world);
	if (body->getMotionState() != 0)
	{
		body->getMotionState()->setWorldTransform(world);
	}
}

BODY_FN(void, nStop)(JNIEnv*, jclass, jlong id)
{
	btRigidBody* body = bodyOf(id);
	body->setLinearVelocity(btVector3(0, 0, 0));
	body->setAngularVelocity(btVector3(0, 0, 0));
	body->clearForces();
}

BODY_FN(jint, nGetNumConstraintRefs)(JNIEnv*, jclass, jlong id)
{
	return infoOf(bodyOf(id))->numConstraints;
}

// ---- GhostObject ---------------------------------------------------------------------------

GHOST_FN(jlong, nAlloc)(JNIEnv* env, jclass, jlong shapeId, jobject shapeTransform)
{
	btPairCachingGhostObject* ghost = new btPairCachingGhostObject();
	ghost->setCollisionShape(fromId<btCollisionShape>(shapeId));
	const btTransform shapeTrans = readTransform(env, shapeTransform);
	ghost->setWorldTransform(shapeTrans);
	attachInfo(ghost, shapeTrans);
	return toId<btCollisionObject>(ghost);
}

GHOST_FN(jlongArray, nGetPenetratingObjects)(JNIEnv* env, jclass, jlong worldId, jlong id)
{
	// The broadphase only knows the objects whose bounds overlap the ghost; the narrow phase
	// tells which of them penetrate its shape.
	btSoftRigidDynamicsWorld* world = dynamicsWorldOf(worldId);
	btPairCachingGhostObject* ghost = fromId<btPairCachingGhostObject>(id);
	btHashedOverlappingPairCache* pairCache = ghost->getOverlappingPairCache();
	world->getDispatcher()->dispatchAllCollisionPairs(pairCache, world->getDispatchInfo(), world->getDispatcher());

	std::vector<jlong> objects;
	btManifoldArray manifolds;
	btBroadphasePairArray& pairs = pairCache->getOverlappingPairArray();
	for (int i = 0; i < pairs.size(); i++)
	{
		manifolds.resize(0);
		if (pairs[i].m_algorithm != 0)
		{
			pairs[i].m_algorithm->getAllContactManifolds(manifolds);
		}
		for (int m = 0; m < manifolds.size(); m++)
		{
			const btPersistentManifold* manifold = manifolds[m];
			const btCollisionObject* other = manifold->getBody0() == ghost ? manifold->getBody1() : manifold->getBody0();
			bool penetrating = false;
			for (int p = 0; p < manifold->getNumContacts() && !penetrating; p++)
			{
				penetrating = manifold->getContactPoint(p).getDistance() < 0;
			}
			if (penetrating)
			{
				objects.push_back(toId(const_cast<btCollisionObject*>(other)));
				break;
			}
		}
	}

	jlongArray result = env->NewLongArray(jsize(objects.size()));
	if (!objects.empty())
	{
		env->SetLongArrayRegion(result, 0, jsize(objects.size()), &objects[0]);
	}
	return result;
}

// ---- SoftBodyWorldInfo ---------------------------------------------------------------------

extern "C" JNIEXPORT jlong JNICALL Java_com_ixledex_physics_SoftBodyWorldInfo_nAlloc(JNIEnv*, jclass, jlong worldId)
{
	// The world's own soft body settings: its gravity, broadphase and dispatcher. They end
	// with the world.
	btSoftRigidDynamicsWorld* world = dynamicsWorldOf(worldId);
	return toId(&world->getWorldInfo());
}

// ---- SoftBody ------------------------------------------------------------------------------

static btSoftBody* softBodyOf(jlong id)
{
	return fromId<btSoftBody>(id);
}

SOFT_FN(jlong, nAlloc)(JNIEnv*, jclass, jlong worldInfoId)
{
	// Empty until the model has loaded: the nodes and faces are appended then.
	btSoftBody* softBody = new btSoftBody(fromId<btSoftBodyWorldInfo>(worldInfoId), 0, 0, 0);
	btTransform identity;
	identity.setIdentity();
	attachInfo(softBody, identity);
	return toId<btCollisionObject>(softBody);
}

SOFT_FN(void, nAppendNodes)(JNIEnv* env, jclass, jlong id, jfloatArray positions, jobject transform)
{
	// One node of mass 1 per position, placed by the start transformation.
	btSoftBody* softBody = softBodyOf(id);
	const btTransform start = readTransform(env, transform);
	const jsize length = env->GetArrayLength(positions);
	jfloat* xyz = env->GetFloatArrayElements(positions, 0);
	for (jsize i = 0; i + 2 < length; i += 3)
	{
		softBody->appendNode(start * btVector3(xyz[i], xyz[i + 1], xyz[i + 2]), 1);
	}
	env->ReleaseFloatArrayElements(positions, xyz, JNI_ABORT);
}

SOFT_FN(void, nAppendFaces)(JNIEnv* env, jclass, jlong id, jintArray faces)
{
	// As btSoftBodyHelpers::CreateFromTriMesh: one link per edge, one face per triangle.
	btSoftBody* softBody = softBodyOf(id);
	const jsize length = env->GetArrayLength(faces);
	jint* indices = env->GetIntArrayElements(faces, 0);

	std::set<std::pair<int, int> > edges;
	for (jsize i = 0; i + 2 < length; i += 3)
	{
		for (int k = 0; k < 3; k++)
		{
			const int a = indices[i + k];
			const int b = indices[i + (k + 1) % 3];
			if (edges.insert(std::make_pair(btMin(a, b), btMax(a, b))).second)
			{
				softBody->appendLink(a, b);
			}
		}
		softBody->appendFace(indices[i], indices[i + 1], indices[i + 2]);
	}
	env->ReleaseIntArrayElements(faces, indices, JNI_ABORT);

	softBody->randomizeConstraints();
}

SOFT_FN(void, nGetNodes)(JNIEnv* env, jclass, jlong id, jobject transform, jfloatArray positions, jfloatArray normals)
{
	// The nodes back in the space of the model, which the start transformation places.
	btSoftBody* softBody = softBodyOf(id);
	const btTransform toModel = readTransform(env, transform).inverse();
	const int numNodes = btMin(softBody->m_nodes.size(), int(env->GetArrayLength(positions) / 3));

	std::vector<jfloat> values(3 * numNodes);
	for (int i = 0; i < numNodes; i++)
	{
		const btVector3 p = toModel * softBody->m_nodes[i].m_x;
		values[3 * i] = p.x();
		values[3 * i + 1] = p.y();
		values[3 * i + 2] = p.z();
	}
	if (numNodes > 0)
	{
		env->SetFloatArrayRegion(positions, 0, 3 * numNodes, &values[0]);
	}

	if (normals != 0)
	{
		const int numNormals = btMin(numNodes, int(env->GetArrayLength(normals) / 3));
		for (int i = 0; i < numNormals; i++)
		{
			const btVector3 n = toModel.getBasis() * softBody->m_nodes[i].m_n;
			values[3 * i] = n.x();
			values[3 * i + 1] = n.y();
			values[3 * i + 2] = n.z();
		}
		if (numNormals > 0)
		{
			env->SetFloatArrayRegion(normals, 0, 3 * numNormals, &values[0]);
		}
	}
}
