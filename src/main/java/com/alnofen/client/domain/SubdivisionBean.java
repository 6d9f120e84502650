/*
 * Describes one subdivision within a division as JavaFX properties: its parent division, its
 * position, translation keys for name and description, score and rating limits, and images in
 * three sizes. Values come in through the setters, and nothing here checks them against each
 * other. The only derived value is the translation key of the parent division's name, built from
 * that division's own name key.
 */
package com.alnofen.client.domain;

import java.net.URL;
import javafx.beans.property.*;

/** A subdivision of a division. */
public class SubdivisionBean extends AbstractEntityBean {

  /**
   * Reference to the parent division; it may be null, and the key method below handles that case.
   */
  private final ObjectProperty<DivisionBean> division = new SimpleObjectProperty<>(this, "division");
  /**
   * Starts at 0; no order among subdivisions is enforced here.
   */
  private final IntegerProperty index = new SimpleIntegerProperty(this, "index");
  /**
   * Holds a translation key, not display text; the key method below does not use it.
   */
  private final StringProperty nameKey = new SimpleStringProperty(this, "nameKey");
  private final StringProperty descriptionKey = new SimpleStringProperty(this, "descriptionKey");
  private final IntegerProperty highestScore = new SimpleIntegerProperty(this, "highestScore");
  /**
   * Neither rating bound is checked against the other, so a minRating above maxRating is stored as
   * it is.
   */
  private final IntegerProperty maxRating = new SimpleIntegerProperty(this, "maxRating");
  private final IntegerProperty minRating = new SimpleIntegerProperty(this, "minRating");
  /**
   * Three separate URLs, one per size; none is derived from another, and each may be null.
   */
  private final ObjectProperty<URL> imageUrl = new SimpleObjectProperty<>(this, "imageUrl");
  private final ObjectProperty<URL> mediumImageUrl = new SimpleObjectProperty<>(this, "mediumImageUrl");
  private final ObjectProperty<URL> smallImageUrl = new SimpleObjectProperty<>(this, "smallImageUrl");

  public DivisionBean getDivision() {
    return division.get();
  }

  public void setDivision(DivisionBean division) {
    this.division.set(division);
  }

  public ObjectProperty<DivisionBean> divisionProperty() {
    return division;
  }

  public int getIndex() {
    return index.get();
  }

  public void setIndex(int index) {
    this.index.set(index);
  }

  public IntegerProperty indexProperty() {
    return index;
  }

  public String getNameKey() {
    return nameKey.get();
  }

  public void setNameKey(String nameKey) {
    this.nameKey.set(nameKey);
  }

  public StringProperty nameKeyProperty() {
    return nameKey;
  }

  public String getDescriptionKey() {
    return descriptionKey.get();
  }

  public void setDescriptionKey(String descriptionKey) {
    this.descriptionKey.set(descriptionKey);
  }

  public StringProperty descriptionKeyProperty() {
    return descriptionKey;
  }

  public int getHighestScore() {
    return highestScore.get();
  }

  public void setHighestScore(int highestScore) {
    this.highestScore.set(highestScore);
  }

  public IntegerProperty highestScoreProperty() {
    return highestScore;
  }

  public int getMaxRating() {
    return maxRating.get();
  }

  public void setMaxRating(int maxRating) {
    this.maxRating.set(maxRating);
  }

  public IntegerProperty maxRatingProperty() {
    return maxRating;
  }

  public int getMinRating() {
    return minRating.get();
  }

  public void setMinRating(int minRating) {
    this.minRating.set(minRating);
  }

  public IntegerProperty minRatingProperty() {
    return minRating;
  }

  public URL getImageUrl() {
    return imageUrl.get();
  }

  public void setImageUrl(URL imageUrl) {
    this.imageUrl.set(imageUrl);
  }

  public ObjectProperty<URL> imageUrlProperty() {
    return imageUrl;
  }

  public URL getMediumImageUrl() {
    return mediumImageUrl.get();
  }

  public void setMediumImageUrl(URL mediumImageUrl) {
    this.mediumImageUrl.set(mediumImageUrl);
  }

  public ObjectProperty<URL> mediumImageUrlProperty() {
    return mediumImageUrl;
  }

  public URL getSmallImageUrl() {
    return smallImageUrl.get();
  }

  public void setSmallImageUrl(URL smallImageUrl) {
    this.smallImageUrl.set(smallImageUrl);
  }

  public ObjectProperty<URL> smallImageUrlProperty() {
    return smallImageUrl;
  }
  /** The i18n key of this subdivision's division name. */
  public String getDivisionI18nKey() {
    // Uses the parent's name key, not this subdivision's, and formats it into a fixed prefix.
    // Example: a parent whose key is gold gives leagues.divisionName.gold. With no parent, %s
    // turns null into the text null, giving leagues.divisionName.null.
    DivisionBean parent = getDivision();
    return "leagues.divisionName.%s".formatted(parent == null ? null : parent.getNameKey());
  }
}
