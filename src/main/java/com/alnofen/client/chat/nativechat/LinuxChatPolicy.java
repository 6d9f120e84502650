/*
 * Derives one https origin per profile from a validated team name and checks URLs against it. It
 * recognises the entry document URL and URLs on the same host, and rewrites a same-host path and
 * query onto the remote frontend host, keeping the result only when WebChatFrontend.allowed
 * accepts it. externalLink is a separate static check for outbound http or https links.
 */
package com.alnofen.client.chat.nativechat;

import java.net.URI;
import java.nio.file.Path;

/** Assigns and validates sandbox-owned chat origins. */
final class LinuxChatPolicy {
  static final String ENTRY_PATH = "/_gaf/embedded/v1/";
  private final String origin;

  LinuxChatPolicy(String teamName, Path ignoredPackagedAssets) {
    // The name must be the fixed prefix plus a number of up to ten digits with no leading zero,
    // and the number must also fit in an int. For example, "gaf-player-2147483648" matches the
    // pattern, but parseLong exceeds Integer.MAX_VALUE, so the constructor throws.
    if (teamName == null || !teamName.matches("gaf-player-[1-9][0-9]{0,9}") ||
        Long.parseLong(teamName.substring("gaf-player-".length())) > Integer.MAX_VALUE)
      throw new IllegalArgumentException("Profile");
    origin = "https://" + teamName + ".gaf-chat.invalid";
  }

  String entry() { return origin + ENTRY_PATH; }

  boolean trustedDocument(String url) {
    // Only the text before the first '#' is compared, so the entry URL with a fragment still
    // counts as the entry document.
    return url != null && url.split("#", 2)[0].equals(entry());
  }

  boolean ownsOrigin(String url) {
    try {
      URI uri = URI.create(url);
      // An explicit port (even 443) or any user info fails the match, because the port must be -1
      // and the user info must be absent.
      return "https".equals(uri.getScheme()) &&
          URI.create(origin).getHost().equals(uri.getHost()) && uri.getPort() == -1 &&
          uri.getRawUserInfo() == null;
    } catch (RuntimeException ignored) { return false; }
  }

  URI remoteAsset(String url) {
    try {
      if (!ownsOrigin(url)) return null;
      URI uri = URI.create(url);
      // Same-host URLs that carry a fragment are refused before the remote URL is built.
      if (uri.getRawFragment() != null) return null;
      URI remote = URI.create("https://chat.frontend.example" + uri.getRawPath() +
          (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
      return WebChatFrontend.allowed(remote) ? remote : null;
    } catch (RuntimeException ignored) { return null; }
  }

  static boolean externalLink(String url) {
    try {
      URI uri = URI.create(url);
      // Links longer than 16384 characters, links without a host and links with user info are
      // refused.
      return url.length() <= 16 * 1024 &&
          ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) &&
          uri.getHost() != null && uri.getRawUserInfo() == null;
    } catch (RuntimeException ignored) { return false; }
  }
}
