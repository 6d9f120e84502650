/*
 * Answers the client's moderation and content permission checks from the own user's permissions
 * and groups held by UserService, and forwards moderation actions to the server accessor. Most
 * group checks lowercase the names and match by exact value or substring; canRequestDiagnostics
 * compares exact, case-sensitive names instead. refreshGroups fetches the current user from the
 * API, pushes it into UserService's cached user, and keeps the resulting groups in a 30-second
 * cache held in an atomic reference with a volatile expiry.
 */
package com.alnofen.client.moderator;

import com.alnofen.client.api.GapApiAccessor;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.main.event.NavigationItem;
import com.alnofen.client.remote.GapServerAccessor;
import com.alnofen.client.user.UserService;
import com.alnofen.commons.api.dto.MeResult;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.property.ReadOnlyObjectProperty;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@RequiredArgsConstructor
public class ModeratorService {

  /**
   * How long groups fetched by refreshGroups are reused before the API is asked again.
   */
  private static final long GROUPS_CACHE_TTL_SECONDS = 30;

  private final GapApiAccessor gapApiAccessor;
  private final GapServerAccessor gapServerAccessor;
  private final UserService userService;
  private final AtomicReference<Set<String>> cachedGroups = new AtomicReference<>();
  /**
   * Starting at EPOCH means the first refreshGroups call always misses the cache.
   */
  private volatile Instant cacheExpiresAt = Instant.EPOCH;

  /**
   * Returns an empty set when no user is logged in or the user has no permissions, so callers can
   * call contains without null checks.
   */
  public Set<String> getPermissions() {
    var me = userService.getOwnUser();
    if (me != null && me.getPermissions() != null) {
      return me.getPermissions();
    }
    return Collections.emptySet();
  }

  public Set<String> getGroup() {
    var me = userService.getOwnUser();
    return me != null && me.getGroups() != null ? me.getGroups() : Collections.emptySet();
  }

  public ReadOnlyObjectProperty<MeResult> ownUserProperty() {
    return userService.ownUserProperty();
  }

  public boolean canManageRecommendedMaps() {
    // Granted by any one of the exact permission strings, an administrative group or an
    // upload-style group.
    return hasPermission("ROLE_ADMIN_MAP", "ROLE_WRITE_MAP", "ADMINISTRATOR", "ROLE_ADMINISTRATOR")
        || hasAdministrativeGroup()
        || hasUploadGroup();
  }

  public boolean canUseGapEngineInGames() {
    Set<String> allowed = Set.of(
            "gaf_councilor_administration",
            "faf_server_administrators",
            "gaf_moderators_global",
            "faf_moderators_global",
            "gaf_councilor_balance"
    );
    //noinspection DataFlowIssue
    return getGroup().stream().filter(Objects::nonNull).map(group -> group.toLowerCase(Locale.ROOT)).anyMatch(allowed::contains);
  }

  public boolean canManageRecommendedMods() {
    return hasPermission("ROLE_ADMIN_MOD", "ROLE_WRITE_MOD", "ADMINISTRATOR", "ROLE_ADMINISTRATOR")
        || hasAdministrativeGroup()
        || hasUploadGroup();
  }

  public boolean canManageNews() {
    return hasPermission("ROLE_WRITE_NEWS_POST", "WRITE_NEWS_POST", "ADMINISTRATOR", "ROLE_ADMINISTRATOR")
        || hasAdministrativeGroup()
        || hasUploadGroup();
  }

  /**
   * Exact matches only, unlike hasUploadGroup, which also accepts any group name containing
   * "upload".
   */
  public boolean canUploadCoopMissions() {
    return getGroup().stream()
            .filter(Objects::nonNull)
            .map(group -> group.toLowerCase(Locale.ROOT))
            .anyMatch(group -> group.equals("uploder")
                    || group.equals("uploader")
                    || group.equals("gaf_councilor_administration"));
  }

  /**
   * True if any one of the given strings is granted; comparison is exact and case-sensitive.
   */
  private boolean hasPermission(String... permissions) {
    Set<String> grantedPermissions = getPermissions();
    return Arrays.stream(permissions).anyMatch(grantedPermissions::contains);
  }

  private boolean hasUploadGroup() {
    // The substring checks cover the equals checks too, so a group such as "map_uploader_team"
    // matches because it contains "upload".
    return getGroup().stream()
            .filter(Objects::nonNull)
            .map(String::toLowerCase)
            .anyMatch(group -> group.equals("upload")
                    || group.equals("uploader")
                    || group.equals("uploder")
                    || group.contains("upload")
                    || group.contains("uploder"));
  }

  /**
   * Any name containing "administrator" matches, so "faf_server_administrators" qualifies as well
   * as the council administration group.
   */
  private boolean hasAdministrativeGroup() {
    return getGroup().stream()
            .filter(Objects::nonNull)
            .map(String::toLowerCase)
            .anyMatch(group -> group.equals("gaf_councilor_administration") || group.contains("administrator"));
  }

  public boolean canAccessModerationReports() {
    return matchesModerationReportsGroup(getGroup());
  }

  public boolean canAccessAvatarManagement() {
    return matchesAvatarManagementGroup(getGroup());
  }

  public List<NavigationItem> allowedStartNavigationItems() {
    // Starts from every navigation item in declaration order and removes only those the user may
    // not open.
    List<NavigationItem> items = new ArrayList<>(Arrays.asList(NavigationItem.values()));

    if (!canAccessModerationReports()) {
      items.remove(NavigationItem.MODERATION_REPORTS);
    }

    if (!canAccessAvatarManagement()) {
      items.remove(NavigationItem.AVATAR_MANAGEMENT);
    }

    return items;
  }

  /**
   * Also used by canGrantBoosty, so report access and Boosty granting follow the same group rule.
   */
  private static boolean matchesModerationReportsGroup(Set<String> groups) {
    return groups.stream().anyMatch(g -> {
      if (g == null) return false;
      String gl = g.toLowerCase();
      return g.equalsIgnoreCase("gaf_councilor_administration")
              || gl.contains("administrator")
              || gl.contains("gaf_moderators_global");
    });
  }

  private static boolean matchesAvatarManagementGroup(Set<String> groups) {
    return groups.stream().anyMatch(g -> {
      if (g == null) return false;
      String gl = g.toLowerCase();
      return g.equalsIgnoreCase("gaf_councilor_administration")
              || gl.contains("administrator")
              || gl.contains("uploder")
              || gl.contains("uploader");
    });
  }

  public Mono<Set<String>> refreshGroups() {
    // A hit needs both an unexpired TTL and a stored value; the check runs when the method is
    // called, not when the Mono is subscribed.
    if (Instant.now().isBefore(cacheExpiresAt) && cachedGroups.get() != null) {
      return Mono.just(cachedGroups.get());
    }
    // On a miss, nothing is fetched until the Mono is subscribed; UserService is updated before
    // mapping, null groups become an empty set, and the cache and expiry are written only when a
    // result arrives, so an error leaves the previous cache unchanged.
    return gapApiAccessor.getMe()
        .doOnNext(userService::updateCachedMeFromRefresh)
        .map(me -> me.getGroups() != null ? me.getGroups() : Collections.<String>emptySet())
        .doOnNext(groups -> {
          cachedGroups.set(groups);
          cacheExpiresAt = Instant.now().plusSeconds(GROUPS_CACHE_TTL_SECONDS);
        });
  }

  public void closePlayersGame(PlayerBean player) {
    gapServerAccessor.closePlayersGame(player.getId());
  }

  public void closePlayersLobby(PlayerBean player) {
    gapServerAccessor.closePlayersLobby(player.getId());
  }

  public void broadcastMessage(String message) {
    gapServerAccessor.broadcastMessage(message);
  }

  public boolean canGrantBoosty() {
    return matchesModerationReportsGroup(getGroup());
  }

  public boolean canRequestDiagnostics() {
    // Case-sensitive and exact, unlike the other group checks; calling equals on the literal makes
    // a null group simply not match.
    return getGroup().stream().anyMatch(group ->
        "faf_server_administrators".equals(group) || "gaf_councilor_administration".equals(group));
  }

  public void grantBoosty(com.alnofen.client.domain.PlayerBean player, int days) {
    // A null player is ignored and nothing is sent.
    if (player == null) return;
    gapServerAccessor.grantBoosty(player.getId(), days);
  }
}
