/*
 * Builds the private chat tab's node tree in code and wires it to a PrivateChatTabController. The
 * layout has a message list and input row on the left of a split pane, a scrollable player info
 * panel from PrivateUserInfoEtherealBuilder on the right, and a tab header icon. The build method
 * takes the controller from the caller or the factory, assigns the nodes to its fields, and calls
 * controller.initialize() only after the tree is complete.
 */
package com.alnofen.client.fx2j.theme.chat;

import com.alnofen.client.chat.PrivateChatTabController;
import com.alnofen.client.player.PrivatePlayerInfoController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class PrivateChatTabVirtualEtherealBuilder implements Fx2jBuilder<PrivateChatTabController, Tab> {
  /**
   * Filled by setController when build starts; build then writes the nodes into it.
   */
  private PrivateChatTabController controller;

  public PrivateChatTabController getController() {
    return controller;
  }

  private void setController(PrivateChatTabController builderProvidedController,
      Function<Class<?>, Object> controllerFactory) {
    // A controller from the caller is used before the factory. With both null and no earlier
    // controller, this stays null and build fails with NullPointerException on its next line.
    if (builderProvidedController != null) {
      controller = builderProvidedController;
    } else if (controllerFactory != null) {
      controller = (PrivateChatTabController) controllerFactory.apply(PrivateChatTabController.class);
    }
  }

  /**
   * Null until build sets it at the end.
   */
  private Tab root;

  @Override
  public Tab getRoot() {
    return root;
  }

  private void setRoot(Tab root) {
    this.root = root;
  }

  @Override
  public void build(PrivateChatTabController builderProvidedController, Tab builderProvidedRoot,
      ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
    setController(builderProvidedController, controllerFactory);
    // Setup components
    var privateChatTabRoot = new Tab();
    controller.privateChatTabRoot = privateChatTabRoot;
    privateChatTabRoot.setId("privateChatTabRoot");
    var contentBox = new VBox();
    contentBox.setMaxHeight(Double.MAX_VALUE);
    contentBox.setMaxWidth(Double.MAX_VALUE);
    // Zero minimum sizes allow the box to shrink below what its children ask for.
    contentBox.setMinHeight(0.0);
    contentBox.setMinWidth(0.0);
    var splitPane = new SplitPane();
    // The divider starts at 0.8 of the width, for example 800 of 1000 px for the chat and 200 px
    // for the player panel.
    splitPane.setDividerPositions(0.8);
    splitPane.setMaxWidth(Double.MAX_VALUE);
    var chatBox = new VBox();
    var messagesAnchorPane = new AnchorPane();
    var messagesListView = new ListView();
    controller.messagesListView = messagesListView;
    messagesListView.setId("messagesListView");
    // Anchoring all four edges at zero makes the list fill its pane.
    AnchorPane.setBottomAnchor(messagesListView, 0.0);
    AnchorPane.setLeftAnchor(messagesListView, 0.0);
    AnchorPane.setRightAnchor(messagesListView, 0.0);
    AnchorPane.setTopAnchor(messagesListView, 0.0);
    messagesAnchorPane.getChildren().add(messagesListView);
    // The message pane takes all spare height; the input row stays at its preferred height.
    VBox.setVgrow(messagesAnchorPane, Priority.ALWAYS);
    chatBox.getChildren().add(messagesAnchorPane);
    var inputBox = new HBox();
    inputBox.setAlignment(Pos.CENTER_LEFT);
    inputBox.getStyleClass().add("channel-chat-container");
    var messageTextField = new TextField();
    controller.messageTextField = messageTextField;
    messageTextField.setId("messageTextField");
    messageTextField.setMaxWidth(Double.MAX_VALUE);
    // A missing key throws MissingResourceException.
    messageTextField.setPromptText(resources.getString("chat.messagePrompt"));
    messageTextField.getStyleClass().add("channel-chat-text-field");
    // The handler reads the controller field when Enter is pressed.
    messageTextField.setOnAction(event -> controller.onSendMessage());
    HBox.setHgrow(messageTextField, Priority.ALWAYS);
    inputBox.getChildren().add(messageTextField);
    var emoticonsButton = new Button();
    controller.emoticonsButton = emoticonsButton;
    emoticonsButton.setId("emoticonsButton");
    // Underscores in the button text are shown as they are, not read as mnemonics.
    emoticonsButton.setMnemonicParsing(false);
    emoticonsButton.getStyleClass().add("open-emoticons-window");
    var emoticonsIcon = new Region();
    emoticonsIcon.getStyleClass().add("icon");
    emoticonsIcon.getStyleClass().add("icon24x24");
    emoticonsIcon.getStyleClass().add("interacting-icon");
    emoticonsIcon.getStyleClass().add("friend-icon");
    emoticonsButton.setGraphic(emoticonsIcon);
    emoticonsButton.setOnAction(event -> controller.openEmoticonsPopupWindow());
    inputBox.getChildren().add(emoticonsButton);
    chatBox.getChildren().add(inputBox);
    splitPane.getItems().add(chatBox);
    var gameDetailScrollPane = new ScrollPane();
    controller.gameDetailScrollPane = gameDetailScrollPane;
    gameDetailScrollPane.setId("gameDetailScrollPane");
    gameDetailScrollPane.setFitToWidth(true);
    gameDetailScrollPane.setMaxHeight(Double.MAX_VALUE);
    gameDetailScrollPane.setMaxWidth(Double.MAX_VALUE);
    gameDetailScrollPane.getStyleClass().add("player-detail-info-content");
    var privatePlayerInfoBuilder = new PrivateUserInfoEtherealBuilder();
    // Passing null controller and root makes the nested builder ask the shared factory for its
    // controller.
    privatePlayerInfoBuilder.build(null, null, resources, controllerFactory);
    var privatePlayerInfo = privatePlayerInfoBuilder.getRoot();
    PrivatePlayerInfoController privatePlayerInfoController = privatePlayerInfoBuilder.getController();
    controller.privatePlayerInfoController = privatePlayerInfoController;
    privatePlayerInfo.setId("privatePlayerInfo");
    gameDetailScrollPane.setContent(privatePlayerInfo);
    // The player panel keeps its width when the window resizes, and the chat side absorbs the
    // change.
    SplitPane.setResizableWithParent(gameDetailScrollPane, false);
    splitPane.getItems().add(gameDetailScrollPane);
    VBox.setVgrow(splitPane, Priority.ALWAYS);
    contentBox.getChildren().add(splitPane);
    privateChatTabRoot.setContent(contentBox);
    // A Pane does not position its children, so the two icons below overlap at the origin.
    var tabGraphicPane = new Pane();
    controller.tabGraphicPane = tabGraphicPane;
    tabGraphicPane.setId("tabGraphicPane");
    var defaultIconImageView = new Region();
    controller.defaultIconImageView = defaultIconImageView;
    defaultIconImageView.setId("defaultIconImageView");
    defaultIconImageView.getStyleClass().add("icon");
    defaultIconImageView.getStyleClass().add("icon16x16");
    defaultIconImageView.getStyleClass().add("person-icon");
    tabGraphicPane.getChildren().add(defaultIconImageView);
    var avatarImageView = new ImageView();
    controller.avatarImageView = avatarImageView;
    avatarImageView.setId("avatarImageView");
    // Keeping the ratio fits the image inside 40x20; a 64x64 image is drawn at 20x20.
    avatarImageView.setFitHeight(20.0);
    avatarImageView.setFitWidth(40.0);
    // Mouse hits count across the whole bounds, including transparent areas.
    avatarImageView.setPickOnBounds(true);
    avatarImageView.setPreserveRatio(true);
    // Starts hidden, so the person icon shows until the avatar is turned on.
    avatarImageView.setVisible(false);
    tabGraphicPane.getChildren().add(avatarImageView);
    privateChatTabRoot.setGraphic(tabGraphicPane);
    setRoot(privateChatTabRoot);
    // Called after all controller fields and handlers are in place.
    controller.initialize();
  }
}
