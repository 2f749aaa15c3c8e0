package com.dorsavia.android.driver.api;

import java.net.URI;

/**
 * The API base URL is the system property "driver.api.url"; its default is the app's host.
 */
public class ApiConfig {

    public static String getBaseUrl() {
        return System.getProperty("driver.api.url", "https://api.fleetapp.example/driver/v1");
    }

    /** The host of the base URL. */
    public static String getEnvironment() {
        return URI.create(getBaseUrl()).getHost();
    }
}
