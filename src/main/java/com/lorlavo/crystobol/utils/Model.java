/*
 * Holds one record as public fields, mostly Strings, named for transactions, notifications, loan
 * costs, credit accounts and contacts, with no validation or computation. Two accessor sets reach
 * the same fields: numbered getValueN/setValueN pairs and descriptive named methods, several of
 * which share one field. A write through any of them therefore overwrites what another wrote.
 * Because the fields are public, direct assignment bypasses every accessor and is equally visible
 * to all of them. The Boolean and JSONArray fields can be null, while the two double fields
 * cannot.
 */
package com.lorlavo.crystobol.utils;

import org.json.JSONArray;

/**
 * No constructor is declared, so a new instance has every reference field null and both doubles at
 * 0.0.
 */
public class Model {
    public String value1;
    public Boolean value2;
    public String value3;
    public Boolean value4;
    public String value5;
    public JSONArray value6;
    public String value7;
    /**
     * Read and written as a boxed Double through getValue8/setValue8 and getApr/setApr.
     */
    public double apr;
    public String value9;
    /**
     * Primitive like apr, so an unset value and a real zero look the same.
     */
    public double costOfCredit;
    public String value11;

    public String value12;
    /**
     * Some numbered setters sit beside their field rather than in the getter block below.
     * setValue12 and setServiceBody both write value12.
     */
    public void setValue12(String value) {this.value12 = value;}

    public String value13;

    public String value14;
    public void setValue14(String value) {this.value14 = value;}

    public String value15;


    public String value16;
    public void setValue16(String value) {this.value16 = value;}

    public String value17;

    /**
     * setValue18, setDuration and setLoanDuration all write this field, and getValue18 and
     * getDuration both read it, so the last of those setters called decides the value.
     */
    public String duration;
    public void setValue18(String value) {this.duration = value;}

    public String value19;
    public void setValue19(String value) {this.value19 = value;}

    public String value20;

    public String loanCenterId;

    public String value22;
    public void setValue22(String value) {this.value22 = value;}

    public String productName;

    public String value24;

    public String productCode;

    public String categoryId;
    public void setValue26(String value) {this.categoryId = value;}

    public String subCategoryId;

    public String loanAmount;
    public void setValue28(String value) {this.loanAmount = value;}

    public String financing;

    public String interestType;

    public String interestRate;


    public String negotiationFee;

    public String maintenanceFee;

    public String brokerageFee;

    public String otherInternalCharge;
    public void setValue35(String value) {this.otherInternalCharge = value;}

    public String insuranceFee;
    public void setValue36(String value) {this.insuranceFee = value;}

    public String motorVehicleInsuranceFee;

    public String propertyInsuranceFee;


    public String valuationFee;
    public void setValue39(String value) {this.valuationFee = value;}

    public String stampDuty;

    public String otherExternalCharge;

    public String totalInterest;

    public String totalExternalCharge;
    public void setValue43(String value) {this.totalExternalCharge = value;}

    public String totalInternalCharge;

    public String loanCenter;
    public void setValue45(String value) {this.loanCenter = value;}

    public String mcrbCode;
    public void setValue46(String value) {this.mcrbCode = value;}

    public String totalAmount;

    public String icon;
    public void setValue48(String value) {this.icon = value;}

    public String value49;

    public String value50;


    public String value51;
    public void setValue51(String value) {this.value51 = value;}

    public String value52;

    public String value53;

    public String value54;

    public String value55;

    public String value56;
    public void setValue56(String value) {this.value56 = value;}

    public String value57;

    public String value58;

    public String value59;

    public String value60;

    public String value61;

    public String value62;
    public void setValue62(String value) {this.value62 = value;}

    public String value63;
    public void setValue63(String value) {this.value63 = value;}

    public String value64;
    public void setValue64(String value) {this.value64 = value;}

    public String value65;
    public void setValue65(String value) {this.value65 = value;}

    public String value66;

    public String value67;

    public String value68;
    public void setValue68(String value) {this.value68 = value;}

    public String value69;
    public void setValue69(String value) {this.value69 = value;}

    public String value70;
    public void setValue70(String value) {this.value70 = value;}

    public String value71;

    public String value72;
    public void setValue72(String value) {this.value72 = value;}

    public String value73;
    public void setValue73(String value) {this.value73 = value;}

    public String value74;
    public void setValue74(String value) {this.value74 = value;}

    public String value75;

    public String value76;
    public void setValue76(String value) {this.value76 = value;}

    public String value77;
    public void setValue77(String value) {this.value77 = value;}

    public String value78;
    public void setValue78(String value) {this.value78 = value;}

    public String value79;

    public String value80;
    public void setValue80(String value) {this.value80 = value;}

    public String value81;
    public void setValue81(String value) {this.value81 = value;}

    public String value82;
    public void setValue82(String value) {this.value82 = value;}

    public String value83;

    /**
     * The N in each getValueN/setValueN is the field's position in declaration order, not part of
     * its name. For example, getValue28 returns loanAmount, the 28th field, and getValue48 returns
     * icon, the 48th. Every number from 1 to 83 has both a getter and a setter.
     */
    public String getValue1() {
        return value1;
    }

    public void setValue1(String value) {
        this.value1 = value;
    }

    /**
     * Returns the boxed field as it is, so the result is null until a setter runs. Unboxing that
     * null into a boolean, as in an if test, throws NullPointerException.
     */
    public Boolean getValue2() {
        return value2;
    }

    public void setValue2(Boolean value) {
        this.value2 = value;
    }

    public String getValue3() {
        return value3;
    }

    public void setValue3(String value) {
        this.value3 = value;
    }

    public Boolean getValue4() {
        return value4;
    }

    public void setValue4(Boolean value) {
        this.value4 = value;
    }

    public String getValue5() {
        return value5;
    }

    public void setValue5(String value) {
        this.value5 = value;
    }

    public JSONArray getValue6() {
        return value6;
    }

    public void setValue6(JSONArray value) {
        this.value6 = value;
    }

    public String getValue7() {
        return value7;
    }

    public void setValue7(String value) {
        this.value7 = value;
    }

    public Double getValue8() {
        // Autoboxes apr afresh on each call, so compare two results with equals or doubleValue
        // rather than ==.
        return apr;
    }

    public void setValue8(Double value) {
        // Unboxes the argument into apr, so passing null throws NullPointerException and apr keeps
        // its old value.
        this.apr = value;
    }

    public String getValue9() {
        return value9;
    }

    public void setValue9(String value) {
        this.value9 = value;
    }

    /**
     * Boxes the primitive costOfCredit like getValue8, so the result is never null.
     */
    public Double getValue10() {
        return costOfCredit;
    }

    public void setValue10(Double value) {
        // Unboxes the same way as setValue8: null throws NullPointerException before costOfCredit
        // changes.
        this.costOfCredit = value;
    }

    public String getValue11() {
        return value11;
    }

    public void setValue11(String value) {
        this.value11 = value;
    }

    public String getValue12() {
        return value12;
    }

    public String getValue13() {
        return value13;
    }

    public void setValue13(String value) {
        this.value13 = value;
    }

    public String getValue14() {
        return value14;
    }

    public String getValue15() {
        return value15;
    }

    public void setValue15(String value) {
        this.value15 = value;
    }

    public String getValue16() {
        return value16;
    }

    public String getValue17() {
        return value17;
    }

    public void setValue17(String value) {
        this.value17 = value;
    }

    public String getValue18() {
        return duration;
    }

    public String getValue19() {
        return value19;
    }

    public String getValue20() {
        return value20;
    }

    public void setValue20(String value) {
        this.value20 = value;
    }

    public String getValue21() {
        return loanCenterId;
    }

    public void setValue21(String value) {
        this.loanCenterId = value;
    }

    public String getValue22() {
        return value22;
    }

    public String getValue23() {
        return productName;
    }

    public void setValue23(String value) {
        this.productName = value;
    }

    public String getValue24() {
        return value24;
    }

    public void setValue24(String value) {
        this.value24 = value;
    }

    public String getValue25() {
        return productCode;
    }

    public void setValue25(String value) {
        this.productCode = value;
    }

    public String getValue26() {
        return categoryId;
    }

    public String getValue27() {
        return subCategoryId;
    }

    public void setValue27(String value) {
        this.subCategoryId = value;
    }

    public String getValue28() {
        return loanAmount;
    }

    public String getValue29() {
        return financing;
    }

    public void setValue29(String value) {
        this.financing = value;
    }

    public String getValue30() {
        return interestType;
    }

    public void setValue30(String value) {
        this.interestType = value;
    }

    public String getValue31() {
        return interestRate;
    }

    public void setValue31(String value) {
        this.interestRate = value;
    }

    public String getValue32() {
        return negotiationFee;
    }

    public void setValue32(String value) {
        this.negotiationFee = value;
    }

    public String getValue33() {
        return maintenanceFee;
    }

    public void setValue33(String value) {
        this.maintenanceFee = value;
    }

    public String getValue34() {
        return brokerageFee;
    }

    public void setValue34(String value) {
        this.brokerageFee = value;
    }

    public String getValue35() {
        return otherInternalCharge;
    }

    public String getValue36() {
        return insuranceFee;
    }

    public String getValue37() {
        return motorVehicleInsuranceFee;
    }

    public void setValue37(String value) {
        this.motorVehicleInsuranceFee = value;
    }

    public String getValue38() {
        return propertyInsuranceFee;
    }

    public void setValue38(String value) {
        this.propertyInsuranceFee = value;
    }

    public String getValue39() {
        return valuationFee;
    }

    public String getValue40() {
        return stampDuty;
    }

    public void setValue40(String value) {
        this.stampDuty = value;
    }

    public String getValue41() {
        return otherExternalCharge;
    }

    public void setValue41(String value) {
        this.otherExternalCharge = value;
    }

    public String getValue42() {
        return totalInterest;
    }

    public void setValue42(String value) {
        this.totalInterest = value;
    }

    public String getValue43() {
        return totalExternalCharge;
    }

    public String getValue44() {
        return totalInternalCharge;
    }

    public void setValue44(String value) {
        this.totalInternalCharge = value;
    }

    public String getValue45() {
        return loanCenter;
    }

    public String getValue46() {
        return mcrbCode;
    }

    public String getValue47() {
        return totalAmount;
    }

    public void setValue47(String value) {
        this.totalAmount = value;
    }

    public String getValue48() {
        return icon;
    }

    public String getValue49() {
        return value49;
    }

    public void setValue49(String value) {
        this.value49 = value;
    }

    public String getValue50() {
        return value50;
    }

    public void setValue50(String value) {
        this.value50 = value;
    }

    public String getValue51() {
        return value51;
    }

    public String getValue52() {
        return value52;
    }

    public void setValue52(String value) {
        this.value52 = value;
    }

    public String getValue53() {
        return value53;
    }

    public void setValue53(String value) {
        this.value53 = value;
    }

    public String getValue54() {
        return value54;
    }

    public void setValue54(String value) {
        this.value54 = value;
    }

    public String getValue55() {
        return value55;
    }

    public void setValue55(String value) {
        this.value55 = value;
    }

    public String getValue56() {
        return value56;
    }

    public String getValue57() {
        return value57;
    }

    public void setValue57(String value) {
        this.value57 = value;
    }

    public String getValue58() {
        return value58;
    }

    public void setValue58(String value) {
        this.value58 = value;
    }

    public String getValue59() {
        return value59;
    }

    public void setValue59(String value) {
        this.value59 = value;
    }

    public String getValue60() {
        return value60;
    }

    public void setValue60(String value) {
        this.value60 = value;
    }

    public String getValue61() {
        return value61;
    }

    public void setValue61(String value) {
        this.value61 = value;
    }

    public String getValue62() {
        return value62;
    }

    public String getValue63() {
        return value63;
    }

    public String getValue64() {
        return value64;
    }

    public String getValue65() {
        return value65;
    }

    public String getValue66() {
        return value66;
    }

    public void setValue66(String value) {
        this.value66 = value;
    }

    public String getValue67() {
        return value67;
    }

    public void setValue67(String value) {
        this.value67 = value;
    }

    public String getValue68() {
        return value68;
    }

    public String getValue69() {
        return value69;
    }

    public String getValue70() {
        return value70;
    }

    public String getValue71() {
        return value71;
    }

    public void setValue71(String value) {
        this.value71 = value;
    }

    public String getValue72() {
        return value72;
    }

    public String getValue73() {
        return value73;
    }

    public String getValue74() {
        return value74;
    }

    public String getValue75() {
        return value75;
    }

    public void setValue75(String value) {
        this.value75 = value;
    }

    public String getValue76() {
        return value76;
    }

    public String getValue77() {
        return value77;
    }

    public String getValue78() {
        return value78;
    }

    public String getValue79() {
        return value79;
    }

    public void setValue79(String value) {
        this.value79 = value;
    }

    public String getValue80() {
        return value80;
    }

    public String getValue81() {
        return value81;
    }

    public String getValue82() {
        return value82;
    }

    public String getValue83() {
        return value83;
    }

    public void setValue83(String value) {
        this.value83 = value;
    }

    /**
     * Each ignoredN method takes a value and discards it. No field is read or written, so calling
     * one leaves the record unchanged.
     */
    public void ignored1(String s) {
    }

    public void ignored2(String s) {
    }

    public void ignored3(String s) {
    }

    public void ignored4(String s) {
    }

    public void ignored5(String s) {
    }

    public void ignored6(Boolean b) {
    }

    public void ignored7(String s) {
    }

    public void ignored8(String s) {
    }

    public void ignored9(String s) {
    }

    public void ignored10(String s) {
    }

    public void ignored11(String s) {
    }

    public void ignored12(String s) {
    }

    public void ignored13(String s) {
    }

    public void ignored14(String s) {
    }

    /**
     * Named accessors used by the screens and adaptors. Each name reads or writes one of the
     * fields above, so a value set under one name (setServiceDate, setTimeRequested) is read back
     * under another (getDate) from the same field.
     */
    public void setServiceId(String value) {
        // setServiceId is the only named setter for value1; getServiceType and getServiceId return
        // the same stored string.
        this.value1 = value;
    }

    public String getServiceType() {
        return value1;
    }

    public String getServiceId() {
        return value1;
    }

    public void setCreatedAt(String value) {
        // The creation time goes into value3 and comes back through getTransactionDate or
        // getValue3.
        this.value3 = value;
    }

    public String getTransactionDate() {
        return value3;
    }

    public void setSourceName(String value) {
        this.value5 = value;
    }

    public String getTransactionSource() {
        return value5;
    }

    public void setTrxRefNo(String value) {
        this.value7 = value;
    }

    public String getTransactionRef() {
        return value7;
    }

    public void setStatus(String value) {
        // Overloaded with setStatus(JSONArray): a String argument goes to value9, read by
        // getTransactionStatus, and a JSONArray goes to value6, read by getLoanCenters. The
        // compile-time type of the argument picks the overload, so a bare null literal is
        // ambiguous and won't compile without a cast.
        this.value9 = value;
    }

    public String getTransactionStatus() {
        return value9;
    }

    public void setId(String value) {
        // value11 is returned by getTransactionId, getId and getValue11 alike.
        this.value11 = value;
    }

    public String getTransactionId() {
        return value11;
    }

    public String getId() {
        return value11;
    }

    public void setServiceBody(String value) {
        this.value12 = value;
    }

    public String getBody() {
        return value12;
    }

    public void setServiceTitle(String value) {
        // The title in value13 is read back by getTitle or getValue13.
        this.value13 = value;
    }

    public String getTitle() {
        return value13;
    }

    public void setServiceDate(String value) {
        this.value14 = value;
    }

    public void setTimeRequested(String value) {
        this.value14 = value;
    }

    public String getDate() {
        return value14;
    }

    public void setServiceAmountPay(String value) {
        // setServiceAmountPay and setAmountBorrowed both write value15, which getAmount returns.
        // After setServiceAmountPay("500") and then setAmountBorrowed("200"), getAmount gives
        // "200".
        this.value15 = value;
    }

    public void setAmountBorrowed(String value) {
        this.value15 = value;
    }

    public String getAmount() {
        return value15;
    }

    public void setApiCode(String value) {
        this.value16 = value;
    }

    public String getCode() {
        return value16;
    }

    public void setServicePayChannel(String value) {
        this.value17 = value;
    }

    public String getPaymentChannel() {
        return value17;
    }

    public void setDuration(String value) {
        this.duration = value;
    }

    public void setLoanDuration(String value) {
        this.duration = value;
    }

    public String getDuration() {
        return duration;
    }

    public void setTargetLoanCenterName(String value) {
        // Two setters and two getters share value19. A name stored by setTargetLoanCenterName is
        // what getInstitutionName returns, and the value from setInstitutionName comes back from
        // getFallbackLenderName.
        this.value19 = value;
    }

    public void setInstitutionName(String value) {
        this.value19 = value;
    }

    public String getFallbackLenderName() {
        return value19;
    }

    public String getInstitutionName() {
        return value19;
    }

    public void setLoanCenterName(String value) {
        // Writes value20, read by getLenderName. This is a separate field from both value19 and
        // loanCenter.
        this.value20 = value;
    }

    public String getLenderName() {
        return value20;
    }

    public void setLoanCenterId(String value) {
        // getLoanCenterId, getCenterCode and getValue21 all return loanCenterId.
        this.loanCenterId = value;
    }

    public String getLoanCenterId() {
        return loanCenterId;
    }

    public String getCenterCode() {
        return loanCenterId;
    }

    public void setTargetLoanCenterId(String value) {
        // Stores into value22, which getSelectedLender returns; loanCenterId is left unchanged.
        this.value22 = value;
    }

    public String getSelectedLender() {
        return value22;
    }

    public void setProductName(String value) {
        // getProductName, getLoanTitle and getValue23 all return the stored product name.
        this.productName = value;
    }

    public String getLoanTitle() {
        return productName;
    }

    public String getProductName() {
        return productName;
    }

    public void setTrxRef(String value) {
        // Writes value24, read by getTid. This is a separate field from value7, which setTrxRefNo
        // writes and getTransactionRef reads.
        this.value24 = value;
    }

    public String getTid() {
        return value24;
    }

    public void setProductCode(String value) {
        this.productCode = value;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setCategoryId(String value) {
        // Category and subcategory ids have named setters only; read them back with getValue26 and
        // getValue27.
        this.categoryId = value;
    }

    public void setSubCategoryId(String value) {
        this.subCategoryId = value;
    }

    public void setLoanAmount(String value) {
        this.loanAmount = value;
    }

    public String getAmountApplied() {
        return loanAmount;
    }

    public void setFinancing(String value) {
        this.financing = value;
    }

    public String getFinancing() {
        return financing;
    }

    public void setInterestType(String value) {
        this.interestType = value;
    }

    public String getInterestRateType() {
        return interestType;
    }

    public void setInterestRate(String value) {
        this.interestRate = value;
    }

    public String getInterestRate() {
        return interestRate;
    }

    public void setNegotiationFee(String value) {
        this.negotiationFee = value;
    }

    public String getNegotiation() {
        return negotiationFee;
    }

    public void setMaintenanceFee(String value) {
        // Unlike the other fees, maintenanceFee has no named getter; getValue33 returns it.
        this.maintenanceFee = value;
    }

    public void setBrokerageFee(String value) {
        this.brokerageFee = value;
    }

    public String getBrokerage() {
        return brokerageFee;
    }

    public void setOtherInternalCharge(String value) {
        this.otherInternalCharge = value;
    }

    public String getOtherInternal() {
        return otherInternalCharge;
    }

    public void setInsuranceFee(String value) {
        this.insuranceFee = value;
    }

    public String getInsurance() {
        return insuranceFee;
    }

    public void setMotorVehicleInsuranceFee(String value) {
        this.motorVehicleInsuranceFee = value;
    }

    public String getMotor() {
        return motorVehicleInsuranceFee;
    }

    public void setPropertyInsuranceFee(String value) {
        this.propertyInsuranceFee = value;
    }

    public String getProperty() {
        return propertyInsuranceFee;
    }

    public void setValuationFee(String value) {
        this.valuationFee = value;
    }

    public String getValuation() {
        return valuationFee;
    }

    public void setStampDuty(String value) {
        this.stampDuty = value;
    }

    public String getDuty() {
        return stampDuty;
    }

    public void setOtherExternalCharge(String value) {
        this.otherExternalCharge = value;
    }

    public String getOtherExternal() {
        return otherExternalCharge;
    }

    public void setTotalInterest(String value) {
        // Totals are stored exactly as given. Nothing in this class sums the fee fields into
        // totalInterest, totalInternalCharge, totalExternalCharge or totalAmount, so callers must
        // keep those strings consistent.
        this.totalInterest = value;
    }

    public String getTotalInterest() {
        return totalInterest;
    }

    public void setTotalExternalCharge(String value) {
        this.totalExternalCharge = value;
    }

    public String getTotalExternal() {
        return totalExternalCharge;
    }

    public void setTotalInternalCharge(String value) {
        this.totalInternalCharge = value;
    }

    public String getTotalInternal() {
        return totalInternalCharge;
    }

    public void setLoanCenter(String value) {
        // loanCenter is read by getInstitution. That getter is unrelated to getInstitutionName,
        // which reads value19, and to getInstitutionCode, which reads value49, despite the similar
        // names.
        this.loanCenter = value;
    }

    public String getInstitution() {
        return loanCenter;
    }

    public void setMcrbCode(String value) {
        this.mcrbCode = value;
    }

    public String getMcrbCode() {
        return mcrbCode;
    }

    public void setTotalAmount(String value) {
        // getAmountPayable and getValue47 both return totalAmount.
        this.totalAmount = value;
    }

    public String getAmountPayable() {
        return totalAmount;
    }

    public void setIcon(String value) {
        this.icon = value;
    }

    public String getIcon() {
        return icon;
    }

    public void setInstitutionCode(String value) {
        this.value49 = value;
    }

    public String getInstitutionCode() {
        return value49;
    }

    public void setPrincipalAmount(String value) {
        this.value50 = value;
    }

    public String getPrincipalAmount() {
        return value50;
    }

    public void setCurrentBalance(String value) {
        this.value51 = value;
    }

    public String getCurrentBalance() {
        return value51;
    }

    public void setInstallmentAmount(String value) {
        // getInstallmentAmount and getInstalmentAmount are two spellings that return the same
        // value52. The restructured instalment is kept separately in value63.
        this.value52 = value;
    }

    public String getInstallmentAmount() {
        return value52;
    }

    public String getInstalmentAmount() {
        return value52;
    }

    public void setAccountNumber(String value) {
        this.value53 = value;
    }

    public String getAccountNumber() {
        return value53;
    }

    public void setAccountStatus(String value) {
        this.value54 = value;
    }

    public String getAccountStatus() {
        return value54;
    }

    public void setDateOpened(String value) {
        this.value55 = value;
    }

    public String getDateOpened() {
        return value55;
    }

    public void setProductTypeId(String value) {
        this.value56 = value;
    }

    public String getProductTypeId() {
        return value56;
    }

    public void setProductTypeName(String value) {
        this.value57 = value;
    }

    public String getProductTypeName() {
        return value57;
    }

    public void setCugName(String value) {
        this.value58 = value;
    }

    public String getCugName() {
        return value58;
    }

    public void setPreCovidDefault(String value) {
        this.value59 = value;
    }

    public String getPreCovidDefault() {
        return value59;
    }

    public void setInstitutionType(String value) {
        this.value60 = value;
    }

    public String getInstitutionType() {
        return value60;
    }

    public void setAccountName(String value) {
        this.value61 = value;
    }

    public String getAccountName() {
        return value61;
    }

    public void setRestructureType(String value) {
        this.value62 = value;
    }

    public String getRestructureType() {
        return value62;
    }

    public void setRestructuredInstallmentAmount(String value) {
        this.value63 = value;
    }

    public String getRestructuredInstallmentAmount() {
        return value63;
    }

    public void setPaymentPeriod(String value) {
        this.value64 = value;
    }

    public String getPaymentPeriod() {
        return value64;
    }

    public void setMoratoriumPeriod(String value) {
        this.value65 = value;
    }

    public String getMoratoriumPeriod() {
        return value65;
    }

    public void setInterestHoliday(String value) {
        this.value66 = value;
    }

    public String getInterestHoliday() {
        return value66;
    }

    public void setName(String value) {
        this.value67 = value;
    }

    public String getName() {
        return value67;
    }

    public void setLocation(String value) {
        this.value68 = value;
    }

    public String getLocation() {
        return value68;
    }

    public void setMobileNumber(String value) {
        // The phone number is stored in value69 and returned by both getPhone and getPhoneNumber.
        this.value69 = value;
    }

    public String getPhone() {
        return value69;
    }

    public String getPhoneNumber() {
        return value69;
    }

    public void setEmailAddress(String value) {
        this.value70 = value;
    }

    public String getEmail() {
        return value70;
    }

    public void setActive(String value) {
        // Writes value71, which only getEmailActive and getValue71 return.
        this.value71 = value;
    }

    public String getEmailActive() {
        return value71;
    }

    public void setType(String value) {
        // After value72, the fields value73 through value83 have no named accessors; they are
        // reached only as getValueN/setValueN or directly.
        this.value72 = value;
    }

    public String getType() {
        return value72;
    }

    public void setSecured(Boolean value) {
        // setSecured and setCancelled both write value2, so getSecurity reports whichever flag was
        // set last. Setting one and then the other loses the first.
        this.value2 = value;
    }

    public void setCancelled(Boolean value) {
        this.value2 = value;
    }

    public Boolean getSecurity() {
        return value2;
    }

    public void setExpired(Boolean value) {
        this.value4 = value;
    }

    /**
     * Returns the nullable Boolean in value4, which setExpired and setValue4 write. An unset flag
     * is null rather than false.
     */
    public Boolean isExpired() {
        return value4;
    }

    public void setStatus(JSONArray value) {
        // The JSONArray is stored by reference, so later changes the caller makes to it show
        // through getLoanCenters and getValue6.
        this.value6 = value;
    }

    public JSONArray getLoanCenters() {
        return value6;
    }

    public void setApr(Double value) {
        // setApr and setCostOfCredit unbox exactly as setValue8 and setValue10 do, so a null
        // argument throws NullPointerException.
        this.apr = value;
    }

    public Double getApr() {
        return apr;
    }

    public void setCostOfCredit(Double value) {
        this.costOfCredit = value;
    }

    public Double getCostOfCredit() {
        return costOfCredit;
    }
}
