/* Text across JNI for the C stand-ins: Java strings in as UTF-8, results out, NULL as "". */
#ifndef STUBS_JNITEXT_H
#define STUBS_JNITEXT_H

#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* a copy of the string's UTF-8 text ("" for null); the caller frees it */
static inline char *text_of(JNIEnv *env, jstring s)
{
	const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	char *copy = strdup(c ? c : "");
	if (c) (*env)->ReleaseStringUTFChars(env, s, c);
	return copy;
}

/* a Java string of a result ("" for NULL), which is freed */
static inline jstring take_text(JNIEnv *env, char *result)
{
	jstring s = (*env)->NewStringUTF(env, result ? result : "");
	free(result);
	return s;
}

#endif
