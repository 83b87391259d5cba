/*
 * Holds one company record as public fields: names, numbers, contact details, JSON arrays of
 * members, files and member emails, eight validation flags and an edit counter. It has no logic
 * beyond getting and setting. Each field is reachable through a numbered getValueN/setValueN pair,
 * a named setter and one or more named getters, all touching the same storage. The flags and the
 * counter are primitives, so they default to false and 0 and can never be null, unlike the String
 * and JSONArray fields.
 */
package com.lorlavo.crystobol.utils;

import org.json.JSONArray;

public class ModelCompany {
    public String registeredName;
    public String registrationNumber;
    public String id;
    public String registeredDate;
    public String identityNumber;
    public String mobileNumber;
    public String emailAddress;
    public String reason;
    public String companyId;
    public JSONArray companyMembers;
    public JSONArray files;
    public JSONArray memberEmails;

    public boolean active;
    public boolean validated;
    public boolean validNumber;
    public boolean validName;
    public boolean validDate;
    public boolean validCertificate;
    public boolean validApproval;
    public boolean validCr12;
    public int editCount;

    /**
     * Leaves every String and JSONArray null, every flag false and editCount 0. Fields are filled
     * afterwards through setters or direct assignment.
     */
    public ModelCompany() {
    }

    /**
     * N follows declaration order: getValue1 is registeredName, getValue9 is companyId, getValue13
     * is active and getValue21 is editCount.
     */
    public String getValue1() {
        return registeredName;
    }

    public void setValue1(String value) {
        this.registeredName = value;
    }

    public String getValue2() {
        return registrationNumber;
    }

    public void setValue2(String value) {
        this.registrationNumber = value;
    }

    public String getValue3() {
        return id;
    }

    public void setValue3(String value) {
        this.id = value;
    }

    public String getValue4() {
        return registeredDate;
    }

    public void setValue4(String value) {
        this.registeredDate = value;
    }

    public String getValue5() {
        return identityNumber;
    }

    public void setValue5(String value) {
        this.identityNumber = value;
    }

    public String getValue6() {
        return mobileNumber;
    }

    public void setValue6(String value) {
        this.mobileNumber = value;
    }

    public String getValue7() {
        return emailAddress;
    }

    public void setValue7(String value) {
        this.emailAddress = value;
    }

    public String getValue8() {
        return reason;
    }

    public void setValue8(String value) {
        this.reason = value;
    }

    public String getValue9() {
        return companyId;
    }

    public void setValue9(String value) {
        this.companyId = value;
    }

    public JSONArray getValue10() {
        return companyMembers;
    }

    /**
     * Stores the caller's JSONArray reference, not a copy, so later edits to that array are seen
     * by getValue10 and getCompanyInfo.
     */
    public void setValue10(JSONArray value) {
        this.companyMembers = value;
    }

    public JSONArray getValue11() {
        return files;
    }

    public void setValue11(JSONArray value) {
        this.files = value;
    }

    public JSONArray getValue12() {
        return memberEmails;
    }

    public void setValue12(JSONArray value) {
        this.memberEmails = value;
    }

    public boolean getValue13() {
        return active;
    }

    public void setValue13(boolean value) {
        this.active = value;
    }

    public boolean getValue14() {
        return validated;
    }

    public void setValue14(boolean value) {
        this.validated = value;
    }

    public boolean getValue15() {
        return validNumber;
    }

    public void setValue15(boolean value) {
        this.validNumber = value;
    }

    public boolean getValue16() {
        return validName;
    }

    public void setValue16(boolean value) {
        this.validName = value;
    }

    public boolean getValue17() {
        return validDate;
    }

    public void setValue17(boolean value) {
        this.validDate = value;
    }

    public boolean getValue18() {
        return validCertificate;
    }

    public void setValue18(boolean value) {
        this.validCertificate = value;
    }

    public boolean getValue19() {
        return validApproval;
    }

    public void setValue19(boolean value) {
        this.validApproval = value;
    }

    public boolean getValue20() {
        return validCr12;
    }

    public void setValue20(boolean value) {
        this.validCr12 = value;
    }

    public int getValue21() {
        return editCount;
    }

    public void setValue21(int value) {
        this.editCount = value;
    }

    /**
     * Named accessors used by CompanyActivity and the company adaptors. Each name reads or writes
     * one of the fields above; a value set under one name is read back under the other names of
     * the same field.
     */
    public void setRegisteredName(String value) {
        // getCompanyName, getName and getValue1 all return what this stores.
        this.registeredName = value;
    }

    public String getCompanyName() {
        return registeredName;
    }

    public String getName() {
        return registeredName;
    }

    public void setRegistrationNumber(String value) {
        this.registrationNumber = value;
    }

    public String getRegistrationNo() {
        return registrationNumber;
    }

    /**
     * Returns registrationNumber, the same value as getRegistrationNo and getValue2; there is no
     * separate reference field.
     */
    public String getRefNo() {
        return registrationNumber;
    }

    public void setId(String value) {
        // id and companyId are separate fields. This one is read by getMemberId and getValue3,
        // while setCompanyId and getCompanyId use companyId.
        this.id = value;
    }

    public String getMemberId() {
        return id;
    }

    public void setRegisteredDate(String value) {
        this.registeredDate = value;
    }

    public String getDateRegistered() {
        return registeredDate;
    }

    /**
     * getDateReg, getDateRegistered and getValue4 all read registeredDate.
     */
    public String getDateReg() {
        return registeredDate;
    }

    public void setIdentityNumber(String value) {
        this.identityNumber = value;
    }

    public String getIdNo() {
        return identityNumber;
    }

    public void setMobileNumber(String value) {
        this.mobileNumber = value;
    }

    public String getMobileNo() {
        return mobileNumber;
    }

    public void setEmailAddress(String value) {
        this.emailAddress = value;
    }

    public String getEmail() {
        return emailAddress;
    }

    /**
     * getEmail and getEmailAddress return the same emailAddress. The memberEmails array is read
     * through getEmailAddresses instead.
     */
    public String getEmailAddress() {
        return emailAddress;
    }

    public void setReason(String value) {
        this.reason = value;
    }

    /**
     * The reason stored by setReason comes back only as getRejectionReason or getValue8.
     */
    public String getRejectionReason() {
        return reason;
    }

    public void setCompanyId(String value) {
        this.companyId = value;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyMembers(JSONArray value) {
        this.companyMembers = value;
    }

    /**
     * Returns the companyMembers array set by setCompanyMembers or setValue10.
     */
    public JSONArray getCompanyInfo() {
        return companyMembers;
    }

    public void setFiles(JSONArray value) {
        this.files = value;
    }

    /**
     * getDocuments, getFiles and getValue11 all return the same files array.
     */
    public JSONArray getDocuments() {
        return files;
    }

    public JSONArray getFiles() {
        return files;
    }

    public void setMemberEmails(JSONArray value) {
        this.memberEmails = value;
    }

    public JSONArray getEmailAddresses() {
        return memberEmails;
    }

    public void setActive(boolean value) {
        this.active = value;
    }

    public boolean isActive() {
        return active;
    }

    public void setValidated(boolean value) {
        this.validated = value;
    }

    public boolean isValidated() {
        return validated;
    }

    /**
     * Reads the same validated flag as isValidated and getValue14, and reports false until
     * something sets it.
     */
    public boolean isVerified() {
        return validated;
    }

    public void setValidNumber(boolean value) {
        this.validNumber = value;
    }

    public boolean isNumberValid() {
        return validNumber;
    }

    public void setValidName(boolean value) {
        this.validName = value;
    }

    public boolean isNameValid() {
        return validName;
    }

    public void setValidDate(boolean value) {
        this.validDate = value;
    }

    public boolean isDateValid() {
        return validDate;
    }

    public void setValidCertificate(boolean value) {
        this.validCertificate = value;
    }

    /**
     * Reads validCertificate, written by setValidCertificate or setValue18.
     */
    public boolean isCertValid() {
        return validCertificate;
    }

    public void setValidApproval(boolean value) {
        this.validApproval = value;
    }

    public boolean isApprovalValid() {
        return validApproval;
    }

    public void setValidCr12(boolean value) {
        this.validCr12 = value;
    }

    public boolean isCr12Valid() {
        return validCr12;
    }

    public void setEditCount(int value) {
        this.editCount = value;
    }

    /**
     * Returns editCount as set by setEditCount or setValue21. Nothing in this class increments it,
     * so callers must set the count themselves.
     */
    public int getAttempts() {
        return editCount;
    }
}
