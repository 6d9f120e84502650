package com.alnofen.client.login;

/**
 * A username/password pair read back from this device's encrypted credential store.
 */
public record SavedCredentials(String username, String password) {
}
