package com.alnofen.client.preferences;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/** General client settings. */
public class GeneralPrefs {

  private final StringProperty lastSeenClientVersion = new SimpleStringProperty();
  private final BooleanProperty showWhatsNew = new SimpleBooleanProperty(true);

  public String getLastSeenClientVersion() { return lastSeenClientVersion.get(); }
  public void setLastSeenClientVersion(String value) { lastSeenClientVersion.set(value); }
  public StringProperty lastSeenClientVersionProperty() { return lastSeenClientVersion; }
  public boolean isShowWhatsNew() { return showWhatsNew.get(); }
  public void setShowWhatsNew(boolean value) { showWhatsNew.set(value); }
  public BooleanProperty showWhatsNewProperty() { return showWhatsNew; }
}
