/*
 * Holds the fields of a mod declaration; Lombok @Data generates getters, setters, equals, hashCode
 * and toString.
 */
package com.alnofen.commons.mod;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.apache.maven.artifact.versioning.ComparableVersion;

/** What a mod's mod_info.lua declares. */
@Data
public class Mod {
  private String uid;
  private String name;
  private String description;
  private String author;
  private ComparableVersion version;
  private String icon;
  private boolean uiOnly;
  /**
   * Starts true while uiOnly starts false, so a Mod whose setters are never called for these stays
   * selectable and not UI-only.
   */
  private boolean selectable = true;
  /**
   * Both lists start empty and mutable rather than null.
   */
  private List<MountInfo> mountInfos = new ArrayList<>();
  private List<String> hookDirectories = new ArrayList<>();
}
