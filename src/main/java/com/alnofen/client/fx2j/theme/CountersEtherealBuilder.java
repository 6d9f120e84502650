/*
 * Builds a right-aligned title-bar strip: a live indicator (a button plus a text label), then two
 * icon-and-count label pairs, one for players and one for games. build first resolves the
 * CountersController. It then creates each node and writes every node that has an id into the
 * matching controller field. Finally it stores the outer box as root and calls initialize. getRoot
 * and getController return null until build has run.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.ui.statusbar.CountersController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class CountersEtherealBuilder implements Fx2jBuilder<CountersController, HBox> {
  private CountersController controller;

  private HBox root;

  public CountersController getController() {
    return controller;
  }

  /**
   * The controller passed to build wins; otherwise the factory is asked for CountersController and
   * its result is cast. With both null the field keeps its old value, which is null on a fresh
   * builder, and build then throws at its first controller field write.
   */
  private void setController(CountersController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
    if(builderProvidedController != null) {
      this.controller = builderProvidedController;
    }
    else if(controllerFactory != null) {
      this.controller = (CountersController) controllerFactory.apply(CountersController.class);
    }
  }

  @Override
  public HBox getRoot() {
    return root;
  }

  private void setRoot(HBox root) {
    this.root = root;
  }

  @Override
  public void build(CountersController builderProvidedController, HBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
    setController(builderProvidedController, controllerFactory);
    HBox counters = new HBox();
    controller.counters = counters;
    counters.setId("counters");
    counters.setAlignment(Pos.CENTER_RIGHT);
    counters.setOpacity(1.0D);
    counters.setSpacing(6.0D);
    counters.getStyleClass().add("titlebar-counters");
    HBox liveContainer = new HBox();
    controller.liveContainer = liveContainer;
    liveContainer.setId("liveContainer");
    liveContainer.setAlignment(Pos.CENTER_RIGHT);
    liveContainer.setSpacing(6.0D);
    Button liveButton = new Button();
    controller.liveButton = liveButton;
    liveButton.setId("liveButton");
    // Kept out of focus traversal, so Tab moves past the indicator.
    liveButton.setFocusTraversable(false);
    liveButton.setMnemonicParsing(false);
    liveButton.getStyleClass().add("live-indicator");
    // Both classes are added, so live-off is the starting state that a stylesheet can match.
    liveButton.getStyleClass().add("live-off");
    liveContainer.getChildren().add(liveButton);
    Label liveTextLabel = new Label();
    controller.liveTextLabel = liveTextLabel;
    liveTextLabel.setId("liveTextLabel");
    liveTextLabel.getStyleClass().add("live-text");
    liveContainer.getChildren().add(liveTextLabel);
    counters.getChildren().add(liveContainer);
    Label playerIconLabel = new Label();
    playerIconLabel.getStyleClass().add("counter-icon");
    // Icon labels get no id and no controller field; their emoji text is fixed here.
    playerIconLabel.setText("👤");
    counters.getChildren().add(playerIconLabel);
    Label playerCounterLabel = new Label();
    controller.playerCounterLabel = playerCounterLabel;
    playerCounterLabel.setId("playerCounterLabel");
    playerCounterLabel.getStyleClass().add("counter");
    counters.getChildren().add(playerCounterLabel);
    Label gameIconLabel = new Label();
    gameIconLabel.getStyleClass().add("counter-icon");
    gameIconLabel.setText("🎮");
    counters.getChildren().add(gameIconLabel);
    Label gameCounterLabel = new Label();
    controller.gameCounterLabel = gameCounterLabel;
    gameCounterLabel.setId("gameCounterLabel");
    gameCounterLabel.getStyleClass().add("counter");
    counters.getChildren().add(gameCounterLabel);
    setRoot(counters);
    // Runs after setRoot, so initialize can use all six injected nodes: counters, liveContainer,
    // liveButton, liveTextLabel and both counter labels.
    controller.initialize();
  }
}
