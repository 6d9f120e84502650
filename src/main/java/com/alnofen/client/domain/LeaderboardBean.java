/*
 * Describes a rating leaderboard by its technical name and two keys, each an observable string
 * property owned by this bean; all three read null until set.
 */
package com.alnofen.client.domain;

import javafx.beans.property.*;

/** A rating leaderboard. */
public class LeaderboardBean extends AbstractEntityBean {

  private final StringProperty technicalName = new SimpleStringProperty(this, "technicalName");
  /**
   * Both keys are stored exactly as given; nothing in this bean resolves them to display text or
   * checks that they are present.
   */
  private final StringProperty nameKey = new SimpleStringProperty(this, "nameKey");
  private final StringProperty descriptionKey = new SimpleStringProperty(this, "descriptionKey");

  public String getTechnicalName() {
    return technicalName.get();
  }

  public void setTechnicalName(String technicalName) {
    this.technicalName.set(technicalName);
  }

  public StringProperty technicalNameProperty() {
    return technicalName;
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
}
