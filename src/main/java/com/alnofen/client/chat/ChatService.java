/*
 * Contract for the IRC-based chat. It covers connection control with an observable state, joining
 * and leaving channels, and sending lines asynchronously. It also gives lookup-or-create access to
 * channels and to per-channel users, and the UI binds to these through the observable channel map.
 */
package com.alnofen.client.chat;

import com.alnofen.client.net.ConnectionState;

import java.util.concurrent.CompletableFuture;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.ObservableMap;

/**
 * The legacy chat: channels and private conversations on the game's IRC server.
 */
public interface ChatService {

    void connect();

    void disconnect();

    ReadOnlyObjectProperty<ConnectionState> connectionStateProperty();

    /**
     * Joins "#name"; a name without the leading '#' gets one.
     */
    void joinChannel(String channelName);

    void leaveChannel(String channelName);

    /**
     * Sends to a channel ("#name") or a user; the own line is added to the conversation too.
     */
    CompletableFuture<Void> sendMessageInBackground(String target, String message);

    CompletableFuture<Void> sendActionInBackground(String target, String action);

    void setChannelTopic(String channelName, String topic);

    /**
     * The open channels and private conversations, by name.
     */
    ObservableMap<String, ChatChannel> getChannels();

    /**
     * Returns the channel kept under exactly this name, and creates it when it is absent.
     */
    ChatChannel getOrCreateChannel(String channelName);

    String getDefaultChannelName();

    ChatChannelUser getOrCreateChatUser(String username, String channelName);

    /**
     * Same as the two-argument form, but the moderator flag is passed in rather than looked up on
     * the connection.
     */
    ChatChannelUser getOrCreateChatUser(String username, String channelName, boolean moderator);
}
