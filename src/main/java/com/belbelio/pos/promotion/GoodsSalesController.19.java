package com.belbelio.pos.promotion;
import com.belbelio.common.config.Global;
import com.belbelio.common.utils.SnowIdUtils;

public class GoodsSalesController{

    /**
     * Spreads extraMoney over one line and marks it as promotion-shared, dropping any auto
     * discount. extraMoney must not be null, since it is unboxed.
     */
    private static void setGoodsSalesItemPojo(long dealAllMoney, long totalSalesNumber, Long extraMoney, long dNum, GoodsSalesItemPojo dealItem, PromotionSelectPojo promotion) {
        // 计算分摊后的成交价和总金额
        // 如果总成交金额为零，则成交价为额外金额乘以实际数量除以总销售数量
        if (dealAllMoney == 0) {
            // With no deal total to weight by, the split follows quantity: extraMoney 1000, dNum
            // 2, totalSalesNumber 4 gives 500. totalSalesNumber must not be zero here. Multiplying
            // before dividing keeps precision, and the integer division drops any remainder.
            dealItem.setDealPrice(extraMoney * dNum / totalSalesNumber);
        } else {
            // 否则，成交价为原成交价乘以额外金额乘以实际数量除以总成交金额
            dealItem.setDealPrice(dealItem.getDealPrice() * extraMoney * dNum / dealAllMoney);
        }
        // 总金额为成交价乘以销售数量
        dealItem.setTotalPrice(dealItem.getDealPrice() * dealItem.getSalesNumber());
        // 设置分摊标志为1
        dealItem.setPromotionShare("1");
        // 设置是否在促销中为true
        dealItem.setInPromotion(true);
        // 设置促销范围
        dealItem.setPromotionScope(promotion.getPromotionScope());
        // 取消自动折扣
        dealItem.setAutoDiscount(false);
        // 清除自动折扣促销ID
        dealItem.setAutoDisPromId(null);
    }

    /**
     * Builds a copy of a sales line with a fresh id and index. Sales number, total price and share
     * fields are not copied, so the caller must set them.
     */
    private static GoodsSalesItemPojo setSplitItem(GoodsSalesItemPojo salseItem) {

        GoodsSalesItemPojo splitItem = new GoodsSalesItemPojo();
        splitItem.setLineId(salseItem.getLineId());
        splitItem.setBarCode(salseItem.getBarCode());
        splitItem.setGoodsCode(salseItem.getGoodsCode());
        splitItem.setGoodsId(salseItem.getGoodsId());
        //更换主键
        String seqId = Global.getMachineId()+ SnowIdUtils.uniqueLong();
        splitItem.setId(seqId);
        splitItem.setGoodsName(salseItem.getGoodsName());// 商品名称
        splitItem.setModalId(salseItem.getModalId());
        splitItem.setUnit(salseItem.getUnit());
        splitItem.setSalesPrice(salseItem.getSalesPrice());
        splitItem.setMemberPrice(salseItem.getMemberPrice());
        splitItem.setMemberPrice1(salseItem.getMemberPrice1());
        splitItem.setMemberPrice2(salseItem.getMemberPrice2());
        splitItem.setMemberPrice3(salseItem.getMemberPrice3());
        splitItem.setMemberPrice4(salseItem.getMemberPrice4());
        splitItem.setMemberPrice5(salseItem.getMemberPrice5());
        splitItem.setSuperSalesPrice(salseItem.getSuperSalesPrice());
        splitItem.setDealPrice(salseItem.getDealPrice());
        splitItem.setPayPrice(salseItem.getPayPrice());// 实际单价
        splitItem.setDiscount(salseItem.getDiscount());
        splitItem.setOriDealPrice(salseItem.getOriDealPrice());
        splitItem.setOriSalesPrice(salseItem.getOriSalesPrice());
        splitItem.setOriSMmberPrice(salseItem.getOriSMmberPrice());
        splitItem.setGuideId(salseItem.getGuideId());
        splitItem.setQuantity(salseItem.getQuantity());
        splitItem.setGuideNo(salseItem.getGuideNo());
        splitItem.setMainWay(salseItem.getMainWay());
        splitItem.setGuideName(salseItem.getGuideName());
        splitItem.setBrandId(salseItem.getBrandId());
        splitItem.setKindId(salseItem.getKindId());
        splitItem.setBrandCode(salseItem.getBrandCode());
        splitItem.setKindCode(salseItem.getKindCode());
        splitItem.setAutoDiscount(salseItem.autoDiscount);
        splitItem.setAutoDisPromId(salseItem.getAutoDisPromId());
        splitItem.setAutoPrmDisProm(salseItem.isAutoPrmDisProm());
        splitItem.setSpFlag(salseItem.isSpFlag());
        boolean normalFlag = salseItem.isNormalPrice();
        splitItem.setNormalPrice(normalFlag);
        // 同时记录原正常价标志
        splitItem.setProNormalPriceFlag(normalFlag);
        splitItem.setInPromotion(salseItem.isInPromotion());
        splitItem.setInPrmPromotion(salseItem.isInPrmPromotion());
        splitItem.setInNormalPromotion(salseItem.isInNormalPromotion());
        splitItem.setInPromotionId(salseItem.getInPromotionId());
        splitItem.setSecurityCodeFlag(salseItem.getSecurityCodeFlag());
        splitItem.setUseSrmFlag(salseItem.getUseSrmFlag());
        // 是否是特价
        splitItem.setSpecialMsPriceFlag(salseItem.isSpecialMsPriceFlag());
        // 特价
        splitItem.setSpecialMsPrice(salseItem.getSpecialMsPrice());
        splitItem.setSpecialMsPrice2(salseItem.getSpecialMsPrice2());
        splitItem.setSpecialMsPrice3(salseItem.getSpecialMsPrice3());
        splitItem.setSpecialMsPrice4(salseItem.getSpecialMsPrice4());
        splitItem.setSpecialMsPrice5(salseItem.getSpecialMsPrice5());
        splitItem.setStyle(salseItem.getStyle());
        splitItem.setIndexId(SnowIdUtils.uniqueLong());
        splitItem.setManualDiscount(salseItem.getManualDiscount());
        splitItem.setDisValue(salseItem.getDisValue());
        // Keeps a link from the split line back to the line it came from.
        splitItem.setOldIndexId(salseItem.getIndexId());
        splitItem.setExField1(salseItem.getExField1());
        splitItem.setAllowDiscount(salseItem.getAllowDiscount());
        splitItem.setPrmDisType(salseItem.getPrmDisType());
        splitItem.setPrmGoodsBarcode(salseItem.getPrmGoodsBarcode());
        splitItem.setPrmGoodsCode(salseItem.getPrmGoodsCode());
        splitItem.setPrmGoodsKindCode(salseItem.getPrmGoodsKindCode());
        splitItem.setPrmGoodsBrandCode(salseItem.getPrmGoodsBrandCode());
        return splitItem;
    }

}
