/*
 * Looks up goods records in the local H2 database through DataBaseHelper's named queries and maps
 * rows onto GoodsDetailValue, GoodsDetail, GoodsStockDetailValue or GoodsBase. The single-goods
 * lookup reads the current user from Global's context. When that user and a department special row
 * both exist, it passes the row to applyDeptSpecials, which overwrites prices on the fetched
 * detail. Methods that open their own connection close it in finally, while the overload that
 * takes a Connection leaves closing to its caller. Failures are logged and become a null result
 * rather than an exception.
 */
package com.belbelio.pos.promotion;

import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.goods.GoodsDeptSpecials;
import com.belbelio.pos.login.User;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GoodsDetailService {

    private static Logger LOG = LogManager.getLogger(GoodsDetailService.class);

    public List<GoodsDetail> findList(GoodsDetail goodsDetail) {
        return null;
    }

    /**
     * 查询本店商品详情
     *
     * @param goodsId
     * @return
     */
    public static GoodsDetailValue queryGoodsDetailInfo(String goodsId) {
        Connection conn = null;
        GoodsDetailValue goodsDetail;
        try {
            conn = DataBaseHelper.getLocalH2DBConn();
            //查询商品详情
            goodsDetail = DataBaseHelper.queryOne(conn, GoodsDetailValue.class, "GoodsDetailInfo.query", new Object[]{goodsId});
            //查询部门商品价格
            if (null != goodsDetail) {
                // The department override needs the logged-in user's office id. With no
                // "currentUser" in the context, the base detail is returned with no special prices
                // applied.
                User currentUser = (User) Global.getContext("currentUser");
                if (null != currentUser) {
                    // Arguments go goodsId first, then office id, in the placeholder order of
                    // GoodsDeptInfoSpecial.query.
                    GoodsDeptSpecials goodsDeptSpecials = DataBaseHelper.queryOne(conn, GoodsDeptSpecials.class,
                        "GoodsDeptInfoSpecial.query", new Object[]{goodsId,currentUser.getOfficeId()});
                    applyDeptSpecials(goodsDetail, goodsDeptSpecials);
                }
            }
            return goodsDetail;
        } catch (SQLException e) {
            LOG.error("查询商品详情失败：", e);
            return null;
        } catch (Exception e) {
            // Also catches a NumberFormatException from applyDeptSpecials parsing a non-numeric
            // special price string, so such a row makes the whole lookup return null.
            LOG.error("查询商品详情失败,商品ID=" + goodsId, e);
            return null;
        } finally {
            try {
                // DbUtils.close ignores a null connection, so this still works when
                // getLocalH2DBConn threw before conn was assigned.
                DbUtils.close(conn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }

    /**
     * Copies each present department special onto the detail and sets specialMsPriceFlag whenever
     * anything is copied; the flag is only ever set to true here. Example: specialSalesPrice null,
     * specialMsPrice 800 and specialMsPrice2 "750" leave salesPrice as it was, set memberPrice and
     * specialMsPrice to 800 and specialMsPrice2 to 750, and set the flag to true.
     */
    public static void applyDeptSpecials(GoodsDetailValue goodsDetail, GoodsDeptSpecials goodsDeptSpecials) {
        if (null == goodsDetail || null == goodsDeptSpecials)
            return;
        if (null != goodsDeptSpecials.getSpecialSalesPrice()) {
            goodsDetail.setSalesPrice(goodsDeptSpecials.getSpecialSalesPrice());
            goodsDetail.setSpecialMsPriceFlag(true);
        }
        if(null != goodsDeptSpecials.getSpecialMsPrice()){
            goodsDetail.setMemberPrice(goodsDeptSpecials.getSpecialMsPrice());
            goodsDetail.setSpecialMsPrice(goodsDeptSpecials.getSpecialMsPrice());
            goodsDetail.setSpecialMsPriceFlag(true);
        }
        // Prices 2 to 5 arrive as strings and are parsed with Long.valueOf. Null or empty strings
        // are skipped, and any other non-numeric text throws NumberFormatException to the caller.
        if (!StringUtils.isNullOrEmpty(goodsDeptSpecials.getSpecialMsPrice2())) {
            goodsDetail.setSpecialMsPrice2(Long.valueOf(goodsDeptSpecials.getSpecialMsPrice2()));
            goodsDetail.setSpecialMsPriceFlag(true);
        }
        if (!StringUtils.isNullOrEmpty(goodsDeptSpecials.getSpecialMsPrice3())) {
            goodsDetail.setSpecialMsPrice3(Long.valueOf(goodsDeptSpecials.getSpecialMsPrice3()));
            goodsDetail.setSpecialMsPriceFlag(true);
        }
        if (!StringUtils.isNullOrEmpty(goodsDeptSpecials.getSpecialMsPrice4())) {
            goodsDetail.setSpecialMsPrice4(Long.valueOf(goodsDeptSpecials.getSpecialMsPrice4()));
            goodsDetail.setSpecialMsPriceFlag(true);
        }
        if (!StringUtils.isNullOrEmpty(goodsDeptSpecials.getSpecialMsPrice5())) {
            goodsDetail.setSpecialMsPrice5(Long.valueOf(goodsDeptSpecials.getSpecialMsPrice5()));
            goodsDetail.setSpecialMsPriceFlag(true);
        }

    }

    /**
     * 根据id查询商品
     *
     * @param goodsId
     * @return
     */
    public static GoodsDetail queryGoodsDetailInfo(String goodsId, Connection conn) {
        try {
            // Uses the caller's connection and does not close it. Unlike the one-argument
            // overload, it maps to GoodsDetail and applies no department specials.
            GoodsDetail goodsDetail = DataBaseHelper.queryOne(conn, GoodsDetail.class, "GoodsDetailQueryInfoById.query", new Object[]{goodsId});
            if (goodsDetail == null) {
                return null;
            }
            return goodsDetail;
        } catch (SQLException e) {
            LOG.error("查询商品详情失败：", e);
            return null;
        }
    }


    /**
     * 查询本店商品以及门店例外信息
     *
     * @param goodsId
     * @param departId
     * @return
     */
    public static GoodsStockDetailValue queryGoodsDeptInfo(String goodsId, String departId) {
        Connection conn = null;
        try {
            conn = DataBaseHelper.getLocalH2DBConn();
            //查询部门商品价格
            GoodsStockDetailValue goodsStockDetail = DataBaseHelper.queryOne(conn, GoodsStockDetailValue.class, "GoodsDeptInfo.query", new Object[]{departId, goodsId});

            return goodsStockDetail;
        } catch (SQLException e) {
            LOG.error("查询商品以及门店例外信息失败：", e);
            return null;
        } finally {
            try {
                DbUtils.close(conn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }

    }


    /**
     * 查询本店商品以及门店例外信息
     *
     * @param goodsIds 逗号分隔的商品id
     * @return
     */
    public static List<GoodsBase> queryGoodsInfoByIds(String goodsIds) {
        Connection conn = null;
        try {
            // Null or empty input returns null before any connection is opened.
            if (StringUtils.isNullOrEmpty(goodsIds)) {
                return null;
            }
            conn = DataBaseHelper.getLocalH2DBConn();
            // 单引号转义后拼成 SQL 的 IN 列表
            String goodsId = Arrays.stream(goodsIds.split(","))
                    .filter(Objects::nonNull)
                    .map(id -> "'".concat(id.trim().replace("'", "''")).concat("'")).collect(Collectors.joining(","));

            String sql = DataBaseHelper.getSql("goodsInfoByIds.query");
            // The built list replaces the {0} marker in the stored SQL text, while the office id
            // is still bound as a parameter.
            sql = sql.replace("{0}", goodsId);

            //查询部门商品价格
            User currentUser = (User) Global.getContext("currentUser");
            List<GoodsBase> goodsBases = DataBaseHelper.queryAll(conn, GoodsBase.class, sql, new Object[]{currentUser.getOfficeId()});

            return goodsBases;
        } catch (Exception e) {
            LOG.error("查询商品以及门店例外信息失败：", e);
            return null;
        } finally {
            DataBaseHelper.closeWithoutException(conn);
        }

    }
}
