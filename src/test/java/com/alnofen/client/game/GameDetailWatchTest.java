/*
 * Tests for the game list screens, building real controllers through the generated builders on the
 * JavaFX application thread. Each test hands its UI work to that thread with Platform.runLater and
 * then waits for it. A FutureTask carries a value back and blocks the test thread until the work
 * is done, while verify with a timeout polls for a call that has no result. The tests cover the
 * detail's watch button, tile selection when the list is replaced, the average rating in tiles and
 * the table, numeric sorting, and releasing tiles after a redraw.
 */
package com.alnofen.client.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.alnofen.client.domain.GameBean;
import com.alnofen.client.domain.LeaderboardRatingBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.contextmenu.ContextMenuBuilder;
import com.alnofen.client.fx2j.theme.play.GameCardBuilder;
import com.alnofen.client.fx2j.theme.play.GameDetailBuilder;
import com.alnofen.client.fx2j.theme.play.GamesTableBuilder;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.map.MapService;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.replay.LiveReplayService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.vault.replay.WatchButtonController;
import com.alnofen.commons.lobby.GameStatus;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

/** The detail shows the selected game while it is listed, and its watch button watches that game. */
class GameDetailWatchTest {

  /**
   * Platform.startup throws IllegalStateException when the toolkit already runs in this JVM, so a
   * second test class in the same run reaches the catch.
   */
  @BeforeAll
  static void startToolkit() {
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test
    }
  }

  @Test
  void watchButtonOfTheDetailWatchesTheSelectedGame() {
    LiveReplayService liveReplayService = mock(LiveReplayService.class);
    // Stubs the delay and the replay call so the button's action gets answers; the replay future
    // is already complete.
    when(liveReplayService.getWatchDelayTime(any())).thenReturn(Optional.of(Duration.ZERO));
    when(liveReplayService.runLiveReplay(any())).thenReturn(CompletableFuture.completedFuture(null));
    GameDetailController controller = new GameDetailController(mock(MapService.class), mock(UiService.class),
        mock(JoinGameHelper.class));
    GameBean game = new GameBean();
    game.setId(7);
    game.setStatus(GameStatus.PLAYING);

    // Building and firing must happen on the FX thread. The test thread does not wait for this
    // runnable, which is why the check below uses a timeout.
    Platform.runLater(() -> {
      // The factory returns a WatchButtonController bound to the mocked service for every
      // requested type.
      new GameDetailBuilder().build(controller, null, ResourceBundle.getBundle("i18n/messages"),
          type -> new WatchButtonController(liveReplayService, mock(NotificationService.class), mock(I18n.class)));
      controller.setGame(game);
      controller.watchButton.fire();
    });

    // Polls for up to 5 seconds until runLiveReplay has been called with this same game.
    verify(liveReplayService, timeout(5000)).runLiveReplay(game);
  }

  @Test
  @SuppressWarnings("unchecked")
  void aSelectedTileThatLeavesTheListIsNoLongerSelected() {
    GameTileController tile = mock(GameTileController.class);
    // The mocked tile still needs a real root node so the container can add it to the flow pane.
    when(tile.getRoot()).thenReturn(new GridPane());
    UiService uiService = mock(UiService.class);
    when(uiService.loadFxml("theme/play/game_card.fxml")).thenReturn(tile);
    GamesTilesContainerController tiles = new GamesTilesContainerController(uiService);
    // Assigned by hand because no FXML injection takes place here.
    tiles.tiledFlowPane = new FlowPane();
    GameBean game = new GameBean();
    ObservableList<GameBean> games = FXCollections.observableArrayList(game);
    tiles.createTiledFlowPane(games);
    // Captures the listener the container registers on the tile, so calling it acts like a user
    // selecting that tile.
    ArgumentCaptor<Consumer<GameBean>> onSelected = ArgumentCaptor.forClass(Consumer.class);
    verify(tile).setOnSelectedListener(onSelected.capture());
    onSelected.getValue().accept(game);

    // After a reconnect the server lists its games again, as new objects.
    games.setAll(new GameBean());

    // The only listed game is now a different object, so no game may stay selected.
    assertNull(tiles.selectedGameProperty().get());
  }

  @Test
  void aTileShowsTheAverageRatingOfThePlayersThatJoined() throws Exception {
    // A real tile controller, so the label text is computed by its own code.
    GameTileController tile = new GameTileController(mock(MapService.class), mock(JoinGameHelper.class),
        mock(ContextMenuBuilder.class), mock(UiService.class));
    GameBean game = new GameBean();
    // At first one player at 1500 has joined.
    game.setTeams(Map.of(1, List.of(player(1500))));
    FutureTask<String> shown = new FutureTask<>(() -> {
      new GameCardBuilder().build(tile, null, ResourceBundle.getBundle("i18n/messages"), type -> null);
      tile.setGame(game);
      // A game info: GameService sets the player count, then the teams.
      game.setNumActivePlayers(2);
      game.setTeams(Map.of(1, List.of(player(1500)), 2, List.of(player(1300))));
      // Two teams of 1500 and 1300 average to (1500 + 1300) / 2 = 1400. A label that read the
      // teams only when the player count changed would still show 1500.
      return tile.avgRatingLabel.getText();
    });
    Platform.runLater(shown);

    // get blocks until the FX thread has run the task, and rethrows its failures as an
    // ExecutionException.
    assertEquals("1400", shown.get());
  }

  @Test
  void aTileThatARedrawReplacedIsNotKeptByItsGame() throws Exception {
    // Weak references let the test see whether anything else still holds a tile it built.
    List<WeakReference<GameTileController>> built = new ArrayList<>();
    UiService uiService = mock(UiService.class);
    // thenAnswer runs on every load, so each redraw builds a fresh, fully built tile and records
    // it.
    when(uiService.loadFxml("theme/play/game_card.fxml")).thenAnswer(invocation -> {
      GameTileController tile = new GameTileController(mock(MapService.class), mock(JoinGameHelper.class),
          mock(ContextMenuBuilder.class), uiService);
      new GameCardBuilder().build(tile, null, ResourceBundle.getBundle("i18n/messages"), type -> null);
      built.add(new WeakReference<>(tile));
      return tile;
    });
    GamesTilesContainerController tiles = new GamesTilesContainerController(uiService);
    tiles.tiledFlowPane = new FlowPane();
    GameBean game = new GameBean();
    ObservableList<GameBean> games = FXCollections.observableArrayList(game);
    FutureTask<Void> redrawn = new FutureTask<>(() -> {
      tiles.createTiledFlowPane(games);
      // a second game is listed: every tile is drawn anew, the first game's too
      games.add(new GameBean());
    }, null);
    Platform.runLater(redrawn);
    redrawn.get();

    // System.gc is only a request, so it is repeated up to 50 times with 20 ms pauses, stopping
    // early once the first tile is gone.
    for (int i = 0; i < 50 && built.getFirst().get() != null; i++) {
      System.gc();
      Thread.sleep(20);
    }
    // The tile drawn first for the first game must have become collectable, so nothing reachable
    // still refers to it.
    assertNull(built.getFirst().get());
  }

  @Test
  void theTableShowsTheAverageRatingOfThePlayersThatJoined() throws Exception {
    GamesTableController table = new GamesTableController(mock(MapService.class), mock(JoinGameHelper.class),
        mock(ContextMenuBuilder.class));
    GameBean game = new GameBean();
    FutureTask<String> shown = new FutureTask<>(() -> {
      new GamesTableBuilder().build(table, null, ResourceBundle.getBundle("i18n/messages"), type -> null);
      table.initializeGameTable(FXCollections.observableArrayList(game));
      // The cell value for row 0 is taken before any player joins; reading it afterwards checks
      // that it follows the later team change.
      var cell = table.averageRatingColumn.getCellObservableValue(0);
      // The row is shown before the players join: a game info sets the teams later.
      game.setTeams(Map.of(1, List.of(player(1500)), 2, List.of(player(1300))));
      return cell.getValue();
    });
    Platform.runLater(shown);

    assertEquals("1400", shown.get());
  }

  @Test
  void theTableSortsByAverageRatingAsNumbers() throws Exception {
    GamesTableController table = new GamesTableController(mock(MapService.class), mock(JoinGameHelper.class),
        mock(ContextMenuBuilder.class));
    GameBean strong = new GameBean();
    // 1400 and 900 sort in opposite orders as text ("1400" before "900") and as numbers (900
    // before 1400).
    strong.setTeams(Map.of(1, List.of(player(1400))));
    GameBean weak = new GameBean();
    weak.setTeams(Map.of(1, List.of(player(900))));
    FutureTask<GameBean> first = new FutureTask<>(() -> {
      new GamesTableBuilder().build(table, null, ResourceBundle.getBundle("i18n/messages"), type -> null);
      table.initializeGameTable(FXCollections.observableArrayList(strong, weak));
      // A new column sorts ascending, so a numeric sort puts the 900 game first.
      table.gamesTable.getSortOrder().setAll(table.averageRatingColumn);
      return table.gamesTable.getItems().getFirst();
    });
    Platform.runLater(first);

    assertEquals(weak, first.get());
  }

  /**
   * Builds a player whose only leaderboard rating is under the key "global" with the given mean.
   */
  private static PlayerBean player(float mean) {
    LeaderboardRatingBean rating = new LeaderboardRatingBean();
    rating.setMean(mean);
    PlayerBean player = new PlayerBean();
    player.setLeaderboardRatings(Map.of("global", rating));
    return player;
  }
}
