/*
 * Builds, in code, one matchmaking queue card: a VBox holding a join/leave toggle, a map pool
 * button, a wrapping row of three status labels, a hidden compact stats label, three hidden
 * match-state banners and a hidden refreshing label. build first settles the controller. It then
 * creates each node, writes it into the controller's public field of the same name and wires the
 * two buttons to controller methods. Last, it stores the VBox as the root and calls the
 * controller's initialize. getController and getRoot return what the last build stored, so both
 * are null before build runs.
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

public class MatchmakingQueueCardBuilder implements Fx2jBuilder<MatchmakingQueueItemController, VBox> {
  /**
   * Set by setController at the start of build; every node assignment and both button handlers go
   * through this field.
   */
  private MatchmakingQueueItemController controller;

  /** The root type for this builder */
  private VBox root;

  @Override
  public MatchmakingQueueItemController getController() {
    return controller;
  }

  /**
   * Prefers the caller's controller and asks the factory only when none was given; with neither,
   * the field keeps its old value, which is null on a fresh builder, so the first field write in
   * build dereferences null.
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

    VBox queueItemRoot = new VBox();
    // The same VBox is handed to the controller as queueItemRoot and later stored as the root, so
    // the controller and getRoot share one node.
    this.controller.queueItemRoot = queueItemRoot;
    queueItemRoot.setId("queueItemRoot");

    ToggleButton joinLeaveQueueButton = new ToggleButton();
    this.controller.joinLeaveQueueButton = joinLeaveQueueButton;
    joinLeaveQueueButton.setId("joinLeaveQueueButton");
    joinLeaveQueueButton.setAlignment(Pos.TOP_CENTER);
    joinLeaveQueueButton.setMaxHeight(50.0D);
    // A max width of Double.MAX_VALUE lets the VBox stretch the toggle across the full card width,
    // while its height is capped at 50 px.
    joinLeaveQueueButton.setMaxWidth(Double.MAX_VALUE);
    joinLeaveQueueButton.getStyleClass().add("tmm");
    joinLeaveQueueButton.getStyleClass().add("queue");
    // A fixed literal, not a bundle lookup like the other texts.
    joinLeaveQueueButton.setText("<QueueName>");
    // The method reference binds to the controller object held at this moment, so later changes to
    // the controller field do not redirect clicks.
    EventHandler<ActionEvent> eventHandler = controller::onJoinLeaveQueueClicked;
    joinLeaveQueueButton.setOnAction(eventHandler);

    queueItemRoot.getChildren().add(joinLeaveQueueButton);

    Button mapPoolButton = new Button();
    this.controller.mapPoolButton = mapPoolButton;
    mapPoolButton.setId("mapPoolButton");
    mapPoolButton.setAlignment(Pos.TOP_CENTER);
    mapPoolButton.setMaxWidth(Double.MAX_VALUE);
    mapPoolButton.getStyleClass().add("tmm");
    mapPoolButton.getStyleClass().add("player-card-text");
    mapPoolButton.getStyleClass().add("map-pool");
    // getString throws MissingResourceException for an absent key, which stops build partway with
    // only the earlier controller fields set and no root stored.
    mapPoolButton.setText(resources.getString("teammatchmaking.mapPool"));
    eventHandler = controller::showMapPool;
    mapPoolButton.setOnAction(eventHandler);

    queueItemRoot.getChildren().add(mapPoolButton);

    // The row itself is not given to the controller; only its three labels are.
    FlowPane statusFlowPane = new FlowPane();

    Label queuePopTimeLabel = new Label();
    this.controller.queuePopTimeLabel = queuePopTimeLabel;
    queuePopTimeLabel.setId("queuePopTimeLabel");
    queuePopTimeLabel.getStyleClass().add("player-card-text");
    queuePopTimeLabel.setText(resources.getString("teammatchmaking.queuePopTimer"));

    statusFlowPane.getChildren().add(queuePopTimeLabel);

    Label playersInQueueLabel = new Label();
    this.controller.playersInQueueLabel = playersInQueueLabel;
    playersInQueueLabel.setId("playersInQueueLabel");
    playersInQueueLabel.getStyleClass().add("player-card-text");
    playersInQueueLabel.setText(resources.getString("teammatchmaking.playersInQueue"));

    statusFlowPane.getChildren().add(playersInQueueLabel);

    Label activeGamesLabel = new Label();
    this.controller.activeGamesLabel = activeGamesLabel;
    activeGamesLabel.setId("activeGamesLabel");
    activeGamesLabel.getStyleClass().add("player-card-text");
    activeGamesLabel.setText(resources.getString("teammatchmaking.activeGames"));

    statusFlowPane.getChildren().add(activeGamesLabel);
    // Example: three labels give two 10 px gaps, 20 px in all, after the 15 px left indent set
    // below; a label moves to a new line when the row is too narrow to hold it.
    statusFlowPane.setHgap(10.0D);
    Insets tmpInsets = new Insets(
      0.0D,
      0.0D,
      0.0D,
      15.0D
    );
    statusFlowPane.setPadding(tmpInsets);

    queueItemRoot.getChildren().add(statusFlowPane);

    Label compactQueueStatsLabel = new Label();
    this.controller.compactQueueStatsLabel = compactQueueStatsLabel;
    compactQueueStatsLabel.setId("compactQueueStatsLabel");
    // Unmanaged and invisible: the VBox neither sizes nor places it and counts no spacing for it,
    // so it takes no room while unmanaged.
    compactQueueStatsLabel.setManaged(false);
    compactQueueStatsLabel.getStyleClass().add("matchmaking-queue-stats");
    compactQueueStatsLabel.setText(resources.getString("teammatchmaking.queue.compactStatsNoTimer"));
    compactQueueStatsLabel.setVisible(false);

    queueItemRoot.getChildren().add(compactQueueStatsLabel);

    Label matchFoundLabel = new Label();
    this.controller.matchFoundLabel = matchFoundLabel;
    matchFoundLabel.setId("matchFoundLabel");
    matchFoundLabel.setStyle("-fx-font-weight: bold;-fx-text-fill: #83be15");
    matchFoundLabel.setText(resources.getString("teammatchmaking.match.found"));
    // Only hidden, still managed: the banner keeps its slot and its spacing in the column even
    // while invisible.
    matchFoundLabel.setVisible(false);

    queueItemRoot.getChildren().add(matchFoundLabel);

    Label matchStartingLabel = new Label();
    this.controller.matchStartingLabel = matchStartingLabel;
    matchStartingLabel.setId("matchStartingLabel");
    matchStartingLabel.setStyle("-fx-font-weight: bold;-fx-text-fill: #83be15");
    matchStartingLabel.setText(resources.getString("teammatchmaking.match.starting"));
    matchStartingLabel.setVisible(false);

    queueItemRoot.getChildren().add(matchStartingLabel);

    Label matchCancelledLabel = new Label();
    this.controller.matchCancelledLabel = matchCancelledLabel;
    matchCancelledLabel.setId("matchCancelledLabel");
    matchCancelledLabel.setStyle("-fx-font-weight: bold;-fx-text-fill: #be6800");
    matchCancelledLabel.setText(resources.getString("teammatchmaking.match.cancelled"));
    matchCancelledLabel.setVisible(false);

    queueItemRoot.getChildren().add(matchCancelledLabel);

    Label refreshingLabel = new Label();
    this.controller.refreshingLabel = refreshingLabel;
    refreshingLabel.setId("refreshingLabel");
    refreshingLabel.setVisible(false);

    Region refreshIcon = new Region();
    refreshIcon.getStyleClass().add("icon");
    refreshIcon.getStyleClass().add("refresh-icon");
    refreshingLabel.setGraphic(refreshIcon);

    queueItemRoot.getChildren().add(refreshingLabel);
    queueItemRoot.setAlignment(Pos.TOP_CENTER);
    // Example: of the eight children only seven are managed, so the column has six gaps of 10 px,
    // 60 px in all.
    queueItemRoot.setSpacing(10.0D);
    // Stored on the node as a constraint and read only when the card sits in an HBox, where it
    // lets the card take a share of the spare width.
    HBox.setHgrow(
      queueItemRoot,
      Priority.ALWAYS
    );

    this.setRoot(queueItemRoot);
    // Called last, so initialize sees every node field assigned and the root already set.
    this.controller.initialize();
  }
}
