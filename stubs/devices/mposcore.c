/*
 * Stand-in for the bank card terminal library D:\icbc\MposCore.dll (MisPosZjInf, used by
 * MisPosZjPay), built as "libD:\icbc\MposCore.dll.so", the name JNA looks up for it here.
 * DoICBCZJMisTranSTD1 takes a transaction code (1001 card sale, 1053 barcode sale, 1101 revoke,
 * 1102 card refund, 1054 barcode refund, AF16 confirmation of a serial number P1, 2024 query of a
 * barcode order I1) and the content "KEY=value,..." (amount in AMT1 or A1, in fen; MisPosZjPay
 * passes the content as the second argument) and writes the fixed-width reply MisPosZjPay reads:
 * code "05" (declined) until a test calls standin_approve(1), then "00" with the amount, today's
 * date and time, a reference number and, for barcodes, the payer's masked code and the channel's
 * order number. A confirmation or query answers the sale it names, or code "25" where there is
 * none. The other functions of the interface decline.
 */
#include "standin.h"

#define REPLY_LENGTH 190

/* The value of KEY= in the content, into dst (64 bytes). */
static char *value(const char *content, const char *key, char *dst)
{
	const char *at = strstr(content, key);
	size_t n = at ? strcspn(at + strlen(key), ",") : 0;
	snprintf(dst, 64, "%.*s", (int) (n < 63 ? n : 63), at ? at + strlen(key) : "");
	return dst;
}

EXPORT int DoICBCZJMisTranSTD1(const char *tranCode, const char *content, const char *key, const char *request,
		const char *codepage, char *reply)
{
	int barcode = !strcmp(tranCode, "1053") || !strcmp(tranCode, "1054");
	int sale = !strcmp(tranCode, "1001") || !strcmp(tranCode, "1053");
	char sn[64], amount[64], text[64];
	memset(reply, ' ', REPLY_LENGTH);
	if (!approved) {
		put(reply, 0, 2, "05");
		put(reply, 2, 138, "交易被拒绝");
		return 0;
	}
	if (!strcmp(tranCode, "AF16") || !strcmp(tranCode, "2024")) {
		if (!recall(value(content, !strcmp(tranCode, "AF16") ? "P1=" : "I1=", text), reply)) {
			put(reply, 0, 2, "25");
			put(reply, 2, 138, "原交易不存在");
		}
		return 0;
	}
	counter++;
	if (!*value(content, "AMT1=", amount))
		value(content, "A1=", amount);
	put(reply, 0, 2, "00");
	put(reply, 2, 19, barcode ? "1346********0001" : "622202******0001");
	put(reply, 21, 8, now("%Y%m%d"));
	put(reply, 29, 6, now("%H%M%S"));
	putnum(reply, 35, 6, counter);		/* trade number */
	put(reply, 41, 6, "000001");			/* batch */
	put(reply, 47, 6, now("%m%d"));		/* clearing date */
	putnum(reply, 53, 8, counter);		/* reference */
	put(reply, 61, 4, barcode ? "" : "2912");
	putnum(reply, 65, 12, atoll(amount));
	put(reply, 77, 15, "ZJ000001");		/* terminal */
	putnum(reply, 92, 6, counter);		/* authorisation */
	put(reply, 98, 2, "00");
	put(reply, 100, 20, barcode ? "微信支付" : "工商银行");
	put(reply, 120, 20, barcode ? "" : "借记卡");
	if (barcode) {
		snprintf(text, sizeof text, "4200%s%010ld", now("%Y%m%d"), counter);
		put(reply, 140, 50, text);
	}
	if (sale) {
		remember(value(content, "P1=", sn), reply, REPLY_LENGTH);
		if (barcode)
			remember(text, reply, REPLY_LENGTH);
	}
	return 0;
}

EXPORT const char *DoICBCZJMisTranSTD(const char *tranCode, const char *apiVersion, char *request, char *reply,
		char *errInfo)
{
	return "05";
}

EXPORT const char *DoICBCZJMisTranSTD_Multi(const char *tranCode, const char *apiVersion, const char *key,
		const char *request, const char *codepage, char *errInfo)
{
	return "05";
}

EXPORT int DoICBCZJMisTranSTD_Multi1(const char *tranCode, const char *apiVersion, const char *key,
		const char *request, const char *codepage, char *errInfo)
{
	return -1;
}
