package com.belbelio.pos.deposit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.belbelio.common.config.Global;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.login.User;
import java.util.HashMap;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DepositSalesUtils {

    private static Logger LOG = LogManager.getLogger(DepositSalesUtils.class);

    /**
     * 领取记录查询
     */
    public static String findDepositPickLogDetail(String takeOutId, String pickDate) {
        Map<String, String> paramsMap = new HashMap<>();
        // The user is read outside the try block, so a missing "currentUser" throws a
        // NullPointerException to the caller instead of returning an error result.
        User currentUser = (User) Global.getContext("currentUser");
        paramsMap.put("officeId", currentUser.getOfficeId());
        paramsMap.put("takeOutId", takeOutId);
        paramsMap.put("pickDate", pickDate);
        try {
            String responseStr = HttpClientUtils.getMethod("findDepositPickLogDetail", paramsMap);
            // The anonymous TypeReference subclass keeps the generic type, so the body is parsed
            // as a Map rather than a plain JSON object.
            BodyContext<Map<String, String>> pkg = (BodyContext<Map<String, String>>) JSON.parseObject(responseStr, new TypeReference<BodyContext<Map<String, String>>>() { });
            // The constant comes first, so a null return code goes to the error branch. Any other
            // failure, such as a missing head, is caught below and returned as an error result.
            if ("0000".equals(pkg.getPackageHead().getReturnCode())) {
                return JSON.toJSONString(JsonResultFactory.success(pkg.getPackageHead().getReturnMsg(), pkg.getPackageBody()));
            }else {
                LOG.error("findDepositPickLogDetail pkg {}", JSON.toJSONString(pkg));
                return JSON.toJSONString(JsonResultFactory.error(pkg.getPackageHead().getReturnMsg()));
            }
        } catch (Exception e) {
            LOG.error("查询取货日志失败：", e);
            return JSON.toJSONString(JsonResultFactory.error("查询取货记录失败"));
        }
    }

    /**
     * 查询领取记录打印明细
     */
    public static String findDepositPickLogPrintDetail(String takeOutId, String pickDate) {
        Map<String, String> paramsMap = new HashMap<>();
        User currentUser = (User) Global.getContext("currentUser");
        paramsMap.put("officeId", currentUser.getOfficeId());
        paramsMap.put("takeOutId", takeOutId);
        paramsMap.put("pickDate", pickDate);
        try {
            String responseStr = HttpClientUtils.getMethod("findDepositPickLogPrintDetail", paramsMap);
            BodyContext<Map<String, String>> pkg = (BodyContext<Map<String, String>>) JSON.parseObject(responseStr, new TypeReference<BodyContext<Map<String, String>>>() { });
            if ("0000".equals(pkg.getPackageHead().getReturnCode())) {
                return JSON.toJSONString(JsonResultFactory.success(pkg.getPackageHead().getReturnMsg(), pkg.getPackageBody()));
            }else {
                // Unlike the detail query, this drops the server's message and logs nothing.
                return JSON.toJSONString(JsonResultFactory.error("查询取货记录打印明细失败"));
            }
        } catch (Exception e) {
            LOG.error("查询取货日志打印明细失败：", e);
            return JSON.toJSONString(JsonResultFactory.error("查询取货记录打印明细失败"));
        }
    }

}
