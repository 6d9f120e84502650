/*
 * Checked exception with an optional HTTP status; only 400 or 401 counts as invalid credentials,
 * and a null status never does.
 */
package com.alnofen.client.login;

import org.springframework.http.HttpStatus;

public class TokenRetrievalException extends Exception {

    private final HttpStatus status;

    public TokenRetrievalException(final String message) {
        this(message, null);
    }

    public TokenRetrievalException(final String message, final HttpStatus status) {
        super(message);
        this.status = status;
    }

    public boolean isInvalidCredentials() {
        return status == HttpStatus.BAD_REQUEST || status == HttpStatus.UNAUTHORIZED;
    }
}
