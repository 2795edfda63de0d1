// Plain stand-in, no real implementation: PhysicWorld.nVHACD, the volumetric
// convex decomposition (V-HACD), which Debian's Bullet does not ship. It produces
// no hull, so PhysicWorld.convexDecomposition(GeometryData, VHACD) answers null,
// its "nothing produced". Use the HACD variant for a real decomposition.
#include <jni.h>

extern "C" JNIEXPORT void JNICALL Java_com_ixledex_physics_PhysicWorld_nVHACD(JNIEnv*, jclass, jobject, jobject, jint, jobject,
	jint, jfloat, jfloat, jfloat, jfloat, jfloat, jfloat, jint, jint, jint, jint, jint, jboolean, jint, jboolean)
{
}
