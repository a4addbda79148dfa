/*
 * Holds the data for one POP print job: goods name, general text, effective time, copy count, and
 * a list of PopDataDetail rows.
 */
package com.belbelio.pos.print.pop;

import java.io.Serializable;
import java.util.List;

/**
 * POP打印数据
 */
public class PopData implements Serializable {

	private static final long serialVersionUID = 1L;
	private String goodsName; // 商品名称
	private String popInfo; // 普通信息
	private String popEffectiveDate; // 生效时间
	/**
	 * Has no initial value, so it is 0 until setCopies is called.
	 */
	private int copies; // 打印份数
	/**
	 * Null until set; the setter stores the given list reference as is.
	 */
	private List<PopDataDetail> popDataDetailList; // POP详情

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public String getPopInfo() {
		return popInfo;
	}

	public void setPopInfo(String popInfo) {
		this.popInfo = popInfo;
	}

	public String getPopEffectiveDate() {
		return popEffectiveDate;
	}

	public void setPopEffectiveDate(String popEffectiveDate) {
		this.popEffectiveDate = popEffectiveDate;
	}

	public int getCopies() {
		return copies;
	}

	public void setCopies(int copies) {
		this.copies = copies;
	}

	public List<PopDataDetail> getPopDataDetailList() {
		return popDataDetailList;
	}

	public void setPopDataDetailList(List<PopDataDetail> popDataDetailList) {
		this.popDataDetailList = popDataDetailList;
	}
}
