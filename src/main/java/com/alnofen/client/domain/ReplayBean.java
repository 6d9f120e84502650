/*
 * Describes a finished game from the replay vault as JavaFX properties: title, host, map, mod,
 * start and end times, replay availability and length, per-team stats and names, and its reviews.
 * Getters and setters go through the properties, so bound views update on every set. The two team
 * maps start as empty maps rather than null; the instance initializer at the end of the class sets
 * them, and callers replace them whole through their setters. Reviews live in one observable list
 * that is refilled in place.
 */
package com.alnofen.client.domain;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import javafx.beans.property.*;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/** A played game as the replay vault knows it. */
public class ReplayBean extends AbstractEntityBean {

  private final StringProperty title = new SimpleStringProperty(this, "title");
  private final ObjectProperty<PlayerBean> host = new SimpleObjectProperty<>(this, "host");
  private final ObjectProperty<MapVersionBean> mapVersion = new SimpleObjectProperty<>(this, "mapVersion");
  private final ObjectProperty<FeaturedModBean> featuredMod = new SimpleObjectProperty<>(this, "featuredMod");
  private final ObjectProperty<OffsetDateTime> startTime = new SimpleObjectProperty<>(this, "startTime");
  private final ObjectProperty<OffsetDateTime> endTime = new SimpleObjectProperty<>(this, "endTime");
  private final BooleanProperty replayAvailable = new SimpleBooleanProperty(this, "replayAvailable");
  /**
   * An object property rather than an IntegerProperty, so the tick count can be null instead of
   * being read as 0.
   */
  private final ObjectProperty<Integer> replayTicks = new SimpleObjectProperty<>(this, "replayTicks");
  /**
   * Maps a team key to that team's player stats. The map is swapped as a whole, so listeners fire
   * when setTeamPlayerStats is called, not when entries inside the map change.
   */
  private final ObjectProperty<Map<String, List<GamePlayerStatsBean>>> teamPlayerStats = new SimpleObjectProperty<>(this, "teamPlayerStats");
  /**
   * Same shape as the stats map, but with plain strings for each team.
   */
  private final ObjectProperty<Map<String, List<String>>> teams = new SimpleObjectProperty<>(this, "teams");
  private final ObjectProperty<ReviewsSummaryBean> reviewsSummary = new SimpleObjectProperty<>(this, "reviewsSummary");
  private final ObservableList<ReviewBean> reviews = FXCollections.observableArrayList();

  public String getTitle() {
    return title.get();
  }

  public void setTitle(String title) {
    this.title.set(title);
  }

  public StringProperty titleProperty() {
    return title;
  }

  public PlayerBean getHost() {
    return host.get();
  }

  public void setHost(PlayerBean host) {
    this.host.set(host);
  }

  public ObjectProperty<PlayerBean> hostProperty() {
    return host;
  }

  public MapVersionBean getMapVersion() {
    return mapVersion.get();
  }

  public void setMapVersion(MapVersionBean mapVersion) {
    this.mapVersion.set(mapVersion);
  }

  public ObjectProperty<MapVersionBean> mapVersionProperty() {
    return mapVersion;
  }

  public FeaturedModBean getFeaturedMod() {
    return featuredMod.get();
  }

  public void setFeaturedMod(FeaturedModBean featuredMod) {
    this.featuredMod.set(featuredMod);
  }

  public ObjectProperty<FeaturedModBean> featuredModProperty() {
    return featuredMod;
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

  public OffsetDateTime getEndTime() {
    return endTime.get();
  }

  public void setEndTime(OffsetDateTime endTime) {
    this.endTime.set(endTime);
  }

  public ObjectProperty<OffsetDateTime> endTimeProperty() {
    return endTime;
  }

  /**
   * Both boolean getters read the same property, which starts false.
   */
  public boolean isReplayAvailable() {
    return replayAvailable.get();
  }

  public boolean getReplayAvailable() {
    return replayAvailable.get();
  }

  public void setReplayAvailable(boolean replayAvailable) {
    this.replayAvailable.set(replayAvailable);
  }

  public BooleanProperty replayAvailableProperty() {
    return replayAvailable;
  }

  public Integer getReplayTicks() {
    return replayTicks.get();
  }

  public void setReplayTicks(Integer replayTicks) {
    this.replayTicks.set(replayTicks);
  }

  public ObjectProperty<Integer> replayTicksProperty() {
    return replayTicks;
  }

  public Map<String, List<GamePlayerStatsBean>> getTeamPlayerStats() {
    return teamPlayerStats.get();
  }

  public void setTeamPlayerStats(Map<String, List<GamePlayerStatsBean>> teamPlayerStats) {
    this.teamPlayerStats.set(teamPlayerStats);
  }

  public ObjectProperty<Map<String, List<GamePlayerStatsBean>>> teamPlayerStatsProperty() {
    return teamPlayerStats;
  }

  public Map<String, List<String>> getTeams() {
    return teams.get();
  }

  public void setTeams(Map<String, List<String>> teams) {
    this.teams.set(teams);
  }

  public ObjectProperty<Map<String, List<String>>> teamsProperty() {
    return teams;
  }

  public ReviewsSummaryBean getReviewsSummary() {
    return reviewsSummary.get();
  }

  public void setReviewsSummary(ReviewsSummaryBean reviewsSummary) {
    this.reviewsSummary.set(reviewsSummary);
  }

  public ObjectProperty<ReviewsSummaryBean> reviewsSummaryProperty() {
    return reviewsSummary;
  }

  public ObservableList<ReviewBean> getReviews() {
    return reviews;
  }

  /**
   * setAll copies the elements into the existing list as one change; null clears the list, so
   * getReviews never returns null.
   */
  public void setReviews(List<ReviewBean> reviews) {
    if (reviews == null) {
      this.reviews.clear();
    } else {
      this.reviews.setAll(reviews);
    }
  }
  {
    // This block must stay after the field declarations, because Java runs field initializers and
    // initializer blocks in source order. Map.of gives immutable empty maps, so callers replace
    // these through the setters and do not add to them.
    teamPlayerStats.set(Map.of());
    teams.set(Map.of());
  }
}
