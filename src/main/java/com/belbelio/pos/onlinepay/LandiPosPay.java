/*
 * Drives a card and QR payment terminal through a native library call for payment, refund and
 * status query. Each public entry point passes the caller's string map to bankTrans, together with
 * a builder that turns the map into a BankTransData. bankTrans serializes that object with
 * buildBankTransData into one fixed-width text packet. It then calls
 * LandiPosInf.LandiPosInfDll.Instance.BankTrans with a 1024-byte response buffer and decodes the
 * reply by byte offset in parseResponse. Every outcome, including thrown errors, comes back as a
 * map whose "trxstatus" is "0000" on success and a P99999x code otherwise.
 */
package com.belbelio.pos.onlinepay;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.utils.PosUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import lombok.Data;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.modelmapper.internal.util.Assert;

/**
 * 新联POS
 * 刷卡支付、正扫、退款、交易查询等流程
 */
public  class LandiPosPay {

    /**定义日志变量、添加日志功能**/
    public static Logger LOG = LogManager.getLogger(LandiPosPay.class) ;

    /**
     * 刷卡被扫支付
     * @param payMap 支付配置信息
     */
    public static Map<String, String> scanPay(Map<String, String> payMap){
        // The builder is applied only inside bankTrans's try block, so a missing amount rejected
        // by scanPayInit comes back as a P999999 result rather than an exception.
        Map<String, String> payResult = bankTrans(payMap, LandiPosPay::scanPayInit);

        return payResult;
    }

    /**
     * Refunds take the same device round trip as payments; refundInit chooses between void, card
     * return and wallet return from payWay and the original transaction id.
     */
    public static Map<String, String> refund(Map<String, String> payMap){
        return bankTrans(payMap, LandiPosPay::refundInit);
    }

    /**
     * 订单状态查询
     */
    public static Map<String, String> payQuery(Map<String, String> payMap){
        String payWay = payMap.get("payWay");
        // Any payWay containing "bank" in any letter case, for example "BankCard", counts as a
        // card transaction; the builders and bankTrans repeat the same test.
        boolean isBank = StringUtils.isNotBlank(payWay) && payWay.toLowerCase().contains("bank");
        if (isBank) {
            //银行卡交易不支持查询，只有微信支付宝交易走查询
            Map<String, String> payResult = new HashMap<>();
            // Card queries never reach the device; the fixed P999997 status with P999998 retcode
            // lets callers tell this case apart from the P999999 used for device and parse
            // failures.
            payResult.put("trxstatus", "P999997");
            payResult.put("errmsg", "刷卡交易不支持查询");
            payResult.put("retcode", "P999998");
            return payResult;
        }
        return bankTrans(payMap, LandiPosPay::payQueryInit);
    }

    /**
     * Builds a sale: card sales use type 00 and everything else uses type 60. The request sequence
     * is left-padded with zeros to 30 characters, so "123" becomes 27 zeros followed by "123". The
     * scanned authcode travels in the Rsv field and defaults to empty.
     */
    private static BankTransData scanPayInit(Map<String, String> payMap) {
        BankTransData bankTransData = new BankTransData();

        String payWay = payMap.get("payWay");
        String requestSn = MapUtils.getString(payMap, "reqsn", "");
        requestSn = StringUtils.leftPad(requestSn, 30, "0");
        String authCode = MapUtils.getString(payMap, "authcode", "");//扫码付款时，authcode
        String amount = payMap.get("trxamt");
        // A blank trxamt throws here; the amount must later parse as an int number of fen in
        // buildBankTransData.
        Assert.isTrue(StringUtils.isNotBlank(amount), "金额不能为空");

        String transType;
        boolean isBank = StringUtils.isNotBlank(payWay) && payWay.toLowerCase().contains("bank");
        if (isBank) {
            transType = "00"; //“00”-消费（正扫）
        } else {
            transType = "60"; //“60”-微信、支付宝、QQ支付
        }

        bankTransData.setTransType(transType);
        bankTransData.setTransAmount(amount);
        bankTransData.setRsv(authCode);
        bankTransData.setOrderNo(requestSn);

        return bankTransData;
    }

    /**
     * Builds a refund packet. oldtrxid is mandatory and goes into TransNo. When trxamt is absent
     * the amount defaults to "0", which buildBankTransData encodes as twelve zeros.
     */
    private static BankTransData refundInit(Map<String, String> payMap) {
        LOG.error("退款参数：{}", JSON.toJSONString(payMap));
        BankTransData bankTransData = new BankTransData();

        String payWay = MapUtils.getString(payMap, "payWay");
        String requestSn = MapUtils.getString(payMap, "reqsn", "");
        requestSn = StringUtils.leftPad(requestSn, 30, "0");
        String refundAmount = MapUtils.getString(payMap, "trxamt", "0");
        String oldTrxId = MapUtils.getString(payMap, "oldtrxid");
        String isAllRefundGoods = MapUtils.getString(payMap, "isAllRefundGoods");
        boolean isBank = StringUtils.isNotBlank(payWay) && payWay.toLowerCase().contains("bank");

        Assert.isTrue(StringUtils.isNotBlank(oldTrxId), "商户订单号不能为空");

        String transType;
        if(isBank) {
            //银行卡的需要上送“chnltrxid”字段
            if (oldTrxId.startsWith(Global.getDate()) && "true".equals(isAllRefundGoods)) {
                transType = "01"; //“01”-撤销（订单当天且全额退货）
            } else {
                transType = "02"; //“02”-退货（刷卡和正扫）
            }
            // Card refunds carry the original channel id in Rsv, matching what bankTrans stores as
            // chnltrxid for successful card replies. If oldchnltrxid is absent the field becomes
            // null, buildBankTransData's length() call throws, and the caller gets a P999999
            // result.
            String oldChnlTrxid = MapUtils.getString(payMap, "oldchnltrxid");
            bankTransData.setRsv(oldChnlTrxid);
        } else {
            //微信支付宝
            transType = "62"; //“62”-退货（微信、支付宝、QQ支付）
            //上送原单交易流水号（30位，前面补0）
            String origSalesNo = MapUtils.getString(payMap, "originalSalesId", "");
            // Wallet refunds identify the original sale by originalSalesId, zero-padded to 30
            // characters with the same width and padding as reqsn.
            origSalesNo = StringUtils.leftPad(origSalesNo, 30, "0");
            bankTransData.setRsv(origSalesNo);
        }

        bankTransData.setTransType(transType);
        bankTransData.setTransAmount(refundAmount);
        bankTransData.setTransNo(oldTrxId);
        bankTransData.setOrderNo(requestSn);
        return bankTransData;
    }

    /**
     * Builds a status query with type 04 for cards or 66 otherwise; payQuery answers card queries
     * itself, so from there only 66 reaches this point. The padded request sequence goes into both
     * Rsv and OrderNo, and oldtrxid (default empty) goes into TransNo.
     */
    private static BankTransData payQueryInit(Map<String, String> payMap) {
        BankTransData bankTransData = new BankTransData();

        String payWay = MapUtils.getString(payMap, "payWay");
        String requestSn = MapUtils.getString(payMap, "reqsn", "");
        requestSn = StringUtils.leftPad(requestSn, 30, "0");
        String oldTrxId = MapUtils.getString(payMap, "oldtrxid", "");

        boolean isBank = StringUtils.isNotBlank(payWay) && payWay.toLowerCase().contains("bank");
        String transType = isBank?"04":"66"; //“04”-银行卡交易查询，“66”-微信支付宝交易查询

        bankTransData.setTransType(transType);
        bankTransData.setTransNo(oldTrxId);
        bankTransData.setRsv(requestSn);
        bankTransData.setOrderNo(requestSn);
        return bankTransData;
    }

    /**
     * 新联POS刷卡支付功能
     * @param payMap 支付参数配置信息
     */
    private static Map<String,String> bankTrans(Map<String,String> payMap, Function<Map<String, String>, BankTransData> supplier) {
        Map<String, String> payResult = new HashMap<>();
        // The try opens before the builder runs, so builder assertions, a non-numeric amount and
        // native call failures all end up as result maps.
        try{
            String payWay = MapUtils.getString(payMap, "payWay");
            boolean isBank = StringUtils.isNotBlank(payWay) && payWay.toLowerCase().contains("bank");

            BankTransData bankTransData = supplier.apply(payMap);
            String request = buildBankTransData(bankTransData);

            LOG.error("request=["+request+"]");
            // This buffer is filled by the native call; parseResponse reads fields up to offset
            // 824 of it.
            byte[] response = new byte[1024];
            int iResult = LandiPosInf.LandiPosInfDll.Instance.BankTrans(request, response); /**调用dll刷卡**/
            // A negative return means the device call itself failed, and the code is appended to
            // errmsg, for example "刷卡机调用错误:-3".
            if (iResult < 0) {
                payResult.put("trxstatus", "P999999");
                payResult.put("retcode", "P999999");
                payResult.put("errmsg", "刷卡机调用错误:" + iResult);
                return payResult;
            }else {
                payResult = parseResponse(response);
                if(payResult.get("trxstatus").equals("0000")){
                    // parseResponse never sets "reqsn", so on success the caller's original reqsn
                    // is always copied back.
                    if (StringUtils.isBlank(payResult.get("reqsn"))) {
                        payResult.put("reqsn", payMap.get("reqsn"));
                    }
                    // For card transactions, the chnltrxid built from the date, reference and
                    // serial slices is replaced by the 50-byte rsv slice of the reply.
                    if (isBank) {
                       //银行卡的返回保留域作为渠道流水号
                        payResult.put("chnltrxid", payResult.get("rsv"));
                    }
                 return payResult;
                }else return payResult;
            }

        }catch (Exception e) {
            // This branch covers builder assertions, a NumberFormatException from a non-numeric
            // amount and failures while parsing; the exception message becomes errmsg.
            LOG.error(e.getMessage());
            payResult.put("trxstatus", "P999999");
            payResult.put("retcode", "P999999");
            payResult.put("errmsg", e.getMessage());
            return payResult;
        }catch (Throwable e){
            // Any throwable that is not an Exception, such as an Error raised when the native
            // library cannot be loaded or linked, is reported with a fixed message naming the DLL
            // path.
            LOG.error( "加载建行DLL失败：",e);
            payResult.put("trxstatus", "P999999");
            payResult.put("retcode", "P999999");
            payResult.put("errmsg", "加载D:\\landiccb\\MisPos.dll失败，请把landiccb目录拷贝到本机D:盘 ");
            return payResult;
        }

    }


    /**
     * 构造POS交易网络数据包
     *  * POS编号 PosId(8)
     *  * 操作员号 OperatorId（8）
     *  * 交易类型 TransType（2）
     *  * 交易金额 TransAmount（12）--单位为分
     *  * 商户订单号 TransNo（26）
     *  * 批次号 BatchNo（6）
     *  * 授权号 AuthCode（6）
     *  * POS号 TerminalNo（8）
     *  * 分期数 FqNum（2）
     *  * 服务费率 ServiceNum（2）
     *  * 商品编号 GoodsNo（12）
     *  * 二磁道 Trk2（37）
     *  * 三磁道 Trk3（104）
     *  * LRC校验值 Lrc（3）
     *  * 保留域 Rsv1（20）
     *  * 优惠活动号 Prefer（50）
     *  * 保留域 Rsv（300）
     *  * 商户自定义 OrderNo（30）
     *  * POS加密之后的卡号 PosEncryptCardNo（32）
     *  * POS加密之后的有效期 PosEncryptExpire（16）
     *  * 子APPID Sub_appid（32）
     */
    public static String buildBankTransData(BankTransData bankTransData){
        // Appends the fields in the fixed order listed above. Each addSpace call receives the
        // value and the field width minus the value's length, so no BankTransData field may be
        // null. The amount is zero-padded to 12 digits, so "100" becomes "000000000100". The LRC
        // slot comes from PosUtils.getFixLenthString(3), not from the bean's lrc field. The listed
        // widths sum to 716 characters.
        String request = "";
        //POS编号
        request += YLPOSpay.addSpace(bankTransData.getPosId(), 8 - bankTransData.getPosId().length());
        //操作员号 OperatorId（8）
        request += YLPOSpay.addSpace(bankTransData.getOperatorId(), 8 - bankTransData.getOperatorId().length());
        //交易类型 TransType（2）
        request += bankTransData.getTransType();
        //交易金额 TransAmount（12）--单位为分
        request += String.format("%012d", Integer.parseInt(StringUtils.defaultIfBlank(bankTransData.getTransAmount(), "0")));
        //商户订单号 TransNo（26）
        request += YLPOSpay.addSpace(bankTransData.getTransNo(), 26 - bankTransData.getTransNo().length());
        //批次号 BatchNo（6）
        request += YLPOSpay.addSpace(bankTransData.getBatchNo(), 6 - bankTransData.getBatchNo().length());
        //授权号 AuthCode（6）
        request += YLPOSpay.addSpace(bankTransData.getAuthCode(), 6 - bankTransData.getAuthCode().length());

        //POS号 TerminalNo（8）
        request += YLPOSpay.addSpace(bankTransData.getTerminalNo(), 8 - bankTransData.getTerminalNo().length());
        //分期数 FqNum（2）
        request += YLPOSpay.addSpace(bankTransData.getFqNum(), 2 - bankTransData.getFqNum().length());
        //服务费率 ServiceNum（2）
        request += YLPOSpay.addSpace(bankTransData.getServiceNum(), 2 - bankTransData.getServiceNum().length());

        //商品编号 GoodsNo（12）
        request += YLPOSpay.addSpace(bankTransData.getGoodsNo(), 12 - bankTransData.getGoodsNo().length());

        //二磁道 Trk2（37）
        request += YLPOSpay.addSpace(bankTransData.getTrk2(), 37 - bankTransData.getTrk2().length());
        //三磁道 Trk3（104）
        request += YLPOSpay.addSpace(bankTransData.getTrk3(), 104 - bankTransData.getTrk3().length());
        //LRC校验值 Lrc（3）
        request += PosUtils.getFixLenthString(3);

        //保留域 Rsv1（20）
        request += YLPOSpay.addSpace(bankTransData.getRsv1(), 20 - bankTransData.getRsv1().length());
        //优惠活动号 Prefer（50）
        request += YLPOSpay.addSpace(bankTransData.getPrefer(), 50 - bankTransData.getPrefer().length());
        //保留域 Rsv（300）
        request += YLPOSpay.addSpace(bankTransData.getRsv(), 300 - bankTransData.getRsv().length());
        //商户自定义 OrderNo（30），前面补0
        String orderNo = StringUtils.leftPad(bankTransData.getOrderNo(), 30, "0");
        // OrderNo is padded again here, so a value already padded by an init method stays at 30
        // characters and a shorter one still reaches that width.
        request += orderNo;
        //POS加密之后的卡号
        request += YLPOSpay.addSpace(bankTransData.getPosEncryptCardNo(), 32 - bankTransData.getPosEncryptCardNo().length());
        //POS加密之后的有效期
        request += YLPOSpay.addSpace(bankTransData.getPosEncryptExpire(), 16 - bankTransData.getPosEncryptExpire().length());
        //子APPID
        request += YLPOSpay.addSpace(bankTransData.getSubAppId(), 32 - bankTransData.getSubAppId().length());
        //1.银行卡交易：“00”-消费（正扫）, “01”-撤销（订单当天才可以此交易）, “02”-退货（刷卡和正扫）, “04”-交易查询
        //2.微信支付宝交易：“60”--微信、支付宝、QQ支付，“62”--退货,“66”-交易查询

        return request;
    }

    /**
     * Decodes the reply as fixed byte slices through YLPOSpay.getStr at the offsets below. The
     * first two bytes are the result code, and only "00" counts as success.
     */
    private static Map<String, String> parseResponse(byte[] response) throws UnsupportedEncodingException {
        //返回参数解析
        LOG.error("resultParse="+new String(response, "GBK"));
        Map<String, String> payResult = new HashMap<>();

        if(ArrayUtils.isEmpty(response)){
            payResult.put("trxstatus", "P999999");
            payResult.put("retcode", "P999999");
            payResult.put("errmsg", "刷卡机调用返回为空");
            return payResult;
        }

        String retCode = YLPOSpay.getStr(response, 0, 2);
        payResult.put("bankCode", YLPOSpay.getStr(response, 2, 4));
        payResult.put("bankCardNo", YLPOSpay.getStr(response, 6, 30)); //交易卡号
        payResult.put("expire", YLPOSpay.getStr(response, 36, 4));  //卡有效期
        payResult.put("trxAmount", YLPOSpay.getStr(response, 40, 12)); //交易金额
        String trxSerialNo = YLPOSpay.getStr(response, 52, 6);//交易流水号
        payResult.put("trxSerialNo", trxSerialNo);
        String trxRefNo = YLPOSpay.getStr(response, 58, 12); //交易参考号
        payResult.put("trxRefNo", trxRefNo);
        payResult.put("authCode", YLPOSpay.getStr(response, 70, 6)); //交易授权码
        payResult.put("batchNo", YLPOSpay.getStr(response, 76, 6));
        String trxDate = YLPOSpay.getStr(response, 82, 8);
        payResult.put("trxDate", trxDate); //交易日期
        payResult.put("trxTime", YLPOSpay.getStr(response, 90, 6));
        payResult.put("merchantId", YLPOSpay.getStr(response, 96, 15));
        payResult.put("terminalId", YLPOSpay.getStr(response, 111, 8));
        payResult.put("origTerminalId", YLPOSpay.getStr(response, 119, 8));
        //交易失败回显信息
        String errMsg = YLPOSpay.getStr(response, 127, 50);
        payResult.put("errorMsg", errMsg);
        payResult.put("rsv", YLPOSpay.getStr(response, 177, 50));
        payResult.put("trxType", YLPOSpay.getStr(response, 227, 2)); //交易类型
        payResult.put("channelType", YLPOSpay.getStr(response, 230, 2));
        payResult.put("lrc", YLPOSpay.getStr(response, 232, 3));
        payResult.put("orderStatus", YLPOSpay.getStr(response, 235, 1));
        payResult.put("payAmount", YLPOSpay.getStr(response, 236, 12)); //优惠后的金额
        payResult.put("posEncryptCardNo", YLPOSpay.getStr(response, 248, 32));
        payResult.put("posEncryptExpDate", YLPOSpay.getStr(response, 280, 16));
        payResult.put("posPid", YLPOSpay.getStr(response, 296, 100));
        payResult.put("posUrl", YLPOSpay.getStr(response, 396, 200));
        payResult.put("subOpenId", YLPOSpay.getStr(response, 596, 128));
        payResult.put("thirdOrderId", YLPOSpay.getStr(response, 724, 100));
        // trxid and chnltrxid join the date (8), reference number (12) and serial number (6)
        // slices, which totals 26 characters. That fits the TransNo width that refundInit and
        // payQueryInit fill from oldtrxid.
        payResult.put("trxid", trxDate + trxRefNo + trxSerialNo);
        payResult.put("chnltrxid", trxDate + trxRefNo + trxSerialNo);
        // Success sets trxstatus "0000", the value bankTrans checks. Any other code maps to
        // P999999 and puts the 50-byte error text from the reply into errmsg.
        if(retCode.equals("00")){
            payResult.put("trxstatus", "0000");
            payResult.put("retCode", "SUCCESS");
        }else{
            payResult.put("retCode", "FAILED");
            payResult.put("trxstatus", "P999999");
            payResult.put("errmsg", " 交易失败:" + errMsg);
        }

        LOG.error("result :{}", JSON.toJSON(payResult));
        return payResult;
    }

    /**
     * POS交易网络数据包
     */
    @Data
    private static class BankTransData {
        /**
         * Every field defaults to an empty string because buildBankTransData calls length() on
         * each one. Fields the init methods never set are sent with this default.
         */
        private String posId = "";
        private String operatorId = "";
        private String transType = "";
        /**
         * The amount is in fen as decimal digits and must fit an int, because buildBankTransData
         * parses it with Integer.parseInt.
         */
        private String transAmount = ""; //分
        private String transNo = "";
        private String batchNo = "";
        private String authCode = "";
        private String terminalNo = "";
        private String fqNum = "";
        private String serviceNum = "";
        private String goodsNo = "";
        private String trk2 = "";
        private String trk3 = "";
        private String lrc = "";
        private String rsv1 = "";
        private String prefer = "";
        private String rsv = "";
        /*POS交易网络数据包中的商户自定义OrderNo字段长度30个字节，前面补0*/
        private String orderNo = "";

        private String posEncryptCardNo = "";
        private String posEncryptExpire = "";
        private String subAppId = "";
    }
}
