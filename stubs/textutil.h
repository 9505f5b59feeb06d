/*
 * Helpers shared by the stand-ins in stubs/: base64 through OpenSSL's libcrypto, and a UTF-8 check
 * so that no bytes that are not valid UTF-8 reach NewStringUTF.
 */
#ifndef STUBS_TEXTUTIL_H
#define STUBS_TEXTUTIL_H

#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>

/* base64 of n bytes; the caller frees the result */
static inline char *b64_encode(const unsigned char *in, int n)
{
	char *out = (char *)malloc(4 * ((n + 2) / 3) + 1);
	if (out) EVP_EncodeBlock((unsigned char *)out, in, n);
	return out;
}

/* decodes base64 text into a new buffer and its length; NULL when it is not base64 */
static inline unsigned char *b64_decode(const char *in, int *n)
{
	int len = (int)strlen(in), pad = 0;
	unsigned char *out;
	if (len % 4 != 0) return NULL;
	out = (unsigned char *)malloc(len / 4 * 3 + 1);
	if (!out) return NULL;
	*n = EVP_DecodeBlock(out, (const unsigned char *)in, len);
	if (*n < 0) { free(out); return NULL; }
	if (len > 0 && in[len - 1] == '=') pad++;
	if (len > 1 && in[len - 2] == '=') pad++;
	*n -= pad;
	return out;
}

/* 1 when the n bytes are well-formed modified UTF-8 (no NUL byte, no 4-byte form), as NewStringUTF takes them */
static inline int utf8_valid(const unsigned char *s, int n)
{
	int i = 0, j, k;
	while (i < n) {
		unsigned c = s[i];
		k = c < 0x80 ? 0 : (c & 0xE0) == 0xC0 ? 1 : (c & 0xF0) == 0xE0 ? 2 : -1;
		if (c == 0 || k < 0 || i + k >= n) return 0;
		for (j = 1; j <= k; j++)
			if ((s[i + j] & 0xC0) != 0x80) return 0;
		i += k + 1;
	}
	return 1;
}

#endif
