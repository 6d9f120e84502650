/*
 * Shows one game's details beside the list and keeps them current while that game stays selected.
 * `setGame` moves a single weak listener from the previous game's properties to the new game's
 * properties, then calls `render`. `render` fills every label, button and the team list from the
 * game's current values. Any change to a watched property schedules a complete re-render on the FX
 * thread. Buttons and panes have their layout space bound to their visibility, so hiding one also
 * removes the gap it would leave.
 */
package com.alnofen.client.game;

import com.alnofen.client.domain.GameBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.map.MapService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.util.PopupUtil;
import com.alnofen.client.vault.replay.WatchButtonController;
import com.alnofen.commons.lobby.GameStatus;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.WeakInvalidationListener;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** The selected game beside the list: map, host, players, mods and the teams. */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class GameDetailController implements Controller<GridPane> {

  private final MapService mapService;
  private final UiService uiService;
  private final JoinGameHelper joinGameHelper;

  public GridPane gameDetailRoot;
  public StackPane mapPreviewContainer;
  public ImageView mapImageView;
  public Button generateMapButton;
  public Label gameTitleLabel;
  public Label gameTypeLabel;
  public Label mapLabel;
  public Label hostLabel;
  public Label numberOfPlayersLabel;
  public Label ratingRangeLabel;
  public VBox simModsPane;
  public Label simModsLabel;
  public Label playtimeLabel;
  public WatchButtonController watchButtonController;
  public Button watchButton;
  public Button joinButton;
  public VBox teamListPane;

  private GameBean game;
  /**
   * Kept in a field so the weak wrapper's target stays reachable for as long as this controller
   * is. Every change it hears about is turned into a full `render` run later on the FX thread.
   */
  private final InvalidationListener gameListener = observable -> JavaFxUtil.runLater(this::render);
  /**
   * Games can outlive this prototype-scoped controller. Because the listener is weak, a controller
   * that is discarded without calling `setGame(null)` can still be collected.
   */
  private final WeakInvalidationListener weakGameListener = new WeakInvalidationListener(gameListener);

  @Override
  public void initialize() {
    // Binding managed to visible means hidden buttons and the empty mods pane take no room in the
    // grid. For the root, a null game collapses the whole detail view.
    JavaFxUtil.bindManagedToVisible(joinButton, watchButton, generateMapButton, simModsPane, gameDetailRoot);
    // Stays hidden until `render` finds a generated map that is not installed yet.
    generateMapButton.setVisible(false);
  }

  public GameBean getGame() {
    return game;
  }

  public void setGame(GameBean game) {
    // The listener is detached from the previous game first. Otherwise that game's changes would
    // keep triggering renders, and setting the same game twice would register the listener twice.
    if (this.game != null) {
      observables(this.game).forEach(observable -> observable.removeListener(weakGameListener));
    }
    this.game = game;
    // A null game hides the pane and skips listening and rendering entirely.
    gameDetailRoot.setVisible(game != null);
    if (game == null) {
      return;
    }
    observables(game).forEach(observable -> observable.addListener(weakGameListener));
    watchButtonController.setGame(game);
    render();
  }

  /**
   * Only these properties trigger a re-render. Values such as the rating range or play time
   * refresh only when one of these changes or the game is set again.
   */
  private static java.util.List<Observable> observables(GameBean game) {
    return java.util.List.of(game.titleProperty(), game.statusProperty(), game.teamsProperty(),
        game.mapFolderNameProperty(), game.hostProperty(), game.simModsProperty(), game.maxPlayersProperty());
  }

  private void render() {
    if (game == null) {
      return;
    }
    gameTitleLabel.setText(game.getTitle());
    gameTypeLabel.setText(game.getFeaturedMod());
    mapLabel.setText(game.getMapFolderName());
    hostLabel.setText(game.getHost());
    numberOfPlayersLabel.setText(GameTexts.players(game));
    ratingRangeLabel.setText(GameTexts.ratingRange(game));
    playtimeLabel.setText(GameTexts.lifetime(game));
    // Mods that are null or empty both hide the mods pane and clear its text.
    boolean hasMods = game.getSimMods() != null && !game.getSimMods().isEmpty();
    simModsPane.setVisible(hasMods);
    simModsLabel.setText(hasMods ? String.join("\n", game.getSimMods().values()) : "");
    // At most one of the join and watch buttons shows: join for an open game, watch for one that
    // is playing, and neither for any other status.
    joinButton.setVisible(game.getStatus() == GameStatus.OPEN);
    watchButton.setVisible(game.getStatus() == GameStatus.PLAYING);
    // The generate button appears only for a generated map that is missing locally.
    generateMapButton.setVisible(mapService.isGeneratedMap(game.getMapFolderName())
        && !mapService.isInstalled(game.getMapFolderName()));
    mapImageView.setImage(mapService.loadPreview(game.getMapFolderName(), MapService.PreviewSize.LARGE));
    // Team cards are rebuilt from scratch on every render and replace the previous cards.
    teamListPane.getChildren().setAll(TeamCards.create(uiService, game));
  }

  public void onMapPreviewImageClicked() {
    if (game != null) {
      PopupUtil.showImagePopup(mapService.loadPreview(game.getMapFolderName(), MapService.PreviewSize.LARGE),
          gameDetailRoot.getScene().getWindow());
    }
  }

  public void onGenerateMapClicked() {
    if (game != null && mapService.isGeneratedMap(game.getMapFolderName())) {
      // Renders again once generation finishes, so the generate button hides and the preview is
      // reloaded from the now-installed map.
      mapService.generateIfNotInstalled(game.getMapFolderName()).thenRun(() -> JavaFxUtil.runLater(this::render));
    }
  }

  public void onJoinButtonClicked() {
    if (game != null) {
      joinGameHelper.join(game);
    }
  }

  @Override
  public GridPane getRoot() {
    return gameDetailRoot;
  }
}
