/*
 * Stand-in for the game's native engine (libmetin2client.so), which is not rebuilt here.
 * It holds only the JNI natives that GameActivity declares; each prints the call and its
 * arguments as one line through Java's System.out, e.g. "engine: nativeKeyDown 13".
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *line)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass stream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

/* "prefix text suffix", with the Java string in modified UTF-8 as JNI gives it. */
static void sayText(JNIEnv *env, const char *prefix, jstring text, const char *suffix)
{
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    char line[4096];
    snprintf(line, sizeof line, "%s %s%s", prefix, chars, suffix);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    say(env, line);
}

static void sayInts(JNIEnv *env, const char *format, int a, int b)
{
    char line[256];
    snprintf(line, sizeof line, format, a, b);
    say(env, line);
}

#define NATIVE(name) JNIEXPORT void JNICALL Java_com_m2_client_GameActivity_##name

NATIVE(nativeKeyDown)(JNIEnv *env, jclass cls, jint key)
{
    sayInts(env, "engine: nativeKeyDown %d", key, 0);
}

NATIVE(nativeCommitText)(JNIEnv *env, jclass cls, jstring text)
{
    sayText(env, "engine: nativeCommitText", text, "");
}

NATIVE(nativeMenuAction)(JNIEnv *env, jclass cls, jint action)
{
    sayInts(env, "engine: nativeMenuAction %d", action, 0);
}

NATIVE(nativeRequestBackgroundDisconnect)(JNIEnv *env, jclass cls)
{
    say(env, "engine: nativeRequestBackgroundDisconnect");
}

NATIVE(nativeMicPermission)(JNIEnv *env, jclass cls, jboolean granted)
{
    say(env, granted ? "engine: nativeMicPermission true" : "engine: nativeMicPermission false");
}

NATIVE(nativeSoftKeyboardText)(JNIEnv *env, jclass cls, jint session, jstring text, jint cursor)
{
    char prefix[64], suffix[32];
    snprintf(prefix, sizeof prefix, "engine: nativeSoftKeyboardText %d", session);
    snprintf(suffix, sizeof suffix, " %d", cursor);
    sayText(env, prefix, text, suffix);
}

NATIVE(nativeSoftKeyboardAction)(JNIEnv *env, jclass cls, jint session)
{
    sayInts(env, "engine: nativeSoftKeyboardAction %d", session, 0);
}

NATIVE(nativeSoftKeyboardInsets)(JNIEnv *env, jclass cls, jint bottom, jint viewport)
{
    sayInts(env, "engine: nativeSoftKeyboardInsets %d %d", bottom, viewport);
}
