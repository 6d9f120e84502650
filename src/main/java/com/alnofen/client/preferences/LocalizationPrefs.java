/*
 * Holds the chosen display language as a Locale property, null until one is chosen.
 */
package com.alnofen.client.preferences;

import java.util.Locale;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/** Language settings. */
public class LocalizationPrefs {

  /**
   * Null means no language has been chosen yet.
   */
  private final ObjectProperty<Locale> language = new SimpleObjectProperty<>();

  public Locale getLanguage() { return language.get(); }
  public void setLanguage(Locale value) { language.set(value); }
  public ObjectProperty<Locale> languageProperty() { return language; }
}
