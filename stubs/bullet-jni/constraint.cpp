// Stand-in for the native physics library "bullet-jni64" / "bullet-jni" that
// com.ixledex.physics.PhysicWorld loads: JNI glue of Constraint and its kinds in
// com.ixledex.physics.constraints (hinge, 6-DOF spring, point to point) and of
// ActionInterface, handing the work on to Debian's Bullet (btTypedConstraint and
// its subclasses, btActionInterface).
#include "jni_common.h"

#define CONSTRAINT_FN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_ixledex_physics_Constraint_##name
#define HINGE_FN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_ixledex_physics_constraints_HingeConstraint_##name
#define DOF6_FN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_ixledex_physics_constraints_Dof6SpringConstraint_##name
#define P2P_FN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_ixledex_physics_constraints_Point2PointConstraint_##name

static btTypedConstraint* constraintOf(jlong id)
{
	return fromId<btTypedConstraint>(id);
}

// Without a second body a constraint ties the first one to the world, through Bullet's fixed
// body.
static btRigidBody& bodyB(jlong id)
{
	return id != 0 ? *fromId<btRigidBody>(id) : btTypedConstraint::getFixedBody();
}

// A missing frame B takes the place of frame A: where frame A is now, in the space of body B
// (in world space without a body B).
static btTransform frameB(JNIEnv* env, jobject frame, const btRigidBody& a, const btRigidBody& b, const btTransform& frameA)
{
	if (frame != 0)
	{
		return readTransform(env, frame);
	}
	return b.getCenterOfMassTransform().inverse() * a.getCenterOfMassTransform() * frameA;
}

static jlong withoutUserPointer(btTypedConstraint* constraint)
{
	// The user pointer shares its place with the user id, which starts at -1.
	constraint->setUserConstraintPtr(0);
	return toId(constraint);
}

// ---- Constraint ----------------------------------------------------------------------------

CONSTRAINT_FN(void, nSetUserPointer)(JNIEnv* env, jclass, jlong id, jobject constraint)
{
	btTypedConstraint* native = constraintOf(id);
	jobject reference = static_cast<jobject>(native->getUserConstraintPtr());
	setWeakReference(env, reference, constraint);
	native->setUserConstraintPtr(reference);
}

CONSTRAINT_FN(jobject, nGetUserPointer)(JNIEnv* env, jclass, jlong id)
{
	jobject reference = static_cast<jobject>(constraintOf(id)->getUserConstraintPtr());
	return reference != 0 ? env->NewLocalRef(reference) : 0;
}

CONSTRAINT_FN(void, nDelete)(JNIEnv*, jclass, jlong id)
{
	delete constraintOf(id);
}

CONSTRAINT_FN(jfloat, nGetBreakingImpulseThreshold)(JNIEnv*, jclass, jlong id)
{
	return constraintOf(id)->getBreakingImpulseThreshold();
}

CONSTRAINT_FN(void, nSetBreakingImpulseThreshold)(JNIEnv*, jclass, jlong id, jfloat threshold)
{
	constraintOf(id)->setBreakingImpulseThreshold(threshold);
}

CONSTRAINT_FN(jboolean, nGetEnabled)(JNIEnv*, jclass, jlong id)
{
	return constraintOf(id)->isEnabled() ? JNI_TRUE : JNI_FALSE;
}

CONSTRAINT_FN(void, nSetEnabled)(JNIEnv*, jclass, jlong id, jboolean enabled)
{
	constraintOf(id)->setEnabled(enabled == JNI_TRUE);
}

// ---- HingeConstraint -----------------------------------------------------------------------

HINGE_FN(jlong, nAlloc)(JNIEnv* env, jclass, jlong bodyAId, jlong bodyBId, jobject frameInA, jobject frameInB)
{
	btRigidBody& a = *fromId<btRigidBody>(bodyAId);
	btRigidBody& b = bodyB(bodyBId);
	const btTransform frameA = readTransform(env, frameInA);
	return withoutUserPointer(new btHingeConstraint(a, b, frameA, frameB(env, frameInB, a, b, frameA)));
}

HINGE_FN(void, nSetFrames)(JNIEnv* env, jclass, jlong id, jobject frameInA, jobject frameInB)
{
	btHingeConstraint* hinge = static_cast<btHingeConstraint*>(constraintOf(id));
	const btTransform frameA = readTransform(env, frameInA);
	hinge->setFrames(frameA, frameB(env, frameInB, hinge->getRigidBodyA(), hinge->getRigidBodyB(), frameA));
}

HINGE_FN(void, nEnableAngularMotor)(JNIEnv*, jclass, jlong id, jboolean enable, jfloat targetVelocity, jfloat maxMotorImpulse)
{
	static_cast<btHingeConstraint*>(constraintOf(id))->enableAngularMotor(enable == JNI_TRUE, targetVelocity, maxMotorImpulse);
}

HINGE_FN(void, nEnableMotor)(JNIEnv*, jclass, jlong id, jboolean enable)
{
	static_cast<btHingeConstraint*>(constraintOf(id))->enableMotor(enable == JNI_TRUE);
}

// ---- Dof6SpringConstraint ------------------------------------------------------------------

static btGeneric6DofSpringConstraint* dof6Of(jlong id)
{
	return static_cast<btGeneric6DofSpringConstraint*>(constraintOf(id));
}

DOF6_FN(jlong, nAlloc)(JNIEnv* env, jclass, jlong bodyAId, jlong bodyBId, jobject frameInA, jobject frameInB)
{
	btRigidBody& a = *fromId<btRigidBody>(bodyAId);
	btRigidBody& b = bodyB(bodyBId);
	const btTransform frameA = readTransform(env, frameInA);
	return withoutUserPointer(new btGeneric6DofSpringConstraint(a, b, frameA, frameB(env, frameInB, a, b, frameA), true));
}

DOF6_FN(void, nSetFrames)(JNIEnv* env, jclass, jlong id, jobject frameInA, jobject frameInB)
{
	btGeneric6DofSpringConstraint* dof6 = dof6Of(id);
	const btTransform frameA = readTransform(env, frameInA);
	dof6->setFrames(frameA, frameB(env, frameInB, dof6->getRigidBodyA(), dof6->getRigidBodyB(), frameA));
}

DOF6_FN(void, nSetLinearLowerLimit)(JNIEnv* env, jclass, jlong id, jobject limit)
{
	dof6Of(id)->setLinearLowerLimit(readVec3(env, limit));
}

DOF6_FN(void, nSetLinearUpperLimit)(JNIEnv* env, jclass, jlong id, jobject limit)
{
	dof6Of(id)->setLinearUpperLimit(readVec3(env, limit));
}

DOF6_FN(void, nSetAngularLowerLimit)(JNIEnv* env, jclass, jlong id, jobject limit)
{
	dof6Of(id)->setAngularLowerLimit(readVec3(env, limit));
}

DOF6_FN(void, nSetAngularUpperLimit)(JNIEnv* env, jclass, jlong id, jobject limit)
{
	dof6Of(id)->setAngularUpperLimit(readVec3(env, limit));
}

// ---- Point2PointConstraint -----------------------------------------------------------------

P2P_FN(jlong, nAlloc)(JNIEnv* env, jclass, jlong bodyAId, jlong bodyBId, jobject pivotInA, jobject pivotInB)
{
	btRigidBody& a = *fromId<btRigidBody>(bodyAId);
	if (bodyBId == 0)
	{
		return withoutUserPointer(new btPoint2PointConstraint(a, readVec3(env, pivotInA)));
	}
	return withoutUserPointer(new btPoint2PointConstraint(a, *fromId<btRigidBody>(bodyBId), readVec3(env, pivotInA), readVec3(env, pivotInB)));
}

// ---- ActionInterface -----------------------------------------------------------------------

// Runs the IAction of a Java ActionInterface in every step of the world.
struct JavaAction : public btActionInterface
{
	jobject actionInterface;

	virtual void updateAction(btCollisionWorld*, btScalar deltaTimeStep)
	{
		JNIEnv* env = currentEnv();
		if (env->ExceptionCheck())
		{
			return;
		}
		jobject self = env->NewLocalRef(actionInterface);
		if (self == 0)
		{
			return;
		}
		JavaIds& ids = javaIds(env);
		jobject action = env->GetObjectField(self, ids.actionInterfaceAction);
		jobject world = env->GetObjectField(self, ids.actionInterfaceWorld);
		env->CallVoidMethod(action, ids.actionUpdateAction, world, (jfloat)deltaTimeStep);
		env->DeleteLocalRef(action);
		env->DeleteLocalRef(world);
		env->DeleteLocalRef(self);
	}

	virtual void debugDraw(btIDebugDraw*)
	{
	}
};

extern "C" JNIEXPORT jlong JNICALL Java_com_ixledex_physics_ActionInterface_nAlloc(JNIEnv* env, jclass, jobject actionInterface)
{
	JavaAction* action = new JavaAction();
	action->actionInterface = 0;
	setWeakReference(env, action->actionInterface, actionInterface);
	return toId(action);
}

extern "C" JNIEXPORT void JNICALL Java_com_ixledex_physics_ActionInterface_nDelete(JNIEnv* env, jclass, jlong id)
{
	JavaAction* action = fromId<JavaAction>(id);
	setWeakReference(env, action->actionInterface, 0);
	delete action;
}
