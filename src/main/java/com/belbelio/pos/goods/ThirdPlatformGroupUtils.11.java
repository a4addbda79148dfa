package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.model.Page;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.entity.GrpExtProdExchange;
import com.belbelio.pos.goods.pojo.dou.VerifyCond;
import com.belbelio.pos.login.User;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThirdPlatformGroupUtils {
    private static Logger LOG = LogManager.getLogger(ThirdPlatformGroupUtils.class);

    /**
     * 查询团购券核销记录
     *
     * @return jsonresult
     */
    public static String queryVerifyByCond(String verifyCondJson) {
        Connection connMysql = null;
        Connection h2Conn = null;
        try {

            // 0 网络状态检查
            if (!Global.networkCheck()) {
                // This check runs before either connection is opened, so an offline terminal fails
                // fast without touching a database.
                return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，无法查询核销记录！"));
            }

            h2Conn = DataBaseHelper.getLocalH2DBConn();
            connMysql = DataBaseHelper.getMysqlConn();

            VerifyCond cond = JSON.parseObject(verifyCondJson, VerifyCond.class);

            // Both dates are required because they are bound into the main query and into every
            // refund-mark query below.
            if (StringUtils.isBlank(cond.getVerifyDateStart())) {
                return JSON.toJSONString(JsonResultFactory.error("验券开始时间必须"));
            }
            if (StringUtils.isBlank(cond.getVerifyDateEnd())) {
                return JSON.toJSONString(JsonResultFactory.error("验券结束时间必须"));
            }

            User currentUser = (User) Global.getContext("currentUser");
            List<Object> condList = new ArrayList<>();
            // The order and number of values in condList must match the placeholders of
            // "grpExtExchange.query.bycond". Each filter is added two or three times, and "ALL"
            // stands for "no filter" on that condition.
            CollectionUtils.addAll(condList, cond.getPlatformType());
            String memberCond = "ALL";
            if (StringUtils.isNotBlank(cond.getMemberCond())) {
                // A member value such as abc becomes %abc% for substring matching. A blank value
                // becomes "ALL".
                memberCond = "%" + cond.getMemberCond() + "%";
            }
            CollectionUtils.addAll(condList, memberCond, memberCond, memberCond);

            String orderId = cond.getOrderId();
            if (StringUtils.isBlank(orderId)) {
                orderId = "ALL";
            }
            CollectionUtils.addAll(condList, orderId, orderId);
            CollectionUtils.addAll(condList, cond.getVerifyDateStart(), cond.getVerifyDateEnd());
            CollectionUtils.addAll(condList, currentUser.getOfficeId());
            String machineId = Global.getMachineId();
            // When only the current machine is wanted, its id fills both slots. Otherwise "ALL"
            // disables the machine filter.
            if (cond.getShowCurrentMachine()) {
                CollectionUtils.addAll(condList, machineId, machineId);
            } else {
                CollectionUtils.addAll(condList, "ALL", "ALL");
            }

            if (StringUtils.isBlank(cond.getVerifyStatus())) {
                cond.setVerifyStatus("ALL");
            }
            CollectionUtils.addAll(condList, cond.getVerifyStatus(), cond.getVerifyStatus());

            if (StringUtils.isBlank(cond.getExchangeSubType())) {
                cond.setExchangeSubType("ALL");
            }
            CollectionUtils.addAll(condList, cond.getExchangeSubType(), cond.getExchangeSubType());

            String entityDefCond = "ALL";
            if (StringUtils.isNotBlank(cond.getEntityDefCond())) {
                entityDefCond = "%" + cond.getEntityDefCond() + "%";
            }
            CollectionUtils.addAll(condList, entityDefCond, entityDefCond, entityDefCond);

            Map<String, Object> map = new HashMap<>();
            Page<GrpExtProdExchange> grpExtProdExchangePage = DataBaseHelper.findEntityPage(connMysql,
                    GrpExtProdExchange.class, "grpExtExchange.query.bycond", 0, 500, condList.toArray());
            if (CollectionUtils.isEmpty(grpExtProdExchangePage.getList())) {
                // An empty result still returns success, with an empty list and a count of 0.
                map.put("grpExtExchangeList", Collections.emptyList());
                map.put("count", 0);
            } else {
                /*先默认查询结果都支持撤销退，状态为2的除外*/
                grpExtProdExchangePage.getList().forEach(it -> {
                    // Every row starts as refundable ("1"). Status "2" rows start at "0" and may
                    // be turned back to refundable by the per-type checks below.
                    it.setRefundMark("1");
                    if ("2".equals(it.getStatus())) {
                        it.setRefundMark("0");
                    }

                    if (StringUtils.isNotBlank(it.getMemberNo())) {
                        if (StringUtils.isNotBlank(it.getMemberName())) {
                            it.setMemberNoJoin("[".concat(it.getMemberNo()).concat("]".concat(it.getMemberName())));
                        } else {
                            it.setMemberNoJoin("[".concat(it.getMemberNo()).concat("]"));
                        }
                    }

                    if (StringUtils.isNotBlank(it.getVerifyNo())) {
                        it.setVerifyNoJoin("[".concat(it.getVerifyNo()).concat("]".concat(it.getVerifyByName())));
                    }

                    if (StringUtils.isNotBlank(it.getCancelNo())) {
                        it.setCancelNoJoin("[".concat(it.getCancelNo()).concat("]".concat(it.getCancelByName())));
                    }

                    if (StringUtils.isNotBlank(it.getAbolishByNo())) {
                        it.setAbolishNoJoin("[".concat(it.getAbolishByNo()).concat("]".concat(it.getAbolishByName())));
                    }
                });

                // 状态为2的记录按实体类型分组，再按类型重新判断是否可撤销退
                Map<String, List<String>> listMap = grpExtProdExchangePage.getList().stream()
                        .filter(it -> "2".equals(it.getStatus()))
                        .collect(Collectors.groupingBy(GrpExtProdExchange::getEntityType, Collectors.mapping(GrpExtProdExchange::getId,
                                Collectors.toList())));
                // Status "2" row ids are grouped by entity type. Only types "G", "T" and "S" have
                // a check. Any other type leaves exchangeList null, so its rows stay at "0".
                for (String key : listMap.keySet()) {
                    List<String> v = listMap.get(key);
                    if (CommonUtils.isEmptyForList(v)) {
                        continue;
                    }

                    // Ids are quoted and joined for the {0} slot in the SQL text. For example, ids
                    // a and b give 'a','b'.
                    String idStr = v.stream().map(it -> "'".concat(it).concat("'")).collect(Collectors.joining(","));
                    List<GrpExtProdExchange> exchangeList = null;
                    String sql = null;
                    switch (key) {
                        case "G": {
                            sql = DataBaseHelper.getSql("grpExtRefundMarkGoods.query.byExchangeId");
                            sql = sql.replace("{0}", idStr);
                            exchangeList = DataBaseHelper.queryAll(connMysql, GrpExtProdExchange.class, sql, new Object[]{cond.getPlatformType(), cond.getVerifyDateStart(), cond.getVerifyDateEnd()});
                            if (CommonUtils.isNotEmptyForList(exchangeList)) {
                                // The bill ids of the matched rows, quoted and deduplicated,
                                // replace idStr for the original-sales lookup.
                                idStr = exchangeList.stream().map(GrpExtProdExchange::getBillId).filter(Objects::nonNull).distinct().map(it -> "'".concat(it).concat("'")).collect(Collectors.joining(","));
                                sql = DataBaseHelper.getSql("grpExtRefundMarkOriSalesNo.query.byExchangeId");
                                sql = sql.replace("{0}", idStr);
                                List<GoodsSales> goodsSales = new ArrayList<>();
                                // The same SQL runs against both the local H2 database and MySQL,
                                // and the results are merged. A sale recorded in only one of them
                                // still counts.
                                goodsSales.addAll(DataBaseHelper.queryAll(h2Conn, GoodsSales.class, sql, new Object[]{cond.getVerifyDateStart()}));
                                goodsSales.addAll(DataBaseHelper.queryAll(connMysql, GoodsSales.class, sql, new Object[]{cond.getVerifyDateStart()}));

                                if (CommonUtils.isNotEmptyForList(goodsSales)) {
                                    List<String> collect = goodsSales.stream().filter(Objects::nonNull).map(GoodsSales::getOriSalesNo).distinct().collect(Collectors.toList());
                                    exchangeList.forEach(it -> {
                                        // A goods row becomes refundable when its bill id appears
                                        // as an original sales number in either database.
                                        if (collect.contains(it.getBillId())) {
                                            it.setRefundMark("1");
                                        }
                                    });
                                }
                            }
                            break;
                        }
                        case "T": {
                            sql = DataBaseHelper.getSql("grpExtRefundMarkTicket.query.byExchangeId");
                            sql = sql.replace("{0}", idStr);
                            exchangeList = DataBaseHelper.queryAll(connMysql, GrpExtProdExchange.class, sql, new Object[]{cond.getPlatformType(), cond.getVerifyDateStart(), cond.getVerifyDateEnd()});
                            break;
                        }
                        case "S": {
                            sql = DataBaseHelper.getSql("grpExtRefundMarkService.query.byExchangeId");
                            sql = sql.replace("{0}", idStr);
                            // This query takes the start date twice, and its parameter order
                            // differs from the "G" and "T" queries.
                            exchangeList = DataBaseHelper.queryAll(connMysql, GrpExtProdExchange.class, sql, new Object[]{cond.getVerifyDateStart(), cond.getPlatformType(), cond.getVerifyDateStart(), cond.getVerifyDateEnd()});
                            break;
                        }
                        default:
                            break;
                    }

                    if (CommonUtils.isEmptyForList(exchangeList)) {
                        continue;
                    }
                    List<GrpExtProdExchange> finalExchangeList = exchangeList;
                    // Refund marks are copied onto page rows by matching id. Rows with no match
                    // keep the mark set above.
                    grpExtProdExchangePage.getList().forEach(it -> finalExchangeList.stream().filter(item -> item.getId().equals(it.getId())).findFirst().ifPresent(item -> it.setRefundMark(item.getRefundMark())));
                }

                map.put("grpExtExchangeList", grpExtProdExchangePage.getList());
                map.put("count", grpExtProdExchangePage.getCount());
            }

            return JSON.toJSONString(JsonResultFactory.success("查询团购券核销记录成功", map));
        } catch (Exception e) {
            LOG.error("查询团购券核销记录失败：", e);
            return JSON.toJSONString(JsonResultFactory.error("查询团购券核销记录失败"));
        } finally {
            // Both connections are closed on every path, including the early returns after they
            // were opened.
            DataBaseHelper.closeWithoutException(h2Conn);
            DataBaseHelper.closeWithoutException(connMysql);
        }
    }

    /**
     * 取消验券，类型默认为"1"
     *
     * @param exchangeId 凭证id
     * @param guideId    导购id
     * @return jsonresult
     */
    public static String douCancelVerify(String exchangeId, String guideId) {
        // Uses "1" as the cancel type.
        return douCancelVerify(exchangeId, guideId, "1");
    }
}
