/*
 * Immutable event whose active flag is true unless a false flag is passed explicitly.
 */
package com.alnofen.client.chat.event;

public final class ChatSidebarAttentionEvent {

    private final boolean active;

    public ChatSidebarAttentionEvent() {
        this(true);
    }

    public ChatSidebarAttentionEvent(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

}
