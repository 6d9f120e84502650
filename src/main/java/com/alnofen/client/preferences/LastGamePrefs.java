/*
 * Remembers the CPU, colour and faction picked in the last hosted game's lobby. All three are
 * boxed Integer properties starting null, so code can tell a value never stored from a stored 0.
 * Each has a plain getter and setter besides the property, so views can bind to it.
 */
package com.alnofen.client.preferences;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/** Settings remembered from the last hosted game. */
public class LastGamePrefs {

  /**
   * Null until a game has been hosted and the value stored.
   */
  private final ObjectProperty<Integer> clientLobbyCpu = new SimpleObjectProperty<>();
  private final ObjectProperty<Integer> lastClientLobbyColor = new SimpleObjectProperty<>();
  private final ObjectProperty<Integer> lastClientLobbyFaction = new SimpleObjectProperty<>();

  public Integer getClientLobbyCpu() { return clientLobbyCpu.get(); }
  public void setClientLobbyCpu(Integer value) { clientLobbyCpu.set(value); }
  public ObjectProperty<Integer> clientLobbyCpuProperty() { return clientLobbyCpu; }
  public Integer getLastClientLobbyColor() { return lastClientLobbyColor.get(); }
  public void setLastClientLobbyColor(Integer value) { lastClientLobbyColor.set(value); }
  public ObjectProperty<Integer> lastClientLobbyColorProperty() { return lastClientLobbyColor; }
  public Integer getLastClientLobbyFaction() { return lastClientLobbyFaction.get(); }
  public void setLastClientLobbyFaction(Integer value) { lastClientLobbyFaction.set(value); }
  public ObjectProperty<Integer> lastClientLobbyFactionProperty() { return lastClientLobbyFaction; }
}
