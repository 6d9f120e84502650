/*
 * Immutable username and password pair; record equality compares both strings.
 */
package com.alnofen.client.login;

public record CapturedCredentials(String username, String password) {
}
