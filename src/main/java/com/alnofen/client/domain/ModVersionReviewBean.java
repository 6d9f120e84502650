/*
 * Adds a link to the reviewed mod version to the shared review fields, kept in a JavaFX object
 * property so views can bind to it and react when it is set.
 */
package com.alnofen.client.domain;

import javafx.beans.property.*;

/** A review of a mod version. */
public class ModVersionReviewBean extends ReviewBean {

  private final ObjectProperty<ModVersionBean> modVersion = new SimpleObjectProperty<>(this, "modVersion");

  public ModVersionBean getModVersion() {
    return modVersion.get();
  }

  public void setModVersion(ModVersionBean modVersion) {
    this.modVersion.set(modVersion);
  }

  public ObjectProperty<ModVersionBean> modVersionProperty() {
    return modVersion;
  }
}
