/*
 * Renders one game as a card and turns mouse clicks on it into selection, joining or a context
 * menu. setGame stores the game, fills every label through render, and registers weak invalidation
 * listeners on six of the game's properties, so the card re-renders when one of them changes. The
 * tooltip's content is loaded from FXML each time it is about to show. onClick reports every click
 * to the selection listener before it decides on a join or a menu.
 */
package com.alnofen.client.game;

import com.alnofen.client.domain.GameBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.contextmenu.ContextMenuBuilder;
import com.alnofen.client.fx.contextmenu.RenameGameMenuItem;
import com.alnofen.client.map.MapService;
import com.alnofen.client.theme.UiService;

import java.util.function.Consumer;
import java.util.stream.Stream;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** One game of the tile view; a click selects it, a double click joins it, a right click opens its menu. */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class GameTileController implements Controller<GridPane> {

  private final MapService mapService;
  private final JoinGameHelper joinGameHelper;
  private final ContextMenuBuilder contextMenuBuilder;
  private final UiService uiService;

  public GridPane gameCardRoot;
  public AnchorPane mapPreviewRoot;
  public ImageView mapImageView;
  public Label gameMapLabel;
  public Region lockIconLabel;
  public VBox gameTileBody;
  public Label gameTitleLabel;
  public GridPane primaryStatsGrid;
  public Label numberOfPlayersLabel;
  public Label playersCaptionLabel;
  public Label avgRatingLabel;
  public Label ratingCaptionLabel;
  public Label gameTypeLabel;
  public Label versionCaptionLabel;
  public Label lifetimeLabel;
  public Label lifetimeCaptionLabel;
  public HBox flagsRow;
  public Label modsLabel;
  public Label unrankedLabel;
  public Label friendsLabel;
  public Label foesLabel;
  public Label ratingRangeLabel;
  public HBox hostRow;
  public Label hostCaptionLabel;
  public Label hostLabel;
  public Region defaultHostIcon;
  public ImageView avatarImageView;

  private GameBean game;
  /**
   * A no-op default, so onClick can call it before any listener has been set.
   */
  private Consumer<GameBean> onSelectedListener = ignored -> { };
  /**
   * Kept in a field because the properties only get weak wrappers around it; this strong reference
   * keeps the listener alive while the controller is reachable, so the card keeps updating.
   */
  private final InvalidationListener renderListener = observable -> render();

  public void setOnSelectedListener(Consumer<GameBean> onSelectedListener) {
    this.onSelectedListener = onSelectedListener;
  }

  public GameBean getGame() {
    return game;
  }

  public void setGame(GameBean game) {
    this.game = game;
    render();
    // Only these six properties trigger a re-render; rating, lifetime, mods and password state are
    // read only when render runs for one of them.
    Stream.of(game.titleProperty(), game.hostProperty(), game.mapFolderNameProperty(), game.numActivePlayersProperty(),
        game.maxPlayersProperty(), game.teamsProperty())
        .forEach(property -> property.addListener(new WeakInvalidationListener(renderListener)));
    Tooltip tooltip = new Tooltip();
    // The graphic is rebuilt on every showing, so each hover loads the FXML again for the game in
    // its current state.
    tooltip.setOnShowing(event -> {
      GameTooltipController controller = uiService.loadFxml("theme/play/game_tooltip.fxml");
      controller.setGame(game);
      tooltip.setGraphic(controller.getRoot());
    });
    Tooltip.install(gameCardRoot, tooltip);
  }

  private void render() {
    gameTitleLabel.setText(game.getTitle());
    gameMapLabel.setText(game.getMapFolderName());
    hostLabel.setText(game.getHost());
    numberOfPlayersLabel.setText(GameTexts.players(game));
    avgRatingLabel.setText(GameTexts.averageRating(game));
    ratingRangeLabel.setText(GameTexts.ratingRange(game));
    gameTypeLabel.setText(game.getFeaturedMod());
    lifetimeLabel.setText(GameTexts.lifetime(game));
    lockIconLabel.setVisible(game.isPasswordProtected());
    // A null map and an empty map both hide the label and free its layout space; the text is only
    // set while the label is shown.
    boolean hasMods = game.getSimMods() != null && !game.getSimMods().isEmpty();
    modsLabel.setVisible(hasMods);
    modsLabel.setManaged(hasMods);
    if (hasMods) {
      // Joins the map's values in its iteration order, so values A and B give "A, B".
      modsLabel.setText(String.join(", ", game.getSimMods().values()));
    }
    // The preview is reloaded on every render, including one caused only by a title change.
    mapImageView.setImage(mapService.loadPreview(game.getMapFolderName(), MapService.PreviewSize.SMALL));
  }

  public void onClick(MouseEvent mouseEvent) {
    // Runs for every button and click count, before any join or menu.
    onSelectedListener.accept(game);
    // In a double click the first click has count 1 and only selects; the second, with count 2,
    // also joins.
    if (mouseEvent.getButton() == MouseButton.PRIMARY && mouseEvent.getClickCount() == 2) {
      joinGameHelper.join(game);
    } else if (mouseEvent.getButton() == MouseButton.SECONDARY) {
      contextMenuBuilder.newBuilder().addItem(RenameGameMenuItem.class, game).build()
          .show(gameCardRoot.getScene().getWindow(), mouseEvent.getScreenX(), mouseEvent.getScreenY());
    }
    // Consumed so enclosing nodes do not handle the same click again.
    mouseEvent.consume();
  }

  @Override
  public GridPane getRoot() {
    return gameCardRoot;
  }
}
