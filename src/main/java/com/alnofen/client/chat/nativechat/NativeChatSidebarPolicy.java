/*
 * Remembers the sidebar's state across entering and leaving the native chat; select must be called
 * on every view change so that active follows the shown view.
 */
package com.alnofen.client.chat.nativechat;

/**
 * The main window's sidebar while the native chat is shown: collapsed, and restored to how it was
 * when the chat is left.
 */
public final class NativeChatSidebarPolicy {

    private boolean active;
    private boolean expandedBeforeChat;

    public boolean isActive() {
        return active;
    }

    /**
     * @param nativeChat whether the view now shown is the native chat
     * @param expanded   whether the sidebar is expanded now
     * @return whether the sidebar should be expanded: on leaving the chat, as it was before it
     */
    public boolean select(boolean nativeChat, boolean expanded) {
        boolean result = expanded;
        // Example: select(true, true) remembers true and returns true; a later select(false,
        // false) returns that remembered true. While staying in or out of the chat, the given
        // value comes back unchanged.
        if (nativeChat && !active) {
            expandedBeforeChat = expanded;
        } else if (!nativeChat && active) {
            result = expandedBeforeChat;
        }
        active = nativeChat;
        return result;
    }
}
