/*
 * Carries the result of a cash refund as a serializable holder: cash-back records, their details,
 * sales-detail rebates, and running refunded amounts, with the stored-value change kept out of
 * JSON.
 */
package com.belbelio.pos.goods.pojo;

import com.belbelio.pos.goods.entity.GoodsCashBack;
import com.belbelio.pos.goods.entity.GoodsCashBackDetail;
import com.belbelio.pos.goods.entity.MsSalesDetailRebate;
import com.belbelio.pos.msmember.MsAcctBookDef;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * Lombok generates getters, setters, equals, hashCode and toString, so msAcctBookDef stays
 * reachable in code although Jackson skips it.
 */
@Data
public class RefundCashPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<GoodsCashBack> saveCashBack;

    private List<GoodsCashBackDetail> saveCashBackDetail;

    //已经退回的现金金额
    private BigDecimal cashMoney;

    //已经退回的原价金额
    private BigDecimal oriTotalMoney;

    private List<MsSalesDetailRebate> detailRebateList;

    //混合支付时的储值变动
    @JsonIgnore
    private MsAcctBookDef msAcctBookDef;

}
