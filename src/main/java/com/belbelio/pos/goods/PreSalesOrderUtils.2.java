package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.model.Page;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.SequeneceHelper;
import com.belbelio.pos.goods.entity.PreSalesActivity;
import com.belbelio.pos.goods.entity.PreSalesOrder;
import com.belbelio.pos.goods.pojo.PreSalesOrderCond;
import com.belbelio.pos.login.User;
import com.belbelio.pos.promotion.GoodsPromotionBase;
import com.belbelio.pos.promotion.GoodsPromotionRelationPojo;
import com.belbelio.pos.promotion.GoodsSalesController;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class PreSalesOrderUtils {
    private static Logger LOG = LogManager.getLogger(PreSalesOrderUtils.class);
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
}
