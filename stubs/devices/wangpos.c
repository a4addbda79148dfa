/*
 * Stand-in for the payment terminal library posLib\WangShouYinDll64.dll of the app folder
 * (WangPos.WangPosIntDll, used by WangPosPay). JNA opens that path as it is, so build.sh copies this
 * library into the app folder as the file "posLib\WangShouYinDll64.dll". Consume and Refund fill
 * the result structures WangPosPay reads: declined (errorCode 1, payStatus 0) until a test calls
 * standin_approve(1); then a payment is paid in full (payStatus 1) under a new cashier trade
 * number, and the refund of a trade number it paid returns that trade's amount (once).
 */
#include "standin.h"

struct consume_result {
	int errorCode;
	char message[128];
	char cashierTradeNo[32];
	int payStatus;
	int payType;
	int amount;
	int actualAmount;
	int discountPlatform;
	int discountChannel;
	char bank[256];
	char wxpay[256];
	char alipay[256];
};

struct refund_result {
	int errorCode;
	char message[128];
	char cashierTradeNo[32];
	int refundAmount;
};

EXPORT int Consume(int payType, int amount, const char *printNote, struct consume_result *result)
{
	memset(result, 0, sizeof *result);
	result->payType = payType;
	result->amount = amount;
	if (!approved) {
		result->errorCode = 1;
		strcpy(result->message, "交易被拒绝");
		return 0;
	}
	counter++;
	snprintf(result->cashierTradeNo, sizeof result->cashierTradeNo, "WP%.8s%06d", now("%Y%m%d"), (int) (counter % 1000000));
	strcpy(result->message, "支付成功");
	result->payStatus = 1;
	result->actualAmount = amount;
	remember(result->cashierTradeNo, (const char *) &amount, sizeof amount);
	return 0;
}

EXPORT int Refund(const char *no, const char *printNote, struct refund_result *result)
{
	int amount;
	char refunded[40];
	memset(result, 0, sizeof *result);
	snprintf(result->cashierTradeNo, sizeof result->cashierTradeNo, "%s", no);
	if (!approved) {
		result->errorCode = 1;
		strcpy(result->message, "交易被拒绝");
		return 0;
	}
	snprintf(refunded, sizeof refunded, "R%.31s", no);
	if (!recall(no, (char *) &amount)) {
		result->errorCode = 2;
		strcpy(result->message, "原交易不存在");
	} else if (recall(refunded, (char *) &amount)) {
		result->errorCode = 3;
		strcpy(result->message, "原交易已退款");
	} else {
		remember(refunded, (const char *) &amount, sizeof amount);
		result->refundAmount = amount;
		strcpy(result->message, "退款成功");
	}
	return 0;
}
