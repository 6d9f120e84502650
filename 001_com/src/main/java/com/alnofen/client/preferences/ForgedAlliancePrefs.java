package com.alnofen.client.preferences;

import java.nio.file.Path;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

/** Game settings. */
public class ForgedAlliancePrefs {

  private final ObjectProperty<Path> installationPath = new SimpleObjectProperty<>();
  private final ObjectProperty<Path> preferencesFile = new SimpleObjectProperty<>();
  private final ObjectProperty<Path> modsDirectory = new SimpleObjectProperty<>();
  private final ObjectProperty<Path> mapsDirectory = new SimpleObjectProperty<>();
  private final BooleanProperty autoSendDesyncReports = new SimpleBooleanProperty(false);
  private final BooleanProperty gapEngineForGames = new SimpleBooleanProperty(false);
  private final BooleanProperty gapEngineForReplays = new SimpleBooleanProperty(false);
  private final ObjectProperty<GameLanguage> gameLanguage = new SimpleObjectProperty<>();

  public Path getInstallationPath() { return installationPath.get(); }
  public void setInstallationPath(Path value) { installationPath.set(value); }
  public ObjectProperty<Path> installationPathProperty() { return installationPath; }
  public Path getPreferencesFile() { return preferencesFile.get(); }
  public void setPreferencesFile(Path value) { preferencesFile.set(value); }
  public ObjectProperty<Path> preferencesFileProperty() { return preferencesFile; }
  public Path getModsDirectory() { return modsDirectory.get(); }
  public void setModsDirectory(Path value) { modsDirectory.set(value); }
  public ObjectProperty<Path> modsDirectoryProperty() { return modsDirectory; }
  public Path getMapsDirectory() { return mapsDirectory.get(); }
  public void setMapsDirectory(Path value) { mapsDirectory.set(value); }
  public ObjectProperty<Path> mapsDirectoryProperty() { return mapsDirectory; }
  public boolean isAutoSendDesyncReports() { return autoSendDesyncReports.get(); }
  public void setAutoSendDesyncReports(boolean value) { autoSendDesyncReports.set(value); }
  public BooleanProperty autoSendDesyncReportsProperty() { return autoSendDesyncReports; }
  public boolean isGapEngineForGames() { return gapEngineForGames.get(); }
  public void setGapEngineForGames(boolean value) { gapEngineForGames.set(value); }
  public BooleanProperty gapEngineForGamesProperty() { return gapEngineForGames; }
  public boolean isGapEngineForReplays() { return gapEngineForReplays.get(); }
  public void setGapEngineForReplays(boolean value) { gapEngineForReplays.set(value); }
  public BooleanProperty gapEngineForReplaysProperty() { return gapEngineForReplays; }
  public GameLanguage getGameLanguage() { return gameLanguage.get(); }
  public void setGameLanguage(GameLanguage value) { gameLanguage.set(value); }
  public ObjectProperty<GameLanguage> gameLanguageProperty() { return gameLanguage; }

  /** The languages the game can be started in, with their code in the game's preferences file. */
  public enum GameLanguage {
    ENGLISH("en"), RUSSIAN("ru"), GERMAN("de"), FRENCH("fr"), SPANISH("es"), ITALIAN("it"), POLISH("pl");

    private final String code;

    GameLanguage(String code) { this.code = code; }

    public String getCode() { return code; }
  }
}
