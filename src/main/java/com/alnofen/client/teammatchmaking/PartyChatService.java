/*
 * Keeps the chat history for the current player's party and sends new party messages. Server
 * events for party info, party chat and kicks, connection changes and logout are each passed
 * through JavaFxUtil.runLater to onInfo, onMessage or clear. Those three methods share the party
 * id, the roster and the history. onInfo sets the party id and roster that onMessage then uses to
 * accept or drop incoming lines, and clear resets all three. Callers read the history through an
 * unmodifiable view and the party id through a read-only property.
 */
package com.alnofen.client.teammatchmaking;

import com.alnofen.client.AlwaysActiveService;
import com.alnofen.client.chat.ChatMessage;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.net.ConnectionState;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.remote.GapServerAccessor;
import com.alnofen.client.user.event.LoggedOutEvent;
import com.alnofen.commons.lobby.PartyChat;
import com.alnofen.commons.lobby.PartyInfo;
import com.alnofen.commons.lobby.PartyKick;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.time.Instant;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class PartyChatService implements InitializingBean, AlwaysActiveService {

  /**
   * Cap on kept messages; onMessage trims the oldest ones beyond this count.
   */
  private static final int MAX_MESSAGES = 200;

  private final GapServerAccessor server;
  private final PlayerService players;
  private final EventBus eventBus;
  private final ReadOnlyStringWrapper partyId = new ReadOnlyStringWrapper();
  private final ObservableList<ChatMessage> messages = FXCollections.observableArrayList();
  /**
   * Read-only view over messages, handed out by getMessages; it follows changes to messages, so
   * callers see additions and trims but cannot modify the list.
   */
  private final ObservableList<ChatMessage> readonlyMessages = FXCollections.unmodifiableObservableList(messages);
  /**
   * Player ids of the current party; it starts empty, so no chat line is accepted before the first
   * valid PartyInfo.
   */
  private Set<Integer> members = Set.of();

  @Override
  public void afterPropertiesSet() {
    eventBus.register(this);
    server.addEventListener(PartyInfo.class, info -> JavaFxUtil.runLater(() -> onInfo(info)));
    server.addEventListener(PartyChat.class, message -> JavaFxUtil.runLater(() -> onMessage(message)));
    // A kicked player gets no party update: the kick drops the party and its history.
    server.addEventListener(PartyKick.class, kick -> JavaFxUtil.runLater(this::clear));
    // Any state other than CONNECTED wipes the party, so history does not survive a reconnect.
    server.connectionStateProperty().addListener((observable, oldValue, state) -> {
      if (state != ConnectionState.CONNECTED) {
        JavaFxUtil.runLater(this::clear);
      }
    });
  }

  void onInfo(PartyInfo info) {
    var self = players.getCurrentPlayer();
    var roster = info.getMembers().stream()
        .map(PartyInfo.PartyMember::getPlayerId)
        .collect(Collectors.toSet());
    var id = info.getPartyId();
    // The party is dropped when there is no current player, when that player is not in the roster,
    // or when the id is not exactly 32 lowercase hex characters; an id with uppercase letters or
    // of 31 characters also clears.
    if (self == null || !roster.contains(self.getId()) || id == null || !id.matches("[a-f0-9]{32}")) {
      clear();
      return;
    }
    // History is kept across roster updates of the same party and cleared only when the id
    // changes.
    if (!Objects.equals(id, partyId.get())) {
      messages.clear();
      partyId.set(id);
    }
    members = roster;
  }

  void onMessage(PartyChat message) {
    // Lines for another party, or from a sender not in the last roster, are ignored.
    if (!Objects.equals(partyId.get(), message.getPartyId()) || !members.contains(message.getSenderId())) {
      return;
    }
    if (players.isMutedLocally(message.getSender())) {
      return;
    }
    // Each line is tagged with a channel named from the party id and stamped with the local
    // receive time.
    messages.add(new ChatMessage("#party:" + partyId.get(), Instant.now(), message.getSender(), message.getText()));
    // Example: with 201 messages, remove(0, 1) drops the single oldest one and leaves 200.
    if (messages.size() > MAX_MESSAGES) {
      messages.remove(0, messages.size() - MAX_MESSAGES);
    }
  }

  public void send(String text) {
    // This check runs before the blank test, so even blank text throws when there is no party or
    // no connection.
    if (partyId.get() == null || server.getConnectionState() != ConnectionState.CONNECTED) {
      throw new IllegalStateException("Party chat is not connected");
    }
    if (text == null || text.isBlank()) {
      return;
    }
    // Text of more than 500 characters is rejected; text of exactly 500 is sent.
    if (text.length() > 500) {
      throw new IllegalArgumentException("Party chat message is too long");
    }
    server.sendPartyChat(partyId.get(), text);
  }

  public ReadOnlyStringProperty partyIdProperty() {
    return partyId.getReadOnlyProperty();
  }

  public ObservableList<ChatMessage> getMessages() {
    return readonlyMessages;
  }

  @Subscribe
  public void onLogout(LoggedOutEvent event) {
    JavaFxUtil.runLater(this::clear);
  }

  void clear() {
    members = Set.of();
    messages.clear();
    partyId.set(null);
  }
}
