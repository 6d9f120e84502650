/*
 * Starts JavaFX and GameServerStandIn once, logs player 2 into the lobby behind a GameService, and
 * builds the live replay view with LiveReplaysBuilder. Player 1 then hosts a game. The table must
 * stay empty while the game is only open, and it must gain that game once a replay stream for the
 * game's id is written to the live-replay port. The view's state changes on the JavaFX thread, so
 * the checks poll and drain the JavaFX queue between reads.
 */
package com.alnofen.client.vault.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alnofen.client.api.TokenService;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.diagnostics.DesyncReportService;
import com.alnofen.client.domain.GameBean;
import com.alnofen.client.engine.GapEngineService;
import com.alnofen.client.fx2j.theme.vault.replay.LiveReplaysBuilder;
import com.alnofen.client.game.FeaturedModUpdater;
import com.alnofen.client.game.GameService;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.io.UidService;
import com.alnofen.client.map.MapService;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.os.OperatingSystem;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.remote.GapServerAccessor;
import com.alnofen.client.theme.UiService;
import com.alnofen.commons.lobby.GameVisibility;
import com.alnofen.commons.lobby.HostGameRequest;
import com.alnofen.stub.GameServerStandIn;
import com.alnofen.stub.TokenRegistry;
import com.google.common.eventbus.EventBus;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.ObjectProvider;

import reactor.core.publisher.Mono;

/** The live replays view lists the games that the lobby's game info reports as running, not the open ones. */
class LiveReplayListTest {

  private static GameServerStandIn.Handle standIn;
  /**
   * Every accessor the test creates, so that disconnect in AfterEach can close them all.
   */
  private final List<GapServerAccessor> accessors = new ArrayList<>();

  @BeforeAll
  static void start() throws Exception {
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test
    }
    standIn = GameServerStandIn.start(Path.of("stubs/data/seed.json"), 0, 0);
    System.setProperty("nativeDir", Path.of("stubs/natives").toAbsolutePath().toString());
  }

  @AfterAll
  static void stop() {
    standIn.stop();
  }

  @AfterEach
  void disconnect() {
    accessors.forEach(GapServerAccessor::disconnect);
  }

  /**
   * Builds an accessor for the given player id and login whose token service returns a token
   * issued by TokenRegistry. The accessor is not yet connected.
   */
  private GapServerAccessor accessor(int playerId, String login) {
    ClientProperties clientProperties = new ClientProperties();
    clientProperties.getServer().setHost("127.0.0.1");
    clientProperties.getServer().setPort(standIn.lobbyPort());
    TokenService tokenService = mock(TokenService.class);
    when(tokenService.getRefreshedTokenValue()).thenReturn(Mono.just(TokenRegistry.issue(playerId, login)));
    GapServerAccessor accessor = new GapServerAccessor(clientProperties, tokenService,
        new UidService(OperatingSystem.current()), mock(NotificationService.class), mock(I18n.class));
    accessors.add(accessor);
    return accessor;
  }

  /**
   * Checks the condition up to 200 times with a 50 ms sleep, about ten seconds in all. It drains
   * the JavaFX queue each round so queued updates are applied before the next check. The final
   * assertion turns a timeout into a failure.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      fxSync();
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }

  /**
   * Queues a task on the JavaFX thread and waits up to five seconds for it, so that everything
   * queued earlier has run. A timeout here is not reported; only the caller's later check fails.
   */
  private static void fxSync() throws InterruptedException {
    CountDownLatch latch = new CountDownLatch(1);
    Platform.runLater(latch::countDown);
    latch.await(5, TimeUnit.SECONDS);
  }

  private static GameBean alicesGame(GameService gameService) {
    // Streams the list while holding its monitor, so the read does not overlap writers that lock
    // the same list. Returns null while no game has that title.
    synchronized (gameService.getGames()) {
      return gameService.getGames().stream().filter(game -> "Alice's game".equals(game.getTitle())).findFirst().orElse(null);
    }
  }

  @Test
  @SuppressWarnings("unchecked")
  void aHostedGameIsListedOnceItRuns() throws Exception {
    GapServerAccessor bob = accessor(2, "bob");
    GameService gameService = new GameService(bob, mock(PlayerService.class), mock(PreferencesService.class),
        mock(GapEngineService.class), mock(FeaturedModUpdater.class), mock(MapService.class), mock(DesyncReportService.class),
        mock(ObjectProvider.class), new EventBus());
    // Called by hand because no Spring context runs it, and before the login.
    gameService.afterPropertiesSet();
    bob.connectAndLogIn().get(20, TimeUnit.SECONDS);
    LiveReplayController controller = new LiveReplayController(gameService, mock(MapService.class),
        mock(UiService.class), mock(I18n.class), mock(LiveReplayViewFactory.class));
    CountDownLatch built = new CountDownLatch(1);
    // The view is built and displayed on the JavaFX thread, and the latch tells the test when that
    // is done.
    Platform.runLater(() -> {
      new LiveReplaysBuilder().build(controller, null, ResourceBundle.getBundle("i18n/messages"), null);
      controller.onDisplay(null);
      built.countDown();
    });
    assertTrue(built.await(10, TimeUnit.SECONDS));

    GapServerAccessor alice = accessor(1, "alice");
    alice.connectAndLogIn().get(20, TimeUnit.SECONDS);
    // A freshly hosted game is open but not yet running.
    alice.hostGame(new HostGameRequest("Alice's game", "scmp_009", "faf", GameVisibility.PUBLIC, null, null, null, false));
    await(() -> alicesGame(gameService) != null);
    fxSync();
    // The game is known to GameService, yet the live list stays empty while the game is only open.
    assertTrue(controller.tableView.getItems().isEmpty());

    // The host's game streams its replay to the live-replay server once it runs.
    int gameId = alicesGame(gameService).getId();
    try (Socket socket = new Socket("127.0.0.1", standIn.liveReplayPort()); OutputStream out = socket.getOutputStream()) {
      // The stream header is "P/", then the game id, then "/alice.SCFAreplay", ending in a NUL
      // byte; for game id 7 this gives "P/7/alice.SCFAreplay\0".
      out.write(("P/" + gameId + "/alice.SCFAreplay\0").getBytes(StandardCharsets.UTF_8));
      out.flush();
      // The wait runs inside the try, so the socket stays open until the game shows up.
      await(() -> controller.tableView.getItems().size() == 1);
    }
    assertEquals("Alice's game", controller.tableView.getItems().getFirst().getTitle());
  }
}
