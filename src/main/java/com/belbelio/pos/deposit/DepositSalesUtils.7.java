package com.belbelio.pos.deposit;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.goods.GoodsSales;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.goods.GoodsSalesDetailExtend;
import com.belbelio.pos.goods.GoodsSalesDetailExtendUtils;
import com.belbelio.pos.goods.enums.BottomCodeRefundTypeEnum;
import com.belbelio.pos.goods.utils.GoodsBottomCodeUtils;
import com.belbelio.pos.login.User;
import com.belbelio.pos.o2o.PreGoodsSales;
import com.belbelio.pos.promotion.GoodsBrand;
import com.belbelio.pos.promotion.GoodsKind;
import com.belbelio.pos.service.SysParam;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * Helpers for depositing goods from a completed sale.
 */
public class DepositSalesUtils {
    private static Logger LOG = LogManager.getLogger(DepositSalesUtils.class);

    /**
     * Saves a whole or partial deposit of goods from a paid sale and returns a JSON success or
     * error string; exceptions are never thrown to the caller. A first deposit inserts the header
     * and detail rows and charges the store limit. A later deposit raises the stored quantities or
     * adds new lines to the existing header. Brand and kind limits and the security codes are then
     * updated, and the H2 and MySQL connections are committed together.
     */
    public static String goodsSalesDeposit(String salesInfoJson, String salesGoodsListJson) {
        Connection mySqlConn = null;
        Connection connH2DB = null;
        String errorMsg = "";
        User currentUser = (User) Global.getContext("currentUser");
        try {
            connH2DB = DataBaseHelper.getLocalH2DBConn();
            mySqlConn = DataBaseHelper.getMysqlConn();
            // The connections are opened before the input checks; early returns still close them
            // in the finally block.
            if (StringUtils.isNullOrEmpty(salesInfoJson)) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
            }
            GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
            CommonUtils.salesRemarksReplaceAll(salesInfo);
            if (StringUtils.isNullOrEmpty(salesGoodsListJson)) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
            }
            if (null == salesInfo.getSalesNo()) {
                return JSON.toJSONString(JsonResultFactory.error("寄存单号为空！"));
            }
            // For an O2O sale with an external number, a pre-order that exists but is not in
            // status "1" blocks the deposit. No pre-order found lets it through.
            if ("O2O".equals(salesInfo.getSalesChannelId())
                    && !StringUtils.isNullOrEmpty(salesInfo.getExternalSaleNo())) {
                PreGoodsSales preGoodsSales = DataBaseHelper.queryOne(mySqlConn, PreGoodsSales.class,
                        "PreGoodsSalesOTOByExternalSaleNo.query", new Object[] { salesInfo.getExternalSaleNo() });
                if (null != preGoodsSales && !"1".equals(preGoodsSales.getSalesStatus())) {
                    return JSON.toJSONString(JsonResultFactory.error("O2O商城单据未完成提货，不允许寄存操作！"));
                }
            }
            String limitDateNum = Global.getPosProperties("pos.depositSales.dateNum", "");
            if (!StringUtils.isNullOrEmpty(limitDateNum)) {
                // A limit of "0" rejects any sale dated before today; the day-count comparison
                // below then still applies.
                if ("0".equals(limitDateNum)) {
                    Date currentDate = Global.formatString2Date(Global.getCurDateTime(), "yyyy-MM-dd");
                    if (salesInfo.getSalesDate().before(currentDate)) {
                        return JSON.toJSONString(JsonResultFactory.error("超过当天的销售单，不允许进行寄存操作！"));
                    }
                }
                long betweenDays = betweenDate(salesInfo.getSalesDate(), Global.getCurrentDateTime());
                long limitNum = Long.valueOf(limitDateNum);
                // The sale may be at most limitNum days old, as measured by betweenDate.
                if (betweenDays - limitNum > 0) {
                    return JSON.toJSONString(JsonResultFactory.error("超过" + limitNum + "天的销售单，不允许进行寄存操作！"));
                }
            }
            List<GoodsSalesDepositDetail> salesGoodsList = JSON.parseArray(salesGoodsListJson,GoodsSalesDepositDetail.class);
            LOG.error("salesGoodsListJson666："+salesGoodsListJson);
            if (salesGoodsList.size() <= 0) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
            }
            if (!"1".equals(salesInfo.getPayStatus())) {
                return JSON.toJSONString(JsonResultFactory.error("销售单未支付成功，不能进行寄存操作！"));
            }
            if (StringUtils.isNullOrEmpty(salesInfo.getPickType())) {
                return JSON.toJSONString(JsonResultFactory.error("请选择寄存提货方式！"));
            }
            if (StringUtils.isNullOrEmpty(salesInfo.getDesShopType())) {
                return JSON.toJSONString(JsonResultFactory.error("请选择寄存提货门店范围！"));
            }
            String mediumUnitMultipleLimitInfo = mediumUnitMultipleLimit(salesGoodsList, "2", salesInfo.getSalesNo());
            if (!StringUtils.isNullOrEmpty(mediumUnitMultipleLimitInfo)) {
                return JSON.toJSONString(JsonResultFactory.error(mediumUnitMultipleLimitInfo));
            }
            Map<String, Long> goodsNumMap = new HashMap<String, Long>();

            List<GoodsSalesDepositDetail> depositGoodsList = new ArrayList<GoodsSalesDepositDetail>();
            for (GoodsSalesDepositDetail goodsItem : salesGoodsList) {
                GoodsSalesDepositDetail detail = goodsItem;
                String orderNo =salesInfo.getSalesNo();
                String detailOrderNo = detail.getSalesNo();

                // The line is checked against the sale only when both sales numbers are present. A
                // mismatch means the client is showing stale data.
                if (null != orderNo && detailOrderNo != null ) {
                    if (!orderNo.equals(detailOrderNo)) {
                        return JSON.toJSONString(JsonResultFactory.error("寄存数据发生变化，请重新使用手机号码或单号查询数据后进行寄存"));
                    }
                }
                GoodsSalesDetail fullName = DataBaseHelper.queryOne(mySqlConn, GoodsSalesDetail.class, "goodsSalesDetail.query.goodsFullName", new Object[] {detail.getGoodsId() });

                detail.setGoodsFullName(fullName.getGoodsFullName());
                // Lines with a null or non-positive deposit number are left out. The quantities of
                // the remaining lines are summed per goods id for the code-count check.
                if (null != detail.getDepositNumber() && detail.getDepositNumber() > 0) {
                    depositGoodsList.add(detail);
                    Long goodsNum = goodsNumMap.get(detail.getGoodsId());
                    if (null == goodsNum) {
                        goodsNum = detail.getDepositNumber();
                    } else {
                        goodsNum += detail.getDepositNumber();
                    }
                    goodsNumMap.put(detail.getGoodsId(), goodsNum);
                }
            }
            if (depositGoodsList.isEmpty()) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有选择寄存的商品！"));
            }

            // Any sale that names this one as its original means a return exists, so the deposit
            // is refused.
            List<GoodsSales> oriGoodsSales = DataBaseHelper.queryAll(mySqlConn, GoodsSales.class, "GoodsSalesByOriSalesNo", new Object[] { salesInfo.getSalesNo() });

            if (oriGoodsSales != null && oriGoodsSales.size() > 0) {
                return JSON.toJSONString(JsonResultFactory.error("该销售单已生成退货单,不能进行商品寄存操作"));
            }
            GoodsSales goodsSales = DataBaseHelper.queryOne(mySqlConn, GoodsSales.class, "goodsSales.queryById",
                    new Object[] { salesInfo.getSalesNo() });
            // A completed ("OK") sale must have at least one settle row before it can be
            // deposited.
            if (null != goodsSales && "OK".equals(goodsSales.getSalesFlag())) {
                Long settleCount = (Long) DataBaseHelper.queryOneColumn(mySqlConn, "goodsSalesSettle.queryCount", new Object[] { salesInfo.getSalesNo() });
                if (settleCount.longValue() == 0) {
                    return JSON.toJSONString(JsonResultFactory.error("销售单异常，未记录销售成本，不允许寄存"));
                }
            }
            String salesSelfUnpaidDeposit = Global.getPosProperties("sales.self.unpaid.deposit", "false");
            // An unpaid self-pay order is blocked unless sales.self.unpaid.deposit is "true".
            if (null != goodsSales && "false".equals(salesSelfUnpaidDeposit)
                    && "selfPayGoodsSales".equals(goodsSales.getExField18()) && !"1".equals(goodsSales.getExField19())) {
                return JSON.toJSONString(JsonResultFactory.error("自助付款订单还未付款，不允许寄存！"));
            }

            GoodsSalesDeposit goodsSalesDeposit = DataBaseHelper.queryOne(mySqlConn, GoodsSalesDeposit.class, "GoodsSalesDepositBySaleNo.query", new Object[] { salesInfo.getSalesNo() });
            GoodsDepositLimit goodsDepositLimit = DataBaseHelper.queryOne(mySqlConn, GoodsDepositLimit.class, "goodsDepositLimit.query", new Object[] { currentUser.getOfficeId() });
            boolean newDepositFlag = false;
            Date printPickDate = null;
            String printPickDateStr = null;
            // An existing deposit header means this request is a further partial deposit. With
            // pos.partDeposit.limit "true", a header whose adjust is "DEPOSIT" is rejected as
            // still being processed.
            if (goodsSalesDeposit == null) {
                newDepositFlag = true;
            } else {
                String partDepositLimit = Global.getPosProperties("pos.partDeposit.limit", "true");
                if ("true".equals(partDepositLimit)) {
                    String adjust = goodsSalesDeposit.getAdjust();
                    if (!StringUtils.isNullOrEmpty(adjust)) {
                        LOG.error("DEPOSIT ADJUST FLAG:{}",adjust);
                        if ("DEPOSIT".equals(adjust)) {
                            return JSON.toJSONString(JsonResultFactory.error("该单还有寄存单据正在处理中，请稍后再重试"));
                        }
                    }
                }
            }
            // The pick-up deadline is maxTimeLimit days after today for a new deposit, or after
            // the existing deposit's date. For example, day D with a limit of 30 prints D+30.
            if (null != goodsDepositLimit) {
                if (goodsDepositLimit.getMaxTimeLimit() != null) {
                    if (newDepositFlag) {
                        printPickDate = Global.getCurrentDateTime();
                    } else {
                        printPickDate = goodsSalesDeposit.getSalesDate();
                    }
                    Calendar calendar = new GregorianCalendar();
                    calendar.setTime(printPickDate);
                    calendar.add(Calendar.DATE, goodsDepositLimit.getMaxTimeLimit());
                    printPickDate = calendar.getTime();
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    printPickDateStr = format.format(printPickDate);
                }
            }
            String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
            String refundNeedBottomCode = Global.getPosProperties("refund.need.bottom.code",BottomCodeRefundTypeEnum.nocheck.name());
            // All code handling runs only when security.code.flag is "true" and
            // refund.need.bottom.code is not nocheck, compared ignoring case.
            if ("true".equals(securityCodeFlag) && !BottomCodeRefundTypeEnum.nocheck.name().equalsIgnoreCase(refundNeedBottomCode)) {

                List<String> goodsIdsList = new ArrayList<>();
                for (GoodsSalesDepositDetail goodsItem : depositGoodsList) {
                    GoodsBottomCodeUtils.setBottomCodeByDetail(goodsItem);
                    // Lines already flagged "1" or "2" keep that flag. The others take the flag
                    // from exField10 of their H2 goods base row.
                    if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())) {
                        continue;
                    }
                    goodsIdsList.add(goodsItem.getGoodsId());
                }

                if (CommonUtils.isNotEmptyForList(goodsIdsList)) {
                    String goodsQuerySql = DataBaseHelper.getSql("goodsbase.query.byGoodsIds");
                    // The id list is spliced into the SQL text as one "?" per id, replacing "{0}".
                    // The office id is the only other argument, so the ids go after it when a "?"
                    // comes before "{0}", and ahead of it otherwise. For example, "office_id = ?
                    // and id in ({0})" with ids g1 and g2 becomes "in (?,?)" with arguments
                    // [office, g1, g2].
                    String idPlaceholders = String.join(",", Collections.nCopies(goodsIdsList.size(), "?"));
                    int idsIndex = goodsQuerySql.indexOf("{0}");
                    int paramsBeforeIds = 0;
                    // Only the "?" marks before "{0}" are counted, so the argument list keeps the
                    // same order as the placeholders. Math.min caps the insert position at 1
                    // because there is just one scalar argument.
                    for (int i = 0; i < idsIndex; i++) {
                        if (goodsQuerySql.charAt(i) == '?') {
                            paramsBeforeIds++;
                        }
                    }
                    List<Object> goodsQueryArgs = new ArrayList<>();
                    goodsQueryArgs.add(currentUser.getOfficeId());
                    goodsQueryArgs.addAll(Math.min(paramsBeforeIds, goodsQueryArgs.size()), goodsIdsList);
                    goodsQuerySql = goodsQuerySql.replace("{0}", idPlaceholders);
                    List<GoodsBase> goodsBaseList = DataBaseHelper.queryAll(connH2DB, GoodsBase.class, goodsQuerySql,
                            goodsQueryArgs.toArray());
                    for (GoodsBase goodsBase : goodsBaseList) {
                        for (GoodsSalesDepositDetail goodsItem : depositGoodsList) {
                            if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())) {
                                continue;
                            }
                            if (goodsBase.getId().equals(goodsItem.getGoodsId())) {
                                goodsItem.setSecurityCodeFlag(goodsBase.getExField10());
                            }
                        }
                    }
                }
                List<String> goodsIdList = new ArrayList<String>();
                List<GoodsSalesDetailExtend> totalRefundExtendList = new ArrayList<>();
                Map<String, List<GoodsSalesDetailExtend>> extendMap = GoodsSalesDetailExtendUtils.selectGoodsSalesDetailExtendList(connH2DB,mySqlConn, salesInfo.getSalesNo(), "deposit", totalRefundExtendList);
                if(null != extendMap){
                    boolean checkStrongFlag = true;
                    if (BottomCodeRefundTypeEnum.noStrong.name().equalsIgnoreCase(refundNeedBottomCode)){
                        checkStrongFlag = false;
                    }
                    StringBuilder builderInfo = new StringBuilder();
                    StringBuilder builder = new StringBuilder();
                    StringBuilder refundBuilder = new StringBuilder();
                    StringBuilder refundDepositBuilder = new StringBuilder();
                    // The code check runs once per goods id, because the entered codes are keyed
                    // by goods id and goodsNumMap already sums the deposit numbers of every line
                    // of that goods.
                    f1:for(GoodsSalesDepositDetail goodsItem:depositGoodsList){
                        // Lines carrying a ticket id are not code-checked.
                        if(StringUtils.isNullOrEmpty(goodsItem.getTicketId())){
                            if("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())){
                                String goodsId = goodsItem.getGoodsId();
                                if (goodsIdList.contains(goodsId)) {
                                    continue f1;
                                }
                                goodsIdList.add(goodsId);
                                List<GoodsSalesDetailExtend> oriExtendList = extendMap.get(goodsId);
                                if(CommonUtils.isNotEmptyForList(oriExtendList)){
                                    if(null != salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty()
                                            && salesInfo.getGoodsSalesDetailSecurityList().size() >= 1){
                                        List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
                                        if(null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty() && goodsSalesDetailExtendList.size() >= 1){
                                            Long goodsNum = goodsNumMap.get(goodsId);
                                            // The number of entered codes must equal the total
                                            // deposit number for the goods. For example, two lines
                                            // of goods G with 2 and 1 need exactly 3 codes.
                                            if(null != goodsNum && goodsNum.intValue() != goodsSalesDetailExtendList.size()){
                                                builderInfo.append(goodsItem.getGoodsName()+",");
                                            } else{
                                                f3:for(GoodsSalesDetailExtend salesDetailExtend :goodsSalesDetailExtendList){
                                                    // Flag "1" needs both a security code and a series
                                                    // number. Flag "2" needs only the security code.
                                                    if(StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode()) || StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber())){
                                                        //1编码和识别码同时验证  2 防伪码验证
                                                        if("1".equals(goodsItem.getSecurityCodeFlag())){
                                                            builderInfo.append(goodsItem.getGoodsName()+",");
                                                            break f3;
                                                        }else if ("2".equals(goodsItem.getSecurityCodeFlag()) && StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())){
                                                            builderInfo.append(goodsItem.getGoodsName()+",");
                                                            break f3;
                                                        }
                                                    }
                                                    boolean isValid = false;
                                                    for(GoodsSalesDetailExtend detailExtend:oriExtendList){
                                                        // Each original code can be matched only once,
                                                        // because it is marked used on the first match. The
                                                        // same code entered twice therefore cannot both pass
                                                        // against one original.
                                                        if(!detailExtend.getUsedFlag() && GoodsSalesDetailExtendUtils.compareSecurityCode(detailExtend.getGoodsId() ,salesDetailExtend.getSecurityCode(), detailExtend.getSecurityCode())) {
                                                            isValid = true;
                                                            detailExtend.setUsedFlag(true);
                                                            break;
                                                        }
                                                    }
                                                    // In noStrong mode a code that matches no unused
                                                    // original is accepted without being reported.
                                                    if(!isValid && checkStrongFlag){
                                                        // An unmatched code found among codes already
                                                        // returned is reported as returned: by a deposit
                                                        // when its order type is "deposit", by a refund
                                                        // otherwise.
                                                        if (CommonUtils.isNotEmptyForList(totalRefundExtendList)) {
                                                            for (GoodsSalesDetailExtend detailExtend : totalRefundExtendList) {
                                                                if (goodsId.equals(detailExtend.getGoodsId()) && GoodsSalesDetailExtendUtils.compareSecurityCode(detailExtend.getGoodsId(),salesDetailExtend.getSecurityCode(), detailExtend.getSecurityCode())) {
                                                                    isValid = true;
                                                                    if("deposit".equals(detailExtend.getOrderType())){
                                                                        refundDepositBuilder.append(goodsItem.getGoodsName()+"【"+salesDetailExtend.getSecurityCode() + "】\n");
                                                                    }else {
                                                                        refundBuilder.append(goodsItem.getGoodsName()+"【"+salesDetailExtend.getSecurityCode() + "】\n");
                                                                    }
                                                                    break ;
                                                                }
                                                            }
                                                        }
                                                        if(!isValid){
                                                            builder.append(goodsItem.getGoodsName()+"【"+salesDetailExtend.getSecurityCode() + "】\n");
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            builderInfo.append(goodsItem.getGoodsName()+",");
                                        }
                                    } else {
                                        builderInfo.append(goodsItem.getGoodsName()+",");
                                    }
                                }
                            }
                        }
                    }
                    // Errors are reported in a fixed priority: incomplete codes first, then codes
                    // already returned, then codes that differ from the original sale. The
                    // substring drops the trailing comma.
                    if (builderInfo.length() >0){
                        return JSON.toJSONString(JsonResultFactory.error("下方商品的识别序列号或防伪码填写不完整：\n"+ builderInfo.substring(0, builderInfo.length() - 1)));
                    }
                    if(refundBuilder.length()>0 ||refundDepositBuilder.length()>0){
                        if (refundBuilder.length()>0 && refundDepositBuilder.length()>0){
                            return JSON.toJSONString(JsonResultFactory.error("下方识别序列号或防伪码已被退货退回：\n" + refundBuilder+"\n下方识别序列号或防伪码已被寄存退回：\n"+ refundDepositBuilder));
                        }else if (refundBuilder.length()>0){
                            return JSON.toJSONString(JsonResultFactory.error("下方识别序列号或防伪码已被退货退回：\n" + refundBuilder));
                        }else{
                            return JSON.toJSONString(JsonResultFactory.error("下方识别序列号或防伪码已被寄存退回：\n" + refundDepositBuilder));
                        }
                    }
                    if(builder.length() >0 || builderInfo.length()>0){
                        if (builder.length() >0 ){
                            return JSON.toJSONString(JsonResultFactory.error("下方识别序列号或防伪码和原单不一致：\n" + builder));
                        }
                    }
                }
                StringBuilder builder;
                // Entered codes must be unique across all deposited goods, compared ignoring case.
                // A code equal, ignoring case, to the goods' special bottom code is exempt from
                // this check.
                if (null != salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty() && salesInfo.getGoodsSalesDetailSecurityList().size() > 0) {
                    Map<String, List<GoodsSalesDetailExtend>> allDetailExtendMap = new HashMap<>();
                    for(GoodsSalesDepositDetail goodsItem:depositGoodsList){
                        if(!StringUtils.isNullOrEmpty(goodsItem.getTicketId())){
                            continue;
                        }
                        if(!"1".equals(goodsItem.getSecurityCodeFlag()) && !"2".equals(goodsItem.getSecurityCodeFlag())){
                            continue;
                        }
                        List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsItem.getGoodsId());

                        if(CommonUtils.isNotEmptyForList(goodsSalesDetailExtendList)){
                            // The bottom-code settings of the deposit line are copied onto each
                            // entered code so they travel with it.
                            goodsSalesDetailExtendList.forEach(v ->{
                                v.setCheckBottomCode(goodsItem.getCheckBottomCode());
                                v.setSpecialBottomCode(goodsItem.getSpecialBottomCode());
                                v.setCheckRegularExpression(goodsItem.getCheckRegularExpression());
                            });
                            allDetailExtendMap.put(goodsItem.getGoodsId(), goodsSalesDetailExtendList);
                        }
                    }
                    if(allDetailExtendMap.size() > 0){
                        builder = new StringBuilder();
                        List<String> bottomCodeList = new ArrayList<>();
                        for(List<GoodsSalesDetailExtend> extendInfo : allDetailExtendMap.values()){
                            for(GoodsSalesDetailExtend salesDetailExtend:extendInfo){
                                if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())){
                                    if(StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) || !salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())){
                                        if(bottomCodeList.contains(salesDetailExtend.getSecurityCode().toLowerCase())){
                                            builder.append(salesDetailExtend.getGoodsName()+ "【"+salesDetailExtend.getSecurityCode() + "】\n");
                                            continue;
                                        }else {
                                            bottomCodeList.add(salesDetailExtend.getSecurityCode().toLowerCase());
                                        }
                                    }
                                }
                            }
                        }
                        if (builder.length() > 0) {
                            return JSON.toJSONString(JsonResultFactory.error("下方商品识别序列号或防伪码重复:\n" + builder));
                        }
                    }
                }
            } else if (null != salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty() && salesInfo.getGoodsSalesDetailSecurityList().size() > 0) {
                salesInfo.setGoodsSalesDetailSecurityList(null);
            }
            String date = Global.getCurDateTime();
            Long depositAmount = 0l;
            if (newDepositFlag) {
                for (GoodsSalesDepositDetail goodsItem : depositGoodsList) {
                    // The deposit amount is the deposit number times the deal price, summed over
                    // all deposited lines, in integer money units.
                    depositAmount += goodsItem.getDepositNumber() * goodsItem.getDealPrice();
                }
                if (goodsDepositLimit != null && null != goodsDepositLimit.getMaxMoney()) {
                    if (goodsDepositLimit.getMaxMoney() == 0) {
                        return JSON.toJSONString(JsonResultFactory.error("门店寄存最大限额为0，不支持寄存"));
                    }
                    // A negative deposited total on the store limit triggers a recount from the
                    // deposit records. The recount is rounded half-up to whole units and floored
                    // at 0, and the balance becomes the maximum minus that total, also floored at
                    // 0.
                    if (goodsDepositLimit.getHasDepositeMoney() < 0) {
                        BigDecimal bigDecimal = (BigDecimal) DataBaseHelper.queryOneColumn(mySqlConn, "goodsDepositLimit.selectAllByOfficeId", new Object[] { currentUser.getOfficeId() });
                        Long hasDepositeMoney = bigDecimal.setScale(0, RoundingMode.HALF_UP).longValue();
                        if (hasDepositeMoney < 0) {
                            hasDepositeMoney = 0l;
                        }
                        goodsDepositLimit.setHasDepositeMoney(hasDepositeMoney);
                        Long banlanceMoney = goodsDepositLimit.getMaxMoney() - hasDepositeMoney;
                        if (banlanceMoney < 0) {
                            banlanceMoney = 0l;
                        }
                        goodsDepositLimit.setBanlanceMoney(banlanceMoney);
                    }
                    // A negative stored balance is treated as 0 before the comparison.
                    if (goodsDepositLimit.getBanlanceMoney() < 0l) {
                        goodsDepositLimit.setBanlanceMoney(0l);
                    }
                    // A tolerance of 100 money units applies: the deposit may exceed the remaining
                    // balance by up to 100. For example, a balance of 5000 accepts an amount of
                    // 5100 and rejects 5101.
                    if (depositAmount - goodsDepositLimit.getBanlanceMoney() > 100) {
                        // Amounts are held in integer money units. Dividing by the money scale
                        // gives yuan, so with a scale of 100 a balance of 12345 prints as 123.45.
                        return JSON.toJSONString(JsonResultFactory.error("已超出门店寄存最大限额，剩余可寄存金额为:" + new BigDecimal(goodsDepositLimit.getBanlanceMoney())
                                .divide(new BigDecimal(Global.getMoneyScale()))
                                .setScale(2, BigDecimal.ROUND_HALF_UP) + "元"));
                    }
                }
                // 以下插入 sale
                List<Object> salesArgsList = new ArrayList<>();
                // The order of the arguments must match the placeholders of "goodsdeposit.insert".
                // The sales number is used for both the id and the sales number.
                salesArgsList.add(salesInfo.getSalesNo());// id
                salesArgsList.add(salesInfo.getSalesNo());
                salesArgsList.add(null);// oriSalesNo
                salesArgsList.add(null);// machineInvoiceNo
                salesArgsList.add(date);// payDate
                salesArgsList.add(currentUser.getOfficeId());
                salesArgsList.add("1");
                salesArgsList.add(salesInfo.getMemberId());
                salesArgsList.add(salesInfo.getSuperMemberId());
                salesArgsList.add(null);
                salesArgsList.add(currentUser.getId());
                salesArgsList.add(salesInfo.getGuideId());
                salesArgsList.add(Global.getMachineId());
                salesArgsList.add(depositAmount);// salesAmount
                salesArgsList.add(depositAmount);
                salesArgsList.add(0l);// manualDiscountValue
                salesArgsList.add(depositAmount);// totalAmount
                salesArgsList.add(0l); // ycReduceValue
                salesArgsList.add(0l);// promotionReduceValue
                salesArgsList.add(null);
                salesArgsList.add(Global.getContext("cycleId"));
                salesArgsList.add("0");
                salesArgsList.add("1");
                salesArgsList.add("DEPOSIT");// exFiled6
                salesArgsList.add("DEPOSIT");// exFiled7
                salesArgsList.add(null);
                salesArgsList.add(null);
                salesArgsList.add(currentUser.getId());
                salesArgsList.add(date);
                salesArgsList.add(currentUser.getId());
                salesArgsList.add(date);
                // Remarks are written only when remarks or member mobile is present; otherwise the
                // column gets null.
                if (StringUtils.isNullOrEmpty(salesInfo.getRemarks()) && StringUtils.isNullOrEmpty(salesInfo.getMsMobile())) {
                    salesArgsList.add(null); // 备注
                } else {
                    salesArgsList.add(salesInfo.getRemarks()); // 备注
                }
                salesArgsList.add("0");
                List<Object> depositArgsList = new ArrayList<>();
                // The deposit insert reuses the sale argument list. The deposit-specific columns
                // are appended after the sale columns, so the order must match the placeholders of
                // "goodsdeposit.insert".
                depositArgsList = salesArgsList;
                depositArgsList.add(salesInfo.getPickType());
                String desShopType = salesInfo.getDesShopType();
                depositArgsList.add(desShopType);
                // The destination shop value is kept only for shop types "1", "2" and "3". For any
                // other type it is also cleared on salesInfo.
                if ("2".equals(desShopType) || "1".equals(desShopType) || "3".equals(desShopType)) {
                    depositArgsList.add(salesInfo.getDesShopValue());
                } else {
                    salesInfo.setDesShopValue(null);
                    depositArgsList.add(null);
                }
                depositArgsList.add(salesInfo.getCreateDate());
                depositArgsList.add(salesInfo.getId());
                if (null == mySqlConn) {
                    mySqlConn = DataBaseHelper.getMysqlConn();
                }
                depositArgsList.add("POS");
                LOG.error("part deposit info :{}" , JSON.toJSONString(depositArgsList));
                DataBaseHelper.save(mySqlConn, "goodsdeposit.insert", depositArgsList.toArray());

                for (GoodsSalesDepositDetail goodsItem : depositGoodsList) {
                    // The sold quantity is checked before it is overwritten with the deposit
                    // number, and the new row stores the deposit number as its quantity.
                    if (goodsItem.getSalesNumber() <= 0) {
                        return JSON.toJSONString(JsonResultFactory.error(goodsItem.getBarCode() + "(" + goodsItem.getGoodsName() + ")\n" + "购买数量必须大于0"));
                    } else {
                        goodsItem.setSalesNumber(goodsItem.getDepositNumber());
                        List<Object> saleDetailsList = new ArrayList<>();
                        saleDetailsList.add(goodsItem.getId());
                        saleDetailsList.add(goodsItem.getSalesId());
                        saleDetailsList.add(goodsItem.getSalesNo());
                        saleDetailsList.add(null);
                        saleDetailsList.add(null);
                        saleDetailsList.add(goodsItem.getBarCode());
                        saleDetailsList.add(goodsItem.getGoodsId());
                        // A missing goods id ends the request before the detail row is written.
                        if (null == goodsItem.getGoodsId() || goodsItem.getGoodsId().equals("")) {
                            return JSON.toJSONString(JsonResultFactory.error("销售商品有修改变更，请重新登录POS"));
                        }
                        saleDetailsList.add(salesInfo.getBelongGuiderId());// 归属导购
                        saleDetailsList.add(salesInfo.getDevelopGuiderId());// 开发导购
                        saleDetailsList.add(null);// 保留金额 rsrvPRice
                        saleDetailsList.add(null);// 保留金重 rsrvWeight
                        saleDetailsList.add(goodsItem.getSalesPrice());
                        saleDetailsList.add(goodsItem.getPayPrice());
                        saleDetailsList.add(goodsItem.getDealPrice());
                        if (goodsItem.getSalesNumber() <= 0) {
                            return JSON.toJSONString(JsonResultFactory.error(("商品销售数量必须大于0")));
                        }
                        saleDetailsList.add(goodsItem.getDepositNumber());
                        // The H2 inventory quantity is adjusted per line, and it is committed
                        // together with the MySQL rows at the end.
                        updateGoodsInvCtrlQuantityByDeposit(connH2DB, goodsItem.getGoodsId(), currentUser.getOfficeId(), goodsItem.getDepositNumber());
                        saleDetailsList.add(goodsItem.getGuideId());// ownerId
                        saleDetailsList.add(null);
                        saleDetailsList.add(null);
                        saleDetailsList.add(null);// 返利折扣金额
                        saleDetailsList.add(null);// 满赠组别
                        saleDetailsList.add(null);
                        saleDetailsList.add(null);
                        saleDetailsList.add(0);// ygiSaleRoundAmount
                        saleDetailsList.add("1");// exField3
                        saleDetailsList.add(goodsItem.getTicketId());// 优惠券号码
                        String discountType = null;
                        if (null != goodsItem.getPromotionShare() && "1".equals(goodsItem.getPromotionShare())) {
                            discountType = "C";
                        }
                        saleDetailsList.add(discountType);
                        saleDetailsList.add(goodsItem.getManualDiscount());
                        saleDetailsList.add(Long.valueOf(goodsItem.getDisValue()));
                        saleDetailsList.add(currentUser.getId());// createBy
                        saleDetailsList.add(date);
                        saleDetailsList.add(currentUser.getId());// updateBy
                        saleDetailsList.add(date);
                        saleDetailsList.add(null);// exField4
                        saleDetailsList.add("0");// salesMergeFlag
                        saleDetailsList.add(null);// goods活动标识

                        LOG.error("第一次部分寄存明细:单号:{},明细id:{},goodsId={},number:{}", goodsItem.getSalesNo(), goodsItem.getId(), goodsItem.getGoodsId(), goodsItem.getDepositNumber());
                        DataBaseHelper.save(mySqlConn, "goodsdepositdetails.insert", saleDetailsList.toArray());
                    }
                }
                // 处理额度
                if (goodsDepositLimit != null && null != goodsDepositLimit.getMaxMoney()) {
                    subGoodsDepositLinit(mySqlConn, currentUser.getOfficeId(), depositAmount);
                }
            } else {
                Map<String, Boolean> pickMap = new HashMap<String, Boolean>();
                List<GoodsSalesDepositPick> goodsSalesDepositPickList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDepositPick.class, "DepositGoodsalesPick.query", new Object[] { salesInfo.getSalesNo() });
                String pickedLimitDeposit = Global.getPosProperties("picked_allow_deposit_flag", "false");
                // Once any pick exists, further deposits are refused unless
                // picked_allow_deposit_flag is "true". Even then, only goods not yet picked may be
                // deposited.
                if (goodsSalesDepositPickList != null && !goodsSalesDepositPickList.isEmpty()) {
                    if (!"true".equals(pickedLimitDeposit)) {
                        return JSON.toJSONString(JsonResultFactory.error("寄存单商品已产生提货记录，不能再进行寄存操作"));
                    } else {
                        for (GoodsSalesDepositPick pick : goodsSalesDepositPickList) {
                            String goodsId = pick.getGoodsId();
                            pickMap.put(goodsId, true);
                        }
                    }
                }
                StringBuilder infoBuilder = new StringBuilder("");
                for (GoodsSalesDepositDetail goodsItem : depositGoodsList) {
                    // Goods that already have a pick record are rejected. The message names them
                    // from the H2 goods base when it holds the id, and from the request line
                    // otherwise.
                    if (!pickMap.isEmpty()) {
                        String goodsId = goodsItem.getGoodsId();
                        if (pickMap.get(goodsId) != null && pickMap.get(goodsId)) {
                            GoodsBase goodsDetail = DataBaseHelper.queryOne(connH2DB, GoodsBase.class, "GoodsBaseGetId.query", new Object[] { goodsId });
                            if (null != goodsDetail) {
                                infoBuilder.append("[" + goodsDetail.getName() + " | " + goodsDetail.getBarCode() + "]" + "已取货，不能再对该商品进行寄存操作；" + " ");
                            } else {
                                infoBuilder.append("[" + goodsItem.getGoodsName() + " | " + goodsItem.getBarCode() + "]" + "已取货，不能再对该商品进行寄存操作；" + " ");
                            }
                        }
                    }
                    depositAmount += goodsItem.getDepositNumber() * goodsItem.getDealPrice();
                }
                if (!StringUtils.isNullOrEmpty(infoBuilder.toString())) {
                    String info = infoBuilder.toString();
                    return JSON.toJSONString(JsonResultFactory.error(info));
                }
                // 处理额度
                if (goodsDepositLimit != null && null != goodsDepositLimit.getMaxMoney()) {
                    // For an existing deposit the stored balance is compared as read; no recount
                    // is done.
                    if (depositAmount - goodsDepositLimit.getBanlanceMoney() > 100) {
                        return JSON.toJSONString(JsonResultFactory.error("已超出门店寄存最大限额，剩余可寄存金额为:" + new BigDecimal(goodsDepositLimit.getBanlanceMoney())
                                .divide(new BigDecimal(Global.getMoneyScale()))
                                .setScale(2, BigDecimal.ROUND_HALF_UP) + "元"));
                    }
                }
                for (GoodsSalesDepositDetail goodsItem : depositGoodsList) {
                    GoodsSalesDepositDetail hasDeposit = DataBaseHelper.queryOne(mySqlConn, GoodsSalesDepositDetail.class, "DepositGoodsalesDetail.queryById", new Object[] { goodsItem.getId() });

                    if (null != hasDeposit) {
                        // The cumulative deposit is this request's number plus the quantity
                        // already stored on the deposit detail, and it must not exceed the sold
                        // quantity sent with the line. For example, sold 5 with 3 stored accepts 2
                        // (total 5) and rejects 3 (total 6).
                        Long depositNum = goodsItem.getDepositNumber()
                                + hasDeposit.getSalesNumber();
                        if (depositNum > goodsItem.getSalesNumber()) { // 寄存数量超 出销售数量
                            return JSON.toJSONString(JsonResultFactory.error("商品(" + goodsItem.getBarCode() + "):寄存数量超出销售数量"));
                        } else {
                            // From here the line carries the running total rather than this
                            // request's number, so the response shows the whole deposited
                            // quantity.
                            goodsItem.setSalesNumber(depositNum);
                            int iResult = 0;
                            LOG.error("同一个商品多次部分寄存明细:单号:{},明细id:{},goodsId={},number:{},本次寄存数量:{}", goodsItem.getSalesNo(), goodsItem.getId(), goodsItem.getGoodsId(), depositNum, goodsItem.getDepositNumber());
                            iResult = DataBaseHelper.update(mySqlConn, "GoodsSalesDepositDetailDepositNum.update", depositNum, currentUser.getId(), Global.getCurDateTime(), goodsItem.getId(), goodsItem.getSalesNo());
                            if (iResult <= 0) {
                                return JSON.toJSONString(JsonResultFactory.error("未找到需要更新的寄存商品记录"));
                            }
                            updateGoodsInvCtrlQuantityByDeposit(connH2DB, goodsItem.getGoodsId(), currentUser.getOfficeId(), goodsItem.getDepositNumber());
                        }
                    } else {
                        goodsItem.setSalesNumber(goodsItem.getDepositNumber());
                        List<Object> saleDetailsList = new ArrayList<>();
                        saleDetailsList.add(goodsItem.getId());
                        saleDetailsList.add(goodsItem.getSalesId());
                        saleDetailsList.add(goodsItem.getSalesNo());
                        saleDetailsList.add(null);
                        saleDetailsList.add(null);
                        saleDetailsList.add(goodsItem.getBarCode());
                        saleDetailsList.add(goodsItem.getGoodsId());
                        if (null == goodsItem.getGoodsId() || goodsItem.getGoodsId().equals("")) {
                            return JSON.toJSONString(JsonResultFactory.error("销售商品有修改变更，请重新登录POS"));
                        }
                        saleDetailsList.add(salesInfo.getBelongGuiderId());// 归属导购
                        saleDetailsList.add(salesInfo.getDevelopGuiderId());// 开发导购
                        saleDetailsList.add(null);// 保留金额 rsrvPRice
                        saleDetailsList.add(null);// 保留金重 rsrvWeight
                        saleDetailsList.add(goodsItem.getSalesPrice());
                        saleDetailsList.add(goodsItem.getPayPrice());
                        saleDetailsList.add(goodsItem.getDealPrice());
                        saleDetailsList.add(goodsItem.getDepositNumber());// 设置销售数量
                        if (goodsItem.getSalesNumber() <= 0) {
                            return JSON.toJSONString(JsonResultFactory.error(("商品销售数量必须大于0")));
                        }
                        updateGoodsInvCtrlQuantityByDeposit(connH2DB, goodsItem.getGoodsId(), currentUser.getOfficeId(), goodsItem.getDepositNumber());
                        saleDetailsList.add(goodsItem.getGuideId());// ownerId
                        saleDetailsList.add(null);
                        saleDetailsList.add(null);
                        saleDetailsList.add(null);// 返利折扣金额
                        saleDetailsList.add(null);// 满赠组别
                        saleDetailsList.add(null);
                        saleDetailsList.add(null);
                        saleDetailsList.add(0);// ygiSaleRoundAmount
                        saleDetailsList.add("1");// exField3
                        saleDetailsList.add(goodsItem.getTicketId());// 优惠券号码
                        String discountType = null;
                        if (null != goodsItem.getPromotionShare() && "1".equals(goodsItem.getPromotionShare())) {
                            discountType = "C";
                        }
                        saleDetailsList.add(discountType);
                        saleDetailsList.add(goodsItem.getManualDiscount());
                        saleDetailsList.add(Long.valueOf(goodsItem.getDisValue()));
                        saleDetailsList.add(currentUser.getId());// createBy
                        saleDetailsList.add(date);
                        saleDetailsList.add(currentUser.getId());// updateBy
                        saleDetailsList.add(date);
                        saleDetailsList.add(null);// exField4
                        saleDetailsList.add("0");// salesMergeFlag
                        saleDetailsList.add(null);// goods活动标识
                        LOG.error("同一个单多次部分寄存明细:单号:{},明细id:{},goodsId={},number:{}", goodsItem.getSalesNo(), goodsItem.getId(), goodsItem.getGoodsId(), goodsItem.getDepositNumber());
                        DataBaseHelper.save(mySqlConn, "goodsdepositdetails.insert", saleDetailsList.toArray());
                    }
                }
                // 处理额度
                if (goodsDepositLimit != null && null != goodsDepositLimit.getMaxMoney()) {
                    subGoodsDepositLinit(mySqlConn, currentUser.getOfficeId(), depositAmount);
                }
                // The header's paid amount grows by this request's amount. When some goods were
                // picked, a separate statement also sets the pick status fields.
                Long calDepositMoney = goodsSalesDeposit.getRealPay() + depositAmount;
                int iResult = 0;
                if (pickMap.isEmpty()) {
                    iResult = DataBaseHelper.update(mySqlConn, "GoodsSalesDepositDesShopType.update", calDepositMoney, calDepositMoney, calDepositMoney,
                            salesInfo.getPickType(), salesInfo.getDesShopType(), salesInfo.getDesShopValue(), "DEPOSIT", currentUser.getId(), Global.getCurDateTime(), goodsSalesDeposit.getId());
                } else {
                    iResult = DataBaseHelper.update(mySqlConn, "GoodsSalesDepositPickStatus.update", calDepositMoney, calDepositMoney, calDepositMoney,
                            salesInfo.getPickType(), salesInfo.getDesShopType(), salesInfo.getDesShopValue(), "DEPOSIT", "0", "PART", currentUser.getId(), Global.getCurDateTime(),
                            goodsSalesDeposit.getId());
                }
                if (iResult <= 0) {
                    return JSON.toJSONString(JsonResultFactory.error("未找到需要更新的寄存商品记录"));
                }
            }
            // Brand and kind limits are checked after the deposit rows and the store limit update
            // have been written. An error return from here on skips the commits at the end of the
            // method.
            if (goodsDepositLimit != null) {
                List<GoodsDepositLimitByCode> goodsDepositLimitByCodeList = DataBaseHelper.queryAll(mySqlConn, GoodsDepositLimitByCode.class, "goodsDepositLimitByCode.query", new Object[] { currentUser.getOfficeId() });
                List<GoodsDepositLimitByCode> limitByKinds = new ArrayList<GoodsDepositLimitByCode>();
                List<GoodsDepositLimitByCode> limitByBrands = new ArrayList<GoodsDepositLimitByCode>();
                int kindCodeLength = 0;
                if (goodsDepositLimitByCodeList != null && goodsDepositLimitByCodeList.size() != 0) {
                    for (GoodsDepositLimitByCode item : goodsDepositLimitByCodeList) {
                        // Type "1" rows are brand limits; every other type is treated as a kind
                        // limit.
                        if ("1".equals(item.getType())) {
                            limitByBrands.add(item);
                        } else {
                            limitByKinds.add(item);
                        }
                    }
                }
                Map<String, Long> brandLimitMap = new HashMap<>();
                Map<String, Long> kindLimitMap = new HashMap<>();

                SysParam param = DataBaseHelper.queryOne(mySqlConn, SysParam.class, "sysParamItemValue.query", new Object[] { "pos.depositKindLimit.level" });

                String kindCodeStr = param.getItemValue();
                kindCodeStr = StringUtils.isNullOrEmpty(kindCodeStr) ? "1" : kindCodeStr;
                // The kind level counts two characters per level and defaults to 1 when the value
                // is empty. For example, level 2 groups kind code "010203" under "0102".
                kindCodeLength = Integer.parseInt(kindCodeStr) * 2;
                List<GoodsDepositLimitByCode> updateLimitByCode = new ArrayList<GoodsDepositLimitByCode>();
                for (GoodsSalesDepositDetail goodsItem : depositGoodsList) {
                    long currentMoney = goodsItem.getDepositNumber() * goodsItem.getDealPrice();
                    String brandCode = null;
                    if (StringUtils.isNullOrEmpty(goodsItem.getBrandCode())) {
                        GoodsBrand brandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandCode.query",
                                new Object[] { goodsItem.getGoodsId() });

                        if (null == brandInfo) {
                            // The thrown exception reaches the generic handler below, which rolls
                            // back both connections and returns an error message.
                            throw new Exception("未找到商品的品牌信息");
                        }
                        brandCode = brandInfo.getCode();
                    } else {
                        brandCode = goodsItem.getBrandCode();
                    }

                    if (brandLimitMap.get(brandCode) != null) {
                        long beforeMoney = brandLimitMap.get(brandCode);
                        brandLimitMap.put(brandCode, currentMoney + beforeMoney);
                    } else {
                        brandLimitMap.put(brandCode, currentMoney);
                    }
                    String kindCode = null;
                    if (StringUtils.isNullOrEmpty(goodsItem.getKindCode())) {
                        GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindCode.query", new Object[] { goodsItem.getGoodsId() });
                        if (null == KindInfo) {
                            throw new Exception("未找到商品的品类信息");
                        }
                        kindCode = KindInfo.getCode();
                    } else {
                        kindCode = goodsItem.getKindCode();
                    }

                    // Kind codes shorter than the grouping length are not counted against any kind
                    // limit.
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

                if (limitByBrands != null && limitByBrands.size() != 0) {
                    for (GoodsDepositLimitByCode item : limitByBrands) {
                        for (Map.Entry<String, Long> entry : brandLimitMap.entrySet()) {
                            if (item.getLimitCode().equals(entry.getKey())) {
                                long banlanceMoney = item.getBanlanceMoney();
                                long hasDepositMoney = item.getHasDepositeMoney();
                                long currentMoney = entry.getValue();
                                if (null != item.getMaxMoney() && item.getMaxMoney() == 0) {
                                    GoodsBrand BrandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class,
                                            "goodsBrandInfoByCode.query", new Object[] { item.getLimitCode() });
                                    return JSON.toJSONString(
                                            JsonResultFactory.error(BrandInfo.getBrandName() + "品牌 的寄存最大限额为0，不支持寄存"));

                                }
                                // Brand limits use the same 100-unit tolerance as the store limit.
                                // Here the amount is the sum over all deposited lines of that
                                // brand.
                                if ((currentMoney - banlanceMoney) > 100) {
                                    GoodsBrand BrandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class,
                                            "goodsBrandInfoByCode.query", new Object[] { item.getLimitCode() });
                                    return JSON.toJSONString(JsonResultFactory
                                            .error("已超出 " + BrandInfo.getBrandName() + "品牌 的寄存最大限额，剩余可寄存金额为:"
                                                    + new BigDecimal(banlanceMoney)
                                                            .divide(new BigDecimal(Global.getMoneyScale()))
                                                            .setScale(2, BigDecimal.ROUND_HALF_UP)
                                                    + "元"));

                                } else {
                                    // The limit row is copied before the new balance and deposited
                                    // totals are set, so the queried row is left as it was. Only
                                    // the copies go to subGoodsDepositLimitByCode.
                                    GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
                                    BeanUtils.copyProperties(tempItem, item);
                                    tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
                                    tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
                                    updateLimitByCode.add(tempItem);
                                }
                            }
                        }
                    }
                }
                if (limitByKinds != null && limitByKinds.size() != 0) {
                    for (GoodsDepositLimitByCode item : limitByKinds) {
                        for (Map.Entry<String, Long> entry : kindLimitMap.entrySet()) {
                            if (item.getLimitCode().equals(entry.getKey())) {
                                long banlanceMoney = item.getBanlanceMoney();
                                long hasDepositMoney = item.getHasDepositeMoney();
                                long currentMoney = entry.getValue();
                                if (null != item.getMaxMoney() && item.getMaxMoney() == 0) {
                                    GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class,
                                            "goodsKindInfoByCode.query", new Object[] { item.getLimitCode() });
                                    return JSON.toJSONString(
                                            JsonResultFactory.error(KindInfo.getKindName() + "品类 的寄存最大限额为0，不支持寄存"));

                                }
                                // Kind limits use the same 100-unit tolerance. Here the amount is
                                // the sum over all lines whose truncated kind code matches.
                                if ((currentMoney - banlanceMoney) > 100) {
                                    GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class,
                                            "goodsKindInfoByCode.query", new Object[] { item.getLimitCode() });
                                    return JSON.toJSONString(JsonResultFactory.error("已超出 " + KindInfo.getKindName()
                                            + "品类 的寄存最大限额，剩余可寄存金额为:" + new BigDecimal(banlanceMoney)
                                                    .divide(new BigDecimal(Global.getMoneyScale()))
                                                    .setScale(2, BigDecimal.ROUND_HALF_UP)
                                            + "元"));

                                } else {
                                    GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
                                    BeanUtils.copyProperties(tempItem, item);
                                    tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
                                    tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
                                    updateLimitByCode.add(tempItem);
                                }
                            }
                        }
                    }
                }
                if (updateLimitByCode != null || updateLimitByCode.size() != 0) {
                    subGoodsDepositLimitByCode(mySqlConn, updateLimitByCode);
                }
            }
            if ("true".equals(securityCodeFlag) && !BottomCodeRefundTypeEnum.nocheck.name().equalsIgnoreCase(refundNeedBottomCode)) {
                if (null != salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty()) {
                    Map<String, List<GoodsSalesDetailExtend>> goodsExtendMap = new HashMap<>();
                    // Each deposit line takes up to its deposit number of not yet used entered
                    // codes for its goods id, and each taken code is marked used. Two lines of the
                    // same goods therefore get disjoint codes. For example, lines A(2) and B(1) of
                    // goods G with codes c1, c2, c3 give A c1 and c2, and B c3.
                    for (GoodsSalesDepositDetail goodsItem : depositGoodsList) {
                        if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())) {
                            // 填写的提货号码数量
                            long codeNum = goodsItem.getDepositNumber();
                            String detailId = goodsItem.getId();
                            String goodsId = goodsItem.getGoodsId();
                            List<GoodsSalesDetailExtend> goodsSalesDetailExtendListData = new ArrayList<>();
                            if (codeNum > 0 && !StringUtils.isNullOrEmpty(goodsId)) {
                                List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
                                if (null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty()) {
                                    long aleardNum = 0l;
                                    for (GoodsSalesDetailExtend goodsSalesDetailExtend : goodsSalesDetailExtendList) {
                                        if (goodsSalesDetailExtend.getUsedFlag()) {
                                            continue;
                                        }
                                        if (aleardNum == codeNum) {
                                            break;
                                        } else {
                                            if (goodsId.equals(goodsSalesDetailExtend.getGoodsId())) {
                                                goodsSalesDetailExtend.setSalesDetailId(detailId);
                                                goodsSalesDetailExtend.setOrderType("deposit");
                                                goodsSalesDetailExtend.setRecordFlag(-1);
                                                goodsSalesDetailExtendListData.add(goodsSalesDetailExtend);
                                                goodsSalesDetailExtend.setUsedFlag(true);
                                                aleardNum++;
                                            }
                                        }
                                    }
                                    if (aleardNum > 0) {
                                        goodsExtendMap.put(detailId, goodsSalesDetailExtendListData);
                                    }
                                }
                            }
                        }
                    }
                    if (!goodsExtendMap.isEmpty()) {
                        List<GoodsSalesDetailExtend> totalExtendList = new ArrayList<GoodsSalesDetailExtend>();

                        for (Map.Entry<String, List<GoodsSalesDetailExtend>> entry : goodsExtendMap.entrySet()) {
                            for (GoodsSalesDepositDetail goodsItem : depositGoodsList) {
                                if (entry.getKey().equals(goodsItem.getId())) {
                                    List<GoodsSalesDetailExtend> goodsSalesDetailExtendListData = entry.getValue();
                                    if (null != goodsSalesDetailExtendListData && !goodsSalesDetailExtendListData.isEmpty()) {
                                        // A failure while saving one line's codes is only logged
                                        // at debug level. Those codes stay out of totalExtendList,
                                        // and the deposit still commits.
                                        try {
                                            // 记录防伪码表
                                            saveSecurityCode(connH2DB, mySqlConn, goodsItem.getId(), salesInfo.getSalesNo(),
                                                    goodsItem.getGoodsId(), goodsItem.getSalesPrice().toString(),
                                                    goodsItem.getDealPrice().toString(), goodsItem.getGuideId(),
                                                    Global.getMachineId(), currentUser.getId(), "securitycode", date,
                                                    currentUser.getOfficeId(), "0",
                                                    goodsSalesDetailExtendListData, salesInfo.getMemberId());
                                            totalExtendList.addAll(goodsSalesDetailExtendListData);
                                        } catch (Exception ex) {
                                            LOG.debug("寄存插入防伪码错误：", ex);
                                        }
                                    }
                                }
                            }
                        }

                        if (!totalExtendList.isEmpty()) {
                            saveGoodsDepositPickExtendInfo(mySqlConn, salesInfo.getSalesNo(), "deposit", date, totalExtendList);
                        }
                    }
                }
            }
            LOG.error("部分寄存成功,销售单号：{}，送货上门的销售订单寄存限制：{}", salesInfo.getSalesNo(), Global.getPosProperties("send_home_deposit_flag", "1"));
            // H2 is committed first. The connection returned by mysqlConfirmCommit replaces
            // mySqlConn so that the finally block closes that one.
            if (null != connH2DB) {
                connH2DB.commit();
            }
            if (mySqlConn != null) {
                mySqlConn = DataBaseHelper.mysqlConfirmCommit(mySqlConn);
            }
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("printPickDate", printPickDateStr);
            map.put("salesDepositDetailList", depositGoodsList);
            map.put("salesNo", salesInfo.getSalesNo());
            map.put("salesDate", date);
            return JSON.toJSONString(JsonResultFactory.success("提货成功", map));
        } catch (SQLException e) {
            errorMsg = e.getMessage();
            LOG.error("保存销售单据失败！", e);
            try {
                if (null != mySqlConn) {
                    mySqlConn.rollback();
                }
                if (null != connH2DB) {
                    connH2DB.rollback();
                }
            } catch (SQLException e1) {
                LOG.error("数据库回滚失败！", e1);
            }
        } catch (Exception e) {
            errorMsg = e.getMessage();
            LOG.error("保存提货单据失败！", e);
            try {
                if (null != mySqlConn) {
                    mySqlConn.rollback();
                }
                if (null != connH2DB) {
                    connH2DB.rollback();
                }
            } catch (SQLException e1) {
                LOG.error("数据库回滚失败！", e1);
            }
        } finally {
            try {
                DbUtils.close(connH2DB);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
            try {
                DbUtils.close(mySqlConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
        // This line is reached only after an exception, because every path through the try block
        // returns.
        return JSON.toJSONString(JsonResultFactory.error("保存提货单据失败:" + errorMsg));
    }

}
