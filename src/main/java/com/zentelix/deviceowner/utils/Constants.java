package com.zentelix.deviceowner.utils;

/** Values the app's server calls start from. */
public class Constants {

    /**
     * Base URL of the app's server. A setting: the system property "deviceowner.baseUrl" when given, otherwise a
     * server on this machine; runs and tests point it at their local server (assign it before the first call).
     */
    public static String BASE_URL = System.getProperty("deviceowner.baseUrl", "http://127.0.0.1:8080/");

    /** URL the API client builds its requests on; set from Utils.getServiceUrl(). */
    public static String serviceUrl = BASE_URL;
}
