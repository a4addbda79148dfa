package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.login.User;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GoodsSalesController {
    private static Logger LOG = LogManager.getLogger(GoodsSalesController.class);

    public static Map<String, List<GoodsPromotionGift>> getCompanyLimitsBatch(Collection<String> promotionIds, String limitGoods) throws SQLException {
        String promotionIdsIn = buildPromotionIdsInSql(promotionIds);
        if (StringUtils.isNullOrEmpty(promotionIdsIn)) {
            return Collections.emptyMap();
        }
        String sql = DataBaseHelper.getSql("goodsPromotionGiftCompanyLimitBatch.query");
        sql = sql.replace("{0}", promotionIdsIn).replace("{1}", buildLimitGoodsIdsSql(limitGoods));
        List<GoodsPromotionGift> limitList = GoodsPromotionBaseService.goodsPromotionLimitBatchQuery(null, sql);
        if (limitList != null && !limitList.isEmpty()) {
            return limitList.stream().collect(Collectors.groupingBy(GoodsPromotionGift::getPromotionId));
        }
        return Collections.emptyMap();
    }

    public static Map<String, List<GoodsPromotionGift>> getMemberLimitsBatch(Collection<String> promotionIds, String limitGoods) throws SQLException {
        String promotionIdsIn = buildPromotionIdsInSql(promotionIds);
        if (StringUtils.isNullOrEmpty(promotionIdsIn)) {
            return Collections.emptyMap();
        }
        String sql = DataBaseHelper.getSql("goodsPromotionGiftMemberLimitBatch.query");
        sql = sql.replace("{0}", promotionIdsIn).replace("{1}", buildLimitGoodsIdsSql(limitGoods));
        List<GoodsPromotionGift> limitList = GoodsPromotionBaseService.goodsPromotionLimitBatchQuery(null, sql);
        if (limitList != null && !limitList.isEmpty()) {
            return limitList.stream().collect(Collectors.groupingBy(GoodsPromotionGift::getPromotionId));
        }
        return Collections.emptyMap();
    }

    //条码是否在给定的条码列表中
    private static boolean isGwd(String[] gwdBarCodes, String barCode) {
        if (gwdBarCodes == null || gwdBarCodes.length == 0)
            return false;
        boolean isGwd = false;
        for (String code : gwdBarCodes) {
            isGwd = false;
            if (code.equals(barCode)) {
                isGwd = true;
                break;
            }
        }
        return isGwd;
    }

    private static void queryGoodsPromotionRejectPromotions(PromotionSelectPojo selectItem) throws SQLException {
        Connection connMysql = null;
        try {
            User currentUser = (User) Global.getContext("currentUser");
            connMysql = DataBaseHelper.getLocalH2DBConn();
            List<GoodsPromotionBase> promotionDetailList = DataBaseHelper.queryAll(connMysql, GoodsPromotionBase.class, "queryGoodsPromotionRejectPromotions"
                    , new Object[] {"%" + selectItem.getCode() + "%", "%" + currentUser.getOfficeId() + "%"});

            String rejectPromotions = selectItem.getRejectPromotions();
            if (promotionDetailList != null) {
                for (GoodsPromotionBase goodsPromotionBase : promotionDetailList) {
                    if (StringUtils.isNullOrEmpty(rejectPromotions))
                        rejectPromotions = goodsPromotionBase.getCode();
                    else
                        rejectPromotions += "," + goodsPromotionBase.getCode();
                }
            }
            selectItem.setRejectPromotions(rejectPromotions);
        } catch (SQLException e) {
            throw e;
        } finally {
            try {
                DbUtils.close(connMysql);
            } catch (Exception e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }

    public static List<GoodsSalesItemPojo> getPromotionContext(GoodsPromotionBase proItem) {
        String goodsId = proItem.getGoodsId();
        if (StringUtils.isNullOrEmpty(goodsId)) {
            return new ArrayList<GoodsSalesItemPojo>();
        }
        String[] goodsIds = goodsId.split(",");
        String number = proItem.getNumber();
        String[] numbers = new String[]{};
        if (!StringUtils.isNullOrEmpty(number))
            numbers = number.split(",");
        String discountPrice = proItem.getDiscountPrice();
        String[] discountPrices = new String[]{};
        if (!StringUtils.isNullOrEmpty(discountPrice))
            discountPrices = discountPrice.split(",");
        String memberLevel = proItem.getMemberLevel();
        String[] memberLevels = new String[]{};
        if (!StringUtils.isNullOrEmpty(memberLevel))
            memberLevels = memberLevel.split("\\)-\\(");
        String superMemberTypes = proItem.getSuperMemberType();
        String[] superMemberType = new String[]{};
        if (!StringUtils.isNullOrEmpty(superMemberTypes))
            superMemberType = superMemberTypes.split("\\)-\\(");

        int numberCount = numbers.length;
        int memberLevelCount = memberLevels.length;
        int discountPriceCount = discountPrices.length;
        int superMemberTypeCount = superMemberType.length;

        List<GoodsSalesItemPojo> result = new ArrayList<GoodsSalesItemPojo>();
        for (int i = 0; i < goodsIds.length; i++) {
            GoodsSalesItemPojo pojo = new GoodsSalesItemPojo();
            pojo.setGoodsId(goodsIds[i]);
            pojo.setAmount("1");

            if (numberCount > i)
                pojo.setAmount(numbers[i]);  //消费数量

            if (discountPriceCount > i)
                pojo.setPromotionPrice(discountPrices[i]);  //消费价格

            pojo.setMemberLevel("unlimited");   //会员等级限制
            if (memberLevelCount > i)
                pojo.setMemberLevel(memberLevels[i].replaceAll("\\(", "").replaceAll("\\)", ""));   //会员等级限制

            pojo.setSuperMemberType("");   //超级会员等级
            if (superMemberTypeCount > i)
                pojo.setSuperMemberType(superMemberType[i].replaceAll("\\(", "").replaceAll("\\)", ""));   //超级会员等级

            result.add(pojo);
        }

        //排序-当价格为数字
        result.sort((GoodsSalesItemPojo o1, GoodsSalesItemPojo o2) -> {
            int price1 = 0;
            int price2 = 0;
            try {
                price1 = Integer.valueOf(o1.getPromotionPrice());
            }catch (Exception ignored){
            }
            try {
                price2 = Integer.valueOf(o2.getPromotionPrice());
            }catch (Exception ignored){
            }
            return price1 - price2;
        });
        return result;
    }

    private static void queryPromotionBaseMemberLevelSaveH2(GoodsPromotionBase proItem) {
        if (!StringUtils.isNullOrEmpty(proItem.getMemberLevel()) || (!"10".equals(proItem.getPromotionType()) && !"25".equals(proItem.getPromotionType())))
            return;
        String code = proItem.getCode();
        Connection conn = null;
        Connection mySqlConn = null;
        try {
            conn = DataBaseHelper.getLocalH2DBConn();
            mySqlConn = DataBaseHelper.getMysqlConn();
            GoodsPromotionBase base = DataBaseHelper.queryOne(mySqlConn, GoodsPromotionBase.class, "promotionBase.queryByCode", new Object[]{code});
            if (null == base)
                return;
            proItem.setMemberLevel(base.getMemberLevel());
            if (!StringUtils.isNullOrEmpty(base.getMemberLevel())) {
                DataBaseHelper.update(conn, "promotionBase.queryMemberLevelByCode", new Object[]{base.getMemberLevel(), code});
                conn.commit();
            }
        } catch (Exception e) {
            LOG.error("查询促销失败：", e);
        } finally {
            try {
                DbUtils.close(conn);
            } catch (Exception e) {
                LOG.error("关闭数据库连接失败：", e);
            }
            try {
                DbUtils.close(mySqlConn);
            } catch (Exception e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }

    public static String checkedPromUseLimit(String json, String preSalesId) {
        if(json==null || json.isEmpty()){
            return JSON.toJSONString(JsonResultFactory.success("校验成功"));
        }
        List<GoodsPromotionRelationPojo> goodsSalesTempList = JSON.parseArray(json, GoodsPromotionRelationPojo.class);
        if(CommonUtils.isEmptyForList(goodsSalesTempList)){
            return JSON.toJSONString(JsonResultFactory.success("校验成功"));
        }
        List<String> collect = goodsSalesTempList.stream().map(GoodsPromotionRelationPojo::getPromotionId).filter(Objects::nonNull).distinct().collect(Collectors.toList());
        try {
            checkedPromUseLimit(collect, preSalesId);
            checkedPromEndDate(collect);
        }catch (Exception e){
            return JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
        }
        return JSON.toJSONString(JsonResultFactory.success("校验成功"));
    }

    public static String checkedPromMemberUseLimit(String salesId, String memberId, String preSalesId) {
        if(StringUtils.isNullOrEmpty(salesId) || StringUtils.isNullOrEmpty(memberId)){
            return JSON.toJSONString(JsonResultFactory.success("校验成功"));
        }
        Connection h2Conn = null;
        Connection mysqlComm = null;
        try {
            h2Conn = DataBaseHelper.getLocalH2DBConn();
            List<GoodsSalesPromotion> promotionList = DataBaseHelper.queryAll(h2Conn, GoodsSalesPromotion.class, "promotionIdBySalesId.query", new String[]{salesId});
            if(CommonUtils.isEmptyForList(promotionList) && Global.networkCheck()){
                mysqlComm = DataBaseHelper.getMysqlConn();
                promotionList = DataBaseHelper.queryAll(mysqlComm, GoodsSalesPromotion.class, "promotionIdBySalesId.query", new String[]{salesId});
            }
            if(CommonUtils.isNotEmptyForList(promotionList)) {
                List<String> collect = promotionList.stream().map(GoodsSalesPromotion::getPromotionId).filter(Objects::nonNull).distinct().collect(Collectors.toList());
                checkedPromMemberUseLimit(h2Conn, mysqlComm, collect, memberId, preSalesId);
            }
        }catch (Exception e){
            return JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
        }finally {
            DataBaseHelper.closeWithoutException(h2Conn);
            DataBaseHelper.closeWithoutException(mysqlComm);
        }
        return JSON.toJSONString(JsonResultFactory.success("校验成功"));
    }

    public static void checkedPromMemberUseLimit(Connection h2Conn, Connection mysqlComm, List<String> promotionIds, String memberId, String preSalesId) {
        if(CommonUtils.isEmptyForList(promotionIds) || StringUtils.isNullOrEmpty(memberId)){
            return;
        }
        String ids = quoteIdList(promotionIds, false);
        String mysqlIds = quoteIdList(promotionIds, true);
        boolean isH2Conn = false;
        boolean isMysqlComm = false;
        try {
            if(null == h2Conn){
                h2Conn = DataBaseHelper.getLocalH2DBConn();
                isH2Conn = true;
            }
            String sqlPromMinTime = DataBaseHelper.getSql("goodsPromotionBase.minStartTime");
            sqlPromMinTime = sqlPromMinTime.replace("{0}",ids);
            Date minPromStartTime = (Date)DataBaseHelper.queryOneColumn(h2Conn, sqlPromMinTime);
            String bgTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(minPromStartTime);
            String edTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            String sql = DataBaseHelper.getSql("goodsPromotionBase.promMemberUseLimit.query");
            sql = sql.replace("{0}", ids);
            List<GoodsPromotionUseLimit> list = new ArrayList<>();
            list.addAll(DataBaseHelper.queryAll(h2Conn, GoodsPromotionUseLimit.class, sql, new Object[]{
                    bgTime, edTime, bgTime, edTime, memberId
            }));
            if(Global.networkCheck()){
                if(null == mysqlComm){
                    mysqlComm = DataBaseHelper.getMysqlConn();
                    isMysqlComm = true;
                }
                String allSql = DataBaseHelper.getSql("goodsPromotionBase.promMemberUseLimit.queryAll");
                allSql = allSql.replace("{0}", mysqlIds);
                allSql = allSql.replace("{1}", mysqlIds);
                if(StringUtils.isNullOrEmpty(preSalesId)){
                    allSql = allSql.replace("{2}", " 1=1 ");
                }else {
                    //转义后拼入MySQL语句
                    allSql = allSql.replace("{2}", " gs.id != '" + preSalesId.replace("\\", "\\\\").replace("'", "''") + "' ");
                }
                List<GoodsPromotionUseLimit> listRemote = DataBaseHelper.queryAll(mysqlComm, GoodsPromotionUseLimit.class, allSql, new Object[]{
                        bgTime, edTime, memberId, bgTime, edTime, memberId
                });
                if(CommonUtils.isNotEmptyForList(listRemote)){
                    listRemote.stream().filter(item -> item.getWholeRefundCount() > 0).forEach(item -> {
                        listRemote.stream().filter(it -> it.getSalesId().equals(item.getOriSalesNo())).findFirst().ifPresent(it -> it.setWholeRefundCount(item.getWholeRefundCount()));
                    });
                    list.addAll(listRemote.stream().filter(item -> item.getCount() > 0).collect(Collectors.toList()));
                }
            }
            if(CommonUtils.isEmptyForList(list)){
                return;
            }
            Set<String> keys = new HashSet<>();
            List<GoodsPromotionUseLimit> collect = list.stream()
                    .filter(it -> keys.add(it.getCode().concat(it.getSalesId()))).collect(Collectors.toMap(GoodsPromotionUseLimit::getCode, a -> a, (o1, o2) -> {
                        o1.setCount(o1.getCount()+o2.getCount());
                        o1.setWholeRefundCount(o1.getWholeRefundCount()+o2.getWholeRefundCount());
                        return o1;
                    })).values().stream().filter(it -> {
                        long count = it.getCount();
                        if("1".equals(it.getMemberKickWholeFlag())){
                            count -= it.getWholeRefundCount();
                        }
                        return it.getUsePromotionLimit() <= count;
                    }).collect(Collectors.toList());
            if(!CommonUtils.isEmptyForList(collect)){
                StringJoiner stringJoiner = new StringJoiner(";");
                for (GoodsPromotionUseLimit limit : collect) {
                    stringJoiner.add("促销："+limit.getCode()+"，参与次数已达到会员限制的总次数："+limit.getUsePromotionLimit()+"，不能再参与");
                }
                throw new RuntimeException(stringJoiner.toString());
            }
        } catch (SQLException e) {
            LOG.error("关闭数据库连接失败：", e);
        }finally {
            if(isH2Conn) {
                DataBaseHelper.closeWithoutException(h2Conn);
            }
            if(isMysqlComm) {
                DataBaseHelper.closeWithoutException(mysqlComm);
            }
        }
    }

    private static String quoteIdList(List<String> ids, boolean escapeBackslash) {
        return ids.stream().map(it -> {
            String value = escapeBackslash ? it.replace("\\", "\\\\") : it;
            return "'" + value.replace("'", "''") + "'";
        }).collect(Collectors.joining(","));
    }

    public static void checkedPromUseLimit(List<String> promotionIds, String preSalesId) {
        if(CommonUtils.isEmptyForList(promotionIds)){
            return;
        }
        Connection h2Conn = null;
        Connection mysqlComm = null;
        try {
            h2Conn = DataBaseHelper.getLocalH2DBConn();
            if(Global.networkCheck()){
                mysqlComm = DataBaseHelper.getMysqlConn();
            }
            checkedPromUseLimit(h2Conn, mysqlComm, promotionIds, preSalesId);
        } catch (SQLException e) {
            LOG.error("关闭数据库连接失败：", e);
        } finally {
            DataBaseHelper.closeWithoutException(h2Conn);
            DataBaseHelper.closeWithoutException(mysqlComm);
        }
    }
}
