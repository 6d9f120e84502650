/*
 * Binds the header line with Lombok @Data accessors, and unknown keys are skipped, so a header
 * with more fields still reads.
 */
package com.alnofen.commons.replay;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * The JSON header line of a replay container: what the vault and the local replay list show
 * without decompressing the replay body.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReplayMetadata {

  /**
   * Boxed fields such as uid, launchedAt and complete stay null when their key is absent, while
   * primitive numPlayers reads as 0.
   */
  private Integer uid;
  /** Container version: 1 = deflate body, 2 = zstd body. */
  private int version = 1;
  private String title;
  private String mapname;
  private String featuredMod;
  private String host;
  private int numPlayers;
  private Double launchedAt;
  private Double gameEnd;
  private String recorder;
  private String state;
  private Boolean complete;
  /** Team name to player logins. */
  private Map<String, List<String>> teams;
  /** Featured mod file id to version. */
  private Map<String, Integer> featuredModVersions;
  /**
   * Kept as read, but the parser chooses the codec from version alone.
   */
  private String compression;
}
