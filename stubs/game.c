/*
 * Stand-in for the engine's native library "game": Helper's native methods print one line each
 * with their arguments.
 */
#include <jni.h>
#include <stdio.h>

/* Prints the label and the string (or null), then releases it. */
static void put(JNIEnv *env, const char *label, jstring s)
{
	const char *chars = s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
	printf(" %s=%s", label, chars == NULL ? "null" : chars);
	if (chars != NULL)
		(*env)->ReleaseStringUTFChars(env, s, chars);
}

JNIEXPORT void JNICALL Java_com_evnolin_klrzc_dk_Helper_init(JNIEnv *env, jobject self, jstring ip, jint port,
	jstring imei, jint version, jint resCode, jstring model, jstring versionName)
{
	printf("game: init");
	put(env, "ip", ip);
	printf(" port=%d", port);
	put(env, "imei", imei);
	printf(" version=%d resCode=%d", version, resCode);
	put(env, "model", model);
	put(env, "versionName", versionName);
	printf("\n");
	fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_evnolin_klrzc_dk_Helper_doLogin(JNIEnv *env, jobject self, jstring uId,
	jstring uName, jint platformId)
{
	printf("game: doLogin");
	put(env, "uId", uId);
	put(env, "uName", uName);
	printf(" platformId=%d\n", platformId);
	fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_evnolin_klrzc_dk_Helper_restart(JNIEnv *env, jobject self)
{
	printf("game: restart\n");
	fflush(stdout);
}
