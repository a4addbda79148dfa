/*
 * Data for one shop advertisement: which shop shows it, what kind it is, what it shows, and the
 * hours it plays.
 */
package com.belbelio.pos.shop;

import com.belbelio.common.model.DataEntity;

/**
 * 门店广告
 */
public class ShopAdvert extends DataEntity {

	private static final long serialVersionUID = 1L;
	private String id; // 编号
	private String officeId; // 适用门店，为空时所有门店播放
	private String advertType; // 广告类型：logo、pic、video、slogan
	private String advertInfo; // 广告内容（文件地址或标语）
	/**
	 * The hours are strings, so comparing them with the clock needs a numeric parse; compared as
	 * text, "9" sorts after "10".
	 */
	private String playBeginTime; // 开始播放的小时
	private String playEndTime; // 结束播放的小时（不含）

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOfficeId() {
		return officeId;
	}

	public void setOfficeId(String officeId) {
		this.officeId = officeId;
	}

	public String getAdvertType() {
		return advertType;
	}

	public void setAdvertType(String advertType) {
		this.advertType = advertType;
	}

	public String getAdvertInfo() {
		return advertInfo;
	}

	public void setAdvertInfo(String advertInfo) {
		this.advertInfo = advertInfo;
	}

	public String getPlayBeginTime() {
		return playBeginTime;
	}

	public void setPlayBeginTime(String playBeginTime) {
		this.playBeginTime = playBeginTime;
	}

	public String getPlayEndTime() {
		return playEndTime;
	}

	public void setPlayEndTime(String playEndTime) {
		this.playEndTime = playEndTime;
	}
}
