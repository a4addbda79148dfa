package com.belbelio.pos.print.pop;

import com.belbelio.pos.print.LabelPrintEntity;

import java.io.Serializable;
import java.util.Map;

/**
 * POP排版模版
 * 
 */
public class PopTemplate implements Serializable {
	/**
	 * The version id is fixed, so stored instances stay readable only while field types remain
	 * compatible.
	 */
	private static final long serialVersionUID = 1409428969653601465L;
	/** 模版编号 */
	private String templateId;

	/** pdf打印纸张的摆放(横向/纵向) */
	private int orientation;

	/** A4纸张尺寸（长宽） */
	private Map<String, Integer> areaSize;

	/** 按钮列表，Map的key为按钮名称 */
	private Map<String, LabelPrintEntity> btnList;

	/** 打印范围边框信息 */
	private Map<String, String> borderInfo;

	/**
	 * @return 获取 areaSize 的值
	 */
	public Map<String, Integer> getAreaSize() {
		// These getters and setters hand over the stored maps themselves, not copies, so changes
		// made by a caller are seen by every holder of this template.
		return areaSize;
	}

	/**
	 * 设置 areaSize = areaSize
	 */
	public void setAreaSize(Map<String, Integer> areaSize) {
		this.areaSize = areaSize;
	}

	/**
	 * @return 获取 templateId 的值
	 */
	public String getTemplateId() {
		return templateId;
	}

	/**
	 * 设置 templateId = templateId
	 */
	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	/**
	 * @return 获取 orientation 的值
	 */
	public int getOrientation() {
		return orientation;
	}

	/**
	 * 设置 orientation = orientation
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	/**
	 * @return 获取 borderInfo 的值
	 */
	public Map<String, String> getBorderInfo() {
		return borderInfo;
	}

	/**
	 * 设置 borderInfo = borderInfo
	 */
	public void setBorderInfo(Map<String, String> borderInfo) {
		this.borderInfo = borderInfo;
	}

	/**
	 * @return 获取 btnList 的值
	 */
	public Map<String, LabelPrintEntity> getBtnList() {
		return btnList;
	}

	/**
	 * 设置 btnList = btnList
	 */
	public void setBtnList(Map<String, LabelPrintEntity> btnList) {
		this.btnList = btnList;
	}

}
