/*
 * Holds one shift time slot's payment and refund totals and counts as strings; init binds the slot
 * ID and sets all four figures to "0", so none of them is null after it runs.
 */
package com.belbelio.pos.goods;

import lombok.Data;

/**
 * 当班时段商品销售数据
 */
@Data
public class GoodsShiftCycleStatisticsAmountDto {

        /**
         * 时段ID
         */
        private String cycleId;
        /**
         * 支付
         */
        private String paymentsSum;
        /**
         * 支付单数
         */
        private String paymentsCount;
        /**
         * 退款
         */
        private String refundsSum;
        /**
         * 退款单数
         */
        private String refundsCount;

        public void init(String cycleId) {
            this.cycleId = cycleId;
            this.paymentsSum = "0";
            this.paymentsCount = "0";
            this.refundsSum = "0";
            this.refundsCount = "0";
        }
}
