/*
 * Keeps only the base data directory; the cache, featured-mod cache, replay and bin folders are
 * worked out from it on every call, so moving the base moves them all. The derived getters are
 * marked JsonIgnore, so only the base path goes into JSON.
 */
package com.alnofen.client.preferences;

import com.fasterxml.jackson.annotation.JsonIgnore;
import java.nio.file.Path;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/** Where the client keeps its data. */
public class DataPrefs {

  /**
   * No default: until a base is set the derived getters throw NullPointerException. With base
   * /data, getFeaturedModCacheDirectory gives /data/cache/featured_mod.
   */
  private final ObjectProperty<Path> baseDataDirectory = new SimpleObjectProperty<>();

  public Path getBaseDataDirectory() { return baseDataDirectory.get(); }
  public void setBaseDataDirectory(Path value) { baseDataDirectory.set(value); }
  public ObjectProperty<Path> baseDataDirectoryProperty() { return baseDataDirectory; }

  /** Downloads and other cached files. */
  @JsonIgnore
  public Path getCacheDirectory() { return getBaseDataDirectory().resolve("cache"); }

  /** Cached files of the featured mods. */
  @JsonIgnore
  public Path getFeaturedModCacheDirectory() { return getCacheDirectory().resolve("featured_mod"); }

  /** Recorded and downloaded replays. */
  @JsonIgnore
  public Path getReplaysDirectory() { return getBaseDataDirectory().resolve("replays"); }

  /** The game's executable files, patched for the client. */
  @JsonIgnore
  public Path getBinDirectory() { return getBaseDataDirectory().resolve("bin"); }
}
