package com.alnofen.client.login;

public class NoRedirectUriException extends RuntimeException {

    public NoRedirectUriException(final String message) {
        super(message);
    }
}
