package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.exception.ArmException;
import com.belbelio.pos.goods.entity.BmLogisticsCode;
import com.belbelio.pos.goods.entity.BottomCodeValidityConfig;
import com.belbelio.pos.goods.entity.PrmRuleDispatchContent;
import com.belbelio.pos.goods.enums.BottomCodeVerifyModeEnum;
import com.belbelio.pos.goods.enums.RuleDispatchVerifyModeEnum;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * Static checks of anti-counterfeit bottom codes on sales details. The check methods report their
 * outcome as JSON result strings built by JsonResultFactory.
 */
public class GoodsSalesDetailExtendUtils {

    private static Logger LOG = LogManager.getLogger(GoodsSalesDetailExtendUtils.class);

    /**
     * Checks that no security code on the given sale has already been used. The sale's rows are
     * read from both MySQL and the local H2 database. A failed check is returned as an error
     * listing each used code as goodsName【code】 on its own line.
     */
    public static String checkReSalesRepeatBottomCode(String salesId) {
        Connection mySqlConn = null;
        Connection conn = null;
        String errorMsg = null;
        try {
            String checkRepeatBottomCode = Global.getPosProperties("check.repeat.bottom.code", "false");
            String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
            // Both properties must be exactly "true". With either one unset or different, the
            // method returns success without opening any connection.
            if ("true".equals(securityCodeFlag) && "true".equals(checkRepeatBottomCode)) {
                conn = DataBaseHelper.getLocalH2DBConn();
                mySqlConn = DataBaseHelper.getMysqlConn();
                List<GoodsSalesDetailExtend> detailExtendList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetailExtend.class, "goodsSalesDetailExtend.selectSales", new Object[]{salesId});
                List<GoodsSalesDetailExtend> newDetailExtendList = DataBaseHelper.queryAll(conn, GoodsSalesDetailExtend.class, "goodsSalesDetailExtend.selectSales", new Object[]{salesId});
                if (CommonUtils.isNotEmptyForList(detailExtendList) || CommonUtils.isNotEmptyForList(newDetailExtendList)) {
                    Set<String> idSet = new HashSet<>();
                    List<String> bottomCodeList = new ArrayList<>();
                    List<String> extendGoodsIdList = new ArrayList<>();
                    List<GoodsSalesDetailExtend> totalExtendList = new ArrayList<>();
                    if (CommonUtils.isNotEmptyForList(detailExtendList)) {
                        for (GoodsSalesDetailExtend detailExtend : detailExtendList) {
                            // MySQL rows are read first, so when the same id appears in both
                            // databases the MySQL copy is kept and the local H2 copy is skipped.
                            if (idSet.contains(detailExtend.getId())) {
                                continue;
                            }
                            if (!StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                                totalExtendList.add(detailExtend);
                                idSet.add(detailExtend.getId());
                                PrmRuleDispatchContent dispatchContent = Global.getPrmRuleDispatchContentByGoodsId(detailExtend.getGoodsId());
                                if (null != dispatchContent) {
                                    BottomCodeValidityConfig validityConfig = Global.getBottomCodeValidityConfigByBrandMerchantId(dispatchContent.getBrandMerchantId(), "bottom_code_validity");
                                    detailExtend.setSpecialBottomCode(dispatchContent.getSpecialBottomCode());
                                    detailExtend.setCheckBottomCode(dispatchContent.getCheckBottomCode());
                                    detailExtend.setCheckRegularExpression(dispatchContent.getCheckRegularExpression());
                                    // The validity config overrides the checkBottomCode just
                                    // copied from the dispatch content. Any non-empty value turns
                                    // checking on, except NOCHECK. A missing config turns it off
                                    // and sets verify mode NOCHECK.
                                    if (null != validityConfig && !StringUtils.isNullOrEmpty(validityConfig.getConfigValue())) {
                                        detailExtend.setCheckBottomCode("1");
                                        detailExtend.setVerifyMode(validityConfig.getConfigValue());
                                        if (BottomCodeVerifyModeEnum.NOCHECK.name().equals(validityConfig.getConfigValue())) {
                                            detailExtend.setCheckBottomCode("0");
                                        }
                                    } else {
                                        detailExtend.setCheckBottomCode("0");
                                        detailExtend.setVerifyMode(BottomCodeVerifyModeEnum.NOCHECK.name());
                                    }
                                    // A code equal to the special bottom code, ignoring case,
                                    // stays in totalExtendList but is never sent to the repeat
                                    // check, so it may appear on any number of sales.
                                    if (!StringUtils.isNullOrEmpty(dispatchContent.getSpecialBottomCode()) && dispatchContent.getSpecialBottomCode().equalsIgnoreCase(detailExtend.getSecurityCode())) {
                                        continue;
                                    }
                                }
                                bottomCodeList.add(detailExtend.getSecurityCode());
                                if (!extendGoodsIdList.contains(detailExtend.getGoodsId())) {
                                    extendGoodsIdList.add(detailExtend.getGoodsId());
                                }
                            }
                        }
                    }
                    if (CommonUtils.isNotEmptyForList(newDetailExtendList)) {
                        for (GoodsSalesDetailExtend detailExtend : newDetailExtendList) {
                            if (idSet.contains(detailExtend.getId())) {
                                continue;
                            }
                            if (!StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                                totalExtendList.add(detailExtend);
                                idSet.add(detailExtend.getId());
                                PrmRuleDispatchContent dispatchContent = Global.getPrmRuleDispatchContentByGoodsId(detailExtend.getGoodsId());
                                if (null != dispatchContent) {
                                    BottomCodeValidityConfig validityConfig = Global.getBottomCodeValidityConfigByBrandMerchantId(dispatchContent.getBrandMerchantId(), "bottom_code_validity");
                                    detailExtend.setSpecialBottomCode(dispatchContent.getSpecialBottomCode());
                                    detailExtend.setCheckBottomCode(dispatchContent.getCheckBottomCode());
                                    detailExtend.setCheckRegularExpression(dispatchContent.getCheckRegularExpression());
                                    if (null != validityConfig && !StringUtils.isNullOrEmpty(validityConfig.getConfigValue())) {
                                        detailExtend.setCheckBottomCode("1");
                                        detailExtend.setVerifyMode(validityConfig.getConfigValue());
                                        if (BottomCodeVerifyModeEnum.NOCHECK.name().equals(validityConfig.getConfigValue())) {
                                            detailExtend.setCheckBottomCode("0");
                                        }
                                    } else {
                                        detailExtend.setCheckBottomCode("0");
                                        detailExtend.setVerifyMode(BottomCodeVerifyModeEnum.NOCHECK.name());
                                    }
                                    if (!StringUtils.isNullOrEmpty(dispatchContent.getSpecialBottomCode()) && dispatchContent.getSpecialBottomCode().equalsIgnoreCase(detailExtend.getSecurityCode())) {
                                        continue;
                                    }
                                }
                                bottomCodeList.add(detailExtend.getSecurityCode());
                                if (!extendGoodsIdList.contains(detailExtend.getGoodsId())) {
                                    extendGoodsIdList.add(detailExtend.getGoodsId());
                                }
                            }
                        }
                    }
                    // usedMap is keyed by goods id. A null result means nothing is reported as
                    // used.
                    Map<String, List<GoodsSalesDetailExtend>> usedMap = checkRepeatBottomCode(conn, mySqlConn, extendGoodsIdList, bottomCodeList);
                    if (null != usedMap) {
                        StringBuilder builder = new StringBuilder();
                        for (Map.Entry<String, List<GoodsSalesDetailExtend>> entry : usedMap.entrySet()) {
                            // Only this sale's own codes for the goods count here, lowercased and
                            // without special codes. Entries with no dispatch content have no
                            // special code set and are always kept.
                            List<String> securityCodeList = totalExtendList.stream().filter(v -> entry.getKey().equals(v.getGoodsId())).filter(v -> !StringUtils.isNullOrEmpty(v.getSecurityCode()) && !v.getSecurityCode().equalsIgnoreCase(v.getSpecialBottomCode())).map(GoodsSalesDetailExtend::getSecurityCode).map(String::toLowerCase).collect(Collectors.toList());
                            List<String> newSecurityCodeList = new ArrayList<>();
                            for (GoodsSalesDetailExtend detailExtend : entry.getValue()) {
                                // Case-insensitive intersection: a used code is reported only if
                                // this sale carries it in any letter case, and it is reported in
                                // the spelling that usedMap gave.
                                if (securityCodeList.contains(detailExtend.getSecurityCode().toLowerCase())) {
                                    newSecurityCodeList.add(detailExtend.getSecurityCode());
                                }
                            }
                            if (!newSecurityCodeList.isEmpty()) {
                                // Name of the first entry with this goods id; stays empty when
                                // none matches.
                                String goodsName = "";
                                for (GoodsSalesDetailExtend goodsItem : totalExtendList) {
                                    if (entry.getKey().equals(goodsItem.getGoodsId())) {
                                        goodsName = goodsItem.getGoodsName();
                                        break;
                                    }
                                }
                                for (String securityCode : newSecurityCodeList) {
                                    builder.append(goodsName + "【" + securityCode + "】" + '\n');
                                }
                            }
                        }
                        if (builder.length() > 0) {
                            return JSON.toJSONString(JsonResultFactory.error("无法支付，下方商品识别序列号或防伪码已被使用:" + '\n' + builder));
                        }
                    }
                }
            }
            // Returned from inside try, so the finally block still closes both connections.
            return JSON.toJSONString(JsonResultFactory.success("防伪码校验成功"));
        } catch (Exception e) {
            errorMsg = e.getMessage();
            LOG.error("防伪码校验失败！", e);
        } finally {
            DataBaseHelper.closeWithoutException(conn);
            DataBaseHelper.closeWithoutException(mySqlConn);
        }
        // Reached only after an exception; a null message gives "防伪码校验失败:null".
        return JSON.toJSONString(JsonResultFactory.error("防伪码校验失败:" + errorMsg));
    }

    /**
     * Both sides are trimmed and lowercased first, so " ABC123 " matches "abc123". A null or empty
     * value on either side never matches, even when both are empty.
     */
    public static boolean compareSecurityCode(String goodsId, String currentSecurityCode, String oriSecurityCode) {
        if (StringUtils.isNullOrEmpty(oriSecurityCode) || StringUtils.isNullOrEmpty(currentSecurityCode)) {
            return false;
        }
        currentSecurityCode = currentSecurityCode.toLowerCase().trim();
        oriSecurityCode = oriSecurityCode.toLowerCase().trim();
        // Lowercasing comes first, so a value starting with "HTTP" also counts as a URL here.
        if (oriSecurityCode.startsWith("http") && currentSecurityCode.startsWith("http")) {
            return oriSecurityCode.equalsIgnoreCase(currentSecurityCode);
        }
        if (!oriSecurityCode.startsWith("http") && !currentSecurityCode.startsWith("http")) {
            return oriSecurityCode.equalsIgnoreCase(currentSecurityCode);
        }
        // Only one side starts with http at this point. That side is passed through
        // GoodsLogisticsCodeUtils.checkSplitSecurityCode and then compared with the plain one. The
        // converted value is not trimmed again.
        if (oriSecurityCode.startsWith("http")) {
            oriSecurityCode = GoodsLogisticsCodeUtils.checkSplitSecurityCode(null, goodsId, oriSecurityCode);
            return oriSecurityCode.equalsIgnoreCase(currentSecurityCode);
        }
        currentSecurityCode = GoodsLogisticsCodeUtils.checkSplitSecurityCode(null, goodsId, currentSecurityCode);
        return oriSecurityCode.equalsIgnoreCase(currentSecurityCode);
    }

    // Keeps the sales/pickup entries and marks those offset by a matching deposit or refund as used.
    private static List<GoodsSalesDetailExtend> filterRefundedList(List<GoodsSalesDetailExtend> detailExtendList) {
        if (CommonUtils.isNotEmptyForList(detailExtendList)) {
            // Sales entries are those with no order type, "sales" or "pickup", and only these are
            // returned. Deposit and refund entries are left out, but they keep any usedFlag set on
            // them below.
            List<GoodsSalesDetailExtend> salesExtendList = detailExtendList.stream().filter(v -> StringUtils.isNullOrEmpty(v.getOrderType()) || "sales".equals(v.getOrderType()) || "pickup".equals(v.getOrderType())).collect(Collectors.toList());
            for (GoodsSalesDetailExtend salesDetailExtend : salesExtendList) {
                for (GoodsSalesDetailExtend detailExtend : detailExtendList) {
                    // A deposit or refund already marked used is skipped, so each one offsets at
                    // most one sales entry. The break after a match means each sales entry takes
                    // at most one as well.
                    if (!detailExtend.getUsedFlag() && ("deposit".equals(detailExtend.getOrderType()) || "refund".equals(detailExtend.getOrderType()))) {
                        // A deposit offsets only an entry with no type or "sales", never a pickup.
                        // Goods id must be equal and security code equal ignoring case.
                        if ((StringUtils.isNullOrEmpty(salesDetailExtend.getOrderType()) || "sales".equals(salesDetailExtend.getOrderType())) && "deposit".equals(detailExtend.getOrderType()) && salesDetailExtend.getGoodsId().equals(detailExtend.getGoodsId()) && salesDetailExtend.getSecurityCode().equalsIgnoreCase(detailExtend.getSecurityCode())) {
                            detailExtend.setUsedFlag(true);
                            salesDetailExtend.setUsedFlag(true);
                            break;
                        }
                        if ("refund".equals(detailExtend.getOrderType()) && salesDetailExtend.getGoodsId().equals(detailExtend.getGoodsId()) && salesDetailExtend.getSecurityCode().equalsIgnoreCase(detailExtend.getSecurityCode())) {
                            // A refund offsets a sales or pickup entry only when both pick ids are
                            // empty, or both are set and equal. For example, a pickup with pick id
                            // p1 is matched by a refund with p1, but not by one with p2 or with
                            // none.
                            if (StringUtils.isNullOrEmpty(salesDetailExtend.getPickId()) && StringUtils.isNullOrEmpty(detailExtend.getPickId())) {
                                detailExtend.setUsedFlag(true);
                                salesDetailExtend.setUsedFlag(true);
                                break;
                            } else if (!StringUtils.isNullOrEmpty(salesDetailExtend.getPickId()) && !StringUtils.isNullOrEmpty(detailExtend.getPickId()) && salesDetailExtend.getPickId().equals(detailExtend.getPickId())) {
                                detailExtend.setUsedFlag(true);
                                salesDetailExtend.setUsedFlag(true);
                                break;
                            }
                        } else {
                            continue;
                        }
                    }
                }
            }
            return salesExtendList;
        }
        // Null or empty input is returned unchanged.
        return detailExtendList;
    }

    /**
     * Returns a JSON result string. checkType "0" skips every code check. Types "2" to "5" use the
     * dispatch content's own checkBottomCode and call checkValidBottomCodeByPos with true. Any
     * other type applies the brand's validity config first and passes false.
     */
    public static String checkValidBottomCode(String goodsId, String bottomCode, String checkType) {
        String errorMsg = "";
        boolean isSelectBmLogisticsCode = false;
        PrmRuleDispatchContent dispatchContent = null;
        try {
            boolean goodsCheckFlag = Global.checkGoodsBottomCodeFlag(goodsId, "0");
            if (goodsCheckFlag) {
                dispatchContent = Global.getPrmRuleDispatchContentByGoodsId(goodsId);
                if (null != dispatchContent) {
                    String heShengYuanTenantId = Global.getSystemParam("heshengyuan.tenant.id", "306000");
                    // Only for this configured tenant is the code also looked up with
                    // queryMaterialGoodsLogisticsCode, including on the exception paths.
                    if (!StringUtils.isNullOrEmpty(heShengYuanTenantId) && heShengYuanTenantId.equals(dispatchContent.getTenantId())) {
                        isSelectBmLogisticsCode = true;
                    }
                    if ("2".equals(checkType) || "3".equals(checkType) || "4".equals(checkType) || "5".equals(checkType)) {
                        // A special bottom code short-circuits every other check and is echoed
                        // back as both inputCode and newSeriesNumber.
                        if (!StringUtils.isNullOrEmpty(dispatchContent.getSpecialBottomCode()) && dispatchContent.getSpecialBottomCode().equalsIgnoreCase(bottomCode)) {
                            Map<String, String> map = new HashMap<>();
                            map.put("useSrmFlag", "1");
                            map.put("inputCode", bottomCode);
                            map.put("newSeriesNumber", bottomCode);
                            return JSON.toJSONString(JsonResultFactory.success("防伪码校验成功", map));
                        } else if (!StringUtils.isNullOrEmpty(dispatchContent.getCheckRegularExpression()) && "2".equals(checkType) && !bottomCode.matches(dispatchContent.getCheckRegularExpression())) {
                            return JSON.toJSONString(JsonResultFactory.error("识别序列号或防伪码不符合校验规则:" + bottomCode + "。"));
                        } else if ("1".equals(dispatchContent.getCheckBottomCode())) {
                            Map<String, String> map = checkValidBottomCodeByPos(goodsId, bottomCode, true);
                            return JSON.toJSONString(JsonResultFactory.success("防伪码校验成功", map));
                        }
                    } else if (!"0".equals(checkType)) {
                        BottomCodeValidityConfig validityConfig = Global.getBottomCodeValidityConfigByBrandMerchantId(dispatchContent.getBrandMerchantId(), "bottom_code_validity");
                        if (null != validityConfig && !StringUtils.isNullOrEmpty(validityConfig.getConfigValue())) {
                            // Sets fields on the dispatch content object returned by Global.
                            dispatchContent.setCheckBottomCode("1");
                            dispatchContent.setVerifyMode(validityConfig.getConfigValue());
                            if (BottomCodeVerifyModeEnum.NOCHECK.name().equals(validityConfig.getConfigValue())) {
                                dispatchContent.setCheckBottomCode("0");
                            }
                        } else {
                            dispatchContent.setCheckBottomCode("0");
                            dispatchContent.setVerifyMode(BottomCodeVerifyModeEnum.NOCHECK.name());
                        }
                        if (!StringUtils.isNullOrEmpty(dispatchContent.getSpecialBottomCode()) && dispatchContent.getSpecialBottomCode().equalsIgnoreCase(bottomCode)) {
                            Map<String, String> map = new HashMap<>();
                            map.put("useSrmFlag", "1");
                            map.put("inputCode", bottomCode);
                            map.put("newSeriesNumber", bottomCode);
                            return JSON.toJSONString(JsonResultFactory.success("防伪码校验成功", map));
                        } else if (("1".equals(dispatchContent.getCheckBottomCode())) || !StringUtils.isNullOrEmpty(dispatchContent.getCheckRegularExpression())) {
                            if (!StringUtils.isNullOrEmpty(dispatchContent.getCheckRegularExpression()) && !bottomCode.matches(dispatchContent.getCheckRegularExpression())) {
                                return JSON.toJSONString(JsonResultFactory.error("识别序列号或防伪码不符合校验规则:" + bottomCode + "。"));
                            } else if ("1".equals(dispatchContent.getCheckBottomCode())) {
                                Map<String, String> map = checkValidBottomCodeByPos(goodsId, bottomCode, false);
                                return JSON.toJSONString(JsonResultFactory.success("防伪码校验成功", map));
                            }
                        }
                    }
                    // Reached whenever no earlier branch returned, including for checkType "0".
                    if (isSelectBmLogisticsCode) {
                        BmLogisticsCode bmLogisticsCode = GoodsLogisticsCodeUtils.queryMaterialGoodsLogisticsCode(dispatchContent.getTenantId(), "0", bottomCode);
                        Map<String, String> map = new HashMap<>();
                        map.put("useSrmFlag", "1");
                        // A found record supplies newSeriesNumber. The input is also returned as
                        // newSecurityCode when the record's select type is not "1" and it holds a
                        // security code. Without a record, the input is echoed in both fields.
                        if (null != bmLogisticsCode) {
                            map.put("inputCode", bottomCode);
                            map.put("newSeriesNumber", bmLogisticsCode.getLogisticsCode());
                            if (!"1".equals(bmLogisticsCode.getSelectType()) && !StringUtils.isNullOrEmpty(bmLogisticsCode.getSecurityCode())) {
                                map.put("newSecurityCode", bottomCode);
                            }
                        } else {
                            map.put("inputCode", bottomCode);
                            map.put("newSeriesNumber", bottomCode);
                        }
                        return JSON.toJSONString(JsonResultFactory.success("防伪码校验成功", map));
                    }
                }
            } else if (!"0".equals(checkType)) {
                boolean refundFlag = false;
                if ("2".equals(checkType) || "3".equals(checkType) || "4".equals(checkType) || "5".equals(checkType)) {
                    refundFlag = true;
                }
                // The returned map is ignored here. Only an exception from
                // checkValidBottomCodeByPos changes the result, through the catch blocks below.
                boolean isYiLiBrand = GoodsBaseUtils.yiLiBrandChecked(goodsId, null);
                if (isYiLiBrand) {
                    checkValidBottomCodeByPos(goodsId, bottomCode, refundFlag);
                }
            }
            return JSON.toJSONString(JsonResultFactory.success("防伪码校验成功"));
        } catch (ArmException e) {
            // dispatchContent is non-null here, because isSelectBmLogisticsCode is only set after
            // the null check on it.
            if (isSelectBmLogisticsCode) {
                BmLogisticsCode bmLogisticsCode = GoodsLogisticsCodeUtils.queryMaterialGoodsLogisticsCode(dispatchContent.getTenantId(), "0", bottomCode);
                Map<String, String> map = new HashMap<>();
                map.put("useSrmFlag", "1");
                if (null != bmLogisticsCode) {
                    map.put("inputCode", bottomCode);
                    map.put("newSeriesNumber", bmLogisticsCode.getLogisticsCode());
                    if (!"1".equals(bmLogisticsCode.getSelectType()) && !StringUtils.isNullOrEmpty(bmLogisticsCode.getSecurityCode())) {
                        map.put("newSecurityCode", bottomCode);
                    }
                } else {
                    map.put("inputCode", bottomCode);
                    map.put("newSeriesNumber", bottomCode);
                }
                map.put("verifyMode", RuleDispatchVerifyModeEnum.WEAK.name());
                return JSON.toJSONString(JsonResultFactory.success(e.getMessage(), map));
            }
            Map<String, String> map = new HashMap<>();
            map.put("verifyMode", RuleDispatchVerifyModeEnum.WEAK.name());
            return JSON.toJSONString(JsonResultFactory.success(e.getMessage(), map));
        } catch (Exception e) {
            errorMsg = e.getMessage();
            LOG.error("防伪码校验失败！", e);
            if (isSelectBmLogisticsCode) {
                BmLogisticsCode bmLogisticsCode = GoodsLogisticsCodeUtils.queryMaterialGoodsLogisticsCode(dispatchContent.getTenantId(), "0", bottomCode);
                Map<String, String> map = new HashMap<>();
                map.put("useSrmFlag", "1");
                if (null != bmLogisticsCode) {
                    map.put("inputCode", bottomCode);
                    map.put("newSeriesNumber", bmLogisticsCode.getLogisticsCode());
                    if (!"1".equals(bmLogisticsCode.getSelectType()) && !StringUtils.isNullOrEmpty(bmLogisticsCode.getSecurityCode())) {
                        map.put("newSecurityCode", bottomCode);
                    }
                } else {
                    map.put("inputCode", bottomCode);
                    map.put("newSeriesNumber", bottomCode);
                }
                map.put("errorMsg", errorMsg);
                return JSON.toJSONString(JsonResultFactory.error(errorMsg, map));
            }
            Map<String, String> map = new HashMap<>();
            map.put("errorMsg", errorMsg);
            return JSON.toJSONString(JsonResultFactory.error(errorMsg, map));
        }
    }
}
