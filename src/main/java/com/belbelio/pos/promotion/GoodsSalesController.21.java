package com.belbelio.pos.promotion;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.login.Shop;
import com.belbelio.pos.login.User;
import com.belbelio.pos.shop.ShopService;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GoodsSalesController {
    private static Logger LOG = LogManager.getLogger(GoodsSalesController.class);

    /**
     * Shared static state. The member-price branches in dealExcessDis apply only while this is
     * non-null.
     */
    public static String memberId = null;

    private static GoodsDetailValue getExcessDeductionGoods(String ruleIds) throws SQLException {


        if (StringUtils.isNullOrEmpty(ruleIds)) {
            return null;
        }

        // Only the first rule id in the comma-separated list is used.
        String[] ruleIdArr = ruleIds.split(",");

        String ruleId = ruleIdArr[0];

        List<GoodsBase> goodsBaseList = getPromotionDetailGoods(ruleId);

        if (CollectionUtils.isEmpty(goodsBaseList)) {
            return null;
        } else {
            // Only the first matching goods item is looked up. Null is returned when there is no
            // rule id or the rule names no goods.
            return getGoodsDetailInfo(goodsBaseList.get(0).getId());
        }
    }

    private static void removeSameGoods(List<GoodsSalesItemPojo> goodsPromtionSales,
                                        List<GoodsPromotionRelationPojo> goodsPromotionList, GoodsSalesItemPojo salseItem) {

        if (null != goodsPromtionSales && !goodsPromtionSales.isEmpty()) {

            Iterator<GoodsSalesItemPojo> it = goodsPromtionSales.iterator();
            while (it.hasNext()) {
                GoodsSalesItemPojo item = it.next();
                boolean guideFlag = true;
                // Guide matching applies only when both properties are "true". Otherwise lines
                // match on goods id alone. A match needs either both guide ids blank or equal
                // guide ids, and a blank guide on the existing line never matches a non-blank one.
                if ("true".equals(Global.getPosProperties("pos.identicalPriceGoods.supportDifferentSalesGuid", "false")) && "true".equals(Global.getPosProperties("pos.shop.container", "false"))) {
                    guideFlag = (StringUtils.isNullOrEmpty(item.getGuideId()) && StringUtils.isNullOrEmpty(salseItem.getGuideId())) || ((!StringUtils.isNullOrEmpty(item.getGuideId())) && item.getGuideId().equals(salseItem.getGuideId()));
                }
                // Lines flagged as promotion ("1") are kept; only ordinary lines for the same
                // goods are removed.
                if (salseItem.getGoodsId().equals(item.getGoodsId()) && !"1".equals(item.getIspromotion()) && guideFlag) {
                    it.remove();
                }
            }
        }

        if (null != goodsPromotionList && !goodsPromotionList.isEmpty()) {

            Iterator<GoodsPromotionRelationPojo> rela = goodsPromotionList.iterator();
            while (rela.hasNext()) {
                GoodsPromotionRelationPojo relaItem = rela.next();
                // A relation is removed only when both its goods id and its promotion id match the
                // sales item.
                if (salseItem.getGoodsId().equals(relaItem.getGoodsId())
                        && relaItem.getPromotionId().equals(salseItem.getInPromotionId())) {
                    rela.remove();
                }
            }
        }
    }

    /**
     *  按超出数量阶梯
     */
    private static int getExcessNum(List<Integer> numberList, int amount) {

        int number = 0;

        // Returns the first threshold that amount strictly exceeds, so the list order decides the
        // tier. For [10, 5, 2], an amount of 7 gives 5, an amount of 5 gives 2, and an amount of 2
        // or an empty list gives 0.
        for (int n : numberList) {

            if (amount > n) {
                number = n;
                break;
            }
        }

        return number;
    }

    /**
     * 超出折扣部分计算
     */
    private static Long dealExcessDis(String functions, GoodsSalesItemPojo salseItem, Long discount) throws SQLException {

        User currentUser = (User) Global.getContext("currentUser");

        Long dealPrice = salseItem.getSalesPrice();

        // Only the first matching flag applies. A deal-price discount takes precedence over both
        // member-price branches, and the member branches run only while the static memberId is
        // set.
        if (getDealPriceFlag(functions)) { //成交价打折

            dealPrice = salseItem.getDealPrice() * discount;

        } else if (getMemberPriceDisFlag(functions) && null != memberId) { //会员价打折

            dealPrice = salseItem.getMemberPrice() * discount;

        } else if (getMemberPriceFlag(functions) && null != memberId) { //此处处理超出商品使用会员价

            // On this branch the member price is looked up for the current user's office and
            // copied back onto the sales item.
            GoodsBase goodsInfo = PromotionUtils.queryMemberPriceByGoodsId(currentUser.getOfficeId(), salseItem.getGoodsId());
            if (null != goodsInfo && null != goodsInfo.getMemberPrice()) {

                dealPrice = goodsInfo.getMemberPrice() * discount;
                salseItem.setMemberPrice(goodsInfo.getMemberPrice());
            }

        } else {

            dealPrice = salseItem.getSalesPrice() * discount;
        }


        // The product is divided by 10000 with integer division, so fractions are dropped. For
        // example, a price of 2000 with a discount of 8500 gives 2000 * 8500 / 10000 = 1700.
        return (dealPrice / 10000);
    }

    public static List<GoodsSalesPromotion> querySalesPromotionList(String memberId, String promotionId, String preSalesId) throws SQLException {

        Connection mySqlConn = null;
        Connection conn = null;
        List<GoodsSalesPromotion> goodsSalesPromotionList = new ArrayList<>();
        try {
            conn = DataBaseHelper.getLocalH2DBConn();
            // Local H2 rows are added before MySQL rows. When preSalesId is given, the MySQL query
            // also receives it so that document is excluded.
            List<GoodsSalesPromotion> list1 = DataBaseHelper.queryAll(conn, GoodsSalesPromotion.class, "goodsSalesPromotion.query", new Object[]{memberId, promotionId});
            goodsSalesPromotionList.addAll(list1);
            mySqlConn = DataBaseHelper.getMysqlConn();

            if (StringUtils.isNullOrEmpty(preSalesId)) {
                List<GoodsSalesPromotion> list2 = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPromotion.class, "goodsSalesPromotion.queryAll", new Object[]{memberId, promotionId, memberId, promotionId});
                goodsSalesPromotionList.addAll(list2);
            } else {
                List<GoodsSalesPromotion> list2 = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPromotion.class, "goodsSalesPromotion.queryAllByNotPreSales", new Object[]{memberId, promotionId, memberId, promotionId, preSalesId});
                goodsSalesPromotionList.addAll(list2);
            }
        } catch (SQLException e) {
            LOG.error("会员参与该促销活动次数查询失败！", e);

            try {
                if (null != mySqlConn) {
                    mySqlConn.rollback();
                }
                if (null != conn) {
                    conn.rollback();
                }
            } catch (SQLException e1) {
                LOG.error("数据库回滚失败！", e1);
            }
        } finally {
            try {
                DbUtils.close(conn);
            } catch (Exception e) {
                LOG.error("conn关闭数据库连接失败：", e);
            }
            try {
                DbUtils.close(mySqlConn);
            } catch (Exception e) {
                LOG.error("mySqlConn关闭数据库连接失败：", e);
            }
        }
        return goodsSalesPromotionList;
    }

    /**
     * 会员参与该商品赠送活动赠品数量查询
     */
    public static List<GoodsSalesPromotion> queryMemberPromotionGiftLimit(String memberId, String promotionId, String goodsId, String preSalesId) throws SQLException {

        Connection mySqlConn = null;
        Connection conn = null;
        List<GoodsSalesPromotion> goodsSalesPromotionList = new ArrayList<>();
        try {
            conn = DataBaseHelper.getLocalH2DBConn();
            List<GoodsSalesPromotion> list1 = DataBaseHelper.queryAll(conn, GoodsSalesPromotion.class, "MemberPromotionGiftLimit.query", new Object[]{memberId, promotionId, goodsId});
            goodsSalesPromotionList.addAll(list1);
            mySqlConn = DataBaseHelper.getMysqlConn();
            if (StringUtils.isNullOrEmpty(preSalesId)) {
                List<GoodsSalesPromotion> list2 = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPromotion.class, "MemberPromotionGiftLimit.queryAll", new Object[]{memberId, promotionId, goodsId, memberId, promotionId, goodsId});
                goodsSalesPromotionList.addAll(list2);
            } else {
                List<GoodsSalesPromotion> list2 = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPromotion.class, "MemberPromotionGiftLimit.queryAllByNotPreSales", new Object[]{memberId, promotionId, goodsId, memberId, promotionId, goodsId, preSalesId});
                goodsSalesPromotionList.addAll(list2);
            }
        } catch (SQLException e) {
            LOG.error("会员参与该促销活动赠品数量查询失败！", e);
            try {
                if (null != mySqlConn) {
                    mySqlConn.rollback();
                }
                if (null != conn) {
                    conn.rollback();
                }
            } catch (SQLException e1) {
                LOG.error("数据库回滚失败！", e1);
            }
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
        return goodsSalesPromotionList;
    }

    /**
     * 门店参与该商品赠送活动赠品数量查询
     */
    public static List<GoodsSalesPromotion> queryShopPromotionGiftLimit(String shopId, String promotionId, String goodsIds, String preSalesId) {

        String sql = DataBaseHelper.getSql("shopPromotionGiftLimit.query");
        Object[] objects = new Object[]{promotionId, shopId};
        String allSql = DataBaseHelper.getSql("shopPromotionGiftLimit.queryAll");
        Object[] allObjects = new Object[]{promotionId, shopId, promotionId, shopId};

        return queryPromotionGiftLimitCommon(sql, goodsIds, objects, allSql, allObjects, preSalesId);
    }

    /**
     * 公司参与该商品赠送活动赠品数量查询
     */
    public static List<GoodsSalesPromotion> queryCompanyPromotionGiftLimit(String shopId, String promotionId, String goodsIds, String preSalesId) {

        Shop shop = ShopService.getShopById(shopId);
        // An unknown shop leaves the company id empty rather than null.
        String companyId = "";
        if (null != shop) {
            companyId = shop.getCompanyId();
        }

        String sql = DataBaseHelper.getSql("companyPromotionGiftLimit.query");
        Object[] objects = new Object[]{promotionId, companyId};
        String allSql = DataBaseHelper.getSql("companyPromotionGiftLimit.queryAll");
        Object[] allObjects = new Object[]{promotionId, companyId, promotionId, companyId};

        return queryPromotionGiftLimitCommon(sql, goodsIds, objects, allSql, allObjects, preSalesId);
    }

    public static List<GoodsSalesPromotion> queryPromotionGiftLimitCommon(String sql, String goodsIds, Object[] objects,
                                                                          String allSql, Object[] allObjects, String preSalesId) {
        Connection mySqlConn = null;
        Connection conn = null;
        List<GoodsSalesPromotion> goodsSalesPromotionList = new ArrayList<>();

        // Turns a comma-separated id string into a quoted IN list: "A,B" becomes ('A','B'). Single
        // quotes inside ids are doubled first. With no ids the placeholder becomes ('') so the
        // statement stays well formed.
        StringJoiner goodsIdJoin = new StringJoiner(",", "('", "')");
        if (!StringUtils.isNullOrEmpty(goodsIds)) {
            goodsIdJoin.add(goodsIds.replace("'", "''").replace(",", "','"));
        }
        sql = sql.replace("{0}", goodsIdJoin.toString());
        allSql = allSql.replace("{0}", goodsIdJoin.toString());
        allSql = allSql.replace("{1}", goodsIdJoin.toString());
        if (StringUtils.isNullOrEmpty(preSalesId)) {
            // {2} is a condition slot. It is either an always-true filter or one that excludes the
            // given sales document.
            allSql = allSql.replace("{2}", " 1=1 ");
        } else {
            allSql = allSql.replace("{2}", " gs.id != '" + preSalesId.replace("'", "''") + "'");
        }

        try {
            conn = DataBaseHelper.getLocalH2DBConn();
            List<GoodsSalesPromotion> list1 = DataBaseHelper.queryAll(conn, GoodsSalesPromotion.class, sql, objects);
            goodsSalesPromotionList.addAll(list1);
            mySqlConn = DataBaseHelper.getMysqlConn();
            List<GoodsSalesPromotion> list2 = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPromotion.class, allSql, allObjects);
            goodsSalesPromotionList.addAll(list2);
        } catch (SQLException e) {
            LOG.error("门店参与该促销活动赠品数量查询失败！", e);
        } finally {
            DataBaseHelper.closeWithoutException(mySqlConn);
            DataBaseHelper.closeWithoutException(conn);
        }
        // Rows with the same salesId followed by goodsId collapse into one. TreeSet keeps the
        // first one added, so a local H2 row wins over a MySQL row with the same key, and the
        // result comes back sorted by that key. Both ids must be non-null.
        if (goodsSalesPromotionList.size() > 1) {
            // 按销售单ID与商品ID去重
            goodsSalesPromotionList = new ArrayList<>(goodsSalesPromotionList.stream().collect(
                    Collectors.toCollection(() -> new TreeSet<>(
                            Comparator.comparing(item -> item.getSalesId().concat(item.getGoodsId())
                            )))));
        }
        return goodsSalesPromotionList;
    }

    /**
     * 获取优惠明细商品(规则商品)
     */
    public static List<GoodsBase> getPromotionDetailGoods(String ruleId) {

        List<GoodsBase> goodsBaseList = new ArrayList<GoodsBase>();

        String goodsCodeKey = "goodsCode.in(";
        String goodsBarCodeKey = "goodsBarCode.in(";
        String prmGoodsCodeKey = "prmGoodsCode.in(";
        String prmGoodsBarcodeKey = "prmGoodsBarcode.in(";

        String goodsCodeStr = null;
        String goodsBarCodeStr = null;
        String prmGoodsCodeStr = null;
        String prmGoodsBarcodeStr = null;

        String tempContext = null;
        String ruleContext = null;
        int startPos = 0;
        int endPos = 0;
        Connection H2dBconn = null;
        try {

            ruleContext = GoodsPromotionBaseService.getExprContext(ruleId);

            // Only the first occurrence of each key is read, and its value runs up to the first
            // ")" after the key. Each of the four keys is parsed independently.
            startPos = ruleContext.indexOf(goodsCodeKey);
            if (startPos >= 0) {
                tempContext = ruleContext.substring(startPos + goodsCodeKey.length());
                endPos = tempContext.indexOf(")");
                goodsCodeStr = tempContext.substring(0, endPos);
            }

            startPos = ruleContext.indexOf(goodsBarCodeKey);
            if (startPos >= 0) {

                tempContext = ruleContext.substring(startPos + goodsBarCodeKey.length());
                endPos = tempContext.indexOf(")");
                goodsBarCodeStr = tempContext.substring(0, endPos);
            }

            startPos = ruleContext.indexOf(prmGoodsCodeKey);
            if (startPos >= 0) {

                tempContext = ruleContext.substring(startPos + prmGoodsCodeKey.length());
                endPos = tempContext.indexOf(")");
                prmGoodsCodeStr = tempContext.substring(0, endPos);
            }

            startPos = ruleContext.indexOf(prmGoodsBarcodeKey);
            if (startPos >= 0) {
                tempContext = ruleContext.substring(startPos + prmGoodsBarcodeKey.length());
                endPos = tempContext.indexOf(")");
                prmGoodsBarcodeStr = tempContext.substring(0, endPos);
            }

            if (!StringUtils.isNullOrEmpty(goodsCodeStr) || !StringUtils.isNullOrEmpty(goodsBarCodeStr)
                    || !StringUtils.isNullOrEmpty(prmGoodsCodeStr) || !StringUtils.isNullOrEmpty(prmGoodsBarcodeStr)) {

                User currentUser = (User) Global.getContext("currentUser");

                String sql = "select a.*,b.quantity as quantity,gd.manage_mode as manageMode,t.code as brandCode, k.code as kindCode from goods_base a LEFT JOIN goods_detail gd on a.id = gd.goods_id left join goods_kind k on k.id = a.kind_id left join goods_brand t on t.id = a.brand_id LEFT JOIN goods_inv_ctrl b on a.id = b.goods_id and b.office_id = '" + currentUser.getOfficeId() + "' where ";

                if (null != goodsCodeStr) {

                    goodsCodeStr = toSqlInValues(goodsCodeStr);
                    sql = sql + " a.code in ('" + goodsCodeStr + "') and  a.del_flag = '0'";
                }

                if (null != goodsBarCodeStr) {

                    goodsBarCodeStr = toSqlInValues(goodsBarCodeStr);
                    sql = sql + " a.bar_code in ('" + goodsBarCodeStr + "') and  a.del_flag = '0'";
                }

                if (null != prmGoodsCodeStr) {

                    prmGoodsCodeStr = toSqlInValues(prmGoodsCodeStr);
                    sql = sql + " a.prm_goods_code in ('" + prmGoodsCodeStr + "') and  a.del_flag = '0'";
                }

                if (null != prmGoodsBarcodeStr) {

                    prmGoodsBarcodeStr = toSqlInValues(prmGoodsBarcodeStr);
                    sql = sql + " a.prm_goods_barcode in ('" + prmGoodsBarcodeStr + "') and  a.del_flag = '0'";
                }

                H2dBconn = DataBaseHelper.getLocalH2DBConn();

                goodsBaseList = DataBaseHelper.queryAllbySql(H2dBconn, GoodsBase.class, sql, null);
                if (null != goodsBaseList && !goodsBaseList.isEmpty()) {
                    // Statuses are fetched once for all distinct non-null barcodes, not once per
                    // goods item.
                    List<String> barCodeList = goodsBaseList.stream().map(GoodsBase::getBarCode).filter(Objects::nonNull).distinct().collect(Collectors.toList());
                    List<GoodsBase> goodsBases = queryGoodsBaseStatusByBarcode(barCodeList);
                    String limitStatus = Global.getPosProperties("pos.goods.limitstatus", "");
                    // Drops goods whose status occurs as a substring of the pos.goods.limitstatus
                    // property. The i-- keeps the index on the element that shifted into the
                    // removed slot.
                    for (int i = 0; i < goodsBaseList.size(); i++) {
                        String barCode = goodsBaseList.get(i).getBarCode();
                        GoodsBase goodsBase = goodsBases.stream().filter(item -> barCode.equals(item.getBarCode())).findFirst().orElse(null);
                        if (limitStatus != null && null != goodsBase && limitStatus.contains(goodsBase.getStatus())) {
                            goodsBaseList.remove(i);
                            i--;
                        }
                    }
                }

            }

        } catch (Exception e) {
            LOG.error("查询失败：", e);
        } finally {
            try {
                DbUtils.close(H2dBconn);
            } catch (Exception e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }

        return goodsBaseList;
    }

    /**
     * 将规则中的编码列表转换为SQL in 条件的值（去除首尾引号，转义单引号）
     */
    private static String toSqlInValues(String codes) {
        String values = codes.trim();
        // Removes the first and last characters, which are taken to be the surrounding quotes, so
        // the input needs at least two characters. For example, "A01,B02" becomes A01','B02, ready
        // to sit inside ('...').
        values = values.substring(1, values.length() - 1);
        values = values.replace("'", "''");
        return values.replace(",", "','");
    }

}
