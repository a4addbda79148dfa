/*
 * Ties a service card goods relation to a goods group through groupId, the only field it carries.
 */
package com.belbelio.pos.service;

import com.belbelio.common.model.DataEntity;

/**
 * 服务卡商品关系
 */
public class ServiceCardGoodsReal extends DataEntity {

	private static final long serialVersionUID = 1L;

	// 商品分组ID
	private String groupId;

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
}
