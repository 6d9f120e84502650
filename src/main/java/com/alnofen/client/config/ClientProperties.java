/*
 * Bound by Spring from the application settings, with getters and setters generated by Lombok.
 * Each group of settings is a nested class whose instance is created up front, so binding and
 * updateFromEndpoint can always write into it. updateFromEndpoint copies each section the remote
 * configuration contains into the matching group and leaves absent sections untouched; within a
 * present section every mapped field is overwritten, even with null.
 */
package com.alnofen.client.config;

import com.alnofen.client.update.ClientConfiguration.ServerEndpoints;
import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The client's settings (application.yml, prefix faf-client): the endpoints of the servers it
 * talks to and a few fixed values. {@link #updateFromEndpoint(ServerEndpoints)} switches the
 * endpoints to a server of the remote configuration.
 */
@Data
@Component
@ConfigurationProperties(prefix = "faf-client")
public class ClientProperties {

  /**
   * Default used when the settings give no user agent.
   */
  private String userAgent = "gap-client";
  /** Where the remote client configuration (endpoints, latest release, streamers) is read from. */
  private String clientConfigUrl;
  /** Hosts that belong to the server; their URLs are rewritten to the current server's. */
  private List<String> clientSwitchDomains = List.of();
  /**
   * Named links, empty unless the settings fill it.
   */
  private Map<String, String> links = new HashMap<>();
  private Server server = new Server();
  private Irc irc = new Irc();
  private Replay replay = new Replay();
  private Api api = new Api();
  private Oauth oauth = new Oauth();
  private Vault vault = new Vault();
  private News news = new News();
  private Website website = new Website();
  private ForgedAlliance forgedAlliance = new ForgedAlliance();
  private GapEngine gapEngine = new GapEngine();
  private Stats stats = new Stats();
  private Voice voice = new Voice();
  private Discord discord = new Discord();
  private UnitDatabase unitDatabase = new UnitDatabase();
  private Imgur imgur = new Imgur();
  /** Where desync reports are uploaded (POST, the report's name in the "name" query parameter). */
  private String desyncReportUrl;

  /** Points the endpoints at the server described by the remote configuration; parts it leaves out stay. */
  public void updateFromEndpoint(ServerEndpoints endpoint) {
    if (endpoint.getLobby() != null) {
      server.setHost(endpoint.getLobby().getHost());
      server.setPort(endpoint.getLobby().getPort());
    }
    if (endpoint.getIrc() != null) {
      irc.setHost(endpoint.getIrc().getHost());
      irc.setPort(endpoint.getIrc().getPort());
    }
    if (endpoint.getLiveReplay() != null) {
      replay.setRemoteHost(endpoint.getLiveReplay().getHost());
      replay.setRemotePort(endpoint.getLiveReplay().getPort());
      // The fallbacks are copied as given, so a section without them clears earlier fallbacks.
      replay.setHostFallback(endpoint.getLiveReplay().getHostFallback());
      replay.setPortFallback(endpoint.getLiveReplay().getPortFallback());
    }
    if (endpoint.getApi() != null) {
      api.setBaseUrl(endpoint.getApi().getUrl());
    }
    if (endpoint.getOauth() != null) {
      oauth.setBaseUrl(endpoint.getOauth().getUrl());
      // Only the first redirect URI is used, in the collection's iteration order; a missing or
      // empty collection keeps the current redirect URI.
      if (endpoint.getOauth().getRedirectUris() != null && !endpoint.getOauth().getRedirectUris().isEmpty()) {
        URI redirectUri = endpoint.getOauth().getRedirectUris().iterator().next();
        oauth.setRedirectUri(redirectUri.toString());
      }
    }
    if (endpoint.getVault() != null) {
      vault.setBaseUrl(endpoint.getVault().getBaseUrl());
      vault.setReplayDownloadUrlFormat(endpoint.getVault().getReplayDownloadUrlFormat());
    }
    if (endpoint.getNews() != null) {
      news.setFeedUrl(endpoint.getNews().getFeedUrl());
    }
    if (endpoint.getWebsite() != null) {
      website.setBaseUrl(endpoint.getWebsite().getBaseUrl());
    }
    if (endpoint.getForgedAlliance() != null) {
      // The download URL is taken from the section's exe URL.
      forgedAlliance.setGameDownloadUrl(endpoint.getForgedAlliance().getExeUrl());
    }
    if (endpoint.getClientSwitchDomains() != null) {
      // The domains are copied into an immutable list, replacing the earlier ones.
      clientSwitchDomains = List.of(endpoint.getClientSwitchDomains());
    }
  }

  @Data
  public static class Server {
    /**
     * Lobby host and port, overwritten from the lobby section.
     */
    private String host;
    private int port;
  }

  @Data
  public static class Irc {
    private String host;
    private int port;
  }

  @Data
  public static class Replay {
    /**
     * Remote host and port come from the live replay section.
     */
    private String remoteHost;
    private int remotePort;
    private String hostFallback;
    /**
     * An Integer rather than an int, so the fallback port can be absent.
     */
    private Integer portFallback;
    /**
     * Connection timeout in milliseconds, 5000 by default.
     */
    private int connectTimeoutMillis = 5000;
    /** How long after a game's start it can be watched live. */
    private int watchDelaySeconds = 300;
  }

  @Data
  public static class Api {
    /**
     * Overwritten from the API section's URL.
     */
    private String baseUrl;
  }

  @Data
  public static class Oauth {
    /**
     * Base URL and redirect URI come from the remote configuration; client id and scopes only from
     * the settings.
     */
    private String baseUrl;
    private String clientId;
    private String redirectUri;
    private String scopes;
  }

  @Data
  public static class Vault {
    /**
     * Base URL and replay download format come from the vault section; the other fields only from
     * the settings.
     */
    private String baseUrl;
    private String replayDownloadUrlFormat;
    private String mapPreviewUrlFormat;
    private String mapRulesUrl;
    private String mapValidationUrl;
    private String modDeltaUrlFormat;
    private String modRulesUrl;
  }

  @Data
  public static class News {
    private String feedUrl;
    /**
     * An Integer, so it can be left unset.
     */
    private Integer communityImageCategory;
  }

  @Data
  public static class Website {
    private String baseUrl;
  }

  @Data
  public static class ForgedAlliance {
    private String gameDownloadUrl;
  }

  @Data
  public static class GapEngine {
    private String manifestUrl;
    private String manifestFallbackUrl;
    private String serverManifestUrl;
    private String serverManifestFallbackUrl;
  }

  @Data
  public static class Stats {
    private String baseUrl;
    private String cookieEnc;
  }

  @Data
  public static class Voice {
    private String host;
    private int port;
    private String passwordEnc;
    private int gamesParentChannelId;
  }

  @Data
  public static class Discord {
    private String joinUrl;
  }

  @Data
  public static class UnitDatabase {
    private String spookiesUrl;
  }

  @Data
  public static class Imgur {
    /** The image upload endpoint (Imgur's API form: POST image, Authorization: Client-ID). */
    private String uploadUrl;
    private String clientId;
  }
}
