package com.alnofen.client.preferences;

import java.nio.file.Path;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/** Where the client keeps its data. */
public class DataPrefs {

  private final ObjectProperty<Path> baseDataDirectory = new SimpleObjectProperty<>();

  public Path getBaseDataDirectory() { return baseDataDirectory.get(); }
  public void setBaseDataDirectory(Path value) { baseDataDirectory.set(value); }
  public ObjectProperty<Path> baseDataDirectoryProperty() { return baseDataDirectory; }
}
