package com.belbelio.pos.deposit;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.login.User;
import com.belbelio.pos.promotion.GoodsBrand;
import com.belbelio.pos.promotion.GoodsKind;
import com.belbelio.pos.service.SysParam;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * Helpers that deduct store-wide and per-brand or per-kind deposit limits, with amounts held as
 * whole long units.
 */
public class DepositSalesUtils {

    private static Logger LOG = LogManager.getLogger(DepositSalesUtils.class);

    /**
     *@Description 扣减门店寄存额度
     */
    public static void subGoodsDepositLinitForRepay(Connection myqldbConn, String officeId, Long subAmount)
            throws SQLException {

        // Missing arguments fail fast with a RuntimeException before any query runs.
        if (StringUtils.isNullOrEmpty(officeId)) {
            LOG.error(JSON.toJSONString(JsonResultFactory.error("门店信息必传")));
            throw new RuntimeException("门店信息必传");
        }
        if (subAmount == null) {
            LOG.error(JSON.toJSONString(JsonResultFactory.error("扣减额度信息必传")));
            throw new RuntimeException("扣减额度信息必传");
        }
        // The current user from the global context is stamped on the update together with the
        // current time.
        User currentUser = (User) Global.getContext("currentUser");
        String date = Global.getCurDateTime();

        //寄存上限信息
        GoodsDepositLimit goodsDepositLimit =
                DataBaseHelper.queryOne(myqldbConn, GoodsDepositLimit.class, "goodsDepositLimit.query", new Object[] { officeId });

        // If the office has no limit row or no maximum, nothing is checked or updated and no error
        // is raised.
        if (goodsDepositLimit != null && null != goodsDepositLimit.getMaxMoney()) {
            // A negative deposited total is treated as unreliable and rebuilt from the office's
            // detail sum. With max 5000 and a sum of 1200.6, deposited becomes 1201 and balance
            // becomes 3799.
            if (goodsDepositLimit.getHasDepositeMoney() < 0) {
                BigDecimal bigDecimal =
                        (BigDecimal) DataBaseHelper.queryOneColumn(myqldbConn, "goodsDepositLimit.selectAllByOfficeId", new Object[] { officeId });
                Long hasDepositeMoney = bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP).longValue();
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

            // A stored negative balance is treated as 0, so any positive subAmount then fails the
            // check below.
            if (goodsDepositLimit.getBanlanceMoney() < 0L) {
                goodsDepositLimit.setBanlanceMoney(0L);
            }

            // The deposited total is capped at the maximum, but the sufficiency check below uses
            // the balance. With deposited 900, max 1000 and subAmount 300, deposited is stored as
            // 1000 only if the balance covers 300.
            Long hasDepositeMoney = goodsDepositLimit.getHasDepositeMoney() + subAmount;

            if (hasDepositeMoney > goodsDepositLimit.getMaxMoney()) {
                hasDepositeMoney = goodsDepositLimit.getMaxMoney();
            }

            // The new balance is the old balance minus the amount, and it must not fall below 0.
            // Otherwise the whole deduction is refused before any update.
            Long banlanceMoney = goodsDepositLimit.getBanlanceMoney() - subAmount;

            if (banlanceMoney < 0) {
                // The message divides by 10000 for display, so a balance of 123456 shows as 12.35.
                throw new RuntimeException("门店寄存额度不足，当前剩余额度："
                        + new BigDecimal(goodsDepositLimit.getBanlanceMoney().longValue() / 10000.0)
                        .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
            }
            DataBaseHelper.update(myqldbConn, "goodsDepositLimit.update", hasDepositeMoney, banlanceMoney,
                    currentUser.getId(), date, officeId);
            LOG.info("扣减成功");
        }
    }

    /**
     *@Description 更新品牌(品类)寄存额度
     */
    public static void subGoodsDepositLimitByCode(Connection myqldbConn,
                                                  List<GoodsDepositLimitByCode> updateLimitByCode) {
        try {
            User currentUser = (User) Global.getContext("currentUser");
            String date = Global.getCurDateTime();
            // An empty or null list is logged and ignored rather than thrown.
            if (updateLimitByCode == null || updateLimitByCode.size() == 0) {
                LOG.error(JSON.toJSONString(JsonResultFactory.error("品类(品牌)扣减额度信息必传")));
                return;
            }
            for (GoodsDepositLimitByCode item : updateLimitByCode) {
                // The balance is recomputed as max minus deposited, floored at 0, whenever both
                // are set. This replaces the balance the callers wrote. With max 8000 and
                // deposited 6500 plus 2000 it becomes 0, not -500.
                if (null != item.getMaxMoney() && null != item.getHasDepositeMoney()) {
                    Long banlanceMoney = item.getMaxMoney() - item.getHasDepositeMoney();
                    if (banlanceMoney < 0) {
                        banlanceMoney = 0L;
                    }
                    item.setBanlanceMoney(banlanceMoney);
                }
                DataBaseHelper.update(myqldbConn, "goodsDepositLimitByCode.update", item.getHasDepositeMoney(),
                        item.getBanlanceMoney(), currentUser.getId(), date, item.getId());
            }
            LOG.info("品牌(品类)寄存额度扣减成功");
        } catch (Exception e) {
            LOG.error("扣减品牌(品类)寄存额度失败", e);
        }
    }


    /**
     *@Description 在线支付时 按品牌品类统计并扣减寄存额度
     */
    public static void updateOnlineDepositLimitDetail(Connection mySqlConn, String officeId, String salesNo) {
        // This method opens its own H2 connection and closes it in finally. Every exception is
        // caught and logged, so a failed limit update never interrupts the online payment.
        Connection connH2DB = null;
        try {
            //读取本地数据库品牌品类信息
            connH2DB = DataBaseHelper.getLocalH2DBConn();
            //查询出本行数据所有的寄存信息
            List<GoodsSalesDepositDetail> goodsSalesDepositDetailList = DataBaseHelper.queryAll(mySqlConn,
                    GoodsSalesDepositDetail.class, "DepositGoodsalesDetails.query", new Object[] { salesNo });
            //查询品牌品类寄存信息
            List<GoodsDepositLimitByCode> goodsDepositLimitByCodeList = DataBaseHelper.queryAll(mySqlConn,
                    GoodsDepositLimitByCode.class, "goodsDepositLimitByCode.query", new Object[] { officeId });

            List<GoodsDepositLimitByCode> limitByKinds = new ArrayList<GoodsDepositLimitByCode>();
            List<GoodsDepositLimitByCode> limitByBrands = new ArrayList<GoodsDepositLimitByCode>();
            String kindCodeStr = null;
            int kindCodeLength = 0;
            if (goodsDepositLimitByCodeList != null && goodsDepositLimitByCodeList.size() != 0) {
                for (GoodsDepositLimitByCode item : goodsDepositLimitByCodeList) {
                    // Type "1" marks a brand limit, and every other type, including null, is
                    // treated as a kind limit.
                    if ("1".equals(item.getType())) {
                        limitByBrands.add(item);
                    } else {
                        limitByKinds.add(item);
                    }
                }
            }
            Map<String, Long> brandLimitMap = new HashMap<String, Long>();
            Map<String, Long> kindLimitMap = new HashMap<String, Long>();

            //读取后台限制寄存品类的级数
            SysParam param = DataBaseHelper.queryOne(mySqlConn, SysParam.class, "sysParamItemValue.query",
                    new Object[] { "pos.depositKindLimit.level" });
            kindCodeStr = param.getItemValue();
            // An empty or missing setting defaults to level 1, which keeps a 2-character kind
            // prefix.
            kindCodeStr = StringUtils.isNullOrEmpty(kindCodeStr) ? "1" : kindCodeStr;
            // The level is read as a number of two-character segments. Level "2" keeps the first 4
            // characters, so "010203" becomes "0102". A non-numeric value throws
            // NumberFormatException.
            kindCodeLength = Integer.parseInt(kindCodeStr) * 2;
            List<GoodsDepositLimitByCode> updateLimitByCode = new ArrayList<GoodsDepositLimitByCode>();

            //遍历每行数据 统计品牌品类金额
            for (GoodsSalesDepositDetail goodsItem : goodsSalesDepositDetailList) {
                //如果单价大于等于0 需要统计
                if (goodsItem.getDealPrice() >= 0) {
                    // Only lines with a non-negative deal price are counted, and zero-price lines
                    // add 0. A line of 3 at 1500 contributes 4500 to both its brand and its kind.
                    long currentMoney = goodsItem.getSalesNumber() * goodsItem.getDealPrice();
                    String brandCode = null;
                    //判断商品品牌条码信息 如果商品品牌code为空 取本地查询 如果为空 抛异常
                    if (StringUtils.isNullOrEmpty(goodsItem.getBrandCode())) {
                        GoodsBrand brandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandCode.query",
                                new Object[] { goodsItem.getGoodsId() });
                        if (null == brandInfo) {
                            throw new Exception("未找到商品的品牌信息");
                        } else {
                            brandCode = brandInfo.getCode();
                        }
                    } else {
                        brandCode = goodsItem.getBrandCode();
                    }
                    //如果品牌统计信息中存在 取出累加
                    if (brandLimitMap.get(brandCode) != null) {
                        long beforeMoney = brandLimitMap.get(brandCode);
                        brandLimitMap.put(brandCode, currentMoney + beforeMoney);
                    } else {
                        //没有存在就新建
                        brandLimitMap.put(brandCode, currentMoney);
                    }
                    String kindCode = null;
                    //判断商品品类条码信息 如果商品品类code为空 取本地查询 如果为空 抛异常
                    if (StringUtils.isNullOrEmpty(goodsItem.getKindCode())) {
                        GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindCode.query",
                                new Object[] { goodsItem.getGoodsId() });
                        if (null == KindInfo) {
                            throw new Exception("未找到商品的品类信息");
                        } else {
                            kindCode = KindInfo.getCode();
                        }
                    } else {
                        kindCode = goodsItem.getKindCode();
                    }
                    //根据设置品类的级别 从而截取 然后累加统计
                    if (kindCode.length() >= kindCodeLength) {
                        kindCode = kindCode.substring(0, kindCodeLength);
                        if (kindLimitMap.get(kindCode) != null) {
                            long beforeMoney = kindLimitMap.get(kindCode);
                            kindLimitMap.put(kindCode, currentMoney + beforeMoney);
                        } else {
                            kindLimitMap.put(kindCode, currentMoney);
                        }
                    }
                }

            }
            //提交事务
            connH2DB.commit();
            //判断寄存品牌不为空 则让品牌品类中对应code 减寄存金额信息 放入修改集合中
            if (limitByBrands != null && limitByBrands.size() != 0) {
                for (GoodsDepositLimitByCode item : limitByBrands) {
                    for (Map.Entry<String, Long> entry : brandLimitMap.entrySet()) {
                        // Only brands that have both a limit row and sold goods produce an update.
                        // A new object is filled so the queried limit row keeps its original
                        // figures.
                        if (item.getLimitCode().equals(entry.getKey())) {
                            long banlanceMoney = item.getBanlanceMoney();
                            long hasDepositMoney = item.getHasDepositeMoney();
                            long currentMoney = entry.getValue();
                            GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
                            BeanUtils.copyProperties(tempItem, item);
                            // The balance may go negative here, because this path never rejects an
                            // overrun.
                            tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
                            tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
                            updateLimitByCode.add(tempItem);
                        }
                    }
                }
            }
            //判断寄存品类不为空 则让品牌品类中对应code 减寄存金额信息 放入修改集合中
            if (limitByKinds != null && limitByKinds.size() != 0) {
                for (GoodsDepositLimitByCode item : limitByKinds) {
                    for (Map.Entry<String, Long> entry : kindLimitMap.entrySet()) {
                        if (item.getLimitCode().equals(entry.getKey())) {
                            long banlanceMoney = item.getBanlanceMoney();
                            long hasDepositMoney = item.getHasDepositeMoney();
                            long currentMoney = entry.getValue();
                            GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
                            BeanUtils.copyProperties(tempItem, item);
                            tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
                            tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
                            updateLimitByCode.add(tempItem);
                        }
                    }
                }
            }
            //如果修改集合不为空且长度不为0 则 进行扣减数量
            if (updateLimitByCode != null && updateLimitByCode.size() != 0) {
                subGoodsDepositLimitByCode(mySqlConn, updateLimitByCode);
            }
        } catch (Exception e) {
            LOG.error("在线支付时 扣减品牌(品类)寄存额度失败", e);
        } finally {
            try {
                DbUtils.close(connH2DB);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }

    /**
     *@Description 按品牌品类统计并扣减寄存额度 超出限额时抛出异常
     */
    public static void updateOnlineDepositLimitDetailForRepay(Connection mySqlConn, String officeId, String salesNo,
                                                              Connection connH2DB) throws Exception {

        //查询出本行数据所有的寄存信息
        List<GoodsSalesDepositDetail> goodsSalesDepositDetailList = DataBaseHelper.queryAll(mySqlConn,
                GoodsSalesDepositDetail.class, "DepositGoodsalesDetails.query", new Object[] { salesNo });
        //查询品牌品类寄存信息
        List<GoodsDepositLimitByCode> goodsDepositLimitByCodeList = DataBaseHelper.queryAll(mySqlConn,
                GoodsDepositLimitByCode.class, "goodsDepositLimitByCode.query", new Object[] { officeId });

        List<GoodsDepositLimitByCode> limitByKinds = new ArrayList<GoodsDepositLimitByCode>();
        List<GoodsDepositLimitByCode> limitByBrands = new ArrayList<GoodsDepositLimitByCode>();
        String kindCodeStr = null;
        int kindCodeLength = 0;
        if (goodsDepositLimitByCodeList != null && goodsDepositLimitByCodeList.size() != 0) {
            for (GoodsDepositLimitByCode item : goodsDepositLimitByCodeList) {
                if ("1".equals(item.getType())) {
                    limitByBrands.add(item);
                } else {
                    limitByKinds.add(item);
                }
            }
        }
        Map<String, Long> brandLimitMap = new HashMap<String, Long>();
        Map<String, Long> kindLimitMap = new HashMap<String, Long>();

        //读取后台限制寄存品类的级数
        SysParam param = DataBaseHelper.queryOne(mySqlConn, SysParam.class, "sysParamItemValue.query",
                new Object[] { "pos.depositKindLimit.level" });
        kindCodeStr = param.getItemValue();
        kindCodeStr = StringUtils.isNullOrEmpty(kindCodeStr) ? "1" : kindCodeStr;
        kindCodeLength = Integer.parseInt(kindCodeStr) * 2;
        List<GoodsDepositLimitByCode> updateLimitByCode = new ArrayList<GoodsDepositLimitByCode>();

        //遍历每行数据 统计品牌品类金额
        for (GoodsSalesDepositDetail goodsItem : goodsSalesDepositDetailList) {
            //如果单价大于等于0 需要统计
            if (goodsItem.getDealPrice() >= 0) {
                long currentMoney = goodsItem.getSalesNumber() * goodsItem.getDealPrice();
                String brandCode = null;
                //判断商品品牌条码信息 如果商品品牌code为空 取本地查询 如果为空 抛异常
                if (StringUtils.isNullOrEmpty(goodsItem.getBrandCode())) {
                    GoodsBrand brandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandCode.query",
                            new Object[] { goodsItem.getGoodsId() });
                    if (null == brandInfo) {
                        throw new Exception("未找到商品的品牌信息");
                    } else {
                        brandCode = brandInfo.getCode();
                    }
                } else {
                    brandCode = goodsItem.getBrandCode();
                }
                //如果品牌统计信息中存在 取出累加
                if (brandLimitMap.get(brandCode) != null) {
                    long beforeMoney = brandLimitMap.get(brandCode);
                    brandLimitMap.put(brandCode, currentMoney + beforeMoney);
                } else {
                    //没有存在就新建
                    brandLimitMap.put(brandCode, currentMoney);
                }
                String kindCode = null;
                //判断商品品类条码信息 如果商品品类code为空 取本地查询 如果为空 抛异常
                if (StringUtils.isNullOrEmpty(goodsItem.getKindCode())) {

                    GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindCode.query",
                            new Object[] { goodsItem.getGoodsId() });
                    if (null == KindInfo) {
                        throw new Exception("未找到商品的品类信息");
                    } else {
                        kindCode = KindInfo.getCode();
                    }
                } else {
                    kindCode = goodsItem.getKindCode();
                }
                //根据设置品类的级别 从而截取 然后累加统计
                if (kindCode.length() >= kindCodeLength) {
                    kindCode = kindCode.substring(0, kindCodeLength);
                    if (kindLimitMap.get(kindCode) != null) {
                        long beforeMoney = kindLimitMap.get(kindCode);
                        kindLimitMap.put(kindCode, currentMoney + beforeMoney);
                    } else {
                        kindLimitMap.put(kindCode, currentMoney);
                    }
                }
            }

        }
        //判断寄存品牌不为空 则让品牌品类中对应code 减寄存金额信息 放入修改集合中
        if (limitByBrands != null && limitByBrands.size() != 0) {
            for (GoodsDepositLimitByCode item : limitByBrands) {
                for (Map.Entry<String, Long> entry : brandLimitMap.entrySet()) {
                    if (item.getLimitCode().equals(entry.getKey())) {
                        long banlanceMoney = item.getBanlanceMoney();
                        long hasDepositMoney = item.getHasDepositeMoney();
                        long currentMoney = entry.getValue();
                        //商品品牌寄存最大额度为0 则不允许 寄存
                        if (null != item.getMaxMoney() && item.getMaxMoney() == 0) {
                            GoodsBrand BrandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandInfoByCode.query",
                                    new Object[] { item.getLimitCode() });
                            throw new RuntimeException(BrandInfo.getBrandName() + "品牌 的寄存最大限额为0，不支持寄存");
                        }
                        //判断如果寄存超过最大额度 则抛出异常
                        if (currentMoney - banlanceMoney > 100) {
                            GoodsBrand BrandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandInfoByCode.query",
                                    new Object[] { item.getLimitCode() });
                            throw new RuntimeException("已超出 " + BrandInfo.getBrandName() + "品牌 的寄存最大限额，剩余可寄存金额为:"
                                    + new BigDecimal(banlanceMoney).divide(new BigDecimal(Global.getMoneyScale()))
                                    .setScale(2, BigDecimal.ROUND_HALF_UP) + "元");
                        }
                        GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
                        BeanUtils.copyProperties(tempItem, item);
                        tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
                        tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
                        updateLimitByCode.add(tempItem);
                    }
                }
            }
        }
        //判断寄存品类不为空 则让品牌品类中对应code 减寄存金额信息 放入修改集合中
        if (limitByKinds != null && limitByKinds.size() != 0) {
            for (GoodsDepositLimitByCode item : limitByKinds) {
                for (Map.Entry<String, Long> entry : kindLimitMap.entrySet()) {
                    if (item.getLimitCode().equals(entry.getKey())) {
                        long banlanceMoney = item.getBanlanceMoney();
                        long hasDepositMoney = item.getHasDepositeMoney();
                        long currentMoney = entry.getValue();
                        //商品品类寄存最大额度为0 则不允许 寄存
                        if (null != item.getMaxMoney() && item.getMaxMoney() == 0) {
                            GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindInfoByCode.query",
                                    new Object[] { item.getLimitCode() });
                            throw new RuntimeException(KindInfo.getKindName() + "品类 的寄存最大限额为0，不支持寄存");
                        }
                        //判断如果寄存超过最大额度 则抛出异常
                        if (currentMoney - banlanceMoney > 100) {
                            GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindInfoByCode.query",
                                    new Object[] { item.getLimitCode() });
                            throw new RuntimeException("已超出 " + KindInfo.getKindName() + "品类 的寄存最大限额，剩余可寄存金额为:"
                                    + new BigDecimal(banlanceMoney).divide(new BigDecimal(Global.getMoneyScale()))
                                    .setScale(2, BigDecimal.ROUND_HALF_UP) + "元");
                        }
                        GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
                        BeanUtils.copyProperties(tempItem, item);
                        tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
                        tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
                        updateLimitByCode.add(tempItem);
                    }
                }
            }
        }
        //如果修改集合不为空且长度不为0 则 进行扣减数量

        if (updateLimitByCode != null && updateLimitByCode.size() != 0) {
            // Every limit is checked before this single update call, so one rejected brand or kind
            // means no limit row is changed by this method.
            subGoodsDepositLimitByCode(mySqlConn, updateLimitByCode);
        }

    }


}
