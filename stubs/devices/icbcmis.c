/*
 * Stand-in for the bank card terminal library D:\icbcmis\ICBCMIS.dll (MisPosInf, used by MisPosPay),
 * built as "libD:\icbcmis\ICBCMIS.dll.so", the name JNA looks up for it here. BankTrans takes the
 * fixed-width request (transaction code at 16, amount in fen at 18) and writes the fixed-width reply
 * MisPosPay reads: code "05" (declined) until a test calls standin_approve(1), then "00" with the
 * amount, transaction code, today's date and time and a reference/trace number.
 */
#include "standin.h"

EXPORT int BankTrans(const char *request, char *reply)
{
	size_t len = strlen(request);
	char type[3];
	field(request, len, 16, 2, type);
	memset(reply, ' ', 321);
	if (!approved) {
		put(reply, 0, 2, "05");
		put(reply, 72, 100, "交易被拒绝");
		put(reply, 299, 2, type);
		return 0;
	}
	counter++;
	put(reply, 0, 2, "00");
	put(reply, 2, 20, "0102");			/* bank */
	put(reply, 22, 20, "622202******0001");	/* card */
	put(reply, 42, 4, "2912");			/* expiry */
	putnum(reply, 46, 8, counter);			/* reference */
	putnum(reply, 54, 6, counter);			/* trace */
	putnum(reply, 60, 12, number(request, len, 18, 12));
	put(reply, 72, 100, "交易成功");
	put(reply, 272, 12, "102100000001");	/* merchant */
	put(reply, 284, 15, "ICBC0001");		/* terminal */
	put(reply, 299, 2, type);
	putnum(reply, 301, 6, counter);		/* authorisation */
	put(reply, 307, 8, now("%Y%m%d"));
	put(reply, 315, 6, now("%H%M%S"));
	return 0;
}
