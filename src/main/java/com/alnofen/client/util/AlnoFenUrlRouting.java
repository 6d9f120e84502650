/*
 * Static helpers for mod content addresses. The URL overload converts to a URI, applies the URI
 * overload and converts back, falling back to the given URL when either conversion fails.
 */
package com.alnofen.client.util;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Routing of mod content: files under /mods/ on a server host are fetched directly from the host
 * they name, without the .com/.ru failover of the other requests.
 */
public final class AlnoFenUrlRouting {

  private static final String MOD_CONTENT_PATH = "/mods/";

  private AlnoFenUrlRouting() {
  }

  public static boolean isDirectModContentUri(URI uri) {
    // True only for a path under "/mods/" on a host that ends with one of the two domain suffixes.
    // A host equal to a bare domain fails, because each suffix begins with a dot, and so does a
    // path such as "/modsx".
    return uri != null && uri.getHost() != null && uri.getPath() != null && uri.getPath().startsWith(MOD_CONTENT_PATH)
        && (uri.getHost().endsWith(".alnofen.com") || uri.getHost().endsWith(".alnofen.ru"));
  }

  /** The address that mod content is fetched from; other addresses stay as they are. */
  public static URI routeModContentToDirectDomain(URI uri) {
    return uri;
  }

  public static URL routeModContentToDirectDomain(URL url) {
    if (url == null) {
      return null;
    }
    try {
      return routeModContentToDirectDomain(url.toURI()).toURL();
    } catch (URISyntaxException | MalformedURLException e) {
      // A URL that is not a valid URI, such as one with an unescaped space, is returned unchanged
      // instead of raising an error.
      return url;
    }
  }
}
