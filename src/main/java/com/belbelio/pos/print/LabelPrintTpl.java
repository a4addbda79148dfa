/*
 * Holds one price-label template as plain serializable properties, each stored and returned as the
 * same reference it was set with. In the label printer, labelType chooses between template-driven
 * and fixed preset layouts, printType decides whether captions are drawn, btnList supplies the
 * elements to draw, areaSize gives the "width" and "height" of one grid cell, and printInfo
 * carries string settings such as "printType", "row", "col", "left" and "top".
 */
package com.belbelio.pos.print;

import java.io.Serializable;
import java.util.Map;

/**
 * 价签打印模版定义
 */
public class LabelPrintTpl implements Serializable{


	private static final long serialVersionUID = 1409428969653601465L;

	/**
	 * 区域按钮列表
	 */
	private Map<String,LabelPrintEntity> btnList;

	/**
	 * 标签尺寸
	 */
	private Map<String, Integer> areaSize;

	/**
	 * 打印类型
	 */
	private String printType;

	/**
	 * 标签类型
	 */
	private String labelType;

	/**
	 * 页面尺寸
	 */
	private Map<String,Integer> pageSize;
	
	/**
	 * 打印信息
	 */
	private Map<String,String> printInfo;

	public Map<String, LabelPrintEntity> getBtnList() {
		return btnList;
	}

	public void setBtnList(Map<String, LabelPrintEntity> btnList) {
		this.btnList = btnList;
	}

	public Map<String, Integer> getAreaSize() {
		return areaSize;
	}

	public void setAreaSize(Map<String, Integer> areaSize) {
		this.areaSize = areaSize;
	}

	public String getPrintType() {
		return printType;
	}

	public void setPrintType(String printType) {
		this.printType = printType;
	}

	public String getLabelType() {
		return labelType;
	}

	public void setLabelType(String labelType) {
		this.labelType = labelType;
	}

	public Map<String, Integer> getPageSize() {
		return pageSize;
	}

	public void setPageSize(Map<String, Integer> pageSize) {
		this.pageSize = pageSize;
	}

	public Map<String, String> getPrintInfo() {
		return printInfo;
	}

	public void setPrintInfo(Map<String, String> printInfo) {
		this.printInfo = printInfo;
	}
}
