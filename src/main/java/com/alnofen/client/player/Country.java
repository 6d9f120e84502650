/*
 * Holds a country's code together with the name shown for it.
 */
package com.alnofen.client.player;

public record Country(String code, String displayName) {
}
