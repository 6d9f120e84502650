/*
 * Notification settings: sound and toast switches for private messages, streams, friends going
 * online or offline, joining or playing games, and the after-game review, plus toast placement.
 * Each setting is a JavaFX property with plain getter and setter, so the settings window can bind
 * to it and listeners react at once. Every flag starts true; toasts start at the bottom right of
 * screen 0.
 */
package com.alnofen.client.preferences;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/** Notification settings. */
public class NotificationPrefs {

  /**
   * Sounds start enabled.
   */
  private final BooleanProperty soundsEnabled = new SimpleBooleanProperty(true);
  /**
   * Private-message toasts and stream toasts both start enabled.
   */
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

  // Toasts and sounds chosen in the settings window.
  private final BooleanProperty transientNotificationsEnabled = new SimpleBooleanProperty(true);
  /**
   * Starts true, like every other flag in this class.
   */
  public boolean isTransientNotificationsEnabled() { return transientNotificationsEnabled.get(); }
  public void setTransientNotificationsEnabled(boolean value) { transientNotificationsEnabled.set(value); }
  public BooleanProperty transientNotificationsEnabledProperty() { return transientNotificationsEnabled; }
  /**
   * Starts at BOTTOM_RIGHT; being an object property it can also be set to null.
   */
  private final ObjectProperty<ToastPosition> toastPosition = new SimpleObjectProperty<>(ToastPosition.BOTTOM_RIGHT);
  public ToastPosition getToastPosition() { return toastPosition.get(); }
  public void setToastPosition(ToastPosition value) { toastPosition.set(value); }
  public ObjectProperty<ToastPosition> toastPositionProperty() { return toastPosition; }
  /**
   * A plain int starting at 0; nothing here checks it against the screens actually present.
   */
  private final IntegerProperty toastScreen = new SimpleIntegerProperty(0);
  public int getToastScreen() { return toastScreen.get(); }
  public void setToastScreen(int value) { toastScreen.set(value); }
  public IntegerProperty toastScreenProperty() { return toastScreen; }
  /**
   * Each friend event has its own toast flag and its own sound flag, so a toast can stay on while
   * the sound is off.
   */
  private final BooleanProperty friendOnlineToastEnabled = new SimpleBooleanProperty(true);
  public boolean isFriendOnlineToastEnabled() { return friendOnlineToastEnabled.get(); }
  public void setFriendOnlineToastEnabled(boolean value) { friendOnlineToastEnabled.set(value); }
  public BooleanProperty friendOnlineToastEnabledProperty() { return friendOnlineToastEnabled; }
  private final BooleanProperty friendOnlineSoundEnabled = new SimpleBooleanProperty(true);
  public boolean isFriendOnlineSoundEnabled() { return friendOnlineSoundEnabled.get(); }
  public void setFriendOnlineSoundEnabled(boolean value) { friendOnlineSoundEnabled.set(value); }
  public BooleanProperty friendOnlineSoundEnabledProperty() { return friendOnlineSoundEnabled; }
  /**
   * Going offline is split the same way, toast and sound separately.
   */
  private final BooleanProperty friendOfflineToastEnabled = new SimpleBooleanProperty(true);
  public boolean isFriendOfflineToastEnabled() { return friendOfflineToastEnabled.get(); }
  public void setFriendOfflineToastEnabled(boolean value) { friendOfflineToastEnabled.set(value); }
  public BooleanProperty friendOfflineToastEnabledProperty() { return friendOfflineToastEnabled; }
  private final BooleanProperty friendOfflineSoundEnabled = new SimpleBooleanProperty(true);
  public boolean isFriendOfflineSoundEnabled() { return friendOfflineSoundEnabled.get(); }
  public void setFriendOfflineSoundEnabled(boolean value) { friendOfflineSoundEnabled.set(value); }
  public BooleanProperty friendOfflineSoundEnabledProperty() { return friendOfflineSoundEnabled; }
  /**
   * Joining a game and playing a game are kept apart, each with toast and sound.
   */
  private final BooleanProperty friendJoinsGameToastEnabled = new SimpleBooleanProperty(true);
  public boolean isFriendJoinsGameToastEnabled() { return friendJoinsGameToastEnabled.get(); }
  public void setFriendJoinsGameToastEnabled(boolean value) { friendJoinsGameToastEnabled.set(value); }
  public BooleanProperty friendJoinsGameToastEnabledProperty() { return friendJoinsGameToastEnabled; }
  private final BooleanProperty friendJoinsGameSoundEnabled = new SimpleBooleanProperty(true);
  public boolean isFriendJoinsGameSoundEnabled() { return friendJoinsGameSoundEnabled.get(); }
  public void setFriendJoinsGameSoundEnabled(boolean value) { friendJoinsGameSoundEnabled.set(value); }
  public BooleanProperty friendJoinsGameSoundEnabledProperty() { return friendJoinsGameSoundEnabled; }
  private final BooleanProperty friendPlaysGameToastEnabled = new SimpleBooleanProperty(true);
  public boolean isFriendPlaysGameToastEnabled() { return friendPlaysGameToastEnabled.get(); }
  public void setFriendPlaysGameToastEnabled(boolean value) { friendPlaysGameToastEnabled.set(value); }
  public BooleanProperty friendPlaysGameToastEnabledProperty() { return friendPlaysGameToastEnabled; }
  private final BooleanProperty friendPlaysGameSoundEnabled = new SimpleBooleanProperty(true);
  public boolean isFriendPlaysGameSoundEnabled() { return friendPlaysGameSoundEnabled.get(); }
  public void setFriendPlaysGameSoundEnabled(boolean value) { friendPlaysGameSoundEnabled.set(value); }
  public BooleanProperty friendPlaysGameSoundEnabledProperty() { return friendPlaysGameSoundEnabled; }
  /**
   * Private-message sound is separate from the private-message toast above.
   */
  private final BooleanProperty privateMessageSoundEnabled = new SimpleBooleanProperty(true);
  public boolean isPrivateMessageSoundEnabled() { return privateMessageSoundEnabled.get(); }
  public void setPrivateMessageSoundEnabled(boolean value) { privateMessageSoundEnabled.set(value); }
  public BooleanProperty privateMessageSoundEnabledProperty() { return privateMessageSoundEnabled; }
  /**
   * Starts enabled, like every other flag here.
   */
  private final BooleanProperty afterGameReviewEnabled = new SimpleBooleanProperty(true);
  public boolean isAfterGameReviewEnabled() { return afterGameReviewEnabled.get(); }
  public void setAfterGameReviewEnabled(boolean value) { afterGameReviewEnabled.set(value); }
  public BooleanProperty afterGameReviewEnabledProperty() { return afterGameReviewEnabled; }
}
