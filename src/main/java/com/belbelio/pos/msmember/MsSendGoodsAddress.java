/*
 * Holds one member's delivery address for sending goods as string fields with plain getters and
 * setters and no logic. The region parts (province, city, area, district), the detail line and the
 * whole-address text are stored separately, and none is built from the others here. Code that
 * edits one part must update wholeAdress itself if the two are to agree. The uppercase name above
 * each field records the name it maps to, and exField1 through exField7 are unnamed spare slots.
 */
package com.belbelio.pos.msmember;

import com.belbelio.common.model.DataEntity;

public class MsSendGoodsAddress extends DataEntity {


    /**
     * Fixed serial version, so serialized instances stay compatible across edits until it is
     * changed.
     */
    private static final long serialVersionUID = -8234893450638173586L;

    //ID
    private String id;
    //MEMBER_ID
    private String memberId;
    //LINK_PERSON
    private String linkPerson;
    //LINK_TELE
    private String linkTele;
    //PROVINCE
    private String province;
    //CITY
    private String city;
    //AREA
    private String area;
    //DISTRICT
    private String district;
    //WHOLE_ADRESS
    private String wholeAdress;
    //DETAIL_ADDRESS
    private String detailAddress;
    //CHANNEL
    private String channel;
    //EX_FIELD_1
    private String exField1;
    //EX_FIELD_2
    private String exField2;
    //EX_FIELD_3
    private String exField3;
    //EX_FIELD_4
    private String exField4;
    //EX_FIELD_5
    private String exField5;
    //EX_FIELD_6
    private String exField6;
    //EX_FIELD_7
    private String exField7;

    /**
     * A separate identifier from id and memberId, and the only field without an uppercase name
     * above it; nothing in this class links it to the other two.
     */
    private String sendAddressId;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    /**
     * Returns null until set; it is independent of getId.
     */
    public String getSendAddressId() {
        return sendAddressId;
    }

    public void setSendAddressId(String sendAddressId) {
        this.sendAddressId = sendAddressId;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getLinkPerson() {
        return linkPerson;
    }

    public void setLinkPerson(String linkPerson) {
        this.linkPerson = linkPerson;
    }

    public String getLinkTele() {
        return linkTele;
    }

    /**
     * Stores the phone text as given, with no format or length check here.
     */
    public void setLinkTele(String linkTele) {
        this.linkTele = linkTele;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getWholeAdress() {
        return wholeAdress;
    }

    /**
     * Only replaces the combined text; province, city, area, district and detailAddress are
     * neither read nor changed.
     */
    public void setWholeAdress(String wholeAdress) {
        this.wholeAdress = wholeAdress;
    }

    public String getDetailAddress() {
        return detailAddress;
    }

    /**
     * Kept apart from wholeAdress, so setting it does not change the combined text.
     */
    public void setDetailAddress(String detailAddress) {
        this.detailAddress = detailAddress;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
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

    public String getExField6() {
        return exField6;
    }

    public void setExField6(String exField6) {
        this.exField6 = exField6;
    }

    public String getExField7() {
        return exField7;
    }

    public void setExField7(String exField7) {
        this.exField7 = exField7;
    }

}
