/*
 * Bean for one time window of a goods-dispatch rule, with its begin and end times kept as strings.
 */
package com.belbelio.pos.msmember;

import com.belbelio.common.model.DataEntity;

/**
 * 配货规则的配货时间段
 */
public class MsSendGoodsTimes extends DataEntity {

	private static final long serialVersionUID = 1L;
	private String id; // 编号
	/**
	 * The times are plain strings, and nothing here checks their format or that the begin time
	 * comes before the end time.
	 */
	private String beginTime; // 开始时间
	private String endTime; // 结束时间

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
}
