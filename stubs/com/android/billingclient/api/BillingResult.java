package com.android.billingclient.api;

/**
 * Stands in for Google Play Billing's BillingResult.
 */
public class BillingResult {
    private final int responseCode;

    /**
     * Holds only a code; the library's result also has a debug message.
     */
    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "BillingResult{responseCode=" + responseCode + "}";
    }
}
