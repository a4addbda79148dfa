package com.belbelio.pos.exchange;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.SequeneceHelper;
import com.belbelio.pos.deposit.DepositSalesUtils;
import com.belbelio.pos.deposit.GoodsDepositLimit;
import com.belbelio.pos.deposit.GoodsDepositLimitByCode;
import com.belbelio.pos.deposit.GoodsSalesDepositDetail;
import com.belbelio.pos.exchange.pojo.CheckExchangeSalesPojo;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.goods.GoodsBaseUtils;
import com.belbelio.pos.goods.GoodsSales;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.goods.GoodsSalesDetailExtend;
import com.belbelio.pos.goods.GoodsSalesPayDetail;
import com.belbelio.pos.goods.entity.GoodsSalesPromotionAcctBook;
import com.belbelio.pos.goods.entity.ReceivePaymentDef;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsAcctBookDef;
import com.belbelio.pos.msmember.MsAcctBookUtils;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.msmember.MsMemberUtils;
import com.belbelio.pos.msmember.MsShopLoyaltyRuleAstrict;
import com.belbelio.pos.onlinepay.SybUtil;
import com.belbelio.pos.promotion.GoodsPromotionBase;
import com.belbelio.pos.promotion.GoodsPromotionRelationPojo;
import com.belbelio.pos.promotion.GoodsSalesController;
import com.belbelio.pos.promotion.GoodsSalesItemPojo;
import com.belbelio.pos.promotion.GoodsSalesPromotion;
import com.belbelio.pos.promotion.GoodsSalesPromotionDetail;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.promotion.GoodsTicketService;
import com.belbelio.pos.promotion.GoodsTicketSynPrmUtils;
import com.belbelio.pos.promotion.YouZanGoodsTicketService;
import com.belbelio.pos.sales.dto.AllocationDetailDto;
import com.belbelio.pos.sales.dto.BrandCouponAvailableDto;
import com.belbelio.pos.service.SysParam;
import com.belbelio.pos.supermember.MsSuperMemberUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GoodsSalesRefundExchangeUtils {
    private static Logger LOG = LogManager.getLogger(GoodsSalesRefundExchangeUtils.class);

    private static String saveGoodsSales(Connection conn, Connection mySqlConn, User currentUser, String salesNo,
                                         GoodsSales salesInfo, List<GoodsSalesDetail> salesGoodsList,
                                         List<GoodsPromotionRelationPojo> goodsPromotionRelationList,
                                         List<GoodsSalesDepositDetail> depositDetailList,
                                         CheckExchangeSalesPojo salesPojo, String goodsTicketRelationJson, String date,
                                         List<BrandCouponAvailableDto> brandCouponAvailableDtoList) throws Exception {

        long goodsCountNum = 0;
        for (GoodsSalesDetail goodsSalesDetail : salesGoodsList) {
            goodsCountNum += goodsSalesDetail.getSalesNumber();
        }
        // 在线支付
        boolean isOnlinePay = salesPojo.getIsOnlinePay();
        String payWay = salesPojo.getPayWay();
        String isReturnMemberCard = salesPojo.getIsReturnMemberCard();
        boolean combinationPay = false;
        if (payWay.startsWith("{")) {
            combinationPay = true;
        }
        Double curPoints = 0d;

        // 按超级会员价销售的商品总金额
        Long superPriceTotal = 0L;
        MsMemberDef memberDef = MsSuperMemberUtil.getMsSuperMemberInstance(conn, mySqlConn, salesInfo.getMemberId(), salesInfo.getSuperMemberId());
        if (null != memberDef) {
            salesInfo.setSuperMemberId(memberDef.getExField12());
            salesInfo.setSuperInstanceId(memberDef.getExField14());
        } else {
            if (!StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
                Object memberInfo = Global.getContext("MEMBERINFO", null);
                if (null != memberInfo) {
                    memberDef = (MsMemberDef) memberInfo;
                    if (!memberDef.getId().equals(salesInfo.getMemberId())) {
                        memberDef = DataBaseHelper.queryOne(conn, MsMemberDef.class, "msmemberById.query",
                                new Object[]{salesInfo.getMemberId()});
                        if (null == memberDef) {
                            memberDef = DataBaseHelper.queryOne(mySqlConn, MsMemberDef.class, "msmemberById.query", new Object[]{salesInfo.getMemberId()});
                        }
                    }
                } else {
                    memberDef = DataBaseHelper.queryOne(conn, MsMemberDef.class, "msmemberById.query", new Object[]{salesInfo.getMemberId()});
                    if (null == memberDef) {
                        memberDef = DataBaseHelper.queryOne(mySqlConn, MsMemberDef.class, "msmemberById.query", new Object[]{salesInfo.getMemberId()});
                    }
                }
            }
        }
        String exchangeDepositType = salesInfo.getExchangeDepositType(); // 1 为全款，2为部分
        List<Object> salesArgsList = new ArrayList<>(); // 存储主单的数组

        salesArgsList.add(salesNo);
        salesArgsList.add(salesNo);

        salesArgsList.add(salesInfo.getExternalSaleNo());
        salesArgsList.add(salesInfo.getExField10());
        salesArgsList.add(date);
        salesArgsList.add(currentUser.getOfficeId());
        if (null != salesInfo.getMemberId() && !salesInfo.getMemberId().equals("")) {
            salesArgsList.add("1");
        } else {
            salesArgsList.add("0");
        }
        salesArgsList.add(salesInfo.getMemberId());
        salesArgsList.add(salesInfo.getSuperMemberId());
        salesArgsList.add(null);

        salesArgsList.add(currentUser.getId());
        //POS.container=true SP 销售
        if ("true".equals(Global.getPosProperties("pos.identicalPriceGoods.supportDifferentSalesGuid", "false"))
                && "true".equals(Global.getPosProperties("pos.shop.container", "false"))) {
            salesArgsList.add(null);
        } else if ("false".equals(Global.getPosProperties("pos.shop.container", "false"))) {
            salesArgsList.add(salesInfo.getGuideId());
        } else {
            salesArgsList.add(null);
        }
        salesArgsList.add(Global.getMachineId());
        salesArgsList.add(salesInfo.getDuePay());
        salesArgsList.add(salesInfo.getRealPay());
        salesArgsList.add(salesInfo.getDiscount());
        salesArgsList.add(salesInfo.getReceivedMoney());
        salesArgsList.add(salesInfo.getReturnChange());
        //盈亏
        salesArgsList.add(salesInfo.getGainsLoss());
        salesArgsList.add(null);
        salesArgsList.add(Global.getContext("cycleId"));
        String payStatus = "0"; // 如果不是在线支付定义为0
        if (!isOnlinePay) {
            salesArgsList.add("1");
            salesArgsList.add("1");
            payStatus = "1";
        } else {
            salesArgsList.add("0");
            salesArgsList.add("0");
        }
        if (!"1".equals(exchangeDepositType)) {
            salesArgsList.add("POS");
        } else {
            salesArgsList.add("DEPOSIT");
        }
        salesArgsList.add(salesInfo.getAdjust());
        salesArgsList.add(goodsCountNum);
        salesArgsList.add(null);
        //创建人
        salesArgsList.add(currentUser.getId());
        //创建时间
        salesArgsList.add(date);
        //更新人
        salesArgsList.add(currentUser.getId());
        //更新时间
        salesArgsList.add(date);
        //备注
        if (StringUtils.isNullOrEmpty(salesInfo.getRemarks()) && StringUtils.isNullOrEmpty(salesInfo.getMsMobile())) {
            // remarks + phone 为null 存null
            salesArgsList.add(null);
        } else {
            salesArgsList.add(salesInfo.getRemarks());
        }
        //删除标记
        salesArgsList.add("0");
        salesArgsList.add(null);
        salesArgsList.add(null);
        salesArgsList.add(null);
        salesArgsList.add(salesInfo.getSuperInstanceId());
        salesArgsList.add(salesInfo.getExField11());
        salesArgsList.add(null);
        salesArgsList.add(null);
        salesArgsList.add(null);
        //销售类型
        if (StringUtils.isNullOrEmpty(salesInfo.getExField4())) {
            salesArgsList.add(null);
        } else {
            salesArgsList.add(salesInfo.getExField4());
        }
        //销售方式 SalesMode
        salesArgsList.add("EXCHANGE");
        //会员等级
        if (null == memberDef) {
            salesArgsList.add(null);
        } else {
            salesArgsList.add(memberDef.getLevelId());
        }
        DataBaseHelper.save(conn, "goodssales.exchange.insert", salesArgsList.toArray());
        // 添加寄存数据
        if (!"0".equals(exchangeDepositType)) {

            //是否在线支付置为 false
            salesArgsList.set(21, "0");
            //支付状态
            salesArgsList.set(22, payStatus);
            List<Object> depositArgsList = new ArrayList<>();
            depositArgsList = salesArgsList;
            //如果是部分寄存 金额 置为 0
            if ("2".equals(exchangeDepositType)) {
                depositArgsList.set(13, 0);
                depositArgsList.set(14, 0);
                depositArgsList.set(16, 0);
                depositArgsList.set(23, "DEPOSIT");
                depositArgsList.set(24, "DEPOSIT");
                depositArgsList.set(25, null);
            }
            depositArgsList.add(salesInfo.getPickType());
            String desShopType = salesInfo.getDesShopType();
            depositArgsList.add(desShopType);
            if ("2".equals(desShopType) || "1".equals(desShopType) || "3".equals(desShopType)) {
                depositArgsList.add(salesInfo.getDesShopValue());
            } else {
                depositArgsList.add(null);
            }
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
            depositArgsList.add(salesNo); // 源寄存单号
            depositArgsList.add("POS");
            DataBaseHelper.save(mySqlConn, "goodsdeposit.insert", depositArgsList.toArray());
        }
        List<GoodsSalesPromotion> goodsSalesPromotionList = new ArrayList<>();
        List<GoodsSalesPromotion> goodsSalesPromotionRelaList = new ArrayList<>();
        List<GoodsSalesPromotion> ticketSalesPromotionRelaList = new ArrayList<>();
        //优惠券、商品交易明细的优惠券ID、优惠券分享金额
        List<Object[]> ticketRecordList = new ArrayList<>();
        Long allDetailMoney = 0L;
        // 自动促销 商品、促销信息
        List<GoodsPromotionRelationPojo> autoPromotionList = new ArrayList<>();
        // 该功能默认关闭(false)
        String usePosPointLimit = "false";
        String itemKey = "use.pos.point.limit";
        SysParam multiParam = DataBaseHelper.queryOne(conn, SysParam.class, "sysParamItemValue.queryOne",
                new Object[]{itemKey});
        if (null != multiParam) {
            usePosPointLimit = multiParam.getItemValue();
        }
        LOG.error("usePosPointLimit => " + usePosPointLimit);
        //是否启用防伪码
        String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
        for (GoodsSalesDetail goodsItem : salesGoodsList) {
            String detailId = SequeneceHelper.getSequenece("SD_SEQ", "D", conn);
            goodsItem.setDetailId(goodsItem.getId());
            goodsItem.setId(detailId);
            if (!StringUtils.isNullOrEmpty(goodsItem.getAutoDisPromId())) {
                //自动优惠的促销ID
                GoodsPromotionRelationPojo autoPromotion = new GoodsPromotionRelationPojo();
                autoPromotion.setGoodsId(goodsItem.getGoodsId());
                autoPromotion.setPromotionId(goodsItem.getAutoDisPromId());
                autoPromotionList.add(autoPromotion);
            }
        }
        if (CommonUtils.isNotEmptyForList(autoPromotionList)) {
            List<String> collect = autoPromotionList.stream()
                    .map(GoodsPromotionRelationPojo::getPromotionId)
                    .filter(Objects::nonNull).distinct()
                    .collect(Collectors.toList());
            try {
                GoodsSalesController.checkedPromEndDate(collect);
            } catch (RuntimeException e) {
                LOG.error("支付失败：{}", e);
                return JSON.toJSONString(JsonResultFactory.error("支付失败，".concat(e.getMessage())));
            }
        }
        long staticCodePayMoney = 0L; //静态码支付金额
        long cashPayMoney = 0L; //现金支付金额
        if (null != salesInfo.getReturnMemberMoney()) {
            long returnMemberMoney = Math.abs(salesInfo.getReturnMemberMoney());//零钱转存金额
            if (staticCodePayMoney > salesInfo.getRealPay()) {
                staticCodePayMoney = staticCodePayMoney - salesInfo.getRealPay();
            } else {
                staticCodePayMoney = 0L;
            }
            if (returnMemberMoney > staticCodePayMoney) {
                cashPayMoney = returnMemberMoney - staticCodePayMoney;
            } else {
                cashPayMoney = 0L;
            }
        } else {
            staticCodePayMoney = 0L;
            cashPayMoney = 0L;
        }
        long cashReturnChange = cashPayMoney;
        if (null != salesInfo.getReturnMemberMoney()) {
            cashReturnChange -= Math.abs(salesInfo.getReturnMemberMoney());
        }
        if (null != salesInfo.getReturnChange()) {
            cashReturnChange += Math.abs(salesInfo.getReturnChange());
        }
        List<GoodsSalesPayDetail> payDetailList = GoodsBaseUtils.calGoodsSalesPayDetail(salesGoodsList, payWay, combinationPay, salesInfo, staticCodePayMoney, cashPayMoney);
        // 验证积分抵现和积分总和
        if (CommonUtils.isNotEmptyForList(payDetailList)) {
            Long salesMemberPoint = salesInfo.getSalesMemberPoint();
            if (null != salesMemberPoint) {
                long pointNum = 0L;
                for (GoodsSalesPayDetail payDetail : payDetailList) {
                    if ("pointpay".equals(payDetail.getPayWay())) {
                        pointNum += SybUtil.stringToLong(payDetail.getInfo4());
                    }
                }
                if (Math.abs(Math.abs(salesMemberPoint) - Math.abs(pointNum)) > 1) {
                    LOG.error("积分抵现校验异常：结算积分{}，支付积分{}", salesMemberPoint, pointNum);
                    return JSON.toJSONString(JsonResultFactory.error("积分抵现输入的积分分摊异常，请重新操作积分抵现！"));
                }
            }
        }
        // 深拷贝促销关系，后续处理不修改原列表
        List<GoodsPromotionRelationPojo> relationList = null;
        if (null != goodsPromotionRelationList && !goodsPromotionRelationList.isEmpty()) {
            relationList = (List<GoodsPromotionRelationPojo>) PosUtils.deepClone(goodsPromotionRelationList);
        }
        List<GoodsSalesPromotionAcctBook> allAcctBookList = GoodsBaseUtils.
                dealGoodsSalesPromotionAcctBook(salesNo, salesInfo.getMemberId(), relationList, salesInfo.getPromotionAcctBookList(), salesGoodsList);
        //初始化规则限制
        List<MsShopLoyaltyRuleAstrict> ruleAstrictList = null;
        if ((StringUtils.isNullOrEmpty(salesInfo.getExField4()) || (!"1".equals(salesInfo.getExField4()) &&
                !"10".equals(salesInfo.getExField4()))) && !"false".equals(usePosPointLimit)) {
            if (null != Global.getContext("loyaltyRuleAstrict", null)) {
                ruleAstrictList = (List<MsShopLoyaltyRuleAstrict>) Global.getContext("loyaltyRuleAstrict");
            } else {
                ruleAstrictList = DataBaseHelper.queryAll(conn, MsShopLoyaltyRuleAstrict.class, "msShopLoyaltyRuleAstrict.query", new Object[]{});
                if (CommonUtils.isEmptyForList(ruleAstrictList)) {
                    ruleAstrictList = DataBaseHelper.queryAll(mySqlConn, MsShopLoyaltyRuleAstrict.class, "msShopLoyaltyRuleAstrict.query", new Object[]{});
                }
                if (null == ruleAstrictList) {
                    ruleAstrictList = new ArrayList<>();
                }
                Global.putContex("loyaltyRuleAstrict", ruleAstrictList);
            }
            List<String> promotionIds = new ArrayList<>();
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
                for (String promotionId : promotionIds) {
                    GoodsPromotionBase base = DataBaseHelper.queryOne(conn, GoodsPromotionBase.class, "GoodsPromotionBase.query", new Object[]{promotionId});
                    if (null == base) continue;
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
        //记录优惠送的优惠券的List
        List<GoodsTicket> promotionSendTicketList = new ArrayList<>();
        //金额寄存，保存多条数据
        List<GoodsSalesDepositDetail> detailList = new ArrayList<>();

        //设置商品进价
        GoodsSalesController.setPurchasePrice(salesGoodsList);

        // 优惠券限制相关
        List<GoodsSalesPromotionDetail> promotionDetailList = new ArrayList<>();
        Map<String, List<GoodsSalesItemPojo>> goodsTicketMap = new HashMap<>();
        if (!StringUtils.isNullOrEmpty(goodsTicketRelationJson) && goodsTicketRelationJson.startsWith("{")) {
            goodsTicketMap = JSON.parseObject(goodsTicketRelationJson, new TypeReference<Map<String, List<GoodsSalesItemPojo>>>() {
            });
        }
        // 排序
        LinkedHashMap<String, List<GoodsSalesItemPojo>> listLinkedHashMap =
                goodsTicketMap.entrySet().stream()
                        .filter(it -> null != it && null != it.getValue() && !it.getValue().isEmpty())
                        .map(it -> {
                            for (GoodsSalesItemPojo itemPojo : it.getValue()) {
                                itemPojo.setShareTicketMoney(null);
                            }
                            return it;
                        })
                        .sorted(Comparator.comparingInt(ticketEntry -> ticketEntry.getValue().size()))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                                (oldValue, newValue) -> newValue, LinkedHashMap::new));
        List<GoodsSalesDetail> salesGoodsListSort = new ArrayList<>();
        for (String key : listLinkedHashMap.keySet()) {
            for (GoodsSalesDetail goodsItem : salesGoodsList) {
                if (!StringUtils.isNullOrEmpty(goodsItem.getTicketId()) && key.equals(goodsItem.getTicketId())) {
                    salesGoodsListSort.add(goodsItem);
                }
            }
        }
        // 按优惠券分摊金额
        for (GoodsSalesDetail goodsItem : salesGoodsListSort) {
            String detailId = goodsItem.getId();
            if (StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
                continue;
            }
            List<GoodsSalesItemPojo> goodsTicketRelatioList = listLinkedHashMap.get(goodsItem.getTicketId());
            if ("true".equals(Global.getPosProperties("pos.goods.promotion.validate", "false"))
                    && (null == goodsTicketRelatioList || goodsTicketRelatioList.isEmpty())) {
                return JSON.toJSONString(JsonResultFactory.error("亲，商品优惠券有变化,请返回重新选择优惠券"));
            }
            if (null == goodsTicketRelatioList || goodsTicketRelatioList.isEmpty()) {
                continue;
            }
            // 将 goodsTicketRelatioList 按照排序计算，有数值大的就往后排序
            Collections.sort(goodsTicketRelatioList, (left, right) -> {
                long v1 = CommonUtils.isNullLong(left.getDealPrice())
                        - CommonUtils.isNullLong(left.getShareTicketMoney())
                        - CommonUtils.isNullLong(left.getSharePromMoney());
                long v2 = CommonUtils.isNullLong(right.getDealPrice())
                        - CommonUtils.isNullLong(right.getShareTicketMoney())
                        - CommonUtils.isNullLong(right.getSharePromMoney());
                return (int) (v1 - v2);
            });
            List<GoodsSalesPromotionDetail> newPromotionDetailList;
            if (null != goodsItem.getPayPrice() && goodsItem.getPayPrice() < 0) {
                List<GoodsSalesItemPojo> goodsTicketRelaList = new ArrayList<>();
                List<GoodsSalesItemPojo> goodsDisTicketRelaList = new ArrayList<>();
                // 区分折扣券与其他券
                for (GoodsSalesItemPojo relaItem : goodsTicketRelatioList) {
                    if (relaItem.isInTicketFlag() && relaItem.isInTicketDisFlag()) {
                        goodsDisTicketRelaList.add(relaItem);
                    } else {
                        goodsTicketRelaList.add(relaItem);
                    }
                }
                if (null != goodsTicketRelaList && !goodsTicketRelaList.isEmpty()
                        && Math.abs(goodsItem.getDealPrice() - goodsItem.getPayPrice()) > 0) {
                    newPromotionDetailList = GoodsBaseUtils.dealGoodsTicketRels(salesGoodsList,
                            ticketRecordList,
                            goodsTicketRelaList,
                            goodsItem.getTicketId(),
                            salesNo,
                            detailId,
                            goodsItem.getDealPrice() - goodsItem.getPayPrice(),
                            ticketSalesPromotionRelaList);
                    if (null != newPromotionDetailList) {
                        promotionDetailList.addAll(newPromotionDetailList);
                    }
                }
                if (null != goodsDisTicketRelaList && !goodsDisTicketRelaList.isEmpty()
                        && Math.abs(goodsItem.getPayPrice()) > 0) {
                    newPromotionDetailList = GoodsBaseUtils.dealGoodsTicketRels(salesGoodsList,
                            ticketRecordList,
                            goodsDisTicketRelaList,
                            goodsItem.getTicketId(),
                            salesNo,
                            detailId,
                            goodsItem.getPayPrice(),
                            ticketSalesPromotionRelaList);
                    if (null != newPromotionDetailList) {
                        promotionDetailList.addAll(newPromotionDetailList);
                    }
                }
            } else {
                newPromotionDetailList = GoodsBaseUtils.dealGoodsTicketRels(salesGoodsList,
                        ticketRecordList,
                        goodsTicketRelatioList,
                        goodsItem.getTicketId(),
                        salesNo,
                        detailId,
                        goodsItem.getDealPrice(),
                        ticketSalesPromotionRelaList);
                if (null != newPromotionDetailList) {
                    promotionDetailList.addAll(newPromotionDetailList);
                }
            }
            for (GoodsSalesItemPojo item : goodsTicketRelatioList) {
                listLinkedHashMap.values()
                        .stream()
                        .flatMap(Collection::stream)
                        .forEach(it -> {
                            if (null != item.getId() && item.getId().equals(it.getId())) {
                                it.setShareTicketMoney(item.getShareTicketMoney());
                            }
                        });
            }
        }
        // 根据上述对应记录，查询优惠券类型
        Map<String, GoodsTicket> ticketClassMap = new HashMap<>();
        if (!"false".equals(usePosPointLimit) && CommonUtils.isNotEmptyForList(promotionDetailList)) {
            String ticketIds = salesGoodsList.stream()
                    .map(GoodsSalesDetail::getTicketId)
                    .filter(Objects::nonNull)
                    .map(ticketIdValue -> "'".concat(ticketIdValue).concat("'"))
                    .collect(Collectors.joining(","));
            if (!StringUtils.isNullOrEmpty(ticketIds)) {
                ticketClassMap = GoodsTicketService.batchQueryTicketClassById(mySqlConn, ticketIds);
            }
        }
        // 防伪码登记表相关变量
        List<GoodsSalesDetailExtend> goodsSalesDetailExtends = new ArrayList<>(); //购物袋登记
        // gwd.barcode 按设置条形码卖出，产生购物袋登记
        String gwdBarCode = Global.getPosProperties("pos.gwd.barcode", "");
        String[] gwdBarCodes = null;
        if (!StringUtils.isNullOrEmpty(gwdBarCode)) {
            gwdBarCodes = gwdBarCode.split(",");
        }

        //补充序号
        CommonUtils.goodsSalesDetailAddSerialNumber(salesGoodsList);
        for (GoodsSalesDetail goodsItem : salesGoodsList) {
            allDetailMoney += (goodsItem.getDealPrice() * goodsItem.getSalesNumber());
            List<Object> saleDetailsList = new ArrayList<>();
            //主键ID
            String detailId = goodsItem.getId();
            saleDetailsList.add(detailId);
            //零售单ID
            saleDetailsList.add(salesNo);
            saleDetailsList.add(salesNo);
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            //商品条码
            saleDetailsList.add(goodsItem.getBarCode());
            //商品ID
            saleDetailsList.add(goodsItem.getGoodsId());
            if (null != goodsItem.getGoodsId() && !goodsItem.getGoodsId().equals("")) {
                //归属导购ID
                saleDetailsList.add(salesInfo.getBelongGuiderId());
                //开发导购ID
                saleDetailsList.add(salesInfo.getDevelopGuiderId());
                if (null != goodsItem.getSuperSalesPrice()) {
                    //是否按超级会员价进行销售
                    saleDetailsList.add("true");
                    superPriceTotal += goodsItem.getDealPrice() * goodsItem.getSalesNumber();
                } else {
                    saleDetailsList.add(null);
                }
                //超级会员价格
                saleDetailsList.add(goodsItem.getSuperSalesPrice());
                //吊牌价格
                saleDetailsList.add(goodsItem.getSalesPrice());
                //结算价格
                saleDetailsList.add(goodsItem.getPayPrice());
                //成交价格
                saleDetailsList.add(goodsItem.getDealPrice());
                //销售数量
                saleDetailsList.add(goodsItem.getSalesNumber());
                // 商品销售数量必须大于0
                if (goodsItem.getSalesNumber() < 1) {
                    return JSON.toJSONString(JsonResultFactory.error("商品销售数量必须大于0"));
                }
                //POS.container=true SP 销售
                if ("false".equals(Global.getPosProperties("pos.shop.container", "false"))
                        && !StringUtils.isNullOrEmpty(salesInfo.getGuideId())) {
                    goodsItem.setGuideId(salesInfo.getGuideId());
                }
                //导购ID
                saleDetailsList.add(goodsItem.getGuideId());
                //附加字段2
                saleDetailsList.add(goodsItem.getExField2());
                //继承字段3
                saleDetailsList.add(goodsItem.getExField3());
                //促销合作标记
                String discountType = null;
                //不参与促销
                if ((null != goodsItem.getPromotionShare() && "1".equals(goodsItem.getPromotionShare()))
                        || GoodsBaseUtils.isAutoDisFlag(goodsItem)) {
                    discountType = "C";
                }
                //是否参与促销
                boolean promotionFlag = goodsItem.isInPromotion();
                //自动优惠视为参与促销
                if (GoodsBaseUtils.isAutoDisFlag(goodsItem)) {
                    promotionFlag = true;
                }
                if (StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
                    saleDetailsList.add(null);
                } else {
                    // 销售类型为 1 或 10 时不计算积分
                    if (!StringUtils.isNullOrEmpty(salesInfo.getExField4())
                            && ("1".equals(salesInfo.getExField4()) || "10".equals(salesInfo.getExField4()))) {
                        saleDetailsList.add(null);
                    } else {
                        long points = 0L;
                        if ("false".equals(usePosPointLimit)) {
                            points = (long) (goodsItem.getDealPrice() * goodsItem.getSalesNumber() *
                                    GoodsBaseUtils.calPoints(salesInfo.getMemberId(), goodsItem.getGoodsId(), conn, mySqlConn
                                            , salesInfo.getSuperMemberId()));
                        } else if (Global.networkCheck()) {    // 有网络时按积分规则计算
                            points = (long) GoodsBaseUtils.calMemberPoints(salesInfo.getMemberId(), goodsItem.getGoodsId(), conn
                                    , mySqlConn, detailId, payDetailList, relationList, ruleAstrictList,
                                    autoPromotionList, goodsItem.getIndexId(), ticketClassMap, promotionDetailList,
                                    salesInfo.getSuperMemberId());
                        } else {
                            LOG.error("没有网络，不计算积分");
                        }
                        curPoints += points;
                        saleDetailsList.add(points);
                    }
                }
                saleDetailsList.add(goodsItem.getExField5());
                //是否促销商品
                if ("1".equals(goodsItem.getIspromotion())) {
                    saleDetailsList.add(goodsItem.getIspromotion());
                } else {
                    // 超级会员超级特例
                    if (goodsItem.isSpFlag()) {
                        saleDetailsList.add("SP");
                    } else {
                        saleDetailsList.add(null);
                    }
                }
                //是否参与其他活动
                saleDetailsList.add(promotionFlag);
                saleDetailsList.add(null);
                saleDetailsList.add(null);
                saleDetailsList.add(0);
                if (!"1".equals(exchangeDepositType)) {
                    saleDetailsList.add("1");
                } else {
                    //在线支付
                    if (!isOnlinePay) {
                        saleDetailsList.add("1");
                    } else {
                        saleDetailsList.add("0");
                    }
                }
                //优惠券ID
                saleDetailsList.add(goodsItem.getTicketId());

                if (Global.getPosProperties("POS.goodsLowPrice.check").equals("true") && !"C".equals(discountType)
                        && !"1".equals(goodsItem.getIspromotion()) && goodsItem.getDealPrice() >= 0) {

                    GoodsBase goodsDeptInfo = DataBaseHelper.queryOne(conn, GoodsBase.class,
                            "GoodsDeptInfoSpecialByGoodsId.query", new Object[]{currentUser.getOfficeId(), goodsItem.getGoodsId()});
                    if (goodsDeptInfo.getMinPrice() != null && goodsItem.getDealPrice() < goodsDeptInfo.getMinPrice()) {
                        return JSON.toJSONString(JsonResultFactory.error(goodsItem.getBarCode() + "(" + goodsItem.getGoodsName()
                                + ")\n成交价小于最低售价：" + new BigDecimal(goodsDeptInfo.getMinPrice())
                                .divide(new BigDecimal(Global.getMoneyScale()), 2, BigDecimal.ROUND_DOWN)));
                    }
                }
                saleDetailsList.add(discountType);
                if (goodsItem.getDisValue() == 0) {
                    goodsItem.setManualDiscount(null);
                    goodsItem.setDiscountAccountId(null);
                    goodsItem.setDiscountUserId(null);
                }
                String exField6 = null;
                saleDetailsList.add(goodsItem.getManualDiscount());
                saleDetailsList.add(goodsItem.getDisValue());
                if (!StringUtils.isNullOrEmpty(goodsItem.getDiscountAccountId())) {
                    exField6 = goodsItem.getDiscountAccountId();
                    if (!StringUtils.isNullOrEmpty(goodsItem.getDiscountUserId())) {
                        exField6 += ";" + goodsItem.getDiscountUserId();
                    }
                }
                saleDetailsList.add(exField6);
                if (!StringUtils.isNullOrEmpty(goodsItem.getGoodsPackageId())) {
                    saleDetailsList.add(goodsItem.getGoodsPackageId());
                } else {
                    saleDetailsList.add(null);
                }
                //创建人
                saleDetailsList.add(currentUser.getId());
                //创建时间
                saleDetailsList.add(date);
                //更新人
                saleDetailsList.add(currentUser.getId());
                //更新时间
                saleDetailsList.add(date);
                //备注
                saleDetailsList.add(null);
                saleDetailsList.add("0");
                //SendCount
                saleDetailsList.add(null);
                //ShareTicketMoney
                if (!goodsItem.isInTicketFlag() && !goodsItem.isInPromotion()) {
                    saleDetailsList.add(null);
                } else if (goodsItem.isInTicketFlag() && goodsItem.isInPromotion()) {
                    if (null != goodsItem.getShareTicketMoney() &&
                            null != goodsItem.getSharePromMoney()) {
                        saleDetailsList.add(goodsItem.getShareTicketMoney() + goodsItem.getSharePromMoney());
                    } else {
                        if (null != goodsItem.getShareTicketMoney()) {
                            saleDetailsList.add(goodsItem.getShareTicketMoney());
                        } else {
                            saleDetailsList.add(goodsItem.getSharePromMoney());
                        }
                    }
                } else if (goodsItem.isInTicketFlag()) {
                    saleDetailsList.add(goodsItem.getShareTicketMoney());
                } else {
                    saleDetailsList.add(goodsItem.getSharePromMoney());
                }
                //原进价
                saleDetailsList.add(goodsItem.getPurchasePrice());
                // 5.促销送券
                if (!StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
                    try {
                        if (null == mySqlConn) {
                            mySqlConn = DataBaseHelper.getMysqlConn();
                        }
                        List<GoodsTicket> sendTicketList = GoodsTicketService.
                                sendTicketsByPromotion(mySqlConn, conn, salesNo, salesInfo.getMemberId(),
                                        currentUser.getOfficeId(), goodsPromotionRelationList, salesInfo.getRealPay(), isOnlinePay, salesGoodsList);
                        if (CommonUtils.isNotEmptyForList(sendTicketList)) {
                            promotionSendTicketList.addAll(sendTicketList);
                        }
                        GoodsTicketSynPrmUtils.addTicket(sendTicketList);
                    } catch (Exception e) {
                        LOG.error("赠券失败！", e);
                    }
                }
                //6.记录优惠信息
                GoodsBaseUtils.processPromotionRecord(
                        "1", conn, goodsPromotionRelationList, goodsItem,
                        salesInfo.getMemberId(), detailId, salesNo, goodsSalesPromotionList,
                        null, null
                );
                //7.记录自动优惠信息
                GoodsBaseUtils.processAutoPromotionRecord(conn, goodsItem, salesInfo.getMemberId(),
                        detailId,
                        salesNo,
                        null,
                        null);
                // 记录支持分享的促销的相关关系
                GoodsBaseUtils.dealGoodsPromotionRels(conn, relationList, goodsItem, salesNo,
                        detailId,
                        goodsSalesPromotionRelaList,
                        salesInfo.getMemberId(),
                        salesGoodsList,
                        null,
                        null
                );
                //8.记录优惠券信息
                if (null != goodsItem.getTicketId()) {
                    try {
                        if (null == mySqlConn) {
                            mySqlConn = DataBaseHelper.getMysqlConn();
                        }
                        String ticketMessage = null;
                        GoodsTicket ticketInfo = GoodsTicketService.queryTicketInfoById(mySqlConn, goodsItem.getTicketId());
                        if (null == ticketInfo) {
                            ticketMessage = "优惠券信息不存在，不能使用券";
                            return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
                        }
                        if ("00".equals(ticketInfo.getStatus())) {
                            ticketMessage = "优惠券(" + ticketInfo.getNo() + ")状态为初始状态，不能使用";
                            return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
                        }
                        if ("02".equals(ticketInfo.getStatus())) {
                            ticketMessage = "优惠券(" + ticketInfo.getNo() + ")已使用";
                            return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
                        }
                        if ("03".equals(ticketInfo.getStatus())) {
                            ticketMessage = "优惠券(" + ticketInfo.getNo() + ")已失效，不能使用";
                            return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
                        }
                        //优惠券id，状态，时间
                        GoodsTicket cond = new GoodsTicket();
                        cond.setId(goodsItem.getTicketId());
                        if (!isOnlinePay) cond.setStatus("02");
                        else cond.setStatus("01");
                        if (!isOnlinePay && null != goodsItem.getDealPrice() && null != goodsItem.getSalesNumber()) {
                            //记录优惠券使用金额
                            cond.setMoney(String.valueOf(Math.abs(goodsItem.getDealPrice() * goodsItem.getSalesNumber())));
                        }
                        cond.setUsedTime(Global.getCurrentDateTime());
                        cond.setPromotionId(ticketInfo.getPromotionId());
                        cond.setClassId(ticketInfo.getClassId());
                        //记录优惠券信息
                        cond.setNo(ticketInfo.getNo());
                        // 将零售单号记录至优惠券信息
                        cond.setExField9(salesNo);
                        //修改优惠券状态推送到有赞
                        YouZanGoodsTicketService.updateTicketStatusSynToYouZan(cond, salesInfo.getMemberId(), salesNo);
                        //修改优惠券状态
                        GoodsTicketService.consumeTicket(cond, salesInfo.getMemberId(), mySqlConn);
                        GoodsTicketSynPrmUtils.addTicket(cond);
                    } catch (SQLException e1) {
                        LOG.error("修改服务器券状态失败！", e1);
                        return JSON.toJSONString(JsonResultFactory.error("连接远程服务器失败，不能使用券"));
                    }
                }

                saleDetailsList.add(goodsItem.getExField16());
                saleDetailsList.add(goodsItem.getExField17());
                String exField15 = null;
                //手工转折机构、工号
                if (!StringUtils.isNullOrEmpty(goodsItem.getZDiscountAccountId())) {
                    exField15 = goodsItem.getZDiscountAccountId();
                    if (!StringUtils.isNullOrEmpty(goodsItem.getZDiscountUserId())) {
                        exField15 += ";" + goodsItem.getZDiscountUserId();
                    }
                }
                saleDetailsList.add(exField15);
                saleDetailsList.add(null);
                saleDetailsList.add(goodsItem.getExField19());
                saleDetailsList.add(goodsItem.getExField20());
                DataBaseHelper.save(conn, "goodsalesdetailsZDis.insert", saleDetailsList.toArray());

                GoodsBaseUtils.saveGoodsSalesDetailExtendInfo(conn, salesNo, detailId, goodsItem.getGoodsId(),
                        goodsItem.getGuideId(), null,
                        currentUser.getOfficeId(), goodsItem.getGuideId(), date, "0",
                        goodsItem.getRecommendedGuideId(), goodsItem.getRecommendedGuideOfficeId(),
                        null, null);
                // 如果参加寄存，会记录多条明细
                if ("2".equals(exchangeDepositType)) {
                    //部分寄存数据库存memsql
                    GoodsSalesDepositDetail item = new GoodsSalesDepositDetail();
                    item.setId(detailId);
                    //零售单ID
                    item.setSalesId(salesNo);
                    item.setSalesNo(salesNo);
                    item.setBarCode(goodsItem.getBarCode());
                    //商品ID
                    item.setGoodsId(goodsItem.getGoodsId());
                    //是否按超级会员价销售
                    if (null != saleDetailsList.get(9)) {
                        item.setIsSuperSales(saleDetailsList.get(9) + "");
                    } else {
                        item.setIsSuperSales(null);
                    }
                    //吊牌价格
                    item.setSalesPrice(goodsItem.getSalesPrice());
                    //结算价格
                    item.setPayPrice(goodsItem.getPayPrice());
                    //成交价格
                    item.setDealPrice(goodsItem.getDealPrice());
                    //销售数量
                    item.setSalesNumber(goodsItem.getSalesNumber());
                    //导购ID
                    item.setGuideId(goodsItem.getGuideId());
                    //附加字段2
                    item.setExField2(null);
                    //继承字段3
                    item.setExField3(null);
                    if (null != saleDetailsList.get(18)) {
                        item.setExField4(saleDetailsList.get(18) + "");
                    } else {
                        item.setExField4(null);
                    }
                    //是否超级
                    String isSuperSalesStr = "";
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
                        //优惠卷ID
                        item.setTicketId(goodsItem.getTicketId());
                    } else {
                        item.setTicketId(null);
                    }
                    item.setProFlag(discountType);
                    item.setDisFlag(goodsItem.getManualDiscount());
                    item.setDisValue(goodsItem.getDisValue());
                    detailList.add(item);
                } else if ("1".equals(exchangeDepositType)) { // 全款寄存
                    List<Object> depositDetailsList = new ArrayList<>();
                    depositDetailsList = saleDetailsList;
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
                    depositDetailsList.set(16, null);
                    depositDetailsList.set(17, null);
                    LOG.error("all deposit detail is :{}", JSON.toJSONString(depositDetailsList));
                    if (null == goodsItem.getTicketId() && goodsItem.getDealPrice() >= 0) {
                        depositDetailsList.add(goodsItem.getSalesNumber() + "");
                        DataBaseHelper.save(mySqlConn, "goodsdepositdetails.insert", depositDetailsList.toArray());
                    } else {
                        saleDetailsList.remove(14);
                        saleDetailsList.add(14, 0L);
                        depositDetailsList.add(goodsItem.getSalesNumber() + "");
                        DataBaseHelper.save(mySqlConn, "goodsdepositdetails.insert", depositDetailsList.toArray());
                    }
                } else {
                    if (gwdBarCodes != null && gwdBarCodes.length > 0) {
                        for (String code : gwdBarCodes) {
                            if (code.equals(goodsItem.getBarCode())) {
                                //条码符合购物袋条码，只产生一条购物袋登记记录
                                GoodsSalesDetailExtend goodsSalesDetailExtend = new GoodsSalesDetailExtend();
                                goodsSalesDetailExtend.setSalesId(salesNo);
                                goodsSalesDetailExtend.setSalesDetailId(detailId);
                                goodsSalesDetailExtend.setType("shopbags");
                                goodsSalesDetailExtend.setSecurityCode("");
                                goodsSalesDetailExtend.setSalesDepartId(currentUser.getOfficeId());
                                goodsSalesDetailExtend.setNumber(goodsItem.getSalesNumber().toString());
                                goodsSalesDetailExtend.setGoodsId(goodsItem.getGoodsId());
                                goodsSalesDetailExtend.setCashierId(currentUser.getId());
                                goodsSalesDetailExtend.setGuidId(goodsItem.getGuideId());
                                goodsSalesDetailExtend.setSalesPrice(String.valueOf(goodsItem.getPrintPrice()));
                                goodsSalesDetailExtend.setDealPrice(String.valueOf(goodsItem.getDealPrice()));
                                // 在线支付时记录为删除状态
                                if (!isOnlinePay) {
                                    goodsSalesDetailExtend.setDelFlag("0");
                                } else {
                                    goodsSalesDetailExtend.setDelFlag("1");
                                }
                                goodsSalesDetailExtends.add(goodsSalesDetailExtend);
                                break;
                            }
                        }
                    }
                }
                if (CommonUtils.isNotEmptyForList(brandCouponAvailableDtoList)) {
                    for (BrandCouponAvailableDto dto : brandCouponAvailableDtoList) {
                        if (CommonUtils.isEmptyForList(dto.getAllocationDetails())) {
                            continue;
                        }
                        for (AllocationDetailDto detailDto : dto.getAllocationDetails()) {
                            if (detailDto.getIdentification().equals(goodsItem.getIndexId())) {
                                detailDto.setDetailId(detailId);
                            }
                        }
                    }
                }
            } else {
                return JSON.toJSONString(JsonResultFactory.error("销售商品有修改变更，请重新登录POS"));
            }
        }
        // 寄存记录
        GoodsDepositLimit goodsDepositLimit = salesPojo.getGoodsDepositLimit();
        List<GoodsDepositLimitByCode> updateLimitByCode = salesPojo.getUpdateLimitByCode();
        Long depositAmount = salesPojo.getDepositAmount();
        if ("2".equals(exchangeDepositType)) {
            // 插入部分寄存明细
            List<GoodsSalesDepositDetail> partDepositDetail = DepositSalesUtils.createPartDepositDetail(depositDetailList, detailList, false);
            // 需要更新库存的明细
            List<GoodsSalesDepositDetail> updateStockDetail = DepositSalesUtils.createPartDepositDetail(depositDetailList, detailList, true);
            for (GoodsSalesDepositDetail item : partDepositDetail) {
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
                list.add(item.getProFlag());
                list.add(item.getDisFlag());
                list.add(item.getDisValue());
                list.add(currentUser.getId());
                list.add(date);
                list.add(currentUser.getId());
                list.add(date);
                list.add(null);
                //删除标记
                list.add("0");
                // 部分 寄存设置
                list.add(item.getDepositNumber() + "");
                LOG.error("销售时部分寄存的明细 :{}", JSON.toJSONString(list));
                DataBaseHelper.save(mySqlConn, "goodsdepositdetails.insert", list.toArray());
            }
            int updateResult = 0;
            updateResult = DataBaseHelper.update(mySqlConn, "GoodsSalesDepositDealPrice.update", depositAmount,
                    depositAmount, depositAmount, "DEPOSIT", "DEPOSIT", salesNo);
            if (updateResult <= 0) {
                LOG.error("部分寄存更新 寄存单的寄存金额失败");
                return JSON.toJSONString(JsonResultFactory.error("部分寄存更新 寄存单的寄存金额和状态失败"));
            }
            // 部分寄存 更新库存
            if (updateStockDetail.size() > 0) {
                for (GoodsSalesDepositDetail item : updateStockDetail) {
                    if (!isOnlinePay || (isOnlinePay &&
                            "true".equals(Global.getPosProperties("salesOrReturn.onlinePay.isAdjustmentInventory", "true")))) {
                        GoodsBaseUtils.updateGoodsInvCtrlQuantity(conn, item.getGoodsId(), currentUser.getOfficeId(), item.getSalesNumber());
                    }
                }
            }
            // 部分寄存 未寄存的部分产生防伪码
            if ("true".equals(securityCodeFlag) && null != salesInfo.getGoodsSalesDetailSecurityList()
                    && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty()) {
                Map<String, List<GoodsSalesDetailExtend>> goodsExtendMap = new HashMap<>();
                long codeNum = 0;
                // 扣除寄存数量后计算需登记的防伪码数量
                for (GoodsSalesDetail goodsItem : salesGoodsList) {
                    codeNum = goodsItem.getSalesNumber();
                    for (GoodsSalesDepositDetail item : partDepositDetail) {
                        if (item.getId().equals(goodsItem.getId())) {
                            codeNum = goodsItem.getSalesNumber() - item.getDepositNumber();
                            break;
                        }
                    }
                    if (codeNum > 0 &&
                            ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag()))) {
                        //销售明细ID
                        String detailId = goodsItem.getId();
                        String goodsId = goodsItem.getGoodsId();
                        List<GoodsSalesDetailExtend> goodsSalesDetailExtendListData = new ArrayList<>();
                        if (!StringUtils.isNullOrEmpty(goodsId)) {
                            List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
                            if (null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty()) {
                                long aleardNum = 0;
                                for (GoodsSalesDetailExtend goodsSalesDetailExtend : goodsSalesDetailExtendList) {
                                    if (aleardNum == codeNum) {
                                        break;
                                    }
                                    //可能存在异常单的已使用防伪码，不能进行重复插入
                                    if (goodsId.equals(goodsSalesDetailExtend.getGoodsId()) && !goodsSalesDetailExtend.getUsedFlag() &&
                                            !("1".equals(goodsItem.getSecurityCodeFlag()) && (StringUtils.isNullOrEmpty(goodsSalesDetailExtend.getSecurityCode())
                                                    || StringUtils.isNullOrEmpty(goodsSalesDetailExtend.getSeriesNumber())))
                                            && !("2".equals(goodsItem.getSecurityCodeFlag()) && (StringUtils.isNullOrEmpty(goodsSalesDetailExtend.getSecurityCode())))
                                    ) {
                                        goodsSalesDetailExtend.setUsedFlag(true);
                                        goodsSalesDetailExtend.setSalesDetailId(goodsItem.getId());
                                        goodsSalesDetailExtend.setOrderType("sales");
                                        goodsSalesDetailExtend.setRecordFlag(1);
                                        goodsSalesDetailExtendListData.add(goodsSalesDetailExtend);
                                        aleardNum++;
                                    }
                                }
                                if (aleardNum > 0) {
                                    goodsExtendMap.put(detailId, goodsSalesDetailExtendListData);
                                }
                            }
                        }
                    }
                }
                if (!goodsExtendMap.isEmpty()) {
                    for (Map.Entry<String, List<GoodsSalesDetailExtend>> entry : goodsExtendMap.entrySet()) {
                        for (GoodsSalesDetail goodsItem : salesGoodsList) {
                            if (entry.getKey().equals(goodsItem.getId())) {
                                List<GoodsSalesDetailExtend> goodsSalesDetailExtendListData = entry.getValue();
                                if (!goodsSalesDetailExtendListData.isEmpty()) {
                                    try {
                                        DepositSalesUtils.saveSecurityCode(conn, conn, goodsItem.getId(), salesNo, goodsItem.getGoodsId(),
                                                goodsItem.getSalesPrice().toString(),
                                                goodsItem.getDealPrice().toString(), goodsItem.getGuideId(),
                                                Global.getMachineId(), currentUser.getId(), "securitycode", date, currentUser.getOfficeId(),
                                                "0", goodsSalesDetailExtendListData, salesInfo.getMemberId());
                                    } catch (Exception ex) {
                                        LOG.debug("插入防伪码错误：", ex);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if ("0".equals(exchangeDepositType)) {
            //按商品汇总数量减库存
            Map<String, Long> goodsNumberMap = new HashMap<>();
            for (GoodsSalesDetail goodsItem : salesGoodsList) {
                Long salesNumber = goodsNumberMap.get(goodsItem.getGoodsId());
                if (null == salesNumber) {
                    goodsNumberMap.put(goodsItem.getGoodsId(), goodsItem.getSalesNumber());
                } else {
                    goodsNumberMap.put(goodsItem.getGoodsId(), salesNumber + goodsItem.getSalesNumber());
                }
            }
            if (!goodsNumberMap.isEmpty()) {
                for (Map.Entry<String, Long> entry : goodsNumberMap.entrySet()) {
                    //在线支付时按配置决定是否调整库存
                    if (!isOnlinePay || (isOnlinePay &&
                            "true".equals(Global.getPosProperties("salesOrReturn.onlinePay.isAdjustmentInventory", "true")))) {
                        GoodsBaseUtils.updateGoodsInvCtrlQuantity(conn, entry.getKey(),
                                currentUser.getOfficeId(), entry.getValue());
                    }

                }
            }

            //防伪码信息保存
            if ("true".equals(securityCodeFlag) && null != salesInfo.getGoodsSalesDetailSecurityList()
                    && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty()) {
                long codeNum = 0;
                for (GoodsSalesDetail goodsItem : salesGoodsList) {
                    if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())) {
                        codeNum = goodsItem.getSalesNumber();
                        //销售明细ID
                        String detailId = goodsItem.getId();
                        String goodsId = goodsItem.getGoodsId();
                        List<GoodsSalesDetailExtend> goodsSalesDetailExtendListData = new ArrayList<>();
                        if (!StringUtils.isNullOrEmpty(goodsId)) {
                            List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsItem.getGoodsId());
                            if (null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty()) {
                                long aleardNum = 0;
                                for (GoodsSalesDetailExtend goodsSalesDetailExtend : goodsSalesDetailExtendList) {
                                    if (aleardNum == codeNum) {
                                        break;
                                    }
                                    //可能存在异常单的已使用防伪码，不能进行重复插入
                                    if (goodsId.equals(goodsSalesDetailExtend.getGoodsId()) && !goodsSalesDetailExtend.getUsedFlag()) {
                                        goodsSalesDetailExtend.setUsedFlag(true);
                                        goodsSalesDetailExtend.setSalesDetailId(goodsItem.getId());
                                        goodsSalesDetailExtend.setOrderType("sales");
                                        goodsSalesDetailExtend.setRecordFlag(1);
                                        goodsSalesDetailExtendListData.add(goodsSalesDetailExtend);
                                        aleardNum++;
                                    }
                                }
                            }
                        }
                        if (!goodsSalesDetailExtendListData.isEmpty()) {
                            try {
                                GoodsBaseUtils.saveSecurityCode(conn, detailId, salesNo, goodsItem.getGoodsId(),
                                        goodsItem.getSalesPrice().toString(),
                                        goodsItem.getDealPrice().toString(), goodsItem.getGuideId(),
                                        Global.getMachineId(), currentUser.getId(), "securitycode", date, currentUser.getOfficeId(),
                                        "0", goodsSalesDetailExtendListData, null, null, salesInfo.getMemberId());
                            } catch (Exception ex) {
                                LOG.debug("插入防伪码错误：", ex);
                            }
                        }
                    }
                }
            }
            // 购物袋登记记录
            if (goodsSalesDetailExtends != null && goodsSalesDetailExtends.size() > 0) {
                try {
                    for (GoodsSalesDetailExtend goodsSalesDetailExtend : goodsSalesDetailExtends) {
                        List<Object> saleDetailsExtendList = new ArrayList<>();
                        String id = "E" + PosUtils.getPosRandom(8);
                        //主键ID
                        saleDetailsExtendList.add(id);
                        //零售单号
                        saleDetailsExtendList.add(goodsSalesDetailExtend.getSalesId());
                        //销售明细ID
                        saleDetailsExtendList.add(goodsSalesDetailExtend.getSalesDetailId());
                        saleDetailsExtendList.add("");
                        saleDetailsExtendList.add("");
                        //销售部门Id
                        saleDetailsExtendList.add(goodsSalesDetailExtend.getSalesDepartId());
                        //收银员Id
                        saleDetailsExtendList.add(goodsSalesDetailExtend.getCashierId());
                        //导购Id
                        saleDetailsExtendList.add(goodsSalesDetailExtend.getGuidId());
                        //收银 机号
                        saleDetailsExtendList.add(Global.getMachineId());
                        //商品ID
                        saleDetailsExtendList.add(goodsSalesDetailExtend.getGoodsId());
                        //商品单价
                        saleDetailsExtendList.add(goodsSalesDetailExtend.getSalesPrice());
                        //商品实价
                        saleDetailsExtendList.add(goodsSalesDetailExtend.getDealPrice());
                        //登记类型
                        saleDetailsExtendList.add(goodsSalesDetailExtend.getType());
                        //商品数量
                        saleDetailsExtendList.add(goodsSalesDetailExtend.getNumber());
                        //创建人
                        saleDetailsExtendList.add(currentUser.getId());
                        //创建时间
                        saleDetailsExtendList.add(date);
                        //更新人
                        saleDetailsExtendList.add(currentUser.getId());
                        //更新时间
                        saleDetailsExtendList.add(date);
                        //备注
                        saleDetailsExtendList.add("");
                        //删除标记
                        saleDetailsExtendList.add(goodsSalesDetailExtend.getDelFlag());
                        saleDetailsExtendList.add(null);
                        saleDetailsExtendList.add(null);
                        saleDetailsExtendList.add(null);
                        saleDetailsExtendList.add(null);
                        saleDetailsExtendList.add(null);
                        saleDetailsExtendList.add(null);
                        saleDetailsExtendList.add(salesInfo.getMemberId());//增加会员ID
                        DataBaseHelper.save(conn, "goodsSalesDetailExtend.insert", saleDetailsExtendList.toArray());
                    }
                } catch (Exception ex) {
                    LOG.debug("保存购物袋信息错误：", ex);
                }
            }
        }

        //盈亏
        Long loss = 1000L;
        Long gainsLoss = salesInfo.getGainsLoss();
        if (null == gainsLoss) gainsLoss = 0L;
        if (Math.abs(salesInfo.getRealPay() - gainsLoss - allDetailMoney) > loss) {
            //金额严重有问题，大于约定的盈亏误差
            return JSON.toJSONString(JsonResultFactory.error("实收金额 (" +
                    (double) salesInfo.getRealPay().longValue() / Global.getMoneyScale() + ")与商品列表统计金额 ("
                    + (double) allDetailMoney.longValue() / Global.getMoneyScale()
                    + ")不一致"));
        }
        //保存优惠券关系
        if (null != ticketRecordList && !ticketRecordList.isEmpty()) {
            try {
                if (null == mySqlConn) {
                    mySqlConn = DataBaseHelper.getMysqlConn();
                }
                GoodsBaseUtils.insertTicketShareRelation(mySqlConn, salesGoodsList, ticketRecordList, null);
            } catch (Exception e) {
                LOG.error("处理券分摊计算失败！", e);
            }
        }
        GoodsBaseUtils.calGoodsSalesDetailShareMoney(conn, salesGoodsList,
                goodsSalesPromotionList,
                goodsSalesPromotionRelaList,
                ticketSalesPromotionRelaList);
        //保存支付明细
        Map<String, Object> paramObject = new HashMap<>();

        //零钱支付
        if (!combinationPay && "memberpay".equals(payWay)) {
            if (null == mySqlConn) {
                mySqlConn = DataBaseHelper.getMysqlConn();
            }
            Map<String, Object> map = MsMemberUtils.payForMemberCard(conn, mySqlConn, salesInfo.getMemberId(), salesInfo.getMemberNo(),
                    salesInfo.getRealPay(), "3", salesNo, "memberpay", 0L, null, salesInfo.getGuideId(), null);
            String result = map.get("result").toString();
            if (!result.equals("SUCCESS")) {
                return JSON.toJSONString(JsonResultFactory.error(result));
            }
            paramObject.put("realBalance", map.get("realBalance"));
            paramObject.put("giftBalance", map.get("giftBalance"));
        }

        if (combinationPay) {

            Map<String, Object> payWayObject = JSON.parseObject(payWay);
            for (Object key : payWayObject.keySet()) {
                String keyStr = (String) key;
                if ("static_code_pay".equals(keyStr) || "card_pay".equals(keyStr)
                        || "memberpay".equals(keyStr) || keyStr.equals("membercredit")) {
                    if (null == mySqlConn) {
                        mySqlConn = DataBaseHelper.getMysqlConn();
                    }
                }
            }
        }

        paramObject.put("payDetailList", payDetailList);
        paramObject.put("cashReturnChange", cashReturnChange);
        paramObject.put("staticCodePayTransfer", staticCodePayMoney);
        if (isOnlinePay) {
            paramObject.put("exchangeOnlineFlag", "Y");
        }

        //充值和销售金额分摊
        List<ReceivePaymentDef> rechargeReceivePaymentDefList = new ArrayList<>();
        List<ReceivePaymentDef> salesReceivePaymentDefList = new ArrayList<>();
        GoodsBaseUtils.splitReceivePaymentDef(staticCodePayMoney, salesInfo, rechargeReceivePaymentDefList, salesReceivePaymentDefList);
        salesInfo.setReceivePaymentDefList(salesReceivePaymentDefList);

        String salesType = "sales";
        Map<String, Object> goodsSalesPayInfo = GoodsBaseUtils.saveGoodsSalesPayParam(conn, mySqlConn, salesInfo, salesNo,
                combinationPay,
                payWay,
                salesType,
                "",
                "",
                "",
                "",
                JSON.toJSONString(paramObject), isReturnMemberCard
        );

        if (combinationPay) {
            Map<String, Object> payWayObjectCredit = JSON.parseObject(payWay);
            for (Object key : payWayObjectCredit.keySet()) {
                String keyStrPayWay = (String) key;
                if (keyStrPayWay.equals("membercredit")) {
                    // 支持账户列表或单一金额
                    String payStr = payWayObjectCredit.get(keyStrPayWay).toString().trim();
                    List<MsAcctBookDef> memberPayList = null;
                    if (payStr.startsWith("[")) {
                        memberPayList = JSON.parseArray(payWayObjectCredit.get(keyStrPayWay).toString(), MsAcctBookDef.class);
                    } else {
                        memberPayList = new ArrayList<>();
                        MsAcctBookDef msAcctBookDef = new MsAcctBookDef();
                        msAcctBookDef.setMemberId(salesInfo.getMemberId());
                        msAcctBookDef.setUseMoney(payStr);
                        memberPayList.add(msAcctBookDef);
                    }
                    if (memberPayList.size() > 0) {
                        for (int i = 0; i < memberPayList.size(); i++) {
                            MsAcctBookDef creditBookDef = memberPayList.get(i);
                            long useMoney = SybUtil.stringToLong(creditBookDef.getUseMoney());
                            if (useMoney == 0) continue;
                            String result = "SUCCESS";
                            if (!StringUtils.isNullOrEmpty(creditBookDef.getId())) {
                                Map<String, Object> map = MsMemberUtils.checkMemberCardAccountBalance(conn, mySqlConn, salesInfo.getMemberId(), salesInfo.getMemberNo(),
                                        useMoney, creditBookDef.getId(), null);
                                result = map.get("result").toString();
                            }
                            if (!result.equals("SUCCESS")) {
                                return JSON.toJSONString(JsonResultFactory.error(result));
                            }
                            Object[] creditOrderArr = new Object[23];
                            creditOrderArr[0] = PosUtils.getSequence(5);//Id-流水号
                            creditOrderArr[1] = salesNo;//零售单号
                            creditOrderArr[2] = null;
                            creditOrderArr[3] = creditBookDef.getId();//账户Id
                            creditOrderArr[4] = currentUser.getOfficeId();
                            creditOrderArr[5] = salesInfo.getRealPay();//支付金额
                            creditOrderArr[6] = useMoney;//账户现金流水
                            creditOrderArr[7] = "0";
                            creditOrderArr[8] = salesInfo.getMemberId();
                            creditOrderArr[9] = "1";
                            creditOrderArr[10] = "0";
                            creditOrderArr[11] = Global.getCurDateTime();//创建时间
                            creditOrderArr[12] = null;//备注
                            creditOrderArr[13] = Global.getMachineId();//收银机机号
                            creditOrderArr[14] = currentUser.getId(); // 收银员ID
                            creditOrderArr[15] = salesInfo.getGuideId();//导购ID
                            creditOrderArr[16] = currentUser.getId();//创建人ID
                            creditOrderArr[17] = Global.getCurDateTime();//创建时间
                            creditOrderArr[18] = currentUser.getId();//更新人
                            creditOrderArr[19] = Global.getCurDateTime();//更新时间
                            creditOrderArr[20] = null;
                            if (!isOnlinePay) {
                                creditOrderArr[21] = "0";
                            } else {
                                creditOrderArr[21] = "1";
                            }
                            creditOrderArr[22] = "goods";//订单类型
                            DataBaseHelper.save(mySqlConn, "creditOrder.Insert", creditOrderArr);
                        }
                    }
                }
            }
        }

        //退会员
        if (!StringUtils.isNullOrEmpty(salesInfo.getMemberId()) && salesInfo.isReturnMemberCard()) {
            boolean isReturnMemberMoney = false;
            if (combinationPay) {

                Map<String, Object> payWayObject = JSON.parseObject(payWay);
                for (Object key : payWayObject.keySet()) {
                    String keyStr = (String) key;
                    if ("cash".equals(keyStr) || "static_code_pay".equals(keyStr)) {
                        isReturnMemberMoney = true;
                    }
                }

            } else if ("cash".equals(payWay)) {
                isReturnMemberMoney = true;
            }
            if (isReturnMemberMoney) {
                if (null == mySqlConn) {
                    mySqlConn = DataBaseHelper.getMysqlConn();
                }
                //零钱转存
                String paySeq = "P" + SnowIdUtils.uniqueLong();
                List<Object> salePayArgsList = new ArrayList<>();
                salePayArgsList.add(paySeq);
                salePayArgsList.add(paySeq);
                salePayArgsList.add(paySeq);
                salePayArgsList.add("cash");
                salePayArgsList.add("1");
                salePayArgsList.add(salesInfo.getReturnMemberMoney());
                salePayArgsList.add(Global.getCurDateTime());
                salePayArgsList.add("");
                salePayArgsList.add(currentUser.getId());
                salePayArgsList.add("recharge");
                salePayArgsList.add("");
                salePayArgsList.add(salesInfo.getMemberId());
                salePayArgsList.add(salesNo);
                salePayArgsList.add(salesInfo.getMemberId());
                salePayArgsList.add(Global.getContext("cycleId"));
                salePayArgsList.add(currentUser.getId());
                salePayArgsList.add(Global.getCurDateTime());
                salePayArgsList.add(currentUser.getId());
                salePayArgsList.add(Global.getCurDateTime());
                salePayArgsList.add("退换货零钱转存");
                salePayArgsList.add("0");
                salePayArgsList.add(currentUser.getCompanyId());
                salePayArgsList.add(currentUser.getOfficeId());
                salePayArgsList.add(Global.getMachineId());
                if (cashPayMoney > 0) {
                    salePayArgsList.set(3, "cash");
                    salePayArgsList.set(5, cashPayMoney);
                    DataBaseHelper.save(conn, "salesPay.insertWithOfficeInfo", salePayArgsList.toArray());
                    MsMemberUtils.payForMemberCard(conn, mySqlConn, salesInfo.getMemberId(), salesInfo.getMemberNo(),
                            -salesInfo.getReturnMemberMoney(), "8", paySeq, "cash", 0L, null, salesInfo.getGuideId(), null);
                }
                if (staticCodePayMoney > 0) {
                    paySeq = "P" + SnowIdUtils.uniqueLong();
                    salePayArgsList.set(0, paySeq);
                    salePayArgsList.set(1, paySeq);
                    salePayArgsList.set(2, paySeq);
                    salePayArgsList.set(3, "static_code_pay");
                    salePayArgsList.set(5, staticCodePayMoney);
                    DataBaseHelper.save(conn, "salesPay.insertWithOfficeInfo", salePayArgsList.toArray());
                    //记录静态码收款明细
                    GoodsBaseUtils.insertReceivePaymentDef(mySqlConn, salesInfo, rechargeReceivePaymentDefList, currentUser, paySeq);
                    //充值零钱
                    MsMemberUtils.payForMemberCard(conn, mySqlConn, salesInfo.getMemberId(), salesInfo.getMemberNo(),
                            -staticCodePayMoney, "8", paySeq, "static_code_pay", 0L, null, salesInfo.getGuideId(), null);
                }
            }
        }
        //在线支付不增加会员积分
        if (!isOnlinePay && 0.0 != curPoints && !StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
            //计算积分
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
                default:
                    break;
            }
            DataBaseHelper.update(conn, "updateMemeberPoints.update", curNewPoints, salesInfo.getMemberId());
        }
        //会员扣除积分
        if (null != salesInfo.getMemberId() && null != salesInfo.getUsedPointAmount() && 0 != salesInfo.getUsedPointAmount()) {
            if (null == mySqlConn) {
                mySqlConn = DataBaseHelper.getMysqlConn();
            }
            String result = MsMemberUtils.rechargeMemberPointAPI(mySqlConn, salesNo, PosUtils.getSequence(8),
                    salesInfo.getMemberId(), salesInfo.getMemberNo(), salesInfo.getUsedPointAmount(), "促销积分抵现");
            JSONObject jasonObject = JSONObject.parseObject(result);
            //返回状态成功与否
            String flag = (String) jasonObject.get("result");
            if (!flag.equals("success")) {
                return JSON.toJSONString(JsonResultFactory.error(result));
            }
        }
        if (!isOnlinePay && null != salesInfo.getMsAcctBookList() && !salesInfo.getMsAcctBookList().isEmpty() && null != salesInfo.getMsAcctBookGoodsMoney() && salesInfo.getMsAcctBookGoodsMoney() > 0) {
            LOG.error("salesInfo.getMsAcctBookList(){}", JSON.toJSONString(salesInfo.getMsAcctBookList()));
            String channelId = "DEPOSIT";
            if (!"1".equals(exchangeDepositType)) {
                channelId = "POS";
            }
            String msAcctBookError = MsAcctBookUtils.dealMsAcctBookBalanceConsume(conn, mySqlConn, salesInfo.getMemberId(), salesNo, salesInfo.getMsAcctBookList(), channelId);
            if (!StringUtils.isNullOrEmpty(msAcctBookError)) {
                return JSON.toJSONString(JsonResultFactory.error(msAcctBookError));
            }
        }
        if (isOnlinePay && null != salesInfo.getMsAcctBookList() && !salesInfo.getMsAcctBookList().isEmpty() && null != salesInfo.getMsAcctBookGoodsMoney() && salesInfo.getMsAcctBookGoodsMoney() > 0) {
            return JSON.toJSONString(JsonResultFactory.error("储值卡支付不能与在线支付组合支付,请选择其他支付方式"));
        }
        //处理超级会员账单记录 important!!!
        if (!StringUtils.isNullOrEmpty(salesInfo.getSuperMemberId())) {
            if (null == mySqlConn) {
                mySqlConn = DataBaseHelper.getMysqlConn();
            }
            String superError = MsSuperMemberUtil.dealSuperMemberAccountPeriodAndBalance(mySqlConn, salesInfo.getSuperInstanceId(),
                    salesInfo.getMemberId(), superPriceTotal, salesNo, isOnlinePay, "sales");
            if (!StringUtils.isNullOrEmpty(superError)) {
                return JSON.toJSONString(JsonResultFactory.error(superError));
            }
        }
        if (!"0".equals(exchangeDepositType) && !isOnlinePay) {
            if (goodsDepositLimit != null && null != goodsDepositLimit.getMaxMoney()) {
                // 扣减寄存额度
                DepositSalesUtils.subGoodsDepositLinit(mySqlConn, currentUser.getOfficeId(), depositAmount);
            }
            // 更新寄存商品种类
            if (updateLimitByCode != null && updateLimitByCode.size() != 0) {
                DepositSalesUtils.subGoodsDepositLimitByCode(mySqlConn, updateLimitByCode);
            }
        }
        if (!isOnlinePay && "true".equals(Global.getPosProperties("pos.discount.price", "false"))) {
            //处理商品改价申请信息
            GoodsBaseUtils.saveGoodsDiscussPriceLog(conn, mySqlConn, salesInfo.getMemberId(), salesNo, salesGoodsList, date);
        }

        // 促销账本充值
        if (allAcctBookList.size() > 0) {
            if (null == mySqlConn) {
                mySqlConn = DataBaseHelper.getMysqlConn();
            }
            GoodsBaseUtils.rechargeForPromotion(conn, mySqlConn, allAcctBookList, isOnlinePay,
                    date, currentUser, salesInfo.getMemberId(), salesInfo.getMemberNo(), salesNo, salesInfo.getGuideId(), null, "P");
        }
        // 返回支付信息
        salesPojo.setSalesPayInfo(goodsSalesPayInfo);
        salesPojo.setPromotionSendTicketList(promotionSendTicketList);
        return null;
    }
}
