/*
 * Stand-in for the bank card terminal library D:\gmc\posinf.dll (YLPosInf), built as
 * "libD:\gmc\posinf.dll.so", the name JNA looks up for it here. Three callers load it, each with
 * the request and reply layout of its own terminal, told apart by the request:
 *   YLPOSpay    card kind (00/01 card, 02 QR) then 16 spaces, operation at 18 (00 sale, 01 revoke,
 *               02 refund, 04 query of the trace number at 52), amount in fen at 20;
 *   YLPOSpaySD  16 spaces, type at 16 (000/035 sale, 001/002/036/037 refund, 004 query of the
 *               transaction number at 31), amount at 19;
 *   YLPosPayGZ  code at 0 (0400 card sale, 0200 QR sale, 0001/0002 refund, 0004/0216 query of the
 *               transaction number at 16), amount at 4.
 * bankall writes the reply its caller reads: code "05" (declined) until a test calls
 * standin_approve(1), then "00" with the amount, today's date and time, trace and reference
 * numbers and, for QR payments, the channel's order number. A query answers the transaction it
 * names (by trace number, or by the number its caller makes of date, reference and trace), or code
 * "25" where there is none.
 */
#include "standin.h"

static void channel_order(char *reply, int at, int width)
{
	char text[64];
	snprintf(text, sizeof text, "4200%s%010ld", now("%Y%m%d"), counter);
	put(reply, at, width, text);
}

static void ylpospay(const char *request, size_t len, char *reply)
{
	int qr = request[1] == '2';
	char op[3], key[16];
	field(request, len, 18, 2, op);
	memset(reply, ' ', 564);
	if (!approved) {
		put(reply, 0, 2, "05");
		put(reply, 44, 40, "交易被拒绝");
		put(reply, 513, 51, "1交易被拒绝");
		return;
	}
	if (!strcmp(op, "04")) {
		snprintf(key, sizeof key, "YL%.6s", len > 52 ? request + 52 : "");
		if (!recall(key, reply)) {
			put(reply, 0, 2, "25");
			put(reply, 44, 40, "原交易不存在");
			put(reply, 513, 51, "1原交易不存在");
		}
		return;
	}
	counter++;
	put(reply, 0, 2, "00");
	put(reply, 2, 4, "0102");			/* bank */
	put(reply, 6, 20, qr ? "" : "622202******0001");
	putnum(reply, 26, 6, counter);		/* trace */
	putnum(reply, 32, 12, number(request, len, 20, 12));
	put(reply, 44, 40, "交易成功");
	put(reply, 84, 15, "898110000000001");	/* merchant */
	put(reply, 99, 8, "YL000001");		/* terminal */
	put(reply, 107, 6, "000001");		/* batch */
	put(reply, 113, 10, now("%m%d%H%M%S"));
	putnum(reply, 123, 12, counter);		/* reference */
	putnum(reply, 135, 6, counter);		/* authorisation */
	put(reply, 141, 4, now("%m%d"));		/* clearing date */
	putnum(reply, 148, 12, 0);			/* discount */
	put(reply, 160, 2, qr ? "" : "01");
	put(reply, 362, 50, qr ? "微信" : "");
	put(reply, 512, 1, qr ? "2" : "1");
	put(reply, 513, 51, "0交易成功");
	snprintf(key, sizeof key, "YL%06ld", counter);
	remember(key, reply, 564);
}

static void ylpospaysd(const char *request, size_t len, char *reply)
{
	char type[4], key[64];
	int qr = field(request, len, 16, 3, type)[1] == '3', i;
	memset(reply, ' ', 592);
	if (!approved) {
		put(reply, 0, 2, "05");
		put(reply, 44, 40, "交易被拒绝");
		return;
	}
	if (!strcmp(type, "004")) {
		for (i = 0; i < trades; i++) {
			if (!strncmp(ledger[i].key, "SD", 2) && len > 31 && !strncmp(request + 31, ledger[i].key + 2, strlen(ledger[i].key) - 2)) {
				memcpy(reply, ledger[i].reply, ledger[i].length);
				return;
			}
		}
		put(reply, 0, 2, "25");
		put(reply, 44, 40, "原交易不存在");
		return;
	}
	counter++;
	put(reply, 0, 2, "00");
	put(reply, 2, 4, "0102");
	put(reply, 6, 20, qr ? "" : "622202******0001");
	putnum(reply, 26, 6, counter);
	putnum(reply, 32, 12, number(request, len, 19, 12));
	put(reply, 44, 40, "交易成功");
	put(reply, 84, 15, "898110000000001");
	put(reply, 99, 8, "SD000001");
	put(reply, 107, 6, "000001");
	put(reply, 113, 10, now("%m%d%H%M%S"));
	putnum(reply, 123, 12, counter);		/* reference (the reply's field is 15 wide) */
	put(reply, 144, 4, now("%m%d"));
	putnum(reply, 166, 12, number(request, len, 19, 12));
	putnum(reply, 178, 12, 0);
	put(reply, 190, 2, qr ? "" : "01");
	put(reply, 342, 16, qr ? "扫码消费" : "消费");
	if (qr)
		channel_order(reply, 358, 30);
	putnum(reply, 568, 12, 0);
	putnum(reply, 580, 12, 0);
	snprintf(key, sizeof key, "SD%.8s%012ld   %06ld", now("%Y%m%d"), counter, counter);
	remember(key, reply, 592);
}

static void ylpospaygz(const char *request, size_t len, char *reply)
{
	char code[5], no[33], key[64];
	int qr = !strcmp(field(request, len, 0, 4, code), "0200") || !strcmp(code, "0216");
	memset(reply, ' ', 607);
	if (!approved) {
		put(reply, 0, 2, "05");
		put(reply, 48, 40, "交易被拒绝");
		put(reply, 556, 51, "1交易被拒绝");
		return;
	}
	if (!strcmp(code, "0004") || !strcmp(code, "0216")) {
		snprintf(key, sizeof key, "GZ%s", field(request, len, 16, 32, no));
		if (!recall(key, reply)) {
			put(reply, 0, 2, "25");
			put(reply, 48, 40, "原交易不存在");
			put(reply, 556, 51, "1原交易不存在");
		}
		return;
	}
	counter++;
	put(reply, 0, 2, "00");
	put(reply, 2, 8, "01020000");
	put(reply, 10, 20, qr ? "" : "622202******0001");
	putnum(reply, 30, 6, counter);
	putnum(reply, 36, 12, number(request, len, 4, 12));
	put(reply, 48, 40, "交易成功");
	put(reply, 88, 15, "898110000000001");
	put(reply, 103, 8, "GZ000001");
	put(reply, 111, 6, "000001");
	put(reply, 117, 10, now("%m%d%H%M%S"));
	putnum(reply, 127, 12, counter);
	putnum(reply, 139, 6, counter);
	put(reply, 145, 4, now("%m%d"));
	putnum(reply, 152, 12, number(request, len, 4, 12));
	putnum(reply, 164, 12, 0);
	putnum(reply, 176, 12, 0);
	putnum(reply, 188, 12, 0);
	put(reply, 200, 2, qr ? "" : "01");
	put(reply, 405, 50, qr ? "微信" : "");
	if (qr)
		channel_order(reply, 455, 50);
	put(reply, 555, 1, qr ? "2" : "1");
	put(reply, 556, 51, "0交易成功");
	snprintf(key, sizeof key, "GZ%.8s%012ld%06ld", now("%Y%m%d"), counter, counter);
	remember(key, reply, 607);
}

EXPORT int bankall(const char *request, char *reply)
{
	size_t len = strlen(request);
	if (request[0] == ' ')
		ylpospaysd(request, len, reply);
	else if (len > 18 && strspn(request + 2, " ") >= 16)
		ylpospay(request, len, reply);
	else
		ylpospaygz(request, len, reply);
	return 0;
}
