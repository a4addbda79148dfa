package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.exception.ArmException;
import com.belbelio.pos.goods.entity.GoodsExchangeDetail;
import com.belbelio.pos.goods.entity.GoodsSalesExchangeDetail;
import com.belbelio.pos.goods.enums.BottomCodeRefundTypeEnum;
import com.belbelio.pos.goods.enums.RuleDispatchVerifyModeEnum;
import com.belbelio.pos.goods.pojo.BottomCodeBatchGoodsRequest;
import com.belbelio.pos.goods.pojo.BottomCodeBatchRequest;
import com.belbelio.pos.goods.utils.GoodsBottomCodeUtils;
import com.belbelio.pos.login.User;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * Checks the serial numbers and security codes entered for goods returned in an exchange. The
 * checks compare them with the original sale, with earlier refunds and with each other.
 */
public class GoodsSalesDetailExtendUtils {

    private static Logger LOG = LogManager.getLogger(GoodsSalesDetailExtendUtils.class);

    /**
     * 功能描述: 校验退回商品的防伪码
     */
    public static String checkExchangeRefundSalesBottomCode(String salesInfoJson, String goodsExchangeDetailListJson) {
        // The result is always a JSON string. Validation problems come back as an error result,
        // not as an exception.
        Connection conn = null;
        Connection mySqlConn = null;
        String errorMsg = "";
        try {
            // Empty input is rejected before any configuration is read or any connection is
            // opened.
            if (salesInfoJson == null || salesInfoJson.isEmpty()) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有需要退回的商品！"));
            }
            GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
            if (goodsExchangeDetailListJson == null || goodsExchangeDetailListJson.isEmpty()) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有需要退回的商品明细！"));
            }
            List<GoodsExchangeDetail> goodsExchangeDetailList = JSON.parseArray(goodsExchangeDetailListJson, GoodsExchangeDetail.class);
            // An empty or unparsable detail array also returns an error.
            if(null == goodsExchangeDetailList || goodsExchangeDetailList.isEmpty()) {
            	return JSON.toJSONString(JsonResultFactory.error("换货信息为空"));
            }
            // The check runs only when security.code.flag is exactly "true" and the refund mode is
            // not nocheck, compared case-insensitively. Otherwise the method returns success
            // without opening any connection.
            String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
            String refundNeedBottomCode  = Global.getPosProperties("refund.need.bottom.code", BottomCodeRefundTypeEnum.nocheck.name());
            if ("true".equals(securityCodeFlag)
                    && !BottomCodeRefundTypeEnum.nocheck.name().equalsIgnoreCase(refundNeedBottomCode)) {
            	conn = DataBaseHelper.getLocalH2DBConn();
            	List<GoodsExchangeDetail> newGoodsExchangeDetailList = new ArrayList<>();
                Long salesNumber = 0L; //退货数量
                Map<String,Long> goodsNumMap = new HashMap<>();
                Map<String,Long> goodsDepositNumMap = new HashMap<>();
            	// A detail with no exchange rows is skipped entirely. It counts toward no total
            	// and is left out of every later check.
            	for (GoodsExchangeDetail exchangeDetail:goodsExchangeDetailList){
                    List<GoodsSalesExchangeDetail> salesExchangeDetails = exchangeDetail.getGoodsSalesExchangeDetailList();
                    if(CommonUtils.isEmptyForList(salesExchangeDetails)){
                        continue;
                    }
                    // Reset for each detail, so salesNumber holds only this detail's quantity.
                    // Quantities for the same goods add up in goodsNumMap. Example: two details of
                    // one goods with ExNum 2 and 1 give 3.
                    salesNumber = 0L;
                    for(GoodsSalesExchangeDetail goodsSalesExchangeDetail: salesExchangeDetails){
                        salesNumber += goodsSalesExchangeDetail.getExNum();
                    }

                    Long goodsNum = goodsNumMap.get(exchangeDetail.getGoodsId());
                    if (null == goodsNum){
                        goodsNum = salesNumber;
                    }else {
                        goodsNum +=salesNumber;
                    }
                    goodsNumMap.put(exchangeDetail.getGoodsId(),goodsNum);

                    // The deposit test reads the running total for the goods, not this detail's
                    // own quantity. So a deposit detail is counted whenever the goods has a
                    // positive total so far. Example: a detail with quantity 2, then a deposit
                    // detail with quantity 1, gives a total of 3 and a deposit of 1.
                    if(null!=goodsNum && goodsNum>0 && "deposit".equals(exchangeDetail.getType())){
                        goodsNum = goodsDepositNumMap.get(exchangeDetail.getGoodsId());
                        if (null == goodsNum){
                            goodsNum = salesNumber;
                        }else {
                            goodsNum +=salesNumber;
                        }
                        goodsDepositNumMap.put(exchangeDetail.getGoodsId(),goodsNum);
                    }
                    newGoodsExchangeDetailList.add(exchangeDetail);
                }

                if(!goodsDepositNumMap.isEmpty()){
                    List<GoodsExchangeDetail> exchangeDetailList = new ArrayList<>();
                	for (GoodsExchangeDetail exchangeDetail:newGoodsExchangeDetailList){
                        Long goodsNum = goodsNumMap.get(exchangeDetail.getGoodsId());
                        if(null ==goodsNum || goodsNum<0 ){
                            goodsNum = 0L;
                        }
                        Long goodsDepositNum = goodsDepositNumMap.get(exchangeDetail.getGoodsId());
                        if(null ==goodsDepositNum || goodsDepositNum<0){
                            goodsDepositNum = 0L;
                        }
                        // Only goods with units left after the deposit are kept, and every detail
                        // of a goods shares the same result. Example: a total of 3 with a deposit
                        // of 3 gives 0, so all details of that goods are dropped. A total of 3
                        // with a deposit of 1 gives 2, so they are kept.
                        Long pickNumber = goodsNum - goodsDepositNum;
                        if(pickNumber>0){
                            exchangeDetailList.add(exchangeDetail);
                        }

                    }
                    newGoodsExchangeDetailList = exchangeDetailList;
                }
                if(CommonUtils.isNotEmptyForList(newGoodsExchangeDetailList)){
                    // The sale number is taken from the first detail of the unfiltered list, even
                    // if that detail was dropped above.
                    String salesId= goodsExchangeDetailList.get(0).getSalesNo();
                    User currentUser = (User)Global.getContext("currentUser");
                    List<String> goodsIdsList = new ArrayList<>();
                    for (GoodsExchangeDetail goodsItem : newGoodsExchangeDetailList) {
                        GoodsBottomCodeUtils.setBottomCodeByDetail(goodsItem);
                        // Goods whose flag is not yet "1" or "2" have it looked up from the local
                        // goods table. Only flags "1" and "2" take part in the code checks below.
                        if (!"1".equals(goodsItem.getSecurityCodeFlag()) && !"2".equals(goodsItem.getSecurityCodeFlag())) {
                            goodsIdsList.add(goodsItem.getGoodsId());
                        }
                    }
                    if(CommonUtils.isNotEmptyForList(goodsIdsList)) {
                        String goodsQuerySql =   DataBaseHelper.getSql("goodsbase.query.byGoodsIds");
                        String goodsIdsStr = CommonUtils.listToStrSplitByDot(escapeSqlLiterals(goodsIdsList));
                        // The ids are inserted into the SQL text, so single quotes are doubled
                        // first by escapeSqlLiterals. The office id is passed as a bound
                        // parameter.
                        goodsQuerySql = goodsQuerySql.replace("{0}", goodsIdsStr);
                        List<GoodsBase> goodsBaseList = DataBaseHelper.queryAll(conn, GoodsBase.class, goodsQuerySql,
                                new Object[]{currentUser.getOfficeId()});
                        for(GoodsBase  goodsBase : goodsBaseList) {
                            for (GoodsExchangeDetail goodsItem: newGoodsExchangeDetailList) {
                                // Only items still without flag "1" or "2" take the base table
                                // value. Items that already had a flag keep it.
                                if (!"1".equals(goodsItem.getSecurityCodeFlag()) && !"2".equals(goodsItem.getSecurityCodeFlag())
                                        && goodsBase.getId().equals(goodsItem.getGoodsId())) {
                                    // Flag "1" requires both a series number and a security code
                                    // for each entry. Flag "2" requires only the security code.
                                    goodsItem.setSecurityCodeFlag(goodsBase.getExField10());
                                }
                            }
                        }
                    }
                    //查询退货
                    if (null == mySqlConn) {
                        mySqlConn = DataBaseHelper.getMysqlConn();
                    }

                    List<BottomCodeBatchGoodsRequest> goodsList = new ArrayList<>();
                    List<String> goodsIdList = new ArrayList<>();
                    List<GoodsSalesDetailExtend> totalRefundExtendList = new ArrayList<>();
                    Map<String, List<GoodsSalesDetailExtend>> extendMap = selectGoodsSalesDetailExtendList(conn,mySqlConn, salesId, "refund", totalRefundExtendList);
                    if (null != extendMap) {
                        boolean checkStrongFlag = true;
                        // Any mode other than nocheck and noStrong is treated as strong.
                        if (BottomCodeRefundTypeEnum.noStrong.name().equalsIgnoreCase(refundNeedBottomCode)) {
                            checkStrongFlag = false;
                        }
                        StringBuilder builderInfo = new StringBuilder();
                        StringBuilder builderDepositInfo = new StringBuilder();
                        StringBuilder builder = new StringBuilder();
                        StringBuilder refundBuilder = new StringBuilder();
                        int total = 0;
                        for (GoodsExchangeDetail goodsItem : newGoodsExchangeDetailList) {
                            // Items with a ticket id, or with a flag other than "1" or "2", are
                            // not checked. Each goods id is handled once even when several details
                            // share it.
                            if (StringUtils.isNullOrEmpty(goodsItem.getTicketId()) && ("1".equals(goodsItem.getSecurityCodeFlag())
                                    || "2".equals(goodsItem.getSecurityCodeFlag()))) {
                                String goodsId = goodsItem.getGoodsId();
                                if (goodsIdList.contains(goodsId)) {
                                    continue;
                                }
                                goodsIdList.add(goodsId);
                                List<GoodsSalesDetailExtend> oriExtendList = extendMap.get(goodsId);
                                // When the goods has original records, entered codes are matched
                                // against them. Without records, only completeness and counts are
                                // checked in the else branch.
                                if (CommonUtils.isNotEmptyForList(oriExtendList)) {
                                    if(goodsDepositNumMap.isEmpty()){

                                        if (null == salesInfo.getGoodsSalesDetailSecurityList()
                                                || salesInfo.getGoodsSalesDetailSecurityList().isEmpty() || salesInfo.getGoodsSalesDetailSecurityList().size() < 1) {
                                            builderInfo.append(goodsItem.getGoodsName() + ",");
                                            continue;
                                        }
                                        List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
                                        if (null == goodsSalesDetailExtendList || goodsSalesDetailExtendList.isEmpty() || goodsSalesDetailExtendList.size() < 1) {
                                            builderInfo.append(goodsItem.getGoodsName() + ",");
                                            continue;
                                        }
                                        Long goodsNum = goodsNumMap.get(goodsId);
                                        // In this branch the entered entries for the goods must
                                        // number exactly the summed exchange quantity. A null
                                        // total skips the count check.
                                        if(null != goodsNum && goodsNum.intValue() != goodsSalesDetailExtendList.size()){
                                            builderInfo.append(goodsItem.getGoodsName() + ",");
                                            continue;
                                        }

                                        List<GoodsSalesDetailExtend> newExtendList = new ArrayList<>();
                                        for (GoodsSalesDetailExtend salesDetailExtend : goodsSalesDetailExtendList) {
                                            // Only entries missing a security code or a series
                                            // number enter this block. For flag "1" any gap stops
                                            // this goods' loop. For flag "2" only a missing
                                            // security code stops it. So the entries added to
                                            // newExtendList here are flag "2" entries with a code
                                            // but no series number. The break ends only this
                                            // goods' loop, and the name left in builderInfo makes
                                            // the method return an error below.
                                            if (StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())
                                                    || StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber())) {
                                                if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                    builderInfo.append(goodsItem.getGoodsName() + ",");
                                                    break;
                                                } else if ("2".equals(goodsItem.getSecurityCodeFlag())
                                                        && StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) {
                                                    builderInfo.append(goodsItem.getGoodsName() + ",");
                                                    break;
                                                }
                                                // An entry whose special bottom code equals its
                                                // security code, compared case-insensitively, is
                                                // never sent for batch validation.
                                                if (StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode())
                                                        || !salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())) {
                                                    newExtendList.add(salesDetailExtend);
                                                }
                                            }

                                            boolean isValid = false;
                                            // Each original record can be consumed only once
                                            // through usedFlag. If the same code is entered twice,
                                            // only the first entry matches, and the second is
                                            // treated as not found. The matched pickId is copied
                                            // onto the entered entry.
                                            for (GoodsSalesDetailExtend detailExtend : oriExtendList) {
                                                if (!detailExtend.getUsedFlag()
                                                        && compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(), detailExtend.getSecurityCode())) {
                                                    salesDetailExtend.setPickId(detailExtend.getPickId());
                                                    isValid = true;
                                                    detailExtend.setUsedFlag(true);
                                                    break;
                                                }
                                            }

                                            // In strong mode an unmatched code is reported in one
                                            // of two ways. If the code appears among the
                                            // already-refunded records of the same goods, it is
                                            // reported as already returned. Otherwise it is
                                            // reported as not matching the original sale. In
                                            // noStrong mode unmatched codes are not reported here.
                                            // Instead they are queued for the batch check below.
                                            if (!isValid && checkStrongFlag) {
                                                // 总的退回列表，判断是不是已退回了
                                                if (CommonUtils.isNotEmptyForList(totalRefundExtendList)) {
                                                    for (GoodsSalesDetailExtend detailExtend : totalRefundExtendList) {
                                                        if (goodsId.equals(detailExtend.getGoodsId()) && compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(), detailExtend.getSecurityCode())) {
                                                            isValid = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                                if (isValid) {
                                                    refundBuilder.append(goodsItem.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】" + "\n");
                                                    continue;
                                                }
                                                builder.append(goodsItem.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】" + "\n");
                                            }
                                            else if (!isValid){
                                                if (!newExtendList.isEmpty()) {
                                                    BottomCodeBatchGoodsRequest goodsRequest = new BottomCodeBatchGoodsRequest();
                                                    goodsRequest.setGoodsId(goodsId);
                                                    goodsRequest.setSeriesSecurityList(newExtendList);
                                                    goodsRequest.setUseSysConfigFlag(goodsItem.getUseSysConfigFlag());
                                                    goodsRequest.setBarCode(goodsItem.getBarCode());
                                                    goodsRequest.setBrandId(goodsItem.getBrandId());
                                                    goodsList.add(goodsRequest);
                                                }
                                            }
                                        }
                                    }else {
                                        Long goodsNum = goodsNumMap.get(goodsId);
                                        if(null ==goodsNum || goodsNum<0 ){
                                            goodsNum = 0L;
                                        }
                                        Long goodsDepositNum = goodsDepositNumMap.get(goodsId);
                                        if(null ==goodsDepositNum || goodsDepositNum<0){
                                            goodsDepositNum = 0L;
                                        }
                                        // Number of coded units this exchange must enter for the
                                        // goods: the total minus the deposit, with null or
                                        // negative values read as 0. Example: 5 - 2 = 3, so
                                        // exactly 3 complete entries are required.
                                        Long pickNumber = goodsNum - goodsDepositNum;
                                        if(pickNumber >0){

                                            if (null == salesInfo.getGoodsSalesDetailSecurityList()
                                                    || salesInfo.getGoodsSalesDetailSecurityList().isEmpty() || salesInfo.getGoodsSalesDetailSecurityList().size() < 1) {
                                                if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                    builderDepositInfo.append("\n原商品["+goodsItem.getGoodsName()+"]序列号和防伪码填写完整数量为0,本次换货需录入的数量为"+pickNumber+";");
                                                } else {
                                                    builderDepositInfo.append("\n原商品["+goodsItem.getGoodsName()+"]识别序列号或防伪码填写数量为0,本次换货需录入的数量为"+pickNumber+";");
                                                }
                                                continue;
                                            }
                                            List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
                                            if (null == goodsSalesDetailExtendList || goodsSalesDetailExtendList.isEmpty() || goodsSalesDetailExtendList.size() < 1) {
                                                if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                builderDepositInfo.append("\n原商品["+goodsItem.getGoodsName()+"]序列号和防伪码填写完整数量为0,本次换货需录入的数量为"+pickNumber+";");
                                                } else {
                                                    builderDepositInfo.append("\n原商品["+goodsItem.getGoodsName()+"]识别序列号或防伪码填写数量为0,本次换货需录入的数量为"+pickNumber+";");
                                                }
                                                continue;
                                            }
                                            total =0;
                                            List<GoodsSalesDetailExtend> newExtendList = new ArrayList<>();
                                            List<GoodsSalesDetailExtend> newDetailExtendList = new ArrayList<>();
                                            for (GoodsSalesDetailExtend detailExtend : goodsSalesDetailExtendList) {
                                                if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                    if (!StringUtils.isNullOrEmpty(detailExtend.getSeriesNumber())
                                                            && !StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                                                        newDetailExtendList.add(detailExtend);
                                                        total++;
                                                        if (!StringUtils.isNullOrEmpty(detailExtend.getSpecialBottomCode())
                                                                && detailExtend.getSpecialBottomCode().equalsIgnoreCase(detailExtend.getSecurityCode())) {
                                                            continue;
                                                        }
                                                        newExtendList.add(detailExtend);
                                                    } else if (!StringUtils.isNullOrEmpty(detailExtend.getSeriesNumber())
                                                            || !StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                                                        total++;
                                                    }
                                                } else if ("2".equals(goodsItem.getSecurityCodeFlag())) {
                                                    if (!StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                                                        newDetailExtendList.add(detailExtend);
                                                        total++;
                                                        if (!StringUtils.isNullOrEmpty(detailExtend.getSpecialBottomCode())
                                                                && detailExtend.getSpecialBottomCode().equalsIgnoreCase(detailExtend.getSecurityCode())) {
                                                            continue;
                                                        }
                                                        newExtendList.add(detailExtend);
                                                    }
                                                }

                                            }
                                            // The count of complete entries must equal pickNumber
                                            // exactly, with no more and no fewer. On a mismatch
                                            // the goods skips matching, and its list in salesInfo
                                            // is left as it was.
                                            if(pickNumber.intValue()!=newDetailExtendList.size()){
                                                if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                    builderDepositInfo.append("\n原商品["+goodsItem.getGoodsName()+"]序列号和防伪码填写完整数量为"+newDetailExtendList.size()+",本次换货需录入的数量为"+pickNumber+";");
                                                } else {
                                                    builderDepositInfo.append("\n原商品["+goodsItem.getGoodsName()+"]识别序列号或防伪码填写数量为"+newDetailExtendList.size()+",本次换货需录入的数量为"+pickNumber+";");
                                                }
                                                continue;
                                            }
                                            // A flag "1" entry with only one of series number or
                                            // security code raises total but is not in
                                            // newDetailExtendList. This message is added without
                                            // continue, so matching still runs for the complete
                                            // entries. Example: entries that are complete,
                                            // complete and partial with pickNumber 2 give total 3
                                            // against size 2, so the message is added.
                                            if(total != newDetailExtendList.size()){
                                                builderDepositInfo.append("\n原商品["+goodsItem.getGoodsName()+"]序列号和防伪码填写数量为"+total+",本次换货需录入的数量为"+pickNumber+";");
                                            }

                                            for (GoodsSalesDetailExtend salesDetailExtend : newDetailExtendList) {
                                                boolean isValid = false;
                                                for (GoodsSalesDetailExtend detailExtend : oriExtendList) {
                                                    if (!detailExtend.getUsedFlag()
                                                            && compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(), detailExtend.getSecurityCode())) {
                                                        salesDetailExtend.setPickId(detailExtend.getPickId());
                                                        isValid = true;
                                                        detailExtend.setUsedFlag(true);
                                                        break;
                                                    }
                                                }

                                                if (!isValid && checkStrongFlag) {
                                                    // 总的退回列表，判断是不是已退回了
                                                    if (CommonUtils.isNotEmptyForList(totalRefundExtendList)) {
                                                        for (GoodsSalesDetailExtend detailExtend : totalRefundExtendList) {
                                                            if (goodsId.equals(detailExtend.getGoodsId()) && compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(), detailExtend.getSecurityCode())) {
                                                                isValid = true;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    if (isValid) {
                                                        refundBuilder.append(goodsItem.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】" + "\n");
                                                        continue;
                                                    }
                                                    builder.append(goodsItem.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】" + "\n");
                                                }
                                                else if (!isValid){
                                                    if (!newExtendList.isEmpty()) {
                                                        BottomCodeBatchGoodsRequest goodsRequest = new BottomCodeBatchGoodsRequest();
                                                        goodsRequest.setGoodsId(goodsId);
                                                        goodsRequest.setSeriesSecurityList(newExtendList);
                                                        goodsRequest.setUseSysConfigFlag(goodsItem.getUseSysConfigFlag());
                                                        goodsRequest.setBarCode(goodsItem.getBarCode());
                                                        goodsRequest.setBrandId(goodsItem.getBrandId());
                                                        goodsList.add(goodsRequest);
                                                    }
                                                }
                                            }
                                            // 重新赋值，后续直接根据此列表的数据作为提交的数据
                                            salesInfo.getGoodsSalesDetailSecurityList().put(goodsId, newDetailExtendList);

                                        }else {
                                            // When the deposit covers the whole quantity, the
                                            // goods' entries are removed. They are then neither
                                            // checked for duplicates nor carried further in
                                            // salesInfo.
                                            salesInfo.getGoodsSalesDetailSecurityList().remove(goodsId);
                                        }
                                    }
                                } else {
                                    if (null == salesInfo.getGoodsSalesDetailSecurityList()
                                            || salesInfo.getGoodsSalesDetailSecurityList().isEmpty() || salesInfo.getGoodsSalesDetailSecurityList().size() < 1) {
                                        builderInfo.append(goodsItem.getGoodsName() + ",");
                                        continue;
                                    }
                                    List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
                                    if (null == goodsSalesDetailExtendList || goodsSalesDetailExtendList.isEmpty() || goodsSalesDetailExtendList.size() < 1) {
                                        builderInfo.append(goodsItem.getGoodsName() + ",");
                                        continue;
                                    }
                                    total = 0;
                                    List<GoodsSalesDetailExtend> newExtendList = new ArrayList<>();
                                    List<GoodsSalesDetailExtend> newDetailExtendList = new ArrayList<>();
                                    for (GoodsSalesDetailExtend detailExtend : goodsSalesDetailExtendList) {
                                        if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                            if (!StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())
                                                    && !StringUtils.isNullOrEmpty(detailExtend.getSeriesNumber())) {
                                                newDetailExtendList.add(detailExtend);
                                                total++;
                                                if (!StringUtils.isNullOrEmpty(detailExtend.getSpecialBottomCode())
                                                        && detailExtend.getSpecialBottomCode().equalsIgnoreCase(detailExtend.getSecurityCode())) {
                                                    continue;
                                                }
                                                newExtendList.add(detailExtend);
                                            } else if ("1".equals(goodsItem.getSecurityCodeFlag())
                                                    && (!StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())
                                                    || !StringUtils.isNullOrEmpty(detailExtend.getSeriesNumber()))) {
                                                total++;
                                            }
                                        } else if ("2".equals(goodsItem.getSecurityCodeFlag())) {
                                            if (!StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                                                newDetailExtendList.add(detailExtend);
                                                total++;
                                                if (!StringUtils.isNullOrEmpty(detailExtend.getSpecialBottomCode())
                                                        && detailExtend.getSpecialBottomCode().equalsIgnoreCase(detailExtend.getSecurityCode())) {
                                                    continue;
                                                }
                                                newExtendList.add(detailExtend);
                                            }
                                        }

                                        
                                    }
                                    if (CommonUtils.isNotEmptyForList(newDetailExtendList)) {
                                        Long goodsNum = goodsNumMap.get(goodsId);
                                        Long goodsDepositNum = goodsDepositNumMap.get(goodsId);
                                        if (null != goodsDepositNum) {
                                            // Here goodsNum must equal the complete entries plus
                                            // the deposit quantity. Example: a total of 3 with a
                                            // deposit of 1 passes only with 2 complete entries. If
                                            // there are no complete entries at all, these checks
                                            // are skipped, and an empty list is stored for the
                                            // goods.
                                            if(null != goodsNum &&  goodsNum.intValue() != newDetailExtendList.size() + goodsDepositNum.intValue()){
                                                if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                    builderDepositInfo.append("\n原商品["+goodsItem.getGoodsName()+"]序列号和防伪码填写完整数量为"+newDetailExtendList.size()+",本次换货需录入的数量为"+(goodsNum-goodsDepositNum)+";");
                                                } else {
                                                    builderDepositInfo.append("\n商品["+goodsItem.getGoodsName()+"]识别序列号或防伪码填写数量为"+newDetailExtendList.size()+",本次换货需录入的数量为"+(goodsNum-goodsDepositNum)+";");
                                                }
                                                continue;
                                            }
                                            if(total != newDetailExtendList.size()){
                                                builderDepositInfo.append("\n原商品["+goodsItem.getGoodsName()+"]序列号和防伪码填写数量为"+total+",本次换货需录入的数量为"+(goodsNum-goodsDepositNum)+";");
                                                continue;
                                            }

                                        }else {
                                            if(null != goodsNum &&  goodsNum.intValue() != newDetailExtendList.size()){
                                                if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                    builderDepositInfo.append("\n原商品["+goodsItem.getGoodsName()+"]序列号和防伪码填写完整数量为"+newDetailExtendList.size()+",本次换货数量为"+goodsNum+";");
                                                } else {
                                                    builderDepositInfo.append("\n原商品["+goodsItem.getGoodsName()+"]识别序列号或防伪码填写数量为"+newDetailExtendList.size()+",本次换货数量为"+goodsNum+";");
                                                }
                                                continue;
                                            }
                                            if(total!= newDetailExtendList.size()){
                                                builderDepositInfo.append("\n原商品["+goodsItem.getGoodsName()+"]序列号和防伪码填写数量为"+total+",本次换货数量为"+goodsNum+";");
                                                continue;
                                            }
                                        }
                                    }
                                    // 重新赋值，后续直接根据此列表的数据作为提交的数据
                                    salesInfo.getGoodsSalesDetailSecurityList().put(goodsId, newDetailExtendList);
                                    if (!newExtendList.isEmpty()) {
                                        BottomCodeBatchGoodsRequest goodsRequest = new BottomCodeBatchGoodsRequest();
                                        goodsRequest.setGoodsId(goodsId);
                                        goodsRequest.setSeriesSecurityList(newExtendList);
                                        goodsRequest.setUseSysConfigFlag(goodsItem.getUseSysConfigFlag());
                                        goodsRequest.setBarCode(goodsItem.getBarCode());
                                        goodsRequest.setBrandId(goodsItem.getBrandId());
                                        goodsList.add(goodsRequest);
                                    }
                                }
                            }
                        }
                        // Errors are returned in a fixed priority: incomplete entries, then count
                        // anomalies, then codes already returned, then codes not matching the
                        // original. The substring drops the trailing comma or ";" of the last
                        // item.
                        if (builderInfo.length() > 0) {
                            return JSON.toJSONString(
                                    JsonResultFactory.error("下方原商品的序列号或防伪码填写不完整：\n" + builderInfo.substring(0, builderInfo.length() - 1)));
                        }
                        // Each anomaly begins with "\n", so the message shows a blank line after
                        // the heading.
                        if(builderDepositInfo.length() >0){
                            return JSON.toJSONString(
                                    JsonResultFactory.error("下方原商品的序列号或防伪码填写异常：\n" + builderDepositInfo.substring(0, builderDepositInfo.length() - 1)));
                        }
                        if (refundBuilder.length() > 0) {
                            return JSON.toJSONString(
                                    JsonResultFactory.error("下方原商品识别序列号或防伪码已被退回：\n" + refundBuilder));
                        }
                        if (builder.length() > 0) {
                            return JSON
                                    .toJSONString(JsonResultFactory.error("下方原商品的识别序列号或防伪码和原单不一致：\n" + builder));
                        }
                    } else {
                        StringBuilder builderInfo = new StringBuilder();
                        StringBuilder builder = new StringBuilder();
                        for (GoodsExchangeDetail goodsItem : newGoodsExchangeDetailList) {
                            if (StringUtils.isNullOrEmpty(goodsItem.getTicketId()) && ("1".equals(goodsItem.getSecurityCodeFlag())
                                    || "2".equals(goodsItem.getSecurityCodeFlag()))) {
                                String goodsId = goodsItem.getGoodsId();
                                if (goodsIdList.contains(goodsId)) {
                                    continue;
                                }
                                goodsIdList.add(goodsId);
                                if (null == salesInfo.getGoodsSalesDetailSecurityList()
                                        || salesInfo.getGoodsSalesDetailSecurityList().isEmpty() || salesInfo.getGoodsSalesDetailSecurityList().size() < 1) {
                                    builder.append(goodsItem.getGoodsName() + ",");
                                    continue;
                                }
                                List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
                                if (null == goodsSalesDetailExtendList || goodsSalesDetailExtendList.isEmpty() || goodsSalesDetailExtendList.size() < 1) {
                                    builder.append(goodsItem.getGoodsName() + ",");
                                    continue;
                                }
                                List<GoodsSalesDetailExtend> newExtendList = new ArrayList<>();
                                List<GoodsSalesDetailExtend> newDetailExtendList = new ArrayList<>();
                                for (GoodsSalesDetailExtend salesDetailExtend : goodsSalesDetailExtendList) {
                                    if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                        if (!StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())
                                                && !StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber())) {
                                            newDetailExtendList.add(salesDetailExtend);
                                            if (!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode())
                                                    && salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())) {
                                                continue;
                                            }
                                            newExtendList.add(salesDetailExtend);
                                        }
                                    } else if ("2".equals(goodsItem.getSecurityCodeFlag())) {
                                        if (!StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) {
                                            newDetailExtendList.add(salesDetailExtend);
                                            if (!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode())
                                                    && salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())) {
                                                continue;
                                            }
                                            newExtendList.add(salesDetailExtend);
                                        }
                                    }
                                }
                                if (CommonUtils.isNotEmptyForList(newDetailExtendList)) {
                                    Long goodsNum = goodsNumMap.get(goodsId);
                                    Long goodsDepositNum = goodsDepositNumMap.get(goodsId);
                                    if (null != goodsDepositNum) {
                                        // As above, the entered count plus the deposit must equal
                                        // the exchange total. Unlike the branch with original
                                        // records, partially filled entries are not reported here.
                                        if(null != goodsNum &&  goodsNum.intValue() != newDetailExtendList.size() + goodsDepositNum.intValue()){
                                            if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                builderInfo.append("\n原商品["+goodsItem.getGoodsName()+"]序列号和防伪码填写完整数量为"+newDetailExtendList.size()+",本次换货需退回的数量为"+(goodsNum-goodsDepositNum)+";");
                                            } else {
                                                builderInfo.append("\n原商品["+goodsItem.getGoodsName()+"]识别序列号或防伪码填写数量为"+newDetailExtendList.size()+",本次换货需退回的数量为"+(goodsNum-goodsDepositNum)+";");
                                            }
                                            continue;
                                        }

                                    }else {
                                        if(null != goodsNum &&  goodsNum.intValue() != newDetailExtendList.size()){
                                            if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                builderInfo.append("\n原商品["+goodsItem.getGoodsName()+"]序列号和防伪码填写完整数量为"+newDetailExtendList.size()+",本次换货数量为"+goodsNum+";");
                                            } else {
                                                builderInfo.append("\n原商品["+goodsItem.getGoodsName()+"]识别序列号或防伪码填写数量为"+newDetailExtendList.size()+",本次换货数量为"+goodsNum+";");
                                            }
                                            continue;
                                        }
                                    }
                                }
                                // 重新赋值，后续直接根据此列表的数据作为提交的数据
                                salesInfo.getGoodsSalesDetailSecurityList().put(goodsId, newDetailExtendList);
                                if (!newExtendList.isEmpty()) {
                                    BottomCodeBatchGoodsRequest goodsRequest = new BottomCodeBatchGoodsRequest();
                                    goodsRequest.setGoodsId(goodsId);
                                    goodsRequest.setSeriesSecurityList(newExtendList);
                                    goodsRequest.setUseSysConfigFlag(goodsItem.getUseSysConfigFlag());
                                    goodsRequest.setBarCode(goodsItem.getBarCode());
                                    goodsRequest.setBrandId(goodsItem.getBrandId());
                                    goodsList.add(goodsRequest);
                                }
                            }

                        }
                        if (builder.length() > 0) {
                            return JSON.toJSONString(
                                    JsonResultFactory.error("下方原商品的序列号或防伪码填写不完整：\n" + builder.substring(0, builder.length() - 1)));
                        }
                        if (builderInfo.length() > 0) {
                            return JSON.toJSONString(
                                    JsonResultFactory.error("下方退回商品的序列号或防伪码填写异常：\n" + builderInfo.substring(0, builderInfo.length() - 1)));
                        }
                    }

                    // 循环判断有没有重复的防伪码
                    if (null!= salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty()
                            && salesInfo.getGoodsSalesDetailSecurityList().size() > 0) {
                        Map<String, List<GoodsSalesDetailExtend>> allDetailExtendMap = new HashMap<>();
                        for (GoodsExchangeDetail goodsItem : newGoodsExchangeDetailList) {
                            if (StringUtils.isNullOrEmpty(goodsItem.getTicketId()) && ("1".equals(goodsItem.getSecurityCodeFlag())
                                    || "2".equals(goodsItem.getSecurityCodeFlag()))) {
                                List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList()
                                        .get(goodsItem.getGoodsId());
                                if(CommonUtils.isNotEmptyForList(goodsSalesDetailExtendList)) {
                                    // These fields are copied from the detail onto each entry only
                                    // here. Earlier filters in this method read the values the
                                    // entries carried in the input JSON. The duplicate scan below
                                    // uses the values copied here.
                                    goodsSalesDetailExtendList.forEach(v -> {
                                        v.setCheckBottomCode(goodsItem.getCheckBottomCode());
                                        v.setSpecialBottomCode(goodsItem.getSpecialBottomCode());
                                        v.setCheckRegularExpression(goodsItem.getCheckRegularExpression());
                                    });
                                    // Keyed by goods id, so several details of one goods store the
                                    // same list once.
                                    allDetailExtendMap.put(goodsItem.getGoodsId(), goodsSalesDetailExtendList);
                                }
                            }
                        }

                        if (allDetailExtendMap.size()>0) {
                            StringBuilder builder = new StringBuilder();
                            List<String> bottomCodeList = new ArrayList<>();
                            for (List<GoodsSalesDetailExtend> extendInfo : allDetailExtendMap.values()) {
                                for (GoodsSalesDetailExtend salesDetailExtend : extendInfo) {
                                    if (!StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) {
                                        if (!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode())
                                                && salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())) {
                                            continue;
                                        }
                                        // Duplicates are found case-insensitively across all
                                        // goods, because every code is compared in lower case.
                                        // Example: "Ab1" under one goods and "aB1" under another
                                        // are reported as a duplicate. An entry whose special
                                        // bottom code equals its security code is exempt from this
                                        // check.
                                        if (bottomCodeList.contains(salesDetailExtend.getSecurityCode().toLowerCase())) {
                                            builder.append(salesDetailExtend.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】" + "\n");
                                        } else {
                                            bottomCodeList.add(salesDetailExtend.getSecurityCode().toLowerCase());
                                        }
                                    }

                                }
                            }
                            if (builder.length() > 0) {
                                return JSON.toJSONString(
                                        JsonResultFactory.error("下方原商品的识别序列号或防伪码重复:\n" + builder));
                            }
                        }
                    }
                    // Entries that were neither special codes nor already matched go to the batch
                    // validation, with the current office as shop and the refund flag set. An
                    // ArmException thrown from here is caught below and returned as success in
                    // WEAK mode.
                    if(CommonUtils.isNotEmptyForList(goodsList)) {
                        BottomCodeBatchRequest batchRequest = new BottomCodeBatchRequest();
                        batchRequest.setGoodsList(goodsList);
                        batchRequest.setShopId(currentUser.getOfficeId());
                        batchRequest.setRefundFlag(true);
                        checkBatchValidBottomCodeByPos(batchRequest);
                    } 

                }
            }
            return JSON.toJSONString(JsonResultFactory.success("校验退回防伪码成功"));
        } catch (ArmException e) {
            // An ArmException does not fail the check. The caller gets a success result that
            // carries the message and the WEAK verify mode.
            return JSON.toJSONString(JsonResultFactory.success(e.getMessage(), RuleDispatchVerifyModeEnum.WEAK.name()));
        } catch (Exception e) {
            errorMsg = e.getMessage();
            LOG.error("校验退回防伪码失败！", e);
        } finally {
            // Both connections are released on every path, including the early returns inside try.
            DataBaseHelper.closeWithoutException(conn);
            DataBaseHelper.closeWithoutException(mySqlConn);
        }
        // Reached only after an unexpected exception, once the connections are closed. The error
        // text is that exception's message.
        return JSON.toJSONString(JsonResultFactory.error(errorMsg));
    }

    /**
     * Doubles each single quote so a value stays inside its SQL string literal. Example: a'b
     * becomes a''b. Null elements stay null, and the order and size of the list are kept.
     */
    private static List<String> escapeSqlLiterals(List<String> values) {
        List<String> result = new ArrayList<>(values.size());
        for (String value : values) {
            result.add(value == null ? null : value.replace("'", "''"));
        }
        return result;
    }

    
}
