/*
 * Gson fills license from the reply's "license" key; it stays null when the key is missing.
 */
package com.zentelix.deviceowner.license;

/**
 * The licence server's answer to /authenticate.
 */
public class LicenseResponse {
    public String license;
}
