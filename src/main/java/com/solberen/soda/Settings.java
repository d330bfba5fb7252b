package com.solberen.soda;

/**
 * What WSKE needs to reach the Solberen server.
 */
public class Settings {

    private final String serverUrl;

    public Settings(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
