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
import com.belbelio.common.model.Page;
import com.belbelio.pos.SequeneceHelper;
import com.belbelio.pos.goods.entity.PreSalesOrder;
import com.belbelio.pos.goods.pojo.PreSalesOrderCond;
import com.belbelio.pos.login.User;
import com.belbelio.pos.promotion.GoodsPromotionRelationPojo;
import com.belbelio.pos.promotion.GoodsSalesController;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;
import java.util.stream.Collectors;
import org.apache.commons.collections4.CollectionUtils;
import org.h2.util.StringUtils;
import com.belbelio.pos.goods.entity.PreSalesOrderDetail;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.promotion.GoodsTicketPojo;
import java.util.Comparator;
import java.util.Date;
import org.apache.commons.dbutils.DbUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.pos.deposit.DepositSalesUtils;
import com.belbelio.pos.deposit.GoodsDepositLimit;
import com.belbelio.pos.deposit.GoodsDepositLimitByCode;
import com.belbelio.pos.deposit.GoodsSalesDepositDetail;
import com.belbelio.pos.goods.entity.GoodsSalesPromotionAcctBook;
import com.belbelio.pos.goods.entity.PreSalesGoodsStockInfoRequest;
import com.belbelio.pos.goods.entity.PreSalesGoodsStockRequest;
import com.belbelio.pos.goods.entity.PreSalesOrderDetailExtendInfo;
import com.belbelio.pos.goods.entity.PreSalesOrderPromotionRels;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.msmember.MsShopLoyaltyRuleAstrict;
import com.belbelio.pos.promotion.GoodsBrand;
import com.belbelio.pos.promotion.GoodsDetailValue;
import com.belbelio.pos.promotion.GoodsKind;
import com.belbelio.pos.promotion.GoodsSalesPromotion;
import com.belbelio.pos.promotion.GoodsSalesPromotionDetail;
import com.belbelio.pos.promotion.GoodsTicketService;
import com.belbelio.pos.promotion.GoodsTicketSynPrmUtils;
import com.belbelio.pos.service.SysParam;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringJoiner;
import org.apache.commons.beanutils.BeanUtils;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.pos.msmember.MsAcctBookDef;
import com.belbelio.pos.msmember.MsMemberUtils;
import com.belbelio.pos.onlinepay.SybUtil;
import com.belbelio.pos.promotion.YouZanGoodsTicketService;
import com.belbelio.pos.supermember.MsSuperMemberUtil;
import com.alibaba.fastjson.TypeReference;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.pos.promotion.GoodsPromotionAcctBook;
import com.belbelio.pos.goods.utils.GoodsBottomCodeUtils;
import com.belbelio.pos.promotion.GoodsPromotionBaseService;
import com.belbelio.pos.promotion.GoodsPromotionDetail;
import com.belbelio.pos.promotion.GoodsSalesItemPojo;
import com.belbelio.pos.promotion.GoodsTicketClassify;
import com.belbelio.pos.promotion.GoodsTicketPackage;
import com.belbelio.pos.promotion.GoodsTicketRel;
import com.belbelio.pos.promotion.PromotionSelectPojo;
import com.belbelio.pos.promotion.PromotionUtils;
import java.util.Arrays;
import com.belbelio.common.config.SysOfficeConfig;
import com.belbelio.pos.goods.entity.GoodsSalesPayInformation;
import com.belbelio.pos.goods.entity.GoodsSalesPayInformationPojo;
import com.belbelio.pos.goods.entity.ReceivePaymentDef;
import java.util.HashSet;
import java.util.Set;
import com.belbelio.pos.goods.entity.PreSalesOrderPick;
import com.belbelio.pos.goods.entity.PreSalesOrderPickDetail;
import com.belbelio.pos.goods.pojo.PreSalesOrderPickCond;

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

    /**
     * Inserts one pick detail per eligible sales line, then the pick header, and returns the new
     * pick id. The header goes last because its totals are only known after the loop. Both
     * argument lists are positional, so their order must match the named insert statements
     * exactly.
     */
    private static String addPreSalesOrderPickInfo(Connection connH2DB, Connection mySqlConn, boolean isOnlinePay, String date, String pickType, PreSalesActivity preSalesActivity, boolean isHasGuide, GoodsSales salesInfo, List<GoodsSalesDetail> salesGoodsList) throws SQLException {
        // The current user must already be in the global context, or the dereferences below fail.
        User currentUser =  (User) Global.getContext("currentUser");
        List<Object> pickArgsList = new ArrayList<>();
        // Ids come from the sequence on the H2 connection, while the rows themselves are written
        // through the MySQL connection.
        String pickId = SequeneceHelper.getSequenece("SN_SEQ","PK",connH2DB);
        pickArgsList.add(pickId);
        pickArgsList.add(salesInfo.getId());
        pickArgsList.add(currentUser.getCompanyId());
        pickArgsList.add(currentUser.getOfficeId());
        pickArgsList.add(Global.getMachineId());
        pickArgsList.add(pickType);
        pickArgsList.add(null);
        pickArgsList.add(salesInfo.getMemberId());
        pickArgsList.add(currentUser.getId());
        // The guide id is stored only when the caller says a guide is present; otherwise the slot
        // is bound as null.
        if(isHasGuide){
            pickArgsList.add(salesInfo.getGuideId());
        } else {
            pickArgsList.add(null);
        }
        pickArgsList.add("POS");
        Long pickingSalesPrice = 0L;
        Long pickingDealPrice = 0L;
        Long pickingNumber = 0L;

        for(GoodsSalesDetail goodsItem:salesGoodsList){
            pickingSalesPrice+=goodsItem.getSalesPrice() * goodsItem.getSalesNumber();
            // Only lines with no ticket id and a non-negative deal price get a pick detail.
            // Because the sales-price total above is added before this skip, the header's sales
            // amount covers every line, while its count and net amount cover only the picked
            // lines.
            if(!(StringUtils.isNullOrEmpty(goodsItem.getTicketId()) && goodsItem.getDealPrice()>=0)){
                continue;
            }
            pickingNumber +=goodsItem.getSalesNumber();
            // The line's net amount is the deal price times the quantity, minus any shared ticket
            // and promotion money. For example, 500 × 3 = 1500, minus 100 ticket and 200
            // promotion, gives 1200.
            Long dealMoney = goodsItem.getDealPrice() * goodsItem.getSalesNumber();
            if(goodsItem.isInTicketFlag() && null != goodsItem.getShareTicketMoney()){
                dealMoney = dealMoney - goodsItem.getShareTicketMoney();
            }
            //如果商品参与了促销活动
            if(goodsItem.isInPromotion() && null != goodsItem.getSharePromMoney()){
                dealMoney = dealMoney - goodsItem.getSharePromMoney();
            }
            pickingDealPrice+=dealMoney;
            String pickDetailId = SequeneceHelper.getSequenece("SN_SEQ","DK",connH2DB);
            List<Object> saleDetailsList = new ArrayList<>();
            String detailId = goodsItem.getId();
            saleDetailsList.add(pickDetailId);//拣单明细ID
            saleDetailsList.add(pickId);//拣货单ID
            saleDetailsList.add(salesInfo.getId());//销售单ID
            saleDetailsList.add(detailId);//销售单明细ID
            saleDetailsList.add(null);//I-Code
            saleDetailsList.add(null);//省店ID
            saleDetailsList.add(goodsItem.getGoodsId()); // 商品ID
            saleDetailsList.add(goodsItem.getSalesNumber()); // 售出数量
            saleDetailsList.add(0); // 拣货已完成数量
            saleDetailsList.add(goodsItem.getSalesNumber()); // 拣货数量
            saleDetailsList.add(goodsItem.getSalesPrice()); // 定价
            saleDetailsList.add(goodsItem.getDealPrice()); // 拣货单位单张标准价(成交价)

            // Integer division truncates, so the per-unit net price times the quantity can fall
            // short of dealMoney. For example, 1000 over 3 units gives 333 and loses 1. A sales
            // number of zero throws ArithmeticException here.
            Long dealPrice = dealMoney/goodsItem.getSalesNumber();
            saleDetailsList.add(dealPrice);// 拣货单位单张实洋

            saleDetailsList.add(dealMoney); // 拣货汇总金额(实洋为正)
            saleDetailsList.add(null); // 门店对应促销序号
            saleDetailsList.add(currentUser.getId()); // createBy
            saleDetailsList.add(date); // createTime
            saleDetailsList.add(currentUser.getId());// updateBy
            saleDetailsList.add(date); // updateTime
            saleDetailsList.add("0");// delFlag
            saleDetailsList.add(null); // remarks
            saleDetailsList.add(null);// reserve1
            saleDetailsList.add(null); // reserve2
            saleDetailsList.add(null); // reserve3
            saleDetailsList.add(null);// reserve4
            saleDetailsList.add(null); // reserve5
            DataBaseHelper.save(mySqlConn,"preSalesOrderPickDetail.insert",saleDetailsList.toArray());
        }
        // 已售商品总数
        pickArgsList.add(pickingNumber);
        // 已售商品金额
        pickArgsList.add(pickingSalesPrice);
        // 已售商品实洋
        pickArgsList.add(pickingDealPrice);
        // 预销售类型
        pickArgsList.add(preSalesActivity.getActivityType());
        // 预销售活动ID
        pickArgsList.add(preSalesActivity.getId());
        // 预销售单状态
        pickArgsList.add("INITAL");
        // Non-online payment is recorded as settled ("1") and online payment as unsettled ("0").
        if(!isOnlinePay){
            pickArgsList.add("1"); //是否结清
        } else{
            pickArgsList.add("0"); //是否结清
        }
        pickArgsList.add(null); // remarks
        pickArgsList.add(currentUser.getId()); // createBy
        pickArgsList.add(date); // createTime
        pickArgsList.add(currentUser.getId()); // updateBy
        pickArgsList.add(date); // updateTime
        pickArgsList.add("0");// delFlag
        pickArgsList.add(null); // reserve1
        pickArgsList.add(null); // reserve2
        pickArgsList.add(null); // reserve3
        pickArgsList.add(null); // reserve4
        pickArgsList.add(null); // reserve5
        DataBaseHelper.save(mySqlConn,"preSalesOrderPick.insert",pickArgsList.toArray());
        return pickId;
    }
    /**
     * 校验商品清单中的自动折扣促销是否含有已审核、未删除且未开始的促销活动，含有则返回true
     */
    private static boolean checkAutoPromotion(List<GoodsSalesDetail> salesGoodsList) {
        // Collects the distinct, non-empty auto-discount promotion ids of the sales lines. Returns
        // true only if one of the promotions returned is checked, not deleted, and starts after
        // the current time. With no ids, no lookup is made and the result is false.
        List<String> promotionIds = new ArrayList<>();
        for(GoodsSalesDetail goodsItem:salesGoodsList){
            if(!(GoodsBaseUtils.isAutoDisFlag(goodsItem) && !StringUtils.isNullOrEmpty(goodsItem.getAutoDisPromId()) && !promotionIds.contains(goodsItem.getAutoDisPromId()))){
                continue;
            }
            promotionIds.add(goodsItem.getAutoDisPromId());
        }
        boolean hasAfterPromotion = false;
        if(promotionIds.size() > 0){
            List<GoodsPromotionBase> promotionBaseList = GoodsSalesController.checkedPromEndDate(promotionIds);
            //判断开始时间
            if(CommonUtils.isNotEmptyForList(promotionBaseList)){
                for (GoodsPromotionBase promotionBase : promotionBaseList) {
                    if(null != promotionBase.getStartDate() &&
                            "checked".equals(promotionBase.getStatus()) &&
                            promotionBase.getStartDate().after(Global.getCurrentDateTime())
                            && "0".equals(promotionBase.getDelFlag())){
                        hasAfterPromotion = true;
                        break;
                    }
                }
            }
        }
        return hasAfterPromotion;
    }
    /**
     * 校验预售活动是否选择必须未开始的促销活动
     */
    public static String checkPreActivityPromotion(String preSalesActivityJson, String goodsPromotionRelationJson, String salesGoodsListJson) {
        // Every outcome, including an unexpected exception, is returned as a JSON result string.
        try{
            // 预售活动
            PreSalesActivity preSalesActivity = JSON.parseObject(preSalesActivityJson,PreSalesActivity.class);
            if(StringUtils.isNullOrEmpty(preSalesActivityJson)){
                return JSON.toJSONString(JsonResultFactory.error("没有传入预售活动信息！"));
            }
            // 销售清单
            List<GoodsSalesDetail> salesGoodsList = JSON.parseArray(salesGoodsListJson,GoodsSalesDetail.class);
            if(salesGoodsList.size()<=0){
                return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
            }
            // 是否校验时间 必须未开始
            boolean checkFlag = "1".equals(preSalesActivity.getPreGoodsMustNotStartFlag());
            // 商品促销关系
            List<GoodsPromotionRelationPojo> GoodsPromotionRelationList = JSON.parseArray(goodsPromotionRelationJson,GoodsPromotionRelationPojo.class);
            // With no explicit promotion relations, only an auto-discount promotion can satisfy
            // the must-not-start rule.
            if(!CommonUtils.isNotEmptyForList(GoodsPromotionRelationList)){
                // 如果需要校验
                if(checkFlag && !checkAutoPromotion(salesGoodsList)){
                    return JSON.toJSONString(JsonResultFactory.error("必须参与了未开始的促销活动才可以下单"));
                }

            } else{
                // Null promotion ids are dropped and duplicates removed before the lookup.
                List<String> collect = GoodsPromotionRelationList.stream().map(GoodsPromotionRelationPojo::getPromotionId).filter(Objects::nonNull).distinct().collect(Collectors.toList());
                try{
                    // 查询促销状态
                    List<GoodsPromotionBase> promotionBaseList = GoodsSalesController.checkedPromEndDate(collect);
                    boolean hasAfterPromotion = false;
                    if(checkFlag && CommonUtils.isNotEmptyForList(promotionBaseList)){
                        for (GoodsPromotionBase promotionBase : promotionBaseList) {
                            if(null != promotionBase.getStartDate() &&
                                    "checked".equals(promotionBase.getStatus()) &&
                                    promotionBase.getStartDate().after(Global.getCurrentDateTime())
                                    && "0".equals(promotionBase.getDelFlag())){
                                hasAfterPromotion = true;
                                break;
                            }
                        }
                    }
                    // The rule passes if either an explicitly related promotion or an
                    // auto-discount promotion has not started yet. When the flag is off, the check
                    // always passes.
                    if(checkFlag && !hasAfterPromotion && !checkAutoPromotion(salesGoodsList)){
                        return JSON.toJSONString(JsonResultFactory.error("必须参与了未开始的促销活动才可以下单"));
                    }
                } catch (RuntimeException e){
                    LOG.error("校验促销失败：{}",e);
                    return JSON.toJSONString(JsonResultFactory.error("校验促销失败，".concat(e.getMessage())));
                }
            }
        } catch (Exception e){
            return JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
        }
        return JSON.toJSONString(JsonResultFactory.success("校验促销活动成功"));
    }
    /**
     * 查询预售单据
     */
    public static String queryPreSalesOrderList(String queryConditionJsonStr) {
        if(StringUtils.isNullOrEmpty(queryConditionJsonStr)){
            return JSON.toJSONString(JsonResultFactory.error(""));
        }
        Connection connMysql = null;
        // The query runs only against MySQL, so it is refused up front when the network check
        // fails.
        if(!Global.networkCheck()){
            return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，请检查网络！"));
        }
        try {
            connMysql = DataBaseHelper.getMysqlConn();
            PreSalesOrderCond cond =  JSON.parseObject(queryConditionJsonStr,PreSalesOrderCond.class);
            List<Object> condList = new ArrayList<>();
            // 预售类型
            CollectionUtils.addAll(condList,cond.getActivityType());
            // 预售单号
            String preSalesNo = cond.getPreSalesNo();
            if(StringUtils.isNullOrEmpty(preSalesNo)){
                preSalesNo = "ALL";
            }
            // "ALL" disables a filter. Each value is repeated once per placeholder that the query
            // uses for it, so these repeat counts must stay in step with "preSalesOrder.query".
            CollectionUtils.addAll(condList,preSalesNo,preSalesNo,preSalesNo);
            // 预售活动ID
            String preActivityId = cond.getPreActivityId();
            if(StringUtils.isNullOrEmpty(preActivityId)){
                preActivityId = "ALL";
            }
            CollectionUtils.addAll(condList,preActivityId,preActivityId);
            // 销售单号
            String salesFlag = cond.getSalesFlag();
            if(StringUtils.isNullOrEmpty(salesFlag)){
                salesFlag = "ALL";
            }
            CollectionUtils.addAll(condList,salesFlag,salesFlag);
            // 会员码号
            String msCondition = cond.getMsCondition();
            if(StringUtils.isNullOrEmpty(msCondition)){
                msCondition = "ALL";
            }
            CollectionUtils.addAll(condList,msCondition,msCondition,msCondition);
            // 导购员
            String guideNo = cond.getGuideNo();
            if(StringUtils.isNullOrEmpty(guideNo)){
                guideNo = "ALL";
            }
            CollectionUtils.addAll(condList,guideNo,guideNo,guideNo);
            // 商品条件
            String goodsCondition = cond.getGoodsCondition();
            if(StringUtils.isNullOrEmpty(goodsCondition)){
                goodsCondition = "ALL";
            } else{
                // A non-empty goods condition is wrapped for a contains-style LIKE match.
                goodsCondition = "%"+cond.getGoodsCondition()+"%";
            }
            CollectionUtils.addAll(condList,goodsCondition,goodsCondition,goodsCondition,goodsCondition);
            // The office id has no "ALL" fallback and is always bound as given.
            condList.add(cond.getOfficeId());
            // 机器号
            String machineCode = "";
            if(cond.getShowCurrentMachine()){
                machineCode = cond.getMachineCode();
            } else {
                machineCode = "ALL";
            }
            CollectionUtils.addAll(condList,machineCode,machineCode);
            // 时间范围
            String beginTime = cond.getBeginTime();
            if(StringUtils.isNullOrEmpty(beginTime)){
                beginTime = "ALL";
            }
            String endTime = cond.getEndTime();
            if(StringUtils.isNullOrEmpty(endTime)){
                endTime = "ALL";
            }
            // Date type "1" binds the range to the first four date slots and disables the other
            // six with "ALL". Any other type does the reverse. Either way, exactly ten values are
            // bound.
            if("1".equals(cond.getDateType())){
                CollectionUtils.addAll(condList,beginTime,beginTime,endTime,endTime);
                CollectionUtils.addAll(condList,"ALL","ALL","ALL","ALL","ALL","ALL");
            } else{
                CollectionUtils.addAll(condList,"ALL","ALL","ALL","ALL");
                CollectionUtils.addAll(condList,beginTime,beginTime,beginTime,endTime,endTime,endTime);
            }
            // "false" maps to "0" and "ALL" maps to "ALL". Anything else, including null, filters
            // on "1".
            String payStatus = "1";
            if("false".equals(cond.getPayStatus())){
                payStatus = "0";
            } else if("ALL".equals(cond.getPayStatus())){
                payStatus = "ALL";
            } else{
                payStatus = "1";
            }
            CollectionUtils.addAll(condList,payStatus,payStatus);
            Map<String,Object> map = new HashMap<>();
            Page<PreSalesOrder> preSalesOrderPage = DataBaseHelper.findEntityPage(connMysql,PreSalesOrder.class,"preSalesOrder.query",cond.getPageNo(),cond.getPageSize(),condList.toArray());
            // An empty page is reported as an empty list with count 0.
            if(CollectionUtils.isEmpty(preSalesOrderPage.getList())){
                map.put("preSalesOrders",Collections.EMPTY_LIST);
                map.put("count",0);
            } else{
                map.put("preSalesOrders",preSalesOrderPage.getList());
                map.put("count",preSalesOrderPage.getCount());
            }
            return JSON.toJSONString(JsonResultFactory.success("查询预售单据成功",map));
        } catch (Exception e){
            LOG.error("查询预售单据失败：",e);
            return JSON.toJSONString(JsonResultFactory.error("查询预售单据失败"));
        } finally {
            // Runs on both the success and failure paths so the connection is always released.
            DataBaseHelper.closeWithoutException(connMysql);
        }
    }
    /**
     * "1" selects the pay query and any other value selects the refund query. Local H2 is read
     * first, and MySQL is queried only when H2 returns nothing.
     */
    private static List<GoodsShiftCycleAllPayAmount> getGoodsPayBySaleNo(Connection connMysql,Connection connH2DB,String salesId,String payOrRefund) throws SQLException {
        List<GoodsShiftCycleAllPayAmount> retPayList = new ArrayList<>();
        if("1".equals(payOrRefund)){
            retPayList = DataBaseHelper.queryAll(connH2DB, GoodsShiftCycleAllPayAmount.class, "GoodsShiftCyclePayAmountBySalesNo.query.pay",salesId);
            if(CommonUtils.isEmptyForList(retPayList)){
                retPayList = DataBaseHelper.queryAll(connMysql, GoodsShiftCycleAllPayAmount.class, "GoodsShiftCyclePayAmountBySalesNo.query.pay",salesId);
            }
        }else{
            retPayList = DataBaseHelper.queryAll(connH2DB, GoodsShiftCycleAllPayAmount.class, "GoodsShiftCyclePayAmountBySalesNo.query.refund",salesId);
            if(CommonUtils.isEmptyForList(retPayList)){
                retPayList = DataBaseHelper.queryAll(connMysql, GoodsShiftCycleAllPayAmount.class, "GoodsShiftCyclePayAmountBySalesNo.query.refund",salesId);
            }
        }
        return retPayList;
    }



    /**
     * Builds the pre-sale order detail response as a JSON string. It is rejected before any
     * connection opens when the network check fails. It reads from both MySQL and the local H2
     * database, and closes both.
     */
    public static String queryPreSalesOrderDetailBySalesNo(boolean showCurrentMachine, String salesId, String salesDepartId, String machineCode) {
        Connection connMysql = null;
        Connection connH2DB = null;
        if (!Global.networkCheck()) {
            return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，请检查网络！"));
        }
        try {
            connMysql = DataBaseHelper.getMysqlConn();
            connH2DB = DataBaseHelper.getLocalH2DBConn();
            // "ALL" disables the machine filter. The condition is bound twice because the query
            // uses it in two places.
            String machineIdCond = "ALL";
            if(showCurrentMachine){
                machineIdCond = machineCode;
            }
            // 查询预售单明细
            PreSalesOrder preSalesOrder = DataBaseHelper.queryOne(connMysql, PreSalesOrder.class,
                    "preSalesOrderById.query", new Object[] {salesId, salesDepartId, machineIdCond, machineIdCond});
            if (preSalesOrder == null) {
                return JSON.toJSONString(JsonResultFactory.error("没有查询到该单据信息" + salesId));
            }
            PreSalesActivity preSalesActivity = DataBaseHelper.queryOne(connMysql, PreSalesActivity.class,
                    "preSalesActivity.queryId", new Object[] {preSalesOrder.getPreActivityId()});
            if (preSalesActivity == null) {
                return JSON.toJSONString(JsonResultFactory.error("没有查询活动信息：" + preSalesOrder.getPreActivityId()));
            }
            // Dates on the order override the activity's dates.
            Date salesStartDate = preSalesOrder.getSalesStartDate();//实际销售开始时间
            if (null == salesStartDate) salesStartDate = preSalesActivity.getSalesStartDate();
            Date salesEndDate = preSalesOrder.getSalesEndDate();//实际销售结束时间
            if (null == salesEndDate) salesEndDate = preSalesActivity.getSalesEndDate();
            String salesGoodsFlag = "0";//允许售卖标志位
            // Selling is allowed only while the current time lies strictly between start and end.
            // Either date still null here throws, which ends in the generic error below.
            if (salesStartDate.before(Global.getCurrentDateTime()) && salesEndDate.after(Global.getCurrentDateTime())) {
                salesGoodsFlag = "1";
            }
            preSalesOrder.setSalesGoodsFlag(salesGoodsFlag);
            //根据销售类型查询销售支付统计信息
            List<GoodsShiftCycleAllPayAmount> salesPayAmountList = getGoodsPayBySaleNo(connMysql,connH2DB,salesId,"1");
            //针对取消单，查询退单支付信息
            List<GoodsShiftCycleAllPayAmount> refundPayAmountList = Collections.emptyList();
            // Refund payments are fetched only for cancelled orders. Otherwise the list stays
            // empty rather than null.
            if("CANCEL".equals(preSalesOrder.getSalesFlag())){
                refundPayAmountList =  getGoodsPayBySaleNo(connMysql,connH2DB,salesId,"2");
            }

            List<PreSalesOrderDetail> preSalesOrderDetailList = null;
            preSalesOrderDetailList = DataBaseHelper.queryAll(connMysql, PreSalesOrderDetail.class,
                    "preSalesOrderDetailsBySalesId.query", new Object[] {salesId});
            if(CollectionUtils.isNotEmpty(preSalesOrderDetailList)){

                //抽离带券商品 查询券数据是否存在
                List<String> ticketIds = preSalesOrderDetailList.stream().map(PreSalesOrderDetail::getTicketId)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());

                if (!ticketIds.isEmpty()) {
                    // One "?" per ticket id, so 3 ids give "?,?,?" for {0}. This is built only
                    // when at least one id exists.
                    String placeholders = ticketIds.stream().map(id -> "?").collect(Collectors.joining(","));
                    String sql = DataBaseHelper.getSql("findGoodsTicketById.query");
                    sql = sql.replace("{0}", placeholders);
                    List<GoodsTicket> goodsTicketList = DataBaseHelper.queryAll(connMysql, GoodsTicket.class, sql, ticketIds.toArray());

                    //分别替换券码
                    preSalesOrderDetailList.forEach(model -> {
                        for (GoodsTicket ticket : goodsTicketList) {
                            // The first ticket with the same id wins. Lines whose ticket is not
                            // found keep their own name and class.
                            if (ticket.getId().equals(model.getTicketId())) {
                                model.setGoodsName(ticket.getName());
                                model.setClassId(ticket.getClassId());
                                break;
                            }
                        }
                    });
                }
                preSalesOrderDetailList = convertOrderDetailGoodsPackageName(connMysql, preSalesOrderDetailList,salesId);

                // Special prices use the order's own department, not the salesDepartId argument.
                preSalesOrderDetailList = convertSpecialSalesDetailPirce(connH2DB, preSalesOrderDetailList, preSalesOrder.getSalesdepartId());
                //查询商品券支付金额
                long count = preSalesOrderDetailList.stream().filter(it -> !StringUtils.isNullOrEmpty(it.getTicketId())).count();

                if ("true".equals(Global.getPosProperties("pos.saleGuidGroupPrint", "false")) && count > 0){
                    List<PreSalesOrderDetail> ticketList = preSalesOrderDetailList.stream().filter(it -> it.getTicketId() != null).collect(Collectors.toList());
                    List<GoodsTicketPojo> ticketPojoList = DataBaseHelper.queryAll(connMysql, GoodsTicketPojo.class,"query.preSales.goodsTicketShareMoney",new Object[]{preSalesOrder.getId()});

                    if (CommonUtils.isNotEmptyForList(ticketPojoList)){
                        if (CommonUtils.isNotEmptyForList(ticketList)){
                            ticketPojoList.forEach(it -> {
                                // 999 is the default rank for a pojo whose ticket matches no order
                                // line. It sorts such pojos after matched ones whose exField19 is
                                // lower.
                                it.setExField19(999);
                                PreSalesOrderDetail salesDetail1 = ticketList.stream().filter(item -> item.getTicketId().equals(it.getTicketId())).findFirst().orElse(null);
                                if (null != salesDetail1){
                                    it.setExField19(salesDetail1.getExField19());
                                    it.setTicketName(salesDetail1.getGoodsName());
                                }
                            });
                        }

                        // Sorting before grouping keeps each detail's list in ascending exField19
                        // order, because groupingBy with toList keeps encounter order. Every pojo
                        // needs a goods detail id, since groupingBy rejects a null key with a
                        // NullPointerException. A detail with no pojos gets a null list.
                        Map<String, List<GoodsTicketPojo>> listMap = ticketPojoList.stream().sorted(Comparator.comparingInt(GoodsTicketPojo::getExField19)).collect(Collectors.groupingBy(GoodsTicketPojo::getGoodsDetailId, Collectors.toList()));
                        preSalesOrderDetailList.forEach(it -> {
                            it.setTicketPojoList(listMap.get(it.getId()));
                        });
                    }
                }

                //查询库存数量
                fillGoodsInvCtrl(connH2DB, preSalesOrderDetailList);

                //限定押金限制标识
                String limitByKind = Global.getPosProperties("pos.deposit.limitByKind", "");
                for (PreSalesOrderDetail salesDetail : preSalesOrderDetailList) {
                    if (StringUtils.isNullOrEmpty(limitByKind)){
                        continue;
                    }
                    String[] kindCodeList = limitByKind.split(",");
                    for (String code : kindCodeList) {
                        // This is a prefix match. With "A1,B", kind codes "A105" and "B2" are
                        // flagged. An empty entry, as in "A,,B", matches every kind code. Once
                        // limitByKind is set, each line needs a non-null kind code.
                        if (salesDetail.getKindCode().indexOf(code, 0) == 0) {
                            salesDetail.setDepositLimitFlag(true);
                            break;
                        }
                    }
                }

            }
            //按序号排序
            CommonUtils.sortPreSalesOrderDetailBySerialNumber(preSalesOrderDetailList);

            // The order's activity type is copied onto the activity, so the front end can read it
            // from either object.
            preSalesActivity.setActivityType(preSalesOrder.getActivityType());
            Map<String, Object> map = new HashMap();
            map.put("preSalesOrder", preSalesOrder);
            map.put("preSalesOrderDetail", preSalesOrderDetailList);
            map.put("salesPayAmountList",salesPayAmountList);
            map.put("refundPayAmountList",refundPayAmountList);
            map.put("preSalesActivity",preSalesActivity);
            // The default is false. It turns true only for a paid ("1"), still INITAL order whose
            // selling period has not ended.
            map.put("isSaleBeforeOrder", false);

        	/*
        	 * 预售单拆单销售 前台进行提示
        	 */
            if("1".equals(preSalesOrder.getPayStatus()) && "INITAL".equals(preSalesOrder.getSalesFlag())
                    && salesEndDate.after(Global.getCurrentDateTime())) {
                map.put("isSaleBeforeOrder", true);
            }

            //预售转销售，查询销售单信息
            if("OK".equals(preSalesOrder.getSalesFlag()) && !StringUtils.isNullOrEmpty(preSalesOrder.getOrderSalesId())){
                List<GoodsShiftCycleAllPayAmount> goodsSalesPayAmountList = null;
                // The local H2 copy is tried first only for the current machine. MySQL is the
                // fallback when that yields null or nothing.
                if(showCurrentMachine) {
                    goodsSalesPayAmountList = DataBaseHelper.queryAll(connH2DB, GoodsShiftCycleAllPayAmount.class,
                            "GoodsShiftCyclePayAmountBySalesNo.query", new Object[]{preSalesOrder.getOrderSalesId()});
                }
                if(CommonUtils.isEmptyForList(goodsSalesPayAmountList)){
                    goodsSalesPayAmountList = DataBaseHelper.queryAll(connMysql, GoodsShiftCycleAllPayAmount.class,
                            "GoodsShiftCyclePayAmountBySalesNo.query", new Object[]{preSalesOrder.getOrderSalesId()});
                }
                if(CommonUtils.isNotEmptyForList(goodsSalesPayAmountList)){
                    List<GoodsShiftCycleAllPayAmount> newGoodsSalesPayAmountList = new ArrayList<>();
                    goodsSalesPayAmountList.forEach(v -> {
                        // Prepayment rows are dropped so the deposit is not listed again among the
                        // final sale's payments. The key is added only when some rows existed.
                        if(!"pre_pay".equals(v.getPayWay()))
                            newGoodsSalesPayAmountList.add(v);
                    });
                    map.put("goodsSalesPayAmountList", newGoodsSalesPayAmountList);
                }

                //查询商品数量
                Long count = 0L;
                List<GoodsSalesDetail> goodsSalesDetailList = null;
                if(showCurrentMachine) {
                    goodsSalesDetailList = DataBaseHelper.queryAll(connH2DB, GoodsSalesDetail.class,
                            "goodsSalesDetail.queryList", new Object[]{preSalesOrder.getOrderSalesId()});
                }
                if(CommonUtils.isEmptyForList(goodsSalesDetailList)){
                    goodsSalesDetailList = DataBaseHelper.queryAll(connMysql, GoodsSalesDetail.class,
                            "goodsSalesDetail.queryList", new Object[]{preSalesOrder.getOrderSalesId()});
                }
                // This is the total quantity over all sale lines, and 0 when there are none.
                count = goodsSalesDetailList.stream().map(v -> v.getSalesNumber()).reduce(Long::sum).orElse(0L);
                map.put("salesGoodsCount", count);
            }

            //预售转退单，查询退单信息
            if("OK".equals(preSalesOrder.getSalesFlag()) && !StringUtils.isNullOrEmpty(preSalesOrder.getOrderRefundId())){
                List<GoodsShiftCycleAllPayAmount> returnSalesPayAmountList = null;
                if(showCurrentMachine) {
                    returnSalesPayAmountList = DataBaseHelper.queryAll(connH2DB, GoodsShiftCycleAllPayAmount.class,
                            "GoodsShiftCyclePayAmountBySalesNo.query", new Object[]{preSalesOrder.getOrderRefundId()});
                }
                if(CommonUtils.isEmptyForList(returnSalesPayAmountList)){
                    returnSalesPayAmountList = DataBaseHelper.queryAll(connMysql, GoodsShiftCycleAllPayAmount.class,
                            "GoodsShiftCyclePayAmountBySalesNo.query", new Object[]{preSalesOrder.getOrderRefundId()});
                }
                if(CommonUtils.isNotEmptyForList(returnSalesPayAmountList)){
                    List<GoodsShiftCycleAllPayAmount> newReturnSalesPayAmountList = new ArrayList<>();
                    returnSalesPayAmountList.forEach(v -> {
                        if(!"pre_pay".equals(v.getPayWay()))
                            newReturnSalesPayAmountList.add(v);
                    });
                    map.put("returnSalesPayAmountList", newReturnSalesPayAmountList);
                }
            }

            String isPrintTicket = Global.getPosConfigEnv("arm-pos.print", "pos.print.isPrintTicket", "false");//是否打印券数量
            if("true".equals(isPrintTicket)) {

                List<GoodsTicket> goodsTicketList = DataBaseHelper.queryAll(connMysql, GoodsTicket.class, "GoodTicketBySaleNo.query", new Object[]{salesId});
                if(goodsTicketList!=null&&goodsTicketList.size()>0) {
                    long giftCouponsCount = goodsTicketList.stream().filter(it -> "giftCoupons".equals(it.getClassifyMode())).count();
                    map.put("giftCouponsCount", giftCouponsCount);
                    map.put("ticketTotalNumber", 0);
                    // The non-gift ticket count. For example, 5 tickets with 2 gift coupons gives
                    // 3. Both keys are absent when the sale has no tickets.
                    if (goodsTicketList.size() > giftCouponsCount) {
                        map.put("ticketTotalNumber", goodsTicketList.size() - giftCouponsCount);
                    }
                }
            }

            return JSON.toJSONString(JsonResultFactory.success("预售单详情查询成功", map));
        } catch (Exception e) {
            LOG.error("预售单详情查询失败：",e);
            return JSON.toJSONString(JsonResultFactory.error("预售单详情查询失败"));
        } finally {
            DataBaseHelper.closeWithoutException(connMysql);
            DataBaseHelper.closeWithoutException(connH2DB);
        }
    }

    /**
     * Applies department special prices and the configured barcode print price to each line, in
     * place. It returns the same list.
     */
    static List<PreSalesOrderDetail> convertSpecialSalesDetailPirce(Connection conn,List<PreSalesOrderDetail> preSalesOrderDetailList,String officeId)
            throws SQLException {
        // The current user is needed only when officeId is null. With neither available, the
        // officeId line throws.
        User currentUser = (User) Global.getContext("currentUser");
        try {
            officeId = officeId != null ? officeId : currentUser.getOfficeId();
            String gwdBarCode = Global.getPosProperties("pos.gwd.barcode","");
            String[] gwdBarCodes = null;
            if(!StringUtils.isNullOrEmpty(gwdBarCode)){
                gwdBarCodes =  gwdBarCode.split(",");
            }
            // 查询变价表明细信息
            String specialsSql;
            String goodsIdArray = "";
            for(PreSalesOrderDetail salesOrderDetail :preSalesOrderDetailList){
                // Goods ids are inlined as quoted literals, with single quotes doubled. For
                // example, ids 12 and 34 become "'12','34'" once the trailing comma is cut. A null
                // id becomes the literal 'null'.
                goodsIdArray += "'"+String.valueOf(salesOrderDetail.getGoodsId()).replace("'", "''")+"',";
            }
            // This needs a non-empty list. With no lines the string is empty and substring(0, -1)
            // throws. The only caller here passes a list already checked as non-empty.
            goodsIdArray = goodsIdArray.substring(0, goodsIdArray.length() - 1);
            specialsSql = DataBaseHelper.getSql("GoodsDeptInfoSpecial.queryList");
            specialsSql = specialsSql.replace("{0}", goodsIdArray);
            List<GoodsDeptSpecials> goodsDeptSpecialsList = DataBaseHelper.queryAll(conn, GoodsDeptSpecials.class,
                    specialsSql, new Object[]{officeId});
            for(PreSalesOrderDetail preSalesOrderDetail : preSalesOrderDetailList) {
                if(!StringUtils.isNullOrEmpty(preSalesOrderDetail.getTicketId())){
                    preSalesOrderDetail.setTicketFlag(true);
                }
                GoodsDeptSpecials goodsDeptSpecials = null;
                if(CommonUtils.isNotEmptyForList(goodsDeptSpecialsList)){
                    for (GoodsDeptSpecials deptSpecials : goodsDeptSpecialsList) {
                        // The first special row for a goods id wins.
                        if (deptSpecials.getGoodsId().equals(preSalesOrderDetail.getGoodsId())) {
                            goodsDeptSpecials = deptSpecials;
                            break;
                        }
                    }
                }
                if (goodsDeptSpecials != null) {
                    // Only non-null special fields override the line's values.
                    if (null != goodsDeptSpecials.getSpecialSalesPrice()) {
                        preSalesOrderDetail.setSalesPrice(goodsDeptSpecials.getSpecialSalesPrice());
                    }
                    if (null != goodsDeptSpecials.getSpecialMsPrice()) {
                        preSalesOrderDetail.setMemberPrice(goodsDeptSpecials.getSpecialMsPrice());
                    }
                    if (null != goodsDeptSpecials.getSpecialStatus()) {
                        preSalesOrderDetail.setGoodsStatus(goodsDeptSpecials.getSpecialStatus());
                    }
                }
                if(gwdBarCodes != null && gwdBarCodes.length > 0) {
                    for (String code : gwdBarCodes) {
                        // On a configured barcode, the print price comes from the goods base
                        // record. If no record is found, the print price is left as it was.
                        if (code.equals(preSalesOrderDetail.getBarcode())) {
                            GoodsBase base = GoodsBaseUtils.get(preSalesOrderDetail.getGoodsId());
                            if (base != null) {
                                preSalesOrderDetail.setPrintPrice(base.getSalesPrice());
                            }
                            break;
                        }
                    }
                }
            }
            return preSalesOrderDetailList;
        } catch (SQLException e) {
            throw e;
        }
    }




	/**
	 * 获取处理包商品之后的商品详情列表
	 *
	 * @param mysqlConn              数据库连接
	 * @param preSalesOrderDetailList 商品详情列表
	 * @param salesId                订单号
	 * @return 包商名称处理后的商品详情列表
	 */
	private static List<PreSalesOrderDetail> convertOrderDetailGoodsPackageName(Connection mysqlConn, List<PreSalesOrderDetail> preSalesOrderDetailList, String salesId) {
		// isConn is true only when the caller passed no connection. In that case this method opens
		// its own connection and closes it in finally. A connection the caller supplies is left
		// open.
		boolean isConn = (mysqlConn == null);
		try {
			if (null != preSalesOrderDetailList && !preSalesOrderDetailList.isEmpty()) {
				// The joined ids only show whether any detail has a package id (ExField8). If none
				// does, no query is made and the list comes back untouched.
				String packageIds = preSalesOrderDetailList.stream().filter(s -> !StringUtils.isNullOrEmpty(s.getExField8())).map(s -> s.getExField8()).distinct().collect(Collectors.joining(","));

				if (!StringUtils.isNullOrEmpty(packageIds)) {
					if (isConn) {
						mysqlConn = DataBaseHelper.getMysqlConn();
					}
					List<GoodsPackage> goodsPackageList = null;

					// The date is derived from salesId. Without one, the lookup goes straight to
					// the query that is not date-bound.
					String dateString = CommonUtils.getSubstringDate(salesId);
					boolean isSelectSum = false;
					if (StringUtils.isNullOrEmpty(dateString)) {
						//查询所有表
						isSelectSum = true;
					} else {
						//连表查询包商品信息
						goodsPackageList = DataBaseHelper.queryAll(mysqlConn, GoodsPackage.class, "goodsPackage.preSales.queryList.mysql", salesId, dateString, dateString);
						// If the dated query returns nothing, the lookup falls back to the query
						// that takes salesId only.
						if (null == goodsPackageList || goodsPackageList.isEmpty()) {
							isSelectSum = true;
						}
					}

					if (isSelectSum) {
						//查询包商品信息
						goodsPackageList = DataBaseHelper.queryAll(mysqlConn, GoodsPackage.class, "goodsPackage.preSales.queryList", salesId);

					}


					if (null != goodsPackageList && !goodsPackageList.isEmpty()) {
						// toMap throws if two packages share an id or a name is null. The generic
						// catch then logs it, and no detail is renamed.
						Map<String, String> goodsPackageMap = goodsPackageList.stream().collect(Collectors.toMap(GoodsPackage::getId, s -> s.getName()));

						if (null != goodsPackageMap && !goodsPackageMap.isEmpty()) {
							for (PreSalesOrderDetail goodsSalesDetail : preSalesOrderDetailList) {
								if (null != goodsSalesDetail && !StringUtils.isNullOrEmpty(goodsSalesDetail.getExField8())) {
									String packageName = goodsPackageMap.get(goodsSalesDetail.getExField8());
									if (!StringUtils.isNullOrEmpty(packageName) && !StringUtils.isNullOrEmpty(goodsSalesDetail.getGoodsName())) {
										// This guard keeps the short name from being prefixed
										// twice. For example, package "A" and goods "Tea" give
										// "[A]-Tea", and "[A]-Tea" is kept as is.
										if (!goodsSalesDetail.getGoodsName().startsWith("[" + packageName + "]-")) {
											goodsSalesDetail.setGoodsName("[" + packageName + "]-" + goodsSalesDetail.getGoodsName());
										}
										if (!StringUtils.isNullOrEmpty(goodsSalesDetail.getGoodsFullName())) {
											goodsSalesDetail.setGoodsFullName("[" + packageName + "]-" + goodsSalesDetail.getGoodsFullName());
										}
									}
								}
							}
						}
					}
				}

			}

		} catch (SQLException e) {
			LOG.error("查询包商品信息失败：", e);
		} catch (Exception e) {
			LOG.error("查询包商品信息失败：", e);
		} finally {
			try {
				if (isConn && null != mysqlConn) {
					DbUtils.close(mysqlConn);
				}
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}

		// The same list instance is returned, changed in place. After a failure it is returned as
		// it stood.
		return preSalesOrderDetailList;
	}

	 /**取消等待支付的单据*/
	public static String cancelPreSalesOrderNoPay(String salesId){
		Connection myqldbConn = null;
		Connection connH2DB = null;
		try{

			// The network is checked before any connection is opened, so an offline POS touches
			// neither database.
			if(!Global.networkCheck()){
				return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，请检查网络，只有在联网的情况下才能取消订单！"));
			}
			connH2DB = DataBaseHelper.getLocalH2DBConn();
			myqldbConn = DataBaseHelper.getMysqlConn();
			String salesDepartId = ((User)Global.getContext("currentUser")).getOfficeId();
			String machineCode = Global.getMachineId();
			if(myqldbConn==null){
				return JSON.toJSONString(JsonResultFactory.error("获取远程数据连接失败"));
			}
			User currentUser = (User)Global.getContext("currentUser");

			//只能取消自己门店POS的预售订单
			PreSalesOrder preSalesOrder = DataBaseHelper.queryOne(myqldbConn,PreSalesOrder.class,"preSalesOrderById.query",salesId,salesDepartId,machineCode,machineCode);
			if(preSalesOrder==null){
				return JSON.toJSONString(JsonResultFactory.error("非本机预售的单据无法取消"));
			}
			// Only unpaid orders (payStatus "0") of sales type "0" or "1" can be cancelled. A null
			// status or type throws here and ends in the generic failure result.
			if(!(preSalesOrder.getPayStatus().equals("0") && (preSalesOrder.getSalesType().equals("0") || preSalesOrder.getSalesType().equals("1")))){
				return JSON.toJSONString(JsonResultFactory.error("销售单据状态错误"));
			}
			List<PreSalesOrderDetail> preSalesOrderDetailList = DataBaseHelper.queryAll(myqldbConn,PreSalesOrderDetail.class,"preSalesOrderDetailsBySalesId.query",salesId);
			if(CollectionUtils.isEmpty(preSalesOrderDetailList)){
				return JSON.toJSONString(JsonResultFactory.error("非本机预售的单据无法取消！"));
			}

			String curDateTime = Global.getCurDateTime();
			DataBaseHelper.update(myqldbConn,"preSalesOrder.del",currentUser.getId(),curDateTime, salesId);
			DataBaseHelper.update(myqldbConn,"preSalesOrderDetail.del",currentUser.getId(),curDateTime,salesId);
			// This is the only step run on the local H2 database. Every other deletion goes to
			// MySQL.
			DataBaseHelper.update(connH2DB,"goodsSalesPay.del",currentUser.getId(),curDateTime,salesId);
			DataBaseHelper.update(myqldbConn,"preSalesOrderPayDetail.delete",currentUser.getId(),curDateTime,salesId);
			DataBaseHelper.update(myqldbConn,"preSalesOrderPromotion.del",currentUser.getId(),curDateTime,salesId);
			DataBaseHelper.update(myqldbConn,"preSalesOrderPromotionRels.del",currentUser.getId(),curDateTime,salesId);
			DataBaseHelper.update(myqldbConn,"preSalesOrderPayInformation.delete",currentUser.getId(),curDateTime,salesId);
			Long serviceCount = (Long) DataBaseHelper.queryOneColumn(myqldbConn, "receivePaymentPayDetail.count", salesId);
			if(serviceCount>0){
				//删除收款支付明细
				DataBaseHelper.update(myqldbConn,"receivePaymentPayDetail.delBySalesId",currentUser.getId(),curDateTime,salesId);
			}
			Long pickCount = (Long) DataBaseHelper.queryOneColumn(myqldbConn, "preSalesOrderPick.selectCount", salesId);
			if(pickCount > 0){
				//提货单相关信息删除
				DataBaseHelper.update(myqldbConn, "preSalesOrderPick.del", currentUser.getId(), curDateTime,salesId);
				DataBaseHelper.update(myqldbConn, "preSalesOrderPickDetail.del", currentUser.getId(), curDateTime,salesId);
			}

			// Nothing is committed until every update has run. An exception before this point
			// rolls back both connections in the catch.
			myqldbConn.commit();
			connH2DB.commit();
			return  JSON.toJSONString(JsonResultFactory.success("取消待支付的单据成功"));
		}catch (Exception e){
            try {
                if (null != myqldbConn) {
                    myqldbConn.rollback();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            try {
                if (null != connH2DB) {
                    connH2DB.rollback();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
			LOG.error("取消待支付的单据失败",e);
			return  JSON.toJSONString(JsonResultFactory.error("取消待支付的单据失败"));
		}finally{
            try {
                DbUtils.close(myqldbConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
            try {
                DbUtils.close(connH2DB);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
		}
	}

	/**
	 * Success is returned when the order is not found or belongs to this machine. An empty or
	 * different machine id is an error. checkType "cancel" picks the cancel message, and any other
	 * value picks the re-pay message.
	 */
	public static String checkSamePosPreSalesOrder(String salesNo, String checkType) {
		Connection connMysql = null;
		try {
			if (StringUtils.isNullOrEmpty(salesNo)) {
				LOG.error("单据号为空，无法查询数据");
				return JSON.toJSONString(JsonResultFactory.error("单据号为空，无法检查预售订单数据"));
			}

			connMysql = DataBaseHelper.getMysqlConn();
			PreSalesOrder preSalesOrder = DataBaseHelper.queryOne(connMysql, PreSalesOrder.class, "preSalesOrderBySalesID.queryOne", salesNo);
			if (null != preSalesOrder && (StringUtils.isNullOrEmpty(preSalesOrder.getMachineId()) || !Global.getMachineId().equals(preSalesOrder.getMachineId()))) {
				if ("cancel".equals(checkType)) {
					return JSON.toJSONString(JsonResultFactory.error("不是当前POS机的预售订单，请去[" + preSalesOrder.getMachineId() + "]POS机操作取消"));
				} else {
					return JSON.toJSONString(JsonResultFactory.error("不是当前POS机的预售订单，请去[" + preSalesOrder.getMachineId() + "]POS机操作重新支付"));
				}
			}


		} catch (Exception e) {
			LOG.error("检查预售订单数据失败：", e);
			return JSON.toJSONString(JsonResultFactory.error("检查预售订单数据失败"));
		} finally {
			DataBaseHelper.closeWithoutException(connMysql);
		}

		return JSON.toJSONString(JsonResultFactory.success("检查预售订单数据成功"));
	}

	/***
	 * 查询预售活动列表
	 */
	public static String queryPreActivityListAll(String activityType){
		Connection connmysql = null;
		if (!Global.networkCheck()) {
			return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，请检查网络！"));
		}
		try {
			// The value is wrapped for a LIKE match. A null activityType becomes "%null%".
			activityType = "%"+activityType+"%";
			connmysql = DataBaseHelper.getMysqlConn();
			List<PreSalesActivity> preActivityList = DataBaseHelper.queryAll(connmysql, PreSalesActivity.class, "preSalesActivity.queryHalfYear", activityType);
			Map<String, Object> map = new HashMap<>();
			map.put("preActivityListAll",preActivityList);
			return JSON.toJSONString(JsonResultFactory.success("查询预售活动成功",map));
		}  catch (SQLException e) {
			LOG.error("查询预售活动失败：", e);
			return JSON.toJSONString(JsonResultFactory.error("查询预售活动失败"));
		}finally {
			DataBaseHelper.closeWithoutException(connmysql);
		}
	}

	/**
	 * Loads the order and its details from MySQL, attaches coupon shares to each detail, then
	 * hands both as JSON to the overload that takes connections.
	 */
	public static String preActivityBatchSalesOrDeposit(String tranId, String preSalesId) {
		String errorMsg = "";
		Connection connH2DB = null;
		Connection mySqlConn = null;
		try {
			connH2DB = DataBaseHelper.getLocalH2DBConn();
			mySqlConn = DataBaseHelper.getMysqlConn();
			//查询预售订单信息表
			GoodsSales salesInfo = DataBaseHelper.queryOne(mySqlConn, GoodsSales.class, "preSalesOrderBySalesID.queryOne", preSalesId);
			if (salesInfo == null) {
				return JSON.toJSONString(JsonResultFactory.error("没有查询到该预售单信息：" + preSalesId));
			}

			//查询预售订单商品表数据
			List<GoodsSalesDetail> salesGoodsList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetail.class, "preSalesOrderDetailsBySalesId.query", preSalesId);
			if (CommonUtils.isEmptyForList(salesGoodsList)) {
				return JSON.toJSONString(JsonResultFactory.error("预售单商品信息丢失。"));
			}
			// Only details with a ticket id are kept, so the equals call below never meets a null
			// ticket id on the detail side.
			List<GoodsSalesDetail> ticketList = salesGoodsList.stream().filter(it -> it.getTicketId() != null).collect(Collectors.toList());
			//查询优惠券信息
			List<GoodsTicketPojo> ticketPojoList = DataBaseHelper.queryAll(mySqlConn, GoodsTicketPojo.class, "query.preSales.goodsTicketShareMoney", salesInfo.getId());
			if (CommonUtils.isNotEmptyForList(ticketPojoList)) {
				if (CommonUtils.isNotEmptyForList(ticketList)) {
					ticketPojoList.forEach(it -> {
						// 999 is the sort key for coupons with no matching detail line. A match
						// overwrites it with that line's ExField19 and takes the line's goods
						// name.
						it.setExField19(999);
						GoodsSalesDetail salesDetail = ticketList.stream().filter(item -> item.getTicketId().equals(it.getTicketId())).findFirst().orElse(null);
						if (null != salesDetail) {
							it.setExField19(salesDetail.getExField19());
							it.setTicketName(salesDetail.getGoodsName());
						}
					});
				}
				// Coupons are grouped by goodsDetailId. Each group keeps the ascending ExField19
				// order from the sort.
				Map<String, List<GoodsTicketPojo>> listMap =
						ticketPojoList.stream().sorted(Comparator.comparingInt(GoodsTicketPojo::getExField19)).collect(Collectors.groupingBy(GoodsTicketPojo::getGoodsDetailId, Collectors.toList()));
				// A detail with no coupons gets null, not an empty list.
				salesGoodsList.forEach(it -> it.setTicketPojoList(listMap.get(it.getId())));
			}

			for (GoodsSalesDetail goodsSalesDetail : salesGoodsList) {
				// The depositing number starts equal to the deposit number for every line.
				goodsSalesDetail.setDepositingNumber(goodsSalesDetail.getDepositNumber());
			}

			String salesInfoJson = JSON.toJSONString(salesInfo);
			String salesGoodsListJson = JSON.toJSONString(salesGoodsList);

			// Connections opened here are passed on. The finally below closes them whatever the
			// overload does.
			return preActivitySalesOrDeposit(tranId, connH2DB, mySqlConn, salesInfoJson, salesGoodsListJson);
		} catch (Exception e1) {
			LOG.fatal("寄存购买商品失败:", e1);
			errorMsg = e1.getMessage();
			LOG.error("保存销售单据失败！", e1);
			try {
				if (null != mySqlConn) {
					mySqlConn.rollback();
				}
				if (null != connH2DB) {
					connH2DB.rollback();
				}
			} catch (SQLException e) {
				LOG.error("数据库回滚失败！", e);
			}
		}finally {
			// This flag is set on every exit, including success and the early error returns.
			Global.MEMBER_FLUSH = true;
			DataBaseHelper.closeWithoutException(mySqlConn);
			DataBaseHelper.closeWithoutException(connH2DB);
		}
		return JSON.toJSONString(JsonResultFactory.error("保存销售单据失败:" + errorMsg));
	}

	/***预售活动销售单据处理、寄存预售商品*/
	public static String preActivitySalesOrDeposit(String tranId, String salesInfoJson, String salesGoodsListJson) {
		String errorMsg = "";
		Connection connH2DB = null;
		Connection mySqlConn = null;
		try {
			connH2DB = DataBaseHelper.getLocalH2DBConn();
			mySqlConn = DataBaseHelper.getMysqlConn();
			// This method owns both connections. It rolls them back on an exception and always
			// closes them.
			return preActivitySalesOrDeposit(tranId, connH2DB, mySqlConn, salesInfoJson, salesGoodsListJson);
		} catch (Exception e1) {
			LOG.fatal("寄存购买商品失败:", e1);
			errorMsg = e1.getMessage();
			LOG.error("保存销售单据失败！", e1);
			try {
				if (null != mySqlConn) {
					mySqlConn.rollback();
				}
				if (null != connH2DB) {
					connH2DB.rollback();
				}
			} catch (SQLException e) {
				LOG.error("数据库回滚失败！", e);
			}
		} finally {
			Global.MEMBER_FLUSH = true;
			DataBaseHelper.closeWithoutException(connH2DB);
			DataBaseHelper.closeWithoutException(mySqlConn);
		}

		return JSON.toJSONString(JsonResultFactory.error("保存销售单据失败:" + errorMsg));
	}


	/**
	 * count 3 gives "?,?,?". count 0 gives "", so callers only use it with non-empty lists.
	 */
	private static String buildPlaceholders(int count) {
		return String.join(",", Collections.nCopies(count, "?"));
	}

	/**
	 * Doubles backslashes and single quotes, then wraps the value in single quotes. A null value
	 * throws NullPointerException from replace.
	 */
	private static String quoteLiteral(String value) {
		return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
	}

	/**
	 * Turns a paid pre-sale order into a POS sale, and into a deposit order when lines carry
	 * depositing quantities. Every rejection is returned as error JSON. Both connections are
	 * committed only on the success path at the end.
	 */
	private static String preActivitySalesOrDeposit(String tranId, Connection connH2DB, Connection mySqlConn, String salesInfoJson, String salesGoodsListJson) throws Exception {

		Double curPoints = 0.0;

		String sRet = GoodsShiftCycleUtils.checkShiftCycle(connH2DB);
		if (!sRet.equals("CHECK_SUCCESS")) {
			return sRet;
		}

		// 获取用户信息
		User currentUser = (User) Global.getContext("currentUser");
		String date = Global.getCurDateTime();
		// Cleared so a value left by an earlier sale is not returned in isSendTicket.
		Global.putContex("isSendTicket", "");

		// 生成销售单号
		String salesNo = SequeneceHelper.getSequenece("SN_SEQ", "S", connH2DB);

		if (StringUtils.isNullOrEmpty(salesInfoJson)) {
			return JSON.toJSONString(JsonResultFactory.error("预售单不存在！"));
		}

		GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);

		if (StringUtils.isNullOrEmpty(salesGoodsListJson)) {
			return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
		}
		CommonUtils.salesRemarksReplaceAll(salesInfo);
		String preSalesId = salesInfo.getId();

		List<GoodsSalesDetail> salesGoodsList = JSON.parseArray(salesGoodsListJson, GoodsSalesDetail.class);
		if (salesGoodsList.size() <= 0) {
			return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
		}
		for (GoodsSalesDetail salesDetail : salesGoodsList) {
			if (!StringUtils.isNullOrEmpty(salesDetail.getTicketId())) {
				salesDetail.setTicketFlag(true);
			}
		}
		// 查询会员

		MsMemberDef msMember = null;
		if (!StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
			// The cached member is used only when its id matches the request. Otherwise H2 is
			// tried first, then MySQL.
			msMember = (MsMemberDef) Global.getContext("MEMBERINFO", null);
			//查询H2数据库,如果没有再查mysql
			if (msMember == null || !msMember.getId().equals(salesInfo.getMemberId())) {
				msMember = DataBaseHelper.queryOne(connH2DB, MsMemberDef.class, "msmemberById.query", new Object[]{salesInfo.getMemberId()});
				if (msMember == null) {
					msMember = DataBaseHelper.queryOne(mySqlConn, MsMemberDef.class, "msmemberById.query", new Object[]{salesInfo.getMemberId()});
				}
			}
			// A member whose exField31 is "1" cannot make sales.
			if (msMember != null && "1".equals(msMember.getExField31())) {
				return JSON.toJSONString(JsonResultFactory.error("当前会员禁止商品销售，请联系管理员处理。"));
			}

		}
		// Only a null member id is rejected here. An empty id still goes on to the lookup below
		// and fails if no member is found.
		if (null == salesInfo.getMemberId()) {
			return JSON.toJSONString(JsonResultFactory.error("只支持会员参与该业务！"));
		}
		if (msMember == null) {
			msMember = DataBaseHelper.queryOne(mySqlConn, MsMemberDef.class, "msmemberById.query", new Object[]{salesInfo.getMemberId()});
		}
		if (msMember == null) {
			return JSON.toJSONString(JsonResultFactory.error("会员信息不存在。"));
		}
		// 判断交易是否防重操作
		if (!Global.checkRequest(connH2DB, tranId)) {
			return JSON.toJSONString(JsonResultFactory.error("重复请求：请不要重复提交，单号已经受理成功", tranId));
		}

		// 校验预售单是否存在
		PreSalesOrder preSalesOrder = DataBaseHelper.queryOne(mySqlConn, PreSalesOrder.class, "preSalesOrder.selectOneForUpdate", new Object[]{preSalesId});
		if (null == preSalesOrder) {
			LOG.error("不存在预售单号：" + preSalesId);
			return JSON.toJSONString(JsonResultFactory.error("没找到对应预售单！"));
		}
		PreSalesActivity preSalesActivity = null;
		if (!StringUtils.isNullOrEmpty(preSalesOrder.getPreActivityId())) {
			//活动信息
			preSalesActivity = DataBaseHelper.queryOne(mySqlConn, PreSalesActivity.class, "preSalesActivity.queryId", new Object[]{preSalesOrder.getPreActivityId()});
		}

		//商品信息
		List<PreSalesOrderDetail> currentDetailList = DataBaseHelper.queryAll(mySqlConn, PreSalesOrderDetail.class, "preSalesOrderDetail.selectList", new Object[]{salesInfo.getId()});
		if (CommonUtils.isEmptyForList(currentDetailList)) {
			return JSON.toJSONString(JsonResultFactory.error("预售单商品信息丢失。"));
		}
		// Rejects orders already issued ("OK"), cancelled ("CANCEL"), or not paid (pay status
		// other than "1").
		if ("OK".equals(preSalesOrder.getSalesFlag())) {
			return JSON.toJSONString(JsonResultFactory.error("预售单已经出单！"));
		}
		if ("CANCEL".equals(preSalesOrder.getSalesFlag())) {
			return JSON.toJSONString(JsonResultFactory.error("预售单已经取消！"));
		}
		if (!"1".equals(preSalesOrder.getPayStatus())) {
			return JSON.toJSONString(JsonResultFactory.error("预售单未支付！"));
		}
		List<GoodsSalesDepositDetail> depositDetailList = new ArrayList<>();
		List<GoodsSalesDepositDetail> allSalesGoodsList = JSON.parseArray(salesGoodsListJson, GoodsSalesDepositDetail.class);
		Map<String, GoodsSalesDepositDetail> depositDetailMap = new HashMap<>();
		// Parsed again from the same JSON, so merging and overwriting numbers here never touches
		// salesGoodsList. Pick number comes from the stored pre-sale detail. Deposit number is
		// then replaced by the requested depositing number.
		for (GoodsSalesDepositDetail item : allSalesGoodsList) {
			//不修改数据源，在副本上做操作。
			for (PreSalesOrderDetail preSalesOrderDetail : currentDetailList) {
				if (preSalesOrderDetail.getId().equals(item.getId())) {
					item.setDepositNumber(preSalesOrderDetail.getDepositNumber());
					item.setPickNumber(preSalesOrderDetail.getPickNumber());
				}
			}
			// Null or negative pick and depositing numbers are treated as 0, so the additions
			// below cannot fail on null.
			if (null == item.getPickNumber()) {
				item.setPickNumber(0l);
			}
			if (item.getPickNumber() < 0) {
				item.setPickNumber(0l);
			}
			if (null == item.getDepositingNumber()) {
				item.setDepositingNumber(0l);
			}
			if (item.getDepositingNumber() < 0) {
				item.setDepositingNumber(0l);
			}
			item.setDepositNumber(item.getDepositingNumber());
			//只处理需要寄存的明细
			if (item.getDealPrice() < 0 || (item.getDepositingNumber() == null || item.getDepositingNumber() <= 0)) {
				continue;
			}
			// Checked per line, before merging: stored pick plus requested deposit must not exceed
			// that line's sales number. Example: sold 5, picked 2, depositing 4 is rejected.
			if (item.getPickNumber() + item.getDepositingNumber() > item.getSalesNumber()) {
				return JSON.toJSONString(JsonResultFactory.error("预售商品的销售数量小于总提货加寄存数量，请检查数据是否正确"));
			}
			// Merges by goods id. The first line object becomes the map value and accumulates, so
			// its depositing, deposit and sales numbers all end up as the goods total. Example:
			// two lines of one goods depositing 2 and 3 give one entry with all three numbers at
			// 5.
			GoodsSalesDepositDetail goodsDeposit = depositDetailMap.get(item.getGoodsId());
			if (goodsDeposit == null) {
				goodsDeposit = item;
				depositDetailMap.put(item.getGoodsId(), goodsDeposit);
			} else {
				goodsDeposit.setDepositingNumber(goodsDeposit.getDepositingNumber() + item.getDepositingNumber());
				goodsDeposit.setDepositNumber(goodsDeposit.getDepositingNumber());
			}
			goodsDeposit.setSalesNumber(goodsDeposit.getDepositingNumber());
		}

		depositDetailList.addAll(depositDetailMap.values());
		if (CommonUtils.isNotEmptyForList(depositDetailList)) {
			// Any deposit line requires the shop deposit menu flag to be "true".
			if (!"true".equals(Global.MENUDEPOSIT)) {
				return JSON.toJSONString(JsonResultFactory.error("当前门店未开通商品寄存功能"));
			}
			// Pick type is forced to "0" whenever something is deposited.
			salesInfo.setPickType("0");//强制提货方式
			//寄存商品领取门店类型必选
			if (StringUtils.isNullOrEmpty(salesInfo.getDesShopType())) {
				return JSON.toJSONString(JsonResultFactory.error("商品寄存取货门店类型必选"));
			}
			// Shop type "1", "2" or "3" needs a shop value. Any other type means no restriction
			// and clears the value.
			if ("1".equals(salesInfo.getDesShopType())) {//指定门店类型
				if (StringUtils.isNullOrEmpty(salesInfo.getDesShopValue())) {
					return JSON.toJSONString(JsonResultFactory.error("商品寄存指定门店类型，门店类型必选"));
				}
			} else if ("2".equals(salesInfo.getDesShopType())) {//指定门店
				if (StringUtils.isNullOrEmpty(salesInfo.getDesShopValue())) {
					return JSON.toJSONString(JsonResultFactory.error("商品寄存指定门店，门店必选"));
				}
			} else if ("3".equals(salesInfo.getDesShopType())) {//指定门店分组
				if (StringUtils.isNullOrEmpty(salesInfo.getDesShopValue())) {
					return JSON.toJSONString(JsonResultFactory.error("商品寄存指定门店分组，门店分组必选"));
				}
			} else {//不限制提货门店
				salesInfo.setDesShopValue(null);
			}

			//校验寄存商品的品类限制
			List<String> goodsIds = depositDetailList.stream().map(GoodsSalesDepositDetail::getGoodsId).collect(Collectors.toList());
			String sql = DataBaseHelper.getSql("GoodsDetailInfo.query.byIds");
			sql = sql.replace("{0}", buildPlaceholders(goodsIds.size()));
			List<GoodsDetailValue> goodsDetails = DataBaseHelper.queryAll(connH2DB, GoodsDetailValue.class, sql, goodsIds.toArray());
			StringBuilder builder = new StringBuilder();
			//不能寄存的品类
			String limitByKind = Global.getPosProperties("pos.deposit.limitByKind", "");
			for (GoodsDetailValue detailValue : goodsDetails) {
				//按品类编码前缀判断
				if (!StringUtils.isNullOrEmpty(limitByKind)) {
					String[] kindCodeList = limitByKind.split(",");
					for (String code : kindCodeList) {
						// Matches by prefix. Example: with "01,0203" configured, kind "010501" is
						// blocked. Configured codes are not trimmed.
						if (detailValue.getKindCode().indexOf(code, 0) == 0) {
							builder.append("【" + detailValue.getBarCode() + "】" + detailValue.getName() + ",");
							break;
						}
					}
				}
			}
			if (builder.length() > 0) {
				return JSON.toJSONString(JsonResultFactory.error("配置了品类寄存限制，下列商品不支持寄存：" + builder.substring(0, builder.length() - 1)));
			}
		}
		// 有寄存明细时按部分寄存处理
		boolean partDepositFlag = false;
		if (CommonUtils.isNotEmptyForList(depositDetailList)) {
			partDepositFlag = true;
		}

		//按成交金额从小到大排序
		salesGoodsList.sort((o1, o2) -> (int) ((o1.getDealPrice() * o1.getSalesNumber()) - (o2.getDealPrice() * o2.getSalesNumber())));

		//深拷贝商品明细，用于按商品赠券
		List<GoodsSalesDetail> copySalesGoodsList = (List<GoodsSalesDetail>) PosUtils.deepClone(salesGoodsList);


		// 查询序列号对照关系
		List<GoodsSalesDetailExtend> salesDetailExtendList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetailExtend.class, "preSalesOrderDetailExt.queryBySalesId", new Object[]{preSalesId});
		// 查询明细扩展信息
		List<PreSalesOrderDetailExtendInfo> salesDetailExtendInfoList = DataBaseHelper.queryAll(mySqlConn, PreSalesOrderDetailExtendInfo.class, "preSalesOrderDetailExtInfo.queryBySalesId", new Object[]{preSalesId});
		// 查询优惠信息
		List<PreSalesOrderPromotionRels> goodsPromotionRels = DataBaseHelper.queryAll(mySqlConn, PreSalesOrderPromotionRels.class, "preSalesOrderPromRels.queryBySalesId", new Object[]{preSalesId});
		List<GoodsSalesPromotionDetail> goodsPromotionDetailList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPromotionDetail.class, "preSalesOrderPromDetail.queryBySalesId", new Object[]{preSalesId});

		List<GoodsSalesPromotion> goodsSalesPromotionList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPromotion.class, "preSalesOrderProm.queryBySalesId", new Object[]{preSalesId});
		List<GoodsPromotionRelationPojo> GoodsPromotionRelationList = new ArrayList<>();
		for (GoodsSalesPromotion goodsSalesPromotion : goodsSalesPromotionList) {
			GoodsPromotionRelationPojo gpr = new GoodsPromotionRelationPojo();
			gpr.setPromotionId(goodsSalesPromotion.getPromotionId());
			gpr.setDealPrice(goodsSalesPromotion.getDealPrice());
			gpr.setIsSettle(goodsSalesPromotion.getSettleFlag());
			if (goodsSalesPromotion.getSalesNumber() != null) {
				gpr.setSendNum(goodsSalesPromotion.getSalesNumber().intValue());
			} else {
				gpr.setSendNum(0);
			}
			gpr.setOriMoney(goodsSalesPromotion.getSalesPrice());
			gpr.setIsPromotionShare(goodsSalesPromotion.getPromotionShare());
			//设置商品id，来源于商品明细
			String preSalesDetailId = goodsSalesPromotion.getSalesDetailId();
			if (!StringUtils.isNullOrEmpty(preSalesDetailId)) {
				// Runs before the line ids are renamed, so item ids here are still pre-sale detail
				// ids and can match getSalesDetailId().
				salesGoodsList.stream().filter(item -> item.getId().equals(preSalesDetailId)).findFirst().ifPresent(dt -> {
					gpr.setGoodsId(dt.getGoodsId());
					gpr.setIndexId(preSalesDetailId);
				});
			}
			Map<String, List<String>> gpRelMap = gpr.getGpRelMap();
			if (null == gpRelMap) {
				gpRelMap = new HashMap<>();
				gpr.setGpRelMap(gpRelMap);
			}
			List<String> detailIds = goodsPromotionRels.stream().filter(item -> goodsSalesPromotion.getPromotionId().equals(item.getPromotionId())).map(PreSalesOrderPromotionRels::getSalesDetailId).collect(Collectors.toList());
			if (CollectionUtils.isNotEmpty(detailIds)) {
				gpRelMap.put(goodsSalesPromotion.getPromotionId(), detailIds);
			}
			GoodsPromotionRelationList.add(gpr);
		}


		//先查本地，没有再查mysql
		List<GoodsSalesPay> salesPayList = DataBaseHelper.queryAll(connH2DB, GoodsSalesPay.class, "goodsSalesPayBySalesNo.query", new Object[]{preSalesId});
		if (CollectionUtils.isEmpty(salesPayList)) {
			String dateString = CommonUtils.getSubstringDate(preSalesId);
			if (!StringUtils.isNullOrEmpty(dateString)) {
				salesPayList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPay.class, "goodsSalesPayBySalesNo.query.mysql", new Object[]{preSalesId, dateString, dateString});
			}
			if (CollectionUtils.isEmpty(salesPayList)) {
				salesPayList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPay.class, "goodsSalesPayBySalesNo.query", new Object[]{preSalesId});
			}
		}
		List<GoodsSalesPayDetail> payDetailList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPayDetail.class, "preSalesOrderPayDetail.queryBySalesId", new Object[]{preSalesId});
		// Any promotion in use that fails the end date check rejects the sale with the exception
		// message.
		if (CommonUtils.isNotEmptyForList(GoodsPromotionRelationList)) {
			List<String> collect = GoodsPromotionRelationList.stream().map(GoodsPromotionRelationPojo::getPromotionId).filter(Objects::nonNull).distinct().collect(Collectors.toList());
			try {
				GoodsSalesController.checkedPromEndDate(collect);
			} catch (RuntimeException e) {
				LOG.error("促销校验失败：{}", e);
				return JSON.toJSONString(JsonResultFactory.error("促销校验失败，".concat(e.getMessage())));
			}
		}
		List<GoodsPromotionRelationPojo> relationList = null;
		if (null != GoodsPromotionRelationList && !GoodsPromotionRelationList.isEmpty()) {
			// Deep clone: point calculation sets pointCalculateFlag on these copies. The original
			// GoodsPromotionRelationList, without those flags, goes to sendTicketsByPromotion.
			relationList = (List<GoodsPromotionRelationPojo>) PosUtils.deepClone(GoodsPromotionRelationList);
		}
		GoodsDepositLimit goodsDepositLimit = null;
		boolean checkDepositLimit = false;
		List<GoodsDepositLimitByCode> limitByKinds = new ArrayList<>();
		List<GoodsDepositLimitByCode> limitByBrands = new ArrayList<>();
		//处理存定金商品信息
		for (GoodsSalesDetail salesDetail : salesGoodsList) {
			for (PreSalesOrderDetail preSalesOrderDetail : currentDetailList) {
				if (preSalesOrderDetail.getId().equals(salesDetail.getId())) {
					salesDetail.setDepositNumber(preSalesOrderDetail.getDepositNumber());
					salesDetail.setPickNumber(preSalesOrderDetail.getPickNumber());
				}
			}
			if (null == salesDetail.getPickNumber()) {
				salesDetail.setPickNumber(0l);
			}
			if (salesDetail.getPickNumber() < 0) {
				salesDetail.setPickNumber(0l);
			}
			if (null == salesDetail.getDepositingNumber()) {
				salesDetail.setDepositingNumber(0l);
			}
			if (salesDetail.getDepositingNumber() < 0) {
				salesDetail.setDepositingNumber(0l);
			}
			if (null == salesDetail.getDepositNumber()) {
				salesDetail.setDepositNumber(0l);
			}
			if (salesDetail.getDepositNumber() < 0) {
				salesDetail.setDepositNumber(0l);
			}
		}
		if (partDepositFlag) {
			//校验库存是否充足
			Map<String, Long> sameGoodsMap = new HashMap<>();
			Map<String, Long> sameGoodsPickMap = new HashMap<>();
			for (GoodsSalesDetail salesDetail : salesGoodsList) {
				String goodsId = salesDetail.getGoodsId();
				if (sameGoodsMap.get(goodsId) != null) {
					Long number = sameGoodsMap.get(goodsId);
					number += salesDetail.getSalesNumber();
					// 通过键值将number值相加之后更新到原Map对象当中
					sameGoodsMap.put(goodsId, number);
				} else {
					//统计同品的总销售数量
					sameGoodsMap.put(goodsId, salesDetail.getSalesNumber());
				}
				//统计同品的总提货
				if (sameGoodsPickMap.get(goodsId) != null) {
					Long number = sameGoodsPickMap.get(goodsId);
					number += salesDetail.getPickNumber();
					// 通过键值将number值相加之后更新到原Map对象当中
					sameGoodsPickMap.put(goodsId, number);
				} else {
					sameGoodsPickMap.put(goodsId, salesDetail.getPickNumber());
				}
			}
			StringBuilder numberBuilder = new StringBuilder();
			List<String> depositGoodsIdList = new ArrayList<>();
			for (GoodsSalesDepositDetail depositDetail : depositDetailList) {
				String goodsId = depositDetail.getGoodsId();
				depositGoodsIdList.add(goodsId);
				//寄存数量不能超过同品销售总数
				if (sameGoodsMap.get(goodsId) < depositDetail.getDepositingNumber()) {
					GoodsDetailValue goodsDetail = DataBaseHelper.queryOne(connH2DB, GoodsDetailValue.class, "GoodsDetailInfo.query", new Object[]{goodsId});
					return JSON.toJSONString(JsonResultFactory.error(goodsDetail.getName() + "寄存数量不合理，最多寄存：" + sameGoodsMap.get(goodsId)));
				}
				// Stock needed = total sold - depositing - already picked. Example: 10 sold, 4
				// depositing, 3 picked means 3 units must be in stock. Zero or negative needs are
				// not checked.
				long remainingSalesNumber = sameGoodsMap.get(goodsId) - depositDetail.getDepositingNumber();
				Long pickNumber = sameGoodsPickMap.get(goodsId);
				if (null != pickNumber && pickNumber > 0) {
					//减去提货中的数量
					remainingSalesNumber -= pickNumber;
				}

				if (remainingSalesNumber > 0) {
					GoodsDetailValue goodsDetail = DataBaseHelper.queryOne(connH2DB, GoodsDetailValue.class, "GoodsDetailInfo.query", new Object[]{goodsId});
					GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsId);
					if (Global.getPosProperties("negative.stock.flag").equals("false")) {
						if (null != goodInvCtrl) {
							if (!"2".equals(goodInvCtrl.getManageMode())) {  //不是不管控门店
								if (goodInvCtrl.getQuantity() < remainingSalesNumber) {
									// 判断品类是否需要限库存
									boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB, goodsDetail.getKindCode(), goodsDetail.getKindId(), goodsId);
									if (invCtrlFlag) {
										// 开关开启时提示当前库存数量
										if (!"0".equals(currentUser.getShopStockSwitch())) {
											numberBuilder.append(goodsDetail.getBarCode() + "(" + goodsDetail.getName() + ")"
													+ ",当前库存数量：" + goodInvCtrl.getQuantity() + ",");
										} else {
											numberBuilder.append(goodsDetail.getBarCode() + "(" + goodsDetail.getName() + ")"
													+ ",");
										}
									}
								}
							}
						}
					}
				}
			}
			if (numberBuilder.length() > 0) {
				return JSON.toJSONString(JsonResultFactory.error("如下商品库存不足：" + numberBuilder.substring(0, numberBuilder.length() - 1)));
			}
			// 除了寄存商品外，其它商品数量为合并后商品数量，进行判定
			for (Map.Entry<String, Long> entry : sameGoodsMap.entrySet()) {
				if (!depositGoodsIdList.contains(entry.getKey())) {
					String goodsId = entry.getKey();
					// Goods with nothing to deposit need their total sold quantity minus what was
					// already picked.
					long remainingSalesNumber = entry.getValue();
					Long pickNumber = sameGoodsPickMap.get(goodsId);
					if (null != pickNumber && pickNumber > 0) {
						//减去提货中的数量
						remainingSalesNumber -= pickNumber;
					}
					GoodsDetailValue goodsDetail = DataBaseHelper.queryOne(connH2DB, GoodsDetailValue.class, "GoodsDetailInfo.query", new Object[]{goodsId});
					GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsId);

					if (Global.getPosProperties("negative.stock.flag").equals("false")) {
						if (null != goodInvCtrl) {
							if (!"2".equals(goodInvCtrl.getManageMode())) {  //不是不管控门店
								if (goodInvCtrl.getQuantity() < remainingSalesNumber) {
									// 判断品类是否需要限库存
									boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB, goodsDetail.getKindCode(), goodsDetail.getKindId(), goodsId);
									if (invCtrlFlag) {
										// 开关开启时提示当前库存数量
										if (!"0".equals(currentUser.getShopStockSwitch())) {
											numberBuilder.append(goodsDetail.getBarCode() + "(" + goodsDetail.getName() + ")"
													+ ",当前库存数量：" + goodInvCtrl.getQuantity() + ",");
										} else {
											numberBuilder.append(goodsDetail.getBarCode() + "(" + goodsDetail.getName() + ")"
													+ ",");
										}
									}
								}
							}
						}
					}
				}
			}
			if (numberBuilder.length() > 0) {
				return JSON.toJSONString(JsonResultFactory.error("如下商品库存不足：" + numberBuilder.substring(0, numberBuilder.length() - 1)));
			}

			//中包装单位倍数限制
			String mediumUnitMultipleLimitInfo = DepositSalesUtils.mediumUnitMultipleLimit(depositDetailList, "2", salesInfo.getId());
			if (!StringUtils.isNullOrEmpty(mediumUnitMultipleLimitInfo)) {
				return JSON.toJSONString(JsonResultFactory.error(mediumUnitMultipleLimitInfo));
			}
			//门店寄存限额
			goodsDepositLimit = DataBaseHelper.queryOne(mySqlConn, GoodsDepositLimit.class, "goodsDepositLimit.query", new Object[]{currentUser.getOfficeId()});
			//品牌、品类寄存限额
			List<GoodsDepositLimitByCode> goodsDepositLimitByCodeList = DataBaseHelper.queryAll(mySqlConn, GoodsDepositLimitByCode.class, "goodsDepositLimitByCode.query", new Object[]{currentUser.getOfficeId()});
			if (goodsDepositLimitByCodeList != null && goodsDepositLimitByCodeList.size() != 0) {
				for (GoodsDepositLimitByCode item : goodsDepositLimitByCodeList) {
					if ("1".equals(item.getType())) {
						limitByBrands.add(item);
					} else {
						limitByKinds.add(item);
					}
				}
			}
			if (goodsDepositLimit != null && null != (goodsDepositLimit.getMaxMoney())) {
				checkDepositLimit = true;
				// A shop max of 0 forbids deposits outright. A null max means the shop limit is
				// not checked.
				if (goodsDepositLimit.getMaxMoney().longValue() == 0L) {
					return JSON.toJSONString(JsonResultFactory.error("门店寄存最大限额为0，不支持寄存"));
				}
			}
		} else {
			//校验商品信息
			Map<String, List<GoodsSalesDetail>> sumGoodsList = salesGoodsList.stream().filter(v -> !("logistics_goods".equals(v.getGoodsId()))).collect(Collectors.groupingBy(GoodsSalesDetail::getGoodsId));
			Map<String, Long> goodsStockCheckMap = new HashMap<String, Long>();
			for (Map.Entry<String, List<GoodsSalesDetail>> entry : sumGoodsList.entrySet()) {
				GoodsSalesDetail goodsItem = entry.getValue().get(0);
				long count = entry.getValue().stream().mapToLong(GoodsSalesDetail::getSalesNumber).sum();

				GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsItem.getGoodsId());
				//是否启用负库存限购
				if (Global.getPosProperties("negative.stock.flag").equals("false")) {
					if (null != goodInvCtrl) {
						//判断商品门店是否是负库存销售
						if (!"2".equals(goodInvCtrl.getManageMode())) {
							if (goodInvCtrl.getQuantity() < count) {
								// 判断品类是否需要限库存
								boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB, goodsItem.getKindCode(), goodsItem.getKindId(), goodsItem.getGoodsId());
								if (invCtrlFlag) {
									goodsStockCheckMap.put(goodsItem.getBarCode() + "(" + goodsItem.getGoodsName() + ")", goodInvCtrl.getQuantity());
								}
							}
						}
					}
				}
			}
			if (!goodsStockCheckMap.isEmpty()) {
				StringBuffer sb = new StringBuffer();
				if (!"0".equals(currentUser.getShopStockSwitch())) {
					goodsStockCheckMap.forEach((goodsName, quantity) -> {
						if (sb.length() > 0) {
							sb.append("\n");
						}
						sb.append(goodsName + "库存不足,当前库存数量：" + quantity);
					});
					return JSON.toJSONString(JsonResultFactory.error(sb.toString()));
				} else {
					goodsStockCheckMap.forEach((goodsName, quantity) -> {
						if (sb.length() > 0) {
							sb.append("、");
						}
						sb.append(goodsName);
					});
					return JSON.toJSONString(JsonResultFactory.error("[" + sb.toString() + "]库存不足。"));
				}
			}
		}



		Long depositAmount = 0l;//寄存金额
		Map<String, Long> brandLimitMap = new HashMap<>(); //品牌下寄存累计金额表
		Map<String, Long> kindLimitMap = new HashMap<>(); //品类下寄存累计金额表
		//品类编码截取长度 = 层级 * 2
		SysParam param = DataBaseHelper.queryOne(mySqlConn, SysParam.class, "sysParamItemValue.query", new Object[]{"pos.depositKindLimit.level"});
		String kindCodeStr = param.getItemValue();
		kindCodeStr = StringUtils.isNullOrEmpty(kindCodeStr) ? "1" : kindCodeStr;
		// Kind codes are cut to level * 2 characters. Level "2" gives 4, so code "010305"
		// accumulates under "0103". An empty value means level 1, that is 2 characters. The
		// parameter query must return a row, since param is read directly.
		int kindCodeLength = Integer.parseInt(kindCodeStr) * 2;
		List<GoodsDepositLimitByCode> updateLimitByCode = new ArrayList<>();

		// ----------保存销售单-------------
		List<Object> salesArgsList = new ArrayList<Object>();
		salesInfo.setSalesdepartId(currentUser.getOfficeId());

		if (Global.networkCheck() && null == mySqlConn) {
			mySqlConn = DataBaseHelper.getMysqlConn();
		}

		salesArgsList.add(salesNo);        // ID(salesNo)
		salesArgsList.add(salesNo);        // 登记单号
		salesArgsList.add(preSalesId); // 外部订单号
		salesArgsList.add(salesInfo.getExField10());
		salesArgsList.add(date);        // 开单日期
		salesArgsList.add(currentUser.getOfficeId());        // 门店
		salesArgsList.add(salesInfo.getSalesType());        // 销售类型
		salesArgsList.add(salesInfo.getMemberId());        // MemberId 会员id
		String superMemberStatus = msMember.getExField13();   //超级会员状态
		String superMemberId = msMember.getExField12(); //关联超级会员卡号
		// The super member card is kept only when exField13 equals "effective", ignoring case, and
		// exField12 is non-empty. Otherwise an empty string is stored.
		if (StringUtils.isNullOrEmpty(superMemberStatus) || !superMemberStatus.equalsIgnoreCase("effective") || StringUtils.isNullOrEmpty(superMemberId)) {
			superMemberId = "";
		}
		salesArgsList.add(superMemberId);            // 关联超级会员卡号
		salesArgsList.add(null);
		salesArgsList.add(currentUser.getId());        // 收银员
		salesArgsList.add(salesInfo.getGuideId());        // 导购员
		salesArgsList.add(Global.getMachineId());                // 机器id
		salesArgsList.add(salesInfo.getDuePay());        // 应收金额
		salesArgsList.add(salesInfo.getRealPay());        // 实收金额
		salesArgsList.add(salesInfo.getDiscount());        // 折扣
		salesArgsList.add(salesInfo.getRealPay());
		salesArgsList.add(0L);    // 定金
		salesArgsList.add(salesInfo.getGainsLoss());
		salesArgsList.add(null);
		salesArgsList.add(Global.getContext("cycleId"));        // 班次周期
		salesArgsList.add("1");

		salesArgsList.add(salesInfo.getPayStatus());    // 支付状态
		salesArgsList.add("POS");    // 来源
		salesArgsList.add(salesInfo.getAdjust());// 调整

		salesArgsList.add(salesInfo.getGoodsAmount());// 商品总金额
		salesArgsList.add(salesInfo.getExField1());// 扩展字段1
		salesArgsList.add(currentUser.getId());   //创建人
		salesArgsList.add(date);   //创建时间
		salesArgsList.add(currentUser.getId());   //更新人
		salesArgsList.add(date);   //更新时间
		salesArgsList.add(salesInfo.getRemarks());   //备注
		salesArgsList.add("0");   //删除标志
		salesArgsList.add(salesInfo.getExField8());
		salesArgsList.add(salesInfo.getExField9());
		salesArgsList.add(salesInfo.getExField3());
		salesArgsList.add(salesInfo.getExField7());
		salesArgsList.add(salesInfo.getExField11());
		salesArgsList.add("preActivitySales");//此单据销售类型
		salesArgsList.add(null);
		salesArgsList.add(null);
		if (StringUtils.isNullOrEmpty(salesInfo.getExField4())) {
			salesArgsList.add(null);
		} else {
			salesArgsList.add(salesInfo.getExField4());
		}
		salesArgsList.add(null);
		salesArgsList.add(msMember.getLevelId());   //会员级别id
		DataBaseHelper.save(connH2DB, "goodssales.exField11.insert", salesArgsList.toArray());


		// 部分寄存时写入寄存单
		if (partDepositFlag) {
			if (null == mySqlConn) {
				mySqlConn = DataBaseHelper.getMysqlConn();
			}
			// Indexes are positions in the goodssales argument list built above: 13 due pay, 14
			// and 16 real pay, 21 the "1" flag, 22 pay status, 23 source, 24 adjust, 25 goods
			// amount. The deposit row zeroes the money slots and puts DEPOSIT in the source and
			// adjust slots.
			salesArgsList.set(21, "0");
			salesArgsList.set(22, salesInfo.getPayStatus());
			List<Object> depositArgsList = new ArrayList<>();
			// depositArgsList is the same list object as salesArgsList, not a copy. Every set, add
			// and remove below also changes salesArgsList. The goodssales row was already written
			// above, so only later reads of salesArgsList see the deposit values.
			depositArgsList = salesArgsList;
			depositArgsList.set(13, 0);
			depositArgsList.set(14, 0);
			depositArgsList.set(16, 0);
			depositArgsList.set(23, "DEPOSIT");
			depositArgsList.set(24, "DEPOSIT");
			depositArgsList.set(25, null);

			//部分存定金加寄存取货门店信息
			//提货方式
			depositArgsList.add(salesInfo.getPickType());
			String desShopType = salesInfo.getDesShopType();
			//指定门店类型
			depositArgsList.add(desShopType);
			//寄存取货门店类型 门店
			if ("2".equals(desShopType) || "1".equals(desShopType) || "3".equals(desShopType)) {
				//门店值
				depositArgsList.add(salesInfo.getDesShopValue());
			} else {
				depositArgsList.add(null);
			}
			//去掉寄存单不需要的字段
			depositArgsList.remove(43);
			depositArgsList.remove(42);
			depositArgsList.remove(41);
			depositArgsList.remove(40);
			depositArgsList.remove(39);
			depositArgsList.remove(38);
			depositArgsList.remove(37);
			depositArgsList.remove(36);
			depositArgsList.remove(35);
			depositArgsList.remove(34);
			depositArgsList.remove(33);

			depositArgsList.add(date);
			depositArgsList.add(salesNo);
			depositArgsList.add("POS");
			DataBaseHelper.save(mySqlConn, "goodsdeposit.insert", depositArgsList.toArray());
		}


		Long allDetailMoney = 0l;//商品总金额
		Long superPriceTotal = 0l;

		//预售详情ID和销售业务详情ID  关联表
		Map<String, String> detailIdMap = new HashMap<>();
		// Renames each line from its pre-sale detail id to a new SD_SEQ id and keeps the pre-sale
		// id in detailId and indexId. detailIdMap maps pre-sale id to new id. Every later insert
		// uses it to repoint promotions, relations, ticket shares, pay details and extension rows.
		// An id with no matching line maps to null.
		for (GoodsSalesDetail goodsItem : salesGoodsList) {
			String preDetailId = goodsItem.getId();
			//商品销售id
			String detailId = SequeneceHelper.getSequenece("SD_SEQ", "D", connH2DB);
			goodsItem.setDetailId(preDetailId);
			goodsItem.setIndexId(preDetailId);
			goodsItem.setId(detailId);
			goodsItem.setSalesNo(salesNo);
			goodsItem.setSalesId(salesNo);
			detailIdMap.put(preDetailId, detailId);
		}
		//原收款id和新收款id的关联表
		Map<String, String> paySeqMap = new HashMap<>();
		// Each payment gets a new id, "P" plus a snowflake number. The old id is kept in exField8
		// and the pre-sale id in exField9. paySeqMap lets the pay details below point at the new
		// id.
		for (GoodsSalesPay goodsSalesPay : salesPayList) {
			String paySeq = "P" + SnowIdUtils.uniqueLong();
			paySeqMap.put(goodsSalesPay.getId(), paySeq);
			goodsSalesPay.setExField8(goodsSalesPay.getId());
			goodsSalesPay.setExField9(preSalesId);
			goodsSalesPay.setId(paySeq);
			goodsSalesPay.setSaleId(salesNo);
		}
		for (GoodsSalesPayDetail goodsSalesPayDetail : payDetailList) {
			goodsSalesPayDetail.setSaleId(salesNo);
			goodsSalesPayDetail.setSaleNo(salesNo);
			goodsSalesPayDetail.setPayId(paySeqMap.get(goodsSalesPayDetail.getPayId()));
			//为了分摊
			goodsSalesPayDetail.setInfo2(detailIdMap.get(goodsSalesPayDetail.getInfo2()));
			// A pay detail whose payId was not among the loaded payments maps to null and rejects
			// the sale. This return comes after the goodssales and goodsdeposit inserts and before
			// any commit in this method.
			if (StringUtils.isNullOrEmpty(goodsSalesPayDetail.getPayId())) {
				LOG.error("预售支付详情没有找到匹配的支付记录。");
				return JSON.toJSONString(JsonResultFactory.error("支付信息异常"));
			}
		}
		String usePosPointLimit = "false";
		// 判断是否启动pos积分限制配置
		String itemKey = "use.pos.point.limit";
		//查询数据信息
		SysParam multiParam = DataBaseHelper.queryOne(connH2DB, SysParam.class, "sysParamItemValue.queryOne", new Object[]{itemKey});
		if (null != multiParam) {
			usePosPointLimit = multiParam.getItemValue();
		}
		List<GoodsPromotionRelationPojo> autoPromotionList = new ArrayList<>();
		List<MsShopLoyaltyRuleAstrict> ruleAstrictList = null;
		// 线上订单不按积分规则计算
		if ((StringUtils.isNullOrEmpty(salesInfo.getExField4())) || (!"1".equals(salesInfo.getExField4()) && !"10".equals(salesInfo.getExField4()))) {
			if (!"false".equals(usePosPointLimit)) {
				// Rules are cached in the global context. An empty list is cached too, so later
				// sales do not query again.
				if (null != Global.getContext("loyaltyRuleAstrict", null)) {
					ruleAstrictList = (List<MsShopLoyaltyRuleAstrict>) Global.getContext("loyaltyRuleAstrict");
				} else {
					// 先查本地积分规则，没有再查mysql
					ruleAstrictList = DataBaseHelper.queryAll(connH2DB, MsShopLoyaltyRuleAstrict.class, "msShopLoyaltyRuleAstrict.query", new Object[0]);
					if (CommonUtils.isEmptyForList(ruleAstrictList)) {
						ruleAstrictList = DataBaseHelper.queryAll(mySqlConn, MsShopLoyaltyRuleAstrict.class, "msShopLoyaltyRuleAstrict.query", new Object[0]);
					}
					if (null == ruleAstrictList) {
						ruleAstrictList = new ArrayList<>();
					}
					Global.putContex("loyaltyRuleAstrict", ruleAstrictList);
				}
				List<String> promotionIds = new ArrayList<>(); // 去重
				if (CommonUtils.isNotEmptyForList(relationList)) {
					for (GoodsPromotionRelationPojo relationPojo : relationList) {
						if (!StringUtils.isNullOrEmpty(relationPojo.getPromotionId()) && !promotionIds.contains(relationPojo.getPromotionId())) {
							promotionIds.add(relationPojo.getPromotionId());
						}
					}
				}
				if (CommonUtils.isNotEmptyForList(autoPromotionList)) {
					for (GoodsPromotionRelationPojo autoPromotion : autoPromotionList) {
						if (!StringUtils.isNullOrEmpty(autoPromotion.getPromotionId()) && !promotionIds.contains(autoPromotion.getPromotionId())) {
							promotionIds.add(autoPromotion.getPromotionId());
						}
					}
				}
				if (promotionIds.size() > 0) {
					// 逐个从本地查询促销
					for (String promotionId : promotionIds) {
						GoodsPromotionBase base = DataBaseHelper.queryOne(connH2DB, GoodsPromotionBase.class, "GoodsPromotionBase.query", new Object[]{promotionId});
						// 找到对应的promotionId，将参与规则计算的标志设置到列表中去
						if (null != base) {
							if (CommonUtils.isNotEmptyForList(relationList)) {
								for (GoodsPromotionRelationPojo relationPojo : relationList) {
									if (promotionId.equals(relationPojo.getPromotionId())) {
										relationPojo.setPointCalculateFlag(base.getPointCalculateFlag());
									}
								}
							}
							if (CommonUtils.isNotEmptyForList(autoPromotionList)) {
								for (GoodsPromotionRelationPojo autoPromotion : autoPromotionList) {
									if (promotionId.equals(autoPromotion.getPromotionId())) {
										autoPromotion.setPointCalculateFlag(base.getPointCalculateFlag());
									}
								}
							}
						}
					}
				}
			}
		}

		// 查询分摊优惠明细
		List<GoodsSalesPromotionDetail> promotionDetailList = new ArrayList<GoodsSalesPromotionDetail>();
		Map<String, GoodsTicket> ticketClassMap = null;
		if (!"false".equals(usePosPointLimit)) {
			if (CommonUtils.isNotEmptyForList(goodsPromotionDetailList)) {
				// 商品列表中使用的劵list获取
				String ticketIds = salesGoodsList.stream().map(GoodsSalesDetail::getTicketId).filter(Objects::nonNull).map(PreSalesOrderUtils::quoteLiteral).collect(Collectors.joining(","));
				//券不能为 null
				if (!StringUtils.isNullOrEmpty(ticketIds)) {
					ticketClassMap = GoodsTicketService.batchQueryTicketClassById(mySqlConn, ticketIds);
					for (GoodsSalesPromotionDetail promotionDetail : goodsPromotionDetailList) {
						GoodsSalesPromotionDetail ticketShareDetail = new GoodsSalesPromotionDetail();
						ticketShareDetail.setShareMoney(promotionDetail.getShareMoney());
						ticketShareDetail.setSalesDetailId(detailIdMap.get(promotionDetail.getSalesDetailId()));
						ticketShareDetail.setTicketId(promotionDetail.getTicketId());
						promotionDetailList.add(ticketShareDetail);
					}
				}
			}
		}

		// ----------保存销售详情-------------
		List<GoodsSalesDepositDetail> detailList = new ArrayList<>();
		for (GoodsSalesDetail goodsItem : salesGoodsList) {
			if ("logistics_goods".equals(goodsItem.getGoodsId())) {
				continue;
			}
			//单价*数量
			allDetailMoney += (goodsItem.getDealPrice() * goodsItem.getSalesNumber());
			List<Object> saleDetailsList = new ArrayList<Object>();
			String detailId = goodsItem.getId();
			saleDetailsList.add(detailId); // 明细id
			saleDetailsList.add(salesNo); // 销售单id
			saleDetailsList.add(salesNo); // 登记单号
			saleDetailsList.add(null);

			saleDetailsList.add(null);
			saleDetailsList.add(goodsItem.getBarCode()); // 商品条码

			saleDetailsList.add(goodsItem.getGoodsId()); // 商品id

			// A line with an empty goods id rejects the sale, even though earlier lines may
			// already have been inserted.
			if (!(null == goodsItem.getGoodsId() || goodsItem.getGoodsId().equals(""))) {
				// 归属导购和开发导购
				saleDetailsList.add(salesInfo.getBelongGuiderId());
				saleDetailsList.add(salesInfo.getDevelopGuiderId());

				if (null != goodsItem.getSuperSalesPrice()) {
					saleDetailsList.add("true");
					superPriceTotal += goodsItem.getDealPrice() * goodsItem.getSalesNumber();
				} else {
					saleDetailsList.add(null);
				}
				saleDetailsList.add(goodsItem.getSuperSalesPrice());
				saleDetailsList.add(goodsItem.getSalesPrice()); // 售价
				saleDetailsList.add(goodsItem.getPayPrice()); // 折扣价
				saleDetailsList.add(goodsItem.getDealPrice()); // 成交价
				saleDetailsList.add(goodsItem.getSalesNumber()); // 销售数量
				saleDetailsList.add(goodsItem.getGuideId()); // 导购员
				saleDetailsList.add(goodsItem.getExField2()); // 扩展字段2
				saleDetailsList.add(goodsItem.getExField3()); // 扩展字段3
				if (StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
					saleDetailsList.add(null);
				} else {
					// 线上订单不计算积分
					if (!StringUtils.isNullOrEmpty(salesInfo.getExField4()) && ("1".equals(salesInfo.getExField4()) || "10".equals(salesInfo.getExField4()))) {
						saleDetailsList.add(null);
					} else {
						long points = 0;
						// With the limit off, points = deal price × quantity × calPoints
						// multiplier, truncated to long. Example: 1999 × 2 × 1.5 = 5997. With the
						// limit on, points come from calMemberPoints only when the network is up.
						// Otherwise 0 is written and an error is logged.
						if ("false".equals(usePosPointLimit)) {
							// 计算积分
							if (null == mySqlConn && Global.networkCheck()) {
								mySqlConn = DataBaseHelper.getMysqlConn();
							}
							// 成交价 * 数量 * 积分倍数
							points = (long) (goodsItem.getDealPrice() * goodsItem.getSalesNumber() * GoodsBaseUtils.calPoints(salesInfo.getMemberId(),
									goodsItem.getGoodsId(), connH2DB, mySqlConn, superMemberId));
						} else {
							if (Global.networkCheck()) {
								if (null == mySqlConn) {
									mySqlConn = DataBaseHelper.getMysqlConn();
								}
								points = (long) GoodsBaseUtils.calMemberPoints(salesInfo.getMemberId(), goodsItem.getGoodsId(), connH2DB, mySqlConn, detailId, payDetailList,
										relationList, ruleAstrictList, autoPromotionList, goodsItem.getIndexId(), ticketClassMap, promotionDetailList, superMemberId);
							} else {
								LOG.error("没有网络，不计算积分");
							}
						}
						curPoints += points;//当前总积分
						saleDetailsList.add(points);
					}
				}
				saleDetailsList.add(goodsItem.getExField5()); // 扩展字段5
				saleDetailsList.add(goodsItem.getIspromotion());
				String promotionFlag = goodsItem.getPromotionFlag();
				// "1" is stored as "TRUE" and "0" as "FALSE". Any other value is stored as it is.
				if ("1".equals(promotionFlag)) {
					promotionFlag = "TRUE";
				} else if ("0".equals(promotionFlag)) {
					promotionFlag = "FALSE";
				}
				saleDetailsList.add(promotionFlag);

				saleDetailsList.add(null);
				saleDetailsList.add(null);
				saleDetailsList.add(0);
				saleDetailsList.add("1");
				saleDetailsList.add(goodsItem.getTicketId());
				saleDetailsList.add(goodsItem.getProFlag());
				saleDetailsList.add(goodsItem.getDisFlag());
				saleDetailsList.add(Long.valueOf(goodsItem.getDisValue()));
				saleDetailsList.add(goodsItem.getExField6()); // 扩展字段6
				saleDetailsList.add(goodsItem.getExField7()); // 扩展字段7
				saleDetailsList.add(currentUser.getId());   //创建人
				saleDetailsList.add(date);   //创建时间
				saleDetailsList.add(currentUser.getId());   //更新人
				saleDetailsList.add(date);   //更新时间
				saleDetailsList.add(goodsItem.getRemarks());   //备注
				saleDetailsList.add("0");   //删除标志
				saleDetailsList.add(null);
				saleDetailsList.add(goodsItem.getExField14());
				saleDetailsList.add(goodsItem.getPurchasePrice());
				saleDetailsList.add(goodsItem.getExField16());
				saleDetailsList.add(goodsItem.getExField17());
				saleDetailsList.add(goodsItem.getExField15());
				if (!StringUtils.isNullOrEmpty(goodsItem.getDetailId())) {
					saleDetailsList.add(goodsItem.getDetailId());  //来源详情id
				} else {
					saleDetailsList.add(null);
				}
				saleDetailsList.add(goodsItem.getExField19());
				saleDetailsList.add(goodsItem.getExField20());
				DataBaseHelper.save(connH2DB, "goodsalesdetailsZDis.insert", saleDetailsList.toArray());

				//部分存定金这里会用到明细
				if (partDepositFlag) {
					GoodsSalesDepositDetail item = new GoodsSalesDepositDetail();
					item.setId(detailId);
					item.setSalesId(salesNo);
					item.setSalesNo(salesNo);
					item.setBarCode(goodsItem.getBarCode());
					item.setGoodsId(goodsItem.getGoodsId());
					item.setIsSuperSales(salesArgsList.get(9) + "");
					item.setSalesPrice(goodsItem.getSalesPrice());
					item.setPayPrice(goodsItem.getPayPrice());
					item.setDealPrice(goodsItem.getDealPrice());
					item.setSalesNumber(goodsItem.getSalesNumber());
					item.setGuideId(goodsItem.getGuideId());
					item.setExField2(null);
					item.setExField3(null);
					if (StringUtils.isNullOrEmpty(goodsItem.getExField4())) {
						item.setExField4(null);
					} else {
						item.setExField4(goodsItem.getExField4());
					}
					String isSuperSalesStr = "";
					// Index 9 of saleDetailsList is the super-price flag ("true" or null). Index
					// 20 is ispromotion. null stays null instead of becoming the text "null".
					if (saleDetailsList.get(9) == null) {
						isSuperSalesStr = null;
					} else {
						isSuperSalesStr = saleDetailsList.get(9) + "";
					}
					String isPromotionStr = "";
					if (saleDetailsList.get(20) == null) {
						isPromotionStr = null;
					} else {
						isPromotionStr = saleDetailsList.get(20) + "";
					}
					item.setIsSuperSales(isSuperSalesStr);
					item.setIspromotion(isPromotionStr);
					if (null == goodsItem.getTicketId() && goodsItem.getDealPrice() >= 0) {
						item.setTicketId(goodsItem.getTicketId());
					} else {
						item.setTicketId(null);
					}
					String discountType = null;
					// Discount type "C" marks a line with shared promotion ("1") or an automatic
					// discount.
					if (null != goodsItem.getPromotionShare() && "1".equals(goodsItem.getPromotionShare()) || GoodsBaseUtils.isAutoDisFlag(goodsItem)) {
						discountType = "C";
					}
					item.setProFlag(discountType);
					item.setDisFlag(goodsItem.getManualDiscount());
					item.setDisValue(goodsItem.getDisValue());
					detailList.add(item);
				}

			} else {
				return JSON.toJSONString(JsonResultFactory.error("销售商品有修改变更，请重新登录POS"));
			}
		}

		if (partDepositFlag) {
			Long updateDealPrice = 0l;
			List<GoodsSalesDepositDetail> partDepositDetail = DepositSalesUtils.createPartDepositDetail(depositDetailList, detailList, false);
			List<GoodsSalesDepositDetail> updateStockDetail = DepositSalesUtils.createPartDepositDetail(depositDetailList, detailList, true);

			for (GoodsSalesDepositDetail item : partDepositDetail) {
				//保存寄存明细
				List<Object> list = new ArrayList<>();
				list.add(item.getId());
				list.add(item.getSalesId());
				list.add(item.getSalesNo());
				list.add(null);
				list.add(null);
				list.add(item.getBarCode());
				list.add(item.getGoodsId());
				list.add(null);
				list.add(null);
				list.add(item.getIsSuperSales());
				list.add(item.getSuperSalesPrice());
				list.add(item.getSalesPrice());
				list.add(item.getPayPrice());
				list.add(item.getDealPrice());
				list.add(item.getDepositNumber());
				list.add(item.getGuideId());
				list.add(item.getExField2());
				list.add(item.getExField3());
				list.add(item.getExField4());
				list.add(item.getIspromotion());
				list.add(null);
				list.add(null);
				list.add(0);
				list.add(1);
				list.add(item.getTicketId());
				list.add(item.getProFlag()); //自动折扣标志
				list.add(item.getDisFlag());//手工折扣标志
				list.add(Long.valueOf(item.getDisValue()));  //手工折扣值
				list.add(currentUser.getId());   //创建人
				list.add(date);   //创建时间
				list.add(currentUser.getId());   //更新人
				list.add(date);   //更新时间
				list.add(null);   //备注
				list.add("0");   //删除标志
				list.add(item.getDepositNumber() + "");
				LOG.error("销售时部分寄存的明细 :{}", JSON.toJSONString(list));
				DataBaseHelper.save(mySqlConn, "goodsdepositdetails.insert", list.toArray());
				// Deposit value = deal price × deposit number. Example: 1500 × 4 = 6000, added to
				// the brand and kind totals.
				Long currentMoney = item.getDealPrice() * item.getDepositNumber();
				updateDealPrice = updateDealPrice + currentMoney;

				// 按品牌累计寄存金额
				String brandCode = null;
				// A goods with no brand or kind found throws an Exception instead of returning an
				// error JSON.
				if (StringUtils.isNullOrEmpty(item.getBrandCode())) {
					GoodsBrand brandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandCode.query", new Object[]{item.getGoodsId()});
					if (null != brandInfo) {
						brandCode = brandInfo.getCode();
					} else {
						throw new Exception("未找到商品的品牌信息");
					}
				} else {
					brandCode = item.getBrandCode();
				}
				if (brandLimitMap.get(brandCode) != null) {
					long beforeMoney = brandLimitMap.get(brandCode);
					brandLimitMap.put(brandCode, currentMoney + beforeMoney);
				} else {
					brandLimitMap.put(brandCode, currentMoney);
				}

				//处理品类相关
				String kindCode = null;
				if (StringUtils.isNullOrEmpty(item.getKindCode())) {
					GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindCode.query", new Object[]{item.getGoodsId()});
					if (null != KindInfo) {
						kindCode = KindInfo.getCode();
					} else {
						throw new Exception("未找到商品的品类信息");
					}
				} else {
					kindCode = item.getKindCode();
				}
				// Kind codes shorter than kindCodeLength are not added to kindLimitMap, so no kind
				// limit is checked for those goods.
				if (kindCode.length() >= kindCodeLength) {
					kindCode = kindCode.substring(0, kindCodeLength);
					if (kindLimitMap.get(kindCode) != null) {
						long beforeMoney = kindLimitMap.get(kindCode);
						kindLimitMap.put(kindCode, currentMoney + beforeMoney);
					} else {
						kindLimitMap.put(kindCode, currentMoney);
					}
				}
			}
			int updateResult = 0;
			updateResult = DataBaseHelper.update(mySqlConn, "GoodsSalesDepositDealPrice.update",
					updateDealPrice, updateDealPrice, updateDealPrice,
					"DEPOSIT", "DEPOSIT",
					salesNo);
			// The deposit order row must exist under salesNo, otherwise the sale is rejected.
			if (updateResult <= 0) {
				LOG.error("部分寄存更新 寄存单的寄存金额失败");
				return JSON.toJSONString(JsonResultFactory.error("部分寄存更新 寄存单的寄存金额和状态失败"));
			}

			//门店限额 如果有
			if (checkDepositLimit) {
				depositAmount = updateDealPrice;

				// Passes while the deposit amount exceeds the remaining shop balance by at most
				// 100 stored money units. Example: balance 5000 with deposit 5100 passes, 5101 is
				// rejected. The balance is shown divided by Global.getMoneyScale(), rounded
				// half-up to two decimals. goodsDepositLimit is non-null here because
				// checkDepositLimit is only set when it was loaded.
				if (depositAmount - goodsDepositLimit.getBanlanceMoney() > 100) {
					return JSON.toJSONString(JsonResultFactory.error("已超出门店寄存最大限额，剩余可寄存金额为:" + (new BigDecimal(goodsDepositLimit.getBanlanceMoney()).divide(new BigDecimal(Global.getMoneyScale())).setScale(2, BigDecimal.ROUND_HALF_UP)) + "元"));
				}
			}

			//品牌限额
			if (limitByBrands != null && limitByBrands.size() != 0) {
				for (GoodsDepositLimitByCode item : limitByBrands) {
					for (Map.Entry<String, Long> entry : brandLimitMap.entrySet()) {
						if (item.getLimitCode().equals(entry.getKey())) {
							long banlanceMoney = item.getBanlanceMoney();
							long hasDepositMoney = item.getHasDepositeMoney();
							long currentMoney = entry.getValue();
							// A max of 0 forbids deposits for that brand. Like the balance check,
							// it applies only to brands present in this sale.
							if (null != item.getMaxMoney() && item.getMaxMoney().longValue() == 0L) {
								GoodsBrand BrandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandInfoByCode.query", new Object[]{item.getLimitCode()});
								return JSON.toJSONString(JsonResultFactory.error(BrandInfo.getBrandName() + "品牌 的寄存最大限额为0，不支持寄存"));
							}
							// Same 100-unit tolerance as the shop limit. It is checked only for
							// brands that appear in this sale's deposit lines.
							if (currentMoney - banlanceMoney > 100) {
								GoodsBrand BrandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandInfoByCode.query", new Object[]{item.getLimitCode()});
								return JSON.toJSONString(JsonResultFactory.error("已超出 " + BrandInfo.getBrandName() + "品牌 的寄存最大限额，剩余可寄存金额为:" + (new BigDecimal(banlanceMoney).divide(new BigDecimal(Global.getMoneyScale())).setScale(2, BigDecimal.ROUND_HALF_UP)) + "元"));
							}

							GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
							// commons-beanutils copyProperties takes the destination first. The
							// copy carries the new balances, so the loaded limit rows stay as
							// read. Example: balance 10000, deposited 2000, current 3000 gives
							// balance 7000 and deposited 5000. These copies are applied only at
							// the end by subGoodsDepositLimitByCode.
							BeanUtils.copyProperties(tempItem, item);
							tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
							tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
							updateLimitByCode.add(tempItem);
						}
					}
				}
			}
			//品类限额 同上
			if (limitByKinds != null && limitByKinds.size() != 0) {
				for (GoodsDepositLimitByCode item : limitByKinds) {
					for (Map.Entry<String, Long> entry : kindLimitMap.entrySet()) {
						if (item.getLimitCode().equals(entry.getKey())) {
							long banlanceMoney = item.getBanlanceMoney();
							long hasDepositMoney = item.getHasDepositeMoney();
							long currentMoney = entry.getValue();
							if (null != item.getMaxMoney() && item.getMaxMoney().longValue() == 0L) {
								GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindInfoByCode.query", new Object[]{item.getLimitCode()});
								return JSON.toJSONString(JsonResultFactory.error(KindInfo.getKindName() + "品类 的寄存最大限额为0，不支持寄存"));
							}
							if (currentMoney - banlanceMoney > 100) {
								GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindInfoByCode.query", new Object[]{item.getLimitCode()});
								return JSON.toJSONString(JsonResultFactory.error("已超出 " + KindInfo.getKindName() + "品类 的寄存最大限额，剩余可寄存金额为:" + (new BigDecimal(banlanceMoney).divide(new BigDecimal(Global.getMoneyScale())).setScale(2, BigDecimal.ROUND_HALF_UP)) + "元"));
							}
							GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
							BeanUtils.copyProperties(tempItem, item);
							tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
							tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
							updateLimitByCode.add(tempItem);
						}
					}
				}
			}
			//需要更新库存表
			if (updateStockDetail.size() > 0) {
				for (GoodsSalesDepositDetail item : updateStockDetail) {
					GoodsBaseUtils.updateGoodsInvCtrlQuantity(connH2DB, item.getGoodsId(), currentUser.getOfficeId(), item.getSalesNumber());
				}
			}
		}
		boolean flag = true;
		if (null != preSalesActivity) {
			// Promotion tickets are not sent when the activity's send ticket mode is "pre_sales".
			// With no activity they are sent.
			flag = !"pre_sales".equals(preSalesActivity.getSendTicketMode());
		}
		List<GoodsTicket> promotionSendTicketList = new ArrayList<>();
		//---------- 促销送劵 ---------
		if (!StringUtils.isNullOrEmpty(salesInfo.getMemberId()) && (GoodsPromotionRelationList != null && !GoodsPromotionRelationList.isEmpty()) && flag) {
			// Failures here are only logged, and the sale goes on without promotion tickets.
			try {
				if (null == mySqlConn) {
					mySqlConn = DataBaseHelper.getMysqlConn();
				}
				// 按促销发券
				List<GoodsTicket> sendTicketList = GoodsTicketService.sendTicketsByPromotion(mySqlConn,
						connH2DB, salesNo, salesInfo.getMemberId(), currentUser.getOfficeId(), GoodsPromotionRelationList,
						salesInfo.getRealPay(), false, salesGoodsList);
				if (CommonUtils.isNotEmptyForList(sendTicketList)) {
					promotionSendTicketList.addAll(sendTicketList);
				}

				GoodsTicketSynPrmUtils.addTicket(sendTicketList);
			} catch (Exception e) {
				LOG.error("赠券失败！", e);
			}
		}

		// 校验提前享赠券的使用
		List<String> usedTicketIds = salesGoodsList.stream().map(it -> it.getTicketId()).filter(Objects::nonNull).distinct().collect(Collectors.toList());
		if (!usedTicketIds.isEmpty()) {
			String sql = DataBaseHelper.getSql("queryGoodsTicketByIds.query");
			sql = sql.replace("{0}", buildPlaceholders(usedTicketIds.size()));
			List<GoodsTicket> goodsTicketList = DataBaseHelper.queryAll(mySqlConn, GoodsTicket.class, sql, usedTicketIds.toArray());
			if (CommonUtils.isNotEmptyForList(goodsTicketList)) {
				List<String> preTicketIds = goodsTicketList.stream().filter(it -> "pre_promotion".equals(it.getSource())).map(it -> it.getId()).collect(Collectors.toList());
				if (!preTicketIds.isEmpty()) {
					sql = DataBaseHelper.getSql("GoodsTicket.useTicketChecked");
					sql = sql.replace("{0}", buildPlaceholders(preTicketIds.size()));
					List<GoodsTicket> goodsTickets = DataBaseHelper.queryAll(mySqlConn, GoodsTicket.class, sql, preTicketIds.toArray());
					if (null == goodsTickets) {
						goodsTickets = new ArrayList<>();
					}
					StringJoiner joiner = new StringJoiner(",");
					for (GoodsTicket goodsTicket : goodsTicketList) {
						if (!"pre_promotion".equals(goodsTicket.getSource())) {
							continue;
						}
						long count = goodsTickets.stream().filter(it -> it.getId().equals(goodsTicket.getId())).count();
						if (count <= 0) {
							joiner.add(goodsTicket.getSendSalesId());
						}
					}
					if (!StringUtils.isNullOrEmpty(joiner.toString())) {
						return JSON.toJSONString(JsonResultFactory.error("出单失败，使用的优惠券，对应的赠券提前享订单未出单：" + joiner.toString()));
					}
				}
			}
		}

		// 促销充值记录
		List<GoodsSalesPromotionAcctBook> promotionAcctBookList = sendAcctBookByPromtion(mySqlConn, relationList);

		// ------------保存促销-----------------
		if (CollectionUtils.isNotEmpty(goodsSalesPromotionList)) {
			for (GoodsSalesPromotion goodsSalesPromotion : goodsSalesPromotionList) {
				List<Object> goodsPromotionArgList = new ArrayList<>();
				String seqId = Global.getMachineId() + PosUtils.getSequence(5);
				goodsPromotionArgList.add(seqId);       // ID
				goodsPromotionArgList.add(salesNo);      //销售单ID
				goodsPromotionArgList.add(goodsSalesPromotion.getPromotionShare());       // 优惠分摊标记
				String preSalesDetailId = goodsSalesPromotion.getSalesDetailId();
				if (!StringUtils.isNullOrEmpty(preSalesDetailId)) {
					goodsPromotionArgList.add(detailIdMap.get(preSalesDetailId));
				} else {
					goodsPromotionArgList.add(null);
				}
				goodsPromotionArgList.add(goodsSalesPromotion.getPromotionId());      // 促销标识
				goodsPromotionArgList.add(goodsSalesPromotion.getSalesPrice());     // 销售价
				goodsPromotionArgList.add(goodsSalesPromotion.getDealPrice());     // 成交价
				// Settle flag "S" is stored as "SD". For "C", the send number comes from
				// relationList, which is non-null here because a non-empty goodsSalesPromotionList
				// always produced a cloned relation list.
				if ("S".equals(goodsSalesPromotion.getSettleFlag())) {
					goodsPromotionArgList.add("SD");
				} else {
					goodsPromotionArgList.add(goodsSalesPromotion.getSettleFlag());         // 促销结算标记
				}
				if ("C".equals(goodsSalesPromotion.getSettleFlag())) {
					GoodsPromotionRelationPojo rela = relationList.stream().filter(item -> item.getPromotionId().equals(goodsSalesPromotion.getPromotionId())).findFirst().orElse(null);
					if (rela != null) {
						goodsPromotionArgList.add(rela.getSendNum());
					} else {
						goodsPromotionArgList.add(goodsSalesPromotion.getSalesNumber());
					}
				} else {
					goodsPromotionArgList.add(goodsSalesPromotion.getSalesNumber());        // 促销数量
				}
				goodsPromotionArgList.add(goodsSalesPromotion.getMemberId()); // 关联会员id
				goodsPromotionArgList.add(currentUser.getId());          // 创建人
				goodsPromotionArgList.add(Global.getCurDateTime());        // 创建时间
				goodsPromotionArgList.add(currentUser.getId());          // 更新人
				goodsPromotionArgList.add(Global.getCurDateTime());        // 更新时间
				goodsPromotionArgList.add(goodsSalesPromotion.getRemarks());                    // 备注信息
				goodsPromotionArgList.add("0");    // 删除标志

				CommonUtils.logPromotionAndTicket("GoodsSaleSPromotion.insert", goodsPromotionArgList);
				DataBaseHelper.save(connH2DB, "GoodsSaleSPromotion.insert", goodsPromotionArgList.toArray());
			}
		}

		// ------------保存促销关联-----------------
		if (CollectionUtils.isNotEmpty(goodsPromotionRels)) {
			for (PreSalesOrderPromotionRels goodsPromotionRel : goodsPromotionRels) {
				List<Object> goodsPromotionRelsArgList = new ArrayList<>();
				String seqId = Global.getMachineId() + PosUtils.getSequence(5);
				goodsPromotionRelsArgList.add(seqId);       // ID
				goodsPromotionRelsArgList.add(salesNo);           // 销售单ID
				goodsPromotionRelsArgList.add(salesNo);           // 登记单号

				goodsPromotionRelsArgList.add(currentUser.getOfficeId());          // 门店
				String preSalesDetailId = goodsPromotionRel.getSalesDetailId();
				goodsPromotionRelsArgList.add(detailIdMap.get(preSalesDetailId));          // 销售明细ID
				goodsPromotionRelsArgList.add(goodsPromotionRel.getPromotionId());      // 促销标识
				goodsPromotionRelsArgList.add(goodsPromotionRel.getGoodsId());            // 商品id
				goodsPromotionRelsArgList.add(goodsPromotionRel.getSalesPrice());     // 销售价
				goodsPromotionRelsArgList.add(goodsPromotionRel.getPayPrice());
				goodsPromotionRelsArgList.add(goodsPromotionRel.getDealPrice());    // 成交价
				goodsPromotionRelsArgList.add(goodsPromotionRel.getSalesNumber());        // 促销数量
				goodsPromotionRelsArgList.add(goodsPromotionRel.getInstockPrice());           // 成本金额
				goodsPromotionRelsArgList.add(goodsPromotionRel.getGoodsProfit());     // 商品毛利
				goodsPromotionRelsArgList.add(goodsPromotionRel.getProviderId());                 // 供应商编号

				goodsPromotionRelsArgList.add(Global.getCurDateTime());
				goodsPromotionRelsArgList.add(currentUser.getId());          // 创建人

				goodsPromotionRelsArgList.add(Global.getCurDateTime());        // 创建时间
				goodsPromotionRelsArgList.add(currentUser.getId());          // 更新人
				goodsPromotionRelsArgList.add(Global.getCurDateTime());        // 更新时间

				goodsPromotionRelsArgList.add("0");                // 删除标志
				goodsPromotionRelsArgList.add(goodsPromotionRel.getExField1());
				CommonUtils.logPromotionAndTicket("GoodsSaleSPromotionRels.insert", goodsPromotionRelsArgList);
				DataBaseHelper.save(connH2DB, "GoodsSaleSPromotionRels.insert", goodsPromotionRelsArgList.toArray());
			}
		}

		//每笔销售的优惠券分摊
		if (CollectionUtils.isNotEmpty(goodsPromotionDetailList)) {
			List<Object[]> ticketRecordList = new ArrayList<Object[]>();
			for (GoodsSalesPromotionDetail salesPromDetail : goodsPromotionDetailList) {
				// The 19 values follow the column order of the ticket share insert.
				Object[] recordParam = new Object[19];
				String seqId = Global.getMachineId() + SnowIdUtils.uniqueLong();
				recordParam[0] = seqId;                   // ID 主键
				recordParam[1] = salesNo;                   // 登记单号
				recordParam[2] = salesNo;
				recordParam[3] = currentUser.getOfficeId();
				recordParam[4] = "ticket";
				recordParam[5] = detailIdMap.get(salesPromDetail.getSalesDetailId());       // 销售明细ID
				recordParam[6] = null;
				recordParam[7] = salesPromDetail.getTicketId();       // 券ID
				recordParam[8] = salesPromDetail.getGoodsId();
				recordParam[9] = salesPromDetail.getSalesPrice();
				recordParam[10] = salesPromDetail.getDealPrice();
				recordParam[11] = salesPromDetail.getSalesNumber();
				recordParam[12] = detailIdMap.get(salesPromDetail.getShareDetailId());
				recordParam[13] = salesPromDetail.getShareMoney();
				recordParam[14] = currentUser.getId();   //创建人
				recordParam[15] = Global.getCurDateTime();   //创建时间
				recordParam[16] = currentUser.getId();   //更新人
				recordParam[17] = Global.getCurDateTime();   //更新时间
				recordParam[18] = "0";   //删除标志

				ticketRecordList.add(recordParam);
			}

			if (CollectionUtils.isNotEmpty(ticketRecordList)) {
				try {
					if (null == mySqlConn) {
						mySqlConn = DataBaseHelper.getMysqlConn();
					}
					GoodsBaseUtils.insertTicketShareRelation(mySqlConn, salesGoodsList, ticketRecordList, null);
				} catch (Exception e) {
					LOG.error("处理券分摊计算失败！", e);
					return JSON.toJSONString(JsonResultFactory.error("处理券分摊计算失败"));
				}
			}
		}


		// ---------------保存销售详情自定义扩展表---------------
		if (CollectionUtils.isNotEmpty(salesDetailExtendInfoList)) {
			for (PreSalesOrderDetailExtendInfo extendInfo : salesDetailExtendInfoList) {
				List<Object> saleDetailsExtendInfoList = new ArrayList<Object>();
				String id = SequeneceHelper.getSequenece("SD_SEQ", "E", connH2DB);
				saleDetailsExtendInfoList.add(id);    // ID
				saleDetailsExtendInfoList.add(salesNo); // 销售单号
				String detailId = detailIdMap.get(extendInfo.getSalesDetailId());
				saleDetailsExtendInfoList.add(detailId); // 销售明细ID
				saleDetailsExtendInfoList.add(extendInfo.getGoodsId());    // 商品ID
				saleDetailsExtendInfoList.add(extendInfo.getGuideId());    // 销售员
				saleDetailsExtendInfoList.add(extendInfo.getPickGuideId());    // 提货员
				saleDetailsExtendInfoList.add(extendInfo.getPerformanceBelongOfficeId());
				saleDetailsExtendInfoList.add(extendInfo.getPerformanceBelongGuideId());
				saleDetailsExtendInfoList.add(currentUser.getId());
				saleDetailsExtendInfoList.add(date);
				saleDetailsExtendInfoList.add(currentUser.getId());
				saleDetailsExtendInfoList.add(date);
				saleDetailsExtendInfoList.add(null);   // 备注信息
				saleDetailsExtendInfoList.add('0');   // 删除标志
				saleDetailsExtendInfoList.add(extendInfo.getExField5());   // 扩展字段
				saleDetailsExtendInfoList.add(extendInfo.getExField6());   // 扩展字段
				DataBaseHelper.save(connH2DB, "goodsSalesDetailExtendInfo.insert", saleDetailsExtendInfoList.toArray());
			}
		}

		//----------保存销售详情扩展表--------------
		if (CollectionUtils.isNotEmpty(salesDetailExtendList)) {
			// 按商品记录剩余库存，用于打印标记
			Map<String, Long> invQuantityMap = new HashMap<>();
			for (GoodsSalesDetailExtend extend : salesDetailExtendList) {
				List<Object> saleDetailsExtendList = new ArrayList<Object>();
				String id = "E" + PosUtils.getPosRandom(8);
				saleDetailsExtendList.add(id);    // ID
				saleDetailsExtendList.add(salesNo);           // 销售单id
				String detailId = detailIdMap.get(extend.getSalesDetailId());
				saleDetailsExtendList.add(detailId);           // 详情id

				saleDetailsExtendList.add(extend.getSeriesNumber());  // 系列编号
				saleDetailsExtendList.add(extend.getSecurityCode()); // SN

				saleDetailsExtendList.add(extend.getSalesDepartId()); // 门店
				saleDetailsExtendList.add(extend.getCashierId());  // 收款员
				saleDetailsExtendList.add(extend.getGuidId());  // 销售人

				saleDetailsExtendList.add(Global.getMachineId());         // 机器id

				saleDetailsExtendList.add(extend.getGoodsId()); // 商品Id

				saleDetailsExtendList.add(extend.getSalesPrice());   // 销售售价
				saleDetailsExtendList.add(extend.getDealPrice());    // 成交价

				saleDetailsExtendList.add(extend.getType());  // 扩展属性
				saleDetailsExtendList.add(extend.getNumber());    // 销售数量
				saleDetailsExtendList.add(currentUser.getId());           // 创建人
				saleDetailsExtendList.add(date);      // 创建时间
				saleDetailsExtendList.add(currentUser.getId());           // 更新人
				saleDetailsExtendList.add(date);      //更新时间
				saleDetailsExtendList.add("");    // 备注信息
				saleDetailsExtendList.add(extend.getDelFlag());                // 删除标志
				saleDetailsExtendList.add(extend.getOriSalesNo()); // 原始单据号
				saleDetailsExtendList.add(extend.getOriDetailId());   // 原始明细ID
				if (StringUtils.isNullOrEmpty(extend.getOrderType())) {
					saleDetailsExtendList.add("sales");
				} else {
					saleDetailsExtendList.add(extend.getOrderType());// 单据分类 默认销售
				}
				if (null == extend.getRecordFlag()) {
					saleDetailsExtendList.add(1);
				} else {
					saleDetailsExtendList.add(extend.getRecordFlag());
				}

				//提货号
				saleDetailsExtendList.add(extend.getPickId());
				// 销售的序列号：库存充足记"0"，不足记"1"，每条占用一件库存
				if ("securitycode".equals(extend.getType()) && (StringUtils.isNullOrEmpty(extend.getOrderType()) || "sales".equals(extend.getOrderType()))) {
					long invQuantity = 0L;
					if (!invQuantityMap.containsKey(extend.getGoodsId())) {
						GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, extend.getGoodsId());
						if (null != goodInvCtrl) {
							if ("2".equals(goodInvCtrl.getManageMode())) {   // 不管库存
								invQuantity = 999999L;
							} else {
								invQuantity = goodInvCtrl.getQuantity();
							}
						}
					} else {
						invQuantity = invQuantityMap.get(extend.getGoodsId());
					}
					if (invQuantity >= 1) {
						saleDetailsExtendList.add("0");
					} else {
						saleDetailsExtendList.add("1");
					}
					invQuantity -= 1;
					invQuantityMap.put(extend.getGoodsId(), invQuantity);
				} else {
					saleDetailsExtendList.add(null);
				}
				saleDetailsExtendList.add(salesInfo.getMemberId());
				DataBaseHelper.save(connH2DB, "goodsSalesDetailExtend.insert", saleDetailsExtendList.toArray());
			}
		}

		// ---------------保存支付记录---------------
		Map<String, String> paySeqWay = new HashMap<>();
		if (CollectionUtils.isNotEmpty(salesPayList)) {
			for (GoodsSalesPay salesPay : salesPayList) {
				List<Object> goodsPayArgsList = new ArrayList<Object>();
				goodsPayArgsList.add(salesPay.getId());            //ID
				goodsPayArgsList.add(salesNo);                //单据号
				goodsPayArgsList.add(salesNo);                //登记单号

				goodsPayArgsList.add(salesPay.getCompanyId());                // 商户号
				goodsPayArgsList.add(salesPay.getSalesdepartId());            // 门店
				goodsPayArgsList.add(Global.getMachineId());        // 设备id
				goodsPayArgsList.add(salesPay.getMemberId());            // 会员id

				goodsPayArgsList.add(salesPay.getPayWay());                    // 支付方式
				goodsPayArgsList.add(Long.valueOf(salesPay.getPayMoney()));                // 支付金额
				goodsPayArgsList.add(date);                                    // 支付时间
				goodsPayArgsList.add(salesPay.getPayNo());            //  第三方支付交易号
				goodsPayArgsList.add(salesPay.getPayStatus());            //  支付状态
				goodsPayArgsList.add(salesPay.getPayMessage());            //  支付返回信息
				goodsPayArgsList.add(salesPay.getCashier());                //收款员id
				goodsPayArgsList.add("preActivitySales"); //销售类型
				goodsPayArgsList.add(salesPay.getInfo2());            //支付扩展信息2
				goodsPayArgsList.add(salesPay.getInfo3());            //支付扩展信息3
				goodsPayArgsList.add(salesPay.getInfo4());            //支付扩展信息4
				goodsPayArgsList.add(salesPay.getExField1());                    // 扩展字段1
				goodsPayArgsList.add(salesPay.getExField2());                    // 扩展字段2
				goodsPayArgsList.add(salesPay.getExField3());                    // 扩展字段3
				goodsPayArgsList.add(salesPay.getExField4());                    // 扩展字段4
				goodsPayArgsList.add(salesPay.getExField5());                    // 扩展字段5
				goodsPayArgsList.add(salesPay.getExField6());                    // 扩展字段6
				goodsPayArgsList.add(salesPay.getExField7());                    // 扩展字段7
				goodsPayArgsList.add(salesPay.getExField8());            //  扩展字段8
				goodsPayArgsList.add(salesPay.getExField9());            //  扩展字段9
				goodsPayArgsList.add(salesPay.getExField10());            //  扩展字段10

				goodsPayArgsList.add(Global.getContext("cycleId"));    // 班次周期
				goodsPayArgsList.add(currentUser.getId());    // 创建人
				goodsPayArgsList.add(date);   // 创建时间
				goodsPayArgsList.add(currentUser.getId());    // 更新人
				goodsPayArgsList.add(date);   // 更新时间
				goodsPayArgsList.add(salesPay.getRemarks());    // 备注信息
				goodsPayArgsList.add("0");  //删除标志 0：正常 1：删除
				goodsPayArgsList.add(salesPay.getSalesPayId());
				DataBaseHelper.save(connH2DB, "salesPay.all.insert", goodsPayArgsList.toArray());
				paySeqWay.put(salesPay.getId(), salesPay.getPayWay());
			}
		}

		// ---------------保存支付的分摊记录---------------
		if (CollectionUtils.isNotEmpty(payDetailList)) {
			// One row of 30 values per pay detail. n is the row index.
			Object[][] salePayDetailArgsListArray = new Object[payDetailList.size()][30];
			int n = 0;
			for (GoodsSalesPayDetail payDetail : payDetailList) {
				String paySeqsParent = SequeneceHelper.getSequenece("PAY_SEQ", "PD", connH2DB);
				salePayDetailArgsListArray[n][0] = paySeqsParent;            // ID

				salePayDetailArgsListArray[n][1] = payDetail.getPayId();            // 支付ID
				salePayDetailArgsListArray[n][2] = salesNo;            //单据号
				salePayDetailArgsListArray[n][3] = salesNo;            //登记单号
				salePayDetailArgsListArray[n][4] = currentUser.getCompanyId();                // 商户号
				salePayDetailArgsListArray[n][5] = currentUser.getOfficeId();            // 门店
				salePayDetailArgsListArray[n][6] = Global.getMachineId();        // 设备id
				salePayDetailArgsListArray[n][7] = salesInfo.getMemberId();            // 会员id
				salePayDetailArgsListArray[n][8] = payDetail.getGoodsId();
				salePayDetailArgsListArray[n][9] = payDetail.getSalesNumber();
				salePayDetailArgsListArray[n][10] = payDetail.getPayWay();                    // 支付方式
				salePayDetailArgsListArray[n][11] = payDetail.getPayStatus();
				salePayDetailArgsListArray[n][12] = payDetail.getPayMoney();                // 支付金额
				salePayDetailArgsListArray[n][13] = payDetail.getBalance();
				salePayDetailArgsListArray[n][14] = payDetail.getGiftBalance();
				salePayDetailArgsListArray[n][15] = date;                                    // 支付时间
				salePayDetailArgsListArray[n][16] = payDetail.getPayNo();            //  第三方支付交易号
				salePayDetailArgsListArray[n][17] = currentUser.getId();                //收款员id
				salePayDetailArgsListArray[n][18] = payDetail.getInfo1();                //其他信息1
				salePayDetailArgsListArray[n][19] = payDetail.getInfo2();                //其他信息2
				salePayDetailArgsListArray[n][20] = payDetail.getInfo3();                //其他信息3
				salePayDetailArgsListArray[n][21] = payDetail.getInfo4();   //  其他信息4
				salePayDetailArgsListArray[n][22] = Global.getContext("cycleId");    // 班次周期
				salePayDetailArgsListArray[n][23] = currentUser.getId();    // 创建人
				salePayDetailArgsListArray[n][24] = date;   // 创建时间
				salePayDetailArgsListArray[n][25] = currentUser.getId();    // 更新人
				salePayDetailArgsListArray[n][26] = date;   // 更新时间
				salePayDetailArgsListArray[n][27] = payDetail.getRemarks();    // 备注信息
				salePayDetailArgsListArray[n][28] = 0;  //删除标志 0：正常 1：删除

				salePayDetailArgsListArray[n][29] = payDetail.getExField1();    //扩展字段1
				n++;
			}
			DataBaseHelper.batchSave(mySqlConn, "salesPayDetail.ext.insert", salePayDetailArgsListArray);
		}

		Map<String, Object> map = new HashMap<String, Object>();
		if (Global.getSystemParam("goods:ticket:auto:sendflag", "true").equals("true")) {
			// ---------------根据商品信息赠券-------------
			List<GoodsTicket> sendTicketList = null;
			try {
				if (null == mySqlConn) {
					mySqlConn = DataBaseHelper.getMysqlConn();
				}
				// 线上平台交换货品，不发放优惠券
				if (StringUtils.isNullOrEmpty(salesInfo.getExField10()) || !salesInfo.getExField10().trim().equals("exchange")) {
					sendTicketList = GoodsTicketService.sendTicketsByGoods(mySqlConn, connH2DB, salesNo, salesInfo.getMemberId(), copySalesGoodsList, currentUser.getOfficeId(), false);
					GoodsTicketSynPrmUtils.addTicket(sendTicketList);
				}
				if (null != sendTicketList) {
					map.put("sendTicketList", sendTicketList);
				}
			} catch (Exception e) {
				LOG.error("商品自动赠券失败！", e);
			}
		}

		// ---------------保存充值记录---------------
		List<GoodsSalesPromotionAcctBook> allAcctBookList = GoodsBaseUtils.dealGoodsSalesPromotionAcctBook(salesNo, salesInfo.getMemberId(), relationList, promotionAcctBookList, salesGoodsList);
		if (allAcctBookList.size() > 0) {
			if (null == mySqlConn) {
				mySqlConn = DataBaseHelper.getMysqlConn();
			}
			GoodsBaseUtils.rechargeForPromotion(connH2DB, mySqlConn, allAcctBookList, false,
					date, currentUser, salesInfo.getMemberId(), salesInfo.getMemberNo(), salesNo,
					salesInfo.getGuideId(), null, "P");
		}

		if (partDepositFlag) {
			//扣减门店寄存限额, 寄存品牌品类限额
			DepositSalesUtils.subGoodsDepositLinit(mySqlConn, currentUser.getOfficeId(), depositAmount);
			// Limits are reduced only after all other writes. depositAmount stays 0 when the shop
			// limit was not checked.
			if (CommonUtils.isNotEmptyForList(updateLimitByCode)) {
				DepositSalesUtils.subGoodsDepositLimitByCode(mySqlConn, updateLimitByCode);
			}
		}

		// The response's salesInfo is switched to the new sales number and filled with member
		// data. The pre-sale id is kept as the external sale number.
		salesInfo.setRemainPointAmount(BigDecimal.valueOf(msMember.getRemainPointAmount()).longValue());
		salesInfo.setMsMobile(msMember.getMobile());
		salesInfo.setMsName(msMember.getName());
		salesInfo.setMemberNo(msMember.getNo());
		salesInfo.setId(salesNo);
		salesInfo.setSalesNo(salesNo);
		salesInfo.setExternalSaleNo(preSalesId);
		salesInfo.setReceivedMoney(salesInfo.getRealPay());
		salesInfo.setReturnChange(0L);

		// 更新提前享订单销售状态
		int updateCount = DataBaseHelper.update(mySqlConn, "preSalesOrder.preActTransSales.update", date, salesNo, currentUser.getId(), date, preSalesId);

		// The pre-sale order row must be updated, otherwise the sale is rejected.
		if (updateCount == 0) {
			return JSON.toJSONString(JsonResultFactory.error("更新活动提前享订单状态失败，请检查数据是否正确"));
		}
		//修改预售存定金数量
		for (PreSalesOrderDetail salesOrderDetail : currentDetailList) {
			Long depositingNumber = 0l;
			for (GoodsSalesDetail goodsItem : salesGoodsList) {
				// After renaming, getDetailId() holds the pre-sale detail id, so it matches the
				// stored detail. Stored details with no line in the request are written with 0.
				if (salesOrderDetail.getId().equals(goodsItem.getDetailId())) {
					depositingNumber = goodsItem.getDepositingNumber();
				}
			}
			if (null == depositingNumber) {
				depositingNumber = 0l;
			}
			DataBaseHelper.update(mySqlConn, "preSalesOrderDetail.updateDepositNumber", depositingNumber, currentUser.getId(), date, salesOrderDetail.getId());
		}
		// Uses the original detail list and a date moved back by Global.addDateTime(date, -2).
		pickRefundAll(connH2DB, mySqlConn, preSalesOrder, salesInfo.getGuideId(), "salesRefund", currentDetailList, Global.addDateTime(date, -2));
		if (curPoints != 0 && !StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
			// Points are accumulated in stored units and divided by 10000. Example: 123456 becomes
			// 12.3456. "01" floors to 12, "02" rounds to 12, "03" ceils to 13, and any other
			// value, including the default "20", keeps 12.3456.
			double curNewPoints = curPoints / Double.valueOf(10000);
			//线上积分精度
			String precisionType = Global.getSystemParam("ms.loyalt.ponit.precision", "20");
			switch (precisionType) {
				case "01":
					curNewPoints = Math.floor(curNewPoints);
					break;
				case "02":
					curNewPoints = Math.round(curNewPoints);
					break;
				case "03":
					curNewPoints = Math.ceil(curNewPoints);
					break;
				default:
					break;
			}
			DataBaseHelper.update(connH2DB, "updateMemeberPoints.update", curNewPoints, salesInfo.getMemberId());
			Global.MEMBER_FLUSH = true;
		}


		// 更新商品库存
		if (StringUtils.isNullOrEmpty(preSalesOrder.getSalesPickType()) || "4".equals(preSalesOrder.getSalesPickType())) {
			List<PreSalesGoodsStockInfoRequest> goodsList = new ArrayList<>();
			for (GoodsSalesDetail goodsItem : salesGoodsList) {
				// 待出货 = 商品数量 - 已提货 - 寄存数量
				if (goodsItem.getSalesNumber() - goodsItem.getPickNumber() - goodsItem.getDepositNumber() > 0) {
					PreSalesGoodsStockInfoRequest infoRequest = new PreSalesGoodsStockInfoRequest();
					infoRequest.setGoodsId(goodsItem.getGoodsId());
					infoRequest.setSalesNumber(-(goodsItem.getSalesNumber() - goodsItem.getPickNumber() - goodsItem.getDepositNumber()));
					goodsList.add(infoRequest);
				}
			}
			if (CommonUtils.isNotEmptyForList(goodsList)) {
				PreSalesGoodsStockRequest stockRequest = new PreSalesGoodsStockRequest();
				stockRequest.setSalesType("pre_activity");
				stockRequest.setShopId(salesInfo.getSalesdepartId());
				stockRequest.setGoodsList(goodsList);
				changeGoodsInvStock(stockRequest);
			}
		}
		// 计算寄存提货截止日期
		String printPickDateStr = null;
		boolean newDepositFlag = false;
		Date printPickDate = null;
		// The deposit limit is loaded only in the deposit branch. newDepositFlag is false here, so
		// the base is the sales date from the request, plus getMaxTimeLimit() calendar days,
		// formatted yyyy-MM-dd.
		if (null != goodsDepositLimit && goodsDepositLimit.getMaxTimeLimit() != null) {
			if (newDepositFlag) {
				printPickDate = Global.getCurrentDateTime();
			} else {
				printPickDate = salesInfo.getSalesDate();
			}
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(printPickDate);
			calendar.add(Calendar.DATE, goodsDepositLimit.getMaxTimeLimit());
			printPickDate = calendar.getTime();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			printPickDateStr = format.format(printPickDate);
		}

		// 按序列号排序
		CommonUtils.sortGoodsSalesDetailBySerialNumber(salesGoodsList);

		salesGoodsList.forEach(it -> {
			try {
				if (CommonUtils.isNotEmptyForList(it.getTicketPojoList())) {
					// Tickets are ordered by exField19 ascending. A failure only leaves that line
					// unsorted.
					it.getTicketPojoList().sort(Comparator.comparingInt(GoodsTicketPojo::getExField19));
				}
			} catch (Exception e) {
				LOG.error("优惠券排序失败：", e);
			}
		});
		CommonUtils.sortDepositDetailBySerialNumber(depositDetailList);

		// 返回赠券信息和交易流水号
		map.put("promotionSendTicketList", promotionSendTicketList);
		map.put("paySeq", Collections.EMPTY_LIST);//暂不返回支付记录
		map.put("salesNo", salesNo);
		map.put("salesDate", date);
		map.put("paySeqWay", paySeqWay);
		map.put("isSendTicket", Global.getContext("isSendTicket", ""));

		map.put("salesInfo", salesInfo);
		map.put("salesGoodsList", salesGoodsList);
		map.put("depositDetailList", depositDetailList);
		map.put("printPickDate", printPickDateStr);

		// MySQL is committed first and the ticket sync runs after that commit. Then H2 is
		// committed. fillGwdPrintPrice runs after both commits and changes only the returned
		// lines.
		if (null != mySqlConn) {
			mySqlConn.commit();
			GoodsTicketSynPrmUtils.synTicket2PrmAfterCommit(mySqlConn);
		}
		connH2DB.commit();
		fillGwdPrintPrice(salesGoodsList);
		return JSON.toJSONString(JsonResultFactory.success("保存销售单据成功！", map));
	}

	

	/**
	 * 活动提前享预售单转销售单（含寄存）
	 * @param tranId 请求流水号，用于防止重复提交
	 * @param salesInfoJson 预售单信息
	 * @param salesGoodsListJson 预售商品明细
	 * @param partDepositFlag 是否部分寄存
	 * @return 结果 JSON
	 */
	@SuppressWarnings("unchecked")
	public static String preActivitySalesDeposit(String tranId, String salesInfoJson, String salesGoodsListJson, boolean partDepositFlag) {
		// Both connections stay open and uncommitted until the end. Every early return leaves all
		// writes uncommitted, and finally closes both connections.
		Connection connH2DB = null;
		Connection mySqlConn = null;
		String errorMsg = "";
		Double curPoints = 0.0; //本次消费总积分

		try {

			connH2DB = DataBaseHelper.getLocalH2DBConn();
			mySqlConn = DataBaseHelper.getMysqlConn();
			// Any result other than "CHECK_SUCCESS" is returned to the caller as-is.
			String shiftCheckResult = GoodsShiftCycleUtils.checkShiftCycle(connH2DB);

			if (!shiftCheckResult.equals("CHECK_SUCCESS")) {
				return shiftCheckResult;
			}
			User currentUser = (User) Global.getContext("currentUser");
			String date = Global.getCurDateTime();

			// Cleared so that the isSendTicket value returned in the result belongs to this call
			// only.
			Global.putContex("isSendTicket", "");

			// The sequence number is taken before the input checks, so an early return still uses
			// up one number.
			String salesNo = SequeneceHelper.getSequenece("SN_SEQ", "S", connH2DB);

			if(StringUtils.isNullOrEmpty(salesInfoJson)) {
				return JSON.toJSONString(JsonResultFactory.error("预售单不存在！"));
			}

			GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
			// 处理前端传递的备注信息
			CommonUtils.salesRemarksReplaceAll(salesInfo);
			String preSalesId = salesInfo.getId();
			//转换前台传递回来的商品信息
			if(StringUtils.isNullOrEmpty(salesGoodsListJson)){
				return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
			}
			List<GoodsSalesDetail> salesGoodsList = JSON.parseArray(salesGoodsListJson, GoodsSalesDetail.class);
			if(salesGoodsList.size()<=0){
				return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
			}

			CommonUtils.goodsSalesDetailAddSerialNumber(salesGoodsList);

			for (GoodsSalesDetail salesDetail : salesGoodsList) {
				if (!StringUtils.isNullOrEmpty(salesDetail.getTicketId())) {
					salesDetail.setTicketFlag(true);
				}
			}

			// A member held in the global context is used only when its id matches. Otherwise H2
			// is tried, then MySQL. exField31 = "1" blocks the sale.
			if (!StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
				MsMemberDef msMember = (MsMemberDef) Global.getContext("MEMBERINFO", null);
				if (msMember == null || !msMember.getId().equals(salesInfo.getMemberId())) {
					msMember = DataBaseHelper.queryOne(connH2DB, MsMemberDef.class, "msmemberById.query", new Object[]{salesInfo.getMemberId()});
					if (msMember == null) {
						msMember = DataBaseHelper.queryOne(mySqlConn, MsMemberDef.class, "msmemberById.query", new Object[]{salesInfo.getMemberId()});
					}
				}
				if (msMember != null) {
					if ("1".equals(msMember.getExField31())) {
						return JSON.toJSONString(JsonResultFactory.error("当前会员禁止商品销售，请联系管理员处理。"));
					}
				}
			}

			// 重新计算寄存商品数量
			List<GoodsSalesDepositDetail> depositDetailList = new ArrayList<>();
			// The same JSON is parsed a second time so that deposit totals can be summed without
			// changing the objects in salesGoodsList. The first entry for each goods id is kept
			// and accumulates the rest. For example, two lines of one goods with depositNumber 2
			// and 3 become one entry with depositNumber 5 and salesNumber 5. Lines with a negative
			// deal price are left out.
			List<GoodsSalesDepositDetail> allSalesGoodsList = JSON.parseArray(salesGoodsListJson, GoodsSalesDepositDetail.class);
			Map<String, GoodsSalesDepositDetail> depositDetailMap = new HashMap<>();
			for (GoodsSalesDepositDetail item : allSalesGoodsList) {
				if (item.getDealPrice() < 0) {
					continue;
				}
				if (item.getDepositNumber() != null && item.getDepositNumber() > 0) {
					GoodsSalesDepositDetail goodsDeposit = depositDetailMap.get(item.getGoodsId());
					if (goodsDeposit == null) {
						goodsDeposit = item;
						depositDetailMap.put(item.getGoodsId(), goodsDeposit);
					} else {
						goodsDeposit.setDepositNumber(goodsDeposit.getDepositNumber() + item.getDepositNumber());
					}
					goodsDeposit.setSalesNumber(goodsDeposit.getDepositNumber());
				}
			}
			depositDetailList.addAll(depositDetailMap.values());

			// Sorts lines by line total (deal price × sales number) ascending, e.g. 3 × 500 = 1500
			// comes before 1 × 2000 = 2000. This runs before the deep copy and before new detail
			// ids are issued, so both follow this order.
			salesGoodsList.sort((first, second) -> (int) (first.getDealPrice() * first.getSalesNumber() - second.getDealPrice() * second.getSalesNumber()));

			// A snapshot taken before ids are replaced in the detail loop. The copy still carries
			// the pre-sale detail ids and is what sendTicketsByGoods receives.
			List<GoodsSalesDetail> copySalesGoodsList = (List<GoodsSalesDetail>) PosUtils.deepClone(salesGoodsList);
			List<GoodsSalesDetailExtend> salesDetailExtendList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetailExtend.class, "preSalesOrderDetailExt.queryBySalesId", new Object[]{preSalesId});
			List<PreSalesOrderDetailExtendInfo> salesDetailExtendInfoList = DataBaseHelper.queryAll(mySqlConn, PreSalesOrderDetailExtendInfo.class, "preSalesOrderDetailExtInfo.queryBySalesId", new Object[]{preSalesId});
			List<PreSalesOrderPromotionRels> goodsPromotionRels = DataBaseHelper.queryAll(mySqlConn, PreSalesOrderPromotionRels.class, "preSalesOrderPromRels.queryBySalesId", new Object[]{preSalesId});
			List<GoodsSalesPromotionDetail> goodsPromotionDetailList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPromotionDetail.class, "preSalesOrderPromDetail.queryBySalesId", new Object[]{preSalesId});
			List<GoodsSalesPromotion> goodsSalesPromotionList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPromotion.class, "preSalesOrderProm.queryBySalesId", new Object[]{preSalesId});

			// Only null is checked here. An id with no member record is refused just below.
			if (null == salesInfo.getMemberId()) { // 必须会员参与才能核销
				return JSON.toJSONString(JsonResultFactory.error("只支持会员参与寄存业务！"));
			}

			MsMemberDef msMember = DataBaseHelper.queryOne(mySqlConn, MsMemberDef.class, "msmemberById.query",  new Object[]{salesInfo.getMemberId()});

			if (msMember == null) {
				return JSON.toJSONString(JsonResultFactory.error("会员信息不存在。"));
			}

			// 查询预售单的促销信息
			List<GoodsPromotionRelationPojo> GoodsPromotionRelationList = new ArrayList<>();
			for (GoodsSalesPromotion goodsSalesPromotion : goodsSalesPromotionList) {
				GoodsPromotionRelationPojo gpr = new GoodsPromotionRelationPojo();
				gpr.setPromotionId(goodsSalesPromotion.getPromotionId());
				gpr.setDealPrice(goodsSalesPromotion.getDealPrice());
				gpr.setIsSettle(goodsSalesPromotion.getSettleFlag());
				if (goodsSalesPromotion.getSalesNumber() != null) {
					gpr.setSendNum(goodsSalesPromotion.getSalesNumber().intValue());
				} else {
					gpr.setSendNum(0);
				}

				gpr.setOriMoney(goodsSalesPromotion.getSalesPrice());
				gpr.setIsPromotionShare(goodsSalesPromotion.getPromotionShare());
				// 指定了明细的促销关联到对应商品
				String preSalesDetailId = goodsSalesPromotion.getSalesDetailId();
				if (!StringUtils.isNullOrEmpty(preSalesDetailId)) {
					// The pre-sale detail id is matched here, which only works because ids are not
					// yet replaced with SD_SEQ values.
					salesGoodsList.stream().filter(item -> item.getId().equals(preSalesDetailId)).findFirst().ifPresent(dt -> {
						gpr.setGoodsId(dt.getGoodsId());
						gpr.setIndexId(preSalesDetailId);
					});
				}
				Map<String, List<String>> gpRelMap = gpr.getGpRelMap();
				if (gpRelMap == null) {
					gpRelMap = new HashMap<>();
					gpr.setGpRelMap(gpRelMap);
				}
				List<String> detailIds = goodsPromotionRels.stream().filter(item -> goodsSalesPromotion.getPromotionId().equals(item.getPromotionId())).map(PreSalesOrderPromotionRels::getSalesDetailId).collect(Collectors.toList());
				if (CollectionUtils.isNotEmpty(detailIds)) {
					gpRelMap.put(goodsSalesPromotion.getPromotionId(), detailIds);
				}
				GoodsPromotionRelationList.add(gpr);
			}

			// 查询支付信息
			List<GoodsSalesPay> salesPayList = DataBaseHelper.queryAll(connH2DB, GoodsSalesPay.class, "goodsSalesPayBySalesNo.query",  new Object[]{preSalesId});

			if (CollectionUtils.isEmpty(salesPayList)) {
				String dateString = CommonUtils.getSubstringDate(preSalesId);
				if (!StringUtils.isNullOrEmpty(dateString)) {
					salesPayList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPay.class, "goodsSalesPayBySalesNo.query.mysql",  new Object[]{preSalesId, dateString, dateString});
				}
				if (CollectionUtils.isEmpty(salesPayList)) {
					salesPayList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPay.class, "goodsSalesPayBySalesNo.query",  new Object[]{preSalesId});
				}
			}

			List<GoodsSalesPayDetail> payDetailList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPayDetail.class, "preSalesOrderPayDetail.queryBySalesId",  new Object[]{preSalesId});
			// 促销校验
			if (CommonUtils.isNotEmptyForList(GoodsPromotionRelationList)) {
				// Distinct, non-null promotion ids are checked for expiry. The RuntimeException
				// message is returned to the caller.
				List<String> collect = GoodsPromotionRelationList.stream().map(GoodsPromotionRelationPojo::getPromotionId).filter(Objects::nonNull).distinct().collect(Collectors.toList());
				try {
					GoodsSalesController.checkedPromEndDate(collect);
				} catch (RuntimeException e) {
					LOG.error("促销校验失败：{}", e);
					return JSON.toJSONString(JsonResultFactory.error("促销校验失败，".concat(e.getMessage())));
				}
			}
			// relationList stays null when there are no promotions. Every promotion row adds one
			// relation entry, so it is never null where promotions are inserted.
			List<GoodsPromotionRelationPojo> relationList = null;
			if (null != GoodsPromotionRelationList && !GoodsPromotionRelationList.isEmpty()) {
				relationList = (List<GoodsPromotionRelationPojo>) PosUtils.deepClone(GoodsPromotionRelationList);
			}

			if (partDepositFlag) {
				// 校验寄存数量是否合理
				Map<String, Long> sameGoodsMap = new HashMap<>();
				for (GoodsSalesDetail salesDetail : salesGoodsList) {
					String goodsId = salesDetail.getGoodsId();
					if (sameGoodsMap.get(goodsId) != null) {
						Long number = sameGoodsMap.get(goodsId);
						number += salesDetail.getSalesNumber();
						sameGoodsMap.put(goodsId, number);
					} else {
						sameGoodsMap.put(goodsId, salesDetail.getSalesNumber());
					}
				}

				StringBuilder numberBuilder = new StringBuilder();
				List<String> depositGoodsIdList = new ArrayList<>();
				for (GoodsSalesDepositDetail depositDetail : depositDetailList) {
					String goodsId = depositDetail.getGoodsId();
					depositGoodsIdList.add(goodsId);
					// When the deposit quantity is within the total, only the remainder (total −
					// deposit) must be in stock.
					if (sameGoodsMap.get(goodsId) < depositDetail.getDepositNumber()) {
						GoodsDetailValue goodsDetail = DataBaseHelper.queryOne(connH2DB, GoodsDetailValue.class, "GoodsDetailInfo.query",
								new Object[] { goodsId });
						String goodsInfo = goodsDetail.getName();
						return JSON.toJSONString(JsonResultFactory.error(goodsInfo + "寄存数量不合理，最多寄存：" + sameGoodsMap.get(goodsId)));
					} else {
						long remainingSalesNumber = sameGoodsMap.get(goodsId) - depositDetail.getDepositNumber();
						if (remainingSalesNumber > 0) { // 未寄存的部分需校验库存
							GoodsDetailValue goodsDetail = DataBaseHelper.queryOne(connH2DB, GoodsDetailValue.class, "GoodsDetailInfo.query",
									new Object[] { goodsId });
							GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsId);
							// A stock shortage is only reported when negative stock is disallowed,
							// the goods has an inventory record, its manage mode is not "2", stock
							// is below the quantity needed and the kind-based limit applies. Each
							// shortage is collected so that all of them are reported together.
							if (Global.getPosProperties("negative.stock.flag").equals("false")) {
								if (null != goodInvCtrl && !"2".equals(goodInvCtrl.getManageMode()) && goodInvCtrl.getQuantity() < remainingSalesNumber) {
									boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB, goodsDetail.getKindCode(),
											goodsDetail.getKindId(), goodsId);
									if (invCtrlFlag) {
										// When the shop stock switch is anything but "0", the
										// message also shows the current quantity.
										if (!"0".equals(currentUser.getShopStockSwitch())) {
											numberBuilder.append(goodsDetail.getBarCode() + "(" + goodsDetail.getName() + "),当前库存数量：" + goodInvCtrl.getQuantity() + ",");
											continue;
										}
										numberBuilder.append(goodsDetail.getBarCode() + "(" + goodsDetail.getName() + "),");
									}
								}
							}
						}
					}
				}

				if (numberBuilder.length() > 0) { // 如果存在负库存，返回库存不足提示
					// Drops the trailing comma left by the last entry.
					return JSON.toJSONString(JsonResultFactory.error("如下商品库存不足：" + numberBuilder.substring(0, numberBuilder.length() - 1)));
				}

				// Goods with no deposit at all are checked against their full sales quantity.
				for (Map.Entry<String, Long> entry : sameGoodsMap.entrySet()) {
					if (!depositGoodsIdList.contains(entry.getKey())) {
						String goodsId = entry.getKey();
						// 未寄存的商品按销售校验库存
						long remainingSalesNumber = entry.getValue();
						GoodsDetailValue goodsDetail = DataBaseHelper.queryOne(connH2DB, GoodsDetailValue.class, "GoodsDetailInfo.query",
								new Object[] { goodsId });
						GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsId);
						if (Global.getPosProperties("negative.stock.flag").equals("false")) {
							if (null != goodInvCtrl && !"2".equals(goodInvCtrl.getManageMode()) && goodInvCtrl.getQuantity() < remainingSalesNumber) {
								boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB, goodsDetail.getKindCode(),
										goodsDetail.getKindId(), goodsId);
								if (invCtrlFlag) {
									if (!"0".equals(currentUser.getShopStockSwitch())) {
										numberBuilder.append(goodsDetail.getBarCode() + "(" + goodsDetail.getName() + "),当前库存数量：" + goodInvCtrl.getQuantity() + ",");
										continue;
									}
									numberBuilder.append(goodsDetail.getBarCode() + "(" + goodsDetail.getName() + "),");
								}
							}
						}
					}
				}

				if (numberBuilder.length() > 0) { // 如果存在负库存，返回库存不足提示
					return JSON.toJSONString(JsonResultFactory.error("如下商品库存不足：" + numberBuilder.substring(0, numberBuilder.length() - 1)));
				}

				// 校验中大量单位的操作是否合理
				String mediumUnitMultipleLimitInfo = DepositSalesUtils.mediumUnitMultipleLimit(depositDetailList, "2", salesInfo.getId());
				if (!StringUtils.isNullOrEmpty(mediumUnitMultipleLimitInfo)) {
					return JSON.toJSONString(JsonResultFactory.error(mediumUnitMultipleLimitInfo));
				}
			}

			// 检验寄存的门店限额
			GoodsDepositLimit goodsDepositLimit = DataBaseHelper.queryOne(mySqlConn, GoodsDepositLimit.class, "goodsDepositLimit.query",
					new Object[] { currentUser.getOfficeId() });

			// 校验商品品类、品牌
			List<GoodsDepositLimitByCode> goodsDepositLimitByCodeList = DataBaseHelper.queryAll(mySqlConn,
					GoodsDepositLimitByCode.class, "goodsDepositLimitByCode.query", new Object[] { currentUser.getOfficeId() });
			List<GoodsDepositLimitByCode> limitByKinds = new ArrayList<>();
			List<GoodsDepositLimitByCode> limitByBrands = new ArrayList<>();

			int kindCodeLength = 0;
			if (goodsDepositLimitByCodeList != null && goodsDepositLimitByCodeList.size() != 0) {
				for (GoodsDepositLimitByCode item : goodsDepositLimitByCodeList) {
					if ("1".equals(item.getType())) {
						limitByBrands.add(item);
					} else {
						limitByKinds.add(item);
					}
				}
			}
			boolean checkDepositLimit = false;
			if (goodsDepositLimit != null && null != goodsDepositLimit.getMaxMoney()) {
				checkDepositLimit = true;
				// A store max money of 0 refuses every deposit. A null max money turns the store
				// total check off.
				if (goodsDepositLimit.getMaxMoney() == 0) {
					return JSON.toJSONString(JsonResultFactory.error("门店寄存最大限额为0，不支持寄存"));
				}
			}
			Long depositAmount = 0L;
			Map<String, Long> brandLimitMap = new HashMap<>();
			Map<String, Long> kindLimitMap = new HashMap<>();
			SysParam param = DataBaseHelper.queryOne(mySqlConn, SysParam.class, "sysParamItemValue.query", new Object[] { "pos.depositKindLimit.level" });
			String kindCodeStr = param.getItemValue();
			kindCodeStr = StringUtils.isNullOrEmpty(kindCodeStr) ? "1" : kindCodeStr;
			// The parameter gives the number of two-character levels. For example, "2" keeps the
			// first 4 characters of a kind code. An empty value means 1 level, i.e. 2 characters.
			// Kind codes shorter than this are left out of the kind totals.
			kindCodeLength = Integer.parseInt(kindCodeStr) * 2; // 以两位为单位，分为几级
			List<GoodsDepositLimitByCode> updateLimitByCode = new ArrayList<>();

			if (!partDepositFlag) {
				for (GoodsSalesDetail goodsItem : salesGoodsList) {
					if (checkDepositLimit) {
						// 校验寄存门店的最大限额
						if (goodsItem.getDealPrice() >= 0) {
							// depositAmount only grows when a store limit is being checked.
							// Otherwise it stays 0 and nothing is subtracted from the store limit
							// at the end.
							depositAmount += goodsItem.getSalesNumber() * goodsItem.getDealPrice();
						}
						// The limit allows up to 100 money units over the remaining balance. With
						// a balance of 10000, an amount of 10100 passes and 10101 is refused. The
						// balance shown is divided by Global.getMoneyScale() and rounded half-up
						// to 2 decimals.
						if (depositAmount - goodsDepositLimit.getBanlanceMoney() > 100) { // 超出最大限额
							return JSON.toJSONString(JsonResultFactory.error("已超出门店寄存最大限额，剩余可寄存金额为:"
									+ new BigDecimal(goodsDepositLimit.getBanlanceMoney()).divide(new BigDecimal(Global.getMoneyScale()))
									.setScale(2, BigDecimal.ROUND_HALF_UP) + "元"));
						}
					}
					// Brand and kind totals are only gathered when the store has a deposit limit
					// record, even one with no max money.
					if (goodsDepositLimit != null) {
						// 校验品牌品类最大限额
						if (goodsItem.getDealPrice() < 0) {
							continue;
						}
						// 校验品牌最大限额
						long currentMoney = goodsItem.getSalesNumber() * goodsItem.getDealPrice();
						String brandCode = null;
						if (StringUtils.isNullOrEmpty(goodsItem.getBrandCode())) { // 没有brandCode从goodsBrand中获得brandCode
							GoodsBrand brandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandCode.query",
									new Object[] { goodsItem.getGoodsId() });
							if (null == brandInfo) {
								throw new Exception("未找到商品的品牌信息");
							}
							brandCode = brandInfo.getCode();
						} else {
							brandCode = goodsItem.getBrandCode();
						}

						if (brandLimitMap.get(brandCode) != null) {
							long beforeMoney = brandLimitMap.get(brandCode);
							brandLimitMap.put(brandCode, currentMoney + beforeMoney);
						} else {
							brandLimitMap.put(brandCode, currentMoney);
						}

						// 校验品类最大限额
						String kindCode = null;
						if (StringUtils.isNullOrEmpty(goodsItem.getKindCode())) { // 没有KindCode从goodsKind中获得KindCode
							GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindCode.query",
									new Object[] { goodsItem.getGoodsId() });
							if (null == KindInfo) {
								throw new Exception("未找到商品的品类信息");
							}
							kindCode = KindInfo.getCode();
						} else {
							kindCode = goodsItem.getKindCode();
						}
						// Skipping here still leaves the brand total for this line counted above.
						if (kindCode.length() < kindCodeLength) {
							continue;
						}
						kindCode = kindCode.substring(0, kindCodeLength);
						if (kindLimitMap.get(kindCode) != null) {
							long beforeMoney = kindLimitMap.get(kindCode);
							kindLimitMap.put(kindCode, currentMoney + beforeMoney);
						} else {
							kindLimitMap.put(kindCode, currentMoney);
						}
					}
				}

				// 校验品牌最大限额
				if (limitByBrands != null && limitByBrands.size() != 0) {
					for (GoodsDepositLimitByCode item : limitByBrands) {
						for (Map.Entry<String, Long> entry : brandLimitMap.entrySet()) {
							if (item.getLimitCode().equals(entry.getKey())) {
								long banlanceMoney = item.getBanlanceMoney();
								long hasDepositMoney = item.getHasDepositeMoney();
								long currentMoney = entry.getValue();
								// A max money of 0 on a matching brand or kind refuses the sale,
								// whatever the amount.
								if (null != item.getMaxMoney() && item.getMaxMoney() == 0) {
									GoodsBrand BrandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandInfoByCode.query",
											new Object[] { item.getLimitCode() });
									return JSON.toJSONString(JsonResultFactory.error(BrandInfo.getBrandName() + "品牌 的寄存最大限额为0，不支持寄存"));
								}
								if (currentMoney - banlanceMoney > 100) { // 超出最大限额
									GoodsBrand BrandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandInfoByCode.query",
											new Object[] { item.getLimitCode() });
									return JSON.toJSONString(JsonResultFactory.error("已超出 " + BrandInfo.getBrandName() + "品牌" + " 的寄存最大限额，剩余可寄存金额为:"
											+ new BigDecimal(banlanceMoney).divide(new BigDecimal(Global.getMoneyScale())).setScale(2, BigDecimal.ROUND_HALF_UP)
											+ "元"));
								}
								// The limit row is copied rather than changed in place. The new
								// balance and deposited money are applied in one pass at the end,
								// through subGoodsDepositLimitByCode.
								GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
								BeanUtils.copyProperties(tempItem, item);
								tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
								tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
								updateLimitByCode.add(tempItem);
							}
						}
					}
				}

				// 校验品类最大限额
				if (limitByKinds != null && limitByKinds.size() != 0) {
					for (GoodsDepositLimitByCode item : limitByKinds) {
						for (Map.Entry<String, Long> entry : kindLimitMap.entrySet()) {
							if (item.getLimitCode().equals(entry.getKey())) {
								long banlanceMoney = item.getBanlanceMoney();
								long hasDepositMoney = item.getHasDepositeMoney();
								long currentMoney = entry.getValue();
								if (null != item.getMaxMoney() && item.getMaxMoney() == 0) {
									GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindInfoByCode.query",
											new Object[] { item.getLimitCode() });
									return JSON.toJSONString(JsonResultFactory.error(KindInfo.getKindName() + "品类 的寄存最大限额为0，不支持寄存"));
								}
								if (currentMoney - banlanceMoney > 100) { // 超出最大限额
									GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindInfoByCode.query",
											new Object[] { item.getLimitCode() });
									return JSON.toJSONString(JsonResultFactory.error("已超出 " + KindInfo.getKindName() + "品类 的寄存最大限额，剩余可寄存金额为:"
											+ new BigDecimal(banlanceMoney).divide(new BigDecimal(Global.getMoneyScale())).setScale(2, BigDecimal.ROUND_HALF_UP)
											+ "元"));
								}
								GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
								BeanUtils.copyProperties(tempItem, item);
								tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
								tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
								updateLimitByCode.add(tempItem);
							}
						}
					}
				}

				// 校验中大量单位的操作是否合理
				List<GoodsSalesDepositDetail> goodsDetailList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDepositDetail.class, "preSalesOrderDetailsBySalesId.query", new Object[]{preSalesId});
				// Full deposit checks units against the details stored on the pre-sale order, not
				// the request lines.
				String mediumUnitMultipleLimitInfo = DepositSalesUtils.mediumUnitMultipleLimit(goodsDetailList, "1", salesInfo.getId());
				if (!StringUtils.isNullOrEmpty(mediumUnitMultipleLimitInfo)) {
					return JSON.toJSONString(JsonResultFactory.error(mediumUnitMultipleLimitInfo));
				}
			}
			/*********************************************salesInfo数据处理**************************************************/
			List<Object> salesArgsList = new ArrayList<Object>();
			salesInfo.setSalesdepartId(currentUser.getOfficeId()); //设置当前的门店/仓库id
			if (Global.networkCheck()) {
				if (null == mySqlConn) {
					mySqlConn = DataBaseHelper.getMysqlConn();
				}
			}
			salesArgsList.add(salesNo);
			salesArgsList.add(salesNo);
			salesArgsList.add(preSalesId);                     //外部单号
			salesArgsList.add(salesInfo.getExField10());

			salesArgsList.add(date);                           //交易时间
			salesArgsList.add(currentUser.getOfficeId());            //门店
			salesArgsList.add(salesInfo.getSalesType());        //销售类型
			salesArgsList.add(salesInfo.getMemberId());         //会员id

			//设置上级会员编号
			String superMemberStatus = msMember.getExField13();
			String superMemberId = msMember.getExField12();
			if (StringUtils.isNullOrEmpty(superMemberStatus) || !superMemberStatus.equalsIgnoreCase("effective") || StringUtils.isNullOrEmpty(superMemberId)) {
				superMemberId = "";
			}
			salesArgsList.add(superMemberId); // super_member_id
			salesArgsList.add(null);

			salesArgsList.add(currentUser.getId());            //收银员id
			salesArgsList.add(salesInfo.getGuideId());			//导购员
			salesArgsList.add(Global.getMachineId());               //机器号
			salesArgsList.add(salesInfo.getDuePay());                   //应付总金额
			salesArgsList.add(salesInfo.getRealPay());                   //实付总金额
			salesArgsList.add(salesInfo.getDiscount());                //总折扣
			salesArgsList.add(salesInfo.getRealPay());
			salesArgsList.add(0L);
			salesArgsList.add(salesInfo.getGainsLoss());
			salesArgsList.add(null);
			salesArgsList.add(Global.getContext("cycleId"));
			salesArgsList.add("1");
			salesArgsList.add(salesInfo.getPayStatus());
			if (partDepositFlag) {
				salesArgsList.add("POS");
			} else {
				salesArgsList.add("DEPOSIT");
			}

			salesArgsList.add(salesInfo.getAdjust());              //调整金额

			salesArgsList.add(salesInfo.getGoodsAmount());             //商品总价
			salesArgsList.add(salesInfo.getExField1());
			salesArgsList.add(currentUser.getId());
			salesArgsList.add(date);
			salesArgsList.add(currentUser.getId());
			salesArgsList.add(date);
			salesArgsList.add(salesInfo.getRemarks());                 //备注
			salesArgsList.add("0");
			salesArgsList.add(salesInfo.getExField8());
			salesArgsList.add(salesInfo.getExField9());
			salesArgsList.add(salesInfo.getExField3());
			salesArgsList.add(salesInfo.getExField7());
			salesArgsList.add(salesInfo.getExField11());
			salesArgsList.add("preActivitySales"); 	// 订单来源
			salesArgsList.add(null);
			salesArgsList.add(null);
			if (StringUtils.isNullOrEmpty(salesInfo.getExField4())) {
				salesArgsList.add(null);
			} else {
				salesArgsList.add(salesInfo.getExField4());
			}
			salesArgsList.add(null);
			salesArgsList.add(msMember.getLevelId()); // 会员级别id

			//保存本地销售单
			DataBaseHelper.save(connH2DB, "goodssales.exField11.insert", salesArgsList.toArray());

			if (null == mySqlConn) {
				mySqlConn = DataBaseHelper.getMysqlConn();
			}
			// Position 21 held "1" for the H2 sales row. The MySQL deposit row gets "0" in that
			// slot. Position 22 is written again with the same pay status.
			salesArgsList.set(21, "0");
			salesArgsList.set(22, salesInfo.getPayStatus());
			List<Object> depositArgsList = new ArrayList<>();
			// This is the same list object as salesArgsList, not a copy, so every set, add and
			// remove below also changes salesArgsList. Position 9 is never touched, so the later
			// salesArgsList.get(9) still reads the super-member slot. The H2 insert already took
			// its own array through toArray, so these changes do not reach that row.
			depositArgsList = salesArgsList;
			if (partDepositFlag) {
				// For a partial deposit the row starts with due pay (13), real pay (14), the
				// second real-pay slot (16) at 0 and goods amount (25) at null.
				// GoodsSalesDepositDealPrice.update at the end of the partial-deposit block fills
				// in the deposited amount.
				depositArgsList.set(13, 0);
				depositArgsList.set(14, 0);
				depositArgsList.set(16, 0);
				depositArgsList.set(25, null);
			}
			depositArgsList.add(salesInfo.getPickType()); // 提货类型
			// 处理目的店铺类型，目的店铺
			String desShopType = salesInfo.getDesShopType();
			depositArgsList.add(desShopType);
			// The destination shop value is kept only for destination types "1", "2" and "3".
			if ("2".equals(desShopType) || "1".equals(desShopType) || "3".equals(desShopType)) {
				depositArgsList.add(salesInfo.getDesShopValue());
			} else {
				depositArgsList.add(null);
			}
			// 寄存单不需要销售单下标 33 到 43 的字段
			depositArgsList.remove(43);
			depositArgsList.remove(42);
			depositArgsList.remove(41);
			depositArgsList.remove(40);
			depositArgsList.remove(39);
			depositArgsList.remove(38);
			depositArgsList.remove(37);
			depositArgsList.remove(36);
			depositArgsList.remove(35);
			depositArgsList.remove(34);
			depositArgsList.remove(33);
			depositArgsList.add(date);
			depositArgsList.add(salesNo);
			depositArgsList.add("POS");	// 寄存销售方式
			DataBaseHelper.save(mySqlConn, "goodsdeposit.insert", depositArgsList.toArray());
			/*********************************************salesInfo数据处理**************************************************/

			/**************************************************销售明细**************************************************/
			Long allDetailMoney = 0L;
			Long superPriceTotal = 0L;
			Map<String, String> detailIdMap = new HashMap<>();
			// Each line keeps its pre-sale id in detailId and indexId and takes a new SD_SEQ id.
			// detailIdMap (old → new) is the only link that pay details, promotions, promotion
			// relations, ticket shares and extend rows use to point at the new detail rows, so it
			// must be filled before any of them is written.
			for (GoodsSalesDetail goodsItem : salesGoodsList) {
				String preDetailId = goodsItem.getId();
				String detailId = SequeneceHelper.getSequenece("SD_SEQ", "D", connH2DB);
				goodsItem.setDetailId(preDetailId);
				goodsItem.setIndexId(preDetailId);
				goodsItem.setId(detailId);
				goodsItem.setSalesNo(salesNo);
				goodsItem.setSalesId(salesNo);
				detailIdMap.put(preDetailId, detailId);
			}
			Map<String, String> paySeqMap = new HashMap<>();
			// Pay rows get fresh "P" + snowflake ids. The old pay id goes into exField8 and the
			// pre-sale id into exField9. paySeqMap lets the pay details below be re-pointed to the
			// new ids.
			for (GoodsSalesPay goodsSalesPay : salesPayList) {
				String paySeq = "P" + SnowIdUtils.uniqueLong();
				paySeqMap.put(goodsSalesPay.getId(), paySeq);
				goodsSalesPay.setExField8(goodsSalesPay.getId());
				goodsSalesPay.setExField9(preSalesId);
				goodsSalesPay.setId(paySeq);
				goodsSalesPay.setSaleId(salesNo);
			}
			for (GoodsSalesPayDetail goodsSalesPayDetail : payDetailList) {
				goodsSalesPayDetail.setSaleId(salesNo);
				goodsSalesPayDetail.setSaleNo(salesNo);
				// A pay detail whose old pay id has no match in paySeqMap ends up with a null pay
				// id, and the whole request is refused.
				goodsSalesPayDetail.setPayId(paySeqMap.get(goodsSalesPayDetail.getPayId()));
				goodsSalesPayDetail.setInfo2(detailIdMap.get(goodsSalesPayDetail.getInfo2()));
				if (StringUtils.isNullOrEmpty(goodsSalesPayDetail.getPayId())) {
					LOG.error("预售支付详情没有找到匹配的支付记录。");
					return JSON.toJSONString(JsonResultFactory.error("支付信息异常"));
				}
			}
			// 处理积分限额
			String usePosPointLimit = "false";
			String itemKey = "use.pos.point.limit";
			SysParam multiParam = DataBaseHelper.queryOne(connH2DB, SysParam.class, "sysParamItemValue.queryOne", new Object[] { itemKey });
			if (null != multiParam) {
				usePosPointLimit = multiParam.getItemValue();
			}
			List<GoodsPromotionRelationPojo> autoPromotionList = new ArrayList<GoodsPromotionRelationPojo>();
			List<MsShopLoyaltyRuleAstrict> ruleAstrictList = null;
			// Point limits apply only when exField4 is neither "1" nor "10" and
			// use.pos.point.limit is not "false". The rule list is cached in the global context
			// after the first load, with H2 tried before MySQL.
			if ((StringUtils.isNullOrEmpty(salesInfo.getExField4()) || !("1".equals(salesInfo.getExField4()) || "10".equals(salesInfo.getExField4())))
					&& !"false".equals(usePosPointLimit)) {
				if (null != Global.getContext("loyaltyRuleAstrict", null)) {
					ruleAstrictList = (List<MsShopLoyaltyRuleAstrict>) Global.getContext("loyaltyRuleAstrict");
				} else { // 内存中没有时查询数据库，并放入内存
					ruleAstrictList = DataBaseHelper.queryAll(connH2DB, MsShopLoyaltyRuleAstrict.class, "msShopLoyaltyRuleAstrict.query", new Object[] {});
					if (CommonUtils.isEmptyForList(ruleAstrictList)) {
						ruleAstrictList = DataBaseHelper.queryAll(mySqlConn, MsShopLoyaltyRuleAstrict.class, "msShopLoyaltyRuleAstrict.query",
								new Object[] {});
					}
					if (null == ruleAstrictList) {
						ruleAstrictList = new ArrayList<MsShopLoyaltyRuleAstrict>();
					}
					Global.putContex("loyaltyRuleAstrict", ruleAstrictList);
				}

				List<String> promotionIds = new ArrayList<String>();
				if (CommonUtils.isNotEmptyForList(relationList)) {
					for (GoodsPromotionRelationPojo relationPojo : relationList) {
						if (!StringUtils.isNullOrEmpty(relationPojo.getPromotionId())) {
							if (!promotionIds.contains(relationPojo.getPromotionId())) {
								promotionIds.add(relationPojo.getPromotionId());
							}
						}
					}
				}

				if (CommonUtils.isNotEmptyForList(autoPromotionList)) { // 这个是空的
					for (GoodsPromotionRelationPojo autoPromotion : autoPromotionList) {
						if (!StringUtils.isNullOrEmpty(autoPromotion.getPromotionId())) {
							if (!promotionIds.contains(autoPromotion.getPromotionId())) {
								promotionIds.add(autoPromotion.getPromotionId());
							}
						}
					}
				}

				if (promotionIds.size() > 0) {
					for (String promotionId : promotionIds) {
						GoodsPromotionBase base = DataBaseHelper.queryOne(connH2DB, GoodsPromotionBase.class, "GoodsPromotionBase.query",
								new Object[] { promotionId });
						if (null != base) {
							if (CommonUtils.isNotEmptyForList(relationList)) {
								for (GoodsPromotionRelationPojo relationPojo : relationList) {
									if (promotionId.equals(relationPojo.getPromotionId())) {
										// The point flag is set on the deep copy relationList, not
										// on GoodsPromotionRelationList, so the list passed to
										// sendTicketsByPromotion is unchanged.
										relationPojo.setPointCalculateFlag(base.getPointCalculateFlag());
									}
								}
							}
							if (CommonUtils.isNotEmptyForList(autoPromotionList)) {
								for (GoodsPromotionRelationPojo autoPromotion : autoPromotionList) {
									if (promotionId.equals(autoPromotion.getPromotionId())) {
										autoPromotion.setPointCalculateFlag(base.getPointCalculateFlag());
									}
								}
							}
						}
					}

				}
			}

			List<GoodsSalesPromotionDetail> promotionDetailList = new ArrayList<>();

			Map<String, com.belbelio.pos.promotion.GoodsTicket> ticketClassMap = null;
			if (!"false".equals(usePosPointLimit) && CommonUtils.isNotEmptyForList(goodsPromotionDetailList)) { // 开启了限额以及使用了优惠券
				// Ticket ids are quoted one by one and joined with commas for the batch query.
				// Nulls are filtered out first, since quoteSqlLiteral cannot take null.
				String ticketIds = salesGoodsList.stream().map(GoodsSalesDetail::getTicketId).filter(Objects::nonNull).map(PreSalesOrderUtils::quoteSqlLiteral)
						.collect(Collectors.joining(","));
				if (!StringUtils.isNullOrEmpty(ticketIds)) {
					ticketClassMap = GoodsTicketService.batchQueryTicketClassById(mySqlConn, ticketIds);
					for (GoodsSalesPromotionDetail promotionDetail : goodsPromotionDetailList) {
						GoodsSalesPromotionDetail ticketShareDetail = new GoodsSalesPromotionDetail();
						ticketShareDetail.setShareMoney(promotionDetail.getShareMoney());
						ticketShareDetail.setSalesDetailId(detailIdMap.get(promotionDetail.getSalesDetailId()));
						ticketShareDetail.setTicketId(promotionDetail.getTicketId());
						promotionDetailList.add(ticketShareDetail);
					}
				}
			}
			List<GoodsSalesDepositDetail> detailList = new ArrayList<>(); // 统一保存寄存明细
			for (GoodsSalesDetail goodsItem : salesGoodsList) { // 遍历销售商品明细
				// Logistics lines are neither written as details nor counted in allDetailMoney.
				if("logistics_goods".equals(goodsItem.getGoodsId())){ // 跳过物流商品,直接进行下一次遍历
					continue;
				}

				allDetailMoney = allDetailMoney + goodsItem.getDealPrice()* goodsItem.getSalesNumber();

				List<Object> saleDetailsList = new ArrayList<Object>();
				/* 设置各个字段的信息 */
				String detailId = goodsItem.getId();
				saleDetailsList.add(detailId);    //id
				saleDetailsList.add(salesNo);  //sales_no
				saleDetailsList.add(salesNo);  //sales_id
				saleDetailsList.add(null);
				saleDetailsList.add(null);
				saleDetailsList.add(goodsItem.getBarCode()); //bar_code

				saleDetailsList.add(goodsItem.getGoodsId());  //goods_id

				// 商品id为空时视为商品信息已变更
				if (null == goodsItem.getGoodsId() || goodsItem.getGoodsId().equals("")) {
					return JSON.toJSONString(JsonResultFactory.error("销售商品有修改变更，请重新登录POS"));
				}
				saleDetailsList.add(salesInfo.getBelongGuiderId());   // belong_guider_id
				saleDetailsList.add(salesInfo.getDevelopGuiderId());  // develop_guider_id

				if (null != goodsItem.getSuperSalesPrice()) {
					saleDetailsList.add("true");
					superPriceTotal = superPriceTotal + goodsItem.getDealPrice()*goodsItem.getSalesNumber();
				} else {
					saleDetailsList.add(null);
				}
				saleDetailsList.add(goodsItem.getSuperSalesPrice());//super_sales_price
				saleDetailsList.add(goodsItem.getSalesPrice()); //sales_price
				saleDetailsList.add(goodsItem.getPayPrice());  //pay_price
				saleDetailsList.add(goodsItem.getDealPrice());   //deal_price

				saleDetailsList.add(goodsItem.getSalesNumber());  //sales_number

				saleDetailsList.add(goodsItem.getGuideId());  //guide_id
				saleDetailsList.add(goodsItem.getExField2());
				saleDetailsList.add(goodsItem.getExField3());

				// No points are recorded without a member or when exField4 is "1" or "10". Those
				// lines add nothing to curPoints.
				if(StringUtils.isNullOrEmpty(salesInfo.getMemberId())){
					saleDetailsList.add(null);                // 会员积分
				}else if(!StringUtils.isNullOrEmpty(salesInfo.getExField4()) && ("1".equals(salesInfo.getExField4()) || "10".equals(salesInfo.getExField4()))){
					saleDetailsList.add(null);
				} else {
					// Points stay 0 when the limit mode is on and there is no network. With the
					// limit mode off, points are deal price × quantity × the member rate,
					// truncated to long.
					long points = 0L;
					if ("false".equals(usePosPointLimit)){
						//本次消费积分
						if (null == mySqlConn && Global.networkCheck()) {
							mySqlConn = DataBaseHelper.getMysqlConn();
						}
						points = (long) (goodsItem.getDealPrice()*goodsItem.getSalesNumber() * GoodsBaseUtils.calPoints(salesInfo.getMemberId(), goodsItem.getGoodsId(), connH2DB, mySqlConn, superMemberId));
					} else if(Global.networkCheck()){
						if (null == mySqlConn) {
							mySqlConn = DataBaseHelper.getMysqlConn();
						}
						points = (long) GoodsBaseUtils.calMemberPoints(salesInfo.getMemberId(), goodsItem.getGoodsId(), connH2DB, mySqlConn, detailId,
								payDetailList, relationList, ruleAstrictList, autoPromotionList, goodsItem.getIndexId(), ticketClassMap, promotionDetailList, superMemberId);
					}else {
						LOG.error("没有网络，不计算积分");
					}
					curPoints += points;
					saleDetailsList.add(points);   // 会员积分
				}

				saleDetailsList.add(goodsItem.getExField5());
				saleDetailsList.add(goodsItem.getIspromotion());                  //是否有关联的促销

				String promotionFlag = goodsItem.getPromotionFlag();
				// "1" and "0" become "TRUE" and "FALSE". Any other value is written unchanged.
				if (("1").equals(promotionFlag)) {
					promotionFlag = "TRUE";
				} else if (("0").equals(promotionFlag)) {
					promotionFlag = "FALSE";
				}
				saleDetailsList.add(promotionFlag);

				saleDetailsList.add(null);
				saleDetailsList.add(null);
				saleDetailsList.add(0);
				saleDetailsList.add("1");
				saleDetailsList.add(goodsItem.getTicketId());
				saleDetailsList.add(goodsItem.getProFlag());
				saleDetailsList.add(goodsItem.getDisFlag());   //dis_flag
				saleDetailsList.add(Long.valueOf(goodsItem.getDisValue())); //dis_value
				saleDetailsList.add(goodsItem.getExField6());
				saleDetailsList.add(goodsItem.getExField7());
				saleDetailsList.add(currentUser.getId());
				saleDetailsList.add(date);
				saleDetailsList.add(currentUser.getId());
				saleDetailsList.add(date);
				saleDetailsList.add(goodsItem.getRemarks());                 //备注
				saleDetailsList.add("0");
				saleDetailsList.add(null);
				saleDetailsList.add(goodsItem.getExField14());
				saleDetailsList.add(goodsItem.getPurchasePrice());
				saleDetailsList.add(goodsItem.getExField16());
				saleDetailsList.add(goodsItem.getExField17());
				saleDetailsList.add(goodsItem.getExField15());


				if(!StringUtils.isNullOrEmpty(goodsItem.getDetailId())){
					saleDetailsList.add(goodsItem.getDetailId());
				}else{
					saleDetailsList.add(null);
				}

				saleDetailsList.add(goodsItem.getExField19());
				saleDetailsList.add(goodsItem.getExField20());

				//插入数据至数据库
				//sales_detail
				DataBaseHelper.save(connH2DB, "goodsalesdetailsZDis.insert", saleDetailsList.toArray());

				if (null == mySqlConn) {
					mySqlConn = DataBaseHelper.getMysqlConn();
				}

				if (partDepositFlag) {
					GoodsSalesDepositDetail item = new GoodsSalesDepositDetail();
					item.setId(detailId);
					item.setSalesId(salesNo);
					item.setSalesNo(salesNo);
					item.setBarCode(goodsItem.getBarCode());
					item.setGoodsId(goodsItem.getGoodsId());
					item.setIsSuperSales(salesArgsList.get(9) + "");
					item.setSalesPrice(goodsItem.getSalesPrice());
					item.setPayPrice(goodsItem.getPayPrice());
					item.setDealPrice(goodsItem.getDealPrice());
					item.setSalesNumber(goodsItem.getSalesNumber());
					item.setGuideId(goodsItem.getGuideId());
					item.setExField2(null);
					item.setExField3(null);
					if (StringUtils.isNullOrEmpty(goodsItem.getExField4())) {
						item.setExField4(null);
					} else {
						item.setExField4(goodsItem.getExField4());
					}

					String isSuperSalesStr = "";

					// Position 9 of saleDetailsList is the super-sale flag ("true" or null) and
					// position 20 is ispromotion. They are read here, before any removal, because
					// this branch leaves the loop through the continue below.
					if (saleDetailsList.get(9) == null) {
						isSuperSalesStr = null;
					}else {
						isSuperSalesStr = saleDetailsList.get(9) + "";
					}

					String isPromotionStr = "";
					if (saleDetailsList.get(20) == null) {
						isPromotionStr = null;
					}else {
						isPromotionStr = saleDetailsList.get(20) + "";
					}

					item.setIsSuperSales(isSuperSalesStr);
					item.setIspromotion(isPromotionStr);

					if (null == goodsItem.getTicketId() && goodsItem.getDealPrice() >= 0) {
						item.setTicketId(goodsItem.getTicketId());
					} else {
						item.setTicketId(null);
					}
					String discountType = null;
					// && binds tighter than ||, so the type is "C" when promotionShare is "1", or
					// when isAutoDisFlag is true whatever promotionShare holds.
					if (null != goodsItem.getPromotionShare() && "1".equals(goodsItem.getPromotionShare()) || GoodsBaseUtils.isAutoDisFlag(goodsItem)) {
						discountType = "C"; // 后台的折扣类型
					}

					item.setProFlag(discountType);
					item.setDisFlag(goodsItem.getManualDiscount());
					item.setDisValue(goodsItem.getDisValue());

					detailList.add(item);
					// Partial-deposit lines are saved as deposit rows after the loop, from the
					// merged deposit totals.
					continue;
				}
				// 寄存明细复用销售明细参数，去掉寄存表没有的字段
				List<Object> depositDetailsList = saleDetailsList;
				depositDetailsList.remove(46);
				depositDetailsList.remove(45);
				depositDetailsList.remove(44);
				depositDetailsList.remove(43);
				depositDetailsList.remove(42);
				depositDetailsList.remove(41);
				depositDetailsList.remove(40);
				depositDetailsList.remove(39);
				depositDetailsList.remove(38);
				depositDetailsList.remove(31);
				depositDetailsList.remove(30);
				depositDetailsList.remove(19);
				depositDetailsList.remove(21);
				// Positions 16 and 17 (exField2 and exField3) are cleared for the deposit row, to
				// match the nulls the partial-deposit path writes there.
				depositDetailsList.set(16, null);
				depositDetailsList.set(17, null);
				LOG.error("all deposit detail is :{}", JSON.toJSONString(depositDetailsList));
				if (null == goodsItem.getTicketId() && goodsItem.getDealPrice() >= 0) {
					depositDetailsList.add(goodsItem.getSalesNumber() + "");
					// 保存寄存明细
					DataBaseHelper.save(mySqlConn, "goodsdepositdetails.insert", depositDetailsList.toArray());
				} else {
					// The slot at position 14 (sales number) becomes 0 for lines with a ticket or
					// a negative deal price. The quantity still goes into the trailing string
					// column. Because the two names point to the same list, changing
					// saleDetailsList here changes depositDetailsList too.
					saleDetailsList.remove(14);
					saleDetailsList.add(14, 0L);
					depositDetailsList.add(goodsItem.getSalesNumber() + "");
					DataBaseHelper.save(mySqlConn, "goodsdepositdetails.insert", depositDetailsList.toArray());
				}
			}

			if (partDepositFlag) {
				Long updateDealPrice = 0L;
				// 处理部分寄存明细
				List<GoodsSalesDepositDetail> partDepositDetail = DepositSalesUtils.createPartDepositDetail(depositDetailList, detailList, false);
				// 处理需要更新库存的寄存明细
				List<GoodsSalesDepositDetail> updateStockDetail = DepositSalesUtils.createPartDepositDetail(depositDetailList, detailList, true);

				for (GoodsSalesDepositDetail item : partDepositDetail) {
					// 保存寄存明细
					List<Object> list = new ArrayList<>();
					list.add(item.getId());
					list.add(item.getSalesId());
					list.add(item.getSalesNo());
					list.add(null);
					list.add(null);
					list.add(item.getBarCode());
					list.add(item.getGoodsId());
					list.add(null);
					list.add(null);
					list.add(item.getIsSuperSales());
					list.add(item.getSuperSalesPrice());
					list.add(item.getSalesPrice());
					list.add(item.getPayPrice());
					list.add(item.getDealPrice());
					// Position 14 carries the deposit number, not the sales number, and the same
					// value is repeated as a string in the last column.
					list.add(item.getDepositNumber());
					list.add(item.getGuideId());
					list.add(item.getExField2());
					list.add(item.getExField3());
					list.add(item.getExField4());
					list.add(item.getIspromotion());
					list.add(null);
					list.add(null);
					list.add(0);
					list.add(1);
					list.add(item.getTicketId());
					list.add(item.getProFlag());
					list.add(item.getDisFlag());
					list.add(Long.valueOf(item.getDisValue()));
					list.add(currentUser.getId());
					list.add(date);
					list.add(currentUser.getId());
					list.add(date);
					list.add(null);
					list.add("0");
					list.add(item.getDepositNumber() + "");
					LOG.error("销售时部分寄存的明细 :{}", JSON.toJSONString(list));
					DataBaseHelper.save(mySqlConn, "goodsdepositdetails.insert", list.toArray());
					// 处理门店总限额
					Long currentMoney = item.getDealPrice() * item.getDepositNumber();
					updateDealPrice += currentMoney;
					// 校验品牌最大限额
					String brandCode = null;
					if (StringUtils.isNullOrEmpty(item.getBrandCode())) { // 没有brandCode从goodsBrand中获得brandCode
						GoodsBrand brandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandCode.query",
								new Object[] { item.getGoodsId() });
						if (null == brandInfo) {
							throw new Exception("未找到商品的品牌信息");
						}
						brandCode = brandInfo.getCode();
					} else {
						brandCode = item.getBrandCode();
					}

					if (brandLimitMap.get(brandCode) != null) {
						long beforeMoney = brandLimitMap.get(brandCode);
						brandLimitMap.put(brandCode, currentMoney + beforeMoney);
					} else {
						brandLimitMap.put(brandCode, currentMoney);
					}

					// 校验品类最大限额
					String kindCode = null;
					if (StringUtils.isNullOrEmpty(item.getKindCode())) { // 没有KindCode从goodsKind中获得KindCode
						GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindCode.query",
								new Object[] { item.getGoodsId() });
						if (null == KindInfo) {
							throw new Exception("未找到商品的品类信息");
						}
						kindCode = KindInfo.getCode();
					} else {
						kindCode = item.getKindCode();
					}
					// The deposit row is already saved and the brand total already added when a
					// short kind code skips the kind total.
					if (kindCode.length() < kindCodeLength) {
						continue;
					}
					kindCode = kindCode.substring(0, kindCodeLength);
					if (kindLimitMap.get(kindCode) != null) {
						long beforeMoney = kindLimitMap.get(kindCode);
						kindLimitMap.put(kindCode, currentMoney + beforeMoney);
					} else {
						kindLimitMap.put(kindCode, currentMoney);
					}
				}
				int updateResult = 0;

				// The deposit header was inserted with zero amounts in partial mode. Here it
				// receives the summed deal price × deposit number. No row updated counts as a
				// failure.
				updateResult = DataBaseHelper.update(mySqlConn, "GoodsSalesDepositDealPrice.update", updateDealPrice, updateDealPrice, updateDealPrice, "DEPOSIT", "DEPOSIT", salesNo);

				if (updateResult <= 0) {
					LOG.error("部分寄存更新 寄存单的寄存金额失败");
					return JSON.toJSONString(JsonResultFactory.error("部分寄存更新 寄存单的寄存金额和状态失败"));
				}

				// 校验门店最大限额
				if (checkDepositLimit) {
					// In partial mode the store limit is checked against the total actually
					// deposited, after the deposit rows are written but before anything is
					// committed.
					depositAmount = updateDealPrice;
					if (depositAmount - goodsDepositLimit.getBanlanceMoney() > 100) { // 超出最大限额
						return JSON.toJSONString(JsonResultFactory.error("已超出门店寄存最大限额，剩余可寄存金额为:"
								+ new BigDecimal(goodsDepositLimit.getBanlanceMoney()).divide(new BigDecimal(Global.getMoneyScale()))
										.setScale(2, BigDecimal.ROUND_HALF_UP) + "元"));
					}
				}
				// 校验品牌最大限额
				if (limitByBrands != null && limitByBrands.size() != 0) {
					for (GoodsDepositLimitByCode item : limitByBrands) {
						for (Map.Entry<String, Long> entry : brandLimitMap.entrySet()) {
							if (item.getLimitCode().equals(entry.getKey())) {
								long banlanceMoney = item.getBanlanceMoney();
								long hasDepositMoney = item.getHasDepositeMoney();
								long currentMoney = entry.getValue();
								if (null != item.getMaxMoney() && item.getMaxMoney() == 0) {
									GoodsBrand BrandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandInfoByCode.query",
											new Object[] { item.getLimitCode() });
									return JSON.toJSONString(JsonResultFactory.error(BrandInfo.getBrandName() + "品牌 的寄存最大限额为0，不支持寄存"));
								}
								if (currentMoney - banlanceMoney > 100) { // 超出最大限额
									GoodsBrand BrandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandInfoByCode.query",
											new Object[] { item.getLimitCode() });
									return JSON.toJSONString(JsonResultFactory.error("已超出 " + BrandInfo.getBrandName() + "品牌" + " 的寄存最大限额，剩余可寄存金额为:"
											+ new BigDecimal(banlanceMoney).divide(new BigDecimal(Global.getMoneyScale())).setScale(2, BigDecimal.ROUND_HALF_UP)
											+ "元"));
								}
								GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
								BeanUtils.copyProperties(tempItem, item);
								tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
								tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
								updateLimitByCode.add(tempItem);
							}
						}
					}
				}

				// 校验品类最大限额
				if (limitByKinds != null && limitByKinds.size() != 0) {
					for (GoodsDepositLimitByCode item : limitByKinds) {
						for (Map.Entry<String, Long> entry : kindLimitMap.entrySet()) {
							if (item.getLimitCode().equals(entry.getKey())) {
								long banlanceMoney = item.getBanlanceMoney();
								long hasDepositMoney = item.getHasDepositeMoney();
								long currentMoney = entry.getValue();
								if (null != item.getMaxMoney() && item.getMaxMoney() == 0) {
									GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindInfoByCode.query",
											new Object[] { item.getLimitCode() });
									return JSON.toJSONString(JsonResultFactory.error(KindInfo.getKindName() + "品类 的寄存最大限额为0，不支持寄存"));
								}
								if (currentMoney - banlanceMoney > 100) { // 超出最大限额
									GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindInfoByCode.query",
											new Object[] { item.getLimitCode() });
									return JSON.toJSONString(JsonResultFactory.error("已超出 " + KindInfo.getKindName() + "品类 的寄存最大限额，剩余可寄存金额为:"
											+ new BigDecimal(banlanceMoney).divide(new BigDecimal(Global.getMoneyScale())).setScale(2, BigDecimal.ROUND_HALF_UP)
											+ "元"));
								}
								GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
								BeanUtils.copyProperties(tempItem, item);
								tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
								tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
								updateLimitByCode.add(tempItem);
							}
						}
					}
				}

				// 更新门店库存
				if (updateStockDetail.size() > 0) { // 存在需要更新库存的商品
					for (GoodsSalesDepositDetail item : updateStockDetail) {
						GoodsBaseUtils.updateGoodsInvCtrlQuantity(connH2DB, item.getGoodsId(), currentUser.getOfficeId(), item.getSalesNumber());
					}
				}
			}
			// 促销赠券
			List<com.belbelio.pos.promotion.GoodsTicket> promotionSendTicketList = new ArrayList<com.belbelio.pos.promotion.GoodsTicket>();
			if (!StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
				if (GoodsPromotionRelationList != null && !GoodsPromotionRelationList.isEmpty()) {
					try {
						if (null == mySqlConn) {
							mySqlConn = DataBaseHelper.getMysqlConn();
						}
						// A promotion ticket failure is only logged. The sale continues without
						// those tickets.
						List<GoodsTicket> sendTicketList = GoodsTicketService.sendTicketsByPromotion(mySqlConn, connH2DB, salesNo, salesInfo.getMemberId(),
								currentUser.getOfficeId(), GoodsPromotionRelationList, salesInfo.getRealPay(), false, salesGoodsList);
						if (CommonUtils.isNotEmptyForList(sendTicketList)) {
							promotionSendTicketList.addAll(sendTicketList);
						}
						GoodsTicketSynPrmUtils.addTicket(sendTicketList);
					} catch (Exception e) {
						LOG.error("赠券失败！", e);
					}
				}
			}
			// 促销赠送储值卡
			List<GoodsSalesPromotionAcctBook> promotionAcctBookList = sendAcctBookByPromtion(mySqlConn, relationList);
			// 插入促销
			if (CollectionUtils.isNotEmpty(goodsSalesPromotionList)) {
				for (GoodsSalesPromotion goodsSalesPromotion : goodsSalesPromotionList) {
					List<Object> goodsPromotionArgList = new ArrayList<Object>();

					// Promotion row ids are the machine id plus a 5-digit sequence.
					String seqId = Global.getMachineId() + PosUtils.getSequence(5);
					goodsPromotionArgList.add(seqId);
					goodsPromotionArgList.add(salesNo);
					goodsPromotionArgList.add(goodsSalesPromotion.getPromotionShare());
					String preSalesDetailId = goodsSalesPromotion.getSalesDetailId();
					if (!StringUtils.isNullOrEmpty(preSalesDetailId)) {
						goodsPromotionArgList.add(detailIdMap.get(preSalesDetailId));
					} else {
						goodsPromotionArgList.add(null);
					}
					goodsPromotionArgList.add(goodsSalesPromotion.getPromotionId());
					goodsPromotionArgList.add(goodsSalesPromotion.getSalesPrice());
					goodsPromotionArgList.add(goodsSalesPromotion.getDealPrice());
					// Settle flag "S" is stored as "SD". For "C" the sent count comes from the
					// relation copy, and the sales number is used when no relation matches.
					if ("S".equals(goodsSalesPromotion.getSettleFlag())) {
						goodsPromotionArgList.add("SD");
					} else {
						goodsPromotionArgList.add(goodsSalesPromotion.getSettleFlag());
					}
					if ("C".equals(goodsSalesPromotion.getSettleFlag())) {
						GoodsPromotionRelationPojo rela = relationList.stream()
								.filter(item -> item.getPromotionId().equals(goodsSalesPromotion.getPromotionId())).findFirst().orElse(null);
						if (rela != null) {
							goodsPromotionArgList.add(rela.getSendNum());
						} else {
							goodsPromotionArgList.add(goodsSalesPromotion.getSalesNumber());
						}
					} else {
						goodsPromotionArgList.add(goodsSalesPromotion.getSalesNumber());
					}
					goodsPromotionArgList.add(goodsSalesPromotion.getMemberId());
					goodsPromotionArgList.add(currentUser.getId());
					goodsPromotionArgList.add(Global.getCurDateTime());
					goodsPromotionArgList.add(currentUser.getId());
					goodsPromotionArgList.add(Global.getCurDateTime());
					goodsPromotionArgList.add(goodsSalesPromotion.getRemarks());
					goodsPromotionArgList.add("0");

					CommonUtils.logPromotionAndTicket("GoodsSaleSPromotion.insert", goodsPromotionArgList);
					DataBaseHelper.save(connH2DB, "GoodsSaleSPromotion.insert", goodsPromotionArgList.toArray());
				}
			}
			// 插入促销商品
			if (CollectionUtils.isNotEmpty(goodsPromotionRels)) {
				for (PreSalesOrderPromotionRels goodsPromotionRel : goodsPromotionRels) {
					List<Object> goodsPromotionRelsArgList = new ArrayList<Object>();
					String seqId = Global.getMachineId() + PosUtils.getSequence(5);
					goodsPromotionRelsArgList.add(seqId);
					goodsPromotionRelsArgList.add(salesNo);
					goodsPromotionRelsArgList.add(salesNo);
					goodsPromotionRelsArgList.add(currentUser.getOfficeId());
					String preSalesDetailId = goodsPromotionRel.getSalesDetailId();
					goodsPromotionRelsArgList.add(detailIdMap.get(preSalesDetailId));
					goodsPromotionRelsArgList.add(goodsPromotionRel.getPromotionId());
					goodsPromotionRelsArgList.add(goodsPromotionRel.getGoodsId());
					goodsPromotionRelsArgList.add(goodsPromotionRel.getSalesPrice());
					goodsPromotionRelsArgList.add(goodsPromotionRel.getPayPrice());
					goodsPromotionRelsArgList.add(goodsPromotionRel.getDealPrice());
					goodsPromotionRelsArgList.add(goodsPromotionRel.getSalesNumber());
					goodsPromotionRelsArgList.add(goodsPromotionRel.getInstockPrice());
					goodsPromotionRelsArgList.add(goodsPromotionRel.getGoodsProfit());
					goodsPromotionRelsArgList.add(goodsPromotionRel.getProviderId());
					goodsPromotionRelsArgList.add(Global.getCurDateTime());
					goodsPromotionRelsArgList.add(currentUser.getId());
					goodsPromotionRelsArgList.add(Global.getCurDateTime());
					goodsPromotionRelsArgList.add(currentUser.getId());
					goodsPromotionRelsArgList.add(Global.getCurDateTime());
					goodsPromotionRelsArgList.add("0");
					goodsPromotionRelsArgList.add(goodsPromotionRel.getExField1());

					CommonUtils.logPromotionAndTicket("GoodsSaleSPromotionRels.insert", goodsPromotionRelsArgList);
					DataBaseHelper.save(connH2DB, "GoodsSaleSPromotionRels.insert", goodsPromotionRelsArgList.toArray());
				}
			}
			if (CollectionUtils.isNotEmpty(goodsPromotionDetailList)) {
				List<Object[]> ticketRecordList = new ArrayList<Object[]>();
				for (GoodsSalesPromotionDetail salesPromDetail : goodsPromotionDetailList) {
					Object[] recordParam = new Object[19];
					// 自行生成 id
					String seqId = Global.getMachineId() + SnowIdUtils.uniqueLong();
					recordParam[0] = seqId;
					recordParam[1] = salesNo;
					recordParam[2] = salesNo;
					recordParam[3] = currentUser.getOfficeId();
					recordParam[4] = "ticket";
					recordParam[5] = detailIdMap.get(salesPromDetail.getSalesDetailId());
					recordParam[6] = null;
					recordParam[7] = salesPromDetail.getTicketId();
					recordParam[8] = salesPromDetail.getGoodsId();
					recordParam[9] = salesPromDetail.getSalesPrice();
					recordParam[10] = salesPromDetail.getDealPrice();
					recordParam[11] = salesPromDetail.getSalesNumber();
					recordParam[12] = detailIdMap.get(salesPromDetail.getShareDetailId());
					recordParam[13] = salesPromDetail.getShareMoney();
					recordParam[14] = currentUser.getId();
					recordParam[15] = Global.getCurDateTime();
					recordParam[16] = currentUser.getId();
					recordParam[17] = Global.getCurDateTime();
					recordParam[18] = "0";
					ticketRecordList.add(recordParam);
				}
				if (CollectionUtils.isNotEmpty(ticketRecordList)) {
					try {
						if (null == mySqlConn) {
							mySqlConn = DataBaseHelper.getMysqlConn();
						}
						// Unlike ticket sending, a failure in ticket share calculation ends the
						// request without committing.
						GoodsBaseUtils.insertTicketShareRelation(mySqlConn, salesGoodsList, ticketRecordList, null);
					} catch (Exception e) {
						LOG.error("处理券分摊计算失败！", e);
						return JSON.toJSONString(JsonResultFactory.error("处理券分摊计算失败"));
					}
				}
			}
			if (CollectionUtils.isNotEmpty(salesDetailExtendInfoList)) {
				for(PreSalesOrderDetailExtendInfo extendInfo : salesDetailExtendInfoList) {
					List<Object> saleDetailsExtendInfoList = new ArrayList<Object>();
					String id = SequeneceHelper.getSequenece("SD_SEQ", "E", connH2DB);
					saleDetailsExtendInfoList.add(id);
					saleDetailsExtendInfoList.add(salesNo);
					String detailId = detailIdMap.get(extendInfo.getSalesDetailId());
					saleDetailsExtendInfoList.add(detailId);
					saleDetailsExtendInfoList.add(extendInfo.getGoodsId());
					saleDetailsExtendInfoList.add(extendInfo.getGuideId());
					saleDetailsExtendInfoList.add(extendInfo.getPickGuideId());
					saleDetailsExtendInfoList.add(extendInfo.getPerformanceBelongOfficeId());
					saleDetailsExtendInfoList.add(extendInfo.getPerformanceBelongGuideId());
					saleDetailsExtendInfoList.add(currentUser.getId());
					saleDetailsExtendInfoList.add(date);
					saleDetailsExtendInfoList.add(currentUser.getId());
					saleDetailsExtendInfoList.add(date);
					saleDetailsExtendInfoList.add(null);
					saleDetailsExtendInfoList.add('0');
					saleDetailsExtendInfoList.add(extendInfo.getExField5());
					saleDetailsExtendInfoList.add(extendInfo.getExField6());
					DataBaseHelper.save(connH2DB, "goodsSalesDetailExtendInfo.insert", saleDetailsExtendInfoList.toArray());
				}
			}
			if (CollectionUtils.isNotEmpty(salesDetailExtendList)){
				Map<String,Long> invQuantityMap = new HashMap<>();
				for(GoodsSalesDetailExtend extend : salesDetailExtendList) {
					List<Object> saleDetailsExtendList = new ArrayList<Object>();
					String id = "E" + PosUtils.getPosRandom(8);
					saleDetailsExtendList.add(id);
					saleDetailsExtendList.add(salesNo);
					String detailId = detailIdMap.get(extend.getSalesDetailId());
					saleDetailsExtendList.add(detailId);
					saleDetailsExtendList.add(extend.getSeriesNumber());
					saleDetailsExtendList.add(extend.getSecurityCode());
					saleDetailsExtendList.add(extend.getSalesDepartId());
					saleDetailsExtendList.add(extend.getCashierId());
					saleDetailsExtendList.add(extend.getGuidId());
					saleDetailsExtendList.add(Global.getMachineId());
					saleDetailsExtendList.add(extend.getGoodsId());
					saleDetailsExtendList.add(extend.getSalesPrice());
					saleDetailsExtendList.add(extend.getDealPrice());
					saleDetailsExtendList.add(extend.getType());
					saleDetailsExtendList.add(extend.getNumber());
					saleDetailsExtendList.add(currentUser.getId());
					saleDetailsExtendList.add(date);
					saleDetailsExtendList.add(currentUser.getId());
					saleDetailsExtendList.add(date);
					saleDetailsExtendList.add("");
					saleDetailsExtendList.add(extend.getDelFlag());
					saleDetailsExtendList.add(extend.getOriSalesNo());
					saleDetailsExtendList.add(extend.getOriDetailId());
					if(StringUtils.isNullOrEmpty(extend.getOrderType())) {
						saleDetailsExtendList.add("sales");
					}else {
						saleDetailsExtendList.add(extend.getOrderType());
					}
					if(null == extend.getRecordFlag()) {
						saleDetailsExtendList.add(1);
					}else {
						saleDetailsExtendList.add(extend.getRecordFlag());
					}
					saleDetailsExtendList.add(extend.getPickId());
					// 兑换码处理库存情况
					if("securitycode".equals(extend.getType()) && (StringUtils.isNullOrEmpty(extend.getOrderType()) || "sales".equals(extend.getOrderType()))) {
						long invQuantity = 0;
						if(!invQuantityMap.containsKey(extend.getGoodsId())) {
							GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, extend.getGoodsId());
							if(null != goodInvCtrl) {
								if("2".equals(goodInvCtrl.getManageMode())) { // 存在无限库存的情况
									invQuantity = 999999;
								}else{
									invQuantity = goodInvCtrl.getQuantity();
								}
							}
						}else {
							invQuantity = invQuantityMap.get(extend.getGoodsId());
						}
						if(invQuantity >= 1) {
							saleDetailsExtendList.add("0");
						}else {
							saleDetailsExtendList.add("1");
						}
						invQuantity -= 1;
						invQuantityMap.put(extend.getGoodsId(), invQuantity);
					}else {
						saleDetailsExtendList.add(null);
					}
					saleDetailsExtendList.add(salesInfo.getMemberId());
					DataBaseHelper.save(connH2DB, "goodsSalesDetailExtend.insert", saleDetailsExtendList.toArray());
				}
			}

			// 记录支付流水对应的支付方式，随结果返回
			Map<String, String> paySeqWay = new HashMap<String, String>();

			if (CollectionUtils.isNotEmpty(salesPayList)) {
				for (GoodsSalesPay salesPay : salesPayList) {
					List<Object> goodsPayArgsList = new ArrayList<Object>();
					goodsPayArgsList.add(salesPay.getId());//id
					goodsPayArgsList.add(salesNo);//salesID
					goodsPayArgsList.add(salesNo);//salesNO
					goodsPayArgsList.add(salesPay.getCompanyId());
					goodsPayArgsList.add(salesPay.getSalesdepartId());
					goodsPayArgsList.add(Global.getMachineId());
					goodsPayArgsList.add(salesPay.getMemberId());
					goodsPayArgsList.add(salesPay.getPayWay());
					goodsPayArgsList.add(Long.valueOf(salesPay.getPayMoney()));
					goodsPayArgsList.add(date);
					goodsPayArgsList.add(salesPay.getPayNo());
					goodsPayArgsList.add(salesPay.getPayStatus());
					goodsPayArgsList.add(salesPay.getPayMessage());
					goodsPayArgsList.add(salesPay.getCashier());
					goodsPayArgsList.add("preActivitySales");
					goodsPayArgsList.add(salesPay.getInfo2());
					goodsPayArgsList.add(salesPay.getInfo3());
					goodsPayArgsList.add(salesPay.getInfo4());
					goodsPayArgsList.add(salesPay.getExField1());
					goodsPayArgsList.add(salesPay.getExField2());
					goodsPayArgsList.add(salesPay.getExField3());
					goodsPayArgsList.add(salesPay.getExField4());
					goodsPayArgsList.add(salesPay.getExField5());
					goodsPayArgsList.add(salesPay.getExField6());
					goodsPayArgsList.add(salesPay.getExField7());
					goodsPayArgsList.add(salesPay.getExField8());
					goodsPayArgsList.add(salesPay.getExField9());
					goodsPayArgsList.add(salesPay.getExField10());
					goodsPayArgsList.add(Global.getContext("cycleId"));
					goodsPayArgsList.add(currentUser.getId());
					goodsPayArgsList.add(date);
					goodsPayArgsList.add(currentUser.getId());
					goodsPayArgsList.add(date);
					goodsPayArgsList.add(salesPay.getRemarks());
					goodsPayArgsList.add("0");
					goodsPayArgsList.add(salesPay.getSalesPayId());
					//插入本地
					DataBaseHelper.save(connH2DB, "salesPay.all.insert", goodsPayArgsList.toArray());

					paySeqWay.put(salesPay.getId(), salesPay.getPayWay());
				}

			}
			if(CollectionUtils.isNotEmpty(payDetailList)) {
				// Each pay detail row has 30 positions, all written to MySQL in one batch.
				Object[][] salePayDetailArgsListArray = new Object[payDetailList.size()][30];
				int n = 0;
				for(GoodsSalesPayDetail payDetail : payDetailList) {
					String paySeqsParent = SequeneceHelper.getSequenece("PAY_SEQ", "PD", connH2DB);
					salePayDetailArgsListArray[n][0] = paySeqsParent;//paySeq
					salePayDetailArgsListArray[n][1] = payDetail.getPayId();//salesPayID
					salePayDetailArgsListArray[n][2] = salesNo;//salesID
					salePayDetailArgsListArray[n][3] = salesNo;
					salePayDetailArgsListArray[n][4] = currentUser.getCompanyId();//company_id
					salePayDetailArgsListArray[n][5] = currentUser.getOfficeId();
					salePayDetailArgsListArray[n][6] = Global.getMachineId();
					salePayDetailArgsListArray[n][7] = salesInfo.getMemberId();
					salePayDetailArgsListArray[n][8] = payDetail.getGoodsId();
					salePayDetailArgsListArray[n][9] = payDetail.getSalesNumber();
					salePayDetailArgsListArray[n][10] = payDetail.getPayWay();
					salePayDetailArgsListArray[n][11] = payDetail.getPayStatus();
					salePayDetailArgsListArray[n][12] = payDetail.getPayMoney();
					salePayDetailArgsListArray[n][13] = payDetail.getBalance();
					salePayDetailArgsListArray[n][14] = payDetail.getGiftBalance();
					salePayDetailArgsListArray[n][15] = date;
					salePayDetailArgsListArray[n][16] = payDetail.getPayNo();
					salePayDetailArgsListArray[n][17] = currentUser.getId();					
					salePayDetailArgsListArray[n][18] = payDetail.getInfo1();
					salePayDetailArgsListArray[n][19] = payDetail.getInfo2();
					salePayDetailArgsListArray[n][20] = payDetail.getInfo3();
					salePayDetailArgsListArray[n][21] = payDetail.getInfo4();					
					salePayDetailArgsListArray[n][22] = Global.getContext("cycleId");
					salePayDetailArgsListArray[n][23] = currentUser.getId();
					salePayDetailArgsListArray[n][24] = date;
					salePayDetailArgsListArray[n][25] = currentUser.getId();
					salePayDetailArgsListArray[n][26] = date;
					salePayDetailArgsListArray[n][27] = payDetail.getRemarks();
					salePayDetailArgsListArray[n][28] = 0;
					salePayDetailArgsListArray[n][29] = payDetail.getExField1();
										
					n++;
				}				
				DataBaseHelper.batchSave(mySqlConn,"salesPayDetail.ext.insert", salePayDetailArgsListArray);				
			}

			Map<String, Object> map = new HashMap<String, Object>();

			// Sending tickets by goods defaults to on and is skipped when exField10, trimmed, is
			// "exchange". A failure is logged and does not stop the sale.
			if(Global.getSystemParam("goods:ticket:auto:sendflag", "true").equals("true")){
				List<GoodsTicket> sendTicketList = null;
				try{
					if (null == mySqlConn) {
						mySqlConn = DataBaseHelper.getMysqlConn();
					}
					if(StringUtils.isNullOrEmpty(salesInfo.getExField10()) || !salesInfo.getExField10().trim().equals("exchange")){
						sendTicketList = GoodsTicketService.sendTicketsByGoods(mySqlConn, connH2DB, salesNo, salesInfo.getMemberId(), copySalesGoodsList, currentUser.getOfficeId(), false);
						GoodsTicketSynPrmUtils.addTicket(sendTicketList);
					}
					if(null != sendTicketList){
						map.put("sendTicketList", sendTicketList);
					}
				}catch(Exception e){
					LOG.error("商品自动赠券失败！", e);
				}
			}

			List<GoodsSalesPromotionAcctBook> allAcctBookList = GoodsBaseUtils.dealGoodsSalesPromotionAcctBook(salesNo, salesInfo.getMemberId(),
					relationList, promotionAcctBookList, salesGoodsList);
			if (allAcctBookList.size() > 0) {
				if (null == mySqlConn) {
					mySqlConn = DataBaseHelper.getMysqlConn();
				}
				GoodsBaseUtils.rechargeForPromotion(connH2DB, mySqlConn, allAcctBookList, false, date, currentUser, salesInfo.getMemberId(),
						salesInfo.getMemberNo(), salesNo, salesInfo.getGuideId(), null, "P");
			}

			// Store limit consumption is applied only after every check has passed, using
			// depositAmount, which is 0 when no store limit was checked.
			DepositSalesUtils.subGoodsDepositLinit(mySqlConn, currentUser.getOfficeId(), depositAmount); // 处理门店限额
			if (CommonUtils.isNotEmptyForList(updateLimitByCode)) {
				DepositSalesUtils.subGoodsDepositLimitByCode(mySqlConn, updateLimitByCode);// 处理品牌品类限额
			}
			salesInfo.setRemainPointAmount(BigDecimal.valueOf(msMember.getRemainPointAmount()).longValue());
			salesInfo.setMsMobile(msMember.getMobile());
			salesInfo.setMsName(msMember.getName());
			salesInfo.setMemberNo(msMember.getNo());
			salesInfo.setId(salesNo);
			salesInfo.setSalesNo(salesNo);
			salesInfo.setExternalSaleNo(preSalesId);
			salesInfo.setReceivedMoney(salesInfo.getRealPay());
			salesInfo.setReturnChange(0L);

			// Marks the pre-sale order as converted to this sales number. Zero rows updated ends
			// the request without committing.
			int updateCount = DataBaseHelper.update(mySqlConn, "preSalesOrder.preActTransSales.update", date, salesNo, currentUser.getId(), date, preSalesId);
			if (updateCount == 0) {
				return JSON.toJSONString(JsonResultFactory.error("更新活动提前享订单状态失败，请检查数据是否正确"));
			}
			if (curPoints != 0&&!StringUtils.isNullOrEmpty(salesInfo.getMemberId())) { // 更新本地会员积分
				// Points are summed in units of 1/10000. For example, 123456 becomes 12.3456,
				// which gives 12 with "01" (floor), 12 with "02" (round) and 13 with "03" (ceil).
				// Any other value, including the default "20", keeps the fraction.
				double curNewPoints = curPoints / Double.valueOf(10000);
				String precisionType = Global.getSystemParam("ms.loyalt.ponit.precision", "20");
				switch (precisionType) {
					case "01":
						curNewPoints = Math.floor(curNewPoints);
						break;
					case "02":
						curNewPoints = Math.round(curNewPoints);
						break;
					case "03":
						curNewPoints = Math.ceil(curNewPoints);
						break;
				}
				DataBaseHelper.update(connH2DB, "updateMemeberPoints.update", curNewPoints, salesInfo.getMemberId());
				Global.MEMBER_FLUSH = true;
			}

			// The duplicate-request check comes after all writes but before either commit. A
			// repeated tranId therefore returns an error and nothing is committed.
			if (!Global.checkRequest(connH2DB, tranId)) {
				return JSON.toJSONString(JsonResultFactory.error("重复请求：请不要重复提交，单号已经受理成功", tranId));
			}
			PreSalesGoodsStockRequest stockRequest = new PreSalesGoodsStockRequest();
			stockRequest.setSalesType("pre_activity");
			stockRequest.setShopId(salesInfo.getSalesdepartId());
			List<PreSalesGoodsStockInfoRequest> goodsList = new ArrayList<>();
			for (GoodsSalesDetail goodsItem : salesGoodsList) {
				PreSalesGoodsStockInfoRequest infoRequest = new PreSalesGoodsStockInfoRequest();
				infoRequest.setGoodsId(goodsItem.getGoodsId());
				// A negative quantity, so the stock change decreases inventory for every line,
				// deposited or not.
				infoRequest.setSalesNumber(-goodsItem.getSalesNumber());
				goodsList.add(infoRequest);
			}
			stockRequest.setGoodsList(goodsList);
			changeGoodsInvStock(stockRequest);

			String printPickDateStr = null;
			boolean newDepositFlag = false;
			Date printPickDate = null;
			if (null != goodsDepositLimit && goodsDepositLimit.getMaxTimeLimit() != null) { // 计算寄存截止日期
				if (newDepositFlag) {
					printPickDate = Global.getCurrentDateTime();
				} else {
					printPickDate = salesInfo.getSalesDate();
				}
				// The pick deadline is the base date plus maxTimeLimit calendar days, formatted
				// yyyy-MM-dd. For example, a limit of 30 adds 30 days. There is no deadline
				// without a limit record or time limit.
				Calendar calendar = new GregorianCalendar();
				calendar.setTime(printPickDate);
				calendar.add(Calendar.DATE, goodsDepositLimit.getMaxTimeLimit());
				printPickDate = calendar.getTime();
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				printPickDateStr = format.format(printPickDate);
			}

			map.put("promotionSendTicketList", promotionSendTicketList);
			/** 前台打票取 paySeq和salesNo */
			map.put("paySeq", Collections.emptyList());
			map.put("salesNo", salesNo);
			map.put("salesDate", date);
			map.put("paySeqWay", paySeqWay);
			map.put("isSendTicket", Global.getContext("isSendTicket", ""));
			/** 返回给前台的销售对象*/
			map.put("salesInfo",salesInfo);
			/** 返回给前台的销售明细对象 */
			map.put("salesGoodsList", salesGoodsList);
			/** 返回给前台的寄存对象 */
			map.put("depositDetailList", depositDetailList);
			/**  返回给前台寄存截止日期  **/
			map.put("printPickDate", printPickDateStr);

			// Commit order is MySQL first, then the ticket sync that needs the committed MySQL
			// data, then H2. Every earlier return leaves both connections uncommitted.
			if(mySqlConn != null){
				mySqlConn.commit();
				GoodsTicketSynPrmUtils.synTicket2PrmAfterCommit(mySqlConn);
			}

			//操作本地数据库H2
			connH2DB.commit();

			fillGwdPrintPrice(salesGoodsList);

			return JSON.toJSONString(JsonResultFactory.success("保存销售单据成功！", map));
		} catch (SQLException e) {
			LOG.fatal("寄存购买商品失败:", e);
			errorMsg = e.getMessage();
			LOG.error("保存销售单据失败！", e);
			try {
				if (null != mySqlConn) {
					mySqlConn.rollback();
				}
				if (null != connH2DB) {
					connH2DB.rollback();
				}
			} catch (SQLException e1) {
				LOG.error("数据库回滚失败！", e1);
			}
		} catch (Exception e) {
			LOG.fatal("寄存购买商品失败:", e);
			errorMsg = e.getMessage();
			LOG.error("保存销售单据失败！", e);
			try {
				if (null != mySqlConn) {
					mySqlConn.rollback();
				}
				if (null != connH2DB) {
					connH2DB.rollback();
				}
			} catch (SQLException e1) {
				LOG.error("数据库回滚失败！", e1);
			}
		} finally {
			// Runs on every outcome, so member data is refreshed even after a failed or refused
			// sale.
			Global.MEMBER_FLUSH = true;
			try {
				DbUtils.close(connH2DB);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
			try {
				DbUtils.close(mySqlConn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
		// Reached only when an exception was caught and both connections were rolled back.
		return JSON.toJSONString(JsonResultFactory.error("保存销售单据失败:"+errorMsg));
	}

	/**
	 * Wraps a value in single quotes, doubling backslashes and single quotes. For example, a'b
	 * becomes 'a''b'.
	 */
	private static String quoteSqlLiteral(String value) {
		return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
	}




    /**
     * Turns a pre-sales order into a local sale. Header, details, promotions and pays go to local
     * H2, while ticket shares, pay details and the order status go to MySQL. Both are committed
     * only at the end. Always returns a JSON result string.
     */
    public static String preActivitySettlementSales(String tranId, String preSalesId) {
        Connection connH2DB = null;
        Connection mySqlConn = null;
        String errorMsg = "";
        Double curPoints = 0D;
        try {
            // Pre-sales data lives in MySQL, so the transfer is refused while offline.
            if(!Global.networkCheck()){
                return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，请检查网络，只有在联网的情况下才能结转销售单！","20231120194526"));
            }
            connH2DB = DataBaseHelper.getLocalH2DBConn();
            mySqlConn = DataBaseHelper.getMysqlConn();
            // Anything but "CHECK_SUCCESS" is returned to the caller unchanged.
            String checkStatus = GoodsShiftCycleUtils.checkShiftCycle(connH2DB);
            if (!checkStatus.equals("CHECK_SUCCESS")) {
                // 班次校验未通过，直接返回校验结果
                return checkStatus;
            }
            User currentUser = (User) Global.getContext("currentUser");
            String date = Global.getCurDateTime();
            // Cleared before this sale so the isSendTicket value in the response reflects only
            // this run.
            Global.putContex("isSendTicket", "");
            // salesNo comes from the local SN_SEQ with prefix "S". A key collision is handled
            // after the catch by resetting the sequences.
            String salesNo = SequeneceHelper.getSequenece("SN_SEQ","S",connH2DB);
            GoodsSales salesInfo = DataBaseHelper.queryOne(mySqlConn,GoodsSales.class,"preSalesOrderBySalesID.queryOne",new Object[]{preSalesId});
            if (salesInfo ==null){
                return JSON.toJSONString(JsonResultFactory.error("没有查询到该预售单信息："+preSalesId));
            }
            List<GoodsSalesDetail> salesGoodsList = DataBaseHelper.queryAll(mySqlConn,GoodsSalesDetail.class,"preSalesOrderDetailsBySalesId.query",new Object[]{preSalesId});
            if (CollectionUtils.isEmpty(salesGoodsList)){
                return JSON.toJSONString(JsonResultFactory.error("预售单商品信息丢失。"));
            }
            CommonUtils.goodsSalesDetailAddSerialNumber(salesGoodsList);
            // 检查会员是否能消费
            if (!StringUtils.isNullOrEmpty(salesInfo.getMemberId())){
                // A member cached in context is reused only if its ID matches. Otherwise it is
                // read from H2 and then MySQL. exField31 "1" blocks the sale; a member not found
                // anywhere does not block it here.
                MsMemberDef msMember = (MsMemberDef) Global.getContext("MEMBERINFO",null);
                if(msMember == null || !msMember.getId().equals(salesInfo.getMemberId())){
                    msMember = DataBaseHelper.queryOne(connH2DB, MsMemberDef.class, "msmemberById.query",new Object[] { salesInfo.getMemberId() });
                    if(msMember==null){
                        msMember = DataBaseHelper.queryOne(mySqlConn, MsMemberDef.class, "msmemberById.query",new Object[] { salesInfo.getMemberId() });
                    }
                }
                if(msMember!=null&&"1".equals(msMember.getExField31())){
                    return JSON.toJSONString(JsonResultFactory.error("当前会员禁止商品销售，请联系管理员处理。"));
                }
            }
            // 标记使用了券的商品
            for (GoodsSalesDetail salesDetail:salesGoodsList){
                if (!StringUtils.isNullOrEmpty(salesDetail.getTicketId())){
                    salesDetail.setTicketFlag(true);
                }
            }
            // Lines are sorted ascending by line amount, dealPrice × salesNumber. New detail IDs
            // are handed out in this order, and the points, ticket and acct-book calls see the
            // lists in this order.
            salesGoodsList.sort((o1, o2) -> (int) ((o1.getDealPrice() * o1.getSalesNumber()) - (o2.getDealPrice() * o2.getSalesNumber())));
            // 深拷贝
            List<GoodsSalesDetail> copySalesGoodsList = (List<GoodsSalesDetail>) PosUtils.deepClone(salesGoodsList);
            List<GoodsSalesDetailExtend> salesDetailExtendList =  DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetailExtend.class,"preSalesOrderDetailExt.queryBySalesId",new Object[]{preSalesId});
            List<PreSalesOrderDetailExtendInfo> salesDetailExtendInfoList = DataBaseHelper.queryAll(mySqlConn, PreSalesOrderDetailExtendInfo.class,"preSalesOrderDetailExtInfo.queryBySalesId",new Object[]{preSalesId});
            List<PreSalesOrderPromotionRels> goodsPromotionRels = DataBaseHelper.queryAll(mySqlConn, PreSalesOrderPromotionRels.class,"preSalesOrderPromRels.queryBySalesId",new Object[]{preSalesId});
            List<GoodsSalesPromotionDetail> goodsPromotionDetailList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPromotionDetail.class,"preSalesOrderPromDetail.queryBySalesId",new Object[]{preSalesId});
            List<GoodsSalesPromotion> goodsSalesPromotionList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPromotion.class,"preSalesOrderProm.queryBySalesId",new Object[]{preSalesId});
            // Second member lookup, always from MySQL. The sale needs a member record, and without
            // one it ends with an error.
            MsMemberDef msMember = DataBaseHelper.queryOne(mySqlConn, MsMemberDef.class, "msmemberById.query",new Object[] { salesInfo.getMemberId() });
            if (msMember ==null){
                return JSON.toJSONString(JsonResultFactory.error("会员信息不存在。"));
            }
            // Builds one relation per stored promotion. sendNum defaults to 0 when the quantity is
            // null, and gpRelMap maps the promotion ID to its pre-sales detail IDs.
            List<GoodsPromotionRelationPojo> GoodsPromotionRelationList = new ArrayList<>();
            for (GoodsSalesPromotion goodsSalesPromotion:goodsSalesPromotionList){
                GoodsPromotionRelationPojo gpr = new GoodsPromotionRelationPojo();
                gpr.setPromotionId(goodsSalesPromotion.getPromotionId());
                gpr.setDealPrice(goodsSalesPromotion.getDealPrice());
                gpr.setIsSettle(goodsSalesPromotion.getSettleFlag());
                if (goodsSalesPromotion.getSalesNumber() !=null){
                    gpr.setSendNum(goodsSalesPromotion.getSalesNumber().intValue());
                }else {
                    gpr.setSendNum(0);
                }

                gpr.setOriMoney(goodsSalesPromotion.getSalesPrice());
                gpr.setIsPromotionShare(goodsSalesPromotion.getPromotionShare());
                String preSalesDetailId = goodsSalesPromotion.getSalesDetailId();
                if (!StringUtils.isNullOrEmpty(preSalesDetailId)){
                    // 赋值商品ID
                    salesGoodsList.stream().filter(item ->item.getId().equals(preSalesDetailId)).findFirst().ifPresent(dt ->{
                        gpr.setGoodsId(dt.getGoodsId());
                        gpr.setIndexId(preSalesDetailId);
                    });
                }
                Map<String, List<String>> gpRelMap = gpr.getGpRelMap();
                if(gpRelMap==null){
                    gpRelMap = new HashMap<String,List<String>>();
                    gpr.setGpRelMap(gpRelMap);
                }
                // 该促销关联的销售明细ID
                List<String> detailIds = goodsPromotionRels.stream().filter(item -> goodsSalesPromotion.getPromotionId().equals(item.getPromotionId())).map(PreSalesOrderPromotionRels::getSalesDetailId).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(detailIds)){
                    gpRelMap.put(goodsSalesPromotion.getPromotionId(),detailIds);
                }
                GoodsPromotionRelationList.add(gpr);
            }
            // Payments are looked up first in local H2 by the pre-sales ID. Next comes MySQL
            // narrowed by the date part taken from that ID, and last MySQL without the date.
            List<GoodsSalesPay> salesPayList = DataBaseHelper.queryAll(connH2DB, GoodsSalesPay.class,"goodsSalesPayBySalesNo.query",new Object[]{preSalesId});
            if (CollectionUtils.isEmpty(salesPayList)){
                String dateString = CommonUtils.getSubstringDate(preSalesId);
                if (!StringUtils.isNullOrEmpty(dateString)){
                    salesPayList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPay.class,"goodsSalesPayBySalesNo.query.mysql",new Object[]{preSalesId,dateString,dateString});
                }
                if (CollectionUtils.isEmpty(salesPayList)){
                    salesPayList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPay.class,"goodsSalesPayBySalesNo.query",new Object[]{preSalesId});
                }
            }
            List<GoodsSalesPayDetail> payDetailList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPayDetail.class,"preSalesOrderPayDetail.queryBySalesId",new Object[]{preSalesId});
            // A promotion failing the end-date check returns its exception message and writes
            // nothing.
            if (CommonUtils.isNotEmptyForList(GoodsPromotionRelationList)) {
                List<String> collect = GoodsPromotionRelationList.stream().map(GoodsPromotionRelationPojo::getPromotionId)
                        .filter(Objects::nonNull).distinct().collect(Collectors.toList());
                try {
                    GoodsSalesController.checkedPromEndDate(collect);
                } catch (RuntimeException e) {
                    LOG.error("促销校验失败：{}", e);
                    return JSON.toJSONString(JsonResultFactory.error("促销校验失败，".concat(e.getMessage())));
                }
            }
            List<GoodsPromotionRelationPojo> relationList = null;

            // relationList is null exactly when the order has no promotions. The per-promotion
            // insert loop only runs when goodsSalesPromotionList is non-empty, so relationList is
            // non-null wherever that loop calls relationList.stream().
            if (null != GoodsPromotionRelationList && !GoodsPromotionRelationList.isEmpty()) {
                relationList = (List<GoodsPromotionRelationPojo>) PosUtils.deepClone(GoodsPromotionRelationList);
            }

            // Positional arguments; their order must match the "goodssales.exField11.insert"
            // statement. salesNo is passed twice, for the ID and the sales number.
            List<Object> salesArgsList = new ArrayList<Object>();
            salesInfo.setSalesdepartId(currentUser.getOfficeId());
            if(Global.networkCheck() && null == mySqlConn){
                mySqlConn = DataBaseHelper.getMysqlConn();
            }
            salesArgsList.add(salesNo);
            salesArgsList.add(salesNo);
            salesArgsList.add(preSalesId);
            salesArgsList.add(salesInfo.getExField10());
            salesArgsList.add(date);
            salesArgsList.add(currentUser.getOfficeId());
            salesArgsList.add(salesInfo.getSalesType());
            salesArgsList.add(salesInfo.getMemberId());
            // superMemberId is kept only when exField13 equals "effective" (case ignored) and
            // exField12 is non-empty. Otherwise the empty string is stored, not null.
            String superMemberStatus = msMember.getExField13();
            String superMemberId = msMember.getExField12();
            if (StringUtils.isNullOrEmpty(superMemberStatus)||!superMemberStatus.equalsIgnoreCase("effective")) {
                superMemberId = "";
            }else if (StringUtils.isNullOrEmpty(superMemberId)) {
                superMemberId = "";
            }
            salesArgsList.add(superMemberId);
            salesArgsList.add(null);
            salesArgsList.add(currentUser.getId());
            salesArgsList.add(salesInfo.getGuideId());
            salesArgsList.add(Global.getMachineId());
            salesArgsList.add(salesInfo.getDuePay());
            salesArgsList.add(salesInfo.getRealPay());
            salesArgsList.add(salesInfo.getDiscount());
            salesArgsList.add(salesInfo.getRealPay());
            salesArgsList.add(0L);
            salesArgsList.add(salesInfo.getGainsLoss());
            salesArgsList.add(null);
            salesArgsList.add(Global.getContext("cycleId"));
            salesArgsList.add("1");
            salesArgsList.add(salesInfo.getPayStatus());
            salesArgsList.add("POS");
            salesArgsList.add(salesInfo.getAdjust());
            salesArgsList.add(salesInfo.getGoodsAmount());
            salesArgsList.add(salesInfo.getExField1());
            salesArgsList.add(currentUser.getId());
            salesArgsList.add(date);
            salesArgsList.add(currentUser.getId());
            salesArgsList.add(date);
            salesArgsList.add(salesInfo.getRemarks());
            salesArgsList.add("0");
            salesArgsList.add(salesInfo.getExField8());
            salesArgsList.add(salesInfo.getExField9());
            salesArgsList.add(salesInfo.getExField3());
            salesArgsList.add(salesInfo.getExField7());
            salesArgsList.add(salesInfo.getExField11());
            salesArgsList.add("preActivitySales");
            salesArgsList.add(null);
            salesArgsList.add(null);
            // An empty exField4 is stored as null, not as the empty string.
            if (StringUtils.isNullOrEmpty(salesInfo.getExField4())) {
                salesArgsList.add(null);
            } else {
                salesArgsList.add(salesInfo.getExField4());
            }
            salesArgsList.add(null);
            salesArgsList.add(msMember.getLevelId());
            DataBaseHelper.save(connH2DB, "goodssales.exField11.insert", salesArgsList.toArray());
            Long allDetailMoney = 0L;
            // 特价商品总金额
            Long superPriceTotal = 0L;
            // 键为预售详情ID，值为销售详情ID
            Map<String,String> detailIdMap = new HashMap<>();
            // Each line gets a new detail ID from SD_SEQ. The pre-sales detail ID is kept in both
            // detailId and indexId, and detailIdMap maps the old ID to the new one. Every later
            // write that names a pre-sales detail (promotions, relations, ticket shares, extend
            // rows, pay details) goes through this map, and an ID with no entry is written as
            // null.
            for (GoodsSalesDetail goodsItem:salesGoodsList){
                String preDetailId = goodsItem.getId();
                String detailId = SequeneceHelper.getSequenece("SD_SEQ", "D",connH2DB);
                goodsItem.setDetailId(preDetailId);
                goodsItem.setIndexId(preDetailId);
                goodsItem.setId(detailId);
                goodsItem.setSalesNo(salesNo);
                goodsItem.setSalesId(salesNo);
                detailIdMap.put(preDetailId,detailId);
            }
            //销售支付表
            Map<String,String> paySeqMap = new HashMap<>();
            // New pay IDs are "P" plus a snowflake number. exField8 keeps the old pay ID and
            // exField9 the pre-sales order ID, so the new row can be traced back.
            for (GoodsSalesPay goodsSalesPay:salesPayList){
                String paySeq = "P"+SnowIdUtils.uniqueLong();
                paySeqMap.put(goodsSalesPay.getId(),paySeq);
                goodsSalesPay.setExField8(goodsSalesPay.getId());
                goodsSalesPay.setExField9(preSalesId);
                goodsSalesPay.setId(paySeq);
                goodsSalesPay.setSaleId(salesNo);
            }
            // Pay details are moved onto the new salesNo and the new pay IDs. info2 holds a
            // pre-sales detail ID and is translated the same way. A pay detail whose payId has no
            // matching pay record ends with an error.
            for (GoodsSalesPayDetail goodsSalesPayDetail:payDetailList){
                goodsSalesPayDetail.setSaleId(salesNo);
                goodsSalesPayDetail.setSaleNo(salesNo);
                goodsSalesPayDetail.setPayId(paySeqMap.get(goodsSalesPayDetail.getPayId()));
                goodsSalesPayDetail.setInfo2(detailIdMap.get(goodsSalesPayDetail.getInfo2()));
                if (StringUtils.isNullOrEmpty(goodsSalesPayDetail.getPayId())){
                    LOG.error("预售支付详情没有找到匹配的支付记录。");
                    return JSON.toJSONString(JsonResultFactory.error("支付信息异常"));
                }
            }
            // Quantities are summed per goodsId, with "logistics_goods" left out. The shortage
            // check only runs when negative.stock.flag is "false" and the goods has inventory
            // control. Manage mode "2" is exempt, and negativeSalesLimitByKind decides whether a
            // shortage blocks. Example: two lines of the same goods with 2 and 3 against quantity
            // 4 give 5 > 4, which is a shortage.
            Map<String,List<GoodsSalesDetail>> sumGoodsList = salesGoodsList.stream().filter(v -> !"logistics_goods".equals(v.getGoodsId())).collect(Collectors.groupingBy(GoodsSalesDetail::getGoodsId));//商品ID
            Map<String,Long> goodsStockCheckMap = new HashMap<>();
            for(Map.Entry<String, List<GoodsSalesDetail>> entry: sumGoodsList.entrySet()){
                GoodsSalesDetail goodsItem = entry.getValue().get(0);
                long count = entry.getValue().stream().mapToLong(GoodsSalesDetail::getSalesNumber).sum();
                GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsItem.getGoodsId());
                if (Global.getPosProperties("negative.stock.flag").equals("false") && null != goodInvCtrl) {
                    if (!"2".equals(goodInvCtrl.getManageMode()) && goodInvCtrl.getQuantity() < count){
                        boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB,goodsItem.getKindCode(),goodsItem.getKindId(),goodsItem.getGoodsId());
                        if (invCtrlFlag){
                            goodsStockCheckMap.put(goodsItem.getBarCode()+"("+goodsItem.getGoodsName()+")",goodInvCtrl.getQuantity());
                        }
                    }
                }
            }
            if (!goodsStockCheckMap.isEmpty()){
                //是否由后台控制
                StringBuffer sb = new StringBuffer();
                // With shopStockSwitch other than "0", each short goods is listed on its own line
                // with its current quantity. With "0", only the names are joined with "、".
                if(!"0".equals(currentUser.getShopStockSwitch())){
                    goodsStockCheckMap.forEach((goodsName,quantity)->{
                        if (sb.length()>0){
                            sb.append("\n");
                        }
                        sb.append(goodsName+"库存不足,当前库存数量："+quantity);
                    });
                    return JSON.toJSONString(JsonResultFactory.error(sb.toString()));
                }
                // 只列出库存不足的商品
                goodsStockCheckMap.forEach((goodsName,quantity)->{
                    if (sb.length()>0){
                        sb.append("、");
                    }
                    sb.append(goodsName);
                });
                return JSON.toJSONString(JsonResultFactory.error("["+sb.toString()+"]库存不足。"));
            }
            // 更新库存
            for(Map.Entry<String, List<GoodsSalesDetail>> entry: sumGoodsList.entrySet()) {
                GoodsSalesDetail goodsItem = entry.getValue().get(0);
                long count = entry.getValue().stream().mapToLong(GoodsSalesDetail::getSalesNumber).sum();
                GoodsBaseUtils.updateGoodsInvCtrlQuantity(connH2DB, goodsItem.getGoodsId(),currentUser.getOfficeId(),count);
            }

            // 读取积分限制参数
            String usePosPointLimit = "false";
            String itemKey = "use.pos.point.limit";
            SysParam multiParam = DataBaseHelper.queryOne(connH2DB,SysParam.class , "sysParamItemValue.queryOne", new Object[]{itemKey});
            if (null != multiParam){
                usePosPointLimit = multiParam.getItemValue();
            }
            // Created empty and passed to the point calculation together with relationList.
            List<GoodsPromotionRelationPojo> autoPromotionList = new ArrayList<>();
            List<MsShopLoyaltyRuleAstrict> ruleAstrictList = null;
            // Loyalty rules are loaded only when exField4 is neither "1" nor "10" and
            // use.pos.point.limit is not "false". Rules are cached in context under
            // "loyaltyRuleAstrict". An empty result from H2 falls back to MySQL, and even an empty
            // list is cached.
            if ((StringUtils.isNullOrEmpty(salesInfo.getExField4()) || (!"1".equals(salesInfo.getExField4()) && !"10".equals(salesInfo.getExField4()))) && !"false".equals(usePosPointLimit)) {
                // 获取积分规则数据
                if (null != Global.getContext("loyaltyRuleAstrict", null)) {
                    ruleAstrictList = (List<MsShopLoyaltyRuleAstrict>) Global.getContext("loyaltyRuleAstrict");
                } else {
                    ruleAstrictList = DataBaseHelper.queryAll(connH2DB,MsShopLoyaltyRuleAstrict.class , "msShopLoyaltyRuleAstrict.query", new Object[]{});
                    if(CommonUtils.isEmptyForList(ruleAstrictList)){
                        ruleAstrictList = DataBaseHelper.queryAll(mySqlConn,MsShopLoyaltyRuleAstrict.class , "msShopLoyaltyRuleAstrict.query", new Object[]{});
                    }
                    if(null == ruleAstrictList) {
                        ruleAstrictList = new ArrayList<>();
                    }
                    Global.putContex("loyaltyRuleAstrict",ruleAstrictList);
                }
                // 收集促销ID
                List<String> promotionIds = new ArrayList<>();
                if (CommonUtils.isNotEmptyForList(relationList)){
                    for (GoodsPromotionRelationPojo relationPojo : relationList) {
                        if (!StringUtils.isNullOrEmpty(relationPojo.getPromotionId()) &&  !promotionIds.contains(relationPojo.getPromotionId())){
                            promotionIds.add(relationPojo.getPromotionId());
                        }
                    }
                }
                if (CommonUtils.isNotEmptyForList(autoPromotionList)){
                    for (GoodsPromotionRelationPojo autoPromotion : autoPromotionList) {
                        if (!StringUtils.isNullOrEmpty(autoPromotion.getPromotionId()) &&  !promotionIds.contains(autoPromotion.getPromotionId())){
                            promotionIds.add(autoPromotion.getPromotionId());
                        }
                    }
                }
                // pointCalculateFlag is written onto the deep-cloned relationList and
                // autoPromotionList entries. GoodsPromotionRelationList, which is passed to
                // promotion ticket sending, does not get the flag.
                if (promotionIds.size() >0){
                    // 根据促销ID查询积分计算标识
                    for (String promotionId : promotionIds) {
                        GoodsPromotionBase base = DataBaseHelper.queryOne(connH2DB,GoodsPromotionBase.class , "GoodsPromotionBase.query", new Object[]{promotionId});
                        if (null != base){
                            if (CommonUtils.isNotEmptyForList(relationList)){
                                for (GoodsPromotionRelationPojo relationPojo : relationList) {
                                    if (promotionId.equals(relationPojo.getPromotionId())){
                                        relationPojo.setPointCalculateFlag(base.getPointCalculateFlag());
                                    }
                                }
                            }
                            if (CommonUtils.isNotEmptyForList(autoPromotionList)){
                                for (GoodsPromotionRelationPojo autoPromotion : autoPromotionList) {
                                    if (promotionId.equals(autoPromotion.getPromotionId())){
                                        autoPromotion.setPointCalculateFlag(base.getPointCalculateFlag());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // 获取所有赠券分摊信息
            List<GoodsSalesPromotionDetail> promotionDetailList = new ArrayList<>();
            Map<String, GoodsTicket> ticketClassMap = null;
            // Ticket share rows are rebuilt with new detail IDs for the point calculation.
            // ticketIds is a quoted, comma-joined list such as 'A','B', and when no line carries a
            // ticket nothing is built.
            if (!"false".equals(usePosPointLimit) && CommonUtils.isNotEmptyForList(goodsPromotionDetailList)) {
                String ticketIds = salesGoodsList.stream()
                        .map(GoodsSalesDetail::getTicketId)
                        .filter(Objects::nonNull)
                        .map(id -> "'".concat(id).concat("'"))
                        .collect(Collectors.joining(","));
                if (!StringUtils.isNullOrEmpty(ticketIds)) {
                    ticketClassMap = GoodsTicketService.batchQueryTicketClassById(mySqlConn, ticketIds);
                    for (GoodsSalesPromotionDetail promotionDetail : goodsPromotionDetailList) {
                        GoodsSalesPromotionDetail ticketShareDetail = new GoodsSalesPromotionDetail();
                        ticketShareDetail.setShareMoney(promotionDetail.getShareMoney());
                        ticketShareDetail.setSalesDetailId(detailIdMap.get(promotionDetail.getSalesDetailId()));
                        ticketShareDetail.setTicketId(promotionDetail.getTicketId());
                        promotionDetailList.add(ticketShareDetail);
                    }
                }
            }
            for( GoodsSalesDetail goodsItem:salesGoodsList){
                // 跳过物流商品
                if("logistics_goods".equals(goodsItem.getGoodsId())){
                    continue;
                }
                allDetailMoney = allDetailMoney + (goodsItem.getDealPrice()*goodsItem.getSalesNumber());
                List<Object> saleDetailsList =new ArrayList<Object>();
                String detailId = goodsItem.getId();
                saleDetailsList.add(detailId);
                saleDetailsList.add(salesNo);
                saleDetailsList.add(salesNo);
                saleDetailsList.add(null);
                saleDetailsList.add(null);
                saleDetailsList.add(goodsItem.getBarCode());
                saleDetailsList.add(goodsItem.getGoodsId());
                // A line without goodsId ends the sale with an error.
                if (null != goodsItem.getGoodsId() && !goodsItem.getGoodsId().equals("")){
                    saleDetailsList.add(salesInfo.getBelongGuiderId());
                    saleDetailsList.add(salesInfo.getDevelopGuiderId());
                    // "true" marks a line with a special price, and the special price itself
                    // follows.
                    if (null != goodsItem.getSuperSalesPrice()){
                        saleDetailsList.add("true");
                        superPriceTotal = superPriceTotal + (goodsItem.getDealPrice()*goodsItem.getSalesNumber());
                    }else {
                        saleDetailsList.add(null);
                    }
                    //设置特价
                    saleDetailsList.add(goodsItem.getSuperSalesPrice());

                }else{
                    return JSON.toJSONString(JsonResultFactory.error("销售商品有修改变更，请重新登录POS"));
                }
                saleDetailsList.add(goodsItem.getSalesPrice());
                saleDetailsList.add(goodsItem.getPayPrice());
                saleDetailsList.add(goodsItem.getDealPrice());
                saleDetailsList.add(goodsItem.getSalesNumber());
                saleDetailsList.add(goodsItem.getGuideId());// 销售导购员
                saleDetailsList.add(goodsItem.getExField2());
                saleDetailsList.add(goodsItem.getExField3());

                // 计算会员积分

                if (StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
                    saleDetailsList.add(null);
                } else  if (!StringUtils.isNullOrEmpty(salesInfo.getExField4()) && ("1".equals(salesInfo.getExField4()) || "10".equals(
                        salesInfo.getExField4()))) {
                    saleDetailsList.add(null);
                } else {
                    long points = 0L;
                    if ("false".equals(usePosPointLimit)) {
                        if(null==mySqlConn && Global.networkCheck()){
                            mySqlConn = DataBaseHelper.getMysqlConn();
                        }
                        points = (long) (goodsItem.getDealPrice() * goodsItem.getSalesNumber() * GoodsBaseUtils.calPoints(salesInfo.getMemberId(),
                                goodsItem.getGoodsId(), connH2DB, mySqlConn,superMemberId));
                    } else {
                        if (Global.networkCheck()){
                            if(null == mySqlConn){
                                mySqlConn = DataBaseHelper.getMysqlConn();
                            }
                            points = (long) GoodsBaseUtils.calMemberPoints(salesInfo.getMemberId(), goodsItem.getGoodsId(), connH2DB, mySqlConn, detailId,
                                    payDetailList, relationList,ruleAstrictList,autoPromotionList,goodsItem.getIndexId(),ticketClassMap,promotionDetailList,superMemberId);
                        } else {
                            LOG.error("没有网络，不计算积分");
                        }
                    }
                    curPoints += points;
                    saleDetailsList.add(points);
                }
                saleDetailsList.add(goodsItem.getExField5());
                saleDetailsList.add(goodsItem.getIspromotion());
                // 促销标识转换为 TRUE/FALSE
                String promotionFlag = goodsItem.getPromotionFlag();
                // "1" and "0" become "TRUE"/"FALSE"; any other value is stored as it is.
                if("1".equals(promotionFlag)){
                    promotionFlag = "TRUE";
                }else if("0".equals(promotionFlag)){
                    promotionFlag = "FALSE";
                }
                saleDetailsList.add(promotionFlag);
                saleDetailsList.add(null);
                saleDetailsList.add(null);
                saleDetailsList.add(0);
                saleDetailsList.add("1");
                saleDetailsList.add(goodsItem.getTicketId());
                saleDetailsList.add(goodsItem.getProFlag());
                saleDetailsList.add(goodsItem.getDisFlag());
                saleDetailsList.add(goodsItem.getDisValue());
                saleDetailsList.add(goodsItem.getExField6());
                saleDetailsList.add(goodsItem.getExField7());
                saleDetailsList.add(currentUser.getId());
                saleDetailsList.add(date);
                saleDetailsList.add(currentUser.getId());
                saleDetailsList.add(date);
                saleDetailsList.add(goodsItem.getRemarks());
                saleDetailsList.add("0");
                saleDetailsList.add(null);
                saleDetailsList.add(goodsItem.getExField14());
                saleDetailsList.add(goodsItem.getPurchasePrice());
                saleDetailsList.add(goodsItem.getExField16());
                saleDetailsList.add(goodsItem.getExField17());
                saleDetailsList.add(goodsItem.getExField15());
                // Stores the pre-sales detail ID, or null when it is empty.
                if(!StringUtils.isNullOrEmpty(goodsItem.getDetailId())){
                    saleDetailsList.add(goodsItem.getDetailId());
                }else {
                    saleDetailsList.add(null);
                }
                saleDetailsList.add(goodsItem.getExField19());
                saleDetailsList.add(goodsItem.getExField20());
                DataBaseHelper.save(connH2DB, "goodsalesdetailsZDis.insert", saleDetailsList.toArray());
            }
            List<GoodsTicket> promotionSendTicketList = new ArrayList<GoodsTicket>();
            // 判断促销赠券
            if (!StringUtils.isNullOrEmpty(salesInfo.getMemberId()) && (GoodsPromotionRelationList != null && !GoodsPromotionRelationList.isEmpty())) {  // 判断促销是否能赠券
                try {
                    if (null == mySqlConn) {
                        mySqlConn = DataBaseHelper.getMysqlConn();
                    }
                    List<GoodsTicket> sendTicketList = GoodsTicketService.sendTicketsByPromotion(mySqlConn, connH2DB, salesNo, salesInfo.getMemberId(), currentUser.getOfficeId(), GoodsPromotionRelationList, salesInfo.getRealPay(), false,salesGoodsList);
                    if (CommonUtils.isNotEmptyForList(sendTicketList)) {
                        promotionSendTicketList.addAll(sendTicketList);
                    }
                    GoodsTicketSynPrmUtils.addTicket(sendTicketList);
                } catch (Exception e) {
                    LOG.error("赠券失败！", e);
                }
            }
            List<GoodsSalesPromotionAcctBook> promotionAcctBookList = sendAcctBookByPromtion(mySqlConn, relationList);
            if (CollectionUtils.isNotEmpty(goodsSalesPromotionList)){
                for (GoodsSalesPromotion goodsSalesPromotion: goodsSalesPromotionList){
                    List<Object> goodsPromotionArgList = new ArrayList<Object>();
                    // ID made of machine ID plus a 5-digit sequence.
                    String seqId = Global.getMachineId() + PosUtils.getSequence(5);
                    goodsPromotionArgList.add(seqId);
                    goodsPromotionArgList.add(salesNo);
                    goodsPromotionArgList.add(goodsSalesPromotion.getPromotionShare());
                    String preSalesDetailId = goodsSalesPromotion.getSalesDetailId();
                    if (!StringUtils.isNullOrEmpty(preSalesDetailId)){
                        goodsPromotionArgList.add(detailIdMap.get(preSalesDetailId));
                    }else {
                        goodsPromotionArgList.add(null);
                    }
                    goodsPromotionArgList.add(goodsSalesPromotion.getPromotionId());
                    goodsPromotionArgList.add(goodsSalesPromotion.getSalesPrice());
                    goodsPromotionArgList.add(goodsSalesPromotion.getDealPrice());
                    // Settle flag "S" is stored as "SD". For "C" the relation's sendNum is
                    // preferred, which is 0 when the promotion had no quantity.
                    if("S".equals(goodsSalesPromotion.getSettleFlag())) {
                        goodsPromotionArgList.add("SD");
                    }else {
                        goodsPromotionArgList.add(goodsSalesPromotion.getSettleFlag());
                    }
                    if("C".equals(goodsSalesPromotion.getSettleFlag())) {
                        GoodsPromotionRelationPojo rela = relationList.stream().filter(item -> item.getPromotionId().equals(goodsSalesPromotion.getPromotionId())).findFirst().orElse(null);
                        if(rela!=null){
                            goodsPromotionArgList.add(rela.getSendNum());
                        }else{
                            // 送货品数量
                            goodsPromotionArgList.add(goodsSalesPromotion.getSalesNumber());
                        }
                    }else{
                        // 送货品数量
                        goodsPromotionArgList.add(goodsSalesPromotion.getSalesNumber());
                    }

                    goodsPromotionArgList.add(goodsSalesPromotion.getMemberId());
                    goodsPromotionArgList.add(currentUser.getId());
                    goodsPromotionArgList.add(Global.getCurDateTime());
                    goodsPromotionArgList.add(currentUser.getId());
                    goodsPromotionArgList.add(Global.getCurDateTime());
                    goodsPromotionArgList.add(goodsSalesPromotion.getRemarks());
                    goodsPromotionArgList.add("0");
                    CommonUtils.logPromotionAndTicket("GoodsSaleSPromotion.insert", goodsPromotionArgList);
                    DataBaseHelper.save(connH2DB, "GoodsSaleSPromotion.insert", goodsPromotionArgList.toArray());
                }
            }

            if (CollectionUtils.isNotEmpty(goodsPromotionRels)){
                for (PreSalesOrderPromotionRels goodsPromotionRel : goodsPromotionRels) {
                    List<Object> goodsPromotionRelsArgList = new ArrayList<>();
                    String seqId = Global.getMachineId() + PosUtils.getSequence(5);
                    goodsPromotionRelsArgList.add(seqId);
                    goodsPromotionRelsArgList.add(salesNo);
                    goodsPromotionRelsArgList.add(salesNo);
                    goodsPromotionRelsArgList.add(currentUser.getOfficeId());
                    String preSalesDetailId = goodsPromotionRel.getSalesDetailId();
                    goodsPromotionRelsArgList.add(detailIdMap.get(preSalesDetailId));
                    goodsPromotionRelsArgList.add(goodsPromotionRel.getPromotionId());
                    goodsPromotionRelsArgList.add(goodsPromotionRel.getGoodsId());
                    goodsPromotionRelsArgList.add(goodsPromotionRel.getSalesPrice()); // 原价
                    goodsPromotionRelsArgList.add(goodsPromotionRel.getPayPrice());
                    goodsPromotionRelsArgList.add(goodsPromotionRel.getDealPrice()); // 成交单价
                    goodsPromotionRelsArgList.add(goodsPromotionRel.getSalesNumber()); // 数量
                    goodsPromotionRelsArgList.add(goodsPromotionRel.getInstockPrice()); // 进货成本价
                    goodsPromotionRelsArgList.add(goodsPromotionRel.getGoodsProfit());
                    goodsPromotionRelsArgList.add(goodsPromotionRel.getProviderId());
                    goodsPromotionRelsArgList.add(Global.getCurDateTime());
                    goodsPromotionRelsArgList.add(currentUser.getId());
                    goodsPromotionRelsArgList.add(Global.getCurDateTime());
                    goodsPromotionRelsArgList.add(currentUser.getId());
                    goodsPromotionRelsArgList.add(Global.getCurDateTime());
                    goodsPromotionRelsArgList.add("0");
                    goodsPromotionRelsArgList.add(goodsPromotionRel.getExField1());
                    CommonUtils.logPromotionAndTicket("GoodsSaleSPromotionRels.insert", goodsPromotionRelsArgList);
                    DataBaseHelper.save(connH2DB, "GoodsSaleSPromotionRels.insert", goodsPromotionRelsArgList.toArray());
                }
            }
            //写入 Ticket Share Relation
            if (CollectionUtils.isNotEmpty(goodsPromotionDetailList)) {
                // Exactly 19 positional parameters. Both the sold detail and the share detail are
                // translated to new IDs, and the rows go to MySQL. A failure here ends the whole
                // sale with an error.
                List<Object[]> ticketRecordList = new ArrayList<>();
                for (GoodsSalesPromotionDetail salesPromDetail : goodsPromotionDetailList) {
                    Object[] recordParam = new Object[19];
                    String seqId = Global.getMachineId() + SnowIdUtils.uniqueLong();
                    recordParam[0] = seqId;
                    recordParam[1] = salesNo;
                    recordParam[2] = salesNo;
                    recordParam[3] = currentUser.getOfficeId();
                    recordParam[4] = "ticket";
                    recordParam[5] = detailIdMap.get(salesPromDetail.getSalesDetailId());
                    recordParam[6] = null;
                    recordParam[7] = salesPromDetail.getTicketId();
                    recordParam[8] = salesPromDetail.getGoodsId();
                    recordParam[9] = salesPromDetail.getSalesPrice();
                    recordParam[10] = salesPromDetail.getDealPrice();
                    recordParam[11] = salesPromDetail.getSalesNumber();
                    recordParam[12] = detailIdMap.get(salesPromDetail.getShareDetailId());
                    recordParam[13] = salesPromDetail.getShareMoney();
                    recordParam[14] = currentUser.getId();
                    recordParam[15] = Global.getCurDateTime();
                    recordParam[16] = currentUser.getId();
                    recordParam[17] = Global.getCurDateTime();
                    recordParam[18] = "0";
                    ticketRecordList.add(recordParam);
                }
                if (CollectionUtils.isNotEmpty(ticketRecordList)) {
                    try {
                        if (null == mySqlConn) {
                            mySqlConn = DataBaseHelper.getMysqlConn();
                        }
                        GoodsBaseUtils.insertTicketShareRelation(mySqlConn, salesGoodsList, ticketRecordList, null);
                    } catch (Exception e) {
                        LOG.error("处理券分摊计算失败！", e);
                        return JSON.toJSONString(JsonResultFactory.error("处理券分摊计算失败"));
                    }
                }
            }

            // 销售明细扩展信息
            if(CollectionUtils.isNotEmpty(salesDetailExtendInfoList)){
                for (PreSalesOrderDetailExtendInfo extendInfo :salesDetailExtendInfoList){
                    List<Object> saleDetailsExtendInfoList =new ArrayList<Object>();
                    // Same SD_SEQ sequence as detail IDs, but with prefix "E".
                    String id = SequeneceHelper.getSequenece("SD_SEQ","E",connH2DB);
                    saleDetailsExtendInfoList.add(id);
                    saleDetailsExtendInfoList.add(salesNo);
                    String detailId = detailIdMap.get(extendInfo.getSalesDetailId());
                    saleDetailsExtendInfoList.add(detailId);
                    saleDetailsExtendInfoList.add(extendInfo.getGoodsId());
                    saleDetailsExtendInfoList.add(extendInfo.getGuideId());
                    saleDetailsExtendInfoList.add(extendInfo.getPickGuideId());
                    saleDetailsExtendInfoList.add(extendInfo.getPerformanceBelongOfficeId());
                    saleDetailsExtendInfoList.add(extendInfo.getPerformanceBelongGuideId());
                    saleDetailsExtendInfoList.add(currentUser.getId());
                    saleDetailsExtendInfoList.add(date);
                    saleDetailsExtendInfoList.add(currentUser.getId());
                    saleDetailsExtendInfoList.add(date);
                    saleDetailsExtendInfoList.add(null);
                    saleDetailsExtendInfoList.add(Character.valueOf('0'));
                    saleDetailsExtendInfoList.add(extendInfo.getExField5());
                    saleDetailsExtendInfoList.add(extendInfo.getExField6());
                    DataBaseHelper.save(connH2DB,"goodsSalesDetailExtendInfo.insert",saleDetailsExtendInfoList.toArray());
                }
            }

            if (CollectionUtils.isNotEmpty(salesDetailExtendList)){
                Map<String, Long> invQuantityMap = new HashMap<>();
                for (GoodsSalesDetailExtend extend : salesDetailExtendList) {
                    List<Object> saleDetailsExtendList =new ArrayList<Object>();
                    String id = "E" + PosUtils.getPosRandom(8);
                    saleDetailsExtendList.add(id);
                    saleDetailsExtendList.add(salesNo);
                    String detailId = detailIdMap.get(extend.getSalesDetailId());
                    saleDetailsExtendList.add(detailId);
                    saleDetailsExtendList.add(extend.getSeriesNumber());
                    saleDetailsExtendList.add(extend.getSecurityCode());
                    saleDetailsExtendList.add(extend.getSalesDepartId());
                    saleDetailsExtendList.add(extend.getCashierId());
                    saleDetailsExtendList.add(extend.getGuidId());
                    saleDetailsExtendList.add(Global.getMachineId());
                    saleDetailsExtendList.add(extend.getGoodsId());
                    saleDetailsExtendList.add(extend.getSalesPrice());
                    saleDetailsExtendList.add(extend.getDealPrice());
                    saleDetailsExtendList.add(extend.getType());
                    saleDetailsExtendList.add(extend.getNumber());
                    saleDetailsExtendList.add(currentUser.getId());
                    saleDetailsExtendList.add(date);
                    saleDetailsExtendList.add(currentUser.getId());
                    saleDetailsExtendList.add(date);
                    saleDetailsExtendList.add("");
                    saleDetailsExtendList.add(extend.getDelFlag());
                    saleDetailsExtendList.add(extend.getOriSalesNo());
                    saleDetailsExtendList.add(extend.getOriDetailId());
                    if (StringUtils.isNullOrEmpty(extend.getOrderType())) {
                        saleDetailsExtendList.add("sales");
                    } else {
                        saleDetailsExtendList.add(extend.getOrderType());
                    }
                    if (null == extend.getRecordFlag()) {
                        saleDetailsExtendList.add(1);
                    } else {
                        saleDetailsExtendList.add(extend.getRecordFlag());
                    }
                    saleDetailsExtendList.add(extend.getPickId());
                    // 串码且为销售单时按库存标记
                    if("securitycode".equals(extend.getType()) && (StringUtils.isNullOrEmpty(extend.getOrderType()) || "sales".equals(extend.getOrderType()))){
                        long invQuantity = 0;
                        if (!invQuantityMap.containsKey(extend.getGoodsId())) {
                            GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, extend.getGoodsId());
                            if (null != goodInvCtrl) {
                                if ("2".equals(goodInvCtrl.getManageMode())) {
                                    invQuantity = 999999;
                                } else {
                                    invQuantity = goodInvCtrl.getQuantity();
                                }
                            }
                        } else {
                            invQuantity = invQuantityMap.get(extend.getGoodsId());
                        }
                        if (invQuantity >= 1) {
                            saleDetailsExtendList.add("0");
                        } else {
                            saleDetailsExtendList.add("1");
                        }
                        invQuantity -= 1;
                        invQuantityMap.put(extend.getGoodsId(), invQuantity);
                    } else {
                        saleDetailsExtendList.add(null);
                    }
                    saleDetailsExtendList.add(salesInfo.getMemberId());
                    DataBaseHelper.save(connH2DB, "goodsSalesDetailExtend.insert", saleDetailsExtendList.toArray());
                }
            }

            // Maps each new pay ID to its pay way for the response.
            Map<String,String> paySeqWay = new HashMap<>();
            //处理支付信息
            if (CollectionUtils.isNotEmpty(salesPayList)) {
                for (GoodsSalesPay salesPay : salesPayList) {
                    List<Object> goodsPayArgsList = new ArrayList<Object>();
                    goodsPayArgsList.add(salesPay.getId());
                    goodsPayArgsList.add(salesNo);
                    goodsPayArgsList.add(salesNo);
                    goodsPayArgsList.add(salesPay.getCompanyId());
                    goodsPayArgsList.add(salesPay.getSalesdepartId());
                    goodsPayArgsList.add(Global.getMachineId());
                    goodsPayArgsList.add(salesPay.getMemberId());
                    goodsPayArgsList.add(salesPay.getPayWay());
                    goodsPayArgsList.add(salesPay.getPayMoney());
                    goodsPayArgsList.add(date);
                    goodsPayArgsList.add(salesPay.getPayNo());
                    goodsPayArgsList.add(salesPay.getPayStatus());
                    goodsPayArgsList.add(salesPay.getPayMessage());
                    goodsPayArgsList.add(salesPay.getCashier());
                    goodsPayArgsList.add("preActivitySales");
                    goodsPayArgsList.add(salesPay.getInfo2());
                    goodsPayArgsList.add(salesPay.getInfo3());
                    goodsPayArgsList.add(salesPay.getInfo4());
                    goodsPayArgsList.add(salesPay.getExField1());
                    goodsPayArgsList.add(salesPay.getExField2());
                    goodsPayArgsList.add(salesPay.getExField3());
                    goodsPayArgsList.add(salesPay.getExField4());
                    goodsPayArgsList.add(salesPay.getExField5());
                    goodsPayArgsList.add(salesPay.getExField6());
                    goodsPayArgsList.add(salesPay.getExField7());
                    goodsPayArgsList.add(salesPay.getExField8());
                    goodsPayArgsList.add(salesPay.getExField9());
                    goodsPayArgsList.add(salesPay.getExField10());
                    goodsPayArgsList.add(Global.getContext("cycleId"));
                    goodsPayArgsList.add(currentUser.getId());
                    goodsPayArgsList.add(date);
                    goodsPayArgsList.add(currentUser.getId());
                    goodsPayArgsList.add(date);
                    goodsPayArgsList.add(salesPay.getRemarks());
                    goodsPayArgsList.add("0");
                    goodsPayArgsList.add(salesPay.getSalesPayId());
                    DataBaseHelper.save(connH2DB, "salesPay.all.insert", goodsPayArgsList.toArray());
                    paySeqWay.put(salesPay.getId(),salesPay.getPayWay());
                }
            }
            //支付详情
            if (CollectionUtils.isNotEmpty(payDetailList)) {
                // Fixed width of 30 columns matching "salesPayDetail.ext.insert". Unlike the other
                // rows these go to MySQL, as one batch.
                Object[][] salePayDetailArgsListArray = new Object[payDetailList.size()][30];
                int n = 0;
                for (GoodsSalesPayDetail payDetail : payDetailList) {
                    String paySeqsParent = SequeneceHelper.getSequenece("PAY_SEQ", "PD", connH2DB);
                    salePayDetailArgsListArray[n][0] = paySeqsParent;
                    salePayDetailArgsListArray[n][1] = payDetail.getPayId();
                    salePayDetailArgsListArray[n][2] = salesNo;
                    salePayDetailArgsListArray[n][3] = salesNo;
                    salePayDetailArgsListArray[n][4] = currentUser.getCompanyId();
                    salePayDetailArgsListArray[n][5] = currentUser.getOfficeId();
                    salePayDetailArgsListArray[n][6] = Global.getMachineId();
                    salePayDetailArgsListArray[n][7] = salesInfo.getMemberId();
                    salePayDetailArgsListArray[n][8] = payDetail.getGoodsId();
                    salePayDetailArgsListArray[n][9] = payDetail.getSalesNumber();
                    salePayDetailArgsListArray[n][10] = payDetail.getPayWay();
                    salePayDetailArgsListArray[n][11] = payDetail.getPayStatus();
                    salePayDetailArgsListArray[n][12] = payDetail.getPayMoney();
                    salePayDetailArgsListArray[n][13] = payDetail.getBalance();
                    salePayDetailArgsListArray[n][14] = payDetail.getGiftBalance();
                    salePayDetailArgsListArray[n][15] = date;
                    salePayDetailArgsListArray[n][16] = payDetail.getPayNo();
                    salePayDetailArgsListArray[n][17] = currentUser.getId();
                    salePayDetailArgsListArray[n][18] = payDetail.getInfo1();
                    salePayDetailArgsListArray[n][19] = payDetail.getInfo2();
                    salePayDetailArgsListArray[n][20] = payDetail.getInfo3();
                    salePayDetailArgsListArray[n][21] = payDetail.getInfo4();
                    salePayDetailArgsListArray[n][22] = Global.getContext("cycleId");
                    salePayDetailArgsListArray[n][23] = currentUser.getId();
                    salePayDetailArgsListArray[n][24] = date;
                    salePayDetailArgsListArray[n][25] = currentUser.getId();
                    salePayDetailArgsListArray[n][26] = date;
                    salePayDetailArgsListArray[n][27] = payDetail.getRemarks();
                    salePayDetailArgsListArray[n][28] = 0;
                    salePayDetailArgsListArray[n][29] = payDetail.getExField1();
                    n++;
                }
                DataBaseHelper.batchSave(mySqlConn,"salesPayDetail.ext.insert",salePayDetailArgsListArray);
            }
            Map<String,Object> map = new HashMap<String,Object>();
            // Goods-based tickets are sent when goods:ticket:auto:sendflag is "true" (default
            // "true"), but not for exField10 "exchange". Failures are only logged.
            if (Global.getSystemParam("goods:ticket:auto:sendflag", "true").equals("true")) {
                List<GoodsTicket> sendTicketList = null;
                try {
                    if (null == mySqlConn) {
                        mySqlConn = DataBaseHelper.getMysqlConn();
                    }
                    if (StringUtils.isNullOrEmpty(salesInfo.getExField10()) || !salesInfo.getExField10().trim().equals("exchange")) {
                        //根据商品赠券
                        sendTicketList = GoodsTicketService.sendTicketsByGoods(mySqlConn, connH2DB, salesNo, salesInfo.getMemberId(), copySalesGoodsList, currentUser.getOfficeId(), false);
                        GoodsTicketSynPrmUtils.addTicket(sendTicketList);
                    }
                    if (null != sendTicketList) {
                        map.put("sendTicketList", sendTicketList);
                    }
                } catch (Exception e) {
                    LOG.error("商品自动赠券失败！", e);
                }
            }
            // 总账簿
            List<GoodsSalesPromotionAcctBook> allAcctBookList = GoodsBaseUtils.dealGoodsSalesPromotionAcctBook(salesNo, salesInfo.getMemberId(), relationList, promotionAcctBookList,salesGoodsList);
            if (allAcctBookList.size() > 0) {
                if (null == mySqlConn) {
                    mySqlConn = DataBaseHelper.getMysqlConn();
                }
                GoodsBaseUtils.rechargeForPromotion(connH2DB, mySqlConn,allAcctBookList, false, date, currentUser, salesInfo.getMemberId(), salesInfo.getMemberNo(), salesNo, salesInfo.getGuideId(), null, "P");
            }

            // 当前会员积分更新
            if(curPoints != 0D && !StringUtils.isNullOrEmpty(salesInfo.getMemberId())){
                // Per-line points are added up unscaled and divided by 10000 here. "01" floors,
                // "02" rounds and "03" ceils; any other value, including the default "20", keeps
                // the fraction. Example: curPoints 25000 → 2.5 → 2 with "01", 3 with "02" or "03",
                // 2.5 otherwise.
                double curNewPoints  = curPoints / Double.valueOf(10000.0);
                String precisionType = Global.getSystemParam("ms.loyalt.ponit.precision","20");
                switch (precisionType) {
                    case "01":
                        curNewPoints = Math.floor(curNewPoints);
                        break;
                    case "02":
                        curNewPoints = Math.round(curNewPoints);
                        break;
                    case "03":
                        curNewPoints = Math.ceil(curNewPoints);
                        break;
                    default:
                        break;
                }
                DataBaseHelper.update(connH2DB, "updateMemeberPoints.update", curNewPoints, salesInfo.getMemberId());
                Global.MEMBER_FLUSH = true;
            }
            // Fills member and sale fields returned to the caller.
            salesInfo.setRemainPointAmount(BigDecimal.valueOf(msMember.getRemainPointAmount()).longValue());
            salesInfo.setMsMobile(msMember.getMobile());
            salesInfo.setMsName(msMember.getName());
            salesInfo.setMemberNo(msMember.getNo());
            salesInfo.setId(salesNo);
            salesInfo.setSalesNo(salesNo);
            salesInfo.setExternalSaleNo(preSalesId);
            salesInfo.setReceivedMoney(salesInfo.getRealPay());
            salesInfo.setReturnChange(0L);
            // Marks the pre-sales order as transferred in MySQL under the new salesNo. Zero
            // updated rows ends with an error before anything is committed.
            int updateCount = DataBaseHelper.update(mySqlConn, "preSalesOrder.preActTransSales.update",date,salesNo,currentUser.getId(),date,preSalesId);
            if (updateCount==0){
                return JSON.toJSONString(JsonResultFactory.error("更新活动提前享订单状态失败，请检查数据是否正确"));
            }
            // Duplicate-submission check on tranId. It runs after all inserts and the status
            // update, so a rejected request leaves them uncommitted.
            if (!Global.checkRequest(connH2DB, tranId)) {
                return JSON.toJSONString(JsonResultFactory.error("重复请求：请不要重复提交，单号已经受理成功", tranId));
            }
            // Quantities are negated for the pre_activity stock request. Logistics goods are
            // included here, although they were left out of the local stock check.
            PreSalesGoodsStockRequest stockRequest = new PreSalesGoodsStockRequest();
            stockRequest.setSalesType("pre_activity");
            stockRequest.setShopId(salesInfo.getSalesdepartId());
            List<PreSalesGoodsStockInfoRequest> goodsList = new ArrayList<>();
            for (GoodsSalesDetail goodsItem : salesGoodsList) {
                PreSalesGoodsStockInfoRequest infoRequest = new PreSalesGoodsStockInfoRequest();
                infoRequest.setGoodsId(goodsItem.getGoodsId());
                infoRequest.setSalesNumber(-goodsItem.getSalesNumber());
                goodsList.add(infoRequest);
            }
            stockRequest.setGoodsList(goodsList);
            changeGoodsInvStock(stockRequest);
            map.put("promotionSendTicketList", promotionSendTicketList);
            map.put("paySeq", Collections.EMPTY_LIST);
            map.put("salesNo", salesNo);
            map.put("salesDate", date);
            map.put("paySeqWay",paySeqWay);
            map.put("isSendTicket", Global.getContext("isSendTicket", ""));
            map.put("salesInfo", salesInfo);
            map.put("salesGoodsList", salesGoodsList);
            // The MySQL connection is committed first and the ticket sync runs after that commit.
            // The local H2 connection is committed last.
            if(mySqlConn!=null){
            	mySqlConn.commit();
            	GoodsTicketSynPrmUtils.synTicket2PrmAfterCommit(mySqlConn);
            }
            connH2DB.commit();
            fillGwdPrintPrice(salesGoodsList);
            return JSON.toJSONString(JsonResultFactory.success("活动提前享出单成功！", map));
        } catch (SQLException e) {
            LOG.fatal("活动提前享出单失败:", e);
            errorMsg = e.getMessage();
            LOG.error("活动提前享出单失败！", e);
            try {
                if (null != mySqlConn) {
                    mySqlConn.rollback();
                }
            } catch (SQLException e1) {
                LOG.error("数据库回滚失败！", e1);
            }
            try {
                if (null != connH2DB) {
                    connH2DB.rollback();
                }
            } catch (SQLException e1) {
                LOG.error("数据库回滚失败！", e1);
            }
        } catch (Exception e) {
            LOG.fatal("活动提前享出单失败:", e);
            errorMsg = e.getMessage();
            LOG.error("活动提前享出单失败！", e);
            try {
                if (null != mySqlConn) {
                    mySqlConn.rollback();
                }
            } catch (SQLException e1) {
                LOG.error("数据库回滚失败！", e1);
            }
            try {
                if (null != connH2DB) {
                    connH2DB.rollback();
                }
            } catch (SQLException e1) {
                LOG.error("数据库回滚失败！", e1);
            }
        } finally {
            try {
                DbUtils.close(connH2DB);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
            try {
                DbUtils.close(mySqlConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
        // 主键或唯一索引冲突时重置序列
        if (!StringUtils.isNullOrEmpty(errorMsg) && errorMsg.indexOf("Unique index or primary key") >= 0) {
            errorMsg = "单据ID生成异常，请重新点击出单按钮";
            SequeneceHelper.initH2Seq();
        }
        // While offline, any failure is reported as the network error instead of the captured
        // message.
        if(!Global.networkCheck()){
            return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，请检查网络，只有在联网的情况下才能结转销售单！","20231120194526"));
        }
        return JSON.toJSONString(JsonResultFactory.error("活动提前享出单失败:" + errorMsg));
    }



    /**
     * 填充购物袋打印价格
     */
    private static void fillGwdPrintPrice(List<GoodsSalesDetail> salesDetailList) {
        User currentUser = (User) Global.getContext("currentUser");
        String gwdBarCode = Global.getPosProperties("pos.gwd.barcode", "");
        String[] gwdBarCodes = null;

        try {
            if (!StringUtils.isNullOrEmpty(gwdBarCode)) {
                gwdBarCodes = gwdBarCode.split(",");
            }

            for (int i = 0; i < salesDetailList.size(); i++) {
                // With no barcodes configured the list is left unchanged. Rows are still walked,
                // but each one is skipped.
                if (gwdBarCodes == null || gwdBarCodes.length <= 0) {
                    continue;
                }

                // 查找匹配的购物袋条码
                for (String code : gwdBarCodes) {
                    // The match is exact and case-sensitive. Configured codes are not trimmed, so
                    // a space after a comma stops that code from matching.
                    if (code.equals(salesDetailList.get(i).getBarCode())) {
                        GoodsBase base = GoodsBaseUtils.get(salesDetailList.get(i).getGoodsId());
                        if (base != null) {
                            // Only matching rows get a print price, taken from the goods sales
                            // price. If no goods record is found, the existing print price is
                            // kept.
                            salesDetailList.get(i).setPrintPrice(base.getSalesPrice());
                        }
                        break;
                    }
                }
            }
        } catch (SQLException e) {
            // A lookup failure ends the loop. Rows already handled keep their new print price, and
            // later rows are left as they were.
            LOG.error("填充购物袋价格失败:" + e.getMessage());
        }
    }

    /**
     * 查询预售单赠送且状态为 02 的优惠券；参数 pre.sale.given.ticket.used.after.cancel 不为 true 且存在此类优惠券时返回失败
     *
     * @param salesInfoJson GoodsSales
     */
    public static String preSaleGivenTicketUsedAfterCancel(String salesInfoJson) {
        Connection mySqlConn = null;
        if (!Global.networkCheck()) {
            return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，请检查网络，只有在联网的情况下才能结转销售单！"));
        }
        try {
            mySqlConn = DataBaseHelper.getMysqlConn();
            User currentUser = (User) Global.getContext("currentUser");
            GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
            if (null == salesInfo) {
                return JSON.toJSONString(JsonResultFactory.error("参数缺失！"));
            }
            salesInfo.setSalesdepartId(currentUser.getOfficeId());
            String preSalesId = salesInfo.getId();
            if (StringUtils.isNullOrEmpty(preSalesId)) {
                return JSON.toJSONString(JsonResultFactory.error("预售单号不能为空！"));
            }
            PreSalesOrder preSalesOrder = DataBaseHelper.queryOne(mySqlConn, PreSalesOrder.class, "preSalesOrder.selectOneForUpdate", new Object[]{preSalesId});
            if (null == preSalesOrder) {
                LOG.error("不存在预售单号：" + preSalesId);
                return JSON.toJSONString(JsonResultFactory.error("没找到对应预售单！"));
            }
            List<GoodsTicket> goodsTickets = DataBaseHelper.queryAll(mySqlConn, GoodsTicket.class, "goodsTicket.queryBySendSalesId",
                    new Object[]{preSalesOrder.getId(),preSalesOrder.getMemberId(), "pre_promotion"});
            Map<String, Object> map = new HashMap<String, Object>();
            // Only tickets with status "02" are counted or reported.
            goodsTickets = goodsTickets.stream().filter(it -> "02".equals(it.getStatus())).collect(Collectors.toList());
            StringJoiner joiner = new StringJoiner("\n");
            if (!CommonUtils.isNotEmptyForList(goodsTickets)) {
                // With no such tickets this returns success without a data map.
                return JSON.toJSONString(JsonResultFactory.success("保存退款数据成功"));
            }
            int deductionCount = 0;
            int discountCount = 0;
            BigDecimal ticketMoney = BigDecimal.ZERO;
            for (GoodsTicket item : goodsTickets) {
                // A ticket with a deduction use type counts only as a deduction. Otherwise mode
                // "4" counts as a discount, and any other mode adds its money.
                if (StringUtils.isNullOrEmpty(item.getDeductionTicketUseType())) {
                    if ("4".equals(item.getMoneyMode())) {
                        discountCount ++;
                    } else {
                        if (!StringUtils.isNullOrEmpty(item.getMoney())) {
                            ticketMoney = ticketMoney.add(new BigDecimal(item.getMoney()));
                        }
                    }
                } else {
                    deductionCount ++;
                }
                // Every counted ticket is listed, whatever its type.
                joiner.add("【" + item.getNo() + "】" + item.getName());
            }
            map.put("ticketsNum", goodsTickets.size());
            map.put("deductionCount", deductionCount);
            map.put("discountCount", discountCount);
            map.put("ticketNos", joiner.toString());//优惠券描述
            // The summed money is divided by the money scale and rounded half up to 2 places. For
            // example, 1050 with a scale of 100 gives 10.5.
            map.put("ticketsMoney", ticketMoney.divide(new BigDecimal(Global.getMoneyScale()), 2, BigDecimal.ROUND_HALF_UP).doubleValue());
            // 参数控制存在此类优惠券时是否允许
            boolean cancelPreSale = Boolean.valueOf(Global.getPosProperties("pre.sale.given.ticket.used.after.cancel", "false"));
            // The size check always holds here, because an empty list has already returned.
            if(!cancelPreSale && goodsTickets.size() > 0) { // 不允许且存在此类优惠券
                return JSON.toJSONString(JsonResultFactory.error("保存退款数据失败", map));
            }
            return JSON.toJSONString(JsonResultFactory.success("查询成功", map));
        } catch (Exception e) {
            LOG.error("保存退款数据失败！", e);
            return JSON.toJSONString(JsonResultFactory.error("保存退款数据失败！"));
        } finally {
            // This runs on every return after the network check, including the early error
            // returns.
            DataBaseHelper.closeWithoutException(mySqlConn);
        }
    }




    /**
     * Refunds a paid pre-sales order and returns a JSON result string. With combinationPay the
     * payWay value must be a JSON object keyed by pay type; otherwise it is a single pay type key.
     * combinationPay must not be null, because it is unboxed below. Every failure after the
     * connections open is logged, rolled back on both connections and reported through the final
     * error return.
     */
    public static String refundPreSalesOrder(String tranId, String salesInfoJson, Boolean combinationPay, String payWay) {
        Connection conn = null;
        Connection mySqlConn = null;
        String errorMsg = "";

        //先检查支付方式
        if (payWay == null || payWay.equals("")) {
            return JSON.toJSONString(JsonResultFactory.error("\u652f\u4ed8\u65b9\u5f0f\u53c2\u6570\u7f3a\u5931\uff01"));
        }

        try {
            //如果网络状态异常的话,不能进行零售结转
            if (!Global.networkCheck()) {
                return JSON.toJSONString(JsonResultFactory.error("\u5f53\u524d\u7f51\u7edc\u72b6\u6001\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\uff0c\u53ea\u6709\u5728\u8054\u7f51\u7684\u60c5\u51b5\u4e0b\u624d\u80fd\u7ed3\u8f6c\u9500\u552e\u5355\uff01"));
            }
            conn = DataBaseHelper.getLocalH2DBConn();
            mySqlConn = DataBaseHelper.getMysqlConn();
            //校验交接班周期
            String sRet = GoodsShiftCycleUtils.checkShiftCycle(conn);
            // The shift-cycle result is returned as it stands, not wrapped in a JsonResultFactory
            // error.
            if (!sRet.equals("CHECK_SUCCESS")) {
                return sRet;
            }

            User currentUser = (User) Global.getContext("currentUser");

            GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
            if (null == salesInfo) {
                return JSON.toJSONString(JsonResultFactory.error("\u53c2\u6570\u7f3a\u5931\uff01"));
            }
            salesInfo.setSalesdepartId(currentUser.getOfficeId());

            String preSalesId = salesInfo.getId();

            if (StringUtils.isNullOrEmpty(preSalesId)) {
                return JSON.toJSONString(JsonResultFactory.error("\u9884\u552e\u5355\u53f7\u4e0d\u80fd\u4e3a\u7a7a\uff01"));
            }

            //允许的金额误差
            long gainsLoss = 0L;
            // The tolerance depends on the precision type. Types 3, 5 and 6 allow 10000; anything
            // else, including the default "2", allows 1000.
            String moneyPrecisionType = Global.getPosProperties("syn.posarm.precisiontype", "2");
            if ("3".equals(moneyPrecisionType) || "5".equals(moneyPrecisionType) || "6".equals(moneyPrecisionType)) {
                gainsLoss = 10000L;
            } else {
                gainsLoss = 1000L;
            }

            // realPay and receivedMoney may differ by at most gainsLoss in either direction.
            // Example: 50000 and 49500 differ by 500, which is within 1000 and passes.
            if (salesInfo.getRealPay() - salesInfo.getReceivedMoney() < -gainsLoss ||
                    salesInfo.getRealPay() - salesInfo.getReceivedMoney() > gainsLoss) {
                return JSON.toJSONString(JsonResultFactory.error("\u9000\u6b3e\u91d1\u989d\u5c0f\u4e8e\u5e94\u9000\u91d1\u989d\uff0c\u4fee\u6539\u540e\u53ef\u91cd\u65b0\u9000\u8d27"));
            }
            //线上支付标志
            boolean isOnlinePay = false;
            //初始化支付方式及属性
            if (combinationPay) {
                long receiveMoney = 0;
                Map<String, Object> payWayObject = JSON.parseObject(payWay);
                // Each key's amount is added into receiveMoney. Every key must resolve to a shop
                // pay type, or the request is rejected.
                for (String key : payWayObject.keySet()) {
                    String keyStr = key;
                    String shopPayType = Global.getShopPayType(keyStr);
                    if (shopPayType == null) {
                        return JSON.toJSONString(JsonResultFactory.error("\u652f\u4ed8\u65b9\u5f0f\u6ca1\u6709\u5c5e\u6027\u6ca1\u6709\u540c\u6b65\uff0c\u8bf7\u5c1d\u8bd5\u91cd\u542fPOS\u89e3\u51b3\uff01"));
                    }
                    if (shopPayType.equals("online")) {
                        //是线上支付,默认这个参数正确
                        isOnlinePay = true;
                    }
                    //一个支付类型可上传多条信息
                    if (keyStr.equals("memberpay")) {
                        // For member pay, the value is either an array of entries whose useMoney
                        // amounts are summed, or one amount string.
                        String payStr = payWayObject.get(keyStr).toString().trim();
                        LOG.info("payStr:" + payStr);
                        if (payStr.startsWith("[")) {
                            List<MsAcctBookDef> memberPayList = JSON.parseArray(payWayObject.get(keyStr).toString(), MsAcctBookDef.class);
                            for (int i = 0; i < memberPayList.size(); i++) {
                                long useMoney = SybUtil.stringToLong(memberPayList.get(i).getUseMoney());
                                receiveMoney += useMoney;
                            }
                        } else {
                            receiveMoney += SybUtil.stringToLong(payStr);
                        }
                    } else if (keyStr.equals("membercredit")) {
                        String payStr = payWayObject.get(keyStr).toString().trim();
                        LOG.info("payStr:" + payStr);
                        if (payStr.startsWith("[")) {
                            List<MsAcctBookDef> memberPayList = JSON.parseArray(payWayObject.get(keyStr).toString(), MsAcctBookDef.class);
                            for (int i = 0; i < memberPayList.size(); i++) {
                                long useMoney = SybUtil.stringToLong(memberPayList.get(i).getUseMoney());
                                receiveMoney += useMoney;
                            }
                        } else {
                            receiveMoney += SybUtil.stringToLong(payStr);
                        }
                    } else if ("parents".equals(Global.getShopPayTypeData(keyStr).getExt2())) {
                        //表示有子支付方式
                        JSONArray childPayListArr = JSON.parseArray(payWayObject.get(keyStr).toString());
                        for (int i = 0; i < childPayListArr.size(); i++) {
                            JSONObject object = (JSONObject) childPayListArr.get(i);
                            Long useMoney = object.getLong("useMoney");
                            receiveMoney += useMoney;
                        }
                    } else {
                        // The value of a plain pay type must be a JSON string. A number here fails
                        // the cast and ends in the catch block.
                        long value = SybUtil.stringToLong((String) payWayObject.get(keyStr));
                        receiveMoney += value;
                    }
                }
                //实际支付金额与提交金额相差不足100表示通过
                long chaReceiveMoney = 0L;
                if (null != salesInfo.getReceivedMoney()) {
                    // receivedMoney and the pay total are added, so they must cancel out to within
                    // 100. Example: -5000 plus 5000 gives 0 and passes; -5000 plus 4800 gives -200
                    // and is rejected.
                    chaReceiveMoney = salesInfo.getReceivedMoney() + receiveMoney;
                } else {
                    chaReceiveMoney = 0L + receiveMoney;
                }
                if (Math.abs(chaReceiveMoney) >= 100) {
                    return JSON.toJSONString(JsonResultFactory.error("\u91d1\u989d\u53c2\u6570\u6709\u8bef"));
                }
            } else {
                String shopPayType = Global.getShopPayType(payWay);
                if (shopPayType == null) {
                    return JSON.toJSONString(JsonResultFactory.error("\u652f\u4ed8\u65b9\u5f0f\u6ca1\u6709\u5c5e\u6027\u6ca1\u6709\u540c\u6b65\uff0c\u8bf7\u5c1d\u8bd5\u91cd\u542fPOS\u89e3\u51b3\uff01"));
                }
                if (shopPayType.equals("online")) {
                    //是线上支付,默认这个参数正确
                    isOnlinePay = true;
                }
            }

            // The duplicate-request check runs only after every input check has passed, and before
            // any balance, stock or ticket change.
            if (!Global.checkRequest(conn, tranId)) {
                return JSON.toJSONString(JsonResultFactory.error("\u91cd\u590d\u8bf7\u6c42\uff1a\u8bf7\u4e0d\u8981\u91cd\u590d\u63d0\u4ea4\uff0c\u5355\u53f7\u5df2\u7ecf\u53d7\u7406\u6210\u529f", tranId));
            }

            PreSalesOrder preSalesOrder = DataBaseHelper.queryOne(mySqlConn, PreSalesOrder.class,
                    "preSalesOrder.selectOneForUpdate", new Object[]{preSalesId});
            if (null == preSalesOrder) {
                LOG.error("\u4e0d\u5b58\u5728\u9884\u552e\u5355\u53f7\uff1a" + preSalesId);
                return JSON.toJSONString(JsonResultFactory.error("\u6ca1\u627e\u5230\u5bf9\u5e94\u9884\u552e\u5355\uff01"));
            }
            List<GoodsSalesDetail> salesGoodsList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetail.class,
                    "preSalesOrderDetailsBySalesId.query", new Object[]{preSalesId});
            if (CollectionUtils.isEmpty(salesGoodsList)) {
                return JSON.toJSONString(JsonResultFactory.error("\u9884\u552e\u5355\u5546\u54c1\u4fe1\u606f\u4e22\u5931\u3002"));
            }
            if ("OK".equals(preSalesOrder.getSalesFlag())) {
                return JSON.toJSONString(JsonResultFactory.error("\u9884\u552e\u5355\u5df2\u7ecf\u51fa\u5355\uff01"));
            }

            // 判断预售单是否已取消
            if ("CANCEL".equals(preSalesOrder.getSalesFlag())) {
                return JSON.toJSONString(JsonResultFactory.error("\u9884\u552e\u5355\u5df2\u7ecf\u53d6\u6d88\uff01"));
            }
            //订单未支付
            if (!"1".equals(preSalesOrder.getPayStatus())) {
                return JSON.toJSONString(JsonResultFactory.error("\u9884\u552e\u5355\u672a\u652f\u4ed8\uff01"));
            }
            //当前的日期
            String date = Global.getCurDateTime();
            Map<String, Object> paramObject = new HashMap<>();
            // Stored value goes back to the member card only for a single "memberpay" refund. The
            // resulting card balances are kept in paramObject and saved with the pay record.
            if (!combinationPay && "memberpay".equals(payWay)) { //储值退货,返回储值卡余额
                //存在销售单号且有实退金额就要判断会员是否用过赠送
                long giftRefundMoney = 0L;
                // The gift part is looked up only when there is a sales number and a nonzero
                // realPay; otherwise it stays 0.
                if (!StringUtils.isNullOrEmpty(salesInfo.getSalesNo())) {
                    long realPay = salesInfo.getRealPay() == null ? 0L : salesInfo.getRealPay();
                    if (realPay != 0) {
                        giftRefundMoney = GoodsBaseUtils.getMemberGiftRefundBalance(salesInfo.getSalesNo(), realPay);
                    }
                }
                Map<String, Object> map = MsMemberUtils.payForMemberCard(conn, mySqlConn, salesInfo.getMemberId(), salesInfo.getMemberNo(), salesInfo.getRealPay(), "B", preSalesId, "memberpay", giftRefundMoney, preSalesId, salesInfo.getGuideId(), null);
                String result = map.get("result").toString();
                if (!result.equals("SUCCESS")) {
                    return JSON.toJSONString(JsonResultFactory.error(result));
                }
                paramObject.put("realBalance", map.get("realBalance"));
                paramObject.put("giftBalance", map.get("giftBalance"));
            }

            //保存销售单支付详情
            String payBusiType = "refund_" + preSalesOrder.getActivityType();
            Map<String, Object> salesPayInfo = GoodsBaseUtils.saveGoodsSalesPayParam(conn, mySqlConn, salesInfo, preSalesId, combinationPay, payWay, payBusiType, "", "", "", "", JSON.toJSONString(paramObject), "");
            // An online refund only sets the refund status to "2". Stock, tickets, bargain logs
            // and super-member balance are left unchanged on this path.
            if (isOnlinePay) {
                //处理线上支付
                /*
            * 预售单当支付状态 payStatus=='1'时：
            * 1、未出单时，退款状态为“退款中”
            * 2、已出单或无需出单时，退货批准时退款状态要为“退款中”
            * */
                DataBaseHelper.update(mySqlConn, "preSalesOrder.update.refund", salesInfo.getRemarks(), "2"
                        , currentUser.getId(), preSalesId);
            } else {
                // 使用的优惠券列表
                List<String> useTicketIds = new ArrayList<>();
                // 需要回退的超级会员金额
                long superPriceTotal = 0L;

                for (GoodsSalesDetail goodsItem : salesGoodsList) {
                    //有使用券
                    if (!StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
                        useTicketIds.add(goodsItem.getTicketId());
                    }
                    // The whole sold quantity is treated as returned. Both the super-member total
                    // below and the bargain-log rollback read this value.
                    goodsItem.setSalesReturnNo(goodsItem.getSalesNumber());

                    //使用了超级会员价
                    if (null != goodsItem.getSuperSalesPrice()) {
                        // The return quantity is negated, so the total comes out negative.
                        // Example: price 1500 times -2 gives -3000.
                        superPriceTotal += goodsItem.getDealPrice() * (0 - goodsItem.getSalesReturnNo());
                    }
                }
                //如果是线下自提或者已交付的订单则退回提货单中的门店库存
                if (StringUtils.isNullOrEmpty(preSalesOrder.getSalesPickType()) || "4".equals(preSalesOrder.getSalesPickType())) {
                    List<PreSalesGoodsStockInfoRequest> goodsList = new ArrayList<>();
                    for (GoodsSalesDetail goodsItem : salesGoodsList) {
                        // Missing pick and deposit counts count as 0, so the subtraction below
                        // never unboxes a null.
                        if (null == goodsItem.getPickNumber()) {
                            goodsItem.setPickNumber(0L);
                        }
                        if (null == goodsItem.getDepositNumber()) {
                            goodsItem.setDepositNumber(0L);
                        }
                        // Only the part neither picked nor deposited goes back, sent as a negative
                        // quantity. Example: sold 5, picked 2, deposited 1 gives -2.
                        if ((goodsItem.getSalesNumber() - goodsItem.getPickNumber() - goodsItem.getDepositNumber()) > 0) {
                            PreSalesGoodsStockInfoRequest infoRequest = new PreSalesGoodsStockInfoRequest();
                            infoRequest.setGoodsId(goodsItem.getGoodsId());
                            infoRequest.setSalesNumber(-(goodsItem.getSalesNumber() - goodsItem.getPickNumber() - goodsItem.getDepositNumber()));
                            goodsList.add(infoRequest);
                        }
                    }
                    if (CommonUtils.isNotEmptyForList(goodsList)) {
                        PreSalesGoodsStockRequest stockRequest = new PreSalesGoodsStockRequest();
                        stockRequest.setSalesType(preSalesOrder.getActivityType());
                        stockRequest.setShopId(preSalesOrder.getSalesdepartId());
                        stockRequest.setGoodsList(goodsList);
                        changeGoodsInvStock(stockRequest);
                    }
                }
                pickRefundAll(conn, mySqlConn, preSalesOrder, salesInfo.getGuideId(), "cancelRefund", null);
                if ("pre_activity".equals(preSalesOrder.getActivityType())) {
                    if (null == mySqlConn) {
                        mySqlConn = DataBaseHelper.getMysqlConn();
                    }
                    if (CommonUtils.isNotEmptyForList(useTicketIds)) {
                        Map<String, GoodsTicket> ticketInfoMap = new HashMap<>();
                        // The ids are quoted and comma-joined for the batch query. Example: A1 and
                        // B2 become 'A1','B2'.
                        String ticketIds = useTicketIds.stream().map(id -> "'".concat(id).concat("'")).collect(Collectors.joining(","));
                        List<GoodsTicket> goodsTicketList = GoodsTicketService.batchQueryTicketInfoById(mySqlConn, ticketIds);
                        if (CommonUtils.isNotEmptyForList(goodsTicketList)) {
                            for (GoodsTicket item : goodsTicketList) {
                                ticketInfoMap.put(item.getId(), item);
                            }
                            for (String ticketId : useTicketIds) {
                                GoodsTicket ticketInfo = ticketInfoMap.get(ticketId);
                                //存在且是会员本人的, 且是不可用或者已激活
                                if (null != ticketInfo && preSalesOrder.getMemberId().equals(ticketInfo.getMemberId())
                                        && ("02".equals(ticketInfo.getStatus())
                                        || ("04".equals(ticketInfo.getStatus())))) {
                                    //将优惠券状态置为可用
                                    GoodsTicketService.refundTicket(ticketId, mySqlConn);
                                    // 将优惠券状态置为可用
                                    ticketInfo.setStatus("01");
                                    YouZanGoodsTicketService.updateTicketStatusSynToYouZan(ticketInfo, preSalesOrder.getMemberId(), preSalesOrder.getId());
                                    GoodsTicketSynPrmUtils.addTicket(ticketId);
                                }
                            }
                        }
                    }

                    //处理议价日志
                    if ("true".equals(Global.getPosProperties("pos.discount.price", "false"))) {
                        if (null == mySqlConn) {
                            mySqlConn = DataBaseHelper.getMysqlConn();
                        }
                        GoodsBaseUtils.rollbackGoodsDiscussPriceLog(conn, mySqlConn, preSalesOrder.getId(), preSalesOrder.getId(), salesGoodsList, date);
                    }

                    //超级会员退款
                    if (!isOnlinePay && !StringUtils.isNullOrEmpty(preSalesOrder.getSuperMemberId())) {
                        if (null == mySqlConn) {
                            mySqlConn = DataBaseHelper.getMysqlConn();
                        }
                        String superError = MsSuperMemberUtil.AddSuperMemberBalanceByRefund(mySqlConn, preSalesOrder.getSuperInstanceId(), preSalesOrder.getMemberId(), superPriceTotal, preSalesOrder.getId(), "refund_activity");
                        if (!StringUtils.isNullOrEmpty(superError)) {
                            return JSON.toJSONString(JsonResultFactory.error(superError));
                        }
                    }
                    // 赠券的处理
                    List<GoodsTicket> goodsTickets = DataBaseHelper.queryAll(mySqlConn, GoodsTicket.class, "goodsTicket.queryBySendSalesId",
                            new Object[]{
                                    preSalesOrder.getId(),
                                    preSalesOrder.getMemberId(),
                                    "pre_promotion"
                            });
                    if (CommonUtils.isNotEmptyForList(goodsTickets)) {
                        //赠送的优惠券已使用
                        String join = goodsTickets.stream().filter(it->"02".equals(it.getStatus())).map(it->it.getNo()).collect(Collectors.joining(","));
                        if(!StringUtils.isNullOrEmpty(join)){
                            boolean cancelPreSale = Boolean.valueOf(Global.getPosProperties("pre.sale.given.ticket.used.after.cancel", "false"));
                            if(!cancelPreSale){
                                return JSON.toJSONString(JsonResultFactory.error("\u9000\u6b3e\u5931\u8d25\uff0c\u4fc3\u9500\u8d60\u9001\u7684\u4f18\u60e0\u5238\u5df2\u88ab\u4f7f\u7528\uff0c\u5238\u7801\uff1a"+join));
                            }
                        }
                        //使用中、未使用的赠券 置为无效券
                        join = goodsTickets.stream().filter(it->!"02".equals(it.getStatus())).filter(it->!"03".equals(it.getStatus())).map(it-> it.getId()).collect(Collectors.joining("','","'","'"));
                        if (!StringUtils.isNullOrEmpty(join)) {
                            String sql = DataBaseHelper.getSql("GoodsTicket.preRefund");
                            // The quoted id list is put in place of {0} in the named SQL text.
                            sql = sql.replace("{0}", join);
                            DataBaseHelper.update(mySqlConn, sql);
                        }
                    }

                }
                // An offline refund ends with refund status "3".
                DataBaseHelper.update(mySqlConn, "preSalesOrder.update.refund", salesInfo.getRemarks(), "3"
                        , currentUser.getId(), preSalesId);
            }
            // MySQL commits before H2. If the H2 commit fails, the MySQL changes stay in place and
            // only H2 is rolled back.
            if (null != mySqlConn) {
                mySqlConn.commit();

                // Tickets are pushed to the promotion side only after the MySQL commit, so no
                // ticket is sent for a refund that was rolled back.
                GoodsTicketSynPrmUtils.synTicket2PrmAfterCommit(mySqlConn);
            }
            if (null != conn) {
                conn.commit();
            }
            //只有主动联网支付的时候不通知
            if (!isOnlinePay) {
                // The cancel notice is sent only after both commits, and only for offline refunds.
                preOrderCancelNotice(preSalesId);
            }
            Map<String, Object> map = new HashMap<>();
            map.put("paySeq", salesPayInfo.get("paySeqList"));
            map.put("paySeqWay", salesPayInfo.get("paySeqWay"));
            map.put("salesNo", preSalesId);
            map.put("salesDate", date);
            return JSON.toJSONString(JsonResultFactory.success("\u4fdd\u5b58\u9000\u6b3e\u6570\u636e\u6210\u529f\uff01", map));
        } catch (Exception e) {
            errorMsg = e.getMessage();
            LOG.error("\u4fdd\u5b58\u9000\u6b3e\u6570\u636e\u5931\u8d25\uff01", e);
            try {
                if (null != mySqlConn) {
                    mySqlConn.rollback();
                }
            } catch (SQLException e1) {
                LOG.error("\u6570\u636e\u5e93\u56de\u6eda\u5931\u8d25\uff01", e1);
            }
            try {
                if (null != conn) {
                    conn.rollback();
                }
            } catch (SQLException e1) {
                LOG.error("\u6570\u636e\u5e93\u56de\u6eda\u5931\u8d25\uff01", e1);
            }
        } finally {
            DataBaseHelper.closeWithoutException(conn);
            DataBaseHelper.closeWithoutException(mySqlConn);
        }
        // This line is reached only through the catch block; every success and validation path
        // returns earlier.
        return JSON.toJSONString(JsonResultFactory.error("\u4fdd\u5b58\u9000\u6b3e\u6570\u636e\u5931\u8d25:" + errorMsg));
    }


	/**
	 * Collects the gift account books of the settled promotions, summing the gift amounts per account book.
	 */
	private static List<GoodsSalesPromotionAcctBook> sendAcctBookByPromtion(Connection mySqlconn,
			List<GoodsPromotionRelationPojo> gpRelations) {
		List<GoodsSalesPromotionAcctBook> promotionAcctBookList = new ArrayList<GoodsSalesPromotionAcctBook>();
		Map<String, List<GoodsPromotionAcctBook>> tipsMap = new HashMap<String, List<GoodsPromotionAcctBook>>();
		User currentUser = (User) Global.getContext("currentUser");
		try {
			for (GoodsPromotionRelationPojo relation : gpRelations) {
				int allSendNumOfPromotion = 0;
				// Only relations settled as "C" give account books.
				if (!"C".equals(relation.getIsSettle())) {
					continue;
				}
				String promotionId = relation.getPromotionId();
				if (StringUtils.isNullOrEmpty(promotionId)) {
					continue;
				}
				// 查询促销的赠送档案列表
				List<GoodsPromotionAcctBook> goodsPromotionAcctBooks = DataBaseHelper.queryAll(mySqlconn,
						GoodsPromotionAcctBook.class, "GoodsPromotionAcctBook.select", new Object[] { promotionId });
				if (CommonUtils.isEmptyForList(goodsPromotionAcctBooks)) {
					continue;
				}
				// A zero dbSendNum falls back to sendNum, so the scale below comes from whichever
				// is set.
				if (relation.getDbSendNum() == 0 && relation.getSendNum() > 0) {
					relation.setDbSendNum(relation.getSendNum());
				}
				// 赠送数量默认为1
				int sendNum = 1;
				// With no positive dbSendNum the gift is counted once.
				if (relation.getDbSendNum() > 0) {
					// 赠送数量
					sendNum = relation.getDbSendNum() * sendNum;
				}
				for (GoodsPromotionAcctBook goodsPromotionAcctBook : goodsPromotionAcctBooks) {
					boolean isContinue = false;
					// An empty open-card mode leaves the book unusable; mode "2" needs the user's
					// office in the comma list, and any other mode is usable.
					if (!StringUtils.isNullOrEmpty(goodsPromotionAcctBook.getOpenCardOfficeMode())) {

						if ("2".equals(goodsPromotionAcctBook.getOpenCardOfficeMode())) {// 2：特定机构
							if (!StringUtils.isNullOrEmpty(goodsPromotionAcctBook.getOpenCardOfficeId())) {// 机构ID
								if (null != currentUser) {
									// 可以开卡的机构ID
									String[] officeIds = goodsPromotionAcctBook.getOpenCardOfficeId().split(",");
									for (String officeId : officeIds) {
										if (!StringUtils.isNullOrEmpty(officeId)
												&& officeId.equals(currentUser.getOfficeId())) {
											isContinue = true;
											break;
										}
									}
								}
							}

						} else {
							isContinue = true;
						}
					}
					// Unusable books are gathered once per acctBookId under "openList" and never
					// summed.
					if (!isContinue) {
						List<GoodsPromotionAcctBook> openList = tipsMap.get("openList");
						if (CommonUtils.isNotEmptyForList(openList)) {
							boolean isExists = false;
							for (GoodsPromotionAcctBook openAcctBook : openList) {
								if (openAcctBook.getAcctBookId().equals(goodsPromotionAcctBook.getAcctBookId())) {
									isExists = true;
									break;
								}
							}
							if (!isExists) {
								openList.add(goodsPromotionAcctBook);
							}
						} else {
							openList = new ArrayList<GoodsPromotionAcctBook>();
							openList.add(goodsPromotionAcctBook);
							tipsMap.put("openList", openList);
						}
						continue;
					}
					isContinue = false;

					String acctBookId = goodsPromotionAcctBook.getAcctBookId();
					// Gift amount per account book is scaled by the send count, e.g. 500 with
					// sendNum 3 gives 1500.
					Long giftAmount = goodsPromotionAcctBook.getGiftAmount() * sendNum;
					boolean hasAcctBook = false;
					// Entries are merged by acctBookId across promotions, and the merged entry
					// keeps the first promotion's id and name.
					for (GoodsSalesPromotionAcctBook showAcctBook : promotionAcctBookList) {
						if (showAcctBook.getAcctBookId().equals(acctBookId)) {
							showAcctBook.setGiftAmount(showAcctBook.getGiftAmount() + giftAmount);
							hasAcctBook = true;
							break;
						}
					}
					if (!hasAcctBook) {
						GoodsSalesPromotionAcctBook acctBook = new GoodsSalesPromotionAcctBook();
						acctBook.setAcctBookId(goodsPromotionAcctBook.getAcctBookId());
						acctBook.setGiftAmount(giftAmount);
						acctBook.setName(goodsPromotionAcctBook.getName());
						acctBook.setPromotionId(promotionId);
						if ("1".equals(goodsPromotionAcctBook.getAcctBookId())) {
							acctBook.setEntityType("ms");
						} else {
							acctBook.setEntityType(goodsPromotionAcctBook.getEntityType());
						}
						allSendNumOfPromotion++;
						promotionAcctBookList.add(acctBook);
					}
				}
				// sendNum on the relation is overwritten with the number of account books first
				// added by this promotion; books merged into an earlier entry are not counted.
				relation.setSendNum(allSendNumOfPromotion);
			}
		} catch (SQLException e) {
			LOG.error("促销赠储值卡失败", e);
		} catch (Exception e) {
			LOG.error("促销赠储值卡失败", e);
		}
		return promotionAcctBookList;
	}


	public static void fillGoodsInvCtrl(Connection conn, List<PreSalesOrderDetail> goodsSalesItemList) throws SQLException {
		if(CommonUtils.isEmptyForList(goodsSalesItemList)) {
			return;
		}
		String goodsIdArray = "";
		for(PreSalesOrderDetail goodsSalesDetail : goodsSalesItemList) {
			// Items with manage mode "2" are left out of the stock lookup.
			if(! "2".equals(goodsSalesDetail.getManageMode())){
				// quotes are doubled since the ids are written into the SQL text
				goodsIdArray += "'" + String.valueOf(goodsSalesDetail.getGoodsId()).replace("'", "''") + "',";
			}
		}
		// When every item is left out no query is run.
		if("".equals(goodsIdArray)){
			return;
		}
		// Drops the trailing comma, e.g. "'a','b',", becomes "'a','b'".
		goodsIdArray = goodsIdArray.substring(0, goodsIdArray.length() - 1);
		List<GoodsInvCtrl> goodsInvCtrlList = null;
		// The current user must be in the context; its office id is bound as the query parameter.
		User currentUser = (User) Global.getContext("currentUser");
		try {
			String sql = DataBaseHelper.getSql("GoodsInvCtrlQuantity.query");
			sql = sql.replace("{0}", "(" + goodsIdArray + ")");
			goodsInvCtrlList =
					DataBaseHelper.queryAll(conn, GoodsInvCtrl.class, sql, new Object[] {currentUser.getOfficeId()});
			if (CommonUtils.isNotEmptyForList(goodsInvCtrlList)) {
				// A goods id returned twice makes toMap throw IllegalStateException.
				Map<String, Long> goodsQuantityMap = goodsInvCtrlList.stream().collect(Collectors.toMap(GoodsInvCtrl::getGoodsId, GoodsInvCtrl::getQuantity));
				for(PreSalesOrderDetail preSalesOrderDetail : goodsSalesItemList) {
					Long quantity = goodsQuantityMap.get(preSalesOrderDetail.getGoodsId());
					// Items with no stock row keep their existing quantity.
					if(quantity != null) {
						preSalesOrderDetail.setQuantity(quantity);
					}
				}
			}
		} catch (SQLException e) {
			throw e;
		}
	}

	public static void changeGoodsInvStock(PreSalesGoodsStockRequest stockRequest) {
		LOG.error("changeGoodsInvStock 远程调用预占和释放库存,{}", JSON.toJSONString(stockRequest));
		try {
			String result = HttpClientUtils.postMethod("changeGoodsInvStock", stockRequest);
			BodyContext<Map<String, Object>> pkg = JSON.parseObject(result,
					new TypeReference<BodyContext<Map<String, Object>>>() {
					});
			LOG.error("changeGoodsInvStock,PackageHead：{}", JSON.toJSONString(pkg.getPackageHead()));
			LOG.error("changeGoodsInvStock,PackageBody：{}", JSON.toJSONString(pkg.getPackageBody()));
			// Only "0000" counts as success; failures are logged and never reach the caller.
			if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
				LOG.error("远程调用预占和释放库存失败:{}", pkg.getPackageHead().getReturnMsg());
			}
		} catch (Exception e) {
			LOG.error("远程调用预占和释放库存失败", e);
		}
	}



    /**
     * 本地商品信息map.
     */

	/**
	 * 根据单号查询商品预售信息.
	 * 
	 * @param preGoodsSalesId 商品预售单号
	 * @return jsonresult 是否成功
	 */
	public static String queryGoodsPreSalesOrderInfo(String preGoodsSalesId) {
		// Initialised to null so the finally block can close whichever connections were opened.
		Connection conn = null; 
		Connection mySqlConn = null;
		try {
			// 校验网络是否正常
			if (!Global.networkCheck()) {
				return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，无法查询商品预售单据！"));
			}
			// 校验商品预售单号不能为空
			if (StringUtils.isNullOrEmpty(preGoodsSalesId)) {
				LOG.error("单据号为空，无法查询商品预售单据");
				return JSON.toJSONString(JsonResultFactory.error("单据号为空，无法查询商品预售单据"));
			}

			conn = DataBaseHelper.getLocalH2DBConn();
			mySqlConn = DataBaseHelper.getMysqlConn();
			User currentUser = (User) Global.getContext("currentUser");

			// 查询商品预售单信息
			PreSalesOrder preSalesOrder = DataBaseHelper.queryOne(mySqlConn, PreSalesOrder.class,
					"preSalesOrder.selectById", new Object[] { preGoodsSalesId });

			if (null == preSalesOrder) {
				return JSON.toJSONString(JsonResultFactory.error("没有查询到该商品预售详情信息:" + preGoodsSalesId));
			} else { // 查到该预售单信息
				// 商品预售订单已出单不能重复出单
				if ("OK".equals(preSalesOrder.getSalesFlag())) {
					return JSON.toJSONString(JsonResultFactory.error("该商品预售订单已出单，不能重复出单:" + preGoodsSalesId));
				}
				// 商品预售订单已取消不能出单
				if ("CANCEL".equals(preSalesOrder.getSalesFlag())) {
					return JSON.toJSONString(JsonResultFactory.error("该商品预售订单已取消，不能出单:" + preGoodsSalesId));
				}
			}

			Map<String, Object> map = new HashMap<>();

			// 根据预售单号查询商品明细数据
			List<GoodsSalesDetail> goodsSalesDetailList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetail.class,
					"preSalesOrderDetail.query",
							new Object[] { currentUser.getOfficeId(), preGoodsSalesId });

			// 商品列表为空，提示重新操作
			if (goodsSalesDetailList == null || goodsSalesDetailList.size() <= 0) {
				return JSON.toJSONString(JsonResultFactory.success("没查询到该商品预售的商品明细，请重新操作"));
			}


            // Work on a deep copy so that merging quantities of repeated goods into the first
            // matching line below leaves the original detail list, returned as "goodssalesDetail",
            // unchanged.
            List<GoodsSalesDetail> detailList4Picked = (List<GoodsSalesDetail>) PosUtils.deepClone(goodsSalesDetailList);

            Long pickNumberSum = 0L;
            List<GoodsSalesDetail> goodsPickedList = new ArrayList<>();
            for (GoodsSalesDetail item : detailList4Picked) {
                if (item.getPickNumber() == null) {
                    item.setPickNumber(0L);
                }
                // Only lines with a non-negative deal price and no ticket id count toward the pick
                // total and the picked list.
                if (item.getDealPrice() >= 0L && StringUtils.isNullOrEmpty(item.getTicketId())) {
                	// 总提货数量
                    pickNumberSum += item.getPickNumber();
					// Lines of the same goods collapse into the first one seen, summing sales and
					// pick numbers. For example, two lines of one goods with pick 2 and 3 become
					// one entry with pick 5.
					GoodsSalesDetail detail = goodsPickedList.stream().filter(pickedItem ->
							pickedItem.getGoodsId().equals(item.getGoodsId())
					).findFirst().orElse(null);
					
					if (detail == null) {
						goodsPickedList.add(item);
					} else {
						detail.setSalesNumber(detail.getSalesNumber() + item.getSalesNumber());
						detail.setPickNumber(detail.getPickNumber() + item.getPickNumber());
					}
                }
            }

			// Goods whose summed pick number is 0 are dropped from the picked list. pickNumberSum
			// is unaffected, since they add 0.
			goodsPickedList = goodsPickedList.stream().filter(item -> item.getPickNumber() > 0L).collect(Collectors.toList());

			preSalesOrder.setPickNumberSum(pickNumberSum);
            preSalesOrder.setGoodsPickedList(goodsPickedList);
			goodsSalesDetailList.forEach(it -> {
				// The ticket JSON is parsed into objects and then cleared so it is not sent twice.
				if(!StringUtils.isNullOrEmpty(it.getTicketPojoListJson())){
					List<GoodsTicketPojo> list  = JSON.parseArray(it.getTicketPojoListJson(),GoodsTicketPojo.class);
					it.setTicketPojoList(list);
					it.setTicketPojoListJson(null);
				}
				it.setRemarks(it.getTmpRemarks());
				// exField6 holds "account;user". For example, "A1;U9" sets account A1 and user U9.
				// A value without ";" sets only the account, and parts after the second are
				// ignored.
				String exField6 = it.getExField6();
				if (!StringUtils.isNullOrEmpty(exField6)) {
					String[] exField6Args = exField6.split(";");
					if (exField6Args.length > 1) {
						it.setDiscountAccountId(exField6Args[0]);
						it.setDiscountUserId(exField6Args[1]);
					} else {
						it.setDiscountAccountId(exField6Args[0]);
					}
				}
			});
			preSalesOrder.setSuperInstanceId(preSalesOrder.getExField7());
			// 查询预售单出单时不需要获取会员可用预存
			preSalesOrder.setShowCurrentDeposit(false);
			// 判断特价单品处理
			goodsSalesDetailList = GoodsBaseUtils.convertSpecialSalesDetailPirce(conn, goodsSalesDetailList);

			// 查询预售单促销关联信息
			List<GoodsPromotionRelationPojo> goodsPromotionRelationList = queryPreSalesOrderPromotionBySalesId(preGoodsSalesId, mySqlConn);

			Map<String, List<GoodsSalesDetailExtend>> salesGoodsDetailExtendListData = new HashMap<>();
			if(!goodsSalesDetailList.isEmpty()){
				// 查询商品预售其他信息
				List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetailExtend.class,
						"preSalesOrderDetailExtend.queryBySalesId", new Object[] { preGoodsSalesId });
				if(!goodsSalesDetailExtendList.isEmpty()){
					// Extension rows are grouped and returned by goods id.
					Map<String, List<GoodsSalesDetailExtend>> collect = goodsSalesDetailExtendList.stream().collect(Collectors.groupingBy(GoodsSalesDetailExtend::getGoodsId));
					if(!collect.isEmpty()){
						for (Map.Entry<String, List<GoodsSalesDetailExtend>> entry : collect.entrySet()) {
								//设置拓展信息金碟码信息
							GoodsBottomCodeUtils.setBottomCodeByDetail(entry);
							entry.getValue().forEach(v->{
								//srm二维码的设置inputCode和newSeriesNumber
								if ("1".equals(v.getUseSrmFlag())){
									v.setInputCode(v.getSecurityCode());
									v.setNewSeriesNumber(v.getSecurityCode());
								}
							});
						}
						salesGoodsDetailExtendListData.putAll(collect);
					}
				}
				// 推荐导购商品信息.
				List<PreSalesOrderDetailExtendInfo> extendInfoList = DataBaseHelper.queryAll(mySqlConn, PreSalesOrderDetailExtendInfo.class,
						"preSalesOrderDetailExtendInfo.queryRecommendedGuideId", new Object[] { preGoodsSalesId });

				if(!extendInfoList.isEmpty()){
					for (GoodsSalesDetail goodsSalesDetail : goodsSalesDetailList) {
						for (PreSalesOrderDetailExtendInfo extendInfo : extendInfoList) {
							// The first extension info matching the detail id wins.
							if (goodsSalesDetail.getId().equals(extendInfo.getSalesDetailId())) {
								goodsSalesDetail.setRecommendedGuideId(extendInfo.getExField5());
								goodsSalesDetail.setRecommendedGuideNo(extendInfo.getRecommendedGuideNo());
								goodsSalesDetail.setRecommendedGuideName(extendInfo.getRecommendedGuideName());
								goodsSalesDetail.setRecommendedGuideOfficeId(extendInfo.getExField6());
								break;
							}
						}
					}
				}
			}



			Map<String, List<GoodsSalesItemPojo>> mapPromotionGift = new HashMap<String, List<GoodsSalesItemPojo>>();
			String memberId = preSalesOrder.getMemberId();
            if(CollectionUtils.isNotEmpty(goodsSalesDetailList)){
                List<String> goodsIdList = goodsSalesDetailList.stream().map(p -> p.getGoodsId()).collect(Collectors.toList());
                // The shared goods map is replaced on each query and is read by the rule
                // evaluation below.
                goodsBaseMap = GoodsBaseUtils.getGoodsBaseInfoMapByGoodsIdList(goodsIdList);
            }
			for (GoodsSalesDetail goodsSalesDetail : goodsSalesDetailList) {
				// 将备注信息置空
				goodsSalesDetail.setRemarks(null);
				goodsSalesDetail.setTmpRemarks(null);
				GoodsBottomCodeUtils.setBottomCodeByDetail(goodsSalesDetail);
				// Gifts are recomputed only for lines flagged "1" that have a promotion id. A
				// promotion that cannot be found skips the line.
				if ("1".equals(goodsSalesDetail.getIspromotion())
						&& !StringUtils.isNullOrEmpty(goodsSalesDetail.getInPromotionId())) {
					// 重新根据促销id去获取赠品信息
					GoodsPromotionDetail proDetail = GoodsSalesController.getPromotionDetail(goodsSalesDetail.getInPromotionId());
					if(null==proDetail) {
						continue;
					}
					if (!StringUtils.isNullOrEmpty(proDetail.getRulesId())) {
						// rulesId, number and promotionPrice are comma-separated lists read
						// position by position.
						String[] ruleIds = proDetail.getRulesId().split("\\,");
						String[] amount = proDetail.getNumber().split("\\,");
						String[] promotionPrice = proDetail.getPromotionPrice().split("\\,");
						// 获取该促销策略商品购买价格
						Map<String, String> rulePromotionPrices = GoodsSalesController.getGoodsPromotionPrice(ruleIds,
								promotionPrice);
						// 获取该促销策略购买数量
						GoodsSalesController.getGoodsAmount(ruleIds, amount);

						// 计算出的策略赠品
						List<GoodsSalesItemPojo> ruleGifts = new ArrayList<GoodsSalesItemPojo>();

						// 商品
						String json = JSON.toJSONString(goodsSalesDetail);
						// JSON round trip turns the sales detail into the item type the rule
						// evaluation expects.
						GoodsSalesItemPojo itemPojo = JSON.parseObject(json, GoodsSalesItemPojo.class);
						// 判断促销策略是否满足提示
						for (String ruleId : ruleIds) {
							// 根据规则获取赠品信息
							List<GoodsBase> ruleGiftsTemp = GoodsSalesController.getPromotionDetailGoods(ruleId);
							// 如果促销策略规则没有去查询保存的表达式计算
							if (CommonUtils.isEmptyForList(ruleGiftsTemp)) {
								// A rule with no configured gift goods is evaluated as an
								// expression. When it holds, the line's own goods is loaded as the
								// gift through a single placeholder.
								boolean flag = GoodsSalesController.excutePromotionRule(memberId,itemPojo , ruleId,goodsBaseMap);
								if (flag) {
									String sql = DataBaseHelper.getSql("query.goodsInfo.byIds");
									sql = sql.replace("{0}", "?");
									ruleGiftsTemp = DataBaseHelper.queryAll(conn, GoodsBase.class, sql,new Object[] { goodsSalesDetail.getGoodsId() });
								}
							}
							// 将计算的赠品信息设置
							if (!ruleGiftsTemp.isEmpty()) {
								for (GoodsBase goodsInfo : ruleGiftsTemp) {
									// Only gift goods equal to this line's goods are kept. The
									// gift quantity is the line's sales number.
									if (goodsInfo.getId().equals(goodsSalesDetail.getGoodsId())) {

										GoodsSalesItemPojo goodsItem = GoodsSalesController.setGiftItem(goodsInfo,
												goodsSalesDetail.getSalesNumber().intValue(), true);
										if (null != rulePromotionPrices.get(ruleId)) {
											Long price = SybUtil.stringToLong(rulePromotionPrices.get(ruleId));
											// 处理折扣情况
											boolean giftDisFlag = GoodsSalesController.getGiftDisFlag(proDetail.getFunctions());
											if (giftDisFlag) {
												// In discount mode the rule price is a rate where
												// 10000 means 100%. For example, 8500 on a sales
												// price of 2000 gives 0.85 × 2000 = 1700.
												// setScale(0) has no rounding mode, so a product
												// with a fractional part throws ArithmeticException,
												// which the outer catch turns into a failed query.
												BigDecimal disValue = new BigDecimal(price).divide(new BigDecimal(10000));
												BigDecimal dealPrice = disValue.multiply(new BigDecimal(goodsItem.getSalesPrice())).setScale(0);
												goodsItem.setDealPrice(dealPrice.longValue());
											} else {
												goodsItem.setDealPrice(price);
											}
											goodsItem.setTotalPrice(goodsItem.getDealPrice() * goodsItem.getSalesNumber());

										}
										ruleGifts.add(goodsItem);
									}
								}
							}
							// 如果该规则下已经查询过赠品，则跳出
							if (CommonUtils.isNotEmptyForList(ruleGifts)) {
								break;
							}
						}

						// 如果赠品信息不为空，设置入组合促销赠品缓存
						if(null!= ruleGifts && ruleGifts.size()>0) {
							// Gifts accumulate per promotion id, so several lines in the same
							// promotion append to one list.
							if(!mapPromotionGift.containsKey(goodsSalesDetail.getInPromotionId())) {
								mapPromotionGift.put(goodsSalesDetail.getInPromotionId(), ruleGifts);
							} else {
								List<GoodsSalesItemPojo> oriRuleGifts = new ArrayList<GoodsSalesItemPojo>();
								oriRuleGifts = mapPromotionGift.get(goodsSalesDetail.getInPromotionId());
								oriRuleGifts.addAll(ruleGifts);
								mapPromotionGift.put(goodsSalesDetail.getInPromotionId(), oriRuleGifts);
							}
						}
					} else {
						// Type "17" without rule ids takes its gifts from the promotion's
						// comma-separated goods list instead.
						if ("17".equals(proDetail.getPromotionType()) && !StringUtils.isNullOrEmpty(proDetail.getGoodsId())) {
							List<GoodsSalesItemPojo> ruleGifts = new ArrayList<GoodsSalesItemPojo>();
							String[] goods = proDetail.getGoodsId().split("\\,");
							proDetail.getNumber().split("\\,");
							String[] promotionPrices = proDetail.getPromotionPrice().split("\\,");
							// 获取该促销策略商品购买价格
							Map<String, String> goodsPromotionPrices = GoodsSalesController.getGoodsPromotionPrice(goods,
									promotionPrices);

							// Duplicate goods ids are removed so each id gets exactly one
							// placeholder in the query.
							Object[] distinctGoods = Arrays.stream(goods).distinct().toArray();
							// 获取赠品信息
							String sql = DataBaseHelper.getSql("query.goodsInfo.byIds");
							sql = sql.replace("{0}", placeholders(distinctGoods.length));
							List<GoodsBase> goodsInfoList = DataBaseHelper.queryAll(conn, GoodsBase.class, sql,
									distinctGoods);
							for (GoodsBase goodsInfo : goodsInfoList) {
								if (goodsInfo.getId().equals(goodsSalesDetail.getGoodsId())) {
									GoodsSalesItemPojo goodsItem = GoodsSalesController.setGiftItem(goodsInfo,
											goodsSalesDetail.getSalesNumber().intValue(), true);
									// Goods with no configured promotion price are given a deal
									// price of 0.
									Long promotionPrice = 0L;
									if (!StringUtils.isNullOrEmpty(goodsPromotionPrices.get(goodsInfo.getId()))) {
										promotionPrice = SybUtil
												.stringToLong(goodsPromotionPrices.get(goodsInfo.getId()));
									}
									goodsItem.setDealPrice(promotionPrice);
									goodsItem.setTotalPrice(goodsItem.getDealPrice() * goodsItem.getSalesNumber());
									ruleGifts.add(goodsItem);
								}
							}
							if (CommonUtils.isNotEmptyForList(ruleGifts)) {
								if (!mapPromotionGift.containsKey(goodsSalesDetail.getInPromotionId())) {
									mapPromotionGift.put(goodsSalesDetail.getInPromotionId(), ruleGifts);
								} else {
									List<GoodsSalesItemPojo> oriRuleGifts = new ArrayList<GoodsSalesItemPojo>();
									oriRuleGifts = mapPromotionGift.get(goodsSalesDetail.getInPromotionId());
									oriRuleGifts.addAll(ruleGifts);
									mapPromotionGift.put(goodsSalesDetail.getInPromotionId(), oriRuleGifts);
								}
							}
						}
					}
				}
			}
			// 查询促销赠送账户信息.
			List<GoodsSalesPromotionAcctBook> promotionAcctBookList
					= sendAcctBookByPrePromotion(mySqlConn, goodsPromotionRelationList);

			preSalesOrder.setPromotionAcctBookList(promotionAcctBookList);
			// 同类账户赠送进行合并展示
			if (CommonUtils.isNotEmptyForList(promotionAcctBookList)) {
				// Display list with one entry per account book id and summed gift amounts. For
				// example, two entries of book 5 with 100 and 50 show as one entry of 150. Entries
				// are new objects, so the raw list on the order keeps its amounts.
				List<GoodsSalesPromotionAcctBook> showPromotionAcctBookList = new ArrayList<>();
				for (GoodsSalesPromotionAcctBook acctBook : promotionAcctBookList) {
					// Set before merging so the first entry for book "1" carries entity type "ms"
					// into the display list.
					if ("1".equals(acctBook.getAcctBookId())) {
						acctBook.setEntityType("ms");
					}
					boolean hasAcctBook = false;
					if (CommonUtils.isNotEmptyForList(showPromotionAcctBookList)) {
						for (GoodsSalesPromotionAcctBook showAcctBook : showPromotionAcctBookList) {
							if (showAcctBook.getAcctBookId().equals(acctBook.getAcctBookId())) {
								showAcctBook.setGiftAmount(showAcctBook.getGiftAmount() + acctBook.getGiftAmount());
								hasAcctBook = true;
								break;
							}
						}
					}
					if (!hasAcctBook) {
						GoodsSalesPromotionAcctBook showAcctBook = new GoodsSalesPromotionAcctBook();
						showAcctBook.setGiftAmount(acctBook.getGiftAmount());
						showAcctBook.setName(acctBook.getName());
						showAcctBook.setEntityType(acctBook.getEntityType());
						showAcctBook.setAcctBookId(acctBook.getAcctBookId());
						showAcctBook.setAcctDefId(acctBook.getAcctDefId());
						showAcctBook.setMemberId(acctBook.getMemberId());
						showPromotionAcctBookList.add(showAcctBook);
					}
				}
				map.put("showPromotionAcctBookList", showPromotionAcctBookList);
			}

			map.put("mapPromotionGift", mapPromotionGift);
			// 商品明细其他信息
			map.put("salesGoodsDetailExtendListData", salesGoodsDetailExtendListData);
			map.put("goodssalesDetail", goodsSalesDetailList);
			// 卡券与商品关系
			if (!StringUtils.isNullOrEmpty(preSalesOrder.getGoodsTicketRelationList())) {
				Map<String, List<GoodsSalesItemPojo>> goodsTicketRelsMap = JSON
						.parseObject(preSalesOrder.getGoodsTicketRelationList(), Map.class);
				map.put("gTicketRelations", goodsTicketRelsMap);
			}
			// Cleared after parsing so the relation string is not serialised a second time inside
			// "goodssales".
			preSalesOrder.setGoodsTicketRelationList(null);
			// 商品预售单信息
			map.put("goodssales", preSalesOrder);
			Map<String, GoodsTicketClassify> tickClassMap = new HashMap<>();
			if (null != goodsPromotionRelationList && !goodsPromotionRelationList.isEmpty()) {
				// 添加提示信息
				for (GoodsPromotionRelationPojo rela : goodsPromotionRelationList) {
					// 促销信息
					if (!StringUtils.isNullOrEmpty(rela.getPromotionId())) {
						GoodsPromotionBase base = GoodsPromotionBaseService.getPromotionBase(conn,
								rela.getPromotionId());
						if (base != null) {
							// Flags an expired promotion when its end date has passed or its
							// status is not "checked".
							if (base.getEndDate().before(Global.getCurrentDateTime())
									|| !"checked".equals(base.getStatus())) {
								map.put("promotionExpired", true);
							}
							// 会员消费次数校验提示信息
							if (!StringUtils.isNullOrEmpty(base.getRuleId())) {
								String[] ruleIdList = base.getRuleId().split("\\,");
								for (String ruleId : ruleIdList) {
									// 从全局变量中取表达式
									String exprContent = Global.getExpRule(ruleId);
									if (null == exprContent) {
										Object column = DataBaseHelper.queryOneColumn(conn, "GetExprContent.query",
												new Object[] { ruleId });
										exprContent = GoodsPromotionBaseService.clobToString(column);
										if (!StringUtils.isNullOrEmpty(exprContent)) {
											Global.putExpRule(ruleId, exprContent);
										}
									}
									if (!StringUtils.isNullOrEmpty(exprContent)
											&& exprContent.contains("memberConsumeCnt")) {
										map.put("promotion_member_consume_cnt", true);
									}
									if (!StringUtils.isNullOrEmpty(exprContent)
											&& exprContent.contains("_BrandNewCust") && !StringUtils.isNullOrEmpty(memberId)) {
										try {
											// Reset the brand-new-customer context before
											// evaluating. The flag is set unless the result is
											// "PPXK". Failures are only logged.
											Global.putContex("BrandNewCust", null);
											Map<String, Object> InParamMap = new HashMap<>();
											// 判断是否品牌新客
											PromotionUtils.executeBrandNewCustFunD(InParamMap, base.getRuleId(), goodsSalesDetailList, memberId);
											if(!InParamMap.containsKey("_BrandNewCust") || !"PPXK".equals(InParamMap.get("_BrandNewCust"))){
												map.put("promotion_brand_new_cust", true);
											}
										} catch(Exception e) {
											LOG.error("判断品牌新客失败。", e);
										}
									}
								}
							}

							// 取会员与促销关系，判断是否已经达到限制条件
							int limitNum = base.getLimitNum();
							if (limitNum > 0 && null != preSalesOrder.getMemberId()) {
								List<GoodsSalesPromotion> list = GoodsSalesController
										.querySalesPromotionList(preSalesOrder.getMemberId(), base.getId(), preSalesOrder.getId());
								if (null != list && !list.isEmpty()) {
									// 去重
									Map<String, String> mapNum = new HashMap<>();
									for (GoodsSalesPromotion item : list) {
										mapNum.put(item.getSalesId(), item.getPromotionId());
									}
									if (mapNum.size() >= limitNum) {
										map.put("promotion_member_consume_cnt_num", true);
									}
								}
							}
						}
					}

					// 计数信息
					if ("S".equals(rela.getIsSettle()) && 0 != rela.getSendNum()) {
						try {
							GoodsTicketRel tcketRel = new GoodsTicketRel();
							tcketRel.setPromotionId(rela.getPromotionId());
							tcketRel.setTicketType("S");
							if (null == mySqlConn) {
								mySqlConn = DataBaseHelper.getMysqlConn();
							}
							// 判断奖品的计数数量
							List<GoodsTicketRel> tcketRelInfos = GoodsTicketService.queryTicketRel(mySqlConn, tcketRel);
							if (null != tcketRelInfos && !tcketRelInfos.isEmpty()) {
								int dbNum = 1;
								int ticketNum = 0;
								// 卡券数量
								for (GoodsTicketRel rel : tcketRelInfos) {
									if ("P".equals(rel.getPackageOrTicket())) {
										List<GoodsTicketRel> ticketList = GoodsTicketService.queryPackageTicketRDetailCache(mySqlConn, rel.getTicketClassId());
										// A package counts as the sum of its ticket numbers times
										// the relation number. For example, a package of 2 + 1
										// tickets with relation number 2 adds 6.
										int packageTicketNum = ticketList.stream().mapToInt(GoodsTicketRel::getNumber).sum();
										ticketNum += packageTicketNum * rel.getNumber();
									} else {
										ticketNum += rel.getNumber();
									}
								}
								// 计数次数
								dbNum = rela.getSendNum() / ticketNum;
								if (dbNum < 1) {
									dbNum = 1;
								}
								rela.setDbSendNum(dbNum);

								// 计算商品订单优惠券(循环处理)
								for (GoodsTicketRel rel : tcketRelInfos) {
									if (null != rel.getTicketClassId()) { // 卡劵
										if ("P".equals(rel.getPackageOrTicket())) {
											GoodsTicketPackage goodsTicketPackage = GoodsTicketService.queryTicketPackageInfoByIdCache(
													mySqlConn, rel.getTicketClassId());
											if (null != goodsTicketPackage && "1".equals(goodsTicketPackage.getStatus())) {
												// 卡卷校验是否有效
												boolean allEffFlg = true;

												List<GoodsTicketClassify> ticketClassifyList = new ArrayList<>();

												// 查询计算包下券
												List<GoodsTicketRel> ticketList
														= GoodsTicketService.queryPackageTicketRDetailCache(mySqlConn, rel.getTicketClassId());
												for (GoodsTicketRel ticketItem : ticketList) {
													GoodsTicketClassify ticketClassInfo
															= GoodsTicketService.queryTicketClassInfoByIdCache(mySqlConn, ticketItem.getTicketClassId());
													// One unchecked or expired ticket invalidates the
													// whole package. Its collected tickets are discarded
													// and "promotionTicketPackageCouponExpired" is set
													// instead.
													if (!"checked".equals(ticketClassInfo.getStatus())) {
														allEffFlg = false;
														break;
													}
													// 判断卡劵有效期
													if (!"aftershopping".equals(ticketClassInfo.getEffMode())
															&& null != ticketItem.getEndTime()
															&& ticketItem.getEndTime().before(Global.getCurrentDateTime())) {
														allEffFlg = false;
														break;
													}
													// 发放数量
													ticketClassInfo.setSendedNum(ticketItem.getNumber() * rel.getNumber() * dbNum);
													// 判断卡劵金额模式
													if ("1".equals(ticketClassInfo.getMoneyMode())) {
														if (null != rela.getDealPrice()) {
															ticketClassInfo.setMoney(rela.getDealPrice().toString());
														}
														if (null != rela.getOriMoney()) {
															ticketClassInfo.setOriMoney(rela.getOriMoney().toString());
														}
													}
													ticketClassifyList.add(ticketClassInfo);
												}
												// 如果券包下的每一个促销券都有效则将优惠券信息放入促销券状态列表里
												if (allEffFlg) {
													long exitTicketNum = 0;
													for (GoodsTicketClassify ticketClassInfo : ticketClassifyList) {
														// 同类卡券类型判断
														String classId = CommonUtils.getClassId(ticketClassInfo);
														if (tickClassMap.get(ticketClassInfo.getId()) != null) {
															GoodsTicketClassify classInfo = tickClassMap.get(ticketClassInfo.getId());
															exitTicketNum = classInfo.getSendedNum();
															Long sumTicketNum = exitTicketNum + ticketClassInfo.getSendedNum();
															classInfo.setSendedNum(sumTicketNum.intValue());
															tickClassMap.put(classId, classInfo);
														} else {
															tickClassMap.put(classId, ticketClassInfo);
														}
													}
												} else {
													map.put("promotionTicketPackageCouponExpired", true);
												}
											} else {
												map.put("promotionTicketPackageExpired", true);
											}
										} else {
											long exitTicketNum = 0;
											// 同类卡券类型判断
											if (tickClassMap.get(rel.getTicketClassId()) != null) {
												GoodsTicketClassify classInfo = tickClassMap.get(rel.getTicketClassId());
												exitTicketNum = classInfo.getSendedNum();
												Long sumTicketNum = exitTicketNum + dbNum * rel.getNumber();
												classInfo.setSendedNum(sumTicketNum.intValue());
												tickClassMap.put(rel.getTicketClassId(), classInfo);
											} else {
												GoodsTicketClassify ticketClassInfo = GoodsTicketService
														.queryTicketClassInfoByIdCache(mySqlConn, rel.getTicketClassId());
												// An unchecked single ticket class is skipped
												// silently, with no expiry flag, unlike packages.
												if (!"checked".equals(ticketClassInfo.getStatus())) {
													continue;
												}
												ticketClassInfo.setSendedNum(dbNum * rel.getNumber());

												// 判断卡劵金额模式，当为1时，将金额设置进入
												if ("1".equals(ticketClassInfo.getMoneyMode())) {
													if (null != rela.getDealPrice()) {
														ticketClassInfo.setMoney(rela.getDealPrice().toString());
													}
													if (null != rela.getOriMoney()) {
														ticketClassInfo.setOriMoney(rela.getOriMoney().toString());
													}
												}

												String classId = CommonUtils.getClassId(ticketClassInfo);
												if (tickClassMap.get(classId) != null) {
													GoodsTicketClassify classInfo = tickClassMap.get(ticketClassInfo.getId());
													exitTicketNum = classInfo.getSendedNum();
													Long sumTicketNum = exitTicketNum + ticketClassInfo.getSendedNum();
													classInfo.setSendedNum(sumTicketNum.intValue());
													tickClassMap.put(classId, classInfo);
												} else {
													tickClassMap.put(classId, ticketClassInfo);
												}
											}
										}
									}
								}
							}
						} catch (SQLException e) {
							LOG.error("处理发券信息失败！", e);
						}
					}
				}
			}

			//获取促销关联信息，判断使用次数是否达到实际提示
			if(CommonUtils.isNotEmptyForList(goodsPromotionRelationList)){
				List<String> collect = goodsPromotionRelationList.stream().map(GoodsPromotionRelationPojo::getPromotionId).filter(Objects::nonNull).distinct().collect(Collectors.toList());
				try{
					GoodsSalesController.checkedPromUseLimit(collect, preSalesOrder.getId());
					//查询展示类促销信息
					List<PromotionSelectPojo> promotionShowList = GoodsSalesController.selectPreGoodsSalesPromotion(conn,collect);
					if(CommonUtils.isNotEmptyForList(promotionShowList)){
						map.put("promotionshowList", promotionShowList);
					}
				}catch (RuntimeException  e){
					LOG.error("商品预售出单失败：{}",e.getMessage());
					map.put("checkUsePromLimit", true);
				}
			}
			List<GoodsPromotionRelationPojo> gpRelations = new ArrayList<>();
			if (CommonUtils.isNotEmptyForList(goodsPromotionRelationList)) {
				// Deep copy taken after dbSendNum was set, so later changes to the relation list,
				// such as by filterPacketTicket, do not reach "gpRelations".
				gpRelations = (List<GoodsPromotionRelationPojo>) PosUtils.deepClone(goodsPromotionRelationList);
			}
			// 促销关联信息
			map.put("gpRelations", gpRelations);


			// 促销券状态列表
			if (!tickClassMap.isEmpty()) {
				map.put("tickClassMap", tickClassMap);
			}

			// 券使用次数验证
			if (!StringUtils.isNullOrEmpty(preSalesOrder.getMemberId())) {
				// 查询卡券类型信息
				List<Object> ticketIdList = new ArrayList<>();
				for (GoodsSalesDetail salesDetailItem : goodsSalesDetailList) {
					if (!StringUtils.isNullOrEmpty(salesDetailItem.getTicketId())) {
						ticketIdList.add(salesDetailItem.getTicketId());
					}
				}
				if (!ticketIdList.isEmpty()) {
					String ticketIds = "(" + placeholders(ticketIdList.size()) + ")";
					String sql = DataBaseHelper.getSql("GoodsTicketClass.ticketId.queryList");
					sql = sql.replace("{0}", ticketIds);
					if (null == mySqlConn) {
						mySqlConn = DataBaseHelper.getMysqlConn();
					}
					List<GoodsTicketClassify> goodsTicketClassUses = DataBaseHelper.queryAll(mySqlConn,
							GoodsTicketClassify.class, sql, ticketIdList.toArray());
					if (goodsTicketClassUses != null && !goodsTicketClassUses.isEmpty()) {
						// -1 marks "not yet queried". The member's sale count is fetched at most
						// once, and only when some ticket has a positive shop-number limit.
						long shoppingTimes = -1;
						for (GoodsTicketClassify ticketClassify : goodsTicketClassUses) {
							if (ticketClassify.getAstrictShopNum() <= 0) {
								continue;
							}
							// 查询会员消费次数
							if (shoppingTimes == -1) {
								shoppingTimes = (long) DataBaseHelper.queryOneColumn(mySqlConn,
										"goodsSalesNum.member.query", new Object[] { preSalesOrder.getMemberId() });
							}
							// 会员消费次数加当前次数不等于卡券限制的消费次数时提示不满足
							if (shoppingTimes >= 0 && shoppingTimes + 1 != ticketClassify.getAstrictShopNum()) {
								map.put("ticketCheckedNot", true);
								break;
							}
						}
					}
				}
			}
			
			filterPacketTicket(goodsPromotionRelationList, map);
			
			// Clear the member info kept in the global context before returning.
			Global.putContex("MEMBERINFO", null);

			return JSON.toJSONString(JsonResultFactory.success("查询商品预售详情成功", map));
		} catch (Exception e) {
			LOG.error("查询商品预售详情失败：", e);
			return JSON.toJSONString(JsonResultFactory.error("查询商品预售详情失败"));
		} finally {
			// Both connections are closed on every path, including early returns.
			DataBaseHelper.closeWithoutException(conn);
			DataBaseHelper.closeWithoutException(mySqlConn);
		}

	}

	/**
	 * For example, a count of 3 gives "?,?,?", and a count of 0 gives an empty string.
	 */
	private static String placeholders(int count) {
		return String.join(",", Collections.nCopies(count, "?"));
	}



	/**
	 * 过滤出组合套票的抵现信息
	 * @param goodsPromotionRelationList 优惠关系列表
	 * @param giftInfoMap 赠送信息
	 */
	private static void filterPacketTicket(List<GoodsPromotionRelationPojo> goodsPromotionRelationList, Map<String, Object> giftInfoMap){
		// A null or empty relation list leaves giftInfoMap untouched, so callers cannot rely on
		// either key being present.
		if (CommonUtils.isEmptyForList(goodsPromotionRelationList)) {
		    return;
        }

		// A relation is kept only if its promotion type is "15", its comma-separated functions
		// include both the exact tokens "G" and "7", and it has ticket entries. For example, "G,7"
		// passes but "G7" does not.
		List<GoodsPromotionRelationPojo> combinationPackageRelations = goodsPromotionRelationList.stream()
				//只保留优惠功能不为空
				.filter(it -> !StringUtils.isNullOrEmpty(it.getFunctions()))
				//只保留优惠类别为15
				.filter(it -> "15".equals(it.getPromotionType()))
				//只保留优惠功能同时包含G和7
				.filter(it -> Arrays.asList(it.getFunctions().split(",")).contains("G")
						&& Arrays.asList(it.getFunctions().split(",")).contains("7"))
				//只选取有抵现票种信息
				.filter(it -> CommonUtils.isNotEmptyForList(it.getGoodsTicketClassiList()))
				.collect(Collectors.toList());

		if(CommonUtils.isEmptyForList(combinationPackageRelations)){
			return;
		}

		//按票种合并已发数量
		Map<String, GoodsTicketClassify> combinationTicketPackageMap = combinationPackageRelations.stream().flatMap(it -> it.getGoodsTicketClassiList().stream())
				.collect(Collectors.toMap(GoodsTicketClassify::getId, ticket -> ticket, (existing, added) -> {
					// The sum is written into the first ticket object met for that id, which is
					// the same object held in that relation's ticket list.
					existing.setSendedNum(existing.getSendedNum()+added.getSendedNum());
					return existing;
				}));

		giftInfoMap.put("combinationPackageRelations", combinationPackageRelations);
		giftInfoMap.put("combinationTicketPackageMap", PosUtils.deepClone(combinationTicketPackageMap));
	}

	private static List<GoodsPromotionRelationPojo> queryPreSalesOrderPromotionBySalesId(String salesId, Connection conn) throws SQLException {
		List<GoodsSalesPromotion> goodsSalesPromotionList;
		try {
			goodsSalesPromotionList = DataBaseHelper.queryAll(conn,
					GoodsSalesPromotion.class, "preSalesOrderProm.queryBySalesId", new Object[]{salesId});
			List<GoodsPromotionRelationPojo> goodsPromotionRelationList = new ArrayList<>();
			if (goodsSalesPromotionList == null || goodsSalesPromotionList.size() <= 0) {
				return goodsPromotionRelationList;
			}
			for (GoodsSalesPromotion item : goodsSalesPromotionList) {
				// Rows of type "autoDisProm" never produce a relation.
				if("autoDisProm".equals(item.getType())){
					continue;
				}
				GoodsPromotionRelationPojo pojo = new GoodsPromotionRelationPojo();

				//查询优惠基础数据
				String promotionId = item.getPromotionId();
				// A row with no promotion id still yields a relation, but without functions or
				// promotion type. A promotion id with no base row drops the whole row.
				if (!StringUtils.isNullOrEmpty(promotionId)) {
	            GoodsPromotionBase base = DataBaseHelper.queryOne(conn, GoodsPromotionBase.class, "GoodsPromotionBase.query", new Object[]{item.getPromotionId()});
                    if(null == base){
					continue;
				}
					pojo.setFunctions(base.getFunctions());
					pojo.setPromotionType(base.getPromotionType());

				}
	            pojo.setIndexId(item.getIndexId());
	            //根据salesDetailId获得商品编号
				String dealId = item.getSalesDetailId();
				if (!StringUtils.isNullOrEmpty(dealId)) {
					PreSalesOrderDetail detail = DataBaseHelper.queryOne(conn, PreSalesOrderDetail.class, "preSalesOrderDetailbyid.query", new Object[]{dealId});
					if(null != detail){
						pojo.setGoodsId(detail.getGoodsId());
					}
				}
				pojo.setPromotionId(item.getPromotionId());
				pojo.setIsSettle(item.getSettleFlag());
				pojo.setDealPrice(item.getDealPrice());
				// For settle flags "S" and "C", a non-null sales number supplies the sent count
				// and the sales price supplies the original money. Otherwise only the promotion
				// share flag is copied.
				if("S".equals(item.getSettleFlag()) || "C".equals(item.getSettleFlag())) {
					if(null != item.getSalesNumber()){
						pojo.setSendNum(item.getSalesNumber().intValue());
						if(null !=item.getSalesPrice()){
							pojo.setOriMoney(item.getSalesPrice());
						}
					} else {
						pojo.setIsPromotionShare(item.getPromotionShare());
					}
				}else{
					pojo.setIsPromotionShare(item.getPromotionShare());
				}
				//组套商品优惠关系
				if (!StringUtils.isNullOrEmpty(item.getGoodsPromRels())) {
					Map<String, List<String>> goodsPromMap = JSON.parseObject(item.getGoodsPromRels(), new TypeReference<HashMap<String, List<String>>>() {
					});
					pojo.setGpRelMap(goodsPromMap);
				}
				//品项抵现券
				if (!StringUtils.isNullOrEmpty(item.getGoodsTicketRels())) {
					List<GoodsTicketClassify> classiList = JSON.parseArray(item.getGoodsSendTicketList(),GoodsTicketClassify.class);
					pojo.setGoodsTicketClassiList(classiList);
				}
				goodsPromotionRelationList.add(pojo);
			}

			return goodsPromotionRelationList;
		} catch (SQLException e) {
			throw e;
		}
	}
    private static List<GoodsSalesPromotionAcctBook> sendAcctBookByPrePromotion(Connection mySqlconn,List<GoodsPromotionRelationPojo> gpRelations){
        List<GoodsSalesPromotionAcctBook> promotionAcctBookList = new ArrayList();
		Map<String, List<GoodsPromotionAcctBook>> tipsMap = new HashMap<>();
		 /* 当前登录用户*/
		User currentUser = (User) Global.getContext("currentUser");
        try {
            for (GoodsPromotionRelationPojo relation : gpRelations) {
				//本优惠实际发放的账本数
				int allsendNumOfPromotion = 0;
                // Only relations with settle flag "C" issue account books.
                if(!"C".equals(relation.getIsSettle())){
                	continue;
				}
                String promotionId = relation.getPromotionId();
				if (StringUtils.isNullOrEmpty(promotionId)) {
                    continue;
                }
                List<GoodsPromotionAcctBook> goodsPromotionAcctBooks = DataBaseHelper.queryAll(mySqlconn, GoodsPromotionAcctBook.class, "GoodsPromotionAcctBook.select", new Object[]{promotionId});
                if (CommonUtils.isEmptyForList(goodsPromotionAcctBooks)) {
                    continue;
                }
				//未记录发放数量时取赠送数量
				if (relation.getDbSendNum() == 0 && relation.getSendNum() > 0) {
					relation.setDbSendNum(relation.getSendNum());
				}
				int sendNum = 1;
				if (relation.getDbSendNum() > 0) {
					// The send count multiplies each book's gift amount. For example, a stored
					// count of 3 and a gift amount of 100 give 300.
					sendNum = relation.getDbSendNum() * sendNum;
				}
				for (GoodsPromotionAcctBook item : goodsPromotionAcctBooks) {
					boolean isContinue=false;
					// A blank office mode means the book is not issued. Mode "2" issues it only
					// when the current user's office id is in the comma-separated list, so a
					// missing user or an empty list blocks it. Any other mode issues it to every
					// office.
					if (!StringUtils.isNullOrEmpty(item.getOpenCardOfficeMode())) {
						if ("2".equals(item.getOpenCardOfficeMode())) {
							if (StringUtils.isNullOrEmpty(item.getOpenCardOfficeId())) {
								isContinue=false;
							} else if (null != currentUser) {
								String[] officeIds = item.getOpenCardOfficeId().split(",");
								for (String officeId : officeIds) {
									if (!StringUtils.isNullOrEmpty(officeId) && officeId.equals(currentUser.getOfficeId())) {
										isContinue=true;
										break;
									}
								}
							}
						} else {
							isContinue = true;

						}
					}
					if(isContinue){
						Long giftAmount = item.getGiftAmount() * sendNum;
						GoodsSalesPromotionAcctBook acctBook = new GoodsSalesPromotionAcctBook();
						acctBook.setAcctBookId(item.getAcctBookId());
						acctBook.setGiftAmount(giftAmount);
						acctBook.setName(item.getName());
						acctBook.setPromotionId(promotionId);
						// Account book id "1" always gets entity type "ms" instead of the
						// configured type.
						if ("1".equals(item.getAcctBookId())) {
							acctBook.setEntityType("ms");
						} else {
							acctBook.setEntityType(item.getEntityType());
						}
						allsendNumOfPromotion = allsendNumOfPromotion + 1;
						promotionAcctBookList.add(acctBook);
					}else {
						// Books that are not issued are collected once per account book id under
						// "openList".
						List<GoodsPromotionAcctBook> openList = tipsMap.get("openList");
						if (CommonUtils.isNotEmptyForList(openList)) {
							boolean isExists = false;
							for (GoodsPromotionAcctBook openAcctBook : openList) {
								if (openAcctBook.getAcctBookId().equals(item.getAcctBookId())) {
									isExists = true;
									break;
								}
							}
							if (!isExists) {
								openList.add(item);
							}
						}else{
							openList=new ArrayList<>();
							openList.add(item);
							tipsMap.put("openList", openList);
						}

					}
                }

				// The relation's send count is replaced by the number of books issued, not by the
				// quantity multiplier.
				relation.setSendNum(allsendNumOfPromotion);
            }



        } catch (SQLException e) {
            LOG.error("促销赠储值卡失败",e);
        } catch (Exception e) {
            LOG.error("促销赠储值卡失败",e);
        }
		return  promotionAcctBookList;
    }


	/**
	 * 检查商品预售单数据
	 */
	public static String checkPreSalesOrderStatus(String preSalesId) {
		Connection connMysql = null;
		Connection connH2DB = null;
		try {
			if (StringUtils.isNullOrEmpty(preSalesId)) {
				LOG.error("单据号为空，无法查询数据");
				return JSON.toJSONString(JsonResultFactory.error("单据号为空，无法检查预售单数据"));
			}
			connH2DB = DataBaseHelper.getLocalH2DBConn();
			connMysql = DataBaseHelper.getMysqlConn();
			//从MySQL查询预售单
			PreSalesOrder preSalesOrder = DataBaseHelper.queryOne(connMysql, PreSalesOrder.class,
					"preSalesOrder.selectOne", new Object[]{preSalesId});
			//有数据才可以处理
			if (null != preSalesOrder) {
				//已出单则提示刷新数据
				if ("OK".equals(preSalesOrder.getSalesFlag())) {
					return JSON.toJSONString(JsonResultFactory.error("该预售单已出单，请刷新数据"));
				} else if ("CANCEL".equals(preSalesOrder.getSalesFlag())) { //已取消
					return JSON.toJSONString(JsonResultFactory.error("该预售单已取消，请刷新数据"));
				}

				//当前时间须在预售出单时间范围内
				if (preSalesOrder.getSalesStartDate().before(Global.getCurrentDateTime())
						&& preSalesOrder.getSalesEndDate().after(Global.getCurrentDateTime())) {
					Map<String, String> map = new HashMap<>();
					//如果未产生销售单号，则可用
					if (StringUtils.isNullOrEmpty(preSalesOrder.getOrderSalesId())) {
						map.put("orderFlag", "ok");
						return JSON.toJSONString(JsonResultFactory.success("检查商品预售单数据成功", map));
					}

					//查询当前POS机是否有该销售单号
					GoodsSales goodsSales = DataBaseHelper.queryOne(connH2DB, GoodsSales.class, "goodsSalesBySalesNo.queryOne",
							new Object[]{preSalesOrder.getOrderSalesId()});
					if (null != goodsSales) {
						//当前POS机已有该销售单
						map.put("orderFlag", "fail");
						map.put("orderSalesId", preSalesOrder.getOrderSalesId());
						// The setting defaults to "true" when it is not configured.
						String isSalesMenu = Global.getPosProperties("pos.sales.isSalesMenu", "true");
						if ("true".equals(isSalesMenu)) {
							return JSON.toJSONString(JsonResultFactory.success("检查商品预售单数据成功", map));
						} else {
							return JSON.toJSONString(JsonResultFactory.error("此预售单已生成销售单，但支付异常，请联系负责人处理"));
						}
					} else {

						//查出来之后还要判断是否是当前POS机，如果不是则要提示跳转到指定POS机进行操作
						goodsSales = DataBaseHelper.queryOne(connMysql, GoodsSales.class, "goodsSalesBySalesNo.queryOne",
								new Object[]{preSalesOrder.getOrderSalesId()});
						if (null != goodsSales && !Global.getMachineId().equals(goodsSales.getMachineId())) {
							return JSON.toJSONString(JsonResultFactory.error("此预售单已生成销售单，但支付异常，不是当前POS机的销售单，请去["+goodsSales.getMachineId()+"]POS机操作取消或重新支付"));
						}

						return JSON.toJSONString(JsonResultFactory.error("此预售单已生成销售单，但支付异常，请稍后再操作"));
					}
				} else {
					return JSON.toJSONString(JsonResultFactory.error("当前时间不在预售出单时间范围内，不允许结转销售单"));
				}
			} else {
				return JSON.toJSONString(JsonResultFactory.error("找不到该预售单信息"));
			}
		} catch (Exception e) {
			LOG.error("检查商品预售单数据失败：", e);
			return JSON.toJSONString(JsonResultFactory.error("检查商品预售单数据失败"));
		} finally {
			// Both connections are closed on every return path, including the early ones.
			DataBaseHelper.closeWithoutException(connH2DB);
			DataBaseHelper.closeWithoutException(connMysql);
		}
	}



	//商品预售订单退款
	public static String addCancelPreGoods(Connection connH2DB, Connection mySqlConn, PreSalesOrder preSalesOrder, GoodsSales salesInfo) throws Exception {

		// Returns the new refund order id on success; every failure returns a JSON error string
		// instead, or the raw shift-cycle message, so callers must tell the two apart.
		String orderRefundId = "";
		
		// The order rows are written to MySQL, so the refund is refused while offline.
		if (!Global.networkCheck()) {
			return JSON.toJSONString(JsonResultFactory.error("网络异常，请检查网络，商品预售出单需要在联网下提交！"));
        }
		
		//判断日结日期
		String sRet = GoodsShiftCycleUtils.checkShiftCycle(connH2DB);
		if (!sRet.equals("CHECK_SUCCESS")) {
			return sRet;
		}
		
		String refundPayWay = salesInfo.getRefundPayWay();
		if(StringUtils.isNullOrEmpty(refundPayWay)) {
			return JSON.toJSONString(JsonResultFactory.error("商品预售出单退款，请选择退款支付方式！"));
		}
		
        //商品编码
        String goodsCode = Global.getSystemParam("pre.goods.refund.goodscode", "");
       if(StringUtils.isNullOrEmpty(goodsCode)){
        	return JSON.toJSONString(JsonResultFactory.error("系统设置参数【商品预售出单退款虚拟商品编码】未配置"));
        }
       //查询商品信息
       GoodsBase goodsBase = DataBaseHelper.queryOne(connH2DB, GoodsBase.class, "GoodsQueryInfoByCode.query", new Object[]{goodsCode});
       // Looks in local H2 first and falls back to MySQL when the code is not cached.
       if(null == goodsBase) {
    	   goodsBase = DataBaseHelper.queryOne(mySqlConn, GoodsBase.class, "GoodsQueryInfoByCode.query", new Object[]{goodsCode});
       }
       // The refund is booked against the configured placeholder goods, so it must exist in one of
       // the two databases.
       if(null == goodsBase) {
       	return JSON.toJSONString(JsonResultFactory.error("系统设置参数【商品预售出单退款虚拟商品编码】错误，找不到对应商品信息"));
       }
		
        //商品预售退款实际支付金额
		Long realPay = salesInfo.getRealPay() - preSalesOrder.getPayMoney();
		if (salesInfo.getSendHomeFlag()) {
			realPay = realPay + salesInfo.getFreightPrice() - salesInfo.getFreightDiscount();
		}
        User currentUser = (User) Global.getContext("currentUser");
		// Ids come from sequences kept in the local H2 database.
		orderRefundId = SequeneceHelper.getSequenece("SN_SEQ", "PS", connH2DB);
		String date = Global.getCurDateTime();
//		保存订单	插入商品预售归还订单数据
		List<Object> salesArgsList = new ArrayList<>();
		salesArgsList.add(orderRefundId); //id		
		salesArgsList.add(null); //salesNo		
		salesArgsList.add(preSalesOrder.getId()); //preSalesOrderId
		salesArgsList.add(date); //salesDate
		salesArgsList.add(currentUser.getCompanyId()); //companyId		
		salesArgsList.add(currentUser.getOfficeId()); //officeId
		salesArgsList.add("2"); //salesType
		salesArgsList.add(salesInfo.getMemberId()); //memberCardCode
		salesArgsList.add(salesInfo.getSuperMemberId()); //superMemberId
		salesArgsList.add(currentUser.getId());
		// A guide id is written only when pos.shop.container is "false"; both other branches store
		// null.
		if ("true".equals(Global.getPosProperties("pos.identicalPriceGoods.supportDifferentSalesGuid", "false")) && "true".equals(Global.getPosProperties("pos.shop.container", "false"))) {
			salesArgsList.add(null); //salesGuiderId
		}else if ("false".equals(Global.getPosProperties("pos.shop.container", "false"))){
			salesArgsList.add(salesInfo.getGuideId()); //salesGuiderId
		}else {
			salesArgsList.add(null); //salesGuiderId
		}
		salesArgsList.add(Global.getMachineId()); //aipId
		salesArgsList.add(realPay); //totalAmount
		salesArgsList.add(realPay); //payMoney
		salesArgsList.add(0L); //charge
		salesArgsList.add(realPay); //receivable
		salesArgsList.add(0L); //discountRate
		salesArgsList.add(0L); //discountAmount
		salesArgsList.add(Global.getContext("cycleId")); //cycleId
		salesArgsList.add("1");//approveStatus
		salesArgsList.add("1");//salesStatus
		salesArgsList.add("POS");//tradeFrom
		salesArgsList.add("CANCEL");//tradeFromNo
		salesArgsList.add(1L);//version
		salesArgsList.add(null);//revokedOrderId
		salesArgsList.add(null);//shopCode
		salesArgsList.add(null);//shopName
		salesArgsList.add(null);//shopCommission
		salesArgsList.add(null);//provinceCode
		salesArgsList.add(null);//originSales
		salesArgsList.add(null);//distributionType
		salesArgsList.add(null);//cancelReason
		salesArgsList.add(salesInfo.getSuperInstanceId());//superInstanceId
		salesArgsList.add(null);//companyGather
		salesArgsList.add(null);//isConfirmOrderFinished
		salesArgsList.add(salesInfo.getExField10());
		salesArgsList.add(salesInfo.getExField11());
		salesArgsList.add(null);
		salesArgsList.add(null);
		salesArgsList.add(null);
		salesArgsList.add(null);
		salesArgsList.add(null);
		salesArgsList.add(null);
		salesArgsList.add(null);
		salesArgsList.add(null);
		salesArgsList.add(null);
		salesArgsList.add(currentUser.getId());//insertBy
		salesArgsList.add(date);//insertTime
		salesArgsList.add(currentUser.getId());//updateBy
		salesArgsList.add(date);//updateTime
		salesArgsList.add(null);//remarks
		salesArgsList.add("0");//delFlag
		
		//商品预售活动信息
		salesArgsList.add(preSalesOrder.getPreActivityId());
		salesArgsList.add(preSalesOrder.getSalesStartDate());
		salesArgsList.add(preSalesOrder.getSalesEndDate());
		salesArgsList.add(preSalesOrder.getPreStartDate());
		salesArgsList.add(preSalesOrder.getPreEndDate());
		salesArgsList.add(preSalesOrder.getActivityType());

		salesArgsList.add(null);
		salesArgsList.add(date);
		salesArgsList.add(null);
		salesArgsList.add(null);
		salesArgsList.add(null);
		salesArgsList.add(null);
		salesArgsList.add(null);
		salesArgsList.add(null);
		salesArgsList.add("refund");//operateType // 退款 
		salesArgsList.add(null);
		salesArgsList.add(null);
		salesArgsList.add(null);
		salesArgsList.add(null);
		salesArgsList.add(null);
		
		// Logged before the insert so the id is recorded even if the save throws.
		LOG.fatal("商品预售出单退款,id=" + orderRefundId);
		DataBaseHelper.save(mySqlConn, "preSalesOrder.insert", salesArgsList.toArray());
		
//		预售退款 插入商品预售归还详情
		GoodsSalesDetail salesDetail = new GoodsSalesDetail();
		// The detail object is only used to obtain its numbered extra field for the row below.
		CommonUtils.goodsSalesDetailAddSerialNumber(salesDetail,0);
		// Positional arguments for "preSalesOrderDetail.insert"; their order must match its
		// placeholders.
		List<Object> saleDetailsList = new ArrayList<Object>();
		String detailId = SequeneceHelper.getSequenece("SD_SEQ", "D", connH2DB);
		saleDetailsList.add(detailId); // id
		saleDetailsList.add(orderRefundId); // salesId
		saleDetailsList.add(preSalesOrder.getId()); // preSalesOrderId
		saleDetailsList.add(null);
		saleDetailsList.add(salesInfo.getBelongGuiderId()); // belongGuiderId
		saleDetailsList.add(salesInfo.getDevelopGuiderId()); // developGuiderId
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(goodsBase.getBarCode()); // barCode
		saleDetailsList.add(goodsBase.getId()); // goodsId
		// The detail line stores the magnitude as its price, with quantity -1, so the line total
		// keeps the refund's sign; for example, -2200 is stored as 2200 x -1.
		Long dealPrice = Math.abs(realPay);
		saleDetailsList.add(dealPrice);
		saleDetailsList.add(dealPrice);
		saleDetailsList.add(dealPrice);
		saleDetailsList.add(-1L);
		saleDetailsList.add(null);
		// Stays an empty string rather than null when no guide applies.
		String guideId = "";
		if ("false".equals(Global.getPosProperties("pos.shop.container", "false")) && !StringUtils.isNullOrEmpty(salesInfo.getGuideId())) {
			guideId = salesInfo.getGuideId();
		}
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(guideId);
		saleDetailsList.add("1");
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(salesDetail.getExField19());
		saleDetailsList.add(goodsBase.getName());
		saleDetailsList.add(currentUser.getId()); // insertBy
		saleDetailsList.add(date);// insertTime
		saleDetailsList.add(currentUser.getId()); // updateBy
		saleDetailsList.add(date);// updateTime
		saleDetailsList.add(null);// remarks
		saleDetailsList.add("0");// delFlag
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);

		DataBaseHelper.save(mySqlConn, "preSalesOrderDetail.insert", saleDetailsList.toArray());

		//退款 给会员返还余额	
		if("memberpay".equals(refundPayWay)) { 
			Map<String,Object> map =MsMemberUtils.payForMemberCard(connH2DB,mySqlConn, salesInfo.getMemberId(), salesInfo.getMemberNo(), realPay, "B",
					orderRefundId, "memberpay", 0L, null, salesInfo.getGuideId(), null);
			String result = map.get("result").toString();
			if (!result.equals("SUCCESS")) {
				return JSON.toJSONString(JsonResultFactory.error(result));
			}
		}	
        
      //保存商品预售支付信息
        String paySeq = "P" + SnowIdUtils.uniqueLong();
		// Positional arguments for "salesPay.ex_field4.insert"; their order must match its
		// placeholders.
		List<Object> salePayArgsList = new ArrayList<Object>();
		salePayArgsList.add(paySeq); //id
		salePayArgsList.add(orderRefundId); //salesId
		salePayArgsList.add(orderRefundId); //payId
		salePayArgsList.add(refundPayWay); //payType
		salePayArgsList.add("1");//payState
		salePayArgsList.add(realPay);//payValue
		salePayArgsList.add(date); //payTime
		salePayArgsList.add(null); //tag
		salePayArgsList.add(currentUser.getId()); //payGuiderId
		salePayArgsList.add("preGoods"); //offlinePayInfo
		salePayArgsList.add(null); //payAccount
		salePayArgsList.add(salesInfo.getMemberId()); //payMemberId	
		salePayArgsList.add(null); //payCardId
		salePayArgsList.add(salesInfo.getMemberId()); //memberCardId
		salePayArgsList.add(Global.getContext("cycleId")); //cycleId				
		salePayArgsList.add(currentUser.getId());//insertBy
		salePayArgsList.add(date);//insertTime
		salePayArgsList.add(currentUser.getId());//updateBy
		salePayArgsList.add(date);//updateTime
		salePayArgsList.add(null);//remarks
		salePayArgsList.add("0");//delFlag
		// Only member-card refunds fill these two columns, with the amount as text and "0".
		if ("memberpay".equals(refundPayWay)) {
			salePayArgsList.add(realPay + "");
			salePayArgsList.add("0");
		} else {
			salePayArgsList.add(null);
			salePayArgsList.add(null);
		}
		salePayArgsList.add(currentUser.getCompanyId());
		salePayArgsList.add(currentUser.getOfficeId());
		salePayArgsList.add(Global.getMachineId());
		salePayArgsList.add(null);
		// Unlike the order and detail rows, the pay row goes to the local H2 database.
		DataBaseHelper.save(connH2DB, "salesPay.ex_field4.insert", salePayArgsList.toArray());
		return orderRefundId;
	}


    /**
     * 重新发起预售支付
     *
     * @param tranId              请求号，防止重复提交
     * @param salesInfoJson       销售单据
     * @param payWay              支付方式（混合支付时为 JSON）
     * @param combinationPay      是否混合支付
     * @param paySeq              支付流水号
     * @param paySeqInfo2         支付流水信息
     * @param ordertrxid          交易单号
     * @param payId               支付ID
     * @param paramJson           支付参数  (realBalance 实时余额，giftBalance 赠金余额)
     * @param isReturnMemberCard  是否零钱转存
     * @param salesGoodsListJson  商品明细
     * @return 处理结果 JSON
     */
    public static String repeatSettlementPreSales(String tranId, String salesInfoJson, String payWay, Boolean combinationPay,
                                                  String paySeq, String paySeqInfo2, String ordertrxid, String payId, String paramJson,
                                                  String isReturnMemberCard, String salesGoodsListJson) throws SQLException {
        Connection conn = null;
        Connection mySqlConn = null;
        if (null == salesInfoJson || salesInfoJson.isEmpty() || null == payWay || payWay.equals("")) {
            return JSON.toJSONString(JsonResultFactory.error("重新支付参数错误！"));
        }

        try {
            conn = DataBaseHelper.getLocalH2DBConn();
            // The request number is checked before anything is parsed, so resending the same
            // tranId is rejected even after the earlier attempt has finished.
            if (!(Global.checkRequest(conn, tranId))) {
                return JSON.toJSONString(JsonResultFactory.error("重复请求：请不要重复提交，单号已经受理成功", tranId));
            }
            //重新构建 销售单据
            GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
            CommonUtils.salesRemarksReplaceAll(salesInfo);
            Long realPay = salesInfo.getRealPay();
            // For home delivery realPay includes freight minus its discount. The same net freight
            // is taken back out of receivedMoney before the order row is updated.
            if (salesInfo.getSendHomeFlag()) {
                realPay += (salesInfo.getFreightPrice() - salesInfo.getFreightDiscount());
            }

            mySqlConn = DataBaseHelper.getMysqlConn();
            // 商品数据转换
            List<GoodsSalesDetail> salesGoodsDetailList = JSON.parseArray(salesGoodsListJson, GoodsSalesDetail.class);

            if (salesGoodsDetailList.size() <= 0) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
            }

            // 校验促销券使用次数是否达到最大次数
            if (!StringUtils.isNullOrEmpty(salesInfo.getId())) {
                List<GoodsSalesPromotion> promotionList = null;
                try {
                    promotionList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPromotion.class,
                            "preSalesOrderPromotionBySalesId.query", new String[]{salesInfo.getId()});
                    if (CommonUtils.isNotEmptyForList(promotionList)) {
                        // 判断促销券剩余使用次数
                        List<String> collect = promotionList.stream().map(GoodsSalesPromotion::getPromotionId)
                                .filter(Objects::nonNull).distinct().collect(Collectors.toList());
                        GoodsSalesController.checkedPromUseLimit(collect, salesInfo.getId());

                        // 判断当前用户能否使用促销券
                        GoodsSalesController.checkedPromMemberUseLimit(conn, mySqlConn, collect,
                                salesInfo.getMemberId(), salesInfo.getId());
                    }
                } catch (SQLException e) {
                    LOG.error("关闭数据库连接失败：", e);
                    return JSON.toJSONString(JsonResultFactory.error("重新支付失败，".concat(e.getMessage())));
                } catch (RuntimeException e) {
                    LOG.error("重新支付失败：{}", e);
                    return JSON.toJSONString(JsonResultFactory.error("重新支付失败，".concat(e.getMessage())));
                }
            }

            boolean isUseStaticCodePay = false;// 是否使用静态码支付
            long staticCodePayMoney = 0L; //静态码支付金额
            long cashPayMoney = 0L; // 现金转存金额
            Map<String, Object> payWayMap = null;
            //混合支付
            if (combinationPay) {

                //线下其他支付信息
                List<GoodsSalesPayInformationPojo> offOnlinePayOtherInfoList = salesInfo.getOffOnlinePayOtherInfoList();

                //混合结算
                payWayMap = JSON.parseObject(payWay);

                // Keys are checked in the map's iteration order. Once the first online pay way is
                // reached the loop stops, so keys after it get neither the static code nor the
                // third-party information checks.
                for (Object key : payWayMap.keySet()) {
                    String keyStr = (String) key;
                    SysOfficeConfig config = Global.getShopPayTypeData(keyStr);
                    String shopPayType = null;
                    if (null != config) {
                        shopPayType = config.getExt1();
                    }
                    if (null == shopPayType) {
                        return JSON.toJSONString(JsonResultFactory.error("支付方式没有属性没有同步，请尝试重启POS解决！"));
                    }
                    if (shopPayType.equals("online")) { //在线支付
                        // Member card, member credit and card_pay can be combined with online pay
                        // only when pos.combinationPay.cardPayAndOnlinePay.validate is set to
                        // something other than "true". Its default is "true".
                        if (payWayMap.get("memberpay") != null || payWayMap.get("membercredit") != null) {
                            if ("true".equals(Global.getPosProperties("pos.combinationPay.cardPayAndOnlinePay.validate", "true"))) {
                                // 会员卡不能与在线支付组合
                                return JSON.toJSONString(JsonResultFactory.error("会员卡支付不能与在线支付组合支付,请选择其他支付方式"));
                            }
                        }


                        if (payWayMap.get("card_pay") != null) {
                            if ("true".equals(Global.getPosProperties("pos.combinationPay.cardPayAndOnlinePay.validate", "true"))) {
                                // 礼金卡不能与在线支付组合
                                return JSON.toJSONString(JsonResultFactory.error("礼金卡支付不能与在线支付组合支付,请选择其他支付方式"));
                            }
                        }
                        // 遇到在线支付后不再校验其余支付方式
                        break;
                    } else {
                        if (keyStr.equals("static_code_pay")) {
                            long value = SybUtil.stringToLong((String) payWayMap.get(keyStr));
                            staticCodePayMoney = value;
                            isUseStaticCodePay = true; //使用静态码支付
                            // 获取收款单数据
                            List<ReceivePaymentDef> receivePaymentDefList = salesInfo.getReceivePaymentDefList();
                            // When receive payment vouchers are attached, the static code amount
                            // must be positive and match their total use money within tolerance.
                            // Without vouchers, any positive static code amount is rejected.
                            if (CommonUtils.isNotEmptyForList(receivePaymentDefList)) {
                                if (value <= 0) {
                                    return JSON.toJSONString(JsonResultFactory.error("参数有误,静态码支付金额必须大于0"));
                                }
                                long payTotalReceiveMoney = 0L;
                                for (ReceivePaymentDef receivePaymentDef : receivePaymentDefList) {
                                    payTotalReceiveMoney += receivePaymentDef.getUseMoney();
                                }
                                // A difference below 100 units (0.01 yuan at 10000 units per yuan)
                                // is always accepted. Only larger differences consult
                                // static_code_pay_diff, and its default "0" rejects them outright.
                                if (Math.abs(value - payTotalReceiveMoney) >= 100L) {
                                    String itemValue = Global.getPosProperties("static_code_pay_diff", "0");
                                    if ("0".equals(itemValue)) {
                                        return JSON.toJSONString(JsonResultFactory.error("参数有误,选择的收款单此次消费总金额不等于此次静态码支付总额"));
                                    } else {
                                        // static_code_pay_diff is read in yuan and scaled by 10000
                                        // to the unit used for amounts here, so 100 yuan is 10000
                                        // * 100 elsewhere. For example, "0.5" gives a tolerance of
                                        // 5000. A difference of 3000 passes and one of 6000 is
                                        // rejected.
                                        long chaStaticMoney = new BigDecimal(itemValue).multiply(new BigDecimal(10000)).longValue();
                                        if (Math.abs(value - payTotalReceiveMoney) > chaStaticMoney) {
                                            return JSON.toJSONString(JsonResultFactory.error("参数有误,此次选择的收款单[消费总金额]和[静态码支付总额]的差额不在[静态码支付允许的差额" + itemValue + "元]范围内"));
                                        }
                                    }
                                }
                            } else {
                                if (value > 0) {//静态码支付且使用了
                                    return JSON.toJSONString(JsonResultFactory.error("参数有误,静态码支付未选择收款单"));
                                }
                            }

                        }

                        if (CommonUtils.isNotEmptyForList(offOnlinePayOtherInfoList)) {
                            // 只校验第一个与当前支付方式对应的支付信息
                            for (GoodsSalesPayInformationPojo informationPojo : offOnlinePayOtherInfoList) {
                                if (!keyStr.equals(informationPojo.getType())) {
                                    continue;
                                }
                                //防止重复填写
                                Set<String> payInformationSet = new HashSet<>();
                                List<GoodsSalesPayInformation> payList = informationPojo.getPayList();
                                for (GoodsSalesPayInformation information : payList) {
                                    if (null == information.getPayMoney()) {
                                        return JSON.toJSONString(JsonResultFactory.error(config.getItemName() + "支付金额为空，请修改"));
                                    }
                                    if (information.getPayMoney() <= 0) {
                                        return JSON.toJSONString(JsonResultFactory.error(config.getItemName() + "支付金额小于等于0，请修改"));
                                    }
                                    if (StringUtils.isNullOrEmpty(information.getPayInformation())) {
                                        return JSON.toJSONString(JsonResultFactory.error(config.getItemName() + "支付第三方信息为空，请填写"));
                                    }
                                    if (payInformationSet.contains(information.getPayInformation().trim())) {
                                        return JSON.toJSONString(JsonResultFactory.error(config.getItemName() + "支付第三方信息重复"));
                                    }
                                    payInformationSet.add(information.getPayInformation().trim());
                                }
                                break;
                            }
                        }
                    }

                }


            }
            // payMoney is capped at receivedMoney. For pre_goods this allows a partial payment,
            // and the remainder is stored as balance = realPay - payMoney. Other activity types
            // store a null balance.
            if (realPay > salesInfo.getReceivedMoney()) {
                salesInfo.setPayMoney(salesInfo.getReceivedMoney());
            } else {
                salesInfo.setPayMoney(realPay);
            }

            // 商品预售
            if ("pre_goods".equals(salesInfo.getActivityType())) {
                if (salesInfo.getPayMoney() <= 0) {
                    return JSON.toJSONString(JsonResultFactory.error("输入金额有误，支付金额必须大于0！"));
                }
                // For pre_goods, payMoney must be positive and no more than realPay. Other types
                // require receivedMoney >= realPay instead.
                if (salesInfo.getPayMoney() - realPay > 0) {
                    return JSON.toJSONString(JsonResultFactory.error("输入金额有误，支付金额不能大于应付金额！"));
                }

            } else {
                if (salesInfo.getReceivedMoney() - realPay < 0) {
                    return JSON.toJSONString(JsonResultFactory.error("输入金额有误，实付金额必须大于等于应付金额！"));
                }

                //找零金额必须小于100元
                if (salesInfo.getReturnChange() >= 10000 * 100L) {
                    if (!isUseStaticCodePay) { //判断单独是否使用静态码支付
                        return JSON.toJSONString(JsonResultFactory.error("输入金额有误，现金找零必须小于100元"));
                    }
                    // With static code pay that does not exceed realPay there is no excess to
                    // offset the change, so change of 100 yuan or more is rejected.
                    if (staticCodePayMoney <= realPay) {
                        return JSON.toJSONString(JsonResultFactory.error("输入金额有误，现金转存金额必须小于100元"));
                    }
                    if (salesInfo.getReturnChange() - (staticCodePayMoney - realPay) >= 10000 * 100L) {
                        return JSON.toJSONString(JsonResultFactory.error("输入金额有误，现金转存金额必须小于100元"));
                    }
                }

            }

            //单支付
            if (!combinationPay) {
                String shopPayType = Global.getShopPayType(payWay);
                if (shopPayType == null) {
                    return JSON.toJSONString(JsonResultFactory.error("支付方式没有属性没有同步，请尝试重启POS解决！"));
                }
                if ((shopPayType.equals("online"))) {
                    if (paySeq == null || paySeq.equals("")) {
                        return JSON.toJSONString(JsonResultFactory.error("支付流水号不存在！"));
                    }
                }
            }

            PreSalesOrder preSalesOrder = DataBaseHelper.queryOne(mySqlConn, PreSalesOrder.class,
                    "preSalesOrder.selectOne", new Object[]{salesInfo.getId()});
            // Pay status "1" means already paid. Such orders are refused before any old payment
            // data is touched.
            if ((null != preSalesOrder) && "1".equals(preSalesOrder.getPayStatus())) {
                if ("pre_goods".equals(preSalesOrder.getActivityType())) {
                    return JSON.toJSONString(JsonResultFactory.error("该商品预售订单是支付成功状态，请勿重复支付！"));
                } else {
                    return JSON.toJSONString(JsonResultFactory.error("该活动提前享订单是支付成功状态，请勿重复支付！"));
                }
            }
            /**
             * 预售订单重新支付：
             * 1、检验校验
             * 2、删除旧的支付数据，保存新的支付数据
             */
            //校验储值卡余额是否足够
            GoodsBaseUtils.checkMemberPayLimit(conn, mySqlConn, payWay, combinationPay, salesInfo);

            long cashReturnChange;//现金找零
            String curDateTime = Global.getCurDateTime();
            User currentUser = (User) Global.getContext("currentUser");
            // 原来存在 支付数据的情况先删除 重新支付
            LOG.fatal("重新发起预售，删除旧的支付数据：id= " + salesInfo.getId());
            // The old payment rows are deleted only after every check above has passed, so a
            // rejected request leaves the previous payment data in place. Any return after this
            // point skips both commits at the end.
            DataBaseHelper.update(conn, "repeatSalesPay.delete", salesInfo.getId());

            DataBaseHelper.update(mySqlConn, "preSalesOrderPayDetail.delete",
                    currentUser.getId(), curDateTime, salesInfo.getId());

            DataBaseHelper.update(mySqlConn, "preSalesOrderPayInformation.delete",
                    currentUser.getId(), curDateTime, salesInfo.getId());

            // Voucher pay details are deleted only when some exist for this order.
            long serviceCount = (Long) DataBaseHelper.queryOneColumn(mySqlConn, "receivePaymentPayDetail.count", new Object[]{salesInfo.getId()});
            if (serviceCount > 0) {
                DataBaseHelper.update(mySqlConn, "receivePaymentPayDetail.delBySalesId",
                        currentUser.getId(), Global.getCurDateTime(), salesInfo.getId());
            }

            Map<String, Object> paramObject = new HashMap<>();
            // An empty paramJson gives an empty map, so the keys added later always have a target.
            if (StringUtils.isNullOrEmpty(paramJson)) {
                paramObject = new HashMap<>();
            } else {
                paramObject = JSON.parseObject(paramJson);
            }
            //储值卡支付
            if (!combinationPay && "memberpay".equals(payWay)) {
                // A pre_goods order charges only the amount being paid now, while other types
                // charge the full realPay. The returned balances go into paramObject and are
                // serialized into the pay record.
                long amount = realPay;
                if ("pre_goods".equals(preSalesOrder.getActivityType())) {
                    amount = salesInfo.getPayMoney();
                }
                Map<String, Object> map = MsMemberUtils.payForMemberCard(conn, mySqlConn, salesInfo.getMemberId(),
                        salesInfo.getMemberNo(), amount, "3", preSalesOrder.getId(), "memberpay", 0L, null, salesInfo.getGuideId(), null); //储值卡支付
                String result = map.get("result").toString();
                if (!result.equals("SUCCESS")) {
                    return JSON.toJSONString(JsonResultFactory.error(result));
                }
                paramObject.put("realBalance", map.get("realBalance"));
                paramObject.put("giftBalance", map.get("giftBalance"));
            }
            LOG.fatal("重新发起支付预售订单,id=" + salesInfo.getId());
            /*************************生成现金找零+ 转存金额 ***************************/
            if (salesInfo.getReturnMemberMoney() != null) {
                long returnMemberMoney = Math.abs(salesInfo.getReturnMemberMoney().longValue());
                // From here staticCodePayMoney holds only the part of the static code payment
                // above realPay, which is the amount to transfer. Example: realPay 300000, static
                // 500000, returnMemberMoney 250000 gives static 200000 and cashPayMoney 50000.
                if (staticCodePayMoney > realPay) {
                    staticCodePayMoney -= realPay;
                } else {
                    staticCodePayMoney = 0L;
                }
                // The cash part of the transfer is whatever returnMemberMoney the static excess
                // does not cover. It never goes negative.
                if (returnMemberMoney > staticCodePayMoney) {
                    cashPayMoney = returnMemberMoney - staticCodePayMoney;
                } else {
                    cashPayMoney = 0L;
                }
            } else {
                // 选择静态码支付时候，全部抵扣，不进行退回转存操作
                staticCodePayMoney = 0L;
                cashPayMoney = 0L;
            }


            //找零金额累计转存金额，现金金额
            cashReturnChange = cashPayMoney;
            //转存金额
            if (null != salesInfo.getReturnMemberMoney()) {
                cashReturnChange -= Math.abs(salesInfo.getReturnMemberMoney().longValue());
            }
            if (null != salesInfo.getReturnChange()) {
                cashReturnChange += Math.abs(salesInfo.getReturnChange().longValue());
            }


            /*************************************************/
            List<GoodsSalesPayDetail> payDetailList = null;
            // Pay details are built only for non-pre_goods orders. For pre_goods, payDetailList is
            // stored as null.
            if (!"pre_goods".equals(preSalesOrder.getActivityType())) {
                payDetailList = GoodsBaseUtils.calGoodsSalesPayDetail(salesGoodsDetailList, payWay, combinationPay, salesInfo, staticCodePayMoney, cashPayMoney);
            }
            paramObject.put("payDetailList", payDetailList);
            paramObject.put("cashReturnChange", cashReturnChange);
            paramObject.put("staticCodePayTransfer", staticCodePayMoney);

            if (salesInfo.getSendHomeFlag() && (salesInfo.getFreightPrice() - salesInfo.getFreightDiscount() > 0)) {
                paramObject.put("sendHomeFlag", "Y");
            }
            /*-------------------------------------------
              转存金额小于应付金额，直接支付
              转存金额大于应付金额
                  支付金额= 应付金额
                  转存金额= 转存金额 - 应付金额
             -------------------------------------------*/
            List<ReceivePaymentDef> rechargeReceivePaymentDefList = new ArrayList<>();
            List<ReceivePaymentDef> salesReceivePaymentDefList = new ArrayList<>();
            // The receive payment vouchers are split by the transferred static amount. Only the
            // sales part stays on salesInfo for the pay record, and the recharge part is written
            // with the static code transfer record.
            GoodsBaseUtils.splitReceivePaymentDef(staticCodePayMoney, salesInfo, rechargeReceivePaymentDefList, salesReceivePaymentDefList);
            salesInfo.setReceivePaymentDefList(salesReceivePaymentDefList);

            // The sales type passed to the pay record tells a repeated goods presale apart from a
            // repeated activity payment.
            String salesType = "rePreActivity";
            if ("pre_goods".equals(preSalesOrder.getActivityType())) {
                salesType = "rePreGoods";
            }
            // 生成 GOODS_SALES_PAY
            Map<String, Object> goodsSalesPayInfo = GoodsBaseUtils.saveGoodsSalesPayParam(conn, mySqlConn, salesInfo, salesInfo.getId(),
                    combinationPay, payWay, salesType, paySeq, paySeqInfo2, ordertrxid, payId, JSON.toJSONString(paramObject),
                    isReturnMemberCard);

            long receivedMoney = salesInfo.getReceivedMoney();
            if (salesInfo.getSendHomeFlag()) {
                receivedMoney = receivedMoney - salesInfo.getFreightPrice() + salesInfo.getFreightDiscount();
            }

            Long balance = realPay - salesInfo.getPayMoney();
            Long payMoney = salesInfo.getPayMoney();
            if (!"pre_goods".equals(preSalesOrder.getActivityType())) {
                balance = null;
            }

            DataBaseHelper.update(mySqlConn, "repeatPreSalesOrder.update",
                    salesInfo.getRealPay(), receivedMoney, salesInfo.getReturnChange(),
                    salesInfo.getGainsLoss(), payMoney, balance, currentUser.getId(),
                    salesInfo.getRemarks(), salesInfo.getId()
            );

            //更新活动明细表为 支付成功
            DataBaseHelper.update(mySqlConn, "preSalesOrderDetail.update",
                    currentUser.getId(), salesInfo.getId());

            if (!StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
                if (salesInfo.isReturnMemberCard()) {
                    //单据退回会员卡
                    boolean isReturnMemberMoney = false;
                    // A change transfer needs cash or static_code_pay among the pay ways. Any
                    // online pay way in a combination rejects the whole request.
                    if (combinationPay) {
                        //混合支付
                        Map<String, Object> payWayObject = JSON.parseObject(payWay);
                        for (Object key : payWayObject.keySet()) {
                            String keyStr = (String) key;
                            String shopPayType = Global.getShopPayType(keyStr);
                            if (shopPayType == null) {
                                return JSON.toJSONString(JsonResultFactory.error("支付方式没有属性没有同步，请尝试重启POS解决！"));
                            }
                            if (shopPayType.equals("online")) {
                                return JSON.toJSONString(JsonResultFactory.error("在线支付 暂不支持零钱转存!"));
                            }
                            if ("cash".equals(keyStr) || "static_code_pay".equals(keyStr)) {
                                isReturnMemberMoney = true;
                            }
                        }
                    } else {
                        //单独支付
                        if ("cash".equals(payWay)) {
                            isReturnMemberMoney = true;
                        }
                    }

                    if (isReturnMemberMoney) {
                        // 支付流水号与支付方式的对应关系
                        Map<String, String> paySeqWay = (Map<String, String>) goodsSalesPayInfo.get("paySeqWay");
                        if (null == mySqlConn) {
                            mySqlConn = DataBaseHelper.getMysqlConn();
                        }
                        // The insert takes positional arguments. Later set() calls rely on index
                        // 0-2 for the ids, 3 for PAY_WAY, 5 for PAY_MONEY and 24 for exField13.
                        // Adding or removing an element shifts all of them.
                        String paySeqReturn = "P" + SnowIdUtils.uniqueLong();
                        // 零钱转存支付记录
                        List<Object> salePayArgsList = new ArrayList<Object>();
                        salePayArgsList.add(paySeqReturn);//ID
                        salePayArgsList.add(paySeqReturn); //PAY_SEQ
                        salePayArgsList.add(paySeqReturn);//PAY_SEQ_INFO
                        salePayArgsList.add("cash");//PAY_WAY
                        salePayArgsList.add("1");//STATUS
                        salePayArgsList.add(salesInfo.getReturnMemberMoney());//PAY_MONEY
                        salePayArgsList.add(Global.getCurDateTime());//PAY_DATE
                        salePayArgsList.add("");//REMARK
                        salePayArgsList.add(currentUser.getId());//CREATE_BY
                        salePayArgsList.add("recharge");//DELIVERY_TYPE
                        salePayArgsList.add("");//DELIVERY_INFORMATION
                        salePayArgsList.add(salesInfo.getMemberId());//MOBILE
                        salePayArgsList.add(salesInfo.getId());//RELATED_ID
                        salePayArgsList.add(salesInfo.getMemberId());//RELATED_MEMBER
                        salePayArgsList.add(Global.getContext("cycleId"));//CYCLE_ID
                        salePayArgsList.add(currentUser.getId());//CREATED_BY
                        salePayArgsList.add(Global.getCurDateTime());//CREATE_DATE
                        salePayArgsList.add(currentUser.getId());//UPDATED_BY
                        salePayArgsList.add(Global.getCurDateTime());//UPDATED_DATE
                        salePayArgsList.add("预售重新支付零钱转存");//REMARKS
                        salePayArgsList.add("0");//DEL_FLAG
                        salePayArgsList.add(currentUser.getCompanyId());//COMPANY_ID
                        salePayArgsList.add(currentUser.getOfficeId());//OFFICE_ID
                        salePayArgsList.add(Global.getMachineId());//exField12
                        salePayArgsList.add(null);//exField13
                        // A cash transfer record is written only when part of the transfer is not
                        // covered by the static code excess.
                        if (cashPayMoney > 0) {
                            salePayArgsList.set(3, "cash");
                            salePayArgsList.set(5, cashPayMoney);
                            if (salesInfo.getSendHomeFlag() && (salesInfo.getFreightPrice() - salesInfo.getFreightDiscount() > 0)) {
                                for (Map.Entry<String, String> entry : paySeqWay.entrySet()) {
                                    if (entry.getValue().equals("cash")) {
                                        // For home delivery with a positive net freight, exField13
                                        // links the transfer record to the pay sequence of the
                                        // original cash payment, taken from paySeqWay (pay
                                        // sequence to pay way).
                                        salePayArgsList.set(24, entry.getKey());
                                        break;
                                    }
                                }
                            }
                            DataBaseHelper.save(conn, "salesPay.payId.insertWithOfficeInfo", salePayArgsList.toArray());
                            //会员卡扣款
                            String returnMessage = String.valueOf(MsMemberUtils.payForMemberCard(conn, mySqlConn, salesInfo.getMemberId(),
                                    salesInfo.getMemberNo(), -cashPayMoney, "8", paySeqReturn, "cash", 0L, null, salesInfo.getGuideId(), null).get("result")); //零钱转存
                            if (!"SUCCESS".equals(returnMessage)) {
                                throw new Exception(returnMessage);
                            }
                        }

                        //静态码支付
                        if (staticCodePayMoney > 0) {
                            // The static code record reuses the cash record's argument list. It
                            // needs fresh ids, and exField13 is reset so the cash record's link is
                            // not carried over.
                            paySeqReturn = "P" + SnowIdUtils.uniqueLong();
                            salePayArgsList.set(0, paySeqReturn);

                            salePayArgsList.set(1, paySeqReturn);

                            salePayArgsList.set(2, paySeqReturn);
                            salePayArgsList.set(3, "static_code_pay");

                            salePayArgsList.set(5, staticCodePayMoney);
                            salePayArgsList.set(24, null);
                            if (salesInfo.getSendHomeFlag() && (salesInfo.getFreightPrice() - salesInfo.getFreightDiscount() > 0)) {
                                for (Map.Entry<String, String> entry : paySeqWay.entrySet()) {
                                    if (entry.getValue().equals("static_code_pay")) {
                                        salePayArgsList.set(24, entry.getKey());
                                        break;
                                    }
                                }
                            }

                            DataBaseHelper.save(conn, "salesPay.payId.insertWithOfficeInfo", salePayArgsList.toArray());

                            // 转存分类处理付款部分
                            GoodsBaseUtils.insertReceivePaymentDef(mySqlConn, salesInfo, rechargeReceivePaymentDefList, currentUser, paySeqReturn);

                            //会员卡扣款
                            String returnMessage = String.valueOf(MsMemberUtils.payForMemberCard(conn, mySqlConn, salesInfo.getMemberId(),
                                    salesInfo.getMemberNo(), -staticCodePayMoney, "8", paySeqReturn, "static_code_pay", 0L, null, salesInfo.getGuideId(), null).get("result")); //零钱转存
                            if (!"SUCCESS".equals(returnMessage)) {
                                throw new Exception(returnMessage);
                            }
                        }
                    }
                }
            }
            /************************************************** 生成现金找零+ 转存金额 end***********/
            // 添加在线支付赠券
            if (!"pre_goods".equals(preSalesOrder.getActivityType())) {
                // Failures while sending or using tickets are logged and do not stop the payment.
                // A result other than SUCCESS ends the request.
                try {
                    GoodsBaseUtils.dealSendTicketsByOnlinePay(preSalesOrder.getId());

                    //在线支付使用优惠券
                    String result = GoodsBaseUtils.dealUseTicketsByOnelinePayForPreSales(mySqlConn, salesInfo.getId(), salesInfo.getMemberId(), salesGoodsDetailList);
                    if (!"SUCCESS".equals(result)) {
                        return result;
                    }
                } catch (Exception e) {
                    LOG.error("重新支付更新发券状态失败异常", e);
                }
            }

            if (!"pre_goods".equals(preSalesOrder.getActivityType())
                    && "true".equals(Global.getPosProperties("pos.discount.price", "false"))) {
                GoodsBaseUtils.saveGoodsDiscussPriceLog(conn, mySqlConn, salesInfo.getMemberId(),
                        preSalesOrder.getId(), salesGoodsDetailList, curDateTime);
            }

            // Super member ids are refreshed from the member data before the account period check
            // below uses them.
            if (!"pre_goods".equals(preSalesOrder.getActivityType())) {
                //获取会员超级会员信息更新到销售单里面
                MsMemberDef memberDef = MsSuperMemberUtil.getMsSuperMemberInstance(conn, mySqlConn, salesInfo.getMemberId(), salesInfo.getSuperMemberId());
                if (null != memberDef) {
                    salesInfo.setSuperMemberId(memberDef.getExField12());
                    salesInfo.setSuperInstanceId(memberDef.getExField14());
                }
            }
            if (!"pre_goods".equals(preSalesOrder.getActivityType())) {
                //超级会员账期以及余额度计算
                if (!StringUtils.isNullOrEmpty(salesInfo.getSuperMemberId())) {
                    // The super member total sums dealPrice * salesNumber over items that have a
                    // super sales price. For example, 12000 * 3 gives 36000. Each product is
                    // computed as a long before being added.
                    BigDecimal superPriceTotalDeal = salesGoodsDetailList.stream().filter(v -> null != v.getSuperSalesPrice()).map(v -> new BigDecimal(v.getDealPrice().longValue() * v.getSalesNumber().longValue())).reduce(BigDecimal.ZERO, BigDecimal::add);
                    Long superPriceTotal = superPriceTotalDeal.longValue();
                    try {
                        if (null == mySqlConn) {
                            mySqlConn = DataBaseHelper.getMysqlConn();
                        }
                        // Exceptions here are only logged and payment continues, but an error
                        // message returned by the call stops the request.
                        String superError = MsSuperMemberUtil.dealSuperMemberAccountPeriodAndBalance(mySqlConn, salesInfo.getExField7()
                                , salesInfo.getMemberId(), superPriceTotal, salesInfo.getId(), false, "pre_activity");
                        if (!StringUtils.isNullOrEmpty(superError)) {
                            return JSON.toJSONString(JsonResultFactory.error(superError));
                        }
                    } catch (Exception e) {
                        LOG.error("处理处理超级会员账期以及余额度计算失败！", e);
                    }
                }
            }

            //更新购物袋的状态
            try {
                // A failure to update the shopping bag status is logged and does not stop the
                // payment.
                DataBaseHelper.update(mySqlConn, "preSalesOrderDetailExtend.update",
                        preSalesOrder.getId());
            } catch (Exception e) {
                LOG.error("更新购物袋的状态", e);
            }

            //未指定提货方式时调整商品库存
            String salesPickType = preSalesOrder.getSalesPickType();
            // Stock is adjusted here only when the order has no pick type.
            if (StringUtils.isNullOrEmpty(salesPickType)) {
                PreSalesGoodsStockRequest stockRequest = new PreSalesGoodsStockRequest();
                stockRequest.setSalesType(preSalesOrder.getActivityType());
                stockRequest.setShopId(salesInfo.getSalesdepartId());
                List<PreSalesGoodsStockInfoRequest> goodsList = new ArrayList<>();
                for (GoodsSalesDetail preSalesOrderDetails : salesGoodsDetailList) {
                    PreSalesGoodsStockInfoRequest infoRequest = new PreSalesGoodsStockInfoRequest();
                    infoRequest.setGoodsId(preSalesOrderDetails.getGoodsId());
                    infoRequest.setSalesNumber(preSalesOrderDetails.getSalesNumber());
                    goodsList.add(infoRequest);
                }
                stockRequest.setGoodsList(goodsList);
                changeGoodsInvStock(stockRequest);
            }

            //如果支付成功 发送推送信息
            preOrderSubmitNotice(salesInfo.getId());
            //已提货处理
            if ("2".equals(salesPickType)) {
                DataBaseHelper.update(mySqlConn, "preSalesOrderPick.update", currentUser.getId(), preSalesOrder.getId());
                if (!"true".equals(Global.getPosProperties("salesOrReturn.onlinePay.isAdjustmentInventory", "true"))) {
                    //对商品库存数进行调整
                    for (GoodsSalesDetail gsd : salesGoodsDetailList) {
                        GoodsBaseUtils.updateGoodsInvCtrlQuantity(conn, gsd.getGoodsId(), salesInfo.getSalesdepartId(), gsd.getSalesNumber());
                    }
                }
            }

            // MySQL is committed before H2, and tickets are synced only after the MySQL commit.
            if (null != mySqlConn) {
                mySqlConn.commit();
                GoodsTicketSynPrmUtils.synTicket2PrmAfterCommit(mySqlConn);
            }

            conn.commit();
            return JSON.toJSONString(JsonResultFactory.success("更新支付单据成功"));
        } catch (SQLException e) {
            LOG.fatal("重新发起支付预售失败：", e);
            LOG.error("更新支付预售单据失败：", e);
            return JSON.toJSONString(JsonResultFactory.error("更新支付预售单据失败"));
        } catch (Exception e) {
            LOG.fatal("重新发起支付预售失败：", e);
            LOG.error("更新支付预售单据失败：", e);
            String message = "更新支付预售单据失败";
            if (e != null) {
                message = e.getMessage();
            }
            return JSON.toJSONString(JsonResultFactory.error(message));
        } finally {
            // Both connections are closed here on every path, including the early returns.
            try {
                DbUtils.close(conn);
                DbUtils.close(mySqlConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }



    /**
     * 重新发起支付校验商品库存数量
     *
     * @param preSalesOrderId 预售ID
     */
    public static String repeatSettlementPreSalesCheck(String preSalesOrderId) {
        Connection conn = null;
        Connection mySqlConn = null;
        try {
            // The local H2 database holds the shop's inventory control rows. MySQL holds the
            // presale order data, so both connections are needed.
            conn = DataBaseHelper.getLocalH2DBConn();
            mySqlConn = DataBaseHelper.getMysqlConn();
            //查询预售单信息
            PreSalesOrder preSalesOrder = DataBaseHelper.queryOne(mySqlConn, PreSalesOrder.class, "preSalesOrder.selectOne", new Object[]{preSalesOrderId});
            if (null == preSalesOrder) {
                return JSON.toJSONString(JsonResultFactory.error("预售订单不存在！"));
            }
            //判断预售单状态是否为支付成功
            if (null != preSalesOrder && "1".equals(preSalesOrder.getPayStatus())) {
                if ("pre_goods".equals(preSalesOrder.getActivityType())) {
                    return JSON.toJSONString(JsonResultFactory.error("该商品预售订单是支付成功状态，请勿重复支付！"));
                }
                return JSON.toJSONString(JsonResultFactory.error("该活动提前享订单是支付成功状态，请勿重复支付！"));
            }
            //没有付款提货才需要再次校验
            if ("2".equals(preSalesOrder.getSalesPickType()) && !"true".equals(Global.getPosProperties("salesOrReturn.onlinePay.isAdjustmentInventory", "true"))) {
                User currentUser = (User) Global.getContext("currentUser");
                //查询预售订单明细
                List<GoodsSalesDetail> salesGoodsDetailList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetail.class,
                        "preSalesOrderPickDetail.select", new Object[]{preSalesOrderId});
                StringBuilder numberBuilder = new StringBuilder();
                // Lines are grouped by goods ID so the stock check compares the summed quantity.
                // For example, two lines of 3 and 2 for the same goods are checked as 5 against
                // stock.
                Map<String, List<GoodsSalesDetail>> sumGoodsList = salesGoodsDetailList.stream()
                        .collect(Collectors.groupingBy(GoodsSalesDetail::getGoodsId));
                for (Map.Entry<String, List<GoodsSalesDetail>> entry : sumGoodsList.entrySet()) {
                    GoodsSalesDetail goodsItem = entry.getValue().get(0);
                    long count = entry.getValue().stream().mapToLong(GoodsSalesDetail::getSalesNumber).sum();
                    GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(conn, goodsItem.getGoodsId());
                    // Stock is checked only when negative.stock.flag is "false". Any other value
                    // allows the sale regardless of quantity.
                    if (Global.getPosProperties("negative.stock.flag").equals("false")) {
                        if (null != goodInvCtrl) {
                            //手动管理的不要检查库存
                            if (!"2".equals(goodInvCtrl.getManageMode())) {
                                if (goodInvCtrl.getQuantity() < count) {
                                    // Even when stock is short, the goods are reported only if
                                    // negativeSalesLimitByKind returns true for its kind.
                                    boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(conn, goodsItem.getKindCode(), goodsItem.getKindId(), goodsItem.getGoodsId());
                                    if (invCtrlFlag) {
                                        // A shop stock switch of "0" hides the current quantity
                                        // from the message.
                                        if(!"0".equals(currentUser.getShopStockSwitch())) {
                                            numberBuilder.append(goodsItem.getBarCode() + "(" + goodsItem.getGoodsName() + ")," + "当前库存数量：" + goodInvCtrl.getQuantity() + ",");
                                        }else {
                                            numberBuilder.append(goodsItem.getBarCode() + "(" + goodsItem.getGoodsName() + "),");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (numberBuilder.length() > 0) {
                    // Every appended entry ends with a comma, so the last character is dropped.
                    // For example, "A(x),B(y)," becomes "A(x),B(y)".
                    return JSON.toJSONString(JsonResultFactory.error("如下商品库存不足：" + numberBuilder.substring(0, numberBuilder.length() - 1)));
                }
            }
        } catch (Exception e) {
            LOG.fatal("重新发起支付校验商品库存数量失败：", e);
            LOG.error("重新发起支付校验商品库存数量失败：", e);
            String message = "重新发起支付校验商品库存数量失败";
            if (e != null) {
                message = e.getMessage();
            }
            return JSON.toJSONString(JsonResultFactory.error(message));
        } finally {
            DataBaseHelper.closeWithoutException(conn);
            DataBaseHelper.closeWithoutException(mySqlConn);
        }
        // Success is also returned when the order did not need the re-check.
        return JSON.toJSONString(JsonResultFactory.success("重新发起支付校验商品库存数量成功"));
    }

    /**
     * 查询预售提货明细
     */
    public static String queryPreSalesOrderPickInfo(String prePickId) {
        Connection mySqlConn = null;
        try {
            mySqlConn = DataBaseHelper.getMysqlConn();
            List<PreSalesOrderPickDetail> pickGoodsList = DataBaseHelper.queryAll(mySqlConn, PreSalesOrderPickDetail.class,
                    "preSalesOrderPickDetail.selectPrint", new Object[]{prePickId});
            Map<String, Object> map = new HashMap<>();
            map.put("pickGoodsList", pickGoodsList);
            return JSON.toJSONString(JsonResultFactory.success("获取提货单明细成功", map));
        } catch (Exception e) {
            LOG.error("获取提货单明细失败：", e);
            return JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
        } finally {
            DataBaseHelper.closeWithoutException(mySqlConn);
        }
    }

    /**
     * 查询预售提货单列表
     */
    public static String queryPreSalesOrderPickList(String queryConditionJsonStr) {
        if (StringUtils.isNullOrEmpty(queryConditionJsonStr)) {
            return JSON.toJSONString(JsonResultFactory.error(""));
        }
        Connection connMysql = null;
        if (!Global.networkCheck()) {
            return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，请检查网络！"));
        }
        try {
            connMysql = DataBaseHelper.getMysqlConn();
            PreSalesOrderPickCond cond = JSON.parseObject(queryConditionJsonStr, PreSalesOrderPickCond.class);
            // Values are added in the exact order and count the placeholders of
            // "preSalesOrderPick.query" expect, 20 in all. Reordering or changing a repeat count
            // shifts every later parameter.
            List<Object> condList = new ArrayList<>();
            //是哪种提前享售活动类型，必选字段参加
            CollectionUtils.addAll(condList, new Object[]{cond.getActivityType()});
            //预售单号
            String preSalesNo = cond.getPreSalesNo();
            // An empty filter value is sent as "ALL" rather than null.
            if (StringUtils.isNullOrEmpty(preSalesNo)) {
                preSalesNo = "ALL";
            }
            CollectionUtils.addAll(condList, new Object[]{preSalesNo, preSalesNo, preSalesNo});
            //会员信息
            String msCondition = cond.getMsCondition();
            if (StringUtils.isNullOrEmpty(msCondition)) {
                msCondition = "ALL";
            }
            CollectionUtils.addAll(condList, new Object[]{msCondition, msCondition, msCondition});

            //引导员
            String guideNo = cond.getGuideNo();
            if (StringUtils.isNullOrEmpty(guideNo)) {
                guideNo = "ALL";
            }
            CollectionUtils.addAll(condList, new Object[]{guideNo, guideNo});

            //商品信息
            String goodsCondition = cond.getGoodsCondition();
            if (StringUtils.isNullOrEmpty(goodsCondition)) {
                goodsCondition = "ALL";
            } else {
                // A non-empty goods condition is wrapped in % for a substring match. The "ALL"
                // marker is not wrapped.
                goodsCondition = "%" + cond.getGoodsCondition() + "%";
            }
            CollectionUtils.addAll(condList, new Object[]{goodsCondition, goodsCondition, goodsCondition, goodsCondition});
            //区域ID,必选字段
            condList.add(cond.getOfficeId());
            //机器编码，只在显示当前机器时生效
            String machineCode = "";
            // The machine code is used only when the current-machine option is set. Otherwise
            // "ALL" is sent.
            if (cond.getShowCurrentMachine()) {
                machineCode = cond.getMachineCode();
            } else {
                machineCode = "ALL";
            }
            CollectionUtils.addAll(condList, new Object[]{machineCode, machineCode});

            //开始时间
            String beginTime = cond.getBeginTime();
            if (StringUtils.isNullOrEmpty(beginTime)) {
                beginTime = "ALL";
            }
            //结束时间
            String endTime = cond.getEndTime();
            if (StringUtils.isNullOrEmpty(endTime)) {
                endTime = "ALL";
            }
            CollectionUtils.addAll(condList, new Object[]{beginTime, beginTime, endTime, endTime});
            Map<String, Object> map = new HashMap<>();
            //按条件查询列表
            Page<PreSalesOrderPick> preSalesOrderPickPage = DataBaseHelper.findEntityPage(connMysql, PreSalesOrderPick.class,
                    "preSalesOrderPick.query", cond.getPageNo(), cond.getPageSize(), condList.toArray());
            // An empty page yields an empty list and a count of 0.
            if (CollectionUtils.isEmpty(preSalesOrderPickPage.getList())) {
                map.put("preSalesOrderPickList", Collections.EMPTY_LIST);
                map.put("count", 0);
            } else {
                map.put("preSalesOrderPickList", preSalesOrderPickPage.getList());
                map.put("count", preSalesOrderPickPage.getCount());
            }
            return JSON.toJSONString(JsonResultFactory.success("查询预售单提货列表成功", map));
        } catch (Exception e) {
            LOG.error("查询预售单提货列表失败：", e);
            return JSON.toJSONString(JsonResultFactory.error("查询预售单提货列表失败"));
        } finally {
            DataBaseHelper.closeWithoutException(connMysql);
        }
    }

    /**
     * @param tranId                 tranId交易号
     * @param preSalesId             预售ID
     * @param guideId                引导员ID
     * @param pickDetailListJson     前端选中的明细 List<PreSalesOrderDetail> json
     */
    public static String submitPreSalesOrderPick(String tranId, String preSalesId, String guideId,
                                                 String pickDetailListJson) {
        Connection connH2DB = null;
        Connection mySqlConn = null;
        String errorMsg = "";
        try {
            // The network is checked first because the pickup reads and writes the MySQL database.
            if (!Global.networkCheck()) {
                return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，请检查网络，只有在联网的情况下才能结转销售单！", "20231120194526"));
            }
            connH2DB = DataBaseHelper.getLocalH2DBConn();
            mySqlConn = DataBaseHelper.getMysqlConn();
            User currentUser = (User) Global.getContext("currentUser");
            //查询预售单信息
            PreSalesOrder preSalesOrder = DataBaseHelper.queryOne(mySqlConn, PreSalesOrder.class,
                    "preSalesOrderBySalesID.queryOne", new Object[]{preSalesId});
            if (preSalesOrder == null) {
                return JSON.toJSONString(JsonResultFactory.error("没有查询到该预售单信息：" + preSalesId));
            }
            //预售商品明细
            List<PreSalesOrderDetail> preSalesOrderDetailList = DataBaseHelper.queryAll(mySqlConn, PreSalesOrderDetail.class,
                    "preSalesOrderDetailsBySalesId.query", new Object[]{preSalesId});
            if (CollectionUtils.isEmpty(preSalesOrderDetailList)) {
                return JSON.toJSONString(JsonResultFactory.error("预售单商品信息丢失。"));
            }
            if (StringUtils.isNullOrEmpty(pickDetailListJson)) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！" ));
            }
            List<PreSalesOrderDetail> pickDetailList = JSON.parseArray(pickDetailListJson, PreSalesOrderDetail.class);
            if (pickDetailList.size() <= 0) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！" ));
            }
            // A tranId rejected by checkRequest is reported as a repeated submission. This check
            // runs only after the order and the selected lines have been validated.
            if (!Global.checkRequest(connH2DB, tranId)) {
                return JSON.toJSONString(JsonResultFactory.error(
                        "重复请求：请不要重复提交，单号已经受理成功", tranId));
            }
            // Lines with goods ID "logistics_goods" are left out of the stock check and the local
            // stock update. They are still sent in the promotion stock request built from the full
            // pick list.
            Map<String, List<PreSalesOrderDetail>> sumGoodsList = pickDetailList.stream()
                    .filter(v -> !"logistics_goods".equals(v.getGoodsId()))
                    .collect(Collectors.groupingBy(PreSalesOrderDetail::getGoodsId));
            // The map is keyed by "barcode(name)" and holds the current quantity. Because it is a
            // HashMap, goods appear in the message in no fixed order.
            Map<String, Long> goodsStockCheckMap = new HashMap<>();
            for (Map.Entry<String, List<PreSalesOrderDetail>> entry : sumGoodsList.entrySet()) {
                PreSalesOrderDetail goodsItem = entry.getValue().get(0);
                long count = entry.getValue().stream().mapToLong(PreSalesOrderDetail::getPickingNumber).sum();
                GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsItem.getGoodsId());
                if (Global.getPosProperties("negative.stock.flag").equals("false")) {
                    if (null != goodInvCtrl) {
                        //手动管理的不要检查库存
                        if (!"2".equals(goodInvCtrl.getManageMode())) {
                            if (goodInvCtrl.getQuantity() < count) {
                                boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB, goodsItem.getKindCode(), goodsItem.getKindId(), goodsItem.getGoodsId());
                                if (invCtrlFlag) {
                                    goodsStockCheckMap.put(goodsItem.getBarcode() + "(" + goodsItem.getGoodsName() + ")" , goodInvCtrl.getQuantity());
                                }
                            }
                        }
                    }
                }
            }
            if (!goodsStockCheckMap.isEmpty()) {
                StringBuffer sb = new StringBuffer();
                // When the shop stock switch is not "0", each short goods is listed on its own
                // line with its quantity. With "0", only names are listed, joined by "、".
                if(!"0".equals(currentUser.getShopStockSwitch())){
                    goodsStockCheckMap.forEach((goodsName, quantity) -> {
                        if(sb.length() > 0){
                            sb.append("\n");
                        }
                        sb.append(goodsName + "库存不足,当前库存数量：" + quantity);
                    });
                    return JSON.toJSONString(JsonResultFactory.error(sb.toString()));
                }else {
                    goodsStockCheckMap.forEach((goodsName, quantity) -> {
                        if(sb.length() > 0){
                            sb.append("、");
                        }
                        sb.append(goodsName);
                    });
                    return JSON.toJSONString(JsonResultFactory.error("["+sb.toString()+"]库存不足。"));
                }
            }
            // Local stock is changed only after every goods has passed the check, so a shortage
            // leaves inventory untouched.
            for (Map.Entry<String, List<PreSalesOrderDetail>> entry : sumGoodsList.entrySet()) {
                PreSalesOrderDetail goodsItem = entry.getValue().get(0);
                long count = entry.getValue().stream().mapToLong(PreSalesOrderDetail::getPickingNumber).sum();
                //更新机构库存
                GoodsBaseUtils.updateGoodsInvCtrlQuantity(connH2DB, goodsItem.getGoodsId(), currentUser.getOfficeId(), count);
            }
            //同步扣减促销库存
            PreSalesGoodsStockRequest stockRequest = new PreSalesGoodsStockRequest();
            stockRequest.setSalesType(preSalesOrder.getActivityType());
            stockRequest.setShopId(preSalesOrder.getSalesdepartId());
            List<PreSalesGoodsStockInfoRequest> goodsList = new ArrayList<>();
            for (PreSalesOrderDetail goodsItem : pickDetailList) {
                PreSalesGoodsStockInfoRequest infoRequest = new PreSalesGoodsStockInfoRequest();
                infoRequest.setGoodsId(goodsItem.getGoodsId());
                // The quantity is negated so the pickup deducts promotion stock. For example,
                // picking 3 sends -3.
                infoRequest.setSalesNumber(-goodsItem.getPickingNumber());
                goodsList.add(infoRequest);
            }
            stockRequest.setGoodsList(goodsList);
            changeGoodsInvStock(stockRequest);
            // The record is written as type "pick" and gets the new pick ID, which is returned to
            // the caller.
            String pickId = addPreSalesOrderPickInfo2(connH2DB, mySqlConn, preSalesOrder, preSalesOrderDetailList, pickDetailList, guideId, "pick", null);
            //提交事务
            connH2DB.commit();
            mySqlConn.commit();
            Map<String, Object> map = new HashMap<>();
            map.put("pickId", pickId);
            return JSON.toJSONString(JsonResultFactory.success("预售提货成功！", map));
        } catch (Exception e1) {
            LOG.fatal("预售提货失败:", e1);
            errorMsg = e1.getMessage();
            LOG.error("预售提货失败！", e1);
            try {
                if (null != mySqlConn)
                    mySqlConn.rollback();
            } catch (SQLException e) {
                LOG.error("数据库回滚失败！", e);
            }
            try {
                if (null != connH2DB)
                    connH2DB.rollback();
            } catch (SQLException e) {
                LOG.error("数据库回滚失败！", e);
            }
        } finally {
            try {
                DbUtils.close(connH2DB);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
            try {
                DbUtils.close(mySqlConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
        // This line is reached only after an exception. The message carries that exception's text.
        return JSON.toJSONString(JsonResultFactory.error("预售提货失败:" + errorMsg));
    }

    /**
     * 预售分配的商品,整单申请退款
     */
    public static void pickRefundAll(Connection connH2DB, Connection mySqlConn, PreSalesOrder preSalesOrder, String guideId, String pickType,
                                     List<PreSalesOrderDetail> preSalesOrderDetailList) throws Exception {
        // Same as the full overload, with null passed as the last argument. The caller owns both
        // connections and their commit or rollback.
        pickRefundAll(connH2DB, mySqlConn, preSalesOrder, guideId, pickType, preSalesOrderDetailList, null);
    }


    /**
     * Reverses every picked quantity of the presale order in one pick record. A null order throws.
     */
    public static void pickRefundAll(Connection connH2DB, Connection mySqlConn, PreSalesOrder preSalesOrder,
                                     String guideId, String pickType, List<PreSalesOrderDetail> preSalesOrderDetailList, String date) throws Exception{
        if (preSalesOrder == null) {
            throw new Exception("没有查询到该预售单信息");
        }

        // When the caller passes no details they are loaded by the order id. An order with no
        // details at all is an error.
        if(CommonUtils.isEmptyForList(preSalesOrderDetailList)){
            preSalesOrderDetailList = DataBaseHelper.queryAll(mySqlConn, PreSalesOrderDetail.class, "preSalesOrderDetail.selectList", new Object[]{preSalesOrder.getId()});
        }
        if(CommonUtils.isEmptyForList(preSalesOrderDetailList)){
            throw new Exception("预售单商品信息丢失");
        }

        List<PreSalesOrderDetail> pickDetailList = new ArrayList<>();

        PreSalesOrderDetail pickItem;
        for (PreSalesOrderDetail detail : preSalesOrderDetailList) {
            // Lines with no or zero picked count have nothing to reverse. If no line qualifies,
            // nothing is written.
            if (detail.getPickNumber() != null && detail.getPickNumber() > 0L) {
                pickItem = (PreSalesOrderDetail) PosUtils.deepClone(detail);
                // Negating the picked count makes this a full reversal: 3 picked gives a picking
                // number of -3, so the sums and the pick money come out negative.
                pickItem.setPickingNumber(-1L * detail.getPickNumber());
                pickDetailList.add(pickItem);
            }
        }

        if(CommonUtils.isNotEmptyForList(pickDetailList)){
            addPreSalesOrderPickInfo2(connH2DB, mySqlConn, preSalesOrder, preSalesOrderDetailList, pickDetailList, guideId, pickType, date);
        }

    }
    /**
     * Writes one pick header plus one detail row per counted line. The header id is drawn first so
     * detail rows can refer to it. The header is saved last because its totals come from the loop.
     * Both argument lists are positional and must keep the column order of their insert
     * statements. Returns the header id.
     */
    private static String addPreSalesOrderPickInfo2(Connection connH2DB, Connection mySqlConn, PreSalesOrder preSalesOrder, List<PreSalesOrderDetail> preSalesOrderDetailList, List<PreSalesOrderDetail> pickDetailList, String guideId, String pickType, String date) throws SQLException {
        // The logged-in user from the global context supplies company, office and audit fields. An
        // empty date falls back to the current time and fills both the created and the updated
        // stamps.
        User currentUser = (User)Global.getContext("currentUser");
        if (StringUtils.isNullOrEmpty(date)) {
            date = Global.getCurDateTime();
        }
        List<Object> pickArgsList = new ArrayList();
        String pickId = SequeneceHelper.getSequenece("SN_SEQ", "PK", connH2DB);
        pickArgsList.add(pickId);
        pickArgsList.add(preSalesOrder.getId());
        pickArgsList.add(currentUser.getCompanyId());
        pickArgsList.add(currentUser.getOfficeId());
        pickArgsList.add(Global.getMachineId());
        pickArgsList.add(pickType);
        pickArgsList.add(null);
        pickArgsList.add(preSalesOrder.getMemberId());
        pickArgsList.add(currentUser.getId());
        if (!StringUtils.isNullOrEmpty(guideId)) {
            pickArgsList.add(guideId);
        } else {
            pickArgsList.add(null);
        }

        pickArgsList.add("POS");
        Long pickingSalesPriceSum = 0L;
        Long pickingDealPriceSum = 0L;
        Long pickingNumberSum = 0L;

        for(PreSalesOrderDetail pickItem : pickDetailList) {
            // Matched by detail id. A pick entry whose id is not among the order's details is
            // skipped.
            PreSalesOrderDetail goodsItem = preSalesOrderDetailList.stream().filter((item) -> {
                return item.getId().equals(pickItem.getId());
            }).findFirst().orElse(null);
            if (goodsItem != null) {
                Long pickingNumber = pickItem.getPickingNumber();
                if (pickingNumber == null) {
                    continue;
                }
                Long salesNumber = goodsItem.getSalesNumber();
                // Only lines with no ticket and a non-negative deal price are recorded. Any other
                // line gets no detail row, adds nothing to the sums and keeps its pick number.
                if (StringUtils.isNullOrEmpty(goodsItem.getTicketId()) && goodsItem.getDealPrice() >= 0L) {
                    pickingSalesPriceSum = pickingSalesPriceSum + goodsItem.getSalesPrice() * pickingNumber;
                    pickingNumberSum = pickingNumberSum + pickingNumber;
                    Long shareMoney = goodsItem.getShareMoney();
                    if (shareMoney == null) {
                        shareMoney = 0L;
                    }

                    // Per-unit deal price after spreading the line's shareMoney over its units.
                    // Long division truncates: deal price 100, 3 units and share 10 give (300 -
                    // 10) / 3 = 96. A zero sales number throws ArithmeticException.
                    Long dealPrice = (goodsItem.getDealPrice() * goodsItem.getSalesNumber() - shareMoney) / salesNumber;
                    Long pickDealMoney = pickingNumber * dealPrice;
                    pickingDealPriceSum = pickingDealPriceSum + pickDealMoney;
                    String pickDetailId = SequeneceHelper.getSequenece("SN_SEQ", "DK", connH2DB);
                    List<Object> saleDetailsList = new ArrayList();
                    String detailId = goodsItem.getId();
                    saleDetailsList.add(pickDetailId);
                    saleDetailsList.add(pickId);
                    saleDetailsList.add(preSalesOrder.getId());
                    saleDetailsList.add(detailId);
                    saleDetailsList.add(null);
                    saleDetailsList.add(null);
                    saleDetailsList.add(goodsItem.getGoodsId());
                    saleDetailsList.add(goodsItem.getSalesNumber());
                    if (goodsItem.getPickNumber() == null) {
                        saleDetailsList.add(0L);
                    } else {
                        saleDetailsList.add(goodsItem.getPickNumber());
                    }

                    saleDetailsList.add(pickingNumber);
                    saleDetailsList.add(goodsItem.getSalesPrice());
                    saleDetailsList.add(goodsItem.getDealPrice());
                    saleDetailsList.add(dealPrice);
                    saleDetailsList.add(pickDealMoney);
                    saleDetailsList.add(null);
                    saleDetailsList.add(currentUser.getId());
                    saleDetailsList.add(date);
                    saleDetailsList.add(currentUser.getId());
                    saleDetailsList.add(date);
                    saleDetailsList.add("0");
                    saleDetailsList.add(null);
                    saleDetailsList.add(null);
                    saleDetailsList.add(null);
                    saleDetailsList.add(null);
                    saleDetailsList.add(null);
                    saleDetailsList.add(null);
                    DataBaseHelper.save(mySqlConn, "preSalesOrderPickDetail.insert", saleDetailsList.toArray());
                    // Only a "pick" changes the stored pick number. For any other type the detail
                    // rows and header are still written, but the count stays as it is.
                    if ("pick".equals(pickType)) {
                        Long pickNumber = 0L;
                        if (goodsItem.getPickNumber() != null) {
                            pickNumber = goodsItem.getPickNumber();
                        }

                        // The picking number is signed, so a negative one lowers the stored count:
                        // 5 already picked plus -5 stores 0.
                        pickNumber = pickNumber + pickingNumber;
                        DataBaseHelper.update(mySqlConn, "preSalesOrderDetail.updatePickNum", pickNumber, currentUser.getId(), date, goodsItem.getId());
                    }
                }
            }
        }

        pickArgsList.add(pickingNumberSum);
        pickArgsList.add(pickingSalesPriceSum);
        pickArgsList.add(pickingDealPriceSum);
        pickArgsList.add(preSalesOrder.getActivityType());
        pickArgsList.add(preSalesOrder.getPreActivityId());
        pickArgsList.add("INITAL");
        pickArgsList.add("1");
        pickArgsList.add(null);
        pickArgsList.add(currentUser.getId());
        pickArgsList.add(date);
        pickArgsList.add(currentUser.getId());
        pickArgsList.add(date);
        pickArgsList.add("0");
        pickArgsList.add(null);
        pickArgsList.add(null);
        pickArgsList.add(null);
        pickArgsList.add(null);
        pickArgsList.add(null);
        DataBaseHelper.save(mySqlConn, "preSalesOrderPick.insert", pickArgsList.toArray());
        return pickId;
    }
	
    /**
     * Spreads each goods' total picked count over the sale's detail lines. Sales that are not from
     * a presale, or have no external sale number, are left unchanged.
     */
    public static void fillPrePickNumber4Sales(Connection mySqlConn, GoodsSales goodsSales, List<GoodsSalesDetail> goodsSalesDetailList) throws Exception {

        if (!isPreSalesOrder(goodsSales)) {
            return;
        }
        String preGoodsSalesId = goodsSales.getExternalSaleNo();
        if (StringUtils.isNullOrEmpty(preGoodsSalesId)) {
            return;
        }
        List<PreSalesOrderDetail> preSalesOrderDetailList = DataBaseHelper.queryAll(mySqlConn, PreSalesOrderDetail.class, "preSalesOrderDetail.selectList", new Object[]{preGoodsSalesId});
        if (CommonUtils.isEmptyForList(preSalesOrderDetailList)) {
            throw new Exception("没查询到该商品预售的商品明细，请重新操作");
        }
        //总提货数
        Long pickNumberSum = preSalesOrderDetailList.stream().mapToLong((item1) -> {
            return item1.getPickNumber() == null ? 0L : item1.getPickNumber();
        }).sum();
        // With nothing picked, the lines' pick numbers are not set at all.
        if (pickNumberSum == 0L) {
            return;
        }
        goodsSales.setPickNumberSum(pickNumberSum);
        Map<String, Long> goodsPickNumberMap = new HashMap<>();
        for (PreSalesOrderDetail item : preSalesOrderDetailList) {
            Long pickedNumber = goodsPickNumberMap.get(item.getGoodsId());
            if (pickedNumber == null) {
                pickedNumber = 0L;
            }
            if (item.getPickNumber() != null) {
                pickedNumber = pickedNumber + item.getPickNumber();
            }
            goodsPickNumberMap.put(item.getGoodsId(), pickedNumber);
        }
        Map<String, Long> leftPickNumberMap = new HashMap<>();
        // Lines with a negative deal price are left untouched. The rest are filled in ascending
        // deal price, so picked units land on cheaper lines before dearer ones.
        List<GoodsSalesDetail> salesDetailList = goodsSalesDetailList.stream().filter((item1) -> {
            return item1.getDealPrice() >= 0L;
        }).sorted(Comparator.comparing(GoodsSalesDetail::getDealPrice)).collect(Collectors.toList());
        for (GoodsSalesDetail item : salesDetailList) {
            Long salesNumber = item.getSalesNumber();
            Long hasDepositNum = item.getHasDepositNum();
            if (hasDepositNum == null) {
                hasDepositNum = 0L;
            }
            Long sendNumber = item.getSendNumber();
            if (sendNumber == null) {
                sendNumber = 0L;
            }
            // More deposited plus delivered units than sold would make the line's capacity
            // negative, so the sale is rejected.
            if (salesNumber < hasDepositNum + sendNumber) {
                LOG.error("数据异常，寄存数量+送货上门数量>销售数量,goodsSalesDetailId:" + item.getId());
                throw new Exception("数据异常，寄存数量+送货上门数量>销售数量");
            }
            // A line can take at most its sold units minus deposited and home-delivered units.
            // With 5 picked of one goods over lines able to take 3 and 4, they get 3 and 2, and
            // any later line of that goods gets 0.
            Long canFillPickNumber = salesNumber - hasDepositNum - sendNumber;
            Long leftPickNumber = leftPickNumberMap.get(item.getGoodsId());
            if (leftPickNumber == null) {
                Long pickedNumber = goodsPickNumberMap.get(item.getGoodsId());
                if (pickedNumber == null) {
                    pickedNumber = 0L;
                }
                leftPickNumber = pickedNumber;
            }
            if (leftPickNumber >= canFillPickNumber) {
                item.setPickNumber(canFillPickNumber);
                leftPickNumber = leftPickNumber - canFillPickNumber;
            } else {
                item.setPickNumber(leftPickNumber);
                leftPickNumber = 0L;
            }
            leftPickNumberMap.put(item.getGoodsId(), leftPickNumber);
        }
    }

    /**
     * 填充销售单上的提货数量
     */
    public static void fillPrePickNumberSum(Connection mySqlConn, List<GoodsSales> goodsSalesList) throws Exception {
        if (CommonUtils.isEmptyForList(goodsSalesList)) {
            return;
        }
        List<GoodsSales> salesListFromPreSalesOrder = goodsSalesList.stream()
                .filter(PreSalesOrderUtils::isPreSalesOrder)
                .collect(Collectors.toList());
        if (CommonUtils.isEmptyForList(salesListFromPreSalesOrder)) {
            return;
        }
        // one bind placeholder per sales id
        String preSalesIds = salesListFromPreSalesOrder.stream().map(e -> "?").collect(Collectors.joining(","));
        Object[] preSalesIdArgs = salesListFromPreSalesOrder.stream().map(GoodsSales::getExternalSaleNo).toArray();
        String presalesIdsSql = DataBaseHelper.getSql("preSalesOrderDetail.query.bySalesIds");
        // The template's {0} becomes the placeholder list, so any number of ids can be bound as
        // parameters.
        presalesIdsSql = presalesIdsSql.replace("{0}", preSalesIds);
        List<PreSalesOrderDetail> preSalesOrderDetailList = DataBaseHelper.queryAll(mySqlConn, PreSalesOrderDetail.class, presalesIdsSql, preSalesIdArgs);
        Map<String, List<PreSalesOrderDetail>> preSalesDetailMap = preSalesOrderDetailList.stream()
                .collect(Collectors.groupingBy(PreSalesOrderDetail::getSalesId));
        for (GoodsSales goodsSales : salesListFromPreSalesOrder) {
            List<PreSalesOrderDetail> preDetailList = preSalesDetailMap.get(goodsSales.getExternalSaleNo());
            // Sales with no matching details keep their previous pick total.
            if (CommonUtils.isNotEmptyForList(preDetailList)) {
                Long pickNumberSum = preDetailList.stream().mapToLong((item) -> item.getPickNumber() == null ? 0 : item.getPickNumber()).sum();
                goodsSales.setPickNumberSum(pickNumberSum);
            }
        }
    }

    /**
     * 获取goods_id 对应的已提货数量
     */
    public static Map<String, Long> getGoodsPickNumber(Connection mySqlConn, List<GoodsSales> goodsSalesList) throws Exception {
        // Counts are summed per goods id across all given sales, so the same goods in two sales
        // merge into one total.
        Map<String, Long> goodsPickNumberMap = new HashMap<>();
        if (CommonUtils.isEmptyForList(goodsSalesList)) {
            return goodsPickNumberMap;
        }
        List<GoodsSales> salesListFromPreSalesOrder = goodsSalesList.stream()
                .filter(PreSalesOrderUtils::isPreSalesOrder)
                .collect(Collectors.toList());
        if (CommonUtils.isEmptyForList(salesListFromPreSalesOrder)) {
            return goodsPickNumberMap;
        }
        // one bind placeholder per sales id
        String preSalesIds = salesListFromPreSalesOrder.stream().map(e -> "?").collect(Collectors.joining(","));
        Object[] preSalesIdArgs = salesListFromPreSalesOrder.stream().map(GoodsSales::getExternalSaleNo).toArray();
        String presalesIdsSql = DataBaseHelper.getSql("preSalesOrderDetail.query.bySalesIds");
        presalesIdsSql = presalesIdsSql.replace("{0}", preSalesIds);
        List<PreSalesOrderDetail> preSalesOrderDetailList = DataBaseHelper.queryAll(mySqlConn, PreSalesOrderDetail.class, presalesIdsSql, preSalesIdArgs);
        for (PreSalesOrderDetail preSalesOrderDetail : preSalesOrderDetailList) {
            Long pickNumber = 0L;
            String goodsId = preSalesOrderDetail.getGoodsId();
            if (goodsPickNumberMap.containsKey(goodsId)) {
                pickNumber = goodsPickNumberMap.get(goodsId);
            }
            if (preSalesOrderDetail.getPickNumber() != null) {
                pickNumber = pickNumber + preSalesOrderDetail.getPickNumber();
            }
            goodsPickNumberMap.put(goodsId, pickNumber);
        }
        return goodsPickNumberMap;
    }

    /**
     * 获取订单的商品已提货数量
     */
    public static Map<String, Map<String, Long>> getGoodsPickNumberMap(Connection mySqlConn, List<GoodsSales> goodsSalesList) throws Exception {

        // Keyed by sales id, then goods id. Sales sharing an id add into the same inner map.
        Map<String, Map<String, Long>> goodsPickNumberMap = new HashMap<>();
        if (CommonUtils.isEmptyForList(goodsSalesList)) {
            return goodsPickNumberMap;
        }
        List<GoodsSales> salesListFromPreSalesOrder = goodsSalesList.stream()
                .filter(PreSalesOrderUtils::isPreSalesOrder)
                .collect(Collectors.toList());
        if (CommonUtils.isEmptyForList(salesListFromPreSalesOrder)) {
            return goodsPickNumberMap;
        }
        // one bind placeholder per sales id
        String preSalesIds = salesListFromPreSalesOrder.stream().map(e -> "?").collect(Collectors.joining(","));
        Object[] preSalesIdArgs = salesListFromPreSalesOrder.stream().map(GoodsSales::getExternalSaleNo).toArray();
        String presalesIdsSql = DataBaseHelper.getSql("preSalesOrderDetail.query.bySalesIds");
        presalesIdsSql = presalesIdsSql.replace("{0}", preSalesIds);
        List<PreSalesOrderDetail> preSalesOrderDetailList = DataBaseHelper.queryAll(mySqlConn, PreSalesOrderDetail.class, presalesIdsSql, preSalesIdArgs);
        if (CommonUtils.isEmptyForList(preSalesOrderDetailList)) {
            return goodsPickNumberMap;
        }
        for (GoodsSales goodsSales : goodsSalesList) {
            if (isPreSalesOrder(goodsSales)) {
                List<PreSalesOrderDetail> detailList = preSalesOrderDetailList.stream()
                        .filter(v -> goodsSales.getExternalSaleNo().equals(v.getSalesId()))
                        .collect(Collectors.toList());
                if (CommonUtils.isNotEmptyForList(detailList)) {
                    Map<String, Long> pickMap = goodsPickNumberMap.get(goodsSales.getId());
                    if (null == pickMap) {
                        pickMap = new HashMap<>();
                    }
                    for (PreSalesOrderDetail preSalesOrderDetail : detailList) {
                        Long pickNumber = 0L;
                        String goodsId = preSalesOrderDetail.getGoodsId();
                        if (pickMap.containsKey(goodsId)) {
                            pickNumber = pickMap.get(goodsId);
                        }
                        if (preSalesOrderDetail.getPickNumber() != null) {
                            pickNumber = pickNumber + preSalesOrderDetail.getPickNumber();
                        }
                        pickMap.put(goodsId, pickNumber);
                    }
                    goodsPickNumberMap.put(goodsSales.getId(), pickMap);
                }
            }
        }
        return goodsPickNumberMap;
    }
    /**
     * A sale comes from a presale only if it has a non-empty external sale number and one of the
     * two presale markers. A null sale does not count.
     */
    public static boolean isPreSalesOrder(GoodsSales goodsSales) {
        return null != goodsSales && !StringUtils.isNullOrEmpty(goodsSales.getExternalSaleNo())
                && ("preActivitySales".equals(goodsSales.getExField18()) || "preGoodsSales".equals(goodsSales.getExField18()));
    }



    /**
     * 功能描述: 活动提前享提单保存<br>
     *
     * @param :订单流水号(本地H2DB), 主单详情, 明细详情, 导购编号, 活动提前享提货, 活动提前享寄存
     * @return: 结果JSON字符串
     */
    public static String submitPreSalesDepositPick(String tranId,
                                                   String salesInfoJson,
                                                   String salesGoodsListJson,
                                                   String guideId,
                                                   boolean preSalesPickFlag,
                                                   boolean preSalesDepositFlag) {
        // Two connections are open at once: local H2 for the request check and sequence numbers,
        // MySQL for members, orders and pick rows. Both are committed only at the very end. Every
        // early error return leaves them uncommitted, and any exception rolls both back.
        Connection connH2DB = null;
        Connection mySqlConn = null;
        String errorMsg = "";
        try {
            connH2DB = DataBaseHelper.getLocalH2DBConn();
            mySqlConn = DataBaseHelper.getMysqlConn();
            User currentUser = (User) Global.getContext("currentUser");
            String date = Global.getCurDateTime();
            // 1、判断预售单是否存在
            if (StringUtils.isNullOrEmpty(salesInfoJson)) {
                return JSON.toJSONString(JsonResultFactory.error("预售单不存在！"));
            } else {
                GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
                // 2、判断当前是否有选择的商品
                if (StringUtils.isNullOrEmpty(salesGoodsListJson)) {
                    return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
                } else {
                    List<PreSalesOrderDetail> salesGoodsList = JSON.parseArray(salesGoodsListJson, PreSalesOrderDetail.class);
                    if (salesGoodsList.size() <= 0) {
                        return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
                    } else {
                        // Only orders with a member id go on. An empty or null member id falls
                        // through to the "members only" error at the end.
                        if (!StringUtils.isNullOrEmpty(salesInfo.getMemberId())) { //会员才允许提货
                            // 判断该会员是否允许支付参与商品销售
                            MsMemberDef msMember = (MsMemberDef) Global.getContext("MEMBERINFO", null);
                            // The member held in the context is reused only when its id matches
                            // the order. Otherwise the member is looked up in H2 first, then in
                            // MySQL.
                            if (msMember == null || !msMember.getId().equals(salesInfo.getMemberId())) {
                                msMember = DataBaseHelper.queryOne(connH2DB, MsMemberDef.class, "msmemberById.query", salesInfo.getMemberId());
                                if (msMember == null) { // 本地库不存在则查询mysql
                                    msMember = DataBaseHelper.queryOne(mySqlConn, MsMemberDef.class, "msmemberById.query", salesInfo.getMemberId());
                                }
                            }
                            //3、判断当前会员是否禁用
                            if (msMember != null && "1".equals(msMember.getExField31())) {
                                return JSON.toJSONString(JsonResultFactory.error("当前会员禁止商品销售，请联系管理员处理。"));
                            }
                            // 判断当前会员资料是否存在
                            MsMemberDef msMember1 = DataBaseHelper.queryOne(mySqlConn, MsMemberDef.class, "msmemberById.query", salesInfo.getMemberId());
                            if (msMember1 == null) {
                                return JSON.toJSONString(JsonResultFactory.error("会员信息不存在。"));
                            }
                            // 4、根据订单流水号获取数据
                            PreSalesOrder preSalesOrder = DataBaseHelper.queryOne(mySqlConn, PreSalesOrder.class,
                                    "preSalesOrder.selectOneForUpdate", salesInfo.getId());
                            if (null == preSalesOrder) {
                                return JSON.toJSONString(JsonResultFactory.error("预售单不存在！"));
                            } else {
                                // 提货类型为2，返回商品已全部提货
                                if ("2".equals(preSalesOrder.getSalesPickType())) {
                                    return JSON.toJSONString(JsonResultFactory.error("预售单商品已全部提货！"));
                                }
                                List<PreSalesOrderDetail> currentDetailList = DataBaseHelper.queryAll(mySqlConn,
                                        PreSalesOrderDetail.class, "preSalesOrderDetail.selectList", salesInfo.getId());
                                // 定义提货和寄存集合
                                List<PreSalesOrderDetail> pickDetailList = new ArrayList<>();
                                List<PreSalesOrderDetail> depositDetailList = new ArrayList<>();
                                // 统计总的销售数量
                                Long salesNumberTotal = 0L;
                                Long pickNumberTotal = 0L;
                                for (PreSalesOrderDetail salesDetail : salesGoodsList) {
                                    // 本次提货数量默认为0
                                    if (null == salesDetail.getPickingNumber()) {
                                        salesDetail.setPickingNumber(0L);
                                    }
                                    // 本次寄存数量默认为0
                                    if (null == salesDetail.getDepositingNumber()) {
                                        salesDetail.setDepositingNumber(0L);
                                    }
                                    // 将数据库里面的预售商品数据绑定到页面上
                                    for (PreSalesOrderDetail preSalesOrderDetail : currentDetailList) {
                                        // Stored pick and deposit counts are matched to the
                                        // submitted rows by detail id. A row with no stored match
                                        // keeps null here and is set to 0 just below.
                                        if (preSalesOrderDetail.getId().equals(salesDetail.getId())) {
                                            salesDetail.setDepositNumber(preSalesOrderDetail.getDepositNumber());
                                            salesDetail.setPickNumber(preSalesOrderDetail.getPickNumber());
                                        }
                                    }
                                    if (null == salesDetail.getPickNumber()) {
                                        salesDetail.setPickNumber(0L);
                                    }
                                    if (null == salesDetail.getDepositNumber()) {
                                        salesDetail.setDepositNumber(0L);
                                    }
                                    // 提货数量大于零，且处理价格不是赠品(先计算提货数量)
                                    if (salesDetail.getDealPrice() >= 0 && salesDetail.getPickingNumber() > 0) {
                                        // Picking may not push the total picked past the sold
                                        // count. Example: sold 10, picked 3, picking 8 gives 11 >
                                        // 10, which is rejected.
                                        if ((salesDetail.getPickNumber() + salesDetail.getPickingNumber()) > salesDetail.getSalesNumber()) {
                                            // 数据错误，提货数量大于销售
                                            return JSON.toJSONString(JsonResultFactory.error("预售商品的销售数量小于总提货数量，请检查数据是否正确"));
                                        }
                                        // 总提货数量大于销售数量减已寄存数量时，调整本次寄存数量
                                        if ((salesDetail.getPickNumber() + salesDetail.getPickingNumber()) > (salesDetail.getSalesNumber() - salesDetail.getDepositNumber())) {
                                            // When the new pick eats into what was stored as
                                            // deposited, this sets the new deposit to the
                                            // remainder, and the result can be negative. Example:
                                            // sold 10, picked 2, picking 5, deposited 4 gives 7 >
                                            // 6, so depositing becomes 10-2-5-4 = -1. The stored
                                            // deposit count then drops by 1.
                                            salesDetail.setDepositingNumber(salesDetail.getSalesNumber()
                                                    - salesDetail.getPickNumber()
                                                    - salesDetail.getPickingNumber()
                                                    - salesDetail.getDepositNumber());
                                        }
                                        pickDetailList.add(salesDetail);
                                    }
                                    // 非赠品累计销售数量与总提货数量
                                    if (salesDetail.getDealPrice() >= 0) {
                                        // These totals are compared at the pick-type choice below.
                                        // Equal totals mean everything sold, not counting gifts,
                                        // is now picked.
                                        salesNumberTotal += salesDetail.getSalesNumber();
                                        pickNumberTotal += salesDetail.getPickNumber() + salesDetail.getPickingNumber();
                                    }
                                }

                                // 在处理价格不是赠品和寄存不为空的情况下，判断是否有可寄存的数量
                                boolean isHasDeposit = false;
                                // Tells whether the stored order already had deposited non-gift
                                // items. It is used when this request deposits nothing.
                                for (PreSalesOrderDetail preSalesOrderDetail : currentDetailList) {
                                    // 数据库里面的商品
                                    if (preSalesOrderDetail.getDealPrice() >= 0
                                            && null != preSalesOrderDetail.getDepositNumber()
                                            && preSalesOrderDetail.getDepositNumber() > 0) {
                                        isHasDeposit = true;
                                    }
                                }

                                // 标识，是否全部是寄存
                                boolean isAllDepositType = true;
                                if (preSalesDepositFlag) {
                                    // 点击寄存，计算各商品可寄存的数量
                                    for (PreSalesOrderDetail salesDetail : salesGoodsList) {
                                        if (salesDetail.getDealPrice() >= 0) {
                                            // Remaining = sold - picked before - picking now -
                                            // deposited before. Example: 10 - 2 - 3 - 1 = 4, so 4
                                            // is deposited now. This replaces any depositing value
                                            // set above.
                                            long remainingNumber = salesDetail.getSalesNumber(); // 剩余的数量
                                            if (null != salesDetail.getPickNumber()) {
                                                remainingNumber -= salesDetail.getPickNumber();//先前的提货
                                            }
                                            if (null != salesDetail.getPickingNumber()) {
                                                remainingNumber -= salesDetail.getPickingNumber();// 本次的提货
                                            }
                                            if (null != salesDetail.getDepositNumber()) {
                                                remainingNumber -= salesDetail.getDepositNumber();// 先前的寄存
                                            } else {
                                                salesDetail.setDepositNumber(0L);
                                            }
                                            if (remainingNumber > 0) {
                                                salesDetail.setDepositingNumber(remainingNumber);
                                                // 剩余的数量（销售数量-先前提货-本次提货-先前寄存）大于零，可寄存
                                                depositDetailList.add(salesDetail);
                                            }
                                            // 本次寄存不为空且不小于销售数量，是全部寄存
                                            if (null != salesDetail.getDepositingNumber()
                                                    && salesDetail.getSalesNumber() <= salesDetail.getDepositingNumber()) {

                                            } else {
                                                // The order counts as all-deposit only if every
                                                // non-gift row deposits at least its full sold count
                                                // now. That requires nothing picked or deposited
                                                // before and nothing picked now.
                                                isAllDepositType = false;
                                            }
                                        }
                                    }
                                    // In deposit mode, at least one row must have something left
                                    // to deposit.
                                    if (depositDetailList.isEmpty()) {
                                        return JSON.toJSONString(JsonResultFactory.error("没有剩余的未提预售商品可以寄存"));
                                    }
                                } else {
                                    // 点击是提货或者主单保存，都不是寄存
                                    isAllDepositType = false;
                                }
                                // 如果寄存和提货集合均为空则返回没有预售商品可提或可寄存
                                if (pickDetailList.isEmpty() && depositDetailList.isEmpty()) {
                                    return JSON.toJSONString(JsonResultFactory.error("预售商品没有满足寄存条件或提货条件"));
                                }
                                if (!depositDetailList.isEmpty()) {
                                    // 本次寄存提货类型都为集合自取
                                    salesInfo.setPickType("0");
                                    if (StringUtils.isNullOrEmpty(salesInfo.getDesShopType())) {
                                        return JSON.toJSONString(JsonResultFactory.error("商品寄存取货门店类型必选"));
                                    } else if ("1".equals(salesInfo.getDesShopType())) {
                                        if (StringUtils.isNullOrEmpty(salesInfo.getDesShopValue())) {
                                            return JSON.toJSONString(JsonResultFactory.error("商品寄存指定门店类型，门店类型必选"));
                                        }
                                    } else if ("2".equals(salesInfo.getDesShopType())) {
                                        if (StringUtils.isNullOrEmpty(salesInfo.getDesShopValue())) {
                                            return JSON.toJSONString(JsonResultFactory.error("商品寄存指定门店，门店必选"));
                                        }
                                    } else if ("3".equals(salesInfo.getDesShopType())) {
                                        if (StringUtils.isNullOrEmpty(salesInfo.getDesShopValue())) {
                                            return JSON.toJSONString(JsonResultFactory.error("商品寄存指定门店分组，门店分组必选"));
                                        }
                                    } else {
                                        // For any other shop type, the value is cleared before it
                                        // is written to the order.
                                        salesInfo.setDesShopValue(null);//除指定门店类型、指定门店、指定分组将指定字段设置为空,
                                    }
                                }
                                // The duplicate-request check runs after all validation returns
                                // and before any write or stock check.
                                if (!Global.checkRequest(connH2DB, tranId)) {
                                    return JSON.toJSONString(JsonResultFactory.error("重复请求：请不要重复提交，单号已经受理成功", tranId));
                                }
                                // 保存提货数据之前校验库存
                                if (!pickDetailList.isEmpty()) {
                                    // 将相同的商品编码相加
                                    Map<String, Long> sameGoodsMap = new HashMap<>();
                                    // The same goods may sit on several rows. The picking counts
                                    // are summed per goods id, so stock is checked against the
                                    // combined amount.
                                    for (PreSalesOrderDetail salesDetail : pickDetailList) {
                                        String goodsId = salesDetail.getGoodsId();
                                        if (sameGoodsMap.get(goodsId) != null) {
                                            Long number = sameGoodsMap.get(goodsId);
                                            number += salesDetail.getPickingNumber();
                                            sameGoodsMap.put(goodsId, number);
                                        } else {
                                            sameGoodsMap.put(goodsId, salesDetail.getPickingNumber());
                                        }
                                    }

                                    //1根据商品信息获取门店商品信息，最后得到库存数量
                                    StringBuilder numberBuilder = new StringBuilder();
                                    for (Map.Entry<String, Long> entry : sameGoodsMap.entrySet()) {
                                        String goodsId = entry.getKey();
                                        long pickingNumber = entry.getValue();
                                        // 获取商品编码与名称
                                        GoodsDetailValue goodsDetail = DataBaseHelper.queryOne(connH2DB, GoodsDetailValue.class, "GoodsDetailInfo.query", goodsId);
                                        // 获取当前门店商品库存数量
                                        GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsId);
                                        // 零售是否允许负库存
                                        if (Global.getPosProperties("negative.stock.flag").equals("false")) {
                                            if (null != goodInvCtrl) {
                                                if (!"2".equals(goodInvCtrl.getManageMode())) {
                                                    if (goodInvCtrl.getQuantity() < pickingNumber) { // 管理模式不为2且库存不足
                                                        boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB, goodsDetail.getKindCode(), goodsDetail.getKindId(), goodsId);
                                                        if (invCtrlFlag) { //不允许负库存
                                                            // Whether the current quantity is shown in the
                                                            // message depends on the user's shop stock switch.
                                                            if (!"0".equals(currentUser.getShopStockSwitch())) { // 开关不为0时提示当前库存
                                                                numberBuilder.append(goodsDetail.getBarCode() + "(" + goodsDetail.getName() + "),当前库存数量：" + goodInvCtrl.getQuantity() + ",");
                                                            } else {
                                                                numberBuilder.append(goodsDetail.getBarCode() + "(" + goodsDetail.getName() + "),");
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (numberBuilder.length() > 0) {
                                        // The substring drops the trailing comma left by the last
                                        // appended entry.
                                        return JSON.toJSONString(JsonResultFactory.error("如下商品库存不足：" + numberBuilder.substring(0, numberBuilder.length() - 1)));
                                    }
                                }

                                String salesPickType = "";
                                // The pick type is chosen in this order: "2" all picked, "1" all
                                // deposited, "3" deposit in this request, "3" deposit stored
                                // earlier, "4" none deposited. For "2" and "4", the pick and
                                // destination fields are written as null.
                                if (salesNumberTotal.equals(pickNumberTotal)) { // 销售单中各商品的销售数量合计等于提货数量合计，则更新销售提货标志为2（全部提货）
                                    salesPickType = "2";
                                    // Argument order: sales pick type, pick type, destination shop
                                    // type, destination value, updater, time, order id. Zero
                                    // updated rows aborts the save.
                                    int updateCount = DataBaseHelper.update(mySqlConn, "preSalesOrder.updateDepositPick", salesPickType, null, null, null, currentUser.getId(), date, preSalesOrder.getId());
                                    if (updateCount == 0) {
                                        return JSON.toJSONString(JsonResultFactory.error("更新活动提前享寄存提货类型失败，请检查数据是否正确"));
                                    }
                                } else if (isAllDepositType) {
                                    // 全部寄存，提货类型为1
                                    salesPickType = "1";
                                    // 修改预售单主单
                                    int updateCount = DataBaseHelper.update(mySqlConn, "preSalesOrder.updateDepositPick",
                                            salesPickType, salesInfo.getPickType(), salesInfo.getDesShopType(), salesInfo.getDesShopValue(), currentUser.getId(), date, preSalesOrder.getId());
                                    if (updateCount == 0) {
                                        return JSON.toJSONString(JsonResultFactory.error("更新活动提前享寄存提货类型失败，请检查数据是否正确"));
                                    }
                                } else if (!depositDetailList.isEmpty()) {
                                    salesPickType = "3";
                                    // 修改预售单主单
                                    int updateCount = DataBaseHelper.update(mySqlConn, "preSalesOrder.updateDepositPick",
                                            salesPickType, salesInfo.getPickType(), salesInfo.getDesShopType(), salesInfo.getDesShopValue(), currentUser.getId(), date, preSalesOrder.getId());
                                    if (updateCount == 0) {
                                        return JSON.toJSONString(JsonResultFactory.error("更新活动提前享寄存提货类型失败，请检查数据是否正确"));
                                    }
                                } else if (isHasDeposit) {
                                    // 原本的数据库状态中有寄存的商品，本次保存没有寄存商品
                                    salesPickType = "3";
                                    // 修改预售单主单
                                    int updateCount = DataBaseHelper.update(mySqlConn, "preSalesOrder.updateDepositPick",
                                            salesPickType, preSalesOrder.getPickType(), preSalesOrder.getDesShopType(), preSalesOrder.getDesShopValue(), currentUser.getId(), date, preSalesOrder.getId());
                                    if (updateCount == 0) {
                                        return JSON.toJSONString(JsonResultFactory.error("更新活动提前享寄存提货类型失败，请检查数据是否正确"));
                                    }
                                } else {
                                    // 原本就没有寄存的数量，提货类型为4
                                    salesPickType = "4";
                                    // 修改预售单主单
                                    int updateCount = DataBaseHelper.update(mySqlConn, "preSalesOrder.updateDepositPick",
                                            salesPickType, null, null, null, currentUser.getId(), date, preSalesOrder.getId());
                                    if (updateCount == 0) {
                                        return JSON.toJSONString(JsonResultFactory.error("更新活动提前享寄存提货类型失败，请检查数据是否正确"));
                                    }
                                }

                                // 更新活动提前享详情(保存寄存数量和提货数量)
                                for (PreSalesOrderDetail salesDetail : salesGoodsList) {
                                    // 提货数量和寄存数量为0的商品不做处理
                                    if (salesDetail.getDealPrice() >= 0 && (salesDetail.getDepositingNumber() != 0 || salesDetail.getPickingNumber() > 0)) {
                                        // 校验总数量
                                        if ((salesDetail.getSalesNumber() - salesDetail.getPickNumber() - salesDetail.getDepositNumber() - salesDetail.getPickingNumber() - salesDetail.getDepositingNumber()) < 0) {
                                            // 数据错误，总提货大于销售
                                            return JSON.toJSONString(JsonResultFactory.error("预售商品的销售数量小于总寄存和总提货数量之和，请检查数据是否正确"));
                                        }
                                        // 累加提货与寄存数量
                                        long pickNumber = salesDetail.getPickNumber() + salesDetail.getPickingNumber();
                                        long depositNumber = salesDetail.getDepositNumber() + salesDetail.getDepositingNumber();
                                        // 总提货和总寄存是否不小于零，并且总提货和总寄存之和小于等于销售数量
                                        if (0 <= pickNumber
                                                && 0 <= depositNumber
                                                && salesDetail.getSalesNumber() >= (pickNumber + depositNumber)) {
                                            // The stored columns take the new running totals, not
                                            // just this request's amounts.
                                            int updateCount = DataBaseHelper.update(mySqlConn, "preSalesOrderDetail.updateDepositPick",
                                                    pickNumber, depositNumber, currentUser.getId(), date, salesDetail.getId());
                                            if (updateCount == 0) {
                                                return JSON.toJSONString(JsonResultFactory.error("更新活动提前享寄存提货数量失败，请检查数据是否正确"));
                                            }
                                        } else {
                                            // 数据错误，总提货大于销售
                                            return JSON.toJSONString(JsonResultFactory.error("预售商品的销售数量小于总寄存和总提货数量之和，请检查数据是否正确"));
                                        }

                                    }
                                }

                                String pickId = null;
                                if (!pickDetailList.isEmpty()) {
                                    // 保存预售提货
                                    List<Object> pickArgsList = new ArrayList<>();
                                    // Sequence numbers come from the H2 connection with prefix
                                    // "PK" for the header and "DK" for each detail row. Every
                                    // argument list must keep the column order of its insert
                                    // statement.
                                    pickId = SequeneceHelper.getSequenece("SN_SEQ", "PK", connH2DB);// 预售提货流水号
                                    pickArgsList.add(pickId);//活动提前享提货流水号(唯一键)
                                    pickArgsList.add(salesInfo.getId());//销售单流水号
                                    pickArgsList.add(currentUser.getCompanyId());//公司编号
                                    pickArgsList.add(currentUser.getOfficeId());//机构编号
                                    pickArgsList.add(Global.getMachineId());//POS机台号
                                    pickArgsList.add("pick");
                                    pickArgsList.add(null);//小票号
                                    pickArgsList.add(salesInfo.getMemberId());//会员编号
                                    // 营业员
                                    pickArgsList.add(currentUser.getId());
                                    // 导购员
                                    if (!StringUtils.isNullOrEmpty(guideId)) {
                                        pickArgsList.add(guideId);
                                    } else {
                                        pickArgsList.add(null);
                                    }
                                    // 订单来源
                                    pickArgsList.add("POS");
                                    Long pickingSalesPrice = 0L;
                                    Long pickingDealPrice = 0L;
                                    Long pickingNumber = 0L;
                                    for (PreSalesOrderDetail goodsItem : pickDetailList) {
                                        // The original-price total counts every picked row. Ticket
                                        // rows add no quantity, no detail row and no amount.
                                        pickingSalesPrice += (goodsItem.getSalesPrice() * goodsItem.getPickingNumber());
                                        // 只有非票券且非赠品的商品生成提货明细
                                        if (StringUtils.isNullOrEmpty(goodsItem.getTicketId()) && goodsItem.getDealPrice() >= 0) {
                                            pickingNumber += goodsItem.getPickingNumber();//提货数量加上
                                            // The row's amount is the deal price times the sold
                                            // count, less the shared amount. Example: 1000 * 3 -
                                            // 100 = 2900.
                                            Long dealMoney = goodsItem.getDealPrice() * goodsItem.getSalesNumber();
                                            dealMoney = dealMoney - goodsItem.getShareMoney();// 减去分摊金额
                                            //生成预售提货明细流水号(唯一键)
                                            String pickDetailId = SequeneceHelper.getSequenece("SN_SEQ", "DK", connH2DB);
                                            // 明细参数添加到List集合
                                            List<Object> saleDetailsList = new ArrayList<>();
                                            String detailId = goodsItem.getId();
                                            saleDetailsList.add(pickDetailId);//预售提货明细流水号
                                            saleDetailsList.add(pickId);//活动提前享提货流水号
                                            saleDetailsList.add(salesInfo.getId());//销售单流水号
                                            saleDetailsList.add(detailId);//预售商品明细流水号
                                            saleDetailsList.add(null);
                                            saleDetailsList.add(null);
                                            saleDetailsList.add(goodsItem.getGoodsId());//商品ID
                                            saleDetailsList.add(goodsItem.getSalesNumber());//销售数量
                                            if (null == goodsItem.getPickNumber()) {
                                                saleDetailsList.add(0);
                                            } else {
                                                saleDetailsList.add(goodsItem.getPickNumber());//已提货数量
                                            }
                                            saleDetailsList.add(goodsItem.getPickingNumber());//本次提货数量
                                            saleDetailsList.add(goodsItem.getSalesPrice());//销售原价
                                            saleDetailsList.add(goodsItem.getDealPrice());//处理后价格（单价）
                                            //商品提货单价
                                            Long dealPrice = dealMoney / goodsItem.getSalesNumber();
                                            saleDetailsList.add(dealPrice);//提货单价
                                            // Picking the full sold count in one go uses the whole
                                            // amount (2900) so the truncation is not lost. A
                                            // partial pick uses unit * count, e.g. 966 * 2 = 1932.
                                            if (goodsItem.getSalesNumber().equals(goodsItem.getPickingNumber())) {
                                                pickingDealPrice += dealMoney;
                                                saleDetailsList.add(dealMoney);//提货金额
                                            } else {
                                                pickingDealPrice += dealPrice * goodsItem.getPickingNumber();
                                                saleDetailsList.add(dealPrice * goodsItem.getPickingNumber());
                                            }
                                            saleDetailsList.add(null);
                                            saleDetailsList.add(currentUser.getId());//创建人
                                            saleDetailsList.add(date);
                                            saleDetailsList.add(currentUser.getId());//更新人
                                            saleDetailsList.add(date);
                                            saleDetailsList.add("0");//删除标记
                                            saleDetailsList.add(null);//备注信息
                                            saleDetailsList.add(null);//扩展字段1
                                            saleDetailsList.add(null);//扩展字段2
                                            saleDetailsList.add(null);//扩展字段3
                                            saleDetailsList.add(null);//扩展字段4
                                            saleDetailsList.add(null);//扩展字段5

                                            // Detail rows are inserted before the header row. All
                                            // of them are committed together with the MySQL
                                            // updates at the end.
                                            DataBaseHelper.save(mySqlConn, "preSalesOrderPickDetail.insert", saleDetailsList.toArray());
                                        }
                                    }

                                    // These three header totals are appended only after the detail
                                    // loop has summed them. They must stay at this position in the
                                    // argument list.
                                    pickArgsList.add(pickingNumber);//提货总数量
                                    pickArgsList.add(pickingSalesPrice);//提货总原价
                                    pickArgsList.add(pickingDealPrice);//提货总金额
                                    pickArgsList.add(preSalesOrder.getActivityType());//活动类型
                                    pickArgsList.add(preSalesOrder.getPreActivityId());//活动编号
                                    pickArgsList.add("INITAL");//提货状态
                                    pickArgsList.add("1");
                                    pickArgsList.add(null);
                                    pickArgsList.add(currentUser.getId());//创建人
                                    pickArgsList.add(date);
                                    pickArgsList.add(currentUser.getId());//更新人
                                    pickArgsList.add(date);
                                    pickArgsList.add("0");//删除标记
                                    pickArgsList.add(null);//扩展字段1
                                    pickArgsList.add(null);//扩展字段2
                                    pickArgsList.add(null);//扩展字段3
                                    pickArgsList.add(null);//扩展字段4
                                    pickArgsList.add(null);//扩展字段5

                                    DataBaseHelper.save(mySqlConn, "preSalesOrderPick.insert", pickArgsList.toArray());
                                }


                                // 原预售单提货类型为空或为4时变更库存
                                if (StringUtils.isNullOrEmpty(preSalesOrder.getSalesPickType())
                                        || "4".equals(preSalesOrder.getSalesPickType())) {
                                    List<PreSalesGoodsStockInfoRequest> goodsList = new ArrayList<>();
                                    // 提货类型为1、2，或为3且本次有寄存
                                    if ("1".equals(salesPickType)
                                            || "2".equals(salesPickType)
                                            || ("3".equals(salesPickType) && !depositDetailList.isEmpty())) {
                                        for (PreSalesOrderDetail goodsItem : salesGoodsList) {
                                            // 提货和寄存的数量大于零，才去提货寄存
                                            if (goodsItem.getPickingNumber() + goodsItem.getDepositingNumber() > 0) {
                                                PreSalesGoodsStockInfoRequest infoRequest = new PreSalesGoodsStockInfoRequest();
                                                infoRequest.setGoodsId(goodsItem.getGoodsId());
                                                // A negative sales number deducts the picked plus
                                                // deposited amount. With a negative deposit
                                                // adjustment, the deduction is smaller. Example: 5 +
                                                // (-1) deducts 4.
                                                infoRequest.setSalesNumber(-(goodsItem.getPickingNumber() + goodsItem.getDepositingNumber()));
                                                goodsList.add(infoRequest);
                                            }
                                        }
                                    } else {
                                        for (PreSalesOrderDetail goodsItem : salesGoodsList) {
                                            if (goodsItem.getPickingNumber() + goodsItem.getDepositingNumber() > 0) {
                                                PreSalesGoodsStockInfoRequest infoRequest = new PreSalesGoodsStockInfoRequest();
                                                infoRequest.setGoodsId(goodsItem.getGoodsId());
                                                infoRequest.setSalesNumber(-(goodsItem.getPickingNumber() + goodsItem.getDepositingNumber()));
                                                goodsList.add(infoRequest);
                                            } else if (goodsItem.getDealPrice() < 0) {
                                                PreSalesGoodsStockInfoRequest infoRequest = new PreSalesGoodsStockInfoRequest();
                                                infoRequest.setGoodsId(goodsItem.getGoodsId());
                                                // A gift row with no pick or deposit deducts its
                                                // full sold count.
                                                infoRequest.setSalesNumber(-goodsItem.getSalesNumber());
                                                goodsList.add(infoRequest);
                                            }
                                        }
                                    }
                                    if (goodsList.size() > 0) {
                                        PreSalesGoodsStockRequest stockRequest = new PreSalesGoodsStockRequest();
                                        stockRequest.setSalesType("pre_activity");
                                        stockRequest.setShopId(salesInfo.getSalesdepartId());
                                        stockRequest.setGoodsList(goodsList);
                                        // This runs before either commit, so an exception here
                                        // rolls back both databases.
                                        changeGoodsInvStock(stockRequest);
                                    }
                                }
                                if (mySqlConn != null) {
                                    // MySQL is committed before H2. If the H2 commit then fails,
                                    // the rollback below cannot undo the MySQL commit.
                                    mySqlConn.commit();
                                }
                                connH2DB.commit();
                                Map<String, Object> map = new HashMap<>();
                                // PickId stays null when nothing was picked, for example a deposit
                                // only.
                                map.put("prePickId", pickId);
                                return JSON.toJSONString(JsonResultFactory.success("保存活动提前享提货或寄存数据成功！", map));
                            }
                        } else {
                            return JSON.toJSONString(JsonResultFactory.error("只支持会员参与预售业务！"));
                        }
                    }
                }
            }
        } catch (Exception e1) {
            // The exception message is appended to the error text returned at the end.
            errorMsg = e1.getMessage();
            LOG.error("保存活动提前享提货或寄存数据失败！", e1);
            try {
                if (null != mySqlConn) mySqlConn.rollback();
                if (null != connH2DB) connH2DB.rollback();
            } catch (SQLException e) {
                LOG.error("数据库回滚失败！", e);
            }
        } finally {
            // Runs on every exit, including early error returns, so the member data is always
            // flagged for refresh.
            Global.MEMBER_FLUSH = true;
            DataBaseHelper.closeWithoutException(connH2DB);
            DataBaseHelper.closeWithoutException(mySqlConn);
        }
        return JSON.toJSONString(JsonResultFactory.error("保存活动提前享提货或寄存数据失败:" + errorMsg));
    }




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
