/*
 * Drives a card/QR payment terminal through a native call. Each operation builds a fixed-width
 * request string by right-padding fields with addStr, passes it with a 1024-byte buffer to
 * MisPosInf.MisPosInfDll.Instance.BankTrans, and has resultParse read the reply at fixed byte
 * offsets. Results come back as string maps whose "trxstatus" is "0000" on success and "P999999"
 * on failure, with "errmsg" giving the reason. A successful sale or refund gets a "trxid" from
 * setTrxId, and refundInit later splits that id with getTrxId, so both must keep the same 8/2/8
 * layout. Neither scanpay nor refund throws: every exception and error becomes a result map.
 */
package com.belbelio.pos.onlinepay;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class MisPosPay {
    /**
     * Every log call in this class uses error level, including the routine dumps of requests and
     * replies.
     */
    private static  Logger LOG =LogManager.getLogger(MisPosPay.class);
    /**
     * Builds the id from findDate padded to 8, a 2-character type, refdata padded to 8, and then
     * either the QR trade number (with the type fixed to "20") or the terminal number. For
     * example, findDate "12345678", no QR number, transType "5" and refdata "1234" give "12345678"
     * + "50" + "12340000" + posNo. Padding is added on the right and never truncates, so a longer
     * field shifts everything after it.
     */
    public static void setTrxId(Map<String,String> paraMap){
        if(paraMap!=null){
            String  qRTradeNo =paraMap.containsKey("qRTradeNo")?paraMap.get("qRTradeNo"):"";
            StringBuilder sb =new StringBuilder();
            if(!StringUtils.isNullOrEmpty(qRTradeNo)){
                sb.append(addStr(paraMap.get("findDate"),8,"0"));
                sb.append("20");
                sb.append(addStr(paraMap.get("refdata"),8,"0"));
                sb.append(paraMap.get("qRTradeNo"));
            }else{
                // The "05" default applies only when the key is absent; a key present with an
                // empty value is padded to "00".
                String transType =paraMap.containsKey("transType")?paraMap.get("transType"):"05";
                sb.append(addStr(paraMap.get("findDate"),8,"0"));
                sb.append(addStr(transType,2,"0"));
                sb.append(addStr(paraMap.get("refdata"),8,"0"));
                sb.append(paraMap.get("posNo"));
            }
            // Writes the same value under both keys, directly into the caller's map.
            paraMap.put("trxid",sb.toString());
            paraMap.put("chnltrxid",sb.toString());
        }
    }
    /**
     * Reverses setTrxId by cutting at positions 0-8, 8-10 and 10-18 and taking the rest, trimming
     * each part; zeros that setTrxId padded on stay in the values. Returns an empty map, never
     * null, when "oldtrxid" is missing or empty. An id shorter than 18 characters makes substring
     * throw StringIndexOutOfBoundsException.
     */
    public static Map<String,String> getTrxId(Map<String,String> paraMap){
        Map<String,String> retMap =new HashMap<>();
        if(paraMap!=null){
            String  trxId =paraMap.containsKey("oldtrxid")?paraMap.get("oldtrxid"):"";
            if(!StringUtils.isNullOrEmpty(trxId)){
                retMap.put("findDate",trxId.substring(0,8).trim());
                String transType =trxId.substring(8,10).trim();
                retMap.put("transType",transType);
                retMap.put("refdata",trxId.substring(10,18).trim());
                // Type "20" matches the constant setTrxId writes when a QR number exists, so the
                // tail is the QR trade number; with any other type the tail is the terminal
                // number.
                if("20".equals(transType)){
                    retMap.put("qRTradeNo",trxId.substring(18).trim());
                }else{
                    retMap.put("posNo",trxId.substring(18).trim());
                }
            }
        }
        return retMap;
    }
    /**
     * Runs a sale for payMap's "trxamt", an integer string where empty counts as 0. A
     * NumberFormatException from a non-numeric amount, or a NullPointerException from a null
     * payMap, is caught below and returned as "P999999" with the exception message.
     */
    public static Map<String,String> scanpay(Map<String,String> payMap){
        Map<String,String> payResult =new HashMap<>();
        try{
            String  requestStr =scanpayInit(payMap);
            // resultParse reads this reply up to byte 321, so the buffer must stay at least that
            // long.
            byte[]  response =new byte[1024];
            int  iResult =MisPosInf.MisPosInfDll.Instance.BankTrans(requestStr,response);
            // Any non-zero return counts as failure here, while refund rejects only negative
            // values.
            if(iResult!=0){
                payResult.put("trxstatus","P999999");
                payResult.put("retcode","P999999");
                payResult.put("errmsg","刷卡机调用错误:"+iResult);
                return payResult;
            }
            payResult =resultParse(response,"scanpay");
            // On failure the reply's trace, time and reference fields are blanked.
            if(!payResult.get("trxstatus").equals("0000")){
                payResult.put("trace","");
                payResult.put("finTime","");
                payResult.put("refdata","");
            }
            if(payResult.get("trxstatus").equals("ERR")){
                String  errMsg =payResult.get("errmsg");
                payResult.put("trxstatus","P999999");
                payResult.put("retcode","P999999");
                payResult.put("errmsg"," 交易失败:"+iResult+errMsg);
            }
            // resultParse never fills "reqsn", so the caller's serial is copied in before setTrxId
            // builds "trxid" from the reply's fields.
            if(payResult.get("trxstatus").equals("0000")){
                if(StringUtils.isNullOrEmpty(payResult.get("reqsn")))
                    payResult.put("reqsn",payMap.get("reqsn"));
                setTrxId(payResult);
            }
            return payResult;
        }catch (Exception e) {
            LOG.error(e.getMessage());
            payResult.put("trxstatus","P999999");
            payResult.put("retcode","P999999");
            payResult.put("errmsg",e.getMessage());
            return payResult;
        }catch (Throwable e){
            LOG.error(e.getMessage());
            payResult.put("trxstatus","P999999");
            payResult.put("retcode","P999999");
            payResult.put("errmsg","加载工行MIS支付功能失败，请联系管理员");
            return payResult;
        }
    }

    /**
     * Refunds the transaction named by payMap's "oldtrxid" for "trxamt". If the id is missing,
     * refundInit throws, and that exception becomes a "P999999" result carrying its message.
     */
    public static Map<String,String> refund(Map<String,String> payMap){
        Map<String,String> payResult =new HashMap<>();
        try{
            String  requestStr =refundInit(payMap);
            byte[]  response =new byte[1024];
            int  iResult =MisPosInf.MisPosInfDll.Instance.BankTrans(requestStr,response);
            // Only a negative return code aborts before parsing; zero and positive codes go on to
            // resultParse, whose status field decides the outcome.
            if(iResult<0){
                payResult.put("trxstatus","P999999");
                payResult.put("retcode","P999999");
                payResult.put("errmsg","刷卡机调用错误:"+iResult);
                return payResult;
            }
            payResult =resultParse(response,"refund");
            // A failed refund returns early with the blanked fields and with the return code
            // prefixed to the terminal's message, so no "trxid" is set.
            if(!payResult.get("trxstatus").equals("0000")){
                payResult.put("trace","");
                payResult.put("finTime","");
                payResult.put("refdata","");
                String  errMsg =payResult.get("errmsg");
                payResult.put("errmsg"," 退款失败:"+iResult+errMsg);
                return payResult;
            }
            if(StringUtils.isNullOrEmpty(payResult.get("reqsn")))
                payResult.put("reqsn",payMap.get("reqsn"));
            setTrxId(payResult);
            return payResult;
        }catch (Exception e) {
            LOG.error(e.getMessage());
            payResult.put("trxstatus","P999999");
            payResult.put("retcode","P999999");
            payResult.put("errmsg",e.getMessage());
            return payResult;
        }catch (Throwable e){
            LOG.error(e.getMessage());
            payResult.put("trxstatus","P999999");
            payResult.put("retcode","P999999");
            payResult.put("errmsg","加载工行MIS支付功能失败，请联系管理员");
            return payResult;
        }
    }
    /**
     * Does not contact the terminal: every call returns status "P999997" with retcode "P999998"
     * and a not-found message, whatever payMap holds.
     */
    public static Map<String,String> payQuery(Map<String,String> payMap) throws Exception {
        Map<String,String> payResult =new HashMap<>();
        payResult.put("trxstatus","P999997");
        payResult.put("errmsg","工行支付订单不存在");
        payResult.put("retcode","P999998");
        return payResult;
    }
    /**
     * Reply layout as offset/width: code 0/2, brankCode 2/20, card 22/20, expiry 42/4, reference
     * 46/8, trace 54/6, amount 60/12, message 72/100, QR number 172/100, cusid 272/12, terminal
     * 284/15, type 299/2, applyNo 301/6, date 307/8, time 315/6. Only code "00" maps to trxstatus
     * "0000"; the flag is stored under "retCode", a different key from the "retcode" set on error
     * paths.
     */
    private static  Map<String,String> resultParse(byte[]  response,String opr) throws UnsupportedEncodingException {
        Map<String,String> payResult =new HashMap<>();
        byte[] bytes =response;
        LOG.error("resultParse="+new String(response, "GBK"));
        // This check decodes with the platform default charset, while the fields below are decoded
        // as GBK.
        if (StringUtils.isNullOrEmpty(new String(bytes))) {
            payResult.put("trxstatus", "P999999");
            payResult.put("retcode", "P999999");
            payResult.put("errmsg", "刷卡机调用返回为空");
            return payResult;
        }
        String retCode =getStr(bytes,0,2);
        if(retCode.equals("00")){
            payResult.put("retCode","SUCCESS");
            payResult.put("trxstatus","0000");
        }else{
            payResult.put("retCode","FAILED");
            payResult.put("trxstatus","P999999");
        }
        payResult.put("brankCode",getStr(bytes,2,20));
        payResult.put("bankCardNo",getStr(bytes,22,20));
        payResult.put("expr",getStr(bytes,42,4));

        payResult.put("refdata",getStr(bytes,46,8));
        payResult.put("trace",getStr(bytes,54,6));
        payResult.put("realPay",getStr(bytes,60,12));
        payResult.put("errmsg",getStr(bytes,72,100));
        payResult.put("qRTradeNo",getStr(bytes,172,100));
        payResult.put("cusid",getStr(bytes,272,12));
        payResult.put("posNo",getStr(bytes,284,15));
        payResult.put("transType",getStr(bytes,299,2));
        payResult.put("applyNo",getStr(bytes,301,6));

        payResult.put("findDate",getStr(bytes,307,8));
        payResult.put("finTime",getStr(bytes,315,6));

        LOG.error(JSON.toJSON(payResult));
        return payResult;
    }
    /**
     * Builds a 422-character sale request with code "05" and the amount as 12 zero-padded digits,
     * so "1" becomes "000000000001". The original-transaction fields stay blank; of payMap, only
     * "trxamt" affects the output.
     */
    private static String scanpayInit(Map<String,String> payMap) throws Exception {
        String  payway =payMap.get("payWay");
        String  reqsn =payMap.get("reqsn");
        String  authcode =payMap.get("authcode");
        String  trxamt =payMap.get("trxamt");
        if(StringUtils.isNullOrEmpty(trxamt))
            trxamt ="0";
        String  request ="";

        request +=addStr("",8," ");
        request +=addStr("",8," ");
        request +=("05");
        request +=(String.format("%012d",Integer.parseInt(trxamt)));
        request +=addStr("",12,"0");
        //原系统日期(8)  工行退款需要
        request +=addStr("",8," ");

        //原系统参考号(8) 工行退款需要
        request +=addStr("",8," ");
        //原流水凭证号(6)   工行退款需要
        request +=addStr("",6,"0");
        //原终端编号(15)    工行退款需要
        request +=addStr("",15," ");
        //原交易类型(2)
        request +=addStr("",2," ");

       //预授权号(37)
        request +=addStr("",37," ");
        // An unlabelled 104-space block sits between the pre-authorisation field and the reserve
        // fields; dropping it would move the reserve fields 104 characters earlier.
        request +=addStr("",104," ");

         //备用域
        request +=addStr("",100," ");
        // The second reserve field is blank for a sale; in a refund it carries the original QR
        // trade number.
        request += addStr("",100," ");
        LOG.error("scanpayInit=["+request+"]");

        return request;
    }
    /**
     * Builds a refund request in the same 422-character layout as a sale. The original date,
     * reference, terminal and QR number come from the parts getTrxId recovers from "oldtrxid", and
     * any missing part defaults to an empty string sent as spaces.
     */
    private static String refundInit(Map<String,String> payMap) throws Exception {
        String  payway =payMap.get("payWay");
        String  trxamt =payMap.get("trxamt");
        String  oldtrxid =payMap.get("oldtrxid");
        String  isAllRefundGoods =payMap.get("isAllRefundGoods");
        if(StringUtils.isNullOrEmpty(oldtrxid)){
            throw new Exception("商户订单号错误");
        }
        Map<String,String> trxIdMap =getTrxId(payMap);
        if(trxIdMap==null){
            throw new Exception("商户订单号解析出错");
        }
        LOG.error("trxIdMap"+ JSON.toJSONString(trxIdMap)+" isAllRefundGoods:"+isAllRefundGoods);
        String  oldTransType =trxIdMap.containsKey("transType")?trxIdMap.get("transType"):"";
        String  oldReference =trxIdMap.containsKey("refdata")?trxIdMap.get("refdata"):"";
        String  oldtrxDate =trxIdMap.containsKey("findDate")?trxIdMap.get("findDate"):"";
        String  oldQRTradeNo =trxIdMap.containsKey("qRTradeNo")?trxIdMap.get("qRTradeNo"):"";
        String  oldTerNo =trxIdMap.containsKey("posNo")?trxIdMap.get("posNo"):"";
        if(StringUtils.isNullOrEmpty(trxamt))
            trxamt ="0";
        String  request ="";

        request +=addStr("",8," ");
        request +=addStr("",8," ");
        //扫码退货?联行退货
        if("20".equals(oldTransType)){
            // The code is chosen like this: original type "20" gives "21"; otherwise, an original
            // date equal to Global.getDate() with isAllRefundGoods exactly "true" gives "03";
            // every other case, such as a refund on a different date, gives "04".
            request +=("21");
        }else{
            //当天全部退货用03，否则用04
            if(Global.getDate().equals(oldtrxDate)&&"true".equals(isAllRefundGoods))
                request +=("03");
            else
                request +=("04");
        }
        // Integer.parseInt rejects non-numeric or out-of-int-range amounts with a
        // NumberFormatException, which refund turns into a "P999999" result.
        request +=(String.format("%012d",Integer.parseInt(trxamt)));
        request +=addStr("",12,"0");
        //原系统日期(8)  工行退款需要
        request +=addStr(oldtrxDate,8," ");
        //原系统参考号(8) 工行退款需要
        request +=addStr(oldReference,8," ");

        //原流水凭证号(6)   工行退款需要
        request +=addStr("",6,"0");
        //原终端编号(15)    工行退款需要
        request +=addStr(oldTerNo,15," ");
        //原交易类型(2)
        request +=addStr("",2," ");

        //预授权号(37)
        request +=addStr("",37," ");
        request +=addStr("",104," ");

        //备用域
        request +=addStr("",100," ");
        // The original QR trade number goes into the second reserve field, padded with spaces to
        // 100. It is blank for card refunds, since getTrxId sets it only for type "20".
        request +=addStr(oldQRTradeNo,100," ");
        LOG.error("refundInit=["+request+"]");
        return request;
    }
    /**
     * Builds a query request with code "13", a zero amount and only the original reference taken
     * from "oldtrxid"; the rest of the 422-character layout is blank.
     */
    private static String payQueryInit(Map<String,String> payMap) throws Exception {
        String  payway =payMap.get("payWay");
        String  reqsn =payMap.get("reqsn");
        String  authcode =payMap.get("authcode");
        String  trxamt =payMap.get("trxamt");
        String  oldtrxid =payMap.get("oldtrxid");
        if(StringUtils.isNullOrEmpty(oldtrxid)){
            throw new Exception("商户订单号错误");
        }
        Map<String,String> trxIdMap =getTrxId(payMap);
        if(trxIdMap==null){
            throw new Exception("商户订单号解析出错");
        }
        String  oldReference =trxIdMap.containsKey("refdata")?trxIdMap.get("refdata"):"";
        if(StringUtils.isNullOrEmpty(trxamt))
            trxamt ="0";
        String  request ="";

        request +=addStr("",8," ");
        request +=addStr("",8," ");
        request +=("13");
        request +=(String.format("%012d",Integer.parseInt("0")));
        request +=addStr("",12,"0");

        request +=addStr("",8," ");
        //原系统参考号(8) 工行退款需要
        request +=addStr(oldReference,8," ");

        //原流水凭证号(6)   工行退款需要
        request +=addStr("",6,"0");
        //原终端编号(15)    工行退款需要
        request +=addStr("",15," ");
        //原交易类型(2)
        request +=addStr("",2," ");

        //预授权号(37)
        request +=addStr("",37," ");
        request +=addStr("",104," ");

        //备用域
        request +=addStr("",100," ");
        request +=addStr("",100," ");
        LOG.error("payQueryInit=["+request+"]");
        return request;
    }
    /**
     * Right-pads str with addValue until it is addCount characters long, treating a null or empty
     * str as "" and a null or empty pad as one space; addStr("12",8,"0") gives "12000000". Longer
     * input is returned uncut, and a multi-character addValue is repeated once per missing
     * character, so the result can exceed addCount.
     */
    public static String addStr(String str,int addCount,String addValue){
        String  resultStr =str;
        if(StringUtils.isNullOrEmpty(resultStr))
            resultStr ="";
        addCount =addCount- resultStr.length() ;
        if(StringUtils.isNullOrEmpty(addValue))
            addValue =" ";
        StringBuilder  sb =new StringBuilder();
        sb.append(resultStr);
        for(int i=0;i<addCount;i++){
            sb.append(addValue);
        }
        return sb.toString();
    }
    /**
     * Copies length bytes from start into a zeroed 512-byte buffer and decodes all 512 bytes as
     * GBK; trim() then strips the trailing NUL characters along with spaces. length must stay
     * under 512 and start+length within data, or arraycopy or the dest[length] write throws.
     */
    public static String  getStr(byte[] data,int start,int length){
        byte[] dest =new byte[512];
        System.arraycopy(data,start,dest,0,length);
        dest[length] =0;
        String  resultStr ="";
        try {
            resultStr =new String(dest,"GBK");
        } catch (UnsupportedEncodingException e) {
        }
        if(StringUtils.isNullOrEmpty(resultStr))
            resultStr ="";
        return resultStr.trim();
    }
    /**
     * Sends a sale of amount "1" through the native terminal call and discards the result.
     */
    public static void main(String[] args) throws SQLException {
        Map<String,String> payMap =new HashMap<>();
        payMap.put("payWay","pay_mispos");
        payMap.put("trxamt","1");
        scanpay(payMap);
    }
}
