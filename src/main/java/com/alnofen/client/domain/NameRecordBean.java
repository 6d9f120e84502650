/*
 * Stores one earlier name of a player and the moment it changed, both as bindable JavaFX
 * properties that start as null.
 */
package com.alnofen.client.domain;

import java.time.OffsetDateTime;
import javafx.beans.property.*;

/** A former name of a player. */
public class NameRecordBean extends AbstractEntityBean {

  private final StringProperty name = new SimpleStringProperty(this, "name");
  /**
   * Keeps the UTC offset along with the instant, and nothing here orders it against other records.
   */
  private final ObjectProperty<OffsetDateTime> changeTime = new SimpleObjectProperty<>(this, "changeTime");

  public String getName() {
    return name.get();
  }

  public void setName(String name) {
    this.name.set(name);
  }

  public StringProperty nameProperty() {
    return name;
  }

  public OffsetDateTime getChangeTime() {
    return changeTime.get();
  }

  public void setChangeTime(OffsetDateTime changeTime) {
    this.changeTime.set(changeTime);
  }

  public ObjectProperty<OffsetDateTime> changeTimeProperty() {
    return changeTime;
  }
}
