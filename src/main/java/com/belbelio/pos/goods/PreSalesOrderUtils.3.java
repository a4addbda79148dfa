package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.entity.PreSalesActivity;
import com.belbelio.pos.goods.entity.PreSalesOrder;
import com.belbelio.pos.goods.entity.PreSalesOrderDetail;
import com.belbelio.pos.login.User;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.promotion.GoodsTicketPojo;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class PreSalesOrderUtils {

    private static Logger LOG = LogManager.getLogger(PreSalesOrderUtils.class);

    /**
     * Builds the pre-sale order detail response as a JSON string. It is rejected before any
     * connection opens when the network check fails. It reads from both MySQL and the local H2
     * database, and closes both.
     */
    public static String queryPreSalesOrderDetailBySalesNo(boolean showCurrentMachine, String salesId, String salesDepartId, String machineCode) {
        Connection connMysql = null;
        Connection connH2DB = null;
        if (!Global.networkCheck()) {
            return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，请检查网络！"));
        }
        try {
            connMysql = DataBaseHelper.getMysqlConn();
            connH2DB = DataBaseHelper.getLocalH2DBConn();
            // "ALL" disables the machine filter. The condition is bound twice because the query
            // uses it in two places.
            String machineIdCond = "ALL";
            if(showCurrentMachine){
                machineIdCond = machineCode;
            }
            // 查询预售单明细
            PreSalesOrder preSalesOrder = DataBaseHelper.queryOne(connMysql, PreSalesOrder.class,
                    "preSalesOrderById.query", new Object[] {salesId, salesDepartId, machineIdCond, machineIdCond});
            if (preSalesOrder == null) {
                return JSON.toJSONString(JsonResultFactory.error("没有查询到该单据信息" + salesId));
            }
            PreSalesActivity preSalesActivity = DataBaseHelper.queryOne(connMysql, PreSalesActivity.class,
                    "preSalesActivity.queryId", new Object[] {preSalesOrder.getPreActivityId()});
            if (preSalesActivity == null) {
                return JSON.toJSONString(JsonResultFactory.error("没有查询活动信息：" + preSalesOrder.getPreActivityId()));
            }
            // Dates on the order override the activity's dates.
            Date salesStartDate = preSalesOrder.getSalesStartDate();//实际销售开始时间
            if (null == salesStartDate) salesStartDate = preSalesActivity.getSalesStartDate();
            Date salesEndDate = preSalesOrder.getSalesEndDate();//实际销售结束时间
            if (null == salesEndDate) salesEndDate = preSalesActivity.getSalesEndDate();
            String salesGoodsFlag = "0";//允许售卖标志位
            // Selling is allowed only while the current time lies strictly between start and end.
            // Either date still null here throws, which ends in the generic error below.
            if (salesStartDate.before(Global.getCurrentDateTime()) && salesEndDate.after(Global.getCurrentDateTime())) {
                salesGoodsFlag = "1";
            }
            preSalesOrder.setSalesGoodsFlag(salesGoodsFlag);
            //根据销售类型查询销售支付统计信息
            List<GoodsShiftCycleAllPayAmount> salesPayAmountList = getGoodsPayBySaleNo(connMysql,connH2DB,salesId,"1");
            //针对取消单，查询退单支付信息
            List<GoodsShiftCycleAllPayAmount> refundPayAmountList = Collections.emptyList();
            // Refund payments are fetched only for cancelled orders. Otherwise the list stays
            // empty rather than null.
            if("CANCEL".equals(preSalesOrder.getSalesFlag())){
                refundPayAmountList =  getGoodsPayBySaleNo(connMysql,connH2DB,salesId,"2");
            }

            List<PreSalesOrderDetail> preSalesOrderDetailList = null;
            preSalesOrderDetailList = DataBaseHelper.queryAll(connMysql, PreSalesOrderDetail.class,
                    "preSalesOrderDetailsBySalesId.query", new Object[] {salesId});
            if(CollectionUtils.isNotEmpty(preSalesOrderDetailList)){

                //抽离带券商品 查询券数据是否存在
                List<String> ticketIds = preSalesOrderDetailList.stream().map(PreSalesOrderDetail::getTicketId)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());

                if (!ticketIds.isEmpty()) {
                    // One "?" per ticket id, so 3 ids give "?,?,?" for {0}. This is built only
                    // when at least one id exists.
                    String placeholders = ticketIds.stream().map(id -> "?").collect(Collectors.joining(","));
                    String sql = DataBaseHelper.getSql("findGoodsTicketById.query");
                    sql = sql.replace("{0}", placeholders);
                    List<GoodsTicket> goodsTicketList = DataBaseHelper.queryAll(connMysql, GoodsTicket.class, sql, ticketIds.toArray());

                    //分别替换券码
                    preSalesOrderDetailList.forEach(model -> {
                        for (GoodsTicket ticket : goodsTicketList) {
                            // The first ticket with the same id wins. Lines whose ticket is not
                            // found keep their own name and class.
                            if (ticket.getId().equals(model.getTicketId())) {
                                model.setGoodsName(ticket.getName());
                                model.setClassId(ticket.getClassId());
                                break;
                            }
                        }
                    });
                }
                preSalesOrderDetailList = convertOrderDetailGoodsPackageName(connMysql, preSalesOrderDetailList,salesId);

                // Special prices use the order's own department, not the salesDepartId argument.
                preSalesOrderDetailList = convertSpecialSalesDetailPirce(connH2DB, preSalesOrderDetailList, preSalesOrder.getSalesdepartId());
                //查询商品券支付金额
                long count = preSalesOrderDetailList.stream().filter(it -> !StringUtils.isNullOrEmpty(it.getTicketId())).count();

                if ("true".equals(Global.getPosProperties("pos.saleGuidGroupPrint", "false")) && count > 0){
                    List<PreSalesOrderDetail> ticketList = preSalesOrderDetailList.stream().filter(it -> it.getTicketId() != null).collect(Collectors.toList());
                    List<GoodsTicketPojo> ticketPojoList = DataBaseHelper.queryAll(connMysql, GoodsTicketPojo.class,"query.preSales.goodsTicketShareMoney",new Object[]{preSalesOrder.getId()});

                    if (CommonUtils.isNotEmptyForList(ticketPojoList)){
                        if (CommonUtils.isNotEmptyForList(ticketList)){
                            ticketPojoList.forEach(it -> {
                                // 999 is the default rank for a pojo whose ticket matches no order
                                // line. It sorts such pojos after matched ones whose exField19 is
                                // lower.
                                it.setExField19(999);
                                PreSalesOrderDetail salesDetail1 = ticketList.stream().filter(item -> item.getTicketId().equals(it.getTicketId())).findFirst().orElse(null);
                                if (null != salesDetail1){
                                    it.setExField19(salesDetail1.getExField19());
                                    it.setTicketName(salesDetail1.getGoodsName());
                                }
                            });
                        }

                        // Sorting before grouping keeps each detail's list in ascending exField19
                        // order, because groupingBy with toList keeps encounter order. Every pojo
                        // needs a goods detail id, since groupingBy rejects a null key with a
                        // NullPointerException. A detail with no pojos gets a null list.
                        Map<String, List<GoodsTicketPojo>> listMap = ticketPojoList.stream().sorted(Comparator.comparingInt(GoodsTicketPojo::getExField19)).collect(Collectors.groupingBy(GoodsTicketPojo::getGoodsDetailId, Collectors.toList()));
                        preSalesOrderDetailList.forEach(it -> {
                            it.setTicketPojoList(listMap.get(it.getId()));
                        });
                    }
                }

                //查询库存数量
                fillGoodsInvCtrl(connH2DB, preSalesOrderDetailList);

                //限定押金限制标识
                String limitByKind = Global.getPosProperties("pos.deposit.limitByKind", "");
                for (PreSalesOrderDetail salesDetail : preSalesOrderDetailList) {
                    if (StringUtils.isNullOrEmpty(limitByKind)){
                        continue;
                    }
                    String[] kindCodeList = limitByKind.split(",");
                    for (String code : kindCodeList) {
                        // This is a prefix match. With "A1,B", kind codes "A105" and "B2" are
                        // flagged. An empty entry, as in "A,,B", matches every kind code. Once
                        // limitByKind is set, each line needs a non-null kind code.
                        if (salesDetail.getKindCode().indexOf(code, 0) == 0) {
                            salesDetail.setDepositLimitFlag(true);
                            break;
                        }
                    }
                }

            }
            //按序号排序
            CommonUtils.sortPreSalesOrderDetailBySerialNumber(preSalesOrderDetailList);

            // The order's activity type is copied onto the activity, so the front end can read it
            // from either object.
            preSalesActivity.setActivityType(preSalesOrder.getActivityType());
            Map<String, Object> map = new HashMap();
            map.put("preSalesOrder", preSalesOrder);
            map.put("preSalesOrderDetail", preSalesOrderDetailList);
            map.put("salesPayAmountList",salesPayAmountList);
            map.put("refundPayAmountList",refundPayAmountList);
            map.put("preSalesActivity",preSalesActivity);
            // The default is false. It turns true only for a paid ("1"), still INITAL order whose
            // selling period has not ended.
            map.put("isSaleBeforeOrder", false);

        	/*
        	 * 预售单拆单销售 前台进行提示
        	 */
            if("1".equals(preSalesOrder.getPayStatus()) && "INITAL".equals(preSalesOrder.getSalesFlag())
                    && salesEndDate.after(Global.getCurrentDateTime())) {
                map.put("isSaleBeforeOrder", true);
            }

            //预售转销售，查询销售单信息
            if("OK".equals(preSalesOrder.getSalesFlag()) && !StringUtils.isNullOrEmpty(preSalesOrder.getOrderSalesId())){
                List<GoodsShiftCycleAllPayAmount> goodsSalesPayAmountList = null;
                // The local H2 copy is tried first only for the current machine. MySQL is the
                // fallback when that yields null or nothing.
                if(showCurrentMachine) {
                    goodsSalesPayAmountList = DataBaseHelper.queryAll(connH2DB, GoodsShiftCycleAllPayAmount.class,
                            "GoodsShiftCyclePayAmountBySalesNo.query", new Object[]{preSalesOrder.getOrderSalesId()});
                }
                if(CommonUtils.isEmptyForList(goodsSalesPayAmountList)){
                    goodsSalesPayAmountList = DataBaseHelper.queryAll(connMysql, GoodsShiftCycleAllPayAmount.class,
                            "GoodsShiftCyclePayAmountBySalesNo.query", new Object[]{preSalesOrder.getOrderSalesId()});
                }
                if(CommonUtils.isNotEmptyForList(goodsSalesPayAmountList)){
                    List<GoodsShiftCycleAllPayAmount> newGoodsSalesPayAmountList = new ArrayList<>();
                    goodsSalesPayAmountList.forEach(v -> {
                        // Prepayment rows are dropped so the deposit is not listed again among the
                        // final sale's payments. The key is added only when some rows existed.
                        if(!"pre_pay".equals(v.getPayWay()))
                            newGoodsSalesPayAmountList.add(v);
                    });
                    map.put("goodsSalesPayAmountList", newGoodsSalesPayAmountList);
                }

                //查询商品数量
                Long count = 0L;
                List<GoodsSalesDetail> goodsSalesDetailList = null;
                if(showCurrentMachine) {
                    goodsSalesDetailList = DataBaseHelper.queryAll(connH2DB, GoodsSalesDetail.class,
                            "goodsSalesDetail.queryList", new Object[]{preSalesOrder.getOrderSalesId()});
                }
                if(CommonUtils.isEmptyForList(goodsSalesDetailList)){
                    goodsSalesDetailList = DataBaseHelper.queryAll(connMysql, GoodsSalesDetail.class,
                            "goodsSalesDetail.queryList", new Object[]{preSalesOrder.getOrderSalesId()});
                }
                // This is the total quantity over all sale lines, and 0 when there are none.
                count = goodsSalesDetailList.stream().map(v -> v.getSalesNumber()).reduce(Long::sum).orElse(0L);
                map.put("salesGoodsCount", count);
            }

            //预售转退单，查询退单信息
            if("OK".equals(preSalesOrder.getSalesFlag()) && !StringUtils.isNullOrEmpty(preSalesOrder.getOrderRefundId())){
                List<GoodsShiftCycleAllPayAmount> returnSalesPayAmountList = null;
                if(showCurrentMachine) {
                    returnSalesPayAmountList = DataBaseHelper.queryAll(connH2DB, GoodsShiftCycleAllPayAmount.class,
                            "GoodsShiftCyclePayAmountBySalesNo.query", new Object[]{preSalesOrder.getOrderRefundId()});
                }
                if(CommonUtils.isEmptyForList(returnSalesPayAmountList)){
                    returnSalesPayAmountList = DataBaseHelper.queryAll(connMysql, GoodsShiftCycleAllPayAmount.class,
                            "GoodsShiftCyclePayAmountBySalesNo.query", new Object[]{preSalesOrder.getOrderRefundId()});
                }
                if(CommonUtils.isNotEmptyForList(returnSalesPayAmountList)){
                    List<GoodsShiftCycleAllPayAmount> newReturnSalesPayAmountList = new ArrayList<>();
                    returnSalesPayAmountList.forEach(v -> {
                        if(!"pre_pay".equals(v.getPayWay()))
                            newReturnSalesPayAmountList.add(v);
                    });
                    map.put("returnSalesPayAmountList", newReturnSalesPayAmountList);
                }
            }

            String isPrintTicket = Global.getPosConfigEnv("arm-pos.print", "pos.print.isPrintTicket", "false");//是否打印券数量
            if("true".equals(isPrintTicket)) {

                List<GoodsTicket> goodsTicketList = DataBaseHelper.queryAll(connMysql, GoodsTicket.class, "GoodTicketBySaleNo.query", new Object[]{salesId});
                if(goodsTicketList!=null&&goodsTicketList.size()>0) {
                    long giftCouponsCount = goodsTicketList.stream().filter(it -> "giftCoupons".equals(it.getClassifyMode())).count();
                    map.put("giftCouponsCount", giftCouponsCount);
                    map.put("ticketTotalNumber", 0);
                    // The non-gift ticket count. For example, 5 tickets with 2 gift coupons gives
                    // 3. Both keys are absent when the sale has no tickets.
                    if (goodsTicketList.size() > giftCouponsCount) {
                        map.put("ticketTotalNumber", goodsTicketList.size() - giftCouponsCount);
                    }
                }
            }

            return JSON.toJSONString(JsonResultFactory.success("预售单详情查询成功", map));
        } catch (Exception e) {
            LOG.error("预售单详情查询失败：",e);
            return JSON.toJSONString(JsonResultFactory.error("预售单详情查询失败"));
        } finally {
            DataBaseHelper.closeWithoutException(connMysql);
            DataBaseHelper.closeWithoutException(connH2DB);
        }
    }

    /**
     * Applies department special prices and the configured barcode print price to each line, in
     * place. It returns the same list.
     */
    static List<PreSalesOrderDetail> convertSpecialSalesDetailPirce(Connection conn,List<PreSalesOrderDetail> preSalesOrderDetailList,String officeId)
            throws SQLException {
        // The current user is needed only when officeId is null. With neither available, the
        // officeId line throws.
        User currentUser = (User) Global.getContext("currentUser");
        try {
            officeId = officeId != null ? officeId : currentUser.getOfficeId();
            String gwdBarCode = Global.getPosProperties("pos.gwd.barcode","");
            String[] gwdBarCodes = null;
            if(!StringUtils.isNullOrEmpty(gwdBarCode)){
                gwdBarCodes =  gwdBarCode.split(",");
            }
            // 查询变价表明细信息
            String specialsSql;
            String goodsIdArray = "";
            for(PreSalesOrderDetail salesOrderDetail :preSalesOrderDetailList){
                // Goods ids are inlined as quoted literals, with single quotes doubled. For
                // example, ids 12 and 34 become "'12','34'" once the trailing comma is cut. A null
                // id becomes the literal 'null'.
                goodsIdArray += "'"+String.valueOf(salesOrderDetail.getGoodsId()).replace("'", "''")+"',";
            }
            // This needs a non-empty list. With no lines the string is empty and substring(0, -1)
            // throws. The only caller here passes a list already checked as non-empty.
            goodsIdArray = goodsIdArray.substring(0, goodsIdArray.length() - 1);
            specialsSql = DataBaseHelper.getSql("GoodsDeptInfoSpecial.queryList");
            specialsSql = specialsSql.replace("{0}", goodsIdArray);
            List<GoodsDeptSpecials> goodsDeptSpecialsList = DataBaseHelper.queryAll(conn, GoodsDeptSpecials.class,
                    specialsSql, new Object[]{officeId});
            for(PreSalesOrderDetail preSalesOrderDetail : preSalesOrderDetailList) {
                if(!StringUtils.isNullOrEmpty(preSalesOrderDetail.getTicketId())){
                    preSalesOrderDetail.setTicketFlag(true);
                }
                GoodsDeptSpecials goodsDeptSpecials = null;
                if(CommonUtils.isNotEmptyForList(goodsDeptSpecialsList)){
                    for (GoodsDeptSpecials deptSpecials : goodsDeptSpecialsList) {
                        // The first special row for a goods id wins.
                        if (deptSpecials.getGoodsId().equals(preSalesOrderDetail.getGoodsId())) {
                            goodsDeptSpecials = deptSpecials;
                            break;
                        }
                    }
                }
                if (goodsDeptSpecials != null) {
                    // Only non-null special fields override the line's values.
                    if (null != goodsDeptSpecials.getSpecialSalesPrice()) {
                        preSalesOrderDetail.setSalesPrice(goodsDeptSpecials.getSpecialSalesPrice());
                    }
                    if (null != goodsDeptSpecials.getSpecialMsPrice()) {
                        preSalesOrderDetail.setMemberPrice(goodsDeptSpecials.getSpecialMsPrice());
                    }
                    if (null != goodsDeptSpecials.getSpecialStatus()) {
                        preSalesOrderDetail.setGoodsStatus(goodsDeptSpecials.getSpecialStatus());
                    }
                }
                if(gwdBarCodes != null && gwdBarCodes.length > 0) {
                    for (String code : gwdBarCodes) {
                        // On a configured barcode, the print price comes from the goods base
                        // record. If no record is found, the print price is left as it was.
                        if (code.equals(preSalesOrderDetail.getBarcode())) {
                            GoodsBase base = GoodsBaseUtils.get(preSalesOrderDetail.getGoodsId());
                            if (base != null) {
                                preSalesOrderDetail.setPrintPrice(base.getSalesPrice());
                            }
                            break;
                        }
                    }
                }
            }
            return preSalesOrderDetailList;
        } catch (SQLException e) {
            throw e;
        }
    }

}
