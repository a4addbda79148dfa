/*
 * Builds the variable maps that promotion rule expressions are evaluated against, and runs those
 * rules for goods sales and for service cards. A caller first builds a map with
 * bulidPromotionRuleParam or buildServicePromRuleParam from the sale item, its GoodsBase entry,
 * the member record and global context. It then passes that map with a rule id to
 * excutePromotionRule or executeServicePromotionRule, which add rule-dependent flags and function
 * totals before GoodsPromotionBaseService.ExprExecute evaluates the rule. Rule text is cached
 * through Global.getExpRule and putExpRule, and brand first-purchase results are cached in the
 * global "BrandNewCust" context. Several steps write derived codes and flags back onto the sale
 * items and into the map passed in, so one map reused across rules carries keys from earlier ones.
 */
package com.belbelio.pos.promotion;

import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.goods.GoodsBaseUtils;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsMemberBaby;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.msmember.MsMemberUtils;
import com.belbelio.pos.service.MsCardTypeDef;

import groovy.lang.MissingPropertyException;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * Helpers for building promotion rule parameters and evaluating promotion rules.
 */
public class PromotionUtils {

	private static Logger LOG = LogManager.getLogger(PromotionUtils.class);

	/**
	 * Checks whether a comma separated list contains the given id.
	 * 
	 * @param goods
	 * @param goodsId
	 * @return
	 */
	public static boolean isContains(String goods, String goodsId) {

		// Both inputs are required; a null or empty list or a null or empty id gives false.
		boolean flag = false;
		if (StringUtils.isNullOrEmpty(goods)) {
			return flag;
		}
		if (StringUtils.isNullOrEmpty(goodsId)) {
			return flag;
		}
		// Wrapping both in commas makes the test match whole entries only. For list "A1,A2" and id
		// "A2" it looks for ",A2," in ",A1,A2," and matches, while id "A" looks for ",A," and does
		// not. Spaces are not trimmed, so "A1, A2" does not match "A2".
		String goodsStr = "," + goods + ",";
		String goodsIdStr = "," + goodsId + ",";
		if (goodsStr.contains(goodsIdStr)) {
			flag = true;
		}

		return flag;
	}

	/**
	 * Returns true only if every rule in the list matches the current sales.
	 * 
	 * @param memberId
	 * @param curSalesList
	 * @param ruleIdList
	 * @return
	 * @throws Exception
	 */
	public static boolean judgeRules(String memberId, List<GoodsSalesItemPojo> curSalesList, List<String> ruleIdList)
			throws Exception {
		LOG.debug("judgeRules start");
		boolean flag = true;
		// A null or empty rule list, or a null or empty sale list, gives false rather than a
		// vacuous true.
		if (ruleIdList == null || ruleIdList.isEmpty()) {
			return false;
		}
		if (null == curSalesList) {
			return false;
		}
		if (curSalesList.isEmpty()) {
			return false;
		}

		// One map is built for all rules, with no goods item, no super member and an empty goods
		// map, so only member, date, shop and ticket keys carry values and the goods keys stay
		// empty. The same map goes to every rule, so keys set while evaluating one rule are still
		// present for the next.
		Map<String, Object> param = PromotionUtils.bulidPromotionRuleParam(memberId, null, null, new HashMap<String, GoodsBase>());
		LOG.debug("judgeRules start" + ruleIdList);
		// Stops at the first rule that fails. Because excutePromotionRule returns false on any
		// exception, an error in any rule also makes the whole check false.
		for (String id : ruleIdList) {
			if (!PromotionUtils.excutePromotionRule(id, param, curSalesList, memberId)) {
				flag = false;
				break;
			}
		}
		LOG.debug("judgeRules end." + flag);
		return flag;
	}

	/**
	 * Builds the parameter map for evaluating service promotion rules.
	 * 
	 * @param memberId
	 * @return
	 * @throws SQLException 
	 */
	public static Map<String, Object> buildServicePromRuleParam(String memberId,  MsCardTypeDef serviceItem)
			throws SQLException {
		// Every key gets a default so the expression always finds its variables: empty text, or
		// "false" for the baby and birthday flags.
		String serviceCode = "";
		String serviceName = "";
		String serviceType = "";
		String allServiceFlag = "";
		String cardType = "";
		Boolean birthday = false;
		String brandNewCustFlag = "";
		String isBabyDay = "false";
		String isBabyWeek = "false";
		String isBabyMonth = "false";
		String memberType = "";
		String sBabyBirth = "";
		String msSuperMemberGradeDef = "";

		// Without a service item the service code, name and type stay empty.
		if (null != serviceItem) {
			serviceCode = serviceItem.getId();
			serviceName = serviceItem.getCardName();
			serviceType = serviceItem.getCardTypeNo();

		}

		
	 // The member lookup runs only for a non-empty id; when no member is found, the defaults
	 // remain.
	 if (!StringUtils.isNullOrEmpty(memberId)) {
            MsMemberDef curMember = MsMemberUtils.queryMsMemberBaBy(memberId, true);
            if (curMember != null) {
               birthday = curMember.isMemberBirthDay();
                cardType = curMember.getLevelId();
                memberType = curMember.getTypeId();
                
                List<MsMemberBaby> babyList = curMember.getBabylist();
                // Each baby flag becomes "true" if any baby in the list has it set. The birthday
                // text is taken from the first baby only, as characters 5 through 9 of its birth
                // text.
                for(int i = 0; i< babyList.size(); i++){
                	MsMemberBaby baby = babyList.get(i);
                	if(i == 0 && !StringUtils.isNullOrEmpty(baby.getBabyBirth()) &&  baby.getBabyBirth().length() > 5){
                		sBabyBirth = baby.getBabyBirth().substring(5,10);
                	}
                	if(baby.isDay()){
                		isBabyDay = "true";
                	}
                	if(baby.isMonth()){
                		isBabyMonth = "true";
                	}
                	if(baby.isWeek()){
                		isBabyWeek = "true";
                	}
                }
                msSuperMemberGradeDef = curMember.getExField12();
            }
        }

		// Booleans are stored as the strings "true" or "false", so rules compare them as text.
		Map<String, Object> InParamMap = new HashMap<>();
		InParamMap.put("serviceCode", serviceCode);
		InParamMap.put("serviceName", serviceName);
		InParamMap.put("serviceType", serviceType);
		// "_AllSERVICE" is put here with an empty value; executeAllServices writes a separate
		// "_AllServices" key.
		InParamMap.put("_AllSERVICE", allServiceFlag);
		InParamMap.put("cardType", cardType);
		InParamMap.put("birthday", String.valueOf(birthday));
		InParamMap.put("isbabyday", isBabyDay);
		InParamMap.put("isbabyweek", isBabyWeek);
		InParamMap.put("isbabymonth", isBabyMonth);
		InParamMap.put("_BrandNewCust", brandNewCustFlag);
		InParamMap.put("dayOfWeek", Global.getWeek());
		InParamMap.put("dayOfMonth", Global.getDay());
		InParamMap.put("memberType", memberType);
		InParamMap.put("babybirthday", sBabyBirth);
		InParamMap.put("msSuperMemberGradeDef", msSuperMemberGradeDef);
		return InParamMap;
	}

	/**
	 * Evaluates a service promotion rule.
	 * 
	 * @param ruleId
	 * @param InParamMap
	 * @param curServiceList
	 * @return
	 */
	public static boolean executeServicePromotionRule(String ruleId, Map<String, Object> InParamMap,
			List<MsCardTypeDef> curServiceList) {
		// Any exception, from the flag step or from evaluation, is logged with the rule id and
		// turns into false.
		boolean executeFlag = false;
		try {
			// Runs before evaluation so that the "_AllServices" key is in the map when the
			// expression reads it.
			executeAllServices(InParamMap, ruleId, curServiceList);

			executeFlag = GoodsPromotionBaseService.ExprExecute(ruleId, InParamMap);

		} catch (Exception e) {
			LOG.error("\u4fc3\u9500\u89c4\u5219\u6267\u884c\u5931\u8d25rule_id=" + ruleId + " \r\n" + e.getMessage());
		}
		return executeFlag;
	}

	/**
	 * Sets the all-services flag if the rule refers to it.
	 * 
	 * @param InParamMap
	 * @param ruleId
	 * @param curServiceList
	 * @throws SQLException
	 */
	public static void executeAllServices(Map<String, Object> InParamMap, String ruleId, List<MsCardTypeDef> curServiceList)
			throws SQLException {
		String allServiceFlag = "";
		// Rule text comes from the global cache first. On a miss it is read through
		// GoodsPromotionBaseService and cached, but a null result is not cached, so a rule with no
		// text is fetched again on every call.
		String ruleContext = Global.getExpRule(ruleId);
		if (null == ruleContext) {
			ruleContext = GoodsPromotionBaseService.getExprContent(ruleId);
			if (null != ruleContext) {
				Global.putExpRule(ruleId, ruleContext);
			}
		}
		// With no rule text or no service list, the map is left untouched.
		if (null == ruleContext || ruleContext.isEmpty()) {
			return;
		}
		if (null == curServiceList) {
			return;
		}
		String tempRuleContext = ruleContext;
		// A plain substring test on the rule text: any occurrence of "_AllServices" sets the value
		// "AllSERVICES". Otherwise the key is set to empty text, replacing any earlier value.
		if (tempRuleContext.contains("_AllServices")) {
			allServiceFlag = "AllSERVICES";
		}
		InParamMap.put("_AllServices", allServiceFlag);
	}

	/**
	 * Builds the parameter map for evaluating goods promotion rules.
	 * 
	 * @param memberId
	 * @return
	 * @throws SQLException 
	 */
	public static Map<String, Object> bulidPromotionRuleParam(String memberId, GoodsSalesItemPojo goodsItem, String superMemberId,  Map<String, GoodsBase> goodsBaseMap)
			throws SQLException {
		// Delegates with isDeductionTicket false, so the full map is built.
		return bulidPromotionRuleParam(memberId, goodsItem, superMemberId, goodsBaseMap, false);
	}
	
	/**
	 * Builds the parameter map for evaluating goods promotion rules.
	 * For deduction tickets only the ticket parameters are filled in.
	 * 
	 * @param memberId
	 * @return
	 * @throws SQLException 
	 */
	public static Map<String, Object> bulidPromotionRuleParam(String memberId, GoodsSalesItemPojo goodsItem, String superMemberId,  Map<String, GoodsBase> goodsBaseMap, boolean isDeductionTicket)
			throws SQLException {
		// Every variable starts as empty text, zero or "false", so each key in the returned map is
		// present even when no goods item or member is given. superMemberId is the only value
		// passed through as given, possibly null.
		String goodsCode = "";
		String goodsName = "";
		String kindCode = "";
		String brandCode = "";
		String goodsBarCode = "";
		String allGoodsFlag = "";
		String publishDate = "";
		String goodsSeason = "";
		String goodsModalId = "";
		String goodsProductCode = "";
		String dayOfWeek = Global.getWeek();
		String dayOfMonth = Global.getDay();
		String goodsId = "";
		String goodsTagList = "";
		String style = "";
		String colorId = "";
		String size = "";
		// Stays at zero when the item has no sales price.
		BigDecimal goodsPrice = BigDecimal.ZERO;
		String prmDisType = "";
		String prmGoodsCode = "";
		String prmGoodsBarcode = "";
		String prmGoodsKindCode = "";
		String prmGoodsBrandCode = "";
		
		String brandNewCustFlag = "";
		String cardType = "";
		String memberType = "";
		Boolean birthday = false;
		String isBabyDay = "false";
		String isBabyWeek = "false";
		String isBabyMonth = "false";
		String sBabyBirth = "";
		String msSuperMemberGradeDef = "";
		String memberBirthdayThisMonth = "false";

		String isTicketFlag = "";
		String shopCodes = "";
		String ticketNo = "";
		
		String useTicketNo = "";

		Map<String, Object> InParamMap = new HashMap<>();
		// useTicketNo and isDeductionTicket are the first two keys and, for a deduction ticket,
		// the only ones. isDeductionTicket is stored as a Boolean, which excutePromotionRule
		// checks when a rule refers to a variable the map lacks.
		if (null != goodsItem && !StringUtils.isNullOrEmpty(goodsItem.getUseTicketNo())) {
			useTicketNo = goodsItem.getUseTicketNo();
		}
		InParamMap.put("useTicketNo", useTicketNo);
		InParamMap.put("isDeductionTicket", isDeductionTicket);
		if (isDeductionTicket) {
			return InParamMap;
		}
		
		// Goods fields come from the item when it already has them, and otherwise from the
		// GoodsBase found in goodsBaseMap under the item's goods id. Looked-up values are written
		// back onto the item, so a later build for the same item skips the lookups. With an empty
		// map, as judgeRules passes, only values already on the item are used.
		if (null != goodsItem && !StringUtils.isNullOrEmpty(goodsItem.getGoodsId())) {
			goodsId = goodsItem.getGoodsId();
			// Publish date, season, modal id and product code come only from the GoodsBase entry,
			// never from the item.
			GoodsBase goodsInfo = goodsBaseMap.get(goodsItem.getGoodsId());
			if (null != goodsInfo) {
				publishDate = goodsInfo.getPublishDate();
				goodsSeason = goodsInfo.getSeason();
				goodsModalId = goodsInfo.getModalId();
				goodsProductCode = goodsInfo.getExField2();
			}

			// brand code
			if (StringUtils.isNullOrEmpty(goodsItem.getBrandCode())) {
				if (null != goodsInfo) {
					// Brand and kind codes need a second lookup from the id on GoodsBase. If that
					// lookup finds nothing, the code stays empty and the item is not changed.
					GoodsBrand brandInfo = GoodsBrandService.get(goodsInfo.getBrandId());
					if (null != brandInfo) {
						brandCode = brandInfo.getCode();
						goodsItem.setBrandCode(brandCode);
					}
				}
			} else {
				brandCode = goodsItem.getBrandCode();
			}
			// kind code
			if (StringUtils.isNullOrEmpty(goodsItem.getKindCode())) {
				if (null != goodsInfo) {
					GoodsKind kindInfo = GoodsKindService.get(goodsInfo.getKindId());
					if (null != kindInfo) {
						kindCode = kindInfo.getCode();
						goodsItem.setKindCode(kindCode);
					}
				}
			} else {
				kindCode = goodsItem.getKindCode();
			}
			// goods code
			if (StringUtils.isNullOrEmpty(goodsItem.getGoodsCode())) {
				if (null != goodsInfo) {
					goodsCode = goodsInfo.getCode();
					goodsItem.setGoodsCode(goodsCode);
				}
			} else {
				goodsCode = goodsItem.getGoodsCode();
			}
			// goods name
			if (StringUtils.isNullOrEmpty(goodsItem.getGoodsName())) {
				if (null != goodsInfo) {
					goodsName = goodsInfo.getName();
					goodsItem.setGoodsName(goodsName);
				}
			} else {
				goodsName = goodsItem.getGoodsName();
			}
			// sales price converted from the stored money scale
			 if (null != goodsItem.getSalesPrice()) {
            	// The stored price is divided by the money scale and rounded half up to 2 places.
            	// For example, 1999 with a scale of 100 gives 19.99.
            	goodsPrice = new BigDecimal(goodsItem.getSalesPrice()
            			.longValue()).divide(new BigDecimal(Global.getMoneyScale())).setScale(2, BigDecimal.ROUND_HALF_UP);
            }

			// bar code
			if (StringUtils.isNullOrEmpty(goodsItem.getBarCode())) {
				if (null != goodsInfo) {
					goodsBarCode = goodsInfo.getBarCode();
					goodsItem.setBarCode(goodsInfo.getBarCode());
				}
			} else {
				goodsBarCode = goodsItem.getBarCode();
			}
			
			// Unlike the fields above, the promotion fields start from the item's value, which may
			// be null. They fall back to GoodsBase only when that value is null or empty; with no
			// GoodsBase entry, a null value goes into the map as is.
			prmDisType = goodsItem.getPrmDisType();
			if (StringUtils.isNullOrEmpty(goodsItem.getPrmDisType())) {
				if (null != goodsInfo) {
					prmDisType = goodsInfo.getPrmDisType();
					goodsItem.setPrmDisType(prmDisType);
				}
			}
			
			prmGoodsCode = goodsItem.getPrmGoodsCode();
			if (StringUtils.isNullOrEmpty(prmGoodsCode)) {
				if (null != goodsInfo) {
					prmGoodsCode = goodsInfo.getPrmGoodsCode();
					goodsItem.setPrmGoodsCode(prmGoodsCode);
				}
			}
			prmGoodsBarcode = goodsItem.getPrmGoodsBarcode();
			if (StringUtils.isNullOrEmpty(prmGoodsBarcode)) {
				if (null != goodsInfo) {
					prmGoodsBarcode = goodsInfo.getPrmGoodsBarcode();
					goodsItem.setPrmGoodsBarcode(prmGoodsBarcode);
				}
			}
			prmGoodsKindCode = goodsItem.getPrmGoodsKindCode();
			if (StringUtils.isNullOrEmpty(prmGoodsKindCode)) {
				if (null != goodsInfo) {
					prmGoodsKindCode = goodsInfo.getPrmGoodsKindCode();
					goodsItem.setPrmGoodsKindCode(prmGoodsKindCode);
				}
			}
			prmGoodsBrandCode = goodsItem.getPrmGoodsBrandCode();
			if (StringUtils.isNullOrEmpty(goodsItem.getPrmGoodsBrandCode())) {
				if (null != goodsInfo) {
					prmGoodsBrandCode = goodsInfo.getPrmGoodsBrandCode();
					goodsItem.setPrmGoodsBrandCode(prmGoodsBrandCode);
				}
			}

		}

		
		
		// Member values need a non-empty id and a member found by MsMemberUtils.queryMsMemberBaBy;
		// otherwise they keep their defaults.
		if (!StringUtils.isNullOrEmpty(memberId)) {
			MsMemberDef curMember = MsMemberUtils.queryMsMemberBaBy(memberId, true);
			if (curMember != null) {
				if (null != curMember.getBirthday()) {
					// member's birthday falls in the current month
					SimpleDateFormat format = new SimpleDateFormat("MM");
					// Both dates are formatted as two-digit month numbers and compared as text, so
					// only the month counts, not the day or the year.
					String memberBirthday = format.format(curMember.getBirthday().getTime());
					String month = format.format(System.currentTimeMillis());
					if(memberBirthday.equals(month)) {
						memberBirthdayThisMonth = "true";
					}
				}
				birthday = curMember.isMemberBirthDay();
				cardType = curMember.getLevelId();
				memberType = curMember.getTypeId();
				
				
				List<MsMemberBaby> babyList = curMember.getBabylist();
				// Same rule as in buildServicePromRuleParam: a flag is "true" if any baby has it,
				// and the birthday text comes from the first baby only.
				for(int i = 0; i< babyList.size(); i++){
					MsMemberBaby baby = babyList.get(i);
					if(i == 0 && !StringUtils.isNullOrEmpty(baby.getBabyBirth()) &&  baby.getBabyBirth().length() > 5){
						sBabyBirth = baby.getBabyBirth().substring(5,10);
					}
					if(baby.isDay()){
						isBabyDay = "true";
					}
					if(baby.isMonth()){
						isBabyMonth = "true";
					}
					if(baby.isWeek()){
						isBabyWeek = "true";
					}
				}
				msSuperMemberGradeDef = curMember.getExField12();
			}
		}
		
		
	

		// ticketNo is the item's ticket id, kept separate from the useTicketNo set at the start.
		if (null != goodsItem && !StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
			ticketNo = goodsItem.getTicketId();
		}
		
		// goods tags, only when enabled in the POS properties
		if(Global.getPosProperties("goodsTAG_Exprfactor", "false").equals("true") && null != goodsItem && !StringUtils.isNullOrEmpty(goodsItem.getGoodsId())){
			// Tags fetched by goods id are stored on the item so that later builds reuse them.
			if(StringUtils.isNullOrEmpty(goodsItem.getGoodsTagList())){
				goodsTagList = GoodsBaseUtils.getGoodsTagListByGoodsId(goodsItem.getGoodsId());
				goodsItem.setGoodsTagList(goodsTagList);
			}else{
				goodsTagList = goodsItem.getGoodsTagList();
			}
		}
		

		// shop of the current user
		User currentUser = (User) Global.getContext("currentUser");
		// The shop code is the office id of the "currentUser" context object; with no user it
		// stays empty.
		if (null != currentUser) {
			shopCodes = currentUser.getOfficeId();
		}
		
		// Style, color and size are copied without defaults, so they may be null in the map.
		if(goodsItem!=null){
			style =goodsItem.getStyle();
			colorId = goodsItem.getColorId();
			size = goodsItem.getSize();
		}
		
		
		// These keys are the variable names that rule expressions use, so renaming one changes
		// which rules can see the value. "_AllGoods" and "_BrandNewCust" start empty and are set
		// per rule later, in excutePromotionRule.
		InParamMap.put("publishDate", publishDate);
		InParamMap.put("goodsSeason", goodsSeason);
		InParamMap.put("goodsModalId", goodsModalId);
		InParamMap.put("isTicketFlag", isTicketFlag);
		InParamMap.put("goodsCode", goodsCode);
		InParamMap.put("goodsKind", kindCode);
		InParamMap.put("goodsName", goodsName);
		InParamMap.put("goodsBrand", brandCode);
		InParamMap.put("goodsBarCode", goodsBarCode);
		InParamMap.put("goodsId", goodsId);
		// goodsPrice is stored as a BigDecimal, while the other goods values are text.
		InParamMap.put("goodsPrice", goodsPrice);
		InParamMap.put("prmDisType", prmDisType);
		InParamMap.put("prmGoodsCode", prmGoodsCode);
		InParamMap.put("prmGoodsBarcode", prmGoodsBarcode);
		InParamMap.put("prmGoodsKindCode", prmGoodsKindCode);
		InParamMap.put("prmGoodsBrandCode", prmGoodsBrandCode);
		InParamMap.put("cardType", cardType);
		InParamMap.put("memberType", memberType);
		InParamMap.put("birthday", String.valueOf(birthday));
		InParamMap.put("isbabyday", isBabyDay);
		InParamMap.put("isbabyweek", isBabyWeek);
		InParamMap.put("isbabymonth", isBabyMonth);
		InParamMap.put("_AllGoods", allGoodsFlag);
		InParamMap.put("_BrandNewCust", brandNewCustFlag);
		InParamMap.put("goodsTagList", goodsTagList);
		InParamMap.put("goodsProductCode", goodsProductCode);
		InParamMap.put("dayOfWeek", dayOfWeek);
		InParamMap.put("dayOfMonth", dayOfMonth);
		InParamMap.put("shopCodes", shopCodes);
		InParamMap.put("ticketNo", ticketNo);
		InParamMap.put("babybirthday", sBabyBirth);
		
		InParamMap.put("style",style);
		InParamMap.put("colorId",colorId);
		InParamMap.put("size", size);
		InParamMap.put("msSuperMemberGradeDef", msSuperMemberGradeDef);
		InParamMap.put("superMemberId", superMemberId);
		InParamMap.put("memberBirthdayThisMonth", memberBirthdayThisMonth);
		return InParamMap;
	}

	/**
	 * Evaluates a goods promotion rule against the current sales.
	 * 
	 * @param ruleId
	 * @param InParamMap
	 * @param curSalesList
	 * @return
	 */
	public static boolean excutePromotionRule(String ruleId, Map<String, Object> InParamMap,
			List<GoodsSalesItemPojo> curSalesList, String memberId) {
		// Any failure returns false, so a broken rule behaves like one that does not match.
		boolean flag = false;

		try {

			// With a null sale list, the flag and function steps are skipped and the map is
			// evaluated as built.
			if (null != curSalesList) {
				// The flags and function values must be in the map before ExprExecute, since the
				// expression reads them as variables. These steps write into the caller's map, so
				// its contents change with each rule evaluated.
				PromotionUtils.executeAllGoods(InParamMap, ruleId, curSalesList);
				PromotionUtils.executeBrandNewCustFun(InParamMap, ruleId, curSalesList, memberId);

				// Each function name the rule uses, for example "$FCalKindZJ_01", becomes a map
				// key holding the total that executeFun computes over the sale list.
				Map<String, String> funMap = GoodsPromotionBaseService.GetFunction(ruleId);
				if (null != funMap && funMap.size() > 0) {
					for (String key : funMap.keySet()) {
						InParamMap.put(key, PromotionUtils.executeFun(curSalesList, key));
					}
				}

			}

			flag = GoodsPromotionBaseService.ExprExecute(ruleId, InParamMap);

		} catch (MissingPropertyException e) {
			// deduction tickets evaluate with a reduced parameter map, so missing properties are expected
			if (InParamMap.containsKey("isDeductionTicket") && Boolean.TRUE.equals(InParamMap.get("isDeductionTicket"))) {
				LOG.info("\u62b5\u6263\u5238\u81ea\u52a8\u8d60\u5238\uff0c{}, InParamMap:{}\uff0c\u4fe1\u606f\uff1a{}", ruleId, InParamMap, e.getMessage());
			} else {
				LOG.error("\u4fc3\u9500\u89c4\u5219\u6267\u884c\u5931\u8d25rule_id=" + ruleId + " \r\n", e);
			}
		} catch (Exception e) {
			// Every other exception is logged at error level with its stack trace, and the method
			// still returns false.
			LOG.error("\u4fc3\u9500\u89c4\u5219\u6267\u884c\u5931\u8d25rule_id=" + ruleId + " \r\n", e);
		}
		return flag;
	}

	/**
	 * Sets the all-goods flag if the rule refers to it.
	 * 
	 * @param InParamMap
	 * @param ruleId
	 * @param curSalesList
	 * @throws SQLException
	 */
	public static void executeAllGoods(Map<String, Object> InParamMap, String ruleId,
			List<GoodsSalesItemPojo> curSalesList) throws SQLException {
		// Same pattern as executeAllServices: "_AllGoods" becomes "ALLGOODS" when the rule text
		// contains that word, and empty text otherwise. With no rule text or no sale list, the map
		// keeps the value it was built with.
		String allGoodsFlag = "";
		String ruleContext = Global.getExpRule(ruleId);
		if (null == ruleContext) {
			ruleContext = GoodsPromotionBaseService.getExprContent(ruleId);
			if (null != ruleContext) {
				Global.putExpRule(ruleId, ruleContext);
			}
		}
		if (null == ruleContext || ruleContext.isEmpty()) {
			return;
		}
		if (null == curSalesList) {
			return;
		}
		String tempRuleContext = ruleContext;
		if (tempRuleContext.contains("_AllGoods")) {
			allGoodsFlag = "ALLGOODS";
		}
		InParamMap.put("_AllGoods", allGoodsFlag);
	}

	
	/**
	 * Copies each sale detail into a new GoodsSalesItemPojo and runs the brand-new-customer check
	 * on the copies. Brand codes set during the check land on the copies, so the original details
	 * are not updated.
	 */
	public static void executeBrandNewCustFunD(Map<String, Object> InParamMap, String ruleId,
			List<GoodsSalesDetail> curSalesList, String memberId) throws SQLException {
		
		List<GoodsSalesItemPojo> pojoList = curSalesList.stream().map(item -> {
			GoodsSalesItemPojo goodsItem = new GoodsSalesItemPojo();
			goodsItem.setGoodsId(item.getGoodsId());
			goodsItem.setSalesPrice(item.getSalesPrice());
			goodsItem.setDealPrice(item.getDealPrice());
			// The sales number passes through its text, and Integer.valueOf accepts only integer
			// text; a value whose text holds a decimal point raises NumberFormatException.
			goodsItem.setSalesNumber(Integer.valueOf(item.getSalesNumber().toString()));
			goodsItem.setBrandCode(item.getBrandCode());
			goodsItem.setKindCode(item.getKindCode());

			goodsItem.setMainWay(item.getMainWay());
			goodsItem.setGoodsName(item.getGoodsName());
			goodsItem.setGoodsCode(item.getGoodsCode());
			goodsItem.setBrandId(item.getBrandId());
			goodsItem.setKindId(item.getKindId());
			goodsItem.setSecurityCodeFlag(item.getSecurityCodeFlag());
			goodsItem.setUseSrmFlag(item.getUseSrmFlag());
			goodsItem.setStyle(item.getStyle());
			
			goodsItem.setPrmDisType(item.getPrmDisType());
			goodsItem.setPrmGoodsBarcode(item.getPrmGoodsBarcode());
			goodsItem.setPrmGoodsCode(item.getPrmGoodsCode());
			goodsItem.setPrmGoodsKindCode(item.getPrmGoodsKindCode());
			goodsItem.setPrmGoodsBrandCode(item.getPrmGoodsBrandCode());
			
			return goodsItem;
		}).collect(Collectors.toList());
		
		executeBrandNewCustFun(InParamMap, ruleId, pojoList, memberId);
	}
	
	

	/**
	 * Sets the brand-new-customer flag when the member buys the rule's brands for the first time.
	 * Results are cached in the "BrandNewCust" context.
	 * 
	 * @param InParamMap
	 * @param ruleId
	 * @param curSalesList
	 * @throws SQLException
	 */
	public static void executeBrandNewCustFun(Map<String, Object> InParamMap, String ruleId,
			List<GoodsSalesItemPojo> curSalesList, String memberId) throws SQLException {
		// Without a member there is no purchase history to check, so the map keeps its
		// "_BrandNewCust" value.
		if (null == memberId) {
			return;
		}

		String ruleContext = Global.getExpRule(ruleId);
		if (null == ruleContext) {
			ruleContext = GoodsPromotionBaseService.getExprContent(ruleId);
			if (null != ruleContext) {
				Global.putExpRule(ruleId, ruleContext);
			}
		}
		if (null == ruleContext || ruleContext.isEmpty()) {
			return;
		}
		if (null == curSalesList) {
			return;
		}
		String tempRuleContext = ruleContext;
		// Rules that do not mention "_BrandNewCust" return here, before any cache or database
		// work.
		if (!tempRuleContext.contains("_BrandNewCust")) {
			return;
		}
		String brandNewCustFlag = "";
		String funkey = null;
		String funValue = null;

		// take the brand list from the first goodsBrand.in(...) condition
		String[] array = tempRuleContext.split("&&");
		// The rule text is split on "&&", and the first part holding "goodsBrand.in(" gives the
		// brand list: the text after that opening bracket up to the next ")". A part with
		// "goodsBrand." but no "in(" is skipped.
		for (String fun : array) {
			if (fun.contains("goodsBrand.")) {
				String goodsBrandStr = null;
				String goodsBrandKey = "goodsBrand.in(";
				int startPos = fun.indexOf(goodsBrandKey);
				if (startPos >= 0) {
					String funContext = fun.substring(startPos + goodsBrandKey.length());
					int endPos = funContext.indexOf(")");
					goodsBrandStr = funContext.substring(0, endPos);
					funkey = "_BrandNewCust";
					funValue = goodsBrandStr;
					break;
				}

			}
		}

		// When no brand list is found, the flag is set to empty text.
		if (funValue == null || funkey == null) {
			InParamMap.put("_BrandNewCust", brandNewCustFlag);
			return;
		}
		if (null != curSalesList) {
			Map<String, String> newCustContexMap = null;
			// A cached result is used only when the member in the "MEMBERINFO" context has the
			// same id as memberId. A stored "PPXK" for this rule gives "PPXK", any other stored
			// value gives empty text, and the method returns without touching the sales.
			MsMemberDef curMember = (MsMemberDef) Global.getContext("MEMBERINFO", null);
			if (curMember != null && curMember.getId().equals(memberId)) {
				newCustContexMap = (Map<String, String>) Global.getContext("BrandNewCust", null);
				if (null != newCustContexMap && !newCustContexMap.isEmpty()) {
					String flag = newCustContexMap.get(ruleId);
					if (!StringUtils.isNullOrEmpty(flag)) {
						if ("PPXK".equals(flag)) {
							InParamMap.put("_BrandNewCust", "PPXK");
						} else {
							InParamMap.put("_BrandNewCust", brandNewCustFlag);
						}
						return;
					}
				}
			}
			// If the cache map was loaded but held no result for this rule, it is kept, so its
			// brand entries for this member are reused below.
			if (newCustContexMap == null) {
				newCustContexMap = new HashMap<String, String>();
			}
			if (funkey.equals("_BrandNewCust")) {
				// The context entry is cleared before the check and stored again once a result is
				// known, so it is empty while the loop runs.
				Global.putContex("BrandNewCust", null);
				boolean isFistFlag = false;

				for (int i = 0; i < curSalesList.size(); i++) {
					// Each item's brand code is refreshed from GoodsBase and GoodsBrand, replacing
					// whatever code the item had.
					GoodsBase goodsInfo = GoodsBaseUtils.get(curSalesList.get(i).getGoodsId());
					if (null != goodsInfo) {
						GoodsBrand brandInfo = GoodsBrandService.get(goodsInfo.getBrandId());
						if (null != brandInfo) {
							curSalesList.get(i).setBrandCode(brandInfo.getCode());
						}
					}
					String brandCode = curSalesList.get(i).getBrandCode();
					// Drops two characters from each end of the captured brand list before the
					// comma check; a captured text of 12 characters keeps characters 2 to 9.
					String brandCodeStr = funValue.substring(2, funValue.length() - 2);
					// Only items with a known brand id whose code is in the rule's list take part;
					// other items neither pass nor fail the check.
					if (null != goodsInfo && null != goodsInfo.getBrandId() && null != brandCode
							&& PromotionUtils.isContains(brandCodeStr, brandCode)) {

						// Per-brand answers are cached as "TRUE" or "FALSE" under "mbr_brand_"
						// plus the member id and brand id. Each brand is therefore queried through
						// MsMemberUtils at most once per cache map.
						String key = "mbr_brand_" + memberId + "_" + goodsInfo.getBrandId();
						boolean isBrandFistBuySales = false;
						if (newCustContexMap.containsKey(key)) {
							String v = newCustContexMap.get(key);
							if ("TRUE".equals(v)) {
								isBrandFistBuySales = true;
							} else {
								isBrandFistBuySales = false;
							}
						} else {

							isBrandFistBuySales = MsMemberUtils.isBrandFistBuySales(memberId, goodsInfo.getBrandId());
							if (isBrandFistBuySales) {
								newCustContexMap.put(key, "TRUE");
							} else {
								newCustContexMap.put(key, "FALSE");
							}
						}

						// The first listed brand the member has bought before ends the loop with a
						// false result. The flag is true only when at least one item matched and
						// every matched brand was a first purchase.
						if (!isBrandFistBuySales) {
							isFistFlag = false;
							break;
						} else {
							isFistFlag = true;
						}

					}
				}

				// The result is stored under the rule id as "PPXK" or "FALSE" and the map is put
				// back in context, where the cache check above finds it on the next call for this
				// member.
				if (isFistFlag) {
					newCustContexMap.put(ruleId, "PPXK");
					Global.putContex("BrandNewCust", newCustContexMap);
					InParamMap.put("_BrandNewCust", "PPXK");
					return;
				} else {
					InParamMap.put("_BrandNewCust", brandNewCustFlag);
					newCustContexMap.put(ruleId, "FALSE");
					Global.putContex("BrandNewCust", newCustContexMap);
					return;
				}
			} else {
				return;
			}
		} else {
			InParamMap.put("_BrandNewCust", brandNewCustFlag);
			return;
		}
	}

	/**
	 * Evaluates a rule function such as $FCalKindZJ_xxx over the sales whose
	 * kind or brand code starts with the given prefix.
	 * 
	 * @param curSalesList
	 * @param funName
	 * @return
	 * @throws SQLException
	 */
	public static BigDecimal executeFun(List<GoodsSalesItemPojo> curSalesList, String funName) throws SQLException {
		// The function name is split on "_": "$FCalKindZJ_01" gives the function "$FCalKindZJ" and
		// the prefix "01", and any further parts are ignored. A name with no "_", or a null list,
		// gives zero.
		String[] funArray = funName.split("_");
		BigDecimal ZJtotal = new BigDecimal("0");
		if (funArray.length >= 2 && null != curSalesList) {

			String param = funArray[1];
			if (funArray[0].equals("$FCalKindZJ")) {
				// Kind codes absent on an item are filled from GoodsBase and GoodsKind and stored
				// on the item, so later calls reuse them.
				for (int i = 0; i < curSalesList.size(); i++) {
					if (null == curSalesList.get(i).getKindCode() || curSalesList.get(i).getKindCode().isEmpty()) {
						GoodsBase goodsInfo = GoodsBaseUtils.get(curSalesList.get(i).getGoodsId());
						if (null != goodsInfo) {
							GoodsKind kindInfo = GoodsKindService.get(goodsInfo.getKindId());
							if (null != kindInfo) {
								curSalesList.get(i).setKindCode(kindInfo.getCode());
							}
						}
					}
					String kindCode = curSalesList.get(i).getKindCode();
					// This is a prefix match on the kind code. A code shorter than the prefix
					// does not match.
					if (null != kindCode && kindCode.startsWith(param)) {
						// Each matching item adds sales price times sales number in stored money
						// units, and the sum is divided by the money scale once. Prices 1999 and
						// 500 with numbers 2 and 1 give 4498, which with a scale of 100 becomes
						// 44.98. Each matched item is also marked as in the promotion.
						ZJtotal = ZJtotal.add(
								new BigDecimal(curSalesList.get(i).getSalesPrice().longValue()
										* curSalesList.get(i).getSalesNumber()));
						curSalesList.get(i).setInProFlag(true);
					}
				}
				ZJtotal = ZJtotal.divide(new BigDecimal(Global.getMoneyScale()));
			} else if (funArray[0].equals("$FCalKindYH")) {
				for (int i = 0; i < curSalesList.size(); i++) {
					if (null == curSalesList.get(i).getKindCode() || curSalesList.get(i).getKindCode().isEmpty()) {
						GoodsBase goodsInfo = GoodsBaseUtils.get(curSalesList.get(i).getGoodsId());
						if (null != goodsInfo) {
							GoodsKind kindInfo = GoodsKindService.get(goodsInfo.getKindId());
							if (null != kindInfo) {
								curSalesList.get(i).setKindCode(kindInfo.getCode());
							}
						}
					}
					String kindCode = curSalesList.get(i).getKindCode();
					if (null != kindCode && kindCode.startsWith(param)) {
						ZJtotal = ZJtotal.add(
								new BigDecimal(curSalesList.get(i).getSalesPrice().longValue()
										* curSalesList.get(i).getSalesNumber()));
						curSalesList.get(i).setInProFlag(true);
					}
				}
				ZJtotal = ZJtotal.divide(new BigDecimal(Global.getMoneyScale()));
			} else if (funArray[0].equals("$FCalNumKind")) {

				for (int i = 0; i < curSalesList.size(); i++) {
					if (null == curSalesList.get(i).getKindCode() || curSalesList.get(i).getKindCode().isEmpty()) {
						GoodsBase goodsInfo = GoodsBaseUtils.get(curSalesList.get(i).getGoodsId());
						if (null != goodsInfo) {
							GoodsKind kindInfo = GoodsKindService.get(goodsInfo.getKindId());
							if (null != kindInfo) {
								curSalesList.get(i).setKindCode(kindInfo.getCode());
							}
						}
					}
					String kindCode = curSalesList.get(i).getKindCode();
					if (null != kindCode && kindCode.startsWith(param)) {
						ZJtotal = ZJtotal.add(new BigDecimal(curSalesList.get(i).getSalesNumber()));
						curSalesList.get(i).setInProFlag(true);
					}
				}
			} else if (funArray[0].equals("$FCalBrandZJ")) {

				for (int i = 0; i < curSalesList.size(); i++) {
					if (null == curSalesList.get(i).getBrandCode() || curSalesList.get(i).getBrandCode().isEmpty()) {
						GoodsBase goodsInfo = GoodsBaseUtils.get(curSalesList.get(i).getGoodsId());
						if (null != goodsInfo) {
							GoodsBrand brandInfo = GoodsBrandService.get(goodsInfo.getBrandId());
							if (null != brandInfo) {
								curSalesList.get(i).setBrandCode(brandInfo.getCode());
							}
						}
					}
					String brandCode = curSalesList.get(i).getBrandCode();
					if (null != brandCode && brandCode.startsWith(param)) {
						ZJtotal = ZJtotal.add(
								new BigDecimal(curSalesList.get(i).getSalesPrice().longValue()
										* curSalesList.get(i).getSalesNumber()));
						curSalesList.get(i).setInProFlag(true);
					}
				}
				ZJtotal = ZJtotal.divide(new BigDecimal(Global.getMoneyScale()));
			} else if (funArray[0].equals("$FCalBrandYH")) {

				for (int i = 0; i < curSalesList.size(); i++) {
					if (null == curSalesList.get(i).getBrandCode() || curSalesList.get(i).getBrandCode().isEmpty()) {
						GoodsBase goodsInfo = GoodsBaseUtils.get(curSalesList.get(i).getGoodsId());
						if (null != goodsInfo) {
							GoodsBrand brandInfo = GoodsBrandService.get(goodsInfo.getBrandId());
							if (null != brandInfo) {
								curSalesList.get(i).setBrandCode(brandInfo.getCode());
							}
						}
					}
					String getBrandCode = curSalesList.get(i).getBrandCode();
					if (null != getBrandCode && getBrandCode.startsWith(param)) {
						ZJtotal = ZJtotal.add(
								new BigDecimal(curSalesList.get(i).getSalesPrice().longValue()
										* curSalesList.get(i).getSalesNumber()));
						curSalesList.get(i).setInProFlag(true);
					}
				}
				ZJtotal = ZJtotal.divide(new BigDecimal(Global.getMoneyScale()));
			} else if (funArray[0].equals("$FCalNumBrand")) {

				for (int i = 0; i < curSalesList.size(); i++) {
					if (null == curSalesList.get(i).getBrandCode() || curSalesList.get(i).getBrandCode().isEmpty()) {
						GoodsBase goodsInfo = GoodsBaseUtils.get(curSalesList.get(i).getGoodsId());
						if (null != goodsInfo) {
							GoodsBrand brandInfo = GoodsBrandService.get(goodsInfo.getBrandId());
							if (null != brandInfo) {
								curSalesList.get(i).setBrandCode(brandInfo.getCode());
							}
						}
					}
					String getBrandCode = curSalesList.get(i).getBrandCode();
					if (null != getBrandCode && getBrandCode.startsWith(param)) {
						ZJtotal = ZJtotal.add(new BigDecimal(curSalesList.get(i).getSalesNumber()));
						curSalesList.get(i).setInProFlag(true);
					}
				}
			}

			// A name with an unknown function part still passes the length check and returns zero
			// after this log line.
			LOG.debug("\u6267\u884c\uff1a" + funArray[0] + " \u53c2\u6570\uff1a" + param + "," + ZJtotal);
			return ZJtotal;
		}
		return ZJtotal;
	}

	/**
	 * Looks up the department specific price info of a goods item in the local database.
	 */
	public static GoodsBase queryMemberPriceByGoodsId(String departId, String goodsId) throws SQLException {
		Connection myH2conn = null;
		GoodsBase GoodsBaseInfo = null;
		try {

			// Runs the named query "GoodsDeptInfoSpecialByGoodsId.query" on the local H2 database
			// with the department id and goods id as its two parameters. A query error is logged
			// and rethrown. The connection is closed in finally, and a failure while closing is
			// only logged.
			myH2conn = DataBaseHelper.getLocalH2DBConn();
			GoodsBaseInfo = DataBaseHelper.queryOne(myH2conn, GoodsBase.class,
					"GoodsDeptInfoSpecialByGoodsId.query", new Object[]{departId, goodsId});
			return GoodsBaseInfo;
		} catch (SQLException e) {
			LOG.error("\u67e5\u8be2\u5546\u54c1\u4fe1\u606f\u5931\u8d25\uff1a", e);
			throw e;
		} finally {
			try {
				DbUtils.close(myH2conn);
			} catch (SQLException e) {
				LOG.error("\u5173\u95ed\u6570\u636e\u5e93\u8fde\u63a5\u5931\u8d25\uff1a", e);
			}
		}
	}

	public static void main(String[] args) {
		// Prints "bc", the characters at indexes 1 and 2.
		System.out.println("abcd".substring(1, 3));
	}
}
