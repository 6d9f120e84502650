/*
 * Produces the same queue card tree as MatchmakingQueueCardBuilder, with identical ids, style
 * classes, bundle keys, sizes and handler wiring; only the final locals differ. A call to build
 * resolves the controller and creates each node. It injects each node into the controller's public
 * field of the same name and attaches the toggle and map pool actions. It then stores the VBox as
 * the root and ends with initialize. Both getters return null until build has run, and each later
 * build replaces what they return.
 */
package com.alnofen.client.fx2j.theme.play.teammatchmaking;

import com.alnofen.client.teammatchmaking.MatchmakingQueueItemController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Ethereal variant of {@link MatchmakingQueueCardBuilder}: join/leave queue toggle, map pool button, status row,
 * queue stats, and match banners (refresh hidden).
 */
public class MatchmakingQueueCardEtherealBuilder implements Fx2jBuilder<MatchmakingQueueItemController, VBox> {
  /**
   * Assigned by setController before any node is built; each injection and each action handler
   * depends on it being non-null.
   */
  private MatchmakingQueueItemController controller;

  /** The root type for this builder */
  private VBox root;

  @Override
  public MatchmakingQueueItemController getController() {
    return controller;
  }

  /**
   * A controller passed in wins; the factory is asked for an instance only when none is passed. If
   * both are null, nothing is assigned, and on a fresh builder build then writes a field through a
   * null controller.
   */
  private void setController(
      MatchmakingQueueItemController builderProvidedController,
      Function<Class<?>, Object> controllerFactory
  ) {
    if (builderProvidedController != null) {
      this.controller = builderProvidedController;
    } else if (controllerFactory != null) {
      this.controller = (MatchmakingQueueItemController) controllerFactory.apply(
        MatchmakingQueueItemController.class
      );
    }
  }

  @Override
  public VBox getRoot() {
    return root;
  }

  private void setRoot(VBox root) {
    this.root = root;
  }

  /**
   * Builds the node graph and binds its nodes to the controller.
   *
   * @param builderProvidedController the Controller provided to the builder at initialization or null if none
   *                                  was provided
   * @param builderProvidedRoot       the root provided to the builder at initialization or null if none
   *                                  was provided
   * @param resources                 the resource bundle to use for this operation
   * @param controllerFactory         a factory for controller creation. This will only be used if
   *                                  {@code builderProvidedController} is null
   */
  @Override
  public void build(
      MatchmakingQueueItemController builderProvidedController,
      VBox builderProvidedRoot,
      ResourceBundle resources,
      Function<Class<?>, Object> controllerFactory
  ) {
    this.setController(builderProvidedController, controllerFactory);

    final VBox queueItemRoot = new VBox();
    // The card's VBox goes to the controller as queueItemRoot and to getRoot, so both refer to one
    // node.
    this.controller.queueItemRoot = queueItemRoot;
    queueItemRoot.setId("queueItemRoot");

    final ToggleButton joinLeaveQueueButton = new ToggleButton();
    this.controller.joinLeaveQueueButton = joinLeaveQueueButton;
    joinLeaveQueueButton.setId("joinLeaveQueueButton");
    joinLeaveQueueButton.setAlignment(Pos.TOP_CENTER);
    joinLeaveQueueButton.setMaxHeight(50.0D);
    // Unbounded max width lets the column widen the toggle to the card's width; max height keeps
    // it at or under 50 px.
    joinLeaveQueueButton.setMaxWidth(Double.MAX_VALUE);
    joinLeaveQueueButton.getStyleClass().add("tmm");
    joinLeaveQueueButton.getStyleClass().add("queue");
    // Literal text, unlike every other label here, which reads the resource bundle.
    joinLeaveQueueButton.setText("<QueueName>");
    // The receiver is captured now, so clicks keep going to this controller object even if the
    // field is reassigned.
    EventHandler<ActionEvent> eventHandler = controller::onJoinLeaveQueueClicked;
    joinLeaveQueueButton.setOnAction(eventHandler);

    queueItemRoot.getChildren().add(joinLeaveQueueButton);

    final Button mapPoolButton = new Button();
    this.controller.mapPoolButton = mapPoolButton;
    mapPoolButton.setId("mapPoolButton");
    mapPoolButton.setAlignment(Pos.TOP_CENTER);
    mapPoolButton.setMaxWidth(Double.MAX_VALUE);
    mapPoolButton.getStyleClass().add("tmm");
    mapPoolButton.getStyleClass().add("player-card-text");
    mapPoolButton.getStyleClass().add("map-pool");
    // A missing key makes getString throw MissingResourceException, leaving build stopped with
    // only the nodes up to this point injected.
    mapPoolButton.setText(resources.getString("teammatchmaking.mapPool"));
    eventHandler = controller::showMapPool;
    mapPoolButton.setOnAction(eventHandler);

    queueItemRoot.getChildren().add(mapPoolButton);

    // Kept local; the controller receives the three labels but not the row.
    final FlowPane statusFlowPane = new FlowPane();

    final Label queuePopTimeLabel = new Label();
    this.controller.queuePopTimeLabel = queuePopTimeLabel;
    queuePopTimeLabel.setId("queuePopTimeLabel");
    queuePopTimeLabel.getStyleClass().add("player-card-text");
    queuePopTimeLabel.setText(resources.getString("teammatchmaking.queuePopTimer"));

    statusFlowPane.getChildren().add(queuePopTimeLabel);

    final Label playersInQueueLabel = new Label();
    this.controller.playersInQueueLabel = playersInQueueLabel;
    playersInQueueLabel.setId("playersInQueueLabel");
    playersInQueueLabel.getStyleClass().add("player-card-text");
    playersInQueueLabel.setText(resources.getString("teammatchmaking.playersInQueue"));

    statusFlowPane.getChildren().add(playersInQueueLabel);

    final Label activeGamesLabel = new Label();
    this.controller.activeGamesLabel = activeGamesLabel;
    activeGamesLabel.setId("activeGamesLabel");
    activeGamesLabel.getStyleClass().add("player-card-text");
    activeGamesLabel.setText(resources.getString("teammatchmaking.activeGames"));

    statusFlowPane.getChildren().add(activeGamesLabel);
    // Example: with 15 px left padding and two 10 px gaps, three labels need their widths plus 35
    // px on one line, else the pane wraps them.
    statusFlowPane.setHgap(10.0D);
    final Insets tmpInsets = new Insets(0.0D, 0.0D, 0.0D, 15.0D);
    statusFlowPane.setPadding(tmpInsets);

    queueItemRoot.getChildren().add(statusFlowPane);

    final Label compactQueueStatsLabel = new Label();
    this.controller.compactQueueStatsLabel = compactQueueStatsLabel;
    compactQueueStatsLabel.setId("compactQueueStatsLabel");
    // Unmanaged and hidden: the column skips it in layout and spacing, so it occupies nothing
    // while unmanaged.
    compactQueueStatsLabel.setManaged(false);
    compactQueueStatsLabel.getStyleClass().add("matchmaking-queue-stats");
    compactQueueStatsLabel.setText(resources.getString("teammatchmaking.queue.compactStatsNoTimer"));
    compactQueueStatsLabel.setVisible(false);

    queueItemRoot.getChildren().add(compactQueueStatsLabel);

    final Label matchFoundLabel = new Label();
    this.controller.matchFoundLabel = matchFoundLabel;
    matchFoundLabel.setId("matchFoundLabel");
    matchFoundLabel.setStyle("-fx-font-weight: bold;-fx-text-fill: #83be15");
    matchFoundLabel.setText(resources.getString("teammatchmaking.match.found"));
    // Hidden but managed, so this banner still reserves its height and a spacing gap below the
    // stats row.
    matchFoundLabel.setVisible(false);

    queueItemRoot.getChildren().add(matchFoundLabel);

    final Label matchStartingLabel = new Label();
    this.controller.matchStartingLabel = matchStartingLabel;
    matchStartingLabel.setId("matchStartingLabel");
    matchStartingLabel.setStyle("-fx-font-weight: bold;-fx-text-fill: #83be15");
    matchStartingLabel.setText(resources.getString("teammatchmaking.match.starting"));
    matchStartingLabel.setVisible(false);

    queueItemRoot.getChildren().add(matchStartingLabel);

    final Label matchCancelledLabel = new Label();
    this.controller.matchCancelledLabel = matchCancelledLabel;
    matchCancelledLabel.setId("matchCancelledLabel");
    matchCancelledLabel.setStyle("-fx-font-weight: bold;-fx-text-fill: #be6800");
    matchCancelledLabel.setText(resources.getString("teammatchmaking.match.cancelled"));
    matchCancelledLabel.setVisible(false);

    queueItemRoot.getChildren().add(matchCancelledLabel);

    final Label refreshingLabel = new Label();
    this.controller.refreshingLabel = refreshingLabel;
    refreshingLabel.setId("refreshingLabel");
    // Hidden but managed, so the refreshing label still holds a place at the bottom of the column.
    refreshingLabel.setVisible(false);

    // A childless Region, so its size and look come only from CSS rules for its style classes.
    final Region refreshIcon = new Region();
    refreshIcon.getStyleClass().add("icon");
    refreshIcon.getStyleClass().add("refresh-icon");
    refreshingLabel.setGraphic(refreshIcon);

    queueItemRoot.getChildren().add(refreshingLabel);
    queueItemRoot.setAlignment(Pos.TOP_CENTER);
    // Example: seven managed children out of eight give six 10 px gaps, 60 px, since the compact
    // stats label is unmanaged.
    queueItemRoot.setSpacing(10.0D);
    // The grow constraint lives on the node and matters only under an HBox parent, where the card
    // can take spare width.
    HBox.setHgrow(queueItemRoot, Priority.ALWAYS);

    this.setRoot(queueItemRoot);
    // Runs after all injections and setRoot, so initialize can use every node field and the root.
    this.controller.initialize();
  }
}
