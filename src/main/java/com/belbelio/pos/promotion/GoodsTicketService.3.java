package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.goods.GoodsBaseUtils;
import com.belbelio.pos.goods.entity.PreSalesActivity;
import com.belbelio.pos.login.Shop;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GoodsTicketService {
    private static Logger LOG = LogManager.getLogger(GoodsTicketService.class);

    public static List<GoodsSalesItemPojo> curSalesGoodsList = null;

    public static Map<String,GoodsBase> goodsBaseMap = new HashMap<>();

    private static String useTicketsByGoods(Object totalPriceObject, String ticketNo, String salesInfoJStr,
                                            String salesItemListJStr, String goodsPromotionRelationJson,
                                            String preSalesActivity, Connection mySqlconn,Connection h2DBConn,
                                            GoodsTicket ticket,GoodsTicketClassify ticketClass,List<GoodsTicket> goodsTicketList,
                                            List<GoodsTicketClassify> goodsTicketClassifyList , Map<String,GoodsBase> mapByGoodsBaseList) throws SQLException {
        PreSalesActivity salesActivity = null;
        if(!StringUtils.isNullOrEmpty(preSalesActivity)){
            salesActivity = JSON.parseObject(preSalesActivity,PreSalesActivity.class);
        }
        long totalPrice = 0;
        if(null != totalPriceObject){
            totalPrice = Long.valueOf(String.valueOf(totalPriceObject));
        }
        if(StringUtils.isNullOrEmpty(ticketNo)) {
            return JSON.toJSONString(JsonResultFactory.error("没获取到券码，请重新输入！", null));
        }
        List<GoodsSalesItemPojo> goodsSalesTempList = JSON.parseArray(salesItemListJStr, GoodsSalesItemPojo.class);
        GoodsSalesInfoPojo salesInfo = JSON.parseObject(salesInfoJStr,GoodsSalesInfoPojo.class);

        String memberId = salesInfo.getMemberId();

        boolean isGenerateTicket = false;

        goodsSalesTempList.forEach(it->{
            if(StringUtils.isNullOrEmpty(it.getIndexId())){
                it.setIndexId(SnowIdUtils.uniqueLong());
            }
        });

        if(ticketNo.length() > 12){
            //直接用优惠券券码领取优惠券
            String ticketClassNo = ticketNo.substring(12,ticketNo.length());
            if(!StringUtils.isNullOrEmpty(ticketClassNo) && ticketClassNo.toUpperCase().startsWith("T")){
                ticketClass = DataBaseHelper.queryOne(mySqlconn,GoodsTicketClassify.class
                        , "GoodsTicketClassByNo.query",new Object[]{ticketClassNo});
                if(null == ticketClass){
                    return JSON.toJSONString(JsonResultFactory.error("该券码不正确,请输入正确券码！", null));
                }
                if(StringUtils.isNullOrEmpty(memberId)){
                    return JSON.toJSONString(JsonResultFactory.error("会员信息为空，如果未注册会员，请先注册再使用优惠券！", null));
                }
                if("service".equals(ticketClass.getClassifyMode())){
                    return JSON.toJSONString(JsonResultFactory.error("商品购物车不支持扫码使用服务券！", null));
                }
                if("freight".equals(ticketClass.getClassifyMode())){
                    return JSON.toJSONString(JsonResultFactory.error("商品购物车不支持扫码使用运费券！", null));
                }
                String source = YouZanGoodsTicketService.getSource();
                if(ticketClass.getSendNum() > 0) {
                    long sendTicketCount = (Long) DataBaseHelper.queryOneColumn(mySqlconn,"sendTicketCount.query", new Object[]{ticketClass.getId(),source,source});
                    if(sendTicketCount >= ticketClass.getSendNum()) {
                        return JSON.toJSONString(JsonResultFactory.error("该优惠券已领取的数量已经达到最大，不能再领取，请查看会员优惠券包是否有已领取未被使用的券！"));
                    }
                }
                if(ticketClass.getMemberSendNum() > 0) {
                    long sendTicketCountMem = (Long) DataBaseHelper.queryOneColumn(mySqlconn,"sendTicketCount.member.query",
                            new Object[]{ticketClass.getId(),memberId,source,source});
                    if(sendTicketCountMem >= ticketClass.getMemberSendNum()) {
                        return JSON.toJSONString(JsonResultFactory.error("当前会员领取该优惠券的数量已经达到最大，不能再领取，请查看会员优惠券包是否有已领取未被使用的券！"));
                    }
                }
                ticket = goodsTicket(mySqlconn,ticketClass,memberId,null,null,
                        salesInfo.getSalesdepartId()
                        ,"POSsalesScan",1,null,null);

                isGenerateTicket = true;
            }
        }
        if(null == ticket) {
            ticket = queryTicketInfoByNo(mySqlconn, ticketNo);
        }
        if(null == ticket){
            return JSON.toJSONString(JsonResultFactory.error("该券码不正确,请输入正确券码！", null));
        }
        if("super".equals(ticket.getClassifyMode())){
            return JSON.toJSONString(JsonResultFactory.error("商品购物车不支持使用超级会员卡券！", null));
        }
        if("freight".equals(ticket.getClassifyMode())){
            return JSON.toJSONString(JsonResultFactory.error("商品购物车不支持使用运费券！", null));
        }
        // 验证优惠券的有效期
        if(null != ticket.getEndTime() && ticket.getEndTime().before(salesInfo.getSalesDate())){
            return JSON.toJSONString(JsonResultFactory.error("该优惠券已过期，不能使用！", null));
        }

        if("00".equals(ticket.getStatus())){
            return JSON.toJSONString(JsonResultFactory.error("该优惠券状态为初始状态，不能使用！", null));
        } else if("02".equals(ticket.getStatus())){
            return JSON.toJSONString(JsonResultFactory.error("该优惠券已使用过！", null));
        } else if("03".equals(ticket.getStatus())){
            return JSON.toJSONString(JsonResultFactory.error("该优惠券状态已失效！", null));
        }
        if ("1".equals(ticket.getChannel())) {
            return JSON.toJSONString(JsonResultFactory.error("该优惠券只能在商城使用！", null));
        }

        //判断该券是否属于该会员，判断会员id是否相等
        if(!StringUtils.isNullOrEmpty(ticket.getMemberId())) {
            if(StringUtils.isNullOrEmpty(memberId) || !memberId.equals(ticket.getMemberId())) {
                return JSON.toJSONString(JsonResultFactory.error("该券已绑定会员，请输入正确会员信息或点击【会员同步】按钮刷新会员信息后再使用！", null));
            }
        }

        if(null == ticketClass){
            ticketClass = queryTicketClassInfoByIdCache(mySqlconn, ticket.getClassId());
        }
        if(null == ticketClass){
            return JSON.toJSONString(JsonResultFactory.error("券类型定义数据异常，为空！", null));
        }
        if("4".equals(ticketClass.getMoneyMode()) && !StringUtils.isNullOrEmpty(ticket.getExField2())){
            try{
                ticketClass.setDiscountRatio(new BigDecimal(ticket.getExField2()));
            }
            catch (Exception e){
                LOG.error("转换立减折扣比例失败：{}",e);
            }
        }
        //校验使用期限
        if(!"aftershopping".equals(ticketClass.getEffMode())) {
            if(null != salesActivity) {
                if(null !=ticket.getStartTime() && ticket.getStartTime().after(salesActivity.getSalesStartDate())) {
                    return JSON.toJSONString(JsonResultFactory.error("优惠券的使用开始时间大于活动出单开始时间！", null));
                }
                if(null != ticket.getEndTime() && ticket.getEndTime().before(salesActivity.getSalesEndDate())) {
                    return JSON.toJSONString(JsonResultFactory.error("优惠券使用结束时间小于活动出单结束时间！", null));
                }
            }else {
                if(null != ticket.getStartTime() && ticket.getStartTime().compareTo(Global.getCurrentDateTime())>0) {
                    return JSON.toJSONString(JsonResultFactory.error("该优惠券未在使用期内，不能使用！", null));
                }
            }
        }else{
            //优惠券使用生效时间为购买后生效，需要如果是本次消费购买，则需要判断生效时间
            if("aftershopping".equals(ticketClass.getEffMode()) && isGenerateTicket) {
                if(null != ticket.getStartTime() && ticket.getStartTime().compareTo(Global.getCurrentDateTime())>0) {
                    return JSON.toJSONString(JsonResultFactory.error("该优惠券未在使用期内，不能使用！", null));
                }
            }
        }

        //校验使用门店：指定门店（3）或原赠送门店（2）
        if(!StringUtils.isNullOrEmpty(ticketClass.getUseDepartMode())) {
            if("3".equals(ticketClass.getUseDepartMode())) {
                if(!StringUtils.isNullOrEmpty(ticketClass.getAppointUseDepart())) {
                    if(!PromotionUtils.isContains(ticketClass.getAppointUseDepart(),salesInfo.getSalesdepartId())) {
                        return JSON.toJSONString(JsonResultFactory.error("该优惠券仅限指定门店使用！", null));
                    }
                }
            }else if("2".equals(ticketClass.getUseDepartMode())) {
                if(!StringUtils.isNullOrEmpty(ticket.getSendDepartId())) {
                    if(!ticket.getSendDepartId().equals(salesInfo.getSalesdepartId())){
                        Shop shop = DataBaseHelper.queryOne(mySqlconn,Shop.class
                                ,"sysoffice.query.byId",new Object[]{ticket.getSendDepartId()});
                        String shopName = "";
                        if(null != shop) {
                            shopName = shop.getName();
                        }
                        return JSON.toJSONString(JsonResultFactory.error("该优惠券仅限原赠送门店 ("+shopName+")使用！", null));
                    }
                }
            }
        }

        //不能同时使用同一张券，不能与促销同享
        boolean inPromFlag = false;
        if(null != goodsSalesTempList && goodsSalesTempList.size() > 0) {
            for(GoodsSalesItemPojo goodsItem : goodsSalesTempList) {
                if(!StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
                    if(ticket.getId().equals(goodsItem.getTicketId())) {
                        return JSON.toJSONString(JsonResultFactory.error("该券已经加入购物车，不能重复使用！"));
                    }
                }

                //券与促销互斥
                if("1".equals(ticketClass.getRejectProm())) {
                    if("1".equals(goodsItem.getIspromotion()) || goodsItem.isInPromotion() || "1".equals(goodsItem.getPromotionShare())){
                        return JSON.toJSONString(JsonResultFactory.error("该券配置了与促销互斥，不能与促销同时使用！", null));
                    }
                }

                //记录购物车中有促销商品，用于后面的促销同享判断
                if("1".equals(goodsItem.getIspromotion()) || goodsItem.isInPromotion() || "1".equals(goodsItem.getPromotionShare())) {
                    inPromFlag = true;
                }

                //自动享受的折扣
                if(isAutoDisFlag(goodsItem)) {
                    inPromFlag = true;
                    //判断促销是否同享折扣
                    List<GoodsPromotionDetail> promotionDetailList = GoodsPromotionBaseService.getPromotionDetail(h2DBConn,goodsItem.getAutoDisPromId());
                    if(null != promotionDetailList && null != promotionDetailList.get(0)
                            && !StringUtils.isNullOrEmpty(promotionDetailList.get(0).getFunctions())
                            && promotionDetailList.get(0).getFunctions().contains("H")){

                        GoodsPromotionBase base = DataBaseHelper.queryOne(h2DBConn,GoodsPromotionBase.class
                                ,"GoodsPromotionBase.query",new Object[]{goodsItem.getAutoDisPromId()});
                        return JSON.toJSONString(JsonResultFactory.error(base.getPromotionName()+"["+base.getCode()+"]不能同时使用优惠券！", null));
                    }
                }
            }

            //批量查询购物车中已使用的券
            String ticketIds = goodsSalesTempList.stream().map(GoodsSalesItemPojo::getTicketId).filter(Objects::nonNull).map(id -> "'".concat(id).concat("'")).collect(Collectors.joining(","));
            if(!StringUtils.isNullOrEmpty(ticketIds)) {
                if (CommonUtils.isEmptyForList(goodsTicketList)) {
                    goodsTicketList = batchQueryTicketInfoById(mySqlconn, ticketIds);
                }
                if (goodsTicketList != null
                        && CollectionUtils.isEmpty(goodsTicketClassifyList)) {
                    List<String> ticketClassIds = goodsTicketList.stream().map(GoodsTicket::getClassId).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(ticketClassIds)) {
                        goodsTicketClassifyList = queryTicketClassListWithCache(mySqlconn, ticketClassIds);
                    }
                }

                if (goodsTicketList != null) {
                    for (GoodsTicket useTicket : goodsTicketList) {
                        //判断我本券是否是互斥券
                        if (("5".equals(ticketClass.getType()) || "1".equals(ticketClass.getUseOnly()))
                                && null != useTicket && !ticketClass.getId().equals(useTicket.getClassId())) {
                            if ("1".equals(ticketClass.getUseOnly())) {
                                return JSON.toJSONString(JsonResultFactory.error("优惠券[" + ticketClass.getName() + "]配置了互斥选项,不能与其它券一起使用！"));
                            } else {
                                return JSON.toJSONString(JsonResultFactory.error("折价立减券不能与其它券一起使用！"));
                            }
                        }

                        //折价立减券已经被使用
                        if ("5".equals(useTicket.getType()) && null != useTicket && !ticketClass.getId().equals(useTicket.getClassId())) {
                            return JSON.toJSONString(JsonResultFactory.error("折价立减券不能与其它券一起使用！"));
                        }
                        for (GoodsTicketClassify useTicketClass : goodsTicketClassifyList) {
                            if (!useTicketClass.getId().equals(useTicket.getClassId())) {
                                continue;
                            }
                            //当前券是互斥券或折价立减券，不能与其它类型的券一起使用
                            if (("5".equals(ticketClass.getType()) || "1".equals(ticketClass.getUseOnly()))
                                    && !ticketClass.getId().equals(useTicketClass.getId())) {
                                if ("1".equals(ticketClass.getUseOnly())) {
                                    return JSON.toJSONString(JsonResultFactory.error("优惠券[" + ticketClass.getName() + "]配置了互斥选项,不能与其它券一起使用！"));
                                } else {
                                    return JSON.toJSONString(JsonResultFactory.error("折价立减券不能与其它券一起使用！"));
                                }
                            }
                            //判断已经使用的券是否是互斥券
                            if ("1".equals(useTicketClass.getUseOnly()) && !ticketClass.getId().equals(useTicketClass.getId())) {
                                return JSON
                                        .toJSONString(JsonResultFactory.error("优惠券[" + useTicketClass.getName() + "]配置了互斥选项,不能与其它券一起使用！"));
                            }
                            break;
                        }
                    }
                }
            }
        }

        //限定会员第几次消费才能使用
        if(ticketClass.getAstrictShopNum() > 0) {
            long goodsSalesNum = (Long) DataBaseHelper.queryOneColumn(mySqlconn,"goodsSalesNum.member.query",new Object[]{memberId});
            if((goodsSalesNum+1) != ticketClass.getAstrictShopNum()) {
                return JSON.toJSONString(JsonResultFactory.error("该优惠券只能在第"+ticketClass.getAstrictShopNum()
                        +"次消费时使用，本次是该会员的第"+(goodsSalesNum+1)+"次消费，不能使用该券！", null));
            }
        }

        String type = ticketClass.getType();
        String useRuleId = ticketClass.getUseRuleId();
        long allMoney = 0L;
        int allNumber = 0;
        long dealAllMoney = 0L;
        long discountAllMoney = 0L;
        boolean discountFlag = false;//是否是折扣券
        long times = 0L;
        boolean useFlag = false;
        //当前券能关联的商品
        List<GoodsSalesItemPojo> relaGoodsList = new ArrayList<>();
        //当前券能享受券折扣关联的商品
        List<GoodsSalesItemPojo> relaDiscountGoodsList = new ArrayList<>();
        //购买商品件数
        int numbers = 0;
        List<GoodsSalesItemPojo> useGoodsTicketList = new ArrayList<>();
        if (null != goodsSalesTempList && goodsSalesTempList.size() > 0) {
            //添加校验
            String errorMs = validateResist(mySqlconn, goodsSalesTempList, memberId, useRuleId, goodsTicketClassifyList);
            if (!StringUtils.isNullOrEmpty(errorMs)) {
                return JSON.toJSONString(JsonResultFactory.error(errorMs));
            }
            curSalesGoodsList = goodsSalesTempList;
            if(CollectionUtils.isNotEmpty(curSalesGoodsList)){
                goodsBaseMap = mapByGoodsBaseList;
                if(null == mapByGoodsBaseList || mapByGoodsBaseList.isEmpty()){
                    List<String> goodsIdList = curSalesGoodsList.stream().map(p -> p.getGoodsId()).collect(Collectors.toList());
                    goodsBaseMap = GoodsBaseUtils.getGoodsBaseInfoMapByGoodsIdList(goodsIdList);
                }
            }

            String disTicketId = goodsSalesTempList.stream().filter(item -> CollectionUtils.isNotEmpty(item.getTicketPojoList()))
                    .flatMap(item -> item.getTicketPojoList().stream())
                    .filter(item -> "4".equals(item.getMoneyMode()) && item.getDiscountRatio() != null)
                    .map(GoodsTicketPojo::getTicketId).findAny().orElse(null);

            if("4".equals(ticketClass.getMoneyMode()) && ticketClass.getDiscountRatio() != null && !StringUtils.isNullOrEmpty(disTicketId)){
                return JSON.toJSONString(JsonResultFactory.error("只能使用一张折扣券！"));
            }

            for (GoodsSalesItemPojo goodsItem : goodsSalesTempList) {
                //已经使用过优惠券的商品不参与使用再次使用优惠券
                if(!StringUtils.isNullOrEmpty(goodsItem.getTicketId())){
                    useGoodsTicketList.add(goodsItem);
                    //减去折扣券的使用金额
                    if(!StringUtils.isNullOrEmpty(disTicketId) && goodsItem.getTicketId().equals(disTicketId)){
                        totalPrice = totalPrice - goodsItem.getDealPrice();
                    }
                    continue;
                }

                if (goodsItem.getDealPrice() <= 0) {
                    continue;
                }
                boolean flag = false;
                String ruleId = null;
                // 规则校验
                if(null != useRuleId && !StringUtils.isNullOrEmpty(useRuleId) && goodsItem.getDealPrice() > 0){
                    //获取排除优惠券的规则id
                    String useRuleIdNoTicket = getUseRuleIdNoTicket(useRuleId);
                    Map<String, Object> param = PromotionUtils.bulidPromotionRuleParam(memberId,goodsItem,null,goodsBaseMap);
                    if(null != salesInfo && StringUtils.isNullOrEmpty(salesInfo.getSuperMemberId())){
                        param.put("msSuperMemberGradeDef",null);
                    }
                    if(!StringUtils.isNullOrEmpty(useRuleIdNoTicket)){
                        String[] rules = useRuleIdNoTicket.split(",");
                        for(String rule : rules){
                            flag = checkInRules(rule, param,goodsSalesTempList,memberId);
                            if(flag){
                                ruleId = rule;
                                break;
                            }
                        }
                    }
                    //可能存在多个规则，其中一个达成即可；带优惠券的规则需全部检验通过
                    if(flag){
                        errorMs = null;
                        List<GoodsTicketPojo> ticketPojoList = goodsItem.getTicketPojoList();
                        if(CommonUtils.isNotEmptyForList(ticketPojoList)){
                            param.put("ticketNo", ticketClass.getNo());
                            for(GoodsTicketPojo pojo : ticketPojoList){
                                if(StringUtils.isNullOrEmpty(pojo.getRuleId())) {
                                    continue;
                                }
                                flag = checkInRules(pojo.getRuleId(), param,goodsSalesTempList,memberId);
                                if(!flag){
                                    errorMs = "该券无法和【"+pojo.getTicketName()+"】同时使用！";
                                }
                            }
                        }
                        if(!flag){
                            return JSON.toJSONString(JsonResultFactory.error(errorMs, null));
                        }
                    }
                    if(flag && "1".equals(ticketClass.getIsRetail()) && "1".equals(goodsItem.getPromotionShare())){
                        return JSON.toJSONString(JsonResultFactory.error("该券配置要求零售价，促销折扣与用券不能共享！", null));
                    }
                }
                else {
                    flag = true;
                }

                if(flag){
                    if(goodsItem.getDealPrice() > 0) {
                        goodsItem.setInTicketFlag(true);
                        if (null == goodsItem.getTicketPojoList()) {
                            goodsItem.setTicketPojoList(new ArrayList<>());
                        }
                        GoodsTicketPojo pojo = new GoodsTicketPojo();
                        pojo.setTicketNo(ticketNo);
                        pojo.setClassNo(ticketClass.getNo());
                        pojo.setTicketId(ticket.getId());
                        pojo.setMoney(ticketClass.getMoney());
                        pojo.setTicketMoney(ticket.getMoney());
                        pojo.setGoodsId(goodsItem.getGoodsId());
                        pojo.setIndex(goodsItem.getId());
                        pojo.setIsRetail(ticketClass.getIsRetail());
                        pojo.setRuleId(ruleId);
                        pojo.setTicketName(ticketClass.getName());
                        pojo.setClassId(ticket.getClassId());
                        pojo.setMoneyMode(ticketClass.getMoneyMode());
                        pojo.setDiscountRatio(ticketClass.getDiscountRatio());
                        goodsItem.getTicketPojoList().add(pojo);

                        GoodsSalesItemPojo goodsSalesItemPojo = (GoodsSalesItemPojo) PosUtils.deepClone(goodsItem);

                        //选择优惠券是零售价券，则按零售价金额使用
                        if (null != ticketClass && "1".equals(ticketClass.getIsRetail())) {
                            goodsSalesItemPojo.setNormalPrice(true);
                            goodsSalesItemPojo.setDealPrice(goodsSalesItemPojo.getSalesPrice());
                        }
                        relaGoodsList.add(goodsSalesItemPojo);
                    }
                    if("1".equals(ticketClass.getIsRetail()))
                    {
                        Long normalPrice = goodsItem.getOriSalesPrice();
                        if(null == normalPrice){
                            normalPrice = goodsItem.getSalesPrice();
                        }
                        dealAllMoney += normalPrice * goodsItem.getSalesNumber();
                        if(normalPrice > goodsItem.getDealPrice()){
                            totalPrice += (normalPrice - goodsItem.getDealPrice())*goodsItem.getSalesNumber();
                        }
                    }
                    else
                    {
                        dealAllMoney += goodsItem.getDealPrice() * goodsItem.getSalesNumber();
                    }
                }
                else{
                    if(goodsItem.getDealPrice() > 0){
                        relaDiscountGoodsList.add((GoodsSalesItemPojo) PosUtils.deepClone(goodsItem));
                    }
                    if("1".equals(ticketClass.getIsRetail())){
                        Long normalPrice = goodsItem.getOriSalesPrice();
                        if(null == normalPrice){
                            normalPrice = goodsItem.getSalesPrice();
                        }
                        if(normalPrice > goodsItem.getDealPrice()){
                            totalPrice += (normalPrice - goodsItem.getDealPrice()) * goodsItem.getSalesNumber();
                        }
                        discountAllMoney += normalPrice * goodsItem.getSalesNumber();
                    }
                    else{
                        discountAllMoney += goodsItem.getDealPrice() * goodsItem.getSalesNumber();
                    }
                }
                if (flag && "1".equals(type)) {
                    break;
                }

                if (flag && "2".equals(type)) {
                    if("1".equals(ticketClass.getIsRetail())){
                        Long normalPrice = goodsItem.getOriSalesPrice();
                        if(null == normalPrice){
                            normalPrice = goodsItem.getSalesPrice();
                        }
                        allMoney += normalPrice * goodsItem.getSalesNumber();
                    }
                    else{
                        allMoney += goodsItem.getDealPrice() * goodsItem.getSalesNumber();
                    }
                    //减去商品已分摊的券金额（折扣券分摊部分除外）
                    if(null != goodsItem.getShareTicketMoney()){
                        Long shareTicketMoney = goodsItem.getShareTicketMoney();
                        List<GoodsTicketPojo> ticketPojos = goodsItem.getTicketPojoList();
                        if(CollectionUtils.isNotEmpty(ticketPojos)){
                            GoodsTicketPojo disGoodsTicketPojo = ticketPojos.stream().filter(item -> "4".equals(item.getMoneyMode()) && item.getDiscountRatio() != null).findAny().orElse(null);
                            if(disGoodsTicketPojo != null && disGoodsTicketPojo.getTicketShareMoney() != null){
                                shareTicketMoney = shareTicketMoney - disGoodsTicketPojo.getTicketShareMoney();
                            }
                        }
                        allMoney = allMoney - shareTicketMoney;
                    }
                    if(null != goodsItem.getSharePromMoney()){
                        allMoney -= goodsItem.getSharePromMoney();
                    }
                }

                else if (flag && "3".equals(type)) {
                    allNumber += goodsItem.getSalesNumber();
                }

                numbers += goodsItem.getSalesNumber();
            }
            //确定使用券
            if ("1".equals(type)) {
                useFlag = true;
            }
            // 满金额或满数量时，判断是否达到使用门槛
            else if ("2".equals(type) && null != ticketClass.getFullMoney()) {
                BigDecimal b = new BigDecimal(allMoney+numbers);
                b = b.multiply(new BigDecimal(1000));
                b = b.divide(new BigDecimal(1000),0,BigDecimal.ROUND_HALF_UP);
                long allMoneyPrecise = b .longValue();
                //通过商品可使用总金额的判断
                if (allMoneyPrecise >= ticketClass.getFullMoney().longValue()) {
                    useFlag = true;
                    // 可使用张数
                    if (0 == ticketClass.getFullMoney().longValue()) {
                        times = 99;
                    } else {
                        times = (allMoneyPrecise) / ticketClass.getFullMoney().longValue();
                        if(times > 0 && ticketClass.getUseIncreaseMultiple() > 0
                                && ticketClass.getUseIncreaseMultiple() < times) {
                            times = ticketClass.getUseIncreaseMultiple();
                        }
                    }
                }
            } else if ("3".equals(type) && null != ticketClass.getFullNum()) {
                if (allNumber >= ticketClass.getFullNum().intValue()) {
                    useFlag = true;
                    if (0 == ticketClass.getFullNum().longValue()) {
                        times = 99;
                    } else {
                        // 可使用张数
                        times = (allNumber) / ticketClass.getFullNum().intValue();
                        if(times > 0 && ticketClass.getUseIncreaseMultiple() > 0
                                && ticketClass.getUseIncreaseMultiple() < times) {
                            times = ticketClass.getUseIncreaseMultiple();
                        }
                    }
                }
            }
            else if("5".equals(type) ) {
                //按指定金额立减
                if(dealAllMoney > 0) {
                    useFlag = true;
                    times = 99;
                }
                //优惠券打折
                if("1".equals(ticketClass.getIsDiscount())
                        && null != ticketClass.getDiscountRatio()) {
                    if(discountAllMoney > 0) {
                        useFlag = true;
                        times = 99;
                        discountFlag = true;
                    }
                }
            }
        }
        // 未使用的商品关联设置为false
        if(!useFlag){
            for(GoodsSalesItemPojo goodsItem : goodsSalesTempList){
                goodsItem.setInTicketFlag(false);
            }
        }

        // 判断促销是否与用券共享
        if(inPromFlag){
            List<GoodsPromotionRelationPojo> gpRelations = JSON.parseArray(goodsPromotionRelationJson, GoodsPromotionRelationPojo.class);
            if(CollectionUtils.isNotEmpty(gpRelations)){
                for(GoodsPromotionRelationPojo relation : gpRelations){
                    if(!StringUtils.isNullOrEmpty(relation.getPromotionId())){
                        Map<String, List<String>> gpRelMap = relation.getGpRelMap();

                        if(null != gpRelMap && !gpRelMap.isEmpty()){
                            List<String> indexIdList = gpRelMap.values().stream().filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toList());
                            if(CommonUtils.isNotEmptyForList(indexIdList)){
                                //判断信息中是否有使用该券的商品
                                long count = goodsSalesTempList.stream().filter(it->indexIdList.contains(it.getIndexId())).map(GoodsSalesItemPojo::getTicketPojoList).filter(Objects::nonNull)
                                        .flatMap(Collection::stream).filter(it->it.getTicketNo().equals(ticketNo)).count();
                                //如果未使用 则不参与判断
                                if(count <= 0){
                                    continue;
                                }
                            }
                        }

                        List<GoodsPromotionDetail> promotionDetailList = GoodsPromotionBaseService.getPromotionDetail(h2DBConn,relation.getPromotionId());
                        if(CollectionUtils.isNotEmpty(promotionDetailList) && GoodsSalesController.containsCharFlag(promotionDetailList.get(0).getFunctions(), ",", "H")){
                            GoodsPromotionBase base = DataBaseHelper.queryOne(h2DBConn,GoodsPromotionBase.class
                                    ,"GoodsPromotionBase.query",new Object[]{relation.getPromotionId()});
                            return JSON.toJSONString(JsonResultFactory.error(base.getPromotionName()+"["+base.getCode()+"]不能同时使用优惠券！", null));
                        }
                    }
                }
            }
        }
        List<GoodsSalesItemPojo> list = new ArrayList<>();
        Map<String, Object> map = new HashMap<>();
        int useTimes = 1;
        Long ticketMoney = 0L;
        if (useFlag) {
            // 未配置递增使用时，同类券只能使用一张
            if(!"1".equals(ticketClass.getUseIncrease())){
                if(goodsTicketList != null){
                    for(GoodsTicket useTicket : goodsTicketList) {
                        //判断已经使用的券不允许再次使用
                        if (ticketClass.getId().equals(useTicket.getClassId())) {
                            return JSON.toJSONString(JsonResultFactory.error("该券类型没有配置递增使用，只能使用一张！"));
                        }
                    }
                }
            }else{
                List<GoodsSalesItemPojo> sameTyeTikcetList = new ArrayList<>();
                for (GoodsSalesItemPojo goodsItem : goodsSalesTempList) {
                    if(null != goodsItem.getTicketId() && goodsTicketList != null) {
                        for(GoodsTicket useTicket : goodsTicketList) {
                            //找到相同券的商品
                            if(goodsItem.getTicketId().equals(useTicket.getId())){
                                if(null != useTicket) {
                                    //累计同类券的使用张数和金额
                                    if (ticketClass.getId().equals(useTicket.getClassId())) {
                                        useTimes ++;
                                        ticketMoney = ticketMoney + Long.valueOf(useTicket.getMoney());
                                        if(null == goodsItem.getTicketUseTimes()) {
                                            goodsItem.setTicketUseTimes(1L);
                                        }
                                        sameTyeTikcetList.add(goodsItem);
                                    }
                                }
                                break;
                            }
                        }
                    }
                }

                if(null != sameTyeTikcetList && !sameTyeTikcetList.isEmpty()){
                    Collections.sort(sameTyeTikcetList, new Comparator<GoodsSalesItemPojo>() {
                        @Override
                        public int compare(GoodsSalesItemPojo p1, GoodsSalesItemPojo p2) {
                            //升序排序
                            return p1.getTicketUseTimes().compareTo(p2.getTicketUseTimes());
                        }
                    });
                    times = sameTyeTikcetList.get(0).getTicketUseTimes();
                }

                if(useTimes > times){
                    String err = "超出递增使用张数范围:"+times + "张!";
                    return JSON.toJSONString(JsonResultFactory.error(err));
                }
            }

            long money = 0;
            if(null != ticket.getMoney()) {
                money = Long.valueOf(ticket.getMoney());
            }else {
                if("0".equals(ticketClass.getMoneyMode()) && null != ticketClass.getMoney()) {
                    money = Long.valueOf(ticketClass.getMoney());
                }
            }

            if(useTimes == 1) {
                //按折扣比例计算券金额
                if("4".equals(ticketClass.getMoneyMode()) && null != ticketClass.getDiscountRatio()){
                    ticketMoney = getDisTicketMoney(goodsSalesTempList,ticket.getNo(),ticketClass.getDiscountRatio());
                }else{
                    //优惠券金额不能大于可用商品金额，也不能大于要付款的金额
                    if(money > dealAllMoney) {
                        ticketMoney = -1 * dealAllMoney;
                    }else {
                        ticketMoney = -1 * money;
                    }
                    if(Math.abs(ticketMoney) > totalPrice) {
                        ticketMoney = -1 * totalPrice;
                    }
                }
            }else if(useTimes > 1){
                if((money * useTimes - dealAllMoney) >= money ){
                    if(!discountFlag){
                        String err = "超出递增使用金额范围";
                        return JSON.toJSONString(JsonResultFactory.error(err));
                    }
                    else{
                        ticketMoney = 0L;
                    }
                }
                else if(((money * useTimes - dealAllMoney) > 0 ) && ((money * useTimes - dealAllMoney) < money) ){
                    Long dealMoney = dealAllMoney - (money * (useTimes -1));
                    if(dealMoney > totalPrice) {
                        ticketMoney = -1 * totalPrice;
                    }
                    else{
                        ticketMoney = -1 * dealMoney;
                    }
                }
                else if((money * useTimes - dealAllMoney) <= 0){
                    if(money > totalPrice) {
                        ticketMoney = -1 * totalPrice;
                    }
                    else{
                        ticketMoney = -1 * money;
                    }
                }
            }

            //清空券分摊金额，并给本券的关联记录设置券金额
            Map<String, List<GoodsTicketPojo>> linkedMap = null;
            if(null != goodsSalesTempList && !goodsSalesTempList.isEmpty()){
                Long finalTicketMoney = ticketMoney;
                goodsSalesTempList.stream().map(it->{
                    it.setShareTicketMoney(null);    //清空券分摊金额
                    if(null == it.getTicketPojoList()){
                        return null;
                    }
                    return it.getTicketPojoList();
                }).filter(Objects::nonNull).flatMap(Collection::stream).forEach(item -> {
                    if(ticketNo.equals(item.getTicketNo())){
                        item.setMoney(String.valueOf(finalTicketMoney));
                    }
                });

                if (ticketMoney == 0) {
                    LOG.error("*******************优惠券金额等于0 start1********************");
                    LOG.error("totalPriceObject：{}",totalPriceObject);
                    LOG.error("ticketNo：{}",ticketNo);
                    LOG.error("salesInfoJStr：{}",salesInfoJStr);
                    LOG.error("salesItemListJStr：{}",salesItemListJStr);
                    LOG.error("goodsPromotionRelationJson：{}",goodsPromotionRelationJson);
                    LOG.error("preSalesActivity：{}",preSalesActivity);
                    LOG.error("ticket：{}",JSON.toJSONString(ticket));
                    LOG.error("ticketClass：{}",JSON.toJSONString(ticketClass));
                    LOG.error("goodsTicketList：{}",JSON.toJSONString(goodsTicketList));
                    LOG.error("goodsTicketClassifyList：{}",JSON.toJSONString(goodsTicketClassifyList));
                    LOG.error("mapByGoodsBaseList：{}",JSON.toJSONString(mapByGoodsBaseList));
                    LOG.error("*******************优惠券金额等于0 end1********************");
                }

                linkedMap = goodsSalesTempList.stream().map(GoodsSalesItemPojo::getTicketPojoList).filter(Objects::nonNull).flatMap(Collection::stream)
                        .collect(Collectors.groupingBy(GoodsTicketPojo::getTicketNo,Collectors.toList()))
                        .entrySet().stream().sorted(((Comparator<Map.Entry>) (o1, o2) -> {
                            List<GoodsTicketPojo> list1 = (List<GoodsTicketPojo>) o1.getValue();
                            List<GoodsTicketPojo> list2 = (List<GoodsTicketPojo>) o2.getValue();
                            int size1 = list1.size();
                            int size2 = list2.size();
                            if(size1 > 0 && "4".equals(list1.get(0).getMoneyMode())){//折扣券排在最后
                                size1 = 999999;
                            }
                            if(size2 > 0 && "4".equals(list2.get(0).getMoneyMode())){//折扣券排在最后
                                size2 = 999999;
                            }
                            return size1 - size2;
                        }).thenComparing((o1, o2) -> {
                            Long aLong = (Long) ((List<GoodsTicketPojo>) o1.getValue()).stream().map(it -> Long.valueOf(it.getMoney()) + Long.valueOf(it.getTicketMoney())).reduce(Long::sum).orElse(0L);
                            Long aLong2 = (Long) ((List<GoodsTicketPojo>) o2.getValue()).stream().map(it -> Long.valueOf(it.getMoney()) + Long.valueOf(it.getTicketMoney())).reduce(Long::sum).orElse(0L);
                            return (int) (aLong - aLong2);
                        })).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,(a,b) -> b,LinkedHashMap::new));

            }

            //券关联的商品
            if (null != ticket.getGoodsId()) {
                GoodsBase goodsBase = null;
                if(null != mapByGoodsBaseList && !mapByGoodsBaseList.isEmpty()){
                    goodsBase = mapByGoodsBaseList.get(ticket.getGoodsId());
                }
                if(null == goodsBase){
                    goodsBase = queryGoodsInfoById(ticket.getGoodsId());
                }

                //重新计算实付
                if (null != goodsBase) {
                    boolean noFulFlag = false;
                    if(dealAllMoney == 0 && discountAllMoney > 0){
                        noFulFlag = true;
                    }

                    if(!noFulFlag){
                        for(String key : linkedMap.keySet()){
                            List<GoodsTicketPojo> pojoList = linkedMap.get(key);
                            String str = pojoList.stream().map(GoodsTicketPojo::getMoney).filter(Objects::nonNull).distinct().findFirst().orElse(null);
                            if(str == null){
                                continue;
                            }
                            Long tMoney = Math.abs(Long.valueOf(str)) * -1L;

                            long count = pojoList.stream().filter(it -> "1".equals(it.getIsRetail())).count();

                            //与商品的关联更新
                            List<GoodsSalesItemPojo> relaGoodsTicketList = goodsSalesTempList.stream().filter(goodsItem->{
                                boolean ret = false;
                                List<GoodsTicketPojo> ticketPojoList = goodsItem.getTicketPojoList();
                                if(CollectionUtils.isNotEmpty(ticketPojoList)){
                                    ret = ticketPojoList.stream().anyMatch(item->key.equals(item.getTicketNo()));
                                }
                                return ret;
                            }).sorted((o1,o2)->{
                                //排序增长，避免修改dealPrice导致部分商品0元
                                long v1 = CommonUtils.isNullLong(o1.getDealPrice()) * o1.getSalesNumber() - CommonUtils.isNullLong(o1.getShareTicketMoney()) - CommonUtils.isNullLong(o1.getSharePromMoney());
                                long v2 = CommonUtils.isNullLong(o2.getDealPrice()) * o2.getSalesNumber() - CommonUtils.isNullLong(o2.getShareTicketMoney()) - CommonUtils.isNullLong(o2.getSharePromMoney());
                                return (int) (v1 - v2);
                            }).collect(Collectors.toList());

                            //匹配零售优惠券 需要设置零售价使用 否则后续判断使用会计算所有商品（参考多张使用逻辑 ticketMoney小于0）
                            if(null != relaGoodsTicketList && !relaGoodsTicketList.isEmpty() && count > 0){
                                relaGoodsTicketList.forEach(it -> it.setDealPrice(it.getSalesPrice()));
                            }

                            //按折扣比例计算券金额
                            if(CollectionUtils.isNotEmpty(pojoList)){
                                String moneyMode = pojoList.get(0).getMoneyMode();
                                BigDecimal discountRatio = pojoList.get(0).getDiscountRatio();
                                if("4".equals(moneyMode) && discountRatio != null){
                                    tMoney = getDisTicketMoney2(discountRatio, relaGoodsTicketList);
                                    for(GoodsTicketPojo item : pojoList){
                                        item.setMoney(String.valueOf(tMoney));
                                    }
                                    // 设置折扣券的金额
                                    GoodsSalesItemPojo ticketGoods = goodsSalesTempList.stream().filter(item -> pojoList.get(0).getTicketId().equals(item.getTicketId())).findFirst().orElse(null);
                                    if(ticketGoods != null){
                                        ticketGoods.setDealPrice(tMoney);
                                        ticketGoods.setMemberPrice(tMoney);
                                        ticketGoods.setSalesPrice(tMoney);
                                    }
                                    if(ticketNo.equals(key)){
                                        ticketMoney = tMoney;
                                    }
                                }
                            }

                            //在关联商品上均摊券金额
                            Long result;
                            try{
                                result = setGoodsItemTicketShareMoney(goodsSalesTempList,relaGoodsTicketList,tMoney,key);
                            }
                            catch (RuntimeException e){
                                return JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
                            }
                            if(ticketNo.equals(key) && result < 0){
                                ticketMoney = ticketMoney - result;
                            }
                            if (ticketMoney == 0) {
                                LOG.error("*******************优惠券金额等于0 start********************");
                                LOG.error("totalPriceObject：{}",totalPriceObject);
                                LOG.error("ticketNo：{}",ticketNo);
                                LOG.error("salesInfoJStr：{}",salesInfoJStr);
                                LOG.error("salesItemListJStr：{}",salesItemListJStr);
                                LOG.error("goodsPromotionRelationJson：{}",goodsPromotionRelationJson);
                                LOG.error("preSalesActivity：{}",preSalesActivity);
                                LOG.error("ticket：{}",JSON.toJSONString(ticket));
                                LOG.error("ticketClass：{}",JSON.toJSONString(ticketClass));
                                LOG.error("goodsTicketList：{}",JSON.toJSONString(goodsTicketList));
                                LOG.error("goodsTicketClassifyList：{}",JSON.toJSONString(goodsTicketClassifyList));
                                LOG.error("mapByGoodsBaseList：{}",JSON.toJSONString(mapByGoodsBaseList));
                                LOG.error("*******************优惠券金额等于0 end********************");
                            }
                            if(!ticketNo.equals(key) && result < 0){
                                //均摊后更新使用的券金额
                                GoodsTicket goodsTicket = queryTicketInfoByNo(mySqlconn,key);
                                if(null != goodsTicket){
                                    relaGoodsList.forEach(it -> {
                                        if(CommonUtils.isNotEmptyForList(it.getTicketPojoList())){
                                            it.getTicketPojoList().forEach(item->{
                                                if(item.getTicketNo().equals(key)){
                                                    item.setMoney(String.valueOf(Long.parseLong(item.getMoney()) - result));
                                                }
                                            });
                                        }
                                    });

                                    goodsSalesTempList.forEach(it -> {
                                        if(goodsTicket.getId().equals(it.getTicketId())){
                                            Long dealPrice = it.getDealPrice() - Math.floorDiv(result,it.getSalesNumber());
                                            it.setDealPrice(dealPrice);
                                        }

                                        if(CommonUtils.isNotEmptyForList(it.getTicketPojoList())){
                                            it.getTicketPojoList().forEach(item->{
                                                if(item.getTicketNo().equals(key)){
                                                    item.setMoney(String.valueOf(Long.parseLong(item.getMoney()) - result));
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        }
                    }

                    //设置折扣券的金额
                    Long calDisTicktMoney = 0L;
                    if(discountFlag){
                        calDisTicktMoney = setDisTicktMoney(ticketClass,dealAllMoney,discountAllMoney,useTimes,money,useGoodsTicketList,noFulFlag);
                    }
                    if(calDisTicktMoney > 0){
                        List<GoodsSalesItemPojo> relaDisGoodsTicketList = (List<GoodsSalesItemPojo>) PosUtils.deepClone(relaDiscountGoodsList);
                        try{
                            setGoodsItemTicketShareMoney(goodsSalesTempList,relaDisGoodsTicketList,calDisTicktMoney,ticketNo);
                        }
                        catch (RuntimeException e){
                            return JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
                        }

                        //无金额商品时，金额为负
                        if(!noFulFlag){
                            ticketMoney = ticketMoney - calDisTicktMoney;
                        }else{
                            ticketMoney = 0 - calDisTicktMoney;
                        }

                        //商品会多减
                        if(Math.abs(ticketMoney) > totalPrice) {
                            ticketMoney = -1 * totalPrice;
                        }

                        for(GoodsSalesItemPojo disRela : relaDiscountGoodsList){
                            for(GoodsSalesItemPojo goodsItem : goodsSalesTempList){
                                if(disRela.getGoodsId().equals(goodsItem.getGoodsId()) && disRela.getDealPrice().longValue() == goodsItem.getDealPrice().longValue()){
                                    goodsItem.setInTicketDisFlag(true);
                                    goodsItem.setInTicketFlag(true);
                                    relaGoodsList.add((GoodsSalesItemPojo) PosUtils.deepClone(goodsItem));//相同的商品会出现部分享受折扣券会全部享受折扣券  此处赋值要克隆
                                }
                            }
                        }

                    }

                    if((null != ticketMoney && ticketMoney > 0)){
                        LOG.error("优惠券分摊金额为正数goodsSalesTempList>>>：{}",JSON.toJSONString(goodsSalesTempList));
                        LOG.error("优惠券分摊金额为正数relaGoodsList>>>：{}",JSON.toJSONString(relaGoodsList));
                        LOG.error("优惠券分摊金额为正数list>>>：{}",JSON.toJSONString(list));
                        LOG.error("优惠券分摊金额为正数ticketMoney>>>：{}",ticketMoney);
                        return JSON.toJSONString(JsonResultFactory.error("优惠券金额不能大于0"));
                    }

                    if (null != ticketMoney && ticketMoney != 0) {
                        GoodsSalesItemPojo salesDetail = bulidTicktGoods(ticket,times,ticketMoney,goodsBase);
                        if (null != ticketClass && "1".equals(ticketClass.getIsRetail())) {
                            salesDetail.setNormalPrice(true);
                        }
                        if(calDisTicktMoney > totalPrice) {
                            salesDetail.setPayPrice(-1 * totalPrice);
                        }
                        else{
                            salesDetail.setPayPrice(-1 * calDisTicktMoney);
                        }
                        if (StringUtils.isNullOrEmpty(salesDetail.getId())) {
                            String seqId = Global.getMachineId() + SnowIdUtils.uniqueLong();
                            salesDetail.setId(seqId);
                        }
                        if (StringUtils.isNullOrEmpty(salesDetail.getIndexId())) {
                            String seqId = Global.getMachineId() + SnowIdUtils.uniqueLong();
                            salesDetail.setIndexId(seqId);
                        }
                        list.add(salesDetail);

                        //重新设置商品的实付
                        dealNormalPrice(goodsSalesTempList,ticketClass.getIsRetail(),relaGoodsList);

                        //券商品的实付不能为正数
                        for(GoodsSalesItemPojo pojo : goodsSalesTempList){
                            if(!StringUtils.isNullOrEmpty(pojo.getTicketId())
                                    && null != pojo.getDealPrice() && pojo.getDealPrice() >0){
                                LOG.error("优惠券分摊金额为正数goodsSalesTempList>>>：{}",JSON.toJSONString(goodsSalesTempList));
                                LOG.error("优惠券分摊金额为正数relaGoodsList>>>：{}",JSON.toJSONString(relaGoodsList));
                                LOG.error("优惠券分摊金额为正数list>>>：{}",JSON.toJSONString(list));
                                LOG.error("优惠券分摊金额为正数ticketMoney>>>：{}",ticketMoney);
                                throw new RuntimeException("优惠券金额为正数, 请清空购物车商品再添加！！！");
                            }
                        }
                        for(GoodsSalesItemPojo pojo : list){
                            if(!StringUtils.isNullOrEmpty(pojo.getTicketId())
                                    && null != pojo.getDealPrice() && pojo.getDealPrice() >0){
                                LOG.error("优惠券分摊金额为正数goodsSalesTempList>>>：{}",JSON.toJSONString(goodsSalesTempList));
                                LOG.error("优惠券分摊金额为正数relaGoodsList>>>：{}",JSON.toJSONString(relaGoodsList));
                                LOG.error("优惠券分摊金额为正数list>>>：{}",JSON.toJSONString(list));
                                LOG.error("优惠券分摊金额为正数ticketMoney>>>：{}",ticketMoney);
                                throw new RuntimeException("优惠券金额为正数, 请清空购物车商品再添加！！！");
                            }
                        }
                        map.put("goodsTicketRelation", relaGoodsList);
                        map.put("goodsSalesList", goodsSalesTempList);//为了优惠券的使用，重新返回购物车商品信息
                        map.put("goodsTicketList", list);
                        if (null != mySqlconn) {
                            mySqlconn.commit();
                        }
                        return JSON.toJSONString(JsonResultFactory.success("使用优惠券成功", map));
                    } else {
                        //返回异常，需要清空购物车重新使用
                        LOG.error("*******************优惠券金额等于0 start********************");
                        LOG.error("hlp-totalPriceObject：{}",totalPriceObject);
                        LOG.error("hlp-ticketNo：{}",ticketNo);
                        LOG.error("hlp-salesInfoJStr：{}",salesInfoJStr);
                        LOG.error("hlp-salesItemListJStr：{}",salesItemListJStr);
                        LOG.error("hlp-goodsPromotionRelationJson：{}",goodsPromotionRelationJson);
                        LOG.error("hlp-preSalesActivity：{}",preSalesActivity);
                        LOG.error("hlp-ticket：{}",JSON.toJSONString(ticket));
                        LOG.error("hlp-ticketClass：{}",JSON.toJSONString(ticketClass));
                        LOG.error("hlp-goodsTicketList：{}",JSON.toJSONString(goodsTicketList));
                        LOG.error("hlp-goodsTicketClassifyList：{}",JSON.toJSONString(goodsTicketClassifyList));
                        LOG.error("hlp-mapByGoodsBaseList：{}",JSON.toJSONString(mapByGoodsBaseList));
                        LOG.error("hlp-ticketMoney{}",ticketMoney);
                        LOG.error("*******************优惠券金额等于0 end********************");
                        return JSON.toJSONString(JsonResultFactory.error("优惠券金额异常，请清空购物车再用券"));
                    }
                } else {
                    String err = ticket.getName() + ": 券关联商品不存在";
                    return JSON.toJSONString(JsonResultFactory.error(err));
                }
            }
        }
        return JSON.toJSONString(JsonResultFactory.error("该券不满足使用条件"));
    }


}
