/*
 * Plain data holder for one configuration item that belongs to a brand tenant, with Lombok
 * generating its accessors, toString and equals/hashCode.
 */
package com.belbelio.pos.goods.entity;

import com.belbelio.common.model.DataEntity;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper = true)
@Getter
@Setter
public class SrmBrandConfig extends DataEntity {

    private static final long serialVersionUID = 1L;

    private String itemName;
    private String itemKey;
    private String itemValue;
    private String itemOldValue;
    private String dataType;
    /**
     * Only stored here: nothing in this class checks itemValue against the pattern or shows the
     * message.
     */
    private String dataPattern;
    private String patternMessage;
    private String requiredFlag;
    private String ext1;
    private String ext2;
    private String ext3;
    private String ext4;
    private String ext5;
    private String ext6;
    private String ext7;
    private String ext8;
    private String ext9;
    private String ext10;
    private String ext11;
    private String extConfig;
    private String editFlag;
    private String showFlag;
    private String description;
    private String usable;
    private String module;
    private String category;
    private String brandTenantId;
    private String brandTenantName;
}
