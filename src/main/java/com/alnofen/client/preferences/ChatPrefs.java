/*
 * Chat settings held as JavaFX properties with defaults, each exposed as plain getter, setter and
 * property accessor so views can bind to it and listeners react to changes. Setting a value
 * through the setter or the property is the same thing, since the setter writes into the property.
 * The notes map is a live observable map with no setter, so its instance never changes.
 */
package com.alnofen.client.preferences;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.IntegerProperty;
import com.alnofen.client.chat.ChatFormat;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

/** Chat settings. */
public class ChatPrefs {

  /**
   * Censorship, hiding foe messages and the virtual chat all start switched on.
   */
  private final BooleanProperty censorship = new SimpleBooleanProperty(true);
  private final BooleanProperty hideFoeMessages = new SimpleBooleanProperty(true);
  private final BooleanProperty useVirtualChat = new SimpleBooleanProperty(true);
  private final ObjectProperty<ChatFormat> chatFormat = new SimpleObjectProperty<>(ChatFormat.COMPACT);
  /**
   * Zoom is a boxed Double in an object property, so unlike the primitive flags it can hold null;
   * it starts at 1.0.
   */
  private final ObjectProperty<Double> zoom = new SimpleObjectProperty<>(1.0);
  private final BooleanProperty showMapName = new SimpleBooleanProperty(true);
  private final BooleanProperty showMapPreview = new SimpleBooleanProperty(true);

  public boolean isCensorship() { return censorship.get(); }
  public void setCensorship(boolean value) { censorship.set(value); }
  public BooleanProperty censorshipProperty() { return censorship; }
  /**
   * Named get rather than is, unlike the other boolean getters here.
   */
  public boolean getHideFoeMessages() { return hideFoeMessages.get(); }
  public void setHideFoeMessages(boolean value) { hideFoeMessages.set(value); }
  public BooleanProperty hideFoeMessagesProperty() { return hideFoeMessages; }
  public boolean isUseVirtualChat() { return useVirtualChat.get(); }
  public void setUseVirtualChat(boolean value) { useVirtualChat.set(value); }
  public BooleanProperty useVirtualChatProperty() { return useVirtualChat; }
  public ChatFormat getChatFormat() { return chatFormat.get(); }
  public void setChatFormat(ChatFormat value) { chatFormat.set(value); }
  public ObjectProperty<ChatFormat> chatFormatProperty() { return chatFormat; }
  public Double getZoom() { return zoom.get(); }
  public void setZoom(Double value) { zoom.set(value); }
  public ObjectProperty<Double> zoomProperty() { return zoom; }
  public boolean isShowMapName() { return showMapName.get(); }
  public void setShowMapName(boolean value) { showMapName.set(value); }
  public BooleanProperty showMapNameProperty() { return showMapName; }
  public boolean isShowMapPreview() { return showMapPreview.get(); }
  public void setShowMapPreview(boolean value) { showMapPreview.set(value); }
  public BooleanProperty showMapPreviewProperty() { return showMapPreview; }

  /** How chat names are coloured: the default colours, or a random colour per user. */
  public enum ChatColorMode { DEFAULT, RANDOM }

  /**
   * Names start with the default colours until RANDOM is chosen.
   */
  private final ObjectProperty<ChatColorMode> chatColorMode = new SimpleObjectProperty<>(ChatColorMode.DEFAULT);
  public ChatColorMode getChatColorMode() { return chatColorMode.get(); }
  public void setChatColorMode(ChatColorMode value) { chatColorMode.set(value); }
  public ObjectProperty<ChatColorMode> chatColorModeProperty() { return chatColorMode; }
  /**
   * Starts at 500; nothing here checks the range, so zero or a negative number is accepted as is.
   */
  private final IntegerProperty maxMessages = new SimpleIntegerProperty(500);
  public int getMaxMessages() { return maxMessages.get(); }
  public void setMaxMessages(int value) { maxMessages.set(value); }
  public IntegerProperty maxMessagesProperty() { return maxMessages; }

  /** The own notes on players by player id; PlayerService hands this map out and stores it on change. */
  private final javafx.collections.ObservableMap<Integer, String> notesByPlayerId = javafx.collections.FXCollections.observableHashMap();
  /**
   * Returns the live map, so a put or remove by any caller fires the map's listeners.
   */
  public javafx.collections.ObservableMap<Integer, String> getNotesByPlayerId() { return notesByPlayerId; }
}
