/*
 * Updates a featured mod's files in the game data. update queries the API for the mod's files and
 * then runs install on a bounded elastic thread, so the blocking file work stays off the reactive
 * pipeline's threads. The returned future completes when every file is in place, or it completes
 * exceptionally.
 */
package com.alnofen.client.game;

import com.alnofen.client.api.GapApiAccessor;
import com.alnofen.client.io.FeaturedModFileCacheService;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.commons.api.dto.FeaturedModFile;
import com.alnofen.commons.api.elide.ElideNavigator;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import reactor.core.scheduler.Schedulers;

/**
 * Brings the files of a featured mod into the game data before a launch: files missing from the
 * cache are downloaded into it, then each file whose installed copy differs is copied from the
 * cache to {@code <data>/<group>/<name>}.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class FeaturedModUpdater {

  private final GapApiAccessor gapApiAccessor;
  private final FeaturedModFileCacheService featuredModFileCacheService;
  private final PreferencesService preferencesService;

  public CompletableFuture<Void> update(String technicalName) {
    // A null technical name completes at once without a query.
    if (technicalName == null) {
      return CompletableFuture.completedFuture(null);
    }
    ElideNavigator<FeaturedModFile> navigator = ElideNavigator.of(FeaturedModFile.class).collection()
        .setFilter(ElideNavigator.qBuilder().string("featuredMod.technicalName").eq(technicalName));
    // collectList waits for every file record before install runs once with the whole list.
    return gapApiAccessor.getMany(navigator).collectList().publishOn(Schedulers.boundedElastic())
        .toFuture().thenAccept(this::install);
  }

  private void install(List<FeaturedModFile> files) {
    Path dataDirectory = preferencesService.getPreferences().getData().getBaseDataDirectory();
    try {
      for (FeaturedModFile file : files) {
        if (!featuredModFileCacheService.isCached(file)) {
          // The download runs under the cache's download lock.
          featuredModFileCacheService.withCacheDownloadLock(() -> download(file));
        }
        Path target = dataDirectory.resolve(file.getGroup()).resolve(file.getName());
        // A file is copied when the target is missing or its hash differs from the record's MD5.
        // An up-to-date file is left alone.
        if (!Files.isRegularFile(target) || !Objects.equals(file.getMd5(), featuredModFileCacheService.readHashFromFile(target))) {
          log.info("Updating featured-mod file {}", target);
          featuredModFileCacheService.copyFeaturedModFileFromCache(file, target);
        }
      }
    } catch (Exception e) {
      // Any failure ends the loop, so files handled earlier stay updated. The error is wrapped so
      // the returned future completes exceptionally.
      throw new CompletionException(new IOException("Updating the featured-mod files failed", e));
    }
  }

  private Void download(FeaturedModFile file) throws IOException {
    // The cache is checked again inside the lock, so a file another caller has just cached is not
    // downloaded twice.
    if (featuredModFileCacheService.isCached(file)) {
      return null;
    }
    Path cached = featuredModFileCacheService.getCachedFilePath(file);
    Files.createDirectories(cached.getParent());
    try (InputStream input = URI.create(file.getUrl()).toURL().openStream()) {
      // REPLACE_EXISTING overwrites whatever is already at the cache path.
      Files.copy(input, cached, StandardCopyOption.REPLACE_EXISTING);
    }
    return null;
  }
}
