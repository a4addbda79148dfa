/*
 * Bean for a person linked to a member, holding that person's name and their relation to the
 * member as free strings.
 */
package com.belbelio.pos.msmember;

import com.belbelio.common.model.DataEntity;

/**
 * 会员关系人
 */
public class MsMemberRelation extends DataEntity {

	private static final long serialVersionUID = 1L;
	private String id; // 编号
	/**
	 * memberId ties the relation to its member, and nothing here limits how many relations share
	 * one memberId.
	 */
	private String memberId; // 会员id
	private String name; // 关系人姓名
	private String relation; // 与会员的关系

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}
}
