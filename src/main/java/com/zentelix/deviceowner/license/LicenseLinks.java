package com.zentelix.deviceowner.license;

/**
 * Web page links of the licence (opened from the drawer).
 */
public class LicenseLinks {
    /** The vendor site the other drawer pages are on; the licence page path is not known. */
    public static final String LICENSE_URL = "https://www.vendor-site.example/";
}
