/*
 * Drives GameService end to end: each client gets a real GapServerAccessor signed in to an
 * in-process LobbyServer with a token from TokenRegistry, while the engine, map, featured mod,
 * player and desync services are mocks. On Linux the game runtime is a custom bash script that
 * writes its arguments, one per line, to the client's command-line.txt and then runs the test's
 * extra lines, so a test learns how the game was launched by reading that file. The lobby and its
 * CustomGames registry are static and shared by all tests, so every accessor is disconnected after
 * each test and tests that leave a game running call cancelFailedClientLobbyLaunch.
 */
package com.alnofen.client.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.alnofen.client.api.TokenService;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.diagnostics.DesyncReportService;
import com.alnofen.client.domain.GameBean;
import com.alnofen.client.domain.LeaderboardRatingBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.engine.GapEngineService;
import com.alnofen.client.fa.GameLaunchTarget;
import com.alnofen.client.game.error.GameLaunchException;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.io.UidService;
import com.alnofen.client.map.MapService;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.os.OperatingSystem;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.preferences.LinuxGamePrefs;
import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.remote.GapServerAccessor;
import com.alnofen.client.replay.ReplayServer;
import com.alnofen.commons.lobby.Faction;
import com.alnofen.commons.lobby.GameLaunchResponse;
import com.alnofen.commons.lobby.GameType;
import com.alnofen.commons.lobby.GameVisibility;
import com.alnofen.commons.lobby.HostGameRequest;
import com.alnofen.stub.TokenRegistry;
import com.alnofen.stub.lobby.CustomGames;
import com.alnofen.stub.lobby.LobbyServer;
import com.google.common.eventbus.EventBus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.ObjectProvider;

import reactor.core.publisher.Mono;

/** Hosts and joins games through GameService and the real GapServerAccessor against the stand-in lobby. */
class GameServiceTest {

  /**
   * Started once in start and closed in stop, so games and sessions from one test can still be
   * seen by the next.
   */
  private static LobbyServer lobby;
  private static CustomGames customGames;

  @TempDir
  Path temp;

  /**
   * Every accessor made by signIn is kept here, so that disconnect can log each one out after
   * every test.
   */
  private final List<GapServerAccessor> accessors = new ArrayList<>();

  /**
   * Holds what a test needs from one signed-in client: the services whose calls it verifies and
   * the file the game writes its arguments to.
   */
  private record Client(GameService gameService, DesyncReportService desync, FeaturedModUpdater featuredModUpdater,
      MapService mapService, Path commandLine) {}

  @BeforeAll
  static void start() throws Exception {
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test
    }
    lobby = LobbyServer.start(0, Set.of(), List.of());
    customGames = CustomGames.register(lobby);
    // The nativeDir system property is set to the absolute stubs/natives path before any client is
    // created.
    System.setProperty("nativeDir", Path.of("stubs/natives").toAbsolutePath().toString());
  }

  @AfterAll
  static void stop() throws Exception {
    lobby.close();
  }

  @AfterEach
  void disconnect() {
    accessors.forEach(GapServerAccessor::disconnect);
  }

  /** A signed-in client whose game runtime (Linux custom mode) writes the game's arguments to a file. */
  private Client signIn(int playerId, String login) throws Exception {
    // With no extra script lines, the game exits right after it has written its arguments.
    return signIn(playerId, login, "");
  }

  /** A signed-in client whose game, after writing its arguments, runs the script's further lines. */
  @SuppressWarnings("unchecked")
  private Client signIn(int playerId, String login, String game) throws Exception {
    ClientProperties clientProperties = new ClientProperties();
    clientProperties.getServer().setHost("127.0.0.1");
    clientProperties.getServer().setPort(lobby.getPort());
    TokenService tokenService = mock(TokenService.class);
    // The refreshed token is issued for this player id and login, so the lobby sees each client as
    // that player.
    when(tokenService.getRefreshedTokenValue()).thenReturn(Mono.just(TokenRegistry.issue(playerId, login)));
    GapServerAccessor accessor = new GapServerAccessor(clientProperties, tokenService,
        new UidService(OperatingSystem.current()), mock(NotificationService.class), mock(I18n.class));
    accessors.add(accessor);

    Path home = Files.createDirectories(temp.resolve(login));
    Path commandLine = home.resolve("command-line.txt");
    Preferences preferences = new Preferences();
    preferences.getData().setBaseDataDirectory(home.resolve("data"));
    preferences.getForgedAlliance().setInstallationPath(home.resolve("game"));
    preferences.getLinuxGame().setMode(LinuxGamePrefs.Mode.CUSTOM);
    // The script drops its first argument with shift and writes the rest, one per line, to
    // command-line.txt, then runs the given lines. Each client gets its own folder named after its
    // login, so clients never share files.
    preferences.getLinuxGame().setCustomScript("#!/usr/bin/env bash\nshift\nprintf '%s\\n' \"$@\" > '" + commandLine + "'\n" + game);
    PreferencesService preferencesService = mock(PreferencesService.class);
    when(preferencesService.getPreferences()).thenReturn(preferences);
    GapEngineService gapEngineService = mock(GapEngineService.class);
    Path executable = Files.createFile(home.resolve("ForgedAlliance.exe"));
    when(gapEngineService.prepareForGame()).thenReturn(CompletableFuture.completedFuture(null));
    // Game and replay both launch the empty file created just above, which therefore must exist;
    // the failed-launch test deletes it to make the launch fail.
    when(gapEngineService.targetForGame()).thenReturn(new GameLaunchTarget(executable, Path.of("init.lua"), false));
    when(gapEngineService.prepareForReplay()).thenReturn(CompletableFuture.completedFuture(null));
    when(gapEngineService.targetForReplay()).thenReturn(new GameLaunchTarget(executable, Path.of("init.lua"), false));
    PlayerBean player = new PlayerBean();
    player.setId(playerId);
    player.setUsername(login);
    PlayerService playerService = mock(PlayerService.class);
    when(playerService.getCurrentPlayer()).thenReturn(player);
    DesyncReportService desync = mock(DesyncReportService.class);

    FeaturedModUpdater featuredModUpdater = mock(FeaturedModUpdater.class);
    // Only update("faf") is stubbed to complete at once, and any other featured mod gets Mockito's
    // default null.
    when(featuredModUpdater.update("faf")).thenReturn(CompletableFuture.completedFuture(null));
    MapService mapService = mock(MapService.class);
    GameService gameService = new GameService(accessor, playerService, preferencesService, gapEngineService, featuredModUpdater,
        mapService, desync, mock(ObjectProvider.class), new EventBus());
    // With no Spring context, afterPropertiesSet is called here by hand, before the accessor
    // connects and logs in.
    gameService.afterPropertiesSet();
    accessor.connectAndLogIn().get(20, TimeUnit.SECONDS);
    return new Client(gameService, desync, featuredModUpdater, mapService, commandLine);
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Each round first waits for a runLater task to run, so every FX task queued before it has run
    // too, then sleeps 50 ms. After at most 200 rounds the final assertTrue fails the test if the
    // condition still doesn't hold.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      CountDownLatch latch = new CountDownLatch(1);
      Platform.runLater(latch::countDown);
      latch.await(1, TimeUnit.SECONDS);
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }

  @Test
  void launchArgumentsCarryLogRatingPositionAndServerArguments() {
    PlayerBean player = new PlayerBean();
    player.setUsername("alice");
    player.setCountry("DE");
    LeaderboardRatingBean rating = new LeaderboardRatingBean();
    rating.setMean(1500);
    rating.setDeviation(100);
    player.setLeaderboardRatings(Map.of("ladder_1v1", rating));
    // The server's extra arguments are /numgames 42, and the player has a rating only on the
    // ladder_1v1 leaderboard, which is the one named in the call below.
    GameLaunchResponse launch = new GameLaunchResponse(7, GameType.CUSTOM, "faf", "scmp_009", Faction.CYBRAN, 2, 4, 3,
        5, List.of("/numgames", "42"), Map.of(), null);

    List<String> arguments = GameService.launchArguments(
        new GameLaunchTarget(Path.of("ForgedAlliance.exe"), Path.of("init.lua"), false),
        Path.of("/logs/game_7.log"), launch, "ladder_1v1", player, 5, "gpgnet://127.0.0.1:1/7/alice.SCFAreplay");

    // The log path is made absolute, mean and deviation come from the named leaderboard as floats
    // ("1500.0"), the faction is written in lower case, and the server's extra arguments follow
    // the map, with /savereplay last.
    assertEquals(List.of("/init", "init.lua", "/nobugreport", "/log", Path.of("/logs/game_7.log").toAbsolutePath().toString(),
        "/mean", "1500.0", "/deviation", "100.0", "/country", "DE",
        "/faction", "cybran", "/team", "2", "/startspot", "3", "/players", "4", "/color", "5",
        "/map", "scmp_009", "/numgames", "42", "/savereplay", "gpgnet://127.0.0.1:1/7/alice.SCFAreplay"), arguments);
  }

  @Test
  @EnabledOnOs(OS.LINUX)
  void aHostedGameIsListedAndAWrongPasswordIsRefusedBeforeTheRightOneJoins() throws Exception {
    // "exec sleep 60" keeps the host's game process running, so the game stays open for bob to
    // join.
    Client alice = signIn(1, "alice", "exec sleep 60");
    alice.gameService().hostGame(new HostGameRequest("Alice's game", "scmp_009", "faf", GameVisibility.PUBLIC,
        "secret", null, null, false)).get(20, TimeUnit.SECONDS);

    verify(alice.desync()).gameStarting(any(), eq(false));
    // The script writes its file after the launch future completes, so this waits until the file
    // has content.
    await(() -> alice.commandLine().toFile().length() > 0);
    List<String> hostArguments = Files.readAllLines(alice.commandLine());
    assertEquals(List.of("/init", "init.lua", "/nobugreport", "/log"), hostArguments.subList(0, 4));
    assertTrue(hostArguments.get(4).matches(".*game_\\d+\\.log"));
    // The host is placed on team 2, start spot 1 and color 1.
    assertTrue(String.join(" ", hostArguments).contains("/team 2 /startspot 1 /color 1 /map scmp_009"));

    Client bob = signIn(2, "bob", "exec sleep 60");
    await(() -> bob.gameService().getGames().size() == 1);
    GameBean game = bob.gameService().getGames().getFirst();
    assertEquals("Alice's game", game.getTitle());
    assertTrue(game.isPasswordProtected());

    // A wrong password fails the join future with a GameLaunchException as its cause, and no
    // command-line file shows that bob's game never started.
    ExecutionException refused = assertThrows(ExecutionException.class,
        () -> bob.gameService().joinGame(game, "wrong").get(20, TimeUnit.SECONDS));
    assertInstanceOf(GameLaunchException.class, refused.getCause());
    assertFalse(Files.exists(bob.commandLine()));

    bob.gameService().joinGame(game, "secret").get(20, TimeUnit.SECONDS);
    await(() -> Files.exists(bob.commandLine()));
    // The second player joins on team 3 at start spot 2.
    assertTrue(String.join(" ", Files.readAllLines(bob.commandLine())).contains("/team 3 /startspot 2"));
    await(() -> game.getNumActivePlayers() == 2);
    alice.gameService().cancelFailedClientLobbyLaunch();
    bob.gameService().cancelFailedClientLobbyLaunch();
  }

  @Test
  @EnabledOnOs(OS.LINUX)
  void matchmakerAndClientLobbyGamesStartOnlyOnceTheirMapIsInstalled() throws Exception {
    Client alice = signIn(1, "alice");
    CompletableFuture<Void> mapInstalled = new CompletableFuture<>();
    // The map download is held open, so the matchmaker launch has to wait on it.
    when(alice.mapService().downloadIfMissing("twin_rivers.v0001")).thenReturn(mapInstalled);

    CompletableFuture<Void> match = alice.gameService()
        .startMatchmakerGame(new GameLaunchResponse(9, GameType.MATCHMAKER, "faf", "twin_rivers.v0001"));
    // No desync report starts while the map is missing, so a matchmaker game reports its start
    // only after the map is installed.
    verify(alice.desync(), never()).gameStarting(any(), anyBoolean());

    mapInstalled.complete(null);
    match.get(20, TimeUnit.SECONDS);
    assertTrue(String.join(" ", Files.readAllLines(alice.commandLine())).contains("/map twin_rivers.v0001"));

    CompletableFuture<Void> lobbyMapInstalled = new CompletableFuture<>();
    when(alice.mapService().downloadIfMissing("stone_clutch.v0002")).thenReturn(lobbyMapInstalled);
    CompletableFuture<Void> lobbyGame = alice.gameService()
        .startGameFromClientLobby(new GameLaunchResponse(1000, GameType.CUSTOM, "faf", "stone_clutch.v0002"), null, 0);
    // A client lobby game, unlike the matchmaker one, has already reported its start while its map
    // download is still pending.
    verify(alice.desync()).gameStarting(any(), anyBoolean());

    lobbyMapInstalled.complete(null);
    lobbyGame.get(20, TimeUnit.SECONDS);
    assertTrue(String.join(" ", Files.readAllLines(alice.commandLine())).contains("/map stone_clutch.v0002"));
  }

  @Test
  @EnabledOnOs(OS.LINUX)
  void aReplayIsWatchedWithItsFeaturedModAndMapFetchedFirst() throws Exception {
    Client alice = signIn(1, "alice");
    Path replay = temp.resolve("42.gapreplay");
    when(alice.mapService().downloadIfMissing("scmp_009")).thenReturn(CompletableFuture.completedFuture(null));

    // The replay file doesn't have to exist, since only its absolute path is passed on to the
    // game.
    alice.gameService().runWithReplay(replay, 42, "faf", "scmp_009").get(20, TimeUnit.SECONDS);

    verify(alice.featuredModUpdater()).update("faf");
    verify(alice.mapService()).downloadIfMissing("scmp_009");
    // The featured mod and the map are fetched first, and the command line ends with the replay
    // path and its id.
    assertTrue(String.join(" ", Files.readAllLines(alice.commandLine()))
        .endsWith("/replay " + replay.toAbsolutePath() + " /replayid 42"));
  }

  @Test
  @EnabledOnOs(OS.LINUX)
  void aFriendsOnlyGameIsListedForTheHostsFriendsOnly() throws Exception {
    Client alice = signIn(1, "alice", "exec sleep 60");
    // Alice signed in first, so the first accessor is hers; she befriends player 3, carol, before
    // she hosts.
    accessors.getFirst().addFriend(3);
    alice.gameService().hostGame(new HostGameRequest("Friends' game", "scmp_009", "faf", GameVisibility.FRIENDS,
        null, null, null, false)).get(20, TimeUnit.SECONDS);

    Client bob = signIn(2, "bob");
    Client carol = signIn(3, "carol");
    await(() -> carol.gameService().getGames().stream().anyMatch(game -> "Friends' game".equals(game.getTitle())));
    // Bob is checked only after carol has seen the game listed, and the game is missing from his
    // list because he is not alice's friend.
    assertTrue(bob.gameService().getGames().stream().noneMatch(game -> "Friends' game".equals(game.getTitle())));
    alice.gameService().cancelFailedClientLobbyLaunch();
  }

  @Test
  @EnabledOnOs(OS.LINUX)
  void aPlayerOutsideTheEnforcedRatingRangeIsRefused() throws Exception {
    Client alice = signIn(1, "alice", "exec sleep 60");
    // The game accepts ratings from 1000 to 2000 and enforces that range, so bob's join fails.
    alice.gameService().hostGame(new HostGameRequest("Rated game", "scmp_009", "faf", GameVisibility.PUBLIC,
        null, 1000, 2000, true)).get(20, TimeUnit.SECONDS);

    Client bob = signIn(2, "bob", "exec sleep 60");
    await(() -> bob.gameService().getGames().stream().anyMatch(game -> "Rated game".equals(game.getTitle())));
    GameBean game = bob.gameService().getGames().stream().filter(listed -> "Rated game".equals(listed.getTitle())).findFirst().orElseThrow();
    ExecutionException refused = assertThrows(ExecutionException.class,
        () -> bob.gameService().joinGame(game, null).get(20, TimeUnit.SECONDS));
    assertInstanceOf(GameLaunchException.class, refused.getCause());
    alice.gameService().cancelFailedClientLobbyLaunch();
  }

  @Test
  @EnabledOnOs(OS.LINUX)
  void aFailedHostLaunchEndsTheGameTheServerMade() throws Exception {
    Client alice = signIn(1, "alice");
    // Deleting the executable makes the launch fail after the server has already created the game.
    Files.delete(alice.commandLine().resolveSibling("ForgedAlliance.exe"));

    ExecutionException failed = assertThrows(ExecutionException.class, () -> alice.gameService().hostGame(new HostGameRequest(
        "Alice's game", "scmp_009", "faf", GameVisibility.PUBLIC, null, null, null, false)).get(20, TimeUnit.SECONDS));

    assertInstanceOf(GameLaunchException.class, failed.getCause());
    // The failed launch must end the game the server made, so the shared registry drops back to
    // zero.
    await(() -> customGames.count() == 0);
  }

  @Test
  @EnabledOnOs(OS.LINUX)
  void aGameThatExitsWithoutSendingGameEndedEndsTheGameTheServerMade() throws Exception {
    // With "exit 1" the game quits right after writing its arguments and never sends a game end.
    Client alice = signIn(1, "alice", "exit 1");

    alice.gameService().hostGame(new HostGameRequest("Alice's game", "scmp_009", "faf", GameVisibility.PUBLIC,
        null, null, null, false)).get(20, TimeUnit.SECONDS);

    await(() -> customGames.count() == 0);
  }

  @Test
  @EnabledOnOs(OS.LINUX)
  void anOpenGameWhoseHostDroppedIsListedAgainAfterTheReconnectAndCanBeJoined() throws Exception {
    // The game tells the client that it sits in its lobby and stays there.
    Path ready = temp.resolve("in-lobby");
    // The script skips arguments up to /gpgnet, opens a TCP connection to the host and port given
    // after it, writes a fixed message, and touches the ready file before it sleeps, so the test
    // knows when the message was sent.
    Client alice = signIn(1, "alice", """
        while [ "$1" != /gpgnet ]; do shift; done
        exec 3<>/dev/tcp/${2%:*}/${2#*:}
        printf '\\x09\\x00\\x00\\x00GameState\\x01\\x00\\x00\\x00\\x01\\x05\\x00\\x00\\x00Lobby' >&3
        touch '{ready}'
        exec sleep 60
        """.replace("{ready}", ready.toString()));
    Client bob = signIn(2, "bob");
    try {
      alice.gameService().hostGame(new HostGameRequest("Alice's game", "scmp_009", "faf", GameVisibility.PUBLIC,
          null, null, null, false)).get(20, TimeUnit.SECONDS);
      await(() -> Files.exists(ready) && bob.gameService().getGames().size() == 1);
      int gameId = bob.gameService().getGames().getFirst().getId();

      // Closing alice's session on the server drops her connection; both lists must first empty
      // and then show the same game id again after she reconnects.
      lobby.getSession(1).close();
      await(() -> bob.gameService().getGames().isEmpty() && alice.gameService().getGames().isEmpty());
      await(() -> bob.gameService().getByUid(gameId) != null);

      GameBean game = bob.gameService().getByUid(gameId);
      assertEquals("Alice's game", game.getTitle());
      assertEquals("alice", game.getHost());
      // Bob can join the relisted game, whose title and host are the same as before the reconnect.
      bob.gameService().joinGame(game, null).get(20, TimeUnit.SECONDS);
      await(() -> Files.exists(bob.commandLine()));
    } finally {
      // Runs in finally so alice's game is ended even if an assertion above fails.
      alice.gameService().cancelFailedClientLobbyLaunch();
    }
  }
}
