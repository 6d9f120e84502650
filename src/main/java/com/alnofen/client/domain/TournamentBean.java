/*
 * Holds one tournament's data as JavaFX properties: id, name, description, type, times,
 * participant count, links and sign-up state. Unlike the other beans in this package it extends
 * nothing and keeps its own string id property. Every getter and setter reads or writes its
 * property, and no field is derived from another: the sign-up flag, the times and the count are
 * each set on their own.
 */
package com.alnofen.client.domain;

import java.time.OffsetDateTime;
import javafx.beans.property.*;

/** A tournament. */
public class TournamentBean {

  /**
   * Declared here as a string property because the class extends no base bean.
   */
  private final StringProperty id = new SimpleStringProperty(this, "id");
  private final StringProperty name = new SimpleStringProperty(this, "name");
  private final StringProperty description = new SimpleStringProperty(this, "description");
  private final StringProperty tournamentType = new SimpleStringProperty(this, "tournamentType");
  /**
   * All three time fields start as null, and nothing here orders them against each other.
   */
  private final ObjectProperty<OffsetDateTime> createdAt = new SimpleObjectProperty<>(this, "createdAt");
  /**
   * Starts at 0 and is set directly, not counted from any list.
   */
  private final IntegerProperty participantCount = new SimpleIntegerProperty(this, "participantCount");
  private final ObjectProperty<OffsetDateTime> startingAt = new SimpleObjectProperty<>(this, "startingAt");
  private final ObjectProperty<OffsetDateTime> completedAt = new SimpleObjectProperty<>(this, "completedAt");
  /**
   * The three URL fields are plain strings; nothing here parses or validates them as URLs.
   */
  private final StringProperty challongeUrl = new SimpleStringProperty(this, "challongeUrl");
  private final StringProperty liveImageUrl = new SimpleStringProperty(this, "liveImageUrl");
  private final StringProperty signUpUrl = new SimpleStringProperty(this, "signUpUrl");
  /**
   * Not derived from startingAt or completedAt. Both boolean getters read this one property, which
   * starts false.
   */
  private final BooleanProperty openForSignup = new SimpleBooleanProperty(this, "openForSignup");

  public String getId() {
    return id.get();
  }

  public void setId(String id) {
    this.id.set(id);
  }

  public StringProperty idProperty() {
    return id;
  }

  public String getName() {
    return name.get();
  }

  public void setName(String name) {
    this.name.set(name);
  }

  public StringProperty nameProperty() {
    return name;
  }

  public String getDescription() {
    return description.get();
  }

  public void setDescription(String description) {
    this.description.set(description);
  }

  public StringProperty descriptionProperty() {
    return description;
  }

  public String getTournamentType() {
    return tournamentType.get();
  }

  public void setTournamentType(String tournamentType) {
    this.tournamentType.set(tournamentType);
  }

  public StringProperty tournamentTypeProperty() {
    return tournamentType;
  }

  public OffsetDateTime getCreatedAt() {
    return createdAt.get();
  }

  public void setCreatedAt(OffsetDateTime createdAt) {
    this.createdAt.set(createdAt);
  }

  public ObjectProperty<OffsetDateTime> createdAtProperty() {
    return createdAt;
  }

  public int getParticipantCount() {
    return participantCount.get();
  }

  public void setParticipantCount(int participantCount) {
    this.participantCount.set(participantCount);
  }

  public IntegerProperty participantCountProperty() {
    return participantCount;
  }

  public OffsetDateTime getStartingAt() {
    return startingAt.get();
  }

  public void setStartingAt(OffsetDateTime startingAt) {
    this.startingAt.set(startingAt);
  }

  public ObjectProperty<OffsetDateTime> startingAtProperty() {
    return startingAt;
  }

  public OffsetDateTime getCompletedAt() {
    return completedAt.get();
  }

  public void setCompletedAt(OffsetDateTime completedAt) {
    this.completedAt.set(completedAt);
  }

  public ObjectProperty<OffsetDateTime> completedAtProperty() {
    return completedAt;
  }

  public String getChallongeUrl() {
    return challongeUrl.get();
  }

  public void setChallongeUrl(String challongeUrl) {
    this.challongeUrl.set(challongeUrl);
  }

  public StringProperty challongeUrlProperty() {
    return challongeUrl;
  }

  public String getLiveImageUrl() {
    return liveImageUrl.get();
  }

  public void setLiveImageUrl(String liveImageUrl) {
    this.liveImageUrl.set(liveImageUrl);
  }

  public StringProperty liveImageUrlProperty() {
    return liveImageUrl;
  }

  public String getSignUpUrl() {
    return signUpUrl.get();
  }

  public void setSignUpUrl(String signUpUrl) {
    this.signUpUrl.set(signUpUrl);
  }

  public StringProperty signUpUrlProperty() {
    return signUpUrl;
  }

  public boolean isOpenForSignup() {
    return openForSignup.get();
  }

  public boolean getOpenForSignup() {
    return openForSignup.get();
  }

  public void setOpenForSignup(boolean openForSignup) {
    this.openForSignup.set(openForSignup);
  }

  public BooleanProperty openForSignupProperty() {
    return openForSignup;
  }
}
