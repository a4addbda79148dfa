package com.belbelio.pos.goods;

import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.pos.SequeneceHelper;
import com.belbelio.pos.goods.entity.PreSalesOrder;
import com.belbelio.pos.goods.entity.PreSalesOrderDetail;
import com.belbelio.pos.login.User;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class PreSalesOrderUtils {

    private static Logger LOG = LogManager.getLogger(PreSalesOrderUtils.class);
    /**
     * Reverses every picked quantity of the presale order in one pick record. A null order throws.
     */
    public static void pickRefundAll(Connection connH2DB, Connection mySqlConn, PreSalesOrder preSalesOrder,
                                     String guideId, String pickType, List<PreSalesOrderDetail> preSalesOrderDetailList, String date) throws Exception{
        if (preSalesOrder == null) {
            throw new Exception("没有查询到该预售单信息");
        }

        // When the caller passes no details they are loaded by the order id. An order with no
        // details at all is an error.
        if(CommonUtils.isEmptyForList(preSalesOrderDetailList)){
            preSalesOrderDetailList = DataBaseHelper.queryAll(mySqlConn, PreSalesOrderDetail.class, "preSalesOrderDetail.selectList", new Object[]{preSalesOrder.getId()});
        }
        if(CommonUtils.isEmptyForList(preSalesOrderDetailList)){
            throw new Exception("预售单商品信息丢失");
        }

        List<PreSalesOrderDetail> pickDetailList = new ArrayList<>();

        PreSalesOrderDetail pickItem;
        for (PreSalesOrderDetail detail : preSalesOrderDetailList) {
            // Lines with no or zero picked count have nothing to reverse. If no line qualifies,
            // nothing is written.
            if (detail.getPickNumber() != null && detail.getPickNumber() > 0L) {
                pickItem = (PreSalesOrderDetail) PosUtils.deepClone(detail);
                // Negating the picked count makes this a full reversal: 3 picked gives a picking
                // number of -3, so the sums and the pick money come out negative.
                pickItem.setPickingNumber(-1L * detail.getPickNumber());
                pickDetailList.add(pickItem);
            }
        }

        if(CommonUtils.isNotEmptyForList(pickDetailList)){
            addPreSalesOrderPickInfo2(connH2DB, mySqlConn, preSalesOrder, preSalesOrderDetailList, pickDetailList, guideId, pickType, date);
        }

    }
    /**
     * Writes one pick header plus one detail row per counted line. The header id is drawn first so
     * detail rows can refer to it. The header is saved last because its totals come from the loop.
     * Both argument lists are positional and must keep the column order of their insert
     * statements. Returns the header id.
     */
    private static String addPreSalesOrderPickInfo2(Connection connH2DB, Connection mySqlConn, PreSalesOrder preSalesOrder, List<PreSalesOrderDetail> preSalesOrderDetailList, List<PreSalesOrderDetail> pickDetailList, String guideId, String pickType, String date) throws SQLException {
        // The logged-in user from the global context supplies company, office and audit fields. An
        // empty date falls back to the current time and fills both the created and the updated
        // stamps.
        User currentUser = (User)Global.getContext("currentUser");
        if (StringUtils.isNullOrEmpty(date)) {
            date = Global.getCurDateTime();
        }
        List<Object> pickArgsList = new ArrayList();
        String pickId = SequeneceHelper.getSequenece("SN_SEQ", "PK", connH2DB);
        pickArgsList.add(pickId);
        pickArgsList.add(preSalesOrder.getId());
        pickArgsList.add(currentUser.getCompanyId());
        pickArgsList.add(currentUser.getOfficeId());
        pickArgsList.add(Global.getMachineId());
        pickArgsList.add(pickType);
        pickArgsList.add((Object)null);
        pickArgsList.add(preSalesOrder.getMemberId());
        pickArgsList.add(currentUser.getId());
        if (!StringUtils.isNullOrEmpty(guideId)) {
            pickArgsList.add(guideId);
        } else {
            pickArgsList.add((Object)null);
        }

        pickArgsList.add("POS");
        Long pickingSalesPriceSum = 0L;
        Long pickingDealPriceSum = 0L;
        Long pickingNumberSum = 0L;

        for(PreSalesOrderDetail pickItem : pickDetailList) {
            // Matched by detail id. A pick entry whose id is not among the order's details is
            // skipped.
            PreSalesOrderDetail goodsItem = (PreSalesOrderDetail)preSalesOrderDetailList.stream().filter((item) -> {
                return item.getId().equals(pickItem.getId());
            }).findFirst().orElse(null);
            if (goodsItem != null) {
                Long pickingNumber = pickItem.getPickingNumber();
                if (pickingNumber == null) {
                    continue;
                }
                Long salesNumber = goodsItem.getSalesNumber();
                // Only lines with no ticket and a non-negative deal price are recorded. Any other
                // line gets no detail row, adds nothing to the sums and keeps its pick number.
                if (StringUtils.isNullOrEmpty(goodsItem.getTicketId()) && goodsItem.getDealPrice() >= 0L) {
                    pickingSalesPriceSum = pickingSalesPriceSum + goodsItem.getSalesPrice() * pickingNumber;
                    pickingNumberSum = pickingNumberSum + pickingNumber;
                    Long shareMoney = goodsItem.getShareMoney();
                    if (shareMoney == null) {
                        shareMoney = 0L;
                    }

                    // Per-unit deal price after spreading the line's shareMoney over its units.
                    // Long division truncates: deal price 100, 3 units and share 10 give (300 -
                    // 10) / 3 = 96. A zero sales number throws ArithmeticException.
                    Long dealPrice = (goodsItem.getDealPrice() * goodsItem.getSalesNumber() - shareMoney) / salesNumber;
                    Long pickDealMoney = pickingNumber * dealPrice;
                    pickingDealPriceSum = pickingDealPriceSum + pickDealMoney;
                    String pickDetailId = SequeneceHelper.getSequenece("SN_SEQ", "DK", connH2DB);
                    List<Object> saleDetailsList = new ArrayList();
                    String detailId = goodsItem.getId();
                    saleDetailsList.add(pickDetailId);
                    saleDetailsList.add(pickId);
                    saleDetailsList.add(preSalesOrder.getId());
                    saleDetailsList.add(detailId);
                    saleDetailsList.add((Object)null);
                    saleDetailsList.add((Object)null);
                    saleDetailsList.add(goodsItem.getGoodsId());
                    saleDetailsList.add(goodsItem.getSalesNumber());
                    if (goodsItem.getPickNumber() == null) {
                        saleDetailsList.add(0L);
                    } else {
                        saleDetailsList.add(goodsItem.getPickNumber());
                    }

                    saleDetailsList.add(pickingNumber);
                    saleDetailsList.add(goodsItem.getSalesPrice());
                    saleDetailsList.add(goodsItem.getDealPrice());
                    saleDetailsList.add(dealPrice);
                    saleDetailsList.add(pickDealMoney);
                    saleDetailsList.add((Object)null);
                    saleDetailsList.add(currentUser.getId());
                    saleDetailsList.add(date);
                    saleDetailsList.add(currentUser.getId());
                    saleDetailsList.add(date);
                    saleDetailsList.add("0");
                    saleDetailsList.add((Object)null);
                    saleDetailsList.add((Object)null);
                    saleDetailsList.add((Object)null);
                    saleDetailsList.add((Object)null);
                    saleDetailsList.add((Object)null);
                    DataBaseHelper.save(mySqlConn, "preSalesOrderPickDetail.insert", saleDetailsList.toArray());
                    // Only a "pick" changes the stored pick number. For any other type the detail
                    // rows and header are still written, but the count stays as it is.
                    if ("pick".equals(pickType)) {
                        Long pickNumber = 0L;
                        if (goodsItem.getPickNumber() != null) {
                            pickNumber = goodsItem.getPickNumber();
                        }

                        // The picking number is signed, so a negative one lowers the stored count:
                        // 5 already picked plus -5 stores 0.
                        pickNumber = pickNumber + pickingNumber;
                        DataBaseHelper.update(mySqlConn, "preSalesOrderDetail.updatePickNum", pickNumber, currentUser.getId(), date, goodsItem.getId());
                    }
                }
            }
        }

        pickArgsList.add(pickingNumberSum);
        pickArgsList.add(pickingSalesPriceSum);
        pickArgsList.add(pickingDealPriceSum);
        pickArgsList.add(preSalesOrder.getActivityType());
        pickArgsList.add(preSalesOrder.getPreActivityId());
        pickArgsList.add("INITAL");
        pickArgsList.add("1");
        pickArgsList.add((Object)null);
        pickArgsList.add(currentUser.getId());
        pickArgsList.add(date);
        pickArgsList.add(currentUser.getId());
        pickArgsList.add(date);
        pickArgsList.add("0");
        pickArgsList.add((Object)null);
        pickArgsList.add((Object)null);
        pickArgsList.add((Object)null);
        pickArgsList.add((Object)null);
        pickArgsList.add((Object)null);
        DataBaseHelper.save(mySqlConn, "preSalesOrderPick.insert", pickArgsList.toArray());
        return pickId;
    }
	
    /**
     * Spreads each goods' total picked count over the sale's detail lines. Sales that are not from
     * a presale, or have no external sale number, are left unchanged.
     */
    public static void fillPrePickNumber4Sales(Connection mySqlConn, GoodsSales goodsSales, List<GoodsSalesDetail> goodsSalesDetailList) throws Exception {

        if (!isPreSalesOrder(goodsSales)) {
            return;
        }
        String preGoodsSalesId = goodsSales.getExternalSaleNo();
        if (StringUtils.isNullOrEmpty(preGoodsSalesId)) {
            return;
        }
        List<PreSalesOrderDetail> preSalesOrderDetailList = DataBaseHelper.queryAll(mySqlConn, PreSalesOrderDetail.class, "preSalesOrderDetail.selectList", new Object[]{preGoodsSalesId});
        if (CommonUtils.isEmptyForList(preSalesOrderDetailList)) {
            throw new Exception("没查询到该商品预售的商品明细，请重新操作");
        }
        //总提货数
        Long pickNumberSum = preSalesOrderDetailList.stream().mapToLong((item1) -> {
            return item1.getPickNumber() == null ? 0L : item1.getPickNumber();
        }).sum();
        // With nothing picked, the lines' pick numbers are not set at all.
        if (pickNumberSum == 0L) {
            return;
        }
        goodsSales.setPickNumberSum(pickNumberSum);
        Map<String, Long> goodsPickNumberMap = new HashMap<>();
        for (PreSalesOrderDetail item : preSalesOrderDetailList) {
            Long pickedNumber = goodsPickNumberMap.get(item.getGoodsId());
            if (pickedNumber == null) {
                pickedNumber = 0L;
            }
            if (item.getPickNumber() != null) {
                pickedNumber = pickedNumber + item.getPickNumber();
            }
            goodsPickNumberMap.put(item.getGoodsId(), pickedNumber);
        }
        Map<String, Long> leftPickNumberMap = new HashMap<>();
        // Lines with a negative deal price are left untouched. The rest are filled in ascending
        // deal price, so picked units land on cheaper lines before dearer ones.
        List<GoodsSalesDetail> salesDetailList = goodsSalesDetailList.stream().filter((item1) -> {
            return item1.getDealPrice() >= 0L;
        }).sorted(Comparator.comparing(GoodsSalesDetail::getDealPrice)).collect(Collectors.toList());
        for (GoodsSalesDetail item : salesDetailList) {
            Long salesNumber = item.getSalesNumber();
            Long hasDepositNum = item.getHasDepositNum();
            if (hasDepositNum == null) {
                hasDepositNum = 0L;
            }
            Long sendNumber = item.getSendNumber();
            if (sendNumber == null) {
                sendNumber = 0L;
            }
            // More deposited plus delivered units than sold would make the line's capacity
            // negative, so the sale is rejected.
            if (salesNumber < hasDepositNum + sendNumber) {
                LOG.error("数据异常，寄存数量+送货上门数量>销售数量,goodsSalesDetailId:" + item.getId());
                throw new Exception("数据异常，寄存数量+送货上门数量>销售数量");
            }
            // A line can take at most its sold units minus deposited and home-delivered units.
            // With 5 picked of one goods over lines able to take 3 and 4, they get 3 and 2, and
            // any later line of that goods gets 0.
            Long canFillPickNumber = salesNumber - hasDepositNum - sendNumber;
            Long leftPickNumber = leftPickNumberMap.get(item.getGoodsId());
            if (leftPickNumber == null) {
                Long pickedNumber = goodsPickNumberMap.get(item.getGoodsId());
                if (pickedNumber == null) {
                    pickedNumber = 0L;
                }
                leftPickNumber = pickedNumber;
            }
            if (leftPickNumber >= canFillPickNumber) {
                item.setPickNumber(canFillPickNumber);
                leftPickNumber = leftPickNumber - canFillPickNumber;
            } else {
                item.setPickNumber(leftPickNumber);
                leftPickNumber = 0L;
            }
            leftPickNumberMap.put(item.getGoodsId(), leftPickNumber);
        }
    }

    /**
     * 填充销售单上的提货数量
     */
    public static void fillPrePickNumberSum(Connection mySqlConn, List<GoodsSales> goodsSalesList) throws Exception {
        if (CommonUtils.isEmptyForList(goodsSalesList)) {
            return;
        }
        List<GoodsSales> salesListFromPreSalesOrder = goodsSalesList.stream()
                .filter(PreSalesOrderUtils::isPreSalesOrder)
                .collect(Collectors.toList());
        if (CommonUtils.isEmptyForList(salesListFromPreSalesOrder)) {
            return;
        }
        // one bind placeholder per sales id
        String preSalesIds = salesListFromPreSalesOrder.stream().map(e -> "?").collect(Collectors.joining(","));
        Object[] preSalesIdArgs = salesListFromPreSalesOrder.stream().map(GoodsSales::getExternalSaleNo).toArray();
        String presalesIdsSql = DataBaseHelper.getSql("preSalesOrderDetail.query.bySalesIds");
        // The template's {0} becomes the placeholder list, so any number of ids can be bound as
        // parameters.
        presalesIdsSql = presalesIdsSql.replace("{0}", preSalesIds);
        List<PreSalesOrderDetail> preSalesOrderDetailList = DataBaseHelper.queryAll(mySqlConn, PreSalesOrderDetail.class, presalesIdsSql, preSalesIdArgs);
        Map<String, List<PreSalesOrderDetail>> preSalesDetailMap = preSalesOrderDetailList.stream()
                .collect(Collectors.groupingBy(PreSalesOrderDetail::getSalesId));
        for (GoodsSales goodsSales : salesListFromPreSalesOrder) {
            List<PreSalesOrderDetail> preDetailList = preSalesDetailMap.get(goodsSales.getExternalSaleNo());
            // Sales with no matching details keep their previous pick total.
            if (CommonUtils.isNotEmptyForList(preDetailList)) {
                Long pickNumberSum = preDetailList.stream().mapToLong((item) -> item.getPickNumber() == null ? 0 : item.getPickNumber()).sum();
                goodsSales.setPickNumberSum(pickNumberSum);
            }
        }
    }

    /**
     * 获取goods_id 对应的已提货数量
     */
    public static Map<String, Long> getGoodsPickNumber(Connection mySqlConn, List<GoodsSales> goodsSalesList) throws Exception {
        // Counts are summed per goods id across all given sales, so the same goods in two sales
        // merge into one total.
        Map<String, Long> goodsPickNumberMap = new HashMap<>();
        if (CommonUtils.isEmptyForList(goodsSalesList)) {
            return goodsPickNumberMap;
        }
        List<GoodsSales> salesListFromPreSalesOrder = goodsSalesList.stream()
                .filter(PreSalesOrderUtils::isPreSalesOrder)
                .collect(Collectors.toList());
        if (CommonUtils.isEmptyForList(salesListFromPreSalesOrder)) {
            return goodsPickNumberMap;
        }
        // one bind placeholder per sales id
        String preSalesIds = salesListFromPreSalesOrder.stream().map(e -> "?").collect(Collectors.joining(","));
        Object[] preSalesIdArgs = salesListFromPreSalesOrder.stream().map(GoodsSales::getExternalSaleNo).toArray();
        String presalesIdsSql = DataBaseHelper.getSql("preSalesOrderDetail.query.bySalesIds");
        presalesIdsSql = presalesIdsSql.replace("{0}", preSalesIds);
        List<PreSalesOrderDetail> preSalesOrderDetailList = DataBaseHelper.queryAll(mySqlConn, PreSalesOrderDetail.class, presalesIdsSql, preSalesIdArgs);
        for (PreSalesOrderDetail preSalesOrderDetail : preSalesOrderDetailList) {
            Long pickNumber = 0L;
            String goodsId = preSalesOrderDetail.getGoodsId();
            if (goodsPickNumberMap.containsKey(goodsId)) {
                pickNumber = goodsPickNumberMap.get(goodsId);
            }
            if (preSalesOrderDetail.getPickNumber() != null) {
                pickNumber = pickNumber + preSalesOrderDetail.getPickNumber();
            }
            goodsPickNumberMap.put(goodsId, pickNumber);
        }
        return goodsPickNumberMap;
    }

    /**
     * 获取订单的商品已提货数量
     */
    public static Map<String, Map<String, Long>> getGoodsPickNumberMap(Connection mySqlConn, List<GoodsSales> goodsSalesList) throws Exception {

        // Keyed by sales id, then goods id. Sales sharing an id add into the same inner map.
        Map<String, Map<String, Long>> goodsPickNumberMap = new HashMap<>();
        if (CommonUtils.isEmptyForList(goodsSalesList)) {
            return goodsPickNumberMap;
        }
        List<GoodsSales> salesListFromPreSalesOrder = goodsSalesList.stream()
                .filter(PreSalesOrderUtils::isPreSalesOrder)
                .collect(Collectors.toList());
        if (CommonUtils.isEmptyForList(salesListFromPreSalesOrder)) {
            return goodsPickNumberMap;
        }
        // one bind placeholder per sales id
        String preSalesIds = salesListFromPreSalesOrder.stream().map(e -> "?").collect(Collectors.joining(","));
        Object[] preSalesIdArgs = salesListFromPreSalesOrder.stream().map(GoodsSales::getExternalSaleNo).toArray();
        String presalesIdsSql = DataBaseHelper.getSql("preSalesOrderDetail.query.bySalesIds");
        presalesIdsSql = presalesIdsSql.replace("{0}", preSalesIds);
        List<PreSalesOrderDetail> preSalesOrderDetailList = DataBaseHelper.queryAll(mySqlConn, PreSalesOrderDetail.class, presalesIdsSql, preSalesIdArgs);
        if (CommonUtils.isEmptyForList(preSalesOrderDetailList)) {
            return goodsPickNumberMap;
        }
        for (GoodsSales goodsSales : goodsSalesList) {
            if (isPreSalesOrder(goodsSales)) {
                List<PreSalesOrderDetail> detailList = preSalesOrderDetailList.stream()
                        .filter(v -> goodsSales.getExternalSaleNo().equals(v.getSalesId()))
                        .collect(Collectors.toList());
                if (CommonUtils.isNotEmptyForList(detailList)) {
                    Map<String, Long> pickMap = goodsPickNumberMap.get(goodsSales.getId());
                    if (null == pickMap) {
                        pickMap = new HashMap<>();
                    }
                    for (PreSalesOrderDetail preSalesOrderDetail : detailList) {
                        Long pickNumber = 0L;
                        String goodsId = preSalesOrderDetail.getGoodsId();
                        if (pickMap.containsKey(goodsId)) {
                            pickNumber = pickMap.get(goodsId);
                        }
                        if (preSalesOrderDetail.getPickNumber() != null) {
                            pickNumber = pickNumber + preSalesOrderDetail.getPickNumber();
                        }
                        pickMap.put(goodsId, pickNumber);
                    }
                    goodsPickNumberMap.put(goodsSales.getId(), pickMap);
                }
            }
        }
        return goodsPickNumberMap;
    }
    /**
     * A sale comes from a presale only if it has a non-empty external sale number and one of the
     * two presale markers. A null sale does not count.
     */
    public static boolean isPreSalesOrder(GoodsSales goodsSales) {
        return null != goodsSales && !StringUtils.isNullOrEmpty(goodsSales.getExternalSaleNo())
                && ("preActivitySales".equals(goodsSales.getExField18()) || "preGoodsSales".equals(goodsSales.getExField18()));
    }

}
