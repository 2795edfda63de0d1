// Stand-in for the native physics library "bullet-jni64" / "bullet-jni" that
// com.ixledex.physics.PhysicWorld loads: shared part of the JNI glue over Debian's
// Bullet. Looks up the Java ids and converts between the engine's Vec3, Quat and
// Transform and Bullet's btVector3, btQuaternion and btTransform.
#include "jni_common.h"

static JavaVM* javaVm = 0;

extern "C" JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM* vm, void*)
{
	javaVm = vm;
	return JNI_VERSION_1_6;
}

JNIEnv* currentEnv()
{
	JNIEnv* env = 0;
	javaVm->GetEnv(reinterpret_cast<void**>(&env), JNI_VERSION_1_6);
	return env;
}

static jclass globalClass(JNIEnv* env, const char* name)
{
	jclass local = env->FindClass(name);
	jclass global = static_cast<jclass>(env->NewGlobalRef(local));
	env->DeleteLocalRef(local);
	return global;
}

static JavaIds* lookUpIds(JNIEnv* env)
{
	JavaIds* ids = new JavaIds();

	ids->vec3 = globalClass(env, "com/ixledex/math/Vec3");
	ids->vec3X = env->GetFieldID(ids->vec3, "x", "F");
	ids->vec3Y = env->GetFieldID(ids->vec3, "y", "F");
	ids->vec3Z = env->GetFieldID(ids->vec3, "z", "F");
	ids->vec3Init = env->GetMethodID(ids->vec3, "<init>", "(FFF)V");

	ids->quat = globalClass(env, "com/ixledex/math/Quat");
	ids->quatX = env->GetFieldID(ids->quat, "x", "F");
	ids->quatY = env->GetFieldID(ids->quat, "y", "F");
	ids->quatZ = env->GetFieldID(ids->quat, "z", "F");
	ids->quatW = env->GetFieldID(ids->quat, "w", "F");
	ids->quatInit = env->GetMethodID(ids->quat, "<init>", "(FFFF)V");

	jclass transform = env->FindClass("com/ixledex/math/Transform");
	ids->transformGetPosition = env->GetMethodID(transform, "getPosition", "(Lcom/ixledex/math/Vec3;)Lcom/ixledex/math/Vec3;");
	ids->transformGetRotation = env->GetMethodID(transform, "getRotation", "(Lcom/ixledex/math/Quat;)Lcom/ixledex/math/Quat;");
	ids->transformSetIdentity = env->GetMethodID(transform, "setIdentity", "()Lcom/ixledex/math/Transform;");
	ids->transformSetPosition = env->GetMethodID(transform, "setPosition", "(Lcom/ixledex/math/Vec3;)Lcom/ixledex/math/Transform;");
	ids->transformSetRotation = env->GetMethodID(transform, "setRotation", "(Lcom/ixledex/math/Quat;)Lcom/ixledex/math/Transform;");
	env->DeleteLocalRef(transform);

	jclass plane = env->FindClass("com/ixledex/math/Plane");
	ids->planeSetNormal = env->GetMethodID(plane, "setNormal", "(Lcom/ixledex/math/Vec3;)Lcom/ixledex/math/Plane;");
	ids->planeSetD = env->GetMethodID(plane, "setD", "(F)Lcom/ixledex/math/Plane;");
	env->DeleteLocalRef(plane);

	jclass testResult = env->FindClass("com/ixledex/physics/TestResult");
	ids->testResultObject = env->GetFieldID(testResult, "hitCollisionObject", "Lcom/ixledex/physics/CollisionObject;");
	ids->testResultFraction = env->GetFieldID(testResult, "hitFraction", "F");
	ids->testResultPoint = env->GetFieldID(testResult, "hitPoint", "Lcom/ixledex/math/Vec3;");
	ids->testResultNormal = env->GetFieldID(testResult, "hitNormal", "Lcom/ixledex/math/Vec3;");
	env->DeleteLocalRef(testResult);

	jclass testResultCallback = env->FindClass("com/ixledex/physics/ITestResultCallback");
	ids->testResultCallbackAddResult = env->GetMethodID(testResultCallback, "addResult", "(Lcom/ixledex/physics/TestResult;)F");
	env->DeleteLocalRef(testResultCallback);

	jclass contactPoints = env->FindClass("com/ixledex/physics/ContactPoints");
	ids->contactPointsInit = env->GetMethodID(contactPoints, "init", "(Lcom/ixledex/physics/CollisionObject;Lcom/ixledex/physics/CollisionObject;)V");
	ids->contactPointsAddContact = env->GetMethodID(contactPoints, "addContact", "()I");
	ids->contactPointsGetPoint = env->GetMethodID(contactPoints, "getContactPoint", "(I)Lcom/ixledex/math/Vec3;");
	ids->contactPointsGetImpulse = env->GetMethodID(contactPoints, "getContactImpulse", "(I)Lcom/ixledex/math/Vec3;");
	env->DeleteLocalRef(contactPoints);

	jclass contactPointCallback = env->FindClass("com/ixledex/physics/IContactPointCallback");
	ids->contactPointCallbackContact = env->GetMethodID(contactPointCallback, "contact", "(Lcom/ixledex/physics/ContactPoints;)V");
	env->DeleteLocalRef(contactPointCallback);

	jclass actionInterface = env->FindClass("com/ixledex/physics/ActionInterface");
	ids->actionInterfaceAction = env->GetFieldID(actionInterface, "action", "Lcom/ixledex/physics/IAction;");
	ids->actionInterfaceWorld = env->GetFieldID(actionInterface, "world", "Lcom/ixledex/physics/PhysicWorld;");
	env->DeleteLocalRef(actionInterface);

	jclass action = env->FindClass("com/ixledex/physics/IAction");
	ids->actionUpdateAction = env->GetMethodID(action, "updateAction", "(Lcom/ixledex/physics/PhysicWorld;F)V");
	env->DeleteLocalRef(action);

	jclass convexDecomposition = env->FindClass("com/ixledex/physics/ConvexDecomposition");
	ids->convexDecompositionAdd = env->GetMethodID(convexDecomposition, "add", "([FFFF)V");
	env->DeleteLocalRef(convexDecomposition);

	ids->geometryBuilder = globalClass(env, "com/ixledex/physics/GeometryBuilder");
	ids->geometryBuilderInit = env->GetMethodID(ids->geometryBuilder, "<init>", "()V");
	ids->geometryBuilderSetVertex = env->GetMethodID(ids->geometryBuilder, "setVertex", "(IFFF)V");
	ids->geometryBuilderStoreTriangle = env->GetMethodID(ids->geometryBuilder, "storeTriangle", "()[I");
	ids->geometryBuilderBuild = env->GetMethodID(ids->geometryBuilder, "build", "()Lcom/ixledex/model/GeometryData;");

	return ids;
}

JavaIds& javaIds(JNIEnv* env)
{
	// Initialised once, thread-safe since C++11.
	static JavaIds* ids = lookUpIds(env);
	return *ids;
}

btVector3 readVec3(JNIEnv* env, jobject vec3)
{
	JavaIds& ids = javaIds(env);
	return btVector3(env->GetFloatField(vec3, ids.vec3X), env->GetFloatField(vec3, ids.vec3Y), env->GetFloatField(vec3, ids.vec3Z));
}

void writeVec3(JNIEnv* env, jobject vec3, const btVector3& value)
{
	JavaIds& ids = javaIds(env);
	env->SetFloatField(vec3, ids.vec3X, value.x());
	env->SetFloatField(vec3, ids.vec3Y, value.y());
	env->SetFloatField(vec3, ids.vec3Z, value.z());
}

jobject newVec3(JNIEnv* env, const btVector3& value)
{
	JavaIds& ids = javaIds(env);
	return env->NewObject(ids.vec3, ids.vec3Init, (jfloat)value.x(), (jfloat)value.y(), (jfloat)value.z());
}

btTransform readTransform(JNIEnv* env, jobject transform)
{
	btTransform result;
	result.setIdentity();
	if (transform == 0)
	{
		return result;
	}

	JavaIds& ids = javaIds(env);
	jobject position = env->NewObject(ids.vec3, ids.vec3Init, 0.0f, 0.0f, 0.0f);
	jobject rotation = env->NewObject(ids.quat, ids.quatInit, 0.0f, 0.0f, 0.0f, 1.0f);
	env->DeleteLocalRef(env->CallObjectMethod(transform, ids.transformGetPosition, position));
	env->DeleteLocalRef(env->CallObjectMethod(transform, ids.transformGetRotation, rotation));

	result.setOrigin(readVec3(env, position));
	result.setRotation(btQuaternion(env->GetFloatField(rotation, ids.quatX), env->GetFloatField(rotation, ids.quatY),
		env->GetFloatField(rotation, ids.quatZ), env->GetFloatField(rotation, ids.quatW)));

	env->DeleteLocalRef(position);
	env->DeleteLocalRef(rotation);
	return result;
}

void writeTransform(JNIEnv* env, jobject transform, const btTransform& value)
{
	JavaIds& ids = javaIds(env);
	const btQuaternion q = value.getRotation();
	jobject position = newVec3(env, value.getOrigin());
	jobject rotation = env->NewObject(ids.quat, ids.quatInit, (jfloat)q.x(), (jfloat)q.y(), (jfloat)q.z(), (jfloat)q.w());

	env->DeleteLocalRef(env->CallObjectMethod(transform, ids.transformSetIdentity));
	env->DeleteLocalRef(env->CallObjectMethod(transform, ids.transformSetPosition, position));
	env->DeleteLocalRef(env->CallObjectMethod(transform, ids.transformSetRotation, rotation));

	env->DeleteLocalRef(position);
	env->DeleteLocalRef(rotation);
}

void setWeakReference(JNIEnv* env, jobject& reference, jobject object)
{
	if (reference != 0)
	{
		env->DeleteWeakGlobalRef(reference);
	}
	reference = object != 0 ? env->NewWeakGlobalRef(object) : 0;
}

void storeTriangle(JNIEnv* env, jobject builder, const btVector3& a, const btVector3& b, const btVector3& c)
{
	JavaIds& ids = javaIds(env);
	env->CallVoidMethod(builder, ids.geometryBuilderSetVertex, 0, (jfloat)a.x(), (jfloat)a.y(), (jfloat)a.z());
	env->CallVoidMethod(builder, ids.geometryBuilderSetVertex, 1, (jfloat)b.x(), (jfloat)b.y(), (jfloat)b.z());
	env->CallVoidMethod(builder, ids.geometryBuilderSetVertex, 2, (jfloat)c.x(), (jfloat)c.y(), (jfloat)c.z());
	env->DeleteLocalRef(env->CallObjectMethod(builder, ids.geometryBuilderStoreTriangle));
}
