/*
 * Stand-in for the vendor's FnAuthCli library and its JNI wrapper (com.fennovik.kcas.client.FnAuthCli), which
 * cannot be had here: random digits, RSA (PKCS#1 v1.5) under a key pair made once per process, and the password
 * info: the password AES-encrypted under the password key (encrypt.c), '#', an HMAC-SHA256 made with the MAC key.
 * Only the natives that the project calls are here.
 */
#include <pthread.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include "encrypt.h"
#include "jnitext.h"
#include "textutil.h"

static pthread_mutex_t key_lock = PTHREAD_MUTEX_INITIALIZER;
static EVP_PKEY *rsa_key;
static int rsa_bits;

JNIEXPORT jstring JNICALL Java_com_fennovik_kcas_client_FnAuthCli_fnCreateRandomNo(JNIEnv *env, jobject self, jint n)
{
	char *digits = malloc(n > 0 ? n + 1 : 1);
	int i = 0;
	unsigned char b;
	while (i < n && RAND_bytes(&b, 1) == 1)
		if (b < 250)
			digits[i++] = '0' + b % 10;
	digits[i] = 0;
	return take_text(env, digits);
}

JNIEXPORT jstring JNICALL Java_com_fennovik_kcas_client_FnAuthCli_fnRsaEncrypt(JNIEnv *env, jobject self, jint bits,
		jstring source, jint base64)
{
	char *text = text_of(env, source), *out = NULL;
	unsigned char *enc = NULL;
	size_t len = 0;
	EVP_PKEY_CTX *ctx = NULL;
	pthread_mutex_lock(&key_lock);
	if (!rsa_key || rsa_bits != bits) {
		EVP_PKEY_free(rsa_key);
		rsa_key = EVP_RSA_gen(bits);
		rsa_bits = bits;
	}
	if (rsa_key && (ctx = EVP_PKEY_CTX_new(rsa_key, NULL)) && EVP_PKEY_encrypt_init(ctx) == 1
			&& EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) == 1
			&& EVP_PKEY_encrypt(ctx, NULL, &len, (unsigned char *)text, strlen(text)) == 1
			&& (enc = malloc(len)) && EVP_PKEY_encrypt(ctx, enc, &len, (unsigned char *)text, strlen(text)) == 1)
		out = b64_encode(enc, (int)len);
	pthread_mutex_unlock(&key_lock);
	EVP_PKEY_CTX_free(ctx);
	free(enc);
	free(text);
	return take_text(env, out);
}

JNIEXPORT jstring JNICALL Java_com_fennovik_kcas_client_FnAuthCli_fnEncryptPswInfo(JNIEnv *env, jobject self, jint type,
		jstring psw, jstring macKey, jstring pswKey)
{
	char *p = text_of(env, psw), *mk = text_of(env, macKey), *pk = text_of(env, pswKey);
	char *cipher = aes_encrypt_text(pk, p), *mac, *out = NULL;
	unsigned char md[EVP_MAX_MD_SIZE];
	unsigned int mdlen = 0;
	if (cipher && HMAC(EVP_sha256(), mk, strlen(mk), (unsigned char *)cipher, strlen(cipher), md, &mdlen)
			&& (mac = b64_encode(md, mdlen))) {
		out = malloc(strlen(cipher) + strlen(mac) + 2);
		strcat(strcat(strcpy(out, cipher), "#"), mac);
		free(mac);
	}
	free(cipher);
	free(p);
	free(mk);
	free(pk);
	return take_text(env, out);
}

JNIEXPORT jstring JNICALL Java_com_fennovik_kcas_client_FnAuthCli_fnAesDecrypt(JNIEnv *env, jobject self, jint type,
		jstring encrypted, jstring key)
{
	char *text = text_of(env, encrypted), *k = text_of(env, key), *hash = strchr(text, '#'), *out;
	if (hash)
		*hash = 0;
	out = aes_decrypt_text(k, text);
	free(text);
	free(k);
	return take_text(env, out);
}
