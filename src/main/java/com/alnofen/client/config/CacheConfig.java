/*
 * Sets up Spring's annotation-driven caching over a fixed set of named in-memory Caffeine caches,
 * each with its own size bound and expiry. Cached methods reach these caches by name through the
 * manager, with keys built from their arguments by the key generator and cache failures handed to
 * the error handler. Only the names registered here exist, so a new cache name must be added to
 * the list before it can be used.
 */
package com.alnofen.client.config;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CachingConfigurerSupport;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.cache.interceptor.CacheErrorHandler;
import org.springframework.cache.interceptor.CacheResolver;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.cache.interceptor.SimpleCacheErrorHandler;
import org.springframework.cache.interceptor.SimpleKeyGenerator;
import org.springframework.cache.support.SimpleCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableCaching
public class CacheConfig extends CachingConfigurerSupport {

  /**
   * The caches are loaded into the manager when Spring initializes the bean. Lookups are exact and
   * case-sensitive, so names such as "Leaderboard" and "divsions" must be referenced exactly as
   * written, and a name absent from the list yields no cache.
   */
  @Bean
  @Override
  public CacheManager cacheManager() {
    SimpleCacheManager cacheManager = new SimpleCacheManager();
    // expireAfterWrite drops an entry a fixed time after it was stored, however often it is read,
    // while expireAfterAccess restarts the clock on every read. maximumSize caps the entry count,
    // so "globalLeaderboard" keeps one entry and a second key evicts the first. weakValues lets
    // the garbage collector drop an entry once nothing else holds its value. Caches with neither a
    // bound nor an expiry, such as "permission" and "featuredMods", keep entries until they are
    // evicted explicitly.
    cacheManager.setCaches(Arrays.asList(
        new CaffeineCache("statistics", Caffeine.newBuilder().maximumSize(10).expireAfterWrite(20, TimeUnit.MINUTES).build()),
        new CaffeineCache("achievements", Caffeine.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build()),
        new CaffeineCache("playerEvents", Caffeine.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build()),
        new CaffeineCache("permission", Caffeine.newBuilder().build()),
        new CaffeineCache("mods", Caffeine.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build()),
        new CaffeineCache("maps", Caffeine.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build()),
        new CaffeineCache("replaysSearch", Caffeine.newBuilder().maximumSize(50).expireAfterWrite(10, TimeUnit.MINUTES).build()),
        new CaffeineCache("replaysLiked", Caffeine.newBuilder().maximumSize(20).expireAfterWrite(10, TimeUnit.MINUTES).build()),
        new CaffeineCache("replaysMine", Caffeine.newBuilder().maximumSize(20).expireAfterWrite(10, TimeUnit.MINUTES).build()),
        new CaffeineCache("replaysRecent", Caffeine.newBuilder().maximumSize(20).expireAfterWrite(10, TimeUnit.MINUTES).build()),
        new CaffeineCache("remoteConfig", Caffeine.newBuilder().expireAfterWrite(1, TimeUnit.DAYS).build()),
        new CaffeineCache("mapGenerator", Caffeine.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build()),
        new CaffeineCache("mapGeneratorStyles", Caffeine.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build()),
        new CaffeineCache("Leaderboard", Caffeine.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).build()),
        new CaffeineCache("league", Caffeine.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build()),
        new CaffeineCache("leagueEntries", Caffeine.newBuilder().expireAfterWrite(1, TimeUnit.MINUTES).build()),
        new CaffeineCache("divsions", Caffeine.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build()),
        new CaffeineCache("globalLeaderboard", Caffeine.newBuilder().maximumSize(1).expireAfterAccess(5, TimeUnit.MINUTES).build()),
        new CaffeineCache("ladder1v1Leaderboard", Caffeine.newBuilder().maximumSize(1).expireAfterAccess(5, TimeUnit.MINUTES).build()),
        new CaffeineCache("availableAvatars", Caffeine.newBuilder().expireAfterAccess(10, TimeUnit.MINUTES).build()),
        new CaffeineCache("coopMaps", Caffeine.newBuilder().expireAfterAccess(10, TimeUnit.MINUTES).build()),
        new CaffeineCache("news", Caffeine.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).build()),
        new CaffeineCache("ratingHistory", Caffeine.newBuilder().expireAfterWrite(1, TimeUnit.MINUTES).build()),
        new CaffeineCache("coopLeaderboard", Caffeine.newBuilder().expireAfterWrite(1, TimeUnit.MINUTES).build()),
        new CaffeineCache("clan", Caffeine.newBuilder().expireAfterWrite(1, TimeUnit.HOURS).build()),
        new CaffeineCache("featuredMods", Caffeine.newBuilder().build()),
        new CaffeineCache("featuredModFiles", Caffeine.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build()),
        new CaffeineCache("matchmakerQueues", Caffeine.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build()),
        new CaffeineCache("matchmakerPools", Caffeine.newBuilder().expireAfterWrite(1, TimeUnit.MINUTES).build()),
        new CaffeineCache("moderationReports", Caffeine.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build()),
        new CaffeineCache("coturn", Caffeine.newBuilder().expireAfterWrite(1, TimeUnit.HOURS).build()),
        new CaffeineCache("achievementImages", Caffeine.newBuilder().weakValues().build()),
        new CaffeineCache("avatars", Caffeine.newBuilder().weakValues().build()),
        new CaffeineCache("urlPreview", Caffeine.newBuilder().weakValues().expireAfterAccess(30, TimeUnit.MINUTES).build()),
        new CaffeineCache("mapPreview", Caffeine.newBuilder().weakValues().build()),
        new CaffeineCache("countryFlags", Caffeine.newBuilder().weakValues().build()),
        new CaffeineCache("countryNames", Caffeine.newBuilder().weakValues().build()),
        new CaffeineCache("themeImages", Caffeine.newBuilder().weakValues().build()),
        new CaffeineCache("modThumbnail", Caffeine.newBuilder().weakValues().build())
    ));
    return cacheManager;
  }

  /**
   * Returning null leaves cache resolution to Spring's default, which looks caches up in the
   * manager above.
   */
  @Override
  public CacheResolver cacheResolver() {
    return null;
  }

  /**
   * SimpleKeyGenerator uses a lone argument itself as the key, SimpleKey.EMPTY when there are no
   * arguments, and a SimpleKey of all arguments otherwise, so foo(7) is keyed by 7 and foo(7, "x")
   * by SimpleKey[7, x].
   */
  @Bean
  @Override
  public KeyGenerator keyGenerator() {
    return new SimpleKeyGenerator();
  }

  /**
   * SimpleCacheErrorHandler rethrows any exception from a cache get, put, evict or clear, so cache
   * failures reach the caller of the cached method.
   */
  @Override
  public CacheErrorHandler errorHandler() {
    return new SimpleCacheErrorHandler();
  }
}
