/*
 * Builds a DialogPane with an anchor-pane header that carries a close button in its top-right
 * corner. The controller is resolved and kept, but nothing is injected into it and initialize is
 * never called. getRoot stays null until build runs.
 */
package com.alnofen.client.fx2j.theme;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.AnchorPane;

public class DialogEtherealBuilder implements Fx2jBuilder<Object, DialogPane> {
  private Object controller;

  private DialogPane root;

  public Object getController() {
    return controller;
  }

  /**
   * Order of choice: the passed controller, then the factory's result for Object.class, then a new
   * plain Object. The field ends up null only if the factory returns null.
   */
  private void setController(Object builderProvidedController, Function<Class<?>, Object> controllerFactory) {
    if(builderProvidedController != null) {
      this.controller = builderProvidedController;
    }
    else if(controllerFactory != null) {
      this.controller = controllerFactory.apply(Object.class);
    }
    else {
      this.controller = new Object();
    }
  }

  @Override
  public DialogPane getRoot() {
    return root;
  }

  private void setRoot(DialogPane root) {
    this.root = root;
  }

  @Override
  public void build(Object builderProvidedController, DialogPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
    setController(builderProvidedController, controllerFactory);
    DialogPane dialogPane = new DialogPane();
    AnchorPane headerPane = new AnchorPane();
    // Minimum sizes of zero allow shrinking below the preferred 320 by 200 (width by height).
    headerPane.setMinHeight(0.0D);
    headerPane.setMinWidth(0.0D);
    headerPane.setPrefHeight(200.0D);
    headerPane.setPrefWidth(320.0D);
    Button closeButton = new Button();
    closeButton.setId("closeButton");
    closeButton.setMnemonicParsing(false);
    closeButton.getStyleClass().add("window-button");
    // Anchors of 0 on the right and top hold the button against that corner, however the header is
    // resized.
    AnchorPane.setRightAnchor(closeButton, 0.0D);
    AnchorPane.setTopAnchor(closeButton, 0.0D);
    headerPane.getChildren().add(closeButton);
    dialogPane.setHeader(headerPane);
    setRoot(dialogPane);
  }
}
