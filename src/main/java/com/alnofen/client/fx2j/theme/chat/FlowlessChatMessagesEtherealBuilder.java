/*
 * Lays out a message area in which the root VBox, with no size limits, wraps one inner VBox that
 * is styled as a chat list and grows vertically. build resolves the controller and assigns both
 * boxes to its root and messagesContainer fields. It then calls controller.initialize, leaving the
 * inner box empty for the controller to fill.
 */
package com.alnofen.client.fx2j.theme.chat;

import com.alnofen.client.chat.FlowlessChatMessagesController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class FlowlessChatMessagesEtherealBuilder implements Fx2jBuilder<FlowlessChatMessagesController, VBox> {

  private FlowlessChatMessagesController controller;
  private VBox root;

  @Override
  public FlowlessChatMessagesController getController() {
    return controller;
  }

  /**
   * The given controller is used if present. Otherwise the factory's cast result is used, and if
   * both are null the field stays unchanged.
   */
  private void setController(FlowlessChatMessagesController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
    if (builderProvidedController != null) {
      controller = builderProvidedController;
    } else if (controllerFactory != null) {
      controller = (FlowlessChatMessagesController) controllerFactory.apply(FlowlessChatMessagesController.class);
    }
  }

  @Override
  public VBox getRoot() {
    return root;
  }

  private void setRoot(VBox root) {
    this.root = root;
  }

  @Override
  public void build(FlowlessChatMessagesController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
    setController(builderProvidedController, controllerFactory);
    VBox root = new VBox();

    controller.root = root;

    root.setId("root");
    // MAX_VALUE maximums and zero minimums let a parent layout size the root freely, both above
    // and below its content.
    root.setMaxHeight(Double.MAX_VALUE);
    root.setMaxWidth(Double.MAX_VALUE);
    root.setMinHeight(0.0);
    root.setMinWidth(0.0);
    root.getStyleClass().add("chat-flowless-root");
    {
      VBox messagesContainer = new VBox();

      controller.messagesContainer = messagesContainer;

      messagesContainer.setId("messagesContainer");
      messagesContainer.setMinHeight(0.0);
      messagesContainer.getStyleClass().add("chat-list-view");
      // ALWAYS makes the container absorb every extra pixel of height in root, while its zero
      // minimum stops the children's total height from becoming a floor.
      VBox.setVgrow(messagesContainer, Priority.ALWAYS);
      root.getChildren().add(messagesContainer);
    }

    setRoot(root);

    controller.initialize();
  }
}
