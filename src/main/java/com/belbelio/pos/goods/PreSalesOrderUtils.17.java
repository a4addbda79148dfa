package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.SequeneceHelper;
import com.belbelio.pos.goods.entity.PreSalesGoodsStockInfoRequest;
import com.belbelio.pos.goods.entity.PreSalesGoodsStockRequest;
import com.belbelio.pos.goods.entity.PreSalesOrder;
import com.belbelio.pos.goods.entity.PreSalesOrderDetail;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.promotion.GoodsDetailValue;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class PreSalesOrderUtils {

    private static Logger LOG = LogManager.getLogger(PreSalesOrderUtils.class);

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
                                    pickArgsList.add(null);//备注信息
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
}
