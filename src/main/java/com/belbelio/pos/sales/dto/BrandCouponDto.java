package com.belbelio.pos.sales.dto;

import java.util.List;

import lombok.Data;

/**
 * 品牌券
 */
@Data
public class BrandCouponDto {

    /**
     * 可用券
     */
    private List<BrandCouponAvailableDto> availableList;

    /**
     * 不可用券
     */
    private List<BrandCouponUnavailableDto> unavailableList;
}
