/*
 * Handles brand coupons for a POS sale. It asks a remote coupon service which coupons apply to the
 * current cart and how each coupon's discount is spread over the lines. It freezes the chosen
 * coupons once the sale is paid, unfreezes them when payment is cancelled, and writes negated
 * copies of the coupon records when a sale is returned. Sales, lines and pay rows are read from a
 * local H2 database first, with MySQL used when H2 returns nothing, while coupon-use and share
 * records are read from and written to MySQL. Every remote call goes through
 * HttpClientUtils.postMethod and fails unless its return code is "0000". Methods given a sales
 * number manage their own connections; those given connections leave rollback and closing to the
 * caller.
 */
package com.belbelio.pos.sales;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.belbelio.common.config.Global;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.exception.ArmException;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.goods.GoodsSales;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.goods.GoodsSalesPay;
import com.belbelio.pos.goods.entity.GoodsSalesUseBrandCoupon;
import com.belbelio.pos.goods.entity.GoodsSalesUseBrandCouponShare;
import com.belbelio.pos.goods.enums.CouponTypeEnum;
import com.belbelio.pos.login.User;
import com.belbelio.pos.sales.dto.AllocationDetailDto;
import com.belbelio.pos.sales.dto.BrandCouponAvailableDto;
import com.belbelio.pos.sales.dto.BrandCouponDto;
import com.belbelio.pos.sales.dto.BrandCouponParamDto;
import com.belbelio.pos.sales.dto.BrandCouponRuleDto;
import com.belbelio.pos.sales.vo.BrandCouponGoodsVo;
import com.belbelio.pos.sales.vo.BrandCouponVo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * 品牌券处理类.
 */
public class BrandCouponController {
    private static Logger LOG = LogManager.getLogger(BrandCouponController.class);

    /**
     * 查询品牌券
     *
     * @param paramsJson         查询的参数
     * @param salesInfoJson      单据信息
     * @param salesGoodsListJson 单据明细
     * @return JSON
     */
    public static String queryAllocateShoppingCoupons(String paramsJson, String salesInfoJson, String
            salesGoodsListJson) {
        // All three inputs are required, and a null or empty one returns an error result at once
        // without a remote call; the caller always receives JSON, because exceptions below are
        // turned into error results too.
        if (StringUtils.isNullOrEmpty(paramsJson)) {
            return JSON.toJSONString(JsonResultFactory.error("参数不能为空！"));
        }
        // 无商品不查询。
        if (StringUtils.isNullOrEmpty(salesInfoJson)) {
            return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
        }
        if (StringUtils.isNullOrEmpty(salesGoodsListJson)) {
            return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
        }
        try {
            // The operator comes from the shared Global context under "currentUser" and supplies
            // shop code and shop id; without one, the request build fails and the generic "查询失败！"
            // error is returned.
            User currentUser = (User) Global.getContext("currentUser");
            BrandCouponParamDto params = JSON.parseObject(paramsJson, BrandCouponParamDto.class);
            // These checks throw ArmException instead of returning, so their messages reach the
            // caller unchanged through the ArmException handler at the end.
            if (StringUtils.isNullOrEmpty(params.getBrandType())) {
                throw new ArmException("品牌类型不能为空");
            }
            if (StringUtils.isNullOrEmpty(params.getMemberId())) {
                throw new ArmException("会员不能为空");
            }
            List<GoodsSalesDetail> salesGoodsList = JSON.parseArray(salesGoodsListJson, GoodsSalesDetail.class);
            BrandCouponVo couponVo = new BrandCouponVo();
            couponVo.setApplyPlace("14");
            couponVo.setMemberCode(params.getMemberId());
            couponVo.setShopCode(currentUser.getShopCode());
            couponVo.setShopId(currentUser.getShopId());
            couponVo.setTerminalType("20");
            couponVo.setBrandType(params.getBrandType());
            List<BrandCouponGoodsVo> goodsList = new ArrayList<>();
            couponVo.setGoodsList(goodsList);
            //存储每款商品被分摊的金额
            Map<String, Long> goodsMoneyShare = new HashMap<>();
            // 按金额从大到小排序
            salesGoodsList.sort(((Comparator<GoodsSalesDetail>) (o1, o2) -> Math.toIntExact((o1.getDealPrice() * o1
                    .getSalesNumber()) - (o2.getDealPrice() * o2.getSalesNumber()))).reversed());
            long shareMoney = 0;
            // Because of the descending sort above, the largest lines by deal price times quantity
            // are visited first and are the ones that absorb params.gainsLoss.
            for (GoodsSalesDetail detail : salesGoodsList) {
                // Lines with a negative deal price are left out of the request and get no
                // goodsMoneyShare entry, so any allocation later returned for them counts against
                // a share of 0.
                if (detail.getDealPrice() < 0) {
                    continue;
                }
                // The amount offered for coupons is the line total minus discounts already shared
                // from promotions and tickets, with null counting as 0; e.g. deal price 1500,
                // quantity 2, promotion share 200 and no ticket share gives 2800.
                long money = (detail.getDealPrice() * detail.getSalesNumber()) - Optional.ofNullable(detail
                        .getSharePromMoney()).orElse(0L) - Optional.ofNullable(detail.getShareTicketMoney()).orElse(0L);
                if (money <= 0) {
                    continue;
                }
                //多价差处理
                if (params.getGainsLoss() != null && params.getGainsLoss() != 0) {
                    if ((money + params.getGainsLoss()) > 0) {
                        money = money + params.getGainsLoss();
                        params.setGainsLoss(0L);
                    } else {
                        params.setGainsLoss(params.getGainsLoss() + money);
                        money = 0L;
                    }
                }
                // 金额不超过10就不处理
                if (money <= 10) {
                    continue;
                }
                shareMoney += money;
                BrandCouponGoodsVo goodsVo = new BrandCouponGoodsVo();
                // goodsMoneyShare keeps the same amount as a number under the line's indexId,
                // which is also sent as identification; returned allocation details are matched
                // back to lines by that identification below.
                goodsVo.setGoodsActualAmountAfterDiscount(String.valueOf(money));
                goodsVo.setGoodsCode(detail.getBarCode());
                goodsVo.setGoodsCount(detail.getSalesNumber());
                goodsVo.setGoodsId(detail.getGoodsId());
                goodsVo.setGoodsPrice(detail.getSalesPrice());
                goodsVo.setGoodsType("1");
                goodsVo.setIdentification(detail.getIndexId());
                goodsVo.setIsGift("1");
                goodsMoneyShare.put(detail.getIndexId(), money);
                goodsList.add(goodsVo);
            }
            // 没有可分摊的商品就不查了。
            if (CommonUtils.isEmptyForList(goodsList)) {
                return JSON.toJSONString(JsonResultFactory.success(null));
            }
            String returnStr = HttpClientUtils.postMethod("/brandCoupon/queryAllocateShoppingCoupons", couponVo);
            BodyContext<BrandCouponDto> pkg = JSON.parseObject(returnStr, new TypeReference<BodyContext<BrandCouponDto>>() {
            });
            // Any return code other than "0000" is a failure, and the service's own message
            // becomes the error text shown to the caller.
            if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
                throw new ArmException(pkg.getPackageHead().getReturnMsg());
            }
            // The body is turned into BrandCouponDto by a serialise-and-parse round trip; a
            // missing body ends in success with a null list, the same shape as having no eligible
            // lines.
            BrandCouponDto couponDto = JSON.parseObject(JSON.toJSONString(pkg.getPackageBody()),
                    BrandCouponDto.class);
            if (null == couponDto) {
                return JSON.toJSONString(JsonResultFactory.success(null));
            }
            // 查询品牌券成功
            List<BrandCouponAvailableDto> availableList = new ArrayList<>();
            if (CommonUtils.isNotEmptyForList(couponDto.getAvailableList())) {
                // Sorting by end time puts coupons closest to expiry first; an end time not in
                // "yyyy-MM-dd HH:mm:ss" throws inside the comparator, which only logs an error and
                // lets the query go on.
                try {
                    // 优惠券排序。按从最接近过期的排入
                    couponDto.getAvailableList().sort(Comparator.comparing(o -> LocalDateTime.parse(o.getEndTime(),
                            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
                } catch (Exception e) {
                    LOG.error("查询品牌券，排序失败");
                }
                if (CommonUtils.isNotEmptyForList(couponDto.getAvailableList())) {
                    for (BrandCouponAvailableDto dto : couponDto.getAvailableList()) {
                        // A coupon without a rule gets no description but is still kept and
                        // processed below.
                        if (null == dto.getCouponRule()) {
                            continue;
                        }
                        BrandCouponRuleDto rule = dto.getCouponRule();
                        StringJoiner joiner = new StringJoiner("，");
                        // Money fields are in hundredths and are shown in yuan with two decimals,
                        // parts joined by a full-width comma; e.g. amountAt "10000" gives
                        // "满100.00元可用", while "0" or an empty value adds no threshold part.
                        if (!StringUtils.isNullOrEmpty(rule.getAmountAt()) && !"0".equals(rule.getAmountAt())) {
                            joiner.add("满".concat(new BigDecimal(rule.getAmountAt()).divide(new BigDecimal("100"),
                                    2, RoundingMode.HALF_DOWN).toString()).concat("元可用"));
                        }
                        // 2：直降
                        if ("2".equals(rule.getDiscountType())) {
                            joiner.add("直降".concat(new BigDecimal(rule.getDecreaseMoney().longValue()).divide(new BigDecimal("100"),
                                    2, RoundingMode.HALF_DOWN).toString()).concat("元"));
                        } else {
                            joiner.add("打".concat(new BigDecimal(rule.getDiscountRate().longValue()).divide(new BigDecimal("100"),
                                    2, RoundingMode.HALF_DOWN).toString()).concat("折"));
                            if (null != rule.getDiscountFee() && rule.getDiscountFee() > 0) {
                                joiner.add("最高折扣".concat(new BigDecimal(rule.getDiscountFee().longValue()).divide(new BigDecimal("100"),
                                        2, RoundingMode.HALF_DOWN).toString()).concat("元"));
                            }
                        }
                        dto.setDesc(joiner.toString());
                    }
                }
                // Every available coupon, described or not, goes through type naming, the amount
                // filter and reallocation before it is added to the result.
                for (BrandCouponAvailableDto availableDto : couponDto.getAvailableList()) {
                    // An unknown coupon type leaves couponTypeName unset.
                    CouponTypeEnum couponTypeEnum = CouponTypeEnum.getCouponTypeEnum(availableDto.getCouponType());
                    if (null != couponTypeEnum) {
                        // 设置类型名称
                        availableDto.setCouponTypeName(couponTypeEnum.getName());
                    }
                    // 过滤可抵扣金额为0的品牌券
                    if (availableDto.getCouponAmount() != null && availableDto.getCouponAmount() <= 0) {
                        LOG.error("过滤可抵扣金额为0的品牌券：{}", JSON.toJSONString(availableDto));
                        continue;
                    }
                    // 多价差重新计算处理。
                    if (CommonUtils.isNotEmptyForList(availableDto.getAllocationDetails())) {
                        boolean isReShare = false;
                        for (AllocationDetailDto dto : availableDto.getAllocationDetails()) {
                            // Goods code and name are filled in from the sales line whose indexId
                            // equals the allocation's identification; an allocation with no
                            // matching line keeps its own values.
                            salesGoodsList.stream().filter(it -> it.getIndexId().equals(dto.getIdentification()))
                                    .findFirst().ifPresent(it -> {
                                        dto.setGoodsCode(it.getGoodsCode());
                                        dto.setGoodsName(it.getGoodsName());
                                    });
                            // 分摊到的金额
                            long goodsShareMoney = Optional.ofNullable(goodsMoneyShare.get(dto.getIdentification())).orElse(0L);
                            dto.setGoodsShareMoney(goodsShareMoney);
                            dto.setGainsLoss(goodsShareMoney - dto.getAllocatedDiscountAmount());
                        }
                        // 金额从小到大排序
                        availableDto.getAllocationDetails().sort((o1, o2) -> Math.toIntExact((o1.getGainsLoss() - o2.getGainsLoss())));
                        long gainsLoss = 0;
                        // Over-allocated lines are capped at their sent amount and their excess
                        // summed into gainsLoss; later lines take the excess up to their headroom.
                        // Example: A sent 100, allocated 150 (headroom -50); B sent 300, allocated
                        // 200 (headroom 100). A becomes 100 with excess -50, B's sub is 50, so B
                        // becomes 250 and the total 350 is unchanged.
                        for (AllocationDetailDto dto : availableDto.getAllocationDetails()) {
                            if (dto.getGainsLoss() < 0) {
                                gainsLoss += dto.getGainsLoss();
                                dto.setAllocatedDiscountAmount(dto.getGoodsShareMoney());
                                isReShare = true;
                                continue;
                            }
                            if (gainsLoss >= 0) {
                                continue;
                            }
                            long sub = dto.getGainsLoss() + gainsLoss;
                            // When the line cannot take all of it, the line is raised to its full
                            // sent amount and the rest is carried on; e.g. B sent 220, allocated
                            // 200 gives sub -30, so B becomes 220, -30 remains, and with no
                            // further line the total falls to 320.
                            if (sub >= 0) {
                                dto.setAllocatedDiscountAmount(dto.getAllocatedDiscountAmount() - gainsLoss);
                                gainsLoss = 0;
                            } else {
                                dto.setAllocatedDiscountAmount(dto.getGoodsShareMoney());
                                gainsLoss = sub;
                            }
                        }
                        // 计算总共分摊的金额
                        Long sum = availableDto.getAllocationDetails().stream().map(AllocationDetailDto::getAllocatedDiscountAmount).reduce(Long::sum).orElse(null);
                        if (isReShare && null != sum && sum < availableDto.getCouponAmount()) {
                            availableDto.setCouponAmount(sum);
                            if (sum == 0) {
                                continue;
                            }
                        }
                        // Lines whose allocation ended at 0 or below are removed, so the caller
                        // sees only lines the coupon actually reduces.
                        List<AllocationDetailDto> list = availableDto.getAllocationDetails().stream().filter(it -> it.getAllocatedDiscountAmount() > 0).collect(Collectors.toList());
                        availableDto.setAllocationDetails(list);
                    }
                    availableList.add(availableDto);
                }
            }
            return JSON.toJSONString(JsonResultFactory.success(availableList));
        } catch (ArmException e) {
            LOG.error("查询品牌券失败：", e);
            return JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
        } catch (Exception e) {
            LOG.error("查询品牌券失败：", e);
            return JSON.toJSONString(JsonResultFactory.error("查询失败！"));
        }
    }


    /**
     * Freezes each brand-coupon payment of a sale using the coupon objects from the query step and
     * records the coupon use in MySQL. Returns true when there is nothing to do or all steps
     * succeed and false on any exception; it commits both connections itself on success but never
     * rolls back or closes them.
     */
    public static boolean couponFreeze(Connection connH2DB, Connection mySqlConn, String
            salesNo, String date, List<BrandCouponAvailableDto> brandCouponAvailableList) {
        try {
            if (CommonUtils.isEmptyForList(brandCouponAvailableList)) {
                return true;
            }
            // 查询支付数据
            List<GoodsSalesPay> payList = queryPayBySalesNoAndPayWay(salesNo, connH2DB, mySqlConn);
            // A sale with no pay rows in either database counts as success.
            if (payList.isEmpty()) {
                return true;
            }
            // Both lookups throw ArmException when the sale or its lines cannot be found, which
            // the catch turns into false.
            GoodsSales goodsSales = querySalesById(salesNo, connH2DB, mySqlConn);
            List<GoodsSalesDetail> detailList = querySalesDetailBySalesId(salesNo, connH2DB, mySqlConn);
            List<BrandCouponGoodsVo> goodsVoList = new ArrayList<>();
            // 明细分摊数据.
            List<AllocationDetailDto> detailDtoList = brandCouponAvailableList.stream().flatMap(it -> {
                if (CommonUtils.isNotEmptyForList(it.getAllocationDetails())) {
                    return it.getAllocationDetails().stream();
                }
                return null;
            }).filter(Objects::nonNull).collect(Collectors.toList());

            User currentUser = (User) Global.getContext("currentUser");
            // When any allocation exists, only sales lines with at least one allocation whose
            // detailId matches the line id are sent, each reduced by the sum of those allocations;
            // e.g. price 1000, quantity 3, allocations 200 and 100 give "2700". With no
            // allocations at all, every line is sent unreduced.
            for (GoodsSalesDetail detail : detailList) {
                BrandCouponGoodsVo goodsVo = new BrandCouponGoodsVo();
                Long shareMoney = 0L;
                if (CommonUtils.isNotEmptyForList(detailDtoList)) {
                    shareMoney = detailDtoList.stream().filter(it -> detail.getId().equals(it.getDetailId())).map(AllocationDetailDto::getAllocatedDiscountAmount).filter(Objects::nonNull).reduce(Long::sum).orElse(null);
                    if (null == shareMoney) {
                        continue;
                    }
                }
                // The amount starts from sales price times quantity, not from the deal price used
                // in the query step.
                goodsVo.setGoodsActualAmountAfterDiscount(String.valueOf(
                        detail.getSalesPrice() * detail.getSalesNumber() - shareMoney));
                goodsVo.setGoodsCode(detail.getBarCode());
                goodsVo.setGoodsId(detail.getGoodsId());
                goodsVo.setGoodsCount(detail.getSalesNumber());
                goodsVo.setGoodsPrice(detail.getSalesPrice());
                // 1-商品
                goodsVo.setGoodsType("1");
                goodsVo.setIsGift("1");
                goodsVoList.add(goodsVo);
            }
            // Only pay rows with pay way "brand_coupon" are frozen; pay.info3 holds the coupon
            // code used to find the coupon and pay.info4 the brand type sent to the service.
            for (GoodsSalesPay pay : payList) {
                // 品牌券支付
                if (!"brand_coupon".equals(pay.getPayWay())) {
                    continue;
                }
                // The coupon-use and share rows are inserted and committed on MySQL before the
                // remote freeze, so they remain even when the freeze fails, with status "0"; these
                // are the rows couponFreeze(String) reads for the same sale.
                String brandCouponId = saveBrandCouponInfo(connH2DB, mySqlConn, date, pay, brandCouponAvailableList);
                // A null id means no available coupon has this pay's coupon code; the pay is
                // logged and skipped, and unless its stored status is already "1" the sale is not
                // marked paid below.
                if (StringUtils.isNullOrEmpty(brandCouponId)) {
                    LOG.error("品牌券信息不存在：{}，支付表ID：{}，销售单号：{}", JSON.toJSONString(brandCouponAvailableList), pay.getId(), salesNo);
                    continue;
                }
                mySqlConn.commit();
                BrandCouponAvailableDto availableDto = brandCouponAvailableList.stream().filter(it -> it.getCouponCode().equals(pay.getInfo3())).findFirst().orElse(null);
                BrandCouponVo freezeVo = new BrandCouponVo();
                freezeVo.setMemberCode(goodsSales.getMemberId());
                // 消费类型：1-预览 ,2-实际消费
                freezeVo.setConsumeType("2");
                freezeVo.setShopCode(currentUser.getShopCode());
                freezeVo.setShopId(currentUser.getShopId());
                freezeVo.setGoodsList(goodsVoList);
                freezeVo.setBrandType(pay.getInfo4());
                freezeVo.setTerminalType("20");
                // 查询接口返回的id
                freezeVo.setIdValue(Collections.singletonList(availableDto.getIdValue()));
                freezeVo.setConsumerId(salesNo);
                // 消费类型：1-预览 ,2-实际消费
                freezeVo.setConsumeType("2");
                String returnStr = HttpClientUtils.postMethod("/brandCoupon/couponFreeze", freezeVo);
                BodyContext<JSONArray> pkg = JSON.parseObject(returnStr, new TypeReference<BodyContext<JSONArray>>() {
                });
                // A non-"0000" code, or an item with status 1 found by checkedStatus, throws and
                // makes the method return false, after the MySQL commit above.
                if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
                    throw new ArmException(pkg.getPackageHead().getReturnMsg());
                }
                // 检验状态是否正确
                checkedStatus(pkg);
                // The pay row is updated on H2 first and on MySQL only when H2 changed no rows, so
                // a sale held in either store is covered; the coupon record is then updated by its
                // id with the operator id.
                int updateCount = DataBaseHelper.update(connH2DB, "updateGoodsSalesPayById", pay.getInfo2(), pay.getId());
                if (updateCount <= 0) {
                    DataBaseHelper.update(mySqlConn, "updateGoodsSalesPayById", pay.getInfo2(), pay.getId());
                }
                DataBaseHelper.update(mySqlConn, "goodsSalesUseBrandCoupon.updateStatusById", currentUser.getId(), brandCouponId);
                // Set in memory so the count below sees this pay as done.
                pay.setPayStatus("1");
            }
            // The sale's pay status is updated only when every pay row, brand coupon or not, has
            // status "1", whether loaded that way or set in the loop above.
            long count = payList.stream().filter(it -> !"1".equals(it.getPayStatus())).count();
            if (count <= 0) {
                // 更新支付状态
                int updateCount = DataBaseHelper.update(connH2DB, "goodsSales.updatePayStatusById", salesNo);
                if (updateCount <= 0) {
                    DataBaseHelper.update(mySqlConn, "goodsSales.updatePayStatusById", salesNo);
                }

            }
            // Besides the commit after each insert, changes are committed only here; on an
            // exception this method leaves both connections as they are.
            if (connH2DB != null) {
                connH2DB.commit();
            }
            if (mySqlConn != null) {
                mySqlConn.commit();
            }
            return true;
        } catch (Exception e) {
            LOG.error("券冻结失败：", e);
            return false;
        }
    }

    /**
     * 品牌券冻结.
     *
     * @param salesNo 销售单号
     * @return 冻结结果
     */
    public static String couponFreeze(String salesNo) {
        // Works from the coupon and share rows already saved in MySQL for the sale and owns its
        // connections: it commits both on success, rolls both back on any exception and closes
        // both in every case.
        Connection connH2DB = null;
        Connection mySqlConn = null;
        try {
            connH2DB = DataBaseHelper.getLocalH2DBConn();
            mySqlConn = DataBaseHelper.getMysqlConn();
            List<GoodsSalesUseBrandCoupon> brandCouponList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesUseBrandCoupon.class, "goodsSalesUseBrandCoupon.queryBySalesId", new Object[]{salesNo});
            // Success is returned without any remote call when there are no coupon rows, no share
            // rows, or every coupon row already has status "1".
            if (CommonUtils.isEmptyForList(brandCouponList)) {
                return JSON.toJSONString(JsonResultFactory.success("品牌券冻结成功."));
            }
            List<GoodsSalesUseBrandCouponShare> brandCouponShareList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesUseBrandCouponShare.class, "goodsSalesUseBrandCouponShare.queryBySalesId", new Object[]{salesNo});
            if (CommonUtils.isEmptyForList(brandCouponShareList)) {
                return JSON.toJSONString(JsonResultFactory.success("品牌券冻结成功."));
            }
            long count = brandCouponList.stream().filter(it -> !"1".equals(it.getStatus())).count();
            if (count <= 0) {
                return JSON.toJSONString(JsonResultFactory.success("品牌券冻结成功。"));
            }
            // 查询支付数据
            List<GoodsSalesPay> payList = queryPayBySalesNoAndPayWay(salesNo, connH2DB, mySqlConn);
            // Unlike the overload taking connections, a sale without pay rows is an error here.
            if (CommonUtils.isEmptyForList(payList)) {
                return JSON.toJSONString(JsonResultFactory.error("未查询到支付数据"));
            }
            GoodsSales goodsSales = querySalesById(salesNo, connH2DB, mySqlConn);
            List<GoodsSalesDetail> detailList = querySalesDetailBySalesId(salesNo, connH2DB, mySqlConn);
            List<BrandCouponGoodsVo> goodsVoList = new ArrayList<>();

            User currentUser = (User) Global.getContext("currentUser");
            // Share money is summed from stored share rows by detailId, and orElse(0L) makes every
            // sales line part of the request, lines without shares at their full sales price times
            // quantity.
            for (GoodsSalesDetail detail : detailList) {
                BrandCouponGoodsVo goodsVo = new BrandCouponGoodsVo();
                Long shareMoney = 0L;
                if (CommonUtils.isNotEmptyForList(brandCouponShareList)) {
                    shareMoney = brandCouponShareList.stream()
                            .filter(it -> detail.getId().equals(it.getDetailId()))
                            .map(GoodsSalesUseBrandCouponShare::getShareMoney)
                            .filter(Objects::nonNull).reduce(Long::sum).orElse(0L);
                    if (null == shareMoney) {
                        continue;
                    }
                }
                goodsVo.setGoodsActualAmountAfterDiscount(String.valueOf(
                        detail.getSalesPrice() * detail.getSalesNumber() - shareMoney));
                goodsVo.setGoodsCode(detail.getBarCode());
                goodsVo.setGoodsId(detail.getGoodsId());
                goodsVo.setGoodsCount(detail.getSalesNumber());
                goodsVo.setGoodsPrice(detail.getSalesPrice());
                // 1-商品
                goodsVo.setGoodsType("1");
                goodsVo.setIsGift("1");
                goodsVoList.add(goodsVo);
            }

            // Pays already at status "1" are skipped, so only coupons not yet frozen are sent
            // again.
            for (GoodsSalesPay pay : payList) {
                // 品牌券支付
                if (!"brand_coupon".equals(pay.getPayWay()) || "1".equals(pay.getPayStatus())) {
                    continue;
                }
                // The stored coupon must match on both brand source (pay.info4) and coupon code
                // (pay.info3).
                GoodsSalesUseBrandCoupon coupon = brandCouponList.stream().filter(it -> it.getBrandSource().equals(pay.getInfo4()))
                        .filter(it -> it.getCouponCode().equals(pay.getInfo3()))
                        .findFirst().orElse(null);
                if (null == coupon) {
                    // Like a refused freeze, this rolls back the whole sale locally; a retry
                    // freezes the coupons before this one again for the same sale.
                    throw new ArmException("没有查询到品牌券信息！");
                }
                BrandCouponVo freezeVo = new BrandCouponVo();
                freezeVo.setMemberCode(goodsSales.getMemberId());
                // 消费类型：1-预览 ,2-实际消费
                freezeVo.setConsumeType("2");
                // 查询接口返回的id
                freezeVo.setIdValue(Collections.singletonList(coupon.getCouponId()));
                freezeVo.setShopCode(currentUser.getShopCode());
                freezeVo.setShopId(currentUser.getShopId());
                freezeVo.setGoodsList(goodsVoList);
                freezeVo.setBrandType(pay.getInfo4());
                freezeVo.setTerminalType("20");
                freezeVo.setConsumerId(salesNo);
                // 消费类型：1-预览 ,2-实际消费
                freezeVo.setConsumeType("2");
                String returnStr = HttpClientUtils.postMethod("/brandCoupon/couponFreeze", freezeVo);
                BodyContext<JSONArray> pkg = JSON.parseObject(returnStr, new TypeReference<BodyContext<JSONArray>>() {
                });
                if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
                    throw new ArmException(pkg.getPackageHead().getReturnMsg());
                }
                // 检验状态是否正确
                checkedStatus(pkg);
                // Same H2-then-MySQL update as the other overload; the coupon record update uses
                // the stored record's id.
                int updateCount = DataBaseHelper.update(connH2DB, "updateGoodsSalesPayById", pay.getInfo2(), pay.getId());
                if (updateCount <= 0) {
                    DataBaseHelper.update(mySqlConn, "updateGoodsSalesPayById", pay.getInfo2(), pay.getId());
                }
                pay.setPayStatus("1");
                DataBaseHelper.update(mySqlConn, "goodsSalesUseBrandCoupon.updateStatusById", currentUser.getId(), coupon.getId());
            }
            long count2 = payList.stream().filter(it -> !"1".equals(it.getPayStatus())).count();
            if (count2 <= 0) {
                // 更新支付状态
                int updateCount = DataBaseHelper.update(connH2DB, "goodsSales.updatePayStatusById", salesNo);
                if (updateCount <= 0) {
                    DataBaseHelper.update(mySqlConn, "goodsSales.updatePayStatusById", salesNo);
                }
            }
            if (null != connH2DB) {
                connH2DB.commit();
            }
            mySqlConn.commit();
        } catch (Exception e) {
            DataBaseHelper.rollbackWithoutException(connH2DB);
            DataBaseHelper.rollbackWithoutException(mySqlConn);
            LOG.error("品牌券冻结失败：", e);
            return JSON.toJSONString(JsonResultFactory.error("品牌券冻结失败：" + e.getMessage()));
        } finally {
            DataBaseHelper.closeWithoutException(connH2DB);
            DataBaseHelper.closeWithoutException(mySqlConn);
        }
        return JSON.toJSONString(JsonResultFactory.success("品牌券冻结成功"));
    }

    /**
     * 品牌券解冻.
     *
     * @param salesNo 销售单号
     * @return 解冻结果
     */
    public static String couponUnfreeze(String salesNo) {
        // couponUnfreeze does the work, then both connections are committed, or both rolled back
        // on any exception, and both closed in every case; the error text includes the exception
        // message.
        Connection connH2DB = null;
        Connection mySqlConn = null;
        try {
            connH2DB = DataBaseHelper.getLocalH2DBConn();
            mySqlConn = DataBaseHelper.getMysqlConn();
            couponUnfreeze(connH2DB, mySqlConn, salesNo);
            if (null != connH2DB) {
                connH2DB.commit();
            }
            mySqlConn.commit();
        } catch (Exception e) {
            DataBaseHelper.rollbackWithoutException(connH2DB);
            DataBaseHelper.rollbackWithoutException(mySqlConn);
            return JSON.toJSONString(JsonResultFactory.error("解冻品牌券失败：" + e.getMessage()));
        } finally {
            DataBaseHelper.closeWithoutException(connH2DB);
            DataBaseHelper.closeWithoutException(mySqlConn);
        }
        return JSON.toJSONString(JsonResultFactory.success("品牌券解冻成功"));
    }

    /**
     * 品牌券解冻.
     *
     * @param salesNo 销售单号
     */
    public static void couponUnfreeze(Connection connH2DB, Connection mySqlConn, String
            salesNo) throws Exception {
        // Unfreezes all coupons recorded for the sale in one request, then removes their MySQL
        // records; it throws on any failure and leaves commit, rollback and closing to the caller.
        List<GoodsSalesUseBrandCoupon> brandCouponList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesUseBrandCoupon.class, "goodsSalesUseBrandCoupon.queryBySalesId", new Object[]{salesNo});
        if (CommonUtils.isEmptyForList(brandCouponList)) {
            return;
        }
        // Coupon codes are de-duplicated, so a code recorded twice is sent once.
        List<String> couponIdList = brandCouponList.stream().map(GoodsSalesUseBrandCoupon::getCouponCode)
                .distinct().collect(Collectors.toList());
        if (CommonUtils.isEmptyForList(couponIdList)) {
            return;
        }
        // querySalesById already throws when the sale is missing; pay rows are loaded only to
        // require that some exist.
        GoodsSales goodsSales = querySalesById(salesNo, connH2DB, mySqlConn);
        if (null == goodsSales) {
            throw new ArmException("销售单不存在");
        }
        // 查询支付数据
        List<GoodsSalesPay> payList = queryPayBySalesNoAndPayWay(salesNo, connH2DB, mySqlConn);
        if (CommonUtils.isEmptyForList(payList)) {
            throw new ArmException("未查询到退货支付数据");
        }
        // One request covers every code, so the brand source of the first record is used for all
        // of them.
        String brandSource = brandCouponList.get(0).getBrandSource();
        User currentUser = (User) Global.getContext("currentUser");
        BrandCouponVo couponVo = new BrandCouponVo();
        couponVo.setConsumerId(salesNo);
        // 消费类型：1-预览 ,2-实际消费
        couponVo.setConsumeType("2");
        couponVo.setResourceIds(couponIdList);
        // 失败原因：1:POS-支付失败
        couponVo.setFailReason("1");
        couponVo.setMemberCode(goodsSales.getMemberId());
        couponVo.setBrandType(brandSource);
        String returnStr = HttpClientUtils.postMethod("/brandCoupon/couponUnfreeze", couponVo);
        BodyContext<JSONArray> pkg = JSON.parseObject(returnStr, new TypeReference<BodyContext<JSONArray>>() {
        });
        // A non-"0000" code, or an item flagged by checkedStatus, throws before any local record
        // is removed, so local rows stay when the service refuses.
        if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
            LOG.error("解冻品牌券失败：{}", pkg.getPackageHead().getReturnMsg());
            throw new ArmException(pkg.getPackageHead().getReturnMsg());
        }
        // 检验状态是否正确
        checkedStatus(pkg);
        // 删除品牌券
        DataBaseHelper.update(mySqlConn, "goodsSalesUseBrandCoupon.deleteBySalesId", currentUser.getId(), "POS取消支付，解冻品牌券", salesNo);
        // 删除品牌券分摊
        DataBaseHelper.update(mySqlConn, "goodsSalesUseBrandCouponShare.deleteBySalesId", currentUser.getId(), "POS取消支付，解冻品牌券", salesNo);
    }

    /**
     * 检验品牌券状态
     *
     * @param pkg 冻结结果
     */
    private static void checkedStatus(BodyContext<JSONArray> pkg) {
        // 检验状态是否正确
        JSONArray array = pkg.getPackageBody();
        // A null or empty body passes. The first item whose status is 1 throws with its failReason
        // when that key is present and "冻结失败" otherwise; items after it are not checked. Unfreeze
        // uses the same check, so its failures fall back to the same text.
        if (null != array && !array.isEmpty()) {
            JSONObject json;
            for (int i = 0; i < array.size(); i++) {
                json = array.getJSONObject(i);
                // 状态为1视为校验失败
                if (json.getInteger("status") == 1) {
                    LOG.error("品牌券状态校验失败：{}", JSON.toJSONString(pkg.getPackageBody()));
                    if (json.containsKey("failReason")) {
                        throw new ArmException(json.getString("failReason"));
                    } else {
                        throw new ArmException("冻结失败");
                    }
                }
            }
        }
    }

    /**
     * 保存品牌券信息
     *
     * @param connH2DB                 H2连接
     * @param mySqlConn                MySQL连接
     * @param date                     日期
     * @param pay                      支付信息
     * @param brandCouponAvailableList 可用品牌券列表
     * @return 品牌券ID
     */
    private static String saveBrandCouponInfo(Connection connH2DB, Connection mySqlConn, String
            date, GoodsSalesPay pay, List<BrandCouponAvailableDto> brandCouponAvailableList) throws SQLException {
        // Inserts one coupon-use row, plus one share row per allocation detail, for the available
        // coupon whose code equals pay.info3 and returns the new coupon row id; when no coupon
        // matches it writes nothing and returns null.
        User currentUser = (User) Global.getContext("currentUser");
        BrandCouponAvailableDto availableDto = brandCouponAvailableList.stream().filter(it -> it.getCouponCode()
                .equals(pay.getInfo3())).findFirst().orElse(null);
        if (null == availableDto) {
            return null;
        }
        // The rule is stored as JSON text, or null when the coupon has none.
        String couponRule = null;
        if (null != availableDto.getCouponRule()) {
            couponRule = JSON.toJSONString(availableDto.getCouponRule());
        }
        // Values are bound by position to the named insert statement, so the 26 entries must keep
        // this order and a column change means changing both; the row starts with status "0".
        List<Object> saveBrandCoupon = new ArrayList<>();
        String id = "C" + SnowIdUtils.uniqueLong();
        // 1主键 entity.id,
        saveBrandCoupon.add(id);

        // 2.coupon_no,couponId（品牌券优惠券id）
        saveBrandCoupon.add(availableDto.getIdValue());
        // 3.coupon_code,couponCode（品牌券码）
        saveBrandCoupon.add(availableDto.getCouponCode());
        // 4.coupon_name,couponName（品牌券名称）
        saveBrandCoupon.add(availableDto.getCouponName());
        // 5.coupon_type,couponType（券类型）
        saveBrandCoupon.add(null);
        // 6.sales_id,（销售单ID）
        saveBrandCoupon.add(pay.getSalesId());
        // 7.ori_sales_id,（冲抵来源单据ID）
        saveBrandCoupon.add(null);
        // 8.use_date,（使用日期）
        saveBrandCoupon.add(date);
        // 9.status,（状态）
        saveBrandCoupon.add("0");
        // 10.brand_source,couponSource(券来源)
        saveBrandCoupon.add(pay.getInfo4());
        // 11.office_id,（来源机构ID）
        saveBrandCoupon.add(currentUser.getOfficeId());
        // 12.ori_office_id
        saveBrandCoupon.add(null);
        // 13.coupon_type,（券类型(代金券、非代金券)）
        saveBrandCoupon.add(availableDto.getCouponType());
        // 14.member_id,（会员ID）
        saveBrandCoupon.add(pay.getMemberId());
        // 15.start_date,（开始使用时间）
        saveBrandCoupon.add(availableDto.getStartTime());
        // 16.end_date,（结束使用时间）
        saveBrandCoupon.add(availableDto.getEndTime());
        // 17.coupon_desc,（说明）
        saveBrandCoupon.add(availableDto.getInstruction());
        // 18.coupon_quota,（券面额）
        saveBrandCoupon.add(availableDto.getCouponQuota());
        // 19.coupon_amount,（使用金额（负值表示冲抵金额））
        saveBrandCoupon.add(availableDto.getCouponAmount());
        // 20.coupon_rule,（规则详情（JSON））
        saveBrandCoupon.add(couponRule);
        // 21.create_by,（创建者）
        saveBrandCoupon.add(currentUser.getId());
        // 22.create_date,（创建时间）
        saveBrandCoupon.add(date);
        // 23.last_update_by,（更新者）
        saveBrandCoupon.add(pay.getUpdateBy());
        // 24.update_date,（更新时间）
        saveBrandCoupon.add(date);
        // 25.remarks,（备注）
        saveBrandCoupon.add(null);
        // 26.del_flag（删除标记）
        saveBrandCoupon.add("0");

        // 保存品牌券信息
        DataBaseHelper.save(mySqlConn, "goodsSalesUseBrandCoupon.insert", saveBrandCoupon.toArray());
        // Material barcodes are collected without nulls or duplicates so goods ids can be looked
        // up in one query.
        List<String> barCodes = availableDto.getAllocationDetails().stream().map(AllocationDetailDto::getMaterialBarCode).filter(Objects::nonNull).distinct().collect(Collectors.toList());
        // 条码以参数绑定，不直接拼进SQL
        String barCodeJoin = barCodes.isEmpty() ? "''" : barCodes.stream().map(it -> "?").collect(Collectors.joining(","));
        Object[] barCodeParams = barCodes.toArray();
        String sql = DataBaseHelper.getSql("goodsBase.queryByBarCodes");
        // The named SQL has a {0} slot that gets one "?" per barcode, e.g. three barcodes give
        // "?,?,?"; with none it gets '' and no parameters are bound, so the slot is never left
        // empty.
        sql = sql.replace("{0}", barCodeJoin);
        List<GoodsBase> baseList =
                DataBaseHelper.queryAll(connH2DB, GoodsBase.class, sql, barCodeParams);
        // H2 is tried first; if it finds nothing, or a row count different from the number of
        // distinct barcodes, MySQL is queried with the same SQL and parameters and its result
        // replaces H2's even when it is also partial.
        if(CommonUtils.isEmptyForList(baseList) || baseList.size() != barCodes.size()){
            baseList = DataBaseHelper.queryAll(mySqlConn, GoodsBase.class, sql, barCodeParams);
        }
        // A null or empty result becomes an empty list, so every share row then gets a null goods
        // id.
        if (CommonUtils.isEmptyForList(baseList)) {
            baseList = new ArrayList<>();
        }
        // One share row is built per allocation detail, in detail order, including details with a
        // null barcode.
        int size = availableDto.getAllocationDetails().size();
        Object[][] shareList = new Object[size][];
        for (int i = 0; i < size; i++) {
            // share_money is the allocated discount of the line.
            AllocationDetailDto allocationDetail = availableDto.getAllocationDetails().get(i);
            // A detail whose barcode matched no goods uses an empty GoodsBase, so its goods_id is
            // stored as null.
            GoodsBase goodsBase = baseList.stream().filter(it -> it.getBarCode().equals(allocationDetail.getMaterialBarCode()))
                    .findFirst().orElse(new GoodsBase());
            String shareId = "CS" + SnowIdUtils.uniqueLong();
            List<Object> shareInfo = new ArrayList<>();
            // 1.id,
            shareInfo.add(shareId);
            // 2.c_id,（品牌券ID）
            shareInfo.add(id);
            // 3.c_coupon_no,（品牌券优惠券id)
            shareInfo.add(availableDto.getIdValue());
            // 4.c_coupon_code,（品牌券码）
            shareInfo.add(availableDto.getCouponCode());
            // 5.c_coupon_name,（优惠券名称）
            shareInfo.add(availableDto.getCouponName());
            // 6.c_coupon_type,（券类型(代金券、非代金券)）
            shareInfo.add(availableDto.getCouponType());
            // 7.sales_id,（销售单ID）
            shareInfo.add(pay.getSalesId());
            // 8.ori_sales_id,（原单销售ID）
            shareInfo.add(null);
            // 9.detail_id,（销售单明细ID）
            shareInfo.add(allocationDetail.getDetailId());
            // 10.ori_detail_id,（原销售单明细ID）
            shareInfo.add(null);
            // 11.bar_code,（条形码）
            shareInfo.add(allocationDetail.getMaterialBarCode());
            // 12.goods_id,（商品ID）
            shareInfo.add(goodsBase.getId());
            // 13.share_money,（分摊金额）
            shareInfo.add(allocationDetail.getAllocatedDiscountAmount());
            // 14.gains_loss,（多价差）
            shareInfo.add(allocationDetail.getGainsLoss());
            // 15.create_by,（创建者）
            shareInfo.add(currentUser.getId());
            // 16.create_date,（创建时间）
            shareInfo.add(date);
            // 17.last_update_by,（更新者）
            shareInfo.add(currentUser.getId());
            // 18.update_date,（更新时间）
            shareInfo.add(date);
            // 19.remarks,（备注）
            shareInfo.add(null);
            // 20.del_flag（删除标记）
            shareInfo.add("0");
            shareList[i] = shareInfo.toArray();
        }
        // Both inserts run on mySqlConn only and are not committed here; committing is up to the
        // caller.
        DataBaseHelper.batchSave(mySqlConn, "goodsSalesUseBrandCouponShare.insert", shareList);
        return id;
    }

    /**
     * 查询销售单
     *
     * @param salesNo   销售单号
     * @param connH2DB  H2连接
     * @param mySqlConn MySQL连接
     * @return 销售单
     * @throws SQLException 查询失败
     */
    public static GoodsSales querySalesById(String salesNo, Connection connH2DB, Connection mySqlConn) throws SQLException {
        // Never returns null: H2 is used when its connection is given, MySQL when H2 gave nothing,
        // and ArmException is thrown when neither has the sale.
        GoodsSales goodsSales = null;
        if (null != connH2DB) {
            goodsSales = DataBaseHelper.queryOne(connH2DB, GoodsSales.class, "goodsSales.queryById", new Object[]{salesNo});
        }
        if (null == goodsSales && null != mySqlConn) {
            goodsSales = DataBaseHelper.queryOne(mySqlConn, GoodsSales.class, "goodsSales.queryById", new Object[]{salesNo});
        }
        if (null == goodsSales) {
            throw new ArmException("获取单据信息失败");
        }
        return goodsSales;
    }

    /**
     * 查询销售单明细
     *
     * @param salesNo   销售单号
     * @param connH2DB  H2连接
     * @param mySqlConn MySQL连接
     * @return 销售单明细
     * @throws SQLException 查询失败
     */
    public static List<GoodsSalesDetail> querySalesDetailBySalesId(String salesNo, Connection connH2DB, Connection mySqlConn) throws SQLException {
        // H2 is queried first and MySQL only when H2 returns no lines; an empty result from both
        // throws, so callers always get at least one line.
        List<GoodsSalesDetail> goodsSalesDetailList = DataBaseHelper.queryAll(connH2DB, GoodsSalesDetail.class, "goodsSalesDetail.queryBySalesId", new Object[]{salesNo});
        if (CommonUtils.isEmptyForList(goodsSalesDetailList)) {
            goodsSalesDetailList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetail.class, "goodsSalesDetail.queryBySalesId", new Object[]{salesNo});
        }
        if (CommonUtils.isEmptyForList(goodsSalesDetailList)) {
            throw new ArmException("获取单据明细信息失败");
        }
        return goodsSalesDetailList;
    }

    /**
     * 查询支付数据
     *
     * @param salesNo   销售单号
     * @param connH2DB  H2连接
     * @param mySqlConn MySQL连接
     * @return 支付数据
     */
    public static List<GoodsSalesPay> queryPayBySalesNoAndPayWay(String salesNo, Connection connH2DB,
                                                                 Connection mySqlConn) throws SQLException {
        // Loads every pay row of the sale regardless of pay way, from H2 first and from MySQL only
        // when H2 has none; callers filter by pay way themselves.
        List<GoodsSalesPay> list = DataBaseHelper.queryAll(connH2DB, GoodsSalesPay.class, "salesAllPayBySalesNo.query", new Object[]{salesNo});
        if (CommonUtils.isEmptyForList(list)) {
            list = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPay.class, "salesAllPayBySalesNo.query", new Object[]{salesNo});
        }
        return list;
    }

    /**
     * 品牌券退款数据保存
     *
     * @param connH2DB      H2连接
     * @param mySqlConn     MySQL连接
     * @param isOnlinePay   是否在线支付
     * @param salesId       原销售单号
     * @param refundSalesId 退货销售单号
     * @param date          日期
     */
    public static void refundBrandCoupon(Connection connH2DB, Connection mySqlConn, boolean
            isOnlinePay, String salesId, String refundSalesId, String date) throws SQLException {
        // Writes reversing records for a return without calling the coupon service: each coupon
        // row of the original sale is copied under the refund sale, and each of its share rows
        // under that copy. Missing coupon or share rows throw ArmException, and nothing is
        // committed here.
        List<GoodsSalesUseBrandCoupon> brandCouponList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesUseBrandCoupon.class, "goodsSalesUseBrandCoupon.queryBySalesId", new Object[]{salesId});
        if (CommonUtils.isEmptyForList(brandCouponList)) {
            throw new ArmException("查询品牌券失败");
        }
        List<GoodsSalesUseBrandCouponShare> brandCouponShareList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesUseBrandCouponShare.class, "goodsSalesUseBrandCouponShare.queryBySalesId", new Object[]{salesId});
        if (CommonUtils.isEmptyForList(brandCouponShareList)) {
            throw new ArmException("查询品牌券分摊信息失败");
        }
        User currentUser = (User) Global.getContext("currentUser");
        for (GoodsSalesUseBrandCoupon coupon : brandCouponList) {
            List<Object> saveBrandCoupon = new ArrayList<>();
            // The copy keeps the coupon's data but takes refundSalesId as sales_id and salesId as
            // ori_sales_id, status "1", and a negated amount, e.g. a use of 5000 is recorded as
            // -5000.
            String id = "C" + SnowIdUtils.uniqueLong();
            // 1主键 entity.id,
            saveBrandCoupon.add(id);
            // 2.coupon_no,couponId（品牌券优惠券id）
            saveBrandCoupon.add(coupon.getCouponId());
            // 3.coupon_code,couponCode（品牌券码）
            saveBrandCoupon.add(coupon.getCouponCode());
            // 4.coupon_name,couponName（品牌券名称）
            saveBrandCoupon.add(coupon.getCouponName());
            // 5.coupon_type,couponType（券类型）
            saveBrandCoupon.add(null);
            // 6.sales_id,（销售单ID）
            saveBrandCoupon.add(refundSalesId);
            // 7.ori_sales_id,（冲抵来源单据ID）
            saveBrandCoupon.add(salesId);
            // 8.use_date,（使用日期）
            saveBrandCoupon.add(date);
            // 9.status,（状态）
            saveBrandCoupon.add("1");
            // 10.brand_source,couponSource(券来源)
            saveBrandCoupon.add(coupon.getBrandSource());
            // 11.office_id,（来源机构ID）
            saveBrandCoupon.add(currentUser.getOfficeId());
            // 12.ori_office_id
            saveBrandCoupon.add(null);
            // 13.coupon_type,（券类型(代金券、非代金券)）
            saveBrandCoupon.add(coupon.getCouponType());
            // 14.member_id,（会员ID）
            saveBrandCoupon.add(coupon.getMemberId());
            // 15.start_date,（开始使用时间）
            saveBrandCoupon.add(coupon.getStartTime());
            // 16.end_date,（结束使用时间）
            saveBrandCoupon.add(coupon.getEndTime());
            // 17.coupon_desc,（说明）
            saveBrandCoupon.add(coupon.getInstruction());
            // 18.coupon_quota,（券面额）
            saveBrandCoupon.add(coupon.getCouponQuota());
            // 19.coupon_amount,（使用金额（负值表示冲抵金额））
            saveBrandCoupon.add(-coupon.getCouponAmount());
            // 20.coupon_rule,（规则详情（JSON））
            saveBrandCoupon.add(coupon.getCouponRule());
            // 21.create_by,（创建者）
            saveBrandCoupon.add(currentUser.getId());
            // 22.create_date,（创建时间）
            saveBrandCoupon.add(date);
            // 23.last_update_by,（更新者）
            saveBrandCoupon.add(currentUser.getId());
            // 24.update_date,（更新时间）
            saveBrandCoupon.add(date);
            // 25.remarks,（备注）
            saveBrandCoupon.add(null);
            // 26.del_flag（删除标记）
            saveBrandCoupon.add("0");
            // 保存品牌券信息
            DataBaseHelper.save(mySqlConn, "goodsSalesUseBrandCoupon.insert", saveBrandCoupon.toArray());

            // Shares belong to the coupon through brandCouponId; a coupon with no shares gets only
            // its own copied row.
            List<GoodsSalesUseBrandCouponShare> shareList =
                    brandCouponShareList.stream().filter(it -> it.getBrandCouponId().equals(coupon.getId())).collect(Collectors.toList());
            if (CommonUtils.isEmptyForList(shareList)) {
                continue;
            }
            // The refund sale's lines are loaded again for each coupon that has shares; a refund
            // sale with no lines throws.
            List<GoodsSalesDetail> detailList =
                    querySalesDetailBySalesId(refundSalesId, connH2DB, mySqlConn);
            int size = shareList.size();
            Object[][] shares = new Object[size][];
            for (int i = 0; i < size; i++) {
                GoodsSalesUseBrandCouponShare share = shareList.get(i);
                // oriDetailId on the loaded share is reused to hold the id of the refund line
                // whose oriDetailId points at the share's original line; it is written as
                // detail_id below, with the original detail id as ori_detail_id. If no refund line
                // matches, the value loaded with the share is written.
                if (CommonUtils.isNotEmptyForList(detailList)) {
                    detailList.stream()
                            .filter(it -> it.getOriDetailId().equals(share.getDetailId()))
                            .findFirst().ifPresent(it -> share.setOriDetailId(it.getId()));
                }
                String shareId = "CS" + SnowIdUtils.uniqueLong();
                List<Object> shareInfo = new ArrayList<>();
                // 1.id,
                shareInfo.add(shareId);
                // 2.c_id,（品牌券ID）
                shareInfo.add(id);
                // 3.c_coupon_no,（品牌券优惠券id)
                shareInfo.add(share.getCouponId());
                // 4.c_coupon_code,（品牌券码）
                shareInfo.add(share.getCouponCode());
                // 5.c_coupon_name,（优惠券名称）
                shareInfo.add(share.getCouponName());
                // 6.c_coupon_type,（券类型(代金券、非代金券)）
                shareInfo.add(share.getCouponType());
                // 7.sales_id,（销售单ID）
                shareInfo.add(refundSalesId);
                // 8.ori_sales_id,（原单销售ID）
                shareInfo.add(salesId);
                // 9.detail_id,（销售单明细ID）
                shareInfo.add(share.getOriDetailId());
                // 10.ori_detail_id,（原销售单明细ID）
                shareInfo.add(share.getDetailId());
                // 11.bar_code,（条形码）
                shareInfo.add(share.getBarCode());
                // 12.goods_id,（商品ID）
                shareInfo.add(share.getGoodsId());
                // 13.share_money,（分摊金额）
                shareInfo.add(-share.getShareMoney());
                // 14.gains_loss,（多价差）
                if (null != share.getGainsLoss()) {
                    // Share money and gains/loss are negated like the coupon amount, e.g. 30
                    // becomes -30, while a null gains/loss is written as null.
                    shareInfo.add(-share.getGainsLoss());
                } else {
                    shareInfo.add(null);
                }
                // 15.create_by,（创建者）
                shareInfo.add(currentUser.getId());
                // 16.create_date,（创建时间）
                shareInfo.add(date);
                // 17.last_update_by,（更新者）
                shareInfo.add(currentUser.getId());
                // 18.update_date,（更新时间）
                shareInfo.add(date);
                // 19.remarks,（备注）
                shareInfo.add(null);
                // 20.del_flag（删除标记）
                shareInfo.add("0");
                shares[i] = shareInfo.toArray();
            }
            // 保存品牌券分摊信息
            DataBaseHelper.batchSave(mySqlConn, "goodsSalesUseBrandCouponShare.insert", shares);
        }

    }


    private static BrandCouponDto mockData() {
        BrandCouponDto couponDto = new BrandCouponDto();
        List<BrandCouponAvailableDto> availableList = new ArrayList<>();
        couponDto.setAvailableList(availableList);
        for (int i = 0; i < 22; i++) {
            BrandCouponAvailableDto dto = new BrandCouponAvailableDto();
            dto.setAllocationDetails(null);
            dto.setCouponAmount(10000L * (i + 1));
            dto.setCouponCode("T000" + i);
            dto.setCouponName("优惠券" + i);
            dto.setCouponQuota(10000L * (i + 1));
            dto.setCouponRule(null);
            dto.setCouponType(null);
            dto.setEndTime("2025-12-24 17:28:00");
            dto.setIdValue("T000" + i);
            dto.setInstruction("这是一个描述");
            dto.setStartTime("2024-12-24 17:28:00");
            availableList.add(dto);
            List<AllocationDetailDto> allocationDetails = new ArrayList<>();
            AllocationDetailDto detailDto = new AllocationDetailDto();
            detailDto.setAllocatedDiscountAmount(10000L * (i + 1));
            detailDto.setMaterialBarCode("A000" + i);
            allocationDetails.add(detailDto);
            dto.setAllocationDetails(allocationDetails);
        }
        return couponDto;
    }
}
