/*
 * Holds a coop mission as JavaFX properties, so views can bind to its name, texts, version,
 * category, download and thumbnail addresses and map folder; CoopService.toBean fills it from the
 * API object. Each field has a getter, a setter and a property accessor.
 */
package com.alnofen.client.domain;

import com.alnofen.client.coop.CoopCategory;
import javafx.beans.property.*;

/** A coop mission. */
public class CoopMissionBean extends AbstractEntityBean {

  private final StringProperty name = new SimpleStringProperty(this, "name");
  private final StringProperty description = new SimpleStringProperty(this, "description");
  /**
   * An int property starts at 0 and cannot hold null; toBean maps a missing version to 0 to match.
   */
  private final IntegerProperty version = new SimpleIntegerProperty(this, "version");
  /**
   * May be null: toBean stores null for a missing or unknown category name.
   */
  private final ObjectProperty<CoopCategory> category = new SimpleObjectProperty<>(this, "category");
  /**
   * Kept as plain text; nothing here checks or parses it.
   */
  private final StringProperty downloadUrl = new SimpleStringProperty(this, "downloadUrl");
  private final StringProperty thumbnailUrlSmall = new SimpleStringProperty(this, "thumbnailUrlSmall");
  private final StringProperty thumbnailUrlLarge = new SimpleStringProperty(this, "thumbnailUrlLarge");
  /**
   * toBean fills it from the API object's folderName.
   */
  private final StringProperty mapFolderName = new SimpleStringProperty(this, "mapFolderName");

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

  /**
   * Gives 0 both for version 0 and for a mission the API sent without a version.
   */
  public int getVersion() {
    return version.get();
  }

  public void setVersion(int version) {
    this.version.set(version);
  }

  public IntegerProperty versionProperty() {
    return version;
  }

  /**
   * Callers must expect null here, since unknown category names end as null.
   */
  public CoopCategory getCategory() {
    return category.get();
  }

  public void setCategory(CoopCategory category) {
    this.category.set(category);
  }

  public ObjectProperty<CoopCategory> categoryProperty() {
    return category;
  }

  public String getDownloadUrl() {
    return downloadUrl.get();
  }

  public void setDownloadUrl(String downloadUrl) {
    this.downloadUrl.set(downloadUrl);
  }

  public StringProperty downloadUrlProperty() {
    return downloadUrl;
  }

  public String getThumbnailUrlSmall() {
    return thumbnailUrlSmall.get();
  }

  public void setThumbnailUrlSmall(String thumbnailUrlSmall) {
    this.thumbnailUrlSmall.set(thumbnailUrlSmall);
  }

  public StringProperty thumbnailUrlSmallProperty() {
    return thumbnailUrlSmall;
  }

  public String getThumbnailUrlLarge() {
    return thumbnailUrlLarge.get();
  }

  public void setThumbnailUrlLarge(String thumbnailUrlLarge) {
    this.thumbnailUrlLarge.set(thumbnailUrlLarge);
  }

  public StringProperty thumbnailUrlLargeProperty() {
    return thumbnailUrlLarge;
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
}
