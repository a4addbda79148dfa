/*
 * Holds a rule type with lists of business scopes and goods IDs; Lombok supplies a no-argument
 * constructor and accessors.
 */
package com.belbelio.pos.goods.pojo;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class PrmTSRuleDispatchContentPojo implements Serializable {
    private String ruleType;
    private List<String> businessScope;
    private List<String> goodsIdList;
}
