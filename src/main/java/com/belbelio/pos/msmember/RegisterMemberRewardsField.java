/*
 * Holds one configured field value for member-registration rewards: a column name and value, the
 * owning entity name, a channel and five free extension strings. All values are plain strings with
 * no validation, defaults or derived state, and it inherits whatever common entity fields
 * DataEntity provides.
 */
package com.belbelio.pos.msmember;

import com.belbelio.common.model.DataEntity;

/**
* @FileName RegisterMemberRewardsField.java
* @Description 注册会员奖励配置字段取值表
*/
public class RegisterMemberRewardsField extends DataEntity {

    /**
     * Fixed version id that Java serialization uses to match stored instances of this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 字段名
     */
    private String colName;
    /**
     * 字段值
     */
    private String colValue;
    /**
     * 主表名
     */
    private String entityName;
    /**
     * 渠道
     */
    private String channel;
    /**
     * 扩展字段1
     */
    private String exField1;
    /**
     * 扩展字段2
     */
    private String exField2;
    /**
     * 扩展字段3
     */
    private String exField3;
    /**
     * 扩展字段4
     */
    private String exField4;
    /**
     * 扩展字段5
     */
    private String exField5;

    public String getColName() {
        return colName;
    }

    public String getColValue() {
        return colValue;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getChannel() {
        return channel;
    }

    public String getExField1() {
        return exField1;
    }

    public String getExField2() {
        return exField2;
    }

    public String getExField3() {
        return exField3;
    }

    public String getExField4() {
        return exField4;
    }

    public String getExField5() {
        return exField5;
    }

    /**
     * Setters assign as given, accepting null or empty values without checks, so callers must
     * validate column names and values themselves.
     */
    public void setColName(String colName) {
        this.colName = colName;
    }

    public void setColValue(String colValue) {
        this.colValue = colValue;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setExField1(String exField1) {
        this.exField1 = exField1;
    }

    public void setExField2(String exField2) {
        this.exField2 = exField2;
    }

    public void setExField3(String exField3) {
        this.exField3 = exField3;
    }

    public void setExField4(String exField4) {
        this.exField4 = exField4;
    }

    public void setExField5(String exField5) {
        this.exField5 = exField5;
    }
}
