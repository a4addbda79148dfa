/*
 * Stand-in for the card reader library mwrf32.dll of the program's folder (InterRfCardDll, used by
 * RfCardUtils). JNA opens that path as it is, so build.sh copies this library beside the program's
 * classes as "mwrf32.dll". The reader answers; until a test calls standin_approve(1) no card lies
 * on it (rf_card answers 1), then one card does: serial 8E193C5A, sector key FFFFFFFFFFFF, block 8
 * holding 10010000000000010000000000000000 (hex).
 */
#include "standin.h"

static const unsigned char SERIAL[4] = { 0x5A, 0x3C, 0x19, 0x8E };
static const unsigned char KEY[6] = { 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF };
static const unsigned char BLOCK8[16] = { 0x10, 0x01, 0, 0, 0, 0, 0, 0x01 };

static unsigned char loaded[16][6];	/* the keys loaded, by sector */
static int authenticated = -1;		/* the sector authenticated, -1 for none */

EXPORT int rf_init(short port, long baudrate)
{
	return 1;
}

EXPORT short rf_beep(int icdev, int msec)
{
	return 0;
}

EXPORT short rf_card(int icdev, short mode, unsigned char *snr)
{
	authenticated = -1;
	if (!approved)
		return 1;
	memcpy(snr, SERIAL, sizeof SERIAL);
	return 0;
}

EXPORT short rf_select(int icdev, long snr, unsigned char *size)
{
	if (!approved)
		return 1;
	size[0] = 8;	/* 1K card */
	return 0;
}

EXPORT short rf_load_key(int icdev, short type, short secnr, unsigned char *key)
{
	if (secnr < 0 || secnr > 15)
		return 1;
	memcpy(loaded[secnr], key, 6);
	return 0;
}

EXPORT short rf_authentication(int icdev, short mode, short secnr)
{
	if (!approved || secnr < 0 || secnr > 15 || memcmp(loaded[secnr], KEY, 6))
		return 1;
	authenticated = secnr;
	return 0;
}

EXPORT short rf_read(int icdev, short adr, unsigned char *data)
{
	if (!approved || adr / 4 != authenticated)
		return 1;
	memset(data, 0, 16);
	if (adr == 8)
		memcpy(data, BLOCK8, 16);
	return 0;
}

EXPORT short rf_exit(int icdev)
{
	return 0;
}

/* Bytes a[0, length) to 2 * length hex digits in b. */
EXPORT short hex_a(unsigned char *a, unsigned char *b, short length)
{
	static const char digits[] = "0123456789ABCDEF";
	int i;
	for (i = 0; i < length; i++) {
		b[2 * i] = digits[a[i] >> 4];
		b[2 * i + 1] = digits[a[i] & 15];
	}
	return 0;
}

/* Hex digits a[0, length) to length / 2 bytes in b. */
EXPORT short a_hex(unsigned char *a, unsigned char *b, short length)
{
	int i;
	unsigned int byte;
	for (i = 0; i + 1 < length; i += 2) {
		if (sscanf((char *) a + i, "%2x", &byte) != 1)
			return 1;
		b[i / 2] = (unsigned char) byte;
	}
	return 0;
}
