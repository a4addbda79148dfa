/*
 * Holds seven nullable String fields behind plain getters and setters, and gives them value
 * semantics. equals, hashCode and toString each read every field through its getter, in the same
 * fixed order, so two instances with the same texts in every field are equal and hash alike.
 * equals also asks the other object's canEqual, which lets a subclass refuse equality with a plain
 * instance. No field is checked or defaulted, so any of them may be null at any time.
 */
package com.belbelio.pos.msmember;

public class MsShopLoyaltyRuleAstrict {
    /**
     * Every field here takes part in equals and hashCode, so changing one after the object has
     * been put in a HashSet or used as a HashMap key changes its hash and the entry can no longer
     * be found.
     */
    private String entityType;

    private String entityValue;

    private String exField1;

    private String exField2;

    private String exField3;

    private String exField4;

    private String exField5;

    public String getEntityType() {
        return entityType;
    }

    public String getEntityValue() {
        return entityValue;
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

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public void setEntityValue(String entityValue) {
        this.entityValue = entityValue;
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

    @Override
    public boolean equals(Object o) {
        // Comparing an object with itself returns true at once, without reading any field.
        if (o == this) return true;
        // instanceof is false for null, so equals(null) returns false rather than throwing.
        if (!(o instanceof MsShopLoyaltyRuleAstrict)) return false;
        MsShopLoyaltyRuleAstrict other = (MsShopLoyaltyRuleAstrict) o;
        // The check is made on the other object, not this one. If a subclass overrides canEqual to
        // accept only its own type, a base instance and a subclass instance then compare unequal
        // in both directions, which keeps equals symmetric.
        if (!other.canEqual(this)) return false;
        Object this$entityType = getEntityType();
        Object other$entityType = other.getEntityType();
        // Null-aware test used for each field: two nulls count as equal, a null and a non-null
        // differ, and otherwise String.equals compares the texts case-sensitively; the first
        // differing field ends the method with false.
        if (this$entityType == null ? other$entityType != null : !this$entityType.equals(other$entityType)) return false;
        Object this$entityValue = getEntityValue();
        Object other$entityValue = other.getEntityValue();
        if (this$entityValue == null ? other$entityValue != null : !this$entityValue.equals(other$entityValue)) return false;
        Object this$exField1 = getExField1();
        Object other$exField1 = other.getExField1();
        if (this$exField1 == null ? other$exField1 != null : !this$exField1.equals(other$exField1)) return false;
        Object this$exField2 = getExField2();
        Object other$exField2 = other.getExField2();
        if (this$exField2 == null ? other$exField2 != null : !this$exField2.equals(other$exField2)) return false;
        Object this$exField3 = getExField3();
        Object other$exField3 = other.getExField3();
        if (this$exField3 == null ? other$exField3 != null : !this$exField3.equals(other$exField3)) return false;
        Object this$exField4 = getExField4();
        Object other$exField4 = other.getExField4();
        if (this$exField4 == null ? other$exField4 != null : !this$exField4.equals(other$exField4)) return false;
        Object this$exField5 = getExField5();
        Object other$exField5 = other.getExField5();
        if (this$exField5 == null ? other$exField5 != null : !this$exField5.equals(other$exField5)) return false;
        return true;
    }
    /**
     * Returns true for this class and any subclass; a subclass that adds state should override it
     * so that equals stays symmetric.
     */
    protected boolean canEqual(Object other) {
        return other instanceof MsShopLoyaltyRuleAstrict;
    }
    @Override
    public int hashCode() {
        int PRIME = 59;
        // Each step multiplies the running result by 59 and adds the field's hash, or 43 for a
        // null field, in the same field order as equals. With entityType and entityValue both null
        // the result is 102 after the first step and 6061 after the second; later steps overflow
        // int and wrap, which Java allows without error.
        int result = 1;
        Object $entityType = getEntityType();
        result = result * 59 + (($entityType == null) ? 43 : $entityType.hashCode());
        Object $entityValue = getEntityValue();
        result = result * 59 + (($entityValue == null) ? 43 : $entityValue.hashCode());
        Object $exField1 = getExField1();
        result = result * 59 + (($exField1 == null) ? 43 : $exField1.hashCode());
        Object $exField2 = getExField2();
        result = result * 59 + (($exField2 == null) ? 43 : $exField2.hashCode());
        Object $exField3 = getExField3();
        result = result * 59 + (($exField3 == null) ? 43 : $exField3.hashCode());
        Object $exField4 = getExField4();
        result = result * 59 + (($exField4 == null) ? 43 : $exField4.hashCode());
        Object $exField5 = getExField5();
        return result * 59 + (($exField5 == null) ? 43 : $exField5.hashCode());
    }
    @Override
    public String toString() {
        // A null field is printed as the text null, so it reads the same as a field that holds the
        // four letters null.
        return "MsShopLoyaltyRuleAstrict(entityType=" + getEntityType() + ", entityValue=" + getEntityValue() + ", exField1=" + getExField1() + ", exField2=" + getExField2() + ", exField3=" + getExField3() + ", exField4=" + getExField4() + ", exField5=" + getExField5() + ")";
    }
}
