// Stand-in for the native physics library "bullet-jni64" / "bullet-jni" that
// com.ixledex.physics.PhysicWorld loads: JNI glue of PhysicWorld.nHACD, the
// hierarchical approximate convex decomposition, handing the work on to the HACD
// library of Debian's Bullet extras (libbullet-extras-dev); nVHACD (vhacd.cpp)
// decomposes through it too.
#include "jni_common.h"

#include <HACD/hacdHACD.h>

#include <vector>

void decomposeWithHACD(JNIEnv* env, jobject result, jobject faces, jint numFaces, jobject vertices, jint numVertices,
	jint minNumClusters, jfloat maxConcavity, jboolean addExtraDistPoints, jboolean addFacePoints, jfloat connectDistance,
	jint maxVerticesPerHull)
{
	// No hull comes out of an empty mesh; the caller reads that as "nothing produced".
	if (numFaces <= 0 || numVertices <= 0)
	{
		return;
	}

	// The buffers are direct and in native order: int triples and float triples.
	const jint* indices = static_cast<const jint*>(env->GetDirectBufferAddress(faces));
	const jfloat* positions = static_cast<const jfloat*>(env->GetDirectBufferAddress(vertices));

	std::vector<HACD::Vec3<HACD::Real> > points(numVertices);
	for (jint i = 0; i < numVertices; i++)
	{
		points[i] = HACD::Vec3<HACD::Real>(positions[3 * i], positions[3 * i + 1], positions[3 * i + 2]);
	}
	std::vector<HACD::Vec3<long> > triangles(numFaces);
	for (jint i = 0; i < numFaces; i++)
	{
		triangles[i] = HACD::Vec3<long>(indices[3 * i], indices[3 * i + 1], indices[3 * i + 2]);
	}

	// The weights are the ones of Bullet's convex decomposition demo.
	HACD::HACD hacd;
	hacd.SetPoints(&points[0]);
	hacd.SetNPoints(points.size());
	hacd.SetTriangles(&triangles[0]);
	hacd.SetNTriangles(triangles.size());
	hacd.SetCompacityWeight(0.1);
	hacd.SetVolumeWeight(0.0);
	hacd.SetNClusters(minNumClusters);
	hacd.SetNVerticesPerCH(maxVerticesPerHull);
	hacd.SetConcavity(maxConcavity);
	hacd.SetAddExtraDistPoints(addExtraDistPoints == JNI_TRUE);
	hacd.SetAddNeighboursDistPoints(false);
	hacd.SetAddFacesPoints(addFacePoints == JNI_TRUE);
	hacd.SetConnectDist(connectDistance);
	hacd.Compute();

	const jmethodID add = javaIds(env).convexDecompositionAdd;
	for (size_t c = 0; c < hacd.GetNClusters() && !env->ExceptionCheck(); c++)
	{
		const size_t numPoints = hacd.GetNPointsCH(c);
		std::vector<HACD::Vec3<HACD::Real> > hullPoints(numPoints);
		std::vector<HACD::Vec3<long> > hullTriangles(hacd.GetNTrianglesCH(c));
		hacd.GetCH(c, &hullPoints[0], hullTriangles.empty() ? 0 : &hullTriangles[0]);
		if (numPoints == 0)
		{
			continue;
		}

		// Each hull is handed over around its centre, which becomes its offset.
		double centre[3] = { 0, 0, 0 };
		for (size_t i = 0; i < numPoints; i++)
		{
			centre[0] += hullPoints[i].X();
			centre[1] += hullPoints[i].Y();
			centre[2] += hullPoints[i].Z();
		}
		for (int k = 0; k < 3; k++)
		{
			centre[k] /= double(numPoints);
		}

		std::vector<jfloat> xyz(3 * numPoints);
		for (size_t i = 0; i < numPoints; i++)
		{
			xyz[3 * i] = jfloat(hullPoints[i].X() - centre[0]);
			xyz[3 * i + 1] = jfloat(hullPoints[i].Y() - centre[1]);
			xyz[3 * i + 2] = jfloat(hullPoints[i].Z() - centre[2]);
		}
		jfloatArray hull = env->NewFloatArray(jsize(xyz.size()));
		env->SetFloatArrayRegion(hull, 0, jsize(xyz.size()), &xyz[0]);
		env->CallVoidMethod(result, add, hull, jfloat(centre[0]), jfloat(centre[1]), jfloat(centre[2]));
		env->DeleteLocalRef(hull);
	}
}

extern "C" JNIEXPORT void JNICALL Java_com_ixledex_physics_PhysicWorld_nHACD(JNIEnv* env, jclass, jobject result, jobject faces,
	jint numFaces, jobject vertices, jint numVertices, jint minNumClusters, jfloat maxConcavity, jboolean addExtraDistPoints,
	jboolean addFacePoints, jfloat connectDistance)
{
	// The vertex limit per hull is the one of Bullet's convex decomposition demo.
	decomposeWithHACD(env, result, faces, numFaces, vertices, numVertices, minNumClusters, maxConcavity, addExtraDistPoints,
		addFacePoints, connectDistance, 100);
}
