/*
 * Carries the changed user; @Data supplies the constructor, the getter and field-based equality.
 */
package com.alnofen.client.voice.event;

import com.alnofen.client.voice.VoiceUser;

import lombok.Data;

/**
 * Fired whenever a voice user's state (mute, deafen, channel, volume) changed.
 */
@Data
public final class VoiceUserStateChangedEvent {

    private final VoiceUser user;
}
