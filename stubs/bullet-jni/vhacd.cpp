// Stand-in for V-HACD, the volumetric convex decomposition behind PhysicWorld.nVHACD,
// which no registry serves as a library: the mesh decomposes through the HACD of
// Debian's Bullet extras (libbullet-extras-dev), as nHACD does. Of VHACD's parameters
// only the concavity and the vertex limit per hull carry over; the others have no
// counterpart in HACD.
#include "jni_common.h"

extern "C" JNIEXPORT void JNICALL Java_com_ixledex_physics_PhysicWorld_nVHACD(JNIEnv* env, jclass, jobject result, jobject faces,
	jint numFaces, jobject vertices, jint numVertices, jfloat maxConcavity, jfloat, jfloat, jfloat, jfloat, jfloat, jint,
	jint maxVerticesPerConvexHull, jint, jint, jint, jboolean, jint, jboolean)
{
	// VHACD's concavity is relative to the mesh's size; HACD scales the mesh to a bounding box
	// diagonal of twice its scale factor, 1000, and measures its concavity there. The rest are
	// the defaults of ConvexDecomposition.HACD.
	decomposeWithHACD(env, result, faces, numFaces, vertices, numVertices, 1, maxConcavity * 2000.0f, JNI_TRUE, JNI_TRUE, 30.0f,
		maxVerticesPerConvexHull);
}
