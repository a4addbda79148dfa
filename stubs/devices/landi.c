/*
 * Stand-in for the bank card terminal library D:\landiccb\MisPos.dll (LandiPosInf, used by
 * LandiPosPay), built as "libD:\landiccb\MisPos.dll.so", the name JNA looks up for it here.
 * BankTrans takes the fixed-width request (transaction type at 16: 00 card sale, 01 revoke, 02 card
 * refund, 04 card query, 60 QR sale, 62 QR refund, 66 QR query; amount in fen at 18) and writes the
 * fixed-width reply LandiPosPay reads: code "05" (declined) until a test calls standin_approve(1),
 * then "00" with the amount, today's date and time, reference and serial numbers, a channel serial
 * in the reserved field and, for QR payments, the channel's order number. A query (04, 66) answers
 * the sale its TransNo (date, reference and serial number) names, or code "25" where there is none.
 */
#include "standin.h"

#define REPLY_LENGTH 824

EXPORT int BankTrans(const char *request, char *reply)
{
	size_t len = strlen(request);
	char type[3], text[64], no[27];
	int qr = *field(request, len, 16, 2, type) == '6';
	memset(reply, ' ', REPLY_LENGTH);
	put(reply, 227, 2, type);
	if (!approved) {
		put(reply, 0, 2, "05");
		put(reply, 127, 50, "交易被拒绝");
		return 0;
	}
	if (!strcmp(type, "04") || !strcmp(type, "66")) {
		if (!recall(field(request, len, 30, 26, no), reply)) {
			put(reply, 0, 2, "25");
			put(reply, 127, 50, "原交易不存在");
		}
		return 0;
	}
	counter++;
	put(reply, 0, 2, "00");
	put(reply, 2, 4, "0105");			/* bank */
	put(reply, 6, 30, qr ? "" : "621700******0001");
	put(reply, 36, 4, qr ? "" : "2912");
	putnum(reply, 40, 12, number(request, len, 18, 12));
	putnum(reply, 52, 6, counter);		/* serial */
	putnum(reply, 58, 12, counter);		/* reference */
	putnum(reply, 70, 6, counter);		/* authorisation */
	put(reply, 76, 6, "000001");			/* batch */
	put(reply, 82, 8, now("%Y%m%d"));
	put(reply, 90, 6, now("%H%M%S"));
	put(reply, 96, 15, "105100000000001");	/* merchant */
	put(reply, 111, 8, "LD000001");		/* terminal */
	put(reply, 127, 50, "交易成功");
	snprintf(text, sizeof text, "CCB%s%012ld", now("%Y%m%d"), counter);
	put(reply, 177, 50, text);			/* channel serial */
	put(reply, 230, 2, qr ? "02" : "01");		/* channel */
	put(reply, 235, 1, "1");			/* order paid */
	putnum(reply, 236, 12, number(request, len, 18, 12));
	if (qr) {
		snprintf(text, sizeof text, "4200%s%010ld", now("%Y%m%d"), counter);
		put(reply, 724, 100, text);
	}
	if (!strcmp(type, "00") || !strcmp(type, "60")) {
		snprintf(no, sizeof no, "%.8s%012ld%06ld", now("%Y%m%d"), counter, counter);
		remember(no, reply, REPLY_LENGTH);
	}
	return 0;
}
