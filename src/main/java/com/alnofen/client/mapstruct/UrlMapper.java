/*
 * Converts between strings and URLs for the mappers that list it, turning every parse failure into
 * MalformedURLException.
 */
package com.alnofen.client.mapstruct;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.springframework.stereotype.Component;

/** Maps the API's URL strings to URLs and back; null stays null. */
@Component
public class UrlMapper {

  /**
   * URI.create rejects bad syntax and toURL rejects a relative URI, both with
   * IllegalArgumentException. For example, "a b" or "images/x.png" ends up as a
   * MalformedURLException with the original exception as its cause.
   */
  public URL map(String url) throws MalformedURLException {
    if (url == null) {
      return null;
    }
    try {
      return URI.create(url).toURL();
    } catch (IllegalArgumentException e) {
      MalformedURLException malformed = new MalformedURLException(url);
      malformed.initCause(e);
      throw malformed;
    }
  }

  /**
   * toExternalForm gives the full URL text. The declared exception is never thrown here.
   */
  public String map(URL url) throws MalformedURLException {
    return url == null ? null : url.toExternalForm();
  }
}
