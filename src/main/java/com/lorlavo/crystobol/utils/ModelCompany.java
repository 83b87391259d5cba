package com.lorlavo.crystobol.utils;

import org.json.JSONArray;

/**
 * Value holder: nine Strings, three JSONArrays, eight booleans and an int, all public.
 */
public class ModelCompany {
    public String value1;
    public String value2;
    public String value3;
    public String value4;
    public String value5;
    public String value6;
    public String value7;
    public String value8;
    public String value9;
    /**
     * The JSONArray setters keep the passed reference, so the caller and this object share one
     * array.
     */
    public JSONArray value10;
    public JSONArray value11;
    public JSONArray value12;

    /**
     * Primitive booleans default to false, so "never set" cannot be told apart from false.
     */
    public boolean value13;
    public boolean value14;
    public boolean value15;
    public boolean value16;
    public boolean value17;
    public boolean value18;
    public boolean value19;
    public boolean value20;
    /**
     * Primitive int, so an unset value reads as 0.
     */
    public int value21;

    /**
     * No-arg constructor; every field keeps its Java default until a setter or direct write.
     */
    public ModelCompany() {
    }

    public String getValue1() {
        return value1;
    }

    public void setValue1(String value) {
        this.value1 = value;
    }

    public String getValue2() {
        return value2;
    }

    public void setValue2(String value) {
        this.value2 = value;
    }

    public String getValue3() {
        return value3;
    }

    public void setValue3(String value) {
        this.value3 = value;
    }

    public String getValue4() {
        return value4;
    }

    public void setValue4(String value) {
        this.value4 = value;
    }

    public String getValue5() {
        return value5;
    }

    public void setValue5(String value) {
        this.value5 = value;
    }

    public String getValue6() {
        return value6;
    }

    public void setValue6(String value) {
        this.value6 = value;
    }

    public String getValue7() {
        return value7;
    }

    public void setValue7(String value) {
        this.value7 = value;
    }

    public String getValue8() {
        return value8;
    }

    public void setValue8(String value) {
        this.value8 = value;
    }

    public String getValue9() {
        return value9;
    }

    public void setValue9(String value) {
        this.value9 = value;
    }

    public JSONArray getValue10() {
        return value10;
    }

    public void setValue10(JSONArray value) {
        this.value10 = value;
    }

    public JSONArray getValue11() {
        return value11;
    }

    public void setValue11(JSONArray value) {
        this.value11 = value;
    }

    public JSONArray getValue12() {
        return value12;
    }

    public void setValue12(JSONArray value) {
        this.value12 = value;
    }

    public boolean getValue13() {
        return value13;
    }

    public void setValue13(boolean value) {
        this.value13 = value;
    }

    public boolean getValue14() {
        return value14;
    }

    public void setValue14(boolean value) {
        this.value14 = value;
    }

    public boolean getValue15() {
        return value15;
    }

    public void setValue15(boolean value) {
        this.value15 = value;
    }

    public boolean getValue16() {
        return value16;
    }

    public void setValue16(boolean value) {
        this.value16 = value;
    }

    public boolean getValue17() {
        return value17;
    }

    public void setValue17(boolean value) {
        this.value17 = value;
    }

    public boolean getValue18() {
        return value18;
    }

    public void setValue18(boolean value) {
        this.value18 = value;
    }

    public boolean getValue19() {
        return value19;
    }

    public void setValue19(boolean value) {
        this.value19 = value;
    }

    public boolean getValue20() {
        return value20;
    }

    public void setValue20(boolean value) {
        this.value20 = value;
    }

    public int getValue21() {
        return value21;
    }

    public void setValue21(int value) {
        this.value21 = value;
    }

    /**
     * Named accessors used by CompanyActivity and the company adaptors. Each name reads or writes
     * one of the fields above; a value set under one name is read back under the other names of
     * the same field.
     */
    public void setRegisteredName(String value) {
        this.value1 = value;
    }

    public String getCompanyName() {
        return value1;
    }

    public String getName() {
        return value1;
    }

    public void setRegistrationNumber(String value) {
        this.value2 = value;
    }

    public String getRegistrationNo() {
        return value2;
    }

    public String getRefNo() {
        return value2;
    }

    public void setId(String value) {
        this.value3 = value;
    }

    public String getMemberId() {
        return value3;
    }

    public void setRegisteredDate(String value) {
        this.value4 = value;
    }

    public String getDateRegistered() {
        return value4;
    }

    public String getDateReg() {
        return value4;
    }

    public void setIdentityNumber(String value) {
        this.value5 = value;
    }

    public String getIdNo() {
        return value5;
    }

    public void setMobileNumber(String value) {
        this.value6 = value;
    }

    public String getMobileNo() {
        return value6;
    }

    public void setEmailAddress(String value) {
        this.value7 = value;
    }

    public String getEmail() {
        return value7;
    }

    public String getEmailAddress() {
        return value7;
    }

    public void setReason(String value) {
        this.value8 = value;
    }

    public String getRejectionReason() {
        return value8;
    }

    public void setCompanyId(String value) {
        this.value9 = value;
    }

    public String getCompanyId() {
        return value9;
    }

    public void setCompanyMembers(JSONArray value) {
        this.value10 = value;
    }

    public JSONArray getCompanyInfo() {
        return value10;
    }

    public void setFiles(JSONArray value) {
        this.value11 = value;
    }

    public JSONArray getDocuments() {
        return value11;
    }

    public JSONArray getFiles() {
        return value11;
    }

    public void setMemberEmails(JSONArray value) {
        this.value12 = value;
    }

    public JSONArray getEmailAddresses() {
        return value12;
    }

    public void setActive(boolean value) {
        this.value13 = value;
    }

    public boolean isActive() {
        return value13;
    }

    public void setValidated(boolean value) {
        this.value14 = value;
    }

    public boolean isValidated() {
        return value14;
    }

    public boolean isVerified() {
        return value14;
    }

    public void setValidNumber(boolean value) {
        this.value15 = value;
    }

    public boolean isNumberValid() {
        return value15;
    }

    public void setValidName(boolean value) {
        this.value16 = value;
    }

    public boolean isNameValid() {
        return value16;
    }

    public void setValidDate(boolean value) {
        this.value17 = value;
    }

    public boolean isDateValid() {
        return value17;
    }

    public void setValidCertificate(boolean value) {
        this.value18 = value;
    }

    public boolean isCertValid() {
        return value18;
    }

    public void setValidApproval(boolean value) {
        this.value19 = value;
    }

    public boolean isApprovalValid() {
        return value19;
    }

    public void setValidCr12(boolean value) {
        this.value20 = value;
    }

    public boolean isCr12Valid() {
        return value20;
    }

    public void setEditCount(int value) {
        this.value21 = value;
    }

    public int getAttempts() {
        return value21;
    }
}
