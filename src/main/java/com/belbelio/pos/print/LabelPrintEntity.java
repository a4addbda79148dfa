/*
 * Describes one element placed on a price-label or POP template: which property supplies its
 * value, how it is drawn (type, position, font, colour, wrapping) and the size of its box. It is a
 * plain serializable holder with no logic of its own.
 */
package com.belbelio.pos.print;

import java.io.Serializable;
import java.util.Map;

/**
 * 价签、POP模版上的一个元素
 */
public class LabelPrintEntity implements Serializable {

	private static final long serialVersionUID = 1L;
	private String key; // 取值的属性名
	private String name; // 显示名称
	private String type; // 类型：long、barcode-1等
	/**
	 * Primitive double, so an unset coordinate reads as 0.0 rather than null; the same holds for
	 * y.
	 */
	private double x; // 横坐标
	private double y; // 纵坐标
	/**
	 * Primitive int, so an unset size reads as 0.
	 */
	private int fontSize; // 字体大小
	private String fontWeight; // 是否粗体
	private String fontFamily; // 字体
	private String color; // 颜色
	private String wrapFlag; // 是否换行
	/**
	 * Width and height are kept as strings under the keys w and h, so readers must parse them; the
	 * map is null until set.
	 */
	private Map<String, String> dropsize; // 元素的宽高（w、h）

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public String getFontWeight() {
		return fontWeight;
	}

	public void setFontWeight(String fontWeight) {
		this.fontWeight = fontWeight;
	}

	public String getFontFamily() {
		return fontFamily;
	}

	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getWrapFlag() {
		return wrapFlag;
	}

	public void setWrapFlag(String wrapFlag) {
		this.wrapFlag = wrapFlag;
	}

	public Map<String, String> getDropsize() {
		return dropsize;
	}

	public void setDropsize(Map<String, String> dropsize) {
		this.dropsize = dropsize;
	}
}
