package com.alnofen.client.preferences;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/** Settings remembered from the last hosted game. */
public class LastGamePrefs {

  private final ObjectProperty<Integer> clientLobbyCpu = new SimpleObjectProperty<>();

  public Integer getClientLobbyCpu() { return clientLobbyCpu.get(); }
  public void setClientLobbyCpu(Integer value) { clientLobbyCpu.set(value); }
  public ObjectProperty<Integer> clientLobbyCpuProperty() { return clientLobbyCpu; }
}
