package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.SequeneceHelper;
import com.belbelio.pos.goods.entity.GoodsSalesPromotionAcctBook;
import com.belbelio.pos.goods.entity.PreSalesGoodsStockInfoRequest;
import com.belbelio.pos.goods.entity.PreSalesGoodsStockRequest;
import com.belbelio.pos.goods.entity.PreSalesOrderDetailExtendInfo;
import com.belbelio.pos.goods.entity.PreSalesOrderPromotionRels;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.msmember.MsShopLoyaltyRuleAstrict;
import com.belbelio.pos.promotion.GoodsPromotionBase;
import com.belbelio.pos.promotion.GoodsPromotionRelationPojo;
import com.belbelio.pos.promotion.GoodsSalesController;
import com.belbelio.pos.promotion.GoodsSalesPromotion;
import com.belbelio.pos.promotion.GoodsSalesPromotionDetail;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.promotion.GoodsTicketService;
import com.belbelio.pos.promotion.GoodsTicketSynPrmUtils;
import com.belbelio.pos.service.SysParam;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * Transfers pre-sales ("活动提前享") orders into completed POS sales.
 */
public class PreSalesOrderUtils {
    private static Logger LOG= LogManager.getLogger(PreSalesOrderUtils.class);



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


}
