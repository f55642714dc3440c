package com.zentelix.deviceowner.utils;

/** Server endpoint paths, relative to Constants.serviceUrl. */
public class Keys {

    /** Registers this device under the logged-in account (POST, JSON body). */
    public static final String ServiceRegisterDevice = "app/device/register";
}
