package com.alnofen.client.preferences;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/** Notification settings. */
public class NotificationPrefs {

  private final BooleanProperty soundsEnabled = new SimpleBooleanProperty(true);
  private final BooleanProperty privateMessageToastEnabled = new SimpleBooleanProperty(true);
  private final BooleanProperty streamToastEnabled = new SimpleBooleanProperty(true);

  public boolean isSoundsEnabled() { return soundsEnabled.get(); }
  public void setSoundsEnabled(boolean value) { soundsEnabled.set(value); }
  public BooleanProperty soundsEnabledProperty() { return soundsEnabled; }
  public boolean isPrivateMessageToastEnabled() { return privateMessageToastEnabled.get(); }
  public void setPrivateMessageToastEnabled(boolean value) { privateMessageToastEnabled.set(value); }
  public BooleanProperty privateMessageToastEnabledProperty() { return privateMessageToastEnabled; }
  public boolean isStreamToastEnabled() { return streamToastEnabled.get(); }
  public void setStreamToastEnabled(boolean value) { streamToastEnabled.set(value); }
  public BooleanProperty streamToastEnabledProperty() { return streamToastEnabled; }
}
