/*
 * Immutable event that carries the ChatChannelUser it reports as created.
 */
package com.alnofen.client.chat;

import lombok.RequiredArgsConstructor;
import lombok.Value;

@RequiredArgsConstructor
@Value
public class ChatUserCreatedEvent {
    ChatChannelUser chatChannelUser;
}
