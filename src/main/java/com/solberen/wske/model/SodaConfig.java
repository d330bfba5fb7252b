/*
 * Soda part of the client settings, filled by Gson.
 */
package com.solberen.wske.model;

public class SodaConfig {

    /**
     * Milliseconds.
     */
    private Integer httpRequestTimeout;

    public Integer getHttpRequestTimeout() {
        return httpRequestTimeout;
    }
}
