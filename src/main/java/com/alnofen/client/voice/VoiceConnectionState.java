/*
 * The states a voice connection reports, including reconnecting and error.
 */
package com.alnofen.client.voice;

public enum VoiceConnectionState {
  DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING, ERROR
}
