/*
 * Holds one version of a mod as observable properties owned by this bean. Alongside the fields
 * shared with the vault (uid, description, version, ranked, hidden, URLs, reviews), it holds what
 * a local mod needs: its type, mount points, hook directories, selectable flag, icon and image
 * path. Its four observable lists are final and refilled in place by their setters, so listeners
 * on them survive updates. The mod link points to the owning ModBean, and setting it does not add
 * this version to that bean's versions list.
 */
package com.alnofen.client.domain;

import com.alnofen.commons.mod.MountInfo;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import javafx.beans.property.*;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import org.apache.maven.artifact.versioning.ComparableVersion;

/** One version of a mod, from the API or read from a local mod. */
public class ModVersionBean extends AbstractEntityBean {

  /**
   * uid is a plain string; nothing here checks its form or that it is unique among versions.
   */
  private final StringProperty uid = new SimpleStringProperty(this, "uid");
  private final ObjectProperty<ModBean> mod = new SimpleObjectProperty<>(this, "mod");
  private final StringProperty description = new SimpleStringProperty(this, "description");
  /**
   * version uses Maven ComparableVersion ordering, so "2.0-beta" sorts before "2.0" and "2.10"
   * after "2.9".
   */
  private final ObjectProperty<ComparableVersion> version = new SimpleObjectProperty<>(this, "version");
  private final ObjectProperty<ModType> modType = new SimpleObjectProperty<>(this, "modType");
  /**
   * mountPoints keeps MountInfo entries from the commons mod package in the order given to
   * setMountPoints, and duplicates are kept.
   */
  private final ObservableList<MountInfo> mountPoints = FXCollections.observableArrayList();
  private final ObservableList<String> hookDirectories = FXCollections.observableArrayList();
  private final BooleanProperty selectable = new SimpleBooleanProperty(this, "selectable");
  /**
   * icon is kept as a string, imagePath as a java.nio Path and thumbnailUrl as a URL; nothing here
   * converts between the three.
   */
  private final StringProperty icon = new SimpleStringProperty(this, "icon");
  private final ObjectProperty<Path> imagePath = new SimpleObjectProperty<>(this, "imagePath");
  private final ObjectProperty<URL> downloadUrl = new SimpleObjectProperty<>(this, "downloadUrl");
  private final ObjectProperty<URL> thumbnailUrl = new SimpleObjectProperty<>(this, "thumbnailUrl");
  private final StringProperty filename = new SimpleStringProperty(this, "filename");
  private final BooleanProperty ranked = new SimpleBooleanProperty(this, "ranked");
  private final BooleanProperty hidden = new SimpleBooleanProperty(this, "hidden");
  private final ObservableList<ModVersionReviewBean> reviews = FXCollections.observableArrayList();

  public String getUid() {
    return uid.get();
  }

  public void setUid(String uid) {
    this.uid.set(uid);
  }

  public StringProperty uidProperty() {
    return uid;
  }

  public ModBean getMod() {
    return mod.get();
  }

  public void setMod(ModBean mod) {
    this.mod.set(mod);
  }

  public ObjectProperty<ModBean> modProperty() {
    return mod;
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

  public ComparableVersion getVersion() {
    return version.get();
  }

  public void setVersion(ComparableVersion version) {
    this.version.set(version);
  }

  public ObjectProperty<ComparableVersion> versionProperty() {
    return version;
  }

  public ModType getModType() {
    return modType.get();
  }

  public void setModType(ModType modType) {
    this.modType.set(modType);
  }

  public ObjectProperty<ModType> modTypeProperty() {
    return modType;
  }

  public ObservableList<MountInfo> getMountPoints() {
    return mountPoints;
  }

  /**
   * Like every list setter here, null clears the list, and anything else replaces its contents via
   * setAll. The list instance returned by getMountPoints therefore stays the same.
   */
  public void setMountPoints(List<MountInfo> mountPoints) {
    if (mountPoints == null) {
      this.mountPoints.clear();
    } else {
      this.mountPoints.setAll(mountPoints);
    }
  }

  public ObservableList<String> getHookDirectories() {
    return hookDirectories;
  }

  public void setHookDirectories(List<String> hookDirectories) {
    if (hookDirectories == null) {
      this.hookDirectories.clear();
    } else {
      this.hookDirectories.setAll(hookDirectories);
    }
  }

  /**
   * isSelectable and getSelectable read the same property, as do the is and get pairs for ranked
   * and hidden; all three read false until set.
   */
  public boolean isSelectable() {
    return selectable.get();
  }

  public boolean getSelectable() {
    return selectable.get();
  }

  public void setSelectable(boolean selectable) {
    this.selectable.set(selectable);
  }

  public BooleanProperty selectableProperty() {
    return selectable;
  }

  public String getIcon() {
    return icon.get();
  }

  public void setIcon(String icon) {
    this.icon.set(icon);
  }

  public StringProperty iconProperty() {
    return icon;
  }

  public Path getImagePath() {
    return imagePath.get();
  }

  public void setImagePath(Path imagePath) {
    this.imagePath.set(imagePath);
  }

  public ObjectProperty<Path> imagePathProperty() {
    return imagePath;
  }

  public URL getDownloadUrl() {
    return downloadUrl.get();
  }

  public void setDownloadUrl(URL downloadUrl) {
    this.downloadUrl.set(downloadUrl);
  }

  public ObjectProperty<URL> downloadUrlProperty() {
    return downloadUrl;
  }

  public URL getThumbnailUrl() {
    return thumbnailUrl.get();
  }

  public void setThumbnailUrl(URL thumbnailUrl) {
    this.thumbnailUrl.set(thumbnailUrl);
  }

  public ObjectProperty<URL> thumbnailUrlProperty() {
    return thumbnailUrl;
  }

  public String getFilename() {
    return filename.get();
  }

  public void setFilename(String filename) {
    this.filename.set(filename);
  }

  public StringProperty filenameProperty() {
    return filename;
  }

  public boolean isRanked() {
    return ranked.get();
  }

  public boolean getRanked() {
    return ranked.get();
  }

  public void setRanked(boolean ranked) {
    this.ranked.set(ranked);
  }

  public BooleanProperty rankedProperty() {
    return ranked;
  }

  public boolean isHidden() {
    return hidden.get();
  }

  public boolean getHidden() {
    return hidden.get();
  }

  public void setHidden(boolean hidden) {
    this.hidden.set(hidden);
  }

  public BooleanProperty hiddenProperty() {
    return hidden;
  }

  public ObservableList<ModVersionReviewBean> getReviews() {
    return reviews;
  }

  /**
   * setReviews follows the same rule for ModVersionReviewBean entries, so [a] followed by null
   * leaves an empty list, not null.
   */
  public void setReviews(List<ModVersionReviewBean> reviews) {
    if (reviews == null) {
      this.reviews.clear();
    } else {
      this.reviews.setAll(reviews);
    }
  }
  /**
   * ModType has two values, UI and SIM. modType reads null until set, so a switch on getModType
   * must handle null first or it throws NullPointerException.
   */
  public enum ModType {
    UI, SIM
  }
}
