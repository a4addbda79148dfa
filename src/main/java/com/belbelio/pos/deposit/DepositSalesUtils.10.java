package com.belbelio.pos.deposit;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.GoodsInvCtrl;
import com.belbelio.pos.goods.GoodsInvCtrlUtils;
import com.belbelio.pos.login.User;
import com.belbelio.pos.promotion.GoodsDetailValue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * Static helpers for checking deposit limits, refreshing stock figures, and adjusting a shop's deposit quota.
 */
public class DepositSalesUtils {
    private static Logger LOG = LogManager.getLogger(DepositSalesUtils.class);


    /**
     * 校验门店单笔累计价格是否达到上限
     *
     * @param depositDetailListJson 累计校验的商品json
     * @param salesGoodsListJson    累计所选笔下所有商品明细
     */
    public static String checkSingleDepositLimit(String depositDetailListJson, String salesGoodsListJson) {
        List<GoodsSalesDepositDetail> depositDetailList = JSON.parseArray(depositDetailListJson, GoodsSalesDepositDetail.class);
        List<GoodsSalesDepositDetail> salesGoodsList = JSON.parseArray(salesGoodsListJson, GoodsSalesDepositDetail.class);

        Connection mySqlConn = null;
        // The current user must be present in the global context, because its office id selects
        // the limit row.
        User currentUser = (User) Global.getContext("currentUser");
        try {
            mySqlConn = DataBaseHelper.getMysqlConn();
            GoodsDepositLimit goodsDepositLimit = DataBaseHelper.queryOne(mySqlConn, GoodsDepositLimit.class, "goodsDepositLimit.query", new Object[]{currentUser.getOfficeId()});
            if (goodsDepositLimit != null && null != goodsDepositLimit.getMaxMoney()) {
                // Every outcome, including refusals, is wrapped as success, so callers must tell
                // results apart by message text.
                if (goodsDepositLimit.getMaxMoney() == 0) {
                    return JSON.toJSONString(JsonResultFactory.success("门店寄存最大限额为0，不支持寄存", null));
                }
                // A negative stored deposited amount is rebuilt from the per-office total query
                // and rounded to a whole unit. Both it and the balance are then floored at 0. The
                // same repair appears in queryLimitByOfficeId and subGoodsDepositLinit.
                if (goodsDepositLimit.getHasDepositeMoney() < 0) {
                    BigDecimal bigDecimal = (BigDecimal) DataBaseHelper.queryOneColumn(mySqlConn, "goodsDepositLimit.selectAllByOfficeId", new Object[]{currentUser.getOfficeId()});
                    Long hasDepositeMoney = bigDecimal.setScale(0, RoundingMode.HALF_UP).longValue();
                    if (hasDepositeMoney < 0) {
                        hasDepositeMoney = 0L;
                    }
                    goodsDepositLimit.setHasDepositeMoney(hasDepositeMoney);
                    Long banlanceMoney = goodsDepositLimit.getMaxMoney() - hasDepositeMoney;
                    if (banlanceMoney < 0) {
                        banlanceMoney = 0L;
                    }
                    goodsDepositLimit.setBanlanceMoney(banlanceMoney);
                }


                if (goodsDepositLimit.getBanlanceMoney() < 0) {
                    goodsDepositLimit.setBanlanceMoney(0L);
                }


                // 校验总寄存额度 是否大于门店 可用 额度
                Long depositMoney = 0L;
                for (GoodsSalesDepositDetail salesGoods : depositDetailList) {
                    // 查询该商品编号下销售单的所有价格
                    String goodsId = salesGoods.getGoodsId();
                    Long depositNumber = salesGoods.getDepositNumber();

                    // 判断销售明细价格情况
                    HashMap<Long, Long> map = new HashMap<>();
                    ArrayList<Long> priceList = new ArrayList<Long>();
                    for (GoodsSalesDepositDetail item : salesGoodsList) {
                        // 相同的商品编号
                        if (item.getGoodsId().equals(goodsId)) {
                            // priceList keeps each distinct price once for sorting, while map
                            // holds the summed sales quantity per price.
                            if (!priceList.contains(item.getDealPrice())) {
                                priceList.add(item.getDealPrice());
                            }
                            // 将相同价格的商品数量进行累加
                            Long price = item.getDealPrice();
                            Long currentNumber = item.getSalesNumber();

                            if (map.get(price) != null) {
                                Long number = map.get(price);
                                currentNumber = number + currentNumber;
                            }

                            map.put(price, currentNumber);
                        }
                    }
                    // 升序排序
                    Collections.sort(priceList);

                    Long number = 0L;
                    Long totalDealPrice = 0L;

                    // Prices are consumed in ascending order until depositNumber units are
                    // covered. For example, with 2 units at 5 and 3 units at 8, depositing 4 gives
                    // 5*2 + 8*2 = 26. If depositNumber exceeds all sold units, the loop ends with
                    // every unit priced and no error.
                    for (int i = 0; i < priceList.size(); i++) {

                        // 查看当前级别的寄存数量
                        Long currentLevelPrice = priceList.get(i);
                        Long currentLevelNumber = map.get(currentLevelPrice);
                        Long beforeNumber = number;

                        number = number + currentLevelNumber;
                        // 若累计的商品数量已达到寄存数量，则按剩余寄存数量计价后跳出
                        if (depositNumber <= number) {
                            totalDealPrice = totalDealPrice + currentLevelPrice * (depositNumber - beforeNumber);
                            break;
                        } else {
                            // 若累计的商品数量依旧小于 寄存数量 ,则 累计并继续校验
                            totalDealPrice = totalDealPrice + currentLevelPrice * currentLevelNumber;
                        }
                    }


                    depositMoney = depositMoney + totalDealPrice;
                }

                // 寄存金额超出剩余可寄存额度100以上时不允许寄存
                if (depositMoney - goodsDepositLimit.getBanlanceMoney() > 100L) {
                    // The balance is converted to yuan by dividing by the money scale and rounding
                    // to 2 places; rounding mode 4 is HALF_UP. For example, with a scale of 100,
                    // 12345 shows as 123.45.
                    return JSON.toJSONString(JsonResultFactory.success("该笔累计寄存金额已超出门店寄存最大限额，剩余可寄存金额为:" + (new BigDecimal(goodsDepositLimit.getBanlanceMoney()).divide(new BigDecimal(Global.getMoneyScale())).setScale(2, 4)) + "元", null));
                }

            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (mySqlConn != null) {
                try {
                    DbUtils.close(mySqlConn);
                } catch (SQLException e) {
                    LOG.error("关闭数据库连接失败：", e);
                }
            }
        }

        return JSON.toJSONString(JsonResultFactory.success("寄存额度满足条件", "寄存额度满足条件"));

    }


    /**
     * 刷新库存
     */
    public static String refreshStock(String  salesGoodsJson) {
        List<GoodsSalesDepositDetail> salesGoodDetailList  = JSON.parseArray(salesGoodsJson,GoodsSalesDepositDetail.class);
        List<GoodsSalesDepositDetail> sameGoodsQuantity = new ArrayList<>();
        // A null list from parsing gives the "所传销售明细为空" result without opening a connection.
        if (salesGoodDetailList != null) {
            Connection connH2DB = null;
            try {
                connH2DB = DataBaseHelper.getLocalH2DBConn();
                HashMap<String, Long> sameGoodsMap =  new HashMap<>();
                // 相同的商品只查询一次库存数量
                for (GoodsSalesDepositDetail salesDepositDetail : salesGoodDetailList) {
                    GoodsSalesDepositDetail detail = new GoodsSalesDepositDetail();
                    String goodsId = salesDepositDetail.getGoodsId();
                    // sameGoodsMap serves only as a seen-set, so stock is queried once per
                    // distinct goodsId.
                    if (sameGoodsMap.get(goodsId) == null) {
                        GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsId);
                        long quantity = goodInvCtrl.getQuantity();
                        detail.setGoodsId(goodsId);
                        detail.setQuantity(quantity);
                        sameGoodsMap.put(goodsId, quantity);
                        sameGoodsQuantity.add(detail);
                    }
                }

            } catch (SQLException e) {
                e.printStackTrace();
                return JSON.toJSONString(JsonResultFactory.success("查询库存失败", null));
            } finally {
                try {
                    // DbUtils.close ignores a null connection, so this is reached even when
                    // opening failed.
                    DbUtils.close(connH2DB);
                } catch (SQLException e) {
                    LOG.error("关闭数据库连接失败：", e);
                }
            }
            // The list holds one entry per distinct goodsId, in first-seen order.
            return JSON.toJSONString(JsonResultFactory.success("刷新库存成功",sameGoodsQuantity));

        }
        return JSON.toJSONString(JsonResultFactory.success("所传销售明细为空", null));
    }


    /**
     * 校验寄存数量 是否符合
     *
     * @param salesGoodsJson  寄存商品的json
     */
    public static String checkSingleDeposit(String salesGoodsJson, String checkFlag) {
        // Null input yields the "没有寄存数据" result.
        GoodsSalesDepositDetail salesGoods = JSON.parseObject(salesGoodsJson, GoodsSalesDepositDetail.class);
        if (null != salesGoods) {
            String kindCode = salesGoods.getKindCode();
            String goodsId = salesGoods.getGoodsId();
            Long depositNumber = salesGoods.getDepositNumber();
            Long salesNumber = salesGoods.getSalesNumber();
            Connection conn = null;
            try {
                conn = DataBaseHelper.getLocalH2DBConn();
                //根据goodsId查询商品信息，取得商品的管理模式
                GoodsDetailValue goodsDetail = DataBaseHelper.queryOne(conn, GoodsDetailValue.class, "GoodsDetailInfo.query", new Object[]{goodsId});
                // When the goods row is missing, manageMode stays empty and the kind code stays as
                // passed. The non-controlled check therefore never fires for such goods.
                String manageMode = "";
                if(goodsDetail != null){
                    manageMode = goodsDetail.getManageMode();
                    // 如果传过来的品类编号 为空 ,则取本地商品的品类编号
                    if(StringUtils.isNullOrEmpty(kindCode)){
                        kindCode = goodsDetail.getKindCode();
                        if(StringUtils.isNullOrEmpty(kindCode)){
                            return JSON.toJSONString(JsonResultFactory.success("该商品品类编号为空,请同步商品相关表", null));
                        }
                    }
                }

                // 不能寄存的品类
                String limitByKind = Global.getPosProperties("pos.deposit.limitByKind", "");
                if(!StringUtils.isNullOrEmpty(limitByKind) && !StringUtils.isNullOrEmpty(kindCode)){
                    boolean flag = false;
                    String[] kindCodeList = limitByKind.split(",");
                    for(String code : kindCodeList){
                        // A kind is blocked when its code starts with a configured entry. For
                        // example, the entry "01" blocks kind "0102".
                        if (kindCode.indexOf(code,0) == 0) {
                            flag = true;
                            break;
                        }
                    }
                    if(flag){
                        return JSON.toJSONString(JsonResultFactory.success("该商品不允许寄存", null));
                    }

                }
                //管理模式为非管控库存时，不能进行自动寄存
                if("false".equals(checkFlag) && "2".equals(manageMode)){
                    return JSON.toJSONString(JsonResultFactory.success("该商品为非管控库存商品，不能支持自动寄存", null));
                }
                //checkFlag为true时，进行寄存数量、销售数量、库存数量的校验
                if("true".equals(checkFlag)){
                    String negativeLimitByKind = Global.getPosProperties("pos.negativeSales.limitByKind", "");
                    boolean flag = false;
                    if(!StringUtils.isNullOrEmpty(negativeLimitByKind) && !StringUtils.isNullOrEmpty(kindCode)){
                        String[] kindCodeList = negativeLimitByKind.split(",");
                        for(String code : kindCodeList){
                            if (kindCode.indexOf(code,0) == 0) {
                                flag = true;
                                break;
                            }
                        }
                    }

                    // Kinds listed in pos.negativeSales.limitByKind skip all stock checks.
                    if(!flag){
                        long quantity = salesGoods.getQuantity();
                        String stockFlag = Global.getPosProperties("negative.stock.flag", "");
                        Long pickNumber = salesGoods.getPickNumber();

                        if (pickNumber == null) {
                            pickNumber = 0L;
                        }

                        /****************************不允许出现负库存***********************/
                        if(!StringUtils.isNullOrEmpty(stockFlag) &&  "false".equals(stockFlag)){
                            // remainNumber is the quantity leaving the shop now. For example,
                            // sales 10, deposit 3 and picked 2 leave 5, which is refused when
                            // stock is 4.
                            Long remainNumber = salesNumber - depositNumber - pickNumber;
                            // 若该商品不是负库存商品，则需要额外校验库存情况
                            if (quantity > 0 && remainNumber > quantity) {
                                if (pickNumber > 0) {
                                    return JSON.toJSONString(JsonResultFactory.success("寄存数量不能小于 销售数量-库存数量-已提货数量", null));
                                } else {
                                    return JSON.toJSONString(JsonResultFactory.success("寄存数量不能小于 销售数量-库存数量", null));
                                }
                            }
                            // 若是负库存的商品，则其寄存数量必须等于其销售数量，需要额外校验是否超过等数寄存
                            else if (quantity < 0 && remainNumber != 0) {
                                if (pickNumber > 0) {
                                    return JSON.toJSONString(JsonResultFactory.success("负库存商品的 寄存数量 必须等于 销售数量-已提货数量", null));
                                } else {
                                    return JSON.toJSONString(JsonResultFactory.success("负库存商品的 寄存数量 必须等于 销售数量", null));
                                }
                            }
                        }
                    }
                }

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    try {
                        DbUtils.close(conn);
                    } catch (SQLException e) {
                        LOG.error("关闭数据库连接失败：", e);
                    }
                }
            }
            return JSON.toJSONString(JsonResultFactory.success("寄存合理", salesGoods));
        }
        return JSON.toJSONString(JsonResultFactory.success("没有寄存数据", null));
    }


    /**
     * 根据传过来的数量修改本地库存数量
     */
    private static long updateGoodsInvCtrlQuantityByDeposit(Connection conn, String goodsId, String officeId, long number) throws SQLException {
        try {
            LOG.debug("goodsId:" + goodsId + " officeId=" + officeId + "number=" + number);
            return DataBaseHelper.update(conn, "GoodsInvCtrlQuantityByDeposit.update", number, goodsId, officeId);
        } catch (SQLException e) {
            LOG.error("更新本地库存失败", e);
            throw e;
        }
    }


    /**
     * @param salesDate   销售日期
     * @param depositDate 寄存日期
     * @return 两时间差总天数
     * @throws Exception
     */
    private static long betweenDate(Date salesDate, Date depositDate) throws Exception {
        // 格式化时间
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        salesDate = dateFormat.parse(dateFormat.format(salesDate) + " 00:00:00");
        depositDate = dateFormat.parse(dateFormat.format(depositDate) + " 23:59:59");
        long days = (depositDate.getTime() - salesDate.getTime()) / (1000 * 3600 * 24);// 一天的毫秒数
        return days;
    }


    /**
     * 查询门店寄存额度信息
     *
     * @param officeId 门店编号
     */
    public static String queryLimitByOfficeId(String officeId) {

        Connection myqldbConn = null;
        // The network is checked before any remote connection is attempted.
        if (!Global.networkCheck()) {
            return JSON.toJSONString(JsonResultFactory.success("当前网络状态异常，请检查网络！"));
        }
        try {
            if (StringUtils.isNullOrEmpty(officeId)) {
                return JSON.toJSONString(JsonResultFactory.error("门店信息必传"));
            }
            myqldbConn = DataBaseHelper.getMysqlConn();
            if (myqldbConn == null) {
                return JSON.toJSONString(JsonResultFactory.error("获取远程数据连接失败"));
            }
            // 从MySql数据库查询寄存的额度信息
            GoodsDepositLimit goodsDepositLimit = DataBaseHelper.queryOne(myqldbConn, GoodsDepositLimit.class, "goodsDepositLimit.query", new Object[]{officeId});

            // 若查询到额度信息 且 已寄存额度小于0，则说明可能出现错误的情况
            if (null != goodsDepositLimit && goodsDepositLimit.getHasDepositeMoney() < 0) {
                BigDecimal bigDecimal = (BigDecimal) DataBaseHelper.queryOneColumn(myqldbConn, "goodsDepositLimit.selectAllByOfficeId", new Object[]{officeId});
                Long hasDepositeMoney = bigDecimal.setScale(0, RoundingMode.HALF_UP).longValue();
                if (hasDepositeMoney < 0) {
                    hasDepositeMoney = 0L;
                }
                goodsDepositLimit.setHasDepositeMoney(hasDepositeMoney);
                Long banlanceMoney = goodsDepositLimit.getMaxMoney() - hasDepositeMoney;
                if (banlanceMoney < 0) {
                    banlanceMoney = 0L;
                }
                goodsDepositLimit.setBanlanceMoney(banlanceMoney);
            }

            // 正常情况下剩余额度肯定不能为负数
            if (null != goodsDepositLimit && goodsDepositLimit.getBanlanceMoney() < 0) {
                goodsDepositLimit.setBanlanceMoney(0L);
            }
            return JSON.toJSONString(JsonResultFactory.success("查询门店寄存额度信息成功", goodsDepositLimit));
        } catch (Exception e) {
            LOG.error("查询门店寄存额度信息失败", e);
            return JSON.toJSONString(JsonResultFactory.error("查询门店寄存额度信息失败"));
        } finally {
            try {
                DbUtils.close(myqldbConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }


    /**
     * 根据门店信息扣减额度信息
     *
     * @param officeId 门店编号
     */
    public static void subGoodsDepositLinit(Connection myqldbConn, String officeId, Long subAmount) {
        // Nothing is thrown: missing arguments and any failure are only logged, so the caller
        // cannot tell whether the update happened.
        try {
            if (StringUtils.isNullOrEmpty(officeId)) {
                LOG.error(JSON.toJSONString(JsonResultFactory.error("门店信息必传")));
                return;
            }
            if (subAmount == null) {
                LOG.error(JSON.toJSONString(JsonResultFactory.error("扣减额度信息必传")));
                return;
            }


            //更新MySQL库
            User currentUser = (User) Global.getContext("currentUser");
            String date = Global.getCurDateTime();

            // 从MySql数据库查询寄存的额度信息
            GoodsDepositLimit goodsDepositLimit = DataBaseHelper.queryOne(myqldbConn, GoodsDepositLimit.class, "goodsDepositLimit.query", new Object[]{officeId});
            // With no limit row or no maxMoney, nothing is written.
            if (goodsDepositLimit != null && null != goodsDepositLimit.getMaxMoney()) {
                // 若查询到额度信息 且 已寄存额度小于0，则说明可能出现错误的情况
                if (goodsDepositLimit.getHasDepositeMoney() < 0) {
                    BigDecimal bigDecimal = (BigDecimal) DataBaseHelper.queryOneColumn(myqldbConn, "goodsDepositLimit.selectAllByOfficeId", new Object[]{officeId});
                    Long hasDepositeMoney = bigDecimal.setScale(0, RoundingMode.HALF_UP).longValue();
                    if (hasDepositeMoney < 0) {
                        hasDepositeMoney = 0L;
                    }
                    goodsDepositLimit.setHasDepositeMoney(hasDepositeMoney);
                    Long banlanceMoney = goodsDepositLimit.getMaxMoney() - hasDepositeMoney;
                    if (banlanceMoney < 0) {
                        banlanceMoney = 0L;
                    }
                    goodsDepositLimit.setBanlanceMoney(banlanceMoney);
                }

                // 正常情况下剩余额度肯定不能为负数
                if (goodsDepositLimit.getBanlanceMoney() < 0) {
                    goodsDepositLimit.setBanlanceMoney(0L);
                }

                // 判断额度的问题
                Long hasDepositeMoney = goodsDepositLimit.getHasDepositeMoney() + subAmount;
                Long banlanceMoney = goodsDepositLimit.getBanlanceMoney() - subAmount;
                if (subAmount > 0) {
                    if (hasDepositeMoney > goodsDepositLimit.getMaxMoney()) {
                        hasDepositeMoney = goodsDepositLimit.getMaxMoney();
                    }
                    if (banlanceMoney < 0) {
                        banlanceMoney = 0L;
                    }
                    LOG.info("扣减寄存额度成功");
                } else {
                    // A zero or negative subAmount returns quota, so the balance is recomputed as
                    // max minus deposited rather than adjusted. For example, with deposited 900,
                    // -200 stores 700 and balance 300. A deposited amount that goes negative here
                    // is rebuilt on the next read.
                    banlanceMoney = goodsDepositLimit.getMaxMoney() - hasDepositeMoney;
                    if (banlanceMoney < 0) {
                        banlanceMoney = 0L;
                    }
                    LOG.info("退还寄存额度成功");
                }
                // The caller owns myqldbConn; it is neither closed nor committed here.
                DataBaseHelper.update(myqldbConn, "goodsDepositLimit.update", hasDepositeMoney, banlanceMoney, currentUser.getId(), date, officeId);
            }
        } catch (Exception e) {
            LOG.error("扣减门店的寄存额度失败", e);

        }
    }

}
