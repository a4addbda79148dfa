/*
 * Decides whether a service card may be used at, or refunded to, the current shop.
 * isAllowCurrentShop takes the logged-in user's office and wraps the yes/no answer of
 * isCardAllowCurrentShop in a JSON result. isCardAllowCurrentShop validates its input, loads the
 * card type, picks the use or refund scope and shop list, and then applies the scope code. That
 * code can mean no limit, a list of named shops, the card's own office only, or a list of shop
 * types.
 */
package com.belbelio.pos.service;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.login.Shop;
import com.belbelio.pos.login.User;
import com.belbelio.pos.shop.ShopService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class ServiceCardDefService {
    private static Logger LOG = LogManager.getLogger(ServiceCardDefService.class);
    private static boolean ALLOW_USE = true;
    private static boolean NOT_ALLOW_USE = false;
    private static String SPECIFY_SHOP = "Z";
    private static String SELF_SHOP = "S";
    private static String TYPE_SHOP = "B";
    private static String USE = "use";

    /**
     * 验证服务卡在收银机中 能不能使用
     *
     * @param cardTypeId 服务卡类型id
     * @param cardOfficeId 服务卡所属部门id
     * @return allow/notallow
     *
     */
    public static String isAllowCurrentShop(String cardTypeId, String cardOfficeId, String useOrRet) {
        // Missing ids return an error result rather than "notallow", so callers can tell bad input
        // apart from a refusal.
        if (StringUtils.isNullOrEmpty(cardTypeId) || StringUtils.isNullOrEmpty(cardOfficeId)) {
            LOG.error("cardTypeId = " + cardTypeId + ".cardOfficeId =  " + cardOfficeId);
            return JSON.toJSONString(JsonResultFactory.error("服务卡类型不存在"));
        }
        // The office comes from the user stored under "currentUser" in the global context, so that
        // entry has to be set before this is called.
        User currentUser = (User) Global.getContext("currentUser");
        ServiceCardDef serviceCardDef = new ServiceCardDef();
        serviceCardDef.setMemberCardTypeId(cardTypeId);
        serviceCardDef.setOfficeId(cardOfficeId);
        boolean allow = isCardAllowCurrentShop(serviceCardDef, currentUser.getOfficeId(), useOrRet);
        String ret;
        // Both outcomes are success results; only the message, "allow" or "notallow", differs.
        if (allow) {
            ret = JSON.toJSONString(JsonResultFactory.success("allow"));
        }
        else {
            ret = JSON.toJSONString(JsonResultFactory.success("notallow"));
        }
        return ret;
    }

    /**
     * 判断服务卡是否允许当前门店使用 或者允许退当前门店
     *
     * @param serviceCardDef 服务卡定义表
     * @param currentOfficeId 当前门店
     * @param useOrRet 判断使用还是退
     * @return true/false
     *
     */
    public static boolean isCardAllowCurrentShop(ServiceCardDef serviceCardDef, String currentOfficeId, String useOrRet) {
        if (!validateParam(serviceCardDef, currentOfficeId, useOrRet)) {
            return NOT_ALLOW_USE;
        }
        MsCardTypeDef msCardTypeDef = MsCardTypeService.getCardTypeById(serviceCardDef.getMemberCardTypeId());
        String scope;
        String allowShop;
        // Only the exact value "use" selects the usage rules; any other non-empty value selects
        // the refund rules.
        if (USE.equals(useOrRet)) {
            scope = msCardTypeDef.getUseCardScope();
            allowShop = msCardTypeDef.getUseShop();
        }
        else {
            scope = msCardTypeDef.getRetCardScope();
            allowShop = msCardTypeDef.getRetShop();
        }
        // An empty scope places no restriction at all.
        if (StringUtils.isNullOrEmpty(scope)) {
            return ALLOW_USE;
        }
        // Scope "Z": allowShop lists office ids, for example "A,B" with current office "B" is
        // allowed and with "C" is refused.
        if (SPECIFY_SHOP.equals(scope)) {
            return isAllowScope(allowShop, currentOfficeId);
        }
        else if (SELF_SHOP.equals(scope)) {
            if (!serviceCardDef.getOfficeId().equals(currentOfficeId)) {
                return NOT_ALLOW_USE;
            }
        }
        else if (TYPE_SHOP.equals(scope)) {
            Shop currentShop = ShopService.getShopById(currentOfficeId);
            String currentShopType = currentShop.getShopType();
            return isAllowScope(allowShop, currentShopType);
        }
        // Any other scope code falls through to allowed.
        return ALLOW_USE;
    }

    /**
     * An empty list allows everything. Entries are split on commas without trimming, so "A, B"
     * does not match "B".
     */
    private static boolean isAllowScope(String shopIds, String currentObj) {
        if (StringUtils.isNullOrEmpty(shopIds)) {
            return ALLOW_USE;
        }
        String[] shopList = shopIds.split("\\,");
        for (String useShop : shopList) {
            if (currentObj.equals(useShop)) {
                return ALLOW_USE;
            }
        }
        return NOT_ALLOW_USE;
    }

    /**
     * Checks useOrRet, currentOfficeId and the card's officeId; memberCardTypeId is not checked
     * here.
     */
    private static boolean validateParam(ServiceCardDef serviceCardDef, String currentOfficeId, String useOrRet) {
        if (StringUtils.isNullOrEmpty(useOrRet)) {
            LOG.error("ServiceCardDefService.validateParam|input param useOrRet is empty . ");
            return NOT_ALLOW_USE;
        }
        if (StringUtils.isNullOrEmpty(currentOfficeId)) {
            LOG.error("ServiceCardDefService.validateParam|input param currentOfficeId is empty");
            return NOT_ALLOW_USE;
        }
        if (null != serviceCardDef && !StringUtils.isNullOrEmpty(serviceCardDef.getOfficeId())) {
            return ALLOW_USE;
        }
        LOG.error("ServiceCardDefService.validateParam|input param serviceCardDef or OfficeId is empty");
        return NOT_ALLOW_USE;
    }
}
