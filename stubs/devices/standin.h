/*
 * Shared by the device stand-ins in stubs/devices (small C libraries in place of the card terminal
 * and card reader libraries the program loads through JNA; built by stubs/devices/build.sh): the
 * approve switch and helpers for the fixed-width requests and replies. Text is compiled to GBK
 * (-fexec-charset=GBK), the encoding the program decodes the replies with.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define EXPORT __attribute__((visibility("default")))

/* 0 until a test's own call sets it: every transaction is declined. */
static int approved;
/* Numbers the approved transactions (trace, reference and serial numbers). */
static long counter __attribute__((unused));

/* The approved transactions a query can name, by the number it names them with, with their reply. */
#define LEDGER 128
#define REPLY 2422
static struct {
	char key[64];
	int length;
	char reply[REPLY];
} ledger[LEDGER] __attribute__((unused));
static int trades __attribute__((unused));

/* Sets the device to approve (1) or decline (0) what follows: called by a test, or from the start
 * through standin.DeviceStandins.approve. */
EXPORT void standin_approve(int on)
{
	approved = on;
}

/* Writes text left-aligned into out[at, at+width), padded with spaces, cut at width. */
static inline void put(char *out, int at, int width, const char *text)
{
	size_t n = strlen(text);
	memset(out + at, ' ', width);
	memcpy(out + at, text, n < (size_t) width ? n : (size_t) width);
}

/* Writes value zero-padded to width into out[at, at+width). */
static inline void putnum(char *out, int at, int width, long long value)
{
	char text[32];
	snprintf(text, sizeof text, "%0*lld", width, value);
	put(out, at, width, text);
}

/* The field in[at, at+width) of a request of length len, without surrounding spaces, into dst
 * (width + 1 bytes); "" where the request is shorter. */
static inline char *field(const char *in, size_t len, int at, int width, char *dst)
{
	int n = len > (size_t) at ? (int) (len - at < (size_t) width ? len - at : (size_t) width) : 0;
	memcpy(dst, in + at, n);
	dst[n] = 0;
	while (n > 0 && dst[n - 1] == ' ')
		dst[--n] = 0;
	return dst + strspn(dst, " ");
}

/* The field in[at, at+width) as a number (0 where blank). */
static inline long long number(const char *in, size_t len, int at, int width)
{
	char text[64];
	return atoll(field(in, len, at, width < 63 ? width : 63, text));
}

/* Keeps the reply of an approved transaction under key. */
static inline void remember(const char *key, const char *reply, int length)
{
	if (trades < LEDGER) {
		snprintf(ledger[trades].key, sizeof ledger[trades].key, "%s", key);
		ledger[trades].length = length;
		memcpy(ledger[trades].reply, reply, length);
		trades++;
	}
}

/* Writes the reply of the transaction kept under key into reply; 0 where none is kept. */
static inline int recall(const char *key, char *reply)
{
	int i;
	for (i = 0; i < trades; i++) {
		if (!strcmp(ledger[i].key, key)) {
			memcpy(reply, ledger[i].reply, ledger[i].length);
			return 1;
		}
	}
	return 0;
}

/* The current time formatted with strftime. */
static inline const char *now(const char *format)
{
	static char text[32];
	time_t t = time(NULL);
	strftime(text, sizeof text, format, localtime(&t));
	return text;
}
