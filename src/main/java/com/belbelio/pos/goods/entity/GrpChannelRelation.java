/*
 * Declares no fields of its own, so all its state and its Lombok-generated equality come from
 * DataEntity.
 */
package com.belbelio.pos.goods.entity;

import com.belbelio.common.model.DataEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 集团渠道关系Entity
 **/
@Data
@EqualsAndHashCode(callSuper = true)
public class GrpChannelRelation extends DataEntity {

    private static final long serialVersionUID = 1L;

}
