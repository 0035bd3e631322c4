/*
 * Stand-in for the native core libpapercraft_android, which draws the notebook in the real app and
 * is not part of this project. It implements the GameActivity start calls and every native
 * callback of MainActivity. Each callback prints one line through Java's System.out naming the
 * callback and its arguments (strings quoted, byte arrays by length). Once an activity has
 * started, the core calls its onRustBridgeReady() once, as the real core does when its bridge is up.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct core {
    int ready;
};

static void say(JNIEnv *env, const char *line) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, println, text);
}

/* Copies a Java string into buf, with newlines written as \n so the line stays one line. */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size) {
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    size_t n = 0;
    for (const char *c = chars; *c && n + 2 < size; c++) {
        if (*c == '\n') {
            buf[n++] = '\\';
            buf[n++] = 'n';
        } else {
            buf[n++] = *c;
        }
    }
    buf[n] = '\0';
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return buf;
}

#define TF(b) ((b) ? "true" : "false")

JNIEXPORT jlong JNICALL Java_com_google_androidgamesdk_GameActivity_initializeNativeCode(JNIEnv *env, jobject activity) {
    return (jlong) (intptr_t) calloc(1, sizeof(struct core));
}

JNIEXPORT void JNICALL Java_com_google_androidgamesdk_GameActivity_onStartNative(JNIEnv *env, jobject activity, jlong handle) {
    struct core *core = (struct core *) (intptr_t) handle;
    if (core->ready) return;
    core->ready = 1;
    jmethodID ready = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, activity), "onRustBridgeReady", "()V");
    (*env)->CallVoidMethod(env, activity, ready);
}

static void fileOpened(JNIEnv *env, const char *callback, jstring name, jbyteArray data) {
    char line[4200], n[4096];
    snprintf(line, sizeof line, "%s(\"%s\", %d bytes)", callback, str(env, name, n, sizeof n), (int) (*env)->GetArrayLength(env, data));
    say(env, line);
}

JNIEXPORT void JNICALL Java_ink_papercraft_app_MainActivity_nativeOnExternalFileOpened(JNIEnv *env, jobject a, jstring name, jbyteArray data) {
    fileOpened(env, "nativeOnExternalFileOpened", name, data);
}

JNIEXPORT void JNICALL Java_ink_papercraft_app_MainActivity_nativeOnFileOpened(JNIEnv *env, jobject a, jstring name, jbyteArray data) {
    fileOpened(env, "nativeOnFileOpened", name, data);
}

JNIEXPORT void JNICALL Java_ink_papercraft_app_MainActivity_nativeOnBackPressed(JNIEnv *env, jobject a) {
    say(env, "nativeOnBackPressed()");
}

JNIEXPORT void JNICALL Java_ink_papercraft_app_MainActivity_nativeOnLifecycleFlush(JNIEnv *env, jobject a) {
    say(env, "nativeOnLifecycleFlush()");
}

JNIEXPORT void JNICALL Java_ink_papercraft_app_MainActivity_nativeOnInputReset(JNIEnv *env, jobject a) {
    say(env, "nativeOnInputReset()");
}

JNIEXPORT void JNICALL Java_ink_papercraft_app_MainActivity_nativeOnFileResult(JNIEnv *env, jobject a, jboolean cancelled, jstring message) {
    char line[4200], m[4096];
    snprintf(line, sizeof line, "nativeOnFileResult(%s, \"%s\")", TF(cancelled), str(env, message, m, sizeof m));
    say(env, line);
}

JNIEXPORT void JNICALL Java_ink_papercraft_app_MainActivity_nativeOnStylusSample(JNIEnv *env, jobject a,
        jfloat x, jfloat y, jfloat pressure, jfloat tiltX, jfloat tiltY, jfloat orientation, jint pointerId,
        jint action, jint toolType, jint buttons, jint flags, jint pointerCount, jlong timeMs) {
    char line[512];
    snprintf(line, sizeof line, "nativeOnStylusSample(%.2f, %.2f, %.2f, %.2f, %.2f, %.2f, %d, %d, %d, %d, %d, %d, %lld)",
             x, y, pressure, tiltX, tiltY, orientation, pointerId, action, toolType, buttons, flags, pointerCount,
             (long long) timeMs);
    say(env, line);
}

JNIEXPORT void JNICALL Java_ink_papercraft_app_MainActivity_nativeOnInsetsChanged(JNIEnv *env, jobject a,
        jfloat top, jfloat bottom, jfloat left, jfloat right, jfloat imeBottom) {
    char line[256];
    snprintf(line, sizeof line, "nativeOnInsetsChanged(%.2f, %.2f, %.2f, %.2f, %.2f)", top, bottom, left, right, imeBottom);
    say(env, line);
}

JNIEXPORT void JNICALL Java_ink_papercraft_app_MainActivity_nativeOnTextInputState(JNIEnv *env, jobject a,
        jlong sessionId, jstring text, jint selectionStart, jint selectionEnd, jboolean composing) {
    char line[4200], t[4096];
    snprintf(line, sizeof line, "nativeOnTextInputState(%lld, \"%s\", %d, %d, %s)", (long long) sessionId,
             str(env, text, t, sizeof t), selectionStart, selectionEnd, TF(composing));
    say(env, line);
}

JNIEXPORT void JNICALL Java_ink_papercraft_app_MainActivity_nativeOnDisplayMetricsChanged(JNIEnv *env, jobject a, jint smallestWidthDp) {
    char line[64];
    snprintf(line, sizeof line, "nativeOnDisplayMetricsChanged(%d)", smallestWidthDp);
    say(env, line);
}

JNIEXPORT void JNICALL Java_ink_papercraft_app_MainActivity_nativeOnStylusDevicesChanged(JNIEnv *env, jobject a, jstring devices) {
    char line[4200], d[4096];
    snprintf(line, sizeof line, "nativeOnStylusDevicesChanged(\"%s\")", str(env, devices, d, sizeof d));
    say(env, line);
}

JNIEXPORT void JNICALL Java_ink_papercraft_app_MainActivity_nativeOnEditorAction(JNIEnv *env, jobject a, jlong sessionId, jint actionCode) {
    char line[128];
    snprintf(line, sizeof line, "nativeOnEditorAction(%lld, %d)", (long long) sessionId, actionCode);
    say(env, line);
}
