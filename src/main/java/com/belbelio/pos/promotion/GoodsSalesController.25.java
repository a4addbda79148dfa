package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.entity.GoodsSalesPromotionAcctBook;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsAcctBookConfig;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GoodsSalesController {
    private static Logger LOG = LogManager.getLogger(GoodsSalesController.class);

    /**
     * 校验活动使用上限
     * @param h2Conn 本地H2连接,为空时自行获取并关闭
     * @param mysqlComm 远程MySQL连接,为空时自行获取并关闭
     * @param promotionIds 促销Id
     * @param preSalesId 排除的销售单Id
     */
    public static void checkedPromUseLimit(Connection h2Conn, Connection mysqlComm, List<String> promotionIds, String preSalesId) {
        if (CommonUtils.isEmptyForList(promotionIds)) {
            return;
        }
        // Single quotes are doubled to build the H2 IN-list. Backslashes are kept as they are
        // here, unlike the MySQL list built further down.
        String ids = promotionIds.stream().map(it -> "'".concat(it.replace("'", "''")).concat("'")).collect(Collectors.joining(","));
        // These flags record which connections this method opened itself, so the finally block
        // closes only those. Connections passed in by the caller are left open.
        boolean isH2Conn = false;
        boolean isMysqlComm = false;
        try {
            //h2数据库
            if (null == h2Conn) {
                h2Conn = DataBaseHelper.getLocalH2DBConn();
                isH2Conn = true;
            }
            String sqlPromMinTime = DataBaseHelper.getSql("goodsPromotionBase.minStartTime");
            sqlPromMinTime = sqlPromMinTime.replace("{0}", ids);
            // The earliest start time among the given promotions sets the start of the window, and
            // now sets its end. Both queries count uses only inside this window.
            Date minPromStartTime = (Date) DataBaseHelper.queryOneColumn(h2Conn, sqlPromMinTime);

            String bgTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(minPromStartTime);
            String edTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date());

            String sql = DataBaseHelper.getSql("goodsPromotionBase.promUseLimit.query");
            sql = sql.replace("{0}", ids);
            List<GoodsPromotionUseLimit> list = new ArrayList<>();
            //h2的未完成或未同步
            list.addAll(DataBaseHelper.queryAll(h2Conn, GoodsPromotionUseLimit.class, sql, bgTime, edTime, bgTime, edTime));
            // Remote usage is counted only when the network check passes. Offline, only the rows
            // in local H2 count.
            if (Global.networkCheck()) {
                if (null == mysqlComm) {
                    mysqlComm = DataBaseHelper.getMysqlConn();
                    isMysqlComm = true;
                }
                String mysqlIds = promotionIds.stream().map(GoodsSalesController::toMysqlLiteral).collect(Collectors.joining(","));
                String allSql = DataBaseHelper.getSql("goodsPromotionBase.promUseLimit.queryAll");
                allSql = allSql.replace("{0}", mysqlIds);
                allSql = allSql.replace("{1}", mysqlIds);
                if(StringUtils.isNullOrEmpty(preSalesId)) {
                    allSql = allSql.replace("{2}", " 1=1 ");
                }else {
                    allSql = allSql.replace("{2}", " gs.id != "+toMysqlLiteral(preSalesId)+" ");
                }
                List<GoodsPromotionUseLimit> listRemote = DataBaseHelper.queryAll(mysqlComm, GoodsPromotionUseLimit.class, allSql, bgTime, edTime, bgTime, edTime);
                if (CommonUtils.isNotEmptyForList(listRemote)) {
                    // Each refund row copies its whole-refund count onto the remote row whose
                    // salesId equals its oriSalesNo. This credits the refund to the original sale.
                    // The refund row's own count is not changed.
                    listRemote.stream().filter(item -> item.getWholeRefundCount() > 0).forEach(
                            item -> {
                               listRemote.stream().filter(it->it.getSalesId().equals(item.getOriSalesNo())).findFirst().ifPresent(
                                        it-> it.setWholeRefundCount(item.getWholeRefundCount())
                                );
                            }
                    );
                    // Only remote rows with a positive count are merged in. Refund rows with count
                    // 0 drop out after passing their refund count on.
                    list.addAll(listRemote.stream().filter(item->item.getCount()>0).collect(Collectors.toList()));
                }
            }
            if (CommonUtils.isEmptyForList(list)) {
                return;
            }
            Set<String> keys = new HashSet<>();
            // Keying on code plus salesId keeps a sale that appears in both H2 and MySQL from
            // being counted twice. H2 rows were added first, so an H2 row wins over a matching
            // remote row.
            List<GoodsPromotionUseLimit> collect = list.stream().filter(it -> keys.add(it.getCode().concat(it.getSalesId())))
                    .collect(Collectors.toMap(GoodsPromotionUseLimit::getCode, a -> a, (o1, o2) -> {
                        o1.setCount(o1.getCount() + o2.getCount());
                        o1.setWholeRefundCount(o1.getWholeRefundCount() + o2.getWholeRefundCount());
                        return o1;
                    })).values().stream().filter(it -> {
                        // With useKickWholeFlag "1", whole refunds do not count as uses. For
                        // example, limit 3, count 4 and 2 refunds give a net of 2, which passes.
                        // The limit counts as reached once the net equals the limit, so no further
                        // use is allowed.
                        long count = it.getCount();
                        if("1".equals(it.getUseKickWholeFlag())) {
                            count -= it.getWholeRefundCount();
                        }
                        return it.getUsePromotionLimit() <= count;
                    }).collect(Collectors.toList());
            if (!CommonUtils.isEmptyForList(collect)) {
                StringJoiner stringJoiner = new StringJoiner(";");
                for (GoodsPromotionUseLimit limit : collect) {
                    stringJoiner.add("促销："+ limit.getCode() + "，参与次数已达到限制的总次数："+ limit.getUsePromotionLimit()+ "，不能再参与");
                }
                // The exception carries one message per blocked promotion, separated by ";". It is
                // not caught below, but the finally block still closes the connections.
                throw new RuntimeException(stringJoiner.toString());
            }

        } catch (SQLException e) {
            LOG.error("关闭数据库连接失败：", e);
        } finally {
            if (isH2Conn) {
                DataBaseHelper.closeWithoutException(h2Conn);
            }
            if (isMysqlComm){
                DataBaseHelper.closeWithoutException(mysqlComm);
            }
        }
    }

    /**
     * 校验活动终止日期
     * @param promotionIds 促销Id
     */
    public static List<GoodsPromotionBase> checkedPromEndDate(List<String> promotionIds) {
        if (CommonUtils.isEmptyForList(promotionIds)) {
            // Empty input returns null, while a query with no rows returns an empty list.
            return null;
        }
        String ids = promotionIds.stream().map(it -> "'".concat(it.replace("'", "''")).concat("'")).collect(Collectors.joining(","));
        Connection h2Conn = null;
        Connection mysqlComm = null;
        List<GoodsPromotionBase> list = new ArrayList<>();
        try {
            String sql = DataBaseHelper.getSql("goodsPromotionBase.checkedPromEndDate.query");
            sql = sql.replace("{0}", ids);
            h2Conn = DataBaseHelper.getLocalH2DBConn();
            list.addAll(DataBaseHelper.queryAll(h2Conn, GoodsPromotionBase.class, sql));
            if (CommonUtils.isEmptyForList(list)) {
                return list;
            }
            Set<String> keys = new HashSet<>();
            List<GoodsPromotionBase> collect = new ArrayList<>();
            for (GoodsPromotionBase base:list){
                // Rows are taken once per id. A row with a null end date never counts as invalid,
                // even when its status is expired or cancel.
                if(keys.add(base.getId())
                        && null!=base.getEndDate()
                        && ("expired".equals(base.getStatus()) ||
                        "cancel".equals(base.getStatus()) ||
                        base.getEndDate().before(Global.getCurrentDateTime()) ||
                        "1".equals(base.getDelFlag())
                )){ collect.add(base); }
            }

             if(!CommonUtils.isEmptyForList(collect)){
                 StringJoiner stringJoiner = new StringJoiner(";");
                 for(GoodsPromotionBase limit : collect){
                     stringJoiner.add("促销："+ limit.getCode() + "，已失效，不能再参与");
                 }
                 throw new RuntimeException(stringJoiner.toString());
             }
        } catch (SQLException e) {
            LOG.error("关闭数据库连接失败：", e);
        } finally {
            DataBaseHelper.closeWithoutException(h2Conn);
            DataBaseHelper.closeWithoutException(mysqlComm);
        }
        // This returns every queried row, including duplicate ids.
        return list;
    }

    /**
     * 校验促销储值卡类型
     *
     * @param showPromotionAcctBookJson 储值促销集合JSON
     * @return json
     */
    public static String checkedPromAcctBook(String showPromotionAcctBookJson) {
        if(showPromotionAcctBookJson==null|| showPromotionAcctBookJson.isEmpty()){
            return JSON.toJSONString(JsonResultFactory.success("校验成功"));
        }
        List<GoodsSalesPromotionAcctBook> promotionAcctBookList = JSON.parseArray(
                showPromotionAcctBookJson, GoodsSalesPromotionAcctBook.class);
        if(CommonUtils.isEmptyForList(promotionAcctBookList)) {
            return JSON.toJSONString(JsonResultFactory.success("校验成功"));
        }
        Connection mysqlConn = null;
        try {
            if (!Global.networkCheck()) {
                return JSON.toJSONString(JsonResultFactory.success("网络异常，不能进行促销送储值操作"));
            }
            mysqlConn = DataBaseHelper.getMysqlConn();

            String ids = promotionAcctBookList.stream().map(it -> toMysqlLiteral(it.getAcctBookId()))
                    .collect(Collectors.joining(","));
            String acctBookConfigSql = DataBaseHelper.getSql("MsAcctBookConfigById.queryBatch");
            acctBookConfigSql = acctBookConfigSql.replace("{0}", ids);
            List<MsAcctBookConfig> msAcctBookConfigList = DataBaseHelper.queryAll(mysqlConn, MsAcctBookConfig.class,acctBookConfigSql);
            Map<String, MsAcctBookConfig> configMap = new HashMap<>();
            if(CommonUtils.isNotEmptyForList(msAcctBookConfigList)) {
                // If an account book id appears more than once, the first config is kept.
                configMap = msAcctBookConfigList.stream().collect(Collectors.toMap(MsAcctBookConfig::getId, v -> v, (v1, v2) -> v1));
            }
            List<GoodsSalesPromotionAcctBook> openList = new ArrayList<>();
            User currentUser = (User) Global.getContext("currentUser");
            for(GoodsSalesPromotionAcctBook promotionAcctBook : promotionAcctBookList){
                MsAcctBookConfig msAcctBookConfig = (MsAcctBookConfig)configMap.get(promotionAcctBook.getAcctBookId());
                // An account book with no config row fails the check.
                if(null==msAcctBookConfig){
                    openList.add(promotionAcctBook);
                    continue;
                }
                // With an empty open mode the book fails. With mode "2" it passes only if the
                // current user's office id is in the comma-separated office list. With no user, or
                // an empty list, it fails. Any other mode passes.
                boolean isContinue = false;
                if (!StringUtils.isNullOrEmpty(msAcctBookConfig.getOpenCardOfficeMode())) {
                    if("2".equals(msAcctBookConfig.getOpenCardOfficeMode())) {
                        if(StringUtils.isNullOrEmpty(msAcctBookConfig.getOpenCardOfficeId())) {
                            isContinue = false;
                        }else {
                            if(null != currentUser) {
                                String[] officeIds = msAcctBookConfig.getOpenCardOfficeId().split(",");
                                for(String officeId : officeIds) {
                                    if(!StringUtils.isNullOrEmpty(officeId) && officeId.equals(currentUser.getOfficeId())) {
                                        isContinue = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }else {
                        isContinue = true;
                    }
                }
                if(!isContinue) {
                    openList.add(promotionAcctBook);
                }
            }
            if(!openList.isEmpty()) {
                String openTips = openList.stream().map(it ->it.getName()).collect(Collectors.joining(","));
                String tipsString = "不满足开卡门店的储值卡：" + openTips;
                return JSON.toJSONString(JsonResultFactory.error(tipsString));
            }
        } catch (Exception e) {
            // Any exception becomes an error response carrying the exception's message.
            return JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
        }finally {
            DataBaseHelper.closeWithoutException(mysqlConn);
        }
        return JSON.toJSONString(JsonResultFactory.success("校验成功"));
    }


    /**
     * 生成MySQL字符串字面量
     * @param value 原始值
     * @return 带引号的字面量
     */
    private static String toMysqlLiteral(String value) {
        // Backslashes are doubled because MySQL treats a backslash in a string literal as an
        // escape character by default.
        return "'".concat(value.replace("\\", "\\\\").replace("'", "''")).concat("'");
    }

    /**
     * 过滤组合优惠
     * @param salseItem 销售明细
     * @param promotionType 促销类型
     * @return 是否为自动组合优惠的组合促销
     */
    private static boolean filterPakcagePromotion(GoodsSalesItemPojo salseItem, String promotionType) {
        List<String> promotionTypeFilter = Arrays.asList("15", "17", "14");
        // This is true only when all four conditions hold, and only for promotion types 15, 17 and
        // 14.
        return !StringUtils.isNullOrEmpty(salseItem.getGoodsPackageId())  && salseItem.autoPackageDis && !StringUtils.isNullOrEmpty(salseItem.getAutoDisPromId()) && promotionTypeFilter.contains(promotionType);
    }

    /**
     * 判断字符是否被符号分割为集合
     * @param strSep 传入的字符串
     * @param sep 被分割的符号
     * @param str 找的字符
     * @return 是否存在
     */
    public static boolean containsCharFlag(String strSep, String sep, String str) {
        if (StringUtils.isNullOrEmpty(strSep)) {
            return false;
        }
        // String.split takes a regular expression, so separators such as "|" or "." must be
        // escaped by the caller. Items must match exactly.
        return Arrays.asList(strSep.split(sep)).contains(str);
    }

    /**
     * 查询已选商品促销信息
     * @param h2Conn 本地H2连接
     * @param promotionIds  促销Id
     * @return  选过得促销集合
     */
    public static List<PromotionSelectPojo> selectPreGoodsSalesPromotion(Connection h2Conn, List<String> promotionIds) {
        List<PromotionSelectPojo> promotionShowList = new ArrayList<>();
        if (CommonUtils.isEmptyForList(promotionIds)) {
            return promotionShowList;
        }
        String ids = promotionIds.stream().map(it -> "'".concat(it.replace("'", "''")).concat("'")).collect(Collectors.joining(","));
        // The caller owns h2Conn, and it is not closed here.
        try {
            String sql = DataBaseHelper.getSql("goodsPromotionBase.checkedPromEndDate.query");
            sql = sql.replace("{0}", ids);
            List<GoodsPromotionBase> partPromotionList = DataBaseHelper.queryAll(h2Conn, GoodsPromotionBase.class, sql);
            if (CommonUtils.isEmptyForList(partPromotionList)) {
                return promotionShowList;
            }
            for (GoodsPromotionBase proItem : partPromotionList) {
                //放入集合
                putInPromotionShowList(promotionShowList, proItem, null);
            }
            // Every promotion returned here was already chosen, so each one is marked as really
            // checked.
            for(PromotionSelectPojo one:promotionShowList) {
                one.setRealChecked(true);
            }
        } catch (Exception e) {
            LOG.error("获取商品预售出单已选促销", e);
        }
        return promotionShowList;
    }

}
