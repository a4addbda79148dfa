/*
 * Carries one sales payment configuration on top of whatever DataEntity holds: code fields as
 * strings, a list of the shop ids it applies to, and a list of detail entries. Equality and
 * hashing combine the parent's result with all fifteen of this class's own fields. Two configs
 * therefore match only if DataEntity.equals agrees and every field, including both lists, is
 * equal. The text form prints only this class's own fields.
 */
package com.belbelio.pos.payconfig;

import com.belbelio.common.model.DataEntity;

import java.util.List;

/**
 * 销售支付配置
 */
public class GoodsSalesPayConfig extends DataEntity {

	
	private static final long serialVersionUID = 1L;
	private String id; //ID
	private String no; // 编号
	private String name; // 名称
	private String validSalesType; // 生效销售类型
	/**
	 * A separate field from validShopIdList; nothing in this class keeps the two consistent.
	 */
	private String validShopId; // 生效门店（0：全局门店；1：部分门店）
	private String status; // 状态（0：有效；1：无效）
	private String backtrackMode;// 追溯方式（0：按比例；1：全额倒扣）
	private String specialPayWay;// 特殊支付方式（0：正常支付；1：限制支付）
	/**
	 * The five exField values take part in equals, hashCode and toString like every other field.
	 */
	private String exField1;
	private String exField2;
	private String exField3;
	private String exField4;
	private String exField5;
	
	/**
	 * Compared with List.equals, so order and duplicates matter: ["A","B"] does not equal
	 * ["B","A"].
	 */
	private List<String> validShopIdList;// 生效门店
	
	/**
	 * Equality and hashing of this list rest on each GoodsSalesPayConfigDetail's own equals and
	 * hashCode.
	 */
	private List<GoodsSalesPayConfigDetail> detailList;

	/**
	 * Runs the checks in a fixed order: identity, type, the canEqual handshake, the parent's
	 * equals, then the own fields in declaration order. It returns false at the first mismatch.
	 */
	@Override
	public boolean equals(final Object o) {
		if (o == this) return true;
		if (!(o instanceof GoodsSalesPayConfig)) return false;
		final GoodsSalesPayConfig other = (GoodsSalesPayConfig) o;
		// Asking the other side first lets a subclass that narrows canEqual reject a plain config
		// in both directions, before any field is compared.
		if (!other.canEqual(this)) return false;
		// Parent state decides too: if DataEntity's equals returns false, the configs differ
		// however well the fields here match.
		if (!super.equals(o)) return false;
		final Object this$id = this.getId();
		final Object other$id = other.getId();
		// Null-safe test used for every field: two nulls are equal, null against non-null is not,
		// and otherwise the value's own equals decides.
		if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
		final Object this$no = this.getNo();
		final Object other$no = other.getNo();
		if (this$no == null ? other$no != null : !this$no.equals(other$no)) return false;
		final Object this$name = this.getName();
		final Object other$name = other.getName();
		if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
		final Object this$validSalesType = this.getValidSalesType();
		final Object other$validSalesType = other.getValidSalesType();
		if (this$validSalesType == null ? other$validSalesType != null : !this$validSalesType.equals(other$validSalesType)) return false;
		final Object this$validShopId = this.getValidShopId();
		final Object other$validShopId = other.getValidShopId();
		if (this$validShopId == null ? other$validShopId != null : !this$validShopId.equals(other$validShopId)) return false;
		final Object this$status = this.getStatus();
		final Object other$status = other.getStatus();
		if (this$status == null ? other$status != null : !this$status.equals(other$status)) return false;
		final Object this$backtrackMode = this.getBacktrackMode();
		final Object other$backtrackMode = other.getBacktrackMode();
		if (this$backtrackMode == null ? other$backtrackMode != null : !this$backtrackMode.equals(other$backtrackMode)) return false;
		final Object this$specialPayWay = this.getSpecialPayWay();
		final Object other$specialPayWay = other.getSpecialPayWay();
		if (this$specialPayWay == null ? other$specialPayWay != null : !this$specialPayWay.equals(other$specialPayWay)) return false;
		final Object this$exField1 = this.getExField1();
		final Object other$exField1 = other.getExField1();
		if (this$exField1 == null ? other$exField1 != null : !this$exField1.equals(other$exField1)) return false;
		final Object this$exField2 = this.getExField2();
		final Object other$exField2 = other.getExField2();
		if (this$exField2 == null ? other$exField2 != null : !this$exField2.equals(other$exField2)) return false;
		final Object this$exField3 = this.getExField3();
		final Object other$exField3 = other.getExField3();
		if (this$exField3 == null ? other$exField3 != null : !this$exField3.equals(other$exField3)) return false;
		final Object this$exField4 = this.getExField4();
		final Object other$exField4 = other.getExField4();
		if (this$exField4 == null ? other$exField4 != null : !this$exField4.equals(other$exField4)) return false;
		final Object this$exField5 = this.getExField5();
		final Object other$exField5 = other.getExField5();
		if (this$exField5 == null ? other$exField5 != null : !this$exField5.equals(other$exField5)) return false;
		final Object this$validShopIdList = this.getValidShopIdList();
		final Object other$validShopIdList = other.getValidShopIdList();
		// Both lists must be null together or equal element by element, in the same order.
		if (this$validShopIdList == null ? other$validShopIdList != null : !this$validShopIdList.equals(other$validShopIdList)) return false;
		final Object this$detailList = this.getDetailList();
		final Object other$detailList = other.getDetailList();
		if (this$detailList == null ? other$detailList != null : !this$detailList.equals(other$detailList)) return false;
		return true;
	}

	/**
	 * A subclass adding fields to equals needs to override this as well, to keep equality
	 * symmetric.
	 */
	protected boolean canEqual(final Object other) {
		return other instanceof GoodsSalesPayConfig;
	}

	/**
	 * Mirrors equals, field for field and in the same order, so equal configs hash alike.
	 */
	@Override
	public int hashCode() {
		final int PRIME = 59;
		// Starting from the parent's hash, rather than from 1, feeds DataEntity state into the
		// result, in step with the super.equals call.
		int result = super.hashCode();
		final Object $id = this.getId();
		// Worked step: with id null, result becomes super.hashCode()*59+43. Each later field
		// multiplies by 59 again, and overflow wraps silently.
		result = result * PRIME + ($id == null ? 43 : $id.hashCode());
		final Object $no = this.getNo();
		result = result * PRIME + ($no == null ? 43 : $no.hashCode());
		final Object $name = this.getName();
		result = result * PRIME + ($name == null ? 43 : $name.hashCode());
		final Object $validSalesType = this.getValidSalesType();
		result = result * PRIME + ($validSalesType == null ? 43 : $validSalesType.hashCode());
		final Object $validShopId = this.getValidShopId();
		result = result * PRIME + ($validShopId == null ? 43 : $validShopId.hashCode());
		final Object $status = this.getStatus();
		result = result * PRIME + ($status == null ? 43 : $status.hashCode());
		final Object $backtrackMode = this.getBacktrackMode();
		result = result * PRIME + ($backtrackMode == null ? 43 : $backtrackMode.hashCode());
		final Object $specialPayWay = this.getSpecialPayWay();
		result = result * PRIME + ($specialPayWay == null ? 43 : $specialPayWay.hashCode());
		final Object $exField1 = this.getExField1();
		result = result * PRIME + ($exField1 == null ? 43 : $exField1.hashCode());
		final Object $exField2 = this.getExField2();
		result = result * PRIME + ($exField2 == null ? 43 : $exField2.hashCode());
		final Object $exField3 = this.getExField3();
		result = result * PRIME + ($exField3 == null ? 43 : $exField3.hashCode());
		final Object $exField4 = this.getExField4();
		result = result * PRIME + ($exField4 == null ? 43 : $exField4.hashCode());
		final Object $exField5 = this.getExField5();
		result = result * PRIME + ($exField5 == null ? 43 : $exField5.hashCode());
		final Object $validShopIdList = this.getValidShopIdList();
		// List hashes change when list contents change. A config used as a hash key must not have
		// either list modified while it sits in the map.
		result = result * PRIME + ($validShopIdList == null ? 43 : $validShopIdList.hashCode());
		final Object $detailList = this.getDetailList();
		result = result * PRIME + ($detailList == null ? 43 : $detailList.hashCode());
		return result;
	}

	public String getId() {
		return this.id;
	}

	public String getNo() {
		return this.no;
	}

	public String getName() {
		return this.name;
	}

	public String getValidSalesType() {
		return this.validSalesType;
	}

	public String getValidShopId() {
		return this.validShopId;
	}

	public String getStatus() {
		return this.status;
	}

	public String getBacktrackMode() {
		return this.backtrackMode;
	}

	public String getSpecialPayWay() {
		return this.specialPayWay;
	}

	public String getExField1() {
		return this.exField1;
	}

	public String getExField2() {
		return this.exField2;
	}

	public String getExField3() {
		return this.exField3;
	}

	public String getExField4() {
		return this.exField4;
	}

	public String getExField5() {
		return this.exField5;
	}

	/**
	 * Returns the stored list reference itself, so a caller that modifies it changes this config's
	 * equality and hash.
	 */
	public List<String> getValidShopIdList() {
		return this.validShopIdList;
	}

	public List<GoodsSalesPayConfigDetail> getDetailList() {
		return this.detailList;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public void setNo(final String no) {
		this.no = no;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setValidSalesType(final String validSalesType) {
		this.validSalesType = validSalesType;
	}

	public void setValidShopId(final String validShopId) {
		this.validShopId = validShopId;
	}

	public void setStatus(final String status) {
		this.status = status;
	}

	public void setBacktrackMode(final String backtrackMode) {
		this.backtrackMode = backtrackMode;
	}

	public void setSpecialPayWay(final String specialPayWay) {
		this.specialPayWay = specialPayWay;
	}

	public void setExField1(final String exField1) {
		this.exField1 = exField1;
	}

	public void setExField2(final String exField2) {
		this.exField2 = exField2;
	}

	public void setExField3(final String exField3) {
		this.exField3 = exField3;
	}

	public void setExField4(final String exField4) {
		this.exField4 = exField4;
	}

	public void setExField5(final String exField5) {
		this.exField5 = exField5;
	}

	/**
	 * Stores the given reference as is; later changes the caller makes to that list show up here.
	 */
	public void setValidShopIdList(final List<String> validShopIdList) {
		this.validShopIdList = validShopIdList;
	}

	public void setDetailList(final List<GoodsSalesPayConfigDetail> detailList) {
		this.detailList = detailList;
	}

	/**
	 * DataEntity fields do not appear in the output. Null lists print as null, and detail entries
	 * print through their own toString.
	 */
	@Override
	public String toString() {
		return "GoodsSalesPayConfig(id=" + this.getId() + ", no=" + this.getNo() + ", name=" + this.getName() + ", validSalesType=" + this.getValidSalesType() + ", validShopId=" + this.getValidShopId() + ", status=" + this.getStatus() + ", backtrackMode=" + this.getBacktrackMode() + ", specialPayWay=" + this.getSpecialPayWay() + ", exField1=" + this.getExField1() + ", exField2=" + this.getExField2() + ", exField3=" + this.getExField3() + ", exField4=" + this.getExField4() + ", exField5=" + this.getExField5() + ", validShopIdList=" + this.getValidShopIdList() + ", detailList=" + this.getDetailList() + ")";
	}

}
