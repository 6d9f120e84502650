/*
 * Runs player actions requested by the native chat, each through dispatch. dispatch hops to the FX
 * executor, drops the action unless the session lease is still current and an owner window exists,
 * and turns a runtime failure into a warning. NOTE edits the local note map. JOIN and WATCH check
 * the game and the current player before joining or starting a live replay. INVITE checks for an
 * online, idle player. Any other action loads the player and opens the info window.
 */
package com.alnofen.client.chat.nativechat;

import com.alnofen.client.domain.GameBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.game.GameService;
import com.alnofen.client.game.JoinGameHelper;
import com.alnofen.client.game.PlayerStatus;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.player.PlayerInfoWindowController;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.player.SocialStatus;
import com.alnofen.client.replay.LiveReplayService;
import com.alnofen.client.teammatchmaking.TeamMatchmakingService;
import com.alnofen.client.theme.UiService;
import com.alnofen.commons.lobby.GameStatus;
import com.alnofen.commons.lobby.GameType;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.stage.Window;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Runs player actions requested by the native chat on the JavaFX thread. */
@Component
public final class NativeChatPlayerActions {

    private final PlayerService players;
    private final UiService ui;
    private final TeamMatchmakingService matchmaking;
    private final NotificationService notifications;
    /**
     * Runs every action; the Spring constructor supplies Platform::runLater, so actions reach the
     * JavaFX application thread.
     */
    private final Executor fx;
    private final GameService games;
    private final JoinGameHelper join;
    private final LiveReplayService replay;

    @Autowired
    public NativeChatPlayerActions(PlayerService players, UiService ui,
                                   TeamMatchmakingService matchmaking, NotificationService notifications,
                                   GameService games, JoinGameHelper join, LiveReplayService replay) {
        this(players, ui, matchmaking, notifications, Platform::runLater,
            games, join, replay);
    }

    /**
     * Leaves games, join and replay null, so JOIN and WATCH find no game and only show the
     * unavailable warning.
     */
    NativeChatPlayerActions(PlayerService players, UiService ui,
                            TeamMatchmakingService matchmaking, NotificationService notifications,
                            Executor fx) {
        this(players, ui, matchmaking, notifications, fx, null, null, null);
    }

    NativeChatPlayerActions(PlayerService players, UiService ui,
                            TeamMatchmakingService matchmaking, NotificationService notifications,
                            Executor fx, GameService games, JoinGameHelper join,
                            LiveReplayService replay) {
        this.players = players;
        this.ui = ui;
        this.matchmaking = matchmaking;
        this.notifications = notifications;
        this.fx = fx;
        this.games = games;
        this.join = join;
        this.replay = replay;
    }

    public void handle(NativeChatSessionLease lease, NativeChatAuthProtocol.PlayerActionRequest request,
                       Supplier<Window> ownerWindow) {
        dispatch(lease, ownerWindow, () -> {
            int playerId = request.playerId();
            // A non-positive player ID silently drops every action, including JOIN and WATCH,
            // which look up the game ID instead.
            if (playerId <= 0) {
                return;
            }
            if (request.action() == NativeChatAuthProtocol.PlayerAction.NOTE) {
                // Notes over 150 characters are ignored, and a blank note deletes the stored one.
                if (request.note().length() > 150) {
                    return;
                }
                if (request.note().isBlank()) {
                    players.getNotesByPlayerId().remove(Integer.valueOf(playerId));
                } else {
                    players.getNotesByPlayerId().put(playerId, request.note());
                }
                return;
            }
            if (request.action() == NativeChatAuthProtocol.PlayerAction.JOIN
                    || request.action() == NativeChatAuthProtocol.PlayerAction.WATCH) {
                GameBean game = games == null ? null : games.getByUid(request.gameId());
                PlayerBean currentPlayer = players.getCurrentPlayer();
                // The ID is compared again so that a lookup result for another game is refused.
                // Matchmaker games and a current player who is not idle are refused as well.
                if (game == null || game.getId().intValue() != request.gameId()
                        || game.getGameType() == GameType.MATCHMAKER
                        || currentPlayer == null
                        || currentPlayer.getStatus() != PlayerStatus.IDLE) {
                    notifications.addImmediateWarnNotification(
                        "nativeChat.playerUnavailable");
                    return;
                }
                // JOIN needs an open game and WATCH needs a game in play; any other pairing falls
                // through to the unavailable warning.
                if (request.action() == NativeChatAuthProtocol.PlayerAction.JOIN
                        && game.getStatus() == GameStatus.OPEN) {
                    join.join(game);
                    return;
                }
                if (request.action() == NativeChatAuthProtocol.PlayerAction.WATCH
                        && game.getStatus() == GameStatus.PLAYING) {
                    try {
                        replay.runLiveReplay(game.getId().intValue());
                    } catch (Exception ignored) {
                        notifications.addImmediateWarnNotification(
                            "nativeChat.playerActionFailed");
                    }
                    return;
                }
                notifications.addImmediateWarnNotification(
                    "nativeChat.playerUnavailable");
                return;
            }
            if (request.action() == NativeChatAuthProtocol.PlayerAction.INVITE) {
                PlayerBean player = players.getPlayerByIdIfOnline(playerId).orElse(null);
                // Refuses self both by the lease's player ID and by the SELF status, and refuses
                // anyone who is not idle.
                if (player == null || player.getId().intValue() != playerId
                        || playerId == lease.playerId()
                        || player.getSocialStatus() == SocialStatus.SELF
                        || player.getStatus() != PlayerStatus.IDLE) {
                    notifications.addImmediateWarnNotification(
                        "nativeChat.playerUnavailable");
                    return;
                }
                // The username comes from the local player lookup, not from the request.
                matchmaking.invitePlayer(player.getUsername());
                return;
            }

            // The lookup may complete off the FX thread, so the result is dispatched again. This
            // repeats the lease and window checks, since either may have changed during the load.
            players.getPlayersByIds(List.of(playerId)).whenComplete((loaded, error) ->
                dispatch(lease, ownerWindow, () -> {
                    // Picks the entry whose ID matches, so a missing or different player counts as
                    // a failure.
                    PlayerBean knownPlayer = loaded == null ? null : loaded.stream()
                        .filter(player -> player.getId().intValue() == playerId)
                        .findFirst().orElse(null);
                    if (error != null || knownPlayer == null) {
                        notifications.addImmediateWarnNotification(
                            "nativeChat.playerActionFailed");
                        return;
                    }
                    PlayerInfoWindowController controller =
                        ui.loadFxml("theme/user_info_window.fxml");
                    controller.setPlayer(knownPlayer);
                    // Calls the supplier again; dispatch has just checked that it returned a
                    // window.
                    controller.setOwnerWindow(ownerWindow.get());
                    controller.show();
                }));
        });
    }

    /**
     * Both the immediate action and the loaded-player callback pass through here, so each runs
     * after a fresh lease check.
     */
    private void dispatch(NativeChatSessionLease lease, Supplier<Window> ownerWindow,
                          Runnable action) {
        fx.execute(() -> {
            try {
                // A HandoffDenied from requireCurrent means the lease is stale, and the action is
                // dropped without a warning.
                lease.requireCurrent();
                if (ownerWindow.get() == null) {
                    return;
                }
            } catch (NativeChatHandoffClient.HandoffDenied ignored) {
                return;
            }
            try {
                action.run();
            } catch (RuntimeException ignored) {
                notifications.addImmediateWarnNotification(
                    "nativeChat.playerActionFailed");
            }
        });
    }
}
