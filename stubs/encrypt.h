/*
 * Interface of the stand-in for the vendor's encrypt library (libencrypt.so), used by the JNI stand-ins
 * libEncryptJNI.so and libFnAuthCliJNI.so. Texts in, base64 out; a decryption that cannot succeed gives NULL.
 * Every result is the caller's to free.
 */
#ifndef STUBS_ENCRYPT_H
#define STUBS_ENCRYPT_H

char *aes_encrypt_text(const char *key, const char *text);
char *aes_decrypt_text(const char *key, const char *b64);
char *rc5_encrypt_text(const char *key, int type, const char *text);
char *rc5_decrypt_text(const char *key, int type, const char *b64);

#endif
