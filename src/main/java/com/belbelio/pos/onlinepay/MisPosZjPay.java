/*
 * Runs sale, refund and status-query transactions on a card/barcode terminal reached through a
 * native call, and returns each outcome as a string map. Each public entry point turns the
 * caller's payMap into a MisTransactionParam, which holds a transaction code and comma-joined
 * key=value content. handle sends that to the terminal, and resultParse decodes the fixed-width
 * reply. setTrxId then packs identifiers into a pipe-joined trxid, which refundInit and
 * payQueryInit later split back by position, so the field order must stay in step across these
 * methods. scanPay and refund write a fresh "sn" into payMap before the init step reads it.
 */
package com.belbelio.pos.onlinepay;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.pos.onlinepay.utils.SequenceCacheUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class MisPosZjPay {


    private static Logger LOG = LogManager.getLogger(YLPOSpaySD.class);

    public static Map<String, String> scanPay(Map<String, String> payMap) {
        Map<String, String> payResult = new HashMap<>();
        try {
            String sn = SequenceCacheUtils.instance.getSequence();
            payMap.put("sn", sn);
            MisTransactionParam param = scanPayInit(payMap);
             // The terminal reply always replaces the empty map created above, so later puts act
             // on the decoded result.
             payResult = handle(param.getTransactionId().getCode(), param.getBusinessContent(), "scanpay");
            if (payResult.get("trxstatus").equals("ERR")) {
                String errMsg = payResult.get("errmsg");
                payResult.put("trxstatus", "P999999");
                payResult.put("retcode","P999999");
                payResult.put("errmsg", " 交易失败:" + errMsg);
            }
            // resultParse never fills reqsn, so in practice the request's reqsn is echoed back.
            if (StringUtils.isNullOrEmpty(payResult.get("reqsn"))) {
                payResult.put("reqsn", payMap.get("reqsn"));
            }
            setTrxId(payMap, payResult);
            LOG.error(payResult.get("trxid"));
            return payResult;
        } catch (Exception e) {
            LOG.error("支付失败:", e);
            payResult.put("trxstatus", "P999999");
            payResult.put("retcode","P999999");
            payResult.put("errmsg", e.getMessage());
            return payResult;
        } catch (Throwable e) {
            LOG.error(e.getMessage());
            payResult.put("trxstatus", "P999999");
            payResult.put("retcode","P999999");
            payResult.put("errmsg", "加载D:\\icbc\\MposCore.dll失败，请把icbc目录拷贝到本机D:盘 " );
            return payResult;
        }
    }

    public static Map<String, String> refund(Map<String, String> payMap) {
        Map<String, String> payResult = new HashMap<>();
        try {
            payMap.put("sn", SequenceCacheUtils.instance.getSequence());
            MisTransactionParam param = refundInit(payMap);
            payResult = handle(param.getTransactionId().getCode(), param.getBusinessContent(), "refund");
            // Any status other than "0000" blanks the trace, time and reference fields and returns
            // before setTrxId, so a failed refund gets no trxid.
            if (!payResult.get("trxstatus").equals("0000")) {
                payResult.put("trace", "");
                payResult.put("fintime", "");
                payResult.put("refdata", "");
                String errMsg = payResult.get("errmsg");
                payResult.put("errmsg", " 退款失败:" + errMsg);
                return payResult;
            }
            if (StringUtils.isNullOrEmpty(payResult.get("reqsn"))) {
                payResult.put("reqsn", payMap.get("reqsn"));
            }
            setTrxId(payMap, payResult);
            return payResult;
        } catch (Exception e) {
            LOG.error("发起退款失败:", e);
            payResult.put("trxstatus", "P999999");
            payResult.put("retcode","P999999");
            payResult.put("errmsg", e.getMessage());
            return payResult;
        } catch (Throwable e) {
            LOG.error(e.getMessage());
            payResult.put("trxstatus", "P999999");
            payResult.put("retcode","P999999");
            payResult.put("errmsg", "加载D:\\icbc\\MposCore.dll失败，请把icbc目录拷贝到本机D:盘 " );
            return payResult;
        }

    }


    public static Map<String, String> payQuery(Map<String, String> payMap) throws Exception {
        Map<String, String> payResult = new HashMap<>();
        payResult.put("trxstatus", "P999997");
        payResult.put("errmsg", "请与顾客确认是否支付成功，如确认已成功请在ERP系统内修复单据");
        payResult.put("retcode", "P999998");
        try {
            MisTransactionParam param = payQueryInit(payMap);
            payResult = handle(param.getTransactionId().getCode(), param.getBusinessContent(), "payQuery");
            // reqsn is copied from the request unconditionally, even when the reply is a success.
            payResult.put("reqsn",payMap.get("reqsn"));
           if(!payResult.get("trxstatus").equals("0000")){
               String errMsg = payResult.get("errmsg");
               payResult.put("errmsg", " 查询失败:" + errMsg);
           }
            setTrxId(payMap,payResult);
        } catch (Exception e) {
            LOG.error("订单查询失败:", e);
            payResult.put("trxstatus", "Q999999");
            payResult.put("retcode","Q999999");
            payResult.put("errmsg", e.getMessage());
            return payResult;
        } catch (Throwable e) {
            LOG.error(e.getMessage());
            payResult.put("trxstatus", "Q999999");
            payResult.put("retcode", "Q999999");
            payResult.put("errmsg", "加载工行MIS支付功能失败，请联系管理员");
            return payResult;
        }
        LOG.error("支付查询返回结果:{}", JSON.toJSONString(payResult));
        return payResult;
    }

    /**
     * The transaction code and content string handed to handle; both are filled by one of the
     * *Init methods.
     */
    public static class MisTransactionParam {
        private TransactionIdEnum transactionId;
        private String businessContent;


        public TransactionIdEnum getTransactionId() {
            return this.transactionId;
        }

        public String getBusinessContent() {
            return this.businessContent;
        }

        public void setTransactionId(TransactionIdEnum transactionId) {
            this.transactionId = transactionId;
        }

        public void setBusinessContent(String businessContent) {
            this.businessContent = businessContent;
        }


        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof MisTransactionParam)) return false;
            MisTransactionParam other = (MisTransactionParam) o;
            if (!other.canEqual(this)) return false;
            Object this$transactionId = getTransactionId(), other$transactionId = other.getTransactionId();
            if (this$transactionId == null ? other$transactionId != null : !this$transactionId.equals(other$transactionId))
                return false;
            Object this$businessContent = getBusinessContent(), other$businessContent = other.getBusinessContent();
            return !(this$businessContent == null ? other$businessContent != null : !this$businessContent.equals(other$businessContent));
        }

        /**
         * equals checks this from both sides, so a subclass that overrides canEqual can refuse
         * equality with this base type and keep equals symmetric.
         */
        protected boolean canEqual(Object other) {
            return other instanceof MisTransactionParam;
        }

        /**
         * Null members contribute 43 and each step multiplies by 59, so two params with the same
         * id and content hash alike.
         */
        public int hashCode() {
            int PRIME = 59;
            int result = 1;
            Object $transactionId = getTransactionId();
            result = result * PRIME + (($transactionId == null) ? 43 : $transactionId.hashCode());
            Object $businessContent = getBusinessContent();
            return result * PRIME + (($businessContent == null) ? 43 : $businessContent.hashCode());
        }

        public String toString() {
            return "MisPosZjPay.MisTransactionParam(transactionId=" + getTransactionId() + ", businessContent=" + getBusinessContent() + ")";
        }

        public MisTransactionParam(TransactionIdEnum transactionId, String businessContent) {
            this.transactionId = transactionId;
            this.businessContent = businessContent;
        }


        public MisTransactionParam() {
        }
    }

    /**
     * getCode supplies the transaction id sent to the terminal; the description is only a readable
     * label.
     */
    public enum TransactionIdEnum {
        BANK_CARD_CONSUME("1001", "消费"),
        BANK_CARD_REVOKE("1101", "撤销"),
        BANK_CARD_REFUND("1102", "退货"),
        BAR_CODE_CONSUME("1053", "二维码消费"),
        BAR_CODE_REFUND("1054", "二维码退货"),
        BAR_CORD_QUERY("2024", "二维码查询"),
        CONSUME_CONFIRM("AF16","交易确认");

        TransactionIdEnum(String code, String description) {
            this.code = code;
            this.description = description;
        }

        private final String code;
        private final String description;

        public String getCode() {
            return this.code;
        }

        public String getDescription() {
            return this.description;
        }
    }

    private static MisTransactionParam scanPayInit(Map<String, String> payMap) throws Exception {
        MisTransactionParam misPayParam = new MisTransactionParam();
        String payWay = payMap.get("payWay");
        String reqsn = payMap.get("reqsn");
        String authCode = payMap.get("authcode");
        String trxAmount = payMap.get("trxamt");
        String sn = payMap.get("sn");
        // The amount is checked only for presence; Integer.parseInt below rejects non-integers and
        // values beyond int range.
        if (StringUtils.isNullOrEmpty(trxAmount)) {
            throw new Exception("金额不能为空");
        }
        String content = "";
        // A payWay containing "bank" in any case selects a card sale, and anything else, including
        // null, selects a barcode sale.
        if (!StringUtils.isNullOrEmpty(payWay) && payWay.toLowerCase().indexOf("bank") != -1) {
            misPayParam.setTransactionId(TransactionIdEnum.BANK_CARD_CONSUME);
            // The amount is zero-padded to 12 digits, e.g. trxamt "1500" with sn "S1" gives
            // "AMT1=000000001500,P1=S1".
            content = content + "AMT1="+String.format("%012d",Integer.parseInt(trxAmount));
            content = content + ",P1=" + sn;
        } else {
            //刷条码
            misPayParam.setTransactionId(TransactionIdEnum.BAR_CODE_CONSUME);
            // Barcode sales send the same padded amount under the key A1 instead of AMT1.
            content = content + "A1=" + String.format("%012d",Integer.parseInt(trxAmount)) + ",P1=" + sn;
        }
        misPayParam.setBusinessContent(content);
        LOG.error("scanpayInit=[" + JSON.toJSONString(misPayParam) + "]");
        return misPayParam;
    }

    private static MisTransactionParam refundInit(Map<String, String> payMap) throws Exception {
        MisTransactionParam param = new MisTransactionParam();
        String payWay = payMap.get("payWay");
        String trxAmt = payMap.get("trxamt");
        String oldTrxId = payMap.get("oldtrxid");
        String isAllRefundGoods = payMap.get("isAllRefundGoods");
        String refundSn = payMap.get("sn");
        LOG.error("退款请求参数：{}", JSON.toJSONString(payMap));
        if(StringUtils.isNullOrEmpty(oldTrxId)){
            throw new Exception("商户订单号不能为空");
        }
        // oldtrxid is the trxid built by setTrxId: sn|refdata|posNo|date for card payments and
        // sn|chnltrxid|last4|date for barcode payments.
        String [] split = oldTrxId.split("\\|");
        if (!StringUtils.isNullOrEmpty(payWay) && payWay.toLowerCase().indexOf("bank") != -1) {
            //刷卡
            String paySn = split[0];
            String referenceNo = split[1];
            String posNo = split[2];
            String originalDate = split[3];
            // A full return on the same day as the original card payment voids it (revoke, no
            // amount); any other case is a refund that carries the amount and terminal number.
            if (originalDate.startsWith(Global.getDate()) && "true".equals(isAllRefundGoods)) {
                param.setTransactionId(TransactionIdEnum.BANK_CARD_REVOKE);
                param.setBusinessContent(new StringJoiner(",")
                        .add("I1=" + referenceNo)
                        .add("I2=" + originalDate)
                        .add("P1=" + refundSn).toString());
            }else {
                param.setTransactionId(TransactionIdEnum.BANK_CARD_REFUND);
                StringBuilder sb = new StringBuilder();
                sb.append("AMT1=").append(String.format("%012d",Integer.parseInt(trxAmt)));
                param.setBusinessContent(new StringJoiner(",")
                        .add("AMT1="+String.format("%012d",Integer.parseInt(trxAmt)))
                        .add("I1=" + referenceNo)
                        .add("I2=" + originalDate)
                        .add("I3=" + posNo)
                        .add("P1=" + refundSn).toString());
            }

        }else {
            //刷条码
            String sn = split[0];
            String barCodeOrderNo = split[1];
            LOG.error("barCodeOrderNo=============>" + barCodeOrderNo);
            String cardNo = "";
            // The third segment is optional here; without it, I2 is sent empty.
            if (split.length > 2) {
                cardNo = split[2];
            }
            LOG.error("cardNo=============>" + cardNo);
            param.setTransactionId(TransactionIdEnum.BAR_CODE_REFUND);
            param.setBusinessContent(new StringJoiner(",").
                    add("I1="+barCodeOrderNo)
                    .add("I2="+cardNo)
                    .add("A1="+String.format("%012d",Integer.parseInt(trxAmt)))
                    .add("P1="+refundSn).toString());
        }
        LOG.error("refundInit=[" + JSON.toJSONString(param) + "]");
        return param;
    }

    private static MisTransactionParam payQueryInit(Map<String, String> payMap) throws Exception {
        MisTransactionParam param = new MisTransactionParam();
        String payWay = payMap.get("payWay");
        String reqsn = payMap.get("reqsn");
        String oldtrxid = payMap.get("oldtrxid");

        if(StringUtils.isNullOrEmpty(oldtrxid)){
            throw new Exception("商户订单号错误");
        }
        String[] split = oldtrxid.split("\\|");
        String sn = split[0];
        // The date is always the last segment, whatever the segment count.
        String payDate = split[split.length-1];
        // A same-day payment is confirmed by its sequence number, and sn is put back into payMap
        // so setTrxId rebuilds the trxid with the original sn.
        if (Global.getDate().equals(payDate)){
            //查询流水确认
            param.setTransactionId(TransactionIdEnum.CONSUME_CONFIRM);
            param.setBusinessContent("P1="+sn);
            payMap.put("sn",sn);
        }else {
            // Earlier card payments are rejected here, and only barcode payments reach the
            // order-number query.
            if (!StringUtils.isNullOrEmpty(payWay) && payWay.toLowerCase().indexOf("bank") != -1) {
                throw new Exception("工行刷卡不支持查询");
            }
            String barOrderNo = split[1];
            param.setTransactionId(TransactionIdEnum.BAR_CORD_QUERY);
            param.setBusinessContent("I1="+barOrderNo);
            // The stored last-four segment replaces authcode, so setTrxId can still build the card
            // suffix when the reply has no bankCardNo.
            payMap.put("authcode",split[2]);
        }

        LOG.error("payQueryInit=[" + JSON.toJSONString(param) + "]");
        return param;
    }

    /**
     * pos结果解析公共方法
     */
    private static Map<String, String> resultParse(byte[] response, String operator) throws UnsupportedEncodingException {
        Map<String, String> payResult = new HashMap<>();
        byte[] data = response;
        // The reply is treated as GBK text, and its first two bytes are the result code, where
        // "00" means success.
        LOG.error("resultParse=" + new String(response, "GBK"));
        if (StringUtils.isNullOrEmpty(new String(data))) {
            payResult.put("trxstatus", "P999999");
            payResult.put("retcode", "P999999");
            payResult.put("errmsg", "刷卡机调用返回为空");
            return payResult;
        }
        //返回结果码 00 成功
        String retCode = MisPosPay.getStr(data, 0, 2);
        if (retCode.equals("00")) {
            payResult.put("trxstatus", "0000");
            payResult.put("retCode", "SUCCESS");
            // Success fields sit at fixed offsets given as (offset, length): card number 2..20,
            // then date at 21 (8), time 29 (6), trade no 35 (6), batch 41 (6) and so on, each
            // starting where the previous one ends.
            payResult.put("bankCardNo", MisPosPay.getStr(data, 2, 19));//银行卡号
            LOG.error("bankCardNo=" + payResult.get("bankCardNo"));

            payResult.put("findDate", MisPosPay.getStr(data, 21, 8));
            LOG.error("findDate=[" + payResult.get("findDate") + "]");

            payResult.put("fintime",  MisPosPay.getStr(data, 29, 6));
            LOG.error("fintime=[" + payResult.get("fintime") + "]");
            payResult.put("tradeNo",MisPosPay.getStr(data, 35, 6));
            LOG.error("tradeNo=[" + payResult.get("tradeNo") + "]");
            payResult.put("batchNo",MisPosPay.getStr(data, 41, 6));//交易批次号
            LOG.error("batchNo=[" + payResult.get("batchNo") + "]");
            payResult.put("clearTime",MisPosPay.getStr(data, 47, 6));

            LOG.error("clearTime=" + payResult.get("clearTime") );

            String refData = MisPosPay.getStr(data, 53, 8);
            payResult.put("refdata", refData);
            LOG.error("refdata=[" + payResult.get("refdata") + "]");
            String expireDate = MisPosPay.getStr(data, 61, 4);
            payResult.put("expireDate", expireDate);

            LOG.error("expireDate=[" + payResult.get("expireDate") + "]");
            payResult.put("payMoney", MisPosPay.getStr(data, 65, 12));
            LOG.error("payMoney=[" + payResult.get("payMoney") + "]");

            payResult.put("posNo", MisPosPay.getStr(data, 77, 15));
            LOG.error("posNo=[" + payResult.get("posNo") + "]");

            payResult.put("applyNo", MisPosPay.getStr(data, 92, 6));
            LOG.error("applyNo=" + payResult.get("applyNo"));
            payResult.put("fqNum", MisPosPay.getStr(data, 98, 2));
            LOG.error("fqNum=" + payResult.get("fqNum"));
            payResult.put("bankName", MisPosPay.getStr(data, 100, 20));
            LOG.error("bankName=" + payResult.get("bankName"));
            payResult.put("cardType", MisPosPay.getStr(data, 120, 20));
            LOG.error("cardType=" + payResult.get("cardType"));

            // 140 = 100 + 20 + 20, so the channel id begins right after the card-type field.
            payResult.put("chnltrxid", MisPosPay.getStr(data, 140, 50));
            LOG.error("chnltrxid=" + payResult.get("chnltrxid"));

        } else {

            payResult.put("retCode", "FAILED");
            payResult.put("trxstatus","P999999");
            // On failure the message spans bytes 2..139 (138 bytes), which leaves chnltrxid at the
            // same offset 140 as in the success layout.
            payResult.put("errmsg", MisPosPay.getStr(data, 2, 138));
            LOG.error("errmsg=" + payResult.get("errmsg"));
            payResult.put("chnltrxid", MisPosPay.getStr(data, 140, 50));
            LOG.error("chnltrxid=" + payResult.get("chnltrxid"));
        }
        LOG.error("trxstatus=" + payResult.get("trxstatus"));
        LOG.error("payResult return==" + JSON.toJSON(payResult));
        return payResult;
    }


    /**
     * 调用刷卡机方法，返回解析结果
     */
    private static Map<String,String> handle(String id, String preInput, String operator) throws UnsupportedEncodingException {
        // The 2500-byte buffer is filled by the native call, and every offset resultParse reads
        // lies within it (the last field ends at byte 189).
        byte[] response = new byte[2500];
        MisPosZjInf.MisPosZjInfDll.Instance.DoICBCZJMisTranSTD1(id, preInput, "", "", "", response);
        LOG.error("\n****************************返回报文**********************************");
        LOG.error("resultParse="+new String(response,"GBK"));
        Map<String, String> payRet = resultParse(response,operator);

        return payRet;
    }

    /**
     * The trxid written here must keep the segment order that refundInit and payQueryInit split
     * on.
     */
    private static void setTrxId(Map<String,String> payMap, Map<String,String> payResult){
        String payWay = payMap.get("payWay");
        String sn = payMap.get("sn");
        if (!StringUtils.isNullOrEmpty(payWay) && payWay.toLowerCase().indexOf("bank") != -1) {
            //刷卡
            String findDate = payResult.getOrDefault("findDate","");
            String refData = payResult.getOrDefault("refdata","");
            String posNo = payResult.getOrDefault("posNo","");
            // Missing reply fields become empty segments, so the card trxid always has four
            // pipe-separated parts, e.g. "S1|12345678|T01|20240101".
            String trxId = new StringJoiner("|").add(sn)
                    .add(refData)
                    .add(posNo)
                    .add(findDate)
                    .toString();
            payResult.put("trxid",trxId);
            // If no channel id came back, the trxid stands in for it.
            if(StringUtils.isNullOrEmpty(payResult.get("chnltrxid"))){
                payResult.put("chnltrxid",trxId);
            }
        }else {
            //刷条码
            String cardNo = payResult.get("bankCardNo");
            if (!StringUtils.isNullOrEmpty(cardNo)) {
                // Only the last four characters are kept, so the value must be at least four
                // characters long.
                cardNo = cardNo.substring(cardNo.length() - 4);
            }else {
                String authCode= payMap.get("authcode");
                cardNo = authCode.substring(authCode.length() - 4);
            }
            String payDate = payResult.getOrDefault("findDate","");
            if(StringUtils.isNullOrEmpty(payDate)){
                // With no date in the reply, today's date is used, which keeps the last segment
                // present for payQueryInit.
                payDate = Global.getDate();
            }
            // Example: sn "S1", chnltrxid "C9" and card "...1234" give "S1|C9|1234|" followed by
            // the date.
            String trxId = new StringJoiner("|").add(sn)
                    .add(payResult.get("chnltrxid"))
                    .add(cardNo)
                    .add(payDate)
                    .toString();

            payResult.put("trxid",trxId);
        }
    }

}
