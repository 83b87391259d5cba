/*
 * Typed getters and setters over one SharedPreferences file, grouped by token, profile, local
 * session, account state, location, payment, sign-up and restructure config. Every setter writes
 * through apply. apply updates the in-memory values at once and saves to disk in the background,
 * so a getter called right after sees the new value. Several getters are aliases that return
 * another key's value. The validation checks combine the stored local-session time with the
 * password-change flag.
 */
package com.lorlavo.crystobol.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the signed-in user's values in the "MyPrefs" preferences. String getters give "" when a
 * value was never set (or was set to null); boolean getters give false. Every Session reads the
 * same preferences, so a value written through one instance is seen by the next.
 */
public class Session {

    /**
     * Fetched once in the constructor. Android returns the same SharedPreferences object for the
     * same name within a process.
     */
    private final SharedPreferences prefs;

    public Session(Context context) {
        // MODE_PRIVATE limits the file to this app.
        prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    private String getString(String key) {
        // A key that is absent or was removed returns the default "" instead of null, so callers
        // can call string methods on the result without a null check.
        return prefs.getString(key, "");
    }

    private void putString(String key, String value) {
        // A null value removes the key, so the getter gives "" again.
        prefs.edit().putString(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        // Uses the same per-key editor pattern as putString.
        prefs.edit().putBoolean(key, value).apply();
    }

    // ---- token -------------------------------------------------------------------------------

    public void setJwt(String jwt) {
        // All token getters below read this one key, so this setter replaces the access token,
        // session id and authentication token together.
        putString("jwt", jwt);
    }

    public String getJwt() {
        return getString("jwt");
    }

    /**
     * An alias: returns the same stored jwt as getJwt.
     */
    public String getAccessToken() {
        return getJwt();
    }

    public String getSessionID() {
        return getJwt();
    }

    public String getAuthenticationToken() {
        return getJwt();
    }

    /**
     * The token under "salt".
     */
    public Map<String, String> getUsercreds() {
        // A new map is built on every call, so changing it does not touch the stored preferences.
        Map<String, String> creds = new HashMap<>();
        creds.put("salt", getJwt());
        return creds;
    }

    /**
     * Nothing stores a token type, so this is always "".
     */
    public String getTokenType() {
        return getString("token_type");
    }

    // ---- profile -----------------------------------------------------------------------------

    public void setFirstName(String firstName) {
        putString("first_name", firstName);
    }

    public String getFirstName() {
        return getString("first_name");
    }

    public void setLastName(String lastName) {
        putString("last_name", lastName);
    }

    public String getLastName() {
        return getString("last_name");
    }

    public void setOtherName(String otherName) {
        putString("other_name", otherName);
    }

    public String getOtherName() {
        return getString("other_name");
    }

    public void setMemberId(String memberId) {
        putString("member_id", memberId);
    }

    public String getMemberId() {
        return getString("member_id");
    }

    public void setIdentityNumber(String identityNumber) {
        putString("identity_number", identityNumber);
    }

    public String getIdentityNumber() {
        return getString("identity_number");
    }

    /**
     * Reads the same "identity_number" key; the restructure list request builds its query from
     * this value.
     */
    public String getIdNo() {
        return getIdentityNumber();
    }

    public void setMobileNumber(String mobileNumber) {
        putString("mobile_number", mobileNumber);
    }

    public String getMobileNumber() {
        return getString("mobile_number");
    }

    /**
     * An alias for the mobile number key.
     */
    public String getPhone() {
        return getMobileNumber();
    }

    public void setEmail(String email) {
        putString("email", email);
    }

    public String getEmail() {
        return getString("email");
    }

    /**
     * An alias for "email"; the company email is kept under a separate key.
     */
    public String getEmailAddress() {
        return getEmail();
    }

    public void setCompanyEmail(String companyEmail) {
        putString("company_email", companyEmail);
    }

    public String getCompanyEmail() {
        return getString("company_email");
    }

    public void setPhoto(String photo) {
        putString("photo", photo);
    }

    public String getPhoto() {
        return getString("photo");
    }

    public void setDob(String dob) {
        putString("dob", dob);
    }

    public String getDob() {
        return getString("dob");
    }

    public void setGender(String gender) {
        putString("gender", gender);
    }

    public String getGender() {
        return getString("gender");
    }

    public void setFirebaseToken(String firebaseToken) {
        putString("firebase_token", firebaseToken);
    }

    public String getFirebaseToken() {
        return getString("firebase_token");
    }

    // ---- local session -----------------------------------------------------------------------

    /**
     * Stores the time, written with the pattern "dd/MMM/yyyy hh:mm a", until which the session
     * counts as fresh.
     */
    public void setLocalSession(String localSession) {
        putString("local_session", localSession);
    }

    /**
     * Expired when no time is stored, the stored text does not parse, or now is not before it.
     */
    public boolean isLocalSessionExpired() {
        // An empty string means the key was never set or was removed, so there is no time to
        // compare.
        String localSession = getString("local_session");
        if (localSession.isEmpty()) {
            return true;
        }
        try {
            // The pattern uses a 12-hour clock (hh) with an AM/PM marker (a). The month is a name
            // abbreviation parsed in the default locale and the time is read in the default time
            // zone, so text written under another locale's month names fails to parse and counts
            // as expired.
            Date until = new SimpleDateFormat("dd/MMM/yyyy hh:mm a").parse(localSession);
            // Date.before is strict, so the session is already expired when the current time
            // equals the stored time.
            return !new Date().before(until);
        } catch (ParseException e) {
            return true;
        }
    }

    /**
     * An alias: validation is required exactly when the local session has expired.
     */
    public boolean isValidationRequired() {
        return isLocalSessionExpired();
    }

    public void setPasswordChangeRequired(boolean passwordChangeRequired) {
        putBoolean("password_change_required", passwordChangeRequired);
    }

    public boolean isPasswordChangeRequired() {
        // Defaults to false when the flag was never written.
        return prefs.getBoolean("password_change_required", false);
    }

    /**
     * An alias that reads the password-change flag.
     */
    public boolean isVerificationPending() {
        return isPasswordChangeRequired();
    }

    /**
     * True when the PIN has to be entered again, the same guard the other screens use.
     */
    public boolean isValidationEnabled() {
        // Worked example: with a stored time still in the future but password_change_required set
        // to true, this still returns true.
        return isLocalSessionExpired() || isPasswordChangeRequired();
    }

    // ---- account state -----------------------------------------------------------------------

    public void setSwitchedToCompany(boolean switchedToCompany) {
        // Like the other account-state flags below, this is a single boolean key that reads as
        // false until it is first set.
        putBoolean("switched_to_company", switchedToCompany);
    }

    public boolean isSwitchedToCompany() {
        return prefs.getBoolean("switched_to_company", false);
    }

    public void setHaveCompany(boolean haveCompany) {
        putBoolean("have_company", haveCompany);
    }

    public boolean isHaveCompany() {
        return prefs.getBoolean("have_company", false);
    }

    public void setHasPaidRegistration(boolean hasPaidRegistration) {
        putBoolean("has_paid_registration", hasPaidRegistration);
    }

    public boolean isHasPaidRegistration() {
        return prefs.getBoolean("has_paid_registration", false);
    }

    public void setVerified(boolean verified) {
        putBoolean("verified", verified);
    }

    public boolean isVerified() {
        return prefs.getBoolean("verified", false);
    }

    // ---- location ----------------------------------------------------------------------------

    public void setCountyId(String countyId) {
        putString("county_id", countyId);
    }

    public String getCountyId() {
        return getString("county_id");
    }

    public void setCountyName(String countyName) {
        putString("county_name", countyName);
    }

    public String getCountyName() {
        return getString("county_name");
    }

    public void setLocation(String location) {
        putString("location", location);
    }

    public String getLocation() {
        return getString("location");
    }

    /**
     * An alias that reads the "location" key.
     */
    public String getMyTown() {
        return getLocation();
    }

    public void setLocationId(String locationId) {
        putString("location_id", locationId);
    }

    // ---- payment -----------------------------------------------------------------------------

    public void setPaybillNo(String paybillNo) {
        putString("paybill_no", paybillNo);
    }

    public String getPaybillNo() {
        return getString("paybill_no");
    }

    public void setAccount(String account) {
        putString("account", account);
    }

    /**
     * Stored and read as plain text; the value is not interpreted here.
     */
    public String getAccount() {
        return getString("account");
    }

    public void setRegistrationAmount(String registrationAmount) {
        putString("registration_amount", registrationAmount);
    }

    public String getRegistrationAmount() {
        return getString("registration_amount");
    }

    /**
     * An alias: the activation amount reads the registration_amount key.
     */
    public String getActivationAmount() {
        return getRegistrationAmount();
    }

    public void setPaymentChannel(String paymentChannel) {
        putString("payment_channel", paymentChannel);
    }

    /**
     * Payment channels are plain strings, read back as written, or "" when never set.
     */
    public String getPaymentChannel() {
        return getString("payment_channel");
    }

    public void setQuickPaChannel(String quickPaChannel) {
        putString("quick_pay_channel", quickPaChannel);
    }

    public String getQuickPaChannel() {
        return getString("quick_pay_channel");
    }

    // ---- sign-up -----------------------------------------------------------------------------

    public void setAgentId(String agentId) {
        putString("agent_id", agentId);
    }

    public String getAgentId() {
        return getString("agent_id");
    }

    public void setApiCode(String apiCode) {
        putString("api_code", apiCode);
    }

    public void setVerificationCode(String verificationCode) {
        putString("verification_code", verificationCode);
    }

    public String getVerificationCode() {
        // Read back exactly as setVerificationCode stored it.
        return getString("verification_code");
    }

    // ---- loan restructure --------------------------------------------------------------------

    /**
     * JSONArray text of the restructure types.
     */
    public void setRestructureLoanConfig(String restructureLoanConfig) {
        putString("restructure_loan_config", restructureLoanConfig);
    }

    /**
     * Returns the stored text as written, without parsing it.
     */
    public String getRestructureLoanConfig() {
        return getString("restructure_loan_config");
    }
}
