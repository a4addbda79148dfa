package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.exception.ArmException;
import com.belbelio.pos.goods.enums.BottomCodeVerifyModeEnum;
import com.belbelio.pos.goods.pojo.BottomCodeBatchGoodsRequest;
import com.belbelio.pos.goods.pojo.BottomCodeBatchRequest;
import com.belbelio.pos.goods.utils.GoodsBottomCodeUtils;
import com.belbelio.pos.login.User;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GoodsSalesDetailExtendUtils {

    private static Logger LOG = LogManager.getLogger(GoodsSalesDetailExtendUtils.class);

    /**
     * 查询商品查询序列号或防伪码列表
     *
     * @param conn                  H2数据库连接
     * @param mysqlConn             MySql数据库连接
     * @param salesId               销售单据ID
     * @param orderType             单据类型
     * @param totalRefundExtendList 收集保证金或退货明细的列表，可为空
     * @return 结果
     */
    public static Map<String, List<GoodsSalesDetailExtend>> selectGoodsSalesDetailExtendList(Connection conn,
                                                                                             Connection mysqlConn, String salesId, String orderType, List<GoodsSalesDetailExtend> totalRefundExtendList)
            throws Exception {
        List<GoodsSalesDetailExtend> detailExtendList = DataBaseHelper.queryAll(mysqlConn,
                GoodsSalesDetailExtend.class, "goodsSalesDetailExtend.select.mysql",
                new Object[]{salesId, salesId, salesId, salesId});
        List<GoodsSalesDetailExtend> newDetailExtendList = DataBaseHelper.queryAll(conn, GoodsSalesDetailExtend.class,
                "goodsSalesDetailExtend.select.h2", new Object[]{salesId, salesId});
        if (CommonUtils.isNotEmptyForList(detailExtendList) || CommonUtils.isNotEmptyForList(newDetailExtendList)) {
            Set<String> idSet = new HashSet<>();
            Map<String, String> extendSecurityCodeMap = new HashMap<>();
            List<GoodsSalesDetailExtend> totalExtendList = new ArrayList<>();
            if (CommonUtils.isNotEmptyForList(detailExtendList)) {
                for (GoodsSalesDetailExtend detailExtend : detailExtendList) {
                    if (StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                        continue;
                    }
                    if (idSet.contains(detailExtend.getId())) {
                        continue;
                    }
                    totalExtendList.add(detailExtend);
                    idSet.add(detailExtend.getId());
                    extendSecurityCodeMap.put(detailExtend.getId(), detailExtend.getSecurityCode());
                    if (null != totalRefundExtendList && ("deposit".equals(detailExtend.getOrderType())
                            || "refund".equals(detailExtend.getOrderType()))) {
                        totalRefundExtendList.add(detailExtend);
                    }
                }
            }
            if (CommonUtils.isNotEmptyForList(newDetailExtendList)) {
                for (GoodsSalesDetailExtend detailExtend : newDetailExtendList) {
                    if (StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                        continue;
                    }
                    if (idSet.contains(detailExtend.getId())) {
                        String securityCode = extendSecurityCodeMap.get(detailExtend.getId());
                        if (!StringUtils.isNullOrEmpty(securityCode)
                                && !detailExtend.getSecurityCode().equalsIgnoreCase(securityCode)) {
                            detailExtend.setSecurityCode(securityCode);
                        }
                        continue;
                    }
                    totalExtendList.add(detailExtend);
                    idSet.add(detailExtend.getId());
                    if (null != totalRefundExtendList && ("deposit".equals(detailExtend.getOrderType())
                            || "refund".equals(detailExtend.getOrderType()))) {
                        totalRefundExtendList.add(detailExtend);
                    }
                }
            }
            totalExtendList = filterRefundedList(totalExtendList);
            List<GoodsSalesDetailExtend> returnExtendList = new ArrayList<>();
            if (!"deposit".equals(orderType)) {
                returnExtendList = totalExtendList.stream().filter(v -> !v.getUsedFlag())
                        .collect(Collectors.toList());
            } else {
                returnExtendList = totalExtendList.stream().filter(v -> !v.getUsedFlag())
                        .filter(v -> "sales".equals(v.getOrderType())).collect(Collectors.toList());
            }
            if (CommonUtils.isNotEmptyForList(returnExtendList)) {
                return returnExtendList.stream().collect(Collectors.groupingBy(GoodsSalesDetailExtend::getGoodsId));
            }
        }
        return null;
    }

    /**
     * 检查是否重复二维码
     *
     * @param conn           H2数据库连接
     * @param mySqlConn      MySql数据库连接
     * @param goodsIdList    商品ID列表
     * @param bottomCodeList 需要检测二维码值
     * @return 结果
     * @throws Exception
     */
    public static Map<String, List<GoodsSalesDetailExtend>> checkRepeatBottomCode(Connection conn, Connection mySqlConn,
                                                                                  List<String> goodsIdList, List<String> bottomCodeList) throws Exception {
        if (CommonUtils.isEmptyForList(goodsIdList)) {
            return null;
        }
        if (CommonUtils.isEmptyForList(bottomCodeList)) {
            return null;
        }
        String checkRepeatBottomCode = Global.getPosProperties("check.repeat.bottom.code", "false");
        if (!"true".equals(checkRepeatBottomCode)) {
            return null;
        }
        // 先查询已用的
        String batchQueryMySql = DataBaseHelper.getSql("goodsSalesDetailExtend.selectAll.mysql");
        batchQueryMySql = batchQueryMySql.replace("{0}", PosUtils.buildInCondByList(goodsIdList));
        batchQueryMySql = batchQueryMySql.replace("{1}", PosUtils.specialCharacterConvert(bottomCodeList));
        batchQueryMySql = batchQueryMySql.replace("{2}", PosUtils.buildInCondByList(goodsIdList));
        batchQueryMySql = batchQueryMySql.replace("{3}", PosUtils.specialCharacterConvert(bottomCodeList));
        List<GoodsSalesDetailExtend> usedList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetailExtend.class,
                batchQueryMySql, new Object[0]);
        String batchQueryH2Sql = DataBaseHelper.getSql("goodsSalesDetailExtend.selectAll.h2");
        batchQueryH2Sql = batchQueryH2Sql.replace("{0}", PosUtils.buildInCondByList(goodsIdList));
        batchQueryH2Sql = batchQueryH2Sql.replace("{1}", PosUtils.specialCharacterConvert(bottomCodeList));
        List<GoodsSalesDetailExtend> usedPosList = DataBaseHelper.queryAll(conn, GoodsSalesDetailExtend.class,
                batchQueryH2Sql, new Object[0]);
        Set<String> idSet = new HashSet<>();
        List<GoodsSalesDetailExtend> totalExtendList = new ArrayList<>();
        if (CommonUtils.isNotEmptyForList(usedList)) {
            for (GoodsSalesDetailExtend detailExtend : usedList) {
                if (idSet.contains(detailExtend.getId())) {
                    continue;
                }
                if (StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                    continue;
                }
                totalExtendList.add(detailExtend);
                idSet.add(detailExtend.getId());
            }
        }
        if (CommonUtils.isNotEmptyForList(usedPosList)) {
            for (GoodsSalesDetailExtend detailExtend : usedPosList) {
                if (idSet.contains(detailExtend.getId())) {
                    continue;
                }
                if (StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                    continue;
                }
                totalExtendList.add(detailExtend);
                idSet.add(detailExtend.getId());
            }
        }
        Set<String> securityCodeSet = new HashSet<>();
        Map<String, Map<String, Integer>> extendMap = new LinkedHashMap<>();
        List<GoodsSalesDetailExtend> returnExtendList = new ArrayList<>();
        // 处理重复加减的数据
        for (GoodsSalesDetailExtend detailExtend : totalExtendList) {
            Map<String, Integer> map = extendMap.get(detailExtend.getGoodsId());
            if (null == map) {
                map = new LinkedHashMap<>();
            }
            Integer count = map.get(detailExtend.getSecurityCode().toLowerCase());
            if (null == count) {
                count = 0;
            }
            if (null == detailExtend.getRecordFlag()) {
                if (!StringUtils.isNullOrEmpty(detailExtend.getOrderType())) {
                    if ("sales".equals(detailExtend.getOrderType()) || "pickup".equals(detailExtend.getOrderType())) {
                        detailExtend.setRecordFlag(1);
                    } else if ("deposit".equals(detailExtend.getOrderType())
                            || "refund".equals(detailExtend.getOrderType())) {
                        detailExtend.setRecordFlag(-1);
                    }
                } else {
                    detailExtend.setRecordFlag(1);
                }
            }
            map.put(detailExtend.getSecurityCode().toLowerCase(), count + detailExtend.getRecordFlag());
            extendMap.put(detailExtend.getGoodsId(), map);
        }
        // 获取已被用过的二维码
        for (GoodsSalesDetailExtend detailExtend : usedList) {
            if (StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                continue;
            }
            if ("pickup".equals(detailExtend.getOrderType()) || "sales".equals(detailExtend.getOrderType())) {
                if (!securityCodeSet.isEmpty()
                        && securityCodeSet.contains(detailExtend.getSecurityCode().toLowerCase())) {
                    continue;
                }
                Map<String, Integer> map = extendMap.get(detailExtend.getGoodsId());
                if (null != map) {
                    Integer count = map.get(detailExtend.getSecurityCode().toLowerCase());
                    if (null != count && count > 0) {
                        returnExtendList.add(detailExtend);
                        securityCodeSet.add(detailExtend.getSecurityCode().toLowerCase());
                    }
                }
            }
        }
        for (GoodsSalesDetailExtend detailExtend : usedPosList) {
            if (StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                continue;
            }
            if ("sales".equals(detailExtend.getOrderType())) {
                if (!securityCodeSet.isEmpty()
                        && securityCodeSet.contains(detailExtend.getSecurityCode().toLowerCase())) {
                    continue;
                }
                Map<String, Integer> map = extendMap.get(detailExtend.getGoodsId());
                if (null != map) {
                    Integer count = map.get(detailExtend.getSecurityCode().toLowerCase());
                    if (null != count && count > 0) {
                        returnExtendList.add(detailExtend);
                    }
                }
            }
        }
        if (CommonUtils.isNotEmptyForList(returnExtendList)) {
            return returnExtendList.stream().collect(Collectors.groupingBy(GoodsSalesDetailExtend::getGoodsId));
        }
        return null;
    }

    /**
     * 销售单之前做防伪码校验
     *
     * @param salesInfoJson         销售信息
     * @param salesGoodsListJson    销售商品
     * @param depositGoodsListJson  保证金商品
     * @return 结果
     */
    public static String checkSalesRepeatBottomCode(String salesInfoJson, String salesGoodsListJson,
                                                    String depositGoodsListJson) {
        Connection mySqlConn = null;
        Connection conn = null;
        String errorMsg = null;
        try {
            GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
            if (StringUtils.isNullOrEmpty(salesGoodsListJson) && StringUtils.isNullOrEmpty(depositGoodsListJson)) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
            }
            List<GoodsSalesDetail> salesGoodsList = null;
            if (!StringUtils.isNullOrEmpty(salesGoodsListJson)) {
                salesGoodsList = JSON.parseArray(salesGoodsListJson, GoodsSalesDetail.class);
            } else {
                salesGoodsList = changeDepositGoodsToSalesGoods(depositGoodsListJson);
            }
            if (null == salesGoodsList || salesGoodsList.size() <= 0) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
            }

            if (null != salesInfo.getGoodsSalesDetailSecurityList()
                    && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty()
                    && salesInfo.getGoodsSalesDetailSecurityList().size() > 0) {
                Map<String, List<GoodsSalesDetailExtend>> allDetailExtendMap = new HashMap<>();
                for (GoodsSalesDetail goodsItem : salesGoodsList) {
                    GoodsBottomCodeUtils.setBottomCodeByDetail(goodsItem, salesInfo, allDetailExtendMap);
                }
                if (allDetailExtendMap.size() > 0) {
                    List<BottomCodeBatchGoodsRequest> goodsList = new ArrayList<>();
                    StringBuilder builder = new StringBuilder();
                    List<String> bottomCodeList = new ArrayList<>();
                    List<String> extendGoodsIdList = new ArrayList<>();
                    for (Map.Entry<String, List<GoodsSalesDetailExtend>> entry : allDetailExtendMap.entrySet()) {
                        List<GoodsSalesDetailExtend> extendInfo = entry.getValue();
                        List<GoodsSalesDetailExtend> seriesSecurityList = new ArrayList<>();
                        for (GoodsSalesDetailExtend salesDetailExtend : extendInfo) {
                            if (StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) {
                                continue;
                            }
                            if (StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) || !salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())) {
                                if (bottomCodeList.contains(salesDetailExtend.getSecurityCode().toLowerCase())) {
                                    builder.append(salesDetailExtend.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】\n");
                                    continue;
                                }
                                bottomCodeList.add(salesDetailExtend.getSecurityCode().toLowerCase());
                                if (!extendGoodsIdList.contains(salesDetailExtend.getGoodsId())) {
                                    extendGoodsIdList.add(salesDetailExtend.getGoodsId());
                                }
                                seriesSecurityList.add(salesDetailExtend);
                            }
                        }
                        if (!seriesSecurityList.isEmpty()) {
                            BottomCodeBatchGoodsRequest goodsRequest = new BottomCodeBatchGoodsRequest();
                            goodsRequest.setGoodsId(entry.getKey());
                            goodsRequest.setSeriesSecurityList(seriesSecurityList);
                            GoodsSalesDetail goodsSalesDetail = salesGoodsList.stream()
                                    .filter(it -> entry.getKey().equals(it.getGoodsId())).findFirst().orElse(null);
                            if (null != goodsSalesDetail) {
                                goodsRequest.setBarCode(goodsSalesDetail.getBarCode());
                                goodsRequest.setBrandId(goodsSalesDetail.getBrandId());
                            }
                            goodsList.add(goodsRequest);
                        }
                    }
                    if (builder.length() > 0) {
                        return JSON.toJSONString(JsonResultFactory.error("下方商品识别序列号或防伪码重复:\n" + builder));
                    }
                    conn = DataBaseHelper.getLocalH2DBConn();
                    mySqlConn = DataBaseHelper.getMysqlConn();
                    Map<String, List<GoodsSalesDetailExtend>> usedMap = checkRepeatBottomCode(conn, mySqlConn,
                            extendGoodsIdList, bottomCodeList);
                    if (null != usedMap) {
                        builder = new StringBuilder();
                        for (Map.Entry<String, List<GoodsSalesDetailExtend>> entry : usedMap.entrySet()) {
                            List<String> securityCodeList = salesInfo.getGoodsSalesDetailSecurityList().get(entry.getKey()).stream().filter(v -> !StringUtils.isNullOrEmpty(v.getSecurityCode()) && !v.getSecurityCode().equalsIgnoreCase(v.getSpecialBottomCode())).map(GoodsSalesDetailExtend::getSecurityCode).map(String::toLowerCase).collect(Collectors.toList());
                            List<String> newSecurityCodeList = new ArrayList<>();
                            for (GoodsSalesDetailExtend detailExtend : entry.getValue()) {
                                if (securityCodeList.contains(detailExtend.getSecurityCode().toLowerCase())) {
                                    newSecurityCodeList.add(detailExtend.getSecurityCode());
                                }
                            }
                            if (!newSecurityCodeList.isEmpty()) {
                                String goodsName = "";
                                for (GoodsSalesDetail goodsItem : salesGoodsList) {
                                    if (entry.getKey().equals(goodsItem.getGoodsId())) {
                                        goodsName = goodsItem.getGoodsName();
                                        break;
                                    }
                                }
                                for (String securityCode : newSecurityCodeList) {
                                    builder.append(goodsName + "【" + securityCode + "】\n");
                                }
                            }
                        }
                        if (builder.length() > 0) {
                            return JSON.toJSONString(JsonResultFactory.error("下方商品识别序列号或防伪码已被使用:\n" + builder));
                        }
                    }
                    if (CommonUtils.isNotEmptyForList(goodsList)) {
                        User currentUser = (User) Global.getContext("currentUser");
                        BottomCodeBatchRequest batchRequest = new BottomCodeBatchRequest();
                        batchRequest.setGoodsList(goodsList);
                        batchRequest.setShopId(currentUser.getOfficeId());
                        try {
                            checkBatchValidBottomCodeByPos(batchRequest);
                        } catch (ArmException exception) {
                            LOG.error("防伪码校验失败，是否继续！", exception);
                            return JSON.toJSONString(
                                    JsonResultFactory.success(exception.getMessage(), BottomCodeVerifyModeEnum.WEAK.name()));
                        } catch (Exception exception) {
                            LOG.error("防伪码校验失败！", exception);
                            return JSON.toJSONString(JsonResultFactory.error(exception.getMessage()));
                        }
                    }
                }
            }
            return JSON.toJSONString(JsonResultFactory.success("防伪码校验成功"));
        } catch (Exception e) {
            errorMsg = e.getMessage();
            LOG.error("防伪码校验失败！", e);
        } finally {
            DataBaseHelper.closeWithoutException(conn);
            DataBaseHelper.closeWithoutException(mySqlConn);
        }
        return JSON.toJSONString(JsonResultFactory.error("防伪码校验失败:" + errorMsg));
    }

}
