package com.alnofen.client.voice.event;

import com.alnofen.client.voice.VoiceUser;

import lombok.Data;

/**
 * Fired whenever a remote user starts or stops transmitting audio.
 *
 * <p>{@code user} is the user whose talking state changed; {@code talking} is
 * {@code true} if the user just started talking, {@code false} if they stopped.
 */
@Data
public final class VoiceUserTalkingEvent {

    private final VoiceUser user;
    private final boolean talking;
}
