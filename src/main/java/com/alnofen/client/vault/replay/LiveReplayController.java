/*
 * Lists the lobby's games that are playing and have a start time in a filtered, sorted table. Each
 * row has a watch button, and the selected game shows a detail pane under the table. While the
 * view is shown, a listener on the service's game list rebuilds the rows on the FX thread. A
 * one-second clock redraws the table and the detail pane so countdowns move. Rows flow from
 * liveGames through filteredGames into a sorted list bound to the table's column sorting, and the
 * filter toggle only changes the predicate. onDisplay attaches the listener and starts the clock,
 * and onHide undoes both.
 */
package com.alnofen.client.vault.replay;

import com.alnofen.client.domain.GameBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.AbstractViewController;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.game.GameService;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.main.event.NavigateEvent;
import com.alnofen.client.map.MapService;
import com.alnofen.client.map.MapService.PreviewSize;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.util.RatingUtil;
import com.alnofen.commons.lobby.GameStatus;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The games in progress that the lobby announces, with a watch button each; a selected game shows
 * its detail below the table. The filter button hides games with sim mods.
 */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class LiveReplayController extends AbstractViewController<VBox> {

  private final GameService gameService;
  private final MapService mapService;
  private final UiService uiService;
  private final I18n i18n;
  private final LiveReplayViewFactory liveReplayViewFactory;

  @FXML
  public VBox root;
  @FXML
  public ToggleButton filterButton;
  @FXML
  public Label filteredGamesCountLabel;
  @FXML
  public TableView<GameBean> tableView;
  @FXML
  public TableColumn<GameBean, Image> mapPreviewColumn;
  @FXML
  public TableColumn<GameBean, OffsetDateTime> startTimeColumn;
  @FXML
  public TableColumn<GameBean, String> gameTitleColumn;
  @FXML
  public TableColumn<GameBean, String> playersColumn;
  @FXML
  public TableColumn<GameBean, Number> averageRatingColumn;
  @FXML
  public TableColumn<GameBean, String> hostColumn;
  @FXML
  public TableColumn<GameBean, String> modsColumn;
  @FXML
  public TableColumn<GameBean, GameBean> watchColumn;

  /** The running games, followed on the FX thread. */
  private final ObservableList<GameBean> liveGames = FXCollections.observableArrayList();
  /**
   * The listener can be called off the FX thread, so it only schedules refreshGames there. It is
   * kept in a field so onHide can remove the same instance.
   */
  private final ListChangeListener<GameBean> gamesListener = change -> JavaFxUtil.runLater(this::refreshGames);
  private FilteredList<GameBean> filteredGames;
  /**
   * The detail pane now in root, or null when no row is selected; showDetail replaces it.
   */
  private LiveReplayViewFactory.View detail;
  /**
   * Made on first display and reused, and it runs only between onDisplay and onHide.
   */
  private Timeline clock;

  @Override
  public void initialize() {
    filteredGames = new FilteredList<>(liveGames);
    SortedList<GameBean> sorted = new SortedList<>(filteredGames);
    // Binding the sorted list's comparator to the table's lets clicks on column headers sort the
    // filtered rows without reordering liveGames.
    sorted.comparatorProperty().bind(tableView.comparatorProperty());
    tableView.setItems(sorted);
    tableView.setPlaceholder(new Label(i18n.get("liveReplays.noGames")));

    // The preview is loaded once, when the cell value is made.
    mapPreviewColumn.setCellValueFactory(cell -> new SimpleObjectProperty<>(
        mapService.loadPreview(cell.getValue().getMapFolderName(), PreviewSize.SMALL)));
    mapPreviewColumn.setCellFactory(column -> new TableCell<>() {
      private final ImageView imageView = new ImageView();

      {
        imageView.setFitWidth(40);
        imageView.setFitHeight(40);
      }

      @Override
      protected void updateItem(Image image, boolean empty) {
        super.updateItem(image, empty);
        // Cleared on empty rows, since cells are reused for other rows while scrolling.
        imageView.setImage(empty ? null : image);
        setGraphic(empty ? null : imageView);
      }
    });
    startTimeColumn.setCellValueFactory(cell -> cell.getValue().startTimeProperty());
    startTimeColumn.setCellFactory(column -> new TableCell<>() {
      @Override
      protected void updateItem(OffsetDateTime time, boolean empty) {
        super.updateItem(time, empty);
        // The start instant is shown as a short localized time, in the system's zone and the
        // user's locale. A row without a start time shows nothing.
        setText(empty || time == null ? null : DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
            .withLocale(i18n.getUserSpecificLocale()).format(time.atZoneSameInstant(java.time.ZoneId.systemDefault())));
      }
    });
    gameTitleColumn.setCellValueFactory(cell -> cell.getValue().titleProperty());
    // The binding follows both counts, so a row reads e.g. "3/8" and changes as players leave.
    playersColumn.setCellValueFactory(cell -> Bindings.createStringBinding(
        () -> cell.getValue().getNumActivePlayers() + "/" + cell.getValue().getMaxPlayers(),
        cell.getValue().numActivePlayersProperty(), cell.getValue().maxPlayersProperty()));
    // Computed once when the cell value is made and not bound to the teams.
    averageRatingColumn.setCellValueFactory(cell -> new SimpleObjectProperty<>(averageRating(cell.getValue())));
    hostColumn.setCellValueFactory(cell -> cell.getValue().hostProperty());
    modsColumn.setCellValueFactory(cell -> new SimpleStringProperty(modsOf(cell.getValue())));
    watchColumn.setCellValueFactory(cell -> new SimpleObjectProperty<>(cell.getValue()));
    watchColumn.setCellFactory(column -> new TableCell<>() {
      // One watch button per cell, reused as the cell shows other games.
      private final WatchButtonController watch = uiService.loadFxml("theme/vault/replay/watch_button.fxml");

      @Override
      protected void updateItem(GameBean game, boolean empty) {
        super.updateItem(game, empty);
        if (empty || game == null) {
          setGraphic(null);
          return;
        }
        // The table's clock drives the countdown. Each tick refreshes the table, which runs
        // updateItem again and so refreshAvailability, so the button needs no timeline of its own.
        watch.setGameWithExternalClock(game);
        setGraphic(watch.getRoot());
      }
    });

    // A null selection, when it is cleared, removes the detail pane.
    tableView.getSelectionModel().selectedItemProperty().addListener((obs, old, game) -> showDetail(game));
    filterButton.selectedProperty().addListener((obs, old, value) -> applyFilter());
    // Runs once so the count label matches the toggle's starting state.
    applyFilter();
  }

  /**
   * Averages the leaderboard rating of every player across all teams, using the game's leaderboard
   * or "global" when it has none, and rounds to a whole number. For example, ratings 1200 and 1501
   * average 1350.5, which shows as 1351. No teams or no players give 0.
   */
  private static Number averageRating(GameBean game) {
    Map<Integer, List<PlayerBean>> teams = game.getTeams();
    if (teams == null) {
      return 0;
    }
    OptionalDouble average = teams.values().stream().flatMap(List::stream)
        .mapToInt(player -> RatingUtil.getLeaderboardRating(player, game.getLeaderboard() == null ? "global"
            : game.getLeaderboard()))
        .average();
    return (int) Math.round(average.orElse(0));
  }

  private static String modsOf(GameBean game) {
    // Joins the values of the sim mod map, e.g. "A, B". A game without that map shows an empty
    // cell.
    return game.getSimMods() == null ? "" : String.join(", ", game.getSimMods().values());
  }

  @Override
  protected void onDisplay(NavigateEvent navigateEvent) {
    // Attached before the copy is taken so changes after it still reach the view.
    gameService.getGames().addListener(gamesListener);
    refreshGames();
    if (clock == null) {
      clock = new Timeline(new KeyFrame(javafx.util.Duration.seconds(1), event -> tick()));
      clock.setCycleCount(Timeline.INDEFINITE);
    }
    clock.play();
  }

  @Override
  public void onHide() {
    // Detached so a hidden view stops rebuilding rows; onDisplay attaches it again.
    gameService.getGames().removeListener(gamesListener);
    if (clock != null) {
      clock.stop();
    }
  }

  private void tick() {
    // Redraws every visible row each second, which moves the watch buttons' countdowns.
    tableView.refresh();
    if (detail != null) {
      detail.tick();
    }
  }

  /** Games that are being played and have started. */
  private void refreshGames() {
    List<GameBean> games;
    // The copy is taken while holding the list's lock, so code holding the same lock can't change
    // the list during the stream.
    synchronized (gameService.getGames()) {
      games = gameService.getGames().stream()
          .filter(game -> game.getStatus() == GameStatus.PLAYING && game.getStartTime() != null)
          .toList();
    }
    liveGames.setAll(games);
    // Recomputes the hidden count, which depends on the new size of liveGames.
    applyFilter();
  }

  public void onFilterButtonClicked() {
    applyFilter();
  }

  private void applyFilter() {
    boolean hideModded = filterButton.isSelected();
    // With the toggle off every game passes. With it on, only games with a null or empty sim mod
    // map pass.
    filteredGames.setPredicate(game -> !hideModded || game.getSimMods() == null || game.getSimMods().isEmpty());
    // Suppose 10 games are running, 3 of them with sim mods, and the toggle is on. Then 3 are
    // hidden and the label gets 3 and 10; with none hidden the label is empty.
    int hidden = liveGames.size() - filteredGames.size();
    filteredGamesCountLabel.setText(hidden == 0 ? "" : i18n.get("filteredOutItemsCount", hidden, liveGames.size()));
  }

  private void showDetail(GameBean game) {
    // The old pane is taken out and closed before a new one is made, so root never holds more than
    // one detail pane.
    if (detail != null) {
      root.getChildren().remove(detail.root());
      detail.close();
      detail = null;
    }
    if (game == null) {
      return;
    }
    detail = liveReplayViewFactory.detail(game);
    // Closing the pane clears the selection, which comes back to this method with null.
    detail.onClose(() -> tableView.getSelectionModel().clearSelection());
    root.getChildren().add(detail.root());
  }

  @Override
  public VBox getRoot() {
    return root;
  }
}
