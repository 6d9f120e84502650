/*
 * Stages of a network connection, from disconnected through connecting to connected.
 */
package com.alnofen.client.net;

public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
