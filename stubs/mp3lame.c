/*
 * Stand-in for the native library "mp3lame" that net.lorralin.lib.mp3lame.LameNative loads: a small
 * JNI layer written from LameNative's declarations, handing the encoding on to Debian's libmp3lame
 * (package libmp3lame-dev). It holds one encoder at a time: init opens it, close ends it.
 */
#include <jni.h>
#include <lame/lame.h>

static lame_global_flags *lame;

JNIEXPORT jint JNICALL Java_net_lorralin_lib_mp3lame_LameNative_init(
        JNIEnv *env, jobject self, jint inSamplerate, jint outChannel, jint outSamplerate, jint outBitrate) {
    if (lame != NULL) lame_close(lame);
    lame = lame_init();
    if (lame == NULL) return -1;
    lame_set_in_samplerate(lame, inSamplerate);
    lame_set_num_channels(lame, outChannel);
    lame_set_out_samplerate(lame, outSamplerate);
    lame_set_brate(lame, outBitrate);
    return lame_init_params(lame) < 0 ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_net_lorralin_lib_mp3lame_LameNative_buffer(
        JNIEnv *env, jobject self, jshortArray bufferLeft, jshortArray bufferRight, jint samples, jbyteArray mp3buf) {
    jshort *left = (*env)->GetShortArrayElements(env, bufferLeft, NULL);
    jshort *right = (*env)->GetShortArrayElements(env, bufferRight, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int written = lame_encode_buffer(lame, left, right, samples, (unsigned char *) out,
                                     (*env)->GetArrayLength(env, mp3buf));
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    (*env)->ReleaseShortArrayElements(env, bufferRight, right, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, bufferLeft, left, JNI_ABORT);
    return written;
}

JNIEXPORT jint JNICALL Java_net_lorralin_lib_mp3lame_LameNative_flush(JNIEnv *env, jobject self, jbyteArray mp3buf) {
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int written = lame_encode_flush(lame, (unsigned char *) out, (*env)->GetArrayLength(env, mp3buf));
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return written;
}

JNIEXPORT jint JNICALL Java_net_lorralin_lib_mp3lame_LameNative_close(JNIEnv *env, jobject self) {
    int result = lame_close(lame);
    lame = NULL;
    return result;
}
