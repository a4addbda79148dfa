package com.belbelio.pos.goods;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.pos.deposit.DepositSalesUtils;
import com.belbelio.pos.deposit.GoodsDepositLimit;
import com.belbelio.pos.deposit.GoodsDepositLimitByCode;
import com.belbelio.pos.deposit.GoodsSalesDepositDetail;
import com.belbelio.pos.exception.ArmException;
import com.belbelio.pos.exchange.pojo.CheckExchangeSalesPojo;
import com.belbelio.pos.login.User;
import com.belbelio.pos.promotion.GoodsBrand;
import com.belbelio.pos.promotion.GoodsDetailValue;
import com.belbelio.pos.promotion.GoodsKind;
import com.belbelio.pos.service.SysParam;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 第三方平台商品工具
 */
public class ThirdPlatformGroupUtils {

    /**
     * One goods line with its prices and quantity. Prices are Long amounts in minor units: the
     * messages divide them by the money scale to show yuan.
     */
    private static class GoodsWithPrice {
        /**
         * 商品详细信息
         */
        protected GoodsDetailValue goodsDetailValue;
        /**
         * 展示的折扣
         */
        protected Long disValue;
        /**
         * 销售价
         */
        protected Long salesPrice;
        /**
         * 支付价
         */
        protected Long payPrice;
        /**
         * 成交价
         */
        protected Long dealPrice;

        //销售数量
        protected Long salesNumber;

        //货号
        protected String goodsId;
    }

    /**
     * 校验寄存限额
     *
     * @param mySqlConn     mySql链接
     * @param connH2DB      H2链接
     * @param withPriceList 商品详情和价格列表
     * @param depositType   寄存类型
     * @param depositMap    寄存商品及寄存数量
     * @param count         数量倍数
     * @param isChecked     是否校验（true表示校验）,仅仅用来控制部分错误是否抛出
     * @return 寄存金额, 更新限额信息
     * @throws Exception 执行异常
     */
    private static CheckExchangeSalesPojo checkedDeposit(Connection mySqlConn, Connection connH2DB, List<GoodsWithPrice> withPriceList, String depositType, Map<String, Integer> depositMap, Integer count, boolean isChecked) throws Exception {
        User currentUser = (User) Global.getContext("currentUser");
        //仅处理寄存类型1和2
        if (!"2".equals(depositType) && !"1".equals(depositType)) {
            // Callers get null for any deposit type other than "1" or "2".
            return null;
        }
        CheckExchangeSalesPojo salesPojo = new CheckExchangeSalesPojo();
        GoodsDepositLimit goodsDepositLimit = DataBaseHelper.queryOne(mySqlConn, GoodsDepositLimit.class, "goodsDepositLimit.query", new Object[]{currentUser.getOfficeId()});
        List<GoodsDepositLimitByCode> goodsDepositLimitByCodeList = DataBaseHelper.queryAll(mySqlConn, GoodsDepositLimitByCode.class, "goodsDepositLimitByCode.query", new Object[]{currentUser.getOfficeId()});
        //品类和品牌分类
        List<GoodsDepositLimitByCode> limitByKinds = new ArrayList<>();
        List<GoodsDepositLimitByCode> limitByBrands = new ArrayList<>();
        //品类编码需要寄存的长度
        int kindCodeLength = 0;

        if (CommonUtils.isNotEmptyForList(goodsDepositLimitByCodeList)) {
            for (GoodsDepositLimitByCode item : goodsDepositLimitByCodeList) {
                // Type "1" is a brand limit. Every other type, null included, is treated as a kind
                // limit.
                if ("1".equals(item.getType())) {
                    limitByBrands.add(item);
                } else {
                    limitByKinds.add(item);
                }
            }
        }
        boolean checkDepositLimit = false;//是否校验寄存限额
        //门店寄存限额校验
        if (goodsDepositLimit != null && null != goodsDepositLimit.getMaxMoney()) {
            checkDepositLimit = true;
            //最大限额为0 并且需要校验错误
            if (goodsDepositLimit.getMaxMoney() == 0L && isChecked) {
                throw new ArmException("门店寄存最大限额为0，不支持寄存");
            }
            //已寄存金额<0, 从寄存明细统计一次
            if (goodsDepositLimit.getHasDepositeMoney() < 0L) {
                BigDecimal bigDecimal = (BigDecimal) DataBaseHelper.queryOneColumn(mySqlConn, "goodsDepositLimit.selectAllByOfficeId", new Object[]{currentUser.getOfficeId()});
                Long hasDepositeMoney = bigDecimal.setScale(0, RoundingMode.HALF_UP).longValue();
                if (hasDepositeMoney < 0L) {
                    hasDepositeMoney = 0L;
                }
                goodsDepositLimit.setHasDepositeMoney(hasDepositeMoney);
                Long banlanceMoney = goodsDepositLimit.getMaxMoney() - hasDepositeMoney;
                if (banlanceMoney < 0) {
                    banlanceMoney = 0L;
                }
                goodsDepositLimit.setBanlanceMoney(banlanceMoney);
            }
            //余额<0时, 置为0
            if (goodsDepositLimit.getBanlanceMoney() < 0L) {
                goodsDepositLimit.setBanlanceMoney(0L);
            }
        }
        // This stays 0 unless a store limit with a max money is configured, because the sum below
        // only runs when checkDepositLimit is set.
        Long depositAmount = 0L;
        List<GoodsWithPrice> goodsWithPriceList = new ArrayList<>();
        // Each entry is copied so that the salesNumber overwrite further down never touches the
        // caller's objects. goodsDetailValue is still shared.
        for (GoodsWithPrice goodsWithPrice : withPriceList) {
            GoodsWithPrice withPrice = new GoodsWithPrice();
            withPrice.disValue = goodsWithPrice.disValue;
            withPrice.salesPrice = goodsWithPrice.salesPrice;
            withPrice.payPrice = goodsWithPrice.payPrice;
            withPrice.dealPrice = goodsWithPrice.dealPrice;
            withPrice.salesNumber = goodsWithPrice.salesNumber;
            withPrice.goodsId = goodsWithPrice.goodsId;
            withPrice.goodsDetailValue = goodsWithPrice.goodsDetailValue;
            goodsWithPriceList.add(withPrice);
            //后续还需要对预存品类校验

            if (checkDepositLimit && depositMap.containsKey(goodsWithPrice.goodsId)) {
                long salesNumber = depositMap.get(goodsWithPrice.goodsId).longValue();
                //成交价为负不计入
                if (goodsWithPrice.dealPrice >= 0L) {
                    depositAmount = depositAmount + (salesNumber * goodsWithPrice.dealPrice);
                }
                //超过100分时，就抛出超额异常
                if ((depositAmount - goodsDepositLimit.getBanlanceMoney()) > 100L && isChecked) {
                    throw new ArmException("已超出门店寄存最大限额，剩余可寄存金额为:" + new BigDecimal(goodsDepositLimit.getBanlanceMoney()).divide(new BigDecimal(Global.getMoneyScale()), 2, RoundingMode.HALF_UP) + "元");
                }
            }
        }

        //寄存品牌和品类限额
        Map<String, Long> brandLimitMap = new HashMap<>();
        Map<String, Long> kindLimitMap = new HashMap<>();

        //首先查询出品类编码默认的限制长度, 需要寄存的品类编码长度为长度*2
        SysParam param = DataBaseHelper.queryOne(mySqlConn, SysParam.class, "sysParamItemValue.query", new Object[]{"pos.depositKindLimit.level"});
        String kindCodeStr = param.getItemValue();
        kindCodeStr = StringUtils.isBlank(kindCodeStr) ? "1" : kindCodeStr;
        // The configured level is doubled to get the prefix length of the kind code. Level 2 keeps
        // 4 characters, and a blank value counts as level 1, which keeps 2.
        kindCodeLength = Integer.parseInt(kindCodeStr) * 2;


        //需要更新的品牌品类限额
        List<GoodsDepositLimitByCode> updateLimitByCode = new ArrayList<>();
        //根据商品编码, 查询所有的品牌品类, 减少sql查询
        String goodsIds = depositMap.keySet().stream().map(id -> id.replace("'", "''")).collect(Collectors.joining("','", "'", "'"));
        String sql = DataBaseHelper.getSql("goodsBrand.queryByGoodsIds");
        sql = sql.replace("{0}", goodsIds);
        List<GoodsBrand> goodsBrandList = DataBaseHelper.queryAll(connH2DB, GoodsBrand.class, sql, new Object[]{});
        sql = DataBaseHelper.getSql("goodsKind.queryByGoodsIds");
        sql = sql.replace("{0}", goodsIds);
        List<GoodsKind> goodsKindList = DataBaseHelper.queryAll(connH2DB, GoodsKind.class, sql, new Object[]{});

        List<GoodsSalesDepositDetail> salesGoodsList = new ArrayList<>();
        for (GoodsWithPrice goodsItem : goodsWithPriceList) {
            //不适用的商品不校验
            if (!depositMap.containsKey(goodsItem.goodsId)) {
                continue;
            }

            goodsItem.dealPrice = goodsItem.dealPrice;
            GoodsDetailValue detailValue = goodsItem.goodsDetailValue;

            GoodsSalesDepositDetail depositDetail = new GoodsSalesDepositDetail();
            // The sales count is multiplied by count for the medium-unit check, while
            // depositingNumber keeps the single quantity. This has to happen before the overwrite
            // below.
            depositDetail.setSalesNumber(goodsItem.salesNumber * count);
            depositDetail.setDepositingNumber(goodsItem.salesNumber);
            depositDetail.setGoodsId(goodsItem.goodsId);
            salesGoodsList.add(depositDetail);

            //以寄存数量计算寄存金额
            goodsItem.salesNumber = depositMap.get(goodsItem.goodsId).longValue();
            //成交价为负不计入
            if (goodsItem.dealPrice >= 0L) {
                //寄存品牌和品类限额
                //当前商品的寄存金额
                long currentMoney = goodsItem.salesNumber * goodsItem.dealPrice;
                GoodsBrand goodsBrand = goodsBrandList.stream().filter(it -> goodsItem.goodsId.equals(it.getGoodsId())).findFirst().orElse(null);
                if (null == goodsBrand) {
                    throw new ArmException("未找到商品的品牌信息");
                }
                String brandCode = goodsBrand.getCode();
                if (brandLimitMap.containsKey(brandCode)) {
                    long money = brandLimitMap.get(brandCode) + currentMoney;
                    brandLimitMap.put(brandCode, money);
                } else {
                    brandLimitMap.put(brandCode, currentMoney);
                }
                GoodsKind goodsKind = goodsKindList.stream().filter(it -> goodsItem.goodsId.equals(it.getGoodsId())).findFirst().orElse(null);
                if (null == goodsKind) {
                    throw new ArmException("未找到商品的品类信息");
                }
                String kindCode = goodsKind.getCode();
                // A kind code shorter than the prefix length is not counted in any kind limit. It
                // is still tested against the forbidden prefixes below.
                if (kindCode.length() >= kindCodeLength) {
                    kindCode = kindCode.substring(0, kindCodeLength);

                    if (kindLimitMap.containsKey(kindCode)) {
                        long money = kindLimitMap.get(kindCode) + currentMoney;
                        kindLimitMap.put(kindCode, money);
                    } else {
                        kindLimitMap.put(kindCode, currentMoney);
                    }
                }

                //品类编码以配置中的禁止寄存品类开头时不支持寄存
                String limitByKind = Global.getPosProperties("pos.deposit.limitByKind", "");
                if (StringUtils.isNotBlank(limitByKind)) {
                    String[] kindCodeList = limitByKind.split(",");
                    for (String code : kindCodeList) {
                        // indexOf(code, 0) == 0 is a prefix test on the full kind code.
                        if (goodsKind.getCode().indexOf(code, 0) == 0 && isChecked) {
                            throw new ArmException(detailValue.getBarCode() + "(" + detailValue.getName() + ")不支持寄存");
                        }
                    }
                }
            }
        }
        if (isChecked) {
            // The medium-unit rule is checked only when isChecked is true. A non-blank message is
            // rejected.
            String mediumUnitMultipleLimitInfo = DepositSalesUtils.mediumUnitMultipleLimit(salesGoodsList, depositType, null);
            if (StringUtils.isNotBlank(mediumUnitMultipleLimitInfo)) {
                throw new ArmException(mediumUnitMultipleLimitInfo);
            }
        }

        // Brand and kind limits are applied only to codes that received money from this sale.
        if (CommonUtils.isNotEmptyForList(limitByBrands)) {
            for (GoodsDepositLimitByCode item : limitByBrands) {
                //品牌限额
                if (!brandLimitMap.containsKey(item.getLimitCode())) {
                    continue;
                }
                long banlanceMoney = item.getBanlanceMoney();
                long hasDepositMoney = item.getHasDepositeMoney();

                long currentMoney = brandLimitMap.get(item.getLimitCode());

                GoodsBrand goodsBrand = goodsBrandList.stream().filter(it -> item.getLimitCode().equals(it.getCode())).findFirst().orElse(null);
                if (null == goodsBrand) {
                    throw new ArmException("未找到商品的品牌信息.");
                }
                //最大限额为0 并且需要校验错误
                if (null != item.getMaxMoney() && item.getMaxMoney() == 0L && isChecked) {
                    throw new ArmException(goodsBrand.getBrandName() + "品牌 的寄存最大限额为0，不支持寄存");
                }
                if (currentMoney - banlanceMoney > 100L && isChecked) {
                    throw new ArmException("已超出 " + goodsBrand.getBrandName() + "品牌 的寄存最大限额，剩余可寄存金额为:" + new BigDecimal(banlanceMoney).divide(new BigDecimal(Global.getMoneyScale()), 2, RoundingMode.HALF_UP) + "元");
                }
                //更新一下寄存品牌
                GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
                BeanUtils.copyProperties(tempItem, item);
                // The stored balance is reduced by the full amount. It can go negative when the
                // 100-unit tolerance is used or when isChecked is false.
                tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
                tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
                updateLimitByCode.add(tempItem);
            }
        }

        if (CommonUtils.isNotEmptyForList(limitByKinds)) {
            for (GoodsDepositLimitByCode item : limitByKinds) {
                //品类限额
                if (!kindLimitMap.containsKey(item.getLimitCode())) {
                    continue;
                }
                long banlanceMoney = item.getBanlanceMoney();
                long hasDepositMoney = item.getHasDepositeMoney();

                long currentMoney = kindLimitMap.get(item.getLimitCode());

                // The kind name for the message comes from the first goods kind whose code starts
                // with the limit code.
                GoodsKind goodsKind = goodsKindList.stream().filter(it -> it.getCode().startsWith(item.getLimitCode())).findFirst().orElse(null);
                if (null == goodsKind) {
                    throw new ArmException("未找到商品的品类信息.");
                }
                //最大限额为0 并且需要校验错误
                if (null != item.getMaxMoney() && item.getMaxMoney() == 0L && isChecked) {
                    throw new ArmException(goodsKind.getKindName() + "品类 的寄存最大限额为0，不支持寄存");
                }
                if (currentMoney - banlanceMoney > 100L && isChecked) {
                    throw new ArmException("已超出 " + goodsKind.getKindName() + "品类 的寄存最大限额，剩余可寄存金额为:" + new BigDecimal(banlanceMoney).divide(new BigDecimal(Global.getMoneyScale()), 2, RoundingMode.HALF_UP) + "元");
                }
                //更新一下寄存品类
                GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
                BeanUtils.copyProperties(tempItem, item);
                tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
                tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
                updateLimitByCode.add(tempItem);
            }
        }

        // The store limit is returned with any recalculated values, but depositAmount has not been
        // subtracted from it here.
        salesPojo.setGoodsDepositLimit(goodsDepositLimit);
        salesPojo.setUpdateLimitByCode(updateLimitByCode);
        salesPojo.setDepositAmount(depositAmount);
        return salesPojo;
    }
}
