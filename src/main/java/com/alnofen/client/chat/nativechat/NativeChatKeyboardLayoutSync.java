/*
 * Remembers the last host and chat layout IDs and returns which side to switch so the two match,
 * or null. A zero ID counts as unknown and leaves the state untouched.
 */
package com.alnofen.client.chat.nativechat;

/** Decides which side's keyboard layout to change when host and chat layouts differ. */
final class NativeChatKeyboardLayoutSync {

    enum Target {
        HOST,
        CHAT
    }

    record Request(Target target, long layout) {}

    private boolean initialized;
    private long previousHost;
    private long previousChat;

    Request observe(long focusedHost, long chat, boolean chatFocused) {
        if (focusedHost == 0 || chat == 0) {
            return null;
        }
        boolean hostChanged = initialized && focusedHost != previousHost;
        boolean chatChanged = initialized && chat != previousChat;
        boolean first = !initialized;
        initialized = true;
        previousHost = focusedHost;
        previousChat = chat;

        if (focusedHost == chat) {
            return null;
        }
        // The first pair makes the chat follow the host. Later, a host change wins unless the chat
        // also changed while focused; in that case the host follows the chat.
        if (first || (hostChanged && (!chatChanged || !chatFocused))) {
            return new Request(Target.CHAT, focusedHost);
        }
        if (chatChanged) {
            return new Request(Target.HOST, chat);
        }
        return null;
    }

    void reset() {
        initialized = false;
        previousHost = 0;
        previousChat = 0;
    }
}
