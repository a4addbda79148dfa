package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.entity.PreSalesOrderPickDetail;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PreSalesOrderUtils {


    private static Logger LOG = LogManager.getLogger(PreSalesOrderUtils.class);

    /**
     * 根据预售单ID获取提货单汇总数据
     */
    public static String queryPreSalesOrderPickSumList(String preSalesId) {
        Connection connmysql = null;
        // connmysql stays null if opening fails, so the finally block may close null.
        try {
            connmysql = DataBaseHelper.getMysqlConn();
            List<PreSalesOrderPickDetail> pickGoodsList = DataBaseHelper.queryAll(connmysql, PreSalesOrderPickDetail.class, "preSalesOrderPickDetail.selectSum", new Object[]{preSalesId});
            Map<String, Object> map = new HashMap<>();
            map.put("pickGoodsList", pickGoodsList);
            return JSON.toJSONString(JsonResultFactory.success("获取提货单数据成功", map));
        } catch (SQLException e) {
            LOG.error("获取提货单数据失败：", e);
            return JSON.toJSONString(JsonResultFactory.error("获取提货单数据失败"));
        } finally {
            DataBaseHelper.closeWithoutException(connmysql);
        }
    }

    /**
     * 下单成功通知
     */
    public static void preOrderSubmitNotice(String preSalesId) {
        try {
            Map<String, String> paramIn = new HashMap<>();
            paramIn.put("preSalesId", preSalesId);
            String resultInter = HttpClientUtils.postMethod("preOrderSubmitNotice", paramIn);
            // The anonymous TypeReference subclass keeps the generic type, so the body parses as a
            // map and not as raw JSON objects.
            BodyContext<Map<String, String>> pkg = JSON.parseObject(resultInter, new TypeReference<BodyContext<Map<String, String>>>() {
            });
            // Only the return code "0000" counts as success. Any other code is just logged with
            // its message: nothing is thrown, nothing is retried, and the caller is never told.
            if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
                LOG.error("预售订单(活动提前享/商品预售)下单成功通知失败：" + pkg.getPackageHead().getReturnMsg());

            }
        } catch (Exception e) {
            LOG.error("预售订单(活动提前享/商品预售)下单成功通知失败：", e);
        }
    }

    /**
     * 下单取消通知
     */
    public static void preOrderCancelNotice(String preSalesId) {
        try {
            Map<String, String> paramIn = new HashMap<>();
            paramIn.put("preSalesId", preSalesId);
            String resultInter = HttpClientUtils.postMethod("preOrderCancelNotice", paramIn);
            BodyContext<Map<String, String>> pkg = JSON.parseObject(resultInter, new TypeReference<BodyContext<Map<String, String>>>() {
            });
            if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
                LOG.error("预售订单(活动提前享/商品预售)取消成功通知失败：" + pkg.getPackageHead().getReturnMsg());

            }
        } catch (Exception e) {
            LOG.error("预售订单(活动提前享/商品预售)取消成功通知失败：", e);
        }
    }

}
