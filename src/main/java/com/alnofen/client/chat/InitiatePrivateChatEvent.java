/*
 * Navigation request to the chat view that also names the user whose private conversation should
 * open.
 */
package com.alnofen.client.chat;

import com.alnofen.client.main.event.NavigateEvent;
import com.alnofen.client.main.event.NavigationItem;

import lombok.Getter;

/**
 * Opens the chat view with a private conversation with the given user.
 */
@Getter
public class InitiatePrivateChatEvent extends NavigateEvent {
    private final String username;

    public InitiatePrivateChatEvent(String username) {
        // Always targets the chat navigation item; only the user name varies.
        super(NavigationItem.CHAT);
        this.username = username;
    }
}
