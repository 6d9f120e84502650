/*
 * Holds one entry of the lobby's game list as JavaFX properties; it does not extend
 * AbstractEntityBean, so it has no create or update time. Most properties are plain values with a
 * getter, setter and property accessor. The three map properties start as empty maps rather than
 * null, and a listener keeps numActivePlayers equal to the number of players in every team except
 * the observers, recomputed each time the teams property gets a new map. Changes to the teams
 * should therefore go through setTeams with a new map.
 */
package com.alnofen.client.domain;

import com.alnofen.commons.lobby.GameStatus;
import com.alnofen.commons.lobby.GameType;
import com.alnofen.commons.lobby.GameVisibility;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import javafx.beans.property.*;

/** A game of the lobby server's game list. */
public class GameBean {

  /**
   * Boxed, so a game can be without an id.
   */
  private final ObjectProperty<Integer> id = new SimpleObjectProperty<>(this, "id");
  private final StringProperty title = new SimpleStringProperty(this, "title");
  private final StringProperty host = new SimpleStringProperty(this, "host");
  private final ObjectProperty<GameStatus> status = new SimpleObjectProperty<>(this, "status");
  private final ObjectProperty<GameType> gameType = new SimpleObjectProperty<>(this, "gameType");
  private final ObjectProperty<GameVisibility> visibility = new SimpleObjectProperty<>(this, "visibility");
  /**
   * Starts false; getPasswordProtected and isPasswordProtected read the same property.
   */
  private final BooleanProperty passwordProtected = new SimpleBooleanProperty(this, "passwordProtected");
  private final StringProperty mapFolderName = new SimpleStringProperty(this, "mapFolderName");
  private final StringProperty featuredMod = new SimpleStringProperty(this, "featuredMod");
  /**
   * Starts as an empty map from the initializer below and is replaced only as a whole by
   * setSimMods.
   */
  private final ObjectProperty<Map<String, String>> simMods = new SimpleObjectProperty<>(this, "simMods");
  /**
   * Nothing here checks numActivePlayers against maxPlayers.
   */
  private final IntegerProperty maxPlayers = new SimpleIntegerProperty(this, "maxPlayers");
  /**
   * Derived from teams by the listener below; a value written with setNumActivePlayers lasts only
   * until the teams property next changes.
   */
  private final IntegerProperty numActivePlayers = new SimpleIntegerProperty(this, "numActivePlayers");
  /**
   * Boxed, so either bound can be null; nothing here checks that ratingMin is at most ratingMax.
   */
  private final ObjectProperty<Integer> ratingMin = new SimpleObjectProperty<>(this, "ratingMin");
  private final ObjectProperty<Integer> ratingMax = new SimpleObjectProperty<>(this, "ratingMax");
  /**
   * Only a flag; nothing in this bean compares ratings with the bounds.
   */
  private final BooleanProperty enforceRating = new SimpleBooleanProperty(this, "enforceRating");
  private final StringProperty leaderboard = new SimpleStringProperty(this, "leaderboard");
  private final ObjectProperty<OffsetDateTime> startTime = new SimpleObjectProperty<>(this, "startTime");
  /**
   * Starts as an empty map; it is separate from teams and nothing here keeps the two in step.
   */
  private final ObjectProperty<Map<Integer, Integer>> teamByPlayerId = new SimpleObjectProperty<>(this, "teamByPlayerId");
  /**
   * Keyed by team number, with NO_TEAM and OBSERVERS_TEAM as the special numbers.
   */
  private final ObjectProperty<Map<Integer, List<PlayerBean>>> teams = new SimpleObjectProperty<>(this, "teams");

  public Integer getId() {
    return id.get();
  }

  public void setId(Integer id) {
    this.id.set(id);
  }

  public ObjectProperty<Integer> idProperty() {
    return id;
  }

  public String getTitle() {
    return title.get();
  }

  public void setTitle(String title) {
    this.title.set(title);
  }

  public StringProperty titleProperty() {
    return title;
  }

  public String getHost() {
    return host.get();
  }

  public void setHost(String host) {
    this.host.set(host);
  }

  public StringProperty hostProperty() {
    return host;
  }

  public GameStatus getStatus() {
    return status.get();
  }

  public void setStatus(GameStatus status) {
    this.status.set(status);
  }

  public ObjectProperty<GameStatus> statusProperty() {
    return status;
  }

  public GameType getGameType() {
    return gameType.get();
  }

  public void setGameType(GameType gameType) {
    this.gameType.set(gameType);
  }

  public ObjectProperty<GameType> gameTypeProperty() {
    return gameType;
  }

  public GameVisibility getVisibility() {
    return visibility.get();
  }

  public void setVisibility(GameVisibility visibility) {
    this.visibility.set(visibility);
  }

  public ObjectProperty<GameVisibility> visibilityProperty() {
    return visibility;
  }

  public boolean isPasswordProtected() {
    return passwordProtected.get();
  }

  public boolean getPasswordProtected() {
    return passwordProtected.get();
  }

  public void setPasswordProtected(boolean passwordProtected) {
    this.passwordProtected.set(passwordProtected);
  }

  public BooleanProperty passwordProtectedProperty() {
    return passwordProtected;
  }

  public String getMapFolderName() {
    return mapFolderName.get();
  }

  public void setMapFolderName(String mapFolderName) {
    this.mapFolderName.set(mapFolderName);
  }

  public StringProperty mapFolderNameProperty() {
    return mapFolderName;
  }

  public String getFeaturedMod() {
    return featuredMod.get();
  }

  public void setFeaturedMod(String featuredMod) {
    this.featuredMod.set(featuredMod);
  }

  public StringProperty featuredModProperty() {
    return featuredMod;
  }

  public Map<String, String> getSimMods() {
    return simMods.get();
  }

  public void setSimMods(Map<String, String> simMods) {
    this.simMods.set(simMods);
  }

  public ObjectProperty<Map<String, String>> simModsProperty() {
    return simMods;
  }

  public int getMaxPlayers() {
    return maxPlayers.get();
  }

  public void setMaxPlayers(int maxPlayers) {
    this.maxPlayers.set(maxPlayers);
  }

  public IntegerProperty maxPlayersProperty() {
    return maxPlayers;
  }

  public int getNumActivePlayers() {
    return numActivePlayers.get();
  }

  /**
   * Overwritten by the listener on the next change of teams.
   */
  public void setNumActivePlayers(int numActivePlayers) {
    this.numActivePlayers.set(numActivePlayers);
  }

  public IntegerProperty numActivePlayersProperty() {
    return numActivePlayers;
  }

  public Integer getRatingMin() {
    return ratingMin.get();
  }

  public void setRatingMin(Integer ratingMin) {
    this.ratingMin.set(ratingMin);
  }

  public ObjectProperty<Integer> ratingMinProperty() {
    return ratingMin;
  }

  public Integer getRatingMax() {
    return ratingMax.get();
  }

  public void setRatingMax(Integer ratingMax) {
    this.ratingMax.set(ratingMax);
  }

  public ObjectProperty<Integer> ratingMaxProperty() {
    return ratingMax;
  }

  public boolean isEnforceRating() {
    return enforceRating.get();
  }

  /**
   * Returns the same value as isEnforceRating.
   */
  public boolean getEnforceRating() {
    return enforceRating.get();
  }

  public void setEnforceRating(boolean enforceRating) {
    this.enforceRating.set(enforceRating);
  }

  public BooleanProperty enforceRatingProperty() {
    return enforceRating;
  }

  public String getLeaderboard() {
    return leaderboard.get();
  }

  public void setLeaderboard(String leaderboard) {
    this.leaderboard.set(leaderboard);
  }

  public StringProperty leaderboardProperty() {
    return leaderboard;
  }

  public OffsetDateTime getStartTime() {
    return startTime.get();
  }

  public void setStartTime(OffsetDateTime startTime) {
    this.startTime.set(startTime);
  }

  public ObjectProperty<OffsetDateTime> startTimeProperty() {
    return startTime;
  }

  public Map<Integer, Integer> getTeamByPlayerId() {
    return teamByPlayerId.get();
  }

  public void setTeamByPlayerId(Map<Integer, Integer> teamByPlayerId) {
    this.teamByPlayerId.set(teamByPlayerId);
  }

  public ObjectProperty<Map<Integer, Integer>> teamByPlayerIdProperty() {
    return teamByPlayerId;
  }

  public Map<Integer, List<PlayerBean>> getTeams() {
    return teams.get();
  }

  /**
   * Example: a map {1: [a, b], 2: [c], -1: [d]} sets numActivePlayers to 3, and null sets it to 0;
   * a null key counts as a team, and a null player list counts as 0. The listener runs only when
   * the property gets an unequal value, so editing the current map in place leaves the count as it
   * was.
   */
  public void setTeams(Map<Integer, List<PlayerBean>> teams) {
    this.teams.set(teams);
  }

  public ObjectProperty<Map<Integer, List<PlayerBean>>> teamsProperty() {
    return teams;
  }
  /** The team number of players who are in no team. */
  public static final int NO_TEAM = 1;
  /** The team number of observers. */
  public static final int OBSERVERS_TEAM = -1;
  {
    // Runs after the field initializers above; the empty maps are set before the listener is
    // added, so numActivePlayers keeps its default 0 on a new game.
    teams.set(Map.of());
    // A new game gives an empty map here rather than null.
    teamByPlayerId.set(Map.of());
    // Same for simMods: empty rather than null until a caller sets a value.
    simMods.set(Map.of());
    // The active players are those in a team other than the observers.
    teams.addListener((observable, oldValue, newValue) -> numActivePlayers.set(newValue == null ? 0
        : newValue.entrySet().stream().filter(entry -> entry.getKey() == null || entry.getKey() != OBSERVERS_TEAM)
            .mapToInt(entry -> entry.getValue() == null ? 0 : entry.getValue().size()).sum()));
  }
}
