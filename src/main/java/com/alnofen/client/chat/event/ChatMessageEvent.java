/*
 * Immutable event that pairs a chat message with a sequence number; the single-argument
 * constructor gives the sequence 0.
 */
package com.alnofen.client.chat.event;

import com.alnofen.client.chat.ChatMessage;

/**
 * An event that carries a chat message
 */
public class ChatMessageEvent {

    private final long sequence;
    private final ChatMessage message;

    public ChatMessageEvent(ChatMessage message) {
    	this(0, message);
    }

    public ChatMessageEvent(long sequence, ChatMessage message) {
    	this.sequence = sequence;
        this.message = message;
    }

    public long getSequence() {
    	return sequence;
    }

    public ChatMessage getMessage() {
        return message;
    }
}
