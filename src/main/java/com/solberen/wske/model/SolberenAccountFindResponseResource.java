package com.solberen.wske.model;

/**
 * The server's answer to "get me": the account that an auth token belongs to.
 */
public class SolberenAccountFindResponseResource {

    private String email;

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return "SolberenAccountFindResponseResource{email=" + email + "}";
    }
}
