/*
 * Three observable string-to-string maps, one each for the map, mod and replay views. Only getters
 * exist, so callers change the same map objects in place and any listeners on them see each edit.
 */
package com.alnofen.client.preferences;

import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;

/** Settings of the vault views. */
public class VaultPrefs {

  private final ObservableMap<String, String> savedMapQueries = FXCollections.observableHashMap();

  public ObservableMap<String, String> getSavedMapQueries() { return savedMapQueries; }

  private final ObservableMap<String, String> savedModQueries = FXCollections.observableHashMap();

  public ObservableMap<String, String> getSavedModQueries() { return savedModQueries; }

  private final ObservableMap<String, String> savedReplayQueries = FXCollections.observableHashMap();

  public ObservableMap<String, String> getSavedReplayQueries() { return savedReplayQueries; }
}
