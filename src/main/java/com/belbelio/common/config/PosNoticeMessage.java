/*
 * Plain holder for one notice: seven strings with getters and setters and no logic, so the id,
 * status and times all stay as text.
 */
package com.belbelio.common.config;

/**
 * One row of the local table POS_NOTICE_MESSAGE: a notice pushed to this POS by the back office.
 */
public class PosNoticeMessage {

	private String id;		//编号
	private String message;		//消息内容
	private String messageParam;		//消息参数
	/**
	 * Status is text, so a check for unread compares it with the string "0" using equals, not as a
	 * number.
	 */
	private String status;		//状态（0：未读）
	/**
	 * No format is enforced on the three times here; whatever text the table or sender gives is
	 * kept as it is.
	 */
	private String createTime;		//创建时间
	private String receiveTime;		//接收时间
	private String statusTime;		//状态时间

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessageParam() {
		return messageParam;
	}

	public void setMessageParam(String messageParam) {
		this.messageParam = messageParam;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getReceiveTime() {
		return receiveTime;
	}

	public void setReceiveTime(String receiveTime) {
		this.receiveTime = receiveTime;
	}

	public String getStatusTime() {
		return statusTime;
	}

	public void setStatusTime(String statusTime) {
		this.statusTime = statusTime;
	}
}
