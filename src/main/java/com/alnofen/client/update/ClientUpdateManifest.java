/*
 * Jackson data holder for an incremental update's manifest, with Lombok generating the accessors
 * that the deserializer fills. Unknown properties are ignored on both the manifest and its
 * entries, so a manifest with added fields still reads.
 */
package com.alnofen.client.update;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.List;

/**
 * The signed release manifest of an incremental client update: every file of the release with its
 * size and SHA-256, and where the files (named by their hash) are downloaded from.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientUpdateManifest {

  private int formatVersion;
  private String version;
  private String platform;
  private int minimumLauncherProtocol;
  private String objectBaseUrl;
  private String objectFallbackBaseUrl;
  private List<FileEntry> files;

  @Data
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class FileEntry {
    /**
     * One entry describes one file of the release: its path, its expected size and hash, and
     * whether it must be marked executable after download.
     */
    private String path;
    private long size;
    private String sha256;
    private boolean executable;
  }
}
