package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.entity.PreSalesActivity;
import com.belbelio.pos.promotion.GoodsPromotionBase;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers that query pre-sale activities and their promotions and return the result as a
 * JSON string; each call opens and closes its own MySQL connection.
 */
public class PreSalesOrderUtils {

    private static Logger LOG = LogManager.getLogger(PreSalesOrderUtils.class);

    public static final String CASH = "cash";
    public static final String MEMBERPAY = "memberpay";
    public static final String MEMBERCREDIT = "membercredit";
    public static final String CARDPAY = "card_pay";
    public static final String STATICCODEPAY = "static_code_pay";
    public static final String POINTPAY = "pointpay";
    public static final String PRE_ACTIVITY = "pre_activity";
    public static final String PRE_GOODS = "pre_goods";

    public static Map<String, GoodsBase> goodsBaseMap = new HashMap<String, GoodsBase>();

    /**
     * 查询预售活动信息列表
     */
    public static String queryPreActivityList(String salesCondition, String activityType, Integer pageNo, Integer pageSize){
        Connection connmysql = null;

        // When the network check fails, the error is returned before any connection is opened.
        if (!Global.networkCheck()) return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，请检查网络！"));
        String salesAll = "";
        try {
            if (salesCondition != null && !salesCondition.equals("")) {
                salesCondition = "%" + salesCondition + "%";
            }else{
                // With no search text, salesCondition stays null or empty and the "ALL" flag tells
                // the query to skip that filter; the same value is bound to two placeholders.
                salesAll = "ALL";
            }
            // The activity type is always matched as a substring, so one stored type may contain
            // several markers.
            activityType = "%" + activityType + "%";
            connmysql = DataBaseHelper.getMysqlConn();
            if (null == pageNo || pageNo < 1) {
                pageNo = 1;
            }
            // Only null or negative sizes fall back to 100; a pageSize of 0 is passed through
            // unchanged.
            if (null == pageSize || pageSize < 0) {
                pageSize = 100;
            }
            // Page numbers are 1-based but findPage takes a zero-based value, so pageNo 1 gives 0
            // and pageNo 3 gives 2.
            int startIndex = pageNo - 1;
            List<PreSalesActivity> preActivityList = DataBaseHelper.findPage(connmysql,PreSalesActivity.class,"preSalesActivity.query",startIndex,pageSize,activityType,salesCondition,salesCondition,salesAll);
            for(PreSalesActivity salesActivity:preActivityList){
                    // A type holding both markers gets the combined name; a type holding neither
                    // keeps its name unset.
                    if(salesActivity.getActivityType().contains(PRE_ACTIVITY)){
                        salesActivity.setActivityTypeName("活动提前享");
                        if(salesActivity.getActivityType().contains(PRE_GOODS)){
                            salesActivity.setActivityTypeName("活动提前享,商品预售");
                        }
                    }else{
                        if(salesActivity.getActivityType().contains(PRE_GOODS)){
                            salesActivity.setActivityTypeName("商品预售");
                        }
                    }
            }
            Map<String ,Object> map = new HashMap<>();
            map.put("preActivityList",preActivityList);
            return JSON.toJSONString(JsonResultFactory.success("查询预售活动成功",map));
        } catch (SQLException e) {
            LOG.error("查询预售活动失败：",e);
            return JSON.toJSONString(JsonResultFactory.error("查询预售活动失败"));
        } finally {
            // The connection is closed on both the success and the error path.
            DataBaseHelper.closeWithoutException(connmysql);
        }
    }


    /**
     * Counts the activities matched by the same filters as queryPreActivityList.
     */
    public static String getAllowPreActivityTotal(String salesCondition, String activityType){
        Connection connmysql = null;

        if (!Global.networkCheck()) return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，请检查网络！"));
        String salesAll = "";
        try {
            if (salesCondition != null && !salesCondition.equals("")) {
                salesCondition = "%" + salesCondition + "%";
            }else{
                salesAll = "ALL";
            }
            activityType = "%" + activityType + "%";
            connmysql = DataBaseHelper.getMysqlConn();

            // The filter arguments must match queryPreActivityList so the total agrees with the
            // pages; the single column must come back as a Long for this cast.
            long count = (long)DataBaseHelper.queryOneColumn(connmysql,"preSalesActivity.queryTotal",new Object[]{activityType,salesCondition,salesCondition,salesAll});
            Map<String ,Object> map = new HashMap<>();
            map.put("size",count);
            return JSON.toJSONString(JsonResultFactory.success("查询预售活动成功",map));
        } catch (SQLException e) {
            LOG.error("查询预售活动失败：",e);
            return JSON.toJSONString(JsonResultFactory.error("查询预售活动失败"));
        } finally {
            DataBaseHelper.closeWithoutException(connmysql);
        }
    }



    public static String queryPreActivityPromotionList(String preSalesActivityId, Integer pageNo, Integer pageSize){
        Connection connmysql = null;
        if (!Global.networkCheck()) return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，请检查网络！"));
        try {
            connmysql = DataBaseHelper.getMysqlConn();
            if (null == pageNo || pageNo < 1) {
                pageNo = 1;
            }
            // This list defaults to 10 rows per page, unlike the activity list's 100.
            if (null == pageSize || pageSize < 0) {
                pageSize = 10;
            }
            int startIndex = pageNo - 1;
            List<GoodsPromotionBase> promotionBaseList = DataBaseHelper.findPage(connmysql,GoodsPromotionBase.class,"preSalesActivityPromotion.query",startIndex,pageSize,preSalesActivityId);
            if(CommonUtils.isNotEmptyForList(promotionBaseList)){
                for(GoodsPromotionBase promotionBase:promotionBaseList){
                    // Status codes not listed here leave statusName unset.
                    if("checked".equals(promotionBase.getStatus())){
                        promotionBase.setStatusName("已审核");
                    }else if("expired".equals(promotionBase.getStatus())){
                        promotionBase.setStatusName("已失效");
                    }else if("draft".equals(promotionBase.getStatus())){
                        promotionBase.setStatusName("草稿");
                    }else if("cancel".equals(promotionBase.getStatus())){
                        promotionBase.setStatusName("取消");
                    }else if("reject".equals(promotionBase.getStatus())){
                        promotionBase.setStatusName("驳回");
                    }else if("waiting".equals(promotionBase.getStatus())){
                        promotionBase.setStatusName("待审核");
                    }
                    // Promotion types are compared as strings; any other code leaves
                    // promotionTypeName unset.
                    if("10".equals(promotionBase.getPromotionType())){
                        promotionBase.setPromotionTypeName("优惠价促销");
                    }else if("11".equals(promotionBase.getPromotionType())){
                        promotionBase.setPromotionTypeName("满金额促销");
                    }else if("12".equals(promotionBase.getPromotionType())){
                        promotionBase.setPromotionTypeName("满数量促销");
                    }else if("14".equals(promotionBase.getPromotionType())){
                        promotionBase.setPromotionTypeName("买高送低");
                    }else if("15".equals(promotionBase.getPromotionType())){
                        promotionBase.setPromotionTypeName("组合价促销");
                    }else if("17".equals(promotionBase.getPromotionType())){
                        promotionBase.setPromotionTypeName("超量促销");
                    }
                }
            }
            Map<String ,Object> map = new HashMap<>();
            map.put("preSalesActivityPromotion",promotionBaseList);
            return JSON.toJSONString(JsonResultFactory.success("查询预售活动促销成功",map));
        } catch (SQLException e) {
            LOG.error("查询预售活动促销失败：",e);
            return JSON.toJSONString(JsonResultFactory.error("查询预售活动促销失败"));
        } finally {
            DataBaseHelper.closeWithoutException(connmysql);
        }
    }


    /**
     * Counts the promotions of one pre-sale activity, matching queryPreActivityPromotionList.
     */
    public static String queryPreActivityPromotionTotal(String preSalesActivityId){
        Connection connmysql = null;
        if (!Global.networkCheck()) return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，请检查网络！"));
        try {
            connmysql = DataBaseHelper.getMysqlConn();
            long count = (long)DataBaseHelper.queryOneColumn(connmysql,"preSalesActivityPromotion.queryTotal",new Object[]{preSalesActivityId});
            Map<String ,Object> map = new HashMap<>();
            map.put("size",count);
            return JSON.toJSONString(JsonResultFactory.success("查询预售活动促销数量成功",map));
        } catch (SQLException e) {
            LOG.error("查询预售活动促销数量失败：",e);
            return JSON.toJSONString(JsonResultFactory.error("查询预售活动促销数量失败"));
        } finally {
            DataBaseHelper.closeWithoutException(connmysql);
        }
    }



}
