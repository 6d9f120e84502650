/*
 * Models the client configuration with plain data holders: latest release info, a list of
 * per-server endpoint groups, a repository API URL and streamer links keyed by name. Lombok @Data
 * generates getters, setters, equals, hashCode and toString for each class, and chain accessors
 * make every setter return the object so calls can be chained. ReleaseInfo defines its own
 * getVersion and getMinimumVersion, so Lombok skips those two getters. They choose Linux or
 * default fields by asking JNA's Platform at call time.
 */
package com.alnofen.client.update;

import com.sun.jna.Platform;

import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Represents the client config file used by the lobby.
 */
@Data
@Accessors(chain = true)
public class ClientConfiguration {
  /**
   * Its version getters depend on the operating system of the running process, not on a stored
   * choice.
   */
  private ReleaseInfo latestRelease;

  private List<ServerEndpoints> endpoints;

  private GitHubRepo gitHubRepo;

  private Map<String, StreamerInfo> streamers;

  @Data
  @Accessors(chain = true)
  public static class GitHubRepo {
    private String apiUrl;
  }

  @Data
  @Accessors(chain = true)
  public static class SocketEndpoint {
    private String host;
    private int port;
    /**
     * Both fallbacks start as null, so callers must check them before use; portFallback is an
     * Integer so it can stay null, while port is an int and reads 0 when unset.
     */
    private String hostFallback = null;
    private Integer portFallback = null;
  }

  @Data
  @Accessors(chain = true)
  public static class StreamerInfo {
    private String twitch;
    private String youtube;
  }

  @Data
  @Accessors(chain = true)
  public static class ServerEndpoints {
    private String name;

    /**
     * A plain array: the generated equals and hashCode compare it by content, but the getter hands
     * out the same array, so changes to it show up here.
     */
    private String[] clientSwitchDomains;

    private SocketEndpoint lobby;

    private SocketEndpoint irc;

    private SocketEndpoint liveReplay;

    private UrlEndpoint api;

    private OAuthEndpoint oauth;

    private VaultEndpoint vault;

    private NewsEndpoint news;

    private WebsiteEndpoint website;

    private ForgedAllianceEndpoint forgedAlliance;

    private LinksEndpoint links;

    private StatpingEndpoint statping;
  }

  @Data
  @Accessors(chain = true)
  public static class UrlEndpoint {
    private String url;
  }

  @Data
  @Accessors(chain = true, fluent = false)
  @EqualsAndHashCode(callSuper = true)
  @ToString
  public static class OAuthEndpoint extends UrlEndpoint {
    /**
     * Defaults to an immutable empty list, so the getter returns non-null until set otherwise;
     * adding to this default throws UnsupportedOperationException, so assign a new collection
     * instead.
     */
    private Collection<URI> redirectUris = Collections.emptyList();
  }

  @Data
  @Accessors(chain = true)
  public static class StatpingEndpoint {
    private String apiRoot;
  }

  @Data
  @Accessors(chain = true)
  public static class ForgedAllianceEndpoint {
    private String exeUrl;
  }

  @Data
  @Accessors(chain = true)
  public static class WebsiteEndpoint {
    private String baseUrl;
  }

  @Data
  @Accessors(chain = true)
  public static class NewsEndpoint {
    private String feedUrl;
  }

  @Data
  @Accessors(chain = true)
  public static class VaultEndpoint {
    private String baseUrl;

    private String replayDownloadUrlFormat;
  }

  @Data
  @Accessors(chain = true)
  public static class LinksEndpoint {
    private String linksTecHelpDiscord;
    private String linksTecHelpForum;
    private String linksModerationReport;
    private String linksYoutube;
    private String twitch;
    private String boosty;
    private String telegram;
    private String wiki;
  }

  @Data
  @Accessors(chain = true)
  public static class ReleaseInfo {
    private String version;

    private String minimumVersion;

    private URL windowsUrl;

    /**
     * Fallback for {@link #windowsUrl}.
     */
    private URL windowsFallbackUrl;

    private URL windowsModernUrl;

    /**
     * Fallback for {@link #windowsModernUrl}.
     */
    private URL windowsModernFallbackUrl;

    /**
     * Manifest for the Windows modern channel.
     */
    private URL windowsModernManifestUrl;

    /**
     * Fallback for {@link #windowsModernManifestUrl}.
     */
    private URL windowsModernManifestFallbackUrl;

    /**
     * Signature for {@link #windowsModernManifestUrl}.
     */
    private URL windowsModernManifestSignatureUrl;

    /**
     * Fallback for {@link #windowsModernManifestSignatureUrl}.
     */
    private URL windowsModernManifestSignatureFallbackUrl;

    private URL windowsLegacyUrl;

    /**
     * Fallback for {@link #windowsLegacyUrl}.
     */
    private URL windowsLegacyFallbackUrl;

    /**
     * Manifest for Windows.
     */
    private URL windowsManifestUrl;

    /**
     * Fallback for {@link #windowsManifestUrl}.
     */
    private URL windowsManifestFallbackUrl;

    /**
     * Signature for {@link #windowsManifestUrl}.
     */
    private URL windowsManifestSignatureUrl;

    /**
     * Fallback for {@link #windowsManifestSignatureUrl}.
     */
    private URL windowsManifestSignatureFallbackUrl;

    /**
     * Oldest launcher protocol allowed to update.
     */
    private int minimumLauncherProtocol = 1;

    /**
     * Stays "AUTO" when never set; linuxUpdateMode has the same default.
     */
    private String updateMode = "AUTO";

    private URL linuxUrl;

    private String linuxVersion;

    private String linuxMinimumVersion;

    /**
     * Fallback for {@link #linuxUrl}.
     */
    private URL linuxFallbackUrl;

    /**
     * Manifest for Linux.
     */
    private URL linuxManifestUrl;

    /**
     * Fallback for {@link #linuxManifestUrl}.
     */
    private URL linuxManifestFallbackUrl;

    /**
     * Signature for {@link #linuxManifestUrl}.
     */
    private URL linuxManifestSignatureUrl;

    /**
     * Fallback for {@link #linuxManifestSignatureUrl}.
     */
    private URL linuxManifestSignatureFallbackUrl;

    /**
     * Oldest launcher protocol allowed to update on Linux.
     */
    private int linuxMinimumLauncherProtocol = 1;

    private String linuxUpdateMode = "AUTO";

    private URL macUrl;

    /**
     * A primitive, so it reads false when never set.
     */
    private boolean mandatory;

    private String message;

    private URL releaseNotesUrl;

    /**
     * Gets the version for the current operating system.
     */
    public String getVersion() {
      // Delegates to versionForPlatform with the current OS, so the result can differ between
      // machines reading the same configuration.
      return versionForPlatform(Platform.isLinux());
    }

    /**
     * Gets the minimum supported version for the current operating system.
     */
    public String getMinimumVersion() {
      // Unlike getVersion, this gives no fallback on Linux: it returns linuxMinimumVersion as
      // stored, null included.
      return minimumVersionForPlatform(Platform.isLinux());
    }

    public String versionForPlatform(boolean linux) {
      // The null check must come before isBlank, or a missing linuxVersion would throw. Example:
      // linux true and linuxVersion "  " makes isBlank true, so the method returns version; with
      // linuxVersion "2.1" it returns "2.1".
      if (linux && linuxVersion != null && !linuxVersion.isBlank()) {
        return linuxVersion;
      }
      // Reached on non-Linux, or on Linux when linuxVersion is null or blank.
      return version;
    }

    public String minimumVersionForPlatform(boolean linux) {
      if (linux) {
        // Returned even when null or blank; minimumVersion is never consulted on Linux.
        return linuxMinimumVersion;
      }
      return minimumVersion;
    }
  }

}
