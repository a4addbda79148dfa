/*
 * Records one freight charge line, with its type, template, amount and ticket, as a DataEntity
 * subclass. Without Lombok annotations, equals and hashCode come from DataEntity, and each
 * accessor only reads or writes its field.
 */
package com.belbelio.pos.goods.entity;

import com.belbelio.common.model.DataEntity;

public class MsGoodsFreightDetail extends DataEntity{

	  private String id;	//	uuid

	  private String takeOutId;	//	解决方案( 外卖配送)主表id

	  /**
	   * The type is a string code, so test it with equals, for example
	   * "1".equals(getFreightType()).
	   */
	  private String freightType;//	费用类型(0：常量费用(EDI), 、1：商品阶梯，2：价格阶梯)

	  private String freightTemplateId;//	费用模板id

	  /**
	   * A boxed Long that may be null; unboxing an unset amount into a long throws
	   * NullPointerException.
	   */
	  private Long freightMoney;//	配送费用

	  private String ticketId;//	账务编号

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTakeOutId() {
		return takeOutId;
	}

	public void setTakeOutId(String takeOutId) {
		this.takeOutId = takeOutId;
	}

	public String getFreightType() {
		return freightType;
	}

	public void setFreightType(String freightType) {
		this.freightType = freightType;
	}

	public String getFreightTemplateId() {
		return freightTemplateId;
	}

	public void setFreightTemplateId(String freightTemplateId) {
		this.freightTemplateId = freightTemplateId;
	}

	public Long getFreightMoney() {
		return freightMoney;
	}

	public void setFreightMoney(Long freightMoney) {
		this.freightMoney = freightMoney;
	}

	public String getTicketId() {
		return ticketId;
	}

	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}
}
