/*
 * General client settings: the last client version seen, whether to show what is new, Discord
 * joins, Steam start and the log level. Each is a JavaFX property with a plain getter and setter,
 * so views can bind to it and listeners react when it changes. The flags start false, except
 * showWhatsNew, which starts true.
 */
package com.alnofen.client.preferences;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/** General client settings. */
public class GeneralPrefs {

  /**
   * Null until a version is stored, so a first start shows up as null here.
   */
  private final StringProperty lastSeenClientVersion = new SimpleStringProperty();
  /**
   * Starts true, so what is new is offered until switched off.
   */
  private final BooleanProperty showWhatsNew = new SimpleBooleanProperty(true);

  public String getLastSeenClientVersion() { return lastSeenClientVersion.get(); }
  public void setLastSeenClientVersion(String value) { lastSeenClientVersion.set(value); }
  public StringProperty lastSeenClientVersionProperty() { return lastSeenClientVersion; }
  public boolean isShowWhatsNew() { return showWhatsNew.get(); }
  public void setShowWhatsNew(boolean value) { showWhatsNew.set(value); }
  public BooleanProperty showWhatsNewProperty() { return showWhatsNew; }

  // General options of the settings window.
  private final BooleanProperty disallowJoinsViaDiscord = new SimpleBooleanProperty(false);
  /**
   * Joins through Discord are allowed unless this is switched on.
   */
  public boolean isDisallowJoinsViaDiscord() { return disallowJoinsViaDiscord.get(); }
  public void setDisallowJoinsViaDiscord(boolean value) { disallowJoinsViaDiscord.set(value); }
  public BooleanProperty disallowJoinsViaDiscordProperty() { return disallowJoinsViaDiscord; }
  private final BooleanProperty disableSteamStart = new SimpleBooleanProperty(false);
  /**
   * Starting through Steam stays enabled while this is false.
   */
  public boolean isDisableSteamStart() { return disableSteamStart.get(); }
  public void setDisableSteamStart(boolean value) { disableSteamStart.set(value); }
  public BooleanProperty disableSteamStartProperty() { return disableSteamStart; }
  /**
   * Free text defaulting to INFO; nothing here checks that it names a real level, so any string is
   * accepted.
   */
  private final StringProperty logLevel = new SimpleStringProperty("INFO");
  public String getLogLevel() { return logLevel.get(); }
  public void setLogLevel(String value) { logLevel.set(value); }
  public StringProperty logLevelProperty() { return logLevel; }
}
