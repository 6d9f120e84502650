/*
 * Immutable value for one received or sent chat line: where it belongs, when it arrived, who wrote
 * it, its text, and whether it is an action line.
 */
package com.alnofen.client.chat;

import java.time.Instant;

import lombok.Value;

/**
 * One chat line. {@code source} is the channel ("#name") or, for a private chat, the other user's
 * name; an action is an IRC "/me" line.
 */
@Value
public class ChatMessage {
    String source;
    Instant time;
    String username;
    String message;
    boolean action;

    /**
     * Shorthand for an ordinary line, with the action flag false.
     */
    public ChatMessage(String source, Instant time, String username, String message) {
        this(source, time, username, message, false);
    }

    public ChatMessage(String source, Instant time, String username, String message, boolean action) {
        this.source = source;
        this.time = time;
        this.username = username;
        this.message = message;
        this.action = action;
    }

    /**
     * A source without a leading '#' is a user name, so the line belongs to a private
     * conversation; a null source never counts as private.
     */
    public boolean isPrivate() {
        return source != null && !source.startsWith("#");
    }
}
