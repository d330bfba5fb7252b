package com.solberen.wske.model;

/**
 * The server's client settings: the account part and the Soda part.
 */
public class ConfigServerResponseResource {

    private SolberenAccountsConfig solberenConfig;
    private SodaConfig sodaConfig;

    public SolberenAccountsConfig getSolberenConfig() {
        return solberenConfig;
    }

    public SodaConfig getSodaConfig() {
        return sodaConfig;
    }
}
