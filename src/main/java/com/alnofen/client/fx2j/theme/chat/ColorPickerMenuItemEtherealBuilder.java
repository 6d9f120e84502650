/*
 * Builds a context-menu row with a caption, a 28 by 18 outlined swatch, a color-pick button and an
 * icon-styled ✕ button, with plain Object as the controller type. build resolves a controller but
 * never writes fields into it and never calls anything on it. The nodes can therefore be reached
 * only through the returned root and its content.
 */
package com.alnofen.client.fx2j.theme.chat;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;

public class ColorPickerMenuItemEtherealBuilder implements Fx2jBuilder<Object, CustomMenuItem> {

  private Object controller;
  private CustomMenuItem root;

  @Override
  public Object getController() {
    return controller;
  }

  /**
   * Precedence runs from the passed-in object, to the factory's result for Object.class, taken
   * without a cast, to a fresh Object. The last is used only when both arguments are null, so
   * unlike a typed builder this never leaves the field unset by design.
   */
  private void setController(Object builderProvidedController, Function<Class<?>, Object> controllerFactory) {
    if (builderProvidedController != null) {
      controller = builderProvidedController;
    } else if (controllerFactory != null) {
      controller = controllerFactory.apply(Object.class);
    } else {
      controller = new Object();
    }
  }

  @Override
  public CustomMenuItem getRoot() {
    return root;
  }

  private void setRoot(CustomMenuItem root) {
    this.root = root;
  }

  @Override
  public void build(Object builderProvidedController, CustomMenuItem builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
    setController(builderProvidedController, controllerFactory);
    CustomMenuItem root = new CustomMenuItem();

    root.setId("root");
    // With hideOnClick false, clicking inside the row does not close the menu, leaving the buttons
    // usable.
    root.setHideOnClick(false);
    root.setMnemonicParsing(false);
    // Starts hidden, and nothing here turns it visible.
    root.setVisible(false);
    {
      HBox hBox = new HBox();
      hBox.setAlignment(Pos.CENTER_LEFT);
      hBox.setSpacing(10.0);
      {
        Label userColorLabel = new Label();
        userColorLabel.setText(resources.getString("chat.userColor"));
        hBox.getChildren().add(userColorLabel);
      }
      {
        Rectangle colorSwatch = new Rectangle();
        colorSwatch.setId("colorSwatch");
        colorSwatch.setHeight(18.0);
        colorSwatch.setStroke(Paint.valueOf("#808080"));
        colorSwatch.setWidth(28.0);
        hBox.getChildren().add(colorSwatch);
      }
      {
        Button chooseColorButton = new Button();
        chooseColorButton.setId("chooseColorButton");
        chooseColorButton.setMnemonicParsing(false);
        chooseColorButton.setText(resources.getString("chat.color.pick"));
        // Spare row width goes to this button, while the remove button's NEVER holds it at its
        // preferred width.
        HBox.setHgrow(chooseColorButton, Priority.ALWAYS);
        hBox.getChildren().add(chooseColorButton);
      }
      {
        Button removeCustomColorButton = new Button();
        removeCustomColorButton.setId("removeCustomColorButton");
        removeCustomColorButton.getStyleClass().add("icon");
        removeCustomColorButton.setText("✕");
        HBox.setHgrow(removeCustomColorButton, Priority.NEVER);
        hBox.getChildren().add(removeCustomColorButton);
      }

      root.setContent(hBox);
    }

    // No initialize call follows, since the Object controller is never cast to a type that has
    // one.
    setRoot(root);

  }
}
