/*
 * Navigates to the chat view like a plain CHAT NavigateEvent, and adds the channel name the chat
 * view should open.
 */
package com.alnofen.client.main.event;

import lombok.Getter;

/** Opens the chat view on a channel. */
@Getter
public class JoinChannelEvent extends NavigateEvent {
  private final String channel;

  public JoinChannelEvent(String channel) {
    super(NavigationItem.CHAT);
    this.channel = channel;
  }
}
