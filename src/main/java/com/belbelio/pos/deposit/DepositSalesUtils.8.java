package com.belbelio.pos.deposit;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.GoodsSales;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.goods.GoodsSalesDetailExtend;
import com.belbelio.pos.goods.GoodsSalesDetailExtendUtils;
import com.belbelio.pos.goods.PreSalesOrderUtils;
import com.belbelio.pos.goods.enums.BottomCodeRefundTypeEnum;
import com.belbelio.pos.goods.utils.GoodsBottomCodeUtils;
import com.belbelio.pos.promotion.GoodsDetailValue;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class DepositSalesUtils {
    private static Logger LOG = LogManager.getLogger(DepositSalesUtils.class);

    /**
     * Loads a sale for the deposit screen and returns it as a JSON result string. Any exception is
     * logged and turned into an error result, so callers never see a throw.
     */
    public static String queryGoodsDepositDetailBySalesNo(String salesNo, String salesDepartId) {
        Connection conn = null;
        Connection mysqlConn = null;
        try {
            mysqlConn = DataBaseHelper.getMysqlConn();
            conn = DataBaseHelper.getLocalH2DBConn();
            String salesId = salesNo;
            // MySQL is tried first. The local H2 database is used only when MySQL has no row, and
            // the same query key is run there.
            GoodsSales goodsSales = DataBaseHelper.queryOne(mysqlConn,
                    GoodsSales.class, "GoodsSalesBySaleNo.queryMysql", new Object[]{salesNo,salesDepartId});
            if (goodsSales == null) {
                goodsSales = DataBaseHelper.queryOne(conn, GoodsSales.class, "GoodsSalesBySaleNo.queryMysql", new Object[]{salesNo,salesDepartId});
                 if (goodsSales == null) {
                    return JSON.toJSONString(JsonResultFactory.error("没有查询到该单据销售信息" + salesId));
                }
            }
            // The sales number is passed twice because the query takes it as two parameters.
            List<GoodsSalesDetail> goodsSalesDetailTempList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesDetail.class, "GoodSalesDetailsBySaleNo.query", new Object[]{goodsSales.getSalesNo(), goodsSales.getSalesNo()});
            if (goodsSales == null || goodsSalesDetailTempList == null || goodsSalesDetailTempList.size() <= 0) {
                goodsSalesDetailTempList = DataBaseHelper.queryAll(conn, GoodsSalesDetail.class, "GoodSalesDetailsBySaleNo.query", new Object[]{goodsSales.getSalesNo(), goodsSales.getSalesNo()});
                if (goodsSales == null || goodsSalesDetailTempList == null || goodsSalesDetailTempList.size() <= 0) {
                    return JSON.toJSONString(JsonResultFactory.error("没有查询到该单据销售信息" + salesId));
                }
            }

            // 只保留成交价不为负的明细
            List<GoodsSalesDetail> goodsSalesDetailList = new ArrayList<>();
            String limitByKind = Global.getPosProperties("pos.deposit.limitByKind", "");
            for (GoodsSalesDetail salesDetail : goodsSalesDetailTempList) {
                // Send and deposit counters are reset to 0, so later steps only overwrite the
                // details they find records for.
                if (salesDetail.getDealPrice() >= 0) {
                    salesDetail.setSendNumber(0L);
                    salesDetail.setHasDepositNum(0L);
                    goodsSalesDetailList.add(salesDetail);
                }
                // This runs for every fetched detail, including those dropped above for a negative
                // deal price. One detail whose kind code is missing rejects the whole query.
                if (!StringUtils.isNullOrEmpty(limitByKind)) {
                    GoodsDetailValue goodsDetail =  DataBaseHelper.queryOne(conn,GoodsDetailValue.class,"GoodsDetailInfo.query",new Object[]{salesDetail.getGoodsId()});
                    if (null != goodsDetail) {
                        String[] kindCodeList = limitByKind.split(",");
                        // 如果kindCodeList为空，则表示不限制
                        if (kindCodeList.length > 0 && StringUtils.isNullOrEmpty(goodsDetail.getKindCode())) {
                            return JSON.toJSONString(JsonResultFactory.error("该销售单据商品(" + goodsDetail.getName() + ")对应的商品分类找不到"));
                        }
                        for (String code : kindCodeList) {
                            // The match is by prefix. With the setting "01,03", a kind code "0102"
                            // is flagged and "0201" is not.
                            if (goodsDetail.getKindCode().indexOf(code, 0) == 0) {
                                salesDetail.setDepositLimitFlag(true);
                                break;
                            }
                        }
                    }
                }
            }
            GoodsSalesDeposit salesDeposit = DataBaseHelper.queryOne(mysqlConn, GoodsSalesDeposit.class, "GoodsSalesDepositBySaleNo.query", new Object[]{salesId});
            if (salesDeposit != null) {
                goodsSales.setPickType(salesDeposit.getPickType());
                goodsSales.setDesShopType(salesDeposit.getDesShopType());
                goodsSales.setDesShopValue(salesDeposit.getDesShopValue());
            }
            long goodsCount = 0L;
            List<GoodsSalesDepositDetail> GoodsSalesDepositDetailList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesDepositDetail.class, "DepositGoodsalesDetails.query", new Object[]{salesId});
            if (GoodsSalesDepositDetailList != null && !GoodsSalesDepositDetailList.isEmpty()) {
                for (GoodsSalesDepositDetail goodsSalesDeposit : GoodsSalesDepositDetailList) {
                    for (GoodsSalesDetail goodsSalesDetail : goodsSalesDetailList) {
                        // Details are matched by id. Only details kept after the price filter get
                        // deposit and pick numbers, and only those add to goodsCount.
                        if (goodsSalesDeposit.getId().equals(goodsSalesDetail.getId())) {
                            goodsSalesDetail.setHasDepositNum(goodsSalesDeposit.getSalesNumber());
                            goodsSalesDetail.setHasPickNum(goodsSalesDeposit.getPickNumber());
                            // goodsCount is the total deposited quantity. For example, deposits of
                            // 2 and 3 give 5.
                            goodsCount += goodsSalesDeposit.getSalesNumber();
                        }
                    }
                }
            }

            // 寄存送货上门模式下,将已送货的数量返回
            String sendHomeDepositFlag = Global.getPosProperties("send_home_deposit_flag", "1");
            // Already-sent quantities are filled in only in modes 2 and 3. The default, "1", skips
            // this.
            if ("2".equals(sendHomeDepositFlag) || "3".equals(sendHomeDepositFlag)) {
                List<GoodsSalesDetail> detailList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesDetail.class, "goodsSalesDetail.sendHome.selectBySalesId", new Object[]{salesId, salesId});
                if (CommonUtils.isNotEmptyForList(detailList)) {
                    for (GoodsSalesDetail salesDetail : detailList) {
                        for (GoodsSalesDetail goodsSalesDetail : goodsSalesDetailList) {
                            if (salesDetail.getId().equals(goodsSalesDetail.getId())) {
                                goodsSalesDetail.setSendNumber(salesDetail.getSalesNumber());
                            }
                        }
                    }
                }
            }
            String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
            String refundNeedBottomCode = Global.getPosProperties("refund.need.bottom.code", BottomCodeRefundTypeEnum.nocheck.name());
            // Security codes are loaded only when the flag is exactly "true" and the refund mode,
            // compared case-insensitively, is not nocheck.
            if ("true".equals(securityCodeFlag) && !BottomCodeRefundTypeEnum.nocheck.name().equalsIgnoreCase(refundNeedBottomCode)) {
                // 需要赋值多个底码
                for (GoodsSalesDetail salesDetail : goodsSalesDetailList) {
                    GoodsBottomCodeUtils.setBottomCodeByDetail(salesDetail);
                }
                List<GoodsSalesDetailExtend> totalRefundExtendList = new ArrayList<>();
                Map<String, List<GoodsSalesDetailExtend>> goodsExtendMap = GoodsSalesDetailExtendUtils.selectGoodsSalesDetailExtendList(conn, mysqlConn, salesId, "deposit", totalRefundExtendList);
                if (null != goodsExtendMap) {
                    Map<String, List<GoodsSalesDetailExtend>> goodsExtendRefundMap = new HashMap<>();
                    if (CommonUtils.isNotEmptyForList(totalRefundExtendList)) {
                        // Refund entries are grouped by goods id so they can be looked up per
                        // detail.
                        goodsExtendRefundMap = totalRefundExtendList.stream().collect(Collectors.groupingBy(GoodsSalesDetailExtend::getGoodsId));
                    }
                    Set<String> goodsIds = new HashSet<>();
                    for (GoodsSalesDetail salesDetail : goodsSalesDetailList) {
                        if (goodsExtendMap.containsKey(salesDetail.getGoodsId())) {
                            // A goods id that repeats in the sale gets fresh copies of the extend
                            // beans. Otherwise two details would share, and could both mutate, the
                            // same objects. Only the first detail with that id receives the map's
                            // own lists.
                            if (goodsIds.contains(salesDetail.getGoodsId())) {
                                List<GoodsSalesDetailExtend> newList = new ArrayList<>();
                                for (GoodsSalesDetailExtend detailExtend : goodsExtendMap.get(salesDetail.getGoodsId())) {
                                    GoodsSalesDetailExtend newExtend = new GoodsSalesDetailExtend();
                                    BeanUtils.copyProperties(newExtend, detailExtend);
                                    newList.add(newExtend);
                                }
                                salesDetail.setGoodsSalesDetailSecurityList(newList);
                                if (goodsExtendRefundMap.containsKey(salesDetail.getGoodsId())) {
                                    List<GoodsSalesDetailExtend> newRefundList = new ArrayList<>();
                                    for (GoodsSalesDetailExtend detailExtend : goodsExtendRefundMap.get(salesDetail.getGoodsId())) {
                                        GoodsSalesDetailExtend newExtend = new GoodsSalesDetailExtend();
                                        BeanUtils.copyProperties(newExtend, detailExtend);
                                        newRefundList.add(newExtend);
                                    }
                                    salesDetail.setRefundSecurityList(newRefundList);
                                } else {
                                    // A detail with no refund entries gets null rather than an
                                    // empty list.
                                    salesDetail.setRefundSecurityList(null);
                                }
                            } else {
                                goodsIds.add(salesDetail.getGoodsId());
                                salesDetail.setGoodsSalesDetailSecurityList(goodsExtendMap.get(salesDetail.getGoodsId()));
                                salesDetail.setRefundSecurityList(goodsExtendRefundMap.get(salesDetail.getGoodsId()));
                            }
                        } else {
                            salesDetail.setGoodsSalesDetailSecurityList(null);
                            salesDetail.setRefundSecurityList(null);
                        }
                    }
                }
            }

            // 预约单取货的可取数量
            PreSalesOrderUtils.fillPrePickNumber4Sales(mysqlConn,goodsSales, goodsSalesDetailList);

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("goodssales", goodsSales);
            map.put("goodssalesDetail", goodsSalesDetailList);
            map.put("goodsCount", goodsCount);
            return JSON.toJSONString(JsonResultFactory.success("查询销售寄存单据成功", map));
        } catch (Exception e) {
            LOG.error("查询销售寄存单据详情失败：", e);
            return JSON.toJSONString(JsonResultFactory.error("查询销售寄存单据详情失败"));
        } finally {
            // Each connection is closed in its own try block, so a failure closing one still lets
            // the other close. DbUtils.close ignores null, which covers a failure before the
            // connections were opened.
            try {
                DbUtils.close(mysqlConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
            try {
                DbUtils.close(conn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }

}
