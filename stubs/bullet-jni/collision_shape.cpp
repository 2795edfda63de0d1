// Stand-in for the native physics library "bullet-jni64" / "bullet-jni" that
// com.ixledex.physics.PhysicWorld loads: JNI glue of CollisionShape, handing the
// work on to Debian's Bullet shapes (box, sphere, capsule, cylinder, convex hull,
// triangle mesh, static plane, compound).
#include "jni_common.h"

#include <LinearMath/btConvexHullComputer.h>

#include "shapes.h"

#define SHAPE_FN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_ixledex_physics_CollisionShape_##name

static btCollisionShape* shapeOf(jlong id)
{
	return fromId<btCollisionShape>(id);
}

SHAPE_FN(void, nSetUserPointer)(JNIEnv* env, jclass, jlong id, jobject shape)
{
	btCollisionShape* native = shapeOf(id);
	jobject reference = static_cast<jobject>(native->getUserPointer());
	setWeakReference(env, reference, shape);
	native->setUserPointer(reference);
}

SHAPE_FN(jobject, nGetUserPointer)(JNIEnv* env, jclass, jlong id)
{
	jobject reference = static_cast<jobject>(shapeOf(id)->getUserPointer());
	return reference != 0 ? env->NewLocalRef(reference) : 0;
}

SHAPE_FN(void, nDelete)(JNIEnv*, jclass, jlong id)
{
	delete shapeOf(id);
}

SHAPE_FN(jfloat, nGetMargin)(JNIEnv*, jclass, jlong id)
{
	return shapeOf(id)->getMargin();
}

// ---- box -----------------------------------------------------------------------------------

SHAPE_FN(void, nGetBoxHalfExtents)(JNIEnv* env, jclass, jlong id, jobject extents)
{
	writeVec3(env, extents, static_cast<btBoxShape*>(shapeOf(id))->getHalfExtentsWithMargin());
}

SHAPE_FN(jboolean, nSetBoxHalfExtents)(JNIEnv* env, jclass, jlong id, jobject extents)
{
	btBoxShape* box = static_cast<btBoxShape*>(shapeOf(id));
	const btVector3 halfExtents = readVec3(env, extents);
	if (halfExtents == box->getHalfExtentsWithMargin())
	{
		return JNI_FALSE;
	}
	const btScalar margin = box->getMargin();
	box->setImplicitShapeDimensions(halfExtents - btVector3(margin, margin, margin));
	return JNI_TRUE;
}

// ---- sphere --------------------------------------------------------------------------------

SHAPE_FN(jfloat, nGetSphereRadius)(JNIEnv*, jclass, jlong id)
{
	return static_cast<btSphereShape*>(shapeOf(id))->getRadius();
}

SHAPE_FN(jboolean, nSetSphereRadius)(JNIEnv*, jclass, jlong id, jfloat radius)
{
	btSphereShape* sphere = static_cast<btSphereShape*>(shapeOf(id));
	if (sphere->getRadius() == radius)
	{
		return JNI_FALSE;
	}
	sphere->setUnscaledRadius(radius);
	return JNI_TRUE;
}

// ---- capsule -------------------------------------------------------------------------------

SHAPE_FN(jfloat, nGetCapsuleHalfHeight)(JNIEnv*, jclass, jlong id)
{
	return static_cast<btCapsuleShape*>(shapeOf(id))->getHalfHeight();
}

SHAPE_FN(jfloat, nGetCapsuleRadius)(JNIEnv*, jclass, jlong id)
{
	return static_cast<btCapsuleShape*>(shapeOf(id))->getRadius();
}

SHAPE_FN(jboolean, nSetCapsuleSize)(JNIEnv*, jclass, jlong id, jfloat radius, jfloat height)
{
	ResizableCapsuleShape* capsule = static_cast<ResizableCapsuleShape*>(shapeOf(id));
	if (capsule->getRadius() == radius && capsule->getHalfHeight() == btScalar(0.5) * height)
	{
		return JNI_FALSE;
	}
	capsule->resize(radius, height);
	return JNI_TRUE;
}

// ---- cylinder ------------------------------------------------------------------------------

SHAPE_FN(jfloat, nGetCylinderHalfHeight)(JNIEnv*, jclass, jlong id)
{
	return static_cast<btCylinderShape*>(shapeOf(id))->getHalfExtentsWithMargin().y();
}

SHAPE_FN(jfloat, nGetCylinderRadius)(JNIEnv*, jclass, jlong id)
{
	return static_cast<btCylinderShape*>(shapeOf(id))->getRadius();
}

SHAPE_FN(jboolean, nSetCylinderSize)(JNIEnv*, jclass, jlong id, jfloat radius, jfloat height)
{
	btCylinderShape* cylinder = static_cast<btCylinderShape*>(shapeOf(id));
	const btVector3 halfExtents(radius, btScalar(0.5) * height, radius);
	if (halfExtents == cylinder->getHalfExtentsWithMargin())
	{
		return JNI_FALSE;
	}
	const btScalar margin = cylinder->getMargin();
	cylinder->setImplicitShapeDimensions(halfExtents - btVector3(margin, margin, margin));
	return JNI_TRUE;
}

// ---- plane ---------------------------------------------------------------------------------

SHAPE_FN(void, nGetPlane)(JNIEnv* env, jclass, jlong id, jobject plane)
{
	// Bullet's plane n.p = constant is the engine's n.p + d = 0 with d = -constant.
	btStaticPlaneShape* shape = static_cast<btStaticPlaneShape*>(shapeOf(id));
	JavaIds& ids = javaIds(env);
	jobject normal = newVec3(env, shape->getPlaneNormal());
	env->DeleteLocalRef(env->CallObjectMethod(plane, ids.planeSetNormal, normal));
	env->DeleteLocalRef(env->CallObjectMethod(plane, ids.planeSetD, (jfloat)-shape->getPlaneConstant()));
	env->DeleteLocalRef(normal);
}

// ---- convex hull ---------------------------------------------------------------------------

SHAPE_FN(jfloatArray, nGetConvexHullPoints)(JNIEnv* env, jclass, jlong id)
{
	btConvexHullShape* hull = static_cast<btConvexHullShape*>(shapeOf(id));
	const int numPoints = hull->getNumPoints();
	const btVector3* points = hull->getUnscaledPoints();

	jfloatArray result = env->NewFloatArray(3 * numPoints);
	for (int i = 0; i < numPoints; i++)
	{
		const jfloat xyz[3] = { points[i].x(), points[i].y(), points[i].z() };
		env->SetFloatArrayRegion(result, 3 * i, 3, xyz);
	}
	return result;
}

SHAPE_FN(jobject, nGetConvexHullVolume)(JNIEnv* env, jclass, jlong id)
{
	// The faces of the hull around the points, each fanned into triangles.
	btConvexHullShape* hull = static_cast<btConvexHullShape*>(shapeOf(id));
	btConvexHullComputer computer;
	computer.compute(&hull->getUnscaledPoints()[0].getX(), sizeof(btVector3), hull->getNumPoints(), 0, 0);

	JavaIds& ids = javaIds(env);
	jobject builder = env->NewObject(ids.geometryBuilder, ids.geometryBuilderInit);
	for (int f = 0; f < computer.faces.size(); f++)
	{
		const btConvexHullComputer::Edge* first = &computer.edges[computer.faces[f]];
		const btVector3& a = computer.vertices[first->getSourceVertex()];
		for (const btConvexHullComputer::Edge* edge = first->getNextEdgeOfFace(); edge->getTargetVertex() != first->getSourceVertex();
			 edge = edge->getNextEdgeOfFace())
		{
			storeTriangle(env, builder, a, computer.vertices[edge->getSourceVertex()], computer.vertices[edge->getTargetVertex()]);
		}
	}
	jobject geometry = env->CallObjectMethod(builder, ids.geometryBuilderBuild);
	env->DeleteLocalRef(builder);
	return geometry;
}

// ---- triangle mesh -------------------------------------------------------------------------

SHAPE_FN(void, nGetBvhTrianglesGeometry)(JNIEnv* env, jclass, jlong id, jobject builder)
{
	btStridingMeshInterface* mesh = static_cast<btBvhTriangleMeshShape*>(shapeOf(id))->getMeshInterface();

	for (int part = 0; part < mesh->getNumSubParts(); part++)
	{
		const unsigned char* vertexBase;
		int numVertices;
		PHY_ScalarType vertexType;
		int vertexStride;
		const unsigned char* indexBase;
		int indexStride;
		int numFaces;
		PHY_ScalarType indexType;
		mesh->getLockedReadOnlyVertexIndexBase(&vertexBase, numVertices, vertexType, vertexStride, &indexBase, indexStride,
			numFaces, indexType, part);

		for (int f = 0; f < numFaces; f++)
		{
			const int* triangle = reinterpret_cast<const int*>(indexBase + f * indexStride);
			btVector3 corners[3];
			for (int k = 0; k < 3; k++)
			{
				const btScalar* position = reinterpret_cast<const btScalar*>(vertexBase + triangle[k] * vertexStride);
				corners[k].setValue(position[0], position[1], position[2]);
			}
			storeTriangle(env, builder, corners[0], corners[1], corners[2]);
		}
		mesh->unLockReadOnlyVertexBase(part);
	}
}

// ---- compound ------------------------------------------------------------------------------

SHAPE_FN(void, nAddCompoundChildShape)(JNIEnv* env, jclass, jlong id, jobject transform, jlong childId)
{
	static_cast<btCompoundShape*>(shapeOf(id))->addChildShape(readTransform(env, transform), shapeOf(childId));
}

SHAPE_FN(void, nCompoundClearChilds)(JNIEnv*, jclass, jlong id)
{
	btCompoundShape* compound = static_cast<btCompoundShape*>(shapeOf(id));
	while (compound->getNumChildShapes() > 0)
	{
		compound->removeChildShapeByIndex(compound->getNumChildShapes() - 1);
	}
}

SHAPE_FN(jint, nGetCompoundNumChildShapes)(JNIEnv*, jclass, jlong id)
{
	return static_cast<btCompoundShape*>(shapeOf(id))->getNumChildShapes();
}

SHAPE_FN(jlong, nGetCompoundChildShape)(JNIEnv*, jclass, jlong id, jint index)
{
	return toId(static_cast<btCompoundShape*>(shapeOf(id))->getChildShape(index));
}

SHAPE_FN(void, nGetCompoundChildTransform)(JNIEnv* env, jclass, jlong id, jint index, jobject transform)
{
	writeTransform(env, transform, static_cast<btCompoundShape*>(shapeOf(id))->getChildTransform(index));
}

SHAPE_FN(jboolean, nSetCompoundChildTransform)(JNIEnv* env, jclass, jlong id, jint index, jobject transform)
{
	btCompoundShape* compound = static_cast<btCompoundShape*>(shapeOf(id));
	const btTransform childTransform = readTransform(env, transform);
	if (childTransform == compound->getChildTransform(index))
	{
		return JNI_FALSE;
	}
	compound->updateChildTransform(index, childTransform, true);
	return JNI_TRUE;
}
