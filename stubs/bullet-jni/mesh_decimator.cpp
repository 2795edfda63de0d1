// Stand-in for the native physics library "bullet-jni64" / "bullet-jni" that
// com.ixledex.physics.PhysicWorld loads: JNI glue of PhysicWorld.nMeshDecimator,
// the mesh decimator, handing the work on to Debian's meshoptimizer
// (libmeshoptimizer-dev), which Bullet does not ship.
#include "jni_common.h"

#include <meshoptimizer.h>

#include <cfloat>
#include <vector>

extern "C" JNIEXPORT jobject JNICALL Java_com_ixledex_physics_PhysicWorld_nMeshDecimator(JNIEnv* env, jclass, jobject faces,
	jint numFaces, jobject vertices, jint numVertices, jint numTrianglesOut)
{
	// The buffers are direct and in native order: int triples and float triples.
	const unsigned int* indices = static_cast<const unsigned int*>(env->GetDirectBufferAddress(faces));
	const jfloat* positions = static_cast<const jfloat*>(env->GetDirectBufferAddress(vertices));

	// No error bound: the mesh is simplified down to the asked count where its topology lets it.
	std::vector<unsigned int> kept(3 * numFaces);
	kept.resize(meshopt_simplify(&kept[0], indices, kept.size(), positions, numVertices, 3 * sizeof(jfloat), 3 * size_t(numTrianglesOut),
		FLT_MAX, 0, 0));

	JavaIds& ids = javaIds(env);
	jobject builder = env->NewObject(ids.geometryBuilder, ids.geometryBuilderInit);
	for (size_t i = 0; i < kept.size(); i += 3)
	{
		btVector3 corners[3];
		for (int k = 0; k < 3; k++)
		{
			const jfloat* position = positions + 3 * kept[i + k];
			corners[k].setValue(position[0], position[1], position[2]);
		}
		storeTriangle(env, builder, corners[0], corners[1], corners[2]);
	}
	jobject geometry = env->CallObjectMethod(builder, ids.geometryBuilderBuild);
	env->DeleteLocalRef(builder);
	return geometry;
}
