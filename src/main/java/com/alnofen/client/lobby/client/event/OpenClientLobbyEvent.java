/*
 * Empty record with no components, so only its type distinguishes it.
 */
package com.alnofen.client.lobby.client.event;

public record OpenClientLobbyEvent() {
}
