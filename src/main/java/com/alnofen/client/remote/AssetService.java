/*
 * Caches one Image per url, keyed by its external form, so repeated requests for the same picture
 * share one object.
 */
package com.alnofen.client.remote;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.image.Image;

import org.springframework.stereotype.Service;

/**
 * Pictures that the servers host (avatars and the like), loaded in the background once per url.
 */
@Service
public class AssetService {

  private final Map<String, Image> images = new ConcurrentHashMap<>();

  public Image loadAndCacheImage(URL url) {
    // The second Image argument loads in the background, so the image returned may still be
    // loading.
    return images.computeIfAbsent(url.toExternalForm(), location -> new Image(location, true));
  }
}
