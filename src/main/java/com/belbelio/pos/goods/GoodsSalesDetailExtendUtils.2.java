package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.exception.ArmException;
import com.belbelio.pos.goods.entity.BottomCodeValidityConfig;
import com.belbelio.pos.goods.entity.PrmRuleDispatchContent;
import com.belbelio.pos.goods.enums.BottomCodeRefundTypeEnum;
import com.belbelio.pos.goods.enums.BottomCodeVerifyModeEnum;
import com.belbelio.pos.goods.enums.RuleDispatchVerifyModeEnum;
import com.belbelio.pos.goods.pojo.BottomCodeBatchGoodsRequest;
import com.belbelio.pos.goods.pojo.BottomCodeBatchRequest;
import com.belbelio.pos.goods.utils.GoodsBottomCodeUtils;
import com.belbelio.pos.login.User;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * Checks on the security codes entered when deposited goods are returned at the POS.
 */
public class GoodsSalesDetailExtendUtils {

    private static Logger LOG = LogManager.getLogger(GoodsSalesDetailExtendUtils.class);
    /**
     * pos校验返回防伪码是否规则填写完整和查询原单数据
     */
    public static String checkDepositSalesBottomCode(String salesInfoJson, String salesDetaisListJson){
        // Returns a JsonResultFactory result as JSON. The first failed check gives an error naming
        // the affected goods; otherwise the result is success. Security flag "1" requires a
        // security code and series number on each row, flag "2" only the security code.
        Connection conn = null;
        Connection mySqlConn = null;
        String errorMsg = "";
        try{
            if(salesInfoJson == null || salesInfoJson.isEmpty()){
                return JSON.toJSONString(JsonResultFactory.error("当前没有需要退回的商品！"));
            }
            GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);

            if(salesDetaisListJson == null || salesDetaisListJson.isEmpty()){
                return JSON.toJSONString(JsonResultFactory.error("当前没有需要退回的商品明细！"));
            }
            List<GoodsSalesDetail> refundsalesItemList = JSON.parseArray(salesDetaisListJson, GoodsSalesDetail.class);
            if(refundsalesItemList.size() <= 0){
                return JSON.toJSONString(JsonResultFactory.error("当前没有需要退回的商品！"));
            }
            String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
            String refundNeedBottomCode = Global.getPosProperties("refund.need.bottom.code", BottomCodeRefundTypeEnum.nocheck.name());
            // Checking runs only when security.code.flag is exactly "true" and
            // refund.need.bottom.code is not nocheck (ignoring case). The defaults, "false" and
            // nocheck, go straight to success.
            if("true".equals(securityCodeFlag) && !BottomCodeRefundTypeEnum.nocheck.name().equalsIgnoreCase(refundNeedBottomCode)){
                // The current user supplies the office id for the goods query and the batch
                // request.
                User currentUser = (User) Global.getContext("currentUser");
                conn = DataBaseHelper.getLocalH2DBConn();
                Map<String, Long> goodsNumMap = new HashMap<>();
                List<String> goodsIdsList = new ArrayList<>();
                List<GoodsSalesDetail> newRefundItemList = new ArrayList<>();
                for(GoodsSalesDetail goodsItem : refundsalesItemList){
                    GoodsBottomCodeUtils.setBottomCodeByDetail(goodsItem);
                    //获取商品标识是以商品为主还是以参数为主
                    boolean goodsCheckFlag = Global.checkGoodsBottomCodeFlag(goodsItem.getGoodsId(), goodsItem.getSecurityCodeFlag());
                    // The system-config flag is the inverse of the goods check flag and travels
                    // with the line into each batch request.
                    goodsItem.setUseSysConfigFlag(!goodsCheckFlag);
                    // Lines whose flag is neither "1" nor "2" take their flag from the goods base
                    // (exField10) below.
                    if(!"1".equals(goodsItem.getSecurityCodeFlag()) && !"2".equals(goodsItem.getSecurityCodeFlag())){
                        goodsIdsList.add(goodsItem.getGoodsId());

                    }
                    // Deposit numbers are summed per goods id across detail lines, so lines of 2
                    // and 3 give 5. A null number adds nothing, and only a positive total is
                    // stored, so goods without one are never count-checked.
                    Long goodsNum = goodsNumMap.get(goodsItem.getGoodsId());
                    if(null == goodsNum){
                        goodsNum = goodsItem.getDepositNumber();
                    }else{
                        if(null != goodsItem.getDepositNumber()){
                            goodsNum = goodsNum + goodsItem.getDepositNumber();
                        }
                    }
                    if(null != goodsNum && goodsNum > 0){
                        goodsNumMap.put(goodsItem.getGoodsId(), goodsNum);
                    }
                }
                if(CommonUtils.isNotEmptyForList(goodsIdsList)){
                    String goodsQuerySql = DataBaseHelper.getSql("goodsbase.query.byGoodsIds");
                    // Counting the '?' marks before "{0}" tells where the id list sits among the
                    // bind parameters. When "{0}" is absent, indexOf gives -1 and the count stays
                    // 0.
                    int goodsIdsIndex = goodsQuerySql.indexOf("{0}");
                    int paramsBeforeIds = 0;
                    for(int i = 0; i < goodsIdsIndex; i++){
                        if(goodsQuerySql.charAt(i) == '?'){
                            paramsBeforeIds++;
                        }
                    }
                    // Three ids give "?,?,?", so the ids are bound as parameters and never spliced
                    // into the SQL text.
                    String goodsIdsPlaceholders = String.join(",", Collections.nCopies(goodsIdsList.size(), "?"));
                    goodsQuerySql = goodsQuerySql.replace("{0}", goodsIdsPlaceholders);
                    List<Object> goodsQueryParams = new ArrayList<>();
                    goodsQueryParams.add(currentUser.getOfficeId());
                    if(goodsIdsIndex >= 0){
                        // The office id is bound first, and the goods ids are inserted after as
                        // many parameters as there are '?' marks before "{0}", capped at the one
                        // parameter already present. With one '?' before "{0}" and three ids, the
                        // bind order is officeId, id1, id2, id3. With none before it, the ids come
                        // first. Without "{0}", no ids are bound.
                        goodsQueryParams.addAll(Math.min(paramsBeforeIds, goodsQueryParams.size()), goodsIdsList);
                    }
                    List<GoodsBase> goodsBaseList = DataBaseHelper.queryAll(conn, GoodsBase.class, goodsQuerySql, goodsQueryParams.toArray());
                    for(GoodsBase goodsBase : goodsBaseList){
                        for(GoodsSalesDetail goodsItem : refundsalesItemList){
                            if(!"1".equals(goodsItem.getSecurityCodeFlag()) && !"2".equals(goodsItem.getSecurityCodeFlag())){
                                if(goodsBase.getId().equals(goodsItem.getGoodsId())){
                                    // Every detail line of that goods id still without "1" or "2"
                                    // gets the base flag. Lines whose goods is not found keep
                                    // their flag and drop out at the filter below.
                                    goodsItem.setSecurityCodeFlag(goodsBase.getExField10());
                                }
                            }
                        }
                    }
                }
                // Only lines with flag "1" or "2" and a positive deposit number are checked. With
                // none, the result is success without further queries.
                for(GoodsSalesDetail goodsItem : refundsalesItemList){
                    if("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())){
                        if(null != goodsItem.getDepositNumber() && goodsItem.getDepositNumber() > 0){
                            newRefundItemList.add(goodsItem);
                        }
                    }
                }
                if(newRefundItemList.isEmpty()){
                    return JSON.toJSONString(JsonResultFactory.success("校验退回防伪码成功"));
                }
                /*
                   1.条码填写完整时，判断返回的原单校验整单是否防伪码一致，不一致时向后台发送数组校验
                   2.原单防伪码和条码有一个没填写完整时，直接向后台发送数组校验
                */
                List<BottomCodeBatchGoodsRequest> goodsList = new ArrayList<>();
                List<String> goodsIdList = new ArrayList<>();
                // With a sales number, the entry is compared with the original order; without one,
                // only completeness and counts are checked.
                if(!StringUtils.isNullOrEmpty(salesInfo.getSalesNo())){
                    if(null == mySqlConn){
                        mySqlConn = DataBaseHelper.getMysqlConn();
                    }
                    int total  = 0;
                    List<GoodsSalesDetailExtend> totalRefundExtendList = new ArrayList<>();
                    // 查询原单信息
                    Map<String, List<GoodsSalesDetailExtend>> extendMap = selectGoodsSalesDetailExtendList(conn, mySqlConn, salesInfo.getSalesNo(), "deposit", totalRefundExtendList);
                    // With no original detail, every goods falls back to completeness and count
                    // checks, and all its complete codes go to the batch check.
                    if(null != extendMap){
                        // Strong mode is the default. Only noStrong (ignoring case) turns off the
                        // already-returned lookup and the inconsistency report.
                        boolean checkStrongFlag = true;
                        if(BottomCodeRefundTypeEnum.noStrong.name().equalsIgnoreCase(refundNeedBottomCode)){
                            checkStrongFlag = false;
                        }
                        List<GoodsSalesDetailExtend> notExistsList = new ArrayList<>();
                        Map<String, GoodsSalesDetail> notExistsMap = new HashMap<>();
                        StringBuilder builderInfo = new StringBuilder();
                        StringBuilder builderDepositInfo = new StringBuilder();
                        StringBuilder builder = new StringBuilder();// 识别序列号或防伪码和原单不一致
                        StringBuilder refundBuilder = new StringBuilder();// 识别序列号或防伪码已被退货退回
                        StringBuilder refundDepositBuilder = new StringBuilder();// 识别序列号或防伪码已被寄存退回
                        for(GoodsSalesDetail goodsItem : newRefundItemList){
                            // 券号为空和防伪码验证商品
                            if(StringUtils.isNullOrEmpty(goodsItem.getTicketId())
                                    && ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag()))){
                                String goodsId = goodsItem.getGoodsId();
                                // Codes and counts are kept per goods id, so a goods with several
                                // detail lines is checked once, from its first line.
                                if(goodsIdList.contains(goodsId)){
                                    continue;
                                }
                                goodsIdList.add(goodsId);
                                List<GoodsSalesDetailExtend> oriExtendList = extendMap.get(goodsId);
                                // Goods found in the original order: each entered code must match
                                // an unused original row.
                                if(CommonUtils.isNotEmptyForList(oriExtendList)){
                                    if(null != salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty() && salesInfo.getGoodsSalesDetailSecurityList().size() >= 1){
                                        List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
                                        if(null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty() && goodsSalesDetailExtendList.size() >= 1){
                                            //判断退货数量数量是否对应
                                            Long goodsNum = goodsNumMap.get(goodsId);
                                            // The number of entered rows must equal the summed
                                            // deposit number of the goods. For example, deposit
                                            // lines of 2 and 3 need exactly 5 rows.
                                            if(null != goodsNum && goodsNum.intValue() != goodsSalesDetailExtendList.size()){
                                                builderInfo.append(goodsItem.getGoodsName() + ",");
                                                continue;
                                            }
                                            // 验证商品名称和防伪码
                                            for(GoodsSalesDetailExtend salesDetailExtend : goodsSalesDetailExtendList){
                                                // 验证序列号和防伪码是否为空
                                                if((StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) || StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber())){
                                                    if("1".equals(goodsItem.getSecurityCodeFlag())){
                                                        builderInfo.append(goodsItem.getGoodsName() + ",");
                                                        break;
                                                    }else if("2".equals(goodsItem.getSecurityCodeFlag())){
                                                        if(StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())){
                                                            builderInfo.append(goodsItem.getGoodsName() + ",");
                                                            break;
                                                        }
                                                    }
                                                }
                                                // 和原单明细比对
                                                boolean isValid = false;
                                                for(GoodsSalesDetailExtend detailExtend : oriExtendList){
                                                    if(!detailExtend.getUsedFlag() && compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(), detailExtend.getSecurityCode())){
                                                        isValid = true;
                                                        // Marking the original row as used lets each
                                                        // original code match only one entered code. If the
                                                        // original holds code A once and A is entered twice,
                                                        // the second A finds no free row and goes on to the
                                                        // already-returned and not-exists handling.
                                                        detailExtend.setUsedFlag(true);
                                                        break;
                                                    }
                                                }
                                                if(!isValid){
                                                    // 判断当前串号或防伪码是否已被退回
                                                    if(CommonUtils.isNotEmptyForList(totalRefundExtendList) && checkStrongFlag){
                                                        // 防伪码或序列号已被退货
                                                        for(GoodsSalesDetailExtend detailExtend : totalRefundExtendList){
                                                            if(goodsId.equals(detailExtend.getGoodsId())){
                                                                if(compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(), detailExtend.getSecurityCode())){
                                                                    isValid = true;
                                                                    if("deposit".equals(detailExtend.getOrderType())){
                                                                        refundDepositBuilder.append(goodsItem.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】" + "\n");
                                                                    }else{
                                                                        refundBuilder.append(goodsItem.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】" + "\n");
                                                                    }
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                    // isValid here means the code was already reported
                                                    // as returned, not that it matched the original.
                                                    if(isValid){
                                                        continue;
                                                    }
                                                    salesDetailExtend.setGoodsName(goodsItem.getGoodsName());
                                                    salesDetailExtend.setGoodsId(goodsItem.getGoodsId());
                                                    if(checkStrongFlag){
                                                        notExistsList.add(salesDetailExtend);
                                                        notExistsMap.put(goodsItem.getGoodsId(), goodsItem);
                                                    }else{
                                                        // In noStrong mode, a code equal to the row's
                                                        // special bottom code (ignoring case) is neither
                                                        // reported nor sent. In strong mode it is kept like
                                                        // any other code.
                                                        if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) && salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())){
                                                            continue;
                                                        }
                                                        notExistsList.add(salesDetailExtend);
                                                        notExistsMap.put(goodsItem.getGoodsId(), goodsItem);
                                                    }
                                                }
                                            }
                                        }else{
                                            builderInfo.append(goodsItem.getGoodsName() + ",");
                                        }
                                    }else{
                                        builderInfo.append(goodsItem.getGoodsName() + ",");
                                    }
                                }else{
                                    // Goods absent from the original order: only completeness and
                                    // count are checked here, and its codes go to the batch check.
                                    if(null != salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty() && salesInfo.getGoodsSalesDetailSecurityList().size() >= 1){
                                        List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
                                        if(null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty() && goodsSalesDetailExtendList.size() >= 1){
                                            List<GoodsSalesDetailExtend> newExtendList = new ArrayList<>();
                                            List<GoodsSalesDetailExtend> newDetailExtendList = new ArrayList<>();
                                            // 验证商品识别序列号和防伪码完整情况,同时获取不存在串号或序列号
                                            for(GoodsSalesDetailExtend salesDetailExtend : goodsSalesDetailExtendList){
                                                // Flag "1" needs both security code and series
                                                // number; flag "2" needs only the security code.
                                                // Rows meeting neither are dropped from the count
                                                // and the request.
                                                if("1".equals(goodsItem.getSecurityCodeFlag())
                                                        && !StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())
                                                        && !StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber())){
                                                    newDetailExtendList.add(salesDetailExtend);
                                                    // A complete row whose code equals its special
                                                    // bottom code counts toward the deposit number but
                                                    // is not sent to the batch check.
                                                    if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) && salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())){
                                                        continue;
                                                    }
                                                    newExtendList.add(salesDetailExtend);
                                                }else if("2".equals(goodsItem.getSecurityCodeFlag()) && !StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())){
                                                    newDetailExtendList.add(salesDetailExtend);
                                                    if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) && salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())){
                                                        continue;
                                                    }
                                                    newExtendList.add(salesDetailExtend);
                                                }
                                            }
                                            //判断填写的疑有效数量和寄存数量是否一致
                                            if(CommonUtils.isNotEmptyForList(newDetailExtendList)){
                                                //判断退货数量数量是否对应
                                                Long goodsNum = goodsNumMap.get(goodsId);
                                                // Only complete rows are counted here. For example,
                                                // a deposit of 3 with two complete rows and one
                                                // partial row gives a message of 2 against 3.
                                                if(null != goodsNum && goodsNum.intValue() != newDetailExtendList.size()){
                                                    if("1".equals(goodsItem.getSecurityCodeFlag())){
                                                        builderDepositInfo.append("\n商品[" + goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为" + newDetailExtendList.size() + ",本次寄存数量为" + goodsNum + ";");
                                                    }else{
                                                        builderDepositInfo.append("\n商品[" + goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为" + newDetailExtendList.size() + ",本次寄存数量为" + goodsNum + ";");
                                                    }
                                                    continue;
                                                }
                                            }else{
                                                // Having no complete row at all is reported as
                                                // incomplete entry rather than as a count mismatch.
                                                builderInfo.append(goodsItem.getGoodsName() + ",");
                                            }
                                            // The goods' entry is replaced with only the complete
                                            // rows, so the duplicate check and the dispatch step
                                            // below see just those rows. After a count mismatch,
                                            // the continue above leaves both the entry and the
                                            // request untouched.
                                            salesInfo.getGoodsSalesDetailSecurityList().put(goodsId, newDetailExtendList);
                                            if(CommonUtils.isNotEmptyForList(newExtendList)){
                                                BottomCodeBatchGoodsRequest goodsRequest = new BottomCodeBatchGoodsRequest();
                                                goodsRequest.setGoodsId(goodsId);
                                                goodsRequest.setSeriesSecurityList(newExtendList);
                                                goodsRequest.setUseSysConfigFlag(goodsItem.getUseSysConfigFlag());
                                                goodsRequest.setBarCode(goodsItem.getBarCode());
                                                goodsRequest.setBrandId(goodsItem.getBrandId());
                                                goodsList.add(goodsRequest);
                                            }
                                        }else{
                                            builderInfo.append(goodsItem.getGoodsName() + ",");
                                        }
                                    }else{
                                        builderInfo.append(goodsItem.getGoodsName() + ",");
                                    }
                                }
                            }
                        }
                        // Errors come out in a fixed order: incomplete entry, count mismatch,
                        // already returned, inconsistent with the original, then duplicates and
                        // the batch check. substring drops the trailing comma of the name list.
                        if(builderInfo.length() > 0){
                            // 防伪码填写不完整
                            return JSON.toJSONString(JsonResultFactory.error("下方商品的序列号或防伪码填写不完整：\n" + builderInfo.substring(0, builderInfo.length() - 1)));
                        }
                        if(builderDepositInfo.length() > 0){
                            // substring drops the trailing ';' of the last message.
                            return JSON.toJSONString(JsonResultFactory.error("下方商品的序列号或防伪码填写异常：\n" + builderDepositInfo.substring(0, builderDepositInfo.length() - 1)));
                        }
                        // 判断防伪码是否存在退货或退回
                        if(refundBuilder.length() > 0 || refundDepositBuilder.length() > 0){
                            if(refundBuilder.length() > 0 && refundDepositBuilder.length() > 0){
                                return JSON.toJSONString(JsonResultFactory.error("下方商品识别序列号或防伪码已被退货退回：\n" + refundBuilder + "\n下方商品识别序列号或防伪码已被寄存退回：\n" + refundDepositBuilder));
                            }else if(refundBuilder.length() > 0){
                                return JSON.toJSONString(JsonResultFactory.error("下方商品识别序列号或防伪码已被退货退回：\n" + refundBuilder));
                            }else{
                                return JSON.toJSONString(JsonResultFactory.error("下方商品识别序列号或防伪码已被寄存退回：\n" + refundDepositBuilder));
                            }
                        }
                        if(CommonUtils.isNotEmptyForList(notExistsList)){
                            // In noStrong mode nothing is reported as inconsistent, so every
                            // unmatched code goes to the batch check.
                            if(checkStrongFlag){
                                for(GoodsSalesDetailExtend detailExtend : notExistsList){
                                    List<GoodsSalesDetailExtend> oriExtendList = extendMap.get(detailExtend.getGoodsId());
                                    // oriExtendList is never null here, because entries reach
                                    // notExistsList only from goods that have original detail. An
                                    // unmatched code counts as inconsistent only while the goods
                                    // still has unused original rows. With originals A, B and
                                    // entered A, C, C is reported because B is unused. With
                                    // original A alone and entered A, C, nothing is unused, so C
                                    // is sent on to the batch check.
                                    long count = oriExtendList.stream().filter(v -> !v.getUsedFlag()).count();
                                    if(count > 0){
                                        builder.append(detailExtend.getGoodsName() + "【" + detailExtend.getSecurityCode() + "】" + "\n");
                                    }
                                }
                            }
                            // Requests for unmatched codes are built only when none was reported
                            // as inconsistent; otherwise the error below is returned. Codes are
                            // grouped per goods id, and notExistsMap supplies that goods' detail
                            // line, which is always present because both collections are filled
                            // together.
                            if(builder.length() == 0){
                                // 发送限制退货请求报文
                                Map<String, List<GoodsSalesDetailExtend>>  notExtendMap = notExistsList.stream().collect(Collectors.groupingBy(GoodsSalesDetailExtend::getGoodsId));
                                for(Map.Entry<String, List<GoodsSalesDetailExtend>> entry : notExtendMap.entrySet()){
                                    GoodsSalesDetail salesDetail = notExistsMap.get(entry.getKey());
                                    BottomCodeBatchGoodsRequest goodsRequest = new BottomCodeBatchGoodsRequest();
                                    goodsRequest.setGoodsId(entry.getKey());
                                    goodsRequest.setSeriesSecurityList(entry.getValue());
                                    goodsRequest.setUseSysConfigFlag(salesDetail.getUseSysConfigFlag());
                                    goodsRequest.setBarCode(salesDetail.getBarCode());
                                    goodsRequest.setBrandId(salesDetail.getBrandId());
                                    goodsList.add(goodsRequest);
                                }
                            }
                        }
                        if(builder.length() > 0){
                            return JSON.toJSONString(JsonResultFactory.error("下方商品识别序列号或防伪码和原单不一致：\n" + builder));
                        }
                    }else{
                        // 发送限制退货请求报文
                        StringBuilder builderInfo = new StringBuilder();
                        StringBuilder builder = new StringBuilder();// 识别序列号或防伪码填写不完整
                        for(GoodsSalesDetail goodsItem : newRefundItemList){
                            // 券号为空和防伪码验证商品
                            if(StringUtils.isNullOrEmpty(goodsItem.getTicketId())
                                    && ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag()))){
                                String goodsId = goodsItem.getGoodsId();
                                if(goodsIdList.contains(goodsId)){
                                    continue;
                                }
                                goodsIdList.add(goodsId);
                                if(null != salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty() && salesInfo.getGoodsSalesDetailSecurityList().size() >= 1){
                                    List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
                                    if(null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty() && goodsSalesDetailExtendList.size() >= 1){
                                        total = 0;
                                        List<GoodsSalesDetailExtend> newExtendList = new ArrayList<>();
                                        List<GoodsSalesDetailExtend> newDetailExtendList = new ArrayList<>();
                                        // 验证商品识别序列号和防伪码完整情况,同时获取不存在串号或序列号
                                        for(GoodsSalesDetailExtend salesDetailExtend : goodsSalesDetailExtendList){
                                            if("1".equals(goodsItem.getSecurityCodeFlag())
                                                    && !StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())
                                                    && !StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber())){
                                                newDetailExtendList.add(salesDetailExtend);
                                                total += 1;
                                                if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) && salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())){
                                                    continue;
                                                }
                                                newExtendList.add(salesDetailExtend);
                                            }else if("1".equals(goodsItem.getSecurityCodeFlag())
                                                    && (!StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode()) || !StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber()))){
                                                // A flag "1" row with only one of the two fields is
                                                // neither kept nor counted against the deposit
                                                // number.
                                                total += 1;
                                                // 未填完整不做处理
                                            }else if("2".equals(goodsItem.getSecurityCodeFlag()) && !StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())){
                                                newDetailExtendList.add(salesDetailExtend);
                                                total += 1;
                                                if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) && salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())){
                                                    continue;
                                                }
                                                newExtendList.add(salesDetailExtend);
                                            }
                                        }
                                        //判断填写的疑有效数量和寄存数量是否一致
                                        if(CommonUtils.isNotEmptyForList(newDetailExtendList)){
                                            //判断退货数量数量是否对应
                                            Long goodsNum = goodsNumMap.get(goodsId);
                                            if(null != goodsNum && goodsNum.intValue() != newDetailExtendList.size()){
                                                if("1".equals(goodsItem.getSecurityCodeFlag())){
                                                    builderInfo.append("\n商品[" + goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为" + newDetailExtendList.size() + ",本次寄存数量为" + goodsNum + ";");
                                                }else{
                                                    builderInfo.append("\n商品[" + goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为" + newDetailExtendList.size() + ",本次寄存数量为" + goodsNum + ";");
                                                }
                                                continue;
                                            }
                                        }else{
                                            builder.append(goodsItem.getGoodsName() + ",");
                                        }
                                        salesInfo.getGoodsSalesDetailSecurityList().put(goodsId, newDetailExtendList);
                                        if(CommonUtils.isNotEmptyForList(newExtendList)){
                                            BottomCodeBatchGoodsRequest goodsRequest = new BottomCodeBatchGoodsRequest();
                                            goodsRequest.setGoodsId(goodsId);
                                            goodsRequest.setSeriesSecurityList(newExtendList);
                                            goodsRequest.setUseSysConfigFlag(goodsItem.getUseSysConfigFlag());
                                            goodsRequest.setBarCode(goodsItem.getBarCode());
                                            goodsRequest.setBrandId(goodsItem.getBrandId());
                                            goodsList.add(goodsRequest);
                                        }
                                    }else{
                                        builder.append(goodsItem.getGoodsName() + ",");
                                    }
                                }else{
                                    builder.append(goodsItem.getGoodsName() + ",");
                                }
                            }
                        }
                        // Here builder holds the incomplete names and builderInfo the count
                        // messages, the reverse of the branch above. Incomplete entry is still
                        // reported first.
                        if(builder.length() > 0){
                            // 防伪码填写不完整
                            return JSON.toJSONString(JsonResultFactory.error("下方商品的序列号或防伪码填写不完整：\n" + builder.substring(0, builder.length() - 1)));
                        }
                        if(builderInfo.length() > 0){
                            return JSON.toJSONString(JsonResultFactory.error("下方商品的序列号或防伪码填写异常：\n" + builderInfo.substring(0, builderInfo.length() - 1)));
                        }
                    }
                }else{
                    // 无原单号时只校验填写完整情况
                    StringBuilder builderInfo = new StringBuilder();
                    for(GoodsSalesDetail goodsItem : newRefundItemList){
                        // 券号为空和防伪码验证商品
                        if(StringUtils.isNullOrEmpty(goodsItem.getTicketId())
                                && ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag()))){
                            String goodsId = goodsItem.getGoodsId();
                            if(goodsIdList.contains(goodsId)){
                                continue;
                            }
                            goodsIdList.add(goodsId);
                            if(null != salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty() && salesInfo.getGoodsSalesDetailSecurityList().size() >= 1){
                                List<GoodsSalesDetailExtend> newExtendList = new ArrayList<>();
                                List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
                                if(null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty() && goodsSalesDetailExtendList.size() >= 1){
                                    //判断退货数量数量是否对应
                                    Long goodsNum = goodsNumMap.get(goodsId);
                                    // Without a sales number, all entered rows, complete or not,
                                    // must match the deposit number.
                                    if(null != goodsNum && goodsNum.intValue() != goodsSalesDetailExtendList.size()){
                                        builderInfo.append(goodsItem.getGoodsName() + ",");
                                        continue;
                                    }
                                    for(GoodsSalesDetailExtend salesDetailExtend : goodsSalesDetailExtendList){
                                        // Rows with both fields pass for either flag, but a row
                                        // equal to its special bottom code is left out of the
                                        // request.
                                        if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode()) && !StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber())){
                                            if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) && salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())){
                                                continue;
                                            }
                                            newExtendList.add(salesDetailExtend);
                                            continue;
                                        }
                                        if("1".equals(goodsItem.getSecurityCodeFlag())){
                                            builderInfo.append(goodsItem.getGoodsName() + ",");
                                            break;
                                        }
                                        if("2".equals(goodsItem.getSecurityCodeFlag()) && StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())){
                                            builderInfo.append(goodsItem.getGoodsName() + ",");
                                            break;
                                        }
                                        // A flag "2" row with a security code but no series number
                                        // is accepted here.
                                        if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) && salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())){
                                            continue;
                                        }
                                        newExtendList.add(salesDetailExtend);
                                    }
                                    if(CommonUtils.isNotEmptyForList(newExtendList)){
                                        BottomCodeBatchGoodsRequest goodsRequest = new BottomCodeBatchGoodsRequest();
                                        goodsRequest.setGoodsId(goodsId);
                                        goodsRequest.setSeriesSecurityList(newExtendList);
                                        goodsRequest.setUseSysConfigFlag(goodsItem.getUseSysConfigFlag());
                                        goodsRequest.setBarCode(goodsItem.getBarCode());
                                        goodsRequest.setBrandId(goodsItem.getBrandId());
                                        goodsList.add(goodsRequest);
                                    }
                                }else{
                                    builderInfo.append(goodsItem.getGoodsName() + ",");
                                }
                            }else{
                                builderInfo.append(goodsItem.getGoodsName() + ",");
                            }
                        }
                    }
                    if(builderInfo.length() > 0){
                        // 防伪码填写不完整
                        return JSON.toJSONString(JsonResultFactory.error("下方商品的序列号或防伪码填写不完整：\n" + builderInfo.substring(0, builderInfo.length() - 1)));
                    }
                }

                if(null != salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty() && salesInfo.getGoodsSalesDetailSecurityList().size() > 0){
                    Map<String, List<GoodsSalesDetailExtend>> allDetailExtendMap = new HashMap<>();
                    for(GoodsSalesDetail goodsItem : newRefundItemList){
                        // 券号为空和防伪码验证商品
                        if(StringUtils.isNullOrEmpty(goodsItem.getTicketId())
                                && ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag()))){
                            List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsItem.getGoodsId());
                            if(CommonUtils.isNotEmptyForList(goodsSalesDetailExtendList)){
                                // Only flag "2" goods take check settings from the rule dispatch
                                // content; flag "1" rows keep their own.
                                if("2".equals(goodsItem.getSecurityCodeFlag())){
                                    PrmRuleDispatchContent dispatchContent = Global.getPrmRuleDispatchContentByGoodsId(goodsItem.getGoodsId());
                                    if(null != dispatchContent){
                                        BottomCodeValidityConfig validityConfig = Global.getBottomCodeValidityConfigByBrandMerchantId(dispatchContent.getBrandMerchantId(), "bottom_code_validity");
                                        goodsSalesDetailExtendList.forEach(v -> {
                                            v.setCheckBottomCode(dispatchContent.getCheckBottomCode());
                                            // The rows changed here are the same objects already
                                            // collected into newExtendList and notExistsList, and
                                            // the batch request is built after this step. The
                                            // special-code skips earlier in the method compared
                                            // against the value each row arrived with, not the one
                                            // set here.
                                            v.setSpecialBottomCode(dispatchContent.getSpecialBottomCode());
                                            v.setCheckRegularExpression(dispatchContent.getCheckRegularExpression());
                                            if(null != validityConfig && !StringUtils.isNullOrEmpty(validityConfig.getConfigValue())){
                                                v.setCheckBottomCode("1");
                                                // A configured verify mode turns the check on and
                                                // records the mode, except NOCHECK, which turns it
                                                // off again. With no config value the check is off
                                                // and the mode is NOCHECK. Either way this overrides
                                                // the checkBottomCode taken from the dispatch
                                                // content.
                                                v.setVerifyMode(validityConfig.getConfigValue());
                                                if(BottomCodeVerifyModeEnum.NOCHECK.name().equals(validityConfig.getConfigValue())){
                                                    v.setCheckBottomCode("0");
                                                }
                                            }else{
                                                v.setCheckBottomCode("0");
                                                v.setVerifyMode(BottomCodeVerifyModeEnum.NOCHECK.name());
                                            }
                                        });
                                    }
                                }
                                allDetailExtendMap.put(goodsItem.getGoodsId(), goodsSalesDetailExtendList);
                            }
                        }
                    }
                    if(allDetailExtendMap.size() > 0){
                        StringBuilder builder = new StringBuilder();
                        List<String> bottomCodeList = new ArrayList<>();
                        for(List<GoodsSalesDetailExtend> extendInfo : allDetailExtendMap.values()){
                            for(GoodsSalesDetailExtend salesDetailExtend : extendInfo){
                                // Duplicates are looked for across all goods. Codes equal to their
                                // special bottom code (ignoring case) are exempt, and matching is
                                // exact and case-sensitive. Entered A, B, A reports the second A.
                                if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode()) && (StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) || !salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode()))){
                                    if(bottomCodeList.contains(salesDetailExtend.getSecurityCode())){
                                        builder.append(salesDetailExtend.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】" + "\n");
                                        continue;
                                    }
                                    bottomCodeList.add(salesDetailExtend.getSecurityCode());
                                }
                            }
                        }
                        if(builder.length() > 0){
                            return JSON.toJSONString(JsonResultFactory.error("下方商品识别序列号或防伪码重复:\n" + builder));
                        }
                    }
                }
                if(CommonUtils.isNotEmptyForList(goodsList)){
                    BottomCodeBatchRequest batchRequest = new BottomCodeBatchRequest();
                    batchRequest.setGoodsList(goodsList);
                    batchRequest.setShopId(currentUser.getOfficeId());
                    // The batch goes out as a refund check for the current user's office.
                    batchRequest.setRefundFlag(true);
                    checkBatchValidBottomCodeByPos(batchRequest);
                }
            }
            return JSON.toJSONString(JsonResultFactory.success("校验退回防伪码成功"));
        } catch (ArmException e){
            // An ArmException becomes a success result carrying its message and the WEAK verify
            // mode, not an error.
            return JSON.toJSONString(JsonResultFactory.success(e.getMessage(), RuleDispatchVerifyModeEnum.WEAK.name()));
        }catch (Exception e){
            // Any other failure is logged and returned as an error with the exception message.
            errorMsg = e.getMessage();
            LOG.error("校验退回防伪码失败！", e);
        }finally {
            // conn is opened only when checking is enabled and mySqlConn only with a sales number,
            // so either may still be null here.
            DataBaseHelper.closeWithoutException(conn);
            DataBaseHelper.closeWithoutException(mySqlConn);
        }
        return JSON.toJSONString(JsonResultFactory.error(errorMsg));
    }

}
