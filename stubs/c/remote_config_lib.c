/*
 * Stand-in for the native remote-config-lib, which this tree lacks. It gives the seed that
 * RemoteConfigHelper decodes its values with, taken from the REMOTE_CONFIG_SEED setting
 * (environment variable, then the system property of the same name); unset, it gives an empty seed.
 */
#include <jni.h>
#include <stdlib.h>

static jstring seed(JNIEnv *env) {
    const char *value = getenv("REMOTE_CONFIG_SEED");
    if (value == NULL) {
        jclass system = (*env)->FindClass(env, "java/lang/System");
        jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
                                                  "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
        return (jstring) (*env)->CallStaticObjectMethod(env, system, get,
                (*env)->NewStringUTF(env, "REMOTE_CONFIG_SEED"), (*env)->NewStringUTF(env, ""));
    }
    return (*env)->NewStringUTF(env, value);
}

JNIEXPORT jstring JNICALL Java_org_lansaza_lib_firebase_RemoteConfigHelper_getSeedNative(JNIEnv *env, jclass cls) {
    (void) cls;
    return seed(env);
}

JNIEXPORT jstring JNICALL Java_org_lansaza_lib_remoteconfig_RemoteConfigHelper_getSeedNative(JNIEnv *env, jclass cls) {
    (void) cls;
    return seed(env);
}
