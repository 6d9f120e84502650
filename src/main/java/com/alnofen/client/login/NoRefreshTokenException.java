package com.alnofen.client.login;

public class NoRefreshTokenException extends RuntimeException {

    public NoRefreshTokenException(final String message) {
        super(message);
    }
}
