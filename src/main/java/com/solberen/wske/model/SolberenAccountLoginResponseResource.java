package com.solberen.wske.model;

/**
 * The server's answer to a login or an account creation.
 */
public class SolberenAccountLoginResponseResource {

    private String authToken;
    private String email;

    public String getAuthToken() {
        return authToken;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return "SolberenAccountLoginResponseResource{email=" + email + "}";
    }
}
