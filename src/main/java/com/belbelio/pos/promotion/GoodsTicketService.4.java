package com.belbelio.pos.promotion;

import com.belbelio.common.utils.CommonUtils;
import com.belbelio.pos.service.MsCardTypeDef;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class GoodsTicketService {
    /**
     * Sums only items holding a ticket whose number equals ticketNo; items without tickets never
     * count. ticketNo must not be null, since equals is called on it.
     */
    private static Long getDisTicketMoney(List<GoodsSalesItemPojo> goodsSalesTempList, String ticketNo, BigDecimal discountRatio) {
        List<GoodsSalesItemPojo> relaGoodsTicketList = goodsSalesTempList.stream().filter(goodsItem -> {
            boolean ret = false;
            List<GoodsTicketPojo> ticketPojoList = goodsItem.getTicketPojoList();
            if (CollectionUtils.isNotEmpty(ticketPojoList)) {
                ret = ticketPojoList.stream().anyMatch(item -> ticketNo.equals(item.getTicketNo()));
            }
            return ret;
        }).collect(Collectors.toList());
        return getDisTicketMoney2(discountRatio, relaGoodsTicketList);
    }

    private static long getDisServiceTicketMoney2(BigDecimal discountRatio, List<MsCardTypeDef> relaGoodsTicketList) {
        long ticketInAllMoney = 0l;
        if (CommonUtils.isNotEmptyForList(relaGoodsTicketList)) {
            for (MsCardTypeDef item : relaGoodsTicketList) {
                Long sharePromMoney = CommonUtils.isNullLong(item.getSharePromMoney());
                Long shareTicketMoney = CommonUtils.isNullLong(item.getShareTicketMoney());
                // Same calculation as getDisTicketMoney2, using transaction price times card
                // number.
                ticketInAllMoney = ticketInAllMoney + item.getTransactionPrice() * item.getCardNumber() - sharePromMoney - shareTicketMoney;
            }
        }
        BigDecimal calTicketDisMoney = new BigDecimal(ticketInAllMoney).multiply(BigDecimal.ONE.subtract(discountRatio)).setScale(0, RoundingMode.HALF_UP);
        long ticketMoney = -1 * calTicketDisMoney.longValue();
        return ticketMoney;
    }

    private static long getDisTicketMoney2(BigDecimal discountRatio, List<GoodsSalesItemPojo> relaGoodsTicketList) {
        long ticketInAllMoney = 0l;
        if (CommonUtils.isNotEmptyForList(relaGoodsTicketList)) {
            for (GoodsSalesItemPojo item : relaGoodsTicketList) {
                Long sharePromMoney = CommonUtils.isNullLong(item.getSharePromMoney());
                Long shareTicketMoney = CommonUtils.isNullLong(item.getShareTicketMoney());
                // Each item adds deal price times quantity, less the promotion and ticket amounts
                // already shared onto it.
                ticketInAllMoney = ticketInAllMoney + item.getDealPrice() * item.getSalesNumber() - sharePromMoney - shareTicketMoney;
            }
        }
        // Keeps the part not covered by the ratio, rounded half up: 1005 at ratio 0.85 gives
        // 150.75, then 151.
        BigDecimal calTicketDisMoney = new BigDecimal(ticketInAllMoney).multiply(BigDecimal.ONE.subtract(discountRatio)).setScale(0, RoundingMode.HALF_UP);
        // Negated so the result is a deduction, e.g. -151; no matching items gives 0.
        long ticketMoney = -1 * calTicketDisMoney.longValue();
        return ticketMoney;
    }
}
