/*
 * Describes a mod of the vault with a display name, author text, uploading player, recommended
 * flag, download count, all known versions, latest version and review summary, each an observable
 * property owned by this bean. The versions list and latestVersion are set apart, and nothing here
 * checks that the latest version is in the list or adds it there. Each ModVersionBean links back
 * through its mod property, which these setters don't touch either.
 */
package com.alnofen.client.domain;

import java.util.List;
import javafx.beans.property.*;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/** A mod of the vault. */
public class ModBean extends AbstractEntityBean {

  private final StringProperty displayName = new SimpleStringProperty(this, "displayName");
  /**
   * author is free text kept apart from the uploader link; the two are never compared or combined
   * here.
   */
  private final StringProperty author = new SimpleStringProperty(this, "author");
  private final ObjectProperty<PlayerBean> uploader = new SimpleObjectProperty<>(this, "uploader");
  private final BooleanProperty recommended = new SimpleBooleanProperty(this, "recommended");
  private final IntegerProperty downloads = new SimpleIntegerProperty(this, "downloads");
  /**
   * The versions list is final, and setVersions refills it in place, so bindings on the instance
   * from getVersions stay attached.
   */
  private final ObservableList<ModVersionBean> versions = FXCollections.observableArrayList();
  private final ObjectProperty<ModVersionBean> latestVersion = new SimpleObjectProperty<>(this, "latestVersion");
  private final ObjectProperty<ReviewsSummaryBean> modReviewsSummary = new SimpleObjectProperty<>(this, "modReviewsSummary");

  public String getDisplayName() {
    return displayName.get();
  }

  public void setDisplayName(String displayName) {
    this.displayName.set(displayName);
  }

  public StringProperty displayNameProperty() {
    return displayName;
  }

  public String getAuthor() {
    return author.get();
  }

  public void setAuthor(String author) {
    this.author.set(author);
  }

  public StringProperty authorProperty() {
    return author;
  }

  public PlayerBean getUploader() {
    return uploader.get();
  }

  public void setUploader(PlayerBean uploader) {
    this.uploader.set(uploader);
  }

  public ObjectProperty<PlayerBean> uploaderProperty() {
    return uploader;
  }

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

  public int getDownloads() {
    return downloads.get();
  }

  public void setDownloads(int downloads) {
    this.downloads.set(downloads);
  }

  public IntegerProperty downloadsProperty() {
    return downloads;
  }

  public ObservableList<ModVersionBean> getVersions() {
    return versions;
  }

  /**
   * Null clears the list instead of storing null. Otherwise setAll replaces all entries in one
   * change, so three stored versions followed by a one-element list leave one.
   */
  public void setVersions(List<ModVersionBean> versions) {
    if (versions == null) {
      this.versions.clear();
    } else {
      this.versions.setAll(versions);
    }
  }

  public ModVersionBean getLatestVersion() {
    return latestVersion.get();
  }

  public void setLatestVersion(ModVersionBean latestVersion) {
    this.latestVersion.set(latestVersion);
  }

  public ObjectProperty<ModVersionBean> latestVersionProperty() {
    return latestVersion;
  }

  public ReviewsSummaryBean getModReviewsSummary() {
    return modReviewsSummary.get();
  }

  public void setModReviewsSummary(ReviewsSummaryBean modReviewsSummary) {
    this.modReviewsSummary.set(modReviewsSummary);
  }

  public ObjectProperty<ReviewsSummaryBean> modReviewsSummaryProperty() {
    return modReviewsSummary;
  }
}
