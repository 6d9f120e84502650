/*
 * Game settings: install, preferences-file, mods, maps, vault and execution paths, desync-report
 * and gap-engine flags, start language, and the options of the settings window. Each is a JavaFX
 * property with plain getter and setter, so views can bind to it. All paths and the language start
 * null, and every flag starts false except autoDownloadMaps.
 */
package com.alnofen.client.preferences;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import java.nio.file.Path;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

/** Game settings. */
public class ForgedAlliancePrefs {

  /**
   * The four paths have no default; callers must handle null until they are set.
   */
  private final ObjectProperty<Path> installationPath = new SimpleObjectProperty<>();
  private final ObjectProperty<Path> preferencesFile = new SimpleObjectProperty<>();
  private final ObjectProperty<Path> modsDirectory = new SimpleObjectProperty<>();
  private final ObjectProperty<Path> mapsDirectory = new SimpleObjectProperty<>();
  /**
   * Desync reports are not sent automatically unless switched on.
   */
  private final BooleanProperty autoSendDesyncReports = new SimpleBooleanProperty(false);
  /**
   * Separate flags for games and replays, both off by default, so one can be on while the other is
   * off.
   */
  private final BooleanProperty gapEngineForGames = new SimpleBooleanProperty(false);
  private final BooleanProperty gapEngineForReplays = new SimpleBooleanProperty(false);
  /**
   * Starts null, so code reading it must handle no language chosen yet.
   */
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
    /**
     * Seven languages, each paired with its two-letter code.
     */
    ENGLISH("en"), RUSSIAN("ru"), GERMAN("de"), FRENCH("fr"), SPANISH("es"), ITALIAN("it"), POLISH("pl");

    /**
     * Fixed when the constant is built and never changed.
     */
    private final String code;

    /**
     * Enum constructors run once per constant, so each code is stored exactly once.
     */
    GameLanguage(String code) { this.code = code; }

    public String getCode() { return code; }
  }

  // Game options of the settings window.
  private final ObjectProperty<Path> vaultBaseDirectory = new SimpleObjectProperty<>();
  public Path getVaultBaseDirectory() { return vaultBaseDirectory.get(); }
  public void setVaultBaseDirectory(Path value) { vaultBaseDirectory.set(value); }
  public ObjectProperty<Path> vaultBaseDirectoryProperty() { return vaultBaseDirectory; }
  /**
   * Replays are not allowed during a game until this is switched on.
   */
  private final BooleanProperty allowReplaysWhileInGame = new SimpleBooleanProperty(false);
  public boolean isAllowReplaysWhileInGame() { return allowReplaysWhileInGame.get(); }
  public void setAllowReplaysWhileInGame(boolean value) { allowReplaysWhileInGame.set(value); }
  public BooleanProperty allowReplaysWhileInGameProperty() { return allowReplaysWhileInGame; }
  /**
   * The only flag in this class that starts true.
   */
  private final BooleanProperty autoDownloadMaps = new SimpleBooleanProperty(true);
  public boolean isAutoDownloadMaps() { return autoDownloadMaps.get(); }
  public void setAutoDownloadMaps(boolean value) { autoDownloadMaps.set(value); }
  public BooleanProperty autoDownloadMapsProperty() { return autoDownloadMaps; }
  /**
   * Plain text with no default; nothing here checks its form.
   */
  private final StringProperty executableDecorator = new SimpleStringProperty();
  public String getExecutableDecorator() { return executableDecorator.get(); }
  public void setExecutableDecorator(String value) { executableDecorator.set(value); }
  public StringProperty executableDecoratorProperty() { return executableDecorator; }
  /**
   * No default; null until a directory is chosen.
   */
  private final ObjectProperty<Path> executionDirectory = new SimpleObjectProperty<>();
  public Path getExecutionDirectory() { return executionDirectory.get(); }
  public void setExecutionDirectory(Path value) { executionDirectory.set(value); }
  public ObjectProperty<Path> executionDirectoryProperty() { return executionDirectory; }
}
