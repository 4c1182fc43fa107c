/*
 * Stand-in for the native library fran-max. getMd5 should give the MD5 of the release signing
 * certificate; this stand-in holds no key, so the signature check in FranHelper.initAds always
 * refuses.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_dorsaren_max_FranHelper_getMd5(JNIEnv *env, jobject helper)
{
    return (*env)->NewStringUTF(env, "");
}
