/*
 * Stand-in for the module's native bootstrap library, which Titanium's module build generates:
 * it implements TouchtestmoduleBootstrap.nativeBootstrap(). The stand-in host has no Kroll
 * bindings to register, so the bootstrap just returns.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_dalnonex_touchtest_TouchtestmoduleBootstrap_nativeBootstrap(JNIEnv *env, jobject self)
{
}
