/*
 * Holds one detail row of a POP print job, listed under PopData: a print requirement, a content
 * item and remarks, all plain strings that may be null.
 */
package com.belbelio.pos.print.pop;

import java.io.Serializable;

/**
 * POP打印数据详情
 */
public class PopDataDetail implements Serializable {

	private static final long serialVersionUID = 1L;
	private String popRequirement; // 打印要求
	private String popContent; // 子项
	private String remarks; // 备注

	public String getPopRequirement() {
		return popRequirement;
	}

	public void setPopRequirement(String popRequirement) {
		this.popRequirement = popRequirement;
	}

	public String getPopContent() {
		return popContent;
	}

	public void setPopContent(String popContent) {
		this.popContent = popContent;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
}
