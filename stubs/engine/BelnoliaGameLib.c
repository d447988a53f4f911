/*
 * Stand-in for the piano engine, libBelnoliaGameLib.so (a device-side native library that can't be
 * had here). It implements every native method of com.belnolia.mitone.BelnoliaGameLib, prints each
 * call with its arguments on System.out (and appends it to the file named by the system property
 * engine.log, when set), and answers from the settings file named by the system property
 * engine.settings, read again at each call:
 *   Jmsg2Cui.<cmd>=<int>        the answer of Jmsg2Cui(cmd, param), 0 where unset
 *   getGLString.<id>=<text>     the answer of getGLString(id), "" where unset
 *   getUrl=<text>               the answer of getUrl()
 *   GetDeviceAuth=<hex bytes>   the auth frame of GetDeviceAuth(), empty where unset
 * It draws nothing and plays nothing. step() is printed on its first call after init and every 600th.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char *property(JNIEnv *env, const char *name) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, name));
    if (value == NULL) return NULL;
    const char *utf = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, value, utf);
    return copy;
}

static void say(JNIEnv *env, const char *fmt, ...) {
    char line[4096];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    /* through System.out, so that a test runner reading the JVM's stdout sees it in order */
    char out[4200];
    snprintf(out, sizeof out, "[engine] %s", line);
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jobject stream = (*env)->GetStaticObjectField(env, sys, (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, stream), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, stream, println, (*env)->NewStringUTF(env, out));
    char *path = property(env, "engine.log");
    if (path != NULL) {
        FILE *f = fopen(path, "a");
        if (f != NULL) { fprintf(f, "%s\n", line); fclose(f); }
        free(path);
    }
}

/* The value of key in the settings file, or NULL; the caller frees it. */
static char *setting(JNIEnv *env, const char *key) {
    char *path = property(env, "engine.settings");
    if (path == NULL) return NULL;
    FILE *f = fopen(path, "r");
    free(path);
    if (f == NULL) return NULL;
    char line[4096], *found = NULL;
    size_t n = strlen(key);
    while (fgets(line, sizeof line, f) != NULL) {
        line[strcspn(line, "\r\n")] = 0;
        if (strncmp(line, key, n) == 0 && line[n] == '=') {
            free(found);
            found = strdup(line + n + 1);
        }
    }
    fclose(f);
    return found;
}

static const char *text(JNIEnv *env, jstring s, char *buf, size_t size) {
    if (s == NULL) return "(null)";
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return buf;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_belnolia_mitone_BelnoliaGameLib_##name
#define T(i, s) char b##i[1024]; const char *t##i = text(env, s, b##i, sizeof b##i)

static long steps = 0;	/* frames since init */
FN(jint, init)(JNIEnv *env, jclass c, jint w, jint h, jstring dirs, jstring exDir) {
    steps = 0;
    T(1, dirs); T(2, exDir);
    say(env, "init(%d, %d, %s, %s)", w, h, t1, t2);
    return 0;
}

FN(jint, step)(JNIEnv *env, jclass c) {
    if (steps++ % 600 == 0) say(env, "step() #%ld", steps);
    return 0;
}

FN(void, setMidi)(JNIEnv *env, jclass c, jint id) { say(env, "setMidi(%d)", id); }
FN(void, exit)(JNIEnv *env, jclass c) { say(env, "exit()"); }
FN(void, setBT)(JNIEnv *env, jclass c, jint state) { say(env, "setBT(%d)", state); }

FN(jint, setGLString)(JNIEnv *env, jclass c, jint id, jstring s) {
    T(1, s);
    say(env, "setGLString(%d, %s)", id, t1);
    return 0;
}

FN(jstring, getGLString)(JNIEnv *env, jclass c, jint id) {
    char key[64];
    snprintf(key, sizeof key, "getGLString.%d", id);
    char *v = setting(env, key);
    say(env, "getGLString(%d) = %s", id, v ? v : "");
    jstring r = (*env)->NewStringUTF(env, v ? v : "");
    free(v);
    return r;
}

FN(jstring, getUrl)(JNIEnv *env, jclass c) {
    char *v = setting(env, "getUrl");
    say(env, "getUrl() = %s", v ? v : "");
    jstring r = (*env)->NewStringUTF(env, v ? v : "");
    free(v);
    return r;
}

FN(void, setEnv)(JNIEnv *env, jclass c, jint dpi, jint accurateDpi, jint w, jint h, jint sysType) {
    say(env, "setEnv(%d, %d, %d, %d, %d)", dpi, accurateDpi, w, h, sysType);
}

FN(jint, HomeworkInit)(JNIEnv *env, jclass c) { say(env, "HomeworkInit()"); return 0; }
FN(jint, HomeworkSort)(JNIEnv *env, jclass c) { say(env, "HomeworkSort()"); return 0; }
FN(jint, HomeworkAdd)(JNIEnv *env, jclass c, jstring a, jstring b, jstring d, jstring e) {
    T(1, a); T(2, b); T(3, d); T(4, e);
    say(env, "HomeworkAdd(%s, %s, %s, %s)", t1, t2, t3, t4);
    return 0;
}
FN(jint, LockedBooksInit)(JNIEnv *env, jclass c) { say(env, "LockedBooksInit()"); return 0; }
FN(jint, LockedBooksAdd)(JNIEnv *env, jclass c, jint id, jstring book) {
    T(1, book);
    say(env, "LockedBooksAdd(%d, %s)", id, t1);
    return 0;
}
FN(jint, UnlockedBooks)(JNIEnv *env, jclass c, jstring disc) {
    T(1, disc);
    say(env, "UnlockedBooks(%s)", t1);
    return 0;
}

static int bytes(JNIEnv *env, const char *name, jbyteArray data) {
    char hex[2048] = "";
    jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
    jbyte *p = data ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    for (jsize i = 0; i < n && i < 1000; i++) sprintf(hex + 2 * i, "%02x", (unsigned char)p[i]);
    if (p) (*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
    say(env, "%s(%s)", name, hex);
    return 0;
}
FN(jint, SetDeviceWifiData)(JNIEnv *env, jclass c, jbyteArray d) { return bytes(env, "SetDeviceWifiData", d); }
FN(jint, SetDeviceBtData)(JNIEnv *env, jclass c, jbyteArray d) { return bytes(env, "SetDeviceBtData", d); }

FN(jint, DeviceStart)(JNIEnv *env, jclass c) { say(env, "DeviceStart()"); return 0; }
FN(jint, DeviceEnd)(JNIEnv *env, jclass c) { say(env, "DeviceEnd()"); return 0; }
FN(jint, DeviceAdd)(JNIEnv *env, jclass c, jstring url) {
    T(1, url);
    say(env, "DeviceAdd(%s)", t1);
    return 0;
}

FN(jbyteArray, GetDeviceAuth)(JNIEnv *env, jclass c) {
    char *v = setting(env, "GetDeviceAuth");
    jbyte out[512];
    int n = 0;
    for (const char *p = v; p && p[0] && p[1] && n < 512; p += 2) {
        unsigned int x;
        if (sscanf(p, "%2x", &x) != 1) break;
        out[n++] = (jbyte)x;
    }
    say(env, "GetDeviceAuth() = %s", v ? v : "");
    free(v);
    jbyteArray r = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, r, 0, n, out);
    return r;
}

FN(jint, Jmsg2Cui)(JNIEnv *env, jclass c, jint cmd, jint param) {
    char key[64];
    snprintf(key, sizeof key, "Jmsg2Cui.%d", cmd);
    char *v = setting(env, key);
    int r = v ? atoi(v) : 0;
    free(v);
    say(env, "Jmsg2Cui(%d, %d) = %d", cmd, param, r);
    return r;
}

FN(void, queueKeyEvent)(JNIEnv *env, jclass c, jint type, jint ch) { say(env, "queueKeyEvent(%d, %d)", type, ch); }
FN(void, queueTrackballEvent)(JNIEnv *env, jclass c, jint type, jfloat x, jfloat y) {
    say(env, "queueTrackballEvent(%d, %.1f, %.1f)", type, x, y);
}
FN(void, queueMotionEvent)(JNIEnv *env, jclass c, jint type, jfloat x, jfloat y, jfloat id) {
    say(env, "queueMotionEvent(%d, %.1f, %.1f, %.0f)", type, x, y, id);
}
FN(void, queueIMEEvent)(JNIEnv *env, jclass c, jstring s) {
    T(1, s);
    say(env, "queueIMEEvent(%s)", t1);
}
