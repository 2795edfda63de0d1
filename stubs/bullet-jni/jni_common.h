// Stand-in for the native physics library "bullet-jni64" / "bullet-jni" that
// com.ixledex.physics.PhysicWorld loads: shared part of the JNI glue, handing the
// work on to Debian's Bullet (libbullet-dev). This header holds the cached Java
// class and member ids, the conversions between the engine's math types and
// Bullet's, and the data each native collision object carries.
#ifndef BULLET_JNI_COMMON_H
#define BULLET_JNI_COMMON_H

#include <jni.h>

#include <btBulletDynamicsCommon.h>
#include <BulletCollision/CollisionDispatch/btGhostObject.h>
#include <BulletSoftBody/btSoftBodyRigidBodyCollisionConfiguration.h>
#include <BulletSoftBody/btSoftRigidDynamicsWorld.h>

// Bullet stores every pointer handed to Java as a jlong; 0 stands for none.
template <class T>
inline T* fromId(jlong id)
{
	return reinterpret_cast<T*>(static_cast<intptr_t>(id));
}

template <class T>
inline jlong toId(T* ptr)
{
	return static_cast<jlong>(reinterpret_cast<intptr_t>(ptr));
}

// The native world of a PhysicWorld with the parts it is built from; they are freed after it.
struct World
{
	btSoftRigidDynamicsWorld* world;
	btSoftBodyRigidBodyCollisionConfiguration* configuration;
	btCollisionDispatcher* dispatcher;
	btDbvtBroadphase* broadphase;
	btSequentialImpulseConstraintSolver* solver;
	btGhostPairCallback* ghostPairCallback;
};

inline btSoftRigidDynamicsWorld* dynamicsWorldOf(jlong worldId)
{
	return fromId<World>(worldId)->world;
}

// Ids of the Java classes and members the natives read, write and call. They are
// looked up once, on the first native call, with the class loader of the engine.
struct JavaIds
{
	jclass vec3;
	jfieldID vec3X, vec3Y, vec3Z;
	jmethodID vec3Init;

	jclass quat;
	jfieldID quatX, quatY, quatZ, quatW;
	jmethodID quatInit;

	jmethodID transformGetPosition, transformGetRotation;
	jmethodID transformSetIdentity, transformSetPosition, transformSetRotation;

	jmethodID planeSetNormal, planeSetD;

	jfieldID testResultObject, testResultFraction, testResultPoint, testResultNormal;
	jmethodID testResultCallbackAddResult;

	jmethodID contactPointsInit, contactPointsAddContact;
	jmethodID contactPointsGetPoint, contactPointsGetImpulse;
	jmethodID contactPointCallbackContact;

	jfieldID actionInterfaceAction, actionInterfaceWorld;
	jmethodID actionUpdateAction;

	jmethodID convexDecompositionAdd;

	jclass geometryBuilder;
	jmethodID geometryBuilderInit, geometryBuilderSetVertex, geometryBuilderStoreTriangle;
	jmethodID geometryBuilderBuild;
};

JavaIds& javaIds(JNIEnv* env);

// The JNIEnv of the current thread, for Bullet callbacks that do not get one.
JNIEnv* currentEnv();

btVector3 readVec3(JNIEnv* env, jobject vec3);
void writeVec3(JNIEnv* env, jobject vec3, const btVector3& value);
jobject newVec3(JNIEnv* env, const btVector3& value);

// A null Transform reads as identity. Only position and rotation are read: the
// engine clears the scale of every transform it hands to physics.
btTransform readTransform(JNIEnv* env, jobject transform);
// Writes position and rotation and clears every other part of the Transform.
void writeTransform(JNIEnv* env, jobject transform, const btTransform& value);

// Carried by every native collision object as its user pointer.
struct CollisionObjectInfo
{
	// Weak global reference to the Java CollisionObject, null before nSetUserPointer.
	jobject wrapper;
	// The Java transform of the collision shape: where the shape lies in the space
	// of the object's graphics. The body itself (its center of mass) lies at
	// graphics * shapeTransform.
	btTransform shapeTransform;
	// Constraints of the world holding the object (Bullet counts only those that disable
	// the collisions of their bodies).
	int numConstraints;
};

inline CollisionObjectInfo* infoOf(const btCollisionObject* object)
{
	return object != 0 ? static_cast<CollisionObjectInfo*>(object->getUserPointer()) : 0;
}

// The Java CollisionObject of a native object as a new local reference, or null.
inline jobject wrapperOf(JNIEnv* env, const btCollisionObject* object)
{
	CollisionObjectInfo* info = infoOf(object);
	return info != 0 && info->wrapper != 0 ? env->NewLocalRef(info->wrapper) : 0;
}

// The back-references from native objects to their Java wrappers are weak global references:
// the wrappers stay collectable, so their finalizers can free the native objects. A null
// object releases the reference.
void setWeakReference(JNIEnv* env, jobject& reference, jobject object);

// Motion state of a rigid body synchronised with its graphics: keeps the
// transformation of the graphics, which the world updates with the interpolated
// transformation of the body after each step.
ATTRIBUTE_ALIGNED16(struct)
GraphicsMotionState : public btMotionState
{
	BT_DECLARE_ALIGNED_ALLOCATOR();

	btTransform graphics;
	btTransform shapeTransform;

	GraphicsMotionState(const btTransform& graphicsTransform, const btTransform& shapeTrans)
		: graphics(graphicsTransform), shapeTransform(shapeTrans)
	{
	}

	virtual void getWorldTransform(btTransform & centerOfMassWorldTrans) const
	{
		centerOfMassWorldTrans = graphics * shapeTransform;
	}

	virtual void setWorldTransform(const btTransform& centerOfMassWorldTrans)
	{
		graphics = centerOfMassWorldTrans * shapeTransform.inverse();
	}
};

// Fills a GeometryBuilder with one triangle and stores it.
void storeTriangle(JNIEnv* env, jobject builder, const btVector3& a, const btVector3& b, const btVector3& c);

// Decomposes the mesh of the direct face and vertex buffers with the extras' HACD and adds
// each hull to the Java ConvexDecomposition result (hacd.cpp).
void decomposeWithHACD(JNIEnv* env, jobject result, jobject faces, jint numFaces, jobject vertices, jint numVertices,
	jint minNumClusters, jfloat maxConcavity, jboolean addExtraDistPoints, jboolean addFacePoints, jfloat connectDistance,
	jint maxVerticesPerHull);

#endif
