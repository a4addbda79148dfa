/*
 * Links a store to one of its offline POS machines, identified by a machine code and a display
 * name.
 */
package com.belbelio.pos.goods;

import com.belbelio.common.model.DataEntity;

/**
 * 门店线下POS机
 */
public class SysOfficeMpos extends DataEntity {

	private static final long serialVersionUID = 1L;
	/** 门店ID */
	private String officeId;
	/** pos机器号 */
	private String mposCode;
	/** pos机名称 */
	private String mposName;

	public String getOfficeId() {
		return officeId;
	}
	public void setOfficeId(String officeId) {
		this.officeId = officeId;
	}
	/**
	 * The machine number is a String, so leading zeros and non-digit codes are kept exactly as
	 * given.
	 */
	public String getMposCode() {
		return mposCode;
	}
	public void setMposCode(String mposCode) {
		this.mposCode = mposCode;
	}
	public String getMposName() {
		return mposName;
	}
	public void setMposName(String mposName) {
		this.mposName = mposName;
	}
}
