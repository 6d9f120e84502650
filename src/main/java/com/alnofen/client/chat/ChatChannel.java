/*
 * Holds the observable state of one conversation, its users by name, topic and messages, which the
 * tab controllers bind to and listen on. Whether it is a channel or a private chat follows from
 * its name alone.
 */
package com.alnofen.client.chat;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

/**
 * A joined channel ("#name") or a private conversation (the other user's name): its users, topic
 * and messages. Changed on the JavaFX thread only.
 */
public class ChatChannel {

    private final String name;
    /**
     * Keyed by username; ChannelTabController looks up the own user here.
     */
    private final ObservableMap<String, ChatChannelUser> users = FXCollections.observableHashMap();
    private final StringProperty topic = new SimpleStringProperty("");
    private final ObservableList<ChatMessage> messages = FXCollections.observableArrayList();

    public ChatChannel(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    /**
     * "#alnofen" is a channel, and a plain name such as "bob" is a private chat.
     */
    public boolean isPrivateChannel() { return !name.startsWith("#"); }

    public ObservableMap<String, ChatChannelUser> getUsers() { return users; }

    public String getTopic() { return topic.get(); }
    /**
     * null is stored as "", so getTopic never returns null and callers can call isBlank on it.
     */
    public void setTopic(String value) { topic.set(value == null ? "" : value); }
    public StringProperty topicProperty() { return topic; }

    public ObservableList<ChatMessage> getMessages() { return messages; }
}
