/*
 * Three configuration key strings, implicitly static and final as interface fields.
 */
package com.belbelio.pos.constant;

public interface SrmBrandConfigConstant {
    public String  LOGISTICS_CODE_SPLIT="logistics_code_split";
    public String  FUNCTION_LIST="function_list";
    public String  MATERIAL_GOODS="material_goods";
}
