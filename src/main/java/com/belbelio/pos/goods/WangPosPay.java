/*
 * Bridges goods checkout to a Wang POS terminal through a native library, offering a consume (pay)
 * call and a refund call. Each call passes a by-reference result structure to the native function.
 * A negative return code means the terminal could not be reached. Otherwise the structure's byte
 * fields are decoded as GBK into a plain result object. Every outcome, including exceptions and
 * native load errors, comes back as a JSON string built by `JsonResultFactory`, so callers never
 * see an exception.
 */
package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.utils.ComsumePos;
import com.belbelio.common.utils.RefundPos;
import com.belbelio.common.utils.WangPos;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;

import java.io.UnsupportedEncodingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WangPosPay {

  /**
   * The logger is registered under `WangPos`, so messages from this class appear under that
   * logger's name.
   */
  private static Logger LOG = LogManager.getLogger(WangPos.class);

  /**
   * 商品收银pos支付(IntDll.dll)
   *
   * @param payType 支付方式
   * @param amount 支付金额（单位：分）
   * @param printNote 打印小票内容
   */
  public static String posConsume(int payType, int amount, String printNote) {

    try {
      int posConsumeResult = -1;
      WangPos.WangPosIntDll.ConsumeResult.ByReference consumeResult =
          new WangPos.WangPosIntDll.ConsumeResult.ByReference();

      // The amount is in fen, so 1250 charges 12.50 yuan. A non-negative return only shows the
      // call reached the terminal; `payStatus` and `errorCode` are not checked here, so a success
      // JSON can still carry a declined payment.
      posConsumeResult = WangPos.WangPosIntDll.Instance.Consume(payType, amount, printNote, consumeResult);
      if (posConsumeResult < 0) {
        return JSON.toJSONString(JsonResultFactory.error("连接旺POS失败,请查看是否旺POS应用启动成功"));
      }

      ComsumePos ComsumePos = CoverConsumeResultObject(consumeResult);

      return JSON.toJSONString(JsonResultFactory.success("连接成功, 请查看支付结果", ComsumePos));

    } catch (Exception e) {
      LOG.error(e.getMessage());

      return JSON.toJSONString(JsonResultFactory.error("连接旺POS支付失败,请查看是否旺POS的交易记录,确认支付结果"));
    } catch (Throwable e2) {
      LOG.error(e2.getMessage());

      return JSON.toJSONString(JsonResultFactory.error("连接旺POS支付失败,DLL加载失败"));
    }
  }

  /** 退款 IntDll.dll */
  public static String posRefund(String cashierTradeNo, String printNote) {

    try {
      int posRefundResult = -1;
      WangPos.WangPosIntDll.RefundResult.ByReference refundResult = new WangPos.WangPosIntDll.RefundResult.ByReference();

      // As with payment, a non-negative code only means the terminal answered; the refund outcome
      // must be read from the returned `errorCode` and `message`.
      posRefundResult = WangPos.WangPosIntDll.Instance.Refund(cashierTradeNo, printNote, refundResult);
      if (posRefundResult < 0) {
        return JSON.toJSONString(JsonResultFactory.error("连接旺POS失败,请查看是否旺POS应用启动成功"));
      }

      RefundPos refundPos = CoverRefundResultObject(refundResult);

      return JSON.toJSONString(JsonResultFactory.success("连接成功, 请查看支付结果", refundPos));

    } catch (Exception e) {
      LOG.error(e.getMessage());

      return JSON.toJSONString(JsonResultFactory.error("连接旺POS支付失败,请查看是否旺POS的交易记录,确认支付结果"));
    } catch (Throwable e2) {
      LOG.error(e2.getMessage());

      return JSON.toJSONString(JsonResultFactory.error("连接旺POS支付失败,DLL加载失败"));
    }
  }

  /** 重置结构返回的字符串编码 */
  private static ComsumePos CoverConsumeResultObject(
      WangPos.WangPosIntDll.ConsumeResult.ByReference consumeResult)
      throws UnsupportedEncodingException {
    // Native text fields arrive as byte arrays, and each one is decoded as GBK. Numeric fields
    // such as amounts, pay type and discounts are copied without conversion.
    ComsumePos comsumePos = new ComsumePos();

    comsumePos.setErrorCode(consumeResult.errorCode);
    comsumePos.setMessage(new String(consumeResult.message, "GBK"));
    comsumePos.setActualAmount(consumeResult.actualAmount);
    comsumePos.setAmount(consumeResult.amount);
    comsumePos.setAlipay(new String(consumeResult.alipay, "GBK"));
    comsumePos.setBank(new String(consumeResult.bank, "GBK"));
    comsumePos.setWxpay(new String(consumeResult.wxpay, "GBK"));
    comsumePos.setPayStatus(consumeResult.payStatus);
    comsumePos.setPayType(consumeResult.payType);
    comsumePos.setCashierTradeNo(new String(consumeResult.cashierTradeNo, "GBK"));
    comsumePos.setDiscountPlatform(consumeResult.discountPlatform);
    comsumePos.setDiscountChannel(consumeResult.discountChannel);

    return comsumePos;
  }

  /** 重置结构返回的字符串编码 */
  private static RefundPos CoverRefundResultObject(
      WangPos.WangPosIntDll.RefundResult.ByReference refundResult)
      throws UnsupportedEncodingException {
    // The refund result is converted the same way: trade number and message are decoded from GBK
    // bytes, while the error code and refunded amount are copied as is.
    RefundPos refundPos = new RefundPos();

    refundPos.setCashierTradeNo(new String(refundResult.cashierTradeNo, "GBK"));
    refundPos.setErrorCode(refundResult.errorCode);
    refundPos.setMessage(new String(refundResult.message, "GBK"));
    refundPos.setRefundAmount(refundResult.refundAmount);

    return refundPos;
  }
}
