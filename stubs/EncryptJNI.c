/*
 * Stand-in for the vendor's EncryptJNI library (com.fennovik.kcbp.util.EncryptJNI), which cannot be had here.
 * The JNI wrapper over the encrypt stand-in (encrypt.c): the AES key comes from the encryptor id. Only the
 * natives that the project calls are here.
 */
#include <stdio.h>
#include "encrypt.h"
#include "jnitext.h"

static char *id_key(jlong id)
{
	char *key = malloc(32);
	snprintf(key, 32, "%lld", (long long)id);
	return key;
}

static jstring by_id(JNIEnv *env, int enc, jlong id, jstring text)
{
	char *key = id_key(id), *in = text_of(env, text);
	char *out = enc ? aes_encrypt_text(key, in) : aes_decrypt_text(key, in);
	free(key);
	free(in);
	return take_text(env, out);
}

static jstring by_key(JNIEnv *env, int enc, jstring key, jint type, jstring text)
{
	char *k = text_of(env, key), *in = text_of(env, text);
	char *out = *k == 0 ? NULL : enc ? rc5_encrypt_text(k, type, in) : rc5_decrypt_text(k, type, in);
	free(k);
	free(in);
	return take_text(env, out);
}

JNIEXPORT jstring JNICALL Java_com_fennovik_kcbp_util_EncryptJNI_AESEncrypt1(JNIEnv *env, jobject self, jlong id, jstring text)
{
	return by_id(env, 1, id, text);
}

JNIEXPORT jstring JNICALL Java_com_fennovik_kcbp_util_EncryptJNI_AESDecrypt1(JNIEnv *env, jobject self, jlong id, jstring text)
{
	return by_id(env, 0, id, text);
}

JNIEXPORT jstring JNICALL Java_com_fennovik_kcbp_util_EncryptJNI_RC5Encrypt(JNIEnv *env, jobject self, jstring key, jint type,
		jstring text)
{
	return by_key(env, 1, key, type, text);
}

JNIEXPORT jstring JNICALL Java_com_fennovik_kcbp_util_EncryptJNI_RC5Decrypt(JNIEnv *env, jobject self, jstring key, jint type,
		jstring text)
{
	return by_key(env, 0, key, type, text);
}
