/*
 * Builds a chat message view: a VBox root that holds a single inner VBox for the messages. Both
 * boxes are stored in the controller before controller.initialize runs. The root may stretch
 * without limit and shrink to zero, and the inner box takes all the vertical space the root gets.
 * No messages are added here; the container is left empty for the controller.
 */
package com.alnofen.client.fx2j.theme.chat;

import com.alnofen.client.chat.FlowlessChatMessagesController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class FlowlessChatMessagesBuilder implements Fx2jBuilder<FlowlessChatMessagesController, VBox> {

  private FlowlessChatMessagesController controller;
  private VBox root;

  @Override
  public FlowlessChatMessagesController getController() {
    return controller;
  }

  /**
   * A passed controller takes priority over the factory, whose result is cast. With neither
   * argument, the field is not assigned.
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
    root.setMaxHeight(Double.MAX_VALUE);
    root.setMaxWidth(Double.MAX_VALUE);
    // Zero minimums let a parent shrink the view below the height of its children instead of
    // taking that height as a floor.
    root.setMinHeight(0.0);
    root.setMinWidth(0.0);
    root.getStyleClass().add("chat-flowless-root");
    {
      VBox messagesContainer = new VBox();

      controller.messagesContainer = messagesContainer;

      messagesContainer.setId("messagesContainer");
      messagesContainer.setMinHeight(0.0);
      messagesContainer.getStyleClass().add("chat-list-view");
      // Vgrow ALWAYS hands this container all of root's spare height, and its zero minimum lets it
      // shrink along with root.
      VBox.setVgrow(messagesContainer, Priority.ALWAYS);
      root.getChildren().add(messagesContainer);
    }

    setRoot(root);

    controller.initialize();
  }
}
