/*
 * Bridges the client's player data to a native chat host. For each player id the host asks about,
 * it loads the player and attaches a listener to the player's, chat user's, current game's and map
 * image's properties. It then sends style, details, activity, map preview and game info commands
 * through the sender, and sends a command only when it differs from the last one the sender
 * accepted. Callbacks check that the lease given to begin is still current, so work queued for an
 * older session is dropped. begin must run before handle, and close detaches all listeners and
 * clears all caches.
 */
package com.alnofen.client.chat.nativechat;

import com.alnofen.client.chat.ChatChannelUser;
import com.alnofen.client.chat.ChatService;
import com.alnofen.client.chat.ChatUserService;
import com.alnofen.client.chat.PlayerContextMenuFactory;
import com.alnofen.client.chat.event.LocalMuteListChangedEvent;
import com.alnofen.client.domain.GameBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.game.GameService;
import com.alnofen.client.game.PlayerStatus;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.player.PlayerOfflineEvent;
import com.alnofen.client.player.PlayerOnlineEvent;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.player.SocialStatus;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.util.RatingUtil;
import com.alnofen.commons.lobby.GameStatus;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.image.BufferedImage;
import java.beans.ConstructorProperties;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.PixelReader;

import javax.imageio.ImageIO;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({"players", "chat", "users", "menus", "preferences", "notifications", "events", "i18n", "games"}))
public class NativeChatPlayerMenus implements AutoCloseable {

    private final PlayerService players;
    private final ChatService chat;
    private final ChatUserService users;
    private final PlayerContextMenuFactory menus;
    private final PreferencesService preferences;
    private final NotificationService notifications;
    private final EventBus events;
    private final I18n i18n;
    private final GameService games;
    // Lease of the active session, or null after close; current() rejects every expected lease
    // while this is null.
    private NativeChatSessionLease lease;
    // Returns whether the host accepted a command. A command is stored in the matching last* map
    // only on true, so a refused send is tried again on the next publish.
    private java.util.function.Predicate<NativeChatHostCommand> sender;
    private java.util.function.Supplier<javafx.stage.Window> owner;
    private javafx.scene.control.ContextMenu popup;
    // Menu id of the newest MENU request, or 0 when none is open; a player load that finishes for
    // an older menu id is ignored.
    private int latestMenu;
    // Guards unregistering, since Guava's EventBus throws when an object that isn't registered is
    // unregistered.
    private boolean registered;
    // Keyed by player id; handle stops adding new ids once 2048 are watched.
    private final Map<Integer, Watch> watched = new HashMap<>();
    // These last* maps hold, per player id, the last command the sender accepted, so identical
    // commands are not sent again.
    private final Map<Integer, NativeChatHostCommand.PlayerStyle> lastStyles = new HashMap<>();
    private final Map<Integer, NativeChatHostCommand.PlayerDetails> lastDetails = new HashMap<>();
    private final Map<Integer, NativeChatHostCommand.PlayerActivity> lastActivities = new HashMap<>();
    // Objects the player's listener is currently attached to, kept so the listener can be detached
    // when the player's game or map image changes.
    private final Map<Integer, GameBean> watchedGames = new HashMap<>();
    private final Map<Integer, javafx.scene.image.Image> watchedPreviews = new HashMap<>();
    private final Map<Integer, NativeChatHostCommand.PlayerMapPreview> lastPreviews = new HashMap<>();
    private final Map<Integer, NativeChatHostCommand.PlayerGameInfo> lastGameInfos = new HashMap<>();
    // Ids whose STYLE-triggered load is still pending, so repeated STYLE requests for the same id
    // don't start more fetches.
    private final java.util.Set<Integer> loading = new java.util.HashSet<>();
    // The hidden flag and the message-filter flag both depend on the hide-foe preference, so a
    // change republishes every watched player.
    private final javafx.beans.InvalidationListener hideFoeChanged = ignored ->
            Platform.runLater(this::publishAll);
    // The lease is captured when the note changes, so a change queued before a new begin is not
    // published into the new session.
    private final javafx.collections.MapChangeListener<Integer, String> notesChanged = change -> {
        int id = change.getKey();
        NativeChatSessionLease expected = lease;
        Platform.runLater(() -> {
            if (current(expected)) {
                publish(id);
            }
        });
    };

    // Closes first, so a second begin drops the previous session's listeners, caches and open
    // popup before taking the new lease. The bus registration and both listeners added here are
    // removed again by close.
    public void begin(NativeChatSessionLease lease, java.util.function.Predicate<NativeChatHostCommand> sender,
               java.util.function.Supplier<javafx.stage.Window> owner) {
        close();
        this.lease = lease;
        this.sender = sender;
        this.owner = owner;
        events.register(this);
        registered = true;
        preferences.getPreferences().getChat().hideFoeMessagesProperty().addListener(hideFoeChanged);
        players.getNotesByPlayerId().addListener(notesChanged);
    }

    // All work runs on the FX thread. DISMISS_MENU only hides the popup when its menu id is the
    // latest. Any other action loads the player asynchronously, watches and publishes it, and for
    // MENU also opens a context menu at the mouse position.
    public void handle(NativeChatSessionLease expected, NativeChatAuthProtocol.PlayerActionRequest request) {
        Platform.runLater(() -> {
            if (!current(expected)) {
                return;
            }
            if (request.action() == NativeChatAuthProtocol.PlayerAction.DISMISS_MENU) {
                if (request.menuId() == latestMenu) {
                    latestMenu = 0;
                    if (popup != null) {
                        popup.hide();
                        popup = null;
                    }
                }
                return;
            }
            int id = request.playerId();
            // The mouse position is read at once, before the asynchronous load, and only for MENU,
            // so a non-null cursor marks a menu request.
            javafx.geometry.Point2D cursor = request.action() == NativeChatAuthProtocol.PlayerAction.MENU
                    ? new javafx.scene.robot.Robot().getMousePosition() : null;
            if (cursor != null) {
                latestMenu = request.menuId();
                if (popup != null) {
                    popup.hide();
                }
            }
            // Already watched ids still pass, so the cap only limits how many players get
            // listeners.
            if (watched.size() >= 2048 && !watched.containsKey(id)) {
                return;
            }
            // Style requests only load players that are neither watched nor already loading.
            if (request.action() == NativeChatAuthProtocol.PlayerAction.STYLE
                    && (watched.containsKey(id) || !loading.add(id))) {
                publish(id);
                return;
            }
            try {
                players.getPlayersByIds(List.of(id)).whenComplete((result, error) -> Platform.runLater(() -> {
                    if (!current(expected)) {
                        return;
                    }
                    // Cleared for every action, so after a failed load a later STYLE request can
                    // fetch the id again.
                    loading.remove(id);
                    // A newer MENU request or a DISMISS_MENU (which resets latestMenu to 0) has
                    // replaced this menu, so its result is dropped.
                    if (request.action() == NativeChatAuthProtocol.PlayerAction.MENU
                            && request.menuId() != latestMenu) {
                        return;
                    }
                    // The result may contain other players, so only an exact id match is used.
                    PlayerBean player = result == null ? null : result.stream()
                            .filter(value -> value.getId() == id)
                            .findFirst()
                            .orElse(null);
                    // Only menu requests tell the user about the failure; other actions fail
                    // without a notice.
                    if (error != null || player == null) {
                        if (request.action() == NativeChatAuthProtocol.PlayerAction.MENU) {
                            notifications.addImmediateWarnNotification("nativeChat.playerActionFailed");
                        }
                        return;
                    }
                    try {
                        // Returns the existing chat user when the id is already watched, so
                        // repeated requests don't add listeners twice.
                        ChatChannelUser user = watch(player);
                        publish(id);
                        // Non-menu actions stop after publishing, and without an owner window
                        // there is nothing to anchor the menu to.
                        if (request.action() != NativeChatAuthProtocol.PlayerAction.MENU
                                || owner.get() == null) {
                            return;
                        }
                        // Menu actions only run while the session lease is still current.
                        if (popup != null) {
                            popup.hide();
                        }
                        popup = menus.create(user, true);
                        // Each factory item's handler is wrapped so a click after the session has
                        // changed does nothing.
                        for (var item : popup.getItems()) {
                            var action = item.getOnAction();
                            if (action != null) {
                                item.setOnAction(event -> {
                                    if (current(expected)) {
                                        action.handle(event);
                                    }
                                });
                            }
                        }
                        // The added items answer the host with the menu id and an action name
                        // instead of acting locally.
                        popup.getItems().add(new SeparatorMenuItem());
                        MenuItem mention = new MenuItem(i18n.get("nativeChat.mention"));
                        mention.setOnAction(event -> reply(expected, request.menuId(), "mention"));
                        MenuItem room = new MenuItem(i18n.get("nativeChat.roomActions"));
                        room.setOnAction(event -> reply(expected, request.menuId(), "room-actions"));
                        if (request.canMention()) {
                            popup.getItems().add(mention);
                        }
                        popup.getItems().add(room);
                        // cursor is non-null here because every non-MENU action returned above.
                        popup.show(owner.get(), cursor.getX(), cursor.getY());
                    } catch (RuntimeException ignored) {
                        actionFailed(expected, request);
                    }
                }));
            } catch (RuntimeException ignored) {
                loading.remove(id);
                actionFailed(expected, request);
            }
        });
    }

    // Warns only for MENU requests and only while the lease still matches, so a stale session
    // shows no notice.
    private void actionFailed(NativeChatSessionLease expected, NativeChatAuthProtocol.PlayerActionRequest request) {
        if (current(expected) && request.action() == NativeChatAuthProtocol.PlayerAction.MENU) {
            notifications.addImmediateWarnNotification("nativeChat.playerActionFailed");
        }
    }

    // Gets or creates the chat user for the username and copies the stored note onto the player.
    // It binds the user to this PlayerBean, detaching a different bean first (compared by
    // identity), and attaches one listener to the user's and player's properties. The Watch keeps
    // that same listener instance so publish and unwatch can remove it again.
    private ChatChannelUser watch(PlayerBean player) {
        Watch existing = watched.get(player.getId());
        if (existing != null) {
            return existing.user();
        }
        ChatChannelUser user = chat.getOrCreateChatUser(player.getUsername(), "gaf-native", false);
        player.setNote(players.getNotesByPlayerId().getOrDefault(player.getId(), ""));
        if (user.getPlayer().isPresent() && user.getPlayer().get() != player) {
            users.associatePlayerToChatUser(user, null);
        }
        users.associatePlayerToChatUser(user, player);
        NativeChatSessionLease expected = lease;
        // The listener captures the lease at creation, so property changes after a new begin don't
        // publish into the new session.
        javafx.beans.InvalidationListener listener = ignored -> Platform.runLater(() -> {
            if (current(expected)) {
                publish(player.getId());
            }
        });
        user.colorProperty().addListener(listener);
        player.socialStatusProperty().addListener(listener);
        player.statusProperty().addListener(listener);
        player.gameProperty().addListener(listener);
        player.countryProperty().addListener(listener);
        player.clanProperty().addListener(listener);
        user.countryNameProperty().addListener(listener);
        user.boostyMemberProperty().addListener(listener);
        user.balanceCouncilMemberProperty().addListener(listener);
        user.youtubePromotionMemberProperty().addListener(listener);
        user.staffBadgeProperty().addListener(listener);
        user.mapImageProperty().addListener(listener);
        watched.put(player.getId(), new Watch(user, player, listener));
        user.setDisplayed(true);
        return user;
    }

    // True only when expected is the active lease and requireCurrent doesn't throw HandoffDenied;
    // other exceptions from requireCurrent are not caught here.
    private boolean current(NativeChatSessionLease expected) {
        if (expected == null || expected != lease) {
            return false;
        }
        try {
            expected.requireCurrent();
            return true;
        } catch (NativeChatHandoffClient.HandoffDenied ignored) {
            return false;
        }
    }

    // Sends the chosen menu action back to the host; the sender's result is ignored.
    private void reply(NativeChatSessionLease expected, int id, String action) {
        if (current(expected)) {
            sender.test(new NativeChatHostCommand.MemberMenu(id, action));
        }
    }

    // Rebuilds every command for one watched player and sends each one only if it changed. It also
    // moves the player's listener to the player's current game, so edits to that game trigger a
    // republish.
    private void publish(int id) {
        if (!current(lease)) {
            return;
        }
        Watch watch = watched.get(id);
        if (watch == null) {
            return;
        }
        PlayerBean player = watch.player();
        GameBean game = player.getGame();
        GameBean previousGame = watchedGames.get(id);
        // Compared by identity, so the listener moves only when the player's game object itself is
        // replaced.
        if (game != previousGame) {
            if (previousGame != null) {
                previousGame.titleProperty().removeListener(watch.listener());
                previousGame.mapFolderNameProperty().removeListener(watch.listener());
                previousGame.teamsProperty().removeListener(watch.listener());
                previousGame.teamByPlayerIdProperty().removeListener(watch.listener());
                previousGame.leaderboardProperty().removeListener(watch.listener());
                previousGame.statusProperty().removeListener(watch.listener());
            }
            if (game != null) {
                game.titleProperty().addListener(watch.listener());
                game.mapFolderNameProperty().addListener(watch.listener());
                game.teamsProperty().addListener(watch.listener());
                game.teamByPlayerIdProperty().addListener(watch.listener());
                game.leaderboardProperty().addListener(watch.listener());
                game.statusProperty().addListener(watch.listener());
                watchedGames.put(id, game);
            } else {
                watchedGames.remove(id);
            }
        }
        // Online state comes from the service's online lookup, not from the player's status.
        boolean online = players.getPlayerByIdIfOnline(id).isPresent();
        // An active game needs the player online, in a game that isn't CLOSED, and not IDLE.
        // Otherwise the status is "idle" and title and map are empty; when active, the status is
        // the enum name lowercased with the root locale.
        boolean activeGame = online && game != null
                && game.getStatus() != GameStatus.CLOSED
                && player.getStatus() != PlayerStatus.IDLE;
        NativeChatHostCommand.PlayerActivity activity = new NativeChatHostCommand.PlayerActivity(id,
                online,
                activeGame ? player.getStatus().name().toLowerCase(java.util.Locale.ROOT) : "idle",
                activeGame ? bounded(game.getTitle(), 512) : "",
                activeGame ? bounded(game.getMapFolderName(), 128) : "");
        // Compared with the last accepted activity, so the first publish, and any map change,
        // requests images again; a refused send also causes a new request next time.
        NativeChatHostCommand.PlayerActivity previousActivity = lastActivities.get(id);
        if (previousActivity == null
                || !previousActivity.mapName().equals(activity.mapName())) {
            // Map images are only requested when the map changes.
            users.populateGameImages(watch.user());
        }
        if (!activity.equals(lastActivities.get(id)) && sender.test(activity)) {
            lastActivities.put(id, activity);
        }
        publishPreview(id, watch, activity);
        publishGameInfo(id, game, activity);
        // && binds tighter than ||, so the player is hidden when locally muted, or when a foe
        // while the hide-foe preference is on.
        boolean hidden = players.isMutedLocally(player.getUsername())
                || player.getSocialStatus() == SocialStatus.FOE
                && preferences.getPreferences().getChat().getHideFoeMessages();
        // Packs the color as ARGB with each 0..1 channel scaled to 0..255 and rounded; opaque pure
        // red becomes 0xFFFF0000, which as an int is -65536. Without a color, null is sent.
        Integer color = watch.user().getColor()
                .map(value -> ((int) Math.round(value.getOpacity() * 255) << 24)
                        | ((int) Math.round(value.getRed() * 255) << 16)
                        | ((int) Math.round(value.getGreen() * 255) << 8)
                        | (int) Math.round(value.getBlue() * 255))
                .orElse(null);
        NativeChatHostCommand.PlayerStyle style = new NativeChatHostCommand.PlayerStyle(id, color, hidden);
        if (!style.equals(lastStyles.get(id)) && sender.test(style)) {
            lastStyles.put(id, style);
        }
        // The note map is the source and is written back to the player; only the sent copy is cut
        // to 2048 characters.
        String note = players.getNotesByPlayerId().getOrDefault(id, "");
        player.setNote(note);
        if (note.length() > 2048) {
            note = note.substring(0, 2048);
        }
        NativeChatHostCommand.PlayerDetails details = new NativeChatHostCommand.PlayerDetails(id,
                player.getSocialStatus().getCssClass(),
                note,
                watch.user().isBoostyMember() || player.hasActiveBoostySubscription(),
                watch.user().getStaffBadge().name().toLowerCase(java.util.Locale.ROOT),
                players.isMutedLocally(player.getUsername()),
                player.getCountry() != null && player.getCountry().matches("(?i)[a-z]{2}")
                        ? player.getCountry().toUpperCase(java.util.Locale.ROOT) : "",
                bounded(watch.user().getCountryName().orElse(""), 128),
                bounded(player.getClan(), 32),
                watch.user().isBalanceCouncilMember(),
                watch.user().isYoutubePromotionMember());
        if (!details.equals(lastDetails.get(id)) && sender.test(details)) {
            lastDetails.put(id, details);
        }
    }

    // A mute list change affects the hidden and muted flags of every player; the work is moved to
    // the FX thread because the bus calls this on the posting thread.
    @Subscribe
    public void onMute(LocalMuteListChangedEvent ignored) {
        Platform.runLater(this::publishAll);
    }

    // Only players that are already watched are affected. The old Watch is removed and detached,
    // and the event's PlayerBean is watched instead, so the listeners follow the new instance.
    // unwatch also clears watchedGames for the id, so publish attaches to the game again.
    @Subscribe
    public void onOnline(PlayerOnlineEvent event) {
        NativeChatSessionLease expected = lease;
        Platform.runLater(() -> {
            if (!current(expected)) {
                return;
            }
            Watch old = watched.remove(event.getPlayer().getId());
            if (old == null) {
                return;
            }
            unwatch(old);
            watch(event.getPlayer());
            publish(event.getPlayer().getId());
        });
    }

    // Republishes so the activity reports the player as offline; the player stays watched.
    @Subscribe
    public void onOffline(PlayerOfflineEvent event) {
        NativeChatSessionLease expected = lease;
        Platform.runLater(() -> {
            if (current(expected)) {
                publish(event.getPlayer().getId());
            }
        });
    }

    // Returns at most limit leading characters and turns null into an empty string; bounded("abc",
    // 2) gives "ab".
    private static String bounded(String value, int limit) {
        return value == null ? "" : value.substring(0, Math.min(limit, value.length()));
    }

    // Uses the map image only while the player is online and not idle, and listens to its load
    // progress so a finished load triggers a republish. The image is encoded once and then reused
    // from the cached command while the same image instance stays.
    private void publishPreview(int id, Watch watch, NativeChatHostCommand.PlayerActivity activity) {
        javafx.scene.image.Image image = activity.online() && !activity.status().equals("idle")
                ? watch.user().getMapImage().orElse(null) : null;
        javafx.scene.image.Image previous = watchedPreviews.get(id);
        if (previous != image) {
            if (previous != null) {
                previous.progressProperty().removeListener(watch.listener());
            }
            if (image == null) {
                watchedPreviews.remove(id);
            } else {
                watchedPreviews.put(id, image);
                image.progressProperty().addListener(watch.listener());
            }
        }
        String png = "";
        NativeChatHostCommand.PlayerMapPreview cached = lastPreviews.get(id);
        // Reuse requires the same image instance and a non-empty cached image, so a new image or
        // an earlier failure leads to a new encode.
        if (image != null && previous == image && cached != null && !cached.png().isEmpty()) {
            png = cached.png();
        }
        // While the image is still loading the preview goes out with an empty image, and the
        // progress listener publishes again when loading finishes.
        if (png.isEmpty() && image != null && image.getProgress() == 1.0
                && !image.isError() && image.getPixelReader() != null) {
            try {
                int width = (int) image.getWidth();
                int height = (int) image.getHeight();
                // Shrinks the longer side to at most 64 pixels and never enlarges: 256x128 gives
                // scale 0.25 and 64x32, while 40x30 stays 40x30.
                double scale = Math.min(1, 64.0d / Math.max(width, height));
                int w = Math.max(1, (int) (width * scale));
                int h = Math.max(1, (int) (height * scale));
                BufferedImage raster = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                PixelReader pixels = image.getPixelReader();
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        // Nearest-neighbour sampling: target pixel x reads source column (int)(x /
                        // scale), clamped to the last column.
                        raster.setRGB(x, y, pixels.getArgb(Math.min(width - 1, (int) (x / scale)),
                                Math.min(height - 1, (int) (y / scale))));
                    }
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ImageIO.write(raster, "png", bytes);
                // An encoded PNG larger than 20,000 bytes is dropped, and the preview is sent with
                // an empty image.
                if (bytes.size() <= 20_000) {
                    png = java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
                }
            } catch (IOException | RuntimeException ignored) {
                // The preview is then sent without image data.
            }
        }
        NativeChatHostCommand.PlayerMapPreview preview = new NativeChatHostCommand.PlayerMapPreview(id, activity.mapName(), png);
        if (!preview.equals(lastPreviews.get(id)) && sender.test(preview)) {
            lastPreviews.put(id, preview);
        }
    }

    // Lists the teams of the player's game only while the activity is active and the game has a
    // positive id and isn't CLOSED. Otherwise it sends game id 0, an empty map name and no teams.
    private void publishGameInfo(int id, GameBean game, NativeChatHostCommand.PlayerActivity activity) {
        java.util.ArrayList<NativeChatHostCommand.GameTeam> teams = new java.util.ArrayList<>();
        int gameId = 0;
        if (activity.online() && !activity.status().equals("idle")
                && game != null && game.getId() > 0 && game.getStatus() != GameStatus.CLOSED) {
            games.ensureTeamPlayersResolved(game);
            gameId = game.getId();
            java.util.HashSet<Integer> ids = new java.util.HashSet<>();
            // Keeps team keys from -1 to 32 in ascending order and takes at most the first 32 of
            // these 34 possible keys.
            game.getTeams().entrySet().stream()
                    .filter(entry -> entry.getKey() != null && entry.getKey() >= -1 && entry.getKey() <= 32)
                    .sorted(Map.Entry.comparingByKey())
                    .limit(32)
                    .forEach(entry -> {
                        java.util.ArrayList<NativeChatHostCommand.GamePlayer> members = new java.util.ArrayList<>();
                        for (PlayerBean member : entry.getValue()) {
                            // Across all teams at most 64 distinct players are listed. Once the
                            // limit is reached, each later team breaks at once and is dropped for
                            // having no members.
                            if (ids.size() >= 64) {
                                break;
                            }
                            // Members without a positive id or a non-blank username are skipped. A
                            // player id already listed in an earlier team is also skipped, so the
                            // first team wins.
                            if (member == null || member.getId() <= 0 || member.getUsername() == null
                                    || member.getUsername().isBlank() || !ids.add(member.getId())) {
                                continue;
                            }
                            // Ratings are clamped to -10,000..100,000, so 150,000 is sent as
                            // 100,000.
                            int rating = RatingUtil.getRoundedLeaderboardRating(member, game.getLeaderboard());
                            members.add(new NativeChatHostCommand.GamePlayer(member.getId(),
                                    bounded(member.getUsername(), 128),
                                    Math.max(-10_000, Math.min(100_000, rating))));
                        }
                        if (!members.isEmpty()) {
                            teams.add(new NativeChatHostCommand.GameTeam(entry.getKey(), List.copyOf(members)));
                        }
                    });
        }
        NativeChatHostCommand.PlayerGameInfo info = new NativeChatHostCommand.PlayerGameInfo(
                id, gameId, gameId == 0 ? "" : activity.mapName(), List.copyOf(teams));
        if (!info.equals(lastGameInfos.get(id)) && sender.test(info)) {
            lastGameInfos.put(id, info);
        }
    }

    // Detaches the listener from everything watch and publish attached it to, and removes the
    // player's preview and game entries. It leaves watched itself to the caller, which lets close
    // iterate watched while calling this.
    private void unwatch(Watch watch) {
        watch.user().colorProperty().removeListener(watch.listener());
        watch.user().boostyMemberProperty().removeListener(watch.listener());
        watch.user().balanceCouncilMemberProperty().removeListener(watch.listener());
        watch.user().youtubePromotionMemberProperty().removeListener(watch.listener());
        watch.user().staffBadgeProperty().removeListener(watch.listener());
        watch.user().mapImageProperty().removeListener(watch.listener());
        javafx.scene.image.Image preview = watchedPreviews.remove(watch.player().getId());
        if (preview != null) {
            preview.progressProperty().removeListener(watch.listener());
        }
        watch.user().setDisplayed(false);
        PlayerBean player = watch.player();
        player.socialStatusProperty().removeListener(watch.listener());
        player.statusProperty().removeListener(watch.listener());
        player.gameProperty().removeListener(watch.listener());
        player.countryProperty().removeListener(watch.listener());
        player.clanProperty().removeListener(watch.listener());
        watch.user().countryNameProperty().removeListener(watch.listener());
        GameBean game = watchedGames.remove(player.getId());
        if (game != null) {
            game.titleProperty().removeListener(watch.listener());
            game.mapFolderNameProperty().removeListener(watch.listener());
            game.teamsProperty().removeListener(watch.listener());
            game.teamByPlayerIdProperty().removeListener(watch.listener());
            game.leaderboardProperty().removeListener(watch.listener());
            game.statusProperty().removeListener(watch.listener());
        }
    }

    // The message-filter flag is sent on every call, without the duplicate check used for the
    // other commands.
    private void publishAll() {
        if (!current(lease)) {
            return;
        }
        watched.keySet().forEach(this::publish);
        sender.test(new NativeChatHostCommand.MessageFilters(hasMessageFilters()));
    }

    public boolean hasMessageFilters() {
        return players.hasMessageFilters(preferences.getPreferences().getChat().getHideFoeMessages());
    }

    // Closes only when the caller's lease is the active one, so a stale session ending doesn't
    // tear down a newer one.
    public void close(NativeChatSessionLease expected) {
        if (expected != null && lease == expected) {
            close();
        }
    }

    // Can run repeatedly, since registered guards the bus and listener removal.
    @Override
    public void close() {
        if (popup != null) {
            popup.hide();
            popup = null;
        }
        if (registered) {
            events.unregister(this);
            registered = false;
            preferences.getPreferences().getChat().hideFoeMessagesProperty().removeListener(hideFoeChanged);
            players.getNotesByPlayerId().removeListener(notesChanged);
        }
        // unwatch runs before the maps are cleared because it reads watchedPreviews and
        // watchedGames to find the objects to detach from.
        watched.values().forEach(this::unwatch);
        lastActivities.clear();
        watchedGames.clear();
        watchedPreviews.clear();
        lastPreviews.clear();
        lastGameInfos.clear();
        watched.clear();
        loading.clear();
        lastStyles.clear();
        lastDetails.clear();
        latestMenu = 0;
        lease = null;
        sender = null;
        owner = null;
    }

    // One watched player: the chat user, the player bean, and the single listener attached to all
    // of their properties.
    private record Watch(ChatChannelUser user, PlayerBean player,
                         javafx.beans.InvalidationListener listener) {}
}
