/*
 * Describes a featured mod as properties: a technical and a display name, a description, whether
 * it is visible, and a git address and branch.
 */
package com.alnofen.client.domain;

import javafx.beans.property.*;

/** A featured mod (a game mode with its own files). */
public class FeaturedModBean extends AbstractEntityBean {

  /**
   * Independent of displayName; neither is derived from the other.
   */
  private final StringProperty technicalName = new SimpleStringProperty(this, "technicalName");
  private final StringProperty displayName = new SimpleStringProperty(this, "displayName");
  private final StringProperty description = new SimpleStringProperty(this, "description");
  /**
   * Starts false, so a new bean is not visible until set.
   */
  private final BooleanProperty visible = new SimpleBooleanProperty(this, "visible");
  /**
   * Stored as given; nothing here checks the address or the branch.
   */
  private final StringProperty gitUrl = new SimpleStringProperty(this, "gitUrl");
  private final StringProperty gitBranch = new SimpleStringProperty(this, "gitBranch");

  public String getTechnicalName() {
    return technicalName.get();
  }

  public void setTechnicalName(String technicalName) {
    this.technicalName.set(technicalName);
  }

  public StringProperty technicalNameProperty() {
    return technicalName;
  }

  public String getDisplayName() {
    return displayName.get();
  }

  public void setDisplayName(String displayName) {
    this.displayName.set(displayName);
  }

  public StringProperty displayNameProperty() {
    return displayName;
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

  public boolean isVisible() {
    return visible.get();
  }

  /**
   * Returns the same value as isVisible, read from the one property.
   */
  public boolean getVisible() {
    return visible.get();
  }

  public void setVisible(boolean visible) {
    this.visible.set(visible);
  }

  public BooleanProperty visibleProperty() {
    return visible;
  }

  public String getGitUrl() {
    return gitUrl.get();
  }

  public void setGitUrl(String gitUrl) {
    this.gitUrl.set(gitUrl);
  }

  public StringProperty gitUrlProperty() {
    return gitUrl;
  }

  public String getGitBranch() {
    return gitBranch.get();
  }

  public void setGitBranch(String gitBranch) {
    this.gitBranch.set(gitBranch);
  }

  public StringProperty gitBranchProperty() {
    return gitBranch;
  }
}
