/*
 * Stand-in for the bank card terminal library D:\icbcmis\KeeperClient.dll (MisPosJwInf, used by
 * MisPosJwPay; the setting pos.mispayrob.dll may name another path), built as
 * "libD:\icbcmis\KeeperClient.dll.so", the name JNA looks up for it here. misposTrans takes the
 * fixed-width request (1475 bytes, no terminator: transaction type at 0, amount in fen at 6,
 * voucher number at 38) and writes the fixed-width reply MisPosJwPay reads: code "05" at 218
 * (declined) until a test calls standin_approve(1), then "00" with the amount, today's date and
 * time and a reference/trace number. The voucher query (type 16) answers the payment made under
 * that voucher number, or code "25" where there is none.
 */
#include "standin.h"

#define REQUEST_LENGTH 1375	/* the fields read here all lie before the free-text tail */
#define REPLY_LENGTH 2422

EXPORT int misposTrans(const char *request, char *reply)
{
	char type[3], voucher[7];
	field(request, REQUEST_LENGTH, 0, 2, type);
	field(request, REQUEST_LENGTH, 38, 6, voucher);
	memset(reply, ' ', REPLY_LENGTH);
	put(reply, 0, 2, type);
	if (!approved) {
		put(reply, 218, 2, "05");
		put(reply, 1506, 100, "交易被拒绝");
		return 0;
	}
	if (!strcmp(type, "16")) {
		if (!recall(voucher, reply)) {
			put(reply, 218, 2, "25");
			put(reply, 1506, 100, "MIS系统无此交易记录");
		}
		return 0;
	}
	counter++;
	put(reply, 2, 19, "622202******0001");	/* card */
	putnum(reply, 21, 12, number(request, REQUEST_LENGTH, 6, 12));
	put(reply, 45, 6, now("%H%M%S"));
	put(reply, 51, 8, now("%Y%m%d"));
	putnum(reply, 204, 8, counter);		/* reference */
	put(reply, 218, 2, "00");
	put(reply, 220, 15, "KEEP0001");		/* terminal */
	put(reply, 235, 12, "102100000001");	/* merchant */
	putnum(reply, 610, 6, counter);		/* trace */
	put(reply, 626, 40, "0102");			/* bank */
	put(reply, 666, 20, strcmp(type, "05") ? "退货" : "消费");
	put(reply, 1506, 100, "交易成功");
	put(reply, 2421, 1, "0");			/* channel: bank card */
	if (!strcmp(type, "05"))
		remember(voucher, reply, REPLY_LENGTH);
	return 0;
}
