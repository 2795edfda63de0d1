// Plain stand-in, no real implementation: PhysicWorld.nMeshDecimator, the mesh
// decimator, which Debian's Bullet does not ship. It answers null, "nothing
// produced", so PhysicWorld.meshDecimator hands the mesh on undecimated.
#include <jni.h>

extern "C" JNIEXPORT jobject JNICALL Java_com_ixledex_physics_PhysicWorld_nMeshDecimator(JNIEnv*, jclass, jobject, jint, jobject,
	jint, jint)
{
	return 0;
}
