package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.deposit.GoodsSalesDepositDetail;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.goods.GoodsBaseUtils;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.goods.entity.GoodsSalesPromotionAcctBook;
import com.belbelio.pos.goods.utils.GoodsBottomCodeUtils;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.msmember.MsMemberUtils;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GoodsSalesController {

    private static Logger LOG = LogManager.getLogger(GoodsSalesController.class);
    /**
     * Static state holds only the latest call. tickClassMap is replaced with a new map before
     * promotion processing, and memberId, curSalesList and goodsBaseMap are overwritten on each
     * call.
     */
    public static Map<String, GoodsTicketClassify> tickClassMap = new HashMap<>();

    public static List<GoodsSalesItemPojo> curSalesList = null;
    public static Map<String, GoodsBase> goodsBaseMap = new HashMap<>();
    
    //会员id
    public static String memberId = null;
    


    /**
     * Prices the cart and returns a JSON result. Lines are first split into staff cards (barcodes
     * from pos.gwd.barcode), coupon lines, gift lines and ordinary goods. Ordinary lines are
     * repriced and merged. If no level-2 promotion is checked, the lowest promotion price is
     * applied and the result is returned at once; otherwise dealGoodsPromotionItems runs.
     */
    private static String salesPromotionItems(String salesItemListJStr, String salesPromotionItemsJStr,
                                              String ruleGiftGoodsMapJStr, String salesInfoJStr, String preSalesActivity) throws Exception {
        List<GoodsSalesItemPojo> goodsSalesTempList = JSON.parseArray(salesItemListJStr, GoodsSalesItemPojo.class);
        if(CollectionUtils.isEmpty(goodsSalesTempList)){
            return JSON.toJSONString(JsonResultFactory.error("参数错误"));
        }
        List<PromotionSelectPojo> promotionSelectList = JSON.parseArray(salesPromotionItemsJStr, PromotionSelectPojo.class);
        GoodsSalesInfoPojo salesInfo = (GoodsSalesInfoPojo) JSON.parseObject(salesInfoJStr, GoodsSalesInfoPojo.class);
        String ticketIds = "";
        for (GoodsSalesItemPojo goodsItem : goodsSalesTempList) {
            if (!StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
                // Builds a quoted list with a trailing comma, e.g. "'T1','T2',".
                ticketIds = ticketIds + "'" + goodsItem.getTicketId()+"',";
            }
            if (StringUtils.isNullOrEmpty(goodsItem.getIndexId())) {
                // Ids are assigned before any line is split off, so every line, including removed
                // ones, carries an index id.
                goodsItem.setIndexId(SnowIdUtils.uniqueLong());
            }
        }
        // This is the same list object that the loop below removes lines from, so afterwards it
        // holds only ordinary goods. goodsBaseMap is built first and covers every goods id.
        curSalesList = goodsSalesTempList;
        if (CollectionUtils.isNotEmpty(curSalesList)) {
            List<String> goodsIdList = curSalesList.stream().map(p -> p.getGoodsId())
                    .collect(Collectors.toList());
        	goodsBaseMap = GoodsBaseUtils.getGoodsBaseInfoMapByGoodsIdList(goodsIdList);
        }
    	memberId = salesInfo.getMemberId();//会员id
    	
        MsMemberDef msMemberDef = null;
    	if(!StringUtils.isNullOrEmpty(memberId)) {
    		msMemberDef = MsMemberUtils.getMemberByIdWithCache(memberId);
    	}
        // Only checked promotions at level "2" are processed; all other levels are ignored.
        List<PromotionSelectPojo> promotionCheckedList = promotionSelectList.stream().filter(item -> item.isRealChecked() && "2".equals(item.getLevel()))
                .collect(Collectors.toList());
        List<GoodsSalesItemPojo> goodsSalesList = new ArrayList<>();
        List<GoodsSalesItemPojo> ticketSalesList = new ArrayList<>();
        List<GoodsSalesItemPojo> gwdList = new ArrayList<>();
        String gwdBarCode = Global.getPosProperties("pos.gwd.barcode", "");
        String[] gwdBarCodes = null;
        if(!StringUtils.isNullOrEmpty(gwdBarCode)){
            gwdBarCodes = gwdBarCode.split(",");
        }
        Iterator<GoodsSalesItemPojo> it = goodsSalesTempList.iterator();
        List<GoodsSalesItemPojo> sendGiftList = new ArrayList<>();
        while(it.hasNext()) {
            GoodsSalesItemPojo item = it.next();
            // Staff cards are checked before coupons. A staff-card line flagged as a promotion
            // gift is dropped and never returned.
            if(isGwd(gwdBarCodes, item.getBarCode())){
                if(!"1".equals(item.getIspromotion())){
                    //过滤营业员卡 赠送次卡
                    gwdList.add(item);
                }
                it.remove();
            } else if(item.isTicketFlag() && !"1".equals(item.getIspromotion())){
            	ticketSalesList.add(item);
            	it.remove();
            }else {
                // Clearing the gift flag sends a recovered line through normal pricing instead of
                // the gift branch below.
                if(item.isRecoveryFlag()) {//需要执行优惠作废商品
                    item.setIspromotion(null);
                }
                // Only "SEND" gifts are kept and re-added at the end. Other gift lines are removed
                // and not re-added here.
                if("1".equals(item.getIspromotion())) {
                	if ("SEND".equalsIgnoreCase(item.getManualDiscount())) {
                		sendGiftList.add(item);
                	}
                    it.remove();
                    continue;
                }
                if((item.autoDiscount || !StringUtils.isNullOrEmpty(item.manualDiscount)) && null != item.getOriDealPrice()) {
                    //自动计算优惠/人工手动计算优惠, 保留原有成交价
                } else {
                    //其他则默认为会员价/零售价
                    if(!StringUtils.isNullOrEmpty(memberId)) {
                        item.setOriDealPrice(item.getOriSMmberPrice());
                    }else {
                        item.setOriDealPrice(item.getOriSalesPrice());
                    }
                }
                item.setMemberPrice(item.getOriSMmberPrice());
                item.setSalesPrice(item.getOriSalesPrice());//重置为原零售价
                item.setNormalPrice(false);
                item.setProNormalPriceFlag(false); //重置不参与平价计算
                item.setSharePromMoney(null);
                // 非当前的促销的商品 重置成手工或者自动标识
                if((!item.isInPromotion() && !"1".equals(item.getPromotionShare()) && CollectionUtils.isNotEmpty(promotionCheckedList) )
                    || (!StringUtils.isNullOrEmpty(item.getGoodsPackageId()) && item.autoPackageDis )) {
                    //其余商品保持原有成交价格
                } else {
                    // The super-member price replaces the deal price only when it is strictly
                    // lower than the original deal price.
                    if(!StringUtils.isNullOrEmpty(salesInfo.getSuperMemberId()) && !(null == item.getSuperSalesPrice()) && item.getSuperSalesPrice() < item.getOriDealPrice()){
                        //原有交易价格属于当前没选中的促销品。但本次交易有超级会员，取超级会员价格重新计算
                        item.setDealPrice(item.getSuperSalesPrice());
                    } else {
                        // Auto-discounted lines keep their current deal price.
                        if(!item.autoDiscount) {
                            item.setDealPrice(item.getOriDealPrice());//成交价格刷新为系统原有价格
                        }
                    }
                    // Total is deal price times quantity, e.g. 1250 × 3 = 3750.
                    item.setTotalPrice(item.getDealPrice() * item.getSalesNumber());
                }
                //判断是否打折
	    		boolean isDiscount = false;
	    		// A line counts as discounted only if disValue parses to a positive long. A
	    		// non-numeric value throws NumberFormatException.
	    		if (!StringUtils.isNullOrEmpty(item.getManualDiscount()) && !StringUtils.isNullOrEmpty(item.getDisValue())
	    				&& Long.valueOf(item.getDisValue()) > 0) {
	    			isDiscount = true;
	    		}
				// Outside auto-priced packages, promotion markers are cleared. The promotion price
				// is applied only when it is strictly lower than the deal price.
				if ((StringUtils.isNullOrEmpty(item.getGoodsPackageId()) || !item.autoPackageDis)) {
					item.setPromotionShare(null);
					item.setInPromotion(false);
					item.setPromotionScope(null);
					// 计算优惠价格
					if(!isDiscount) {
						Long discountPrice = GoodsPromotionBaseService.getPromotionPrice(item,
								msMemberDef, salesInfo.getSuperMemberId(), salesInfo.getSalesdepartId(),preSalesActivity,salesInfo.getPreSalesId());
						if(null != discountPrice) {
							if(null != item.getDealPrice() && item.getDealPrice() > discountPrice) {
								item.setDealPrice(discountPrice);
								item.setAutoDiscount(true);
							}
						}
					}
				}
				// Auto-priced package lines take the promotion price even when it is higher.
				if(!StringUtils.isNullOrEmpty(item.getGoodsPackageId())){
				    if( item.autoPackageDis && !isDiscount) {
				        //套餐中的数据，刷新成交价格
						Long discountPrice = GoodsPromotionBaseService.getPromotionPrice(item,
								msMemberDef, salesInfo.getSuperMemberId(), salesInfo.getSalesdepartId(),preSalesActivity,salesInfo.getPreSalesId());
						if(null != discountPrice){
						    item.setPromotionShare("1");
						    item.setDealPrice(discountPrice);
                        }
				    }
                }
                //判断是否存在该商品，不存在，则重新生成新的构建商品数据;
                //存在，则计算金额及数量
                if (goodsSalesList.isEmpty()) {
                    goodsSalesList.add(item);
                } else {
                    // Lines merge only when they have the same goods id, equal non-null deal
                    // prices and the same package (or none). When both properties are "true", the
                    // guide must also match. The earlier line keeps its own fields and absorbs the
                    // quantity, e.g. 2 @ 500 + 1 @ 500 gives 3 with a total of 1500.
                    boolean recordFlag = true;
                    for (GoodsSalesItemPojo dealItem : goodsSalesList) {
                    	boolean guideFlag = true;
                    	//判断巡货/超市商场模式及判断是否区分开导购员
                    	if("true".equals(Global.getPosProperties("pos.identicalPriceGoods.supportDifferentSalesGuid", "false"))
    							&& "true".equals(Global.getPosProperties("pos.shop.container", "false"))) {
                    		guideFlag = (StringUtils.isNullOrEmpty(item.getGuideId()) && StringUtils.isNullOrEmpty(dealItem.getGuideId()))
                    				|| (!StringUtils.isNullOrEmpty(item.getGuideId()) && item.getGuideId().equals(dealItem.getGuideId()));

    					}
                        if (dealItem.getGoodsId().equals(item.getGoodsId()) &&
                                !(null == dealItem.getDealPrice()) && !(null == item.getDealPrice())
                                && guideFlag && dealItem.getDealPrice().longValue() == item.getDealPrice().longValue()
                                && ((!StringUtils.isNullOrEmpty(item.getGoodsPackageId()) && item.getGoodsPackageId().equals(dealItem.getGoodsPackageId()) )
                                    || StringUtils.isNullOrEmpty(item.getGoodsPackageId()))) {
                            recordFlag = false;
                            int num = dealItem.getSalesNumber() + item.getSalesNumber();
                            dealItem.setSalesNumber(num);
                            dealItem.setTotalPrice(dealItem.getSalesNumber() * dealItem.getDealPrice());
                        }
                    }
                    if (recordFlag) {
                        goodsSalesList.add(item);
                    }
                }
            }
        }
        // With no checked promotion, a promotion price equal to the deal price is applied too.
        // Both deal and original deal price take it.
        if(CollectionUtils.isEmpty(promotionCheckedList)) {
            //无传入的促销项 则要比较 是否能否被未选择的促销刷新出来最低金额
            if(!goodsSalesList.isEmpty()) {
                for (GoodsSalesItemPojo goodsItem : goodsSalesList) {
                	Long discountPrice = GoodsPromotionBaseService.getPromotionPrice(goodsItem,
							msMemberDef, salesInfo.getSuperMemberId(), salesInfo.getSalesdepartId(),preSalesActivity,salesInfo.getPreSalesId());
                    if(null != discountPrice){
                        if(discountPrice <= goodsItem.getDealPrice()){
                            goodsItem.setDealPrice(discountPrice);
                            goodsItem.setOriDealPrice(goodsItem.getDealPrice());
                            if(!StringUtils.isNullOrEmpty(goodsItem.getGoodsPackageId()) && goodsItem.autoPackageDis){
                                goodsItem.setAutoDiscount(false);
                                goodsItem.setInPromotion(true);
                            } else {
                                goodsItem.setAutoDiscount(true);
                            }
                            goodsItem.setPromotionShare("1");
                        }
                    }
                }
            }
            if(CollectionUtils.isNotEmpty(ticketSalesList)){
                //销售商品加上优惠券商品返回
                goodsSalesList.addAll(ticketSalesList);
            }
            if(CollectionUtils.isNotEmpty(gwdList)){
                //销售商品加上营业员卡商品返回
                goodsSalesList.addAll(gwdList);
            }
            if(CollectionUtils.isNotEmpty(sendGiftList)) {
            	goodsSalesList.addAll(sendGiftList);
            }
            // 设置商品的bottomCode处理
            String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
            if(CommonUtils.isNotEmptyForList(goodsSalesList) && "true".equals(securityCodeFlag)) {
                goodsSalesList.forEach( v -> {
                    GoodsBottomCodeUtils.setBottomCodeByDetail(v);
                });
            }
            Map<String, Object> map = new HashMap<>();
            map.put("goodsSalesList", goodsSalesList);
            map.put("promotionAcctBookList", new ArrayList<>());
            return JSON.toJSONString(JsonResultFactory.success("获取促销信息成功", map));
        }

        //重置促销的参与商品列表
        for(PromotionSelectPojo promotionSelectPojo:promotionCheckedList){
            // Cleared so the participating goods of each promotion are rebuilt from this cart
            // only.
            promotionSelectPojo.setGoodsInproList(null);
        }
        List<GoodsSalesItemPojo> goodsSalesShowList = new ArrayList<>();
        goodsSalesShowList.addAll(goodsSalesList);
        List<GoodsSalesPromotionAcctBook> promotionAcctBookList = new ArrayList<>();
        List<GoodsSalesPromotionAcctBook> showPromotionAcctBookList = new ArrayList<>();
        Map<String, List<GoodsPromotionAcctBook>> tipsMap = new HashMap<>();
        List<GoodsPromotionRelationPojo> goodsPromotionList = new ArrayList<>();
        List<GoodsSalesDepositDetail> goodsSalesDepositDetail = new ArrayList<>();
        tickClassMap = new HashMap<>();
        //将促销根据指定规则进行排序
        List<PromotionSelectPojo> promotionSortList = sortPromotions(promotionCheckedList);
        //根据条码-数量(降序)-成交价-指导员id进行排序
        goodsSalesList.sort(Comparator.comparing(GoodsSalesItemPojo::getBarCode)
                .thenComparing((o1, o2) -> o2.getSalesNumber() - o1.getSalesNumber())
                .thenComparing(GoodsSalesItemPojo::getDealPrice)
                .thenComparing((o1, o2) -> {
					//均有指导员时按指导员id排序
					if (!(null == o1.getGuideId() || null == o2.getGuideId())) {
						return o1.getGuideId().compareTo(o2.getGuideId());
					}
					return 0;
                }));
        Map<String, String>  convertMap = new HashMap<>();
        String result = dealGoodsPromotionItems(salesInfo, goodsSalesList, ruleGiftGoodsMapJStr, goodsSalesShowList,
                promotionSortList, goodsPromotionList, ticketIds, goodsSalesDepositDetail, promotionAcctBookList,
                showPromotionAcctBookList, tipsMap, convertMap, preSalesActivity);
        JSONObject jasonObject = JSONObject.parseObject(result);
        String resultFlag = (String) jasonObject.get("result");
        // Any result whose "result" is not "success" is returned with the whole result string as
        // the error message.
        if(!resultFlag.equals("success")) {
            return JSON.toJSONString(JsonResultFactory.error(result));
        }
        // convertMap maps an index id to another one. A relation list holding a key also gets its
        // value, then duplicates are dropped, e.g. [A] with {A→B} becomes [A, B].
        if(convertMap.size() > 0 && CommonUtils.isNotEmptyForList(goodsPromotionList)) {
            //判断组合选用的促销id是否存在该关系，若存在，新增归集关联id
            for(GoodsPromotionRelationPojo relationPojo: goodsPromotionList) {
                if(StringUtils.isNullOrEmpty(relationPojo.getIndexId())){
                    continue;
                }
                Map<String, List<String>> gpRelMap = relationPojo.getGpRelMap();
                if(null != gpRelMap && gpRelMap.size() > 0) {
                    List<String> indexIdList = gpRelMap.get(relationPojo.getPromotionId());
                    if(CommonUtils.isEmptyForList(indexIdList)){
                        continue;
                    }
                    convertMap.forEach((k ,v) -> {
                        if(indexIdList.contains(k)) {
                            indexIdList.add(v);
                        }
                    });
                    List<String> newIds = indexIdList.stream().distinct().collect(Collectors.toList());
                    gpRelMap.put(relationPojo.getPromotionId(), newIds);
                }
            }
        }
        if (!ticketSalesList.isEmpty()) {
            //销售商品加上优惠券商品返回
            goodsSalesShowList.addAll(ticketSalesList);
        }
        if (!gwdList.isEmpty()) {
            //销售商品加上营业员卡商品返回
            goodsSalesShowList.addAll(gwdList);
        }
        // 过滤售罄商品
        List<String> barCodes = goodsSalesShowList.stream().filter(item -> "1".equals(item.getIspromotion())).map(GoodsSalesItemPojo::getBarCode)
                .collect(Collectors.toList());
        List<GoodsBase> goodsBaseList = queryGoodsBaseStatusByBarcode(barCodes);
        Iterator<GoodsSalesItemPojo> iterator = goodsSalesShowList.iterator();
        StringJoiner joiner = new StringJoiner(",", "【", "】");
        // 遍历售罄商品
        while (iterator.hasNext()) {
            GoodsSalesItemPojo pojo = iterator.next();
            // 非促销商品条码不过滤
            if (!"1".equals(pojo.getIspromotion())) { continue; }

            GoodsBase goodsBase = goodsBaseList.stream()
                    .filter(item -> pojo.getBarCode().equals(item.getBarCode()))
                    .findFirst()
                    .orElse(null);
            // 售罄商品，从集合中移除，同时记录日志
            String limitStatus = Global.getPosProperties("pos.goods.limitstatus", "");
            if (null != goodsBase && containsCharFlag(limitStatus, ",", goodsBase.getStatus())) {
                joiner.add(goodsBase.getBarCode().concat("[").concat(goodsBase.getName()).concat("]"));
                iterator.remove();
            }
        }
        // An empty joiner prints "【】" (length 2), so a greater length means at least one line was
        // removed.
        if (joiner.length() > 2) {
            LOG.error("赠品状态不支持销售已剔除的商品：{}", joiner.toString());
        }

        Map<String, Object> map = new HashMap<>();
        if (CommonUtils.isNotEmptyForList(sendGiftList)) {
        	goodsSalesShowList.addAll(sendGiftList);
        }
        String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
        if(CommonUtils.isNotEmptyForList(goodsSalesShowList) && "true".equals(securityCodeFlag)) {
            goodsSalesShowList.forEach( v -> {
                GoodsBottomCodeUtils.setBottomCodeByDetail(v);
            });
        }
        map.put("goodsSalesList", goodsSalesShowList);
        if(null != goodsPromotionList && !goodsPromotionList.isEmpty()) {
            List<GoodsPromotionRelationPojo> list = new ArrayList<GoodsPromotionRelationPojo>();
            List<GoodsPromotionRelationPojo> list1 = new ArrayList<GoodsPromotionRelationPojo>();
            List<GoodsPromotionRelationPojo> list2 = new ArrayList<GoodsPromotionRelationPojo>();
            List<GoodsPromotionRelationPojo> list3 = new ArrayList<GoodsPromotionRelationPojo>();
            // Relations are returned with repeat-join ones first, then settled ("S"), then the
            // rest. The order inside each group is kept.
            for(GoodsPromotionRelationPojo gItem: goodsPromotionList) {
            	if(gItem.isRepeatJoinFlag()) {
            		list1.add(gItem);
            		continue;
            	}
            	if("S".equals(gItem.getIsSettle())) {
            		list2.add(gItem);
            		continue;
            	}
            	list3.add(gItem);
            }
            if(!list1.isEmpty()) {
            	list.addAll(list1);
            }
            if(!list2.isEmpty()) {
            	list.addAll(list2);
            }
            if(!list3.isEmpty()) {
            	list.addAll(list3);
            }
            map.put("goodsPromotionRelation", list);
        }
        if(!tickClassMap.isEmpty()) {
			MsMemberDef curMember = MsMemberUtils.getMemberByIdWithCache(memberId);
			// Members of type "4" get no coupons. Every relation is zeroed, and a tip is returned
			// instead of tickClassMap.
			if(null != curMember && "4".equals(curMember.getTypeId()) ) {
				List<GoodsPromotionRelationPojo> promRelaList = (List<GoodsPromotionRelationPojo>)map.get("goodsPromotionRelation");
				if(CollectionUtils.isNotEmpty(promRelaList)) {
					for(GoodsPromotionRelationPojo promRela: promRelaList) {
						promRela.setGoodsTicketClassiList(Collections.emptyList());
						promRela.setSendNum(0);
					}
				}
				map.put("ticketTips", "内部会员不赠送优惠券！");
			}else {
				// The result carries a clone made by PosUtils.deepClone, not the static map
				// itself.
				map.put("tickClassMap", PosUtils.deepClone(tickClassMap));
			}
        }
        if (!goodsSalesDepositDetail.isEmpty()) {//如果有赠送押金商品，同步赠送押金信息
        	map.put("mapAuto", goodsSalesDepositDetail);
        }
        map.put("promotionAcctBookList", promotionAcctBookList);
        map.put("showPromotionAcctBookList", showPromotionAcctBookList);
        map.put("tipsMap", tipsMap);
        // Without this feature, fastjson writes "$ref" references for objects that appear more
        // than once, such as a line held in several lists.
        return  JSON.toJSONString(JsonResultFactory.success("获取促销信息成功", map), SerializerFeature.DisableCircularReferenceDetect);
    }


    /**
     * 设置商品的进货价格
     *
     * @param salesGoodsList 所有商品
     */
    public static void setPurchasePrice(List<GoodsSalesDetail> salesGoodsList) {
        // Only lines without a purchase price are filled. A line whose barcode is not found gets
        // 0. If the query returns nothing, all lines stay unset.
        if (CommonUtils.isEmptyForList(salesGoodsList)) { return; }

        List<String> barCodes = salesGoodsList.stream().filter(pojo -> null == pojo.getPurchasePrice())
                .map(GoodsSalesDetail::getBarCode).filter(Objects::nonNull).distinct().collect(Collectors.toList());
        List<GoodsBase> goodsBaseList = queryGoodsBaseStatusByBarcode(barCodes);
        if (CommonUtils.isEmptyForList(goodsBaseList)) { return; }

        salesGoodsList.forEach(it -> {
            // 进货价格处理
            if (null == it.getPurchasePrice()) {
                Long purchasePrice = goodsBaseList.stream().filter(item -> item.getBarCode().equals(it.getBarCode()))
                        .map(GoodsBase::getPurchasePrice)
                        .findFirst()
                        .orElse(0L);
                it.setPurchasePrice(purchasePrice);
            }

        });
    }

    /**
     * 查询商品的状态信息
     *
     * @param codes barcodes
     * @return 商品的状态信息
     */
    private static List<GoodsBase> queryGoodsBaseStatusByBarcode(List<String> codes) {
        List<GoodsBase> goodsBaseList = new ArrayList<>();
        if (null == codes || codes.isEmpty()) { return goodsBaseList; }

        Connection h2Conn = null;
        try {
            // 转义单引号，防止拼接SQL注入
            String codeJoin = codes.stream().map(code -> String.valueOf(code).replace("'", "''"))
                    .collect(Collectors.joining(",", "'", "'"));
            h2Conn = DataBaseHelper.getLocalH2DBConn();
            String sql = DataBaseHelper.getSql("queryGoodsBaseStatusByBarcode.query");
            sql = sql.replace("{0}", codeJoin);
            User currentUser = (User) Global.getContext("currentUser");
            goodsBaseList = DataBaseHelper.queryAll(h2Conn, GoodsBase.class, sql, new Object[]{currentUser.getShopId()});
        } catch (Exception e) {
            LOG.error("查询商品信息失败:{}", e);
        }  finally {
            DataBaseHelper.closeWithoutException(h2Conn);
        }
        return goodsBaseList;
    }

    /**
     * Ids are deduplicated, quoted one by one with inner quotes doubled, and replace {0}, e.g. [a,
     * b, a] becomes 'a','b'. Returns an empty list on empty input or failure.
     */
    private static List<GoodsBase> queryGoodsBaseStatusByGoodsId(List<String> goodsIds) {
        List<GoodsBase> goodsBaseList = new ArrayList<>();
        if (null == goodsIds || goodsIds.isEmpty()) { return goodsBaseList; }

        Connection h2Conn = null;
        try {
            // 转义单引号，防止拼接SQL注入
            String goodsJoin = goodsIds.stream().distinct().map(it -> "'".concat(it.replace("'", "''")).concat("'"))
                    .collect(Collectors.joining(","));
            h2Conn = DataBaseHelper.getLocalH2DBConn();
            String sql = DataBaseHelper.getSql("queryGoodsBaseStatusByGoodsId.query");
            sql = sql.replace("{0}", goodsJoin);
            User currentUser = (User) Global.getContext("currentUser");
            goodsBaseList = DataBaseHelper.queryAll(h2Conn, GoodsBase.class, sql, new Object[]{currentUser.getShopId()});
        } catch (Exception e) {
            LOG.error("查询商品信息失败:{}", e);
        }  finally {
            DataBaseHelper.closeWithoutException(h2Conn);
        }
        return goodsBaseList;
    }




}
