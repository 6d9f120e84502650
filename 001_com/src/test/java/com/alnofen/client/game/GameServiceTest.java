package com.alnofen.client.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.alnofen.client.diagnostics.DesyncReportService;
import com.alnofen.client.domain.LeaderboardRatingBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.engine.GapEngineService;
import com.alnofen.client.fa.GameLaunchTarget;
import com.alnofen.client.game.error.GameLaunchException;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.preferences.LinuxGamePrefs;
import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.remote.GapServerAccessor;
import com.alnofen.client.replay.ReplayServer;
import com.alnofen.commons.lobby.Faction;
import com.alnofen.commons.lobby.GameInfo;
import com.alnofen.commons.lobby.GameLaunchResponse;
import com.alnofen.commons.lobby.GameStatus;
import com.alnofen.commons.lobby.GameType;
import com.alnofen.commons.lobby.GameVisibility;
import com.alnofen.commons.lobby.HostGameRequest;
import com.alnofen.commons.lobby.NoticeInfo;
import com.google.common.eventbus.EventBus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.ObjectProvider;

class GameServiceTest {

  @TempDir
  Path temp;

  private GapServerAccessor gapServerAccessor;
  private PlayerService playerService;
  private GapEngineService gapEngineService;
  private DesyncReportService desyncReportService;
  private Preferences preferences;
  private GameService gameService;
  private final Map<Class<?>, Consumer<Object>> listeners = new HashMap<>();

  @BeforeAll
  static void startFx() {
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test
    }
  }

  @BeforeEach
  @SuppressWarnings({"unchecked", "rawtypes"})
  void setUp() throws Exception {
    gapServerAccessor = mock(GapServerAccessor.class);
    org.mockito.Mockito.doAnswer(invocation -> {
      listeners.put(invocation.getArgument(0), invocation.getArgument(1));
      return null;
    }).when(gapServerAccessor).addEventListener(any(), any());
    playerService = mock(PlayerService.class);
    gapEngineService = mock(GapEngineService.class);
    desyncReportService = mock(DesyncReportService.class);
    PreferencesService preferencesService = mock(PreferencesService.class);
    preferences = new Preferences();
    when(preferencesService.getPreferences()).thenReturn(preferences);
    preferences.getData().setBaseDataDirectory(temp.resolve("data"));
    preferences.getForgedAlliance().setInstallationPath(temp.resolve("game"));
    Path executable = Files.createFile(temp.resolve("ForgedAlliance.exe"));
    when(gapEngineService.targetForGame()).thenReturn(new GameLaunchTarget(executable, Path.of("init.lua"), false));

    ObjectProvider<ReplayServer> noReplayServer = mock(ObjectProvider.class);
    gameService = new GameService(gapServerAccessor, playerService, preferencesService, gapEngineService,
        desyncReportService, noReplayServer, new EventBus());
    gameService.afterPropertiesSet();
  }

  private void receive(Object message) {
    listeners.get(message.getClass()).accept(message);
  }

  private static void waitForFx() throws InterruptedException {
    CountDownLatch latch = new CountDownLatch(1);
    Platform.runLater(latch::countDown);
    assertTrue(latch.await(5, TimeUnit.SECONDS));
  }

  @Test
  void launchArgumentsCarryLogRatingPositionAndServerArguments() {
    PlayerBean player = new PlayerBean();
    player.setUsername("alice");
    player.setCountry("DE");
    LeaderboardRatingBean rating = new LeaderboardRatingBean();
    rating.setMean(1500);
    rating.setDeviation(100);
    rating.setNumberOfGames(42);
    player.setLeaderboardRatings(Map.of("ladder_1v1", rating));
    GameLaunchResponse launch = new GameLaunchResponse(7, GameType.CUSTOM, "faf", "scmp_009", Faction.CYBRAN, 2, 4, 3,
        5, List.of("/numgames", "42"), Map.of(), null);

    List<String> arguments = GameService.launchArguments(
        new GameLaunchTarget(Path.of("ForgedAlliance.exe"), Path.of("init.lua"), false),
        Path.of("/logs/game_7.log"), launch, "ladder_1v1", player, 5, "gpgnet://127.0.0.1:1/7/alice.SCFAreplay");

    assertEquals(List.of("/init", "init.lua", "/nobugreport", "/log", Path.of("/logs/game_7.log").toAbsolutePath().toString(),
        "/mean", "1500.0", "/deviation", "100.0", "/numgames", "42", "/country", "DE",
        "/faction", "cybran", "/team", "2", "/startspot", "3", "/players", "4", "/color", "5",
        "/map", "scmp_009", "/savereplay", "gpgnet://127.0.0.1:1/7/alice.SCFAreplay", "/numgames", "42"), arguments);
  }

  @Test
  @EnabledOnOs(OS.LINUX)
  void hostedGameIsListedAndItsLaunchStartsTheGameWithItsArguments() throws Exception {
    Path commandLine = temp.resolve("command-line.txt");
    preferences.getLinuxGame().setMode(LinuxGamePrefs.Mode.CUSTOM);
    preferences.getLinuxGame().setCustomScript("#!/usr/bin/env bash\nshift\nprintf '%s\\n' \"$@\" > '" + commandLine + "'\n");
    PlayerBean alice = new PlayerBean();
    alice.setId(1);
    alice.setUsername("alice");
    when(playerService.getCurrentPlayer()).thenReturn(alice);
    when(playerService.getPlayerByIdIfOnline(1)).thenReturn(Optional.of(alice));

    HostGameRequest request = new HostGameRequest("Alice's game", "scmp_009", "faf", GameVisibility.PUBLIC, null, null, null, false);
    CompletableFuture<Void> hosted = gameService.hostGame(request);
    verify(gapServerAccessor).hostGame(request);

    receive(new GameInfo(7, "Alice's game", "alice", "scmp_009", null, "faf", Map.of(), GameStatus.OPEN, GameType.CUSTOM,
        GameVisibility.PUBLIC, false, 1, 8, "global", null, null, false, null, Map.of("1", List.of("alice")),
        List.of(new GameInfo.TeamIds(1, List.of(1))), null));
    receive(new GameLaunchResponse(7, GameType.CUSTOM, "faf", "scmp_009", null, null, null, null, null, List.of(), Map.of(), null));
    hosted.get(10, TimeUnit.SECONDS);
    waitForFx();

    assertEquals(1, gameService.getGames().size());
    assertEquals(List.of(alice), gameService.getGames().getFirst().getTeams().get(1));
    verify(desyncReportService).gameStarting(any(), eq(false));
    for (int i = 0; i < 100 && gameService.isGameRunning(); i++) {
      Thread.sleep(50);
      waitForFx();
    }
    assertFalse(gameService.isGameRunning());
    List<String> arguments = Files.readAllLines(commandLine);
    assertEquals(List.of("/init", "init.lua", "/nobugreport", "/log"), arguments.subList(0, 4));
    assertTrue(arguments.get(4).endsWith("game_7.log"));
    assertTrue(arguments.containsAll(List.of("/map", "scmp_009")));

    receive(new GameInfo(7, null, null, null, null, null, null, GameStatus.CLOSED, null, null, null, null, null, null,
        null, null, null, null, null, null, null));
    waitForFx();
    assertTrue(gameService.getGames().isEmpty());
  }

  @Test
  void refusedJoinFailsWithTheServersNotice() {
    var game = new com.alnofen.client.domain.GameBean();
    game.setId(9);
    CompletableFuture<Void> joined = gameService.joinGame(game, "wrong");
    verify(gapServerAccessor).requestJoinGame(9, "wrong");

    receive(new NoticeInfo("error", "Bad password"));

    ExecutionException error = assertThrows(ExecutionException.class, () -> joined.get(5, TimeUnit.SECONDS));
    assertInstanceOf(GameLaunchException.class, error.getCause());
    assertFalse(gameService.isGameRunning());
  }
}
