/*
 * Models one sales order as a mutable bean built on `DataEntity`. It carries the sale time, the
 * selling department, the member, the guide, the amount due, the channel, the status, item counts
 * and five free extension fields. Each field has a getter and a setter that store and return the
 * value unchanged, with no checks. The only behaviour beyond plain storage is the fastjson date
 * pattern on the sale time, which fixes how that field is written to and read from JSON.
 */
package com.belbelio.pos.goods;

import com.alibaba.fastjson.annotation.JSONField;
import com.belbelio.common.model.DataEntity;

import java.util.Date;

/**
 * 销售-销售单
 */
public class SmgGoodsSales extends DataEntity {
  
	/**
	 * A fixed serial version keeps previously serialized instances readable after recompiling, as
	 * long as the field layout stays compatible.
	 */
	private static final long serialVersionUID = 1482531380885067373L;
	private String id;
	/**
	 * `java.util.Date` is mutable, and the setter keeps the caller's reference, so changing that
	 * `Date` object later also changes this order's sale time.
	 */
	private Date salesDate;
	/**
	 * The department is kept three ways (id, number, name) side by side, so the three must be set
	 * together to stay consistent.
	 */
	private String salesdepartId;
	private String salesdepartNo;
	private String salesdepartName;
	private String companyId;
	private String salesType;
	/**
	 * Member details are copied onto the order rather than looked up, so they reflect whatever
	 * values were set when the order was filled in.
	 */
	private String memberId;
	private String memberNo;
	private String memberName;
	private String memberMobile;
	private String guideNo;
	private String guideId;
	private String guideName;
	/**
	 * A primitive `long` defaults to 0 when never set, so an unset amount due cannot be told apart
	 * from a real zero.
	 */
	private long duePay;
	private String salesChannelId;
	private String salesStatus;
	/**
	 * The five extension slots are generic strings with no meaning assigned in this class.
	 */
	private String exField1;
	private String exField2;
	private String exField3;
	private String exField4;
	private String exField5;
	/**
	 * Both counts are strings, so summing or comparing them numerically requires parsing; for
	 * example, "3" and "12" compare as text with "12" first.
	 */
	private String goodsItemsNum;
	private String goodsTotalNum;


	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

    /**
     * fastjson writes `salesDate` as text such as 2024-01-05 09:30:00 instead of its default
     * epoch-millisecond number, and uses the same pattern when reading it back.
     */
    @JSONField(format="yyyy-MM-dd HH:mm:ss")
	public Date getSalesDate() {
		return salesDate;
	}

	public void setSalesDate(Date salesDate) {
		this.salesDate = salesDate;
	}
	public String getSalesdepartId() {
		return salesdepartId;
	}

	public void setSalesdepartId(String salesdepartId) {
		this.salesdepartId = salesdepartId;
	}

	public String getSalesdepartNo() {
		return salesdepartNo;
	}

	public void setSalesdepartNo(String salesdepartNo) {
		this.salesdepartNo = salesdepartNo;
	}

	public String getSalesdepartName() {
		return salesdepartName;
	}

	public void setSalesdepartName(String salesdepartName) {
		this.salesdepartName = salesdepartName;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getSalesType() {
		return salesType;
	}

	public void setSalesType(String salesType) {
		this.salesType = salesType;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getMemberNo() {
		return memberNo;
	}

	public void setMemberNo(String memberNo) {
		this.memberNo = memberNo;
	}

	public String getMemberName() {
		return memberName;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	public String getMemberMobile() {
		return memberMobile;
	}

	public void setMemberMobile(String memberMobile) {
		this.memberMobile = memberMobile;
	}

	public String getGuideNo() {
		return guideNo;
	}

	public void setGuideNo(String guideNo) {
		this.guideNo = guideNo;
	}

	public String getGuideId() {
		return guideId;
	}

	public void setGuideId(String guideId) {
		this.guideId = guideId;
	}

	public String getGuideName() {
		return guideName;
	}

	public void setGuideName(String guideName) {
		this.guideName = guideName;
	}

	public long getDuePay() {
		return duePay;
	}

	public void setDuePay(long duePay) {
		this.duePay = duePay;
	}

	public String getSalesChannelId() {
		return salesChannelId;
	}

	public void setSalesChannelId(String salesChannelId) {
		this.salesChannelId = salesChannelId;
	}

	public String getSalesStatus() {
		return salesStatus;
	}

	public void setSalesStatus(String salesStatus) {
		this.salesStatus = salesStatus;
	}

	public String getExField1() {
		return exField1;
	}

	public void setExField1(String exField1) {
		this.exField1 = exField1;
	}

	public String getExField2() {
		return exField2;
	}

	public void setExField2(String exField2) {
		this.exField2 = exField2;
	}

	public String getExField3() {
		return exField3;
	}

	public void setExField3(String exField3) {
		this.exField3 = exField3;
	}

	public String getExField4() {
		return exField4;
	}

	public void setExField4(String exField4) {
		this.exField4 = exField4;
	}

	public String getExField5() {
		return exField5;
	}

	public void setExField5(String exField5) {
		this.exField5 = exField5;
	}
	
	public String getGoodsItemsNum() {
		return goodsItemsNum;
	}

	public void setGoodsItemsNum(String goodsItemsNum) {
		this.goodsItemsNum = goodsItemsNum;
	}

	public String getGoodsTotalNum() {
		return goodsTotalNum;
	}

	public void setGoodsTotalNum(String goodsTotalNum) {
		this.goodsTotalNum = goodsTotalNum;
	}
}
