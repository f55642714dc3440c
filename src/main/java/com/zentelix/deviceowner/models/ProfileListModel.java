/*
 * Plain holder whose field names are the JSON keys Gson matches by default, so renaming a field
 * changes which key it reads. The pairs id/profile_id and name/profile_name are separate keys,
 * each filled on its own.
 */
package com.zentelix.deviceowner.models;

/**
 * A device profile of the account (login reply userProfiles / nonSubscriptionUserProfiles).
 */
public class ProfileListModel {
    private String id;
    private String profile_id;
    private String name;
    private String profile_name;
    private String appName;
    private String userId;
    /**
     * A LinkedHashMap, so keys keep the order they arrived in; Gson gives JSON numbers in it as
     * Double and nested objects as maps.
     */
    private AdvanceSettings advanceSettings;
    /**
     * The PIN is kept as text, so leading zeros survive.
     */
    private String pin;
    /**
     * profileCounter and selected fall back to 0 and false when their keys are missing; the
     * strings stay null.
     */
    private int profileCounter;
    private boolean selected;

    /** The profile's advancedSettings object as the server sent it (read by Gson; its keys are the server's). */
    public static class AdvanceSettings extends java.util.LinkedHashMap<String, Object> {
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getProfile_id() { return profile_id; }
    public void setProfile_id(String profile_id) { this.profile_id = profile_id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getProfile_name() { return profile_name; }
    public void setProfile_name(String profile_name) { this.profile_name = profile_name; }
    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public AdvanceSettings getAdvanceSettings() { return advanceSettings; }
    public void setAdvanceSettings(AdvanceSettings advanceSettings) { this.advanceSettings = advanceSettings; }
    public String getPin() { return pin; }
    public void setPin(String pin) { this.pin = pin; }
    public int getProfileCounter() { return profileCounter; }
    public void setProfileCounter(int profileCounter) { this.profileCounter = profileCounter; }
    public boolean getSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
