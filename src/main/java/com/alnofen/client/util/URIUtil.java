/*
 * Runs a URL through the web client configurer's rewrite when a configurer is given. Otherwise it
 * returns the URL unchanged, and a null URL always comes back as null.
 */
package com.alnofen.client.util;

import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.config.WebClientConfigurer;

/** URL helpers. */
public final class URIUtil {

  private URIUtil() {
  }

  /**
   * The URL on the server's domain that currently works (see {@link WebClientConfigurer}); the URL
   * as it is when there is no configurer.
   */
  public static String rewriteUrlIfNecessary(String url, ClientProperties clientProperties, WebClientConfigurer webClientConfigurer) {
    if (url == null || webClientConfigurer == null) {
      return url;
    }
    return webClientConfigurer.rewriteUrlIfNecessary(url);
  }
}
