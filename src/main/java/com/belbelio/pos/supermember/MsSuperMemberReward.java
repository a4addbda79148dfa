/*
 * A super member benefit with its own id, tied through entityId to the super member grade that
 * owns it.
 */
package com.belbelio.pos.supermember;

import com.belbelio.common.model.DataEntity;

/**
 * 超级会员权益
 */
public class MsSuperMemberReward extends DataEntity {

    private static final long serialVersionUID = 1L;
    private String id; // 主键
    private String entityId; // 所属超级会员等级id

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
