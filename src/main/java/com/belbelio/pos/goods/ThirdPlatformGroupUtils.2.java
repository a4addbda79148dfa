package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.belbelio.common.config.Global;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.DateUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.exception.ArmException;
import com.belbelio.pos.goods.dto.VerifyResultDto;
import com.belbelio.pos.goods.entity.GrpExtErrorMsg;
import com.belbelio.pos.goods.entity.GrpExtProdDef;
import com.belbelio.pos.goods.entity.GrpExtProdExchange;
import com.belbelio.pos.goods.entity.GrpExtProdExchangeDetail;
import com.belbelio.pos.goods.enums.BottomCodeVerifyModeEnum;
import com.belbelio.pos.goods.enums.GroupVerifyTypeEnum;
import com.belbelio.pos.goods.enums.PlatformTypeEnum;
import com.belbelio.pos.goods.pojo.BottomCodeBatchGoodsRequest;
import com.belbelio.pos.goods.pojo.BottomCodeBatchRequest;
import com.belbelio.pos.goods.pojo.dou.CombinationPackageGroupDef;
import com.belbelio.pos.goods.pojo.dou.DouVerifyDepositShop;
import com.belbelio.pos.goods.pojo.dou.DouVerifyPrepareCertificate;
import com.belbelio.pos.goods.pojo.dou.DouVerifyRequest;
import com.belbelio.pos.goods.pojo.dou.DouVerifyRqItem;
import com.belbelio.pos.goods.service.GrpExtErrorMsgService;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.msmember.MsMemberUtils;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.promotion.GoodsTicketSynPrmUtils;
import com.belbelio.pos.service.CombinationPackageDetailDef;
import com.belbelio.pos.service.ServiceCardDef;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThirdPlatformGroupUtils {
    private static Logger LOG = LogManager.getLogger(ThirdPlatformGroupUtils.class);

    /**
     * 美团、抖音、快手 团购券 核销
     *
     * @param verifyDataJSON 核销请求数据
     * @return 核销结果 JSON
     */
    public static String douVerify(String verifyDataJSON) {
        Connection connH2DB = null;
        Connection mySqlConn = null;
        String errorMsg = "";
        try {
            // 进行非空校验以及数据有效性校验
            if(!Global.networkCheck()){
                return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，请检查网络，只有在联网的情况下才能核销优惠券！"));
            }
            if (StringUtils.isBlank(verifyDataJSON)) {
                return JSON.toJSONString (JsonResultFactory.error("校验数据不存在！"));
            }
            DouVerifyRequest verifyData = JSON.parseObject(verifyDataJSON, DouVerifyRequest.class);
            // 门店Id
            String officeId = verifyData.getOfficeId();
            // 会员Id
            String memberId = verifyData.getMemberId();
            // 导购员Id
            String guiderId = verifyData.getGuiderId();
            // 核销请求数据项列表
            List<DouVerifyRqItem> verifyItems = verifyData.getVerifyItems();
            // 团购平台类型
            String platformType = verifyData.getPlatformType();
            PlatformTypeEnum platform = PlatformTypeEnum.getByKey(platformType);
            String desc = platform.getDesc();
            if (StringUtils.isBlank(officeId)) {
                return JSON.toJSONString(JsonResultFactory.error("门店Id为空！"));
            }
            if (StringUtils.isBlank(memberId)) {
                return JSON.toJSONString(JsonResultFactory.error("会员Id为空！"));
            }
            if (CollectionUtils.isEmpty(verifyItems)) {
                return JSON.toJSONString(JsonResultFactory.error("核销信息为空！"));
            }
            if(verifyItems.size( ) > 1){
                return JSON.toJSONString(JsonResultFactory.error("当前不支持购物车订单！"));
            } else {
                MsMemberDef msMemberDef = MsMemberUtils.getMemberByIdWithCache(memberId);
                DouVerifyRqItem verifyItem = verifyItems.get(0);
                int verifyCount = verifyItem.getVerifyCount();
                List<DouVerifyPrepareCertificate> certificates = verifyItem.getCertificates();
                if(CommonUtils.isEmptyForList(certificates)){
                    return JSON.toJSONString (JsonResultFactory.error(desc+"团购券验券信息不存在"));
                }
                //提货券的核销逻辑
                if(null!=verifyItem.getGrouponType()&& verifyItem.getGrouponType()==7){
                    if(verifyCount!=verifyItem.getPickupTicketBuyNumber()){
                        return JSON.toJSONString (JsonResultFactory.error("提货券核销数量必须等于可核销数量"));
                    }
                }else{
                    // 验证核销数量
                    if(verifyCount > certificates.size()){
                        return JSON.toJSONString(JsonResultFactory.error("请勿重复核销，核销结果正在确认中，请稍后重试。"));
                    }
                }
                // 核销数量
                if (null == verifyItem.getNumber()){
                    verifyItem.setNumber(1);
                }
                // 获取当前登录人员
                User currentUser = (User) Global.getContext("currentUser");
                String date = Global.getCurDateTime();
                connH2DB = DataBaseHelper.getLocalH2DBConn();
                mySqlConn = DataBaseHelper.getMysqlConn();

                String sRet = GoodsShiftCycleUtils.checkShiftCycle(connH2DB);
                if(!sRet.equals("CHECK_SUCCESS")){
                    return sRet;
                }


                GrpExtProdDef grpExtProdDef = DataBaseHelper.queryOne(mySqlConn, GrpExtProdDef.class, "grpExtProd.queryById", verifyItem.getExtProdDefId());
                if(grpExtProdDef == null){
                    return JSON.toJSONString(JsonResultFactory.error(desc + "商品配置异常，该配置不存在或已经失效"));
                }
                //判断商品对应的促销品id
                fillGoodsIdForPrm(connH2DB, mySqlConn, Collections.singletonList(grpExtProdDef));

                String exSql;
                List<GrpExtProdExchange> otherExchangeList;

                    // 美团核销是否判断不可超过100张
                    if (platform.isMeiTuan()) {
                        if (verifyCount > 100) {
                            return JSON.toJSONString(JsonResultFactory.error("验券数量, 不可多于100个"));
                        }

                        List<String> preCertificateIdList = certificates.stream().map(DouVerifyPrepareCertificate::getEncryptedCode).distinct().collect(Collectors.toList());
                        // 判断签名券码核销数量：本次核销的数量 + 已经核销的数量
                        exSql = DataBaseHelper.getSql("grpExtExchange.query.extCertificateIds");
                        exSql = exSql.replace("{0}", PosUtils.buildInCondByList(preCertificateIdList)).replace("{1}", PosUtils.buildInCondByList(preCertificateIdList));

                    } else if (platform.isDouYin()) {
                        List<String> preCertificateIdList = certificates.stream().map(DouVerifyPrepareCertificate::getPreCertificateId).collect(Collectors.toList());
                        exSql = DataBaseHelper.getSql("grpExtExchange.query.precertificateIds");
                        exSql = exSql.replace("{0}", PosUtils.buildInCondByList(preCertificateIdList));
                    } else if (platform.isKuaiShou()) {
                        List<String> extEncryptedCodeList = certificates.stream().map(DouVerifyPrepareCertificate::getEncryptedCode).collect(Collectors.toList());
                        exSql = DataBaseHelper.getSql("grpExtExchange.query.extEncryptedCodes");
                        exSql = exSql.replace("{0}", PosUtils.buildInCondByList(extEncryptedCodeList));
                    } else {
                        throw new ArmException("团购平台类型异常");
                    }
                    otherExchangeList = DataBaseHelper.queryAll(mySqlConn, GrpExtProdExchange.class, exSql);
                    if (CommonUtils.isNotEmptyForList(otherExchangeList)) {
                        Integer timesCount = otherExchangeList.get(0).getTimesCount();

                        if(null == timesCount){
                            String exchangeIds = otherExchangeList.stream().map(GrpExtProdExchange::getId).collect(Collectors.joining(","));
                            return JSON.toJSONString(JsonResultFactory.error("请勿重复核销，核销单号：[" + exchangeIds +"],"
                                    + "请查看核销单据状态，如果失败请重试或者取消核销单据后再进行核销"));
                        }

                        if(timesCount < (otherExchangeList.size() + verifyCount)){
                            String collect = otherExchangeList.stream().map(it -> it.getId()).collect(Collectors.joining());
                            return JSON.toJSONString(JsonResultFactory.error("请勿重复核销，核销结果正在确认中，请稍后重试，核销单号：" + collect));
                        }

                        List<Integer> collect = otherExchangeList.stream().map(GrpExtProdExchange::getSerialNumber).filter(Objects::nonNull).collect(Collectors.toList());

                        long count = certificates.stream().filter( it-> collect.contains(it.getSerialNumber())).count();
                        if(count>0){
                            String exchangeIds = otherExchangeList.stream().map(GrpExtProdExchange::getId).collect(Collectors.joining(","));
                            return JSON.toJSONString(JsonResultFactory.error("请勿重复核销，核销单号：[" + exchangeIds +"],"
                                    + "请查看核销单据状态，如果失败请重试或者取消核销单据后再进行核销。"));
                        }

                    }
                if (null != grpExtProdDef.getExField2() && grpExtProdDef.getExField2() > 0) {
                    // 已核销数量
                    BigDecimal bigDecimal = (BigDecimal)DataBaseHelper.queryOneColumn(mySqlConn, "grpExtProdExchange.useLimitCount",
                            platformType, grpExtProdDef.getId(), memberId);
                    long useCount = 0;
                    if (null != bigDecimal) {
                        useCount = bigDecimal.longValue();
                    }

                    int count = 1;

                    try{
                        if(StringUtils.isNotEmpty(grpExtProdDef.getExField1())){
                            count = Integer.parseInt(grpExtProdDef.getExField1());
                        }

                    }catch (Exception e){
                        LOG.error("次卡次数转换失败：{}", grpExtProdDef.getId());
                    }

                    long remainCount = (long) grpExtProdDef.getExField2() * count - useCount;

                    StringJoiner joiner = new StringJoiner("");
                    joiner.add("当前会员限制核销数量：" + grpExtProdDef.getExField2());

                    if(PlatformTypeEnum.isMeiTuan(platformType) && "3".equals(grpExtProdDef.getExtProductType())){
                        joiner.add("，次卡数量：" + count).add("，次卡总核销数量：" + grpExtProdDef.getExField2() * count);
                    }else if(PlatformTypeEnum.isDouYin(platformType) && "15".equals(grpExtProdDef.getExtProductType())){
                        joiner.add("，次卡数量：" + count).add("，次卡总核销数量：" + grpExtProdDef.getExField2() * count);
                    }else if(PlatformTypeEnum.isKuaiShou(platformType) && "21".equals(grpExtProdDef.getExtProductType())){
                        joiner.add("，次卡数量：" + count).add("，次卡总核销数量：" + grpExtProdDef.getExField2() * count);
                    }

                    joiner.add("，剩余可核销数量：" + (remainCount < 0 ? 0 : remainCount)).add("，当前核销数量：" + verifyCount);

                    if(remainCount < verifyCount){
                        return JSON.toJSONString(JsonResultFactory.error(joiner.toString()));
                    }
                }
                List<GoodsTicket> sendTicketList = new ArrayList<>();
                List<ServiceCardDef> serviceCardDefList = new ArrayList<>();
                List<GrpExtProdExchange> exchangeList = new ArrayList<>();
                List<GrpExtProdExchangeDetail> exchangeDetailList = new ArrayList<>();

                Map<String, Integer> otherContext = new HashMap<>();
                //提货券时，多次核销一次只验一次券码
                int count=verifyCount;
                if (PlatformTypeEnum.isDouYin(platformType) && null!= verifyItem.getGrouponType()&& verifyItem.getGrouponType()==7){
                    count=1;
                }

                Map<String, Integer> depositMap = new HashMap<>();
                if("G".equals(grpExtProdDef.getEntityType())) {
                    if ("G".equals(grpExtProdDef.getEntitySubType())) {
                        List<CombinationPackageDetailDef> detailList = verifyData.getVerifyItems().get(0).getDetailList();
                        for (CombinationPackageDetailDef detailDef : detailList) {
                            if (detailDef.getDepositNumber() != null && detailDef.getDepositNumber() > 0) {
                                Integer number = grpExtProdDef.getNumber();
                                if(null == number){
                                	number = 1;
                                }
                                //设置的寄存数量*次卡数量*核销数量
                                if (detailDef.getGoodsCount()*verifyCount*number < detailDef.getDepositNumber()) {
                                    throw new ArmException("寄存数量大于核销商品数量："+detailDef.getName());
                                }
                                if (depositMap.containsKey(detailDef.getId())) {
                                    depositMap.put(detailDef.getId(), detailDef.getDepositNumber() + depositMap.get(detailDef.getId()));
                                } else {
                                    depositMap.put(detailDef.getId(), detailDef.getDepositNumber());
                                }
                            }
                        }
                    } else if ("GP".equals(grpExtProdDef.getEntitySubType())) {
                        List<CombinationPackageDetailDef> detailList = verifyData.getVerifyItems().get(0).getDetailList();
                        for (CombinationPackageDetailDef detailDef : detailList) {
                            if (detailDef.getDepositNumber() != null && detailDef.getDepositNumber() > 0) {
                                if (detailDef.getGoodsCount()*verifyCount  < detailDef.getDepositNumber()) {
                                    throw new ArmException("寄存数量大于核销商品数量："+detailDef.getName());
                                }
                                if (depositMap.containsKey(detailDef.getGoodsId())) {
                                    depositMap.put(detailDef.getGoodsId(), detailDef.getDepositNumber() + depositMap.get(detailDef.getGoodsId()));
                                } else {
                                    depositMap.put(detailDef.getGoodsId(), detailDef.getDepositNumber());
                                }
                            }
                        }
                    } else if ("GC".equals(grpExtProdDef.getEntitySubType())) {
                        //套餐分组只有可选商品才可以寄存
                        List<CombinationPackageGroupDef> groupDefList = verifyData.getVerifyItems().get(0).getGroupDefList();
                        for(CombinationPackageGroupDef groupDef :groupDefList){
                            //这里只对可选商品进行操作
                            if(CommonUtils.isEmptyForList(groupDef.getOptionalDetailList())){
                                continue;
                            }
                            for (CombinationPackageDetailDef detailDef : groupDef.getOptionalDetailList()) {
                                if (detailDef.getDepositNumber() != null && detailDef.getDepositNumber() > 0) {
                                    if (detailDef.getExchangeNumber() * detailDef.getNumber() * verifyCount < detailDef.getDepositNumber()) {
                                        throw new ArmException("寄存数量大于核销商品数量，套餐分组名称："+groupDef.getName()+"，商品名称："+detailDef.getGoodsName());
                                    }
                                    if (depositMap.containsKey(detailDef.getCombinationPackageGoodsId())) {
                                        depositMap.put(detailDef.getCombinationPackageGoodsId(), detailDef.getDepositNumber() + depositMap.get(detailDef.getCombinationPackageGoodsId()));
                                    } else {
                                        depositMap.put(detailDef.getCombinationPackageGoodsId(), detailDef.getDepositNumber());
                                    }
                                }
                            }
                        }
                    }
                }
                Map<String,Integer> copyDepositMap = new HashMap<>();
                grpExtProdDef.setDepositType(verifyData.getDepositType());
                if(StringUtils.isBlank(verifyData.getDepositType())){
                    grpExtProdDef.setDepositType("0");
                }else{
                    if(depositMap.isEmpty()){
                        throw new ArmException("请选择寄存数量");
                    }
                }
                if(!depositMap.isEmpty()) {
                    for (String key : depositMap.keySet()) {
                        copyDepositMap.put(key, depositMap.get(key));
                    }
                    grpExtProdDef.setDesShopType(verifyData.getDesShopType());
                    if(CommonUtils.isNotEmptyForList(verifyData.getDesShopValue())){
                        if("1".equals(verifyData.getDesShopType())||"3".equals(verifyData.getDesShopType())){
                            grpExtProdDef.setDesShopValue(verifyData.getDesShopValue().stream().map(DouVerifyDepositShop::getKey).collect(Collectors.joining(",")));
                        }else if("2".equals(verifyData.getDesShopType())){
                            grpExtProdDef.setDesShopValue(verifyData.getDesShopValue().stream().map(DouVerifyDepositShop::getId).collect(Collectors.joining(",")));
                        }
                    }
                }
                //防伪码校验，若条码为查询不到，我们需要提醒但可继续核销
                List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = new ArrayList<>();
                List<BottomCodeBatchGoodsRequest> goodsCheckList = new ArrayList<>();
                if("G".equals(grpExtProdDef.getEntitySubType())) {
                    List<CombinationPackageDetailDef> detailList = verifyData.getVerifyItems().get(0).getDetailList();
                    for (CombinationPackageDetailDef detailDef : detailList) {
                        if (CommonUtils.isEmptyForList(detailDef.getGoodsSalesDetailSecurityList())) {
                            continue;
                        }
                        BottomCodeBatchGoodsRequest goodsRequest = new BottomCodeBatchGoodsRequest();
                        goodsRequest.setGoodsId(detailDef.getGoodsSalesDetailSecurityList().get(0).getGoodsId());
                        goodsRequest.setSeriesSecurityList(detailDef.getGoodsSalesDetailSecurityList());
                        goodsCheckList.add(goodsRequest);
                        goodsSalesDetailExtendList.addAll(detailDef.getGoodsSalesDetailSecurityList());
                    }
                }else if("GP".equals(grpExtProdDef.getEntitySubType())) {
                    List<CombinationPackageDetailDef> detailList = verifyData.getVerifyItems().get(0).getDetailList();
                    for (CombinationPackageDetailDef detailDef : detailList) {
                        if (CommonUtils.isEmptyForList(detailDef.getGoodsSalesDetailSecurityList())) {
                            continue;
                        }
                        BottomCodeBatchGoodsRequest goodsRequest = new BottomCodeBatchGoodsRequest();
                        goodsRequest.setGoodsId(detailDef.getGoodsSalesDetailSecurityList().get(0).getGoodsId());
                        goodsRequest.setSeriesSecurityList(detailDef.getGoodsSalesDetailSecurityList());
                        goodsCheckList.add(goodsRequest);
                        goodsSalesDetailExtendList.addAll(detailDef.getGoodsSalesDetailSecurityList());
                    }
                }else if("GC".equals(grpExtProdDef.getEntitySubType())) {
                    //套餐分组只有可选商品才可以寄存
                    List<CombinationPackageGroupDef> groupDefList = verifyData.getVerifyItems().get(0).getGroupDefList();
                    for (CombinationPackageGroupDef groupDef : groupDefList) {
                        //这里只对可选商品进行操作
                        if (CommonUtils.isEmptyForList(groupDef.getOptionalDetailList())) {
                            continue;
                        }
                        for(CombinationPackageDetailDef detailDef:groupDef.getOptionalDetailList()){
                            if (CommonUtils.isEmptyForList(detailDef.getGoodsSalesDetailSecurityList())) {
                                continue;
                            }
                            BottomCodeBatchGoodsRequest goodsRequest = new BottomCodeBatchGoodsRequest();
                            goodsRequest.setGoodsId(detailDef.getGoodsSalesDetailSecurityList().get(0).getGoodsId());
                            goodsRequest.setSeriesSecurityList(detailDef.getGoodsSalesDetailSecurityList());
                            goodsCheckList.add(goodsRequest);
                            goodsSalesDetailExtendList.addAll(detailDef.getGoodsSalesDetailSecurityList());
                        }
                    }
                }

                if(CommonUtils.isNotEmptyForList(goodsCheckList)) {
                    BottomCodeBatchRequest batchRequest = new BottomCodeBatchRequest();
                    //特殊底码与防伪码相同的记录不参与校验
                    for(BottomCodeBatchGoodsRequest key :goodsCheckList){
                        if(CommonUtils.isEmptyForList(key.getSeriesSecurityList())){
                            continue;
                        }
                        List<GoodsSalesDetailExtend> tempExtendList = new ArrayList<>();
                        for( GoodsSalesDetailExtend temp : key.getSeriesSecurityList()){
                            if (StringUtils.isNotBlank(temp.getSpecialBottomCode()) && temp.getSpecialBottomCode().equals(temp.getSecurityCode())) {
                                continue;
                            }
                            tempExtendList.add(temp);
                        }
                        key.setSeriesSecurityList(tempExtendList);
                    }
                    batchRequest.setGoodsList(goodsCheckList);
                    batchRequest.setShopId(currentUser.getOfficeId());
                    try {
                        if ((null == verifyData.getIsVerifyBottonCodeFlag()) || verifyData.getIsVerifyBottonCodeFlag()) {
                            GoodsSalesDetailExtendUtils.checkBatchValidBottomCodeByPos(batchRequest);
                        }
                    } catch (ArmException e) {
                        return JSON.toJSONString(JsonResultFactory.success(e.getMessage(), BottomCodeVerifyModeEnum.WEAK.name()));
                    }
                }

                Map<String, List<GoodsSalesDetailExtend>> goodsSalesDetailExtendMap = new HashMap<>();
                if(CollectionUtils.isNotEmpty(goodsSalesDetailExtendList)){
                    for(GoodsSalesDetailExtend key :goodsSalesDetailExtendList){
                        if(goodsSalesDetailExtendMap.get(key.getGoodsId()) == null){
                            List<GoodsSalesDetailExtend> temp = new ArrayList<>();
                            temp.add(key);
                            goodsSalesDetailExtendMap.put(key.getGoodsId(),temp);
                        }else{
                            List<GoodsSalesDetailExtend> temp = goodsSalesDetailExtendMap.get(key.getGoodsId());
                            temp.add(key);
                            goodsSalesDetailExtendMap.put(key.getGoodsId(),temp);
                        }
                    }
                }


                for (int i = 0; i < count; i++) {
                    DouVerifyPrepareCertificate certificate =certificates.get(i);
                    if(certificate.getPayAmount() == null){
                        throw new Exception(desc+"团购券实付金额不能为空");
                    }
                    // 预核销
                    VerifyResult result = null;
                    switch (grpExtProdDef.getEntityType()) {
                        case "T":
                            result = preVerifyTicket( mySqlConn, officeId, msMemberDef, verifyItem, grpExtProdDef, certificate, otherContext);
                            break;
                        case "G":
                            result = preVerifyGoods( connH2DB,  mySqlConn, officeId, msMemberDef, verifyItem, grpExtProdDef, certificate, count, depositMap,copyDepositMap);
                            break;
                        case "S":
                            result = preVerifyServiceCard( connH2DB,  mySqlConn, officeId, msMemberDef, verifyItem, grpExtProdDef, certificate, otherContext);
                            break;
                        default:
                            throw new Exception(desc+"商品配置异常，该配置的实体类型不支持:" + grpExtProdDef.getEntityType());
                    }
                    if (result != null) {
                        if (!CommonUtils.isNotEmptyForList(result.exchangeList)) {
                            throw new Exception("核销失败，系统异常");
                        }
                        //订单id
                        for(GrpExtProdExchange exchange: result.exchangeList){
                            exchange.setOrderId(certificate.getOrderId());
                        }
                        exchangeList.addAll(result.exchangeList);
                        //添加防伪码
                        //此处当全部核销,应每个核销记录明细都带上防伪码
                        if (CommonUtils.isNotEmptyForList(result.exchangeDetailList)) {
                            for (GrpExtProdExchangeDetail detail : result.exchangeDetailList) {
                                int codeCount = 0;
                                if(StringUtils.isNotBlank(detail.getExField1())) {
                                    //处理提货券需要乘上核销商品的可核销数量，导致当可核销数量比1大的时候商品核销数量也会变
                                    codeCount = verifyItem.getPickupTicketBuyNumber() != null ? Integer.parseInt(detail.getExField1()) * verifyItem.getPickupTicketBuyNumber().intValue() : Integer.parseInt(detail.getExField1());
                                }
                                int depositNumber=0;
                                if(StringUtils.isNotBlank(detail.getExField2())){
                                    depositNumber=Integer.parseInt(detail.getExField2());
                                }
                                codeCount = codeCount - depositNumber;
                                StringBuffer code = new StringBuffer();
                                if(codeCount > 0 && CollectionUtils.isNotEmpty(goodsSalesDetailExtendMap.get(detail.getEntityDefId()))){
                                    int index = 1;
                                    List<GoodsSalesDetailExtend> temp = new ArrayList<>();
                                    for(GoodsSalesDetailExtend extend : goodsSalesDetailExtendMap.get(detail.getEntityDefId())){
                                        if(index <= codeCount){
                                            code.append("," + extend.getSecurityCode());
                                        }else{
                                            temp.add(extend);
                                        }
                                        index++;
                                    }
                                    detail.setExField3(code.substring(1,code.length()));
                                    goodsSalesDetailExtendMap.put(detail.getEntityDefId(),temp);
                                }

                            }
                        }
                        if (CommonUtils.isNotEmptyForList(result.exchangeDetailList)) {
                            exchangeDetailList.addAll(result.exchangeDetailList);
                        }
                        //第一次核销时才验证寄存
                        if(i==0&&CommonUtils.isNotEmptyForList(result.goodsWithPriceList)&&StringUtils.isNotBlank(verifyData.getDepositType())&&!copyDepositMap.isEmpty()&&"G".equals(grpExtProdDef.getEntityType())){
                            checkedDeposit(mySqlConn,connH2DB,result.goodsWithPriceList,verifyData.getDepositType(),copyDepositMap,count,true);
                        }

                    }
                }
                //绑定导购员到核销记录
                if (StringUtils.isNotBlank(guiderId)) {
                    for (GrpExtProdExchange grpExtProdExchange : exchangeList) {
                        grpExtProdExchange.setExField1(guiderId);
                    }
                }

                if (CommonUtils.isNotEmptyForList(exchangeList)) {
                    // 批量保存核销记录
                    batchInsertExchange(mySqlConn, exchangeList);
                }
                if (CommonUtils.isNotEmptyForList(exchangeDetailList)) {
                    // 批量保存核销详情
                    batchInsertExchangeDetail(mySqlConn, exchangeDetailList);
                    exchangeDetailList.clear();
                }
                mySqlConn.commit();
                GoodsTicketSynPrmUtils.synTicket2PrmAfterCommit(mySqlConn);
                //调用核销接口
                String serviceApi = platform.getVerifyApi();

                String exchangeIdJoin = exchangeList.stream().map(GrpExtProdExchange::getId).filter(Objects::nonNull).distinct().collect(Collectors.joining(","));
                VerifyResultDto resultDto = new VerifyResultDto();
                resultDto.setExchangeList(exchangeList);
                resultDto.setExchangeIdJoin(exchangeIdJoin);
                resultDto.setPlatformName(platform.getDesc());
                resultDto.setVerifyCount(verifyCount);
                resultDto.setExtProductName(grpExtProdDef.getExtProductName());
                resultDto.setVerifyDate(DateUtils.datetoStr(exchangeList.get(0).getCreateDate(), DateUtils.DATA_TIME_PATTERN));
                resultDto.setEntityTypeName(GroupVerifyTypeEnum.getDesc(grpExtProdDef.getEntityType()));
                resultDto.setVerifyBy(String.format("【%s】%s", currentUser.getNo(), currentUser.getName()));
                resultDto.setEntityType(grpExtProdDef.getEntityType());

                String resultDouVerify = HttpClientUtils.postMethod(serviceApi, verifyData);
                BodyContext<JSONObject> pkg = JSON.parseObject(resultDouVerify, new TypeReference<BodyContext<JSONObject>>() {});
                DouVerifyRqItem verifyRsItem = JSON.parseObject(JSON.toJSONString(pkg.getPackageBody()), DouVerifyRqItem.class);
                if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
                    LOG.error("核销失败，请求参数：{}，返回结果：{}", JSON.toJSONString(verifyData), resultDouVerify);
                    String returnMsg = pkg.getPackageHead().getReturnMsg();
                    String returnCode = pkg.getPackageHead().getReturnCode();
                    GrpExtErrorMsg extErrorMsg = GrpExtErrorMsgService.getByPlatformTypeAndCode(mySqlConn, platformType,returnCode, returnMsg);
                    resultDto.setErrorMsg(extErrorMsg);
                    if ("0".equals(extErrorMsg.getStatus())) {
                        LOG.error("调用" + desc + "验券接口失败：{}，错误码：{}", returnMsg, returnCode);
                        // 核销记录核销失败
                        //使用统一提示信息
                        if(StringUtils.isNotBlank(extErrorMsg.getUnifiedMessage())){
                            returnMsg = extErrorMsg.getUnifiedMessage();
                        }
                        for(GrpExtProdExchange grpExtProdExchange : exchangeList){
                            DataBaseHelper.update(mySqlConn, "grpExtExchange.update.fail2", returnCode, returnMsg,
                                    currentUser.getId(), date, grpExtProdExchange.getId());
                        }

                        mySqlConn.commit();
                        resultDto.setStatus(extErrorMsg.getStatus());
                        resultDto.setFailReason(returnMsg);
                        return JSON.toJSONString(JsonResultFactory.error(returnMsg, resultDto));
                    }
                    LOG.error("调用" + desc + "验券接口失败，核销结果待确认，请查看团购核销记录重试确认核销结果：{}，错误码：{}", returnMsg, returnCode);
                    resultDto.setStatus("1");
                    resultDto.setFailReason(returnMsg);
                    for(GrpExtProdExchange grpExtProdExchange : exchangeList){
                        DataBaseHelper.update(mySqlConn, "grpExtExchange.update.fail3",
                                returnCode, returnMsg,
                                currentUser.getId(), date, grpExtProdExchange.getId());
                    }
                    mySqlConn.commit();
                    return JSON.toJSONString(JsonResultFactory.error(returnMsg, resultDto));
                }
                //获取接口返回数据
                List<DouVerifyPrepareCertificate> rsCertificates = verifyRsItem.getCertificates();
                //循环验证结果更新本地
                if (CommonUtils.isNotEmptyForList(exchangeList)) {
                    //美团验券时还需要重新从数据库中获取最新数据
                    if(PlatformTypeEnum.isMeiTuan(platformType)){
                        List<String> list = exchangeList.stream().map(GrpExtProdExchange::getId).collect(Collectors.toList());
                        exSql = DataBaseHelper.getSql("grpExtExchange.query.byIds");
                        exSql = exSql.replace("{0}", PosUtils.buildInCondByList(list));
                        exchangeList = DataBaseHelper.queryAll(mySqlConn, GrpExtProdExchange.class, exSql);
                    }
                    List<GoodsTicket> tempTicketList = new ArrayList<>();
                    for (GrpExtProdExchange exchange : exchangeList) {
                        DouVerifyPrepareCertificate rsCertificate = null;
                        rsCertificate = rsCertificates.stream().filter(rsItem -> exchange.getId().equals(rsItem.getExchangeId())).findFirst().orElse(null);
                        int updateResult = 0;
                        if (rsCertificate != null) {
                            if (Long.valueOf(0).equals(rsCertificate.getResult())) {
                                exchange.setExtVerifyId(rsCertificate.getVerifyId());
                                exchange.setExtCertificateId(rsCertificate.getCertificateId());
                                exchange.setStatus("2");
                                exchange.setExField3(rsCertificate.getDealId());
                                exchange.setExField2(rsCertificate.getGroupDealId());
                                exchange.setOrderId(rsCertificate.getOrderId());
                                //以接口返回值为准
                                if(null != rsCertificate.getExtPayAmount()) {
                                    exchange.setExtPayAmount(rsCertificate.getExtPayAmount());
                                }
                                VerifyResult result = null;
                                // 根据类型，进行销售、抵扣券兑换、增值服务开卡等
                                if ("T".equals(exchange.getEntityType())) {
                                    result = verifyTicket( connH2DB, mySqlConn, msMemberDef, exchange);
                                }
                                if ("G".equals(exchange.getEntityType())) {
                                    result = verifyGoods(connH2DB, mySqlConn, msMemberDef,  exchange);
                                }
                                if ("S".equals(exchange.getEntityType())) {
                                    result = verifyServiceCard( connH2DB, mySqlConn, msMemberDef, exchange);
                                }
                                if (result != null) {
                                    if (CommonUtils.isNotEmptyForList(result.exchangeDetailList)) {
                                        batchInsertExchangeDetail(mySqlConn, result.exchangeDetailList);
                                    }
                                    if (CommonUtils.isNotEmptyForList(result.updateExchangeDetailList)) {
                                        batchUpdateExchangeDetail(mySqlConn, result.updateExchangeDetailList);
                                    }

                                    if (CommonUtils.isNotEmptyForList(result.sendTicketList)) {
                                        sendTicketList.addAll(result.sendTicketList);
                                    }
                                    if (CommonUtils.isNotEmptyForList(result.serviceCardDefList)) {
                                        serviceCardDefList.addAll(result.serviceCardDefList);
                                    }
                                }
                                // 核销成功
                                updateResult = DataBaseHelper.update(mySqlConn, "grpExtExchange.update.success",
                                        exchange.getBillId(), exchange.getExtVerifyId(), exchange.getExtCertificateId(),
                                        exchange.getExField2(), exchange.getExField3(),
                                        currentUser.getId(), date, exchange.getOrderId(), exchange.getExtPayAmount(), exchange.getId());
                                if (updateResult <= 0) {
                                    LOG.error("更新核销记录失败！");
                                }
                            }else {//失败
                                exchange.setStatus("5");
                                exchange.setRemarks(rsCertificate.getResultMsg());
                                DataBaseHelper.update(mySqlConn, "grpExtExchange.update.fail", "5", "20231102144449",
                                        rsCertificate.getResultMsg(), currentUser.getId(), date, exchange.getId());
                                resultDto.setStatus("0");
                                resultDto.setFailReason(rsCertificate.getResultMsg());
                                GrpExtErrorMsg extErrorMsg = new GrpExtErrorMsg();
                                extErrorMsg.setCode("20231102144449");
                                extErrorMsg.setMessage(resultDto.getFailReason());
                                extErrorMsg.setUnifiedMessage(resultDto.getFailReason());
                                resultDto.setErrorMsg(extErrorMsg);
                            }
                        } else {//没有返回记录也是失败
							String msg = "接口没有返回匹配的核销记录";
                            exchange.setRemarks(msg);
                            updateResult = DataBaseHelper.update(mySqlConn, "grpExtExchange.update.fail", "1", "20231102144449",
                                    msg, currentUser.getId(), date, exchange.getId());
							resultDto.setStatus("0");
                            resultDto.setFailReason(msg);
							GrpExtErrorMsg extErrorMsg = new GrpExtErrorMsg();
							extErrorMsg.setCode("20231102144449");
							extErrorMsg.setMessage(resultDto.getFailReason());
							extErrorMsg.setUnifiedMessage(resultDto.getFailReason());
							resultDto.setErrorMsg(extErrorMsg);
                            if (updateResult <= 0) {
                                LOG.error("更新核销记录失败！");
                            }
                        }
                    }
                }
                mySqlConn.commit();
                GoodsTicketSynPrmUtils.synTicket2PrmAfterCommit(mySqlConn);
                connH2DB.commit();

                //成功后同步数量到促销品
                for(GrpExtProdExchange exchange : exchangeList){
                    if("2".equals(exchange.getStatus())){
                        groupProdCountToPrm(mySqlConn, exchange.getId());
                    }
                }

                int failCount = 0;
                for(GrpExtProdExchange exchange : exchangeList) {
                    if("5".equals(exchange.getStatus())){
                        failCount ++;
                    }
                }
                if(failCount == exchangeList.size()){
                    return JSON.toJSONString(JsonResultFactory.error(resultDto.getFailReason(), resultDto));
                }

                Boolean hasSucc = false;
                for(GrpExtProdExchange exchange : exchangeList) {
                    if("2".equals(exchange.getStatus())){
                        hasSucc = true;
                        break;
                    }
                }

                Global.MEMBER_FLUSH = true;
                resultDto.setExchangeList(exchangeList);
                resultDto.setExchangeDetailList(exchangeDetailList);
                resultDto.setSendTicketList(sendTicketList);
                resultDto.setServiceCardDefList(serviceCardDefList);
                resultDto.setHasSucc(hasSucc);
                return JSON.toJSONString(JsonResultFactory.success(desc + "团购券核销成功！", resultDto));
            }
        } catch (SQLException e) {
            errorMsg = e.getMessage();
            DataBaseHelper.rollbackWithoutException(connH2DB);
            DataBaseHelper.rollbackWithoutException(mySqlConn);
        } catch (Exception e) {
            errorMsg = e.getMessage();
            DataBaseHelper.rollbackWithoutException(connH2DB);
            DataBaseHelper.rollbackWithoutException(mySqlConn);
        } finally {
            DataBaseHelper.closeWithoutException(connH2DB);
            DataBaseHelper.closeWithoutException(mySqlConn);
        }
        return JSON.toJSONString(JsonResultFactory.error("团购券核销失败:" + errorMsg));
    }

    private static class VerifyResult {
        protected List<GrpExtProdExchange> exchangeList;
        protected List<GrpExtProdExchangeDetail> exchangeDetailList;
        protected List<GrpExtProdExchangeDetail> updateExchangeDetailList;
        protected List<GoodsTicket> sendTicketList;
        protected List<ServiceCardDef> serviceCardDefList;
        protected List<GoodsWithPrice> goodsWithPriceList;
    }


}
