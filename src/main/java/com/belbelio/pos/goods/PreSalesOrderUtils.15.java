package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.model.Page;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.entity.PreSalesGoodsStockInfoRequest;
import com.belbelio.pos.goods.entity.PreSalesGoodsStockRequest;
import com.belbelio.pos.goods.entity.PreSalesOrder;
import com.belbelio.pos.goods.entity.PreSalesOrderDetail;
import com.belbelio.pos.goods.entity.PreSalesOrderPick;
import com.belbelio.pos.goods.entity.PreSalesOrderPickDetail;
import com.belbelio.pos.goods.pojo.PreSalesOrderPickCond;
import com.belbelio.pos.login.User;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * Static helpers for presale orders and their pickups. Each public method returns a JSON result
 * string instead of throwing, and opens and closes its own connections.
 */
public class PreSalesOrderUtils {

    private static Logger LOG = LogManager.getLogger(PreSalesOrderUtils.class);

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

}
