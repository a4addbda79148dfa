/*
 * Decides whether goods must have their bottom codes checked, and writes the result (security
 * flag, SRM flag, check flag, regular expression, special code, verify mode) onto sale lines,
 * deposit and exchange lines, catalog goods, promotion items, batch requests and JSON entries.
 * Most overloads follow the same decision: when Global.checkGoodsBottomCodeFlag accepts the goods,
 * it becomes flag "2" with useSrmFlag "1", and its fields come from the goods'
 * PrmRuleDispatchContent and then from the brand merchant's "bottom_code_validity" config.
 * Otherwise, for goods that GoodsBaseUtils.yiLiBrandChecked accepts, the POS-wide verify mode and
 * the system special code are used. Arguments are changed in place. Lookups go through Global.
 * setSecurityList copies fields that setBottomCodeByDetail(List<GoodsBase>) fills, so it should be
 * called after that method.
 */
package com.belbelio.pos.goods.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.Global;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.pos.deposit.GoodsSalesDepositDetail;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.goods.GoodsBaseUtils;
import com.belbelio.pos.goods.GoodsSales;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.goods.GoodsSalesDetailExtend;
import com.belbelio.pos.goods.entity.BottomCodeValidityConfig;
import com.belbelio.pos.goods.entity.GoodsExchangeDetail;
import com.belbelio.pos.goods.entity.GoodsSalesExchangeDetail;
import com.belbelio.pos.goods.entity.PrmRuleDispatchContent;
import com.belbelio.pos.goods.enums.BottomCodeVerifyModeEnum;
import com.belbelio.pos.goods.pojo.BottomCodeBatchGoodsRequest;
import com.belbelio.pos.promotion.GoodsSalesItemPojo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.h2.util.StringUtils;

public class GoodsBottomCodeUtils {


	/**
	 * 校验方式,获取配置
	 */
	public static String getVerifyModeString() {
		// Falls back to NOCHECK when arm-pos.properties has no bottom.code.verify.mode entry.
		String checkFlag = Global.getPosConfigEnv("arm-pos.properties", "bottom.code.verify.mode", BottomCodeVerifyModeEnum.NOCHECK.name());
		// A configured value of NO is treated as NOCHECK, so callers only need to compare against
		// NOCHECK.
		if (BottomCodeVerifyModeEnum.NO.name().equals(checkFlag)) {
			checkFlag = BottomCodeVerifyModeEnum.NOCHECK.name();
		}
		return checkFlag;
	}

	/**
	 * 获取配置的特殊底码
	 */
	public static String getSpecialBottomCode() {
		// Returns an empty string when the system parameter is not set.
		return Global.getSystemParam("bottom.code.special", "");
	}

	/**
	 * Sale-line overload. The global flag check receives the line's current securityCodeFlag, so a
	 * line can arrive already marked and the result of the check decides which branch runs.
	 */
	public static void setBottomCodeByDetail(GoodsSalesDetail detail) {
		boolean goodsCheckFlag = Global.checkGoodsBottomCodeFlag(detail.getGoodsId(), detail.getSecurityCodeFlag());
		if (goodsCheckFlag) {
			detail.setSecurityCodeFlag("2");
			detail.setUseSrmFlag("1");
			PrmRuleDispatchContent dispatchContent = Global.getPrmRuleDispatchContentByGoodsId(detail.getGoodsId());
			// Without dispatch content the line keeps flag "2" and useSrmFlag "1", but no check
			// flag, regular expression, special code or verify mode is written.
			if (null != dispatchContent) {
				detail.setCheckBottomCode(dispatchContent.getCheckBottomCode());
				detail.setCheckRegularExpression(dispatchContent.getCheckRegularExpression());
				detail.setSpecialBottomCode(dispatchContent.getSpecialBottomCode());

				// The merchant validity config decides the final state. A missing config or an
				// empty value gives checkBottomCode "0" with verifyMode NOCHECK. A value of
				// NOCHECK gives "0" with verifyMode NOCHECK. Any other non-empty value gives "1"
				// with that value as verifyMode.
				BottomCodeValidityConfig validityConfig = Global.getBottomCodeValidityConfigByBrandMerchantId(dispatchContent.getBrandMerchantId(), "bottom_code_validity");
				if (null == validityConfig || StringUtils.isNullOrEmpty(validityConfig.getConfigValue())) {
					detail.setCheckBottomCode("0");
					detail.setVerifyMode(BottomCodeVerifyModeEnum.NOCHECK.name());
				} else {
					detail.setCheckBottomCode("1");
					detail.setVerifyMode(validityConfig.getConfigValue());
					if (BottomCodeVerifyModeEnum.NOCHECK.name().equals(validityConfig.getConfigValue())) {
						detail.setCheckBottomCode("0");
					}
				}
			}
		} else {
			//支持底码的精品类型(无溯源码底码
			boolean isYiLiBrand = GoodsBaseUtils.yiLiBrandChecked(detail.getGoodsId(), detail.getBrandId());
			// In this branch verifyMode is not written. checkBottomCode is only ever raised to
			// "1", so under NOCHECK the line keeps whatever check flag it already had.
			if (isYiLiBrand) {
				String verifyMode = getVerifyModeString();
				if (!BottomCodeVerifyModeEnum.NOCHECK.name().equals(verifyMode)) {
					detail.setCheckBottomCode("1");
				}
				detail.setSpecialBottomCode(getSpecialBottomCode());
			}
		}
	}

	/**
	 * Deposit-line overload with the same decision and field writes as the sale-line version.
	 */
	public static void setBottomCodeByDetail(GoodsSalesDepositDetail detail) {
		boolean goodsCheckFlag = Global.checkGoodsBottomCodeFlag(detail.getGoodsId(), detail.getSecurityCodeFlag());
		if (goodsCheckFlag) {
			detail.setSecurityCodeFlag("2");
			detail.setUseSrmFlag("1");
			PrmRuleDispatchContent dispatchContent = Global.getPrmRuleDispatchContentByGoodsId(detail.getGoodsId());
			if (null != dispatchContent) {
				detail.setCheckBottomCode(dispatchContent.getCheckBottomCode());
				detail.setSpecialBottomCode(dispatchContent.getSpecialBottomCode());
				detail.setCheckRegularExpression(dispatchContent.getCheckRegularExpression());

				BottomCodeValidityConfig validityConfig = Global.getBottomCodeValidityConfigByBrandMerchantId(dispatchContent.getBrandMerchantId(), "bottom_code_validity");
				if (null == validityConfig || StringUtils.isNullOrEmpty(validityConfig.getConfigValue())) {
					detail.setCheckBottomCode("0");
					detail.setVerifyMode(BottomCodeVerifyModeEnum.NOCHECK.name());
				} else {
					detail.setCheckBottomCode("1");
					detail.setVerifyMode(validityConfig.getConfigValue());
					if (BottomCodeVerifyModeEnum.NOCHECK.name().equals(validityConfig.getConfigValue())) {
						detail.setCheckBottomCode("0");
					}
				}
			}
		} else {//支持底码的精品类型(无溯源码底码
			boolean isYiLiBrand = GoodsBaseUtils.yiLiBrandChecked(detail.getGoodsId(), detail.getBrandId());
			if (isYiLiBrand) {
				String verifyMode = getVerifyModeString();
				if (!BottomCodeVerifyModeEnum.NOCHECK.name().equals(verifyMode)) {
					detail.setCheckBottomCode("1");
				}
				detail.setSpecialBottomCode(getSpecialBottomCode());
			}
		}
	}

	/**
	 * Exchange overload. The goods being checked is the new goods, so newGoodsId is used for the
	 * flag check, the dispatch lookup and the brand check.
	 */
	public static void setBottomCodeByDetail(GoodsSalesExchangeDetail detail) {
		boolean goodsCheckFlag = Global.checkGoodsBottomCodeFlag(detail.getNewGoodsId(), detail.getSecurityCodeFlag());
		if (goodsCheckFlag) {
			detail.setSecurityCodeFlag("2");
			detail.setUseSrmFlag("1");
			PrmRuleDispatchContent dispatchContent = Global.getPrmRuleDispatchContentByGoodsId(detail.getNewGoodsId());
			if (null != dispatchContent) {
				detail.setCheckBottomCode(dispatchContent.getCheckBottomCode());
				detail.setSpecialBottomCode(dispatchContent.getSpecialBottomCode());
				detail.setCheckRegularExpression(dispatchContent.getCheckRegularExpression());
				BottomCodeValidityConfig validityConfig = Global.getBottomCodeValidityConfigByBrandMerchantId(dispatchContent.getBrandMerchantId(), "bottom_code_validity");
				if (null == validityConfig || StringUtils.isNullOrEmpty(validityConfig.getConfigValue())) {
					detail.setCheckBottomCode("0");
					detail.setVerifyMode(BottomCodeVerifyModeEnum.NOCHECK.name());
				} else {
					detail.setCheckBottomCode("1");
					detail.setVerifyMode(validityConfig.getConfigValue());
					if (BottomCodeVerifyModeEnum.NOCHECK.name().equals(validityConfig.getConfigValue())) {
						detail.setCheckBottomCode("0");
					}
				}
			}
		} else {//支持底码的精品类型(无溯源码底码
			// The brand check combines the new goods id with the line's brandId.
			boolean isYiLiBrand = GoodsBaseUtils.yiLiBrandChecked(detail.getNewGoodsId(), detail.getBrandId());
			if (isYiLiBrand) {
				String verifyMode = getVerifyModeString();
				if (!BottomCodeVerifyModeEnum.NOCHECK.name().equals(verifyMode)) {
					detail.setCheckBottomCode("1");
				}
				detail.setSpecialBottomCode(getSpecialBottomCode());
			}
		}
	}

	/**
	 * Exchange-detail overload. Unlike the sales-exchange version, it keys everything on
	 * getGoodsId.
	 */
	public static void setBottomCodeByDetail(GoodsExchangeDetail detail) {
		boolean goodsCheckFlag = Global.checkGoodsBottomCodeFlag(detail.getGoodsId(), detail.getSecurityCodeFlag());
		if (goodsCheckFlag) {
			detail.setSecurityCodeFlag("2");
			detail.setUseSrmFlag("1");
			PrmRuleDispatchContent dispatchContent = Global.getPrmRuleDispatchContentByGoodsId(detail.getGoodsId());
			if (null != dispatchContent) {
				detail.setCheckBottomCode(dispatchContent.getCheckBottomCode());
				detail.setSpecialBottomCode(dispatchContent.getSpecialBottomCode());
				detail.setCheckRegularExpression(dispatchContent.getCheckRegularExpression());
				BottomCodeValidityConfig validityConfig = Global.getBottomCodeValidityConfigByBrandMerchantId(dispatchContent.getBrandMerchantId(), "bottom_code_validity");
				if (null == validityConfig || StringUtils.isNullOrEmpty(validityConfig.getConfigValue())) {
					detail.setCheckBottomCode("0");
					detail.setVerifyMode(BottomCodeVerifyModeEnum.NOCHECK.name());
				} else {
					detail.setCheckBottomCode("1");
					detail.setVerifyMode(validityConfig.getConfigValue());
					if (BottomCodeVerifyModeEnum.NOCHECK.name().equals(validityConfig.getConfigValue())) {
						detail.setCheckBottomCode("0");
					}
				}
			}
		} else {//支持底码的精品类型(无溯源码底码
			boolean isYiLiBrand = GoodsBaseUtils.yiLiBrandChecked(detail.getGoodsId(), detail.getBrandId());
			if (isYiLiBrand) {
				String verifyMode = getVerifyModeString();
				if (!BottomCodeVerifyModeEnum.NOCHECK.name().equals(verifyMode)) {
					detail.setCheckBottomCode("1");
				}
				detail.setSpecialBottomCode(getSpecialBottomCode());
			}
		}
	}

	/**
	 * Fills the per-unit security records of a sale line rather than the line itself, and collects
	 * them into allDetailExtendMap by goods id.
	 */
	public static void setBottomCodeByDetail(GoodsSalesDetail goodsItem, GoodsSales salesInfo,Map<String, List<GoodsSalesDetailExtend>> allDetailExtendMap) {
		// Lines that carry a ticket id are left untouched.
		if (!StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
			return;
		}
		boolean goodsCheckFlag = Global.checkGoodsBottomCodeFlag(goodsItem.getGoodsId(), goodsItem.getSecurityCodeFlag());
		if (goodsCheckFlag) {
			goodsItem.setSecurityCodeFlag("2");
			goodsItem.setUseSrmFlag("1");
		}
		// A line whose flag was already "1" also reaches this block. Because the global check did
		// not pass for it, it takes the brand branch below.
		if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())) {
			// Records are looked up by goods id in the sale's security map. Lines with the same
			// goods id therefore share, and rewrite, the same list.
			List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsItem.getGoodsId());
			// A missing or empty list means nothing is written and nothing is added to
			// allDetailExtendMap.
			if (CommonUtils.isNotEmptyForList(goodsSalesDetailExtendList)){
				if (goodsCheckFlag){
					PrmRuleDispatchContent dispatchContent = Global.getPrmRuleDispatchContentByGoodsId(goodsItem.getGoodsId());
					if (null != dispatchContent) {
						// The validity config is fetched once and applied to every record, using
						// the same missing/empty/NOCHECK/other rules as the single-line overloads.
						BottomCodeValidityConfig validityConfig = Global.getBottomCodeValidityConfigByBrandMerchantId(dispatchContent.getBrandMerchantId(), "bottom_code_validity");
						goodsSalesDetailExtendList.forEach(v ->{
							v.setCheckBottomCode(dispatchContent.getCheckBottomCode());
							v.setSpecialBottomCode(dispatchContent.getSpecialBottomCode());
							v.setCheckRegularExpression(dispatchContent.getCheckRegularExpression());
							if (null == validityConfig || StringUtils.isNullOrEmpty(validityConfig.getConfigValue())){
								v.setCheckBottomCode("0");
								v.setVerifyMode(BottomCodeVerifyModeEnum.NOCHECK.name());
							}else{
								v.setCheckBottomCode("1");
								v.setVerifyMode(validityConfig.getConfigValue());
								if (BottomCodeVerifyModeEnum.NOCHECK.name().equals(validityConfig.getConfigValue())){
									v.setCheckBottomCode("0");
								}
							}
						});
					}
				} else {//支持底码的精品类型(无溯源码底码
					boolean isYiLiBrand = GoodsBaseUtils.yiLiBrandChecked(goodsItem.getGoodsId(),goodsItem.getBrandId());
					if (isYiLiBrand){
						goodsSalesDetailExtendList.forEach(v ->{
							// The verify mode is read again for each record, so a change to the
							// property during the loop would affect only later records.
							String verifyMode = getVerifyModeString();
							if (!BottomCodeVerifyModeEnum.NOCHECK.name().equals(verifyMode)) {
								v.setCheckBottomCode("1");
							}
							v.setSpecialBottomCode(getSpecialBottomCode());
						});
					}
				}
				// Stores the same list object that salesInfo holds, so later edits through either
				// map are seen by both. An earlier entry for the same goods id is replaced.
				allDetailExtendMap.put(goodsItem.getGoodsId(),goodsSalesDetailExtendList);
			}
		}
	}

	/**
	 * Batch check. Each security code that fails the goods' regular expression is added to
	 * bottomCodeList, and the request is added to newGoodsList when the goods needs online
	 * verification. The global flag check is not used here; only the presence of dispatch content
	 * decides the branch.
	 */
	public static void setBottomCodeByDetail(BottomCodeBatchGoodsRequest goodsRequest,List<BottomCodeBatchGoodsRequest> newGoodsList,List<String> bottomCodeList) {
		PrmRuleDispatchContent dispatchContent = Global.getPrmRuleDispatchContentByGoodsId(goodsRequest.getGoodsId());
		if (null != dispatchContent) {
			BottomCodeValidityConfig validityConfig = Global.getBottomCodeValidityConfigByBrandMerchantId(dispatchContent.getBrandMerchantId(), "bottom_code_validity");
			// The derived flags are written onto the dispatch content object itself, and the
			// decision below reads them back from it.
			if (null == validityConfig || StringUtils.isNullOrEmpty(validityConfig.getConfigValue())){
				dispatchContent.setCheckBottomCode("0");
				dispatchContent.setVerifyMode(BottomCodeVerifyModeEnum.NOCHECK.name());
			}else{
				dispatchContent.setCheckBottomCode("1");
				dispatchContent.setVerifyMode(validityConfig.getConfigValue());
				if (BottomCodeVerifyModeEnum.NOCHECK.name().equals(validityConfig.getConfigValue())){
					dispatchContent.setCheckBottomCode("0");
				}
			}

			// String.matches needs the whole code to match. With the expression \d{6}, for
			// example, 123456 passes while 12345A or 1234567 is added to bottomCodeList.
			if (!StringUtils.isNullOrEmpty(dispatchContent.getCheckRegularExpression())) {
				List<GoodsSalesDetailExtend> seriesSecurityList = goodsRequest.getSeriesSecurityList();
				for (GoodsSalesDetailExtend detailExtend : seriesSecurityList) {
					if (!detailExtend.getSecurityCode().matches(dispatchContent.getCheckRegularExpression())) {
						bottomCodeList.add(detailExtend.getSecurityCode());
					}
				}
			}
			// Only a "1" here, meaning a non-empty validity value other than NOCHECK, sends the
			// request on for verification. A failed regular-expression match alone does not.
			if ("1".equals(dispatchContent.getCheckBottomCode())){
				newGoodsList.add(goodsRequest);
			}
		} else {//支持底码的精品类型(无溯源码底码
			// Goods without dispatch content are sent on only when the brand check passes and the
			// POS verify mode is not NOCHECK.
			boolean isYiLiBrand = GoodsBaseUtils.yiLiBrandChecked(goodsRequest.getGoodsId(),goodsRequest.getBrandId());
			if (isYiLiBrand){
				String verifyMode = getVerifyModeString();
				if (!BottomCodeVerifyModeEnum.NOCHECK.name().equals(verifyMode)) {
					newGoodsList.add(goodsRequest);
				}
			}
		}
	}

	/**
	 * The entry maps a goods id to its security records. As in the batch overload, the presence of
	 * dispatch content alone decides the branch, without the global flag check.
	 */
	public static void setBottomCodeByDetail(Map.Entry<String, List<GoodsSalesDetailExtend>> entry) {
		PrmRuleDispatchContent dispatchContent = Global.getPrmRuleDispatchContentByGoodsId(entry.getKey());
		if (null != dispatchContent) {
			BottomCodeValidityConfig validityConfig = Global.getBottomCodeValidityConfigByBrandMerchantId(dispatchContent.getBrandMerchantId(), "bottom_code_validity");
			for (GoodsSalesDetailExtend detailExtend : entry.getValue()) {
				// Every record for goods with dispatch content is forced to flag "2" and
				// useSrmFlag "1", whatever flag it had before.
				detailExtend.setSecurityCodeFlag("2");
				detailExtend.setUseSrmFlag("1");
				detailExtend.setCheckBottomCode(dispatchContent.getCheckBottomCode());
				detailExtend.setSpecialBottomCode(dispatchContent.getSpecialBottomCode());
				detailExtend.setCheckRegularExpression(dispatchContent.getCheckRegularExpression());
				if (null == validityConfig || StringUtils.isNullOrEmpty(validityConfig.getConfigValue())) {
					detailExtend.setCheckBottomCode("0");
					detailExtend.setVerifyMode(BottomCodeVerifyModeEnum.NOCHECK.name());
				} else {
					detailExtend.setCheckBottomCode("1");
					detailExtend.setVerifyMode(validityConfig.getConfigValue());
					if (BottomCodeVerifyModeEnum.NOCHECK.name().equals(validityConfig.getConfigValue())) {
						detailExtend.setCheckBottomCode("0");
					}
				}
			}
		} else {
			// The verify mode is read once for the whole list. The brand check runs per record
			// with that record's own goods id and brand id.
			String verifyMode = getVerifyModeString();
			for (GoodsSalesDetailExtend detailExtend : entry.getValue()) {
				boolean isYiLiBrand = GoodsBaseUtils.yiLiBrandChecked(detailExtend.getGoodsId(), detailExtend.getBrandId());
				if (isYiLiBrand) {
					if (!BottomCodeVerifyModeEnum.NOCHECK.name().equals(verifyMode)) {
						detailExtend.setCheckBottomCode("1");
					}
					detailExtend.setSpecialBottomCode(getSpecialBottomCode());
				}
			}
		}
	}

	/**
	 * Catalog overload. It first copies each goods' security flag from exField10, and that copy
	 * happens even when the feature switch below is off.
	 */
	public static void setBottomCodeByDetail(List<GoodsBase> list) {
		if (CommonUtils.isEmpty(list)){
			return;
		}
		// Only the exact string "true" enables the checks. A missing property defaults to "false",
		// and values such as "TRUE" leave the flags as copied.
		String securityCodeFlag = Global.getPosProperties("security.code.flag","false");
		for (GoodsBase base :list) {
			base.setSecurityCodeFlag(base.getExField10());
			if ("true".equals(securityCodeFlag)){
				boolean goodsCheckFlag = Global.checkGoodsBottomCodeFlag(base.getGoodsId(),base.getSecurityCodeFlag());
				if (goodsCheckFlag) {
					base.setSecurityCodeFlag("2");
					base.setUseSrmFlag("1");
					PrmRuleDispatchContent dispatchContent = Global.getPrmRuleDispatchContentByGoodsId(base.getGoodsId());
					if (null != dispatchContent) {
						base.setCheckBottomCode(dispatchContent.getCheckBottomCode());
						base.setCheckRegularExpression(dispatchContent.getCheckRegularExpression());
						base.setSpecialBottomCode(dispatchContent.getSpecialBottomCode());

						BottomCodeValidityConfig validityConfig = Global.getBottomCodeValidityConfigByBrandMerchantId(dispatchContent.getBrandMerchantId(), "bottom_code_validity");
						if (null == validityConfig || StringUtils.isNullOrEmpty(validityConfig.getConfigValue())) {
							base.setCheckBottomCode("0");
							base.setVerifyMode(BottomCodeVerifyModeEnum.NOCHECK.name());
						} else {
							base.setCheckBottomCode("1");
							base.setVerifyMode(validityConfig.getConfigValue());
							if (BottomCodeVerifyModeEnum.NOCHECK.name().equals(validityConfig.getConfigValue())) {
								base.setCheckBottomCode("0");
							}
						}
					}
				} else {
					//支持底码的精品类型(无溯源码底码
					boolean isYiLiBrand = GoodsBaseUtils.yiLiBrandChecked(base.getGoodsId(), base.getBrandId());
					if (isYiLiBrand) {
						String verifyMode = getVerifyModeString();
						if (!BottomCodeVerifyModeEnum.NOCHECK.name().equals(verifyMode)) {
							base.setCheckBottomCode("1");
						}
						base.setSpecialBottomCode(getSpecialBottomCode());
					}
				}
			}
		}
	}

	/**
	 * Expands each flagged goods into one security record per unit. Each record is given the
	 * goods' check settings so every unit can carry its own bottom code.
	 */
	public static void setSecurityList(List<GoodsBase> list) {
		if (CommonUtils.isEmpty(list)){
			return;
		}
		for (GoodsBase base:list) {
			// Only flags "1" and "2" get records. Goods with other flags keep their previous
			// security list.
			if ("1".equals(base.getSecurityCodeFlag()) || "2".equals(base.getSecurityCodeFlag())){
				int i = 0;
				List<GoodsSalesDetailExtend> extendList = new ArrayList<>();
				// A quantity of 0 is treated as one unit. For example, number 3 gives three
				// records, while a negative number makes the loop skip and sets an empty list.
				int number =  base.getNumber()==0?1:base.getNumber();
				while (i < number){
					GoodsSalesDetailExtend extend = new GoodsSalesDetailExtend();
					extend.setGoodsId(base.getGoodsId());
					extend.setGoodsName(base.getName());
					extend.setCheckBottomCode(base.getCheckBottomCode());
					extend.setCheckRegularExpression(base.getCheckRegularExpression());
					extend.setSpecialBottomCode(base.getSpecialBottomCode());
					extend.setSecurityCodeFlag(base.getSecurityCodeFlag());
					extend.setUseSrmFlag(base.getUseSrmFlag());
					extendList.add(extend);
					i++;
				}
				base.setSecurityList(extendList);
			}
		}
	}

	/**
	 * Promotion-item overload with the same decision and field writes as the sale-line version.
	 */
	public static void setBottomCodeByDetail(GoodsSalesItemPojo detail) {
		boolean goodsCheckFlag = Global.checkGoodsBottomCodeFlag(detail.getGoodsId(), detail.getSecurityCodeFlag());
		if (goodsCheckFlag) {
			detail.setSecurityCodeFlag("2");
			detail.setUseSrmFlag("1");
			PrmRuleDispatchContent dispatchContent = Global.getPrmRuleDispatchContentByGoodsId(detail.getGoodsId());
			if (null != dispatchContent) {
				detail.setCheckBottomCode(dispatchContent.getCheckBottomCode());
				detail.setCheckRegularExpression(dispatchContent.getCheckRegularExpression());
				detail.setSpecialBottomCode(dispatchContent.getSpecialBottomCode());

				BottomCodeValidityConfig validityConfig = Global.getBottomCodeValidityConfigByBrandMerchantId(dispatchContent.getBrandMerchantId(), "bottom_code_validity");
				if (null == validityConfig || StringUtils.isNullOrEmpty(validityConfig.getConfigValue())) {
					detail.setCheckBottomCode("0");
					detail.setVerifyMode(BottomCodeVerifyModeEnum.NOCHECK.name());
				} else {
					detail.setCheckBottomCode("1");
					detail.setVerifyMode(validityConfig.getConfigValue());
					if (BottomCodeVerifyModeEnum.NOCHECK.name().equals(validityConfig.getConfigValue())) {
						detail.setCheckBottomCode("0");
					}
				}
			}
		} else {
			//支持底码的精品类型(无溯源码底码
			boolean isYiLiBrand = GoodsBaseUtils.yiLiBrandChecked(detail.getGoodsId(), detail.getBrandId());
			if (isYiLiBrand) {
				String verifyMode = getVerifyModeString();
				if (!BottomCodeVerifyModeEnum.NOCHECK.name().equals(verifyMode)) {
					detail.setCheckBottomCode("1");
				}
				detail.setSpecialBottomCode(getSpecialBottomCode());
			}
		}
	}

	/**
	 * 多底码
	 * @param item
	 */
	public static void setBottomCodeByDetail(JSONObject item) {
		// Routes on entitySubType. "G" checks a single detail keyed by "id". "GP" checks every
		// entry of subDetailList keyed by "goodsId". "GC" checks every optionalDetailList entry
		// inside subDetailList keyed by "combinationPackageGoodsId". Any other type leaves the
		// item unchanged.
		Object entitySubType = item.get("entitySubType");
		Object detail = item.get("detail");
		Object subDetailList = item.get("subDetailList");

		if ("G".equals(entitySubType)){
			if (detail != null) {
				JSONObject detailObj = (JSONObject)detail;
				String goodsId = detailObj.getString("id");
				// Entries without a goods id are skipped rather than checked.
				if (!StringUtils.isNullOrEmpty(goodsId)) {
					setJsonObjectBottomCode(detailObj, goodsId, null);
				}
			}
		}

		if ("GP".equals(entitySubType)){
			if (subDetailList != null) {
				JSONArray subDetailListArray = (JSONArray)subDetailList;
				if (CommonUtils.isNotEmptyForList(subDetailListArray)) {
					for (Object subDetail : subDetailListArray) {
						JSONObject subDetailObj = (JSONObject)subDetail;
						String goodsId = subDetailObj.getString("goodsId");
						if (!StringUtils.isNullOrEmpty(goodsId)) {
							setJsonObjectBottomCode(subDetailObj, goodsId, null);
						}
					}
				}
			}
		}

		if ("GC".equals(entitySubType)){
			JSONArray list = item.getJSONArray("subDetailList");
			// This return is in the last branch, so it only ends "GC" handling.
			if (list == null){
				return;
			}
			for (int i = 0; i < list.size(); i++){
				JSONObject json = (JSONObject)list.get(i);
				JSONArray array = json.getJSONArray("optionalDetailList");
				if (array == null){
					// Sub-details with no optional list are skipped, and the remaining ones are
					// still processed.
					continue;
				}
				for (int j = 0; j < array.size(); j++){
					JSONObject subDetailObj = (JSONObject)array.get(j);
					String goodsId = subDetailObj.getString("combinationPackageGoodsId");
					if (!StringUtils.isNullOrEmpty(goodsId)) {
						setJsonObjectBottomCode(subDetailObj, goodsId, null);
					}
				}
			}
		}
	}

	/**
	 * 不是正常底码的需要key来匹配值
	 * @param detailObj
	 */
	private static void setJsonObjectBottomCode(JSONObject detailObj, String goodsId, String brandId) {
		// Passes "0" as the current security flag, so the decision does not depend on any flag
		// already stored in the JSON.
		boolean goodsCheckFlag = Global.checkGoodsBottomCodeFlag(goodsId, "0");
		if (goodsCheckFlag) {
 			// Writes the same keys that the typed overloads set through setters, so JSON consumers
 			// read securityCodeFlag, useSrmFlag, checkBottomCode, checkRegularExpression,
 			// specialBottomCode and verifyMode.
 			detailObj.put("securityCodeFlag", "2");
			detailObj.put("useSrmFlag", "1");
			PrmRuleDispatchContent dispatchContent = Global.getPrmRuleDispatchContentByGoodsId(goodsId);
			if (null != dispatchContent) {
				detailObj.put("checkBottomCode", dispatchContent.getCheckBottomCode());
				detailObj.put("checkRegularExpression", dispatchContent.getCheckRegularExpression());
				detailObj.put("specialBottomCode", dispatchContent.getSpecialBottomCode());

				BottomCodeValidityConfig validityConfig = Global.getBottomCodeValidityConfigByBrandMerchantId(dispatchContent.getBrandMerchantId(), "bottom_code_validity");
				// Same validity rules as the typed overloads. A missing or empty config gives "0"
				// with NOCHECK, NOCHECK gives "0", and any other value gives "1" with that value
				// as verifyMode.
				if (null == validityConfig || StringUtils.isNullOrEmpty(validityConfig.getConfigValue())) {
					detailObj.put("checkBottomCode", "0");
					detailObj.put("verifyMode", BottomCodeVerifyModeEnum.NOCHECK.name());
				} else {
					detailObj.put("checkBottomCode", "1");
					detailObj.put("verifyMode", validityConfig.getConfigValue());
					if (BottomCodeVerifyModeEnum.NOCHECK.name().equals(validityConfig.getConfigValue())) {
						detailObj.put("checkBottomCode", "0");
					}
				}
			}
		} else {
			//支持底码的精品类型(无溯源码底码
			boolean isYiLiBrand = GoodsBaseUtils.yiLiBrandChecked(goodsId, brandId);
			// The brand check uses the brandId argument, which every call in this class passes as
			// null, so only the goods id is available to it.
			if (isYiLiBrand) {
				String verifyMode = getVerifyModeString();
				if (!BottomCodeVerifyModeEnum.NOCHECK.name().equals(verifyMode)) {
					detailObj.put("checkBottomCode", "1");
				}
				detailObj.put("specialBottomCode", getSpecialBottomCode());
			}
		}
	}

}
