/*
 * The root of all settings: one final instance per group, from window and voice to matchmaker,
 * plus a few top-level values. The groups are created with this object and have getters but no
 * setters, so every getter returns the same instance; callers can keep a group or bind to its
 * properties for the life of this object. The top-level values are JavaFX properties with plain
 * getters and setters, like those inside the groups.
 */
package com.alnofen.client.preferences;

import com.alnofen.client.voice.VoicePrefs;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/** All of the user's settings; kept as JSON in the profile folder by {@link PreferencesService}. */
public class Preferences {

  /** The look of the main window and its views. */
  public enum LayoutDesign { CLASSIC, ETHEREAL }

  /**
   * Built eagerly, so no group getter ever returns null.
   */
  private final WindowPrefs mainWindow = new WindowPrefs();
  private final VoicePrefs voice = new VoicePrefs();
  private final GeneralPrefs general = new GeneralPrefs();
  private final ForgedAlliancePrefs forgedAlliance = new ForgedAlliancePrefs();
  private final LinuxGamePrefs linuxGame = new LinuxGamePrefs();
  private final ClientLobbyPrefs clientLobby = new ClientLobbyPrefs();
  private final NotificationPrefs notification = new NotificationPrefs();
  private final LocalizationPrefs localization = new LocalizationPrefs();
  private final DataPrefs data = new DataPrefs();
  private final LoginPrefs login = new LoginPrefs();
  private final ChatPrefs chat = new ChatPrefs();
  private final LastGamePrefs lastGame = new LastGamePrefs();
  private final NewsPrefs news = new NewsPrefs();
  private final ProfilePrefs profile = new ProfilePrefs();
  private final ModerationReportsUiPrefs moderationReportsUi = new ModerationReportsUiPrefs();
  private final VaultPrefs vault = new VaultPrefs();
  private final MatchmakerPrefs matchmaker = new MatchmakerPrefs();

  /**
   * Starts with the CLASSIC design.
   */
  private final ObjectProperty<LayoutDesign> layoutDesign = new SimpleObjectProperty<>(LayoutDesign.CLASSIC);
  /**
   * Starts at 30; nothing here bounds it, so 0 or a negative value is accepted.
   */
  private final IntegerProperty cacheLifeTimeInDays = new SimpleIntegerProperty(30);
  /**
   * The game data cache starts switched off.
   */
  private final BooleanProperty gameDataCacheActivated = new SimpleBooleanProperty(false);
  /**
   * Kept as plain text, not a Path, and null until a downloaded update is recorded.
   */
  private final StringProperty clientUpdateDownloadedFile = new SimpleStringProperty();

  public WindowPrefs getMainWindow() { return mainWindow; }
  public VoicePrefs getVoice() { return voice; }
  public GeneralPrefs getGeneral() { return general; }
  public ForgedAlliancePrefs getForgedAlliance() { return forgedAlliance; }
  public LinuxGamePrefs getLinuxGame() { return linuxGame; }
  public ClientLobbyPrefs getClientLobby() { return clientLobby; }
  public NotificationPrefs getNotification() { return notification; }
  public LocalizationPrefs getLocalization() { return localization; }
  public DataPrefs getData() { return data; }
  public LoginPrefs getLogin() { return login; }
  public ChatPrefs getChat() { return chat; }
  public LastGamePrefs getLastGame() { return lastGame; }
  public NewsPrefs getNews() { return news; }
  public ProfilePrefs getProfile() { return profile; }
  public ModerationReportsUiPrefs getModerationReportsUi() { return moderationReportsUi; }
  public VaultPrefs getVault() { return vault; }
  public MatchmakerPrefs getMatchmaker() { return matchmaker; }

  public LayoutDesign getLayoutDesign() { return layoutDesign.get(); }
  public void setLayoutDesign(LayoutDesign value) { layoutDesign.set(value); }
  public ObjectProperty<LayoutDesign> layoutDesignProperty() { return layoutDesign; }
  public int getCacheLifeTimeInDays() { return cacheLifeTimeInDays.get(); }
  public void setCacheLifeTimeInDays(int value) { cacheLifeTimeInDays.set(value); }
  public IntegerProperty cacheLifeTimeInDaysProperty() { return cacheLifeTimeInDays; }
  public boolean isGameDataCacheActivated() { return gameDataCacheActivated.get(); }
  public void setGameDataCacheActivated(boolean value) { gameDataCacheActivated.set(value); }
  public BooleanProperty gameDataCacheActivatedProperty() { return gameDataCacheActivated; }
  public String getClientUpdateDownloadedFile() { return clientUpdateDownloadedFile.get(); }
  public void setClientUpdateDownloadedFile(String value) { clientUpdateDownloadedFile.set(value); }
  public StringProperty clientUpdateDownloadedFileProperty() { return clientUpdateDownloadedFile; }

  /**
   * Automatic updates of maps and mods start on.
   */
  private final BooleanProperty mapAndModAutoUpdate = new SimpleBooleanProperty(true);
  public boolean isMapAndModAutoUpdate() { return mapAndModAutoUpdate.get(); }
  public void setMapAndModAutoUpdate(boolean value) { mapAndModAutoUpdate.set(value); }
  public BooleanProperty mapAndModAutoUpdateProperty() { return mapAndModAutoUpdate; }
}
