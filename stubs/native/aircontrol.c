/* Stand-in of the device's second-screen control library that com.dalnorix.ott.AirControl loads:
 * it accepts config, start and stop, and no phone is ever connected, so it has no events. */
#include <jni.h>

static int started;

JNIEXPORT jint JNICALL Java_com_dalnorix_ott_AirControl_setConfig(JNIEnv *env, jclass cls, jstring key, jstring value) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_dalnorix_ott_AirControl_start(JNIEnv *env, jclass cls, jint mode, jstring config) {
	started = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_dalnorix_ott_AirControl_stop(JNIEnv *env, jclass cls) {
	started = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_dalnorix_ott_AirControl_doAction(JNIEnv *env, jclass cls, jstring action, jstring params) {
	return started ? 0 : -1;
}

JNIEXPORT jstring JNICALL Java_com_dalnorix_ott_AirControl_getEvent(JNIEnv *env, jclass cls) {
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_dalnorix_ott_AirControl_replyEvent(JNIEnv *env, jclass cls, jint id, jint result, jstring type, jstring data) {
	return -1;
}
