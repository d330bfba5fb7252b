/*
 * Interface through which the account code reports a login's auth token, an error from
 * AccountError, or a certificate expiry message with its date.
 */
package com.solberen.soda;

/**
 * What the Soda account code tells the game.
 */
public interface SodaCallback {

    public enum AccountError {
        CANCELED,
        TOO_YOUNG,
        INVALID_AUTH_TOKEN,
        NO_AUTH_TOKEN,
        AUTH_TOKEN_NOT_VALIDATED,
        PLAYER_ALREADY_ADOPTED,
        KADOPTING_EXTRA_PLAYER
    }

    public void onSolberenLogin(String authToken);

    public void onSolberenAccountError(AccountError error);

    public void onCertificateExpiry(String message, String date);
}
