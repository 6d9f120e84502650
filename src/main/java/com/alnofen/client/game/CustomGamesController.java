/*
 * Shows the open custom games. initialize wraps the game service's games in a filtered list whose
 * predicate joins OPEN_CUSTOM_GAMES with the filter panel's predicate. A label counts the games
 * hidden out of the open ones. The tiles and table buttons each load a new view over the same
 * filtered list and pass its selection to the detail controller. A matchmaking toolbar shows a
 * card per queue and keeps the chosen factions in the preferences.
 */
package com.alnofen.client.game;

import com.alnofen.client.domain.GameBean;
import com.alnofen.client.fx.AbstractViewController;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.teammatchmaking.MatchmakingQueueItemController;
import com.alnofen.client.teammatchmaking.TeamMatchmakingService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.ui.dialog.Dialog;
import com.alnofen.commons.lobby.Faction;
import com.alnofen.commons.lobby.GameStatus;
import com.alnofen.commons.lobby.GameType;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.collections.ListChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Popup;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The custom games tab: the open custom games as tiles or as a table, narrowed by the filter panel,
 * with the selected game's detail beside them.
 */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class CustomGamesController extends AbstractViewController<StackPane> {

  /** Only open custom games are listed; running and matchmaker games are not joinable. */
  static final Predicate<GameBean> OPEN_CUSTOM_GAMES = game -> game.getStatus() == GameStatus.OPEN
      && game.getGameType() != GameType.MATCHMAKER;

  private final GameService gameService;
  private final UiService uiService;
  private final I18n i18n;
  private final PreferencesService preferencesService;
  private final TeamMatchmakingService teamMatchmakingService;

  public StackPane gamesRoot;
  public Button createGameButton;
  public ToggleButton filterButton;
  public Label filteredGamesCountLabel;
  public HBox matchmakingToolbar;
  public HBox matchmakingQueuePane;
  public MenuButton matchmakingFactionsButton;
  public Region matchmakingUefFactionIcon;
  public Region matchmakingCybranFactionIcon;
  public Region matchmakingAeonFactionIcon;
  public Region matchmakingSeraphimFactionIcon;
  public CheckMenuItem matchmakingUefFactionMenuItem;
  public CheckMenuItem matchmakingCybranFactionMenuItem;
  public CheckMenuItem matchmakingAeonFactionMenuItem;
  public CheckMenuItem matchmakingSeraphimFactionMenuItem;
  public Button matchmakingPartyButton;
  public Slider customGamesListUiScaleSlider;
  public Label customGamesListUiScaleValueLabel;
  public ToggleButton tableButton;
  public ToggleGroup viewToggleGroup;
  public ToggleButton tilesButton;
  public ToggleButton toggleGameDetailPaneButton;
  public AnchorPane gameViewContainer;
  public ScrollPane gameDetailPane;
  public GameDetailController gameDetailController;
  public StackPane gamesLoadingOverlay;

  private FilteredList<GameBean> filteredGames;
  /**
   * Loaded once in initialize; its predicate feeds the filtered list and its root fills the filter
   * popup.
   */
  private CustomGamesFilterController filterController;
  /**
   * Created on the first filter click and reused after that.
   */
  private Popup filterPopup;

  @Override
  public void initialize() {
    // Managed follows visible, so the hidden detail pane or toolbar leaves no gap.
    JavaFxUtil.bindManagedToVisible(gameDetailPane, matchmakingToolbar);
    filterController = uiService.loadFxml("theme/filter/filter.fxml");
    filteredGames = new FilteredList<>(gameService.getGames(), OPEN_CUSTOM_GAMES);
    filterController.predicateProperty().addListener((observable, oldValue, newValue) -> updateFilter());
    // The count is refreshed when the shown games change and when the source list changes. The
    // source listener defers its refresh to the JavaFX thread.
    filteredGames.addListener((ListChangeListener<GameBean>) change -> updateCount());
    gameService.getGames().addListener((ListChangeListener<GameBean>) change -> JavaFxUtil.runLater(this::updateCount));
    // Run once so the predicate and the count reflect the filter's starting state.
    updateFilter();

    gameDetailPane.visibleProperty().bind(toggleGameDetailPaneButton.selectedProperty());
    toggleGameDetailPaneButton.setSelected(true);

    customGamesListUiScaleSlider.valueProperty().addListener((observable, oldValue, newValue) -> {
      // For a slider value of 1.25 the label reads "125 %" and the font size becomes 15.0px, which
      // is 12 × 1.25.
      customGamesListUiScaleValueLabel.setText(Math.round(newValue.doubleValue() * 100) + " %");
      gameViewContainer.setStyle("-fx-font-size: " + (12 * newValue.doubleValue()) + "px;");
    });

    initializeMatchmakingToolbar();
    // setSelected does not fire the button's action, so the tiles view is loaded by an explicit
    // call.
    tilesButton.setSelected(true);
    onTilesButtonClicked();
  }

  private void updateFilter() {
    Predicate<GameBean> userFilter = filterController.predicateProperty().get();
    // The user filter can only narrow the open custom games, never add others.
    filteredGames.setPredicate(game -> OPEN_CUSTOM_GAMES.test(game) && userFilter.test(game));
    // The filter button stays selected while any filter is active.
    filterButton.setSelected(filterController.isAnyFilterActive());
    updateCount();
  }

  private void updateCount() {
    long open = gameService.getGames().stream().filter(OPEN_CUSTOM_GAMES).count();
    // The label gets the number hidden and the number open. For example, 10 open with 7 shown
    // gives 3 and 10.
    filteredGamesCountLabel.setText(i18n.get("filteredOutItemsCount", open - filteredGames.size(), open));
  }

  private void initializeMatchmakingToolbar() {
    Map<CheckMenuItem, Faction> factionItems = Map.of(
        matchmakingUefFactionMenuItem, Faction.UEF,
        matchmakingCybranFactionMenuItem, Faction.CYBRAN,
        matchmakingAeonFactionMenuItem, Faction.AEON,
        matchmakingSeraphimFactionMenuItem, Faction.SERAPHIM);
    // The menu checkmarks start from the stored faction preference.
    List<Faction> selected = preferencesService.getPreferences().getMatchmaker().getFactions();
    factionItems.forEach((item, faction) -> item.setSelected(selected.contains(faction)));
    Map<Region, Faction> factionIcons = Map.of(
        matchmakingUefFactionIcon, Faction.UEF,
        matchmakingCybranFactionIcon, Faction.CYBRAN,
        matchmakingAeonFactionIcon, Faction.AEON,
        matchmakingSeraphimFactionIcon, Faction.SERAPHIM);
    // Each faction icon shows only while its faction is chosen, and it is recomputed when the
    // factions property changes.
    factionIcons.forEach((icon, faction) -> icon.visibleProperty().bind(
        javafx.beans.binding.Bindings.createBooleanBinding(() -> selected.contains(faction),
            preferencesService.getPreferences().getMatchmaker().factionsProperty())));
    // The queues render once at once and again on every change to the queue list.
    JavaFxUtil.addAndTriggerListener(teamMatchmakingService.getQueues(), observable -> JavaFxUtil.runLater(this::renderQueues));
  }

  private void renderQueues() {
    // The toolbar hides when there are no queues. Each render loads new card controllers for every
    // queue.
    matchmakingToolbar.setVisible(!teamMatchmakingService.getQueues().isEmpty());
    matchmakingQueuePane.getChildren().setAll(teamMatchmakingService.getQueues().stream().map(queue -> {
      MatchmakingQueueItemController controller = uiService.loadFxml("theme/play/teammatchmaking/matchmaking_queue_card.fxml");
      controller.setQueue(queue);
      return (Node) controller.getRoot();
    }).toList());
  }

  public void onMatchmakingFactionMenuItemClicked() {
    // Factions are stored in a fixed order, UEF, Cybran, Aeon, Seraphim, whatever order they were
    // clicked in. The same list is updated in place and saved in the background.
    List<Faction> factions = new java.util.ArrayList<>();
    if (matchmakingUefFactionMenuItem.isSelected()) factions.add(Faction.UEF);
    if (matchmakingCybranFactionMenuItem.isSelected()) factions.add(Faction.CYBRAN);
    if (matchmakingAeonFactionMenuItem.isSelected()) factions.add(Faction.AEON);
    if (matchmakingSeraphimFactionMenuItem.isSelected()) factions.add(Faction.SERAPHIM);
    preferencesService.getPreferences().getMatchmaker().getFactions().setAll(factions);
    preferencesService.storeInBackground();
  }

  public void onMatchmakingPartyButtonClicked() {
    var controller = uiService.<com.alnofen.client.fx.Controller<? extends Node>>loadFxml("theme/play/teammatchmaking/party.fxml");
    uiService.showInDialog(gamesRoot, controller.getRoot(), i18n.get("teammatchmaking.partyTitle"));
  }

  public void onCreateGameButtonClicked() {
    CreateGameController controller = uiService.loadFxml("theme/play/create_game.fxml");
    Dialog dialog = uiService.showInDialog(gamesRoot, controller.getRoot(), i18n.get("games.create"));
    // The dialog must exist before its close can become the create controller's close action.
    controller.setOnCloseButtonClickedListener(dialog::close);
  }

  public void onFilterButtonClicked() {
    // Auto-hide closes the popup on a click outside it.
    if (filterPopup == null) {
      filterPopup = new Popup();
      filterPopup.setAutoHide(true);
      filterPopup.getContent().add(filterController.getRoot());
      // When hidden, the button shows whether a filter is active rather than whether the popup is
      // open.
      filterPopup.setOnHidden(event -> filterButton.setSelected(filterController.isAnyFilterActive()));
    }
    if (filterPopup.isShowing()) {
      filterPopup.hide();
      return;
    }
    // The popup opens at the button's lower-left corner, in screen coordinates.
    var bounds = filterButton.localToScreen(filterButton.getBoundsInLocal());
    filterPopup.show(filterButton, bounds.getMinX(), bounds.getMaxY());
    // Clicking a selected toggle unselects it, so it is set back to selected while the popup is
    // open.
    filterButton.setSelected(true);
  }

  public void onTableButtonClicked() {
    // Each switch loads a new view controller and replaces the old view. The detail pane follows
    // only the new view's selection.
    GamesTableController controller = uiService.loadFxml("theme/play/games_table.fxml");
    controller.initializeGameTable(filteredGames);
    controller.selectedGameProperty().addListener((observable, oldValue, newValue) -> gameDetailController.setGame(newValue));
    showGameView(controller.getRoot());
  }

  public void onTilesButtonClicked() {
    GamesTilesContainerController controller = uiService.loadFxml("theme/play/games_tiles_container.fxml");
    controller.createTiledFlowPane(filteredGames);
    controller.selectedGameProperty().addListener((observable, oldValue, newValue) -> gameDetailController.setGame(newValue));
    showGameView(controller.getRoot());
  }

  private void showGameView(Node view) {
    gameViewContainer.getChildren().setAll(view);
    // Zero anchors make the view fill the container.
    JavaFxUtil.setAnchors(view, 0d);
  }

  @Override
  public StackPane getRoot() {
    return gamesRoot;
  }
}
