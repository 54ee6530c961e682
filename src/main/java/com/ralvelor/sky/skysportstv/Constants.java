package com.ralvelor.sky.skysportstv;

/**
 * Values shared by the application and its screens.
 */
public class Constants {

    /**
     * How the user's account is billed, as the service reports it. A logged-out user is UNKNOWN.
     */
    public enum ClientType {
        VODAFONE, LEGACY, PACKS, LIMA_PACKS, UNKNOWN
    }
}
