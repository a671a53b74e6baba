/*
 * Stand-in for the engine's native core, libGame.so, that CCLive, Record and MainActivity load
 * with System.loadLibrary("Game"). It is not the engine: each native method only prints one line,
 * "[engine] Class.method(arguments)", through Java's System.out, so that a run or a test can read
 * what reached the engine. NativeOnGetSize answers 0 and NativeOnRead -1 (no file behind them).
 */
#include <jni.h>
#include <stdio.h>
#include <stdarg.h>

static void say(JNIEnv *env, const char *format, ...) {
    char line[16384];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, println, text);
    (*env)->DeleteLocalRef(env, text);
}

/* Calls say with the UTF-8 form of a Java string ("null" for null). */
static void sayString(JNIEnv *env, const char *format, jstring value) {
    const char *chars = value == NULL ? "null" : (*env)->GetStringUTFChars(env, value, NULL);
    say(env, format, chars);
    if (value != NULL) (*env)->ReleaseStringUTFChars(env, value, chars);
}

JNIEXPORT void JNICALL Java_com_netease_messiah_CCLive_NativeRegisterClass(JNIEnv *env, jclass cls) {
    say(env, "[engine] CCLive.NativeRegisterClass()");
}

JNIEXPORT void JNICALL Java_com_netease_messiah_CCLive_NativeOnFrameRawData(JNIEnv *env, jclass cls,
        jobject y, jint yStride, jobject u, jint uvStride, jobject v, jint uvStride2,
        jint width, jint height, jint pixfmt) {
    say(env, "[engine] CCLive.NativeOnFrameRawData(%d, %d, %d, %d, %d, %d)",
            yStride, uvStride, uvStride2, width, height, pixfmt);
}

JNIEXPORT void JNICALL Java_com_netease_messiah_CCLive_OnNotify(JNIEnv *env, jclass cls, jstring msg) {
    sayString(env, "[engine] CCLive.OnNotify(%s)", msg);
}

JNIEXPORT void JNICALL Java_com_netease_messiah_CCLive_OnVbrsUpdate(JNIEnv *env, jclass cls,
        jstring vbr, jstring curVbr) {
    const char *list = vbr == NULL ? "null" : (*env)->GetStringUTFChars(env, vbr, NULL);
    const char *current = curVbr == NULL ? "null" : (*env)->GetStringUTFChars(env, curVbr, NULL);
    say(env, "[engine] CCLive.OnVbrsUpdate(%s, %s)", list, current);
    if (vbr != NULL) (*env)->ReleaseStringUTFChars(env, vbr, list);
    if (curVbr != NULL) (*env)->ReleaseStringUTFChars(env, curVbr, current);
}

JNIEXPORT jlong JNICALL Java_com_netease_messiah_CCLive_NativeOnGetSize(JNIEnv *env, jclass cls) {
    say(env, "[engine] CCLive.NativeOnGetSize()");
    return 0;
}

JNIEXPORT jint JNICALL Java_com_netease_messiah_CCLive_NativeOnRead(JNIEnv *env, jclass cls,
        jlong offset, jbyteArray buffer, jint offset2, jint size) {
    say(env, "[engine] CCLive.NativeOnRead(%lld, %d, %d)", (long long) offset, offset2, size);
    return -1;
}

JNIEXPORT void JNICALL Java_com_netease_messiah_CCLive_NativeOnClose(JNIEnv *env, jclass cls) {
    say(env, "[engine] CCLive.NativeOnClose()");
}

JNIEXPORT void JNICALL Java_com_netease_messiah_Record_NativeRegisterClass(JNIEnv *env, jclass cls) {
    say(env, "[engine] Record.NativeRegisterClass()");
}

JNIEXPORT void JNICALL Java_com_netease_messiah_Record_NativePlayRecordingFinishCallback(JNIEnv *env,
        jclass cls) {
    say(env, "[engine] Record.NativePlayRecordingFinishCallback()");
}

JNIEXPORT void JNICALL Java_com_netease_messiah_MainActivity_NativeOnExtendFuncCall(JNIEnv *env,
        jclass cls, jstring json) {
    sayString(env, "[engine] MainActivity.NativeOnExtendFuncCall(%s)", json);
}
