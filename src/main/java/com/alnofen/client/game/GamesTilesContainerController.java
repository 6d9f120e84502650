/*
 * Lays out one tile per game in a flow pane and keeps selectedGame in step with it.
 * createTiledFlowPane attaches a listener to the given list, after removing it from any earlier
 * list, and every change rebuilds all tiles from scratch. Each tile writes clicks into
 * selectedGame. A rebuild clears the selection when that game has left the list, e.g. when a
 * filter hides it.
 */
package com.alnofen.client.game;

import com.alnofen.client.domain.GameBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.theme.UiService;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.FlowPane;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** The games as tiles in a flow pane, redrawn whenever the (filtered) list changes; a game that leaves it is no longer selected. */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class GamesTilesContainerController implements Controller<ScrollPane> {

  private final UiService uiService;

  public ScrollPane tiledScrollPane;
  public FlowPane tiledFlowPane;

  private final ObjectProperty<GameBean> selectedGame = new SimpleObjectProperty<>();
  /**
   * Held in a field so the very same instance can be removed when the list is swapped.
   */
  private final ListChangeListener<GameBean> gamesListener = change -> render(change.getList());
  private ObservableList<GameBean> games;

  public ObjectProperty<GameBean> selectedGameProperty() {
    return selectedGame;
  }

  public void createTiledFlowPane(ObservableList<GameBean> games) {
    if (this.games != null) {
      this.games.removeListener(gamesListener);
    }
    this.games = games;
    games.addListener(gamesListener);
    render(games);
  }

  private void render(ObservableList<? extends GameBean> list) {
    // Any change, even one added game, reloads every tile's FXML, so the cost grows with the size
    // of the list.
    tiledFlowPane.getChildren().setAll(list.stream().map(this::tile).toList());
    if (!list.contains(selectedGame.get())) {
      selectedGame.set(null);
    }
  }

  private Node tile(GameBean game) {
    GameTileController controller = uiService.loadFxml("theme/play/game_card.fxml");
    controller.setGame(game);
    // Tiles set the selection directly. This container only clears it when the game disappears.
    controller.setOnSelectedListener(selectedGame::set);
    return controller.getRoot();
  }

  @Override
  public ScrollPane getRoot() {
    return tiledScrollPane;
  }
}
