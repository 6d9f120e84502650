/*
 * Immutable pair of a mod's uid and display name.
 */
package com.alnofen.client.lobby.client;

public record LobbyMod(String uid, String name) {}
