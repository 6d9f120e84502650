package com.alnofen.client.lobby.client;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.springframework.stereotype.Component;

/**
 * Tracks whether a decision about returning to an active game is pending
 * and whether the client lobby is active.
 */
@Component
public class PendingGameReturnState {

  /**
   * volatile so other threads see the flag without locking.
   */
  private volatile boolean decisionRequired;
  private final BooleanProperty clientLobbyActive = new SimpleBooleanProperty(false);

  public boolean isDecisionRequired() {
    return decisionRequired;
  }

  void requireDecision() {
    decisionRequired = true;
  }

  void resolveDecision() {
    decisionRequired = false;
  }

  public boolean isClientLobbyActive() {
    return clientLobbyActive.get();
  }

  /**
   * Read-only for outside callers. Only package code changes it, and listeners run on the thread
   * calling setClientLobbyActive.
   */
  public ReadOnlyBooleanProperty clientLobbyActiveProperty() {
    return clientLobbyActive;
  }

  void setClientLobbyActive(boolean active) {
    clientLobbyActive.set(active);
  }
}
