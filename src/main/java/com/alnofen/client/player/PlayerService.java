/*
 * Keeps the session's player beans up to date. Lobby messages arrive on listeners, are moved to
 * the JavaFX thread and update the beans there, while API lookups fill in players not seen yet.
 * knownPlayersById holds one bean per id for the whole session; that bean is reused when a player
 * comes back online or is fetched, and playersById and onlinePlayersByName track only online
 * players. Social status comes from currentPlayer and the friend and foe sets, and is applied
 * again whenever those change. Notes live in the preferences map, whose listener copies each
 * change onto the known bean and saves the preferences.
 */
package com.alnofen.client.player;

import com.alnofen.client.api.GapApiAccessor;
import com.alnofen.client.avatar.AvatarService;
import com.alnofen.client.domain.LeaderboardRatingBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.mapstruct.CycleAvoidingMappingContext;
import com.alnofen.client.mapstruct.LeaderboardMapper;
import com.alnofen.client.mapstruct.PlayerMapper;
import com.alnofen.client.chat.event.LocalMuteListChangedEvent;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.remote.GapServerAccessor;
import com.alnofen.client.user.event.LoggedOutEvent;
import com.alnofen.commons.api.elide.ElideNavigator;
import com.alnofen.commons.lobby.LoginSuccessResponse;
import com.alnofen.commons.lobby.Player;
import com.alnofen.commons.lobby.PlayerInfo;
import com.alnofen.commons.lobby.PlayerOfflineInfo;
import com.alnofen.commons.lobby.SocialInfo;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.collections.ObservableSet;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Service;

/**
 * The players the lobby server reports, with the own friend and foe lists, local mutes and notes.
 * The observable maps change on the JavaFX thread.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PlayerService implements InitializingBean {

  private final GapServerAccessor gapServerAccessor;
  private final GapApiAccessor gapApiAccessor;
  private final LeaderboardMapper leaderboardMapper;
  private final PlayerMapper playerMapper;
  private final EventBus eventBus;
  private final PreferencesService preferencesService;

  /** Online players by id. */
  private final ObservableMap<Integer, PlayerBean> playersById = FXCollections.observableHashMap();
  /** Every player seen in this session, online or not, by id. */
  private final Map<Integer, PlayerBean> knownPlayersById = new ConcurrentHashMap<>();
  /**
   * Keyed by lowercased login, so name lookups ignore case; holds only online players.
   */
  private final Map<String, PlayerBean> onlinePlayersByName = new ConcurrentHashMap<>();
  /** The own notes; from the start on, the preferences' map, so they are kept. */
  private ObservableMap<Integer, String> notesByPlayerId = FXCollections.observableHashMap();
  /**
   * Lowercased usernames; filled by addMute and emptied by removeMute.
   */
  private final ObservableSet<String> mutedUsernames = FXCollections.observableSet();
  /**
   * Friend and foe ids are replaced wholesale by SocialInfo messages and edited locally by the add
   * and remove methods.
   */
  private final Set<Integer> friendIds = ConcurrentHashMap.newKeySet();
  private final Set<Integer> foeIds = ConcurrentHashMap.newKeySet();

  /** Fetches players this session has not seen from the API, in batches. */
  private final PlayerLookupBatcher<PlayerBean> lookupBatcher = new PlayerLookupBatcher<>(this::loadPlayers);

  /**
   * Volatile, so a read on another thread sees the latest login or logout.
   */
  private volatile PlayerBean currentPlayer;

  @Override
  public void afterPropertiesSet() {
    eventBus.register(this);
    // Every listener moves its work to the JavaFX thread, so bean updates and observable map
    // events all happen there.
    gapServerAccessor.addEventListener(LoginSuccessResponse.class, message -> JavaFxUtil.runLater(() -> onLogin(message.getMe())));
    gapServerAccessor.addEventListener(PlayerInfo.class, message -> JavaFxUtil.runLater(() -> message.getPlayers().forEach(this::onPlayerInfo)));
    gapServerAccessor.addEventListener(PlayerOfflineInfo.class, message -> JavaFxUtil.runLater(() -> message.getPlayerIds().forEach(this::onPlayerOffline)));
    gapServerAccessor.addEventListener(SocialInfo.class, message -> JavaFxUtil.runLater(() -> onSocialInfo(message)));
    // The empty starting map is swapped for the preferences' map, and the listener below is added
    // to that map.
    notesByPlayerId = preferencesService.getPreferences().getChat().getNotesByPlayerId();
    notesByPlayerId.addListener((javafx.collections.MapChangeListener<Integer, String>) change -> {
      // A note for a player not seen this session is only stored; a removal (wasAdded false)
      // clears the bean's note to null.
      Optional.ofNullable(knownPlayersById.get(change.getKey()))
          .ifPresent(player -> player.setNote(change.wasAdded() ? change.getValueAdded() : null));
      // Every note change triggers a background save of the preferences.
      preferencesService.storeInBackground();
    });
  }

  private void onLogin(Player me) {
    // The own player goes through onPlayerInfo too, so it lands in the online maps and posts
    // PlayerOnlineEvent; its status is then forced to SELF, because currentPlayer was still unset
    // while that status was computed.
    currentPlayer = onPlayerInfo(me);
    currentPlayer.setSocialStatus(SocialStatus.SELF);
  }

  private PlayerBean onPlayerInfo(Player player) {
    // One bean per id is created and then reused across online and offline cycles.
    PlayerBean bean = knownPlayersById.computeIfAbsent(player.getId(), id -> {
      PlayerBean created = new PlayerBean();
      created.setId(id);
      return created;
    });
    String oldName = bean.getUsername();
    // On a rename, for example from "Foo" to "Bar", the old key "foo" is dropped; a change of
    // letter case only keeps the same key, which is overwritten below.
    if (oldName != null && !oldName.equalsIgnoreCase(player.getLogin())) {
      onlinePlayersByName.remove(oldName.toLowerCase(Locale.ROOT));
    }
    bean.setUsername(player.getLogin());
    bean.setClan(player.getClan());
    bean.setCountry(player.getCountry());
    bean.setAvatar(AvatarService.toAvatarBean(player.getAvatar()));
    Map<String, LeaderboardRatingBean> ratings = new HashMap<>();
    // The ratings map is rebuilt from each message, so a leaderboard missing from the latest
    // message disappears from the bean.
    player.getRatings().forEach((leaderboard, stats) -> ratings.put(leaderboard, leaderboardMapper.map(stats)));
    bean.setLeaderboardRatings(ratings);
    // The games count is the global leaderboard's, as the lobby slots show it beside the global rating.
    Player.LeaderboardStats global = player.getRatings().get("global");
    // For example, a player with no "global" entry gets 0 games.
    bean.setNumberOfGames(global == null ? 0 : global.getNumberOfGames());
    bean.setActiveBoostySubscription(isActive(player.getSubscriptionExpiresAt()));
    bean.setNote(notesByPlayerId.get(player.getId()));
    bean.setSocialStatus(socialStatusOf(player.getId()));
    onlinePlayersByName.put(player.getLogin().toLowerCase(Locale.ROOT), bean);
    // PlayerOnlineEvent is posted only when a player arrives; later updates for a player already
    // online change the bean without posting it again.
    if (!playersById.containsKey(player.getId())) {
      playersById.put(player.getId(), bean);
      eventBus.post(new PlayerOnlineEvent(bean));
    }
    return bean;
  }

  private static boolean isActive(String expiresAt) {
    try {
      // The expiry must parse as a date-time with an offset and lie in the future; null,
      // unparsable or past values give false.
      return expiresAt != null && OffsetDateTime.parse(expiresAt).isAfter(OffsetDateTime.now());
    } catch (RuntimeException e) {
      return false;
    }
  }

  private void onPlayerOffline(int playerId) {
    // Unknown ids are ignored; the bean stays in knownPlayersById, so lookups by id and name still
    // find it.
    PlayerBean bean = playersById.remove(playerId);
    if (bean != null) {
      onlinePlayersByName.remove(bean.getUsername().toLowerCase(Locale.ROOT));
      eventBus.post(new PlayerOfflineEvent(bean));
    }
  }

  private void onSocialInfo(SocialInfo socialInfo) {
    // Both sets are replaced whole, then the status of every known bean is worked out again; the
    // own bean stays SELF through socialStatusOf.
    friendIds.clear();
    friendIds.addAll(socialInfo.getFriends());
    foeIds.clear();
    foeIds.addAll(socialInfo.getFoes());
    knownPlayersById.values().forEach(player -> player.setSocialStatus(socialStatusOf(player.getId())));
  }

  private SocialStatus socialStatusOf(int playerId) {
    PlayerBean self = currentPlayer;
    // SELF wins, then friend, then foe, so an id in both lists counts as FRIEND.
    if (self != null && Objects.equals(self.getId(), playerId)) {
      return SocialStatus.SELF;
    }
    if (friendIds.contains(playerId)) {
      return SocialStatus.FRIEND;
    }
    return foeIds.contains(playerId) ? SocialStatus.FOE : SocialStatus.OTHER;
  }

  @Subscribe
  public void onLoggedOut(LoggedOutEvent event) {
    // Clearing runs on the JavaFX thread like every other update; notes and mutes are kept across
    // logins.
    JavaFxUtil.runLater(() -> {
      currentPlayer = null;
      playersById.clear();
      knownPlayersById.clear();
      onlinePlayersByName.clear();
      lookupBatcher.reset();
      friendIds.clear();
      foeIds.clear();
    });
  }

  public PlayerBean getCurrentPlayer() {
    return currentPlayer;
  }

  public ObservableMap<Integer, PlayerBean> getPlayersById() {
    return playersById;
  }

  public Set<String> getPlayerNames() {
    // An immutable snapshot of the online usernames; later changes do not show in it.
    return Set.copyOf(playersById.values().stream().map(PlayerBean::getUsername).toList());
  }

  public Optional<PlayerBean> getPlayerByIdIfOnline(int playerId) {
    return Optional.ofNullable(playersById.get(playerId));
  }

  public Optional<PlayerBean> getPlayerByIdIfKnown(int playerId) {
    return Optional.ofNullable(knownPlayersById.get(playerId));
  }

  public Optional<PlayerBean> getPlayerByNameIfOnline(String username) {
    return username == null ? Optional.empty() : Optional.ofNullable(onlinePlayersByName.get(username.toLowerCase(Locale.ROOT)));
  }

  public Optional<PlayerBean> getPlayerByNameIfKnown(String username) {
    // The online map is tried first; otherwise every known bean is scanned, ignoring case.
    return getPlayerByNameIfOnline(username).or(() -> knownPlayersById.values().stream()
        .filter(player -> player.getUsername() != null && player.getUsername().equalsIgnoreCase(username))
        .findFirst());
  }

  /** The player of the name, from this session or else from the API. */
  public CompletableFuture<Optional<PlayerBean>> getPlayerByName(String username) {
    Optional<PlayerBean> known = getPlayerByNameIfKnown(username);
    if (known.isPresent()) {
      return CompletableFuture.completedFuture(known);
    }
    // The API is queried for that login and only the first result is kept; if there are no
    // results, the future completes with null and ofNullable turns it into an empty Optional.
    return gapApiAccessor.getMany(ElideNavigator.of(com.alnofen.commons.api.dto.Player.class).collection()
            .setFilter(ElideNavigator.qBuilder().string("login").eq(username)))
        .map(this::remember)
        .next()
        .toFuture()
        .thenApply(Optional::ofNullable);
  }

  /** The players of the given ids, from this session or else from the API, in the order asked; unknown ids are left out. */
  public CompletableFuture<List<PlayerBean>> getPlayersByIds(Collection<Integer> playerIds) {
    // Ids known this session complete at once; the rest go to lookupBatcher, which fetches them
    // through loadPlayers.
    List<CompletableFuture<Optional<PlayerBean>>> lookups = playerIds.stream()
        .map(id -> getPlayerByIdIfKnown(id).map(player -> CompletableFuture.completedFuture(Optional.of(player)))
            .orElseGet(() -> lookupBatcher.get(id)))
        .toList();
    // join cannot block after allOf, and if any lookup fails the whole result fails; for example,
    // ids [3, 7, 9] with 7 not found give [bean 3, bean 9].
    return CompletableFuture.allOf(lookups.toArray(CompletableFuture[]::new))
        .thenApply(ignored -> lookups.stream().map(CompletableFuture::join).flatMap(Optional::stream).toList());
  }

  private CompletableFuture<Map<Integer, PlayerBean>> loadPlayers(List<Integer> playerIds) {
    // One API query with an id-in filter; ids the API does not return are simply missing from the
    // map.
    return gapApiAccessor.getMany(ElideNavigator.of(com.alnofen.commons.api.dto.Player.class).collection()
            .setFilter(ElideNavigator.qBuilder().intNum("id").in(playerIds)))
        .map(this::remember)
        .collectMap(PlayerBean::getId)
        .toFuture();
  }

  /** The session's bean of an API player: the known one, else the mapped one, kept from now on. */
  private PlayerBean remember(com.alnofen.commons.api.dto.Player dto) {
    PlayerBean mapped = playerMapper.map(dto, new CycleAvoidingMappingContext());
    // putIfAbsent keeps the first bean for an id, so a bean already known, such as an online one,
    // is returned unchanged and the mapped copy is dropped.
    PlayerBean known = knownPlayersById.putIfAbsent(mapped.getId(), mapped);
    if (known != null) {
      return known;
    }
    // Only a newly kept bean gets its note and status here; a known bean already has them.
    mapped.setNote(notesByPlayerId.get(mapped.getId()));
    mapped.setSocialStatus(socialStatusOf(mapped.getId()));
    return mapped;
  }

  public void addFriend(PlayerBean player) {
    // The sets and the bean change at once, before the server is told; adding a friend also takes
    // the id off the foe set.
    friendIds.add(player.getId());
    foeIds.remove(player.getId());
    player.setSocialStatus(SocialStatus.FRIEND);
    gapServerAccessor.addFriend(player.getId());
  }

  public void removeFriend(PlayerBean player) {
    friendIds.remove(player.getId());
    // The status is worked out again instead of set to OTHER, so the own player stays SELF and an
    // id still in foeIds becomes FOE.
    player.setSocialStatus(socialStatusOf(player.getId()));
    gapServerAccessor.removeFriend(player.getId());
  }

  public void addFoe(PlayerBean player) {
    // Adding a foe also takes the id off the friend set, so the two stay exclusive.
    foeIds.add(player.getId());
    friendIds.remove(player.getId());
    player.setSocialStatus(SocialStatus.FOE);
    gapServerAccessor.addFoe(player.getId());
  }

  public void removeFoe(PlayerBean player) {
    foeIds.remove(player.getId());
    player.setSocialStatus(socialStatusOf(player.getId()));
    gapServerAccessor.removeFoe(player.getId());
  }

  public boolean isMutedLocally(String username) {
    return username != null && mutedUsernames.contains(username.toLowerCase(Locale.ROOT));
  }

  public void addMute(PlayerBean player) {
    // The name is lowercased to match isMutedLocally; the event is posted even if the player was
    // already muted.
    mutedUsernames.add(player.getUsername().toLowerCase(Locale.ROOT));
    eventBus.post(new LocalMuteListChangedEvent());
  }

  public void removeMute(PlayerBean player) {
    mutedUsernames.remove(player.getUsername().toLowerCase(Locale.ROOT));
    eventBus.post(new LocalMuteListChangedEvent());
  }

  /** Whether chat messages are filtered at all: someone is muted, or foes are hidden and there are foes. */
  public boolean hasMessageFilters(boolean hideFoeMessages) {
    // For example, no mutes, hideFoeMessages true and foeIds {5} give true.
    return !mutedUsernames.isEmpty() || (hideFoeMessages && !foeIds.isEmpty());
  }

  public ObservableMap<Integer, String> getNotesByPlayerId() {
    return notesByPlayerId;
  }

  /** Sets the own note on a player; a blank text removes it. */
  public void updateNote(PlayerBean player, String text) {
    // Changes go through the observable map, so the listener from afterPropertiesSet updates the
    // bean and saves the preferences.
    if (text == null || text.isBlank()) {
      notesByPlayerId.remove(player.getId());
    } else {
      notesByPlayerId.put(player.getId(), text);
    }
  }
}
