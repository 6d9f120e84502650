package com.alnofen.client.voice.event;

/**
 * Requests that the voice settings dialog be opened.
 */
public final class OpenVoiceSettingsEvent {
}
