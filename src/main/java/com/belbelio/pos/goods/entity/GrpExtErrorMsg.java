/*
 * Maps a platform type's external error code and message to a unified prompt, with a status and a
 * flag saying whether the unified message is used ("0" meaning no). Lombok generates the
 * accessors.
 */
package com.belbelio.pos.goods.entity;

import com.belbelio.common.model.DataEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 分销异常码映射Entity
 **/
@Data
@EqualsAndHashCode(callSuper = true)
public class GrpExtErrorMsg extends DataEntity {

    private static final long serialVersionUID = 1L;

    /**
     * 平台类型
     */
    private String type;

    /**
     * 异常码
     */
    private String code;

    /**
     * 异常信息
     */
    private String message;

    /**
     * 状态
     */
    private String status;

    /**
     * 统一提示信息
     */
    private String unifiedMessage;

    /**
     * 是否使用统一提示信息(0:否)
     */
    private String useUnifiedMessage;

}
