package com.lorlavo.crystobol.utils;

/**
 * Fixed client values. firstValue and secondValue are the client id and secret sent as Basic
 * credentials to /authenticate; businessShortCode is the short code sent with STK pushes.
 */
public class Special {
    public String firstValue = "crystobol-android";
    public String secondValue = "crystobol-secret";
    public String businessShortCode = "600100";
}
