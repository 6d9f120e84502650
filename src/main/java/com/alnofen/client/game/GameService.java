/*
 * Keeps the client's view of lobby games and launches the game executable. Game announcements from
 * the server update `games` and `gamesById` on the FX thread, along with each player's game and
 * status. Hosting and joining first update the featured mod and engine, then send one server
 * request whose future is kept in `pendingRequest`. A launch response completes that future
 * through `startGame`, while an error notice or a 30-second timeout fails it. `startGame` opens a
 * message relay that forwards the game's messages to the server, and `startProcess` runs the
 * executable. The process exit clears `gameRunning`, `currentGame` and the relay, and connection
 * changes drive open-lobby recovery.
 */
package com.alnofen.client.game;

import com.alnofen.client.diagnostics.DesyncReportService;
import com.alnofen.client.domain.GameBean;
import com.alnofen.client.domain.LeaderboardRatingBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.engine.GapEngineService;
import com.alnofen.client.fa.GameLaunchTarget;
import com.alnofen.client.fa.LinuxGameRuntime;
import com.alnofen.client.fa.WindowsGamePaths;
import com.alnofen.client.fa.relay.GameMessageRelay;
import com.alnofen.client.fa.relay.event.GameFullEvent;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.game.error.GameLaunchException;
import com.alnofen.client.game.event.ClientLobbyGameLaunchEvent;
import com.alnofen.client.map.MapService;
import com.alnofen.client.net.ConnectionState;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.preferences.event.MissingGamePathEvent;
import com.alnofen.client.remote.GapServerAccessor;
import com.alnofen.client.replay.ReplayServer;
import com.alnofen.commons.lobby.GameInfo;
import com.alnofen.commons.lobby.GameLaunchResponse;
import com.alnofen.commons.lobby.GameStatus;
import com.alnofen.commons.lobby.GameType;
import com.alnofen.commons.lobby.GpgGameOutboundMessage;
import com.alnofen.commons.lobby.HostGameRequest;
import com.alnofen.commons.lobby.NoticeInfo;
import com.google.common.eventbus.EventBus;
import com.sun.jna.Platform;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

/**
 * Keeps the list of games that the lobby server announces, hosts and joins games through the lobby
 * server, and runs the game executable for a launch.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class GameService implements InitializingBean {

  /**
   * Seconds a host or join request may wait for the server's launch response before its future
   * fails with a timeout.
   */
  private static final long REQUEST_TIMEOUT_SECONDS = 30;

  private final GapServerAccessor gapServerAccessor;
  private final PlayerService playerService;
  private final PreferencesService preferencesService;
  private final GapEngineService gapEngineService;
  private final FeaturedModUpdater featuredModUpdater;
  private final MapService mapService;
  private final DesyncReportService desyncReportService;
  private final ObjectProvider<ReplayServer> replayServer;
  private final EventBus eventBus;

  /** A game whose state or start time changes is reported as an update, so filtered views follow it. */
  private final ObservableList<GameBean> games = FXCollections.synchronizedObservableList(FXCollections.observableArrayList(
      game -> new javafx.beans.Observable[]{game.statusProperty(), game.startTimeProperty()}));
  /**
   * Mirrors `games` for lookup by id. Both are changed together, in `applyGameInfo` and
   * `removeGame`.
   */
  private final Map<Integer, GameBean> gamesById = new ConcurrentHashMap<>();
  /**
   * Team numbers that client-lobby launches assigned, keyed by game id.
   */
  private final Map<Integer, Integer> clientLobbyLaunchTeams = new ConcurrentHashMap<>();
  private final ObjectProperty<GameBean> currentGame = new SimpleObjectProperty<>();
  private final BooleanProperty gameRunning = new SimpleBooleanProperty();
  /**
   * Holds the most recently started game or replay, and may refer to one that has already exited.
   * It is volatile because exit callbacks and the connection listener read it outside the monitor.
   */
  private volatile Process process;
  /**
   * Guarded by this object's monitor. At most one host or join request is waiting for an answer at
   * any time.
   */
  private CompletableFuture<Void> pendingRequest;
  private final OpenLobbyRecovery openLobbyRecovery = new OpenLobbyRecovery();
  private volatile GameMessageRelay relay;

  @Override
  public void afterPropertiesSet() {
    gapServerAccessor.addEventListener(GameInfo.class, this::onGameInfo);
    gapServerAccessor.addEventListener(GameLaunchResponse.class, this::onGameLaunch);
    gapServerAccessor.addEventListener(NoticeInfo.class, this::onNotice);
    gapServerAccessor.connectionStateProperty().addListener((observable, oldState, newState) -> {
      // Only a drop from a live connection records the current game for recovery and empties the
      // list. Other transitions into disconnected are ignored here.
      if (oldState == ConnectionState.CONNECTED && newState == ConnectionState.DISCONNECTED) {
        openLobbyRecovery.disconnected(getCurrentGame());
        // The server lists its open games again after the reconnect; those closed meanwhile must not stay.
        JavaFxUtil.runLater(() -> List.copyOf(games).forEach(this::removeGame));
      } else if (newState == ConnectionState.CONNECTED) {
        // The process is read once so the alive check and the later use refer to the same
        // instance. A null recovery map means there is nothing to resume.
        Process running = process;
        Map<String, Object> recovery = openLobbyRecovery.request(running != null && running.isAlive());
        if (recovery != null) {
          gapServerAccessor.requestOpenLobbyRecovery((Integer) recovery.get("game_id"), (String) recovery.get("native_state"));
        }
      }
    });
  }

  public ObservableList<GameBean> getGames() {
    return games;
  }

  public GameBean getByUid(int uid) {
    return gamesById.get(uid);
  }

  public GameBean getCurrentGame() {
    return currentGame.get();
  }

  public ReadOnlyObjectProperty<GameBean> currentGameProperty() {
    return currentGame;
  }

  public boolean isGameRunning() {
    return gameRunning.get();
  }

  public ReadOnlyBooleanProperty gameRunningProperty() {
    return gameRunning;
  }

  public Integer getClientLobbyLaunchTeam(int gameId) {
    return clientLobbyLaunchTeams.get(gameId);
  }

  public CompletableFuture<Void> prepareForServerSimulation() {
    return gapEngineService.prepareForServerSimulation();
  }

  /** Asks the lobby server to host the game and starts the game with the launch it answers. */
  public CompletableFuture<Void> hostGame(HostGameRequest request) {
    // The host request is sent only after the mod and engine are ready. A failure during
    // preparation fails the returned future, and no request is sent.
    return prepareForGame(request.getMod()).thenCompose(ignored -> request(() -> gapServerAccessor.hostGame(request)));
  }

  /** Asks the lobby server to join the game; the server refuses a wrong password with an error notice. */
  public CompletableFuture<Void> joinGame(GameBean game, String password) {
    return prepareForGame(game.getFeaturedMod())
        .thenCompose(ignored -> request(() -> gapServerAccessor.requestJoinGame(game.getId(), password)));
  }

  /** Brings the featured mod's files and the engine selected for games up to date. */
  private CompletableFuture<Void> prepareForGame(String featuredMod) {
    return featuredModUpdater.update(featuredMod).thenCompose(ignored -> gapEngineService.prepareForGame());
  }

  private synchronized CompletableFuture<Void> request(Runnable send) {
    // Refuses a new request while a game runs or another request still waits. A timed-out request
    // counts as done, so it no longer blocks the next one.
    if (isGameRunning() || (pendingRequest != null && !pendingRequest.isDone())) {
      return CompletableFuture.failedFuture(new GameLaunchException("Game is running", null, "game.gameRunning"));
    }
    CompletableFuture<Void> request = new CompletableFuture<>();
    // The future is stored before the request is sent, so an answer that arrives immediately still
    // finds it.
    pendingRequest = request;
    // After 30 seconds, `orTimeout` fails the future with a `TimeoutException`. The field keeps
    // it, but since it is done, a late launch for it is ignored.
    request.orTimeout(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    send.run();
    return request;
  }

  private void onGameLaunch(GameLaunchResponse launch) {
    CompletableFuture<Void> request;
    synchronized (this) {
      // The request is taken and cleared under the lock. This way only one of a launch or an error
      // notice settles it, and a second message finds nothing.
      request = pendingRequest;
      pendingRequest = null;
    }
    // The game is not started when no request waits, when the request already timed out, or when
    // the launch is for the matchmaker. In each of those cases the pending request has still been
    // cleared.
    if (request == null || request.isDone() || launch.getGameType() == GameType.MATCHMAKER) {
      return;
    }
    try {
      startGame(launch, launch.getColor());
      request.complete(null);
    } catch (RuntimeException e) {
      // The server made the game for this launch: it is ended as the game ends it on exit, so it leaves the list.
      gapServerAccessor.sendGpgMessage(new GpgGameOutboundMessage("GameEnded"));
      request.completeExceptionally(e);
    }
  }

  private void onNotice(NoticeInfo notice) {
    CompletableFuture<Void> request;
    synchronized (this) {
      request = pendingRequest;
      // Notices that are not errors leave the request waiting. Only an error notice fails it,
      // carrying the notice's text.
      if (request == null || !"error".equals(notice.getStyle())) {
        return;
      }
      pendingRequest = null;
    }
    request.completeExceptionally(new GameLaunchException(notice.getText(), null, "games.couldNotJoin"));
  }

  public CompletableFuture<Void> startGameFromClientLobby(GameLaunchResponse launch, Integer color, long expiresAtEpochMillis) {
    return startGameFromClientLobby(launch, color, expiresAtEpochMillis, false);
  }

  /**
   * Starts the game of a client-lobby launch once its map is installed. The future completes when the game exits, or
   * exceptionally when it could not be started.
   */
  public CompletableFuture<Void> startGameFromClientLobby(GameLaunchResponse launch, Integer color,
                                                          long expiresAtEpochMillis, boolean retry) {
    // The team is recorded and announced before any preparation, so listeners learn it even if the
    // start fails later.
    if (launch.getTeam() != null) {
      clientLobbyLaunchTeams.put(launch.getUid(), launch.getTeam());
      eventBus.post(new ClientLobbyGameLaunchEvent(launch.getUid(), launch.getTeam()));
    }
    log.info("Starting client lobby game {} (retry: {}, expires at {})", launch.getUid(), retry, expiresAtEpochMillis);
    // The steps run in order: update the mod and engine, download the map if missing, start the
    // game, then wait for its exit. Any exception thrown by `startGame` fails the returned future.
    return prepareForGame(launch.getMod()).thenCompose(ignored -> mapService.downloadIfMissing(launch.getMapname()))
        .thenCompose(ignored -> startGame(launch, color).onExit()).thenAccept(ignored -> { });
  }

  /** Starts the game of a matchmaker match once its map is installed; the future completes when the game exits. */
  public CompletableFuture<Void> startMatchmakerGame(GameLaunchResponse launch) {
    return prepareForGame(launch.getMod()).thenCompose(ignored -> mapService.downloadIfMissing(launch.getMapname()))
        .thenCompose(ignored -> startGame(launch, launch.getColor()).onExit()).thenAccept(ignored -> { });
  }

  /** Stops a game whose client-lobby launch the server reported as failed. */
  public void cancelFailedClientLobbyLaunch() {
    // Read once, so the alive check and `destroy` act on the same process. Nothing happens when no
    // game is running.
    Process running = process;
    if (running != null && running.isAlive()) {
      running.destroy();
    }
  }

  /** Fills the teams of a game with the players known by id. */
  public void ensureTeamPlayersResolved(GameBean game) {
    Map<Integer, Integer> teamByPlayerId = game.getTeamByPlayerId();
    // A game without team data keeps its teams unchanged.
    if (teamByPlayerId == null) {
      return;
    }
    game.setTeams(resolveTeams(teamByPlayerId));
  }

  private Map<Integer, List<PlayerBean>> resolveTeams(Map<Integer, Integer> teamByPlayerId) {
    Map<Integer, List<PlayerBean>> teams = new HashMap<>();
    // Only players who are online end up in a team. For example, {7→1, 8→2} with player 8 offline
    // yields {1: [player 7]}, and team 2 is absent.
    teamByPlayerId.forEach((playerId, team) -> playerService.getPlayerByIdIfOnline(playerId)
        .ifPresent(player -> teams.computeIfAbsent(team, ignored -> new ArrayList<>()).add(player)));
    return teams;
  }

  private synchronized Process startGame(GameLaunchResponse launch, Integer color) {
    // Because this method is synchronized, the running check and the assignment of `process`
    // cannot interleave between two concurrent starts.
    checkNotRunning();
    Preferences preferences = preferencesService.getPreferences();
    GameLaunchTarget target = gapEngineService.targetForGame();
    PlayerBean player = playerService.getCurrentPlayer();
    // For game 42 the log file is `logs/game_42.log` under the base data directory.
    Path logFile = logsDirectory(preferences).resolve("game_" + launch.getUid() + ".log");
    GameBean game = gamesById.get(launch.getUid());
    // A game that was never announced has no leaderboard, so `launchArguments` falls back to the
    // global rating.
    String leaderboard = game == null ? null : game.getLeaderboard();
    // This may block while the local replay server starts.
    String replayUrl = replayUrl(launch.getUid(), player);
    List<String> arguments = new ArrayList<>(launchArguments(target, logFile, launch, leaderboard, player, color, replayUrl));
    // The recovery state and any earlier relay are cleared first, so messages from a previous game
    // cannot mix with this one.
    openLobbyRecovery.reset();
    closeRelay();
    // Set when the game itself reports `GameEnded`, so the exit handler below does not send it a
    // second time.
    AtomicBoolean ended = new AtomicBoolean();
    try {
      // Each message from the game updates the recovery tracker and is then forwarded to the lobby
      // server unchanged.
      relay = GameMessageRelay.start(message -> {
        openLobbyRecovery.onNativeMessage(message);
        if ("GameEnded".equals(message.getCommand())) {
          ended.set(true);
        }
        gapServerAccessor.sendGpgMessage(message);
      });
      arguments.addAll(List.of("/gpgnet", relay.address()));
    } catch (IOException e) {
      throw new GameLaunchException("Could not listen for the game", e, "game.start.couldNotStart");
    }
    try {
      Process started = startProcess(preferences, target, arguments, launch.getUid());
      // A game that exits without having sent GameEnded is ended for it, as a failed launch is, so it leaves the list.
      started.onExit().thenRun(() -> {
        if (!ended.get()) {
          gapServerAccessor.sendGpgMessage(new GpgGameOutboundMessage("GameEnded"));
        }
      });
      return started;
    } catch (RuntimeException e) {
      // A failed process start closes the new relay before the exception propagates.
      // `onGameLaunch` then reports the game as ended.
      closeRelay();
      throw e;
    }
  }

  /** Watches a replay file in the game; the future completes when the game exits. */
  public CompletableFuture<Void> runWithReplay(Path replayFile, Integer replayId, String featuredMod, String mapName) {
    return runReplay(replayFile.toAbsolutePath().toString(), replayId, featuredMod, mapName);
  }

  /** Watches a game in progress, streamed from the live-replay server; completes when the game exits. */
  public CompletableFuture<Void> runWithLiveReplay(URI replayUri, Integer gameId, String featuredMod, String mapName) {
    return runReplay(replayUri.toString(), gameId, featuredMod, mapName);
  }

  private CompletableFuture<Void> runReplay(String replay, Integer id, String featuredMod, String mapName) {
    log.info("Watching replay {} of game {} ({} on {})", replay, id, featuredMod, mapName);
    // Replays update the mod and then prepare the replay engine. A null map name skips the map
    // download.
    return featuredModUpdater.update(featuredMod).thenCompose(ignored -> gapEngineService.prepareForReplay())
        .thenCompose(ignored -> mapName == null ? CompletableFuture.<Void>completedFuture(null)
            : mapService.downloadIfMissing(mapName))
        .thenCompose(ignored -> startReplay(replay, id).onExit()).thenAccept(ignored -> { });
  }

  private synchronized Process startReplay(String replay, Integer id) {
    checkNotRunning();
    Preferences preferences = preferencesService.getPreferences();
    GameLaunchTarget target = gapEngineService.targetForReplay();
    List<String> arguments = new ArrayList<>(List.of(
        "/init", target.initFile().toString(),
        "/nobugreport",
        "/log", logsDirectory(preferences).resolve("replay.log").toAbsolutePath().toString(),
        "/replay", replay));
    // A null id leaves out `/replayid`, which happens for a local file that has no known id.
    if (id != null) {
      arguments.addAll(List.of("/replayid", String.valueOf(id)));
    }
    if (target.gameLuaArchive() != null) {
      arguments.addAll(List.of("/gapgamelua", target.gameLuaArchive().toString()));
    }
    // No game id is passed, so `currentGame` becomes null while the replay runs.
    return startProcess(preferences, target, arguments, null);
  }

  private void closeRelay() {
    // The field is cleared before closing, so other threads see no relay rather than a closed one.
    GameMessageRelay previous = relay;
    relay = null;
    if (previous != null) {
      previous.close();
    }
  }

  private void checkNotRunning() {
    // Only a live process blocks a start. The field may still hold a process that has already
    // exited.
    if (process != null && process.isAlive()) {
      throw new GameLaunchException("Game is running", null, "game.gameRunning");
    }
  }

  private static Path logsDirectory(Preferences preferences) {
    return preferences.getData().getBaseDataDirectory().resolve("logs");
  }

  /** Runs the game executable with the arguments, through the Linux runtime on Linux. */
  private Process startProcess(Preferences preferences, GameLaunchTarget target, List<String> gameArguments, Integer gameId) {
    Path executable = target.executable();
    Path gamePath = preferences.getForgedAlliance().getInstallationPath();
    // A missing executable or an unset game path asks `GamePathHandler` for a folder, with
    // immediate action required, and aborts the start.
    if (!Files.isRegularFile(executable) || gamePath == null) {
      eventBus.post(new MissingGamePathEvent(true));
      throw new GameLaunchException("Game missing: " + executable + ", game path " + gamePath, null, "game.notFound");
    }
    // The chosen language is written into the game's preferences file before every start.
    applyGameLanguage(preferences);

    List<String> arguments = new ArrayList<>(gameArguments);
    List<String> command = new ArrayList<>();
    Map<String, String> environment = new HashMap<>();
    try {
      Files.createDirectories(logsDirectory(preferences));
      // On Linux, the runtime supplies the launcher command, environment variables and extra game
      // arguments. Its `IllegalArgumentException` is reported the same way as an I/O failure.
      if (Platform.isLinux()) {
        LinuxGameRuntime runtime = new LinuxGameRuntime(preferences);
        command.addAll(runtime.command(executable));
        environment.putAll(runtime.launchEnvironment());
        arguments.addAll(runtime.gamePreferencesArguments());
      } else {
        command.add(executable.toAbsolutePath().toString());
      }
    } catch (IOException | IllegalArgumentException e) {
      throw new GameLaunchException("Game runtime unavailable", e, "game.start.runtime");
    }
    command.addAll(arguments);

    // The desync report receives the full command before the start, and is later told either
    // `gameStarted` or `gameFailed` under the same id.
    UUID desyncId = desyncReportService.gameStarting(command, target.experimental());
    Process started;
    try {
      // The game runs in its executable's folder. Its standard error is merged into standard
      // output, and all output is discarded.
      ProcessBuilder builder = new ProcessBuilder(command)
          .directory(executable.toAbsolutePath().getParent().toFile())
          .redirectErrorStream(true)
          .redirectOutput(ProcessBuilder.Redirect.DISCARD);
      builder.environment().putAll(environment);
      WindowsGamePaths.configure(builder, executable, null);
      log.info("Starting game: {}", String.join(" ", command));
      started = builder.start();
      desyncReportService.gameStarted(desyncId, started);
      // `process` changes only after a successful start, so a failed start leaves the previous
      // value in place.
      process = started;
    } catch (IOException e) {
      desyncReportService.gameFailed(desyncId);
      throw new GameLaunchException("Could not start game", e, "game.start.couldNotStart");
    }

    // Looked up on the FX thread, after the game's announcement that came before its launch was applied.
    JavaFxUtil.runLater(() -> {
      gameRunning.set(true);
      currentGame.set(gameId == null ? null : gamesById.get(gameId));
    });
    // Registered only after the state update is queued, so the exit handling is queued after the
    // running flag is set.
    started.onExit().thenAccept(this::onGameExited);
    return started;
  }

  private void onGameExited(Process exited) {
    log.info("Game exited with code {}", exited.exitValue());
    // Cleanup happens only if this is still the current process, so a late exit of an older game
    // cannot tear down a newer game's relay.
    if (process == exited) {
      openLobbyRecovery.reset();
      closeRelay();
    }
    JavaFxUtil.runLater(() -> {
      // Checked again on the FX thread, because another game may have started before this task
      // runs.
      if (process == exited) {
        gameRunning.set(false);
        currentGame.set(null);
      }
    });
  }

  private void applyGameLanguage(Preferences preferences) {
    var forgedAlliance = preferences.getForgedAlliance();
    Path preferencesFile = forgedAlliance.getPreferencesFile();
    // Skipped when there is no preferences file, no chosen language, or the file does not exist. A
    // failed write only logs a warning and does not block the start.
    if (preferencesFile == null || forgedAlliance.getGameLanguage() == null || !Files.isRegularFile(preferencesFile)) {
      return;
    }
    try {
      GameLanguagePreferences.apply(preferencesFile, forgedAlliance.getGameLanguage().getCode());
    } catch (IOException e) {
      log.warn("Could not write the game language into {}", preferencesFile, e);
    }
  }

  private String replayUrl(int gameId, PlayerBean player) {
    ReplayServer server = replayServer.getIfAvailable();
    if (server == null || player == null) {
      return null;
    }
    Integer port = server.start(0, this::getCurrentGame).join();
    return "gpgnet://127.0.0.1:" + port + "/" + gameId + "/" + player.getUsername() + ".SCFAreplay";
  }

  /** The arguments that follow the game executable on its command line. */
  static List<String> launchArguments(GameLaunchTarget target, Path logFile, GameLaunchResponse launch,
                                      String leaderboard, PlayerBean player, Integer color, String replayUrl) {
    // Arguments are added in a fixed order: init file, log, game Lua archive, rating, country,
    // faction, team, start spot, player count, color, map, the server's own arguments, and replay
    // target.
    List<String> arguments = new ArrayList<>(List.of(
        "/init", target.initFile().toString(),
        "/nobugreport",
        "/log", logFile.toAbsolutePath().toString()));
    if (target.gameLuaArchive() != null) {
      arguments.addAll(List.of("/gapgamelua", target.gameLuaArchive().toString()));
    }
    if (player != null) {
      // The rating comes from the game's leaderboard, or from "global" when the leaderboard is
      // null. A missing rating sends a mean and deviation of 0.
      LeaderboardRatingBean rating = Optional.ofNullable(player.getLeaderboardRatings())
          .map(ratings -> ratings.get(Objects.requireNonNullElse(leaderboard, "global"))).orElse(null);
      arguments.addAll(List.of(
          "/mean", String.valueOf(rating == null ? 0 : rating.getMean()),
          "/deviation", String.valueOf(rating == null ? 0 : rating.getDeviation())));
      if (player.getCountry() != null && !player.getCountry().isBlank()) {
        arguments.addAll(List.of("/country", player.getCountry()));
      }
    }
    if (launch.getFaction() != null) {
      arguments.addAll(List.of("/faction", launch.getFaction().getValue()));
    }
    if (launch.getTeam() != null) {
      arguments.addAll(List.of("/team", String.valueOf(launch.getTeam())));
    }
    if (launch.getMapPosition() != null) {
      arguments.addAll(List.of("/startspot", String.valueOf(launch.getMapPosition())));
    }
    if (launch.getExpectedPlayers() != null) {
      arguments.addAll(List.of("/players", String.valueOf(launch.getExpectedPlayers())));
    }
    // A null, zero or negative color is left out.
    if (color != null && color > 0) {
      arguments.addAll(List.of("/color", String.valueOf(color)));
    }
    if (launch.getMapname() != null) {
      arguments.addAll(List.of("/map", launch.getMapname()));
    }
    arguments.addAll(launch.getArgs());
    if (replayUrl != null) {
      arguments.addAll(List.of("/savereplay", replayUrl));
    }
    return arguments;
  }

  private void onGameInfo(GameInfo info) {
    // An announcement may carry a list of games, and each is handled by the same method. The
    // container itself is applied only if it has its own id.
    if (info.getGames() != null) {
      info.getGames().forEach(this::onGameInfo);
    }
    if (info.getUid() == null) {
      return;
    }
    // Applied on the FX thread because the game beans and the list drive the UI.
    JavaFxUtil.runLater(() -> applyGameInfo(info));
  }

  private void removeGame(GameBean game) {
    gamesById.remove(game.getId());
    games.remove(game);
    // Passing an empty map for the current players makes everyone listed in the game idle.
    updatePlayers(game, game.getTeamByPlayerId(), Map.of());
    // A running game stays the current game even after its listing disappears.
    if (currentGame.get() == game && !isGameRunning()) {
      currentGame.set(null);
    }
  }

  private void applyGameInfo(GameInfo info) {
    int id = info.getUid();
    GameBean game = gamesById.get(id);
    // A closed game is removed and never added back. A close for an unknown id is ignored.
    if (info.getState() == GameStatus.CLOSED) {
      if (game != null) {
        removeGame(game);
      }
      return;
    }
    boolean isNew = game == null;
    if (isNew) {
      game = new GameBean();
      game.setId(id);
    }
    // The previous status and player counts are captured before they are overwritten, so the
    // transition to a full game can be detected.
    GameStatus previousStatus = game.getStatus();
    long previousPlayers = game.getNumActivePlayers();
    int previousMaxPlayers = game.getMaxPlayers();

    game.setTitle(info.getTitle());
    game.setHost(info.getHost());
    game.setStatus(info.getState());
    game.setGameType(info.getGameType());
    game.setVisibility(info.getVisibility());
    game.setPasswordProtected(Boolean.TRUE.equals(info.getPasswordProtected()));
    game.setMapFolderName(info.getMapname());
    game.setFeaturedMod(info.getFeaturedMod());
    game.setSimMods(info.getSimMods() == null ? Map.of() : info.getSimMods());
    game.setMaxPlayers(info.getMaxPlayers() == null ? 0 : info.getMaxPlayers());
    game.setRatingMin(info.getRatingMin());
    game.setRatingMax(info.getRatingMax());
    game.setEnforceRating(Boolean.TRUE.equals(info.getEnforceRatingRange()));
    game.setLeaderboard(info.getLeaderboard());
    // `launchedAt` is in seconds and may be fractional. For example, 1.5 becomes 1500 milliseconds
    // in the local zone.
    game.setStartTime(info.getLaunchedAt() == null ? null
        : OffsetDateTime.ofInstant(Instant.ofEpochMilli((long) (info.getLaunchedAt() * 1000)), ZoneId.systemDefault()));
    Map<Integer, Integer> teamByPlayerId = new HashMap<>();
    if (info.getTeamIds() != null) {
      // The server's team list is flattened into player id → team number.
      info.getTeamIds().forEach(team -> team.getPlayerIds().forEach(playerId -> teamByPlayerId.put(playerId, team.getTeamId())));
    }
    // Players are updated before the new map is stored, because `updatePlayers` compares the old
    // map with the new one.
    updatePlayers(game, game.getTeamByPlayerId(), teamByPlayerId);
    game.setTeamByPlayerId(teamByPlayerId);
    // The server's player count takes precedence. Without it, the number of listed players is
    // used.
    game.setNumActivePlayers(info.getNumPlayers() != null ? info.getNumPlayers() : teamByPlayerId.size());
    game.setTeams(resolveTeams(teamByPlayerId));

    // A new game enters the lists only after it is fully filled in, so list listeners never see an
    // empty bean.
    if (isNew) {
      gamesById.put(id, game);
      games.add(game);
    }
    PlayerBean player = playerService.getCurrentPlayer();
    boolean participant = player != null && teamByPlayerId.containsKey(player.getId());
    // The own player's game is the current one from its lobby on, not only while the game runs.
    if (!isGameRunning()) {
      if (participant) {
        currentGame.set(game);
      } else if (currentGame.get() == game) {
        currentGame.set(null);
      }
    }
    // A `GameFullEvent` is posted only when `GameFullTransition` reports the change, judged from
    // the old and new status and counts, participation and whether a game runs.
    if (GameFullTransition.reached(previousStatus, game.getStatus(), previousPlayers, previousMaxPlayers,
        game.getNumActivePlayers(), game.getMaxPlayers(), participant, isGameRunning())) {
      eventBus.post(new GameFullEvent(id, game.getTitle()));
    }
  }

  /** Players who left the game become idle; the game's players host, wait in its lobby or play. */
  private void updatePlayers(GameBean game, Map<Integer, Integer> previous, Map<Integer, Integer> current) {
    // A new game has no previous map, so no player is made idle.
    if (previous != null) {
      previous.keySet().stream().filter(playerId -> !current.containsKey(playerId))
          .forEach(playerId -> playerService.getPlayerByIdIfKnown(playerId).ifPresent(player -> {
            // A player who has already moved to another game is not reset.
            if (player.getGame() == game) {
              player.setGame(null);
              player.setStatus(PlayerStatus.IDLE);
            }
          }));
    }
    current.keySet().forEach(playerId -> playerService.getPlayerByIdIfKnown(playerId).ifPresent(player -> {
      player.setGame(game);
      // If the game is playing, its players are playing. Otherwise the host is hosting and
      // everyone else is lobbying.
      player.setStatus(game.getStatus() == GameStatus.PLAYING ? PlayerStatus.PLAYING
          : player.getUsername() != null && player.getUsername().equals(game.getHost()) ? PlayerStatus.HOSTING
          : PlayerStatus.LOBBYING);
    }));
  }
}
