package com.solberen.soda;

/**
 * Thrown when the Solberen session is used before it was started.
 */
public class SolberenException extends Exception {

    public SolberenException(String message) {
        super(message);
    }
}
