/*
 * Describes a map of the vault with a display name, author, play count, recommended flag, latest
 * version and review summary, each an observable property owned by this bean. Details such as
 * size, player limit and download links live on MapVersionBean, which links back through its map
 * property. Setting latestVersion here does not set that back-link, and setting a version's map
 * does not change latestVersion, so both must be set to keep them matching.
 */
package com.alnofen.client.domain;

import javafx.beans.property.*;

/** A map of the vault. */
public class MapBean extends AbstractEntityBean {

  private final StringProperty displayName = new SimpleStringProperty(this, "displayName");
  /**
   * author is a PlayerBean link here, whereas ModBean keeps its author as plain text and the
   * uploading player separately.
   */
  private final ObjectProperty<PlayerBean> author = new SimpleObjectProperty<>(this, "author");
  private final IntegerProperty gamesPlayed = new SimpleIntegerProperty(this, "gamesPlayed");
  private final BooleanProperty recommended = new SimpleBooleanProperty(this, "recommended");
  private final ObjectProperty<MapVersionBean> latestVersion = new SimpleObjectProperty<>(this, "latestVersion");
  private final ObjectProperty<ReviewsSummaryBean> reviewsSummary = new SimpleObjectProperty<>(this, "reviewsSummary");

  public String getDisplayName() {
    return displayName.get();
  }

  public void setDisplayName(String displayName) {
    this.displayName.set(displayName);
  }

  public StringProperty displayNameProperty() {
    return displayName;
  }

  public PlayerBean getAuthor() {
    return author.get();
  }

  public void setAuthor(PlayerBean author) {
    this.author.set(author);
  }

  public ObjectProperty<PlayerBean> authorProperty() {
    return author;
  }

  public int getGamesPlayed() {
    return gamesPlayed.get();
  }

  public void setGamesPlayed(int gamesPlayed) {
    this.gamesPlayed.set(gamesPlayed);
  }

  public IntegerProperty gamesPlayedProperty() {
    return gamesPlayed;
  }

  /**
   * isRecommended and getRecommended read the same property, so either name returns the value last
   * passed to setRecommended, or false until then.
   */
  public boolean isRecommended() {
    return recommended.get();
  }

  public boolean getRecommended() {
    return recommended.get();
  }

  public void setRecommended(boolean recommended) {
    this.recommended.set(recommended);
  }

  public BooleanProperty recommendedProperty() {
    return recommended;
  }

  public MapVersionBean getLatestVersion() {
    return latestVersion.get();
  }

  public void setLatestVersion(MapVersionBean latestVersion) {
    this.latestVersion.set(latestVersion);
  }

  public ObjectProperty<MapVersionBean> latestVersionProperty() {
    return latestVersion;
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
}
