/*
 * Builds a context-menu entry whose content is one row holding a caption, a 28 by 18 outlined
 * swatch, a button to pick a color and an icon-styled button marked ✕. build resolves the
 * controller and stores the new CustomMenuItem in controller.root. It then assembles the row, sets
 * the row as the item's content and calls controller.initialize. The swatch and both buttons get
 * ids but are not written into the controller.
 */
package com.alnofen.client.fx2j.theme.chat;

import com.alnofen.client.fx.contextmenu.AbstractCustomMenuItemController;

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

public class ColorPickerMenuItemBuilder implements Fx2jBuilder<AbstractCustomMenuItemController, CustomMenuItem> {

  private AbstractCustomMenuItemController controller;
  private CustomMenuItem root;

  @Override
  public AbstractCustomMenuItemController getController() {
    return controller;
  }

  /**
   * A supplied controller wins. The factory is only asked when none was supplied, and its result
   * is cast to AbstractCustomMenuItemController. With neither argument, the field stays unset and
   * build cannot proceed past controller.root.
   */
  private void setController(AbstractCustomMenuItemController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
    if (builderProvidedController != null) {
      controller = builderProvidedController;
    } else if (controllerFactory != null) {
      controller = (AbstractCustomMenuItemController) controllerFactory.apply(AbstractCustomMenuItemController.class);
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
  public void build(AbstractCustomMenuItemController builderProvidedController, CustomMenuItem builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
    setController(builderProvidedController, controllerFactory);
    CustomMenuItem root = new CustomMenuItem();

    controller.root = root;

    root.setId("root");
    // hideOnClick false keeps the menu open when the row is clicked, so the buttons inside it can
    // be used without the menu closing first.
    root.setHideOnClick(false);
    root.setMnemonicParsing(false);
    // The item starts hidden, and nothing in this builder makes it visible.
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
        // ALWAYS gives this button any spare width in the row, while NEVER below keeps the remove
        // button at its preferred width.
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

    setRoot(root);

    // Called after setContent and setRoot, so the controller's root already holds the complete
    // row.
    controller.initialize();
  }
}
