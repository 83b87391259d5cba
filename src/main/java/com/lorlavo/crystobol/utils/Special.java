/*
 * Holds three fixed client values as public, mutable instance fields; each new Special starts with
 * the same values.
 */
package com.lorlavo.crystobol.utils;

/**
 * Fixed client values. clientId and clientSecret are the client id and secret sent as Basic
 * credentials to /authenticate; businessShortCode is the short code sent with STK pushes.
 */
public class Special {
    public String clientId = "crystobol-android";
    public String clientSecret = "crystobol-secret";
    public String businessShortCode = "600100";
}
