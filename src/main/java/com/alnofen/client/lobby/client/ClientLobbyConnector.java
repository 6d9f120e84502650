/*
 * Connects the server's client-lobby messages to the local ClientLobbyService and the game
 * launcher, and routes the service's outgoing commands back through the server accessor. Server
 * messages (lobby snapshots, chat, kicks, start failures, launch responses, game info) reach
 * handlers registered in afterPropertiesSet, most of which move their work onto the JavaFX thread
 * to update lobby state, notifications and event-bus events. A launch from an autohost lobby is
 * tracked as a pending launch (lobby, game, color, expiry, attempt counter) so the player can
 * retry or decline a return until the game is PLAYING or its window expires. Separate fields track
 * a server-side offer to resume a game, a join awaiting its first snapshot, and a lobby to rejoin
 * after a reconnect.
 */
package com.alnofen.client.lobby.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alnofen.client.chat.event.LocalMuteListChangedEvent;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.game.GameService;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.lobby.client.event.CloseClientLobbyEvent;
import com.alnofen.client.lobby.client.event.DeclinePendingGameEvent;
import com.alnofen.client.lobby.client.event.HidePendingGameReturnEvent;
import com.alnofen.client.lobby.client.event.LeaveClientLobbyEvent;
import com.alnofen.client.lobby.client.event.OpenClientLobbyEvent;
import com.alnofen.client.lobby.client.event.PendingGameRetryRequestedEvent;
import com.alnofen.client.lobby.client.event.RetryPendingGameEvent;
import com.alnofen.client.lobby.client.event.ShowPendingGameReturnEvent;
import com.alnofen.client.net.ConnectionState;
import com.alnofen.client.notification.Action;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.notification.PersistentNotification;
import com.alnofen.client.notification.Severity;
import com.alnofen.client.notification.TransientNotification;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.player.SocialStatus;
import com.alnofen.client.preferences.LastGamePrefs;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.remote.GapServerAccessor;
import com.alnofen.commons.lobby.ClientLobbyChat;
import com.alnofen.commons.lobby.ClientLobbyInfo;
import com.alnofen.commons.lobby.ClientLobbyKicked;
import com.alnofen.commons.lobby.ClientLobbyStartFailed;
import com.alnofen.commons.lobby.GameInfo;
import com.alnofen.commons.lobby.GameLaunchResponse;
import com.alnofen.commons.lobby.GameStatus;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.sun.jna.Platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.beans.value.ChangeListener;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * Bridges the server connection (GapServerAccessor) with the GAP Client Lobby
 * application logic (ClientLobbyService). Registers event listeners for the
 * client-lobby payloads and provides sendToServer() as the upstream channel.
 */
@Slf4j
@Component
public class ClientLobbyConnector implements InitializingBean {
    /**
     * Default retry window, in seconds, for a pending autohost launch; getLaunchExpiryEpochMillis
     * uses it when the GAFAutolobbyConnectTimeout game option is absent or not a number.
     */
    private static final long PENDING_LAUNCH_EXPIRY_SECONDS = 155;

    /**
     * Server-resume offer state: the notification on screen, the game it offers, whether a resume
     * request is waiting for its launch, and the last game a "defeated" warning was shown for, so
     * that warning appears once per game. All four are reset when the connection drops.
     */
    private PersistentNotification serverReturnNotification;
    private int serverReturnGameId;
    private boolean serverReturnRequested;
    private int serverReturnDeniedGameId;

    private final GapServerAccessor gapServerAccessor;
    private final PlayerService playerService;
    private final GameService gameService;
    private final EventBus eventBus;
    private final PreferencesService preferencesService;
    private final I18n i18n;
    private final NotificationService notificationService;
    private final PendingGameReturnState pendingGameReturnState;
    /**
     * Built in the constructor with sendToServer as its outgoing channel, so every command the
     * service issues passes through the switch in sendToServer.
     */
    private final ClientLobbyService service;
    /**
     * Guards maybeApplyLastChoices so preferences are applied once per joined lobby; reset on
     * leave, kick, disconnect and lobby switch.
     */
    private boolean lastChoicesApplied = false;
    /**
     * Lobby id awaiting its first snapshot after a join, 0 for none. onLobbyInfo clears it,
     * scheduleJoinTimeout abandons the join if it is still set after 10 seconds, and getUiLobbyId
     * prefers it while positive.
     */
    private volatile int pendingJoinId = 0;
    /**
     * Lobby to rejoin once the connection is back. Set on a CONNECTED to DISCONNECTED change while
     * in a lobby, consumed by maybeRejoinAfterReconnect, and cleared on kick or leave so a closed
     * lobby is not rejoined.
     */
    private volatile int reconnectLobbyId = 0;
    /**
     * Lobby and game of an autohost launch that has not reached PLAYING; 0 means none. While
     * pendingLaunchGameId is non-zero, sendToServer and joinAutohost refuse to create or join
     * lobbies.
     */
    private volatile int pendingLaunchLobbyId = 0;
    private volatile int pendingLaunchGameId = 0;
    /**
     * Raised by each launch response and by clearPendingLaunch. Async callbacks capture it and act
     * only if it is unchanged, e.g. a launch takes it to 3, clearPendingLaunch raises it to 4, and
     * a completion handler holding 3 then does nothing.
     */
    private volatile long launchAttempt = 0;
    /**
     * Color used for the first launch and every retry of the pending game: the local slot's color
     * when above 0, otherwise the color in the launch payload.
     */
    private volatile Integer pendingLaunchColor;
    /**
     * True when the latest accepted snapshot had no host; onGameLaunch uses it to pick the instant
     * path or the pending-launch path.
     */
    private volatile boolean currentLobbyIsAutohost;
    private volatile boolean pendingLaunchIsAutohost;
    /**
     * Wall-clock deadline of the pending launch's retry window; the expiry timer also compares it
     * to tell whether a later response has moved the window.
     */
    private volatile long pendingLaunchExpiresAtEpochMillis;
    /**
     * Set once a retry is sent or a return was declined, so no second retry goes out and the
     * return prompt is not re-shown; cleared by each launch response and by clearPendingLaunch.
     */
    private volatile boolean pendingRetryRequested;

    /** Tracks the slot whose color/faction we auto-populated from preferences,
     *  so we can remove the correct listeners on cleanup. */
    private LobbySlot lastChoicesSlot;
    /** Listener added to slot.colorProperty() for saving preferences. */
    private ChangeListener<? super Number> selfColorListener;
    /** Listener added to slot.factionProperty() for saving preferences. */
    private ChangeListener<? super Number> selfFactionListener;

    /**
     * The service is created here with method references back into this object, and its full
     * listener posts directly to the event bus.
     */
    public ClientLobbyConnector(GapServerAccessor gapServerAccessor,
                                PlayerService playerService,
                                GameService gameService,
                                EventBus eventBus,
                                PreferencesService preferencesService,
                                I18n i18n,
                                NotificationService notificationService,
                                PendingGameReturnState pendingGameReturnState) {
        this.gapServerAccessor = gapServerAccessor;
        this.playerService = playerService;
        this.gameService = gameService;
        this.eventBus = eventBus;
        this.preferencesService = preferencesService;
        this.i18n = i18n;
        this.notificationService = notificationService;
        this.pendingGameReturnState = pendingGameReturnState;
        this.service = new ClientLobbyService(this::sendToServer, this::isChatSenderBlocked);
        this.service.setFullListener(eventBus::post);
    }

    @Override
    public void afterPropertiesSet() {
        eventBus.register(this);
        gapServerAccessor.addEventListener(ClientLobbyInfo.class, this::onLobbyInfo);
        gapServerAccessor.addEventListener(ClientLobbyChat.class, this::onChat);
        gapServerAccessor.addEventListener(ClientLobbyKicked.class, this::onKicked);
        gapServerAccessor.addEventListener(ClientLobbyStartFailed.class, this::onStartFailed);
        gapServerAccessor.addEventListener(GameLaunchResponse.class, this::onGameLaunch);
        gapServerAccessor.addEventListener(GameInfo.class, this::onGameInfo);

        // Only a CONNECTED to DISCONNECTED change counts as a lost connection; any change to
        // CONNECTED runs the rejoin check, which does nothing unless a lobby was recorded.
        gapServerAccessor.connectionStateProperty().addListener((obs, oldState, newState) -> {
            if (oldState == ConnectionState.CONNECTED && newState == ConnectionState.DISCONNECTED) {
                // The offer fields are reset on the JavaFX thread, the same thread on which
                // onServerReturn and the notification action read and write them.
                JavaFxUtil.runLater(() -> {
                    if (serverReturnNotification != null) {
                        notificationService.removeNotification(serverReturnNotification);
                    }
                    serverReturnNotification = null;
                    serverReturnGameId = 0;
                    serverReturnRequested = false;
                    serverReturnDeniedGameId = 0;
                });
                // The lobby id is read on the listener's thread before the lobby state is cleared
                // anywhere, so the rejoin target is kept.
                final int lobbyId = service.getCurrentLobbyId();
                if (lobbyId != 0) {
                    reconnectLobbyId = lobbyId;
                    log.info("[CLIENT-LOBBY] connection lost while in lobby {} — will rejoin on reconnect", lobbyId);
                }
                // Listeners come off the old slot and the flag is reset, so the first snapshot
                // after the rejoin applies the stored preferences again.
                removeLastChoicesListeners();
                lastChoicesApplied = false;
            } else if (newState == ConnectionState.CONNECTED) {
                maybeRejoinAfterReconnect();
            }
        });
    }

    /**
     * After a reconnect, re-join the lobby the player was in to restore slot/color/faction.
     * Mirrors joinAutohost: sets pendingJoinId so onLobbyInfo treats the snapshot as a join confirmation.
     */
    private void maybeRejoinAfterReconnect() {
        // Reading then zeroing the field makes the rejoin run once per recorded loss; later
        // CONNECTED events find 0 and return.
        final int lobbyId = reconnectLobbyId;
        if (lobbyId == 0) return;
        reconnectLobbyId = 0;
        log.info("[CLIENT-LOBBY] reconnected — rejoining lobby {} to restore slot", lobbyId);
        // Set before the request so the answering snapshot counts as the join confirmation, and
        // the 10-second timeout can notice when no answer arrives.
        pendingJoinId = lobbyId;
        service.joinLobby(lobbyId);
        scheduleJoinTimeout(lobbyId);
    }

    /**
     * Applies a lobby snapshot. A snapshot for the lobby whose launch is pending is dropped, so it
     * cannot rebuild the lobby state that onGameLaunch cleared when the launch began.
     */
    private void onLobbyInfo(ClientLobbyInfo info) {
        if (info.getId() == pendingLaunchLobbyId) {
            log.debug("[CLIENT-LOBBY] ignoring lobby={} snapshot while FA launch is in progress", info.getId());
            return;
        }
        // Written on the receiving thread, not inside runLater, so a launch response handled right
        // after this snapshot already sees the autohost flag.
        currentLobbyIsAutohost = info.getHost() == null;
        final var currentPlayer = playerService.getCurrentPlayer();
        JavaFxUtil.runLater(() -> {
            pendingGameReturnState.setClientLobbyActive(true);
            if (currentPlayer != null)
                service.setCurrentPlayerId(currentPlayer.getId());
            // Computed before applyLobbyInfo because it compares with the previous state:
            // preparation runs when a server-simulation lobby is newly entered or the current
            // lobby turns server simulation on. A second snapshot for lobby 7 with simulation on,
            // while state already has lobby 7 with simulation on, gives false, so preparation is
            // not repeated.
            final boolean prepareServerEngine = info.getServerSimulation() && (
                    service.getCurrentLobbyId() != info.getId()
                            || !service.getState().isServerSimulation());
            service.applyLobbyInfo(info);
            // Preparation runs only on Windows; a failure becomes an error notification, and
            // returning null from exceptionally consumes the error.
            if (prepareServerEngine && Platform.isWindows()) {
                gameService.prepareForServerSimulation()
                        .exceptionally(error -> {
                            notificationService.addImmediateErrorNotification(error, "gapEngine.update.failed");
                            return null;
                        });
            }
            // Any accepted snapshot clears the pending join, which also disarms the join timeout
            // for that lobby.
            pendingJoinId = 0;
            // Runs after applyLobbyInfo so the local player's slot can be found in the new state.
            maybeApplyLastChoices(currentPlayer);
            log.info("[CLIENT-LOBBY] state updated: lobby={} map={} members={} localRole={}",
                    info.getId(), info.getMap(), info.getMembers().size(), service.getState().getLocalRole());
        });
    }

    /**
     * Chat doubles as a control channel: a sender starting with a NUL character is a marker
     * checked before any mute filtering. Recovery messages are dropped, while server-resume,
     * autohost and vote messages carry JSON in the text and go to their own handlers on the JavaFX
     * thread.
     */
    private void onChat(ClientLobbyChat chat) {
        if ("\0open_lobby_recovery".equals(chat.getSender())) return;
        if ("\0server_resume".equals(chat.getSender())) {
            JavaFxUtil.runLater(() -> onServerReturn(chat));
            return;
        }
        if ("\0autohost".equals(chat.getSender())) {
            JavaFxUtil.runLater(() -> onLaunchControl(chat));
            return;
        }
        if ("\0vote".equals(chat.getSender())) {
            JavaFxUtil.runLater(() -> onVoteControl(chat));
            return;
        }

        JavaFxUtil.runLater(() -> {
            // Blocking is checked when the message is shown, using the same rule
            // onLocalMuteListChanged uses to purge messages already on screen.
            if (isChatSenderBlocked(chat.getSender())) {
                log.debug("[CLIENT-LOBBY] suppressed chat from locally muted player {}", chat.getSender());
                return;
            }
            final String text = chat.getText();
            // A text of "!ping", in any case and ignoring surrounding spaces, plays the
            // player-joined sound and is still shown as normal chat.
            if (text != null && "!ping".equalsIgnoreCase(text.trim()))
                LobbySounds.playPlayerJoined();
            service.applyChat(chat);
            log.info("[CLIENT-LOBBY] chat from {}: {}", chat.getSender(), chat.getText());
        });
    }

    /**
     * Handles the server's offer to resume a game in progress. Messages with a non-zero lobby id,
     * or a game_id missing or not positive (asInt gives 0 when missing), are ignored. An inactive
     * message may warn that the player was defeated and withdraws the matching offer; an active
     * one replaces any offer for another game with a persistent notification keyed
     * "server-return:" plus the game id.
     */
    private void onServerReturn(ClientLobbyChat chat) {
        try {
            final JsonNode message = new ObjectMapper().readTree(chat.getText());
            final int gameId = message.path("game_id").asInt();
            if (gameId <= 0 || chat.getLobbyId() != 0) return;
            if (!message.path("active").asBoolean()) {
                if ("defeated".equals(message.path("reason").asText())
                        && serverReturnDeniedGameId != gameId) {
                    serverReturnDeniedGameId = gameId;
                    notificationService.addImmediateWarnNotification("game.serverReturn.defeated");
                }
                // Only an offer for this same game is withdrawn; an offer for a different game
                // stays.
                if (gameId == serverReturnGameId) {
                    if (serverReturnNotification != null) {
                        notificationService.removeNotification(serverReturnNotification);
                    }
                    serverReturnNotification = null;
                    serverReturnGameId = 0;
                    serverReturnRequested = false;
                }
                return;
            }
            // A repeat for the game already on screen keeps the existing notification instead of
            // re-adding it.
            if (gameId == serverReturnGameId && serverReturnNotification != null) return;
            if (serverReturnNotification != null) {
                notificationService.removeNotification(serverReturnNotification);
            }
            serverReturnGameId = gameId;
            serverReturnRequested = false;
            serverReturnNotification = new PersistentNotification(
                    i18n.get("game.serverReturn.available", gameId),
                    Severity.INFO,
                    List.of(new Action(i18n.get("game.serverReturn.action"), Action.Type.OK_STAY, event -> {
                        // The action is bound to the game id captured here; once the offer has
                        // moved to another game, clicking the old action does nothing.
                        if (gameId != serverReturnGameId) return;
                        if (gameService.isGameRunning()) {
                            notificationService.addImmediateWarnNotification("game.gameRunning");
                            return;
                        }
                        // Resuming is refused while the player is in a client lobby; they have to
                        // leave it first.
                        if (service.getCurrentLobbyId() != 0) {
                            notificationService.addImmediateWarnNotification(
                                    "lobby.notification.leaveBeforeRegularGame");
                            return;
                        }
                        // Blocks repeat clicks until onGameLaunch takes the matching launch or the
                        // 10-second timer below allows another try.
                        if (serverReturnRequested) return;
                        serverReturnRequested = true;
                        gapServerAccessor.setClientLobbyOption("resume_server_game", gameId);
                        // If the same offer is still current and no game is running 10 seconds
                        // after the request, the flag is cleared so the player can click again.
                        CompletableFuture.delayedExecutor(10, TimeUnit.SECONDS).execute(() ->
                                JavaFxUtil.runLater(() -> {
                                    if (serverReturnGameId == gameId
                                            && !gameService.isGameRunning()) {
                                        serverReturnRequested = false;
                                    }
                                }));
                    })),
                    "server-return:" + gameId);
            notificationService.addNotification(serverReturnNotification);
        } catch (JsonProcessingException error) {
            // The payload is not logged, and the existing offer state is left as it was.
            log.warn("Malformed server match return offer");
        }
    }

    /**
     * Applies vote-kick state for the current lobby or the lobby being joined; messages for other
     * lobbies are ignored. A missing "active" counts as false and clears any shown vote.
     */
    private void onVoteControl(ClientLobbyChat chat) {
        if (chat.getLobbyId() != service.getCurrentLobbyId()
                && chat.getLobbyId() != pendingJoinId) return;
        try {
            final JsonNode node = new ObjectMapper().readTree(chat.getText());
            if (!node.path("active").asBoolean(false)) {
                service.getState().setVoteKick(null);
                return;
            }
            final int targetId = node.path("target_id").asInt(-1);
            final int required = node.path("required").asInt(0);
            // A target or required count that is missing or not positive leaves the current vote
            // state unchanged.
            if (targetId <= 0 || required <= 0) return;
            final Set<Integer> votedIds = new HashSet<>();
            node.path("voted_ids").forEach(id -> votedIds.add(id.asInt()));
            final long remainingMillis = node.path("remaining_ms").asLong(-1);
            // The deadline is kept in System.nanoTime units; a missing or negative remaining_ms
            // gives 0, and the time left is capped at one hour. Example: remaining_ms 30000 gives
            // now plus 30,000,000,000 ns.
            final long deadline = remainingMillis < 0 ? 0
                    : System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.min(remainingMillis, 3_600_000));
            service.getState().setVoteKick(new LobbyState.VoteKick(
                    targetId,
                    node.path("target_login").asText(""),
                    node.path("initiator_login").asText(""),
                    node.path("yes_count").asInt(0),
                    node.path("no_count").asInt(0),
                    required, votedIds,
                    node.path("vote_id").asText(targetId + ":" + node.path("initiator_login").asText("")),
                    deadline));
        } catch (JsonProcessingException error) {
            log.warn("Malformed client lobby vote state for lobby {}", chat.getLobbyId(), error);
        }
    }

    /**
     * A sender is blocked when muted locally or when known as a player with FOE status; an unknown
     * name is blocked only if muted.
     */
    private boolean isChatSenderBlocked(String sender) {
        return playerService.isMutedLocally(sender)
                || playerService.getPlayerByNameIfKnown(sender)
                .map(player -> player.getSocialStatus() == SocialStatus.FOE)
                .orElse(false);
    }

    @Subscribe
    public void onLocalMuteListChanged(LocalMuteListChangedEvent event) {
        JavaFxUtil.runLater(() -> service.getState().getChatMessages()
                .removeIf(message -> isChatSenderBlocked(message.sender())));
    }

    /**
     * Autohost control for the pending launch only: game id, lobby id and the autohost flag must
     * all match. A failed flag cancels the launch, clears the pending state and shows the
     * start-failed notice. A declined_spot from 1 to 16 writes a marker file for the game, hides
     * the return prompt, blocks further retries, and cancels the launch once the remaining window
     * (at most 5 seconds) has passed.
     */
    private void onLaunchControl(ClientLobbyChat chat) {
        try {
            final JsonNode node = new ObjectMapper().readTree(chat.getText());
            final int gameId = node.path("game_id").asInt();
            if (gameId != pendingLaunchGameId || chat.getLobbyId() != pendingLaunchLobbyId
                    || !pendingLaunchIsAutohost) return;
            if (node.path("failed").asBoolean(false)) {
                gameService.cancelFailedClientLobbyLaunch();
                clearPendingLaunch();
                notificationService.addNotification(new TransientNotification(
                        i18n.get("lobby.notification.startFailed.title"),
                        i18n.get("lobby.notification.startFailed.text")));
                return;
            }
            final int spot = node.path("declined_spot").asInt();
            if (spot < 1 || spot > 16) return;

            // The wait is clamped to 0..5000 ms: two minutes left gives 5000, an expired window
            // gives 0 so the cancel runs at once.
            final long remaining = Math.max(0L,
                    Math.min(5000L,
                            pendingLaunchExpiresAtEpochMillis - System.currentTimeMillis()));
            // The marker lives in an autolobby folder beside the game preferences file, named
            // after the game, e.g. autolobby/812-declined-state.lua for game 812.
            final Path marker = preferencesService.getPreferences()
                    .getForgedAlliance().getPreferencesFile().getParent()
                    .resolve("autolobby").resolve(gameId + "-declined-state.lua");
            // The write runs on the common pool; a failure is only logged, and the cancel below
            // still follows.
            CompletableFuture.runAsync(() -> {
                try {
                    Files.createDirectories(marker.getParent());
                    Files.writeString(marker, "declinedSpot = " + spot);
                } catch (IOException exception) {
                    log.warn("Unable to notify FA of declined return", exception);
                }
            });
            resolveReturnDecisionUi();
            pendingRetryRequested = true;
            CompletableFuture.delayedExecutor(remaining, TimeUnit.MILLISECONDS).execute(() ->
                    JavaFxUtil.runLater(() -> {
                        // Cancels only if this game is still the pending one; a newer launch or an
                        // earlier clear turns this into a no-op.
                        if (pendingLaunchGameId == gameId) {
                            gameService.cancelFailedClientLobbyLaunch();
                            clearPendingLaunch();
                        }
                    }));
        } catch (IOException | RuntimeException error) {
            log.warn("Invalid autohost launch control", error);
        }
    }

    /**
     * The server closed the lobby for this player. Join and rejoin tracking are cleared at once on
     * the receiving thread, so neither the join timeout nor a reconnect reopens it; clearing the
     * state, closing the view and a reason-specific notification follow on the JavaFX thread.
     */
    private void onKicked(ClientLobbyKicked kicked) {
        pendingJoinId = 0;
        reconnectLobbyId = 0;
        removeLastChoicesListeners();
        JavaFxUtil.runLater(() -> {
            log.info("[CLIENT-LOBBY] lobby closed lobby={} reason={}", kicked.getLobbyId(), kicked.getReason());
            pendingGameReturnState.setClientLobbyActive(false);
            service.clearState();
            eventBus.post(new CloseClientLobbyEvent());
            if ("game_launched".equals(kicked.getReason())) {
                notificationService.addNotification(new TransientNotification(
                        i18n.get("lobby.notification.gameStarted.title"),
                        i18n.get("lobby.notification.gameStarted.text")));
            } else if ("votekicked".equals(kicked.getReason())) {
                notificationService.addNotification(new TransientNotification(
                        i18n.get("lobby.notification.removed.title"),
                        i18n.get("lobby.voteKick.fiveMinuteBan")));
            } else if ("autohost_disabled".equals(kicked.getReason())) {
                notificationService.addNotification(new TransientNotification(
                        i18n.get("lobby.notification.disabled.title"),
                        i18n.get("lobby.notification.disabled.text")));
            } else if ("lobby_full".equals(kicked.getReason())) {
                notificationService.addNotification(new TransientNotification(
                        i18n.get("lobby.notification.full.title"),
                        i18n.get("lobby.notification.full.kicked")));
            } else if ("banned".equals(kicked.getReason())) {
                String banReason = kicked.getBanReason();
                // A missing or blank ban reason is replaced by a localized "unspecified" text.
                if (banReason == null || banReason.isBlank()) {
                    banReason = i18n.get("lobby.ban.reason.unspecified");
                }
                notificationService.addNotification(new TransientNotification(
                        i18n.get("lobby.notification.banned.title"),
                        i18n.get("lobby.notification.banned.text", banReason)));
            } else {
                // Any other reason shows the generic removal text with the raw reason, which reads
                // "null" when the server sent none.
                notificationService.addNotification(new TransientNotification(
                        i18n.get("lobby.notification.removed.title"),
                        i18n.get("lobby.notification.removed.text", String.valueOf(kicked.getReason()))));
            }
        });
        lastChoicesApplied = false;
    }

    /**
     * Counts only for the pending launch's lobby or the current lobby. For the pending launch the
     * game is cancelled and the pending state cleared, and the lobby view is not reopened since
     * its state was cleared at launch; for the current lobby the view is reopened. Both cases show
     * the start-failed notice.
     */
    private void onStartFailed(ClientLobbyStartFailed failed) {
        log.warn("[CLIENT-LOBBY] game start failed for lobby={}", failed.getLobbyId());
        final boolean launchedGameFailed = pendingLaunchLobbyId == failed.getLobbyId();
        if (!launchedGameFailed && service.getCurrentLobbyId() != failed.getLobbyId()) return;
        if (launchedGameFailed) {
            gameService.cancelFailedClientLobbyLaunch();
            clearPendingLaunch();
        }
        JavaFxUtil.runLater(() -> {
            if (!launchedGameFailed)
                eventBus.post(new OpenClientLobbyEvent());
            notificationService.addNotification(new TransientNotification(
                    i18n.get("lobby.notification.startFailed.title"),
                    i18n.get("lobby.notification.startFailed.text")));
        });
    }

    /**
     * Handles launch responses in a fixed order: a requested server resume first, then retries of
     * the pending game, then launches for the current lobby, split into regular and autohost
     * paths. A non-retry response with no current lobby is ignored.
     */
    private void onGameLaunch(GameLaunchResponse gameLaunch) {
        // Only a resume this client requested, for the offered game and carrying a server session,
        // takes this path; it launches with the payload color and an expiry of 0.
        if (serverReturnRequested && gameLaunch.getUid() == serverReturnGameId && gameLaunch.getServerSession() != null) {
            serverReturnRequested = false;
            if (serverReturnNotification != null) {
                notificationService.removeNotification(serverReturnNotification);
            }
            serverReturnNotification = null;
            gameService.startGameFromClientLobby(gameLaunch, gameLaunch.getColor(), 0);
            return;
        }
        final int currentLobbyId = service.getCurrentLobbyId();
        // A response for the pending game while a pending lobby is set is a retry; it is accepted
        // even though the lobby state, and so currentLobbyId, was cleared at the first launch.
        final boolean retry = pendingLaunchGameId == gameLaunch.getUid() && pendingLaunchLobbyId != 0;
        if (currentLobbyId == 0 && !retry) return;
        // While in an autohost lobby, only launches carrying the auto-lobby timeout option
        // belong to this lobby; any other launch must not tear it down.
        if (!retry && currentLobbyIsAutohost && !isAutohostLaunch(gameLaunch)) {
            log.warn("[CLIENT-LOBBY] ignoring non-autohost game_launch uid={} while in autohost lobby={}",
                    gameLaunch.getUid(), currentLobbyId);
            return;
        }
        // Regular (non-autohost) lobbies use the instant-launch path: hand the
        // payload to GameService and tear down the local lobby.
        // Autohost launches keep the retry/pending-launch tracking below.
        if (!retry && !currentLobbyIsAutohost) {
            // The local slot's color wins when it is above 0; otherwise the payload color is used.
            final LobbySlot self = service.getState().findSlotByOwner(service.getCurrentPlayerId());
            final Integer color = (self != null && self.getColor() > 0) ? self.getColor()
                    : gameLaunch.getColor();
            log.info("[CLIENT-LOBBY] received regular game_launch uid={} type={} — launching FA",
                    gameLaunch.getUid(), gameLaunch.getGameType());
            gameService.startGameFromClientLobby(gameLaunch, color, 0);
            JavaFxUtil.runLater(() -> {
                pendingGameReturnState.setClientLobbyActive(false);
                service.clearState();
                eventBus.post(new CloseClientLobbyEvent());
            });
            return;
        }
        // Autohost path: remember the pending launch so the player can return to it
        // if FA exits before the game is playing.
        final int lobbyId = retry ? pendingLaunchLobbyId : currentLobbyId;
        if (!retry) {
            pendingLaunchLobbyId = lobbyId;
            pendingLaunchGameId = gameLaunch.getUid();
            pendingLaunchIsAutohost = true;
            final LobbySlot self = service.getState().findSlotByOwner(service.getCurrentPlayerId());
            pendingLaunchColor = (self != null && self.getColor() > 0) ? self.getColor()
                    : gameLaunch.getColor();
        }
        // Each response, first or retry, restarts the window from now and arms its own expiry
        // timer; older timers see a different deadline and do nothing.
        pendingLaunchExpiresAtEpochMillis = getLaunchExpiryEpochMillis(gameLaunch);
        schedulePendingLaunchExpiry(lobbyId, gameLaunch.getUid(), pendingLaunchExpiresAtEpochMillis);
        pendingRetryRequested = false;
        resolveReturnDecisionUi();
        // The attempt captured here lets the completion handler tell whether a newer response or a
        // clear happened while the game was running.
        final long attempt = ++launchAttempt;
        log.info("[CLIENT-LOBBY] received {}game_launch uid={} type={} — launching FA",
                retry ? "retry " : "", gameLaunch.getUid(), gameLaunch.getGameType());
        if (!retry) {
            JavaFxUtil.runLater(() -> {
                pendingGameReturnState.setClientLobbyActive(false);
                service.clearState();
                eventBus.post(new CloseClientLobbyEvent());
            });
        }
        gameService.startGameFromClientLobby(
                gameLaunch,
                pendingLaunchColor,
                pendingLaunchExpiresAtEpochMillis,
                retry)
                .whenComplete((ignored, error) -> {
                    if (error != null) {
                        log.warn("[CLIENT-LOBBY] FA launch/session ended with an error for lobby={}",
                                lobbyId, error);
                    }
                    // With a server session the pending state is just cleared when the game ends,
                    // if no newer attempt exists; without one the player is offered a return to
                    // the game.
                    if (gameLaunch.getServerSession() != null) {
                        JavaFxUtil.runLater(() -> {
                            if (launchAttempt == attempt) clearPendingLaunch();
                        });
                    } else {
                        offerReturnToPendingGame(lobbyId, gameLaunch.getUid(), attempt);
                    }
                });
    }

    /**
     * Clears the pending launch once its game is reported PLAYING; the id is checked again on the
     * JavaFX thread since a newer launch or clear may have happened in between.
     */
    private void onGameInfo(GameInfo info) {
        if (info.getUid() == null || info.getUid() != pendingLaunchGameId) return;
        if (info.getState() == GameStatus.PLAYING) {
            JavaFxUtil.runLater(() -> {
                if (info.getUid() == pendingLaunchGameId) {
                    log.info("[CLIENT-LOBBY] pending game {} is now {}", info.getUid(), info.getState());
                    clearPendingLaunch();
                }
            });
        }
    }

    /**
     * Offered only when Forged Alliance returned for a launch without a server session.
     * The decision gate keeps a second offer from being shown while one is open.
     */
    private void offerReturnToPendingGame(int lobbyId, int gameId, long attempt) {
        JavaFxUtil.runLater(() -> {
            // All four checks must still match the launch that produced this callback; any
            // mismatch means it was replaced or cleared.
            if (launchAttempt != attempt || pendingLaunchLobbyId != lobbyId
                    || pendingLaunchGameId != gameId || !pendingLaunchIsAutohost) {
                log.info("[CLIENT-LOBBY] return offer skipped for game={} attempt={} "
                                + "(currentAttempt={}, pendingLobby={}, pendingGame={}, autohost={})",
                        gameId, attempt, launchAttempt, pendingLaunchLobbyId,
                        pendingLaunchGameId, pendingLaunchIsAutohost);
                return;
            }
            // With a decision already open, no second offer is shown.
            if (pendingGameReturnState.isDecisionRequired()) return;
            // An expired window clears the launch instead of offering a return that can no longer
            // be used.
            if (System.currentTimeMillis() >= pendingLaunchExpiresAtEpochMillis) {
                log.info("[CLIENT-LOBBY] retry window already expired for pending game {}", gameId);
                clearPendingLaunch();
                return;
            }
            pendingGameReturnState.requireDecision();
            eventBus.post(new ShowPendingGameReturnEvent(gameId, pendingLaunchExpiresAtEpochMillis));
            log.info("[CLIENT-LOBBY] return offer shown for pending game={}", gameId);
        });
    }

    @Subscribe
    public void onRetryPendingGame(RetryPendingGameEvent event) {
        final int gameId = pendingLaunchGameId;
        log.info("[CLIENT-LOBBY] return action: game={} decisionRequired={} requestPending={}",
                gameId, pendingGameReturnState.isDecisionRequired(), pendingRetryRequested);
        if (!pendingGameReturnState.isDecisionRequired() || gameId == 0 || pendingRetryRequested) return;
        pendingRetryRequested = true;
        eventBus.post(new PendingGameRetryRequestedEvent());
        log.info("[CLIENT-LOBBY] requesting another game_launch for pending game {}", gameId);
        gapServerAccessor.retryClientLobbyGame(gameId);
    }

    @Subscribe
    public void onDeclinePendingGame(DeclinePendingGameEvent event) {
        if (!pendingGameReturnState.isDecisionRequired()) return;
        log.info("[CLIENT-LOBBY] user declined return to pending game {}", pendingLaunchGameId);
        gapServerAccessor.setClientLobbyOption("decline_game_launch", pendingLaunchGameId);
        clearPendingLaunch();
    }

    /**
     * Resets every pending-launch field and raises launchAttempt, which disarms each callback
     * holding the old attempt. With pendingLaunchGameId back at 0, creating and joining lobbies is
     * allowed again.
     */
    private void clearPendingLaunch() {
        pendingLaunchLobbyId = 0;
        pendingLaunchGameId = 0;
        pendingLaunchColor = null;
        pendingLaunchIsAutohost = false;
        pendingLaunchExpiresAtEpochMillis = 0;
        pendingRetryRequested = false;
        launchAttempt++;
        // Hide any return prompt that is still visible.
        resolveReturnDecisionUi();
    }

    /**
     * Deadline is now plus the timeout. The option is clamped to at least 1 second, so "0" or "-5"
     * give 1 s and "60" gives 60 s; a non-number is logged and leaves the 155-second default, as
     * does a missing options map.
     */
    private long getLaunchExpiryEpochMillis(GameLaunchResponse gameLaunch) {
        long timeoutSeconds = PENDING_LAUNCH_EXPIRY_SECONDS;
        final Map<String, String> options = gameLaunch.getGameOptions();
        if (options != null) {
            try {
                timeoutSeconds = Math.max(1, Long.parseLong(options.getOrDefault(
                        "GAFAutolobbyConnectTimeout",
                        String.valueOf(timeoutSeconds))));
            } catch (NumberFormatException exception) {
                log.warn("[CLIENT-LOBBY] invalid auto-lobby timeout '{}'",
                        options.get("GAFAutolobbyConnectTimeout"));
            }
        }
        return System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(timeoutSeconds);
    }

    /**
     * Recognises an autohost launch only by the presence of that option key, whatever its value.
     */
    private boolean isAutohostLaunch(GameLaunchResponse gameLaunch) {
        final Map<String, String> options = gameLaunch.getGameOptions();
        return options != null
                && options.containsKey("GAFAutolobbyConnectTimeout");
    }

    private void schedulePendingLaunchExpiry(int lobbyId, int gameId, long expiresAtEpochMillis) {
        // The delay is at least 1 ms even when the deadline has passed. The timer clears only if
        // lobby, game and deadline all still match, so a retry that moved the deadline leaves this
        // timer inert.
        final long delayMillis = Math.max(1, expiresAtEpochMillis - System.currentTimeMillis());
        CompletableFuture.delayedExecutor(delayMillis, TimeUnit.MILLISECONDS).execute(() ->
                JavaFxUtil.runLater(() -> {
                    if (pendingLaunchLobbyId == lobbyId && pendingLaunchGameId == gameId
                            && pendingLaunchExpiresAtEpochMillis == expiresAtEpochMillis) {
                        log.info("[CLIENT-LOBBY] local retry window expired for pending game {}", gameId);
                        clearPendingLaunch();
                    }
                }));
    }

    /**
     * Closes the open decision and asks the UI to hide the prompt; safe to call when no prompt is
     * shown, and called that way by several paths.
     */
    private void resolveReturnDecisionUi() {
        pendingGameReturnState.resolveDecision();
        eventBus.post(new HidePendingGameReturnEvent());
    }

    @Subscribe
    public void onLeaveRequest(LeaveClientLobbyEvent event) {
        pendingJoinId = 0;
        reconnectLobbyId = 0;
        clearPendingLaunch();
        removeLastChoicesListeners();
        pendingGameReturnState.setClientLobbyActive(false);
        if (service.getCurrentLobbyId() != 0) {
            service.leaveLobby();
            JavaFxUtil.runLater(service::clearState);
        }
        lastChoicesApplied = false;
    }

    /**
     * Outgoing channel of ClientLobbyService: each command name maps to one accessor call, reading
     * its expected keys from args. Create and join are suppressed while a launch is pending and
     * may re-show the return prompt instead. Numeric args are read through Number, so Integer and
     * Long both work; unknown commands are logged and dropped.
     */
    private void sendToServer(String command, Map<String, Object> args) {
        switch (command) {
            case "create_client_lobby":
                if (pendingLaunchGameId != 0) {
                    showPendingReturnMustBeResolvedNotification();
                    break;
                }
                gapServerAccessor.createClientLobby();
                break;
            case "join_client_lobby":
                if (pendingLaunchGameId != 0) {
                    showPendingReturnMustBeResolvedNotification();
                    break;
                }
                final int lobbyId = ((Number) args.get("lobby_id")).intValue();
                // The join request also carries whether this client runs on Windows.
                gapServerAccessor.joinClientLobby(lobbyId, Platform.isWindows());
                break;
            case "leave_client_lobby":
                gapServerAccessor.leaveClientLobby();
                break;
            case "set_client_lobby_option":
                gapServerAccessor.setClientLobbyOption(String.valueOf(args.get("key")), args.get("value"));
                break;
            case "client_lobby_chat":
                gapServerAccessor.sendClientLobbyChat(String.valueOf(args.get("text")));
                break;
            case "client_lobby_kick":
                gapServerAccessor.kickClientLobby(((Number) args.get("target_id")).intValue());
                break;
            case "client_lobby_ban":
                gapServerAccessor.banClientLobby(((Number) args.get("target_id")).intValue(),
                        String.valueOf(args.get("reason")));
                break;
            case "client_lobby_unban":
                gapServerAccessor.unbanClientLobby(((Number) args.get("target_id")).intValue());
                break;
            case "client_lobby_move":
                gapServerAccessor.moveClientLobby(((Number) args.get("target_id")).intValue(),
                        ((Number) args.get("team")).intValue());
                break;
            case "client_lobby_start":
                gapServerAccessor.startClientLobby();
                break;
            default:
                log.warn("Unknown client lobby command '{}' — ignoring", command);
        }
    }

    public ClientLobbyService getService() {
        return service;
    }

    /** {@code true} while the current lobby has no player host (autohost lobby). */
    public boolean isCurrentLobbyAutohost() {
        return currentLobbyIsAutohost;
    }

    public void joinAutohost(int lobbyId) {
        // Joins without setting a lobby title.
        joinAutohost(lobbyId, null);
    }

    /**
     * Refused while a launch is pending. Asking for the lobby already shown only updates the title
     * and opens the view. Switching leaves and clears the old lobby first, then records the
     * pending join, sends it, opens the view and arms the 10-second join timeout.
     */
    public void joinAutohost(int lobbyId, String lobbyTitle) {
        if (pendingLaunchGameId != 0) {
            showPendingReturnMustBeResolvedNotification();
            return;
        }
        // pendingLaunchGameId is 0 here, so this only resets leftover fields, raises the attempt
        // counter and hides any prompt.
        clearPendingLaunch();
        final int current = service.getCurrentLobbyId();
        if (current == lobbyId) {
            if (lobbyTitle != null && !lobbyTitle.isBlank())
                service.getState().setLobbyTitle(lobbyTitle);
            eventBus.post(new OpenClientLobbyEvent());
            return;
        }
        if (current != 0) {
            log.info("[CLIENT-LOBBY] switching lobby {} -> {}", current, lobbyId);
            removeLastChoicesListeners();
            service.leaveLobby();
            service.clearState();
        }
        if (lobbyTitle != null && !lobbyTitle.isBlank())
            service.getState().setLobbyTitle(lobbyTitle);
        lastChoicesApplied = false;
        pendingGameReturnState.setClientLobbyActive(true);
        log.info("[CLIENT-LOBBY] joining autohost lobby={}", lobbyId);
        pendingJoinId = lobbyId;
        service.joinLobby(lobbyId);
        eventBus.post(new OpenClientLobbyEvent());
        scheduleJoinTimeout(lobbyId);
    }

    private void showPendingReturnMustBeResolvedNotification() {
        // Re-shows the return prompt only while a decision is open and no retry is in flight;
        // otherwise the create or join request is dropped without a message.
        if (pendingGameReturnState.isDecisionRequired() && !pendingRetryRequested) {
            eventBus.post(new ShowPendingGameReturnEvent(
                    pendingLaunchGameId, pendingLaunchExpiresAtEpochMillis));
        }
    }

    /**
     * If no snapshot has cleared pendingJoinId for this lobby after 10 s, the join is abandoned:
     * state cleared, view closed and a timeout notice shown. A later join to another lobby changes
     * pendingJoinId, so the older timer does nothing.
     */
    private void scheduleJoinTimeout(int lobbyId) {
        final int seconds = 10;
        CompletableFuture.delayedExecutor(seconds, TimeUnit.SECONDS).execute(() ->
                JavaFxUtil.runLater(() -> {
                    if (pendingJoinId == lobbyId) {
                        log.warn("[CLIENT-LOBBY] join timeout for lobby={} — no info received", lobbyId);
                        pendingJoinId = 0;
                        pendingGameReturnState.setClientLobbyActive(false);
                        service.clearState();
                        eventBus.post(new CloseClientLobbyEvent());
                        notificationService.addNotification(new TransientNotification(
                                i18n.get("lobby.notification.joinTimeout.title"),
                                i18n.get("lobby.notification.joinTimeout.text")));
                    }
                }));
    }

    /**
     * The lobby id the UI should show: the lobby being joined while a join is pending,
     * otherwise the current lobby.
     */
    public int getUiLobbyId() {
        if (pendingJoinId > 0) {
            return pendingJoinId;
        }
        return service.getCurrentLobbyId();
    }

    public LobbyState getState() {
        return service.getState();
    }

    public void setGeneratedMapName(String mapName) {
        service.setGeneratedMapName(mapName);
    }

    /**
     * Applies the last-used faction, color and CPU value from user preferences to the
     * slot owned by the local player, once per joined lobby, and saves later color
     * and faction changes of that slot back to preferences.
     */
    private void maybeApplyLastChoices(PlayerBean currentPlayer) {
        // The flag is set only once the local slot is found, so a snapshot that does not yet hold
        // the player's slot leaves the work for the next one.
        if (lastChoicesApplied) return;
        if (currentPlayer == null || service.getCurrentLobbyId() == 0) return;

        // Find the slot owned by the local player
        LobbySlot self = service.getState().findSlotByOwner(currentPlayer.getId());
        if (self == null) return;

        lastChoicesApplied = true;

        LastGamePrefs lastGamePrefs = preferencesService.getPreferences().getLastGame();
        Integer lastColor = lastGamePrefs.getLastClientLobbyColor();
        Integer lastFaction = lastGamePrefs.getLastClientLobbyFaction();

        // Faction and color are sent only when they differ from the slot's current values.
        if (lastFaction != null && self.getFaction() != lastFaction) {
            service.setFaction(lastFaction);
        }
        if (lastColor != null && self.getColor() != lastColor) {
            // The stored color is skipped if another non-observer slot already uses it; observers
            // and the player's own slot do not count.
            boolean taken = service.getState().getSlots().stream()
                    .anyMatch(s -> s.getOwnerId() != currentPlayer.getId()
                            && !s.isObserver()
                            && s.getColor() == lastColor);
            if (!taken) {
                service.setColor(lastColor);
            }
        }
        // The stored CPU value is compared with equals, so a slot whose CPU value is null counts
        // as different and receives it.
        final Integer cachedCpu = lastGamePrefs.getClientLobbyCpu();
        if (cachedCpu != null && !cachedCpu.equals(self.getCpu())) {
            service.setCpu(cachedCpu);
        }

        // Replace existing listeners before tracking the new slot
        removeLastChoicesListeners();

        // Persist changes back to preferences so next game picks them up automatically
        selfColorListener = (obs, oldVal, newVal) -> {
            // Only colors of 1 or more are saved, and factions only from 1 to 5; each accepted
            // change is stored in the background.
            if (newVal != null && newVal.intValue() >= 1) {
                lastGamePrefs.setLastClientLobbyColor(newVal.intValue());
                preferencesService.storeInBackground();
            }
        };
        selfFactionListener = (obs, oldVal, newVal) -> {
            if (newVal != null && newVal.intValue() >= 1 && newVal.intValue() <= 5) {
                lastGamePrefs.setLastClientLobbyFaction(newVal.intValue());
                preferencesService.storeInBackground();
            }
        };
        // The slot is remembered so removeLastChoicesListeners can detach these exact listener
        // instances later.
        self.colorProperty().addListener(selfColorListener);
        self.factionProperty().addListener(selfFactionListener);
        lastChoicesSlot = self;
    }

    /**
     * Detaches the preference-saving listeners from the previously tracked slot.
     * Called before tracking a new slot and on lobby leave/disconnect.
     */
    private void removeLastChoicesListeners() {
        // Does nothing when no slot is tracked; the listener fields stay set but are only ever
        // removed from the tracked slot.
        if (lastChoicesSlot == null) return;
        if (selfColorListener != null) {
            lastChoicesSlot.colorProperty().removeListener(selfColorListener);
        }
        if (selfFactionListener != null) {
            lastChoicesSlot.factionProperty().removeListener(selfFactionListener);
        }
        lastChoicesSlot = null;
    }
}
