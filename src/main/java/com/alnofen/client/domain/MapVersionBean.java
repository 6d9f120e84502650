/*
 * Describes one version of a map: description, player limit, size, version number, folder name,
 * ranked and hidden flags, download and thumbnail URLs, and reviews. Each is an observable
 * property owned by this bean. The map property links to the MapBean this version belongs to,
 * while MapBean.latestVersion points the other way and is set on its own. The reviews list is a
 * final observable list refilled in place, so listeners on it survive every setReviews call.
 */
package com.alnofen.client.domain;

import java.net.URL;
import java.util.List;
import javafx.beans.property.*;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import org.apache.maven.artifact.versioning.ComparableVersion;

/** One version of a map. */
public class MapVersionBean extends AbstractEntityBean {

  private final ObjectProperty<MapBean> map = new SimpleObjectProperty<>(this, "map");
  private final StringProperty description = new SimpleStringProperty(this, "description");
  private final IntegerProperty maxPlayers = new SimpleIntegerProperty(this, "maxPlayers");
  /**
   * size holds an immutable MapSize, so a new size means setting a new MapSize, which notifies
   * listeners, rather than editing the old one.
   */
  private final ObjectProperty<MapSize> size = new SimpleObjectProperty<>(this, "size");
  /**
   * ComparableVersion orders version strings by Maven's rules, so "1.10" sorts after "1.9" and
   * "1.0" equals "1"; a plain string comparison would get both wrong.
   */
  private final ObjectProperty<ComparableVersion> version = new SimpleObjectProperty<>(this, "version");
  private final StringProperty folderName = new SimpleStringProperty(this, "folderName");
  private final BooleanProperty ranked = new SimpleBooleanProperty(this, "ranked");
  private final BooleanProperty hidden = new SimpleBooleanProperty(this, "hidden");
  /**
   * downloadUrl and the two thumbnail URLs are set independently, so either thumbnail may be null
   * while the other is set.
   */
  private final ObjectProperty<URL> downloadUrl = new SimpleObjectProperty<>(this, "downloadUrl");
  private final ObjectProperty<URL> thumbnailUrlSmall = new SimpleObjectProperty<>(this, "thumbnailUrlSmall");
  private final ObjectProperty<URL> thumbnailUrlLarge = new SimpleObjectProperty<>(this, "thumbnailUrlLarge");
  private final ObservableList<ReviewBean> reviews = FXCollections.observableArrayList();

  public MapBean getMap() {
    return map.get();
  }

  public void setMap(MapBean map) {
    this.map.set(map);
  }

  public ObjectProperty<MapBean> mapProperty() {
    return map;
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

  public int getMaxPlayers() {
    return maxPlayers.get();
  }

  public void setMaxPlayers(int maxPlayers) {
    this.maxPlayers.set(maxPlayers);
  }

  public IntegerProperty maxPlayersProperty() {
    return maxPlayers;
  }

  public MapSize getSize() {
    return size.get();
  }

  public void setSize(MapSize size) {
    this.size.set(size);
  }

  public ObjectProperty<MapSize> sizeProperty() {
    return size;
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

  public String getFolderName() {
    return folderName.get();
  }

  public void setFolderName(String folderName) {
    this.folderName.set(folderName);
  }

  public StringProperty folderNameProperty() {
    return folderName;
  }

  /**
   * isRanked and getRanked read the same property, as do isHidden and getHidden; both flags read
   * false until set.
   */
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

  public URL getDownloadUrl() {
    return downloadUrl.get();
  }

  public void setDownloadUrl(URL downloadUrl) {
    this.downloadUrl.set(downloadUrl);
  }

  public ObjectProperty<URL> downloadUrlProperty() {
    return downloadUrl;
  }

  public URL getThumbnailUrlSmall() {
    return thumbnailUrlSmall.get();
  }

  public void setThumbnailUrlSmall(URL thumbnailUrlSmall) {
    this.thumbnailUrlSmall.set(thumbnailUrlSmall);
  }

  public ObjectProperty<URL> thumbnailUrlSmallProperty() {
    return thumbnailUrlSmall;
  }

  public URL getThumbnailUrlLarge() {
    return thumbnailUrlLarge.get();
  }

  public void setThumbnailUrlLarge(URL thumbnailUrlLarge) {
    this.thumbnailUrlLarge.set(thumbnailUrlLarge);
  }

  public ObjectProperty<URL> thumbnailUrlLargeProperty() {
    return thumbnailUrlLarge;
  }

  public ObservableList<ReviewBean> getReviews() {
    return reviews;
  }

  /**
   * Null empties the list; otherwise setAll swaps in the given reviews as one change, so [r1, r2]
   * followed by setReviews([r3]) leaves [r3]. The elements are added into this bean's own list, so
   * editing the passed list afterwards does not change this bean.
   */
  public void setReviews(List<ReviewBean> reviews) {
    if (reviews == null) {
      this.reviews.clear();
    } else {
      this.reviews.setAll(reviews);
    }
  }
}
