/*
 * Each static check takes one string and answers true or false, treating null as invalid.
 * AppValidate reads the stored session to tell how far the user has got: registered, then
 * verified, then paid.
 */
package com.lorlavo.crystobol.utils;

import android.content.Context;
import android.util.Patterns;

/**
 * Input checks for the forms, and the splash routing checks in AppValidate.
 */
public class Validation {

    public static boolean isNotEmpty(String text) {
        // Trimming first means a value made only of spaces counts as empty.
        return text != null && !text.trim().isEmpty();
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A Kenyan mobile number: 07XXXXXXXX or 01XXXXXXXX, 2547XXXXXXXX or 2541XXXXXXXX, with or
     * without a leading "+".
     */
    public static boolean isValidPhoneNumber(String phone) {
        // matches needs the whole string to fit, so spaces or dashes fail. For example
        // "0722111222" passes, "0822111222" fails on the digit after the prefix, and "12345" is
        // too short.
        return phone != null && phone.matches("(0|\\+?254)[17][0-9]{8}");
    }

    /**
     * An id number of 6 to 10 characters.
     */
    public static boolean isValidLength(String idNumber) {
        // The length counts characters, not digits, and nothing is trimmed first.
        return idNumber != null && idNumber.length() >= 6 && idNumber.length() <= 10;
    }

    /**
     * 07XXXXXXXX becomes 2547XXXXXXXX and a leading "+" is dropped; other text is returned as
     * given.
     */
    public static String toInternationalNumber(String phone) {
        // phone must be non-null. "0722111222" becomes "254722111222", while "254722111222" is
        // returned unchanged.
        if (phone.startsWith("+")) {
            return phone.substring(1);
        }
        if (phone.startsWith("0")) {
            return "254" + phone.substring(1);
        }
        return phone;
    }

    /**
     * Reads what sign-up, log-in and payment stored in the session.
     */
    public static class AppValidate {
        private final Session session;

        public AppValidate(Context context) {
            session = new Session(context);
        }

        /**
         * Sign-up and log-in both store the mobile number and the identity number.
         */
        public boolean isRegistered() {
            // An empty value in either field means the user is not registered.
            return !session.getMobileNumber().isEmpty() && !session.getIdentityNumber().isEmpty();
        }

        public boolean isVerified() {
            return session.isVerified();
        }

        public boolean isActivated() {
            return session.isHasPaidRegistration();
        }
    }
}
