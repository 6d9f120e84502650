/*
 * One division of a league season as bindable properties: its season, its index and the keys of
 * its name and description.
 */
package com.alnofen.client.domain;

import javafx.beans.property.*;

/** A division of a league season. */
public class DivisionBean extends AbstractEntityBean {

  /**
   * Setting the season does not add the division to anything on the season's side.
   */
  private final ObjectProperty<LeagueSeasonBean> leagueSeason = new SimpleObjectProperty<>(this, "leagueSeason");
  /**
   * An int property starting at 0; nothing here checks its range or that it is unique within a
   * season.
   */
  private final IntegerProperty index = new SimpleIntegerProperty(this, "index");
  /**
   * Stored as given; nothing here turns the key into display text.
   */
  private final StringProperty nameKey = new SimpleStringProperty(this, "nameKey");
  private final StringProperty descriptionKey = new SimpleStringProperty(this, "descriptionKey");

  public LeagueSeasonBean getLeagueSeason() {
    return leagueSeason.get();
  }

  public void setLeagueSeason(LeagueSeasonBean leagueSeason) {
    this.leagueSeason.set(leagueSeason);
  }

  public ObjectProperty<LeagueSeasonBean> leagueSeasonProperty() {
    return leagueSeason;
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
}
