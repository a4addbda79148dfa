package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.entity.GrpExtProdExchange;
import com.belbelio.pos.goods.entity.GrpExtProdExchangeDetail;
import com.belbelio.pos.goods.enums.PlatformTypeEnum;
import com.belbelio.pos.goods.pojo.dou.CombinationPackageGroupDef;
import com.belbelio.pos.goods.pojo.dou.DouVerifyRqItem;
import com.belbelio.pos.login.User;
import com.belbelio.pos.promotion.GoodsDetailValue;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.service.CombinationPackageDef;
import com.belbelio.pos.service.CombinationPackageDetailDef;
import com.belbelio.pos.service.MsCardTypeDef;
import com.belbelio.pos.service.ServiceCardDef;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThirdPlatformGroupUtils {

    private static Logger LOG = LogManager.getLogger(ThirdPlatformGroupUtils.class);

    /**
     * 删除业务数据:销售单/服务卡单据
     * @param connH2DB
     * @param mySqlConn
     * @param grpExtProdExchange 核销单
     * @param currentUser 当前用户
     * @param date 当前日期
     * @throws SQLException
     */
    private static void deleteBusinessData(Connection connH2DB, Connection mySqlConn, GrpExtProdExchange grpExtProdExchange, User currentUser, String date) throws SQLException {
        //票券不做删除处理
        if ("T".equals(grpExtProdExchange.getEntityType())) {

        }
        //删除当前核销记录下所有销售单据信息
        if ("G".equals(grpExtProdExchange.getEntityType()) && StringUtils.isNotBlank(grpExtProdExchange.getBillId())) {
            String salesNo = grpExtProdExchange.getBillId();
            // Goods sales header, detail and payment rows are all keyed by the exchange's bill id
            // and are updated on the local H2 database only.
            DataBaseHelper.update(connH2DB, "goodsSales.del", currentUser.getId(), date, salesNo);
            DataBaseHelper.update(connH2DB, "goodsSalesDetail.del", currentUser.getId(), date, salesNo);
            DataBaseHelper.update(connH2DB, "goodsSalesPay.del", currentUser.getId(), date, salesNo);
        }
        //删除当前核销记录下所有服务卡单据信息
        if ("S".equals(grpExtProdExchange.getEntityType()) && StringUtils.isNotBlank(grpExtProdExchange.getBillId())) {
            String salesNo = grpExtProdExchange.getBillId();
            // Service card records are updated on MySQL, but the payment rows are updated on the
            // local H2 database, as for goods sales. Every update takes the current user id, the
            // date and then the sales number.
            DataBaseHelper.update(mySqlConn, "ServiceCardDef.del", currentUser.getId(), date, salesNo);
            DataBaseHelper.update(connH2DB, "goodsSalesPay.del", currentUser.getId(), date, salesNo);
            DataBaseHelper.update(mySqlConn, "serviceSales.del", currentUser.getId(), date, salesNo);
            DataBaseHelper.update(mySqlConn, "serviceSalesDetail.del", currentUser.getId(), date, salesNo);
            List<ServiceCardDef> serviceCardDefList = DataBaseHelper.queryAll(mySqlConn,ServiceCardDef.class,"serviceBoxQuery.queryByServiceSalesNo", new Object[]{salesNo});
            // With no service cards under this sales number, the card goods cleanup below is
            // skipped. The sales, detail and payment updates above have already run by then.
            if(serviceCardDefList == null || serviceCardDefList.size() == 0){
                return;
            }
            String cardId = "";
            for(ServiceCardDef serviceCardDef : serviceCardDefList){
                cardId += "'" +  serviceCardDef.getId() + "',";
            }
            // The trailing comma is dropped, so two cards with ids 7 and 9 give '7','9'. The early
            // return above guarantees at least one entry, because substring on an empty string
            // with end -1 would throw.
            cardId = cardId.substring(0,cardId.length() - 1);
            String serviceGoodsSalesSQL = DataBaseHelper.getSql("serviceGoodsSales.cancle");
            // The {0} placeholder in the named statement is replaced textually with the quoted id
            // list, so the statement text must contain {0} for the card filter to apply.
            serviceGoodsSalesSQL = serviceGoodsSalesSQL.replace("{0}", cardId);
            DataBaseHelper.update(mySqlConn, serviceGoodsSalesSQL);

            String serviceCardGoodsDefSQL = DataBaseHelper.getSql("serviceCardGooodsDef.del");
            serviceCardGoodsDefSQL = serviceCardGoodsDefSQL.replace("{0}", cardId);
            DataBaseHelper.update(mySqlConn, serviceCardGoodsDefSQL);

        }
    }

    /**
     * 核销详情查询
     * @param exchangeId 核销记录ID
     * @return 核销详情查询,商品和票券，服务卡
     */
    public static String douVerifyDetail(String exchangeId) {
        Connection mySqlConn = null;
        Connection connH2DB = null;
        try {
            //结果集
            Map<String, Object> retMap;
            //检查网络
            if (!Global.networkCheck()) {
                return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，无法查询核销记录！"));
            }
            // Connections are opened only after the network check, so the early return opens
            // nothing. Both are closed in finally on every path.
            connH2DB = DataBaseHelper.getLocalH2DBConn();
            mySqlConn = DataBaseHelper.getMysqlConn();
            //核销记录
            GrpExtProdExchange grpExtProdExchange = DataBaseHelper.queryOne(mySqlConn, GrpExtProdExchange.class, "grpExtExchange.query.byid", new Object[]{exchangeId});
            if(grpExtProdExchange == null ) {
                return JSON.toJSONString(JsonResultFactory.error("核销单不存在！"));
            }
            //销售单号
            String billId = grpExtProdExchange.getBillId();

            retMap = new HashMap<>();
            retMap.put("entityType", grpExtProdExchange.getEntityType());
            // T returns tickets, S returns service cards and G returns goods sales details. Any
            // other type returns a map holding only entityType.
            if(grpExtProdExchange.getEntityType().equals("T")) {
                // The ticket query is bound with the ticket source derived from the platform type
                // and with the exchange id.
                List<GoodsTicket> goodsTicketList = DataBaseHelper.queryAll(mySqlConn, GoodsTicket.class, "ticket.query.grpExtExchangeID", new Object[] { PlatformTypeEnum.getTicketSourceByKey(grpExtProdExchange.getPlatformType()), exchangeId });
                retMap.put("goodsTicketList", goodsTicketList);
            }else if(grpExtProdExchange.getEntityType().equals("S")) {
                List<ServiceCardDef> serviceCardDefList = DataBaseHelper.queryAll(mySqlConn, ServiceCardDef.class, "ServiceListDetailWithMbr.query", new Object[] { billId });
                retMap.put("serviceCardDefList", serviceCardDefList);
            }else if(grpExtProdExchange.getEntityType().equals("G")) {
                //先查本地库，没有再查远程库
                List<GoodsSalesDetail> goodsSalesDetailList = DataBaseHelper.queryAll(connH2DB, GoodsSalesDetail.class, "GoodSalesDetailsBySaleList.query", new Object[] { billId, billId });
                if(CollectionUtils.isEmpty(goodsSalesDetailList)) {
                    goodsSalesDetailList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetail.class, "GoodSalesDetailsBySaleList.query", new Object[] { billId, billId });
                }
                retMap.put("goodsSalesDetailList", goodsSalesDetailList);
            }

            return JSON.toJSONString(JsonResultFactory.success("兑换资源详情查询成功！", retMap));
        } catch (Exception e) {
            LOG.error("兑换资源详情查询失败：", e);
            return JSON.toJSONString(JsonResultFactory.error("兑换资源详情查询失败"));
        } finally {
            DataBaseHelper.closeWithoutException(mySqlConn);
            DataBaseHelper.closeWithoutException(connH2DB);
        }
    }

    /**
     * Returns null when the package id is unknown. With groups, details are split into each
     * group's optional list, and details matching no group are left out. Without groups, the flat
     * detail list is set instead.
     */
    private static CombinationPackageDef getGoodsCombinationPackageById(Connection connH2DB, Connection mySqlConn, String id) throws SQLException {
        CombinationPackageDef packageDef = DataBaseHelper.queryOne(mySqlConn, CombinationPackageDef.class, "combinationPackageDef.queryById", new Object[]{id});
        if (packageDef == null) {
            return null;
        }

        List<CombinationPackageGroupDef> groupDefList = DataBaseHelper.queryAll(mySqlConn, CombinationPackageGroupDef.class, "combinationPackageGroupDef.queryByCombinationId", new Object[]{id});
        List<CombinationPackageDetailDef> detailList = DataBaseHelper.queryAll(mySqlConn, CombinationPackageDetailDef.class,"combinationPackageDetailDef.queryByPackId", new Object[]{id});
        if (CollectionUtils.isNotEmpty(groupDefList)) {
            for (CombinationPackageGroupDef item : groupDefList) {
                List<CombinationPackageDetailDef> list = detailList.stream().filter(it -> it.getCombinationPackageGroupDefId().equals(item.getId())).collect(Collectors.toList());

                item.setOptionalDetailList(list);
            }

            packageDef.setGroupDefList(groupDefList);
        } else {
            packageDef.setDetailDefList(detailList);
        }

        fillGoodsInfoForPrm(connH2DB, mySqlConn, packageDef);

        return packageDef;
    }

    /**
     * 获取套餐对象
     * @param entityDefId 套餐ID
     * @param currentUser 当前用户
     * @param desc 描述
     * @return 套餐对象
     * @throws Exception 异常处理
     */
    private static CombinationPackageDef getCombinationPackageDef(Connection connH2DB, Connection mySqlConn, String entityDefId, User currentUser, String desc) throws Exception {
        CombinationPackageDef combinationPackageDef = getGoodsCombinationPackageById(connH2DB, mySqlConn, entityDefId);
        if (null == combinationPackageDef) {
            throw new Exception("没有找到可兑换的套餐，请确认或联系总部");
        }

        // Any combination type other than "1" is labelled service. The label is used only in error
        // messages.
        String typeName = "1".equals(combinationPackageDef.getCombinationType()) ? "商品" : "服务";

        // Scope type B matches the user's shop type and Z matches the office id, both by substring
        // containment in the scope string. A blank scope rejects. Any other scope type skips the
        // shop check.
        if ("B".equals(combinationPackageDef.getSalesShopScopeType())
                && (StringUtils.isBlank(combinationPackageDef.getSalesShopScope()) || !combinationPackageDef.getSalesShopScope().contains(currentUser.getShopType()))) {
            throw new Exception(" 该" + desc + "券在本门店不支持核销，请确认或者联系总部！门店类型不支持，" + typeName + "套餐：["
                    + combinationPackageDef.getCode() + "]" + combinationPackageDef.getName());
        }
        if ("Z".equals(combinationPackageDef.getSalesShopScopeType())
                && (StringUtils.isBlank(combinationPackageDef.getSalesShopScope()) || !combinationPackageDef.getSalesShopScope().contains(currentUser.getOfficeId()))) {
            throw new Exception(" 该" + desc + "券在本门店不支持核销，请确认或者联系总部！" + typeName + "套餐：["
                    + combinationPackageDef.getCode() + "]" + combinationPackageDef.getName());
        }

        if (!"effect".equals(combinationPackageDef.getStatus())) {
            throw new Exception(typeName + "套餐已失效，请确认或者联系总部！" + typeName + "套餐：["
                    + combinationPackageDef.getCode() + "]" + combinationPackageDef.getName());
        }

        // A null sales start date means there is no start limit.
        if (null != combinationPackageDef.getSalesStartDate() && combinationPackageDef.getSalesStartDate().after(Global.getCurrentDateTime())) {
            throw new Exception(typeName + "套餐未到销售时间，请确认或者联系总部！" + typeName + "套餐：["
                    + combinationPackageDef.getCode() + "]" + combinationPackageDef.getName());
        }

        return combinationPackageDef;
    }

    /**
     * 核销商品明细验证
     * @param verifyItem 前端传递过来的核销明细
     * @param groupDefList 商品套餐明细
     * @return 商品ID和对应核销数量
     * @throws Exception 异常处理
     */
    private static Map<String, Integer> checkedCombinationDetailDef(DouVerifyRqItem verifyItem, List<CombinationPackageGroupDef> groupDefList) throws Exception {
        if (CommonUtils.isEmptyForList(groupDefList)) {
            throw new Exception("没有找到可兑换的套餐，请确认或联系总部.");
        }

        if (CommonUtils.isEmptyForList(verifyItem.getGroupDefList())) {
            throw new Exception("没有找到可兑换的套餐，请确认或联系总部..");
        }

        // Sizes must match and every defined group id must be found in the submitted list, so a
        // package changed since the query is rejected.
        if (groupDefList.size() != verifyItem.getGroupDefList().size()) {
            throw new Exception("核销的套餐已更改，请重新查询再核销");
        }

        Map<String, Integer> idMap = new HashMap<>();

        for (CombinationPackageGroupDef groupDef : groupDefList) {
            CombinationPackageGroupDef def = verifyItem.getGroupDefList().stream().filter(it -> it.getId().equals(groupDef.getId())).findFirst().orElse(null);
            if (def == null) {
                throw new Exception("分组【" + groupDef.getName() + "】不在列表中");
            }

            int count = 0;

            for (CombinationPackageDetailDef detailDef : groupDef.getOptionalDetailList()) {
                CombinationPackageDetailDef oredElse = def.getOptionalDetailList().stream().filter(it -> it.getId().equals(detailDef.getId())).findFirst().orElse(null);
                if (oredElse == null) {
                    throw new Exception("分组【" + groupDef.getName() + "】，商品不存在：" + detailDef.getCombinationPackageGoodsId());
                }

                // A null or zero exchange number means the item was not picked, so it adds nothing
                // to the count or the result.
                if (oredElse.getExchangeNumber() != null && oredElse.getExchangeNumber().intValue() > 0) {
                    // A single repeat flag of "0" allows each item at most one pick within the
                    // group.
                    if ("0".equals(groupDef.getSingleRepeatFlag()) && oredElse.getExchangeNumber().intValue() > 1) {
                        throw new Exception("分组【" + groupDef.getName() + "】，商品不能重复选：" + detailDef.getGoodsName());
                    }

                    count += oredElse.getExchangeNumber().intValue();

                    Integer number = idMap.get(detailDef.getCombinationPackageGoodsId());
                    if (number == null) {
                        number = 0;
                    }

                    // Units added are the picks times the per-pick quantity taken from the
                    // submitted detail. For example, 2 picks of a detail with number 3 add 6. The
                    // same goods id in several groups is summed into one entry.
                    number = number.intValue() + oredElse.getExchangeNumber().intValue() * oredElse.getNumber().intValue();

                    idMap.put(detailDef.getCombinationPackageGoodsId(), number);
                }
            }

            // A null optional number means no count limit. Otherwise the total picks in the group
            // must equal it exactly, not merely stay below it.
            if (groupDef.getOptionalNumber() != null && groupDef.getOptionalNumber().intValue() != count) {
                throw new Exception("分组【" + groupDef.getName() + "】，商品可兑换数量：" + groupDef.getOptionalNumber() + "，当前兑换数量：" + count);
            }
        }

        return idMap;
    }

    /**
     * 服务卡通用校验：是否存在、删除、门店范围、状态及有效期
     * @param msCardTypeDef 服务卡类型
     * @param currentUser 当前用户
     * @param desc 描述
     * @throws Exception 校验不通过
     */
    private static void commonMsCardTypeDefChecked(MsCardTypeDef msCardTypeDef, User currentUser, String desc) throws Exception {
        if (null == msCardTypeDef) {
            throw new Exception("没有找到可兑换的服务卡，请确认或联系总部");
        }

        if ("1".equals(msCardTypeDef.getDelFlag())) {
            throw new Exception("服务卡已删除，请确认或联系总部，服务卡ID:["
                    + msCardTypeDef.getId() + "]" + msCardTypeDef.getCardName());
        }

        if ("B".equals(msCardTypeDef.getCardScope())
                && (StringUtils.isBlank(msCardTypeDef.getShopType()) || !msCardTypeDef.getShopType().contains(currentUser.getShopType()))) {
            throw new Exception("该" + desc + "券在本门店不支持核销，请确认或者联系总部！门店类型不支持，服务卡：["
                    + msCardTypeDef.getId() + "]" + msCardTypeDef.getCardName());
        }
        // Scope Z tests the office id against the same shop type string that scope B uses.
        if ("Z".equals(msCardTypeDef.getCardScope())
                && (StringUtils.isBlank(msCardTypeDef.getShopType()) || !msCardTypeDef.getShopType().contains(currentUser.getOfficeId()))) {
            throw new Exception(" 该" + desc + "券在本门店不支持核销，请确认或者联系总部！服务卡：["
                    + msCardTypeDef.getId() + "]" + msCardTypeDef.getCardName() + "不支持在当前门店销售");
        }

        // Only status "1" counts as an active card type.
        if (!"1".equals(msCardTypeDef.getStatus())) {
            throw new Exception(" 服务卡已失效，请确认或者联系总部！服务卡：["
                    + msCardTypeDef.getId() + "]" + msCardTypeDef.getCardName());
        }

        // A null effective or expire date leaves that side of the window open.
        if (null != msCardTypeDef.getEffDate() && msCardTypeDef.getEffDate().after(Global.getCurrentDateTime())) {
            throw new Exception(" 服务卡未到售卡时间，请确认或者联系总部！服务卡：["
                    + msCardTypeDef.getId() + "]" + msCardTypeDef.getCardName());
        }

        if (null != msCardTypeDef.getExpireDate() && msCardTypeDef.getExpireDate().before(Global.getCurrentDateTime())) {
            throw new Exception(" 服务卡已过期，请确认或者联系总部！服务卡：["
                    + msCardTypeDef.getId() + "]" + msCardTypeDef.getCardName());
        }
    }

    private static class EffEntity {
        public final String effTime;
        public final String expireTime;

        public EffEntity(String effTime, String expireTime) {
            this.effTime = effTime;
            this.expireTime = expireTime;
        }
    }

    private static class GoodsWithPrice {
        /** 商品信息 */
        protected GoodsDetailValue goodsDetailValue;
        /** 商品ID */
        protected String goodsId;
        /** 折扣金额 */
        protected Long disValue;
        /** 销售单价 */
        protected Long salesPrice;
        /** 应付金额 */
        protected Long payPrice;
        /** 实付金额 */
        protected Long dealPrice;
        /** 销售数量 */
        protected Long salesNumber;
    }

    private static class CardWithPrice {
        /** 服务卡信息 */
        protected MsCardTypeDef msCardType;
        /** 服务卡类型ID */
        protected String cardTypeDefId;
        /** 折扣金额 */
        protected Long disValue;
        /** 销售单价 */
        protected Long salesPrice;
        /** 应付金额 */
        protected Long payPrice;
        /** 实付金额 */
        protected Long dealPrice;
        /** 销售数量 */
        protected Long salesNumber;
    }

    /**
     * Collects the records produced by one verification: exchange rows, detail rows to insert and
     * to update, issued tickets, service cards and goods amounts.
     */
    private static class VerifyResult {
        /** 核销API数据 */
        protected List<GrpExtProdExchange> exchangeList;
        /** 核销API详情数据 */
        protected List<GrpExtProdExchangeDetail> exchangeDetailList;
        /** 更新核销API详情数据 */
        protected List<GrpExtProdExchangeDetail> updateExchangeDetailList;
        /** 生成票券 */
        protected List<GoodsTicket> sendTicketList;
        /** 生成服务卡 */
        protected List<ServiceCardDef> serviceCardDefList;
        /** 应收信息 */
        protected List<GoodsWithPrice> goodsWithPriceList;
    }
}
