/*
 * Stand-in for the softphone engine's native library (not in this repository, served by no
 * registry). It only provides what the app's Java code declares native:
 * SoftPhoneService.pauseStreams(), which pauses the engine's audio streams while the audio
 * route changes. There are no streams here, so it has nothing to pause and reports success.
 */
#include <jni.h>

JNIEXPORT jint JNICALL
Java_com_elronix_softphonelib_SoftPhoneService_pauseStreams(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
    return 0;
}
