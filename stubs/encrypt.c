/*
 * Stand-in for the vendor's encrypt library (libencrypt.so), which cannot be had here; no key of the vendor's
 * is known, so it is a plain, honest replacement:
 * - AES: AES-256-GCM under the SHA-256 of the key text, a random IV before the text and the tag after it.
 * - RC5: RC5-32/12 (not in Debian's OpenSSL, so written here) in ECB mode with PKCS#7 padding, keyed with
 *   the key's bytes followed by the type, so that a text made under one type does not come back under another.
 * Results are base64.
 */
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <openssl/sha.h>
#include "encrypt.h"
#include "textutil.h"

#define IV_LEN 12
#define TAG_LEN 16
#define RC5_ROUNDS 12
#define RC5_TABLE (2 * RC5_ROUNDS + 2)

/* the decrypted bytes as a text, or NULL when they are not valid UTF-8 */
static char *as_text(unsigned char *bytes, int n)
{
	if (!utf8_valid(bytes, n)) {
		free(bytes);
		return NULL;
	}
	bytes[n] = 0;
	return (char *)bytes;
}

static char *aes(int enc, const char *key, const unsigned char *in, int n)
{
	unsigned char k[SHA256_DIGEST_LENGTH], *out = malloc(n + IV_LEN + TAG_LEN + 1);
	const unsigned char *iv = enc ? out : in;
	int len = 0, fin = 0, ok;
	EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
	SHA256((const unsigned char *)key, strlen(key), k);
	if (enc) {
		ok = RAND_bytes(out, IV_LEN) == 1 && EVP_EncryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, k, iv) == 1
			&& EVP_EncryptUpdate(ctx, out + IV_LEN, &len, in, n) == 1 && EVP_EncryptFinal_ex(ctx, out + IV_LEN + len, &fin) == 1
			&& EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, TAG_LEN, out + IV_LEN + len + fin) == 1;
		len += IV_LEN + fin + TAG_LEN;
	} else {
		ok = n >= IV_LEN + TAG_LEN && EVP_DecryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, k, iv) == 1
			&& EVP_DecryptUpdate(ctx, out, &len, in + IV_LEN, n - IV_LEN - TAG_LEN) == 1
			&& EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, TAG_LEN, (void *)(in + n - TAG_LEN)) == 1
			&& EVP_DecryptFinal_ex(ctx, out + len, &fin) == 1;
		len += fin;
	}
	EVP_CIPHER_CTX_free(ctx);
	if (!ok) {
		free(out);
		return NULL;
	}
	if (enc) {
		char *b64 = b64_encode(out, len);
		free(out);
		return b64;
	}
	return as_text(out, len);
}

char *aes_encrypt_text(const char *key, const char *text)
{
	return aes(1, key, (const unsigned char *)text, strlen(text));
}

char *aes_decrypt_text(const char *key, const char *b64)
{
	int n;
	unsigned char *in = b64_decode(b64, &n);
	char *text = in ? aes(0, key, in, n) : NULL;
	free(in);
	return text;
}

#define ROTL(x, y) (((x) << ((y) & 31)) | ((x) >> ((32 - ((y) & 31)) & 31)))
#define ROTR(x, y) (((x) >> ((y) & 31)) | ((x) << ((32 - ((y) & 31)) & 31)))

static void rc5_setup(uint32_t *s, const char *key, int type)
{
	uint32_t l[64] = {0}, a = 0, b = 0;
	int len = strlen(key) > 254 ? 254 : (int)strlen(key), c, i, j, k;
	for (i = 0; i < len; i++)
		l[i / 4] |= (uint32_t)(unsigned char)key[i] << (8 * (i % 4));
	l[len / 4] |= (uint32_t)(unsigned char)type << (8 * (len % 4));
	c = len / 4 + 1;
	s[0] = 0xB7E15163;
	for (i = 1; i < RC5_TABLE; i++)
		s[i] = s[i - 1] + 0x9E3779B9;
	for (k = i = j = 0; k < 3 * (RC5_TABLE > c ? RC5_TABLE : c); k++, i = (i + 1) % RC5_TABLE, j = (j + 1) % c) {
		a = s[i] = ROTL(s[i] + a + b, 3);
		b = l[j] = ROTL(l[j] + a + b, a + b);
	}
}

static uint32_t word(const unsigned char *p)
{
	return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24;
}

static void put_word(unsigned char *p, uint32_t w)
{
	p[0] = w;
	p[1] = w >> 8;
	p[2] = w >> 16;
	p[3] = w >> 24;
}

static void rc5_block(const uint32_t *s, int enc, unsigned char *p)
{
	uint32_t a = word(p), b = word(p + 4);
	int i;
	if (enc) {
		a += s[0];
		b += s[1];
		for (i = 1; i <= RC5_ROUNDS; i++) {
			a = ROTL(a ^ b, b) + s[2 * i];
			b = ROTL(b ^ a, a) + s[2 * i + 1];
		}
	} else {
		for (i = RC5_ROUNDS; i >= 1; i--) {
			b = ROTR(b - s[2 * i + 1], a) ^ a;
			a = ROTR(a - s[2 * i], b) ^ b;
		}
		b -= s[1];
		a -= s[0];
	}
	put_word(p, a);
	put_word(p + 4, b);
}

char *rc5_encrypt_text(const char *key, int type, const char *text)
{
	uint32_t s[RC5_TABLE];
	int n = strlen(text), pad = 8 - n % 8, i;
	unsigned char *buf = malloc(n + pad);
	char *b64;
	memcpy(buf, text, n);
	memset(buf + n, pad, pad);
	rc5_setup(s, key, type);
	for (i = 0; i < n + pad; i += 8)
		rc5_block(s, 1, buf + i);
	b64 = b64_encode(buf, n + pad);
	free(buf);
	return b64;
}

char *rc5_decrypt_text(const char *key, int type, const char *b64)
{
	uint32_t s[RC5_TABLE];
	int n = 0, pad, i;
	unsigned char *buf = b64_decode(b64, &n);
	if (!buf || n == 0 || n % 8 != 0) {
		free(buf);
		return NULL;
	}
	rc5_setup(s, key, type);
	for (i = 0; i < n; i += 8)
		rc5_block(s, 0, buf + i);
	pad = buf[n - 1];
	for (i = 1; i <= pad && pad <= 8; i++)
		if (buf[n - i] != pad)
			pad = 0;
	if (pad < 1 || pad > 8) {
		free(buf);
		return NULL;
	}
	return as_text(buf, n - pad);
}
