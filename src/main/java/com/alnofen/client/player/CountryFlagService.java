/*
 * Looks up flag images by lowercased country code and caches each result, caching a missing flag
 * as empty too.
 */
package com.alnofen.client.player;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.image.Image;

import org.springframework.stereotype.Service;

/**
 * The flag of a country code, from the images/flags folder of the resources.
 */
@Service
public class CountryFlagService {

  private final Map<String, Optional<Image>> flags = new ConcurrentHashMap<>();

  public Optional<Image> loadCountryFlag(String country) {
    if (country == null || country.isBlank()) {
      return Optional.empty();
    }
    // "DE" and "de" share one entry, and a missing resource is cached as empty, so it is not
    // searched for again.
    return flags.computeIfAbsent(country.toLowerCase(Locale.ROOT), code -> {
      InputStream stream = CountryFlagService.class.getResourceAsStream("/images/flags/" + code + ".png");
      return stream == null ? Optional.empty() : Optional.of(new Image(stream));
    });
  }
}
