/*
 * Fills the hover tooltip of a game card. setGame hides the mods pane when the game has no mods,
 * and otherwise lists them. It then replaces the team pane's children with the cards TeamCards
 * builds for the game. A fresh instance is loaded for each showing, so it holds no state beyond
 * its nodes.
 */
package com.alnofen.client.game;

import com.alnofen.client.domain.GameBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.theme.UiService;

import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** The teams and mods of a game, shown when hovering it. */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class GameTooltipController implements Controller<VBox> {

  private final UiService uiService;

  public VBox gameTooltipRoot;
  public TitledPane modsPane;
  public Label modsLabel;
  public TilePane teamsPane;

  public void setGame(GameBean game) {
    boolean hasMods = game.getSimMods() != null && !game.getSimMods().isEmpty();
    modsPane.setVisible(hasMods);
    modsPane.setManaged(hasMods);
    // One mod per line here, where the tile joins them with commas.
    modsLabel.setText(hasMods ? String.join("\n", game.getSimMods().values()) : "");
    teamsPane.getChildren().setAll(TeamCards.create(uiService, game));
  }

  @Override
  public VBox getRoot() {
    return gameTooltipRoot;
  }
}
