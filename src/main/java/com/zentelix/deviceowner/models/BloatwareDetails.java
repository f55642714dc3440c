/*
 * Plain fields filled by name from each JSON entry; bloatWareType holds one of the five level
 * names as text.
 */
package com.zentelix.deviceowner.models;

/**
 * One entry of the bloatware list (bundled asset bloat_ware_list.json, or the copy kept in preferences).
 * bloatWareType is one of Recommended, Safe, Advanced, Expert, Unsafe.
 */
public class BloatwareDetails {
    public String packageName;
    public String bloatWareType;
    public String title;
    public String description;
}
