/*
 * Stand-in for libnr, the noise removal behind com.renravia.utility.NoiseRemoval, which can't be
 * had here: it keeps the parameters it is set up with and leaves the samples as they are.
 */
#include <jni.h>

static int frame_rate;
static double depth, audio_ref, agc_threshold, recovery_time;

JNIEXPORT void JNICALL Java_com_renravia_utility_NoiseRemoval_setup(JNIEnv *env, jobject self, jint rate,
        jdouble _depth, jdouble _audioRef, jdouble _agcThreshold, jdouble _recoveryTime) {
    frame_rate = rate;
    depth = _depth;
    audio_ref = _audioRef;
    agc_threshold = _agcThreshold;
    recovery_time = _recoveryTime;
}

JNIEXPORT void JNICALL Java_com_renravia_utility_NoiseRemoval_profile(JNIEnv *env, jobject self, jbyteArray data) {
}

JNIEXPORT void JNICALL Java_com_renravia_utility_NoiseRemoval_remove(JNIEnv *env, jobject self, jbyteArray inOut) {
}

JNIEXPORT void JNICALL Java_com_renravia_utility_NoiseRemoval_reset(JNIEnv *env, jobject self) {
}
